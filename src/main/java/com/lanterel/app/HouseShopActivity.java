/*
 * Fetches the user's house and furniture data with one house_info request and renders it as three
 * kinds of page, chosen by the "mode" intent extra: a two-option menu, a list of house levels to
 * buy, or furniture pages. onCreate reads the extras and calls loadHouseInfo. applyHouseData
 * parses the response into the balance fields and the level and slot lists, and refreshContent
 * then rebuilds the info text and the button list for the current mode. The menu and level-picker
 * buttons do not switch the current page; each starts a new instance of this activity with
 * different extras. Purchase buttons open a confirm dialog that calls upgradeHouse or
 * buyFurniture, which share the requestPending flag, and a successful purchase reloads everything
 * through loadHouseInfo.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的房屋 + 建筑装饰（家具）独立页面
 * 渲染接口 house_info
 */
public class HouseShopActivity extends AppCompatActivity {

    private ApiService api;
    private String token;
    private TextView titleView;
    private TextView infoView;
    private LinearLayout listContainer;
    /**
     * Set just before a purchase request is sent and cleared in its callbacks; while it is true,
     * upgradeHouse and buyFurniture return at once, so repeated confirms send only one request.
     */
    private boolean requestPending = false;
    /**
     * refreshContent treats any value other than "menu" or "furniture" as house mode, so an
     * unknown extra shows the house list.
     */
    private String mode = "house"; // "house" / "furniture" / "menu"
    private int selectedLevel = 0; // furniture 模式下指定的档位（0 = 先显示档位选择）
    /**
     * Zero or below means the user has no house; every furniture level then shows as blocked, and
     * the recycle warning in showHouseConfirm is left out.
     */
    private int houseLevel = 0;
    private long silverBalance = 0;
    private long goldBalance = 0;
    private boolean isAuthMember = false;
    /**
     * Only shown in the house confirm text; exactly 50 also adds the half-price note there.
     */
    private int recyclePercent = 50;
    /**
     * A server-computed amount that is shown as-is; this class does not derive it from the
     * percent.
     */
    private long recycleSilver = 0;
    private int validityDays = 0;
    /**
     * The number of distinct owned slots, which is shown in the recycle warning before buying a
     * new house.
     */
    private int ownedFurnitureCount = 0;
    /**
     * Rebuilt in server order on every load; the house list and the level picker both iterate it
     * in that order.
     */
    private final List<HouseLevel> houseLevels = new ArrayList<>();
    /**
     * Read only in applyHouseData to mark owned furniture items and count them.
     */
    private final List<FurnitureSlot> furnitureSlots = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_shop);
        // titleView and listContainer must be set before loadHouseInfo, because its callbacks
        // write to both.
        titleView = findViewById(ResourceIds.resourceId2131363580);
        listContainer = findViewById(ResourceIds.resourceId2131362192);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        // A missing "mode" extra, or a missing intent, falls back to house mode on the next line.
        mode = getIntent() != null ? getIntent().getStringExtra("mode") : null;
        if (mode == null) mode = "house";
        // A level of 0 in furniture mode means the level picker is shown instead of a single
        // level's items.
        selectedLevel = getIntent() != null ? getIntent().getIntExtra("level", 0) : 0;

        boolean isFurn = "furniture".equals(mode);
        boolean isMenu = "menu".equals(mode);
        // This header view is separate from titleView; findViewById returns null when the id is
        // not in the layout, hence the check.
        TextView titleTxt = findViewById(ResourceIds.resourceId2131363675);
        if (titleTxt != null) {
            if (isMenu) titleTxt.setText("房屋改造");
            else if (!isFurn) titleTxt.setText("升级房屋");
            else titleTxt.setText(selectedLevel > 0 ? "第 " + selectedLevel + " 档家具" : "购买家具");
        }

        // infoView is added as child 0 of listContainer; refreshContent keeps index 0 and removes
        // everything after it, so nothing may be inserted before it.
        infoView = new TextView(this);
        infoView.setTextColor(0xFFFFFFFF);
        infoView.setTextSize(16);
        infoView.setPadding(8, 8, 8, 16);
        listContainer.addView(infoView);

        findViewById(ResourceIds.resourceId2131361924).setOnClickListener(this::onBackClick);

        // The page shows only infoView's empty text until this request answers.
        loadHouseInfo();
    }

    private void onBackClick(View v) {
        finish();
    }

    /** 升级房屋：以 house 模式重新打开本页 */
    private void onUpgradeHouseClick(View v) {
        Intent it = new Intent(this, HouseShopActivity.class);
        it.putExtra("mode", "house");
        startActivity(it);
    }

    /**
     * No "level" extra is put, so the new page reads 0 and opens the furniture level picker.
     */
    private void onBuyFurnitureClick(View v) {
        Intent it = new Intent(this, HouseShopActivity.class);
        it.putExtra("mode", "furniture");
        startActivity(it);
    }

    // =======================
    // 拉取房屋 / 家具数据
    // =======================
    private void loadHouseInfo() {
        // With no auth header the request is never sent; the page keeps its empty list and only
        // the toast appears.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        api.houseInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks can arrive after the user has left the page; touching views then is
                // skipped.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Only a body whose "code" is exactly 0 counts as success; a missing body or a
                // missing code is handled like an error, and the server message, if any, goes to
                // both the toast and the title.
                if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
                    String msg = body != null && body.has("message") ? body.get("message").getAsString() : "加载失败";
                    ToastUtil.showToast(HouseShopActivity.this, msg);
                    titleView.setText(msg);
                    return;
                }
                // Parsing must run before refreshContent, which reads only the fields and lists
                // set here.
                applyHouseData(body.getAsJsonObject("data"));
                refreshContent();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A failed request leaves the content from any earlier load in place.
                ToastUtil.showToast(HouseShopActivity.this, "网络错误");
            }
        });
    }

    /**
     * Copies one house_info "data" object into the fields and lists. Each numeric or text value
     * goes through jsonInt, jsonLong or jsonString, so a missing or malformed value becomes the
     * default given here instead of throwing.
     */
    private void applyHouseData(JsonObject data) {
        // A missing "data" object leaves every field and list from the previous load untouched.
        if (data == null) return;
        silverBalance = jsonLong(data, "silver_balance", 0);
        goldBalance = jsonLong(data, "gold_balance", 0);
        // A missing key means no auth membership.
        isAuthMember = data.has("is_auth_member") && data.get("is_auth_member").getAsBoolean();
        recyclePercent = jsonInt(data, "recycle_percent", 50);
        recycleSilver = jsonLong(data, "recycle_silver", 0);
        validityDays = jsonInt(data, "validity_days", 0);

        // Reset first so that a response without a "house" object reads as having no house.
        houseLevel = 0;
        if (data.has("house") && data.get("house").isJsonObject()) {
            JsonObject h = data.getAsJsonObject("house");
            houseLevel = jsonInt(h, "level", 0);
        }

        // Both lists are cleared before filling, so a reload replaces entries instead of appending
        // to them.
        houseLevels.clear();
        if (data.has("levels") && data.get("levels").isJsonArray()) {
            for (JsonElement el : data.getAsJsonArray("levels")) {
                if (!el.isJsonObject()) continue;
                JsonObject lj = el.getAsJsonObject();
                HouseLevel lv = new HouseLevel();
                lv.level = jsonInt(lj, "level", 0);
                lv.name = jsonString(lj, "name", "");
                lv.title = jsonString(lj, "title", "");
                lv.priceSilver = jsonLong(lj, "price_silver", 0);
                lv.priceGold = jsonLong(lj, "price_gold", 0);
                lv.baseIncome = jsonLong(lj, "base_income", 0);
                lv.furniturePriceSilver = jsonLong(lj, "furniture_price_silver", 0);
                lv.furniturePriceGold = jsonLong(lj, "furniture_price_gold", 0);
                lv.furnitureIncome = jsonLong(lj, "furniture_income", 0);
                lv.fullIncome = jsonLong(lj, "full_income", 0);
                lv.requireAuth = jsonInt(lj, "require_auth", 0);
                // enabled defaults to 1, so a level without the key is treated as open.
                lv.enabled = jsonInt(lj, "enabled", 1);
                // Defaults to 6 when absent; createHouseButton falls back further only when this
                // is 0 or below.
                lv.furnitureCount = jsonInt(lj, "furniture_count", 6);
                if (lj.has("furniture") && lj.get("furniture").isJsonArray()) {
                    for (JsonElement fel : lj.getAsJsonArray("furniture")) {
                        if (!fel.isJsonObject()) continue;
                        JsonObject fj = fel.getAsJsonObject();
                        // Every furniture entry adds its name here, even an empty one, so this
                        // list and lv.furnitures stay the same length.
                        lv.furnitureNames.add(jsonString(fj, "name", ""));
                        // 本档配置的每条家具作为一个槽位，供"点档位 → 该档家具页"展开；价格取本档统一家具价
                        FurnitureItem fi = new FurnitureItem();
                        fi.slot = jsonInt(fj, "slot", 0);
                        fi.name = jsonString(fj, "name", "");
                        // Slot 1 is treated as the bed; bed items show no daily-reward lines on
                        // the button or in the dialog.
                        fi.isBed = fi.slot == 1;
                        // Every item of a level gets the level's single furniture price, not a
                        // price of its own.
                        fi.priceSilver = lv.furniturePriceSilver;
                        fi.priceGold = lv.furniturePriceGold;
                        fi.dailyRewardSilver = jsonLong(fj, "daily_reward_silver", 0);
                        if (fj.has("actions") && fj.get("actions").isJsonArray()) {
                            for (JsonElement ael : fj.getAsJsonArray("actions")) {
                                if (!ael.isJsonObject()) continue;
                                JsonObject aj = ael.getAsJsonObject();
                                FurnitureAction fa = new FurnitureAction();
                                fa.verb = jsonString(aj, "verb", "");
                                fa.windowText = jsonString(aj, "window_text", "全天");
                                fa.reward = jsonLong(aj, "reward", 0);
                                fi.actions.add(fa);
                            }
                        }
                        lv.furnitures.add(fi);
                    }
                }
                houseLevels.add(lv);
            }
        }

        // Parsed from a separate array; of these entries only slot and owned are read afterwards,
        // by the loop below.
        furnitureSlots.clear();
        if (data.has("furniture_slots") && data.get("furniture_slots").isJsonArray()) {
            for (JsonElement el : data.getAsJsonArray("furniture_slots")) {
                if (!el.isJsonObject()) continue;
                JsonObject fj = el.getAsJsonObject();
                FurnitureSlot fs = new FurnitureSlot();
                fs.slot = jsonInt(fj, "slot", 0);
                fs.name = jsonString(fj, "name", "");
                fs.owned = fj.has("owned") && fj.get("owned").getAsBoolean();
                fs.isBed = fj.has("is_bed") && fj.get("is_bed").getAsBoolean();
                fs.priceSilver = jsonLong(fj, "price_silver", 0);
                fs.priceGold = jsonLong(fj, "price_gold", 0);
                fs.income = jsonLong(fj, "income", 0);
                fs.dailyRewardSilver = jsonLong(fj, "daily_reward_silver", 0);
                fs.actions.clear();
                if (fj.has("actions") && fj.get("actions").isJsonArray()) {
                    for (JsonElement ael : fj.getAsJsonArray("actions")) {
                        if (!ael.isJsonObject()) continue;
                        JsonObject aj = ael.getAsJsonObject();
                        FurnitureAction fa = new FurnitureAction();
                        fa.verb = jsonString(aj, "verb", "");
                        fa.windowText = jsonString(aj, "window_text", "全天");
                        fa.reward = jsonLong(aj, "reward", 0);
                        fs.actions.add(fa);
                    }
                }
                furnitureSlots.add(fs);
            }
        }
        // 按已购槽位统计已购件数，并标记当前居住档位的家具是否已购置
        ownedFurnitureCount = 0;
        if (houseLevel > 0 && !furnitureSlots.isEmpty()) {
            // A set, so a slot listed twice as owned counts once. Only items of the level the user
            // lives in get an owned mark; items of other levels stay false, and
            // createFurnitureButton blocks those levels before it looks at owned. With no house or
            // an empty slot list, ownedFurnitureCount stays 0.
            Set<Integer> owned = new HashSet<>();
            for (FurnitureSlot s : furnitureSlots) if (s.owned) owned.add(s.slot);
            ownedFurnitureCount = owned.size();
            for (HouseLevel lv : houseLevels) {
                if (lv.level != houseLevel) continue;
                for (FurnitureItem fi : lv.furnitures) {
                    fi.owned = owned.contains(fi.slot);
                }
            }
        }
    }

    /**
     * Rebuilds the whole visible page from the parsed fields: the info text, the title, and the
     * button list for the current mode. It is called after every successful load, so all buttons
     * reflect the latest balance and ownership.
     */
    private void refreshContent() {
        StringBuilder info = new StringBuilder();
        info.append("我的银两：").append(formatSilver(silverBalance)).append("\n");
        // A house level of 0 or below is shown as having no house.
        info.append("当前住房：").append(houseLevel <= 0 ? "尚无房屋" : "第 " + houseLevel + " 档").append("\n\n");

        if ("menu".equals(mode)) {
            info.append("请选择要进行的操作：\n");
            info.append("· 升级房屋：列出全部可购房屋档位，花目标档全额房价直接购买任意更高档位。\n");
            info.append("· 购买家具：先选家具档位类型，点哪个档位进入哪个档位的家具页；房屋到什么档位，才能购买什么档位的家具。\n");
            info.append("购买新房会回收现有房屋：旧房屋与已购家具按比例折算返还银两（默认五折），旧屋旧家具回收销毁。\n");
            // The validity line appears only when the server sends a positive day count.
            if (validityDays > 0) info.append("房屋产权有效期 ").append(validityDays).append(" 天：到期后房屋与家具失效，需重新购买。\n");
        } else if ("furniture".equals(mode)) {
            if (selectedLevel > 0) {
                info.append("这是第 ").append(selectedLevel).append(" 档房屋的家具。\n");
                info.append("只有【当前居住档位】的未购家具可以购买；更高档位的家具需要先把房屋升级到对应档位。\n");
                info.append("家具收益走每日完成：一件家具一天总共就领一次奖励（灯的开、关是把一份奖励拆成两半、各领一次，不是领两份）；不完成就没有。\n");
                info.append("家具绑定当前房屋：不可拆卸、不可收纳、不可出售、不可移动；升级房屋时按比例回收返还银两（默认五折）。\n");
            } else {
                info.append("说明：先选家具档位类型，点哪个档位进入哪个档位的家具页。\n");
                info.append("只有【当前居住档位】的未购家具可以购买；更高档位的家具需要先把房屋升级到对应档位。\n");
                info.append("家具收益走每日完成：一件家具一天总共就领一次奖励（灯的开、关是把一份奖励拆成两半、各领一次，不是领两份）；不完成就没有。\n");
                info.append("家具绑定当前房屋：不可拆卸、不可收纳、不可出售、不可移动；升级房屋时按比例回收返还银两（默认五折）。\n");
            }
        } else {
            info.append("说明：房屋支持任意档直购——下面列出全部档位，花目标档全额房价，");
            info.append("买得起就可以直接买；暂时买不起的档位会标注还差多少。\n");
            info.append("购买新房会回收现有房屋：旧房屋与已购家具按比例折算返还银两（默认五折），旧屋旧家具回收销毁。\n");
            if (validityDays > 0) info.append("房屋产权有效期 ").append(validityDays).append(" 天：到期后房屋与家具失效，需重新购买。\n");
            info.append("家具请回主页点「房屋改造」，进入后选「购买家具」单独购买（房屋到什么档位，才能购买什么档位的家具）。\n");
        }
        infoView.setText(info.toString());

        // This overwrites any error text that an earlier failed load put in the title.
        if ("menu".equals(mode)) {
            titleView.setText("房屋改造");
        } else if ("furniture".equals(mode) && selectedLevel > 0) {
            titleView.setText("第 " + selectedLevel + " 档家具");
        } else {
            titleView.setText(houseLevel > 0 ? "第 " + houseLevel + " 档住房" : "尚无房屋");
        }

        // 清掉除 infoView 外的所有子视图
        listContainer.removeViews(1, listContainer.getChildCount() - 1);

        if ("menu".equals(mode)) {
            populateMenu();
        } else if ("furniture".equals(mode)) {
            populateFurnitureList();
        } else {
            populateHouseList();
        }
    }

    /**
     * With a chosen level it lists that level's items, each guarded by createFurnitureButton;
     * without one it lists one picker button per level.
     */
    private void populateFurnitureList() {
        if (selectedLevel > 0) {
            HouseLevel hl = findHouseLevel(selectedLevel);
            // A level number that the server did not send shows a notice instead of items.
            if (hl == null) {
                listContainer.addView(createBodyText("档位配置暂未开放"));
                return;
            }
            listContainer.addView(createHeaderText("第 " + hl.level + " 档家具（" + hl.name + "）"));
            if (hl.furnitures.isEmpty()) {
                listContainer.addView(createBodyText("本档家具配置暂未开放"));
                return;
            }
            for (FurnitureItem fi : hl.furnitures) {
                listContainer.addView(createFurnitureButton(fi, hl.level));
            }
        } else {
            listContainer.addView(createHeaderText("选择家具类型（共 7 档，点哪个档位进入哪个档位的家具页）"));
            // Every level gets a clickable button here, including higher ones; purchase rules are
            // enforced on the level's own page.
            for (HouseLevel hl : houseLevels) {
                listContainer.addView(createFurnitureLevelButton(hl));
            }
        }
    }

    private void populateHouseList() {
        // 房屋模式：列出全部档位，当前档标注"当前居住"，低于当前的档位不可购；
        // 更高档位买得起可直接购买，暂时买不起的档标注还差多少。
        listContainer.addView(createHeaderText("全部房屋档位（点可购买的档位直接购买）"));
        // Each level becomes one button, and createHouseButton decides whether it can be clicked.
        for (HouseLevel lv : houseLevels) {
            listContainer.addView(createHouseButton(lv));
        }
    }

    /** 建筑装饰入口：先给"升级房屋 / 购买家具"两个选项，点哪个进入哪个 */
    private void populateMenu() {
        listContainer.addView(createHeaderText("请选择（升级房屋 / 购买家具）"));
        Button up = createActionButton("升级房屋（只列房屋档位，任意档直购）");
        // Both choices open a new instance of this page; the menu page itself stays below them on
        // the back stack.
        up.setOnClickListener((View v) -> onUpgradeHouseClick(v));
        listContainer.addView(up);
        Button bf = createActionButton("购买家具（点档位进家具页）");
        bf.setOnClickListener((View v) -> onBuyFurnitureClick(v));
        listContainer.addView(bf);
    }

    /**
     * Linear search that returns the first level with this number, or null when none matches.
     */
    private HouseLevel findHouseLevel(int level) {
        for (HouseLevel lv : houseLevels) {
            if (lv.level == level) return lv;
        }
        return null;
    }

    /**
     * Builds one house-level row. The label holds price, income and the furniture names, followed
     * by a status tag, and only a purchasable level gets a click listener.
     */
    private Button createHouseButton(HouseLevel lv) {
        StringBuilder label = new StringBuilder();
        label.append("第 ").append(lv.level).append(" 档 ").append(lv.name)
                .append("（").append(lv.title).append("）").append("\n");
        label.append("售价：").append(formatSilver(lv.priceSilver)).append(" 银两");
        if (lv.priceGold > 0) label.append(" + ").append(formatSilver(lv.priceGold)).append(" 金币");
        label.append("\n基础收益：").append(formatSilver(lv.baseIncome)).append("/小时");
        // Prefers the server count, then the number of configured names, then 6; for example, a
        // count of 0 with four names gives 4.
        int cnt = lv.furnitureCount > 0 ? lv.furnitureCount : (lv.furnitureNames.isEmpty() ? 6 : lv.furnitureNames.size());
        label.append(" · 满配 ").append(formatSilver(lv.fullIncome)).append("/小时（").append(cnt).append(" 件家具）");
        if (!lv.furnitureNames.isEmpty()) label.append("\n本档家具：").append(String.join("、", lv.furnitureNames));
        // 当前档 → "当前居住"；低于当前 → 已拥有更高档位；高于当前 → 买得起可购、买不起显示还差多少。
        String statusTag;
        boolean enabled;
        // The current level and lower levels are never purchasable; only higher levels are checked
        // for purchase.
        if (lv.level == houseLevel) {
            statusTag = "★ 当前居住";
            enabled = false;
        } else if (lv.level < houseLevel) {
            statusTag = "已拥有更高档位";
            enabled = false;
        } else {
            // 可升级档直购目标档房价，不因未逐档升级而禁用；买不起时禁用并显示还差多少。
            enabled = lv.enabled == 1
                    && !(lv.requireAuth == 1 && !isAuthMember)
                    && lv.priceSilver <= silverBalance;
            // Checks run in a fixed order and show only the first failing reason; for example,
            // price 150000 with balance 120000 shows "还差 3万" after formatSilver(30000).
            if (lv.enabled != 1) statusTag = "暂未开放";
            else if (lv.requireAuth == 1 && !isAuthMember) statusTag = "需要授权会员";
            else if (lv.priceSilver > silverBalance)
                statusTag = "银两不足，还差 " + formatSilver(lv.priceSilver - silverBalance);
            else statusTag = null; // 可购买
        }
        if (statusTag != null) label.append("\n【").append(statusTag).append("】");
        else label.append("\n可购买");
        Button btn = createActionButton(label.toString());
        // A blocked level gets no listener and is also disabled and recoloured, so it cannot reach
        // showHouseConfirm.
        if (enabled) btn.setOnClickListener((View v) -> onHouseButtonClick(lv, v));
        else { btn.setEnabled(false); btn.setBackgroundColor(0xFF555066); }
        return btn;
    }

    /** 档位列表行：展示档位名，当前居住档另行标注 */
    private Button createFurnitureLevelButton(HouseLevel lv) {
        StringBuilder label = new StringBuilder();
        label.append("第 ").append(lv.level).append(" 档家具（").append(lv.name).append("）");
        if (lv.level == houseLevel) label.append(" · 当前居住档");
        Button btn = createActionButton(label.toString());
        // The level number is captured for the click handler, which passes it on as an intent
        // extra.
        int level = lv.level;
        btn.setOnClickListener((View v) -> onFurnitureLevelClick(level, v));
        return btn;
    }

    /**
     * Opens a new page in furniture mode for one level; that page loads its own copy of the data.
     */
    private void onFurnitureLevelClick(int level, View v) {
        Intent it = new Intent(this, HouseShopActivity.class);
        it.putExtra("mode", "furniture");
        it.putExtra("level", level);
        startActivity(it);
    }

    private void onHouseButtonClick(HouseLevel lv, View v) {
        showHouseConfirm(lv);
    }

    private void onFurnitureButtonClick(FurnitureItem fi, View v) {
        showFurnitureConfirm(fi);
    }

    // =======================
    // UI 辅助
    // =======================
    private TextView createBodyText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(15);
        tv.setPadding(8, 4, 8, 8);
        return tv;
    }

    private TextView createHeaderText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFFFD54F);
        tv.setTextSize(17);
        tv.setPadding(8, 20, 8, 4);
        return tv;
    }

    /**
     * Shared look for every row; the full-width, wrap-height params with vertical margins keep
     * rows stacked, and setAllCaps(false) keeps the label text as written.
     */
    private Button createActionButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(18);
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundColor(0xFF2E2940);
        btn.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 8);
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * Builds one furniture row for an item of targetLevel. The label describes price and daily
     * rewards and ends with either "可购买" or a bracketed reason, and only a purchasable row is
     * clickable.
     */
    private Button createFurnitureButton(FurnitureItem fi, int targetLevel) {
        StringBuilder label = new StringBuilder();
        label.append(fi.name).append(fi.isBed ? "（床）" : "").append("\n");
        label.append("价格：").append(formatSilver(fi.priceSilver)).append(" 银两");
        if (fi.priceGold > 0) label.append(" + ").append(formatSilver(fi.priceGold)).append(" 金币");
        label.append("\n");
        // Reward text has three shapes: one action, several actions with their total, or, when
        // there are no actions, the flat daily reward, which appears only if it is positive.
        if (!fi.isBed) {
            if (fi.actions.size() == 1) {
                // 单动作：直接写"每日完成：动作 + 家具名（时段 X），奖励 N 银两/天"
                FurnitureAction a = fi.actions.get(0);
                label.append("每日完成：").append(a.verb).append(fi.name)
                        .append("（时段 ").append(a.windowText).append("）")
                        .append("，奖励 ").append(formatSilver(a.reward)).append(" 银两/天").append("\n");
                label.append("（每天在时段内点一次才发奖，不点就没有）").append("\n");
            } else if (fi.actions.size() > 1) {
                // 多动作：列出每个动作 + 时段 + 各自奖励，并标明每天每个动作只发一次奖
                long dayTotal = 0;
                // The total is the plain sum of the action rewards; for example, two actions of
                // 500 show 合计 1000.
                for (FurnitureAction a : fi.actions) dayTotal += a.reward;
                label.append("每日完成（合计 ").append(formatSilver(dayTotal)).append(" 银两/天，")
                        .append("每个动作各领一次）：").append("\n");
                for (FurnitureAction a : fi.actions) {
                    label.append("· ").append(a.verb).append(fi.name)
                            .append("：奖励 ").append(formatSilver(a.reward)).append(" 银两")
                            .append("，时段 ").append(a.windowText)
                            .append("\n");
                }
                label.append("（每个动作每天在时段内点一次才发奖，不点就没有）").append("\n");
            } else if (fi.dailyRewardSilver > 0) {
                // 无动作时显示单一每日完成奖励
                label.append("每日完成奖励：").append(formatSilver(fi.dailyRewardSilver)).append(" 银两/天").append("\n");
            }
        }
        boolean ok;
        String tag;
        // Checks run in order, and the first failing one sets the tag; for example, with house
        // level 3 an item of level 5 shows the upgrade-to-5 tag and never reaches the ownership
        // check.
        if (houseLevel <= 0) {
            ok = false; tag = "请先购买房屋";
        } else if (targetLevel > houseLevel) {
            ok = false; tag = "房屋需先升级到第 " + targetLevel + " 档";
        } else if (targetLevel < houseLevel) {
            ok = false; tag = "旧档位家具，已随旧房屋销毁";
        } else if (fi.owned) {
            ok = false; tag = "已购置";
        } else if (fi.priceSilver > silverBalance) {
            ok = false; tag = "银两不足，还差 " + formatSilver(fi.priceSilver - silverBalance);
        } else {
            ok = true; tag = null;
        }
        Button btn = createActionButton(label.toString() + (ok ? "可购买" : "【" + tag + "】"));
        if (ok) {
            btn.setOnClickListener((View v) -> onFurnitureButtonClick(fi, v));
        } else {
            btn.setEnabled(false);
            btn.setBackgroundColor(0xFF555066);
        }
        return btn;
    }

    /**
     * Formats with two decimals, then trims trailing zeros and a trailing dot; for example, 1.50
     * becomes "1.5" and 2.00 becomes "2".
     */
    private static String formatDecimal(double value) {
        String s = String.format("%.2f", value);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Picks the largest unit whose threshold n reaches and divides by it; for example, 123456789
     * becomes "1.23亿", while 9999, and any negative number, stay as plain digits. Rounding can
     * reach the next value, as 99995 shows "10万".
     */
    private static String formatSilver(long n) {
        if (n >= 1_000_000_000_000L) return formatDecimal(n / 1_000_000_000_000.0) + "万亿";
        if (n >= 100_000_000L) return formatDecimal(n / 100_000_000.0) + "亿";
        if (n >= 10_000L) return formatDecimal(n / 10_000.0) + "万";
        return String.valueOf(n);
    }

    // =======================
    // 弹窗确认
    // =======================
    private void showHouseConfirm(HouseLevel lv) {
        StringBuilder msg = new StringBuilder();
        msg.append("目标房屋：第 ").append(lv.level).append(" 档 ").append(lv.name)
                .append("（").append(lv.title).append("）\n");
        msg.append("房屋售价：").append(formatSilver(lv.priceSilver)).append(" 银两").append("\n");
        msg.append("睡眠收益：").append(formatSilver(lv.baseIncome))
                .append("/小时（仅房屋基础，家具不参与）").append("\n");
        msg.append("家具单价：").append(formatSilver(lv.furniturePriceSilver)).append(" 银两/件").append("\n");
        msg.append("家具收益：购买后走每日完成（每个完成动作有各自时段，时段内点一次才发奖）").append("\n");
        if (validityDays > 0) {
            msg.append("产权有效期：").append(validityDays).append(" 天（到期后房屋与家具失效，需重新购买）").append("\n");
        }
        msg.append("\n");
        if (houseLevel > 0) {
            msg.append("⚠ 购买新房后，现住的第 ").append(houseLevel)
                    .append(" 档房屋与已购 ").append(ownedFurnitureCount).append(" 件家具将被回收销毁，")
                    .append("按 ").append(recyclePercent).append("% 折算返还约 ")
                    .append(formatSilver(recycleSilver)).append(" 银两")
                    .append(recyclePercent == 50 ? "（五折回收）" : "")
                    .append("。").append("\n");
        }
        msg.append("是否确认购买？");
        new AlertDialog.Builder(this).setTitle("确认购买房屋").setMessage(msg.toString())
                .setPositiveButton("确认购买", (d, w) -> confirmBuyHouse(lv, d, w))
                .setNegativeButton("取消", null).show();
    }

    /** 购买家具前二次确认 */
    private void showFurnitureConfirm(FurnitureItem fi) {
        StringBuilder msg = new StringBuilder();
        msg.append("家具：").append(fi.name).append(fi.isBed ? "（床）" : "").append("\n");
        msg.append("价格：").append(formatSilver(fi.priceSilver)).append(" 银两");
        if (fi.priceGold > 0) msg.append(" + ").append(formatSilver(fi.priceGold)).append(" 金币");
        msg.append("\n");
        // This reward text follows the same three cases as createFurnitureButton, so a change to
        // one should be made in the other as well.
        if (!fi.isBed) {
            if (fi.actions.size() == 1) {
                FurnitureAction a = fi.actions.get(0);
                msg.append("每日完成：").append(a.verb).append(fi.name)
                        .append("（时段 ").append(a.windowText).append("）")
                        .append("，奖励 ").append(formatSilver(a.reward)).append(" 银两/天").append("\n");
                msg.append("（每天在时段内点一次才发奖，不点就没有）").append("\n");
            } else if (fi.actions.size() > 1) {
                long dayTotal = 0;
                for (FurnitureAction a : fi.actions) dayTotal += a.reward;
                msg.append("每日完成（合计 ").append(formatSilver(dayTotal)).append(" 银两/天，")
                        .append("每个动作各领一次）：").append("\n");
                for (FurnitureAction a : fi.actions) {
                    msg.append("· ").append(a.verb).append(fi.name)
                            .append("：奖励 ").append(formatSilver(a.reward)).append(" 银两")
                            .append("，时段 ").append(a.windowText)
                            .append("\n");
                }
                msg.append("（每个动作每天在时段内点一次才发奖，不点就没有）").append("\n");
            } else if (fi.dailyRewardSilver > 0) {
                msg.append("每日完成奖励：").append(formatSilver(fi.dailyRewardSilver)).append(" 银两/天").append("\n");
            }
        }
        msg.append("\n");
        msg.append("家具直接绑定当前房屋：不可拆卸、不可收纳、不可出售、不可移动；升级房屋时按比例回收返还银两（默认五折）。").append("\n");
        msg.append("是否确认购买？");
        new AlertDialog.Builder(this).setTitle("确认购买家具").setMessage(msg.toString())
                .setPositiveButton("确认购买", (d, w) -> confirmBuyFurniture(fi, d, w))
                .setNegativeButton("取消", null).show();
    }

    /**
     * The dialog arguments are not used; only the level number goes to the request.
     */
    private void confirmBuyHouse(HouseLevel lv, DialogInterface d, int w) {
        upgradeHouse(lv.level);
    }

    /**
     * Only the slot number is passed on; the request carries no level.
     */
    private void confirmBuyFurniture(FurnitureItem fi, DialogInterface d, int w) {
        buyFurniture(fi.slot);
    }

    // =======================
    // 购买
    // =======================
    private void buyFurniture(int slot) {
        // Guard and flag are set before enqueue, so a second confirm made before the answer
        // arrives is dropped.
        if (requestPending) return;
        requestPending = true;
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        api.houseBuyFurniture(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Cleared on any answer, successful or not, so the user can try again after a
                // failure.
                requestPending = false;
                JsonObject resp = response.body();
                String msg = resp != null && resp.has("message") ? resp.get("message").getAsString() : "";
                // 成功 → 弹窗告知，点确认后再刷新；失败 → Toast
                if (resp != null && resp.has("code") && resp.get("code").getAsInt() == 0) {
                    new AlertDialog.Builder(HouseShopActivity.this).setTitle("购买结果")
                            .setMessage(msg.isEmpty() ? "购买成功" : msg)
                            .setPositiveButton("知道了", (d, w) -> reload(d, w))
                            .setCancelable(false)
                            .show();
                } else {
                    ToastUtil.showToast(HouseShopActivity.this, msg.isEmpty() ? "购买失败" : msg);
                }
            }
            // Re-fetches house_info, so the balance, ownership marks and buttons all update after
            // the purchase.
            private void reload(DialogInterface d, int w) { loadHouseInfo(); }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                ToastUtil.showToast(HouseShopActivity.this, "网络错误");
            }
        });
    }

    /**
     * Same flow as buyFurniture, but the body carries the target level number for a house
     * purchase.
     */
    private void upgradeHouse(int level) {
        if (requestPending) return;
        requestPending = true;
        JsonObject body = new JsonObject();
        body.addProperty("level", level);
        api.houseUpgrade(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                JsonObject resp = response.body();
                String msg = resp != null && resp.has("message") ? resp.get("message").getAsString() : "";
                // 成功 → 弹窗 + 确认后再刷新；失败 → Toast
                if (resp != null && resp.has("code") && resp.get("code").getAsInt() == 0) {
                    new AlertDialog.Builder(HouseShopActivity.this).setTitle("购买结果")
                            .setMessage(msg.isEmpty() ? "购买成功" : msg)
                            .setPositiveButton("知道了", (d, w) -> reload(d, w))
                            .setCancelable(false)
                            .show();
                } else {
                    ToastUtil.showToast(HouseShopActivity.this, msg.isEmpty() ? "购买失败" : msg);
                }
            }
            private void reload(DialogInterface d, int w) { loadHouseInfo(); }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                ToastUtil.showToast(HouseShopActivity.this, "网络错误");
            }
        });
    }

    // =======================
    // 数据模型
    // =======================
    private static class HouseLevel {
        int level; String name; String title;
        long priceSilver; long priceGold; long baseIncome;
        long furniturePriceSilver; long furniturePriceGold; long furnitureIncome; long fullIncome;
        int requireAuth; int enabled; int furnitureCount;
        List<String> furnitureNames = new ArrayList<>();
        final List<FurnitureItem> furnitures = new ArrayList<>();
    }

    /**
     * Furniture of one level; owned is set only for items of the level the user lives in, and
     * stays false elsewhere.
     */
    private static class FurnitureItem {
        int slot; String name; boolean owned; boolean isBed;
        long priceSilver; long priceGold;
        long dailyRewardSilver = 0;
        final List<FurnitureAction> actions = new ArrayList<>();
    }

    /**
     * One entry from furniture_slots; its slot number is matched against FurnitureItem.slot.
     */
    private static class FurnitureSlot {
        int slot; String name; boolean owned; boolean isBed;
        long priceSilver; long priceGold; long income;
        long dailyRewardSilver = 0;
        final List<FurnitureAction> actions = new ArrayList<>();
    }

    /**
     * The defaults match the ones applyHouseData passes when a key is missing.
     */
    private static class FurnitureAction {
        String verb = "";
        String windowText = "全天";
        long reward = 0;
    }

    // =======================
    // JSON 安全取值（缺失、为 null 或取值失败时返回默认值）
    // =======================
    private static int jsonInt(JsonObject o, String key, int def) {
        try {
            com.google.gson.JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return def;
            return e.getAsInt();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Same rules as jsonInt, read as a long, so values larger than an int survive.
     */
    private static long jsonLong(JsonObject o, String key, long def) {
        try {
            com.google.gson.JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return def;
            return e.getAsLong();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A number comes back as its text; an object or array makes getAsString throw, which gives
     * def.
     */
    private static String jsonString(JsonObject o, String key, String def) {
        try {
            com.google.gson.JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return def;
            return e.getAsString();
        } catch (Exception e) {
            return def;
        }
    }
}
