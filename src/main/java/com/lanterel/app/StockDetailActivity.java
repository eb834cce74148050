/*
 * Shows one stock's quote, the user's holding and trade actions as a single list, and sends watch,
 * buy, sell and pending-order requests for it. onCreate checks the auth header and the stock id,
 * then calls loadDetail. loadDetail stores the server's data object in detail and calls
 * refreshItems, which rebuilds items into info rows and action rows. A tap on a row goes to
 * onItemTap, which either opens a chart screen or starts a dialog flow that ends in a network
 * call. Each successful trade or watch change calls loadDetail again, so the list always redraws
 * from a fresh detail.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * Stock id, auth header and last response are kept in fields. Every callback checks isFinishing or
 * isDestroyed before touching views, because replies can arrive after the screen has closed.
 */
public class StockDetailActivity extends AppCompatActivity {

    private ApiService api;
    private String token;
    private TextView titleView;
    private ListView listView;
    /**
     * Last tapped list position, kept so onResume can put accessibility focus back on it; -1 means
     * no row has been tapped yet.
     */
    private int selectedIndex = -1;

    /**
     * Set from the "stock_id" extra; onCreate closes the screen unless it is positive, so every
     * request sends a positive id.
     */
    private int stockId = 0;
    /**
     * Starts empty and is replaced as a whole after each successful load. Handlers that run before
     * the first reply read only the defaults given to the JsonUtils getters.
     */
    private JsonObject detail = new JsonObject();
    /**
     * Copied from detail's "watched" flag on each load. toggleWatch reads it to choose between the
     * unwatch and the watch call.
     */
    private boolean watched = false;
    /**
     * Backing list for the adapter. It is cleared and refilled only in refreshItems, so row
     * positions change when the holding or history rows appear or disappear.
     */
    private final List<ListItem> items = new ArrayList<>();

    /**
     * One row of the list. action picks what onItemTap does, and kind picks which switch reads
     * action and the row's text colour. Plain info rows use action 0, which no case handles.
     */
    private static class ListItem {
        String label;
        int kind;   // 0 信息 / 1 操作
        int action; // 1自选 2买入 3卖出 4刷新 5分时 6历史 7挂单买入 8挂单卖出

        ListItem(int kind, String label, int action) {
            this.kind = kind;
            this.label = label;
            this.action = action;
        }
    }

