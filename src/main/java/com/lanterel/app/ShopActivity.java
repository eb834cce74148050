/*
 * Drives a player's shop screen from one shop-info payload fetched through the API. loadShop
 * stores the response data in shopData, and the mode field picks which renderer rebuilds the
 * single list from it. Each renderer fills labels and actions in the same order, and a tap on a
 * list row runs the action at that position. Changes (open, list goods, unlist, unlock a slot,
 * rename, sell a holding) each send one request. On success they show a result dialog that cannot
 * be cancelled, and its button refetches the shop. pendingScrollLabel carries a row prefix across
 * that reload so the home page scrolls back to the row the user acted on.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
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
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 个人店铺窗口。无店时可花费银两开店；有店时可上架、下架商品，解锁货物格子，
 * 管理进货，查看营收明细和修改店名。
 */
public class ShopActivity extends AppCompatActivity {
    /**
     * Page identifiers stored in mode. When a shop-info response arrives, loadShop uses the
     * current value to pick which renderer rebuilds the list. From any page other than MODE_SHOP,
     * back goes to the home page instead of closing.
     */
    private static final int MODE_SHOP = 0;
    private static final int MODE_SHOP_STOCK_CHOICE = 1;
    private static final int MODE_SHOP_UNLIST_CHOICE = 2;
    private static final int MODE_SHOP_HOLDINGS = 3;
    private static final int MODE_SHOP_REVENUE = 4;

    private TextView statusView;
    private TextView titleView;
    private ListView listView;
    private Button actionButton;

    /**
     * Tap targets for the list, kept index-aligned with labels. Every renderer appends to both
     * lists in the same order, so row i of the ListView runs actions.get(i). Adding to one list
     * without the other would shift every later row onto the wrong action.
     */
    private final List<ActionItem> actions = new ArrayList<>();
    /**
     * Row texts handed to the adapter after each render. scrollToLabel also searches them by
     * prefix.
     */
    private final List<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Auth header value sent with every API call. If it is empty, onCreate closes the screen
     * before any request is made.
     */
    private String token;
    private ApiService api;
    /**
     * The page to draw. loadShop reads it when the response arrives, not when the request was
     * sent, so a page switch during a request decides what gets drawn.
     */
    private int mode = MODE_SHOP;
    /**
     * Data object of the last successful shop-info response. It stays null until the first one
     * arrives, and renderers that find it null fetch instead of drawing. Failed responses leave
     * the previous value in place.
     */
    private JsonObject shopData;
    /**
     * Slot number preselected for the next listing; zero means none. When it is positive,
     * showSlotChooser uses it once, resets it and skips the slot scan.
     */
    private int pendingSlotNo = 0;
    /**
     * Prefix of a home-page row to scroll to after the next home render. Callbacks set it before
     * reloading, and showShopHome consumes it.
     */
    private String pendingScrollLabel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        statusView = findViewById(R.id.txtStatus);
        titleView = findViewById(R.id.txtTitle);
        listView = findViewById(R.id.listItems);
        actionButton = findViewById(R.id.btnAction);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        // Without a token no request can succeed, so the screen closes before the adapter and
        // listeners are wired.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // Starts empty; each renderer replaces its contents with the freshly built labels.
        adapter = new ArrayAdapter<>(this, R.layout.item_simple_list, new ArrayList<>());
        listView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(this::onBackClicked);
        actionButton.setOnClickListener(this::onActionButtonClicked);
        listView.setOnItemClickListener(this::onItemClicked);

