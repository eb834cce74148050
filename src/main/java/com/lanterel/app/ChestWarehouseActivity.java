/*
 * Shows the user's unopened treasure chests as a single text list and lets them open one chest or
 * a batch of chests through the API service. Each load fetches the chest list and stores the full
 * list in chests. It then filters that list by the selected coin type and rebuilds three parallel
 * lists (display text, row type, row data) that share indexes. Row clicks are dispatched by row
 * type to a coin filter toggle, a batch dialog, a single-open dialog or the records screen. A
 * shared requesting flag blocks new opens and row clicks while an open request is in flight, and
 * every successful open reloads the list.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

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
 * 宝物仓库（宝箱盲盒）页面：查看未开启的宝箱盲盒，可单个或批量开启。
 */
public class ChestWarehouseActivity extends AppCompatActivity {

    private static final String[] COIN_TYPES = {"gold", "silver"};

    private TextView statusView;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private final List<String> displayItems = new ArrayList<>();
    /**
     * Row type for each displayed line, at the same index as displayItems: 0 is plain text, 1 the
     * batch row, 2 a chest, 3 a coin group header and 4 the records link; onRowClicked dispatches
     * on these values.
     */
    private final List<Integer> itemTypes = new ArrayList<>();
    /**
     * Payload for each displayed line, at the same index: the chest object for type 2, an object
     * with a coin field for type 3, and null for every other row.
     */
    private final List<JsonObject> itemData = new ArrayList<>();
    private ApiService apiService;
    /**
     * Authorization header built in onCreate; an empty value means not logged in, which stops
     * loading and closes the page.
     */
    private String token;
    /** 当前筛选下可开启的盲盒数。 */
    private int unopenedCount = 0;
    /** 完整未开箱列表。 */
    private final List<JsonObject> chests = new ArrayList<>();
    /** 当前选中的盲盒种类：null 表示全部，"gold" / "silver" 单独显示。 */
    private String selectedCoin = null;
    /** 防重复请求：开启/批量开启共用标记，请求中忽略列表点击。 */
    private boolean requesting = false;

    /**
     * Any coin_type other than exactly gold, including a missing one, counts as silver, so every
     * chest falls into one of the two groups and the gold and silver counts always add up to the
     * total.
     */
    private static String coinTypeOf(JsonObject c) {
        String t = JsonUtils.getStringField(c, "coin_type");
        return "gold".equals(t) ? "gold" : "silver";
    }

