/*
 * Shows a read-only list of who stole what from the user in one zone, fetched from
 * api/{zone}/steal-records when the activity is created or resumed. The zone and tag extras fall
 * back to the same defaults as the steal screen. An empty auth token closes the screen before any
 * request is sent. Each response rebuilds the row list under a status line that reports loading,
 * an empty result or an error.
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

/**
 * 通用"被串门记录"查看入口：
 * 载入 {zone}/steal-records，展示"谁偷走了你的什么 × 几个 · 时间"列表。
 * 通过 Intent extra "zone" 区分区域，默认 "orchard"。
 */
public class ZoneVisitRecordActivity extends AppCompatActivity {

    private String zone;
    private String tag;
    private String token;
    private ApiService apiService;

    private ListView listView;
    private TextView statusView;
    private TextView titleView;
    private ArrayAdapter<String> adapter;

    /**
     * One formatted line per record. The list has no click handler, so it is display only.
     */
    private final List<String> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_list);

        zone = getIntent().getStringExtra("zone");
        if (zone == null) zone = "orchard";
        tag = getIntent().getStringExtra("tag");
        if (tag == null) tag = "果园";

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.zoneListView);
        statusView = findViewById(R.id.zoneStatusText);
        titleView = findViewById(R.id.zoneTitle);
        titleView.setText(tag + "·被偷记录");

        findViewById(R.id.zoneBackBtn).setOnClickListener(v -> finish());

        adapter = new ArrayAdapter<>(this, R.layout.item_zone_cell, items);
        listView.setAdapter(adapter);

        // Checked after the views are set up. With no token, no request is made and the activity
        // closes.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate and on every return to the foreground. The token check
        // matches the one in onCreate.
        if (!token.isEmpty()) {
            loadRecords();
        }
    }

    private void loadRecords() {
        statusView.setText("加载中...");
        statusView.setVisibility(View.VISIBLE);

        apiService.zoneGet("api/" + zone + "/steal-records", token)
                .enqueue(new Callback<JsonObject>() {
                    @Override public void onResponse(Call<JsonObject> call,
                                                     Response<JsonObject> response) {
                        // Responses that arrive after the screen is closing are dropped before
                        // they touch views.
                        if (isFinishing() || isDestroyed()) return;
                        JsonObject body = response.body();
                        // Cleared for every HTTP response, success or not. onFailure leaves the
                        // old rows in place.
                        items.clear();
                        statusView.setVisibility(View.GONE);
                        if (body != null && JsonUtils.isSuccess(body)) {
                            JsonObject data = JsonUtils.getDataObject(body);
                            JsonArray records = null;
                            // Records sit under data.records rather than directly in data. A
                            // missing or non-array field is treated the same as an empty list.
                            if (data != null && data.has("records")
                                    && data.get("records").isJsonArray()) {
                                records = data.getAsJsonArray("records");
                            }
                            if (records == null || records.size() == 0) {
                                statusView.setText("还没有人来偷过你的" + tag);
                                statusView.setVisibility(View.VISIBLE);
                            } else {
                                for (int i = 0; i < records.size(); i++) {
                                    // Non-object entries are skipped and produce no row.
                                    if (!records.get(i).isJsonObject()) continue;
                                    JsonObject obj = records.get(i).getAsJsonObject();
                                    String thief = JsonUtils.getStringField(obj, "thief_name");
                                    String crop = JsonUtils.getStringField(obj, "crop_name");
                                    int amount = JsonUtils.getInt(obj, "amount");
                                    String time = JsonUtils.getStringField(obj, "time");
                                    // The time suffix is added only when it is non-empty. Thief A,
                                    // crop B, amount 3 and no time give "A 偷走了 B ×3".
                                    items.add(thief + " 偷走了 " + crop + " ×" + amount
                                            + (time.isEmpty() ? "" : "  ·  " + time));
                                }
                            }
                        } else {
                            statusView.setText("加载失败：" + JsonUtils.parseErrorMessage(body));
                            statusView.setVisibility(View.VISIBLE);
                        }
                        // Runs in each branch so the cleared or refilled list is redrawn.
                        adapter.notifyDataSetChanged();
                    }

                    @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        // Only the status line changes, so rows from the previous successful load
                        // stay visible.
                        statusView.setText("网络错误：" + t.getMessage());
                        statusView.setVisibility(View.VISIBLE);
                    }
                });
    }

}
