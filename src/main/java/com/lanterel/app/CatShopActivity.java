/*
 * Lists shop items fetched from the server and lets the user buy one unit per tap. loadItems
 * refills the shared items list and notifies ItemAdapter, which reads that same list to build each
 * row. Each row's buy button calls purchase with that row's item_id. A purchase only shows the
 * server's message and does not reload the list. Without a non-empty auth header the activity
 * closes during creation.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * 猫咪商店：展示可购买的物品，可使用银两购买。
 */
public class CatShopActivity extends AppCompatActivity {

    private ApiService api;
    private String token;

    private ListView list;
    private ItemAdapter adapter;
    /**
     * Backing list for ItemAdapter; it is changed only in the load callback, and that change is
     * followed by notifyDataSetChanged so the list view and adapter count agree.
     */
    private final List<JsonObject> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_shop);

        list = findViewById(R.id.list);
        adapter = new ItemAdapter();
        list.setAdapter(adapter);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        findViewById(R.id.btnRefresh).setOnClickListener(this::onRefreshClick);

        loadItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the front; on first launch this follows the load
        // already started in onCreate.
        if (!token.isEmpty()) loadItems();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onRefreshClick(View v) {
        loadItems();
    }

    private void loadItems() {
        api.catShop(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                // On a failed or empty response the previous items stay on screen and only a toast
                // is shown.
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(CatShopActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                JsonArray arr = data.has("items") && data.get("items").isJsonArray()
                        ? data.getAsJsonArray("items") : new JsonArray();
                items.clear();
                for (int i = 0; i < arr.size(); i++) {
                    // Non-object elements are skipped so getView can treat every entry as a
                    // JsonObject.
                    if (arr.get(i).isJsonObject()) {
                        items.add(arr.get(i).getAsJsonObject());
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CatShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void purchase(int itemId) {
        JsonObject body = new JsonObject();
        body.addProperty("item_id", itemId);
        // Each tap buys exactly one unit.
        body.addProperty("count", 1);
        api.catShopBuy(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (resp != null && JsonUtils.isSuccess(resp)) {
                    // On success the toast text comes from JsonUtils.parseErrorMessage applied to
                    // the success body; the item list is not refreshed afterwards.
                    ToastUtil.showToast(CatShopActivity.this, JsonUtils.parseErrorMessage(resp));
                } else {
                    ToastUtil.showToast(CatShopActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CatShopActivity.this, "购买失败：" + t.getMessage());
            }
        });
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        /**
         * The position doubles as the id, so ids do not stay with an item across reloads.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled: a passed-in convertView is reused and a row is inflated only when
            // none is given.
            if (view == null) {
                view = LayoutInflater.from(CatShopActivity.this)
                        .inflate(R.layout.item_cat_shop, parent, false);
            }
            JsonObject it = items.get(position);
            TextView tvName = view.findViewById(R.id.tvName);
            TextView tvDesc = view.findViewById(R.id.tvDesc);
            TextView tvPrice = view.findViewById(R.id.tvPrice);
            Button btnBuy = view.findViewById(R.id.btnBuy);

            tvName.setText(JsonUtils.getStringField(it, "name"));
            tvDesc.setText(JsonUtils.getStringField(it, "description"));
            int price = JsonUtils.getInt(it, "price");
            boolean equip = JsonUtils.getBoolean(it, "is_equip");
            // For example an equipment item priced 50 reads "装备 · 50 银两", a normal one "50 银两".
            tvPrice.setText((equip ? "装备 · " : "") + price + " 银两");

            int itemId = JsonUtils.getInt(it, "item_id");
            // The listener is reassigned on every bind, so a recycled row buys the item it
            // currently shows, not the one it was first built for.
            btnBuy.setOnClickListener(v -> purchase(itemId));
            return view;
        }
    }
}
