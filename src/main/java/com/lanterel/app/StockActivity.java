/*
 * Runs the stock exchange screen: a ten-entry menu, stock lists (positions, watchlist, search
 * results, paged full list, four rankings), the trade record list and the pending-order list, all
 * drawn in one ListView. Each loader sets `mode` and `title`, shows a single loading row, sends an
 * ApiService request with the stored `token`, then fills `items` or `records` and calls
 * rebuildRows, which turns them into typed `rows` for the adapter. Callbacks drop their result if
 * the activity is closing or the user has since moved to another mode or request. Tapping a stock
 * opens StockDetailActivity and sets `needsRefresh`, so onResume reloads the current mode and
 * scrolls back to that stock. Back from any list rebuilds the menu and returns focus to the menu
 * entry used last.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 股票交易所：菜单、股票列表、搜索、排行榜、交割单与挂单
 */
public class StockActivity extends AppCompatActivity {

    // 当前页面：menu/positions/watch/search/all/rank/records/orders
    private String mode = "menu";
    /**
     * Heading for every mode except the menu; refreshCurrent passes it back into loadList so a
     * reload keeps the same heading, such as the page number of the full list.
     */
    private String title = "";
    private TextView titleView;
    private TextView emptyView;
    private ListView listView;

    /**
     * Auth header built once in onCreate and passed to every API call; an empty value closes the
     * screen before any request is sent.
     */
    private String token;
    private ApiService api;

    /**
     * Parallel to sortKeys: index i pairs a ranking heading with the sort key sent to stockRank,
     * and menu entries 4 to 7 use index idx - 4.
     */
    private static final String[] rankTitles = {
            "涨幅榜", "跌幅榜", "振幅榜", "成交额榜"
    };
    private static final String[] sortKeys = {
            "up", "down", "amplitude", "turnover"
    };
    /**
     * Read when a ranking call is created and again in positionDetail to choose the second line of
     * each ranking row.
     */
    private String rankSort = "up";
    /**
     * The three counts start at -1 so buildMenu leaves the suffix off until the matching
     * background request in loadMenu succeeds.
     */
    private int positionCount = -1;  // 我的持仓只数（-1=未加载）
    private int watchCount = -1;     // 我的自选只数（-1=未加载）
    private int pendingOrderCount = -1; // 我的挂单里待成交数（-1=未加载）
    /**
     * JSON objects from the latest list, search or order response; rebuildRows, updateHeader and
     * scrollToSelectedStock all read this shared list, while the trade record mode uses `records`
     * instead.
     */
    private final List<JsonObject> items = new ArrayList<>();
    private final List<String> records = new ArrayList<>();
    private boolean needsRefresh = false;  // 从详情页返回时刷新
    /**
     * Each loadList call increments this and its callback keeps its own copy, so only the newest
     * request is applied: after two quick page taps, the response for request 5 is dropped because
     * the counter is already 6.
     */
    private int listRequestId = 0;          // 最近一次 loadList 请求的编号
    private int selectedMenu = -1;          // 首页上次点击的菜单项，返回时恢复焦点
    /**
     * Zero means there is nothing to scroll to; menu selection, paging and search reset it so an
     * old target is not reused.
     */
    private int selectedStockId = 0;        // 记录恢复时应自动滚到的股票ID
    /**
     * Clamped by loadPage to the range 1..totalPages and shown in the heading and the paging rows.
     */
    private int currentPage = 1;             // "所有股票"模式当前页
    /**
     * Recomputed only from "all" responses; it stays at least 1.
     */
    private int totalPages = 1;
    /**
     * Page size sent to stockList and used to turn the response `total` into a page count.
     */
    private static final int PAGE_SIZE = 1000;

    /** 统一的行数据：根据 type 决定渲染样式 */
    private static class StockItem {
        /**
         * Chooses both the look in getView and the action in onRowClick.
         */
        int type;         // 0=分隔/提示  1=股票行  2=首页菜单按钮  3=翻页按钮  4=挂单行
        JsonObject stock; // type=1/4 用
        String text;      // type=0/2/3/4 用
        /**
         * For paging rows this is added to currentPage, so -1 loads the previous page and 1 loads
         * the next.
         */
        int index;        // type=2 用（菜单索引），type=3 用（翻页方向：-1上一页/1下一页）
        StockItem(int type, JsonObject o, String t, int idx) { this.type = type; this.stock = o; this.text = t; this.index = idx; }
    }

