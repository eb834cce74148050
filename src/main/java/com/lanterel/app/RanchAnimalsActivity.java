/*
 * Shows the player's ranch slots as a list and sends slot, animal and batch requests through
 * ApiService. loadRanchState drives the whole screen: from one server reply it rebuilds the
 * per-slot lists, the cost and flag fields, the buy button and the row texts. Every action
 * callback, including the separate callback classes through reloadState, calls it again after the
 * server answers. Between loads, a main-thread ticker counts production seconds down and redraws
 * rows from the same lists, and the menus read whatever the last successful load stored.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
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

/** 我的动物：栏位管理 + 对动物操作 + 批量操作。 */
public class RanchAnimalsActivity extends AppCompatActivity {

    /**
     * Auth header sent with every request; an empty value means not logged in and closes the
     * screen in onCreate.
     */
    private String userToken;
    private ApiService apiService;

    private ListView listView;
    private TextView emptyView;
    private TextView loadingView;
    private Button buyButton;
    /**
     * Row last tapped, or -1 before any tap; onResume passes it to the accessibility focus helper
     * so focus returns to that row.
     */
    private int selectedIndex = -1;

    /**
     * slotsOwned sets how many rows exist; once it reaches slotsMax the buy button is disabled.
     */
    private int slotsOwned = 0;
    private int slotsMax = 0;
    private int nextSlotLevel = 1;
    private int nextSlotPrice = 0;
    private int batchFeedCost = 0;
    private int batchCleanCost = 0;
    private int batchHarvestCost = 0;
    private int ranchLevel = 1;
    private int xp = 0;
    private int xpNext = 0;

    /**
     * When false, both luxury upgrade dialogs stop with a toast.
     */
    private boolean authorized = false;
    /**
     * Luxury price and multipliers from the last load; a multiplier of 0 makes the upgrade dialog
     * fall back to generic wording.
     */
    private int nextLuxuryCost = 0;
    private int luxuryGrowthMult = 0;
    private int luxuryYieldMult = 0;

    /**
     * Backing list of the ArrayAdapter, which keeps this same list object, so it is cleared and
     * refilled in place rather than replaced.
     */
    private final List<String> rowTexts = new ArrayList<>();
    /**
     * Parallel lists indexed by 0-based row: slotAnimals holds the animal or null for an empty
     * slot, slotLuxury the luxury flag, and slotNumbers the 1-based slot number sent to the
     * server; loadRanchState fills each with slotsOwned entries.
     */
    private final List<JsonObject> slotAnimals = new ArrayList<>();
    private final List<Boolean> slotLuxury = new ArrayList<>();
    private final List<Integer> slotNumbers = new ArrayList<>();
    /**
     * Remaining production seconds keyed by the animal's pa_id, seeded from the server on the
     * first row build after a load, then counted down by tickRunnable without new requests.
     */
    private final Map<Integer, Integer> producedRemain = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    // 每秒递减产出剩余秒数并刷新列表
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each second lowers every positive remaining time by one, stopping at zero. Rows are
            // rebuilt only if some value changed, and not while JsonUtils.isTalkBackActive reports
            // true, though the counts still fall; the runnable reposts itself until onStop removes
            // it.
            boolean changed = false;
            for (Map.Entry<Integer, Integer> entry : producedRemain.entrySet()) {
                if (entry.getValue() > 0) {
                    entry.setValue(entry.getValue() - 1);
                    changed = true;
                }
            }
            if (changed && !JsonUtils.isTalkBackActive(RanchAnimalsActivity.this)) {
                refreshAdapter();
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranch_animals);

        userToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        listView = findViewById(R.id.ranchAnimalsListView);
        emptyView = findViewById(R.id.ranchAnimalsEmptyView);
        loadingView = findViewById(R.id.ranchAnimalsLoadingView);
        loadingView.setVisibility(View.GONE);
        buyButton = findViewById(R.id.buySlotButton);

        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        buyButton.setOnClickListener(this::onBuySlotClicked);
        findViewById(R.id.batchButton).setOnClickListener(this::onBatchButtonClicked);

