/*
 * Runs a player's house screen. It fetches house state from the server, copies the JSON into
 * fields and lists, and draws a status block plus one button per furniture slot or slot action.
 * The buttons buy furniture, run a daily interaction, or send the player to bed and wake them up.
 * Each of these calls is guarded by requestPending and reloads the whole house state after a
 * success, so the screen is redrawn from the server's reply. Between reloads, a one-second
 * main-thread ticker advances the shown sleep time locally. Buttons are keyed by slot and verb, so
 * an unchanged layout is updated in place and accessibility focus can return to the tapped button.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

public class HouseActivity extends AppCompatActivity {

    /**
     * Fallback sentences for a successful interaction, indexed directly by slot number and read
     * only by describeAction.
     */
    private static final String[] actionTexts = {
            "",
            "你往凳子上稳稳一坐，木头温润踏实，浑身都放松了下来。",
            "你动手把案台收拾得干干净净，物件摆得整整齐齐，心里格外舒坦。",
            "你拿起扫帚把地垫细细打扫干净，浮尘扫尽，铺得平平整整，心里格外舒坦。",
            "你把架上的物件逐一整理归位，擦去浮尘，看着就利索。",
            "你按下开关，暖黄的光一下铺满房间，气氛刚刚好。"
    };

    private LinearLayout contentLayout;
    private TextView statusText;
    private ApiService api;
    /**
     * Auth header built once in onCreate and passed to every API call here; an empty value is
     * treated as not logged in.
     */
    private String sessionToken;

    /**
     * Bound to the main looper, so the sleep ticker runs on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can remove the self-reposting ticker.
     */
    private Runnable sleepTicker;

    /**
     * Set just before a buy, interact, sleep or get-up call and cleared in its callback. While it
     * is set, taps and onResume reloads are ignored and the renovate button is disabled;
     * loadHouseInfo itself does not set it.
     */
    private boolean requestPending = false;
    /**
     * Key of the button that started the last action, in the same format as buildButtons, so focus
     * can be put back on it after the buttons are rebuilt.
     */
    private String pendingTag = null;

    /**
     * Zero or below means no house; buildButtons and updateStatusText both branch on this.
     */
    private int houseLevel = 0;
    private String houseName = "";
    private String houseTitle = "";
    private long houseBaseIncome = 0;
    private long houseFurnitureIncome = 0;
    private long furniturePriceSilver = 0;
    private long furniturePriceGold = 0;
    private long currentRate = 0;

    private boolean hasBed = false;
    private boolean slotsFull = false;
    private int validityDays = 0;
    private String expireText = "";
    /**
     * Read only when houseLevel is zero or below, to choose the expired wording over the purchase
     * prompt.
     */
    private boolean houseExpired = false;

    /**
     * Level catalogue from the latest reply; in this screen it is read only by findLevel to name
     * level 1 in the no-house status.
     */
    private final List<HouseLevel> levels = new ArrayList<>();
    private final List<FurnitureSlot> furnitureSlots = new ArrayList<>();

    private int todayInteractCount = 0;
    private int todayInteractTotal = 0;
    private String todayTip = "每个完成按钮每天在时段内点一次才有奖励，不点就没有";

    /**
     * The sleep fields from here to qualityPercent are reset on every load and then re-read from
     * the sleep object; while sleeping is true the ticker also advances elapsedHours.
     */
    private boolean sleeping = false;
    private boolean inSleepWindow = false;
    private boolean overdue = false;
    private boolean canSleep = false;
    private boolean sleptToday = false;
    private double elapsedHours = 0;
    private long estimateIncome = 0;
    /**
     * lastIncome, lastHours and the two lastQuality fields are not reset before parsing, so they
     * keep earlier values when a reply has no sleep object.
     */
    private long lastIncome = 0;
    private long ratePerHour = 0;
    private int lastHours = 0;
    private int snapFurniture = 0;
    private String qualityKind = "";
    private String qualityName = "";
    private String qualityTip = "";
    /**
     * Multiplier on the running income estimate; 1.0 leaves the estimate unchanged.
     */
    private double qualityRate = 1.0;
    private int qualityPercent = 0;
    private String lastQualityName = "";
    private int lastQualityPercent = 0;

    private long silverBalance = 0;
    private long goldBalance = 0;
    private boolean isAuthMember = false;
    /**
     * Upper bound for the locally ticked elapsedHours; the server's max_sleep_hours replaces it,
     * falling back to 11.
     */
    private int maxSleepHours = 11;
    private String sleepWindowText = "睡眠时段：每日22:00-次日09:00，早上9点前请手动起床，超时按双倍时薪罚款（不清零收益）";
    /**
     * Status wording for a player who is in the sleep window but owns no bed; the server's
     * no_bed_text overrides it.
     */
    private String noBedText = "请先购置床铺，解锁睡眠功能";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house);
        contentLayout = findViewById(R.id.houseContent);
        sessionToken = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        TextView title = findViewById(R.id.titleText);
        if (title != null) title.setText("我的住宅");
        trackEvent("house_open");

        // The status text and action container are created before loadHouseInfo and the ticker
        // run, because both paths end in updateStatusText or syncActionButtons, which write into
        // these views.
        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(16);
        statusText.setPadding(8, 8, 8, 16);
        contentLayout.addView(statusText);

        // Holds only action buttons. syncActionButtons treats each child as a Button tagged with a
        // key string.
        actionLayout = new LinearLayout(this);
        actionLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(actionLayout);

        // Added outside actionLayout, so removeAllViews during a rebuild never removes it.
        buildButton = createActionButton("房屋改造");
        buildButton.setOnClickListener(v -> openShop(v));
        contentLayout.addView(buildButton);

        findViewById(R.id.backButton).setOnClickListener(v -> closeActivity(v));

        loadHouseInfo();
        // Started once; it keeps reposting until onDestroy.
        startSleepTicker();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the ticker would keep reposting itself on the main handler after the
        // activity is destroyed.
        if (sleepTicker != null) handler.removeCallbacks(sleepTicker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen returns to the foreground, for example from the shop. It is
        // skipped while a write request is in flight, because that request reloads on success
        // itself.
        if (sessionToken != null && !sessionToken.isEmpty() && !requestPending) {
            loadHouseInfo();
        }
    }

    private void openShop(View v) {
        // The shop is opened in its "menu" mode; taps are ignored while a request is pending.
        if (requestPending) return;
        Intent i = new Intent(this, HouseShopActivity.class);
        i.putExtra("mode", "menu");
        startActivity(i);
    }

    private void closeActivity(View v) { finish(); }

    private void loadHouseInfo() {
        // An empty token stops here with a login toast, and nothing is redrawn.
        if (sessionToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        api.houseInfo(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Replies that arrive while the screen is finishing or destroyed are dropped.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Success means code 0. If data is absent, applyHouseInfo returns at once, and
                // refreshAll then redraws from the previous state.
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    applyHouseInfo(body.getAsJsonObject("data"));
                    refreshAll();
                } else {
                    // The server's message is preferred; a missing body or message falls back to a
                    // generic load-failure text.
                    String msg = (body != null && body.has("message"))
                            ? body.get("message").getAsString() : "加载失败";
                    ToastUtil.showToast(HouseActivity.this, msg);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(HouseActivity.this, "网络错误");
            }
        });
    }

    private void applyHouseInfo(JsonObject d) {
        if (d == null) return;
        // Balances and flags fall back to 0 or false when absent; getLongOr also returns 0 for
        // values that fail to convert.
        silverBalance = getLongOr(d, "silver_balance", 0);
        goldBalance = getLongOr(d, "gold_balance", 0);
        isAuthMember = d.has("is_auth_member") && d.get("is_auth_member").getAsBoolean();
        hasBed = d.has("has_bed") && d.get("has_bed").getAsBoolean();
        slotsFull = d.has("slots_full") && d.get("slots_full").getAsBoolean();
        currentRate = getLongOr(d, "current_rate", 0);
        maxSleepHours = getIntOr(d, "max_sleep_hours", 11);
        if (d.has("sleep_window_text")) sleepWindowText = d.get("sleep_window_text").getAsString();
        if (d.has("no_bed_text")) noBedText = d.get("no_bed_text").getAsString();

        // Both lists are cleared before parsing, so a reply without the section leaves them empty
        // rather than stale.
        levels.clear();
        if (d.has("levels") && d.get("levels").isJsonArray()) {
            JsonArray arr = d.getAsJsonArray("levels");
            for (JsonElement el : arr) {
                // Array entries that are not objects are skipped silently.
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                HouseLevel lv = new HouseLevel();
                lv.level = getIntOr(o, "level", 0);
                lv.name = getStringOr(o, "name", "");
                lv.title = getStringOr(o, "title", "");
                lv.priceSilver = getLongOr(o, "price_silver", 0);
                lv.priceGold = getLongOr(o, "price_gold", 0);
                lv.baseIncome = getLongOr(o, "base_income", 0);
                lv.furniturePriceSilver = getLongOr(o, "furniture_price_silver", 0);
                lv.furniturePriceGold = getLongOr(o, "furniture_price_gold", 0);
                lv.furnitureIncome = getLongOr(o, "furniture_income", 0);
                lv.fullIncome = getLongOr(o, "full_income", 0);
                lv.requireAuth = getIntOr(o, "require_auth", 0);
                // A missing enabled defaults to 1 and a missing furniture_count to 6.
                lv.enabled = getIntOr(o, "enabled", 1);
                lv.furnitureCount = getIntOr(o, "furniture_count", 6);
                levels.add(lv);
            }
        }

        // Level, name and title are reset, so a reply without a house object reads as no house.
        // The income, price, validity and expiry fields change only when the object is present.
        houseLevel = 0;
        houseName = "";
        houseTitle = "";
        houseExpired = d.has("house_expired") && d.get("house_expired").getAsBoolean();
        if (d.has("house") && d.get("house").isJsonObject()) {
            JsonObject h = d.getAsJsonObject("house");
            houseLevel = getIntOr(h, "level", 0);
            houseName = getStringOr(h, "name", "");
            houseTitle = getStringOr(h, "title", "");
            houseBaseIncome = getLongOr(h, "base_income", 0);
            houseFurnitureIncome = getLongOr(h, "furniture_income", 0);
            furniturePriceSilver = getLongOr(h, "furniture_price_silver", 0);
            furniturePriceGold = getLongOr(h, "furniture_price_gold", 0);
            validityDays = getIntOr(h, "validity_days", 0);
            expireText = getStringOr(h, "expire_text", "");
        }

        furnitureSlots.clear();
        if (d.has("furniture_slots") && d.get("furniture_slots").isJsonArray()) {
            JsonArray arr = d.getAsJsonArray("furniture_slots");
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                FurnitureSlot fs = new FurnitureSlot();
                fs.slot = getIntOr(o, "slot", 0);
                fs.name = getStringOr(o, "name", "");
                // Booleans default to false when the key is absent.
                fs.owned = o.has("owned") && o.get("owned").getAsBoolean();
                fs.isBed = o.has("is_bed") && o.get("is_bed").getAsBoolean();
                fs.priceSilver = getLongOr(o, "price_silver", 0);
                fs.priceGold = getLongOr(o, "price_gold", 0);
                fs.income = getLongOr(o, "income", 0);
                fs.interactText = getStringOr(o, "interact", "");
                fs.actionText = getStringOr(o, "action", "");
                fs.dailySilver = getLongOr(o, "daily_reward_silver", 0);
                fs.interactedToday = o.has("interacted_today") && o.get("interacted_today").getAsBoolean();
                fs.actions.clear();
                if (o.has("actions") && o.get("actions").isJsonArray()) {
                    for (JsonElement ae : o.getAsJsonArray("actions")) {
                        if (!ae.isJsonObject()) continue;
                        JsonObject ao = ae.getAsJsonObject();
                        SlotAction sa = new SlotAction();
                        sa.verb = getStringOr(ao, "verb", "");
                        sa.start = getStringOr(ao, "start", "");
                        sa.end = getStringOr(ao, "end", "");
                        // A missing window defaults to "全天". A missing in_window parses as false
                        // here, whereas a new SlotAction, such as the one built by actionsOf,
                        // defaults it to true.
                        sa.windowText = getStringOr(ao, "window_text", "全天");
                        sa.text = getStringOr(ao, "text", "");
                        sa.reward = getLongOr(ao, "reward", 0);
                        sa.doneToday = ao.has("done_today") && ao.get("done_today").getAsBoolean();
                        sa.inWindow = ao.has("in_window") && ao.get("in_window").getAsBoolean();
                        fs.actions.add(sa);
                    }
                }
                furnitureSlots.add(fs);
            }
        }

        // Counts reset to 0 when today_interact is absent.
        todayInteractCount = 0;
        todayInteractTotal = 0;
        if (d.has("today_interact") && d.get("today_interact").isJsonObject()) {
            JsonObject ti = d.getAsJsonObject("today_interact");
            todayInteractCount = getIntOr(ti, "count", 0);
            todayInteractTotal = getIntOr(ti, "total", 0);
            // The tip changes only when the server sends a non-empty one, so the previous or
            // built-in tip stays otherwise.
            if (ti.has("tip") && !ti.get("tip").getAsString().isEmpty()) {
                todayTip = ti.get("tip").getAsString();
            }
        }

        // Reset first, so a reply without a sleep object shows not sleeping and an estimate of 0.
        sleeping = false;
        inSleepWindow = false;
        overdue = false;
        canSleep = false;
        sleptToday = false;
        elapsedHours = 0;
        estimateIncome = 0;
        ratePerHour = 0;
        snapFurniture = 0;
        qualityKind = "";
        qualityName = "";
        qualityTip = "";
        qualityRate = 1.0;
        qualityPercent = 0;
        if (d.has("sleep") && d.get("sleep").isJsonObject()) {
            JsonObject s = d.getAsJsonObject("sleep");
            sleeping = s.has("sleeping") && s.get("sleeping").getAsBoolean();
            inSleepWindow = s.has("in_window") && s.get("in_window").getAsBoolean();
            overdue = s.has("overdue") && s.get("overdue").getAsBoolean();
            canSleep = s.has("can_sleep") && s.get("can_sleep").getAsBoolean();
            sleptToday = s.has("slept_today") && s.get("slept_today").getAsBoolean();
            // Server-side elapsed time; the ticker continues counting from this value until the
            // next load.
            elapsedHours = s.has("elapsed_hours") ? s.get("elapsed_hours").getAsDouble() : 0;
            estimateIncome = getLongOr(s, "estimate_income", 0);
            ratePerHour = getLongOr(s, "rate_per_hour", 0);
            snapFurniture = getIntOr(s, "snap_furniture", 0);
            lastIncome = getLongOr(s, "last_income", 0);
            lastHours = getIntOr(s, "last_hours", 0);
            qualityKind = getStringOr(s, "quality_kind", "");
            qualityName = getStringOr(s, "quality_name", "");
            // A missing quality_rate keeps the multiplier at 1.0, leaving the estimate unscaled.
            qualityRate = s.has("quality_rate") ? s.get("quality_rate").getAsDouble() : 1.0;
            qualityPercent = getIntOr(s, "quality_percent", 0);
            qualityTip = getStringOr(s, "quality_tip", "");
            lastQualityName = getStringOr(s, "last_quality_name", "");
            lastQualityPercent = getIntOr(s, "last_quality_percent", 0);
        }
    }

    /** 动作按钮容器：每个家具槽位或动作一个按钮 */
    private LinearLayout actionLayout;
    /** “房屋改造” 按钮 */
    private Button buildButton;

    /** 按名称播放音效，失败时忽略 */
    private void trackEvent(String cn) {
        // A null or empty name plays nothing; mapActionToKey returns null for unmapped verbs, and
        // that null ends here.
        if (cn == null || cn.isEmpty()) return;
        try { SoundManager.getInstance(this).playByName(cn); } catch (Throwable ignored) {}
    }

    /** 起床时按睡眠质量选择的音效名 */
    private String sleepBackground() {
        // The kind is trimmed and matched exactly. For example, "cold" gives house_ganmao and
        // "deep" gives house_qichuang_jia, while an empty or unknown kind gives house_qichuang.
        String q = qualityKind == null ? "" : qualityKind.trim();
        if ("cold".equals(q)) return "house_ganmao";
        if ("deep".equals(q)) return "house_qichuang_jia";
        return "house_qichuang";
    }

    /** 按钮结构不变时只更新文字和可用状态，否则重建全部按钮 */
    private void syncActionButtons() {
        // Compares the wanted keys with the tags already in actionLayout, position by position.
        // When both lists match, only text and enabled state are patched; otherwise every button
        // is recreated.
        List<ActionButton> desired = buildButtons();
        List<String> existingKeys = new ArrayList<>();
        for (int i = 0; i < actionLayout.getChildCount(); i++) {
            Object tag = actionLayout.getChildAt(i).getTag();
            // A child without a string tag counts as "?", which no key matches, so its presence
            // forces a rebuild.
            existingKeys.add(tag instanceof String ? (String) tag : "?");
        }
        // Example: existing tags ["1:坐", "2:buy"] against wanted keys ["1:坐", "2:bed"] have the
        // same size but differ at index 1, so the buttons are rebuilt.
        boolean sameStructure = (existingKeys.size() == desired.size());
        if (sameStructure) {
            for (int i = 0; i < desired.size(); i++) {
                if (!desired.get(i).key.equals(existingKeys.get(i))) { sameStructure = false; break; }
            }
        }
        if (sameStructure) {
            // On the in-place path, the click listeners from the last rebuild stay attached, still
            // holding the slot and action objects from that rebuild.
            for (int i = 0; i < desired.size(); i++) {
                Button btn = (Button) actionLayout.getChildAt(i);
                // setText is called only when the label really changed, which avoids needless text
                // updates on each refresh.
                if (!desired.get(i).label.contentEquals(btn.getText())) btn.setText(desired.get(i).label);
                btn.setEnabled(desired.get(i).enabled);
            }
            return;
        }
        // The full rebuild recreates every button with its key tag and a fresh listener.
        actionLayout.removeAllViews();
        for (ActionButton ab : desired) {
            Button btn = createActionButton(ab.label);
            btn.setTag(ab.key);
            btn.setEnabled(ab.enabled);
            if (ab.listener != null) btn.setOnClickListener(ab.listener);
            actionLayout.addView(btn);
        }
        // Focus is restored only on this rebuild path; the in-place path above leaves pendingTag
        // untouched.
        restorePendingFocus();
    }

    private void showGetUpConfirm() {
        StringBuilder msg = new StringBuilder();
        // The rested-time line appears only when some time has elapsed; 0 hours omits it.
        if (elapsedHours > 0) {
            msg.append("本次已休息：").append(formatDuration(elapsedHours)).append("\n");
        }
        msg.append("起床后本次休息立即结算结束，今天不能再上床睡觉。\n");
        // The overdue warning comes from the flag parsed on the last load.
        if (overdue) {
            msg.append("⚠ 已超过早上 9 点，现在起床按双倍时薪罚款（从收益中扣除，不清零）。\n");
        }
        msg.append("\n确定要现在起床吗？");
        AlertDialog dlg =
                new AlertDialog.Builder(this)
                .setTitle("确认起床")
                .setMessage(msg.toString())
                .setPositiveButton("确认起床", (dialog, which) -> onGetUpConfirmed(dialog, which))
                .setNegativeButton("继续睡", null)
                .create();
        // When the dialog shows, focus and accessibility focus go to "继续睡", so the default focused
        // choice does not wake the player. Any failure while focusing is ignored.
        dlg.setOnShowListener(d -> {
            try {
                dlg.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).requestFocus();
                dlg.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            } catch (Throwable ignored) {}
        });
        dlg.show();
    }

    private void onGetUpConfirmed(DialogInterface d, int w) { requestGetUp(); }

    private void showBuyDialog(FurnitureSlot fs) {
        // Owned slots get a toast instead of a dialog.
        if (fs.owned) {
            ToastUtil.showToast(this, "该槽位已购置家具");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("家具：").append(fs.name)
          .append(fs.isBed ? "（床）" : "").append("\n")
          .append("价格：").append(formatMoney(fs.priceSilver)).append(" 银两");
        // Gold is added to the price only when it is above 0.
        if (fs.priceGold > 0) sb.append(" + ").append(formatMoney(fs.priceGold)).append(" 金币");
        sb.append("\n");
        // Beds have no daily actions, so the reward section is skipped for them.
        if (!fs.isBed) {
            List<SlotAction> acts = actionsOf(fs);
            // One action gets a single line with its window. Several actions get a summed header
            // plus one line each; for example, rewards of 50 and 30 show a total of 80 silver per
            // day.
            if (acts.size() == 1) {
                SlotAction action = acts.get(0);
                sb.append("每日完成：").append(actionVerb(action, fs)).append(fs.name)
                  .append("（时段 ").append(action.windowText).append("）")
                  .append("，奖励 ").append(formatMoney(action.reward)).append(" 银两/天\n")
                  .append("（每天在时段内点一次才发奖，不点就没有）\n");
            } else if (acts.size() > 1) {
                long total = 0;
                for (SlotAction sa : acts) total += sa.reward;
                sb.append("每日完成（合计 ").append(formatMoney(total)).append(" 银两/天，")
                  .append("每个动作各领一次）：\n");
                for (SlotAction sa : acts) {
                    sb.append("· ").append(actionVerb(sa, fs)).append(fs.name)
                      .append("：奖励 ").append(formatMoney(sa.reward)).append(" 银两")
                      .append("，时段 ").append(sa.windowText)
                      .append("\n");
                }
                sb.append("（每个动作每天在时段内点一次才发奖，不点就没有）\n");
            } else if (fs.dailySilver > 0) {
                sb.append("每日完成奖励：").append(formatMoney(fs.dailySilver)).append(" 银两/天\n");
            }
        }
        sb.append("\n")
          .append("家具直接绑定当前房屋：不可拆卸、不可收纳、不可出售、不可移动；升级房屋时按比例回收返还银两（默认五折）。\n")
          .append("是否确认购买？");
        new AlertDialog.Builder(this)
                .setTitle("确认购买家具")
                .setMessage(sb.toString())
                .setPositiveButton("确认购买", (dialog, which) -> onBuyConfirmed(fs, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onBuyConfirmed(FurnitureSlot fs, DialogInterface d, int w) { requestBuyFurniture(fs.slot); }

    /** 获取动作列表：若无显式 actions，用 action 作为兜底，用 daily_reward_silver 作为奖励 */
    private static List<SlotAction> actionsOf(FurnitureSlot fs) {
        // Returns the slot's own list when it has entries. Otherwise it returns a one-item list
        // whose verb is the slot's action text and whose reward is dailySilver, so the result
        // always has at least one element.
        if (!fs.actions.isEmpty()) return fs.actions;
        List<SlotAction> list = new ArrayList<>();
        SlotAction a = new SlotAction();
        a.verb = fs.actionText; a.reward = fs.dailySilver;
        list.add(a);
        return list;
    }

    /** 按钮文字：动词 + 家具名，今日已完成时加后缀 */
    private static String buildActionLabel(FurnitureSlot fs, SlotAction a) {
        // Example: verb "坐" with furniture "凳子" gives "坐凳子", or "坐凳子（今日已完成）" once done today.
        String verb = actionVerb(a, fs);
        String label = verb + fs.name;
        return a.doneToday ? label + "（今日已完成）" : label;
    }

    /** 动作动词：优先 a.verb，无则由槽位动作/家具名映射 */
    private static String actionVerb(SlotAction a, FurnitureSlot fs) {
        // A non-blank verb is trimmed and used as is; otherwise defaultVerb receives the slot's
        // action text and the furniture name.
        if (a != null && a.verb != null && !a.verb.trim().isEmpty()) return a.verb.trim();
        return defaultVerb(fs.actionText, fs.name);
    }

    /** 未填 verb 时优先用槽位动作，否则按家具名关键词映射动词 */
    private static String defaultVerb(String name, String fullDesc) {
        // The first argument is the slot's action text and the second is the furniture name.
        // Keywords are tested in order and the first hit wins; for example, a name containing both
        // 书 and 架 yields "看", because 书 is tested first.
        if (name != null && !name.trim().isEmpty()) return name.trim();
        String d = fullDesc == null ? "" : fullDesc;
        if (d.contains("沙发")) return "坐";
        if (d.contains("电视")) return "看";
        if (d.contains("浴") || d.contains("澡")) return "泡";
        if (d.contains("书")) return "看";
        if (d.contains("毯") || d.contains("垫")) return "躺";
        if (d.contains("琴")) return "弹";
        if (d.contains("灯")) return "开关";
        if (d.contains("花") || d.contains("植")) return "浇";
        if (d.contains("画")) return "赏";
        if (d.contains("椅") || d.contains("凳") || d.contains("墩")) return "坐";
        if (d.contains("桌") || d.contains("案") || d.contains("台")) return "收拾";
        if (d.contains("柜") || d.contains("架") || d.contains("格")) return "整理";
        if (d.contains("床")) return "躺";
        // A name that matches no keyword yields "玩玩"; an empty name yields "互动".
        return d.isEmpty() ? "互动" : "玩玩";
    }

    /** 互动成功但服务端未返回消息时的默认描述 */
    private static String describeAction(int slot, String action) {
        // Only indexes 1 up to the end of actionTexts are used. Slot 0 and any slot past
        // the table fall through to the generic sentence.
        if (slot >= 1 && slot < actionTexts.length && !actionTexts[slot].isEmpty()) {
            return actionTexts[slot];
        }
        // The second argument is the furniture name passed in by requestInteract; a blank name
        // reads as "这件家具".
        String verb = (action != null && !action.trim().isEmpty()) ? action.trim() : "这件家具";
        return "你端详着" + verb + "，越看越喜欢。";
    }

    private void requestBuyFurniture(int slotIdx) {
        if (requestPending) return;
        // Marked pending before the call, and refreshAll runs right away so the renovate button is
        // disabled during the request.
        requestPending = true;
        refreshAll();
        JsonObject body = new JsonObject();
        // The request body carries only the slot number.
        body.addProperty("slot", slotIdx);
        api.houseBuyFurniture(sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Cleared before the reload or refresh, so both see the request as finished;
                // success reloads everything, while failure just redraws.
                requestPending = false;
                JsonObject res = response.body();
                String msg = (res != null && res.has("message")) ? res.get("message").getAsString() : "";
                if (res != null && res.has("code") && res.get("code").getAsInt() == 0) {
                    ToastUtil.showToast(HouseActivity.this, msg.isEmpty() ? "购买成功" : msg);
                    loadHouseInfo();
                } else {
                    ToastUtil.showToast(HouseActivity.this, msg.isEmpty() ? "购买失败" : msg);
                    refreshAll();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                ToastUtil.showToast(HouseActivity.this, "网络错误");
                refreshAll();
            }
        });
    }

    private Button createActionButton(String text) {
        // Shared style for every action button and the renovate button; margins are in pixels,
        // while the text size uses the default scaled unit.
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(18);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(0xFF2E2940);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 8);
        b.setLayoutParams(lp);
        return b;
    }

    /** 动作按钮描述：标签键、文字、点击事件、是否可用 */
    private static class ActionButton {
        /**
         * key drives the structure comparison in syncActionButtons and the focus lookup; a null
         * listener leaves the button without a click handler.
         */
        final String key; final String label; final View.OnClickListener listener; final boolean enabled;
        ActionButton(String k, String l, View.OnClickListener lst, boolean e) { key = k; label = l; listener = lst; enabled = e; }
    }

    /** 记下按钮标签以便刷新后恢复焦点，然后发起互动请求 */
    private void startInteract(FurnitureSlot fs, SlotAction action) {
        if (requestPending) return;
        // Must match the key format in buildButtons, which uses the raw a.verb and not
        // actionVerb(). Otherwise restorePendingFocus finds no button with this tag.
        pendingTag = fs.slot + ":" + action.verb;
        requestInteract(fs, action);
    }

    private void onSlotTapped(FurnitureSlot fs) {
        if (requestPending) return;
        // Uses the same key suffix as buildButtons. An owned bed toggles sleep: if already
        // sleeping, it asks before getting up, otherwise it requests sleep. Every other case here,
        // including an unowned bed, opens the buy dialog.
        pendingTag = fs.slot + (fs.isBed && fs.owned ? ":bed" : ":buy");
        if (fs.isBed && fs.owned) {
            if (sleeping) showGetUpConfirm();
            else requestSleep();
        } else {
            showBuyDialog(fs);
        }
    }

    private static String getStringOr(JsonObject o, String k, String def) {
        // Each of these helpers returns the default for a missing key, a JSON null, or any
        // conversion exception, such as a non-numeric string read as a number.
        try { JsonElement e = o.get(k); return (e == null || e.isJsonNull()) ? def : e.getAsString(); } catch (Exception e) { return def; }
    }
    private static long getLongOr(JsonObject o, String k, long def) {
        try { JsonElement e = o.get(k); return (e == null || e.isJsonNull()) ? def : e.getAsLong(); } catch (Exception e) { return def; }
    }
    private static int getIntOr(JsonObject o, String k, int def) {
        try { JsonElement e = o.get(k); return (e == null || e.isJsonNull()) ? def : e.getAsInt(); } catch (Exception e) { return def; }
    }

    /** 睡眠中每秒累加已睡时长，不超过最长睡眠小时数 */
    private void startSleepTicker() {
        // Each tick adds 1/3600 of an hour, so 3600 ticks while sleeping add exactly one hour. The
        // total is clamped to maxSleepHours; for example, at 11 it never shows more than 11 hours.
        sleepTicker = new Runnable() {
            @Override public void run() {
                if (!isFinishing() && sleeping) {
                    elapsedHours += 1.0 / 3600.0;
                    if (elapsedHours > maxSleepHours) elapsedHours = maxSleepHours;
                    updateStatusText();
                }
                // Reposts itself every second even when not sleeping, so counting resumes as soon
                // as a reload sets sleeping to true.
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(sleepTicker, 1000);
    }

    /**
     * Returns the first level with that number, or null when the list has none.
     */
    private HouseLevel findLevel(int lv) { for (HouseLevel x : levels) if (x.level == lv) return x; return null; }

    private void refreshAll() {
        // The status is redrawn before the buttons, then the renovate button follows
        // requestPending.
        updateStatusText();
        syncActionButtons();
        if (buildButton != null) buildButton.setEnabled(!requestPending);
    }

    private void restorePendingFocus() {
        // The tag is consumed once, so a later rebuild without a new tap moves no focus.
        String tag = pendingTag;
        pendingTag = null;
        if (tag == null || actionLayout == null) return;
        // Runs 150 ms later on the layout's queue with the captured tag, so clearing pendingTag
        // above does not affect it.
        actionLayout.postDelayed(() -> HouseActivity.this.focusByTag(tag), 150);
    }

    /** 给带有该标签的按钮设置无障碍焦点 */
    private void focusByTag(String tag) {
        // Focuses the first child whose tag equals the key; nothing happens if no such button
        // exists anymore.
        if (isFinishing() || actionLayout == null) return;
        for (int i = 0; i < actionLayout.getChildCount(); i++) {
            View child = actionLayout.getChildAt(i);
            if (tag.equals(child.getTag())) {
                child.performAccessibilityAction(
                        android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            }
        }
    }

    private void requestInteract(FurnitureSlot fs, SlotAction action) {
        if (requestPending) return;
        requestPending = true;
        refreshAll();
        JsonObject body = new JsonObject();
        body.addProperty("slot", fs.slot);
        // The verb sent is the resolved one from actionVerb, not the raw verb used in button keys.
        String verb = actionVerb(action, fs);
        if (!verb.isEmpty()) body.addProperty("action", verb);
        api.houseInteract(sessionToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                JsonObject res = response.body();
                String msg = (res != null && res.has("message")) ? res.get("message").getAsString() : "";
                if (res != null && res.has("code") && res.get("code").getAsInt() == 0) {
                    // With no server message, the local fallback sentence for this slot is used.
                    String text = msg.isEmpty() ? describeAction(fs.slot, fs.name) : msg;
                    // The sound key comes from the resolved verb. For example, "坐" plays
                    // house_zuo, while "开关" maps to null and plays nothing.
                    trackEvent(mapActionToKey(verb)); showSimpleDialog(verb + fs.name, text);
                    loadHouseInfo();
                } else {
                    // A failed interaction shows a dialog rather than a toast, titled with the
                    // verb and furniture name.
                    showSimpleDialog(verb + fs.name, msg.isEmpty() ? "完成失败" : msg);
                    refreshAll();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                ToastUtil.showToast(HouseActivity.this, "网络错误");
                refreshAll();
            }
        });
    }

    private void requestSleep() {
        if (requestPending) return;
        requestPending = true;
        refreshAll();
        // The sleep request sends only the auth header.
        api.houseSleep(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                JsonObject res = response.body();
                String msg = (res != null && res.has("message")) ? res.get("message").getAsString() : "";
                if (res != null && res.has("code") && res.get("code").getAsInt() == 0) {
                    // On success, the sleep sound plays and the reload brings in the server's
                    // sleeping state, which the ticker then advances.
                    trackEvent("house_shuijiao"); showSimpleDialog("开始休息", msg.isEmpty() ? "已上床，开始休息" : msg);
                    loadHouseInfo();
                } else {
                    showSimpleDialog("现在不能睡", msg.isEmpty() ? "上床失败" : msg);
                    refreshAll();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                ToastUtil.showToast(HouseActivity.this, "网络错误");
                refreshAll();
            }
        });
    }

    private void requestGetUp() {
        if (requestPending) return;
        requestPending = true;
        refreshAll();
        api.houseAwake(sessionToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                JsonObject res = response.body();
                String msg = (res != null && res.has("message")) ? res.get("message").getAsString() : "";
                if (res != null && res.has("code") && res.get("code").getAsInt() == 0) {
                    // The sound is chosen before loadHouseInfo replaces qualityKind, so it
                    // reflects the quality parsed while the player was still sleeping.
                    trackEvent(sleepBackground());
                    showSimpleDialog("起床结算", msg.isEmpty() ? "起床成功" : msg);
                    loadHouseInfo();
                } else {
                    ToastUtil.showToast(HouseActivity.this, msg.isEmpty() ? "起床失败" : msg);
                    refreshAll();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
                ToastUtil.showToast(HouseActivity.this, "网络错误");
                refreshAll();
            }
        });
    }

    private void showSimpleDialog(String title, String msg) {
        // A one-button dialog; dismissing it does nothing else.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("好的", null)
                .show();
    }

    /** 将动作动词映射到音效名（house_zuo / house_zhengli / house_guandeng / house_dasao / house_kaideng / house_shouzhuo） */
    private static String mapActionToKey(String verb) {
        // Matches the trimmed verb exactly against six verbs; anything else returns null.
        if (verb == null) return null;
        switch (verb.trim()) {
            case "坐": return "house_zuo";
            case "整理": return "house_zhengli";
            case "关": return "house_guandeng";
            case "打扫": return "house_dasao";
            case "开": return "house_kaideng";
            case "收拾": return "house_shouzhuo";
        }
        return null;
    }

    private List<ActionButton> buildButtons() {
        List<ActionButton> list = new ArrayList<>();
        // With no house, or a house without slot data, one disabled placeholder keyed "none" and
        // without a listener is shown instead.
        if (houseLevel > 0 && !furnitureSlots.isEmpty()) {
            for (FurnitureSlot fs : furnitureSlots) {
                if (fs.owned && !fs.isBed) {
                    for (SlotAction a : actionsOf(fs)) {
                        // The key uses the raw verb, matching the key that startInteract writes to
                        // pendingTag.
                        String key = fs.slot + ":" + a.verb;
                        String label = buildActionLabel(fs, a);
                        list.add(new ActionButton(key, label,
                                v -> startInteract(fs, a), true));
                    }
                } else {
                    // An owned bed gets the sleep button; an unowned slot, bed or not, gets the
                    // buy button.
                    String key = fs.slot + (fs.isBed && fs.owned ? ":bed" : ":buy");
                    String label = buttonTextFor(fs);
                    list.add(new ActionButton(key, label,
                                v -> onSlotTapped(fs), true));
                }
            }
        } else {
            // The placeholder text tells apart having no house from having a house with no slot
            // data.
            String label = houseLevel <= 0 ? "还没有房屋，点下方「房屋改造」" : "家具配置暂未开放";
            list.add(new ActionButton("none", label, null, false));
        }
        return list;
    }

    private String buttonTextFor(FurnitureSlot fs) {
        // An owned bed shows get-up or go-to-bed based on sleeping. An owned non-bed slot labels
        // its first action, and an unowned slot shows the silver price.
        if (fs.isBed && fs.owned) return sleeping ? "起床" : "上床睡觉";
        return fs.owned ? buildActionLabel(fs, actionsOf(fs).get(0)) : "购买 " + fs.name + "（" + formatMoney(fs.priceSilver) + " 银两）";
    }

    private static String formatDuration(double hours) {
        // Rounded to whole seconds, and zero units at the front are dropped. For example, 1.5
        // hours becomes 5400 s, shown as "1 小时 30 分 0 秒"; 0.01 hours becomes 36 s, shown as "36
        // 秒".
        int totalSec = (int) Math.round(hours * 3600);
        int h = totalSec / 3600; int m = (totalSec % 3600) / 60; int s = totalSec % 60;
        if (h > 0) return h + " 小时 " + m + " 分 " + s + " 秒";
        if (m > 0) return m + " 分 " + s + " 秒";
        return s + " 秒";
    }

    private static String formatDecimal(double v) {
        // Two decimals, then trailing zeros and a bare point are stripped. For example, 12.50
        // becomes "12.5" and 3.00 becomes "3".
        String s = String.format("%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private void updateStatusText() {
        StringBuilder sb = new StringBuilder();
        // The no-house lines come first, and the sleep section follows in every case.
        if (houseLevel <= 0) {
            if (houseExpired) {
                sb.append("房屋产权已到期：房屋与屋内家具已收回，点下方的「房屋改造」重新购买。\n\n");
            } else {
                sb.append("当前还没有房屋，点下方的「房屋改造」进入购买页：\n");
                // Level 1 is named only if the catalogue contains it; otherwise just the blank
                // lines follow.
                HouseLevel lv1 = findLevel(1);
                if (lv1 != null) sb.append(lv1.name).append("（").append(lv1.title).append("）");
                sb.append("\n\n");
            }
        }
        if (sleeping) {
            // Shows the level and furniture snapshot reported for this sleep next to the ticking
            // elapsed time.
            sb.append("睡眠中：已睡 ").append(formatDuration(elapsedHours)).append("（快照：第 ").append(houseLevel).append(" 档、").append(snapFurniture).append(" 件家具）\n");
            if (!qualityTip.isEmpty()) {
                sb.append(qualityTip).append("\n");
            }
            sb.append("每小时收益：").append(formatMoney(ratePerHour)).append("\n");
            // Estimate = elapsed hours × hourly rate × quality multiplier, truncated; for example,
            // 2.5 h × 100 × 1.2 gives 300.
            sb.append("当前预计可得：").append(formatMoney((long)(elapsedHours * ratePerHour * qualityRate))).append("\n");
            if (overdue) {
                sb.append("⚠ 已超过早上 9 点，现在起床将按双倍时薪罚款（从收益中扣除，不清零）。\n");
            }
        } else {
            sb.append("睡眠状态：未上床。");
            // Reasons are checked in order and only the first applies: outside the window, already
            // slept today, no house, no bed, then free to sleep.
            if (!inSleepWindow) sb.append("当前不在睡眠时段（22:00-次日09:00），到了时段点「上床睡觉」即可。");
            else if (sleptToday) sb.append("今日已睡过（每日仅一次）。");
            else if (houseLevel <= 0) sb.append("还没有房屋。");
            else if (!hasBed) sb.append(noBedText);
            else sb.append("可以上床休息。");
            sb.append("\n");
            // The last-sleep line appears only when hours or income are positive. A positive
            // percentage reads as a raise, a negative one as a cut shown without its sign, and 0
            // reads as normal.
            if (lastHours > 0 || lastIncome > 0) {
                sb.append("上次睡眠：").append(lastHours).append(" 小时，");
                if (!lastQualityName.isEmpty()) {
                    sb.append("状态【").append(lastQualityName).append("】");
                    if (lastQualityPercent > 0) sb.append("收益提升").append(lastQualityPercent).append("%");
                    else if (lastQualityPercent < 0) sb.append("收益降低").append(-lastQualityPercent).append("%");
                    else sb.append("收益正常");
                    sb.append("，");
                }
                sb.append("获得 ").append(formatMoney(lastIncome)).append("\n");
            }
        }
        // The expiry text shows only while a house is held, so a leftover value is hidden once
        // houseLevel drops to 0.
        if (houseLevel > 0 && !expireText.isEmpty()) {
            sb.append("\n").append(expireText).append("\n");
        }
        statusText.setText(sb.toString());
    }

    private static String formatMoney(long amount) {
        // Amounts are scaled to 万亿, 亿 or 万 at the first threshold they reach. For example, 123456
        // becomes 12.3456, formatted as "12.35万", and 10000 becomes "1万"; amounts below 10000 and
        // negatives print unchanged.
        if (amount >= 1000000000000L) return formatDecimal(amount / 1000000000000.0) + "万亿";
        if (amount >= 100000000L) return formatDecimal(amount / 100000000.0) + "亿";
        if (amount >= 10000L) return formatDecimal(amount / 10000.0) + "万";
        return String.valueOf(amount);
    }

    /**
     * One entry of the level catalogue, filled by applyHouseInfo with the defaults given there.
     */
    private static class HouseLevel { int level; String name; String title; long priceSilver, priceGold; long baseIncome, furniturePriceSilver, furniturePriceGold, furnitureIncome, fullIncome; int requireAuth, enabled, furnitureCount; }

    /**
     * The defaults here apply when actionsOf builds a fallback action; applyHouseInfo sets every
     * field from the reply.
     */
    private static class SlotAction { String verb = ""; String start = ""; String end = ""; String windowText = "全天"; String text = ""; long reward = 0; boolean doneToday = false; boolean inWindow = true; }

    /**
     * One furniture slot from the reply; actions is final and filled during parsing, and an empty
     * list makes actionsOf fall back to actionText and dailySilver.
     */
    private static class FurnitureSlot { int slot; String name; boolean owned; boolean isBed; long priceSilver, priceGold, income; String interactText = ""; String actionText = ""; long dailySilver = 0; boolean interactedToday = false; final List<SlotAction> actions = new ArrayList<>(); }
}