    /**
     * The screen closes before any view is set up when the auth header is empty or the stock id is
     * missing or not positive. Otherwise the list adapter is attached and the first load starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_detail);

        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        stockId = getIntent().getIntExtra("stock_id", 0);
        if (stockId <= 0) {
            finish();
            return;
        }
        titleView = findViewById(R.id.screen_title);
        listView = findViewById(R.id.content_list);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        // Resource id 0 is passed because getView inflates item_watch_stock itself. The price view
        // of that layout is hidden and only the label is shown.
        listView.setAdapter(new ArrayAdapter<ListItem>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_watch_stock, parent, false);
                }
                ListItem item = getItem(position);
                if (item == null) {
                    return convertView;
                }
                TextView name = convertView.findViewById(R.id.stock_name);
                TextView price = convertView.findViewById(R.id.stock_price);
                name.setText(item.label);
                price.setVisibility(View.GONE);
                // Info rows (kind 0) are drawn white and action rows in an accent colour.
                name.setTextColor(item.kind == 0 ? 0xFFFFFFFF : 0xFFFFD479);
                // The listener is set again on each bind so a recycled view always reports the
                // position it currently shows.
                convertView.setOnClickListener(v -> onItemTap(position));
                return convertView;
            }
        });
        loadDetail();
    }

    /**
     * When returning from a chart screen or a dialog, focus goes back to the row that started it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        }
    }

    /**
     * Action rows (kind 1) run a request or a dialog. Info rows carry action 5 or 6 only for the
     * intraday and history entries; other info rows do nothing.
     */
    private void onItemTap(int position) {
        selectedIndex = position;
        // selectedIndex is stored before this check, so onResume still gets the tapped position.
        if (position < 0 || position >= items.size()) return;
        ListItem item = items.get(position);
        if (item.kind == 1) {
            switch (item.action) {
                case 1:
                    toggleWatch();
                    break;
                case 2:
                    showBuyDialog();
                    break;
                case 3:
                    showSellDialog();
                    break;
                case 4:
                    loadDetail();
                    break;
                case 7: // 挂单买入：先给委托价，下一步给股数
                    showEntrustBuyDialog();
                    break;
                case 8: // 挂单卖出：先给委托价，下一步给股数
                    showEntrustSellDialog();
                    break;
                default:
                    break;
            }
        } else {
            switch (item.action) {
                // Intraday ticks go to StockTicksActivity as a JSON string, "[]" when detail has
                // no "ticks", so the target always gets a parseable array.
                case 5: { // 分时详情：进入查看整天的分时
                    JsonArray ticks = detail.has("ticks")
                            ? detail.getAsJsonArray("ticks") : null;
                    Intent intent = new Intent(
                            this, StockTicksActivity.class);
                    intent.putExtra("stock_name", JsonUtils.getStringField(detail, "name"));
                    // The day tag is the fixed "today" text when ticks_is_today is 1, otherwise
                    // the raw ticks_day value.
                    String tag = JsonUtils.getIntOrDefault(detail, "ticks_is_today", 0) == 1
                            ? "今日" : JsonUtils.getStringField(detail, "ticks_day");
                    intent.putExtra("day_tag", tag);
                    intent.putExtra("ticks_json", ticks != null ? ticks.toString() : "[]");
                    startActivity(intent);
                    break;
                }
                // Daily candles go to StockHistoryActivity the same way, as a JSON string or "[]".
                case 6: { // 历史详情：进入查看历史日线走势
                    JsonArray dailies = detail.has("dailies")
                            ? detail.getAsJsonArray("dailies") : null;
                    Intent intent = new Intent(
                            this, StockHistoryActivity.class);
                    intent.putExtra("stock_name", JsonUtils.getStringField(detail, "name"));
                    intent.putExtra("dailies_json", dailies != null ? dailies.toString() : "[]");
                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The title shows a loading text until a reply comes. Only a successful reply whose body
     * passes JsonUtils.isSuccess updates detail. Any other reply shows the error message and
     * closes the screen. A network failure shows a toast and leaves the screen as it was.
     */
    private void loadDetail() {
        titleView.setText("加载中…");
        api.stockDetail(token, stockId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    // detail is replaced before refreshItems runs, because every row text is built
                    // from it.
                    detail = JsonUtils.getDataObject(response.body());
                    watched = JsonUtils.getBooleanOrDefault(detail, "watched", false);
                    refreshItems();
                } else {
                    ToastUtil.showToast(StockDetailActivity.this, JsonUtils.getResponseErrorMessage(response));
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockDetailActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Rebuilds every row from detail. In order: price, open, high, low, previous close and
     * turnover; the holding row only when hold is above 0; the intraday row always; the history
     * row only when dailies is non-empty; then six action rows. Prices are in hundredths and go
     * through formatPrice; turnover and profit go through formatAmount with no division.
     */
    private void refreshItems() {
        String name = JsonUtils.getStringField(detail, "name");
        titleView.setText(name);
        // at_limit of 1 or -1 adds a limit-up or limit-down badge to the price row. The same
        // values block buying or selling in the dialogs.
        int atLimit = JsonUtils.getIntOrDefault(detail, "at_limit", 0);

        items.clear();

        // 现价行：涨跌停徽记
        String priceLine = "现价：" + formatPrice(JsonUtils.getLongOrDefault(detail, "price", 0L)) + "两　" + formatPercent(detail);
        // Any other at_limit value, 0 included, leaves the price row without a badge.
        if (atLimit == 1) priceLine += "　★ 已涨停封板（买不进，等开板）";
        else if (atLimit == -1) priceLine += "　★ 已跌停封板（卖不出，等开板）";
        items.add(new ListItem(0, priceLine, 0));
        items.add(new ListItem(0, "今开：" + formatPrice(JsonUtils.getLongOrDefault(detail, "open", 0L)) + "两", 0));
        items.add(new ListItem(0, "最高：" + formatPrice(JsonUtils.getLongOrDefault(detail, "high", 0L)) + "两", 0));
        items.add(new ListItem(0, "最低：" + formatPrice(JsonUtils.getLongOrDefault(detail, "low", 0L)) + "两", 0));
        items.add(new ListItem(0, "昨收：" + formatPrice(JsonUtils.getLongOrDefault(detail, "prev_close", 0L)) + "两", 0));
        items.add(new ListItem(0, "今日成交额：" + formatAmount(JsonUtils.getLongOrDefault(detail, "turnover", 0L)) + "两", 0));

        long hold = JsonUtils.getLongOrDefault(detail, "hold", 0L);
        if (hold > 0) {
            items.add(new ListItem(0, "我的持仓：" + hold + "股　成本" + formatPrice(JsonUtils.getLongOrDefault(detail, "avg_cost", 0L))
                    + "两　浮盈亏" + formatAmount(JsonUtils.getLongOrDefault(detail, "profit", 0L))
                    + "两　可卖" + JsonUtils.getLongOrDefault(detail, "sellable", 0L) + "股", 0));
        }

        // 分时详情入口：点进去看全天分时
        JsonArray ticks = detail.has("ticks") ? detail.getAsJsonArray("ticks") : null;
        // A missing "ticks" array counts as 0 points, which picks the "no data yet" wording. The
        // row is still added and still opens StockTicksActivity with "[]".
        int tickCount = ticks == null ? 0 : ticks.size();
        boolean ticksIsToday = JsonUtils.getIntOrDefault(detail, "ticks_is_today", 0) == 1;
        String ticksDay = JsonUtils.getStringField(detail, "ticks_day");
        if (tickCount > 0) {
            // ticksDay is checked for null here so the label never contains the text "null".
            String dayTag = ticksIsToday ? "今日" : (ticksDay != null ? ticksDay : "");
            items.add(new ListItem(0, "分时详情（" + dayTag + "全天共" + tickCount + "点，点击进入查看）", 5));
        } else {
            items.add(new ListItem(0, "分时详情（暂无分时数据，开盘后有，点击进入查看）", 5));
        }

        JsonArray dailies = detail.has("dailies") ? detail.getAsJsonArray("dailies") : null;
        if (dailies != null && dailies.size() > 0) {
            items.add(new ListItem(0, "历史详情（共" + dailies.size() + "天，点击进入查看走势）", 6));
        }

        // sellable only changes the sell labels here. showSellDialog and showEntrustSellDialog
        // refuse to open when it is 0 or less.
        long sellable = JsonUtils.getLongOrDefault(detail, "sellable", 0L);
        items.add(new ListItem(1, watched ? "移出自选" : "加入自选", 1));
        items.add(new ListItem(1, "立即购买（现价" + formatPrice(JsonUtils.getLongOrDefault(detail, "price", 0L)) + "两/股）", 2));
        items.add(new ListItem(1, sellable > 0
                ? "立即卖出（可卖" + sellable + "股）"
                : "立即卖出（无可卖持仓）", 3));
        items.add(new ListItem(1, "挂单买入（到价自动买）", 7));
        items.add(new ListItem(1, sellable > 0
                ? "挂单卖出（到价自动卖）"
                : "挂单卖出（无可卖持仓）", 8));
        items.add(new ListItem(1, "刷新行情", 4));
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Sends the stock id to the unwatch or watch endpoint depending on the current watched flag.
     * The server message is shown either way, and on success the detail is reloaded so watched and
     * the row label flip together.
     */
    private void toggleWatch() {
        JsonObject body = new JsonObject();
        body.addProperty("stock_id", stockId);
        Call<JsonObject> call = watched ? api.stockUnwatch(token, body) : api.stockWatch(token, body);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockDetailActivity.this, JsonUtils.getResponseErrorMessage(response));
                if (JsonUtils.isSuccess(response.body())) loadDetail();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockDetailActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Refuses when the stock is at limit-up (at_limit 1). Otherwise opens the quantity dialog with
     * an empty field and a hint, and a header with the name, code and current price.
     */
    private void showBuyDialog() {
        if (JsonUtils.getIntOrDefault(detail, "at_limit", 0) == 1) {
            ToastUtil.showToast(this, JsonUtils.getStringField(detail, "name") + "已涨停封板，买不进，等开板再买");
            return;
        }
        final EditText quantityInput = createQuantityInput("请输入买入股数（1手=100股，可任意股数）", null);
        String msg = "买入 " + JsonUtils.getStringField(detail, "name") + "（代码" + JsonUtils.getStringField(detail, "code") + "）\n"
                + "现价 " + formatPrice(JsonUtils.getLongOrDefault(detail, "price", 0L)) + " 两/股";
        showOrderDialog("立即购买", msg, quantityInput, true);
    }

    /**
     * Checks sellable before the limit-down state, so a user with no shares sees that message
     * first. The quantity field is pre-filled with the full sellable count.
     */
    private void showSellDialog() {
        if (JsonUtils.getLongOrDefault(detail, "sellable", 0L) <= 0) {
            ToastUtil.showToast(this, "当前没有可卖持仓");
            return;
        }
        if (JsonUtils.getIntOrDefault(detail, "at_limit", 0) == -1) {
            ToastUtil.showToast(this, JsonUtils.getStringField(detail, "name") + "已跌停封板，卖不出，等开板再卖");
            return;
        }
        final EditText quantityInput = createQuantityInput(null, String.valueOf(JsonUtils.getLongOrDefault(detail, "sellable", 0L)));
        String msg = "卖出 " + JsonUtils.getStringField(detail, "name") + "（代码" + JsonUtils.getStringField(detail, "code") + "）\n"
                + "现价 " + formatPrice(JsonUtils.getLongOrDefault(detail, "price", 0L)) + " 两/股\n"
                + "持仓" + JsonUtils.getLongOrDefault(detail, "hold", 0L) + "股，可卖" + JsonUtils.getLongOrDefault(detail, "sellable", 0L) + "股（默认全部卖出，可改）";
        showOrderDialog("立即卖出", msg, quantityInput, false);
    }

    // ===== 挂单（委托价）：先给委托价，再给股数，到价自动成交 =====

    private void showEntrustBuyDialog() {
        // -1 means no preset price, so step 1 pre-fills the current market price.
        showEntrustPriceDialog(true, -1);
    }

    /**
     * A pending sell needs a positive sellable count. A buy has no client-side check because funds
     * are frozen by the server.
     */
    private void showEntrustSellDialog() {
        if (JsonUtils.getLongOrDefault(detail, "sellable", 0L) <= 0) {
            ToastUtil.showToast(this, "当前没有可卖持仓，挂不了卖单");
            return;
        }
        // 委托价默认填现价
        showEntrustPriceDialog(false, -1);
    }

    /**
     * Step 1 of a pending order. A defaultPriceCent of 0 or more is shown as is; a negative one
     * falls back to detail's price. Nothing is pre-filled when the chosen value is 0, e.g. before
     * the first load.
     */
    private void showEntrustPriceDialog(boolean buy, long defaultPriceCent) {
        long cur = JsonUtils.getLongOrDefault(detail, "price", 0L);
        long show = defaultPriceCent >= 0 ? defaultPriceCent : cur;
        final EditText priceInput = new EditText(this);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (show > 0) {
            // Hundredths are shown as units with two decimals: 1234 becomes "12.34". Locale.CHINA
            // keeps '.' as the decimal mark, which Double.parseDouble in step 2 expects.
            priceInput.setText(String.format(Locale.CHINA, "%.2f", show / 100.0));
            priceInput.setSelection(priceInput.getText().length());
        }
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, 0);
        TextView tip = new TextView(this);
        tip.setTextColor(0xFF8A8298);
        tip.setTextSize(14);
        tip.setText((buy ? "挂单买入" : "挂单卖出") + " " + JsonUtils.getStringField(detail, "name")
                + "（代码" + JsonUtils.getStringField(detail, "code") + "）\n"
                + "输入委托价（两/股）。市价" + (buy ? "跌到" : "涨到") + "委托价就自动成交，现在市价 "
                + formatPrice(cur) + " 两");
        wrap.addView(tip);
        wrap.addView(priceInput);
        // The positive button of an AlertDialog also dismisses it, so a rejected price closes step
        // 1 and the user has to start the flow again.
        new AlertDialog.Builder(this)
                .setTitle("挂单第1步：委托价")
                .setView(wrap)
                .setPositiveButton("下一步", (d, w) -> onEntrustPriceConfirmed(priceInput, buy, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Turns the typed units into hundredths by multiplying by 100 and rounding: "12.3" gives 1230.
     * Empty or non-numeric text fails to parse and shows a toast. A value that rounds to 0 or
     * below, such as "0.004" giving 0, is rejected before step 2 opens.
     */
    private void onEntrustPriceConfirmed(EditText priceInput, boolean buy, DialogInterface dialog, int which) {
        String val = priceInput.getText().toString().trim();
        long cent;
        try {
            cent = Math.round(Double.parseDouble(val) * 100);
        } catch (Exception e) {
            ToastUtil.showToast(this, "委托价必须是数字");
            return;
        }
        if (cent <= 0) { ToastUtil.showToast(this, "委托价必须大于 0"); return; }
        showEntrustQuantityDialog(buy, cent);
    }

    /**
     * Step 2 of a pending order. A sell is pre-filled with the full sellable count; a buy gets
     * only a hint. priceCent is carried through to placeOrder unchanged.
     */
    private void showEntrustQuantityDialog(boolean buy, long priceCent) {
        final EditText qtyInput = new EditText(this);
        qtyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (!buy) {
            qtyInput.setText(String.valueOf(JsonUtils.getLongOrDefault(detail, "sellable", 0L)));
            qtyInput.setSelection(qtyInput.getText().length());
        } else {
            qtyInput.setHint("买入股数（1手=100股，可任意股数）");
        }
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, 0);
        TextView tip = new TextView(this);
        tip.setTextColor(0xFF8A8298);
        tip.setTextSize(14);
        tip.setText((buy ? "挂单买入" : "挂单卖出") + " " + JsonUtils.getStringField(detail, "name")
                + "\n委托价 " + formatPrice(priceCent) + " 两/股\n"
                + (buy ? "提交后冻结这笔钱，成交或撤销时解冻" : "提交后冻结这些股，成交或撤销时解冻"));
        wrap.addView(tip);
        wrap.addView(qtyInput);
        new AlertDialog.Builder(this)
                .setTitle("挂单第2步：股数")
                .setView(wrap)
                .setPositiveButton(buy ? "挂单买入" : "挂单卖出",
                        (d, w) -> onEntrustQuantityConfirmed(qtyInput, buy, priceCent, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Applies the same integer rules as onQuantityConfirmed: "1.5" or empty text fails
     * Long.parseLong, 0 or less is rejected. The side string is "buy" or "sell" for the request.
     */
    private void onEntrustQuantityConfirmed(EditText qtyInput, boolean buy, long priceCent,
                                            DialogInterface dialog, int which) {
        String val = qtyInput.getText().toString().trim();
        long qty;
        try { qty = Long.parseLong(val); } catch (Exception e) {
            ToastUtil.showToast(this, "股数必须是数字"); return;
        }
        if (qty <= 0) { ToastUtil.showToast(this, "股数必须大于 0"); return; }
        placeOrder(buy ? "buy" : "sell", priceCent, qty);
    }

    /**
     * Shared body for the immediate buy and sell dialogs: a grey tip text above the quantity
     * field, with padding of 16dp converted to pixels by screen density.
     */
    private void showOrderDialog(String title, String msg, EditText quantityInput, boolean buy) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, 0);
        TextView tip = new TextView(this);
        tip.setTextColor(0xFF8A8298);
        tip.setTextSize(14);
        tip.setText(msg);
        wrap.addView(tip);
        wrap.addView(quantityInput);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(wrap)
                .setPositiveButton(buy ? "买入" : "卖出", (d, w) -> onQuantityConfirmed(quantityInput, buy, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Parses a whole number of shares. Decimals, empty text and values past the long range fail
     * parsing and only show a toast. A valid positive count goes to buyShares or sellShares
     * according to the flag.
     */
    private void onQuantityConfirmed(EditText quantityInput, boolean buy, DialogInterface dialog, int which) {
        String val = quantityInput.getText().toString().trim();
        long qty;
        try { qty = Long.parseLong(val); } catch (Exception e) {
            ToastUtil.showToast(this, "股数必须是数字"); return;
        }
        if (qty <= 0) { ToastUtil.showToast(this, "股数必须大于 0"); return; }
        if (buy) buyShares(qty); else sellShares(qty);
    }

    /**
     * Number-only field. A null hint or null default text leaves that part unset, and the cursor
     * is moved to the end of any default text.
     */
    private EditText createQuantityInput(String hint, String defaultText) {
        EditText quantityInput = new EditText(this);
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (hint != null) {
            quantityInput.setHint(hint);
        }
        if (defaultText != null) {
            quantityInput.setText(defaultText);
            quantityInput.setSelection(quantityInput.getText().length());
        }
        return quantityInput;
    }

    /**
     * Market buy by id and quantity. On success the toast lists bought shares, fill price, total
     * with fees and new balance from the data object, then the detail reloads. Server-side
     * rejections show the server's message and keep the current view.
     */
    private void buyShares(long qty) {
        JsonObject body = new JsonObject();
        body.addProperty("stock_id", stockId);
        body.addProperty("quantity", qty);
        api.stockBuy(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    String msg = "买入成功：" + JsonUtils.getLongOrDefault(data, "bought", 0L) + "股 × "
                            + formatPriceText(JsonUtils.getLongOrDefault(data, "price", 0L)) + "两，合计"
                            + formatAmountText(JsonUtils.getLongOrDefault(data, "total", 0L)) + "两（含手续费），余额"
                            + formatAmountText(JsonUtils.getLongOrDefault(data, "balance", 0L)) + "两";
                    ToastUtil.showToast(StockDetailActivity.this, msg);
                    loadDetail();
                } else {
                    ToastUtil.showToast(StockDetailActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockDetailActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // 下挂单：买入冻结资金、卖出冻结股数，到价自动成交
    private void placeOrder(String side, long limit, long qty) {
        // Price is sent in hundredths, as produced by onEntrustPriceConfirmed.
        JsonObject body = new JsonObject();
        body.addProperty("stock_id", stockId);
        body.addProperty("side", side);
        body.addProperty("price", limit);
        body.addProperty("quantity", qty);
        api.stockOrder(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    String statusText = JsonUtils.getStringField(data, "status_text");
                    // A status of exactly "filled" means the order matched at once. Any other
                    // status is reported as waiting, and the server's status_text is appended in
                    // both cases.
                    boolean filled = "filled".equals(JsonUtils.getStringField(data, "status"));
                    String msg = filled
                            ? "挂单立即成交了（市价已满足委托价）"
                            : "挂单成功，等待成交。到「股票交易所→我的挂单」查看或撤销";
                    ToastUtil.showToast(StockDetailActivity.this, msg + "（状态：" + statusText + "）");
                    loadDetail();
                } else {
                    ToastUtil.showToast(StockDetailActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockDetailActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Market sell by id and quantity. The success toast lists sold shares, net proceeds, realised
     * profit and balance, then the detail reloads so hold and sellable update.
     */
    private void sellShares(long qty) {
        JsonObject body = new JsonObject();
        body.addProperty("stock_id", stockId);
        body.addProperty("quantity", qty);
        api.stockSell(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    String msg = "卖出成功：" + JsonUtils.getLongOrDefault(data, "sold", 0L) + "股，实得"
                            + formatAmountText(JsonUtils.getLongOrDefault(data, "net", 0L)) + "两，本次盈亏"
                            + formatAmountText(JsonUtils.getLongOrDefault(data, "profit", 0L)) + "两，余额"
                            + formatAmountText(JsonUtils.getLongOrDefault(data, "balance", 0L)) + "两";
                    ToastUtil.showToast(StockDetailActivity.this, msg);
                    loadDetail();
                } else {
                    ToastUtil.showToast(StockDetailActivity.this, JsonUtils.getResponseErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockDetailActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // 涨跌幅文字：有 pct_label 就用，否则由 pct 换算
    private static String formatPercent(JsonObject detail) {
        // A non-empty pct_label is returned as is. Otherwise pct is read as hundredths of a
        // percent: 123 gives "涨 1.23%", -50 gives "跌 0.5%", and 0 gives the flat text.
        String fromLabel = JsonUtils.getStringField(detail, "pct_label");
        if (!fromLabel.isEmpty()) return fromLabel;
        int pct = JsonUtils.getIntOrDefault(detail, "pct", 0);
        if (pct > 0) return "涨 " + (pct / 100.0) + "%";
        if (pct < 0) return "跌 " + (Math.abs(pct) / 100.0) + "%";
        return "平";
    }

    /**
     * Chooses the unit by absolute value so negatives scale like positives. From 100,000,000 up it
     * divides by 1e8 and adds 亿; from 10,000 up it divides by 1e4 and adds 万. Whole results lose
     * the decimals: 250000 gives "25万", 123456 gives "12.35万", 300000000 gives "3亿". Anything
     * smaller is printed unchanged.
     */
    private static String formatAmount(long amount) {
        long abs = Math.abs(amount);
        if (abs >= 100000000L) {
            double yi = amount / 1.0e8;
            String body = yi == Math.floor(yi) ? String.valueOf((long) yi) : String.format(Locale.CHINA, "%.2f", yi);
            return body + "亿";
        }
        if (abs >= 10000L) {
            double wan = amount / 1.0e4;
            String body = wan == Math.floor(wan) ? String.valueOf((long) wan) : String.format(Locale.CHINA, "%.2f", wan);
            return body + "万";
        }
        return String.valueOf(amount);
    }

    /**
     * Input is in hundredths. Whole values drop the decimals and others keep two: 1200 gives "12",
     * 1234 gives "12.34", 5 gives "0.05".
     */
    private static String formatPrice(long priceCent) {
        double v = priceCent / 100.0;
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.CHINA, "%.2f", v);
    }

    /**
     * Package-visible wrapper so code outside this class can format amounts the same way as this
     * screen.
     */
    static String formatAmountText(long amount) {
        return formatAmount(amount);
    }

    /**
     * Package-visible wrapper for the same hundredths-to-text price format.
     */
    static String formatPriceText(long priceCent) {
        return formatPrice(priceCent);
    }
}
