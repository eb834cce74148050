/*
 * Fetches the user's game records for one record type and shows each record as one text line.
 * onCreate reads "type" and "title" and needs a non-empty auth header, otherwise it closes. It
 * then installs an empty adapter and calls loadRecords. loadRecords sends an asynchronous
 * ApiService.gameRecords request. Its callback replaces the adapter contents with formatted rows,
 * a placeholder, or a network error line.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GameRecordsActivity extends AppCompatActivity {

    private ListView recordList;
    private ArrayAdapter<String> recordAdapter;
    private ApiService apiService;
    private String token;
    private String recordType;

    private void onBackClick(View view) {
        finish();
    }

    private void loadRecords() {
        apiService.gameRecords(token, recordType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response can arrive after the screen has started closing, so the views are
                // left untouched in that case.
                if (isFinishing() || isDestroyed()) return;
                List<String> lines = new ArrayList<>();
                // A non-2xx status, a null body or a failed JsonUtils.isSuccess check leaves lines
                // empty. The user then sees the placeholder, not an error.
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // A missing or non-array "list" is treated as no records.
                    JsonArray list = data.has("list") && data.get("list").isJsonArray()
                            ? data.getAsJsonArray("list") : new JsonArray();
                    for (com.google.gson.JsonElement el : list) {
                        // Elements that are not objects are skipped without a line.
                        if (!el.isJsonObject()) continue;
                        JsonObject obj = el.getAsJsonObject();
                        String game = JsonUtils.getStringField(obj, "game_name");
                        String result = JsonUtils.getStringField(obj, "result_text");
                        // "result_text" is preferred; "result" is used only when it is empty.
                        if (result.isEmpty()) result = JsonUtils.getStringField(obj, "result");
                        long bet = JsonUtils.getLong(obj, "bet");
                        long change = JsonUtils.getLong(obj, "change_amount");
                        String time = JsonUtils.getStringField(obj, "create_time");
                        // The sign picks the prefix and Math.abs the magnitude. For example,
                        // change -30 gives the loss marker followed by toChineseNumber(30), while
                        // 0 counts as a gain and gets "+". The time is appended in parentheses
                        // only when non-empty.
                        lines.add(game + "  " + result + "  下注" + JsonUtils.toChineseNumber(bet)
                                + "  " + (change >= 0 ? "+" : "输") + JsonUtils.toChineseNumber(Math.abs(change))
                                + (time.isEmpty() ? "" : "  (" + time + ")"));
                    }
                }
                // Ensures the list is never blank after a response, including an empty but
                // successful one.
                if (lines.isEmpty()) lines.add("暂无对战记录");
                // Clear then addAll replaces any earlier result instead of appending to it.
                recordAdapter.clear();
                recordAdapter.addAll(lines);
                recordAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                if (isFinishing() || isDestroyed()) return;
                // A failure also wipes earlier rows and leaves a single message line.
                recordAdapter.clear();
                recordAdapter.add("网络错误：" + throwable.getMessage());
                recordAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_records);

        recordList = findViewById(R.id.listRecords);
        TextView title = findViewById(R.id.txtGameTitle);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackClick(v));

        recordType = getIntent().getStringExtra("type");
        String t = getIntent().getStringExtra("title");
        if (t != null && !t.isEmpty()) {
            title.setText(t + " 记录");
        }

        // The token check runs before the adapter is created. An unauthenticated user leaves
        // through finish() and return, so loadRecords never runs with a null adapter.
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // The adapter is backed by a mutable ArrayList because ArrayAdapter's clear, add and
        // addAll throw on a fixed-size list.
        recordAdapter = new ArrayAdapter<>(this, R.layout.item_text_small_padding_2, new ArrayList<>());
        recordList.setAdapter(recordAdapter);
        loadRecords();
    }
}
