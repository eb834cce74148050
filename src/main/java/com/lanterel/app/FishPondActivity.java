/*
 * Drives one pond-game screen whose section is chosen by the "page" extra; every section, from the
 * home menu to the kitchen and grill, is drawn by this same activity. onCreate reads the page and
 * any snapshot the opening screen passed along. onResume draws that snapshot at once, then
 * fetchState replaces state, config and silver from the server and redraws. render() clears
 * contentLayout and dispatches on page to one builder, which reads those shared fields and adds
 * rows and buttons. Buttons either start a new instance through openPage or go through sendAction,
 * which maps an action name to an API call and refetches on success. Purchases and sales that take
 * a quantity first pass through showCountInput and onCountEntered, which validate the number
 * before any request is sent.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * “开心鱼塘”模块页。
 *
 * <p>Android 端负责：
 * <ul>
 *   <li>通过 page 参数承载不同的功能区；
 *   <li>拉取 {@code state + config + silver} 的快照并渲染；
 *   <li>跳转子页面时通过 intent 带上已有快照，子页面可先行渲染。
 * </ul>
 *
 * <p>页面分区（page 值 -> 位置）：
 * <ul>
 *   <li>home     主页 6 个入口按钮；
 *   <li>care     鱼塘养护，负责换水 / 用药 / 调温 / 捞鱼；
 *   <li>fishmenu 鱼塘商店菜单，只做分发；
 *   <li>fish     购买鱼苗；
 *   <li>prop     购买道具（鱼药 / 换水工具 / 烧烤炉 / 新鲜活鱼 / 竹签 / 啤酒）；
 *   <li>spice    购买调料；
 *   <li>bag      背包，展示做好的菜 / 鱼塘里的鱼 / 背包活鱼 / 调料 / 道具；
 *   <li>kitchen  厨房，把活鱼 + 调料加工成菜；
 *   <li>grill    烧烤，切鱼片 → 穿竹签 → 烤鱼串 → 享用夜宵。
 * </ul>
 */