    private void onOpenConfirmed(int chestId, DialogInterface dialogInterface, int which) {
        openChest(chestId);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onItemClick(int position, String item) {
        onRowClicked(position);
    }

    /**
     * Parses the typed count and falls back to the current openable count when the text is not a
     * number, then clamps the result into 1..unopenedCount. For example, with 5 openable, empty or
     * non-numeric text gives 5, 0 gives 1 and 99 gives 5. The batch is limited to the selected
     * coin type, or to any type when none is selected.
     */
    private void onBatchCountConfirmed(EditText countInput,
                                       DialogInterface dialogInterface,
                                       int which) {
        int count = unopenedCount;
        try {
            count = Integer.parseInt(countInput.getText().toString().trim());
        } catch (Exception ignore) {
        }
        if (count < 1) count = 1;
        if (count > unopenedCount) count = unopenedCount;
        openChestsBatch(count, selectedCoin); // 按输入数量调批量接口
    }

    /**
     * Builds the one-line text for a chest row, with fallbacks for a missing name, source and coin
     * name; range_low and range_high default to amount, and the random range is only described
     * when float_percent is positive.
     */
    private String describeChest(JsonObject chest) {
        String name = JsonUtils.getStringField(chest, "name");
        if (name.isEmpty()) name = "宝箱盲盒";
        String source = JsonUtils.getStringField(chest, "source_text");
        if (source.isEmpty()) source = "官方赠送";
        String coinName = JsonUtils.getStringField(chest, "coin_name");
        if (coinName.isEmpty()) coinName = "银两";
        long amount = JsonUtils.getLongOrDefault(chest, "amount", 0L);
        int floatPercent = JsonUtils.getInt(chest, "float_percent");
        long rangeLow = JsonUtils.getLongOrDefault(chest, "range_low", amount);
        long rangeHigh = JsonUtils.getLongOrDefault(chest, "range_high", amount);
        String statusText = floatPercent > 0
                ? "未开启，开箱 " + coinName + " " + JsonUtils.toChineseNumber(rangeLow)
                + " 到 " + JsonUtils.toChineseNumber(rangeHigh) + " 之间随机（浮动上下百分之" + floatPercent + "）"
                : "未开启，不浮动";
        return name + "，" + source + "，" + coinName + " "
                + JsonUtils.toChineseNumber(amount) + "，" + statusText;
    }

    /**
     * Fetches the chest list and hands its unopened array to applyChests; it runs on every resume
     * and after each successful open, and does nothing without a token.
     */
    private void loadChests() {
        if (token.isEmpty()) return;
        showStatus("加载中...");

        apiService.chestList(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks can arrive after the page has closed, so UI updates are skipped in
                // that case.
                if (isFinishing() || isDestroyed()) return;
                JsonObject json = response.body();
                if (json == null || !JsonUtils.isSuccess(json)) {
                    showStatus("读取宝物仓库失败");
                    ToastUtil.showToast(ChestWarehouseActivity.this,
                            "读取宝物仓库失败：" + JsonUtils.parseErrorMessage(json));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(json);
                List<JsonObject> unopened = extractArray(data, "unopened");
                // Provisional value only; applyChests immediately replaces it with the size of the
                // filtered list.
                unopenedCount = unopened.size();
                applyChests(data, unopened);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showStatus("网络错误，请返回重进重试");
                ToastUtil.showToast(ChestWarehouseActivity.this,
                        "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Opens one chest by id; the requesting flag makes any second tap or batch request a no-op
     * until this call's callback clears it.
     */
    private void openChest(int chestId) {
        if (requesting) return;
        requesting = true;
        JsonObject req = new JsonObject();
        req.addProperty("chest_id", chestId);
        apiService.chestOpen(token, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                requesting = false;
                JsonObject json = response.body();
                if (json != null && JsonUtils.isSuccess(json)) {
                    ToastUtil.showToast(ChestWarehouseActivity.this,
                            JsonUtils.getFirstString(json, "message"));
                    SoundManager.getInstance(ChestWarehouseActivity.this).playById(EventCodes.CHEST_OPENED);
                    // Reloading rebuilds the list, so the opened chest disappears and the group
                    // counts update.
                    loadChests();
                } else {
                    ToastUtil.showToast(ChestWarehouseActivity.this,
                            "开启失败：" + JsonUtils.parseErrorMessage(json));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requesting = false;
                ToastUtil.showToast(ChestWarehouseActivity.this,
                        "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * 批量开启：传 count；选中了种类时再附带 coin_type，否则不限种类。
     */
    private void openChestsBatch(int count, String coinType) {
        // Shares the requesting flag with openChest, so only one open request of either kind is
        // sent at a time.
        if (requesting) return;
        requesting = true;
        JsonObject req = new JsonObject();
        req.addProperty("count", count);
        if (coinType != null) req.addProperty("coin_type", coinType);
        apiService.chestOpenBatch(token, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                requesting = false;
                JsonObject json = response.body();
                if (json != null && JsonUtils.isSuccess(json)) {
                    // Batch results go to a dialog that stays until it is dismissed, unlike the
                    // toast used after a single open.
                    showDialog("批量开启宝箱盲盒",
                            JsonUtils.getFirstString(json, "message"));
                    SoundManager.getInstance(ChestWarehouseActivity.this).playById(EventCodes.CHEST_OPENED);
                    loadChests();
                } else {
                    ToastUtil.showToast(ChestWarehouseActivity.this,
                            "开启失败：" + JsonUtils.parseErrorMessage(json));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requesting = false;
                ToastUtil.showToast(ChestWarehouseActivity.this,
                        "网络错误：" + t.getMessage());
            }
        });
    }

    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("好的", null)
                .show();
    }

    private void showStatus(String text) {
        // Both status helpers return quietly when the status view was not found, so they are
        // harmless to call at any point.
        if (statusView == null) return;
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(text);
    }

    private void hideStatus() {
        if (statusView == null) return;
        statusView.setVisibility(View.GONE);
    }

    /**
     * 把 data 中指定字段的数组里的对象取出，转成 List<JsonObject>。
     */
    private List<JsonObject> extractArray(JsonObject data, String key) {
        List<JsonObject> result = new ArrayList<>();
        // A null data object, a missing key or a non-array value yields an empty list; elements
        // inside the array that are not objects are skipped.
        if (data == null || !data.has(key) || !data.get(key).isJsonArray()) {
            return result;
        }
        JsonArray arr = data.getAsJsonArray(key);
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).isJsonObject()) {
                result.add(arr.get(i).getAsJsonObject());
            }
        }
        return result;
    }

    /**
     * 保存完整的未开启列表，再按当前种类过滤后刷新显示（data 参数未使用）。
     */
    private void applyChests(JsonObject data, List<JsonObject> filtered) {
        // chests keeps the full unfiltered list, so switching the coin filter can refilter locally
        // without another request.
        chests.clear();
        chests.addAll(filtered);
        // 过滤后可开数量
        List<JsonObject> shown = filterChests();
        // From here on unopenedCount matches the filtered list, which is the count the batch
        // dialog offers and clamps to.
        unopenedCount = shown.size();
        rebuildList(shown);
    }

    /**
     * 显示宝物仓库（宝箱）。
     *
     * <p>列表依次为：概览行、两个分组头（金币宝箱 / 银两宝箱，点击切换筛选），
     * 然后是「批量开启」行和逐个宝箱行；没有可开的宝箱时显示提示行。</p>
     */
    private void rebuildList(List<JsonObject> shown) {
        // New rows are built into a local list and copied into displayItems only at the end;
        // itemTypes and itemData are rebuilt step by step alongside them so all three stay
        // index-aligned.
        List<String> items = new ArrayList<>();
        itemTypes.clear();
        itemData.clear();

        int total = chests.size();

        // With no chests at all, only this message and the records row are shown, with no group
        // headers and no batch row.
        if (total == 0) {
            items.add("没有盲盒");
            itemTypes.add(0);
            itemData.add(null);
        } else {
            // 统计各类数量
            int goldCount = 0;
            // Group counts come from the full list, not the filtered one, so both headers show
            // their totals whichever filter is active.
            for (JsonObject c : chests) {
                if ("gold".equals(coinTypeOf(c))) {
                    goldCount++;
                }
            }

            // —— 概览 ——
            String brief = "现有 " + total + " 个盲盒，还有 " + total + " 个未开启";
            if (selectedCoin != null) {
                brief += "，当前显示：" + coinLabel(selectedCoin) + "宝箱";
            }
            items.add(brief);
            itemTypes.add(0);
            itemData.add(null);

            // 金币 / 银两两个分组头，点击后按该种类切换筛选。
            String currentCoin = selectedCoin;
            String goldMarker = "gold".equals(currentCoin) ? "【已选择】" : "";
            items.add("    " + goldMarker + "金币宝箱（" + goldCount + " 个可开）  [点击查看]");
            JsonObject goldHeader = new JsonObject();
            goldHeader.addProperty("coin", "gold");
            itemTypes.add(3);
            itemData.add(goldHeader);

            String silverMarker = "silver".equals(currentCoin) ? "【已选择】" : "";
            // Example: 7 chests of which 3 are gold gives 4 silver.
            int silverCount = total - goldCount;
            items.add("    " + silverMarker + "银两宝箱（" + silverCount + " 个可开）  [点击查看]");
            JsonObject silverHeader = new JsonObject();
            silverHeader.addProperty("coin", "silver");
            itemTypes.add(3);
            itemData.add(silverHeader);

            // shown can only be empty here when a coin filter is active and that group has no
            // chests, because with no filter shown equals the non-empty full list; the hint text
            // then depends on the selected group.
            if (shown.isEmpty()) {
                String empty = "gold".equals(currentCoin)
                        ? "没有可开的金币宝箱，可到「购买宝箱盲盒」买金币宝箱（1 元 1 个，固定开出 100 金币）"
                        : "没有可开的银两宝箱，可到「购买宝箱盲盒」买银两宝箱，或等官方/好友赠送";
                items.add(empty);
                itemTypes.add(0);
                itemData.add(null);
            } else {
                // 批量开启：可指定个数（1~现有数量），按收到顺序依次开
                String batchLabel;
                if (currentCoin != null) {
                    batchLabel = "批量开启" + coinLabel(currentCoin) + "宝箱（输入数量，一次开多个，共 "
                            + shown.size() + " 个可开）";
                } else {
                    batchLabel = "批量开启全部盲盒（输入数量，一次开多个，金币 "
                            + goldCount + " 个 / 银两 " + silverCount + " 个，共 "
                            + shown.size() + " 个可开）";
                }
                items.add("    " + batchLabel + "  [点击]");
                itemTypes.add(1);
                itemData.add(null);

                // Numbering starts at 1 and follows the order of the filtered list, which keeps
                // the order the server returned.
                int index = 0;
                for (JsonObject c : shown) {
                    index++;
                    items.add("    " + index + "、" + describeChest(c) + "  [点击开启]");
                    itemTypes.add(2);
                    itemData.add(c);
                }
            }
        }

        // The records row is appended in every case, so the list always has at least one clickable
        // row.
        items.add("    盲盒记录（已开启的宝箱盲盒）  [点击查看]");
        itemTypes.add(4);
        itemData.add(null);

        hideStatus();
        displayItems.clear();
        displayItems.addAll(items);
        // adapter is null when onCreate ended early because the user was not logged in.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 按当前选中的盲盒种类（selectedCoin）过滤。
     * 未选种类 → 全部；选中 gold/silver → 只该种类。
     */
    private List<JsonObject> filterChests() {
        // Keeps the server's order; with no selection the result is a copy of all chests.
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject c : chests) {
            if (selectedCoin == null) {
                result.add(c);
                continue;
            }
            if (!selectedCoin.equals(coinTypeOf(c))) continue;
            result.add(c);
        }
        return result;
    }

    /** 选中某种盲盒（再次选中同种取消选择）→ 刷新列表 + 提示。 */
    private void selectCoinType(String coinType) {
        // Unknown values are ignored, so a header payload without a valid coin cannot set the
        // filter.
        if (!"gold".equals(coinType) && !"silver".equals(coinType)) return;
        // Selecting the active group again clears the filter: gold then gold shows all chests,
        // while gold then silver switches straight to silver.
        selectedCoin = coinType.equals(selectedCoin) ? null : coinType;
        List<JsonObject> shown = filterChests();
        unopenedCount = shown.size();
        rebuildList(shown);
        ToastUtil.showToast(this, selectedCoin == null
                ? "显示全部盲盒"
                : "显示" + coinLabel(selectedCoin) + "宝箱，" + unopenedCount + " 个可开");
    }

    /** 种类对应的中文（用于提示/弹窗）。 */
    private static String coinLabel(String coin) {
        return "gold".equals(coin) ? "金币" : "银两";
    }

    /**
     * 批量开启：弹数量输入框（默认=当前可开数、可改 1~可开数），点「开启」才请求。
     * 选中某分组时只开该种类。
     */
    private void showBatchOpenDialog() {
        // Stops when the filtered list is empty, which also keeps the later clamp to
        // 1..unopenedCount meaningful.
        if (unopenedCount <= 0) {
            ToastUtil.showToast(this, "当前列表里没有可开启的宝箱盲盒");
            return;
        }
        // 数量输入框：默认填满可开数，允许改小/改大（最终被夹到可开数内）
        final EditText countInput = new EditText(this);
        countInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        countInput.setText(String.valueOf(unopenedCount));
        countInput.setHint("1 ~ " + unopenedCount);
        countInput.setMinEms(4);
        countInput.setTextSize(16);
        countInput.setTextColor(0xFFFFFFFF);          // 白字
        countInput.setBackgroundColor(0xFF15111F);   // 深色底
        // 光标放在文字末尾
        moveCursorToEnd(countInput);
        // 任何拿到焦点/点击都把光标推到尾
        countInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) moveCursorToEnd(countInput);
        });
        countInput.setOnClickListener(v -> moveCursorToEnd(countInput));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(40, 8, 40, 0);
        container.addView(countInput);

        String typeLabel = (selectedCoin == null) ? "" : "（" + coinLabel(selectedCoin) + "宝箱）";
        String msg = "当前共有 " + unopenedCount + " 个未开启的宝箱盲盒" + typeLabel + "。\n"
                + "请输入要开启的数量（1 ~ " + unopenedCount + "），默认全部开启；\n"
                + "按最早收到的顺序依次开启。";

        // 先建 dialog，「开启」键里读取 countInput 的值再发请求
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("批量开启宝箱盲盒")
                .setMessage(msg)
                .setView(container)
                .setPositiveButton("开启", (d, w) -> onBatchCountConfirmed(countInput, d, w))
                .setNegativeButton("取消", null)
                .create();
        // Once the dialog is shown, focus and accessibility focus move to the cancel button rather
        // than the count field; any error while doing so is ignored.
        dialog.setOnShowListener(d -> {
            // 显示后把焦点和无障碍焦点移到 BUTTON_NEGATIVE 按钮
            try {
                dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).requestFocus();
                dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE)
                        .sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            } catch (Throwable ignore) { }
        });
        dialog.show();
    }

    /**
     * 把 EditText 光标移到文字末尾，并在下一次消息循环中再设一次。
     */
    private static void moveCursorToEnd(EditText edit) {
        try {
            edit.setSelection(edit.getText().length());
        } catch (Throwable ignore) {
        }
        // The posted call sets the cursor again after work already queued on the view, such as
        // focus or layout handling that may have moved it.
        edit.post(() -> {
            try {
                edit.setSelection(edit.getText().length());
            } catch (Throwable ignore) {
            }
        });
    }

    private void onRowClicked(int position) {
        // Clicks are ignored while an open request is running and for positions outside the
        // current row lists.
        if (requesting || position < 0 || position >= itemTypes.size()) return;
        int type = itemTypes.get(position);
        if (type == 3 && itemData.get(position) != null) {
            selectCoinType(JsonUtils.getStringField(itemData.get(position), "coin"));
            return;
        }
        if (type == 4) {
            startActivity(new Intent(this, ChestRecordsActivity.class));
            return;
        }
        if (type == 1) {          // 批量开启行
            showBatchOpenDialog();
            return;
        }
        // Only chest rows that carry data reach the open dialog; plain text rows of type 0 fall
        // through here and do nothing.
        if (type != 2 || itemData.get(position) == null) return;
        final JsonObject chest = itemData.get(position);
        showOpenDialog(chest);
    }

    private void showOpenDialog(JsonObject chest) {
        // The id read here is captured by the confirm button, so the dialog opens exactly the
        // chest it describes.
        final int id = JsonUtils.getInt(chest, "id");
        String name = JsonUtils.getStringField(chest, "name");
        if (name.isEmpty()) name = "宝箱盲盒";
        String coinName = JsonUtils.getStringField(chest, "coin_name");
        if (coinName.isEmpty()) coinName = "银两";
        long amount = JsonUtils.getLongOrDefault(chest, "amount", 0L);
        int floatPercent = JsonUtils.getInt(chest, "float_percent");
        long rangeLow = JsonUtils.getLongOrDefault(chest, "range_low", amount);
        long rangeHigh = JsonUtils.getLongOrDefault(chest, "range_high", amount);

        StringBuilder msg = new StringBuilder();
        msg.append("开启「").append(name).append("」？\n");
        msg.append("面额 ").append(coinName).append(" ").append(JsonUtils.toChineseNumber(amount));
        if (floatPercent > 0) {
            msg.append("，开箱金额在 ").append(JsonUtils.toChineseNumber(rangeLow)).append(" 到 ")
                    .append(JsonUtils.toChineseNumber(rangeHigh)).append(" 之间随机（上下浮动百分之")
                    .append(floatPercent).append("）");
        }
        msg.append("，直接入账到你的账户。\n（开启后的宝箱盲盒不能再赠送给别人）");

        new AlertDialog.Builder(this)
                .setTitle("开启宝箱盲盒")
                .setMessage(msg.toString())
                .setPositiveButton("开启", (d, w) -> onOpenConfirmed(id, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_small_a1);

        // 头部
        statusView = findViewById(R.id.smallA1StatusText);
        hideStatus();
        TextView title = findViewById(R.id.smallA1Title);
        title.setText("宝物仓库（宝箱盲盒）");

        // 列表
        recyclerView = findViewById(R.id.smallA1List);

        // 获取登录参数
        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        // 未登录直接返回
        if (token.isEmpty()) {
            // Without a token the page closes before the adapter is created, and onResume relies
            // on that to skip loading.
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        adapter = ItemAdapter.attachWithListener(recyclerView, displayItems,
                (pos, txt) -> onItemClick(pos, txt));

        // 返回键
        findViewById(R.id.smallA1BackButton).setOnClickListener(this::onBackClicked);

        // 购买入口：跳转 PayActivity（mode = chest）
        Button buyButton = findViewById(R.id.smallA1RefreshButton);
        // The layout's refresh button is reused as the entry to PayActivity in chest mode.
        buyButton.setVisibility(View.VISIBLE);
        buyButton.setText("购买宝箱盲盒");
        buyButton.setContentDescription(
                "购买宝箱盲盒入口，点击查看每月上限、本月已购数量和剩余可购买数量");
        buyButton.setOnClickListener(v -> {
            Intent intent = new Intent(ChestWarehouseActivity.this, PayActivity.class);
            intent.putExtra("mode", "chest");
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到页面时刷新列表
        if (!token.isEmpty() && adapter != null) {
            // The first load happens here rather than in onCreate, so returning from the purchase
            // page or the records page also reloads the list.
            loadChests();
        }
    }
}
