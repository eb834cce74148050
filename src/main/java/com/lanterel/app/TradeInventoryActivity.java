/*
 * Shows the signed-in user's trade inventory as a list fetched with the stored auth header, and
 * opens a per-good city screen when a row is tapped. onCreate builds an adapter over the shared
 * items list, then loadInventory refills that list asynchronously and updates the adapter and
 * empty view. Tapping a row stores its position in selectedIndex; on return, onResume passes that
 * index to AccessibilityFocusHelper.focusListItem and keeps the Runnable it returns in
 * pendingAction, which is run and cleared on the next touch-down or pause.
 */
package com.lanterel.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class TradeInventoryActivity extends AppCompatActivity {
    private ApiService api;
    private String token;
    private ListView listView;
    private TextView emptyView;
    private List<JsonObject> items = new ArrayList<>();
    /**
     * Position of the last opened row, or -1 until one is opened; while it is -1, onResume does
     * nothing.
     */
    private int selectedIndex = -1;
    /**
     * Runnable returned by focusListItem; it is run before being replaced, or on the next
     * touch-down or pause, and then cleared.
     */
    private Runnable pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_inventory);
        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        // An empty auth header means no login, so the screen closes and returns before any views,
        // listeners or requests are set up.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        listView = findViewById(R.id.tradeInventoryList);
        emptyView = findViewById(R.id.txtEmpty);
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        // The adapter wraps items directly, so clearing and refilling items and then calling
        // notifyDataSetChanged is how rows change; resource id 0 is fine because getView inflates
        // its own row layout.
        listView.setAdapter(new ArrayAdapter<JsonObject>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_trade_inventory, parent, false);
                }
                final JsonObject item = getItem(position);
                if (item == null) return convertView;
                TextView txtName = convertView.findViewById(R.id.txtInvName);
                TextView txtInfo = convertView.findViewById(R.id.txtInvInfo);
                TextView txtTag = convertView.findViewById(R.id.txtInvTag);
                txtName.setText(JsonUtils.getStringField(item, "name"));
                int qty = JsonUtils.getInt(item, "quantity");
                String unit = JsonUtils.getStringField(item, "unit");
                int avgCost = JsonUtils.getInt(item, "avg_cost");
                // Example: quantity 12, unit "箱" and avg_cost 35 render as "12 箱 · 均价 35".
                txtInfo.setText(qty + " " + unit + " · 均价 " + avgCost);
                txtInfo.setTypeface(txtInfo.getTypeface(), Typeface.BOLD);
                // Teal when the average cost is positive, grey when it is zero or negative.
                txtInfo.setTextColor(avgCost > 0 ? 0xFF80CBC4 : 0xFFB0A8C0);
                txtTag.setVisibility(View.GONE);
                // The listener is set again on every bind because convertView is recycled, so each
                // click captures the item currently shown in that row.
                convertView.setOnClickListener(v -> onItemClicked(item, v));
                return convertView;
            }

            private void onItemClicked(final JsonObject item, final View clickedView) {
                openGoodCities(item);
            }
        });
        listView.setOnTouchListener((v, ev) -> onListTouch(v, ev));
        loadInventory();
    }

    private void onBackClick(View view) {
        finish();
    }

    private boolean onListTouch(View v, MotionEvent ev) {
        // Only a touch-down triggers the pending action; returning false leaves scrolling and row
        // clicks to the list.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        return false;
    }

    private void loadInventory() {
        api.tradeInventory(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply can arrive after the screen has closed, in which case the views are
                // left alone.
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(TradeInventoryActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject dataObj = JsonUtils.getDataObject(response.body());
                // A data object without "items" leaves list null, so items ends up empty and the
                // empty view is shown.
                JsonArray list = dataObj.has("items")
                        ? dataObj.getAsJsonArray("items") : null;
                items.clear();
                if (list != null) {
                    for (JsonElement el : list) {
                        // Elements that are not JSON objects are skipped instead of being added to
                        // the adapter.
                        if (el.isJsonObject()) items.add(el.getAsJsonObject());
                    }
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed())
                    ToastUtil.showToast(TradeInventoryActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void openGoodCities(JsonObject item) {
        // indexOfItem compares references, which works because the adapter hands out the same
        // JsonObject instances that are stored in items.
        int idx = indexOfItem(items, item);
        // If the item is no longer in items, the previous selectedIndex is kept.
        if (idx >= 0) selectedIndex = idx;
        Intent intent = new Intent(this, TradeGoodCitiesActivity.class);
        intent.putExtra("good_id", JsonUtils.getInt(item, "good_id"));
        intent.putExtra("good_name", JsonUtils.getStringField(item, "name"));
        intent.putExtra("unit", JsonUtils.getStringField(item, "unit"));
        startActivity(intent);
    }

    private static int indexOfItem(List<JsonObject> list, JsonObject target) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == target) return i;
        }
        return -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending action runs before the screen leaves the foreground, so it never carries
        // over to a later resume.
        if (pendingAction != null) { pendingAction.run(); pendingAction = null; }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listView is null when onCreate returned early because there was no login.
        if (selectedIndex >= 0 && listView != null) {
            // A still-pending action from an earlier resume runs before it is replaced, so it is
            // not lost.
            if (pendingAction != null) pendingAction.run();
            pendingAction = AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        }
    }
}
