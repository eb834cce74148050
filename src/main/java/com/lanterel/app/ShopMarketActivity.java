/*
 * Shows a paged, searchable list of player shops, a shop ranking board and one shop's goods, and
 * lets the user buy a quantity of an item. Each screen is fetched through Retrofit with the auth
 * header built in onCreate and parsed from the response's data object. It is then rendered into
 * parallel title and action lists that two ShopListAdapter instances read directly. The market
 * uses marketList, while the rank board and the shop page share rankList and its lists, with
 * rankBoardShown telling which one was drawn last.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class ShopMarketActivity extends AppCompatActivity {
    /**
     * Page size sent to shopHall. With full pages, the 500-shop auto-fetch cap stops the chain
     * after the third request, at 200, 400 and then 600 shops.
     */
    private static final int PAGE_LIMIT = 200;

    private TextView statusText;
    private TextView titleText;
    private Button rankButton;
    private Button toggleButton;
    private RecyclerView marketList;
    private RecyclerView rankList;
    private EditText searchInput;

    /**
     * marketTitles and marketClicks are parallel: index i of each describes the row at i, and a
     * null action marks a row that does nothing, such as the quota line. The adapter holds these
     * same list objects, so renders clear and refill them in place rather than replacing them.
     */
    private final List<String> marketTitles = new ArrayList<>();
    private final List<Runnable> marketClicks = new ArrayList<>();
    /**
     * Shared by the rank board and the shop page; whichever was rendered last owns their contents.
     */
    private final List<String> rankTitles = new ArrayList<>();
    private final List<Runnable> rankClicks = new ArrayList<>();
    private ShopListAdapter marketAdapter;
    private ShopListAdapter rankAdapter;

    private ApiService api;
    private String token;
    private JsonObject shopDetail;
    private JsonObject rankResponse;
    private String searchKeyword = "";
    /**
     * Position of the focused row captured before a refresh; -1 means nothing to restore. Each
     * render reads it once and resets it to -1.
     */
    private int marketFocusPosition = -1;
    private int rankFocusPosition = -1;
    /**
     * Set true only by renderRankList; renderShopList and showMarketView set it false, so
     * toggleView can tell a shop page from the board while rankList is visible.
     */
    private boolean rankBoardShown = false;
    /**
     * Shops accumulated across pages: replaced when page 1 loads and appended to for later pages.
     */
    private JsonArray marketShops = new JsonArray();
    private String marketQuotaText = "";
    private String shopQuotaText = "";
    /**
     * Market row last tapped, used by goBack to return focus there; -1 after a new search.
     */
    private int searchSelectedPosition = -1;
    private int marketPage = 1;
    private boolean marketHasMore = false;
    /**
     * Id of the shop last loaded successfully; while it is 0, toggleView reloads the rank board
     * instead.
     */
    int currentShopId = 0;


    @Override
    public void onBackPressed() {
        // Routed through goBack so that leaving the rank board or a shop returns to the market
        // list instead of closing the screen.
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_market);

        statusText = findViewById(R.id.textViewTitle);
        titleText = findViewById(R.id.textViewSubtitle);
        marketList = findViewById(R.id.listViewRecords);
        rankList = findViewById(R.id.RecyclerViewShopList);
        rankButton = findViewById(R.id.btn_auth_logout);

        // An empty auth header means no login, and the activity closes before any adapter or
        // listener is set up.
        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // Both adapters get the activity's lists by reference. Taps come back as positions to
        // onMarketItemClick or onRankItemClick, which look up the matching Runnable.
        marketAdapter = new ShopListAdapter(marketTitles, marketClicks, this::onMarketItemClick);
        rankAdapter = new ShopListAdapter(rankTitles, rankClicks, this::onRankItemClick);
        marketList.setLayoutManager(new LinearLayoutManager(this));
        rankList.setLayoutManager(new LinearLayoutManager(this));
        marketList.setAdapter(marketAdapter);
        rankList.setAdapter(rankAdapter);

        findViewById(R.id.btnBack).setOnClickListener(view -> goBack());
        rankButton.setOnClickListener(this::onRankButtonClick);
        toggleButton = findViewById(R.id.btn_trade_to_me);
        toggleButton.setOnClickListener(view -> toggleView());
        searchInput = findViewById(R.id.editTextSearch);
        findViewById(R.id.btnSearch).setOnClickListener(this::onSearchClick);
        searchInput.setOnEditorActionListener(this::onSearchAction);

        titleText.setText("玩家商贸街");
        loadMarket();
    }

    private static class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.TextHolder> {
        interface ItemClickListener {
            void onItemClick(int index);
        }

        static class TextHolder extends RecyclerView.ViewHolder {
            final TextView label;

            TextHolder(View itemView) {
                super(itemView);
                // The item layout's root must be a TextView, since the whole item view is cast to
                // one.
                label = (TextView) itemView;
            }
        }

        final List<String> texts;
        final List<Runnable> actions;
        final ItemClickListener clickListener;

        ShopListAdapter(List<String> texts, List<Runnable> actions, ItemClickListener clickListener) {
            this.texts = texts;
            this.actions = actions;
            this.clickListener = clickListener;
        }

        @Override
        public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_shop_market_text, parent, false);
            // Rows are made focusable and clickable so key and accessibility focus can land on
            // them, which findFocusedPosition relies on during a refresh.
            itemView.setFocusable(true);
            itemView.setClickable(true);
            return new TextHolder(itemView);
        }

        @Override
        public void onBindViewHolder(TextHolder holder, int position) {
            holder.label.setText(texts.get(position));
            // The position is read at tap time, so a row that moved since binding reports its
            // current index. It can be -1 during a layout change, which the bounds checks in the
            // handlers reject.
            holder.itemView.setOnClickListener(view -> dispatchClick(holder, view));
        }

        private void dispatchClick(TextHolder holder, View clickedView) {
            if (clickListener != null) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        }

        @Override
        public int getItemCount() {
            return texts.size();
        }
    }

    private void onMarketItemClick(int index) {
        // Rejects -1 and indexes left stale when the lists changed after the tap.
        if (index < 0 || index >= marketClicks.size()) {
            return;
        }
        // Recorded even for the quota row or the load-more row, so back navigation returns focus
        // to whichever row was tapped.
        searchSelectedPosition = index;
        Runnable action = marketClicks.get(index);
        if (action != null) {
            action.run();
        }
    }

    private void onRankItemClick(int index) {
        if (index < 0 || index >= rankClicks.size()) {
            return;
        }
        // A null action is the quota header, so the tap is ignored.
        Runnable action = rankClicks.get(index);
        if (action != null) {
            action.run();
        }
    }

    private void onRankButtonClick(View clickedView) {
        loadRank();
    }

    private void onSearchClick(View clickedView) {
        // A new search restarts at page 1, so loadMarketPage replaces the accumulated shops
        // instead of appending to them.
        searchKeyword = searchInput.getText().toString().trim();
        marketPage = 1;
        searchSelectedPosition = -1;
        loadMarket();
    }

    private boolean onSearchAction(TextView textView, int actionId, KeyEvent event) {
        searchKeyword = searchInput.getText().toString().trim();
        marketPage = 1;
        searchSelectedPosition = -1;
        loadMarket();
        // Returns true for any editor action, so the keyboard action is always consumed here.
        return true;
    }

    private void openShopFromMarket(int shopId) {
        openShop(shopId);
    }

    private void loadMoreMarket() {
        // After the auto-fetch stopped at page 3, this asks for page 4, whose shops are appended
        // because the page is above 1.
        marketPage++;
        loadMarket();
    }

    private void openShopFromRank(int shopId) {
        openShop(shopId);
    }

    private void showBuyDialogFor(JsonObject shopItem) {
        showBuyDialog(shopItem);
    }

    /**
     * Builds a quantity dialog from one item of the shop detail; an item with remain of 0 or less
     * opens no dialog.
     */
    private void showBuyDialog(JsonObject shopItem) {
        String name = JsonUtils.getStringField(shopItem, "name");
        int remain = JsonUtils.getInt(shopItem, "remain");
        int listingId = JsonUtils.getInt(shopItem, "listing_id");
        long unitPrice = JsonUtils.getLong(shopItem, "unit_price");
        String buyTip = JsonUtils.getStringField(shopItem, "buy_tip");
        if (remain <= 0) {
            return;
        }
        EditText quantityInput = new EditText(this);
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The quantity starts at the full remaining stock, with the cursor placed at its end.
        quantityInput.setText(String.valueOf(remain));
        quantityInput.setSelection(quantityInput.getText().length());
        String tip = buyTip != null && !buyTip.isEmpty() ? buyTip + "\n" : "";
        new AlertDialog.Builder(this)
                .setTitle("购买 " + name)
                .setMessage("单价 " + unitPrice + " 银两，剩 " + remain + " 件。\n" + tip + "请输入购买数量")
                .setView(quantityInput)
                .setPositiveButton("购买",
                        (dialog, which) -> confirmBuy(quantityInput, remain, listingId, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmBuy(EditText quantityInput, int remain, int listingId, DialogInterface dialog, int which) {
        int quantity = 0;
        try {
            quantity = Integer.parseInt(quantityInput.getText().toString().trim());
        } catch (Exception ignored) {
            // Unparseable input is treated as an invalid quantity
        }
        // The accepted range is 1 to the remain captured when the dialog opened. For example, with
        // remain 5, input 5 sends a request, while 6 or 0 shows the toast.
        if (quantity > 0 && quantity <= remain) {
            JsonObject body = new JsonObject();
            body.addProperty("listing_id", listingId);
            body.addProperty("quantity", quantity);
            // The request body carries only the listing id and quantity; the reply goes to
            // BuyCallback with this activity.
            api.shopBuy(token, body).enqueue(new BuyCallback(this));
            return;
        }
        ToastUtil.showToast(this, "数量无效");
    }

    private void loadMarket() {
        loadMarketPage(false);
    }

    /**
     * preserveFocus true marks a refresh: the status line keeps its text, and the caller has
     * already stored the focus to restore.
     */
    private void loadMarketPage(boolean preserveFocus) {
        if (!preserveFocus) {
            statusText.setText("正在打开玩家商贸街...");
        }
        api.shopHall(token, searchKeyword, marketPage, PAGE_LIMIT).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply can arrive while the activity is closing, and its views are then left
                // alone.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject data = response.isSuccessful() && response.body() != null
                        ? JsonUtils.getDataObject(response.body())
                        : null;
                if (data == null) {
                    ToastUtil.showToast(ShopMarketActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                    // A failed later page rolls marketPage back to the last page that loaded and
                    // redraws the shops already held. On page 1, or with nothing held, only the
                    // pending focus is dropped and the screen is left as it is.
                    if (marketPage > 1 && marketShops.size() > 0) {
                        marketPage--;
                        renderMarketList();
                        return;
                    }
                    marketFocusPosition = -1;
                    return;
                }
                JsonArray shops = data.has("shops") && data.get("shops").isJsonArray()
                        ? data.getAsJsonArray("shops")
                        : new JsonArray();
                if (marketPage <= 1) {
                    marketShops = new JsonArray();
                }
                for (JsonElement shopElement : shops) {
                    marketShops.add(shopElement);
                }
                marketQuotaText = JsonUtils.getStringField(data, "buy_quota_short");
                // A missing or non-primitive total falls back to the loaded count, which makes
                // marketHasMore false and ends paging.
                int total = data.has("total") && data.get("total").isJsonPrimitive()
                        ? data.get("total").getAsInt()
                        : marketShops.size();
                // For example, with a total of 450 and 200 per page, pages 1, 2 and 3 bring 200,
                // 400 and 450 shops. The chain then stops because 450 is not below 450.
                marketHasMore = marketShops.size() < total;
                // Keep fetching pages automatically until everything or 500 shops are loaded
                if (marketHasMore && marketShops.size() < 500) {
                    marketPage++;
                    // preserveFocus is passed down the chain, so a refresh keeps the status text
                    // through every page and only the final render uses the stored focus.
                    loadMarketPage(preserveFocus);
                    return;
                }
                renderMarketList();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    // Same rollback on a network error; the error toast appears only when nothing
                    // could be kept.
                    if (marketPage > 1 && marketShops.size() > 0) {
                        marketPage--;
                        renderMarketList();
                        return;
                    }
                    marketFocusPosition = -1;
                    ToastUtil.showToast(ShopMarketActivity.this,
                            "网络错误：" + t.getMessage());
                }
            }
        });
    }

    private void loadRank() {
        loadRankPage(false);
    }

    private void loadRankPage(boolean preserveFocus) {
        if (!preserveFocus) {
            statusText.setText("正在加载店铺排行榜...");
        }
        api.shopRank(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject data = response.isSuccessful() && response.body() != null
                        ? JsonUtils.getDataObject(response.body())
                        : null;
                if (data == null) {
                    rankFocusPosition = -1;
                    ToastUtil.showToast(ShopMarketActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                // The rank board is one unpaged request whose data object is stored whole for
                // renderRankList.
                rankResponse = data;
                renderRankList();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    rankFocusPosition = -1;
                    ToastUtil.showToast(ShopMarketActivity.this,
                            "网络错误：" + t.getMessage());
                }
            }
        });
    }

    void openShop(int shopId) {
        loadShop(shopId, false);
    }

    private void loadShop(int shopId, boolean preserveFocus) {
        if (!preserveFocus) {
            statusText.setText("正在打开店铺...");
        }
        api.shopView(token, shopId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject data = response.isSuccessful() && response.body() != null
                        ? JsonUtils.getDataObject(response.body())
                        : null;
                if (data == null) {
                    // Shop errors clear the rank-side focus because the shop page is drawn in
                    // rankList.
                    rankFocusPosition = -1;
                    ToastUtil.showToast(ShopMarketActivity.this,
                            JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                shopDetail = data;
                // Changes only on success, so after a failed open toggleView still refers to the
                // previous shop.
                currentShopId = shopId;
                shopQuotaText = JsonUtils.getStringField(data, "buy_quota_short");
                renderShopList();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    rankFocusPosition = -1;
                    ToastUtil.showToast(ShopMarketActivity.this,
                            "网络错误：" + t.getMessage());
                }
            }
        });
    }

    private void goBack() {
        // rankList is visible for both the board and a shop page, so back from either goes
        // straight to the market list.
        if (rankList.getVisibility() == View.VISIBLE) {
            showMarketView();
            // Focus moves only after the market list has been made visible.
            scrollToMarketSelection();
        } else {
            finish();
        }
    }

    // Reloads the visible list while keeping the focused item
    private void toggleView() {
        // If a shop page is showing (rankBoardShown is false) and a shop is known, that shop is
        // reloaded. Otherwise the rank board is reloaded.
        if (rankList.getVisibility() == View.VISIBLE) {
            // Only the list on screen has its focused row captured. The other focus field is
            // cleared so a later render of the hidden list does not jump to an old row.
            marketFocusPosition = -1;
            rankFocusPosition = findFocusedPosition(rankList);
            if (!rankBoardShown && currentShopId > 0) {
                loadShop(currentShopId, true);
            } else {
                loadRankPage(true);
            }
            return;
        }
        rankFocusPosition = -1;
        marketFocusPosition = findFocusedPosition(marketList);
        // The market refresh drops the loaded pages and starts again at page 1, so every
        // auto-fetched page is requested again.
        marketPage = 1;
        marketShops = new JsonArray();
        loadMarketPage(true);
    }

    private void renderMarketList() {
        // The copy of the old titles lets the render skip notifying the adapter when a reload
        // yields the same rows, leaving scroll and focus untouched.
        List<String> oldTitles = new ArrayList<>(marketTitles);
        marketTitles.clear();
        marketClicks.clear();
        if (marketQuotaText != null && !marketQuotaText.isEmpty()) {
            // When present, the quota header takes row 0 and shifts every shop row down by one.
            marketTitles.add(marketQuotaText + "，每日0点重置");
            marketClicks.add(null);
        }
        int shopCount = 0;
        for (JsonElement element : marketShops) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject shop = element.getAsJsonObject();
            // Only JSON objects count, so shopCount can be below marketShops.size().
            shopCount++;
            String title = JsonUtils.getStringField(shop, "text");
            int shopId = JsonUtils.getInt(shop, "shop_id");
            marketTitles.add(title);
            marketClicks.add(() -> openShopFromMarket(shopId));
        }
        String status;
        if (shopCount > 0) {
            status = "玩家商贸街共有 " + shopCount + " 家店铺。点店名进去看货下单。";
        } else if (searchKeyword.isEmpty()) {
            status = "玩家商贸街还没有人开店，等有人在家园里开了店铺，这里就会有商品。";
        } else {
            status = "没有找到匹配「" + searchKeyword + "」的店铺，可换个店名或店主名试试。";
        }
        setTextIfChanged(statusText, status);
        // The load-more row appears only when the 500-shop cap, not the server total, ended the
        // auto-fetch.
        if (marketHasMore && marketShops.size() >= 500) {
            marketTitles.add("加载更多店铺");
            marketClicks.add(this::loadMoreMarket);
        }
        // The pending focus is consumed even when the titles are unchanged, so it applies to this
        // render only.
        int focus = marketFocusPosition;
        marketFocusPosition = -1;
        if (!marketTitles.equals(oldTitles)) {
            marketAdapter.notifyDataSetChanged();
            scrollToPosition(marketList, marketTitles.size(), focus);
        }
        showMarketView();
    }

    private void renderRankList() {
        List<String> oldTitles = new ArrayList<>(rankTitles);
        rankTitles.clear();
        rankClicks.clear();
        setTextIfChanged(titleText, "店铺排行榜");
        // A missing or non-array items field is treated as an empty board.
        JsonArray shops = jsonArray(rankResponse, "items");
        int shopCount = shops == null ? 0 : shops.size();
        String status;
        if (shopCount > 0) {
            // The status line is blank while the board has shops. Otherwise it shows the server's
            // empty_text, or the built-in message when that text is empty.
            status = "";
        } else {
            status = JsonUtils.getStringField(rankResponse, "empty_text").isEmpty()
                    ? "还没有人开店，第一名现在还是空的。"
                    : JsonUtils.getStringField(rankResponse, "empty_text");
        }
        setTextIfChanged(statusText, status);
        if (shops != null) {
            for (JsonElement shopElement : shops) {
                if (!shopElement.isJsonObject()) {
                    continue;
                }
                JsonObject shop = shopElement.getAsJsonObject();
                String title = JsonUtils.getStringField(shop, "text");
                int shopId = JsonUtils.getInt(shop, "shop_id");
                rankTitles.add(title);
                rankClicks.add(() -> openShopFromRank(shopId));
            }
        }
        // The last row always returns to the market, so the board has at least one row even when
        // empty.
        rankTitles.add("返回玩家商贸街大厅");
        rankClicks.add(this::goBack);
        int focus = rankFocusPosition;
        rankFocusPosition = -1;
        if (!rankTitles.equals(oldTitles)) {
            rankAdapter.notifyDataSetChanged();
            scrollToPosition(rankList, rankTitles.size(), focus);
        }
        showRankView();
        rankBoardShown = true;
    }

    private void renderShopList() {
        List<String> oldTitles = new ArrayList<>(rankTitles);
        rankTitles.clear();
        rankClicks.clear();
        JsonObject shopInfo = jsonObject(shopDetail, "shop");
        // Without a shop object, the market list is redrawn instead and the pending rank focus is
        // dropped.
        if (shopInfo == null) {
            rankFocusPosition = -1;
            renderMarketList();
            return;
        }
        String shopName = JsonUtils.getStringField(shopInfo, "name");
        String owner = JsonUtils.getStringField(shopInfo, "owner");
        setTextIfChanged(titleText, shopName);
        JsonArray items = jsonArray(shopDetail, "items");
        if (shopQuotaText != null && !shopQuotaText.isEmpty()) {
            rankTitles.add(shopQuotaText + "，每日0点重置");
            rankClicks.add(null);
        }
        int itemCount = 0;
        if (items != null) {
            for (JsonElement element : items) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject item = element.getAsJsonObject();
                itemCount++;
                // Joins name, unit price, stock and base price with full-width spaces, and adds a
                // tag when origin is resale.
                String title = JsonUtils.getStringField(item, "name")
                        + "　单价 " + JsonUtils.getStringField(item, "unit_price_text")
                        + " 银两　剩 " + JsonUtils.getInt(item, "remain")
                        + " 件　基础价 " + JsonUtils.getStringField(item, "base_price_text")
                        + ("resale".equals(JsonUtils.getStringField(item, "origin")) ? "　（转手商品）" : "");
                rankTitles.add(title);
                // Captures this item's JsonObject, so the dialog uses the stock as of this load.
                rankClicks.add(() -> showBuyDialogFor(item));
            }
        }
        String status = shopName + "　店主 " + owner + "　"
                + JsonUtils.getStringField(shopInfo, "crowd_name") + "\n"
                + (itemCount > 0
                ? "在售 " + itemCount + " 种商品，点商品输入数量购买。"
                : JsonUtils.getStringField(shopDetail, "empty_text"));
        setTextIfChanged(statusText, status);
        rankTitles.add("返回玩家商贸街");
        rankClicks.add(this::goBack);
        int focus = rankFocusPosition;
        rankFocusPosition = -1;
        if (!rankTitles.equals(oldTitles)) {
            rankAdapter.notifyDataSetChanged();
            scrollToPosition(rankList, rankTitles.size(), focus);
        }
        showRankView();
        rankBoardShown = false;
    }

    /**
     * Returns the child object, or null when the parent is null or the key is missing or not an
     * object.
     */
    private static JsonObject jsonObject(JsonObject target, String key) {
        return target != null && target.has(key) && target.get(key).isJsonObject()
                ? target.getAsJsonObject(key)
                : null;
    }

    /**
     * Works like jsonObject but for arrays; callers treat null as empty.
     */
    private static JsonArray jsonArray(JsonObject target, String key) {
        return target != null && target.has(key) && target.get(key).isJsonArray()
                ? target.getAsJsonArray(key)
                : null;
    }

    /**
     * Scans only attached child views, so a row scrolled off screen is never found. The first
     * child with key or accessibility focus and a valid adapter position wins; otherwise it
     * returns -1.
     */
    private int findFocusedPosition(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null && (child.isAccessibilityFocused() || child.isFocused())) {
                int position = recyclerView.getChildAdapterPosition(child);
                if (position != -1) {
                    return position;
                }
            }
        }
        return -1;
    }

    private void scrollToMarketSelection() {
        // The stored position is checked against the current row count, since a reload may have
        // shortened the list.
        if (searchSelectedPosition >= 0 && searchSelectedPosition < marketTitles.size()) {
            AccessibilityFocusHelper.focusRecyclerItem(marketList, searchSelectedPosition);
        }
    }

    private void scrollToPosition(RecyclerView recyclerView, int itemCount, int focusPosition) {
        if (focusPosition < 0 || itemCount <= 0) {
            return;
        }
        // A position past the end is clamped to the last row: for example, focus 7 with 5 rows
        // focuses row 4.
        AccessibilityFocusHelper.focusRecyclerItem(recyclerView,
                focusPosition < itemCount ? focusPosition : itemCount - 1);
    }

    private void showMarketView() {
        rankList.setVisibility(View.GONE);
        marketList.setVisibility(View.VISIBLE);
        setTextIfChanged(titleText, "玩家商贸街");
        // The rank button is visible only on the market view, and showRankView hides it again.
        rankButton.setVisibility(View.VISIBLE);
        rankBoardShown = false;
    }

    private void showRankView() {
        marketList.setVisibility(View.GONE);
        rankList.setVisibility(View.VISIBLE);
        rankButton.setVisibility(View.GONE);
    }

    private static void setTextIfChanged(TextView textView, String text) {
        CharSequence current = textView.getText();
        // setText is skipped when the text is equal to what is shown, so a refresh with the same
        // status leaves the view untouched.
        if (current == null || !current.toString().equals(text)) {
            textView.setText(text);
        }
    }

    /**
     * Not cancelable, so it closes only through its button, which runs the callback when one is
     * given; a null message shows as empty.
     */
    void showDialog(String title, String message, Runnable callback) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("知道了", (dialog, which) -> {
                    if (callback != null) {
                        callback.run();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