        // Each row view gets a click listener carrying its position for onSlotClicked; a recycled
        // view is given a new listener with the new position.
        listView.setAdapter(new ArrayAdapter<String>(
                this, R.layout.item_ranch_animal, rowTexts) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
                android.view.View view = super.getView(position, convertView, parent);
                view.setOnClickListener(v -> onSlotClicked(position));
                return view;
            }
        });

        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }
        loadRanchState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here shows changes made on other screens, such as an animal bought in the
        // shop.
        if (selectedIndex >= 0) {
            AccessibilityFocusHelper.focusListItem(listView, selectedIndex);
        }
        if (!userToken.isEmpty()) {
            loadRanchState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing before posting leaves only one pending tick; counting pauses between onStop and
        // onStart, and the reload in onResume reseeds it.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(tickRunnable);
    }

    static void reloadState(RanchAnimalsActivity activity) {
        activity.loadRanchState();
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onBuySlotClicked(View view) {
        showBuySlotDialog();
    }

    private void onBatchButtonClicked(View view) {
        showBatchMenu();
    }

    /**
     * The slot number offered is slotsOwned + 1, e.g. 3 owned slots give slot 4; level and price
     * come from the last load.
     */
    private void showBuySlotDialog() {
        new AlertDialog.Builder(this)
                .setTitle("购买牧场栏位")
                .setMessage("购买第 " + (slotsOwned + 1) + " 个牧场栏位？\n"
                        + "等级要求：牧场 " + nextSlotLevel + " 级\n"
                        + "价格：" + nextSlotPrice + " 银两\n"
                        + "（栏位递增计价，与农场土地一致；购买后即可养新动物）")
                .setPositiveButton("购买", (dialog, which) -> doBuySlot())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends only the auth header and an empty JSON body; BuySlotCallback toasts the reply and
     * reloads.
     */
    private void doBuySlot() {
        JsonObject body = new JsonObject();
        apiService.ranchBuySlot(userToken, body).enqueue(new BuySlotCallback(this));
    }

    private void onSlotClicked(int position) {
        // Recorded before the range check so focus can return to this row; a position past
        // slotAnimals is ignored, and a null entry means an empty slot.
        selectedIndex = position;
        if (position >= slotAnimals.size()) return;
        JsonObject animal = slotAnimals.get(position);
        if (animal == null) {
            showEmptySlotMenu(position);
            return;
        }
        showAnimalMenu(animal);
    }

    private void showEmptySlotMenu(final int slot) {
        // Slots beyond slotLuxury count as non-luxury. labels and actions are filled in step, so
        // the chosen item index runs the matching action; for a luxury slot the upgrade entry is
        // left out.
        boolean isLux = slot < slotLuxury.size() && Boolean.TRUE.equals(slotLuxury.get(slot));
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        labels.add("放入动物（去动物商店）");
        actions.add(this::openRanchShop);
        if (!isLux) {
            labels.add("升级豪华栏位（花费 " + nextLuxuryCost + " 银两，产出更快/产量更高）");
            actions.add(() -> showUpgradeLuxuryForSlot(slot));
        }
        new AlertDialog.Builder(this)
                .setTitle((isLux ? "豪华栏位（空）" : "空栏位") + "（" + (slot + 1) + "号位）")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 空栏位也能直接升级豪华（对栏位生效，不必先放动物）。 */
    private void showUpgradeLuxuryForSlot(int slot) {
        // Passes no animal id, the slot's 1-based number from slotNumbers and isLuxury false,
        // since this entry only appears for non-luxury slots.
        showUpgradeLuxuryDialog(null, slotNumbers.get(slot), false);
    }

    private void openRanchShop() {
        Intent intent = new Intent(this, RanchShopActivity.class);
        startActivity(intent);
    }

    private void doUpgradeSlot(final Integer animalId, final int slotNum, DialogInterface dialog, int which) {
        JsonObject body = new JsonObject();
        // animal_id is sent only for an upgrade started from an animal's menu; slot is always the
        // 1-based number.
        if (animalId != null) body.addProperty("animal_id", animalId);
        body.addProperty("slot", slotNum);
        apiService.upgradeSlot(userToken, body).enqueue(new UpgradeSlotCallback(this));
    }

    private void showAnimalMenu(JsonObject animal) {
        // Item order is fixed: feed, clean, release, then upgrade only for a non-luxury slot, so
        // any index from 3 up means upgrade. That branch adds 1 to the animal's 0-based "slot" to
        // send the same 1-based number used for empty slots.
        List<String> items = new ArrayList<>();
        items.add("投喂（" + JsonUtils.getInt(animal, "feed_cost") + "两）");
        items.add("打扫（" + JsonUtils.getInt(animal, "clean_cost") + "两）");
        items.add("放养（空出栏位）");
        if (!JsonUtils.getBoolean(animal, "is_luxury")) {
            items.add("升级豪华栏位（花费 " + nextLuxuryCost + " 银两，产出更快/产量更高）");
        }

        new AlertDialog.Builder(this)
                .setTitle(JsonUtils.getStringField(animal, "name"))
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) {
                        performAnimalAction("feed", animal);
                    } else if (which == 1) {
                        performAnimalAction("clean", animal);
                    } else if (which == 2) {  // 放养
                        confirmRelease(animal);
                    } else {
                        // 豪华栏位升级
                        showUpgradeLuxuryDialog(JsonUtils.getInt(animal, "pa_id"), JsonUtils.getInt(animal, "slot") + 1, JsonUtils.getBoolean(animal, "is_luxury"));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Confirms before doRelease sends the animal's pa_id; ReleaseCallback then toasts and reloads
     * so the slot shows empty.
     */
    private void confirmRelease(final JsonObject animal) {
        new AlertDialog.Builder(this)
                .setTitle("放养 " + JsonUtils.getStringField(animal, "name"))
                .setMessage("确定放养这只动物吗？\n"
                        + "放养后它会被释放，空出栏位（不可找回，可购买新动物）。")
                .setPositiveButton("放养", (dialog, which) -> doRelease(animal, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void doRelease(JsonObject animal, DialogInterface dialog, int which) {
        JsonObject body = new JsonObject();
        body.addProperty("animal_id", JsonUtils.getInt(animal, "pa_id"));
        apiService.ranchRelease(userToken, body).enqueue(new ReleaseCallback(this));
    }

    /**
     * Any action other than "feed" uses the clean endpoint. The reply message is toasted whether
     * it reports success or failure, then a reload refreshes hunger and cleanliness.
     */
    private void performAnimalAction(final String action, JsonObject animal) {
        JsonObject body = new JsonObject();
        body.addProperty("animal_id", JsonUtils.getInt(animal, "pa_id"));
        Call<JsonObject> call = action.equals("feed")
                ? apiService.ranchFeed(userToken, body)
                : apiService.ranchClean(userToken, body);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject result = response.body();
                ToastUtil.showToast(RanchAnimalsActivity.this, JsonUtils.parseErrorMessage(result));
                loadRanchState();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchAnimalsActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showBatchMenu() {
        for (JsonObject animal : slotAnimals) {
            if (animal == null) continue;
            JsonUtils.getInt(animal, "hunger");
            JsonUtils.getInt(animal, "clean");
            if (JsonUtils.getBoolean(animal, "producing")) {
                JsonUtils.getInt(animal, "produce_remain");
            }
        }

        // A cost of zero or less is labelled free. The order of items must match the click
        // handler's index checks: 0 clean, 1 feed, 2 harvest, 3 luxury upgrade, and anything else
        // releases all.
        String feedLabel = batchFeedCost <= 0
                ? "批量喂养（免费）" : "批量喂养（每只消耗 " + batchFeedCost + " 银两）";
        String cleanLabel = batchCleanCost <= 0
                ? "批量打扫（免费）" : "批量打扫（每只消耗 " + batchCleanCost + " 银两）";
        String harvestLabel = batchHarvestCost <= 0
                ? "批量收获（免费）" : "批量收获（每只消耗 " + batchHarvestCost + " 银两）";
        String batchUpgradeLuxuryLabel = nextLuxuryCost <= 0
                ? "批量升级豪华栏位（免费）"
                : "批量升级豪华栏位（当前首个 " + nextLuxuryCost + " 银两，逐栏等比上涨）";

        String[] items = {
                cleanLabel,
                feedLabel,
                harvestLabel,
                batchUpgradeLuxuryLabel,
                "一键放养全部（清空所有栏位）"
        };
        new AlertDialog.Builder(this)
                .setTitle("批量操作")
                .setItems(items, (dialog, which) -> {
                    if (which == 0) doBatchAction("clean");
                    else if (which == 1) doBatchAction("feed");
                    else if (which == 2) doBatchAction("harvest");
                    else if (which == 3) showBatchUpgradeLuxuryDialog();
                    else showReleaseAllDialog();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * "feed" and "clean" map to their batch endpoints, and any other value maps to batch harvest;
     * these calls carry only the auth header.
     */
    private void doBatchAction(final String action) {
        Call<JsonObject> call = action.equals("feed")
                ? apiService.ranchBatchFeed(userToken)
                : (action.equals("clean")
                ? apiService.ranchBatchClean(userToken)
                : apiService.ranchBatchHarvest(userToken));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject result = response.body();
                ToastUtil.showToast(RanchAnimalsActivity.this, JsonUtils.parseErrorMessage(result));
                loadRanchState();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchAnimalsActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showReleaseAllDialog() {
        // Counts occupied slots from the last load, and with none sends nothing. The count is
        // copied to a final local for the lambda and becomes BatchReleaseCallback's fallback when
        // the reply omits "released".
        int count = 0;
        for (JsonObject animal : slotAnimals) {
            if (animal != null) count++;
        }
        if (count == 0) {
            ToastUtil.showToast(this, "没有可放养的动物");
            return;
        }
        final int animalCount = count;
        new AlertDialog.Builder(this)
                .setTitle("一键放养全部")
                .setMessage("确定放养全部 " + count + " 只动物吗？\n"
                        + "放养后所有栏位清空（动物不可找回），可购买新动物。")
                .setPositiveButton("放养全部", (dialog, which) -> doReleaseAll(animalCount, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void doReleaseAll(final int fallbackCount, DialogInterface dialog, int which) {
        JsonObject body = new JsonObject();
        apiService.ranchBatchRelease(userToken, body).enqueue(new BatchReleaseCallback(this, fallbackCount));
    }

    private void showUpgradeLuxuryDialog(final Integer animalId, final int slotNum, boolean isLuxury) {
        // Not authorized is checked first, then an already-luxury slot; either ends with a toast
        // and no dialog.
        if (!authorized) {
            ToastUtil.showToast(this, "升级豪华栏位为授权（钻石会员）专属功能，请先购买授权");
            return;
        }
        if (isLuxury) {
            ToastUtil.showToast(this, "该栏位已是豪华栏位");
            return;
        }
        // The growth text is 100 divided by luxuryGrowthMult in integer arithmetic, so 50 gives 2
        // and 30 gives 3. The yield text is luxuryYieldMult over 100, so 150 gives 1.5. A zero
        // multiplier skips the division and shows generic wording.
        String growthInfo = luxuryGrowthMult > 0 ? (100 / luxuryGrowthMult + " 倍速") : "更快";
        String yieldInfo = luxuryYieldMult > 0 ? (luxuryYieldMult / 100.0 + " 倍产量") : "更高产量";
        String msg = "确定花 " + nextLuxuryCost + " 银两把该栏位升级为豪华栏位吗？\n"
                + "产出速度提升至 " + growthInfo + "，产量提升至 " + yieldInfo + "。";

        new AlertDialog.Builder(this)
                .setTitle("升级豪华栏位")
                .setMessage(msg)
                .setPositiveButton("升级", (dialog, which) -> doUpgradeSlot(animalId, slotNum, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void showBatchUpgradeLuxuryDialog() {
        if (!authorized) {
            ToastUtil.showToast(this, "升级豪华栏位为授权（钻石会员）专属功能，请先购买授权");
            return;
        }
        // Counts every false flag, empty slots included. The count only feeds the confirmation
        // text, because the request carries no slot list.
        int count = 0;
        for (boolean lux : slotLuxury) {
            if (!lux) count++;
        }
        if (count == 0) {
            ToastUtil.showToast(this, "没有可升级的栏位（全部已是豪华栏位或无动物）");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("批量升级豪华栏位")
                .setMessage("共 " + count + " 个栏位将升级为豪华栏位（产出更快、产量更高）。\n"
                        + "升级价按已升级栏位数等比上涨；银两不足时服务端自动停止。确定继续吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("升级", (dialog, which) -> confirmBatchUpgradeLuxury(dialog, which))
                .show();
    }

    private void confirmBatchUpgradeLuxury(DialogInterface dialog, int which) {
        doBatchUpgradeLuxury();
    }

    /**
     * Success needs a 2xx status, a body and a success flag. The upgraded count and total cost
     * default to 0 when data is missing, and the state is reloaded after a reply and after a
     * network failure alike.
     */
    private void doBatchUpgradeLuxury() {
        JsonObject body = new JsonObject();
        apiService.batchUpgradeLuxury(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = response.body().has("data") ? response.body().getAsJsonObject("data") : null;
                    int upgraded = data != null ? JsonUtils.getInt(data, "upgraded") : 0;
                    int totalCost = data != null ? JsonUtils.getInt(data, "total_cost") : 0;
                    ToastUtil.showToast(RanchAnimalsActivity.this,
                            "批量升级豪华栏位完成：成功 " + upgraded + " 个，花费 " + totalCost + " 银两");
                } else {
                    ToastUtil.showToast(RanchAnimalsActivity.this,
                            "批量升级豪华栏位失败：" + JsonUtils.getResponseErrorMessage(response));
                }
                loadRanchState();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RanchAnimalsActivity.this, "批量升级豪华栏位网络错误：" + t.getMessage());
                loadRanchState();
            }
        });
    }

    /**
     * Empty rows are numbered from 1, and the upgrade hint is dropped for luxury slots, matching
     * showEmptySlotMenu.
     */
    private String buildEmptySlotDescription(int index) {
        boolean isLux = index < slotLuxury.size() && Boolean.TRUE.equals(slotLuxury.get(index));
        String tag = isLux ? "豪华栏位（空）" : "空栏位";
        return tag + "（" + (index + 1) + "号位）\n"
                + "    点击此处购买动物放入" + (isLux ? "" : " / 升级豪华栏位");
    }

    /**
     * Row text for an occupied slot: luxury prefix, name, 1-based slot, hunger and cleanliness,
     * then progress or a paused note, then the product name if one is given.
     */
    private String buildAnimalDescription(JsonObject animal) {
        String name = JsonUtils.getStringField(animal, "name");
        int hunger = JsonUtils.getInt(animal, "hunger");
        int clean = JsonUtils.getInt(animal, "clean");
        boolean producing = JsonUtils.getBoolean(animal, "producing");
        StringBuilder sb = new StringBuilder();
        sb.append(JsonUtils.getBoolean(animal, "is_luxury") ? "豪华 " : "");
        sb.append(name);
        sb.append("（").append(JsonUtils.getInt(animal, "slot") + 1).append("号位）\n");
        sb.append("    饥饿 ").append(hunger).append(" · 清洁 ").append(clean);
        if (producing) {
            // The ticked value in producedRemain takes precedence over the server's
            // produce_remain. putIfAbsent seeds the map on the first build after a load, so later
            // ticker rebuilds read the counted-down value.
            int ts_remain = producedRemain.getOrDefault(JsonUtils.getInt(animal, "pa_id"), JsonUtils.getInt(animal, "produce_remain"));
            producedRemain.putIfAbsent(JsonUtils.getInt(animal, "pa_id"), JsonUtils.getInt(animal, "produce_remain"));
            int total = JsonUtils.getInt(animal, "produce_minutes");
            // 以产品周期秒数为基准计算进度，倒计时用秒，进度用百分比
            int pct = total > 0 ? (100 - (int) ((double) ts_remain / (total * 60) * 100)) : 0;
            pct = Math.max(0, Math.min(100, pct));
            sb.append("  产出中 ").append(pct).append("%");
            if (ts_remain > 0) {
                sb.append("（剩 ").append(formatDuration(ts_remain)).append("）");
            }
        } else {
            sb.append("  暂停产出（饥饿或清洁为0）");
        }
        String produceName = JsonUtils.getStringField(animal, "produce_name");
        if (!produceName.isEmpty()) {
            sb.append("\n    产出物：").append(produceName);
        }
        return sb.toString();
    }

    /**
     * Hours and minutes are shown from one hour up (3725 gives 1时2分), minutes and seconds under
     * that (125 gives 2分5秒), otherwise seconds only. Zero or less gives the "soon" text, though
     * the only caller passes positive values.
     */
    private static String formatDuration(int seconds) {
        if (seconds <= 0) return "即将";
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) return h + "时" + m + "分";
        if (m > 0) return m + "分" + s + "秒";
        return s + "秒";
    }

    /**
     * Rebuilds every row text from the current lists without a request, leaving the lists
     * themselves unchanged; the ticker uses it so countdowns redraw.
     */
    private void refreshAdapter() {
        rowTexts.clear();
        for (int i = 0; i < slotAnimals.size(); i++) {
            JsonObject animal = slotAnimals.get(i);
            rowTexts.add(animal != null ? buildAnimalDescription(animal) : buildEmptySlotDescription(i));
        }
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * All UI work happens in the response callback, which Retrofit delivers on the main thread on
     * Android.
     */
    private void loadRanchState() {
        Call<JsonObject> call = apiService.ranchState(userToken);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject result = response.body();
                // The lists are cleared before the status check, so a failed reply shows an empty
                // list with the error in emptyView.
                rowTexts.clear();
                slotAnimals.clear();
                if (result == null || !JsonUtils.isSuccess(result)) {
                    emptyView.setText("加载失败：" + JsonUtils.parseErrorMessage(result));
                    emptyView.setVisibility(View.VISIBLE);
                    ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(result);
                // Fields read with getIntOrDefault take the given fallback when absent, e.g.
                // next_slot_level becomes 1.
                slotsOwned = JsonUtils.getInt(data, "slots_owned");
                slotsMax = JsonUtils.getInt(data, "slots_max");
                nextSlotLevel = JsonUtils.getIntOrDefault(data, "next_slot_level", 1);
                nextSlotPrice = JsonUtils.getInt(data, "next_slot_price");
                batchFeedCost = JsonUtils.getInt(data, "batch_feed_cost");
                batchCleanCost = JsonUtils.getInt(data, "batch_clean_cost");
                batchHarvestCost = JsonUtils.getInt(data, "batch_harvest_cost");
                authorized = JsonUtils.getBoolean(data, "is_authorized");
                nextLuxuryCost = JsonUtils.getIntOrDefault(data, "next_luxury_cost", 0);
                luxuryGrowthMult = JsonUtils.getIntOrDefault(data, "luxury_growth_mult", 0);
                luxuryYieldMult = JsonUtils.getIntOrDefault(data, "luxury_yield_mult", 0);
                ranchLevel = JsonUtils.getIntOrDefault(data, "ranch_level", 1);
                xp = JsonUtils.getIntOrDefault(data, "xp", 0);
                xpNext = JsonUtils.getIntOrDefault(data, "xp_next", 0);
                loadingView.setVisibility(View.GONE);
                // When both counts are 0 the button is also disabled; otherwise it shows the next
                // slot's level requirement and price.
                if (slotsOwned >= slotsMax) {
                    buyButton.setText("牧场栏位已全部开通");
                    buyButton.setEnabled(false);
                } else {
                    buyButton.setText("购买牧场栏位（需牧场 " + nextSlotLevel + " 级 · " + nextSlotPrice + " 银两）");
                    buyButton.setEnabled(true);
                }
                // Clearing producedRemain lets the row build below reseed every countdown. Each
                // owned slot then starts empty, non-luxury and numbered i + 1.
                producedRemain.clear();
                slotAnimals.clear();
                slotLuxury.clear();
                slotNumbers.clear();

                for (int i = 0; i < slotsOwned; i++) {
                    slotAnimals.add(null);
                    slotLuxury.add(false);
                    slotNumbers.add(i + 1);
                }

                // A slot entry's "slot" is 1-based, so slot 3 lands on row 2; a missing or
                // non-positive value uses the array index instead. Entries outside the owned rows
                // are ignored.
                JsonArray slotsArr = data.has("slots") && data.get("slots").isJsonArray()
                        ? data.getAsJsonArray("slots") : new JsonArray();
                for (int i = 0; i < slotsArr.size(); i++) {
                    JsonObject slotInfo = slotsArr.get(i).getAsJsonObject();
                    int sidx = JsonUtils.getIntOrDefault(slotInfo, "slot", 0);
                    int pos = sidx > 0 ? sidx - 1 : i;
                    if (pos >= 0 && pos < slotsOwned) {
                        slotLuxury.set(pos, JsonUtils.getBoolean(slotInfo, "is_luxury"));
                        slotNumbers.set(pos, sidx > 0 ? sidx : pos + 1);
                    }
                }

                // An animal's "slot" is a 0-based row index, unlike the slots array. Animals
                // outside the owned rows are not shown, and a later animal with the same index
                // replaces an earlier one.
                JsonArray animalsArr = data.has("animals") && data.get("animals").isJsonArray()
                        ? data.getAsJsonArray("animals") : new JsonArray();
                for (int i = 0; i < animalsArr.size(); i++) {
                    JsonObject animal = animalsArr.get(i).getAsJsonObject();
                    int slotIdx = JsonUtils.getInt(animal, "slot");
                    if (slotIdx >= 0 && slotIdx < slotAnimals.size()) {
                        slotAnimals.set(slotIdx, animal);
                    }
                }

                // Harvest entries are joined with 、 into one toast, e.g. two entries give 收获 2 个
                // A、收获 1 个 B; an absent or empty array shows nothing.
                JsonArray newProduce = data.has("new_produce") && data.get("new_produce").isJsonArray()
                        ? data.getAsJsonArray("new_produce") : null;
                if (newProduce != null && newProduce.size() > 0) {
                    StringBuilder toastMsg = new StringBuilder();
                    for (int i = 0; i < newProduce.size(); i++) {
                        JsonObject np = newProduce.get(i).getAsJsonObject();
                        String nm = JsonUtils.getStringField(np, "name");
                        int qty = JsonUtils.getInt(np, "qty");
                        if (toastMsg.length() > 0) toastMsg.append("、");
                        toastMsg.append("收获 ").append(qty).append(" 个 ").append(nm);
                    }
                    if (toastMsg.length() > 0) {
                        ToastUtil.showToast(RanchAnimalsActivity.this, toastMsg.toString());
                    }
                }

                rowTexts.clear();
                for (int i = 0; i < slotAnimals.size(); i++) {
                    JsonObject animal = slotAnimals.get(i);
                    rowTexts.add(animal != null ? buildAnimalDescription(animal) : buildEmptySlotDescription(i));
                }
                if (slotsOwned == 0) {
                    emptyView.setText("还没有牧场栏位，点下方「购买牧场栏位」按钮开通");
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Previous rows and fields stay in place; only the error text is shown.
                if (isFinishing() || isDestroyed()) return;
                emptyView.setText("网络错误：" + t.getMessage());
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }
}
