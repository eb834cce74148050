/*
 * Renders the palace screen: it fetches the player's palace state from the server, copies it into
 * fields, and builds a status text plus a vertical list of action buttons from those fields. Each
 * button either opens a confirmation dialog or sends a request, and on success the state is
 * fetched again and the screen is redrawn. The server-derived fields are written only by
 * applyPalaceInfo. A single busy flag drops new requests until the previous callback has run, and
 * pendingAction records which button should get accessibility focus back after a full menu
 * rebuild. The exam is a separate chain of dialogs: fetch a question, submit an answer, then show
 * the next question or fetch the state again.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PalaceActivity extends AppCompatActivity {
    /**
     * Built once in onCreate from the shared client; every request on this screen goes through it.
     */
    private ApiService apiService;
    /**
     * Auth header value built in onCreate and sent with every call; loadPalaceInfo makes no
     * request when it is empty.
     */
    private String token;
    /**
     * The one sound player kept alive; playSound releases it before starting another, and its own
     * listeners clear it when playback ends.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Created in code in onCreate; updateStatusText overwrites its whole text on every refresh.
     */
    private TextView statusText;
    /**
     * Holds one Button per ActionItem, each tagged with the item's key; rebuildMenu compares those
     * tags to decide between relabelling and rebuilding.
     */
    private LinearLayout menuLayout;

    // 操作互斥锁：上一条请求没返回前，屏蔽所有菜单操作，防止连点。
    private boolean busy = false;
    // 重绘菜单后要把无障碍焦点放回的按钮 tag
    private String pendingAction = null;

    // 从 /palace 拉到的状态
    private int rank = 0;
    /**
     * Shown as the current identity; falls back to this default when the server omits rank_name.
     */
    private String rankName = "白身（无官职）";
    private long salary = 0;
    /**
     * When true, every visit label and the buy label switch to prison wording, and confirmBuyRank
     * stops with an explanation.
     */
    private boolean inPrison = false;
    // 皇宫是否开放
    private boolean openNow = true;
    /**
     * Server text about closing hours; shown in place of the default closed message when not
     * empty.
     */
    private String openText = "";
    // 授权限定
    private boolean authRequired = true;
    /**
     * Buying is refused while authRequired is true and this is false; a missing auth_ok field
     * therefore counts as not authorised.
     */
    private boolean authOk = false;
    // 今日状态
    private boolean examDone = false;
    private int examCorrect = 0;
    /**
     * Questions per day; the menu shows the remaining attempts as this minus examAnswered, e.g. 5
     * - 2 shows 3 left.
     */
    private int examCount = 5;
    private int examAnswered = 0;
    private int examPoints = 0;
    /**
     * Discount wording shown for ranks above the first, in the buy label and in the confirmation
     * dialog.
     */
    private String discountText = "原价";
    private boolean faceDone = false;
    private boolean xumaDone = false;
    private boolean qinDone = false;
    private boolean chengDone = false;
    private String faceMood = "";
    /**
     * Income from the most recent audience; the status text shows it only when it is above zero.
     */
    private long lastFaceIncome = 0;
    /**
     * Compared against the quoted rank price before the purchase confirmation is offered.
     */
    private long silverBalance = 0;
    // 任期：到期自动降一级
    private String termText = "";
    /**
     * Length of a rank's term; the confirmation dialog mentions the term only when this is above
     * zero.
     */
    private int termDays = 0;
    // 今日事件，每条各自记是否已参与
    private static class EventInfo {
        /**
         * Server id; it also forms the menu key "event_" + id and is sent as event_id when
         * joining.
         */
        int id;
        String title = "";
        String detail = "";
        String endText = "";
        String joinedText = "";
        /**
         * Joined events are left out of the menu entirely.
         */
        boolean joined;
    }
    /**
     * Refilled from scratch on every state fetch, in the order of the server's array.
     */
    private final List<EventInfo> events = new ArrayList<>();
    // 官职表（从服务端拉）
    private final List<RankInfo> ranks = new ArrayList<>();
    private static class RankInfo {
        /**
         * The display texts fall back to the numeric values when the server omits them; see
         * applyPalaceInfo.
         */
        int rank; String name; String shortDesc; String priceText; String salaryText;
        String effPriceText; // 考核折扣后价
        long price;
        /**
         * Defaults to price when eff_price is absent; confirmBuyRank quotes it whenever it is
         * positive.
         */
        long effPrice; // 考核折扣后的有效价
        long salary;
        /**
         * Each flag defaults to false when the server omits it.
         */
        boolean owned, passed, hasNext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide contentLayout and backButton; titleText is optional, and the
        // status text and menu are created here rather than in the layout.
        setContentView(R.layout.activity_palace);

        token = JsonUtils.buildAuthHeader(this);

        apiService = ApiClient.get().create(ApiService.class);

        TextView titleView = findViewById(R.id.titleText);
        if (titleView != null) {
            titleView.setText("大唐皇宫");
        }

        LinearLayout contentLayout = findViewById(R.id.contentLayout);
        statusText = new TextView(this);
        statusText.setTextColor(0xFFFFFFFF);
        statusText.setTextSize(16);
        statusText.setPadding(8, 8, 8, 16);
        contentLayout.addView(statusText);

        menuLayout = new LinearLayout(this);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(menuLayout);

        // Back only closes the screen and cancels no request, which is why every callback checks
        // isFinishing and isDestroyed before touching the UI.
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        // 进宫音效
        playSound(EventCodes.ENTER_PALACE);
        // First fetch; the menu stays empty until its response arrives.
        loadPalaceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundMusicManager.get(this).setScene("palace");
        // Refetches whenever the screen comes back to the front, so changes made elsewhere show
        // up. It is skipped while a request from this screen is still outstanding, so that
        // request's own refresh is not overtaken.
        if (token != null && !token.isEmpty() && !busy) {
            loadPalaceInfo();
        }
    }

    /** 从 /palace 拉状态 */
    private void loadPalaceInfo() {
        // Without an auth header there is nothing to request, so the user is told and no call is
        // made.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        apiService.palaceInfo(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The response can arrive after the screen has closed; views and dialogs are not
                // touched then.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Only code 0 counts as success. Any other code, or a missing body, shows the
                // server's message or a generic toast and leaves the old state on screen.
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    applyPalaceInfo(body.getAsJsonObject("data"));
                    // Applying the state and redrawing together keeps the status text and the menu
                    // on the same snapshot.
                    refreshUi();
                } else {
                    String message = body != null && body.has("message")
                            ? body.get("message").getAsString() : "加载失败";
                    ToastUtil.showToast(PalaceActivity.this, message);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast(PalaceActivity.this, "网络错误");
                }
            }
        });
    }

    /**
     * Returns the fallback when the key is missing, is JSON null, or cannot be converted (for
     * example an object where a string is expected), so one bad field does not abort the parse.
     */
    private static String getStringOr(JsonObject o, String key, String fallback) {
        try { JsonElement e = o.get(key); return (e == null || e.isJsonNull()) ? fallback : e.getAsString(); }
        catch (Exception ignored) { return fallback; }
    }
    private static int getIntOr(JsonObject o, String key, int fallback) {
        try { JsonElement e = o.get(key); return (e == null || e.isJsonNull()) ? fallback : e.getAsInt(); }
        catch (Exception ignored) { return fallback; }
    }
    private static long getLongOr(JsonObject o, String key, long fallback) {
        try { JsonElement e = o.get(key); return (e == null || e.isJsonNull()) ? fallback : e.getAsLong(); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Copies one /palace data object into the fields; it is called only from a successful
     * loadPalaceInfo, followed by refreshUi. Each absent block resets its fields to defaults
     * instead of keeping the previous values.
     */
    private void applyPalaceInfo(JsonObject data) {
        if (data == null) return;
        rank = getIntOr(data, "rank", 0);
        rankName = getStringOr(data, "rank_name", "白身（无官职）");
        salary = getLongOr(data, "salary", 0);
        inPrison = data.has("in_prison") && data.get("in_prison").getAsBoolean();
        // 皇宫开放状态；字段缺失时默认开放
        openNow = !data.has("open_now") || data.get("open_now").getAsBoolean();
        openText = getStringOr(data, "open_text", "");
        // 授权限定
        authRequired = !data.has("auth_required") || data.get("auth_required").getAsBoolean();
        authOk = data.has("auth_ok") && data.get("auth_ok").getAsBoolean();
        silverBalance = getLongOr(data, "silver_balance", 0);
        termText = getStringOr(data, "term_text", "");
        termDays = getIntOr(data, "term_days", 0);
        // 今日事件列表；没有列表时兼容单个 event 对象
        events.clear();
        if (data.has("events") && data.get("events").isJsonArray()) {
            for (JsonElement el : data.getAsJsonArray("events")) {
                if (!el.isJsonObject()) continue;
                JsonObject ev = el.getAsJsonObject();
                EventInfo info = new EventInfo();
                info.id = getIntOr(ev, "id", 0);
                info.title = getStringOr(ev, "title", "大唐事件");
                info.detail = getStringOr(ev, "detail", "");
                info.endText = getStringOr(ev, "end_text", "");
                info.joinedText = getStringOr(ev, "joined_text", "");
                info.joined = ev.has("joined") && ev.get("joined").getAsBoolean();
                events.add(info);
            }
        } else if (data.has("event") && data.get("event").isJsonObject()) {
            JsonObject ev = data.getAsJsonObject("event");
            EventInfo info = new EventInfo();
            info.id = getIntOr(ev, "id", 0);
            info.title = getStringOr(ev, "title", "大唐事件");
            info.detail = getStringOr(ev, "detail", "");
            info.endText = getStringOr(ev, "end_text", "");
            info.joinedText = getStringOr(ev, "joined_text", "");
            info.joined = ev.has("joined") && ev.get("joined").getAsBoolean();
            events.add(info);
        }

        if (data.has("today") && data.get("today").isJsonObject()) {
            JsonObject today = data.getAsJsonObject("today");
            faceDone = today.has("face_done") && today.get("face_done").getAsBoolean();
            xumaDone = today.has("xuma_done") && today.get("xuma_done").getAsBoolean();
            qinDone = today.has("qin_done") && today.get("qin_done").getAsBoolean();
            chengDone = today.has("cheng_done") && today.get("cheng_done").getAsBoolean();
            faceMood = getStringOr(today, "face_mood_name", "");
        } else {
            // Without a today block every daily flag is cleared, which removes the completed marks
            // from all four visit labels.
            chengDone = false; qinDone = false; xumaDone = false; faceDone = false;
            faceMood = "";
        }

        lastFaceIncome = 0;
        if (data.has("last_face") && data.get("last_face").isJsonObject()) {
            lastFaceIncome = getLongOr(data.getAsJsonObject("last_face"), "income", 0);
        }

        // Reset before reading, so a response without an exam block shows the defaults: 5
        // questions, none answered, full price.
        examDone = false;
        examCorrect = 0;
        examAnswered = 0;
        examCount = 5;
        examPoints = 0;
        discountText = "原价";
        if (data.has("exam") && data.get("exam").isJsonObject()) {
            JsonObject exam = data.getAsJsonObject("exam");
            examDone = exam.has("today_done") && exam.get("today_done").getAsBoolean();
            examCorrect = getIntOr(exam, "today_correct", 0);
            examAnswered = getIntOr(exam, "today_answered", 0);
            examCount = getIntOr(exam, "count", 5);
            examPoints = getIntOr(exam, "points", 0);
            discountText = getStringOr(exam, "discount_text", "原价");
        }

        // The rank table is rebuilt each time; findRank scans it by rank number, so a duplicated
        // number resolves to its first entry.
        ranks.clear();
        if (data.has("ranks") && data.get("ranks").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("ranks")) {
                if (!e.isJsonObject()) continue;
                JsonObject r = e.getAsJsonObject();
                RankInfo info = new RankInfo();
                info.rank = getIntOr(r, "rank", 0);
                info.name = getStringOr(r, "name", "");
                info.shortDesc = getStringOr(r, "short", "");
                info.price = getLongOr(r, "price", 0);
                // The text fallbacks chain: price_text defaults to the plain price and
                // eff_price_text to price_text, so a rank sent with only price 150000 shows 150000
                // everywhere.
                info.priceText = getStringOr(r, "price_text", String.valueOf(info.price));
                info.effPrice = getLongOr(r, "eff_price", info.price);
                info.effPriceText = getStringOr(r, "eff_price_text", info.priceText);
                info.salary = getLongOr(r, "salary", 0);
                info.salaryText = getStringOr(r, "salary_text", String.valueOf(info.salary));
                info.owned = r.has("owned") && r.get("owned").getAsBoolean();
                info.passed = r.has("passed") && r.get("passed").getAsBoolean();
                info.hasNext = r.has("next") && r.get("next").getAsBoolean();
                ranks.add(info);
            }
        }
    }

    /** 播放资源音效，同一时间只保留一个播放器 */
    private void playSound(int resourceId) {
        // With sound turned off no new player is created, and any current one keeps playing.
        if (!Prefs.getSoundEnabled(this)) return;
        try {
            if (mediaPlayer != null) {
                // Releasing the previous player first means at most one plays at a time and its
                // native resources are freed.
                try { mediaPlayer.release(); } catch (Throwable ignore) {}
                mediaPlayer = null;
            }
            MediaPlayer mp = MediaPlayer.create(this, resourceId);
            if (mp != null) {
                // The stored volume is 0–100; it is scaled and clamped to 0–1, so 65 gives 0.65
                // and 150 gives 1.0.
                float volume = Math.max(0.0f, Math.min(1.0f, Prefs.getSoundVolume(this) / 100.0f));
                try { mp.setVolume(volume, volume); } catch (Exception ignore) {}
                mp.setOnCompletionListener(player -> {
                    try { player.release(); } catch (Throwable ignore) {}
                    // The field is cleared only if it still points at this player, so a newer
                    // sound started in between is not forgotten.
                    if (player == mediaPlayer) mediaPlayer = null;
                });
                mp.setOnErrorListener((player, what, extra) -> {
                    try { player.release(); } catch (Throwable ignore) {}
                    if (player == mediaPlayer) mediaPlayer = null;
                    // Returning true marks the error as handled, so no completion callback
                    // follows.
                    return true;
                });
                mediaPlayer = mp;
                mp.start();
            }
        } catch (Exception ignore) {}
    }

    /** 用最新状态渲染菜单 */
    private void rebuildMenu() {
        // 菜单结构没变就原地改文字，避免每次状态更新都重建按钮。
        List<ActionItem> items = buildMenuItems();
        // Collects the current button tags in order; a child without a String tag gets "?", which
        // matches no key and forces a rebuild.
        List<String> existingKeys = new ArrayList<>();
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            Object tag = menuLayout.getChildAt(i).getTag();
            existingKeys.add(tag instanceof String ? (String) tag : "?");
        }
        // The structure counts as the same only when the keys match position by position. Any
        // added, removed or reordered item, such as an event that is now joined, leads to a full
        // rebuild.
        boolean sameStructure = existingKeys.size() == items.size();
        if (sameStructure) {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).key.equals(existingKeys.get(i))) {
                    sameStructure = false;
                    break;
                }
            }
        }
        // Relabels in place and keeps the existing buttons and their listeners. pendingAction is
        // left in place until the next full rebuild.
        if (sameStructure) {
            for (int i = 0; i < items.size(); i++) {
                Button button = (Button) menuLayout.getChildAt(i);
                // Text is set only when it changed, which avoids needless text updates.
                if (!items.get(i).label.contentEquals(button.getText())) {
                    button.setText(items.get(i).label);
                }
            }
            return;
        }

        // Full rebuild: new buttons and new listeners, then focus is restored through
        // runPendingAction.
        menuLayout.removeAllViews();
        for (ActionItem item : items) {
            Button button = createMenuButton(item.label);
            button.setTag(item.key);
            if (item.onClick != null) {
                button.setOnClickListener(item.onClick);
            }
            menuLayout.addView(button);
        }
        runPendingAction();
    }

    /**
     * One menu entry: the key is the stable identity used as the button tag and for focus, while
     * the label is recomputed on every build.
     */
    private static final class ActionItem {
        final String key;
        final String label;
        final View.OnClickListener onClick;

        ActionItem(String key, String label, View.OnClickListener onClick) {
            this.key = key;
            this.label = label;
            this.onClick = onClick;
        }
    }

    /**
     * Builds the entries in a fixed order: four visits, the exam, one entry per unjoined event,
     * then buy. Labels reflect the state, but the click handlers are attached regardless, so a
     * locked action still sends its request and the server's reply is shown.
     */
    private List<ActionItem> buildMenuItems() {
        List<ActionItem> items = new ArrayList<>();
        // Suffix added to each visit label while closed; the prison labels replace the whole text
        // instead.
        String closedTag = openNow ? "" : "（已闭宫）";

        // 1. 面圣请安
        String faceLabel;
        if (inPrison) faceLabel = "面圣请安（大牢中，明日再面圣）";
        else faceLabel = "面圣请安" + (faceDone ? "（今日已完成）" : "") + closedTag;
        items.add(new ActionItem("face", faceLabel, this::onFaceClicked));

        // 2. 问安徐茂公
        String xumaLabel;
        if (inPrison) xumaLabel = "问安徐茂公（大牢中）";
        else xumaLabel = "问安徐茂公" + (xumaDone ? "（今日已完成）" : (faceDone ? "" : "（先面圣）")) + closedTag;
        items.add(new ActionItem("xuma", xumaLabel, this::onXumaClicked));

        // 3. 擒飞贼·秦琼
        String qinLabel;
        if (inPrison) qinLabel = "擒飞贼·秦琼（大牢中）";
        else qinLabel = "擒飞贼·秦琼" + (qinDone ? "（今日已完成）" : (faceDone ? "" : "（先面圣）")) + closedTag;
        items.add(new ActionItem("qin", qinLabel, this::onQinClicked));

        // 4. 三板斧·程咬金
        String chengLabel;
        if (inPrison) chengLabel = "三板斧·程咬金（大牢中）";
        else chengLabel = "三板斧·程咬金" + (chengDone ? "（今日已完成）" : (faceDone ? "" : "（先面圣）")) + closedTag;
        items.add(new ActionItem("cheng", chengLabel, this::onChengClicked));

        // 5. 贡院答题
        String examLabel;
        // The exam label ignores prison and shows completion even while closed, e.g. "3/5" for 3
        // correct of 5. Otherwise it shows examCount - examAnswered remaining.
        if (examDone) examLabel = "贡院答题（今日已完 " + examCorrect + "/" + examCount + "）";
        else if (!openNow) examLabel = "贡院答题（已闭宫）";
        else examLabel = "贡院答题（剩 " + (examCount - examAnswered) + " 次）";
        items.add(new ActionItem("exam", examLabel, this::onExamClicked));

        // 6. 参与事件：每条独立，已参与的不再显示
        for (EventInfo event : events) {
            if (event.joined) continue;
            // The lambda captures this EventInfo, so the dialog uses its title, detail and end
            // text.
            items.add(new ActionItem("event_" + event.id, "参与事件 · " + event.title,
                    view -> onEventClicked(event, view)));
        }

        // 7. 购买官职（不合格时弹窗解释原因）
        items.add(new ActionItem("buy", buyRankLabel(), this::onBuyClicked));
        // Buy is always the last entry, whatever the state.
        return items;
    }

    /** 购买按钮文案：大牢/闭宫优先；需授权直说；已满级直说；否则显示下一级。 */
    private String buyRankLabel() {
        // Checks run in the same order as in confirmBuyRank, so the label and the dialog give the
        // same reason.
        if (inPrison) return "购买官职（大牢中，明日再来）";
        if (!openNow) return "购买官职（已闭宫）";
        if (authRequired && !authOk) return "购买官职（需要授权用户）";
        // Rank 7 is treated as the top, so rank 8 is never looked up.
        if (rank >= 7) return "官居一品（已是顶点，再升就要当皇帝啦）";
        // 下一级 = 当前官职号 + 1
        RankInfo next = findRank(rank + 1);
        // Falls back to a plain label when the table has no entry for the next rank.
        if (next == null) return "购买官职";
        // 展示考核折扣后价
        String priceNote = next.rank <= 1 ? "原价" : discountText;
        return "捐官 · " + next.name + "（" + next.effPriceText + " 银两·" + priceNote + "）";
    }

    /** 捐官二次确认 */
    private void confirmBuyRank() {
        // Ignored while a request is outstanding. pendingAction is set before the checks, so
        // whichever dialog appears, focus goes back to the buy button at the next full menu
        // rebuild.
        if (busy) return;
        pendingAction = "buy";
        if (inPrison) {
            showMessage("大牢中", "你今天还在大牢里，明日0点放你出去，出来再捐官吧。");
            return;
        }
        if (!openNow) {
            showMessage("已闭宫", openText.isEmpty() ? "皇宫已闭宫，开放时间到了再来捐官。" : openText);
            return;
        }
        // 未授权时讲清原因
        if (authRequired && !authOk) {
            showMessage("需要授权", "徐茂公摇了摇头：捐官乃国家名器，只授给持有效授权的商人。\n"
                    + "（购买官职需要授权用户身份，请先开通授权再来捐官。）");
            return;
        }
        if (rank >= 7) {
            showMessage("官居一品", "你已是大唐一品大员，官职只能逐级晋升，一品已是顶点。");
            return;
        }

        // 下一级即当前官职号 + 1
        int targetRank = rank + 1;
        RankInfo next = findRank(targetRank);
        // A rank table without the next rank stops here with a toast instead of a dialog.
        if (next == null) {
            ToastUtil.showToast(this, "官职配置暂未开放");
            return;
        }

        // 有折扣价时按折扣价计算
        long quotePrice = next.effPrice > 0 ? next.effPrice : next.price;
        // The discount note appears only when the effective price is positive and below the list
        // price, e.g. price 200000 and effPrice 160000; otherwise the list price is marked as full
        // price.
        String priceText = next.effPrice > 0 && next.effPrice < next.price
                ? next.priceText + " 银两（考核" + discountText + "）"
                : next.priceText + " 银两（原价）";
        StringBuilder message = new StringBuilder();
        message.append("目标官职：").append(next.name).append("\n");
        message.append("捐官费用：").append(next.effPriceText).append(" 银两，")
                .append(priceText).append("\n");
        message.append("每日俸禄：").append(next.salaryText).append(" 银两\n");
        if (termDays > 0) {
            message.append("任期：").append(termDays)
                    .append(" 天（到期自动降一级，重新捐购才可官复原职）\n");
        }
        // The shortage check is done locally. For example, effPrice 150000 against a balance of
        // 120000 reports 30000 missing, formatted as "3万", and no confirm button is offered.
        if (quotePrice > silverBalance) {
            message.append("\n银两不足：还差 ").append(formatSilver(quotePrice - silverBalance)).append(" 两");
            showMessage("银两不足", message.toString());
            return;
        }
        message.append("\n官职只能逐级购买，买了不能退；即刻生效，明日面圣按新俸禄结算。\n")
                .append("是否确认捐官？");

        // Only the positive button sends the purchase; cancelling leaves busy and the state
        // untouched.
        new AlertDialog.Builder(this)
                .setTitle("确认捐官")
                .setMessage(message.toString())
                .setPositiveButton("确认捐官", this::onBuyConfirmed)
                .setNegativeButton("取消", null)
                .show();
    }

    /** 参与事件二次确认 */
    private void confirmJoinEvent(EventInfo event) {
        // Ignored while busy. The event's key is stored for focus; after a successful join the
        // entry disappears, no button matches, and focus is not moved.
        if (busy) return;
        pendingAction = "event_" + event.id;
        StringBuilder message = new StringBuilder();
        // An empty detail or end text is skipped, so the message has no extra blank lines.
        if (!event.detail.isEmpty()) {
            message.append(event.detail).append("\n");
        }
        if (!event.endText.isEmpty()) {
            message.append(event.endText).append("\n");
        }
        message.append("\n是否确认参与？");

        new AlertDialog.Builder(this)
                .setTitle(event.title)
                .setMessage(message.toString())
                .setPositiveButton("确认参与", (dialog, which) -> onEventConfirmed(event, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Linear scan; returns null when the server table has no such rank.
     */
    private RankInfo findRank(int targetRank) {
        for (RankInfo info : ranks) {
            if (info.rank == targetRank) {
                return info;
            }
        }
        return null;
    }

    private void onFaceClicked(View view) {
        // The audience sends no body. Visits send npc, buy sends rank and events send event_id;
        // see sendPalaceAction.
        sendPalaceAction("face", null, "面圣请安");
    }

    private void onXumaClicked(View view) {
        sendPalaceAction("visit", "xuma", "问安徐茂公");
    }

    private void onQinClicked(View view) {
        sendPalaceAction("visit", "qin", "擒飞贼·秦琼");
    }

    private void onChengClicked(View view) {
        // This visit plays its sound on the click, before any response arrives; the other actions
        // play theirs on success.
        playSound(EventCodes.CHENG_VISIT);
        sendPalaceAction("visit", "cheng", "三板斧·程咬金");
    }

    private void onExamClicked(View view) {
        loadExam();
    }

    private void onEventClicked(EventInfo event, View view) {
        confirmJoinEvent(event);
    }

    private void onBuyClicked(View view) {
        confirmBuyRank();
    }

    private void onBuyConfirmed(DialogInterface dialog, int which) {
        // Requests the rank one above the current one, matching the rank + 1 that the dialog
        // quoted.
        sendPalaceAction("buy", rank + 1, "捐官");
    }

    private void onEventConfirmed(EventInfo event, DialogInterface dialog, int which) {
        sendPalaceAction("event", event.id, "参与事件");
    }

    /** 业务动作：面圣 / 访三个 NPC / 捐官 / 参与事件，统一走 busy 锁 */
    private void sendPalaceAction(String action, Object arg, String actionName) {
        // All four action kinds share this lock; a second tap before the callback returns is
        // dropped without feedback.
        if (busy) return;
        busy = true;
        // Maps the action to its menu key so focus returns to the tapped button: visits use the
        // npc argument such as "xuma", events use "event_" + id, and face and buy use their own
        // names.
        pendingAction = "visit".equals(action) ? String.valueOf(arg)
                : "event".equals(action) ? "event_" + arg : action;

        JsonObject body = new JsonObject();
        if ("visit".equals(action)) {
            body.addProperty("npc", String.valueOf(arg));
        } else if ("buy".equals(action)) {
            // Here arg is the rank or event id as a boxed integer; it is read through Number.
            body.addProperty("rank", ((Number) arg).intValue());
        } else if ("event".equals(action)) {
            body.addProperty("event_id", ((Number) arg).intValue());
        }

        Call<JsonObject> call;
        // Any action other than face, visit or event goes to the buy endpoint.
        if ("face".equals(action)) {
            call = apiService.palaceFace(token);
        } else if ("visit".equals(action)) {
            call = apiService.palaceVisit(token, body);
        } else if ("event".equals(action)) {
            call = apiService.palaceEventJoin(token, body);
        } else {
            call = apiService.palaceBuy(token, body);
        }

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Cleared first, so the refetch and any later tap are allowed.
                busy = false;
                JsonObject respBody = response.body();
                String message = respBody != null && respBody.has("message")
                        ? respBody.get("message").getAsString() : "";
                if (respBody != null && respBody.has("code") && respBody.get("code").getAsInt() == 0) {
                    // 按动作播放对应音效；面圣按 in_prison 选音效
                    if ("face".equals(action)) {
                        // The audience response's own in_prison flag picks the sound, because the
                        // fields are not updated until the following refetch.
                        boolean nowInPrison = respBody.has("data") && respBody.get("data").isJsonObject()
                                && respBody.getAsJsonObject("data").has("in_prison")
                                && respBody.getAsJsonObject("data").get("in_prison").getAsBoolean();
                        playSound(nowInPrison ? EventCodes.FACE_IN_PRISON : EventCodes.FACE_NORMAL);
                    } else if ("buy".equals(action)) {
                        playSound(EventCodes.BUY_RANK);
                    } else if ("event".equals(action)) {
                        playSound(EventCodes.FACE_NORMAL);
                    }
                    showMessage(actionName, message.isEmpty() ? "操作成功" : message);
                    // On success the state is refetched, and the menu is redrawn when that
                    // response lands.
                    loadPalaceInfo(); // 重新拉取状态，菜单同步
                } else {
                    showMessage(actionName, message.isEmpty() ? "操作失败" : message);
                    // On failure the screen is redrawn from the unchanged state, without a
                    // refetch.
                    refreshUi();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                ToastUtil.showToast(PalaceActivity.this, "网络错误");
                refreshUi();
            }
        });
    }

    /** 拉贡院题目 */
    private void loadExam() {
        // Shares the busy lock with the menu actions; the lock is released when the question
        // arrives, before its dialog is shown.
        if (busy) return;
        busy = true;
        apiService.palaceExam(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject body = response.body();
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    JsonObject data = body.getAsJsonObject("data");
                    // The server can report the day's exam as finished; the refetch then switches
                    // the menu to the completed label.
                    if (data.has("done") && data.get("done").getAsBoolean()) {
                        String message = data.has("message")
                                ? data.get("message").getAsString() : "今天已经答完了";
                        showMessage("贡院", message);
                        loadPalaceInfo(); // 同步"今日已完成"
                        return;
                    }
                    // A missing or malformed question produces a message instead of an empty
                    // dialog.
                    JsonObject question = data.has("question") && data.get("question").isJsonObject()
                            ? data.getAsJsonObject("question") : null;
                    if (question == null) {
                        showMessage("贡院", "贡院题库暂时没有可用题目");
                    } else {
                        showExamQuestion(question);
                    }
                } else {
                    String message = body != null && body.has("message")
                            ? body.get("message").getAsString() : "贡院暂时进不去";
                    showMessage("贡院", message);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                ToastUtil.showToast(PalaceActivity.this, "网络错误");
            }
        });
    }

    /** 贡院选择题弹窗 */
    private void showExamQuestion(JsonObject question) {
        // Index and total fall back to 1 and examCount when the server omits them.
        int index = getIntOr(question, "index", 1);
        int total = getIntOr(question, "total", examCount);
        String text = getStringOr(question, "question", "");
        List<String> options = new ArrayList<>();
        if (question.has("options") && question.get("options").isJsonArray()) {
            for (JsonElement e : question.getAsJsonArray("options")) {
                // A JSON null option becomes empty text, so the button positions still match the
                // server's option order.
                options.add(e.isJsonNull() ? "" : e.getAsString());
            }
        }

        // Converts 20dp to pixels for the current density, e.g. 40 px at density 2.0.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        TextView questionView = new TextView(this);
        questionView.setText("第" + index + "题（共" + total + "题）\n" + text);
        questionView.setTextSize(17);
        questionView.setPadding(pad, pad, pad, pad / 2);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(questionView);

        // One-element holder, so the button lambdas, created before the dialog exists, can dismiss
        // it later.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        String[] digits = {"一", "二", "三", "四", "五", "六"};
        for (int i = 0; i < options.size(); i++) {
            // Any option past the sixth reuses the last label, while the answer sent is still its
            // true index.
            Button option = createMenuButton("选项" + digits[Math.min(i, 5)] + "：" + options.get(i));
            // Zero-based index captured per option; submitExamAnswer sends it as choice.
            int answer = i;
            option.setOnClickListener(view -> onAnswerClicked(dialogRef, answer, view));
            content.addView(option);
        }
        Button skip = createMenuButton("先不答（进度保留，下次接着答）");
        skip.setOnClickListener(view -> onSkipClicked(dialogRef, view));
        content.addView(skip);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        // Not cancellable, so the dialog closes only through an answer or the skip button, and
        // each of these continues the flow.
        dialogRef[0] = new AlertDialog.Builder(this)
                .setTitle("贡院答题")
                .setView(scrollView)
                .setCancelable(false)
                .create();
        dialogRef[0].show();
    }

    private void onAnswerClicked(AlertDialog[] dialogRef, int answer, View view) {
        dismissDialog(dialogRef[0]);
        submitExamAnswer(answer);
    }

    private void onSkipClicked(AlertDialog[] dialogRef, View view) {
        dismissDialog(dialogRef[0]);
        // Skipping refetches the state, so the menu shows the updated answered count.
        loadPalaceInfo();
    }

    private void dismissDialog(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        // An error while dismissing, such as a window already gone, is swallowed so the caller
        // still goes on to submit or refetch.
        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reached only from an answer button, after loadExam has released the lock; the lock is taken
     * again for the submission.
     */
    private void submitExamAnswer(int choice) {
        busy = true;
        JsonObject body = new JsonObject();
        body.addProperty("choice", choice);
        apiService.palaceExamAnswer(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject respBody = response.body();
                if (respBody != null && respBody.has("code") && respBody.get("code").getAsInt() == 0) {
                    JsonObject data = respBody.getAsJsonObject("data");
                    boolean done = data.has("done") && data.get("done").getAsBoolean();
                    String message = respBody.has("message")
                            ? respBody.get("message").getAsString() : "";
                    // The result dialog offers the next step. A finished day refetches the state,
                    // and an unfinished one goes straight to the next question carried in this
                    // same response.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PalaceActivity.this)
                            .setTitle("贡院判卷")
                            .setMessage(message)
                            // 判卷结果不能点外面关掉，必须按按钮
                            .setCancelable(false);
                    if (done) {
                        builder.setPositiveButton("知道了", (d, w) -> loadPalaceInfo());
                    } else {
                        builder.setPositiveButton("继续答题", (d, w) -> {
                            // The next question comes from the answer response; without one, the
                            // state is refetched instead.
                            if (data.has("next") && data.get("next").isJsonObject()) {
                                showExamQuestion(data.getAsJsonObject("next"));
                            } else {
                                loadPalaceInfo();
                            }
                        });
                        builder.setNegativeButton("先退出（下次接着答）", (d, w) -> loadPalaceInfo());
                    }
                    builder.show();
                } else {
                    String message = respBody != null && respBody.has("message")
                            ? respBody.get("message").getAsString() : "提交失败";
                    showMessage("贡院", message);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                ToastUtil.showToast(PalaceActivity.this, "网络错误");
            }
        });
    }

    /**
     * Plain information dialog; dismissing it has no side effect.
     */
    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("好的", null)
                .show();
    }

    /**
     * Status first, then the menu; a full menu rebuild also restores focus.
     */
    private void refreshUi() {
        updateStatusText();
        rebuildMenu();
    }

    /**
     * pendingAction is consumed once, and it is cleared even when there is no menu to focus.
     */
    private void runPendingAction() {
        String action = pendingAction;
        pendingAction = null;
        if (action == null || menuLayout == null) {
            return;
        }
        // The delay gives the newly added buttons time to be attached and laid out before focus is
        // requested.
        menuLayout.postDelayed(() -> performTagClick(action), 150);
    }

    /** 把无障碍焦点放到 tag 对应的按钮上 */
    private void performTagClick(String key) {
        // The posted task can run after the screen has started closing.
        if (isFinishing() || menuLayout == null) {
            return;
        }
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            View child = menuLayout.getChildAt(i);
            if (key.equals(child.getTag())) {
                // Only accessibility focus is requested; the button's click listener is not
                // triggered.
                child.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            }
        }
    }

    /**
     * Shared style for the menu and exam buttons: full width with an 8px vertical margin.
     */
    private Button createMenuButton(String label) {
        Button btn = new Button(this);
        btn.setText(label);
        btn.setTextSize(18);
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundColor(0xFF2E2940);
        // Keeps labels as written instead of upper-casing them.
        btn.setAllCaps(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 8, 0, 8);
        btn.setLayoutParams(params);
        return btn;
    }

    private void updateStatusText() {
        StringBuilder sb = new StringBuilder();
        sb.append("当前身份：").append(rankName).append("\n");
        // Salary, mood and term are shown only once a rank is held; without a rank, a purchase
        // hint is shown instead.
        if (rank > 0) {
            sb.append("每日俸禄：").append(formatSilver(salary)).append(" 银两");
            // The mood is only known after today's audience, so it waits for faceDone.
            if (faceDone && !faceMood.isEmpty()) {
                sb.append("（今日皇上心情【" + faceMood + "】）");
            }
            sb.append("\n");
            if (!termText.isEmpty()) sb.append(termText).append("\n");
        } else {
            sb.append("在徐茂公处可捐官：七品 15万 银两起步，官越大俸禄越多\n");
        }
        if (!openNow) {
            // Newlines in the closing text are flattened to keep the notice on one line.
            sb.append("⛔ ").append(openText.isEmpty() ? "皇宫已闭宫，开放时间见玩法说明。" : openText.replace("\n", " ")).append("\n");
        }
        if (inPrison) {
            sb.append("⛔ 你还在大牢里，今天皇宫各处都不能走动，明日0点放你出去。\n");
        }
        if (lastFaceIncome > 0) {
            sb.append("上次面圣实得：").append(formatSilver(lastFaceIncome)).append(" 银两\n");
        }
        // 贡院考核点数与今日答题进度
        sb.append("贡院考核：").append(examPoints).append(" 点，升官可打").append(discountText)
                .append("；今日答题 ").append(examAnswered).append("/").append(examCount)
                .append(examDone ? "（已完成）" : "").append("\n");
        statusText.setText(sb.toString());
    }

    /** 银两展示：万亿 / 亿 取整数或一位小数，整万显示为 万，其余原样。 */
    private static String formatSilver(long amount) {
        // Units are tried largest first. 150_000_000 leaves a rest of 50_000_000, whose tenfold
        // divides 1亿 evenly, giving "1.5亿". 150_000 gives "15万", while 155_000 and 123_456_789 fit
        // no rule and print as plain digits.
        final long W = 10_000L, YI = 100_000_000L, TRILLION = 1_000_000_000_000L;
        long[] units = {TRILLION, YI};
        String[] unitNames = {"万亿", "亿"};
        for (int i = 0; i < units.length; i++) {
            long unit = units[i];
            if (amount >= unit) {
                long whole = amount / unit;
                long rest = amount % unit;
                if (rest == 0) return whole + unitNames[i];
                // A remainder needing more than one decimal drops through to the smaller unit.
                // 1_230_000_000_000 fails here for 万亿 but divides evenly by 亿, giving "12300亿".
                long tenths = rest * 10;
                if (tenths % unit == 0) return whole + "." + tenths / unit + unitNames[i];
            }
        }
        // The 万 form applies only to exact multiples of 10000 below 1亿.
        if (amount >= W && amount < YI && amount % W == 0) return (amount / W) + "万";
        return String.valueOf(amount);
    }
}