        titleView.setText("我的店铺");
        // Sets the home page before the first fetch so the response is drawn by showShopHome.
        mode = MODE_SHOP;
        loadShop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches when the user comes back to the home page. While shopData is still null, the
        // first load started in onCreate is pending, so the onResume that follows onCreate does
        // not send a second request.
        if (!token.isEmpty() && mode == MODE_SHOP && shopData != null) {
            loadShop();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back from a sub-page returns home and refetches rather than redrawing from shopData; only
     * back from the home page closes the screen.
     */
    private void handleBack() {
        if (mode == MODE_SHOP) {
            finish();
        } else {
            mode = MODE_SHOP;
            loadShop();
        }
    }

    /** 加载店铺数据，并按当前页面重新渲染。 */
    private void loadShop() {
        // The loading text stays if the request fails or is rejected, since only a successful
        // response reaches a renderer that rewrites the status.
        statusView.setText("加载中...");
        api.shopInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response can arrive after the user has left; views of a finishing or
                // destroyed activity are not touched.
                if (isFinishing() || isDestroyed()) return;
                // A non-2xx code, an empty body or a body without a data object all give null.
                // That path shows the error and keeps the old shopData and page.
                JsonObject data = response.isSuccessful() && response.body() != null
                        ? JsonUtils.getDataObject(response.body()) : null;
                if (data == null) {
                    ToastUtil.showToast(ShopActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                shopData = data;
                // Dispatches on the mode at arrival time; a value outside the five constants draws
                // nothing.
                if (mode == MODE_SHOP) {
                    showShopHome();
                } else if (mode == MODE_SHOP_STOCK_CHOICE) {
                    showStockChoices();
                } else if (mode == MODE_SHOP_UNLIST_CHOICE) {
                    showUnlistChoices();
                } else if (mode == MODE_SHOP_HOLDINGS) {
                    showHoldings();
                } else if (mode == MODE_SHOP_REVENUE) {
                    showRevenue();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /** 店铺主页：无店时显示开店入口；有店时列出格子、上架、解锁格子、进货、营收、改名和规则说明。 */
    private void showShopHome() {
        // Both lists are cleared together to keep positions aligned. Each branch below refills the
        // adapter itself before returning.
        actions.clear();
        labels.clear();
        JsonObject shop = optObject(shopData, "shop");
        // Without a "shop" object the player has no shop yet. The page then shows only the
        // open-shop row and returns before the slot rows and footer are built.
        if (shop == null) {
            // 还没有店铺：开店入口
            String openTip = JsonUtils.getStringField(shopData, "open_tip");
            String openCost = JsonUtils.getStringField(shopData, "open_cost_text");
            long silver = JsonUtils.getLong(shopData, "silver_balance");
            String blockText = JsonUtils.getStringField(shopData, "open_block_text");
            titleView.setText("我的店铺");
            // The block text becomes a fourth status line only when non-empty; otherwise the
            // status has three lines.
            statusView.setText("你还没有店铺。开店费用 " + openCost + " 银两，一次性费用，永久拥有，不收租金。\n"
                    + "当前银两 " + silver + "。\n" + openTip
                    + (blockText.isEmpty() ? "" : "\n" + blockText));
            labels.add("开设个人店铺（花费 " + openCost + " 银两）");
            actions.add(new ActionItem(labels.get(labels.size() - 1), this::showOpenShopDialog));
            adapter.clear();
            adapter.addAll(labels);
            adapter.notifyDataSetChanged();
            return;
        }

        String name = JsonUtils.getStringField(shop, "name");
        int openSlots = JsonUtils.getInt(shop, "open_slots");
        int maxSlots = JsonUtils.getInt(shop, "max_slots");
        String crowdText = JsonUtils.getStringField(shop, "crowd_text");
        String revenueText = JsonUtils.getStringField(shop, "total_revenue_text");
        int totalOrders = JsonUtils.getInt(shop, "total_orders");

        // Falls back to a fixed title when the shop name is empty.
        titleView.setText(name.isEmpty() ? "我的店铺" : name);
        statusView.setText("我的店铺：" + name
                + "\n货物格子 " + openSlots + " / " + maxSlots + "　" + crowdText
                + "\n累计营收 " + revenueText + " 银两，成交 " + totalOrders + " 笔");

        // For each slot, a row flagged empty offers listing into that slot, and a row with a
        // listing offers unlisting it. An entry with neither, or a non-object entry, adds no row,
        // so row positions need not match slot numbers.
        JsonArray slots = optArray(shopData, "slots");
        if (slots != null) {
            for (JsonElement element : slots) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject slot = element.getAsJsonObject();
                int slotNo = JsonUtils.getInt(slot, "slot_no");
                if (readFlag(slot, "empty")) {
                    labels.add("第 " + slotNo + " 格：空置，可以上架");
                    // slotNo is a fresh local in each iteration, so each lambda keeps its own slot
                    // number.
                    actions.add(new ActionItem(labels.get(labels.size() - 1), () -> pickGoodsForSlot(slotNo)));
                    continue;
                }
                JsonObject listing = optObject(slot, "listing");
                if (listing == null) {
                    continue;
                }
                String line = "第 " + slotNo + " 格：" + JsonUtils.getStringField(listing, "name")
                        + "，剩 " + JsonUtils.getInt(listing, "remain") + " 件，单价 "
                        + JsonUtils.getStringField(listing, "unit_price_text") + " 银两（"
                        + JsonUtils.getStringField(listing, "origin_text") + "）";
                labels.add(line);
                // The id and name are read into locals so the lambda captures plain values for
                // this slot's unlist dialog.
                int listingId = JsonUtils.getInt(listing, "listing_id");
                String listingName = JsonUtils.getStringField(listing, "name");
                actions.add(new ActionItem(line, () -> onSlotListingTapped(listingId, listingName, slotNo)));
            }
        }

        // The footer rows always follow the slot rows, in the order list goods, slot unlock or
        // full notice, holdings, revenue, rename and the three tips. The scroll prefixes used by
        // the callbacks rely on these texts.
        labels.add("上架商品（从仓库选加工品，溢价卖给玩家）");
        actions.add(new ActionItem(labels.get(labels.size() - 1), this::onListGoodsTapped));
        // The unlock row appears only when can_open_slot reads as true through readFlag; otherwise
        // a notice row takes its place.
        if (readFlag(shopData, "can_open_slot")) {
            String slotPrice = JsonUtils.getStringField(shopData, "slot_price_text");
            labels.add("解锁一个新的货物格子（花费 " + slotPrice + " 银两）");
            actions.add(new ActionItem(labels.get(labels.size() - 1), this::showUnlockSlotDialog));
        } else {
            String fullText = JsonUtils.getStringField(shopData, "slot_full_text");
            if (fullText.isEmpty()) {
                fullText = "货物格子已经开满";
            }
            labels.add(fullText);
            // fullText is reassigned above, so it is not effectively final and cannot be captured;
            // the copy can.
            String notice = fullText;
            actions.add(new ActionItem(fullText, () -> showNotice(notice)));
        }
        JsonArray holdings = optArray(shopData, "holdings");
        // A missing holdings array counts as zero kinds in the row text.
        int holdingCount = holdings == null ? 0 : holdings.size();
        labels.add("我的进货（" + holdingCount + " 种，隔日可转手卖钱）");
        actions.add(new ActionItem(labels.get(labels.size() - 1), this::showHoldingSell));
        labels.add("查看店铺营收明细");
        actions.add(new ActionItem(labels.get(labels.size() - 1), this::openRevenueDetail));
        labels.add("修改店铺名称");
        actions.add(new ActionItem(labels.get(labels.size() - 1), this::showRenameDialog));
        labels.add("规则说明：" + JsonUtils.getStringField(shopData, "price_tip"));
        actions.add(new ActionItem(labels.get(labels.size() - 1), this::showPriceTip));
        labels.add("规则说明：" + JsonUtils.getStringField(shopData, "system_buy_tip"));
        actions.add(new ActionItem(labels.get(labels.size() - 1), this::showSystemBuyTip));
        labels.add("规则说明：" + JsonUtils.getStringField(shopData, "resale_tip"));
        actions.add(new ActionItem(labels.get(labels.size() - 1), this::onResaleTipTapped));

        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
        // pendingScrollLabel is read and cleared before scrolling, so it applies to this one render
        // only. It is dropped even when no label matches.
        String scroll = pendingScrollLabel;
        pendingScrollLabel = "";
        if (!scroll.isEmpty()) {
            scrollToLabel(scroll);
        }
    }

    /** 店铺营收明细：最近成交记录（谁买了什么、成交价、成交额）。 */
    private void showRevenue() {
        actions.clear();
        labels.clear();
        // Renderers need shopData. With none yet they fetch instead, and because mode is unchanged
        // the response draws this same page.
        if (shopData == null) {
            loadShop();
            return;
        }
        titleView.setText("店铺营收");
        JsonArray orders = optArray(shopData, "recent_orders");
        int count = 0;
        if (orders != null) {
            for (JsonElement element : orders) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject order = element.getAsJsonObject();
                // Only object entries are counted. The count picks the status text, so a list of
                // only malformed entries reads as no orders.
                count++;
                String line = JsonUtils.getStringField(order, "time") + "　"
                        + JsonUtils.getStringField(order, "buyer") + " 买了 "
                        + JsonUtils.getStringField(order, "item_name") + " ×"
                        + JsonUtils.getInt(order, "quantity") + "，单价 "
                        + JsonUtils.getStringField(order, "unit_price_text") + "，你到手 "
                        + JsonUtils.getStringField(order, "total_text") + " 银两";
                String crowdBonus = JsonUtils.getStringField(order, "crowd_bonus_text");
                // The bonus suffix is added unless the text is null, empty or exactly "0". For
                // example, "15" appends a note of a 15-silver crowd bonus.
                if (crowdBonus != null && !crowdBonus.isEmpty() && !"0".equals(crowdBonus)) {
                    line += "（含火爆客流补贴 " + crowdBonus + " 银两）";
                }
                labels.add(line);
                // line was extended with +=, so it is not effectively final; detail is the
                // capturable copy.
                String detail = line;
                actions.add(new ActionItem(line, () -> showSaleDetail(detail)));
            }
        }
        JsonObject shop = optObject(shopData, "shop");
        // Shows "0" as total revenue when the shop object is missing.
        String revenueText = shop != null ? JsonUtils.getStringField(shop, "total_revenue_text") : "0";
        statusView.setText(count > 0
                ? "累计营收 " + revenueText + " 银两，最近 " + count + " 笔成交如下"
                : "还没有成交记录。累计营收 " + revenueText + " 银两。");
        labels.add("返回我的店铺");
        actions.add(new ActionItem(labels.get(labels.size() - 1), () -> returnToShopFromSales()));
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    /** 选择上架商品页：列出仓库货物和活鱼库存，附挂店价格区间。 */
    private void showStockChoices() {
        actions.clear();
        labels.clear();
        if (shopData == null) {
            loadShop();
            return;
        }
        titleView.setText("选择上架商品");
        int minPct = JsonUtils.getInt(shopData, "price_min_pct");
        int maxPct = JsonUtils.getInt(shopData, "price_max_pct");
        JsonArray stock = optArray(shopData, "stock");
        JsonArray fishStock = optArray(shopData, "fish_stock");
        // Merges stock entries first, then fish_stock entries, the same order loadSellableGoods
        // uses for the dialog picker.
        List<JsonObject> goodsList = new ArrayList<>();
        if (stock != null) {
            for (JsonElement element : stock) {
                if (element.isJsonObject()) {
                    goodsList.add(element.getAsJsonObject());
                }
            }
        }
        if (fishStock != null) {
            for (JsonElement element : fishStock) {
                if (element.isJsonObject()) {
                    goodsList.add(element.getAsJsonObject());
                }
            }
        }
        // With nothing to list, the page shows only a return row. The status uses the server's
        // no_goods_text when it is non-empty, otherwise a fixed hint.
        if (goodsList.isEmpty()) {
            String empty = JsonUtils.getStringField(shopData, "no_goods_text");
            statusView.setText(empty.isEmpty()
                    ? "仓库里没有可以上架的货，只有加工品、丹药、炼器成品能上架，先去百炼格做点东西。" : empty);
            labels.add("返回我的店铺");
            actions.add(new ActionItem(labels.get(labels.size() - 1), () -> returnToShopFromEmpty()));
            adapter.clear();
            adapter.addAll(labels);
            adapter.notifyDataSetChanged();
            return;
        }
        statusView.setText("选择要上架的商品（原生产物、活鱼、加工品都可以）。挂单价按基础价的 "
                + minPct + "% 到 " + maxPct + "%，比直接卖系统（九折）更划算。");
        for (JsonObject goods : goodsList) {
            String name = JsonUtils.getStringField(goods, "name");
            int quantity = JsonUtils.getInt(goods, "quantity");
            long basePrice = JsonUtils.getLong(goods, "base_price");
            // A missing sellable key counts as sellable; a present key must read true through
            // readFlag.
            boolean sellable = !goods.has("sellable") || readFlag(goods, "sellable");
            // minPct is an int and basePrice a long, so the product is computed in long, then
            // truncated by integer division. For example, 120% and 150% of base 33 give 3960/100 =
            // 39 and 4950/100 = 49.
            long lowPrice = minPct * basePrice / 100L;
            long highPrice = maxPct * basePrice / 100L;
            String line = name + "　库存 " + quantity + " 件　基础价 " + basePrice
                    + "（挂店约 " + lowPrice + " ~ " + highPrice + " /件）"
                    + (sellable ? "" : "　未设基础价，暂不能上架");
            labels.add(line);
            // Unsellable rows still get an action; onGoodsSelected turns the tap into a toast
            // instead of a slot choice.
            actions.add(new ActionItem(line, () -> onGoodsSelected(sellable, name, goods)));
        }
        labels.add("返回我的店铺");
        actions.add(new ActionItem(labels.get(labels.size() - 1), () -> returnToShopFromListings()));
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    /** 下架商品页：列出所有在售的格子。 */
    private void showUnlistChoices() {
        actions.clear();
        labels.clear();
        if (shopData == null) {
            loadShop();
            return;
        }
        titleView.setText("下架商品");
        JsonArray slots = optArray(shopData, "slots");
        int count = 0;
        if (slots != null) {
            for (JsonElement element : slots) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject slot = element.getAsJsonObject();
                // Slots without a listing object, including empty ones, are skipped, so this page
                // shows only goods on sale.
                JsonObject listing = optObject(slot, "listing");
                if (listing == null) {
                    continue;
                }
                // The count decides between the unlist hint and the nothing-on-sale status.
                count++;
                String line = "第 " + JsonUtils.getInt(slot, "slot_no") + " 格："
                        + JsonUtils.getStringField(listing, "name") + "，剩 "
                        + JsonUtils.getInt(listing, "remain") + " 件，单价 "
                        + JsonUtils.getStringField(listing, "unit_price_text") + " 银两";
                labels.add(line);
                int listingId = JsonUtils.getInt(listing, "listing_id");
                String listingName = JsonUtils.getStringField(listing, "name");
                // The slot number is re-read into its own local so the lambda captures this slot's
                // value for the scroll after unlisting.
                int slotNo = JsonUtils.getInt(slot, "slot_no");
                actions.add(new ActionItem(line, () -> onUnlistTapped(listingId, listingName, slotNo)));
            }
        }
        statusView.setText(count > 0
                ? "点一件商品即可下架，剩余数量原样退回仓库，不扣费、无惩罚。"
                : "当前没有在售商品。");
        labels.add("返回我的店铺");
        actions.add(new ActionItem(labels.get(labels.size() - 1), () -> returnToShopFromSlots()));
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    private void openRevenueDetail() {
        // Draws from cached shopData without fetching. Setting mode first means a shop-info
        // response that lands meanwhile redraws this page instead of home.
        mode = MODE_SHOP_REVENUE;
        showRevenue();
    }

    private void showSaleDetail(String detail) {
        ToastUtil.showToast(this, detail);
    }

    private void returnToShopFromSales() {
        // Draws home from the cached shopData without a new request.
        mode = MODE_SHOP;
        showShopHome();
    }

    private void showPriceTip() {
        ToastUtil.showToast(this, JsonUtils.getStringField(shopData, "price_tip"));
    }

    private void showSystemBuyTip() {
        ToastUtil.showToast(this, JsonUtils.getStringField(shopData, "system_buy_tip"));
    }

    private void pickGoodsForSlot(int slotNo) {
        // Slot rows pass their own number, so the goods picker goes straight to the quantity
        // dialog for that slot.
        pickGoods(slotNo);
    }

    private void onListGoodsTapped() {
        // 0 means no slot is chosen yet; after a goods pick, showSlotChooser finds or asks for
        // one.
        pickGoods(0);
    }

    private void onResaleTipTapped() {
        ToastUtil.showToast(this, JsonUtils.getStringField(shopData, "resale_tip"));
    }

    private void showNotice(String text) {
        ToastUtil.showToast(this, text);
    }

    private void returnToShopFromEmpty() {
        mode = MODE_SHOP;
        showShopHome();
    }

    private void onGoodsSelected(boolean sellable, String name, JsonObject goods) {
        // Only items that read as unsellable stop here; everything else continues to slot
        // selection.
        if (!sellable) {
            ToastUtil.showToast(this, "「" + name + "」还没有基础价，无法上架");
            return;
        }
        showSlotChooser(goods);
    }

    /** 上架：先选格子，系统自动定价，不需要再填价格。 */
    private void showSlotChooser(JsonObject goods) {
        // Listing needs an existing shop, checked against the cached shopData rather than a fresh
        // fetch.
        JsonObject shop = optObject(shopData, "shop");
        if (shop == null) {
            ToastUtil.showToast(this, "请先开店");
            return;
        }
        // A preselected slot takes priority over the empty-slot scan. It is cleared before use so
        // it applies to a single listing.
        if (pendingSlotNo > 0) {
            int slotNo = pendingSlotNo;
            pendingSlotNo = 0;
            showPlaceDialog(goods, slotNo);
            return;
        }
        // openSlots only feeds the picker title.
        int openSlots = JsonUtils.getInt(shop, "open_slots");
        JsonArray slots = optArray(shopData, "slots");
        List<Integer> emptySlots = new ArrayList<>();
        if (slots != null) {
            for (JsonElement element : slots) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject slot = element.getAsJsonObject();
                if (readFlag(slot, "empty")) {
                    emptySlots.add(JsonUtils.getInt(slot, "slot_no"));
                }
            }
        }
        // Zero empty slots gives a toast, exactly one opens the quantity dialog directly, and two
        // or more open a picker. The picker's indices follow the emptySlots order.
        if (emptySlots.isEmpty()) {
            ToastUtil.showToast(this, "所有格子都满了，请先下架一件商品，或花钱解锁新格子");
            return;
        }
        if (emptySlots.size() == 1) {
            showPlaceDialog(goods, emptySlots.get(0));
            return;
        }
        String[] choices = new String[emptySlots.size()];
        for (int i = 0; i < emptySlots.size(); i++) {
            choices[i] = "第 " + emptySlots.get(i) + " 格（空置）";
        }
        new AlertDialog.Builder(this)
                .setTitle("选择上架格子（共 " + openSlots + " 格）")
                .setItems(choices, (dialog, which) -> onSlotPicked(goods, emptySlots, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 上架确认：输入数量后系统自动定价。
     * 数量默认取全部库存，可只上架一部分。
     */
    private void showPlaceDialog(JsonObject goods, int slotNo) {
        String name = JsonUtils.getStringField(goods, "name");
        int stock = JsonUtils.getInt(goods, "quantity");
        long basePrice = JsonUtils.getLong(goods, "base_price");
        int minPct = JsonUtils.getInt(shopData, "price_min_pct");
        int maxPct = JsonUtils.getInt(shopData, "price_max_pct");
        // Same truncating long arithmetic as the stock page, multiplied in the other order, with
        // the same result. For example, base 50 with 110% to 130% gives 55 to 65.
        long lowPrice = basePrice * minPct / 100L;
        long highPrice = basePrice * maxPct / 100L;

        final EditText quantityEdit = new EditText(this);
        quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefilled with the full stock and the cursor at the end, so confirming without edits
        // lists everything.
        quantityEdit.setText(String.valueOf(stock));
        quantityEdit.setSelection(quantityEdit.getText().length());

        new AlertDialog.Builder(this)
                .setTitle("上架 " + name + " 到第 " + slotNo + " 格")
                .setMessage("库存 " + stock + " 件，基础价 " + basePrice + " 银两/件。"
                        + "\n系统会在 " + lowPrice + " ~ " + highPrice + " 银两之间定价（基础价的 "
                        + minPct + "% 到 " + maxPct + "%）。"
                        + "\n上架期间库存被占用，卖出的银两自动进你的账户；"
                        + "\n随时可以下架，货物原样退回仓库，不扣费。"
                        + "\n请输入上架数量")
                .setView(quantityEdit)
                .setPositiveButton("上架", (dialog, which) -> {
                    // Blank or non-numeric input leaves quantity at 0, and the check below rejects
                    // it. Accepted values are 1 through stock: with stock 5, input 7 is rejected
                    // and 5 is accepted.
                    int quantity = 0;
                    try {
                        quantity = Integer.parseInt(quantityEdit.getText().toString().trim());
                    } catch (Exception ignored) {
                    }
                    if (quantity <= 0 || quantity > stock) {
                        ToastUtil.showToast(this, "数量无效");
                        return;
                    }
                    submitListing(goods, slotNo, quantity);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitListing(JsonObject goods, int slotNo, int quantity) {
        // The goods are identified by kind, ref_id and ref_key copied from the chosen stock entry,
        // plus the slot and quantity. No price field is included.
        JsonObject body = new JsonObject();
        body.addProperty("slot_no", slotNo);
        body.addProperty("kind", JsonUtils.getStringField(goods, "kind"));
        body.addProperty("ref_id", JsonUtils.getInt(goods, "ref_id"));
        body.addProperty("ref_key", JsonUtils.getStringField(goods, "ref_key"));
        body.addProperty("quantity", quantity);
        statusView.setText("正在上架...");
        api.shopListGoods(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Success needs a 2xx code, a body and the body's own success flag. The result
                // dialog's button then reloads home scrolled to this slot.
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    showResult("上架成功", JsonUtils.parseErrorMessage(response.body()),
                            () -> refreshAfterListing(slotNo));
                } else {
                    // When the listing is rejected, the home page is reloaded and scrolled to the
                    // slot so its current state is visible.
                    ToastUtil.showToast(ShopActivity.this, JsonUtils.getResponseErrorMessage(response));
                    mode = MODE_SHOP;
                    pendingScrollLabel = "第 " + slotNo + " 格";
                    loadShop();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only shows a toast; mode and the status text are left as they
                // were.
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ShopActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void refreshAfterListing(int slotNo) {
        mode = MODE_SHOP;
        // "第 N 格" is the prefix of that slot's row in showShopHome, which is how the scroll finds
        // it.
        pendingScrollLabel = "第 " + slotNo + " 格";
        loadShop();
    }

    /** 下架：二次确认后剩余数量原样退回仓库。 */
    private void onUnlistTapped(int listingId, String name, int slotNo) {
        showUnlistDialog(listingId, name, slotNo);
    }

    private void onSlotListingTapped(int listingId, String name, int slotNo) {
        showUnlistDialog(listingId, name, slotNo);
    }

    private void returnToShopFromSlots() {
        mode = MODE_SHOP;
        showShopHome();
    }

    private void showUnlockSlotDialog() {
        String slotPrice = JsonUtils.getStringField(shopData, "slot_price_text");
        JsonObject shop = optObject(shopData, "shop");
        // A missing shop object counts as zero open slots, so the message offers slot 1.
        int openSlots = shop != null ? JsonUtils.getInt(shop, "open_slots") : 0;
        int maxSlots = shop != null ? JsonUtils.getInt(shop, "max_slots") : 0;
        new AlertDialog.Builder(this)
                .setTitle("解锁货物格子")
                .setMessage("花费 " + slotPrice + " 银两解锁第 " + (openSlots + 1) + " 个货物格子。"
                        + "\n更多格子可以同时上架更多种商品，格子永久有效。")
                .setPositiveButton("确认解锁", (dialog, which) -> submitUnlockSlot())
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitUnlockSlot() {
        // The callback is a static nested class that reaches the screen through the activity
        // reference it holds.
        api.shopBuySlot(token).enqueue(new UnlockSlotCallback(this));
    }

    /**
     * Same flow as the other callbacks below. It guards against a finishing activity, requires a
     * 2xx code, a body and the success flag, then shows the result dialog whose button refetches.
     * Other outcomes only show a toast.
     */
    private static class UnlockSlotCallback implements Callback<JsonObject> {
        final ShopActivity activity;

        UnlockSlotCallback(ShopActivity activity) {
            this.activity = activity;
        }

        private void refreshAfterUnlock() {
            // Refetches without touching mode, so the page that mode names at arrival time is
            // redrawn.
            activity.loadShop();
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                showResultDialog(activity, "解锁成功", JsonUtils.parseErrorMessage(response.body()),
                        this::refreshAfterUnlock);
            } else {
                ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
        }
    }

    private void showUnlistDialog(int listingId, String name, int slotNo) {
        new AlertDialog.Builder(this)
                .setTitle("下架商品")
                .setMessage("确定把「" + name + "」下架吗？"
                        + "\n剩余数量会原样退回仓库（转手商品退回进货仓），不扣费、无惩罚。")
                .setPositiveButton("下架", (dialog, which) -> submitUnlist(listingId, slotNo))
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitUnlist(int listingId, int slotNo) {
        JsonObject body = new JsonObject();
        // Only the listing id is sent. The slot number stays on the client for the scroll after
        // the refetch.
        body.addProperty("listing_id", listingId);
        api.shopUnlist(token, body).enqueue(new UnlistCallback(this, slotNo));
    }

    private static class UnlistCallback implements Callback<JsonObject> {
        final ShopActivity activity;
        final int slotNo;

        UnlistCallback(ShopActivity activity, int slotNo) {
            this.activity = activity;
            this.slotNo = slotNo;
        }

        private void refreshAfterUnlist(int slotNo) {
            // Being a nested class, the callback can set the activity's private mode and scroll
            // label directly before reloading.
            activity.mode = MODE_SHOP;
            activity.pendingScrollLabel = "第 " + slotNo + " 格";
            activity.loadShop();
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                showResultDialog(activity, "已下架", JsonUtils.parseErrorMessage(response.body()),
                        () -> refreshAfterUnlist(slotNo));
            } else {
                ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
        }
    }

    /** 选货物：仓库货物和活鱼库存。 */
    private void pickGoods(int slotNo) {
        // The picker reads shopData; with none yet it fetches and shows nothing.
        if (shopData == null) {
            loadShop();
            return;
        }
        // The goods list and the dialog items are built in the same order, so the dialog's index
        // picks the matching entry.
        List<JsonObject> goodsList = loadSellableGoods();
        if (goodsList.isEmpty()) {
            String empty = JsonUtils.getStringField(shopData, "no_goods_text");
            ToastUtil.showToast(this, empty.isEmpty()
                    ? "仓库里没有可以上架的货，只有加工品、丹药、炼器成品能上架，先去百炼格做点东西。" : empty);
            return;
        }

        int minPct = JsonUtils.getInt(shopData, "price_min_pct");
        int maxPct = JsonUtils.getInt(shopData, "price_max_pct");
        String[] items = new String[goodsList.size()];
        for (int i = 0; i < goodsList.size(); i++) {
            JsonObject goods = goodsList.get(i);
            long basePrice = JsonUtils.getLong(goods, "base_price");
            // Same sellable rule as the stock page. Sellable rows show the price range; others
            // show a note and stay tappable.
            boolean sellable = !goods.has("sellable") || readFlag(goods, "sellable");
            items[i] = JsonUtils.getStringField(goods, "name")
                    + "　库存 " + JsonUtils.getInt(goods, "quantity") + " 件"
                    + "　基础价 " + basePrice
                    + (sellable ? "（挂店约 " + basePrice * minPct / 100L
                            + " ~ " + basePrice * maxPct / 100L + " /件）"
                            : "　未设基础价，暂不能上架");
        }
        new AlertDialog.Builder(this)
                .setTitle(slotNo > 0 ? "第 " + slotNo + " 格，选要上架的货物" : "选择要上架的货物")
                .setItems(items, (dialog, which) -> {
                    JsonObject goods = goodsList.get(which);
                    // Checked again on tap because unsellable entries are still selectable in the
                    // dialog.
                    if (goods.has("sellable") && !readFlag(goods, "sellable")) {
                        ToastUtil.showToast(this, "「" + JsonUtils.getStringField(goods, "name")
                                + "」还没有基础价，无法上架");
                        return;
                    }
                    // With a known slot the quantity dialog opens directly; otherwise the slot
                    // still has to be chosen.
                    if (slotNo > 0) {
                        showPlaceDialog(goods, slotNo);
                    } else {
                        showSlotChooser(goods);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Collects every object entry from stock, then fish_stock, without looking at sellable;
     * callers check that per item. Returns an empty list when shopData is null or both arrays are
     * missing.
     */
    private List<JsonObject> loadSellableGoods() {
        List<JsonObject> result = new ArrayList<>();
        if (shopData == null) {
            return result;
        }
        JsonArray stock = optArray(shopData, "stock");
        JsonArray fishStock = optArray(shopData, "fish_stock");
        if (stock != null) {
            for (JsonElement element : stock) {
                if (element.isJsonObject()) {
                    result.add(element.getAsJsonObject());
                }
            }
        }
        if (fishStock != null) {
            for (JsonElement element : fishStock) {
                if (element.isJsonObject()) {
                    result.add(element.getAsJsonObject());
                }
            }
        }
        return result;
    }

    /**
     * 开店：花费银两开设个人店铺，填写店名。
     */
    private void showOpenShopDialog() {
        String openCostText = JsonUtils.getStringField(shopData, "open_cost_text");
        int nameMaxLen = JsonUtils.getInt(shopData, "name_max_len");
        // A missing or non-positive limit falls back to 12. The value is used only in the hint
        // text.
        if (nameMaxLen <= 0) {
            nameMaxLen = 12;
        }
        final EditText nameEdit = new EditText(this);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setHint("输入店名，最多 " + nameMaxLen + " 个字");
        new AlertDialog.Builder(this)
                .setTitle("开设个人店铺")
                .setMessage("花费 " + openCostText + " 银两开设个人店铺，你可以上架百炼格做出来的加工品、丹药、炼器成品，溢价卖给其他玩家。"
                        + "\n一次性费用，永久拥有，不收租金，每人只能开一间。"
                        + "\n请给店铺起个名字（不填则用默认名）")
                .setView(nameEdit)
                .setPositiveButton("确认开店", (dialog, which) -> submitOpenShop(nameEdit))
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitOpenShop(EditText nameEdit) {
        JsonObject body = new JsonObject();
        // The trimmed name is sent as is, including when it is empty.
        body.addProperty("name", nameEdit.getText().toString().trim());
        statusView.setText("正在开店...");
        api.shopOpen(token, body).enqueue(new OpenShopCallback(this));
    }

    private static class OpenShopCallback implements Callback<JsonObject> {
        final ShopActivity activity;

        OpenShopCallback(ShopActivity activity) {
            this.activity = activity;
        }

        private void refreshAfterOpen() {
            // Resets to home so the refetch draws the newly opened shop instead of the open-shop
            // entry.
            activity.mode = MODE_SHOP;
            activity.loadShop();
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                showResultDialog(activity, "开店成功", JsonUtils.parseErrorMessage(response.body()),
                        this::refreshAfterOpen);
            } else {
                ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
        }
    }

    private void showRenameDialog() {
        JsonObject shop = optObject(shopData, "shop");
        if (shop == null) {
            return;
        }
        int nameMaxLen = JsonUtils.getInt(shopData, "name_max_len");
        // Same fallback of 12 as when opening; it only appears in the dialog message.
        if (nameMaxLen <= 0) {
            nameMaxLen = 12;
        }
        final EditText nameEdit = new EditText(this);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled with the current name and the cursor at the end, so small edits are quick.
        nameEdit.setText(JsonUtils.getStringField(shop, "name"));
        nameEdit.setSelection(nameEdit.getText().length());
        new AlertDialog.Builder(this)
                .setTitle("修改店名")
                .setMessage("最多 " + nameMaxLen + " 个字，免费修改")
                .setView(nameEdit)
                .setPositiveButton("保存", (dialog, which) -> submitRename(nameEdit))
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitRename(EditText nameEdit) {
        String newName = nameEdit.getText().toString().trim();
        // An empty name after trimming is rejected before any request is sent.
        if (newName.isEmpty()) {
            ToastUtil.showToast(this, "店名不能为空");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", newName);
        api.shopRename(token, body).enqueue(new RenameCallback(this));
    }

    private static class RenameCallback implements Callback<JsonObject> {
        final ShopActivity activity;

        RenameCallback(ShopActivity activity) {
            this.activity = activity;
        }

        private void refreshAfterRename() {
            activity.loadShop();
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                showResultDialog(activity, "改名成功", JsonUtils.parseErrorMessage(response.body()),
                        this::refreshAfterRename);
            } else {
                ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
        }
    }

    private void showHoldingSell() {
        JsonObject shop = shopData;
        if (shop == null) {
            loadShop();
            return;
        }
        // Reads holdings from the top level of shopData, the same array the home row counts.
        JsonArray holdings = optArray(shop, "holdings");
        List<JsonObject> goodsList = new ArrayList<>();
        if (holdings != null) {
            for (JsonElement element : holdings) {
                if (element.isJsonObject()) {
                    goodsList.add(element.getAsJsonObject());
                }
            }
        }
        // An empty holdings list shows a toast instead of an empty dialog.
        if (goodsList.isEmpty()) {
            ToastUtil.showToast(this, "进货仓是空的。在玩家商贸街买到别人的货后，这里就会显示。");
            return;
        }
        String[] items = new String[goodsList.size()];
        for (int i = 0; i < goodsList.size(); i++) {
            JsonObject goods = goodsList.get(i);
            items[i] = JsonUtils.getStringField(goods, "name") + "　"
                    + JsonUtils.getInt(goods, "quantity") + " 件　买入单价 "
                    + JsonUtils.getStringField(goods, "unit_cost_text") + " 银两　现在卖系统每件 "
                    + JsonUtils.getStringField(goods, "sell_unit_text") + " 银两";
        }
        new AlertDialog.Builder(this)
                .setTitle("我的进货，选一件卖出")
                .setItems(items, (dialog, which) -> onHoldingPicked(goodsList, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void showSellDialog(JsonObject holding) {
        String name = JsonUtils.getStringField(holding, "name");
        int quantity = JsonUtils.getInt(holding, "quantity");
        int holdingId = JsonUtils.getInt(holding, "holding_id");
        String modeText = JsonUtils.getStringField(holding, "mode_text");
        String sellUnitText = JsonUtils.getStringField(holding, "sell_unit_text");
        // A holding with no quantity left opens nothing.
        if (quantity <= 0) {
            return;
        }
        final EditText quantityEdit = new EditText(this);
        quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefilled with the whole holding, so confirming without edits sells everything.
        quantityEdit.setText(String.valueOf(quantity));
        quantityEdit.setSelection(quantityEdit.getText().length());
        new AlertDialog.Builder(this)
                .setTitle("卖出 " + name)
                .setMessage("持有 " + quantity + " 件。\n" + modeText
                        + "\n现在卖系统每件约 " + sellUnitText + " 银两。\n请输入卖出数量")
                .setView(quantityEdit)
                .setPositiveButton("卖出", (dialog, which) -> {
                    int sellQuantity = 0;
                    try {
                        sellQuantity = Integer.parseInt(quantityEdit.getText().toString().trim());
                    } catch (Exception ignored) {
                    }
                    // Blank or unparsable input stays 0, and the accepted range is 1 through the
                    // held quantity, as for listing.
                    if (sellQuantity <= 0 || sellQuantity > quantity) {
                        ToastUtil.showToast(this, "数量无效");
                        return;
                    }
                    JsonObject sellBody = new JsonObject();
                    sellBody.addProperty("holding_id", holdingId);
                    sellBody.addProperty("quantity", sellQuantity);
                    // The request is sent straight from the dialog button; unlike listing, it does
                    // not change the status text.
                    api.shopHoldingSell(token, sellBody).enqueue(new SellCallback(this));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static class SellCallback implements Callback<JsonObject> {
        final ShopActivity activity;

        SellCallback(ShopActivity activity) {
            this.activity = activity;
        }

        private void refreshAfterSell() {
            activity.mode = MODE_SHOP;
            // "我的进货" is the start of the holdings row on the home page, so after the refetch the
            // list scrolls to it.
            activity.pendingScrollLabel = "我的进货";
            activity.loadShop();
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                showResultDialog(activity, "卖出成功", JsonUtils.parseErrorMessage(response.body()),
                        this::refreshAfterSell);
            } else {
                ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
        }
    }

    private void returnToShopFromHoldings() {
        mode = MODE_SHOP;
        showShopHome();
    }

    private void showHoldings() {
        actions.clear();
        labels.clear();
        // Without shopData this page fetches instead; the response redraws it if mode still names
        // it.
        if (shopData == null) {
            loadShop();
            return;
        }
        titleView.setText("我的进货");
        JsonArray holdings = optArray(shopData, "holdings");
        int count = 0;
        if (holdings != null) {
            for (JsonElement element : holdings) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject holding = element.getAsJsonObject();
                count++;
                String line = JsonUtils.getStringField(holding, "name") + "　"
                        + JsonUtils.getInt(holding, "quantity") + " 件　买入单价 "
                        + JsonUtils.getStringField(holding, "unit_cost_text") + " 银两　"
                        + JsonUtils.getStringField(holding, "mode_text")
                        + "（现在卖系统每件 " + JsonUtils.getStringField(holding, "sell_unit_text") + " 银两）";
                labels.add(line);
                // holding is a fresh local in each iteration, so each row opens the sell dialog
                // for its own entry.
                actions.add(new ActionItem(line, () -> onSellTapped(holding)));
            }
        }
        // The count chooses between the holdings summary and the empty-store text.
        statusView.setText(count > 0
                ? "进货仓共 " + count + " 种。点一件可以卖回系统；隔日按买入价原价结算，当日卖出只按基础回收价。想赚差价可以开店，把货挂到自己店里卖给其他玩家。"
                : "进货仓是空的。在玩家商贸街买到别人的产物后，这里就会显示。");
        labels.add("返回我的店铺");
        actions.add(new ActionItem(labels.get(labels.size() - 1), () -> returnToShopFromHoldings()));
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    private void onHoldingPicked(List<JsonObject> goodsList, DialogInterface dialog, int which) {
        showSellDialog(goodsList.get(which));
    }

    private void returnToShopFromListings() {
        mode = MODE_SHOP;
        showShopHome();
    }

    private void onBackClicked(View view) {
        handleBack();
    }

    private void onActionButtonClicked(View view) {
        // The action button always returns to home and refetches, from whichever page is showing.
        mode = MODE_SHOP;
        loadShop();
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // Ignores positions outside actions, for instance a tap on a row of a list that has since
        // been rebuilt shorter.
        if (position < 0 || position >= actions.size()) {
            return;
        }
        Runnable action = actions.get(position).action;
        if (action != null) {
            action.run();
        }
    }

    private void onSlotPicked(JsonObject goods, List emptySlots, DialogInterface dialog, int which) {
        // emptySlots is the list of slot numbers built in showSlotChooser, and which indexes the
        // choices array built from it in the same order. The elements are Integers, hence the
        // cast.
        showPlaceDialog(goods, (Integer) emptySlots.get(which));
    }

    private void onSellTapped(JsonObject holding) {
        showSellDialog(holding);
    }

    /**
     * Pairs a row's text with its tap handler. Taps look up the handler by position only.
     */
    private static class ActionItem {
        String label;
        Runnable action;

        ActionItem(String label, Runnable action) {
            this.label = label;
            this.action = action;
        }
    }

    /**
     * Static entry point so the static callback classes can open the dialog through their activity
     * reference.
     */
    private static void showResultDialog(ShopActivity activity, String title, String message, Runnable onConfirm) {
        activity.showResult(title, message, onConfirm);
    }

    private void showResult(String title, String message, Runnable onConfirm) {
        // The dialog cannot be cancelled, so back or an outside tap will not close it. Closing
        // goes through the button, which runs onConfirm, typically the refetch that redraws the
        // shop.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("知道了", (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns null for a null parent, a missing key, or a value of another type including JSON
     * null, so callers need only one null check. optArray below follows the same rule for arrays.
     */
    private static JsonObject optObject(JsonObject parent, String name) {
        return parent != null && parent.has(name) && parent.get(name).isJsonObject()
                ? parent.getAsJsonObject(name) : null;
    }

    private static JsonArray optArray(JsonObject parent, String name) {
        return parent != null && parent.has(name) && parent.get(name).isJsonArray()
                ? parent.getAsJsonArray(name) : null;
    }

    private static boolean readFlag(JsonObject parent, String name) {
        // Absent, null and JSON null values all read as false.
        if (parent == null || !parent.has(name) || parent.get(name) == null || parent.get(name).isJsonNull()) {
            return false;
        }
        try {
            // A number counts as true only when its int value is 1, so 0 and 2 are false. Other
            // values go through getAsBoolean: real booleans pass through, and a string primitive
            // is true only for the text true.
            if (parent.get(name).isJsonPrimitive() && parent.get(name).getAsJsonPrimitive().isNumber()) {
                return parent.get(name).getAsInt() == 1;
            }
            return parent.get(name).getAsBoolean();
        } catch (Exception ignored) {
            // If getAsBoolean throws, the value gets one more try as an int equal to 1; a second
            // failure reads as false.
            try {
                return parent.get(name).getAsInt() == 1;
            } catch (Exception ignored2) {
                return false;
            }
        }
    }

    private void scrollToLabel(String text) {
        if (listView == null || text == null || text.isEmpty()) {
            return;
        }
        // The first label that starts with the text wins; with no match, nothing scrolls.
        int position = -1;
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).startsWith(text)) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            return;
        }
        final int target = position;
        // The 200 ms delay lets the ListView lay out the refreshed rows before the selection is
        // moved.
        listView.postDelayed(() -> scrollToPosition(target), 200);
    }

    private void scrollToPosition(int position) {
        listView.setSelection(position);
        // getChildAt takes an index among the visible children, hence the subtraction. The child
        // is null when the row is not laid out yet; otherwise accessibility focus moves a screen
        // reader to the row.
        View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (child != null) {
            child.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
    }
}
