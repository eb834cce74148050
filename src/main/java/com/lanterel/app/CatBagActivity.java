/*
 * Lists the items in the signed-in user's cat bag and lets each one be used, equipped or
 * unequipped through one item-use request. loadBag reads the bag array from the cat info response
 * into the shared items list, which BagAdapter renders. loadBag runs from onCreate, onResume, the
 * refresh button and after each item-use response. Each row's button calls useItem with that row's
 * item_id and a count of 1. The bag is then reloaded, so counts and button labels always come from
 * the server. Without an auth header the screen closes in onCreate.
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
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 背包页。
 *
 * 展示用户持有的物品，每项的按钮（使用 / 佩戴 / 卸下）都调用物品使用接口（item_id, count=1）。
 *
 * bag 元素字段：{ item_id, name, category, count, is_equip, equipped }
 *
 * UI 组件：顶部返回 + 刷新 + ListView（bag items）
 */
public class CatBagActivity extends AppCompatActivity {

    private String userToken;
    private ApiService apiService;

    private ListView listView;
    /**
     * Raw JSON objects of the bag, rebuilt by loadBag and read by BagAdapter by position.
     */
    private final List<JsonObject> items = new ArrayList<>();
    private BagAdapter adapter;

    private void onBackClick(View view) {
        finish();
    }

    private void onRefreshClick(View view) {
        loadBag();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_bag);
        listView = findViewById(R.id.lvBag);
        adapter = new BagAdapter();
        listView.setAdapter(adapter);

        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
        findViewById(R.id.btnRefresh).setOnClickListener(this::onRefreshClick);
        loadBag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!userToken.isEmpty()) loadBag();
    }

    private void loadBag() {
        // The bag is taken from the cat info response; other fields of that response are not used
        // here.
        apiService.catInfo(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(CatBagActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                JsonArray bag = data.has("bag") && data.get("bag").isJsonArray() ? data.getAsJsonArray("bag") : new JsonArray();
                // Cleared before refilling so a reload replaces rows instead of appending.
                // Elements that are not JSON objects are skipped, so a bag of [object, 5, object]
                // yields two rows.
                items.clear();
                for (int i = 0; i < bag.size(); i++) {
                    if (bag.get(i).isJsonObject()) items.add(bag.get(i).getAsJsonObject());
                }
                // The empty message is written only when no items are left, and cleared otherwise.
                TextView empty = findViewById(R.id.tvBagEmpty);
                empty.setText(items.isEmpty() ? "背包空空如也，去「猫咪商店」买点东西吧～" : "");
                // Must follow the change to items so the ListView re-queries getCount and getView.
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(CatBagActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private class BagAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when there is no recycled view to reuse; every field
            // is then rebound below.
            if (convertView == null) {
                convertView = LayoutInflater.from(CatBagActivity.this).inflate(R.layout.item_bag, parent, false);
            }
            JsonObject o = items.get(position);
            TextView name = convertView.findViewById(R.id.tvItemName);
            TextView desc = convertView.findViewById(R.id.tvItemDesc);
            Button action = convertView.findViewById(R.id.btnItemAction);

            name.setText(JsonUtils.getStringField(o, "name"));
            String typeLabel = JsonUtils.getStringField(o, "category");
            int count = JsonUtils.getInt(o, "count");
            desc.setText(String.format(Locale.CHINA, "类别：%s　数量：%d", typeLabel, count));

            // 装备类按佩戴状态显示“卸下 / 佩戴”，其余显示“使用”
            boolean isEquip = JsonUtils.getBoolean(o, "is_equip");
            // Only read when is_equip is true: 1 shows the unequip label, any other value such as
            // 0 shows the equip label.
            int equipped = JsonUtils.getInt(o, "equipped");
            if (isEquip) {
                action.setText(equipped == 1 ? "卸下" : "佩戴");
            } else {
                action.setText("使用");
            }
            // The listener is replaced on every bind so a recycled row never keeps the previous
            // item's id.
            int itemId = JsonUtils.getInt(o, "item_id");
            action.setOnClickListener(v -> useItem(itemId));
            return convertView;
        }
    }

    private void useItem(int itemId) {
        // Request body always asks for exactly one unit of the item: {"item_id": itemId, "count":
        // 1}.
        JsonObject body = new JsonObject();
        body.addProperty("item_id", itemId);
        body.addProperty("count", 1);
        apiService.catItemUse(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject r = response.body();
                // On success the toast shows the message JsonUtils.parseErrorMessage extracts from
                // the body; otherwise it shows the response-level error message.
                if (r != null && JsonUtils.isSuccess(r)) {
                    ToastUtil.showToast(CatBagActivity.this, JsonUtils.parseErrorMessage(r));
                } else {
                    ToastUtil.showToast(CatBagActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
                // Reloads after any server response, successful or not, so the list reflects the
                // server's current state.
                loadBag();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // On a network failure only a toast appears, and the bag is not reloaded.
                ToastUtil.showToast(CatBagActivity.this, "使用失败：" + t.getMessage());
            }
        });
    }
}
