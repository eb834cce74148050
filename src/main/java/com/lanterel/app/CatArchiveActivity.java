/*
 * Loads the signed-in user's archive of departed cats and renders every entry as one block of text
 * in a single status TextView. onCreate closes the screen right away when the auth header is
 * empty. Otherwise it wires the back and refresh buttons and calls loadArchives. onResume calls
 * loadArchives too, so showing the screen for the first time starts two requests. loadArchives
 * shows a loading text and enqueues the request. On success its callback builds the text from the
 * archives array; on failure it writes an error message into the same view.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 猫咪档案页：展示已离世猫咪的档案。
 *
 * 响应 data: { archives: [ { name, breed, age_months, ending, death_cause, total_care, total_earned, death_time, note }, ... ] }
 *
 * UI 组件：顶部返回按钮 + 刷新按钮 + 状态文本（档案全文）
 */
public class CatArchiveActivity extends AppCompatActivity {

    private String userToken;
    private ApiService apiService;

    private TextView statusView;

    private void onBackClick(View view) {
        finish();
    }

    private void onRefreshClick(View view) {
        loadArchives();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_archive);
        statusView = findViewById(R.id.tvArchiveStatus);

        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // Calling finish() inside onCreate makes the system skip onResume, so no request starts
        // and the buttons stay unwired.
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        findViewById(R.id.btnRefresh).setOnClickListener(this::onRefreshClick);
        loadArchives();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, such as after coming back from
        // another screen.
        if (!userToken.isEmpty()) loadArchives();
    }

    private void loadArchives() {
        // Placeholder text that the callback later overwrites with the archive text, the empty
        // message or an error.
        statusView.setText("加载中…");
        apiService.catArchive(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("加载失败：" + JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // A missing or non-array "archives" value becomes an empty array, which leads to
                // the friendly empty message below instead of an error.
                JsonArray archives = data.has("archives") && data.get("archives").isJsonArray()
                        ? data.getAsJsonArray("archives") : new JsonArray();
                if (archives.size() == 0) {
                    statusView.setText("还没有离世的猫咪。好好照顾现在的它，让它陪你久一点～");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < archives.size(); i++) {
                    JsonObject o = archives.get(i).getAsJsonObject();
                    String name = JsonUtils.getStringField(o, "name");
                    String breed = JsonUtils.getStringField(o, "breed");
                    int age = JsonUtils.getInt(o, "age_months");
                    String ending = JsonUtils.getStringField(o, "ending");
                    String cause = JsonUtils.getStringField(o, "death_cause");
                    int totalCare = JsonUtils.getInt(o, "total_care");
                    long totalEarned = JsonUtils.getLong(o, "total_earned");
                    String deathTime = JsonUtils.getStringField(o, "death_time");
                    String note = JsonUtils.getStringField(o, "note");
                    // Locale.CHINA fixes how the %d values are formatted. Each archive ends with a
                    // newline and is followed by a blank line appended after it.
                    sb.append(String.format(Locale.CHINA,
                            "【%s】\n品种：%s　享年：%d个月\n结局：%s（%s）\n陪伴照料 %d 次，累计为你赚得 %s 银两\n离别：%s\n",
                            name, breed, age,
                            ending, cause, totalCare, JsonUtils.formatCount(totalEarned), deathTime));
                    // The farewell note line is added only when the note text is non-empty.
                    if (!note.isEmpty()) sb.append("寄语：").append(note).append("\n");
                    sb.append("\n");
                }
                // trim drops the trailing blank line left after the last archive.
                statusView.setText(sb.toString().trim());
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + t.getMessage());
            }
        });
    }
}