    /** 列表实际显示的行 */
    private final List<StockItem> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);

        // The API client is created before the login check, so it exists even when the screen
        // closes at once.
        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        // An empty header means no saved login; the screen shows a toast and closes without
        // building views or starting requests.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        titleView = findViewById(R.id.title);
        emptyView = findViewById(R.id.empty);
        listView = findViewById(R.id.list);

        findViewById(R.id.back).setOnClickListener(this::onBackButton);

        // Resource id 0 is never used for inflation because getView inflates item_two_line itself;
        // the adapter is backed directly by `rows`, so changes to that list appear once
        // updateHeader calls notifyDataSetChanged.
        listView.setAdapter(new ArrayAdapter<StockItem>(this, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views keep the colour and visibility set by an earlier row, so every
                // branch below sets the sub line's visibility and the main text colour itself.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.item_two_line, parent, false);
                }
                StockItem row = getItem(position);
                if (row == null) return convertView;
                TextView main = convertView.findViewById(R.id.main);
                TextView sub = convertView.findViewById(R.id.sub);

                if (row.type == 0) {
                    main.setText(row.text);
                    main.setTextColor(0xffffd479);
                    sub.setVisibility(View.GONE);

                } else if (row.type == 4) {
                    // 挂单行：按 status 着色
                    String status = JsonUtils.getStringField(row.stock, "status");
                    main.setText(row.text);
                    // Only orders whose status is "open" get the separate colour, the same test
                    // onRowClick uses before it offers to cancel.
                    main.setTextColor("open".equals(status) ? 0xff9cd2ff : 0xffffffff);
                    // 副文案：时间 + 备注
                    String timeRemark = orderTimeNote(row.stock);
                    if (timeRemark.isEmpty()) {
                        sub.setVisibility(View.GONE);
                    } else {
                        sub.setText(timeRemark);
                        sub.setVisibility(View.VISIBLE);
                    }

                } else if (row.type == 3) {
                    // 翻页按钮
                    sub.setVisibility(View.GONE);
                    main.setText(row.text);
                    main.setTextColor(0xff9cd2ff);

                } else if (row.type == 2) {
                    // 首页菜单按钮
                    sub.setVisibility(View.GONE);
                    main.setText(row.text);
                    main.setTextColor(0xffffffff);

                } else {
                    // 股票行
                    JsonObject stock = row.stock;
                    // Stock rows get their text from describeStock when drawn, not from row.text,
                    // which is empty for this type.
                    main.setText(describeStock(stock));
                    main.setTextColor(0xffffffff);
                    // 副文案：持仓信息或排行榜附加数据
                    String extra = positionDetail(stock);
                    if (extra.isEmpty()) {
                        sub.setVisibility(View.GONE);
                    } else {
                        sub.setText(extra);
                        sub.setVisibility(View.VISIBLE);
                    }
                }
                return convertView;
            }
        });

        // 行点击：分支独立，type=1 内部独立判空
        listView.setOnItemClickListener((p, v, position, id) -> onRowClick(p, v, position, id));

        // The screen always starts on the menu; list modes are entered only through menu or row
        // taps.
        loadMenu();
    }

    private void onBackButton(View v) {
        // In the menu the header back button closes the screen; in any other mode it returns to
        // the menu, the same as the system back key.
        if ("menu".equals(mode)) { finish(); return; }
        restoreMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading so the next resume without a detail visit does not
        // reload again.
        if (needsRefresh) {
            needsRefresh = false;
            refreshCurrent();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a list returns to the menu instead of closing the screen.
        if (!"menu".equals(mode)) {
            restoreMenu();
            return;
        }
        super.onBackPressed();
    }

    // ========== 菜单 ==========

    private void loadMenu() {
        // Resetting mode first lets the three count callbacks below see "menu" and rebuild the
        // entries with their new suffixes.
        mode = "menu";
        title = "";
        titleView.setText("股票交易所");
        buildMenu();

        // 后台拉取持仓/自选/待成交挂单数量，刷新菜单文字
        api.stockPositions(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The three requests run in parallel and each writes only its own count, so they
                // may finish in any order; the menu is rebuilt only if the user is still on it.
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) return;
                JsonArray arr = JsonUtils.getDataObject(response.body()).getAsJsonArray("items");
                // A missing items array counts as zero holdings.
                positionCount = arr == null ? 0 : arr.size();
                if ("menu".equals(mode)) buildMenu();
            }
            // Errors are ignored here, so the count keeps its earlier value and a count never
            // loaded leaves the menu text without a suffix.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
        api.stockWatchlist(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) return;
                JsonArray arr = JsonUtils.getDataObject(response.body()).getAsJsonArray("items");
                watchCount = arr == null ? 0 : arr.size();
                if ("menu".equals(mode)) buildMenu();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
        api.stockOrders(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) return;
                JsonArray arr = JsonUtils.getDataObject(response.body()).getAsJsonArray("items");
                // Only orders with status "open" are counted: statuses open, filled, open give 2.
                int cnt = 0;
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el.isJsonObject() && "open".equals(JsonUtils.getStringField(el.getAsJsonObject(), "status"))) cnt++;
                    }
                }
                pendingOrderCount = cnt;
                if ("menu".equals(mode)) buildMenu();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    private void buildMenu() {
        // Each menu row sits at the position equal to its index, which lets restoreMenu use the
        // last menu index directly as a row number.
        rows.clear();
        String posSuffix = positionCount < 0 ? "" : "（共" + positionCount + "只）";
        String wlSuffix = watchCount < 0 ? "" : "（共" + watchCount + "只）";
        rows.add(new StockItem(2, null, "我的持仓" + posSuffix, 0));
        rows.add(new StockItem(2, null, "我的自选" + wlSuffix, 1));
        rows.add(new StockItem(2, null, "搜索股票（代码/名称/拼音首字母）", 2));
        rows.add(new StockItem(2, null, "所有股票", 3));
        rows.add(new StockItem(2, null, rankTitles[0], 4));
        rows.add(new StockItem(2, null, rankTitles[1], 5));
        rows.add(new StockItem(2, null, rankTitles[2], 6));
        rows.add(new StockItem(2, null, rankTitles[3], 7));
        rows.add(new StockItem(2, null, "交割单（最近100笔）", 8));
        String pendSuffix = pendingOrderCount >= 0 ? "（待成交" + pendingOrderCount + "单）" : "";
        rows.add(new StockItem(2, null, "我的挂单" + pendSuffix, 9));
        updateHeaderOnUi();
    }

    // ========== 菜单按钮分发 ==========

    private void selectMenu(int idx) {
        // The tapped index is saved so back from the list can refocus this entry, and any stock
        // target left from an earlier list is cleared.
        selectedMenu = idx;
        selectedStockId = 0;
        switch (idx) {
            case 0: loadList("positions", "我的持仓", this::positionsCall); break;
            case 1: loadList("watch", "我的自选", this::watchlistCall); break;
            case 2: showSearchDialog(); break;
            case 3: currentPage = 1; loadPage(1); break;
            // rankSort is set before loadList so the call supplier reads the new key when it
            // builds the request.
            case 4: rankSort = sortKeys[0]; loadList("rank", rankTitles[0], this::rankCallOne); break;
            case 5: rankSort = sortKeys[1]; loadList("rank", rankTitles[1], this::rankCallTwo); break;
            case 6: rankSort = sortKeys[2]; loadList("rank", rankTitles[2], this::rankCallThree); break;
            case 7: rankSort = sortKeys[3]; loadList("rank", rankTitles[3], this::rankCallFour); break;
            case 8: loadRecords(); break;
            case 9: loadOrders(); break;
        }
    }

    /**
     * Each ranking supplier reads rankSort when the call is created, so the key set in selectMenu
     * or kept from the last ranking decides the request.
     */
    private Call rankCallOne() { return api.stockRank(token, rankSort); }
    private Call rankCallTwo() { return api.stockRank(token, rankSort); }
    private Call rankCallThree() { return api.stockRank(token, rankSort); }
    private Call rankCallFour() { return api.stockRank(token, rankSort); }
    private Call positionsCall() { return api.stockPositions(token);  }
    private Call watchlistCall() { return api.stockWatchlist(token);  }
    private Call positionsSource() { return api.stockPositions(token);  }
    private Call watchlistSource() { return api.stockWatchlist(token);  }
    private Call rankSource()      { return api.stockRank(token, rankSort); }

    /** 从详情页返回后重新加载当前页面 */
    private void refreshCurrent() {
        // Reloads whatever mode was shown before the detail screen; in search mode it repeats the
        // last keyword only when there is one.
        switch (mode) {
            case "orders": loadOrders(); return;
            case "search":
                if (!query.isEmpty()) search(query);
                break;
            case "all": loadPage(currentPage); return;
            case "menu": loadMenu(); return;
            case "rank": loadList("rank", title, this::rankSource); return;
            case "watch": loadList("watch", title, this::watchlistSource); return;
            case "records": loadRecords(); return;
            case "positions": loadList("positions", title, this::positionsSource); return;
            default: break;
        }
    }

    // ========== 列表加载 ==========

    /** 持仓 / 自选 / 排行榜 / 所有股票：通用列表加载 */
    private void loadList(String m, String t, CallSupplier supplier) {
        // Takes a fresh request number before any state changes, so responses from earlier list
        // requests fail the check in the callback.
        final int requestId = ++listRequestId;
        mode = m; title = t;
        titleView.setText(title);
        rows.clear();
        // A single type 0 placeholder row replaces the old rows until the response arrives.
        rows.add(new StockItem(0, null, "加载中…", 0));
        updateHeaderOnUi();
        supplier.createCall().enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Both checks are needed: the number rejects older list requests, and the mode
                // check rejects this one once search, orders or trade records have taken over.
                if (requestId != listRequestId || !m.equals(mode)) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(StockActivity.this, JsonUtils.getResponseErrorMessage(response));
                    // A failed list request shows the server or HTTP message and falls back to the
                    // menu.
                    loadMenu();
                    return;
                }
                items.clear();
                JsonObject data = JsonUtils.getDataObject(response.body());
                JsonArray arr = data.getAsJsonArray("items");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el.isJsonObject()) items.add(el.getAsJsonObject());
                    }
                }
                // 所有股票：按响应的 total 计算总页数
                if ("all".equals(mode)) {
                    // If `total` is missing, this page's item count is used; for example total
                    // 2500 gives (2500 + 999) / 1000 = 3 pages, and total 0 still gives 1.
                    int total = JsonUtils.getIntOrDefault(data, "total", items.size());
                    totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
                }
                rebuildRows();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (requestId != listRequestId || !m.equals(mode)) return;
                ToastUtil.showToast(StockActivity.this, "网络错误：" + t.getMessage());
                loadMenu();
            }
        });
    }

    /** 所有股票 · 单页模式（PAGE_SIZE 只/页） */
    private void loadPage(int page) {
        // Clamps the page number: with 3 pages, a request for page 4 loads page 3 and a request
        // for page 0 loads page 1.
        if (page < 1) page = 1;
        if (totalPages > 0 && page > totalPages) page = totalPages;
        currentPage = page;
        final int pageNo = page;
        // The clamped page is copied to a final local because the lambda runs later, when loadList
        // creates the call.
        loadList("all", "所有股票 第" + page + "页", () -> stockListCall(pageNo));
    }

    private Call stockListCall(int page) { return api.stockList(token, page, PAGE_SIZE); }

    /**
     * Rebuilds `rows` for the current mode from `items` or `records`; every branch puts one type 0
     * summary row first, which scrollToSelectedStock relies on when it adds 1 to a stock's index.
     */
    private void rebuildRows() {
        rows.clear();
        if ("records".equals(mode)) {
            // The summary explains the sign convention used in each record line and gives the
            // count.
            rows.add(new StockItem(0, null, "（买-/卖+，共" + records.size() + "笔）", 0));
            if (records.isEmpty()) {
                rows.add(new StockItem(0, null, "（暂无记录）", 0));
            } else {
                for (String r : records) {
                    rows.add(new StockItem(0, null, r, 0));
                }
            }
        } else if ("orders".equals(mode)) {
            rows.add(new StockItem(0, null, "共" + items.size() + "单　点待成交的挂单可撤销", 0));
            for (JsonObject o : items) {
                rows.add(new StockItem(4, o, describeOrder(o), 0));
            }
            if (items.isEmpty()) {
                rows.add(new StockItem(0, null, "（暂无挂单。详情页点「挂单买入/挂单卖出」可挂单）", 0));
            }
        } else {
            // 所有股票模式：首项简短提示 + 本页全部股票
            if ("all".equals(mode) && totalPages > 1) {
                // The page position is shown only when there is more than one page.
                rows.add(new StockItem(0, null, "共" + items.size() + "只（本页）　第" + currentPage + "页/共" + totalPages + "页　点股票看详情", 0));
            } else {
                rows.add(new StockItem(0, null, "共" + items.size() + "只　点股票看详情", 0));
            }
            // 本页股票
            for (JsonObject s : items) {
                rows.add(new StockItem(1, s, "", 0));
            }
            // 底部翻页按钮
            if ("all".equals(mode) && totalPages > 1) {
                // Paging rows are added only where a neighbouring page exists, so page 1 has no
                // previous row and the last page has no next row.
                if (currentPage > 1) {
                    rows.add(new StockItem(3, null, "上一页（第" + (currentPage - 1) + "页）", -1));
                }
                if (currentPage < totalPages) {
                    rows.add(new StockItem(3, null, "下一页（第" + (currentPage + 1) + "页）", 1));
                }
            }
            // The empty notice is added after the summary row, so an empty list still shows two
            // rows.
            if (items.isEmpty()) {
                rows.add(new StockItem(0, null, "（" + emptyMessage() + "）", 0));
            }
        }
        updateHeaderOnUi();
        // Runs after the rows are rebuilt so the target stock's row position is known.
        scrollToSelectedStock();
    }

    /** 按代码/名称/拼音首字母搜索 */
    private void search(String keyword) {
        // `query` is updated before the request so the callback can tell whether a newer search
        // has replaced this keyword.
        query = keyword;
        mode = "search";
        title = "搜索「" + keyword + "」";
        titleView.setText(title);
        rows.clear();
        rows.add(new StockItem(0, null, "加载中…", 0));
        updateHeaderOnUi();
        api.stockSearch(token, keyword).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response is applied only while still in search mode and only for the newest
                // keyword, so an older, slower search cannot overwrite the newer results.
                if (isFinishing() || isDestroyed() || !"search".equals(mode) || !keyword.equals(query)) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(StockActivity.this, JsonUtils.getResponseErrorMessage(response));
                    // On a failed response this mode only shows a toast; it stays on the search
                    // screen with the rows it already has.
                    return;
                }
                items.clear();
                JsonObject data = JsonUtils.getDataObject(response.body());
                JsonArray arr = data.getAsJsonArray("items");
                if (arr != null) {
                    for (JsonElement el : arr) if (el.isJsonObject()) items.add(el.getAsJsonObject());
                }
                rebuildRows();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Last search keyword, used by refreshCurrent to repeat the search and by emptyMessage in the
     * no-results text.
     */
    private String query = "";

    // ========== 交割单 / 委托列表 ==========

    private void loadOrders() {
        // Unlike loadList there is no request number here; the mode check in the callback alone
        // decides whether the response still applies.
        mode = "orders";
        title = "我的挂单";
        titleView.setText(title);
        rows.clear();
        rows.add(new StockItem(0, null, "加载中…", 0));
        updateHeaderOnUi();
        api.stockOrders(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response is ignored once the user has left the order list.
                if (isFinishing() || isDestroyed() || !"orders".equals(mode)) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(StockActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                items.clear();
                JsonObject data = JsonUtils.getDataObject(response.body());
                JsonArray arr = data.getAsJsonArray("items");
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (el.isJsonObject()) items.add(el.getAsJsonObject());
                    }
                }
                rebuildRows();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void loadRecords() {
        mode = "records";
        title = "交割单";
        titleView.setText(title);
        rows.clear();
        rows.add(new StockItem(0, null, "加载中…", 0));
        updateHeaderOnUi();
        api.stockRecords(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || !"records".equals(mode)) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    ToastUtil.showToast(StockActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                JsonArray arr = data.getAsJsonArray("items");
                records.clear();
                if (arr != null) {
                    for (JsonElement el : arr) {
                        if (!el.isJsonObject()) continue;
                        JsonObject r = el.getAsJsonObject();
                        // Buys get "-" and every other type "+", matching the summary row; the
                        // amount is shown as an absolute value, so the sign comes only from the
                        // type. A buy of 100 shares at price 1250 with amount -125000 ends in
                        // "100股 单价12.50两 -12.50万两".
                        String sign = "buy".equals(JsonUtils.getStringField(r, "type")) ? "-" : "+";
                        records.add(JsonUtils.getStringField(r, "created_at")
                                + "  " + JsonUtils.getStringField(r, "type_label")
                                + JsonUtils.getStringField(r, "stock_name")
                                + " " + JsonUtils.getLongOrDefault(r, "quantity", 0) + "股 单价"
                                + formatPrice(JsonUtils.getLongOrDefault(r, "price", 0)) + "两 "
                                + sign + formatAmount(Math.abs(JsonUtils.getLongOrDefault(r, "amount", 0))) + "两");
                    }
                }
                rebuildRows();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 行点击：挂单仅 open 可撤 */
    private void onRowClick(AdapterView<?> p, View v, int position, long id) {
        // Guards against positions outside the current rows, which can be rebuilt between a layout
        // and a tap.
        if (position < 0 || position >= rows.size()) return;
        StockItem row = rows.get(position);

        // 按钮行定向到各自的加载流程
        if (row.type == 2) { selectMenu(row.index); return; }
        if (row.type == 4 && row.stock != null) {
            // Only orders whose status is "open" can be cancelled; for any other status a toast
            // shows the server's status text.
            if (!"open".equals(JsonUtils.getStringField(row.stock, "status"))) {
                ToastUtil.showToast(this, "该挂单已" + JsonUtils.getStringField(row.stock, "status_text") + "，不用撤销");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("撤销挂单")
                    .setMessage("撤销这笔挂单吗？\n" + rowLabelOf(row) + "\n冻结的银两/股票会退回")
                    .setPositiveButton("撤销", (d, w) -> cancelOrder(row.stock))
                    .setNegativeButton("不撤了", null)
                    .show();
            return;
        }

        // 翻页按钮：上一页/下一页
        if (row.type == 3) {
            // Paging clears the stock target so the new page does not try to scroll to a stock
            // from the old one.
            selectedStockId = 0;
            loadPage(currentPage + row.index);
            return;
        }

        // type=1 股票行：独立判空
        if (row.type == 1) {
            JsonObject stock = row.stock;
            if (stock == null) return;
            // Setting needsRefresh makes onResume reload this mode, and selectedStockId lets the
            // rebuilt list scroll back to this stock.
            needsRefresh = true;
            selectedStockId = JsonUtils.getIntOrDefault(stock, "id", 0);
            Intent it = new Intent(this, StockDetailActivity.class);
            it.putExtra("stock_id", JsonUtils.getIntOrDefault(row.stock, "id", 0));
            startActivity(it);
        }
    }

    private void cancelOrder(JsonObject order) {
        JsonObject body = new JsonObject();
        // The order id is sent as a JSON body; an order without one sends 0.
        body.addProperty("order_id", JsonUtils.getIntOrDefault(order, "order_id", 0));
        api.stockOrderCancel(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // The response message is shown whether the cancel succeeded or failed.
                ToastUtil.showToast(StockActivity.this, JsonUtils.getResponseErrorMessage(response));
                // After a successful cancel the order list is reloaded so the order shows its new
                // status.
                if (JsonUtils.isSuccess(response.body())) loadOrders();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(StockActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void onSearchConfirmed(EditText et, DialogInterface d, int w) {
        // Surrounding spaces are trimmed and an empty keyword is ignored, leaving the current
        // screen unchanged.
        String kw = et.getText().toString().trim();
        if (!kw.isEmpty()) { selectedStockId = 0; search(kw); }
    }

    private void showSearchDialog() {
        final EditText input = new EditText(this);
        input.setHint("股票代码 / 名称 / 拼音首字母（如 600519、茅台、gzmt）");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 that is 32 px of padding on the left, top and
        // right.
        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, 0);
        wrap.addView(input);
        new AlertDialog.Builder(this)
                .setTitle("搜索股票")
                .setView(wrap)
                .setPositiveButton("搜索", (d, w) -> onSearchConfirmed(input, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    // ========== 工具 ==========

    private void updateHeader() {
        // Refreshes the heading, tells the adapter that `rows` changed, and sets the separate
        // empty view; it is always reached through updateHeaderOnUi.
        titleView.setText("menu".equals(mode) ? "股票交易所" : title);
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        // The menu never counts as empty; trade records are checked through `records` and every
        // other mode through `items`.
        boolean empty = "menu".equals(mode) ? false
                : ("records".equals(mode) ? records.isEmpty() : items.isEmpty());
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        emptyView.setText(empty ? emptyMessage() : "");
    }

    /**
     * Used both for the separate empty view and for the notice row that rebuildRows adds, so both
     * show the same wording.
     */
    private String emptyMessage() {
        switch (mode) {
            case "positions": return "暂无持仓";
            case "watch":     return "暂无自选";
            case "search":    return "没有找到「" + query + "」相关的股票";
            case "orders":    return "暂无挂单";
            default:          return "暂无数据";
        }
    }

    // 在 UI 线程刷新标题、列表与空提示
    private void updateHeaderOnUi() { runOnUiThread(this::updateHeader); }

    /** 首页菜单按钮强制恢复 + 延迟滚至上次选中的行 */
    private void restoreMenu() {
        // The index is read before loadMenu rebuilds the rows; because menu row positions equal
        // menu indexes, it is also the row to focus.
        int lastMenu = selectedMenu;
        loadMenu();
        if (lastMenu >= 0) scrollToRow(lastMenu);
    }

    private void scrollToSelectedStock() {
        // The target is cleared as soon as it is read, so each stored stock id is scrolled to at
        // most once.
        if (selectedStockId == 0) return;
        int targetId = selectedStockId; selectedStockId = 0;
        int row = -1;
        for (int i = 0; i < items.size(); i++) {
            // The row is i + 1 because rebuildRows puts one summary row before the stocks; if the
            // stock is no longer in the list, nothing scrolls.
            if (JsonUtils.getIntOrDefault(items.get(i), "id", 0) == targetId) { row = i + 1; break; }
        }
        if (row > 0) scrollToRow(row);
    }

    /** 延迟滚至指定行 + 强制焦点；焦点失败时用 announceForAccessibility 兜底 */
    private void scrollToRow(int row) {
        // Waits 80 ms so the ListView can lay out the rebuilt rows before the selection is set.
        listView.postDelayed(() -> focusRowOrRetry(row), 80);
    }
    private void focusRowOrRetry(int row) {
        // If the row view did not exist yet, tries once more after another 180 ms.
        if (!focusRow(row)) {
            listView.postDelayed(() -> focusRowOrAnnounce(row), 180);
        }
    }
    private void focusRowOrAnnounce(int row) {
        // After both tries fail, the row text is read aloud instead of moving focus.
        if (!focusRow(row)) announceRow(row);
    }

    /** 尝试给 row 行强制焦点 + 发 AccessibilityEvent；返回 false 表示该行视图尚不存在 */
    private boolean focusRow(int row) {
        if (row < 0 || row >= rows.size()) return false;
        // setSelection scrolls the row into view, and the child index is relative to the first
        // visible row: row 12 with first visible row 10 is child 2.
        listView.setSelection(row);
        int firstVis = listView.getFirstVisiblePosition();
        // getChildAt returns null when the row has no view yet, which starts the retry path.
        View v = listView.getChildAt(row - firstVis);
        if (v == null) return false;
        // Exceptions from focus or accessibility calls are caught so a failed focus attempt cannot
        // crash the screen.
        try { v.requestFocus(); v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED); } catch (Throwable ignored) {}
        return true;
    }

    /** 兜底：直接朗读该行文字 */
    private void announceRow(int row) {
        if (row < 0 || row >= rows.size()) return;
        // Uses the same text a stock or order row shows, so the spoken text matches the row.
        String label = rowLabelOf(rows.get(row));
        if (!label.isEmpty()) try { listView.announceForAccessibility(label); } catch (Throwable ignored) {}
    }

    // ========== 文字格式化 ==========

    /** 取得行的朗读文字：股票行用股票描述，其余行用 text */
    private String rowLabelOf(StockItem row) {
        if (row == null) return "";
        // Stock rows hold no text of their own, so their label is built from the stock object.
        if (row.type == 1 && row.stock != null) return describeStock(row.stock);
        return row.text == null ? "" : row.text;
    }

    /** 股票行第一行：名称、代码、现价、涨跌 */
    private static String describeStock(JsonObject stock) {
        StringBuilder sb = new StringBuilder();
        sb.append(JsonUtils.getStringField(stock, "name")).append("（代码")
          .append(JsonUtils.getStringField(stock, "code")).append("）　")
          .append("现价").append(formatPrice(JsonUtils.getLongOrDefault(stock, "price", 0)))
          .append("两　").append(changeLabel(stock))
          .append(limitSuffix(JsonUtils.getIntOrDefault(stock, "at_limit", 0)));
        // The watchlist tag is added only when the server marks the stock as watched.
        if (JsonUtils.getBooleanOrDefault(stock, "watched", false))
            sb.append("　[自选]");
        return sb.toString();
    }

    /** 股票行第二行：持仓信息；排行榜下显示成交额或振幅 */
    private String positionDetail(JsonObject stock) {
        // A stock with a positive holding always shows its position line, even in ranking mode;
        // the ranking extras appear only for stocks not held.
        if (JsonUtils.getLongOrDefault(stock, "hold", 0) > 0)
            return "持仓" + JsonUtils.getLongOrDefault(stock, "hold", 0) + "股　成本"
                    + formatPrice(JsonUtils.getLongOrDefault(stock, "avg_cost", 0)) + "两　浮盈亏"
                    + formatAmount(JsonUtils.getLongOrDefault(stock, "profit", 0)) + "两　可卖" + JsonUtils.getLongOrDefault(stock, "sellable", 0) + "股";
        // Only the turnover and amplitude rankings have a second line; the rise and fall rankings
        // return "".
        if ("rank".equals(mode) && "turnover".equals(rankSort))
            return "成交额" + formatAmount(JsonUtils.getLongOrDefault(stock, "turnover", 0)) + "两";
        if ("rank".equals(mode) && "amplitude".equals(rankSort))
            return JsonUtils.getStringField(stock, "amplitude_label");
        return "";
    }

    /** 挂单行文字 */
    private static String describeOrder(JsonObject o) {
        StringBuilder sb = new StringBuilder();
        // Joins side, name, code, quantity, order price and status text in that order; prices are
        // in hundredths and go through formatPrice.
        sb.append(JsonUtils.getStringField(o, "side_text")).append(" ")
          .append(JsonUtils.getStringField(o, "name")).append("（").append(JsonUtils.getStringField(o, "code")).append("） ")
          .append(JsonUtils.getLongOrDefault(o, "quantity", 0)).append("股 委托价")
          .append(formatPrice(JsonUtils.getLongOrDefault(o, "price", 0))).append("两　")
          .append(JsonUtils.getStringField(o, "status_text"));
        // The fill price is appended only when it is positive, so unfilled orders leave it out.
        if (JsonUtils.getLongOrDefault(o, "filled_price", 0) > 0)
            sb.append(" 成交价").append(formatPrice(JsonUtils.getLongOrDefault(o, "filled_price", 0))).append("两");
        return sb.toString();
    }

    /** 挂单副文案：创建时间 + 备注 */
    private static String orderTimeNote(JsonObject o) {
        String time = JsonUtils.getStringField(o, "create_time");
        String note = JsonUtils.getStringField(o, "note");
        // The note is added after a separator only when present; if both time and note are empty
        // the result is "" and getView hides the sub line.
        return (time + (note.isEmpty() ? "" : "　" + note)).trim();
    }

    private static String changeLabel(JsonObject s) {
        // A ready-made label from the server takes precedence over the numeric field.
        String text = JsonUtils.getStringField(s, "pct_label");
        if (!text.isEmpty()) return text;
        // `pct` is in hundredths of a percent: 123 gives "涨 1.23%", -50 gives "跌 0.5%", and 0
        // gives "平".
        int pct = JsonUtils.getIntOrDefault(s, "pct", 0);
        if (pct > 0) return "涨 " + pct / 100.0 + "%";
        if (pct < 0) return "跌 " + Math.abs(pct) / 100.0 + "%";
        return "平";
    }

    private static String limitSuffix(int atLimit) {
        // 1 adds the limit-up suffix, -1 the limit-down suffix, and any other value adds nothing.
        if (atLimit == 1) return "（已涨停）";
        if (atLimit == -1) return "（已跌停）";
        return "";
    }

    private static String formatPrice(long cents) {
        // Prices arrive in hundredths: 1200 shows as "12" and 1250 as "12.50", always with a dot
        // because of Locale.CHINA.
        double v = cents / 100.0;
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.CHINA, "%.2f", v);
    }

    private static String formatAmount(long a) {
        long abs = Math.abs(a);
        // Switches unit by size of the absolute value: 150000000 gives "1.50亿", 12345 gives
        // "1.23万", 9999 stays "9999", and -20000 gives "-2万".
        if (abs >= 100_000_000L) return fmt(a / 1e8) + "亿";
        if (abs >= 10_000L) return fmt(a / 1e4) + "万";
        return String.valueOf(a);
    }

    /** 整数去掉小数部分，否则保留两位小数 */
    private static String fmt(double v) {
        // Whole values drop the fraction, others keep two decimals: 2.0 gives "2" and 1.2345 gives
        // "1.23".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.CHINA, "%.2f", v);
    }

    /** 函数式接口：供 loadList 延迟创建 API 调用 */
    private interface CallSupplier { Call<JsonObject> createCall(); }
}
