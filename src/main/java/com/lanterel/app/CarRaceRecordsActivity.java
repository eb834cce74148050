/*
 * Shows the signed-in user's car race bet records for one coin type in a ListView. The coin type
 * comes from the launching Intent's "coin_type" extra. onCreate resolves the auth header and coin
 * type, wires the views and adapter, then calls loadRecords; the refresh button repeats that call.
 * loadRecords enqueues the request, and its callback either hands the data.list array to
 * bindRecords on the UI thread or switches to the empty view. bindRecords rebuilds the shared
 * records list that backs the adapter, turning each entry into one formatted line of text.
 */
package com.lanterel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * 赛车记录 Activity——按 coin_type（silver / gold）查询押注记录。
 *
 * 响应：
 * - data.list: [{car_name, bet, win, payout, create_time}, ...]
 */
public class CarRaceRecordsActivity extends AppCompatActivity {

    private Button backButton;
    private Button refreshButton;
    private ListView recordList;
    private TextView emptyView;
    private TextView titleView;

    /**
     * Backing list of recordAdapter: bindRecords clears and refills it, and each change must be
     * followed by notifyDataSetChanged so the ListView redraws from it.
     */
    private final List<RecordItem> records = new ArrayList<>();
    private ArrayAdapter<RecordItem> recordAdapter;

    private String userToken;
    private ApiService apiService;
    /**
     * coinType is sent with the request while coinLabel appears in the title and in every line;
     * the two are switched together so they never disagree.
     */
    private String coinType = "silver";  // 默认 silver；可从 Intent 的 EXTRA 读取
    private String coinLabel = "银两";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_race_records);

        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // 从 Intent 读 coin_type（默认 silver）
        String intentCoin = getIntent().getStringExtra("coin_type");
        // Only the exact string "gold" switches the screen; a missing extra (null) or any other
        // value keeps silver, and "gold".equals(null) is simply false.
        if ("gold".equals(intentCoin)) {
            coinType = "gold";
            coinLabel = "金币";
        }

        recordList = findViewById(R.id.recordList);
        emptyView = findViewById(R.id.emptyView);
        backButton = findViewById(R.id.btnBack);
        refreshButton = findViewById(R.id.btnRefresh);
        titleView = findViewById(R.id.titleView);
        titleView.setText("赛车记录（" + coinLabel + "）");

        backButton.setOnClickListener(this::onBackClick);
        // The layout id 0 is never used because getView below inflates its own row layout.
        recordAdapter = new ArrayAdapter<RecordItem>(this, 0, records) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled row is reused, and its text styling is reapplied on every call, so
                // each row looks the same whether new or recycled.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                TextView text = view.findViewById(android.R.id.text1);
                text.setTextColor(Color.WHITE);
                text.setTextSize(14);
                text.setPadding(16, 14, 16, 14);
                text.setBackgroundColor(0xFF241F33);
                text.setText(records.get(position).text);
                return view;
            }
        };
        recordList.setAdapter(recordAdapter);
        refreshButton.setOnClickListener(this::onRefreshClick);

        loadRecords();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onRefreshClick(View view) {
        loadRecords();
    }

    private void loadRecords() {
        // Without an auth header no request is sent and the list keeps whatever it showed before.
        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        apiService.carRaceRecords(userToken, 1, 50, coinType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // The callback can arrive after the user has left the screen, so views are not
                // touched once the Activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    runOnUiThread(() -> showEmptyView(true));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // list ends up null when data is missing, has no "list" key, or holds JSON null;
                // bindRecords treats null the same as an empty array.
                JsonArray list = data != null && data.has("list") && !data.get("list").isJsonNull()
                        ? data.getAsJsonArray("list") : null;
                runOnUiThread(() -> bindRecords(list));
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(() -> showEmptyView(true));
            }
        });
    }

    private void bindRecords(@Nullable JsonArray list) {
        records.clear();
        // The list was already cleared above, and notifyDataSetChanged still runs so rows from an
        // earlier load disappear.
        if (list == null || list.size() == 0) {
            showEmptyView(true);
            recordAdapter.notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            String carName = JsonUtils.getStringField(item, "car_name");
            long bet = JsonUtils.getLong(item, "bet");
            boolean win = JsonUtils.getBoolean(item, "win");
            long payout = JsonUtils.getLong(item, "payout");
            String createTime = JsonUtils.getStringField(item, "create_time");
            // createTime 只取前 19 位
            if (createTime != null && createTime.length() > 19) {
                createTime = createTime.substring(0, 19);
            }
            // Each line reads "[赛车·<label>] <time>   押 <car> <bet> <label>" followed by "，中
            // +<payout>" when win is true or "，未中" otherwise.
            String text = "[赛车·" + coinLabel + "] " + createTime
                    + "   押 " + carName + " " + JsonUtils.toChineseNumber(bet) + " " + coinLabel
                    + (win ? "，中 +" + JsonUtils.toChineseNumber(payout) : "，未中");
            records.add(new RecordItem(text));
        }
        // Reached only with at least one entry, so the list is shown and the empty text hidden.
        showEmptyView(false);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the empty text and the list mutually exclusive: exactly one of the two is visible
     * after each call.
     */
    private void showEmptyView(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recordList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Holds one prebuilt display line; toString returns it so the default ArrayAdapter rendering
     * would show the same text.
     */
    private static class RecordItem {
        final String text;

        RecordItem(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
