/*
 * Shows the signed-in user's day-by-day tower-building history as a text list. onCreate builds the
 * auth header, binds the adapter to the shared records list, and then either closes the screen
 * when the header is empty or starts loadRecords. onResume calls loadRecords again. loadRecords
 * queries the API and rebuilds records from the response. It then shows or hides the status text
 * and notifies the adapter so the list redraws.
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

public class TowerMyRecordActivity extends AppCompatActivity {

    private ApiService apiService;
    private String userToken;
    /**
     * Backing list handed to the adapter. Every load clears and refills it in place, then calls
     * notifyDataSetChanged, so the adapter keeps pointing at this same instance.
     */
    private final List<String> records = new ArrayList<>();
    private ListView listView;
    private TextView statusView;
    private ArrayAdapter<String> adapter;

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tower_my_record);
        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.lv_tower_my_record);
        statusView = findViewById(R.id.tv_tower_my_record_status);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        // The adapter is attached before the login check, so the list view is already wired up if
        // the screen closes early.
        adapter = new ArrayAdapter<>(this, R.layout.item_tower_my_record, records);
        listView.setAdapter(adapter);

        // An empty header means no stored login. The screen then shows a toast and closes without
        // querying.
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate as well, so the list is refetched each time the screen returns
        // to the front. The empty-header guard keeps an unauthenticated screen from querying.
        if (!userToken.isEmpty()) {
            loadRecords();
        }
    }

    private void loadRecords() {
        apiService.towerMyRecords(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The callback can arrive after the screen is closing. Returning here keeps it
                // from touching released views.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                // Clearing before the success check means a failed response leaves an empty list
                // beside the error text, not stale rows.
                records.clear();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    statusView.setText("记录加载失败：" + JsonUtils.parseErrorMessage(body));
                    statusView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // A missing or non-array "days" field is treated as an empty list, which leads to
                // the empty-state message below.
                JsonArray list = data.has("days") && data.get("days").isJsonArray()
                        ? data.getAsJsonArray("days")
                        : new JsonArray();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject item = list.get(i).getAsJsonObject();
                    String day = JsonUtils.getStringField(item, "day");
                    int built = JsonUtils.getInt(item, "built");
                    int spent = JsonUtils.getInt(item, "spent");
                    int maxTower = JsonUtils.getInt(item, "max_tower");
                    // Each row is the formatted date, a line break, then build count and silver
                    // spent. When max_tower is 0 or missing, the highest-floor clause is left off
                    // entirely.
                    String line = JsonUtils.formatRelativeDate(day)
                            + "\n建塔 " + JsonUtils.toChineseNumber(built) + " 次，"
                            + "消耗 " + JsonUtils.toChineseNumber(spent) + " 银两"
                            + (maxTower > 0 ? "，最高 " + JsonUtils.toChineseNumber(maxTower) + " 层" : "");
                    records.add(line);
                }
                // The empty case replaces any earlier error text with an empty-state message.
                if (records.isEmpty()) {
                    statusView.setText("暂无建塔记录");
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Network failure mirrors the error branch: the list empties and the status shows
                // the exception message.
                records.clear();
                statusView.setText("网络错误：" + t.getMessage());
                statusView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
