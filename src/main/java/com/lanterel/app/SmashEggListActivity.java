/*
 * Shows one of two read-only text lists for the egg game: the user's own records for today or
 * today's winnings ranking, chosen by the mode extra. onCreate resolves the mode, sets the title
 * and calls loadData; with an empty auth token it finishes instead. loadData puts a loading
 * placeholder in the content view and dispatches to loadMyRecords or loadRanking. Both build one
 * line per array item and replace the content text, and the refresh button repeats the same path.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmashEggListActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView contentView;
    private Button refreshButton;
    private Button backButton;

    private String token;
    /**
     * Any value other than "mine" selects the ranking title and request.
     */
    private String mode = "mine";
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smash_egg_list);

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        mode = getIntent().getStringExtra("mode");
        // A missing extra becomes "mine", so the screen never runs with a null mode.
        if (mode == null) mode = "mine";

        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        refreshButton = findViewById(R.id.btn_refresh);
        backButton = findViewById(R.id.btn_back);

        titleView.setText("mine".equals(mode) ? "我的今日记录" : "今日中奖排行");

        backButton.setOnClickListener(v -> finish());

        refreshButton.setOnClickListener(v -> loadData());

        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        loadData();
    }

    private void loadData() {
        // The placeholder is set before the request, so a refresh visibly clears old content until
        // the callback replaces it.
        contentView.setText("加载中...");
        if ("mine".equals(mode)) {
            loadMyRecords();
        } else {
            loadRanking();
        }
    }

    private void loadMyRecords() {
        apiService.smashEggMyRecords(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                // The body goes to getDataArray without a success check. A null or empty array
                // shows the no-records placeholder.
                JsonArray arr = JsonUtils.getDataArray(resp);
                if (arr == null || arr.size() == 0) {
                    contentView.setText("暂无记录");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject item = arr.get(i).getAsJsonObject();
                    int seq = JsonUtils.getInt(item, "seq");
                    int amount = JsonUtils.getInt(item, "amount");
                    String time = JsonUtils.getStringField(item, "time");
                    // Each line is the seq, then the winnings when amount is above zero or an
                    // empty-egg label otherwise, then the time. For example, seq 3 with amount 500
                    // gives a line starting with 3 followed by 500 in Chinese numerals.
                    sb.append(seq).append("  ")
                            .append(amount > 0 ? "中 " + JsonUtils.toChineseNumber(amount) + " 银两" : "空蛋")
                            .append("  ").append(time).append("\n");
                }
                // trim drops the trailing newline after the last entry.
                contentView.setText(sb.toString().trim());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                contentView.setText("加载失败：" + t.getMessage());
            }
        });
    }

    private void loadRanking() {
        apiService.smashEggRanking(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                JsonArray arr = JsonUtils.getDataArray(resp);
                if (arr == null || arr.size() == 0) {
                    contentView.setText("暂无排行");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject item = arr.get(i).getAsJsonObject();
                    String name = JsonUtils.getStringField(item, "name");
                    int total = JsonUtils.getInt(item, "total");
                    int count = JsonUtils.getInt(item, "count");
                    // Rank numbers come from list position, so the server's order is shown as is
                    // and the first item is labelled 1.
                    sb.append(i + 1).append(". ")
                            .append(name).append(" 共 ")
                            .append(JsonUtils.toChineseNumber(total)).append(" 银两")
                            .append("（").append(count).append(" 次）\n");
                }
                contentView.setText(sb.toString().trim());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures overwrite the loading text with the error message, so the placeholder
                // never stays after a failed call.
                if (isFinishing() || isDestroyed()) return;
                contentView.setText("加载失败：" + t.getMessage());
            }
        });
    }
}
