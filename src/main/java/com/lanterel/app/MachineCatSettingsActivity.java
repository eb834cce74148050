package com.lanterel.app;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 挂机设置页：机器猫自动工作的开关。MachineCatActivity opens it only when the player has a machine
 * cat. Like that page's toggle, the switch shows the first cat's "working" flag and flips it with
 * catToggle.
 */
public class MachineCatSettingsActivity extends AppCompatActivity {
    private String token;
    private ApiService api;
    private TextView statusView;
    private Switch workingSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_cat_settings);
        statusView = findViewById(R.id.tv_status);
        workingSwitch = findViewById(R.id.sw_working);
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        loadCats();
    }

    private void loadCats() {
        api.myCats(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonArray cats = resp.isSuccessful() && resp.body() != null ? JsonUtils.getDataArray(resp.body()) : null;
                int count = cats == null ? 0 : cats.size();
                boolean working = count > 0 && cats.get(0).isJsonObject()
                        && JsonUtils.getIntOrDefault(cats.get(0).getAsJsonObject(), "working", 1) == 1;
                // The listener is detached while the server's state is shown, so showing it sends nothing.
                workingSwitch.setOnCheckedChangeListener(null);
                workingSwitch.setChecked(working);
                workingSwitch.setEnabled(count > 0);
                workingSwitch.setOnCheckedChangeListener(MachineCatSettingsActivity.this::onWorkingChanged);
                statusView.setText("机器猫 " + count + " 台：" + (working ? "自动工作中" : "已暂停"));
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MachineCatSettingsActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void onWorkingChanged(CompoundButton button, boolean checked) {
        JsonObject body = new JsonObject();
        body.addProperty("working", checked ? 1 : 0);
        api.catToggle(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MachineCatSettingsActivity.this,
                        resp.isSuccessful() && JsonUtils.isSuccess(resp.body())
                                ? JsonUtils.parseErrorMessage(resp.body()) : JsonUtils.getResponseErrorMessage(resp));
                loadCats();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MachineCatSettingsActivity.this, "网络错误：" + t.getMessage());
                loadCats();
            }
        });
    }
}
