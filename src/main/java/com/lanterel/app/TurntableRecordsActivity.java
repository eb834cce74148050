/*
 * Shows turntable spin records for one currency: silver by default, gold when the launching intent
 * passes coin_type "gold". loadRecords requests records for that currency, bindRecords turns each
 * JSON record into one display string through buildDisplayText, and those strings back the adapter
 * through the records list. A reply without a body, an unsuccessful body, a failed call or an
 * empty list all end in showEmptyState(true). The refresh button repeats the same request.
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

public class TurntableRecordsActivity extends AppCompatActivity {
    private ListView listView;
    private TextView emptyView;
    private ArrayAdapter<RecordItem> adapter;
    private final List<RecordItem> records = new ArrayList<>();
    private ApiService api;
    private String token;
    /**
     * coinType is sent with the request, and coinLabel appears in the title and in every record
     * line; both stay at their silver values unless gold is requested.
     */
    private String coinType = "silver";
    private String coinLabel = "银两";

    /**
     * Holds a prebuilt display line; toString returns it, so the text is built once per load
     * instead of on every bind.
     */
    private static class RecordItem {
        final String text;
        RecordItem(String t) { text = t; }
        @Override
        public String toString() { return text; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turntable_records);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        // 读取币种参数
        String ct = getIntent().getStringExtra("coin_type");
        // Any other coin_type value, including a missing extra, keeps the silver defaults.
        if ("gold".equals(ct)) {
            coinType = "gold";
            coinLabel = "金币";
        }
        listView = findViewById(R.id.listTurntableRecords);
        emptyView = findViewById(R.id.txtEmpty);
        Button btnBack = findViewById(R.id.btnBack);
        Button btnRefresh = findViewById(R.id.btnRefresh);
        ((TextView) findViewById(R.id.txtTurntableRecordsTitle)).setText("转盘记录（" + coinLabel + "）");

        btnBack.setOnClickListener(this::onBackClick);

        adapter = new ArrayAdapter<RecordItem>(this, 0, records) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The built-in one-line layout is reused, and its text view is styled in code
                    // on every bind.
                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                TextView tv = convertView.findViewById(android.R.id.text1);
                tv.setTextColor(0xFFFFFFFF);
                tv.setTextSize(14f);
                tv.setPadding(16, 14, 16, 14);
                tv.setBackgroundColor(0xFF241F33);
                // The text is read from records, the same list the adapter wraps, by position.
                tv.setText(records.get(position).text);
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        btnRefresh.setOnClickListener(this::onRefreshClick);

        loadRecords();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onRefreshClick(View view) {
        loadRecords();
    }

    private void loadRecords() {
        // Unlike the trade screens this one stays open without a login; it shows a toast and sends
        // no request, and every refresh repeats that check.
        if (TextUtils.isEmpty(token)) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        api.turntableRecords(token, 1, 50, coinType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Retrofit returns a null body for non-2xx replies, so HTTP errors take the same
                // empty-state path as an unsuccessful JSON body.
                if (body == null || !JsonUtils.isSuccess(body)) {
                    runOnUiThread(this::onEmptyUi);
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                // A null data object, or a "list" key that is missing or JSON null, yields null,
                // which bindRecords treats as empty.
                JsonArray list = (data != null && data.has("list") && !data.get("list").isJsonNull())
                        ? data.getAsJsonArray("list") : null;
                // UI work goes through runOnUiThread, so bindRecords and showEmptyState run on the
                // main thread.
                runOnUiThread(() -> onRecordsUi(list));
            }

            private void onRecordsUi(JsonArray list) {
                bindRecords(list);
            }

            private void onEmptyUi() {
                showEmptyState(true);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                runOnUiThread(this::onFailureUi);
            }

            private void onFailureUi() {
                showEmptyState(true);
            }
        });
    }

    private void bindRecords(JsonArray list) {
        records.clear();
        // The adapter is notified even in the empty case, so rows from a previous load are
        // removed.
        if (list == null || list.size() == 0) {
            showEmptyState(true);
            adapter.notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JsonObject r = list.get(i).getAsJsonObject();
            records.add(new RecordItem(buildDisplayText(r)));
        }
        showEmptyState(false);
        adapter.notifyDataSetChanged();
    }

    private String buildDisplayText(JsonObject record) {
        String zoneName = JsonUtils.getStringField(record, "zone_name");
        String resultZoneName = JsonUtils.getStringField(record, "result_zone_name");
        long bet = JsonUtils.getLong(record, "bet");
        boolean win = JsonUtils.getBoolean(record, "win");
        long payout = JsonUtils.getLong(record, "payout");
        String createTime = JsonUtils.getStringField(record, "create_time");
        // Keeps the first 19 characters, the length of a yyyy-MM-dd HH:mm:ss timestamp, dropping
        // anything after it.
        if (createTime != null && createTime.length() > 19) {
            createTime = createTime.substring(0, 19);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[转盘·").append(coinLabel).append("] ");
        sb.append(createTime);
        sb.append("   押 ").append(zoneName);
        sb.append(" 开 ").append(resultZoneName);
        // Example: silver, bet zone 红, result 蓝, lost, gives "[转盘·银两] <time>   押 红 开 蓝 <bet>
        // 银两，未中", with the bet and any payout written by toChineseNumber.
        sb.append(" ").append(JsonUtils.toChineseNumber(bet)).append(" ").append(coinLabel);
        if (win) {
            sb.append("，中 +").append(JsonUtils.toChineseNumber(payout));
        } else {
            sb.append("，未中");
        }
        return sb.toString();
    }

    /**
     * Exactly one of the empty view and the list is visible at a time.
     */
    private void showEmptyState(boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
