/*
 * Shows the trade market screen: it loads the player's trade state, the market goods and the
 * backpack counts from the server, lists the goods, and lets the player buy, sell or fly to
 * another city. loadTradeState is the hub: its response fills the city, balance, travel cost, sell
 * mode and city list, restarts the countdown, and then chains loadMarket and loadInventory;
 * successful buys, sells and travels call it again, as does onNewIntent. Tapping a good opens
 * showItemDetail, whose buy or sell button opens showTradeDialog, whose confirm button checks the
 * quantity and calls doBuy or doSell. The lists marketItems, otherCities and inventoryCounts are
 * shared between the network callbacks and the dialogs, and the countdown is a main-thread Handler
 * chain that runs updateCountdown about once a second.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 贸易市场页。
 *
 * 页面职责：
 * - 顶部展示当前城市、当前银两、下次刷新倒计时；
 * - 中段市场物品列表，点击打开买入/卖出弹窗；
 * - "返回"、"背包"与"飞往其他城市"按钮；
 * - 通过 onNewIntent 在返回时刷新数据。
 */
public class TradeMarketActivity extends AppCompatActivity {

    /**
     * Views looked up in onCreate; they stay null if onCreate finishes early for lack of a login
     * header, but no request is sent in that case.
     */
    private TextView cityText;
    private TextView balanceText;
    private TextView emptyView;
    private TextView countdownText;
    private ListView marketList;

    /**
     * Backing list of the ArrayAdapter: loadMarket clears and refills this same instance and then
     * notifies the adapter, so it must never be replaced by a new list.
     */
    private final List<JsonObject> marketItems = new ArrayList<>();
    /**
     * Cities offered by the picker, in server order; showCityPicker builds its name and id arrays
     * from this list, and onCityPicked reads the name back by the same row index.
     */
    private final List<JsonObject> otherCities = new ArrayList<>();
    /**
     * Maps good_id to held quantity from the inventory endpoint; a good missing here counts as 0
     * held in showItemDetail, and a repeated good_id keeps the last quantity seen.
     */
    private final Map<Integer, Integer> inventoryCounts = new HashMap<>();

    /**
     * Used only in the travel confirmation text; the toast after a successful travel shows the
     * cost returned by the server instead.
     */
    private int travelCost = 0;
    private long nextRefreshAt = 0;  // 0 表示"暂无刷新时间"，显示为"—"
    private long timeOffset = 0;     // 服务器时间 - 客户端时间，用于把 next_refresh_at 换算到客户端时钟
    private int sellMode = 0;        // 售卖模式：0=默认填入全部持有且不封顶，1=跟随市场数量模式，按本轮剩余可售量封顶
    /**
     * Handler on the main looper plus its runnable drive the countdown; both are created after the
     * login check, so they are null when onCreate exits early.
     */
    private android.os.Handler refreshHandler;
    private Runnable refreshRunnable;

