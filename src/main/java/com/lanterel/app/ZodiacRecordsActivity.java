/*
 * Lists the user's recent zodiac guessing bets as one formatted line each, with back and refresh
 * buttons. onCreate reads the auth header once into userToken, builds a custom adapter over
 * records and calls loadRecords, which refresh also calls. The data.list of a successful response
 * goes to populateRecords, which turns each entry into display text by mode, currency and win
 * state. A failed or unsuccessful response, or an empty list, swaps the list out for the empty
 * view.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
 * 近期猜生肖结果 布局
 * <p>
 * 使用 activity_zodiac_records2 滚动列表展示历史下注记录
 */
public class ZodiacRecordsActivity extends AppCompatActivity {

    private ListView listView;
    private TextView emptyView;

    /**
     * Auth header built once in onCreate; an empty value stops every load before any request is
     * made.
     */
    private String userToken;
    private ArrayAdapter<RecordItem> adapter;
    /**
     * Rows shown by adapter; populateRecords replaces them as a whole and getView reads them by
     * position.
     */
    private final List<RecordItem> records = new ArrayList<>();
    private ApiService apiService;

    /**
     * Wraps one preformatted line; toString returns it, so ArrayAdapter's default text binding
     * would show the same string.
     */
    private static class RecordItem {
        final String text;
        RecordItem(String text) { this.text = text; }
        @Override
        public String toString() { return text; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zodiac_records2);

        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.list_records);
        emptyView = findViewById(R.id.tv_empty);

        // 绑定按钮
        Button btnBack = findViewById(R.id.btn_back);
        Button btnRefresh = findViewById(R.id.btn_refresh);

        btnBack.setOnClickListener(this::onBackClicked);

        // Resource 0 is unused because getView inflates simple_list_item_1 itself.
        adapter = new ArrayAdapter<RecordItem>(this, 0, records) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                TextView tv = convertView.findViewById(android.R.id.text1);
                // Colours, size and padding are set on every bind because recycled views also pass
                // through here; the padding values are raw pixels.
                tv.setTextColor(0xFFFFFFFF);
                tv.setTextSize(14f);
                tv.setPadding(16, 14, 16, 14);
                tv.setBackgroundColor(0xFF241F33);
                tv.setText(records.get(position).text);
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        btnRefresh.setOnClickListener(this::onRefreshClicked);

        loadRecords();
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onRefreshClicked(View v) {
        loadRecords();
    }

    private void loadRecords() {
        // With no token only a toast appears, and the list and empty view stay as they were.
        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        apiService.zodiacRecords(userToken, 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Skips responses that arrive after the screen has closed so its views are not
                // touched.
                if (isFinishing() || isDestroyed()) return;
                JsonObject respBody = response.body();
                if (respBody != null && JsonUtils.isSuccess(respBody)) {
                    JsonObject data = JsonUtils.getDataObject(respBody);
                    // list stays null when data is missing, has no "list" key or holds JSON null
                    // there; populateRecords treats null like an empty array.
                    final JsonArray list = data != null && data.has("list") && !data.get("list").isJsonNull() ? data.getAsJsonArray("list") : null;
                    // The adapter and views are changed through runOnUiThread so the update runs
                    // on the UI thread.
                    runOnUiThread(() -> populateRecords(list));
                } else {
                    // A null body or a non-success result shows the empty view, but records and
                    // the adapter are left unchanged.
                    runOnUiThread(() -> updateEmptyVisibility(true));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(() -> updateEmptyVisibility(true));
            }
        });
    }

    private void populateRecords(JsonArray list) {
        // Cleared first, and notifyDataSetChanged is still called on the empty path, so rows from
        // the previous load disappear.
        records.clear();
        if (list == null || list.size() == 0) {
            updateEmptyVisibility(true);
            adapter.notifyDataSetChanged();
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            String mode = JsonUtils.getStringField(item, "mode");
            String betStr = JsonUtils.getStringField(item, "bet_zodiac");
            String betEl = JsonUtils.getStringField(item, "bet_element");
            String resultStr = JsonUtils.getStringField(item, "result_zodiac");
            String resultEl = JsonUtils.getStringField(item, "result_element");
            long betAmt = JsonUtils.getLong(item, "amount");
            boolean win = JsonUtils.getBoolean(item, "win");
            long winAmt = JsonUtils.getLong(item, "payout");
            String timeStr = JsonUtils.getStringField(item, "create_time");
            // Keeps at most the first 19 characters, so a 23-character timestamp loses its last 4;
            // shorter and null values pass through unchanged.
            if (timeStr != null && timeStr.length() > 19) timeStr = timeStr.substring(0, 19);
            // Only the exact value "gold" shows as 金币; any other or missing currency shows as 银两.
            String curr = "gold".equals(JsonUtils.getStringField(item, "currency")) ? "金币" : "银两";

            String tag;
            String display;
            // mode picks the fields shown: "both" joins zodiac and element with "+", "element"
            // shows only elements, and any other mode, null included, shows only zodiacs.
            if ("both".equals(mode)) {
                tag = "[生肖五行·" + curr + "]";
                String betDisplay = betStr + "+" + betEl;
                String resultDisplay = resultStr + "+" + resultEl;
                // A win appends "，中 +" and the payout in Chinese numerals, and a loss appends
                // "，未中" without the payout. For example, an element bet of 金 in 银两 that loses to 木
                // reads "[五行·银两] time   押 金 amount 银两 → 开 木，未中".
                if (win) {
                    display = tag + " " + timeStr + "   押 " + betDisplay + " " + JsonUtils.toChineseNumber(betAmt) + " " + curr + " → 开 " + resultDisplay + "，中 +" + JsonUtils.toChineseNumber(winAmt);
                } else {
                    display = tag + " " + timeStr + "   押 " + betDisplay + " " + JsonUtils.toChineseNumber(betAmt) + " " + curr + " → 开 " + resultDisplay + "，未中";
                }
            } else if ("element".equals(mode)) {
                tag = "[五行·" + curr + "]";
                if (win) {
                    display = tag + " " + timeStr + "   押 " + betEl + " " + JsonUtils.toChineseNumber(betAmt) + " " + curr + " → 开 " + resultEl + "，中 +" + JsonUtils.toChineseNumber(winAmt);
                } else {
                    display = tag + " " + timeStr + "   押 " + betEl + " " + JsonUtils.toChineseNumber(betAmt) + " " + curr + " → 开 " + resultEl + "，未中";
                }
            } else {
                tag = "[生肖·" + curr + "]";
                if (win) {
                    display = tag + " " + timeStr + "   押 " + betStr + " " + JsonUtils.toChineseNumber(betAmt) + " " + curr + " → 开 " + resultStr + "，中 +" + JsonUtils.toChineseNumber(winAmt);
                } else {
                    display = tag + " " + timeStr + "   押 " + betStr + " " + JsonUtils.toChineseNumber(betAmt) + " " + curr + " → 开 " + resultStr + "，未中";
                }
            }

            records.add(new RecordItem(display));
        }
        // At least one row was added, so the list replaces the empty view.
        updateEmptyVisibility(false);
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyVisibility(boolean isEmpty) {
        // Exactly one of the two views is visible at any time.
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