public class FishPondActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate by the intent extra; any value that matches no case in render() is
     * drawn as the home page by the default branch.
     */
    private String page = "home";

    private TextView titleText;
    private TextView statusText;
    private Button backButton;
    private LinearLayout contentLayout;

    /**
     * Created once in onCreate; every request in fetchState and sendAction goes through it.
     */
    private ApiService apiService;
    /**
     * Built once in onCreate and passed as the auth header on every call; onResume treats an empty
     * value as not logged in and skips all loading.
     */
    private String token;

    /** 最近一次的 state JSON 快照。 */
    private JsonObject state = new JsonObject();
    /** 最近一次的 config JSON 快照（含 fish / spice / dish / globals）。 */
    private JsonObject config = new JsonObject();
    /** 当前账号的银两余额。 */
    private long silver = 0L;
    /** 已有可用的快照数据，可直接渲染。 */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound and token and page set here, because onResume, which runs right
        // after, uses all of them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fishpond);

        titleText = findViewById(R.id.title_text);
        statusText = findViewById(R.id.status_text);
        backButton = findViewById(R.id.back_button);
        contentLayout = findViewById(R.id.content_layout);

        token = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        String pageExtra = getIntent().getStringExtra("page");
        // A missing or empty extra falls back to "home", so the launcher entry needs no extra.
        page = (pageExtra == null || pageExtra.isEmpty()) ? "home" : pageExtra;

        // 子页面直接使用跳转时带来的快照先行渲染。
        String stateJson = getIntent().getStringExtra("state_json");
        // The snapshot is used only when both JSON strings are present; silver is read only inside
        // that branch, so a lone silver extra is ignored.
        String configJson = getIntent().getStringExtra("config_json");
        if (stateJson != null && configJson != null) {
            // If the config string fails to parse after the state string succeeded, state already
            // holds the passed snapshot but loaded stays false, so nothing is drawn until
            // fetchState overwrites both objects.
            try {
                state = JsonParser.parseString(stateJson).getAsJsonObject();
                config = JsonParser.parseString(configJson).getAsJsonObject();
                silver = getIntent().getLongExtra("silver", 0L);
                loaded = true;
            } catch (Exception ignored) {
                loaded = false;
            }
        }

        // Only sub-pages get a back button; home is the root instance and hides it.
        if (!"home".equals(page)) {
            backButton.setVisibility(Button.VISIBLE);
            backButton.setOnClickListener(this::onBackClicked);
        } else {
            backButton.setVisibility(Button.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Runs on first show and every time a child page is closed, so a parent page always
        // refetches and shows what the child changed.
        super.onResume();
        // With no auth header, a toast is shown and the method returns before any fetch, so the
        // content area stays empty.
        if (token.isEmpty()) {
            ToastUtil.showToast(FishPondActivity.this, "请先登录");
            return;
        }
        // Drawing the cached snapshot first fills the screen while the request runs; fetchState
        // then redraws with fresh data, so a sub-page can render twice.
        if (loaded) {
            render();
        }
        fetchState();
    }

    private void onBackClicked(View v) {
        // Closes only this instance; the page underneath resumes and refetches in its own
        // onResume.
        finish();
    }

    /** 按当前 page 参数分发到对应渲染函数。 */
    private void render() {
        // Needed because render() runs more than once per screen, first from the cached snapshot
        // and again after each fetch; without clearing, every row would be added again.
        contentLayout.removeAllViews();
        // Each sub-page sets its title and hides the status block; only home shows it, through
        // renderStatus(true).
        switch (page) {
            case "fish":
                titleText.setText("购买鱼苗");
                renderStatus(false);
                renderFishShop();
                break;
            case "prop":
                titleText.setText("购买道具");
                renderStatus(false);
                renderPropShop();
                break;
            case "spice":
                titleText.setText("购买调料");
                renderStatus(false);
                renderSpiceShop();
                break;
            case "kitchen":
                titleText.setText("厨房");
                renderStatus(false);
                renderKitchen();
                break;
            case "grill":
                titleText.setText("烧烤");
                renderStatus(false);
                renderGrill();
                break;
            case "care":
                titleText.setText("鱼塘养护");
                renderStatus(false);
                renderCare();
                break;
            case "fishmenu":
                titleText.setText("鱼塘商店");
                renderStatus(false);
                renderFishMenu();
                break;
            case "bag":
                titleText.setText("背包");
                renderStatus(false);
                renderBag();
                break;
            case "home":
            default:
                titleText.setText("开心鱼塘");
                renderStatus(true);
                renderHome();
                break;
        }
    }

    // ====================== 主页 6 个入口按钮 ======================

    private void renderHome() {
        // Five entries open sub-pages through openPage; the rules entry only shows a dialog and
        // starts nothing.
        addActionButton("鱼塘养护", this::openCare);
        addActionButton("鱼塘商店", this::openFishMenu);
        addActionButton("厨房", this::openKitchen);
        addActionButton("烧烤", this::openGrill);
        addActionButton("背包", this::openBag);
        addActionButton("玩法说明", this::onRulesClicked);
    }

    // ====================== 鱼塘养护 ======================

    private void renderCare() {
        // A missing fishList, or one that is not an array, becomes empty, which leads to the
        // empty-pond message below.
        JsonArray fishList = state.has("fishList") && state.get("fishList").isJsonArray()
                ? state.getAsJsonArray("fishList") : new JsonArray();
        int matureCount = 0;
        int sickCount = 0;
        int aliveCount = 0;
        String nearestFishName = "";
        long nearestRemain = Long.MAX_VALUE;
        // Non-object entries are skipped and not counted. Mature fish are counted and kept out of
        // the nearest-maturity search. Example: remain values A=300, B mature, C=120 give
        // aliveCount 3, matureCount 1 and nearest C with 120 seconds, shown as "2分".
        for (JsonElement e : fishList) {
            if (!e.isJsonObject()) continue;
            JsonObject obj = e.getAsJsonObject();
            aliveCount++;
            boolean sick = obj.has("sick") && obj.get("sick").getAsBoolean();
            if (sick) sickCount++;
            boolean mature = obj.has("mature") && obj.get("mature").getAsBoolean();
            if (mature) {
                matureCount++;
                continue;
            }
            // An immature fish without matureRemain counts as 0 seconds, so it wins the nearest
            // search and formatDuration shows "已成熟" for it.
            long remain = obj.has("matureRemain") ? obj.get("matureRemain").getAsLong() : 0L;
            if (remain < nearestRemain) {
                nearestRemain = remain;
                nearestFishName = getStringOrDefault(obj, "name", "");
            }
        }

        if (aliveCount == 0) {
            addTextLine("鱼塘暂无鱼，去「鱼塘商店 → 购买鱼苗」放鱼吧");
        } else {
            addTextLine("鱼塘共 " + aliveCount + " 条鱼");
            if (matureCount > 0) {
                addTextLine("已成熟可捞取：" + matureCount + " 条");
            }
            // nearestRemain keeps its start value only when every counted fish is mature, and then
            // the fastest-maturity line is left out.
            if (nearestRemain != Long.MAX_VALUE) {
                addTextLine("最快成熟：" + nearestFishName + " 还有 " + formatDuration((int) nearestRemain));
            }
            if (sickCount > 0) {
                addTextLine("生病需打药：" + sickCount + " 条（点「使用鱼药」）");
            } else {
                addTextLine("健康：无病鱼");
            }
        }

        // The care actions are added even for an empty pond; the result of each request is shown
        // in the message dialog from sendAction.
        addTextLine("— 操作 —");
        addActionButton("换水（恢复水质为优，消耗1换水工具）", this::changeWater);
        addActionButton("给鱼用药（治愈全部病鱼，消耗1鱼药）", this::useMedicine);
        addActionButton("水温 +1℃", this::tempUp);
        addActionButton("水温 -1℃", this::tempDown);
        addActionButton("捞成熟鱼（放入背包，可统一卖钱或拿去烧烤）", this::harvestFish);
    }

    /**
     * These five care actions pass no body; their API methods take only the token.
     */
    private void changeWater() { sendAction("water", null); }
    private void useMedicine() { sendAction("medicine", null); }
    private void tempUp() { sendAction("tempup", null); }
    private void tempDown() { sendAction("tempdown", null); }
    private void harvestFish() { sendAction("catchfish", null); }

    // ====================== 鱼塘商店（鱼苗 / 调料 / 道具 三个入口） ======================

    private void renderFishMenu() {
        // A dispatch page only: each button opens a shop page as a new instance, carrying the
        // current snapshot.
        addActionButton("购买鱼苗", this::openFishShop);
        addActionButton("购买调料", this::openSpiceShop);
        addActionButton("购买道具", this::openPropShop);
    }

    // ====================== 购买鱼苗 ======================

    private void renderFishShop() {
        // A missing fish config yields an empty object, and only the "no species" placeholder is
        // shown.
        JsonObject fishConfig = config.has("fish") && config.get("fish").isJsonObject()
                ? config.getAsJsonObject("fish") : new JsonObject();
        int level = JsonUtils.getIntOrDefault(state, "level", 1);
        // Capacity defaults to 0 here, so a state without capacity leaves freeSlots at 0 and every
        // unlocked species shows as full. Example: capacity 10, fishCount 7 gives freeSlots 3.
        int capacity = JsonUtils.getIntOrDefault(state, "capacity", 0);
        int fishCount = JsonUtils.getIntOrDefault(state, "fishCount", 0);
        int freeSlots = Math.max(0, capacity - fishCount);
        boolean any = false;
        for (Map.Entry<String, JsonElement> entry : fishConfig.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject fish = entry.getValue().getAsJsonObject();
            String name = getStringOrDefault(fish, "name", entry.getKey());
            int cost = JsonUtils.getIntOrDefault(fish, "cost", 0);
            int mature = JsonUtils.getIntOrDefault(fish, "mature", 0);
            int sell = JsonUtils.getIntOrDefault(fish, "sell", 0);
            int reqLevel = JsonUtils.getIntOrDefault(fish, "req_level", 1);
            String fishKey = entry.getKey();
            // The level lock is checked before capacity, so a locked species shows its unlock
            // level even when the pond is full. mature is in seconds and is divided down to whole
            // minutes, so 90 seconds is shown as 1.
            if (reqLevel > level) {
                addTextLine(name + "　成本 " + cost + "　成熟 " + (mature / 60) + "分　卖 " + sell + "（需L" + reqLevel + "解锁）");
            } else if (freeSlots <= 0) {
                addTextLine(name + "　成本 " + cost + "　成熟 " + (mature / 60) + "分　卖 " + sell + "（鱼塘已满，请升级或卖出）");
            } else {
                // The lambda keeps this row's fishKey and freeSlots, so with 3 free slots the
                // dialog opens preset to 3 and rejects anything above 3.
                addActionButton(name + "　成本 " + cost + "　成熟 " + (mature / 60) + "分　卖 " + sell,
                        () -> showBuyFishDialog(freeSlots, fishKey));
            }
            // Locked and full rows also set any; the placeholder appears only when no entry is an
            // object.
            any = true;
        }
        if (!any) addTextLine("（暂无鱼种配置）");
    }

    // ====================== 道具 ======================

    private void renderPropShop() {
        // Each price falls back to a local default when globals or the key is missing; these
        // numbers are used only for the labels and the quantity cap.
        JsonObject globals = getGlobals();
        int medicineCost = JsonUtils.getIntOrDefault(globals, "medicine_price", 60);
        int tankCost = JsonUtils.getIntOrDefault(globals, "water_tool_price", 40);
        int grillcost = JsonUtils.getIntOrDefault(globals, "grill_price", 120);
        int freshCost = JsonUtils.getIntOrDefault(globals, "fresh_fish_price", 80);
        int bambooCost = JsonUtils.getIntOrDefault(globals, "bamboo_price", 15);
        int bambooPack = JsonUtils.getIntOrDefault(globals, "bamboo_pack", 10);
        int beerCost = JsonUtils.getIntOrDefault(globals, "beer_price", 30);

        addActionButton("购买鱼药（" + medicineCost + " 银两，治愈全部病鱼）", () -> buyMedicine(medicineCost));
        addActionButton("购买换水工具（" + tankCost + " 银两，恢复水质）", () -> buyWaterTool(tankCost));
        // Once the grill is owned, the buy button is replaced by a plain status line, so it cannot
        // be bought twice from this page.
        if (state.has("haveGrill") && state.get("haveGrill").getAsBoolean()) {
            addTextLine("烧烤炉：已解锁");
        } else {
            addActionButton("购买烧烤炉（" + grillcost + " 银两，永久解锁烧烤）", this::buyGrill);
        }
        addActionButton("购买新鲜活鱼（" + freshCost + " 银两，用于烧烤切鱼片）", () -> buyFreshFish(freshCost));
        // The price is per pack of bambooPack sticks, so the quantity entered in the dialog counts
        // packs.
        addActionButton("购买竹签（" + bambooCost + " 银两，一包 " + bambooPack + " 根）",
                () -> buyBamboo(bambooCost));
        addActionButton("购买冰镇啤酒（" + beerCost + " 银两，享用夜宵用）", () -> buyBeer(beerCost));
    }

    /** 按数量购买道具的弹窗；上限按银两余额 / 单价计算，至少为 1，余额未知时不限。 */
    private void showBuyCountDialog(String title, int unitPrice, String action) {
        // maxCount 0 means no cap. Example: silver 250 at price 60 gives 4. If silver is 30, m is
        // 0 and max(1, m) still gives a cap of 1. Silver 0 or price 0 leaves the cap at 0, so the
        // hint reads "不限" and hintMax is null.
        int maxCount = 0;
        if (unitPrice > 0 && silver > 0) {
            long m = silver / unitPrice;
            maxCount = (int) Math.min(Math.max(1, m), Integer.MAX_VALUE);
        }
        String message = "购买" + title + "数量";
        Integer hintMax = maxCount > 0 ? maxCount : null;
        showCountInput(message, maxCount > 0 ? ("最多 " + maxCount) : "不限", "1", hintMax, n ->
                sendWithCount(action, n));
    }

    /**
     * The price argument only sets the dialog cap; the action name picks the endpoint in
     * sendAction, which gets the entered count as {"count": n}.
     */
    private void buyMedicine(int price) { showBuyCountDialog("鱼药", price, "buymedicine"); }
    private void buyWaterTool(int price) { showBuyCountDialog("换水工具", price, "buywatertool"); }
    /**
     * The grill is a single permanent unlock, so no quantity dialog is shown.
     */
    private void buyGrill() { sendAction("buygrill", null); }
    private void buyFreshFish(int price) { showBuyCountDialog("新鲜活鱼", price, "buyfresh"); }
    private void buyBamboo(int price) { showBuyCountDialog("竹签（包）", price, "buybamboo"); }
    private void buyBeer(int price) { showBuyCountDialog("冰镇啤酒", price, "buybeer"); }

    // ====================== 调料 ======================

    private void renderSpiceShop() {
        // A missing spice config yields an empty object and only the placeholder line.
        JsonObject spiceConfig = config.has("spice") && config.get("spice").isJsonObject()
                ? config.getAsJsonObject("spice") : new JsonObject();
        boolean any = false;
        for (Map.Entry<String, JsonElement> entry : spiceConfig.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject spice = entry.getValue().getAsJsonObject();
            String name = getStringOrDefault(spice, "name", entry.getKey());
            int price = JsonUtils.getIntOrDefault(spice, "price", 0);
            String spiceKey = entry.getKey();
            // 有单价时上限按余额计算，免费调料不设上限
            Integer maxCount = price > 0 ? Integer.valueOf((int) Math.min(silver / price, Integer.MAX_VALUE)) : null;
            // The cap is worked out once, when the page is drawn; it is updated only on the next
            // render after a fetch.
            addActionButton(name + "　" + price + " 银两", () -> showBuySpiceDialog(maxCount, spiceKey));
            any = true;
        }
        if (!any) addTextLine("（暂无调料配置）");
    }

    // ====================== 背包 ======================

    private void renderBag() {
        // Each value in bagByType is read with getAsInt, so every entry is a dish count keyed by
        // dish id.
        JsonObject bagDishes = state.has("bagByType") && state.get("bagByType").isJsonObject()
                ? state.getAsJsonObject("bagByType") : new JsonObject();

        // Silver is taken from the latest snapshot, not from the purchase dialogs.
        addTextLine("银两 " + silver);

        // 统计背包里做好的菜的总份数。
        int totalFishDishes = 0;
        // The total includes every entry, even counts of zero or below, which the row loop below
        // skips.
        for (Map.Entry<String, JsonElement> entry : bagDishes.entrySet()) {
            totalFishDishes += entry.getValue().getAsInt();
        }

        // ---- 做好的菜：每种一行，点击即可全部卖出。 ----
        JsonObject dishConfig = config.has("dish") && config.get("dish").isJsonObject()
                ? config.getAsJsonObject("dish") : new JsonObject();
        if (totalFishDishes == 0) {
            addTextLine("— 做好的菜（暂无，去厨房做菜） —");
        } else {
            addTextLine("— 做好的菜 共" + totalFishDishes + "份（点某道菜可把它全部卖出） —");
            for (Map.Entry<String, JsonElement> entry : bagDishes.entrySet()) {
                String dishKey = entry.getKey();
                int count = entry.getValue().getAsInt();
                if (count <= 0) continue;
                // Name and base price fall back to the dish key and 0 when the dish has no config
                // entry.
                String dishName = dishConfig.has(dishKey) && dishConfig.get(dishKey).isJsonObject()
                        ? getStringOrDefault(dishConfig.getAsJsonObject(dishKey), "name", dishKey) : dishKey;
                // 按菜的基础价显示。
                int base = dishConfig.has(dishKey) && dishConfig.get(dishKey).isJsonObject()
                        ? JsonUtils.getIntOrDefault(dishConfig.getAsJsonObject(dishKey), "base", 0) : 0;
                // The count shown and sent is the one from this render; confirmSellAll sends it
                // unchanged.
                addActionButton(dishName + " ×" + count + "（基础 " + base + "，点此全部卖出）",
                        () -> confirmSellAll(dishKey, dishName, count));
            }
            // Copied into a local that is never reassigned, because the lambda cannot capture
            // totalFishDishes, which the loop above changes.
            int totalDishesF = totalFishDishes;
            addActionButton("卖出全部菜肴（所有种类一起卖）", () -> sellBag(totalDishesF));
        }

        // ---- 鱼塘里的鱼：按鱼种显示成熟情况，可捞取成熟的鱼或清空鱼塘变卖。 ----
        JsonObject fishConfig = config.has("fish") && config.get("fish").isJsonObject()
                ? config.getAsJsonObject("fish") : new JsonObject();
        // Groups the pond fish by species as objects holding count, mature and remain; non-object
        // groups are skipped both in the totals and in the rows.
        JsonObject pondByType = state.has("fishByType") && state.get("fishByType").isJsonObject()
                ? state.getAsJsonObject("fishByType") : new JsonObject();
        int pondTotalFish = 0;
        int pondMature = 0;
        for (Map.Entry<String, JsonElement> entry : pondByType.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            pondTotalFish += JsonUtils.getIntOrDefault(entry.getValue().getAsJsonObject(), "count", 0);
            pondMature += JsonUtils.getIntOrDefault(entry.getValue().getAsJsonObject(), "mature", 0);
        }
        if (pondTotalFish > 0) {
            addTextLine("— 鱼塘里的鱼 共" + pondTotalFish + "条（成熟后自动进背包，才能做菜） —");
            for (Map.Entry<String, JsonElement> entry : pondByType.entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                String fishKey = entry.getKey();
                JsonObject g = entry.getValue().getAsJsonObject();
                int count = JsonUtils.getIntOrDefault(g, "count", 0);
                int mature = JsonUtils.getIntOrDefault(g, "mature", 0);
                int remain = JsonUtils.getIntOrDefault(g, "remain", 0);
                if (count <= 0) continue;
                String fishName = fishConfig.has(fishKey) && fishConfig.get(fishKey).isJsonObject()
                        ? getStringOrDefault(fishConfig.getAsJsonObject(fishKey), "name", fishKey) : fishKey;
                // A local message string for this row; it shadows the statusText field but leaves
                // the status view unchanged.
                String statusText;
                // Remaining seconds are rounded up to whole minutes with a floor of 1. Example:
                // remain 61 gives (61+59)/60 = 2 minutes, and remain 0 gives 59/60 = 0, raised to
                // 1.
                if (mature >= count) {
                    statusText = "已成熟" + count + "条，做菜会自动收取";
                } else if (mature > 0) {
                    int waitSec = remain + 59;
                    statusText = "已成熟" + mature + "条，其余" + (count - mature) + "条约" + Math.max(1, waitSec / 60) + "分钟后成熟";
                } else {
                    int waitSec = remain + 59;
                    statusText = "还没成熟，约" + Math.max(1, waitSec / 60) + "分钟后成熟";
                }
                // This button only opens an explanation dialog and sends nothing.
                addActionButton(fishName + " ×" + count + "，" + statusText,
                        () -> showCookInfo(fishName, count, statusText));
            }
            // The catch button appears only when at least one pond fish is mature; it uses the
            // same request as the care page's harvest.
            if (pondMature > 0) {
                addActionButton("捞取鱼塘里成熟的鱼（" + pondMature + "条，放进背包）",
                        this::catchFish);
            }
            // 清空鱼塘，把塘里所有鱼按活鱼单价变卖。
            int sellLive = JsonUtils.getIntOrDefault(getGlobals(), "live_fish_sell", 0);
            // A copy that is never reassigned, so the lambda can capture the pond total.
            int pondTotalF = pondTotalFish;
            addActionButton("清空鱼塘变卖活鱼（每条" + sellLive + "银两，会卖掉塘里所有鱼）",
                    () -> confirmClearPond(pondTotalF, sellLive));
        }

        // ---- 背包活鱼：按鱼种列出，可一键全部卖出。 ----
        JsonObject freshFishByType = state.has("freshFishByType") && state.get("freshFishByType").isJsonObject()
                ? state.getAsJsonObject("freshFishByType") : new JsonObject();
        // The section depends on freshFish alone. The per-species rows come from freshFishByType,
        // and the freshFishLegacy count is listed as its own row inside this section and again in
        // the item list below.
        int backpackFresh = JsonUtils.getIntOrDefault(state, "freshFish", 0);
        int legacyFresh = JsonUtils.getIntOrDefault(state, "freshFishLegacy", 0);
        if (backpackFresh > 0) {
            addTextLine("— 背包活鱼（共" + backpackFresh + "条，做菜和卖钱都用它） —");
            for (Map.Entry<String, JsonElement> entry : freshFishByType.entrySet()) {
                String fk = entry.getKey();
                String fn = fishConfig.has(fk) && fishConfig.get(fk).isJsonObject()
                        ? getStringOrDefault(fishConfig.getAsJsonObject(fk), "name", fk) : fk;
                addTextLine("· " + fn + " ×" + entry.getValue().getAsInt());
            }
            if (legacyFresh > 0) addTextLine("· 新鲜活鱼（烧烤切鱼片用） ×" + legacyFresh);
            // The whole freshFish total is sent as the count, so this sells everything in one
            // request.
            addActionButton("卖出全部背包活鱼（按卖价×加成）",
                    () -> sellFresh(backpackFresh));
        }

        // ---- 调料：每种一行，点击卖出。 ----
        JsonObject spiceState = state.has("spice") && state.get("spice").isJsonObject()
                ? state.getAsJsonObject("spice") : new JsonObject();
        JsonObject spiceConfig = config.has("spice") && config.get("spice").isJsonObject()
                ? config.getAsJsonObject("spice") : new JsonObject();
        // Listed only when the spice inventory has entries. A row whose count is 0 opens a dialog
        // with cap 0, which rejects every input.
        if (spiceState.size() > 0) {
            addTextLine("— 调料（点击卖出） —");
            for (Map.Entry<String, JsonElement> entry : spiceState.entrySet()) {
                String key = entry.getKey();
                String name = spiceConfig.has(key) && spiceConfig.get(key).isJsonObject()
                        ? getStringOrDefault(spiceConfig.getAsJsonObject(key), "name", key) : key;
                int count = entry.getValue().getAsInt();
                addActionButton(name + " ×" + count + "（点击卖出）",
                        () -> showSellSpiceDialog(count, key));
            }
        }

        // ---- 道具：只展示库存。 ----
        addTextLine("— 道具 —");
        int medicine = JsonUtils.getIntOrDefault(state, "medicine", 0);
        int waterTool = JsonUtils.getIntOrDefault(state, "waterTool", 0);
        boolean haveGrill = state.has("haveGrill") && state.get("haveGrill").getAsBoolean();
        int freshLegacyCount = JsonUtils.getIntOrDefault(state, "freshFishLegacy", 0);
        int legacyBamboo = JsonUtils.getIntOrDefault(state, "bambooStick", 0);
        int legacyBeer = JsonUtils.getIntOrDefault(state, "beer", 0);
        addTextLine("鱼药 ×" + medicine);
        addTextLine("换水工具 ×" + waterTool);
        addTextLine("烧烤炉：" + (haveGrill ? "已解锁" : "未解锁"));
        addTextLine("新鲜活鱼（烧烤切鱼片用） ×" + freshLegacyCount);
        addTextLine("竹签 ×" + legacyBamboo);
        addTextLine("啤酒 ×" + legacyBeer);
    }

    /** 把背包里的活鱼整批卖出，服务端通过 sellfresh 结算。 */
    private void sellFresh(int total) {
        // Body is {"count": total}; the total comes from the bag render that created the button.
        JsonObject body = new JsonObject();
        body.addProperty("count", total);
        sendAction("sellfresh", body);
    }

    /** 确认后把某道菜全部卖出。 */
    private void confirmSellAll(String dishKey, String dishName, int count) {
        // Nothing is sent on cancel; confirming sends the dish key with the full count shown in
        // the message.
        new AlertDialog.Builder(this)
                .setTitle("卖出菜肴")
                .setMessage("把" + dishName + "全部 " + count + " 份卖出？")
                .setPositiveButton("全部卖出", (d, w) -> {
                    JsonObject body = new JsonObject();
                    body.addProperty("key", dishKey);
                    body.addProperty("count", count);
                    sendAction("sellone", body);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 清空鱼塘变卖活鱼：确认时提示总价。 */
    private void confirmClearPond(int total, int each) {
        // The price is worked out on the device only for the message. Example: 8 fish at 5 each
        // shows 40.
        new AlertDialog.Builder(this)
                .setTitle("清空鱼塘？")
                .setMessage("把鱼塘里 " + total + " 条鱼全部变卖，每条只给 " + each +
                        " 银两，共 " + (each * total) + " 银两。养成后做菜卖价高得多，确定要卖吗？")
                .setPositiveButton("全部变卖", (d, w) -> {
                    JsonObject body = new JsonObject();
                    body.addProperty("count", total);
                    sendAction("selllive", body);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 背包页内可直接把全部菜肴卖钱。 */
    private void sellBag(int total) {
        // Sends the total dish count from the bag render as {"count": total}.
        JsonObject body = new JsonObject();
        body.addProperty("count", total);
        sendAction("sellbag", body);
    }

    /**
     * Same request as harvestFish on the care page, reached from the bag page.
     */
    private void catchFish() { sendAction("catchfish", null); }

    // ====================== 厨房 ======================

    private void renderKitchen() {
        // Per-species bag counts; each dish row uses only the count of its own fish.
        JsonObject freshFishByType = state.has("freshFishByType") && state.get("freshFishByType").isJsonObject()
                ? state.getAsJsonObject("freshFishByType") : new JsonObject();
        JsonObject fishConfig = config.has("fish") && config.get("fish").isJsonObject()
                ? config.getAsJsonObject("fish") : new JsonObject();
        // The overall count comes from freshFish, the field the bag page uses for its live-fish
        // total.
        int freshLegacyCount = JsonUtils.getIntOrDefault(state, "freshFish", 0);
        addTextLine("背包活鱼共 " + freshLegacyCount + " 条（做菜：对应鱼1条+5调料）");
        if (freshLegacyCount <= 0) {
            addTextLine("背包暂无可做的活鱼（鱼塘里成熟的鱼，做菜时会自动收取）");
        }
        JsonObject dishConfig = config.has("dish") && config.get("dish").isJsonObject()
                ? config.getAsJsonObject("dish") : new JsonObject();
        // Both one-tap buttons open a confirmation first; the request is sent only from
        // cookAllConfirmed.
        addActionButton("一键制作（把背包能做的鱼全做成菜）", this::cookAllWithoutBuy);
        addActionButton("一键制作并自动购买缺的调料", this::cookAllWithBuy);
        boolean any = false;
        for (Map.Entry<String, JsonElement> entry : dishConfig.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject dish = entry.getValue().getAsJsonObject();
            String name = getStringOrDefault(dish, "name", entry.getKey());
            int base = JsonUtils.getIntOrDefault(dish, "base", 0);
            String dishKey = entry.getKey();
            // 每道菜只认对应的一种鱼：描述里写出鱼种、该鱼在背包里的数量和调料状态。
            String fishKey = getStringOrDefault(dish, "fish", "");
            // The name is looked up in the fish config first, then the dish's own fishName, and
            // finally the raw key.
            String fishName = fishKey.isEmpty() ? "" : (fishConfig.has(fishKey) && fishConfig.get(fishKey).isJsonObject()
                    ? getStringOrDefault(fishConfig.getAsJsonObject(fishKey), "name", fishKey)
                    : getStringOrDefault(dish, "fishName", fishKey));
            // A species missing from freshFishByType counts as 0, which leads to the fish-status
            // description.
            int fishQty = !fishKey.isEmpty() && freshFishByType.has(fishKey)
                    ? freshFishByType.get(fishKey).getAsInt() : 0;
            JsonArray dishRecipe = getRecipe(dish);
            // 可做份数取鱼的数量与调料库存下限中的较小值。
            int canMake = Math.min(fishQty, minSpiceCount(dishRecipe, fishQty));
            String recipeDesc = "";
            if (!fishName.isEmpty()) {
                if (fishQty <= 0) {
                    recipeDesc = "　需" + fishName + "（" + describeFishStatus(fishKey) + "）";
                } else if (canMake >= 1) {
                    recipeDesc = "　" + fishName + "×" + fishQty + "　可做" + canMake + "份";
                } else {
                    // Lists the spices short for even one portion; missingSpices with 1 lists
                    // those at 0 or below.
                    recipeDesc = "　" + fishName + "×" + fishQty + "　缺调料："
                            + String.join("、", missingSpices(dishRecipe, 1));
                }
            }
            // The dialog gets this render's values, so its limits do not change until the next
            // fetch redraws the page.
            addActionButton("做 " + name + recipeDesc + "　基础 " + base,
                    () -> showCookDialog(dishKey, name, dishRecipe, fishQty, canMake, fishKey, fishName));
            any = true;
        }
        if (!any) addTextLine("（暂无菜肴配置）");
    }

    /**
     * 做菜弹窗：背包里没有对应的鱼时说明原因，否则询问制作份数。
     */
    private void showCookDialog(String dishKey, String dishName, JsonArray recipe, int fishQty,
                                int minSpice, String fishKey, String fishName) {
        // Without the right fish in the bag, only an explanation is shown; no quantity is asked.
        if (fishQty <= 0) {
            showMessage("暂时做不了", "做" + dishName + "要" + (fishName.isEmpty() ? "对应的鱼" : fishName)
                    + "：背包里没有，" + describeFishStatus(fishKey) + "（做成菜只认背包里的活鱼，塘里的鱼成熟后做菜会自动收取）");
            return;
        }
        // Example: fishQty 3 and minSpice 1 give a preset of 1 and a cap of 3; entering 3 then
        // leads to the restock dialog. With minSpice 0 the preset is still 1.
        String msg = "做 " + dishName + "（" + (minSpice >= 1 ? ("现有材料可做" + minSpice + "份") : ("还缺调料：" + String.join("、", missingSpices(recipe, 1)))) + "）请输入制作份数";
        Integer hintMax = fishQty;
        showCountInput(msg, "最多 " + fishQty + " 份", String.valueOf(Math.max(1, minSpice)), hintMax, n -> confirmCook(dishKey, dishName, recipe, minSpice, n));
    }

    /** 份数不超过现有材料可做份数时直接做；否则先确认是否自动补齐调料。 */
    private void confirmCook(String dishKey, String dishName, JsonArray recipe, int minSpice, int n) {
        // Up to the number current stock covers, cooking goes ahead with autoBuy false; above it
        // the user must choose in showRestockDialog.
        if (n <= minSpice) {
            cookDish(dishKey, n, false);
            return;
        }
        showRestockDialog(dishKey, dishName, recipe, n, minSpice);
    }

    /** 缺调料时的补货确认：列出缺的调料与合计花费，可选购买并制作或只用现有材料。 */
    private void showRestockDialog(String dishKey, String dishName, JsonArray recipe, int n, int minSpice) {
        // Example: n 3, recipe stock {1, 3}, price 10 each: the first spice lacks 2 and costs 20,
        // the second lacks 0, so the total is 20. Spices without a config entry add nothing.
        int cost = calcSpiceCost(recipe, n);
        String missing = String.join("、", missingSpices(recipe, n));
        // Both buttons send a cook request for n portions; they differ only in the autoBuy flag.
        new AlertDialog.Builder(this).setTitle("补齐调料")
                .setMessage("做" + n + "份" + dishName + "还缺：" + missing + "，自动购买需要" + cost + "银两。是否购买并制作？")
                .setPositiveButton("购买并制作", (d, w) -> cookDish(dishKey, n, true))
                .setNegativeButton("只用现有材料", (d, w) -> cookDish(dishKey, n, false)).show();
    }

    /** 背包页里点鱼塘中的某种鱼：说明成熟情况与做菜规则。 */
    private void showCookInfo(String fishName, int count, String statusMsg) {
        // Only explains; the catch button on the bag page does the moving.
        String text = fishName + " ×" + count + "：" + statusMsg + "。做菜只认背包里的活鱼；塘里的鱼成熟后进背包就能做（也可以在这里把鱼捞进背包）";
        showMessage(fishName + "（鱼塘）", text);
    }

    private void cookDish(String dishKey, int count, boolean autoBuy) {
        // Body is {"dish", "count", "autoBuy"}; sendAction routes it to the kitchen cook endpoint.
        JsonObject body = new JsonObject();
        body.addProperty("dish", dishKey);
        body.addProperty("count", count);
        body.addProperty("autoBuy", autoBuy);
        sendAction("cook", body);
    }

    /**
     * This and cookAllWithBuy differ only in the autoBuy flag handed to the confirmation dialog.
     */
    private void cookAllWithoutBuy() {
        showCookAllDialog(false);
    }

    private void cookAllWithBuy() {
        showCookAllDialog(true);
    }

    // ====================== 烧烤 ======================

    private void renderGrill() {
        boolean haveGrill = state.has("haveGrill") && state.get("haveGrill").getAsBoolean();
        // 250 is used only for the label when globals have no supper_gold.
        int supperGold = JsonUtils.getIntOrDefault(getGlobals(), "supper_gold", 250);

        // 烧烤炉的购买入口在「鱼塘商店 · 购买道具」。
        if (haveGrill) {
            addTextLine("烧烤炉：已解锁（烧烤炉在鱼塘商店·购买道具）");
        } else {
            addTextLine("烧烤炉：未解锁，请先到鱼塘商店·购买道具");
        }
        // 冰镇啤酒只在商店购买，烧烤页不单独卖。
        addTextLine("冰镇啤酒请到「鱼塘商店 · 购买道具」购买");

        // The buttons follow the order cut, thread, grill, supper; each sends a request with no
        // body and is always shown, whether or not the grill is owned.
        addActionButton("切鱼片（消耗1活鱼，需烤炉）", this::cutFish);
        addActionButton("穿竹签（消耗1生鱼片+1竹签）", this::threadSkewer);
        addActionButton("烤鱼串（消耗1生鱼串）", this::grillFish);
        addActionButton("享用夜宵（需烤鱼串+啤酒，+" + supperGold + " 银两并改善水质）", this::eatSupper);
    }

    private void cutFish() { sendAction("cut", null); }
    private void threadSkewer() { sendAction("thread", null); }
    private void grillFish() { sendAction("grill", null); }
    private void eatSupper() { sendAction("supper", null); }

    /**
     * Shared by the count-based prop purchases; the body holds only the count.
     */
    private void sendWithCount(String action, int count) {
        JsonObject body = new JsonObject();
        body.addProperty("count", count);
        sendAction(action, body);
    }

    // ====================== 事件处理 ======================

    private void openCare() { openPage("care"); }
    /**
     * Each opener starts a new instance of this activity with the target page; the three shop
     * pages are reached from the fishmenu page.
     */
    private void openFishMenu() { openPage("fishmenu"); }
    private void openKitchen() { openPage("kitchen"); }
    private void openGrill() { openPage("grill"); }
    private void openBag() { openPage("bag"); }
    private void onRulesClicked() { showRules(); }
    private void openFishShop() { openPage("fish"); }
    private void openSpiceShop() { openPage("spice"); }
    private void openPropShop() { openPage("prop"); }

    // ====================== 网络 ======================

    private void fetchState() {
        // Reads state, config and silver in one response; all render builders read these fields.
        apiService.fishpondState(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response can arrive after the activity closed; without this check, dialogs
                // and redraws would target a window that is gone.
                if (isFinishing() || isDestroyed()) return;
                // A failed HTTP status with no body, or a null body, returns silently; an error
                // reply with a body is shown as a message.
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    if (response.body() != null) showMessage("提示", JsonUtils.parseErrorMessage(response.body()));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                // Each part is replaced outright, not merged; a missing state or config becomes an
                // empty object, and silver defaults to 0.
                state = data.has("state") && data.get("state").isJsonObject()
                        ? data.getAsJsonObject("state") : new JsonObject();
                config = data.has("config") && data.get("config").isJsonObject()
                        ? data.getAsJsonObject("config") : new JsonObject();
                silver = JsonUtils.getLongOrDefault(data, "silver", 0L);
                loaded = true;
                render();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showMessage("提示", "网络错误：" + t.getMessage());
            }
        });
    }

    private void sendAction(String type, JsonObject body) {
        // The empty-object fallback means the body-taking API methods never receive null; the
        // token-only methods ignore the body.
        if (body == null) body = new JsonObject();
        Call<JsonObject> call;
        switch (type) {
            case "water":
                call = apiService.fishpondChangeWater(token);
                break;
            case "medicine":
                call = apiService.fishpondUseMedicine(token);
                break;
            case "tempup":
                call = apiService.fishpondTempUp(token);
                break;
            case "tempdown":
                call = apiService.fishpondTempDown(token);
                break;
            case "catchfish":
                call = apiService.fishpondCatchFish(token);
                break;
            case "buyfish":
                call = apiService.fishpondBuyFish(token, body);
                break;
            case "buymedicine":
                call = apiService.fishpondBuyMedicine(token, body);
                break;
            case "buywatertool":
                call = apiService.fishpondBuyWaterTool(token, body);
                break;
            case "buygrill":
                call = apiService.fishpondBuyGrill(token);
                break;
            case "buyfresh":
                call = apiService.fishpondBuyFreshFish(token, body);
                break;
            case "buybamboo":
                call = apiService.fishpondBuyBambooStick(token, body);
                break;
            case "buybeer":
                call = apiService.fishpondBuyBeer(token, body);
                break;
            case "buyspice":
                call = apiService.fishpondBuySpice(token, body);
                break;
            case "cook":
                call = apiService.fishpondKitchenCook(token, body);
                break;
            case "selllive":
                call = apiService.fishpondMarketSellLiveFish(token, body);
                break;
            case "cut":
                call = apiService.fishpondCutFish(token);
                break;
            case "thread":
                call = apiService.fishpondThreadSkewer(token);
                break;
            case "grill":
                call = apiService.fishpondFishGrill(token);
                break;
            case "supper":
                call = apiService.fishpondEatSupper(token);
                break;
            case "sellone":
                call = apiService.fishpondBagSellOne(token, body);
                break;
            case "sellbag":
                call = apiService.fishpondBagSellAll(token, body);
                break;
            case "sellfresh":
                call = apiService.fishpondSellFreshFish(token, body);
                break;
            case "sellspecice":
                call = apiService.fishpondSellSpice(token, body);
                break;
            case "cookAll":
                call = apiService.fishpondKitchenCookAll(token, body);
                break;
            // An action name with no case shows "未知操作" and sends no request.
            default:
                showMessage("提示", "未知操作");
                return;
        }
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // For a non-2xx status, Retrofit returns a null body, so such replies end here
                // with no dialog.
                JsonObject resp = response.body();
                if (resp == null || !JsonUtils.isSuccess(resp)) {
                    if (resp != null) showMessage("提示", JsonUtils.parseErrorMessage(resp));
                    return;
                }
                // The server's message is shown as the success text; showMessage turns an empty
                // one into "操作成功".
                showMessage("成功", JsonUtils.parseErrorMessage(resp));
                // 重新拉最新状态，保证主页与后续跳转数据同步。
                fetchState();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showMessage("提示", "网络错误：" + t.getMessage());
            }
        });
    }

    // ====================== 页面跳转 ======================

    private void openPage(String target) {
        Intent intent = new Intent(FishPondActivity.this, FishPondActivity.class);
        intent.putExtra("page", target);
        // The snapshot travels as JSON strings plus the silver long, matching what onCreate reads.
        // Without a loaded snapshot, the child starts empty until its own fetch returns.
        if (loaded) {
            // 带上已有的快照，子页面可先行渲染。
            intent.putExtra("state_json", state.toString());
            intent.putExtra("config_json", config.toString());
            intent.putExtra("silver", silver);
        }
        startActivity(intent);
    }

    // ====================== 视图工具 ======================

    private void addTextLine(String text) {
        // Rows and buttons are appended to contentLayout in call order, so the call order in each
        // builder is the order on screen.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#B0AEC0"));
        tv.setTextSize(15);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 8 px gap looks smaller on denser screens.
        lp.setMargins(0, 8, 0, 8);
        tv.setLayoutParams(lp);
        contentLayout.addView(tv);
    }

    private void addActionButton(String text, Runnable onClick) {
        Button btn = new Button(this);
        btn.setText(text);
        styleButton(btn);
        btn.setOnClickListener(v -> {
            // The null check lets a caller pass no action and get a button that does nothing.
            if (onClick != null) onClick.run();
        });
        contentLayout.addView(btn);
    }

    private void styleButton(Button btn) {
        btn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2E2940")));
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setTextSize(16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 8);
        btn.setLayoutParams(lp);
    }

    private void renderStatus(boolean show) {
        // Sub-pages only hide the block; its text keeps whatever home last set.
        if (!show) {
            statusText.setVisibility(TextView.GONE);
            return;
        }
        statusText.setVisibility(TextView.VISIBLE);
        // Display defaults apply when a field is missing: temperature 24, water quality 3,
        // experience need 60, and capacity 10 here.
        int temp = JsonUtils.getIntOrDefault(state, "temp", 24);
        int waterQuality = JsonUtils.getIntOrDefault(state, "waterQuality", 3);
        int fishCount = JsonUtils.getIntOrDefault(state, "fishCount", 0);
        // 从 fishList 统计已成熟可捞取的数量。
        JsonArray fhList = state.has("fishList") && state.get("fishList").isJsonArray()
                ? state.getAsJsonArray("fishList") : new JsonArray();
        int maturedCount = 0;
        for (JsonElement el : fhList) {
            if (!el.isJsonObject()) continue;
            JsonObject f = el.getAsJsonObject();
            if (f.has("mature") && f.get("mature").getAsBoolean()) maturedCount++;
        }
        int level = JsonUtils.getIntOrDefault(state, "level", 1);
        int exp = JsonUtils.getIntOrDefault(state, "exp", 0);
        int expNeed = JsonUtils.getIntOrDefault(state, "expNeed", 60);
        int capacity = JsonUtils.getIntOrDefault(state, "capacity", 10);
        statusText.setText(String.format(
                "水温 %d℃\n水质 %d/3\n喂养鱼 %d/%d 条\n可捞取 %d\n鱼塘等级 %d 级\n经验 %d/%d",
                temp, waterQuality, fishCount, capacity, maturedCount, level, exp, expNeed));
    }

    // ====================== 数量输入弹窗 ======================

    /**
     * 数量输入弹窗校验通过后的回调。
     */
    private interface CountCallback {
        /** 输入数量并通过校验后回调。 */
        void onCount(int count);
    }

    /** 调料卖出弹窗：上限为库存数量。 */
    private void showSellSpiceDialog(int maxCount, String spiceKey) {
        // Preset to the full stock, so confirming without editing sells all of it; the stock is
        // also the cap.
        showCountInput("卖出调料数量", "最多 " + maxCount, String.valueOf(maxCount), maxCount,
                n -> sellSpice(spiceKey, n));
    }

    /** 调料购买弹窗：上限 = 当前余额 / 单价，为 null 时无上限。 */
    private void showBuySpiceDialog(Integer maxCount, String spiceKey) {
        String message = "购买调料数量";
        // A null cap means the spice has no price, and the hint then reads as free and uncapped.
        String hint = maxCount != null ? "最多 " + maxCount : "免费无上限";
        // Preset empty, so the user must type a number; leaving it blank ends in "请输入数量".
        showCountInput(message, hint, "", maxCount, n -> buySpice(spiceKey, n));
    }

    /** 获取调料名称，调料不在 config 时用 key 兜底。 */
    private String spiceName(String key) {
        // Falls back to the raw key when the spice config or its entry is missing, or is not an
        // object.
        if (config.has("spice") && config.get("spice").isJsonObject()) {
            JsonObject c = config.getAsJsonObject("spice");
            if (c.has(key) && c.get(key).isJsonObject()) return getStringOrDefault(c.getAsJsonObject(key), "name", key);
        }
        return key;
    }

    /**
     * 唤起原生数量输入弹窗。
     *
     * @param title     弹窗标题
     * @param hint      输入框占位说明，如“最多 5 个”
     * @param presetTxt 输入框预填内容，为空则不预填
     * @param maxHint   若不为 null，超出此上限时提示并不回调
     * @param callback  校验通过后的回调
     */
    private void showCountInput(String title, String hint, String presetTxt, Integer maxHint, CountCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        final EditText input = new EditText(this);
        // The number input type gives a digit keyboard without a sign key; a value too long for
        // int still fails parsing and shows the integer message.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (presetTxt != null && !presetTxt.isEmpty()) {
            input.setText(presetTxt);
        }
        input.setHint(hint);
        builder.setView(input);
        // An AlertDialog positive button closes the dialog before validation, so bad input closes
        // it and shows a message; the user has to open it again.
        builder.setPositiveButton("确定", (dialog, which) -> onCountEntered(input, maxHint, callback, dialog, which));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 数量弹窗确认回调：统一校验输入合法性，然后调用 {@link CountCallback}。
     * 不合法时提示原因且不回调。
     */
    private void onCountEntered(EditText input, Integer maxHint, CountCallback callback,
                                DialogInterface dialog, int which) {
        // Checks run in order: empty, not an int, below 1, above the cap. Example: cap 4 and input
        // "7" shows "最多只能 4 个" and skips the callback.
        String txt = input.getText().toString().trim();
        if (txt.isEmpty()) {
            showMessage("提示", "请输入数量");
            return;
        }
        int value;
        try {
            value = Integer.parseInt(txt);
        } catch (NumberFormatException e) {
            showMessage("提示", "数量必须是整数");
            return;
        }
        if (value < 1) {
            showMessage("提示", "数量至少为 1");
            return;
        }
        if (maxHint != null && value > maxHint) {
            showMessage("提示", "最多只能 " + maxHint + " 个");
            return;
        }
        // The callback runs only after every check passes, so each caller's request always has a
        // count of at least 1.
        if (callback != null) {
            callback.onCount(value);
        }
    }

    // ====================== 购买鱼苗 / 调料 ======================

    /** 购买鱼苗：上限为鱼塘剩余空位。 */
    private void showBuyFishDialog(int freeSlots, String fishKey) {
        // Preset to the number of free slots, so confirming right away fills the pond.
        showCountInput("购买鱼苗数量", "最多 " + freeSlots, String.valueOf(freeSlots), freeSlots,
                n -> buyFish(fishKey, n));
    }

    /** 发送买鱼苗请求。 */
    private void buyFish(String fishKey, int count) {
        // The species key goes in "type"; sendAction routes the request to the buy-fish endpoint.
        JsonObject body = new JsonObject();
        body.addProperty("type", fishKey);
        body.addProperty("count", count);
        sendAction("buyfish", body);
    }
    private void buySpice(String spiceKey, int count) {
        // Body is {"spice", "count"} for the buy-spice endpoint.
        JsonObject body = new JsonObject();
        body.addProperty("spice", spiceKey);
        body.addProperty("count", count);
        sendAction("buyspice", body);
    }
    /** 卖出一批调料。 */
    private void sellSpice(String spiceKey, int count) {
        // Same body shape as buySpice, under the sell action name.
        JsonObject body = new JsonObject();
        body.addProperty("spice", spiceKey);
        body.addProperty("count", count);
        sendAction("sellspecice", body);
    }

    /** 配方中各调料库存的最小值，且不超过 defaultVal。 */
    private int minSpiceCount(JsonArray recipe, int defaultVal) {
        // Starting min at defaultVal caps the result. With defaultVal 1, stock {3, 0, 5} gives 0
        // and stock {3, 2, 5} gives 1, so a caller passing 1 only learns whether one portion is
        // possible. An empty recipe returns defaultVal, so a dish with no recipe is capped by
        // defaultVal alone.
        if (recipe.size() <= 0) return defaultVal; // 无配方时直接返回默认值
        JsonObject spiceInv = state.has("spice") && state.get("spice").isJsonObject()
                ? state.getAsJsonObject("spice") : new JsonObject();
        int min = defaultVal;
        for (JsonElement e : recipe) {
            // Each recipe entry is read as a string spice key; a spice missing from the inventory
            // counts as 0 stock.
            String k = e.getAsString();
            int v = spiceInv.has(k) ? spiceInv.get(k).getAsInt() : 0;
            if (v < min) min = v;
        }
        // The clamp turns a negative stock, or a negative defaultVal, into 0.
        return Math.max(0, min);
    }

    /** 自动补齐 needCount 份所缺调料的总价。 */
    private int calcSpiceCost(JsonArray recipe, int needCount) {
        if (recipe.size() <= 0) return 0;
        JsonObject inv = state.has("spice") && state.get("spice").isJsonObject()
                ? state.getAsJsonObject("spice") : new JsonObject();
        JsonObject spiceConfig = config.has("spice") && config.get("spice").isJsonObject()
                ? config.getAsJsonObject("spice") : new JsonObject();
        int cost = 0;
        for (JsonElement e : recipe) {
            String k = e.getAsString();
            // Only spices short of needCount add to the cost; stock equal to or above it adds 0.
            int lack = needCount - (inv.has(k) ? inv.get(k).getAsInt() : 0);
            if (lack > 0 && spiceConfig.has(k) && spiceConfig.get(k).isJsonObject()) {
                cost += JsonUtils.getIntOrDefault(spiceConfig.getAsJsonObject(k), "price", 0) * lack;
            }
        }
        return cost;
    }

    /** 返回库存不足 needCount 的调料名称清单（从 config 取 name）。 */
    private List<String> missingSpices(JsonArray recipe, int needCount) {
        // Returns an empty list for an empty recipe, so String.join then produces an empty string.
        List<String> labels = new ArrayList<>();
        if (recipe.size() <= 0) return labels;
        JsonObject inv = state.has("spice") && state.get("spice").isJsonObject()
                ? state.getAsJsonObject("spice") : new JsonObject();
        for (JsonElement arg : recipe) {
            String k = arg.getAsString();
            int have = inv.has(k) ? inv.get(k).getAsInt() : 0;
            // The label comes from spiceName, so a spice with no config shows its key.
            if (have < needCount) labels.add(spiceName(k));
        }
        return labels;
    }

    /** 返回指定鱼种在鱼塘里的「总量 / 已成熟 / 距最近成熟的剩余秒数」，优先读 fishByType，否则从 fishList 统计。 */
    private int[] fishStats(String fishKey) {
        // The result is {count, mature, remain}; a null or empty key returns all zeros.
        if (fishKey == null || fishKey.isEmpty()) return new int[]{0, 0, 0};
        JsonObject byType = state.has("fishByType") && state.get("fishByType").isJsonObject()
                ? state.getAsJsonObject("fishByType") : null;
        // fishByType wins when it has this species; fishList is scanned only otherwise.
        if (byType != null && byType.has(fishKey) && byType.get(fishKey).isJsonObject()) {
            JsonObject g = byType.getAsJsonObject(fishKey);
            return new int[]{JsonUtils.getIntOrDefault(g, "count", 0), JsonUtils.getIntOrDefault(g, "mature", 0), JsonUtils.getIntOrDefault(g, "remain", 0)};
        }
        JsonArray list = state.has("fishList") && state.get("fishList").isJsonArray()
                ? state.getAsJsonArray("fishList") : null;
        int count = 0;
        int mature = 0;
        int remain = 0;
        if (list != null) {
            for (JsonElement e : list) {
                if (!e.isJsonObject()) continue;
                JsonObject f = e.getAsJsonObject();
                if (!fishKey.equals(getStringOrDefault(f, "type", ""))) continue;
                count++;
                if (f.has("mature") && f.get("mature").getAsBoolean()) {
                    mature++;
                } else {
                    int r = JsonUtils.getIntOrDefault(f, "matureRemain", 0);
                    // Keeps the smallest remaining time among immature fish. Example: remains 300
                    // then 120 give 120. A 0 never holds, because the next fish overwrites it.
                    if (remain == 0 || r < remain) remain = r;
                }
            }
        }
        return new int[]{count, mature, remain};
    }

    /** 描述指定鱼种在鱼塘里的状态，用于说明为什么暂时做不了菜。 */
    private String describeFishStatus(String fishKey) {
        int[] stats = fishStats(fishKey);
        int count = stats[0];
        // Zero pond fish gives the buy-fry hint; otherwise all mature, or partly mature with
        // minutes rounded up.
        if (count <= 0) return "背包没有，鱼塘也没养，去鱼市买苗";
        if (stats[1] >= count) return "鱼塘" + stats[0] + "条已成熟，做菜会自动收取";
        // Example: stats[2] of 61 seconds gives (61+59)/60 = 2 minutes; 0 gives 0, raised to 1.
        int mins = Math.max(1, (stats[2] + 59) / 60);
        return "鱼塘里" + stats[0] + "条还没成熟，约" + mins + "分钟后可做菜";
    }

    /** 从菜品配置读取配方，缺失时返回空数组。 */
    private JsonArray getRecipe(JsonObject dish) {
        // The array is returned as stored in config, not copied, so callers only read it.
        return dish.has("recipe") && dish.get("recipe").isJsonArray() ? dish.getAsJsonArray("recipe") : new JsonArray();
    }

    /** 把剩余秒数格式化为时 / 分 / 秒。 */
    private String formatDuration(int sec) {
        // Example: 3725 gives "1时2分" with seconds dropped, 125 gives "2分5秒", 120 gives "2分", 45
        // gives "45秒", and 0 or below gives "已成熟".
        if (sec <= 0) return "已成熟";
        int m = sec / 60;
        int s = sec % 60;
        if (sec >= 3600) return (sec / 3600) + "时" + (m % 60) + "分";
        if (m > 0) return s > 0 ? (m + "分" + s + "秒") : (m + "分");
        return s + "秒";
    }

    /** 展示单条消息。 */
    private void showMessage(String title, String msg) {
        // Null or empty text falls back to "操作成功" for every caller, error titles included.
        String text = msg == null || msg.isEmpty() ? "操作成功" : msg;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("好的", null)
                .show();
    }

    /** 读取 config 里的 globals，缺失时返回空对象。 */
    private JsonObject getGlobals() {
        // Returns a new empty object when globals are missing, so each caller's own default price
        // applies.
        if (config.has("globals") && config.get("globals").isJsonObject()) {
            return config.getAsJsonObject("globals");
        }
        return new JsonObject();
    }

    /** 读取字符串字段，缺失、为 null 或无法转为字符串时返回默认值。 */
    private static String getStringOrDefault(JsonObject obj, String key, String defaultValue) {
        // getAsString turns numbers and booleans into text and throws on objects and arrays, which
        // the catch turns into the default.
        if (obj != null && obj.has(key)) {
            JsonElement el = obj.get(key);
            if (el != null && !el.isJsonNull()) {
                try {
                    return el.getAsString();
                } catch (Exception e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    private void showRules() {
        // Static help text only; it reads no state, so it can contradict the config values.
        String msg =
                "【开心鱼塘 · 玩法说明】\n\n" +
                        "一、鱼塘商店（点进去有 3 个入口）\n" +
                        "· 购买鱼苗：用银两买鱼苗放入鱼塘，鱼会按鱼种各自的成熟时间自然长大（离线也会成熟）。\n" +
                        "· 购买道具：鱼药（治愈全部病鱼）、换水工具（恢复水质）、烧烤炉（永久解锁烧烤）、新鲜活鱼（烧烤切鱼片）、竹签、冰镇啤酒。\n" +
                        "· 购买调料：每道菜需要 5 种指定调料，先在这里备齐。\n\n" +
                        "二、鱼塘养护（环境会惰性变化）\n" +
                        "· 水温会自然波动（10~35℃），可用「水温+1 / -1」手动调节。\n" +
                        "· 水质会缓慢下降（0~3 级），水质降到 0 时鱼有概率生病。\n" +
                        "· 「换水」需换水工具，把水质恢复到优秀；「使用鱼药」治愈全部病鱼（需鱼药）。\n" +
                        "· 鱼成熟后点「鱼塘养护 → 捞成熟鱼」放入背包；在「背包」点对应鱼条目可直接卖出，或「背包活鱼 → 卖出全部活鱼」统一换银两（按卖价 × 1.5 成熟加成），也能拿去烧烤。\n\n" +
                        "三、厨房\n" +
                        "· 消耗 1 条自己养的活鱼 + 对应 5 种调料，制作一道菜肴放入背包。做菜时会自动收取鱼塘里已成熟的鱼，不用先手动捞；每道菜只认对应的鱼种，厨房里会标注差哪种鱼或哪种调料。\n\n" +
                        "四、烧烤（需先买烧烤炉）\n" +
                        "· 买新鲜活鱼 → 切鱼片 → 穿竹签（需竹签）→ 烤鱼串 → 配冰镇啤酒「享用夜宵」。\n" +
                        "· 冰镇啤酒只在「鱼塘商店 → 购买道具」页购买，烧烤页不单独卖。\n" +
                        "· 享用夜宵：消耗烤鱼串 + 啤酒，得银两并改善水质。\n\n" +
                        "五、背包\n" +
                        "· 显示你拥有的全部物品（鱼 / 调料 / 道具 / 做好的菜）。每种做好的菜单独一行，点一下就把它全部卖出；也可「卖出全部菜肴」一次卖光。\n\n" +
                        "六、等级与容量\n" +
                        "· 鱼塘有等级与容量上限：等级越高可同时喂养的鱼越多。\n" +
                        "· 卖出鱼 / 卖菜 / 享用夜宵可获得经验，经验满自动升级（不花银两）。\n" +
                        "· 不同鱼有解锁等级，等级不足时购买会提示「需Lx解锁」。\n\n" +
                        "所有消耗均使用你的真实银两账户。";
        // A plain close button; dismissing changes nothing.
        new AlertDialog.Builder(this)
                .setTitle("开心鱼塘 · 玩法说明")
                .setMessage(msg)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * 一键制作前的二次确认：提示会先收取塘里已成熟的鱼再做菜。
     */
    private void showCookAllDialog(boolean autoBuy) {
        // Text only; both choices lead to the same confirmation, differing in the autoBuy flag
        // passed on.
        String msg = autoBuy
                ? "一键制作：先自动收取鱼塘成熟的鱼，再把背包能做的鱼做成菜，缺的调料自动花银两补齐。是否继续？"
                : "一键制作：先自动收取鱼塘成熟的鱼，再把背包能做的鱼做成菜（只用现有调料）。是否继续？";
        new AlertDialog.Builder(this).setTitle("一键制作").setMessage(msg)
                .setPositiveButton("确定", (dialog, which) -> cookAllConfirmed(autoBuy, dialog, which))
                .setNegativeButton("取消", null).show();
    }

    /** 一键制作确认后发送请求。 */
    private void cookAllConfirmed(boolean autoBuy, DialogInterface dialog, int which) {
        // The body carries only autoBuy; sendAction routes "cookAll" to the cook-all endpoint, and
        // success refetches state.
        JsonObject body = new JsonObject();
        body.addProperty("autoBuy", autoBuy);
        sendAction("cookAll", body);
    }
}