    private ApiService api;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_market);

        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        // An empty auth header means there is no stored login; the activity closes before any
        // view, listener or request is set up.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        cityText = findViewById(R.id.trade_city_text);
        balanceText = findViewById(R.id.trade_balance_text);
        emptyView = findViewById(R.id.trade_market_empty);
        countdownText = findViewById(R.id.trade_countdown_text);
        marketList = findViewById(R.id.trade_market_list);

        findViewById(R.id.trade_close_btn).setOnClickListener(v -> onCloseClick(v));
        findViewById(R.id.trade_inventory_entry_btn).setOnClickListener(v -> onInventoryClick(v));

        // Resource id 0 is passed because getView is overridden and inflates item_trade_market
        // itself; rows are recycled through convertView.
        ArrayAdapter<JsonObject> adapter = new ArrayAdapter<JsonObject>(this, 0, marketItems) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View v = convertView != null
                        ? convertView
                        : getLayoutInflater().inflate(R.layout.item_trade_market, parent, false);

                JsonObject o = getItem(position);
                if (o == null) {
                    return v;
                }

                TextView nameText = v.findViewById(R.id.trade_item_name);
                TextView priceText = v.findViewById(R.id.trade_item_price);
                TextView stockText = v.findViewById(R.id.trade_item_stock);
                android.view.View newIp = v.findViewById(R.id.trade_item_is_new_ip);

                nameText.setText(JsonUtils.getStringField(o, "name"));
                priceText.setText("价格 " + JsonUtils.getInt(o, "price") + " 银两/" +
                        JsonUtils.getStringField(o, "unit"));
                int stock = JsonUtils.getInt(o, "quantity");
                // An avg_cost of 0 or less drops the average-price suffix, e.g. quantity 12 with
                // avg_cost 0 shows only 库存剩余12, while avg_cost 30 appends · 你的均价 30.
                int myAvg = JsonUtils.getInt(o, "avg_cost");
                stockText.setText("库存剩余" + stock +
                        (myAvg > 0 ? " · 你的均价 " + myAvg : ""));
                // 该标记始终隐藏
                newIp.setVisibility(android.view.View.GONE);

                return v;
            }
        };
        marketList.setAdapter(adapter);

        marketList.setOnItemClickListener((parent, view, position, id) -> onMarketItemClick(parent, view, position, id));

        findViewById(R.id.trade_travel_btn).setOnClickListener(v -> onTravelClick(v));

        // 本地倒计时 Runnable，运行在主线程。
        refreshHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The runnable only calls updateCountdown, which posts the runnable again, so one post
        // starts a self-repeating tick.
        refreshRunnable = () -> updateCountdown();
        // 倒计时在交易状态加载完成后启动。

        loadTradeState();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early finish in onCreate, where no handler was created;
        // removing the callback stops the chain from updating views after destruction.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // 重新回到本页时重新拉取数据。
        setIntent(intent);
        // An intent delivered to this existing instance reloads state, market and inventory, so
        // values changed elsewhere, such as in the inventory screen, show up on return.
        loadTradeState();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onInventoryClick(View v) {
        startActivity(new android.content.Intent(this, TradeInventoryActivity.class));
    }

    private void onMarketItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // The position indexes marketItems directly because the adapter is backed by that list.
        JsonObject o = marketItems.get(position);
        if (o != null) {
            showItemDetail(o);
        }
    }

    private void onTravelClick(View v) {
        showCityPicker();
    }

    private void travelToCity(int cityId, String cityName, DialogInterface dialog, int which) {
        doTravel(cityId, cityName);
    }

    private void onCityPicked(int[] ids, DialogInterface dialog, int which) {
        // which is the picker row index; ids and otherCities share that order because
        // showCityPicker filled ids from otherCities in one loop.
        int cityId = ids[which];
        String cityName = JsonUtils.getStringField(otherCities.get(which), "name");
        AlertDialog confirm = new AlertDialog.Builder(this)
                .setTitle("飞往 " + cityName)
                .setMessage("飞往「" + cityName + "」需要 " + travelCost + " 银两，确定要飞往这个城市吗？")
                .setPositiveButton("确定", (d, w) -> travelToCity(cityId, cityName, d, w))
                .setNegativeButton("取消", null)
                .create();
        // AlertDialog buttons exist only once the dialog is shown, so their colors are set in the
        // show listener rather than after create.
        confirm.setOnShowListener(d -> {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF4FC3F7);
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFFFFFFFF);
        });
        confirm.show();
    }

    private void onBuyConfirm(EditText qtyInput, int goodId, Dialog dialog, View v) {
        // parseQuantity returns 0 for blank or non-numeric input, which, together with negative
        // numbers, ends at the invalid-quantity toast without a request.
        int qty = parseQuantity(qtyInput);
        if (qty <= 0) {
            ToastUtil.showToast(this, "请输入有效数量");
            return;
        }
        doBuy(goodId, qty, dialog);
    }

    private void onSellConfirm(EditText qtyInput, JsonObject o, String unit, int goodId, Dialog dialog, View v) {
        int qty = parseQuantity(qtyInput);
        if (qty <= 0) {
            ToastUtil.showToast(this, "请输入有效数量");
            return;
        }
        // 跟随市场数量模式：弹窗底下有"本轮上限"提示，但用户可以硬填更大的数。
        // 这里在前端按本轮剩余可售量封顶。
        if (sellMode == 1) {
            // remain is read from the market row loaded by the last loadMarket; for example qty 10
            // with remain 4 shows the cap toast and sells 4, while remain 0 stops before any
            // request.
            int remain = JsonUtils.getInt(o, "sell_quota_remaining");
            if (remain <= 0) {
                ToastUtil.showToast(this, "本轮已无剩余可售量");
                return;
            }
            if (qty > remain) {
                ToastUtil.showToast(this, "已按本轮剩余可售量封顶：最多卖出 " + remain + unit);
                qty = remain;
            }
        }
        doSell(goodId, qty, dialog);

    }

    private void onBuyClick(Dialog dialog, JsonObject o, int price, int stock, int held, String unit, String name, View v) {
        // The detail dialog is closed before the quantity dialog opens, so only one of the two is
        // on screen.
        dialog.dismiss();
        showTradeDialog(o, true, price, stock, held, unit, name);

    }

    private void onSellClick(Dialog dialog, JsonObject o, int price, int stock, int held, String unit, String name, View v) {
        dialog.dismiss();
        showTradeDialog(o, false, price, stock, held, unit, name);

    }

    private void loadTradeState() {
        api.tradeState(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Only a successful HTTP status with a body whose success flag is set updates the
                // header; otherwise the old values stay, and the market and inventory are still
                // reloaded below.
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    cityText.setText("欢迎来到" + JsonUtils.getStringField(data, "current_city_name"));
                    balanceText.setText("你的当前银两还剩余 " + JsonUtils.getLongOrDefault(data, "balance", 0L));
                    travelCost = JsonUtils.getInt(data, "travel_cost");
                    // next_refresh_at and server_time are treated as seconds, matching the
                    // division of currentTimeMillis by 1000 here and in updateCountdown.
                    nextRefreshAt = JsonUtils.getInt(data, "next_refresh_at");
                    int serverNow = JsonUtils.getInt(data, "server_time");
                    // Example: server_time 1000 and a client clock at 990 seconds give an offset
                    // of 10, so updateCountdown adds 10 to the client time to estimate server
                    // time.
                    timeOffset = serverNow - (System.currentTimeMillis() / 1000);
                    sellMode = JsonUtils.getInt(data, "sell_mode");
                    // 每次重新拉取 state 都重启倒计时（含 nextRefreshAt=0 的分支），
                    // 让 updateCountdown 立刻按新的刷新时间生效。
                    restartCountdownTimer();
                    // A missing cities array leaves otherCities empty, which showCityPicker
                    // reports as having no other cities.
                    JsonArray cities = data.has("cities") ? data.getAsJsonArray("cities") : null;
                    otherCities.clear();
                    if (cities != null) {
                        for (JsonElement e : cities) {
                            if (e.isJsonObject()) otherCities.add(e.getAsJsonObject());
                        }
                    }

                }
                // Market and inventory requests start together after any state response; neither
                // waits for the other, and either may finish first.
                loadMarket();
                loadInventory();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure only the market is reloaded, so inventoryCounts keeps its
                // previous content and held counts may be stale.
                if (isFinishing() || isDestroyed()) return;
                // trade_state 失败时仍拉取市场列表
                loadMarket();
            }
        });
    }

    private void loadInventory() {
        api.tradeInventory(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    JsonArray items = data.has("items") ? data.getAsJsonArray("items") : null;
                    // The map is cleared only on a successful response; error bodies and failures
                    // keep the earlier counts.
                    inventoryCounts.clear();
                    if (items != null) {
                        for (JsonElement e : items) {
                            if (e.isJsonObject()) {
                                JsonObject o = e.getAsJsonObject();
                                inventoryCounts.put(JsonUtils.getInt(o, "good_id"), JsonUtils.getInt(o, "quantity"));
                            }
                        }

                    }
                }
            }

            // Failures are silent because held counts only feed the detail and quantity dialogs,
            // which fall back to 0.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 忽略
            }
        });
    }

    private void loadMarket() {
        api.tradeMarket(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    JsonArray items = data.has("items") ? data.getAsJsonArray("items") : null;
                    // Rows are replaced only on success; on an error the old rows stay and the
                    // server message is toasted.
                    marketItems.clear();
                    if (items != null) {
                        for (JsonElement e : items) {
                            if (e.isJsonObject()) marketItems.add(e.getAsJsonObject());
                        }

                    }
                    ((ArrayAdapter<?>) marketList.getAdapter()).notifyDataSetChanged();
                    emptyView.setVisibility(marketItems.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    ToastUtil.showToast(TradeMarketActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TradeMarketActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showCityPicker() {
        if (otherCities.isEmpty()) {
            ToastUtil.showToast(this, "暂无其他城池");
            return;
        }
        CharSequence[] items = new CharSequence[otherCities.size()];
        int[] ids = new int[otherCities.size()];
        for (int i = 0; i < otherCities.size(); i++) {
            items[i] = JsonUtils.getStringField(otherCities.get(i), "name");
            ids[i] = JsonUtils.getInt(otherCities.get(i), "id");
        }
        // Picking a row does not travel yet: onCityPicked first shows a cost confirmation, and
        // only its positive button calls doTravel.
        AlertDialog picker = new AlertDialog.Builder(this)
                .setTitle("飞往其他贸易城市")
                .setItems(items, (d, which) -> onCityPicked(ids, d, which))
                .setNegativeButton("取消", null)
                .create();
        picker.setOnShowListener(d -> {
            picker.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFFFFFFFF);
        });
        picker.show();
    }

    /** 买卖数量弹窗：输入数量完成买入或卖出 */
    private void showTradeDialog(JsonObject o, boolean isBuy, int price, int stock, int held, String unit, String name) {
        int id = JsonUtils.getInt(o, "good_id");
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_trade_quantity);

        TextView title = d.findViewById(R.id.trade_dialog_title);
        TextView info = d.findViewById(R.id.trade_dialog_info);
        EditText qtyInput = d.findViewById(R.id.trade_quantity_input);
        Button buyBtn = d.findViewById(R.id.trade_dialog_buy_btn);
        Button sellBtn = d.findViewById(R.id.trade_dialog_sell_btn);

        title.setText(name);
        // sellCap is 0 outside sellMode 1 and is then not used for the default or the text.
        int sellCap = sellMode == 1 ? JsonUtils.getInt(o, "sell_quota_remaining") : 0;
        // 买默认全部库存；卖默认持有全部，跟随市场数量模式下按本轮剩余可售量封顶
        int defaultQty = isBuy ? stock : (sellMode == 1 ? Math.min(held, sellCap) : held);
        // Buying defaults to the whole stock; selling defaults to the held amount, capped by
        // sellCap in mode 1, e.g. held 8 with sellCap 5 gives 5 in mode 1 and 8 in mode 0.
        qtyInput.setText(String.valueOf(defaultQty));
        // Puts the cursor after the last digit so the prefilled number can be edited from the end.
        qtyInput.setSelection(qtyInput.getText().length());

        if (isBuy) {
            buyBtn.setVisibility(View.VISIBLE);
            sellBtn.setVisibility(View.GONE);
            info.setText("单价 " + price + "/" + unit + " · 市场库存 " + stock + "（默认按全部库存买入，可修改）");
            // The buy quantity is checked here only for being positive; a non-success response
            // from the server is shown as a toast by doBuy.
            buyBtn.setOnClickListener(v -> onBuyConfirm(qtyInput, id, d, v));
        } else {
            sellBtn.setVisibility(View.VISIBLE);
            buyBtn.setVisibility(View.GONE);
            // 跟随市场数量模式下额外显示本轮剩余可售量与市场本轮总量。
            if (sellMode == 1) {
                info.setText("你持有 " + held + unit + "（跟随市场数量模式：本轮最多还可卖出 " + sellCap + unit + "，市场本轮总量 " + JsonUtils.getInt(o, "sell_quota_cap") + unit + "，已默认填入，可修改）");
            } else {
                info.setText("你持有 " + held + unit + "（默认按持有数量卖出，可修改）");
            }
            // The listener keeps the row object o, so onSellConfirm caps against the same
            // sell_quota_remaining the dialog text showed.
            sellBtn.setOnClickListener(v -> onSellConfirm(qtyInput, o, unit, id, d, v));
        }
        d.show();
    }

    /** 商品详情弹窗：只选择买入或卖出，不输入数量 */
    private void showItemDetail(JsonObject o) {
        int id = JsonUtils.getInt(o, "good_id");
        int price = JsonUtils.getInt(o, "price");
        int stock = JsonUtils.getInt(o, "quantity");
        String name = JsonUtils.getStringField(o, "name");
        String unit = JsonUtils.getStringField(o, "unit");
        // Counts come from the last loadInventory; before it returns, or for a good not held, held
        // is 0.
        int held = inventoryCounts.getOrDefault(id, 0);

        Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_item_detail);

        TextView title = d.findViewById(R.id.trade_dialog_title);
        title.setText(name);

        TextView info = d.findViewById(R.id.trade_dialog_info);
        int myAvg = JsonUtils.getInt(o, "avg_cost");
        String myAvgText = myAvg > 0 ? " · 你的均价 " + myAvg : "";
        info.setText("单价 " + price + "/" + unit + " · 市场库存 " + stock + " · 背包持有 " + held + myAvgText);

        View buyBtn = d.findViewById(R.id.trade_dialog_buy_btn);
        // price, stock, held, unit and name are captured now and passed on unchanged, so the
        // quantity dialog shows the values from when this detail opened.
        buyBtn.setOnClickListener(v -> onBuyClick(d, o, price, stock, held, unit, name, v));

        View sellBtn = d.findViewById(R.id.trade_dialog_sell_btn);
        sellBtn.setOnClickListener(v -> onSellClick(d, o, price, stock, held, unit, name, v));

        View cancelBtn = d.findViewById(R.id.item_detail_cancel_btn);
        cancelBtn.setOnClickListener(v -> d.dismiss());

        d.show();
    }

    private void doBuy(int goodId, int qty, Dialog dialog) {
        JsonObject body = new JsonObject();
        body.addProperty("good_id", goodId);
        body.addProperty("quantity", qty);
        api.tradeBuy(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    ToastUtil.showToast(TradeMarketActivity.this, "购买成功，花费 " + JsonUtils.getInt(data, "cost") + " 银两");
                    playTradeSound(true);
                    // The dialog closes only on success, so after an error the entered quantity
                    // stays in place to adjust and retry.
                    dialog.dismiss();
                    // Reloading state refreshes the balance, then the market stock and inventory
                    // counts, after the purchase.
                    loadTradeState();
                } else {
                    ToastUtil.showToast(TradeMarketActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TradeMarketActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void doSell(int goodId, int qty, Dialog dialog) {
        JsonObject body = new JsonObject();
        body.addProperty("good_id", goodId);
        body.addProperty("quantity", qty);
        api.tradeSell(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    ToastUtil.showToast(TradeMarketActivity.this, "卖出成功，获得 " + JsonUtils.getInt(data, "revenue") + " 银两");
                    playTradeSound(false);
                    // As with buying, the quantity dialog stays open on error and the reload
                    // updates balance, market and held counts.
                    dialog.dismiss();
                    loadTradeState();
                } else {
                    ToastUtil.showToast(TradeMarketActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TradeMarketActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void doTravel(int cityId, String cityName) {
        JsonObject body = new JsonObject();
        body.addProperty("city_id", cityId);
        api.tradeTravel(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // The confirmation AlertDialog closed when its button was tapped, so nothing
                    // is dismissed here; the reload switches the header, city list and market to
                    // the new city.
                    playTravelSound();
                    ToastUtil.showToast(TradeMarketActivity.this, "已飞往" + JsonUtils.getStringField(data, "city_name") +
                            "，消耗 " + JsonUtils.getInt(data, "cost") + " 银两");
                    loadTradeState();
                } else {
                    ToastUtil.showToast(TradeMarketActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(TradeMarketActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 解析弹窗里的数量输入，失败返回 0 走"请输入有效数量"路径，不抛异常。 */
    private int parseQuantity(EditText input) {
        try {
            // Examples: " 12 " gives 12 after trim; an empty box, letters or a value beyond int
            // range throw and return 0; "-3" returns -3 and is rejected by the callers.
            return Integer.parseInt(input.getText().toString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** 飞往其他城市成功后的音效，吞掉一切异常避免打断流程。 */
    private void playTravelSound() {
        try {
            // A failing sound call is caught so the success toast and reload in doTravel still
            // run.
            SoundManager.getInstance(this).playWinTick();
        } catch (Throwable ignored) {
            // 音效失败无所谓
        }
    }

    /** 交易成功后的音效：买入与卖出各用一种，吞掉一切异常。 */
    private void playTradeSound(boolean isBuy) {
        try {
            // Called before the dialog is dismissed and state reloaded, so the catch keeps a sound
            // failure from skipping those steps.
            SoundManager soundManager = SoundManager.getInstance(this);
            if (isBuy) {
                soundManager.playJackpot();
            } else {
                soundManager.playFanfare();
            }
        } catch (Throwable ignored) {
        }
    }

    /** 移除待执行的倒计时回调并立即重新开始倒计时。 */
    private void restartCountdownTimer() {
        // Returns quietly when onCreate exited early and no handler exists.
        if (refreshHandler == null) return;
        refreshHandler.removeCallbacks(refreshRunnable);
        updateCountdown();
    }

    /** 显示距离下次市场刷新的倒计时。 */
    private void updateCountdown() {
        // With no refresh time the placeholder is shown and nothing is posted again, so the tick
        // chain stops until the next restartCountdownTimer.
        if (nextRefreshAt <= 0) {
            countdownText.setText("市场价格距离下一次刷新时间还剩余 —");
            return;
        }
        long nowServer = (System.currentTimeMillis() / 1000) + timeOffset;
        long remain = nextRefreshAt - nowServer;
        // Clamped at 0 so a passed refresh time shows 0秒; the chain keeps posting until a reload
        // brings a new next_refresh_at.
        if (remain < 0) remain = 0;
        countdownText.setText("市场价格距离下一次刷新时间还剩余 " + formatDuration(remain));
        // 每秒更新一次倒计时。
        if (refreshHandler != null) {
            // Each call re-posts the same runnable, so only one one-second chain should exist at a
            // time. restartCountdownTimer removes the pending callback before calling here, which
            // keeps reloads from stacking extra chains.
            refreshHandler.postDelayed(refreshRunnable, 1000);
        }
    }

    private String formatDuration(long seconds) {
        // Example: 3725 seconds gives h 1, m 125/60 = 2 and s 5, shown as 1小时2分5秒; 65 gives 1分5秒,
        // and 3600 still shows 1小时0分0秒 because zero minutes and seconds are not dropped once hours
        // are present.
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) return h + "小时" + m + "分" + s + "秒";
        if (m > 0) return m + "分" + s + "秒";
        return s + "秒";
    }
}
