/*
 * Shows whether the user's cat is ill and offers a paid treatment. loadInfo fetches the cat info,
 * writes a status text and shows the treat button only for a positive illness_state. treat sends
 * the treatment request and then calls loadInfo again, so the status and button follow the
 * server's new state. Without a non-empty auth header the activity closes during creation.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 猫咪治疗：查看当前生病信息，可消耗银两进行治疗。
 */
public class CatTreatActivity extends AppCompatActivity {

    private ApiService api;
    private String token;

    private TextView statusView;
    private Button treatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_treat);
        statusView = findViewById(R.id.status);
        treatButton = findViewById(R.id.btnTreat);
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        findViewById(R.id.btnRefresh).setOnClickListener(this::onRefreshClick);
        treatButton.setOnClickListener(v -> treat());
        loadInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!token.isEmpty()) loadInfo();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onRefreshClick(View v) {
        loadInfo();
    }

    private void loadInfo() {
        statusView.setText("加载中…");
        // The button is hidden while loading so it cannot be pressed against an old status; only a
        // successful reply for an ill cat shows it again, and on errors it stays hidden.
        treatButton.setVisibility(View.GONE);
        api.catInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    statusView.setText("加载失败：" + JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                JsonObject cat = data.has("cat") && data.get("cat").isJsonObject()
                        ? data.getAsJsonObject("cat") : new JsonObject();
                int illness = JsonUtils.getInt(cat, "illness_state");
                String label = JsonUtils.getStringField(cat, "illness_label");
                String name = JsonUtils.getStringField(cat, "name");
                int illDays = JsonUtils.getInt(cat, "illness_days");

                // Only a positive illness_state counts as ill; zero or below shows the healthy
                // text and keeps the button hidden.
                if (illness > 0) {
                    statusView.setText(String.format(Locale.CHINA,
                            "%s 生病了（%s），已经 %d 天。\n\n生病期间属性会逐日下降，重症/垂危不治疗会有生命危险。\n点击下方按钮消耗银两与对应药品进行治疗（垂危需先抢救）。",
                            name, label, illDays));
                    treatButton.setVisibility(View.VISIBLE);
                } else {
                    statusView.setText(String.format(Locale.CHINA,
                            "%s 现在很健康，无需治疗。\n平时多「日常养护」、保持心情/健康/清洁，能有效预防疾病。", name));
                    treatButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + t.getMessage());
            }
        });
    }

    private void treat() {
        // Disabled while the request is pending so a second treatment cannot be sent before the
        // first is answered.
        treatButton.setEnabled(false);
        api.catTreat(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                treatButton.setEnabled(true);
                JsonObject resp = response.body();
                if (resp != null && JsonUtils.isSuccess(resp)) {
                    // On success the toast text comes from JsonUtils.parseErrorMessage applied to
                    // the success body.
                    ToastUtil.showToast(CatTreatActivity.this, JsonUtils.parseErrorMessage(resp));
                } else {
                    ToastUtil.showToast(CatTreatActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                }
                // Reloads after both success and a server refusal, so the status matches the
                // server after any completed call; a network failure leaves the screen as it was.
                loadInfo();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                treatButton.setEnabled(true);
                ToastUtil.showToast(CatTreatActivity.this, "治疗失败：" + t.getMessage());
            }
        });
    }
}
