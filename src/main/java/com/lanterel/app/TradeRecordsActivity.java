/*
 * Lists the signed-in user's trade history as read-only rows, fetched once in onCreate with the
 * stored auth header. The adapter renders each JSON record held in the items list, and loadRecords
 * replaces that list's contents on a successful reply and toggles the empty view. An error reply
 * or network failure only shows a toast and leaves the list as it was.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TradeRecordsActivity extends AppCompatActivity {
    private ApiService api;
    private String token;
    private ListView listView;
    private TextView emptyView;
    private List<JsonObject> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_records);
        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        // Without an auth header the screen closes before any view or request is set up.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        listView = findViewById(R.id.tradeRecordsList);
        emptyView = findViewById(R.id.txtEmpty);
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        // The adapter is backed by items itself, so loadRecords refreshes rows by refilling that
        // list and notifying the adapter.
        listView.setAdapter(new ArrayAdapter<JsonObject>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_trade_record, parent, false);
                }
                final JsonObject item = getItem(position);
                if (item == null) return convertView;
                TextView txtGoodName = convertView.findViewById(R.id.txtRecGoodName);
                TextView txtTypeLabel = convertView.findViewById(R.id.txtRecTypeLabel);
                TextView txtDetail = convertView.findViewById(R.id.txtRecDetail);
                TextView txtTime = convertView.findViewById(R.id.txtRecTime);
                txtGoodName.setText(JsonUtils.getStringField(item, "good_name"));
                String typeLabel = JsonUtils.getStringField(item, "type_label");
                txtTypeLabel.setText(typeLabel);
                // Gold when the label is "买入", green for any other label, including an empty one.
                txtTypeLabel.setTextColor("买入".equals(typeLabel) ? 0xFFFFD479 : 0xFF7BD88F);
                int quantity = JsonUtils.getInt(item, "quantity");
                int price = JsonUtils.getInt(item, "price");
                int amount = JsonUtils.getInt(item, "amount");
                // Example: quantity 5, price 20 and amount -100 show "数量 5 · 单价 20 · 银两 -100"; an
                // amount of 100 shows "+100", and zero shows "+0".
                txtDetail.setText("数量 " + quantity + " · 单价 " + price + " · 银两 " + (amount >= 0 ? "+" : "") + amount);
                txtTime.setText(JsonUtils.getStringField(item, "created_at"));
                return convertView;
            }
        });
        loadRecords();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void loadRecords() {
        api.tradeRecords(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Replies that arrive after the screen is closing are ignored so finished views
                // are never touched.
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(TradeRecordsActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject dataObj = JsonUtils.getDataObject(response.body());
                // A missing "items" key yields null, which leaves items empty and shows the empty
                // view.
                JsonArray list = dataObj.has("items")
                        ? dataObj.getAsJsonArray("items") : null;
                items.clear();
                if (list != null) {
                    for (JsonElement el : list) {
                        // Non-object elements are dropped, so the adapter only ever holds
                        // JsonObject rows.
                        if (el.isJsonObject()) items.add(el.getAsJsonObject());
                    }
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
                // The empty view is only shown after a successful load, so a failed first load
                // shows neither rows nor the empty view.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed())
                    ToastUtil.showToast(TradeRecordsActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }
}
