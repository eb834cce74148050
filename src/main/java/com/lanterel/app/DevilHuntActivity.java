/*
 * Runs a timed shooting game against a server, keeping game state and menu in one activity.
 * loadInfo fetches state, applyInfoData stores it and refreshPanelContent draws the title, status
 * text and buttons. A start or next request returns a round with an appearance second and
 * tolerance; applyRoundData anchors startMs on elapsedRealtime and tick plays one sound per
 * elapsed second. A strike sends the locally measured milliseconds and then reloads state. Guide
 * and ranking lists replace the menu inside the same panel, and every network callback returns
 * early once the activity is finishing or destroyed.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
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

/**
 * 打鬼子。
 * 流程：开始打鬼子 → 服务端公布鬼子出现的秒数 → 客户端每秒响滴答 → 点开枪时把本地计时的 ms 发给 strike 结算 →
 *       打死后显示"继续打鬼子"再开下一个。
 *
 * <p>时钟：SystemClock.elapsedRealtime()。
 */
public class DevilHuntActivity extends AppCompatActivity {

    /**
     * Created in onCreate from ApiClient; every request method calls it with token as the first
     * argument.
     */
    private ApiService api;
    /**
     * Built in onCreate; loadInfo shows a login toast and sends nothing when it is empty, and
     * onResume reloads only when it is non-null and non-empty.
     */
    private String token;

    // 信息区（文字）+ 菜单列表
    private TextView statusView;
    /**
     * Holds one Button per MenuRow, each tagged with its row's tag string; refreshMenu compares
     * those tags to choose between relabeling and rebuilding.
     */
    private LinearLayout menuContainer;

    // 玩法说明 / 排行详情列表
    private ScrollView listScroll;
    /**
     * Filled by showList and shown in place of statusView and menuContainer while inList is true.
     */
    private LinearLayout listContainer;

    /**
     * Set before the start, next, strike, records and ranking requests and cleared in their
     * callbacks; while it is true those requests, showGuide and onResume's reload return
     * immediately. loadInfo neither checks nor sets it.
     */
    private boolean busy = false;
    /**
     * True from showList until showMenu; while set, back goes to the menu instead of finishing,
     * and refreshTitle leaves the list title alone.
     */
    private boolean inList = false;
    private String returnTag = null;   // 详情页的「返回」回到哪个菜单项：guide / rank_today / rank_full

    // 菜单刷新后要让无障碍焦点落到的项，延迟到刷新完再处理，避免找不到按钮。
    private String pendingFocusTag = null;

    // 轻量计时
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, because stopTimer removes pending ticks by identity; posting through
     * the main-looper handler runs tick on the UI thread.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() { tick(); }
    };

    // 当前状态
    private boolean enabled = true;
    /**
     * Holds the server's phase integer; buildMenuItems picks the first button from it, and tick
     * stops as soon as it leaves PHASE_PENDING.
     */
    private int phase = PHASE_IDLE;   // 0 idle / 1 pending / 2 after_hit
    /**
     * 0 means no round is active, and buildTitle then shows the plain title without a number.
     */
    private int level = 0;
    /**
     * Together with tolerance, defines three status windows measured from startMs: before
     * appearSec, up to appearSec + tolerance, and after that.
     */
    private int appearSec = 0;
    private double tolerance = 0;
    /**
     * 0 means no round has been anchored yet; applyInfoData treats that as a new round and
     * re-anchors.
     */
    private long startMs = 0;         // 本地计时起点（elapsedRealtime）
    /**
     * Set only by requestStart and requestNextDevil; applyRoundData falls back to the current time
     * when it is still 0.
     */
    private long reqStartMs = 0;      // 发开始请求的时刻，用来测网络/服务器要花多久
    private int bestLevel = 0;
    private int fullClears = 0;
    /**
     * Counters from devilInfo are shown only in the idle and after-hit status text; todayEarned
     * and dailyLeft go through formatCoins.
     */
    private int todayMaxLevel = 0;
    private int todayWins = 0;
    private long todayEarned = 0;
    private long dailyLeft = 0;
    /**
     * When empty, showGuide uses its built-in text; an empty baseRewardText hides the reward line
     * in the status text.
     */
    private String guideText = "";
    private String baseRewardText = "";
    private String lastRewardText = "";

    /**
     * These values are compared directly with the integer "phase" fields in server responses.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_PENDING = 1;
    private static final int PHASE_AFTER_HIT = 2;

    /**
     * The tag identifies a row both for in-place updates and for accessibility focus; the same tag
     * may carry different labels and listeners across phases.
     */
    private static class MenuRow {
        final String tag;
        final String label;
        final View.OnClickListener onClick;
        MenuRow(String tag, String label, View.OnClickListener onClick) {
            this.tag = tag; this.label = label; this.onClick = onClick;
        }
    }

    /** 按当前状态刷新菜单：标签顺序没变时只更新按钮文字，否则重建按钮。 */
    private void refreshMenu() {
        // Builds the wanted rows first, then reads the current button tags in order to compare
        // against them.
        List<MenuRow> menu = buildMenuItems();
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            Object t = menuContainer.getChildAt(i).getTag();
            // A non-String tag becomes "?", which matches no row tag and so forces a rebuild.
            tags.add(t instanceof String ? (String) t : "?");
        }
        // Example: idle shows start, mine, rank_today, rank_full, guide; after a hit it shows the
        // same tags, so only the first label and listener change. Going to pending swaps "start"
        // for "strike" and rebuilds.
        boolean same = (tags.size() == menu.size());
        if (same) {
            for (int i = 0; i < menu.size(); i++) {
                if (!menu.get(i).tag.equals(tags.get(i))) { same = false; break; }
            }
        }
        // When tags match, buttons are updated in place with the current labels and listeners, so
        // no view is removed.
        if (same) {
            for (int i = 0; i < menu.size(); i++) {
                // Buttons are only added through createMenuButton, so each child is a Button.
                Button btn = (Button) menuContainer.getChildAt(i);
                // The text is rewritten only when the label differs; the listener is always
                // replaced because it changes with phase even when the tag stays the same.
                if (!menu.get(i).label.contentEquals(btn.getText())) btn.setText(menu.get(i).label);
                btn.setOnClickListener(menu.get(i).onClick);
            }
        } else {
            // A rebuild drops every old button, including any that held accessibility focus, which
            // is why runPendingFocus follows.
            menuContainer.removeAllViews();
            for (MenuRow item : menu) {
                Button btn = createMenuButton(item.label);
                btn.setTag(item.tag);
                // Rows built in buildMenuItems always carry a listener; the null check keeps a row
                // without one as an inert button.
                if (item.onClick != null) btn.setOnClickListener(item.onClick);
                menuContainer.addView(btn);
            }
            // pendingFocusTag is consumed only on a rebuild. After a label-only update it stays set
            // for the next rebuild or showMenu.
            runPendingFocus();
        }
    }

    /**
     * Applies a start or next response. Missing fields default to pending phase, level 1,
     * appearance second 0 and 5 seconds of tolerance.
     */
    private void applyRoundData(JsonObject data) {
        if (data == null) return;
        phase = optIntValue(data, "phase", PHASE_PENDING);
        level = optIntValue(data, "level", 1);
        appearSec = optIntValue(data, "appear_sec", 0);
        tolerance = optDoubleField(data, "tolerance", 5.0);
        // "resumed" must be a JSON boolean when present; it marks a round the server already had
        // running.
        boolean resumed = data.has("resumed") && data.get("resumed").getAsBoolean();
        if (resumed) {
            // 这一轮已经开始过 → 用服务端给的已过时间接着计时。
            startMs = SystemClock.elapsedRealtime()
                    - (long) (optDoubleField(data, "elapsed_s", 0.0) * 1000.0);
        } else {
            // 以点开始那一刻为起点；等回包超过 3 秒就从现在重新计时，
            // 否则把等回包花掉的整秒补播滴答声。
            long anchor = reqStartMs > 0 ? reqStartMs : SystemClock.elapsedRealtime();
            startMs = anchor;
            // Example: request sent at T and answered at T+1.7 s gives wast 1.7; startMs stays T
            // and one catch-up tick plays. Answered at T+3.4 s, counting restarts from now with no
            // catch-up.
            double wast = (SystemClock.elapsedRealtime() - anchor) / 1000.0;
            if (wast > 3.0) { startMs = SystemClock.elapsedRealtime(); wast = 0.0; }   // 花了太久就重新数秒
            if (phase == PHASE_PENDING && wast >= 1.0) {
                // 花掉的秒补播滴答声
                for (int s = 0; s < (int) wast; s++) {
                    SoundManager.getInstance(this).playById(SoundManager.EVT_TICK);
                }
            }
        }
        // Both callers run refreshPanelContent right after this, which starts the timer again;
        // startTimer clears any pending tick first, so only one loop runs.
        if (phase == PHASE_PENDING) {
            statusView.setText(buildStatusText());
            startTimer();
        }
    }

    /** 刷新标题（"打鬼子·第 N 个鬼子"）——详情列表显示时不覆盖列表的标题。 */
    private void refreshTitle() {
        // While a list is open its title stays; showMenu restores this title on return.
        if (inList) return;
        TextView title = findViewById(R.id.title);
        if (title != null) title.setText(buildTitle());
    }

    // ============ 菜单 ============

    private List<MenuRow> buildMenuItems() {
        // When the game is disabled only the guide row is offered. Otherwise the first row depends
        // on phase, and a phase outside 0 to 2 adds no first row.
        List<MenuRow> items = new ArrayList<>();
        if (!enabled) {
            items.add(new MenuRow("guide", "玩法说明", v -> onGuideClick(v)));
            return items;
        }
        if (phase == PHASE_IDLE) {
            // Start and continue share the tag "start", so switching between idle and after-hit
            // only relabels the button and keeps focus on it.
            items.add(new MenuRow("start", "开始打鬼子", v -> onStartClick(v)));
        } else if (phase == PHASE_AFTER_HIT) {
            items.add(new MenuRow("start", "继续打鬼子", v -> onContinueClick(v)));
        } else if (phase == PHASE_PENDING) {
            items.add(new MenuRow("strike", "开枪射击", v -> onStrikeClick(v)));
        }
        items.add(new MenuRow("mine", "我的战绩", v -> onMineClick(v)));
        items.add(new MenuRow("rank_today", "今日排行", v -> onRankTodayClick(v)));
        items.add(new MenuRow("rank_full", "满贯排行", v -> onRankFullClick(v)));
        items.add(new MenuRow("guide", "玩法说明", v -> onGuideMenuClick(v)));
        return items;
    }

    /**
     * Undoes showList: restores the round title, hides the list and shows status and menu again.
     */
    private void showMenu() {
        ((TextView) findViewById(R.id.title)).setText(buildTitle());
        listScroll.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        menuContainer.setVisibility(View.VISIBLE);
        inList = false;
        // 回到菜单后把无障碍焦点落回来时那一项。
        pendingFocusTag = returnTag;
        returnTag = null;
        runPendingFocus();
    }

    /** 继续打鬼子：请求下一个鬼子。 */
    private void requestNextDevil() {
        // Same flow as requestStart, but asks the server for the next devil after a hit.
        if (busy) return;
        busy = true;
        reqStartMs = SystemClock.elapsedRealtime();
        // If the request fails or is rejected, this tag stays pending and focus lands on the start
        // button at the next menu rebuild or showMenu.
        pendingFocusTag = "start";
        api.devilNext(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject body = response.body();
                String msg = (body != null && body.has("message")) ? body.get("message").getAsString() : "";
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    applyRoundData(body.getAsJsonObject("data"));
                    // 菜单切到「开枪射击」后，让焦点落到它上面。
                    pendingFocusTag = "strike";
                    refreshPanelContent();
                    SoundManager.getInstance(DevilHuntActivity.this).playById(SoundManager.EVT_START_SOUND);
                    ToastUtil.showToast(DevilHuntActivity.this,
                            msg.isEmpty() ? ("第 " + level + " 个鬼子将在第 " + appearSec + " 秒出现") : msg);
                } else {
                    showMessage("打鬼子", msg.isEmpty() ? "操作失败" : msg);
                    // After a rejected request the state is reloaded, so the menu matches the
                    // server again.
                    loadInfo();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false; ToastUtil.showToast(DevilHuntActivity.this, "网络错误");
            }
        });
    }

    private void requestStart() {
        if (busy) return;
        busy = true;
        reqStartMs = SystemClock.elapsedRealtime();
        pendingFocusTag = "start";
        api.devilStart(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject body = response.body();
                String msg = (body != null && body.has("message")) ? body.get("message").getAsString() : "";
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    applyRoundData(body.getAsJsonObject("data"));
                    // 同上：按钮切到「开枪射击」，pendingFocusTag 指向它。
                    pendingFocusTag = "strike";
                    refreshPanelContent();
                    SoundManager.getInstance(DevilHuntActivity.this).playById(SoundManager.EVT_START_SOUND);
                    ToastUtil.showToast(DevilHuntActivity.this,
                            msg.isEmpty() ? ("第 " + level + " 个鬼子将在第 " + appearSec + " 秒出现") : msg);
                } else {
                    showMessage("打鬼子", msg.isEmpty() ? "操作失败" : msg);
                    loadInfo();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false; ToastUtil.showToast(DevilHuntActivity.this, "网络错误");
            }
        });
    }

    /**
     * Refuses locally unless a round is pending. The server judges the strike; the client only
     * reads data.result to choose the win or lose sound.
     */
    private void requestStrike() {
        if (busy) return;
        if (phase != PHASE_PENDING) {
            showMessage("打鬼子", "现在没有待打的鬼子");
            return;
        }
        busy = true;
        // Example: startMs anchored at the moment start was tapped, strike tapped 7.2 s later,
        // sends 7200.
        long elapsedMs = SystemClock.elapsedRealtime() - startMs;
        JsonObject payload = new JsonObject();
        payload.addProperty("elapsed_ms", elapsedMs);
        api.devilStrike(token, payload).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject body = response.body();
                String msg = (body != null && body.has("message")) ? body.get("message").getAsString() : "";
                boolean win = false;
                if (body != null && body.has("data") && body.get("data").isJsonObject()) {
                    win = "win".equals(optStringValue(body.getAsJsonObject("data"), "result", ""));
                }
                String message = msg.isEmpty() ? "操作失败" : msg;
                // Stops ticking before the reload, so no tick sound plays with the old pending
                // state while loadInfo fetches the new phase and menu.
                stopTimer();
                loadInfo();
                SoundManager.getInstance(DevilHuntActivity.this)
                        .playById(win ? SoundManager.EVT_WIN_SOUND : SoundManager.EVT_LOSE_SOUND);
                showMessage("打鬼子", message);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false; ToastUtil.showToast(DevilHuntActivity.this, "网络错误");
            }
        });
    }

    /**
     * Seconds since startMs as a fraction; used both for the status windows and for tick's
     * cut-off.
     */
    private double elapsedSeconds() {
        return (SystemClock.elapsedRealtime() - startMs) / 1000.0;
    }

    /**
     * Shortens amounts only when they reduce to at most one decimal place. Examples: 250,000,000
     * gives "2.5亿" (remainder 50,000,000 times 10 divides evenly by 1亿), while 123,456,789 has no
     * exact tenth and falls through.
     */
    private static String formatCoins(long v) {
        final long WAN_YI = 1000000000000L;  // 1 万亿
        final long YI = 100000000L;  // 1亿
        long[] units = {WAN_YI, YI};
        String[] names = {"万亿", "亿"};
        for (int i = 0; i < units.length; i++) {
            long u = units[i];
            if (v < u) continue;
            long whole = v / u;
            long rem = v % u;
            if (rem == 0) return whole + names[i];
            long tenths = rem * 10;
            if (tenths % u == 0) return whole + "." + (tenths / units[i]) + names[i];
        }
        // The 万 form applies only below 1亿 and only to exact multiples of 10000: 50000 becomes
        // "5万", but 15000 and 12345 print as plain digits.
        if (v >= 10000 && v < YI && v % 10000 == 0) return (v / 10000) + "万";
        return String.valueOf(v);
    }

    // ============ 菜单点击 ============

    private void onGuideClick(View v) { showGuide(); }

    private void onStartClick(View v) { requestStart(); }

    private void onContinueClick(View v) { requestNextDevil(); }

    private void onStrikeClick(View v) { requestStrike(); }

    private void onMineClick(View v) { requestRecords(); }

    private void onRankTodayClick(View v) { requestRankToday(); }

    private void onRankFullClick(View v) { requestRankFull(); }

    private void onGuideMenuClick(View v) { showGuide(); }

    /**
     * The on-screen back button behaves like the system back key: in a list it returns to the
     * menu, otherwise it closes the activity.
     */
    private void onBackClick(View v) {
        if (inList) {
            // 详情页「返回」回到菜单并聚焦来时那一项
            showMenu();
        } else {
            finish();
        }
    }

    /** 把焦点和无障碍焦点落到详情列表的第一行。 */
    private void focusFirstListItem() {
        // Runs 150 ms after showList. If the user has already gone back to the menu by then,
        // inList is false and nothing moves.
        if (isFinishing() || isDestroyed()) return;
        if (!inList || listContainer.getChildCount() <= 0) return;
        View anchor = listContainer.getChildAt(0);
        anchor.requestFocus();
        anchor.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    /** 让无障碍焦点落到标签对应的菜单项上（不动键盘焦点）。 */
    private void focusMenuItem(String tag) {
        // Moves only accessibility focus. When no button carries the tag, for example after a menu
        // change, the call does nothing.
        if (isFinishing() || menuContainer == null) return;
        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            View v = menuContainer.getChildAt(i);
            if (tag.equals(v.getTag())) {
                v.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Consumes back while a list is shown, so the activity closes only from the menu.
        if (inList) { showMenu(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide title, menu_panel and menu_back; the status view, menu and list
        // are built in code and added to the panel in that order.
        setContentView(R.layout.activity_menu_small);

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);

        TextView title = findViewById(R.id.title);
        if (title != null) title.setText("打鬼子");

        LinearLayout panel = findViewById(R.id.menu_panel);

        statusView = new TextView(this);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setTextSize(16f);
        statusView.setPadding(8, 8, 8, 16);
        panel.addView(statusView);

        menuContainer = new LinearLayout(this);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        panel.addView(menuContainer);

        // 玩法说明 / 排行详情列表
        listScroll = new ScrollView(this);
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for the list's inner padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        listContainer.setPadding(pad, pad, pad, pad);
        listScroll.addView(listContainer);
        listScroll.setVisibility(View.GONE);
        panel.addView(listScroll);

        findViewById(R.id.menu_back).setOnClickListener(this::onBackClick);

        // Draws the first screen from server state; the status text stays empty until the response
        // arrives.
        loadInfo();
    }

    /** 拉最新状态；拉取失败时按「暂未开放」显示。 */
    private void loadInfo() {
        // Does not touch busy, so it can run alongside other requests; with an empty token it
        // shows a login toast and sends nothing.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        api.devilInfo(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    applyInfoData(body.getAsJsonObject("data"));
                    refreshPanelContent();
                } else {
                    // A non-zero or missing code disables the game, leaving only the guide button.
                    // A network failure only shows a toast and keeps the previous state.
                    enabled = false;
                    phase = PHASE_IDLE;
                    statusView.setText("打鬼子暂未开放，敬请期待。\n");
                    refreshMenu();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DevilHuntActivity.this, "网络错误");
            }
        });
    }

    /**
     * Level 0 means no round, so the plain title is shown.
     */
    private String buildTitle() {
        if (level > 0) return "打鬼子·第 " + level + " 个鬼子";
        return "打鬼子";
    }

    /**
     * Builds a full-width menu button with an 8-pixel vertical margin; refreshMenu sets its tag
     * and listener.
     */
    private Button createMenuButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(18f);
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundColor(0xFF2E2940);
        btn.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 8);
        btn.setLayoutParams(lp);
        return btn;
    }

    // ============ 计时滴答 ============

    private void tick() {
        // Ends the loop once the round has left the pending phase or the activity is closing.
        if (phase != PHASE_PENDING || isFinishing() || isDestroyed()) {
            stopTimer(); return;
        }
        // 每秒一声滴答
        SoundManager.getInstance(this).playById(SoundManager.EVT_TICK);
        statusView.setText(buildStatusText());
        double e = elapsedSeconds();
        // Example: appearSec 10 and tolerance 5 stop the loop at the first tick later than 16 s
        // and reload the server's result of the missed round.
        if (e > appearSec + tolerance + 1.0) {
            stopTimer();
            if (!busy) loadInfo();   // 已过射击窗口，重新拉取状态
            return;
        }
        // Example: a tick running 2340 ms after startMs waits 660 ms; one running late at 3010 ms
        // waits 990 ms, so lateness does not accumulate.
        long delay = 1000L - ((SystemClock.elapsedRealtime() - startMs) % 1000L);
        handler.postDelayed(tickRunnable, delay);
    }

    // 统一详情列表页（玩法说明 / 今日排行 / 满贯排行）——标题 + 可翻阅列表 + 返回。
    private void showList(String title, List<String> rows, String tag) {
        ((TextView) findViewById(R.id.title)).setText(title);
        statusView.setVisibility(View.GONE);
        menuContainer.setVisibility(View.GONE);
        listContainer.removeAllViews();
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        for (String line : rows) {
            TextView row = new TextView(this);
            row.setText(line);
            row.setTextColor(0xFFFFFFFF);
            row.setTextSize(17f);
            row.setPadding(0, pad, 0, pad);
            row.setFocusable(true);
            listContainer.addView(row);
        }
        listScroll.setVisibility(View.VISIBLE);
        inList = true;
        returnTag = tag;   // 详情页「返回」回到来时那一项
        // 等布局完成后再把焦点落到列表第一行。
        listScroll.postDelayed(this::focusFirstListItem, 150);
    }

    // ============ 数据读取（防缺字段 / 异常爆掉）============
    private static double optDoubleField(JsonObject o, String key, double d) {
        try { JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return d;
            return e.getAsDouble();
        } catch (Exception t) { return d; }
    }
    private static int optIntValue(JsonObject o, String key, int d) {
        try { JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return d;
            return e.getAsInt();
        } catch (Exception t) { return d; }
    }
    private static long optLongField(JsonObject o, String key, long d) {
        try { JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return d;
            return e.getAsLong();
        } catch (Exception t) { return d; }
    }
    private static String optStringValue(JsonObject o, String key, String d) {
        try { JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) return d;
            return e.getAsString();
        } catch (Exception t) { return d; }
    }

    /** 应用 /devil/info 数据：刷表（阶段 / 战绩 / 说明文案）。 */
    private void applyInfoData(JsonObject data) {
        // Stores devilInfo data. "enabled" defaults to true when absent, and a pending phase is
        // kept only if the nested "state" object confirms it.
        if (data == null) return;
        enabled = !data.has("enabled") || data.get("enabled").getAsBoolean();
        phase = optIntValue(data, "phase", PHASE_IDLE);
        bestLevel = optIntValue(data, "best_level", 0);
        fullClears = optIntValue(data, "full_clears", 0);
        todayMaxLevel = optIntValue(data, "today_max_level", 0);
        todayWins = optIntValue(data, "today_wins", 0);
        todayEarned = optLongField(data, "today_earned", 0L);
        dailyLeft = optLongField(data, "daily_left", 0L);
        guideText = optStringValue(data, "guide", "");
        baseRewardText = optStringValue(data, "base_reward_text", "");
        lastRewardText = optStringValue(data, "last_reward_text", "");
        if (data.has("state") && data.get("state").isJsonObject()) {
            JsonObject st = data.getAsJsonObject("state");
            if (phase == PHASE_PENDING) {
                // A state that is not pending, or that carries "timeout", drops the round to idle
                // with level 0.
                if (optIntValue(st, "phase", 0) != PHASE_PENDING || st.has("timeout")) {
                    phase = PHASE_IDLE;
                    level = 0;
                } else {
                    int newLevel = optIntValue(st, "level", 1);
                    int newAppear = optIntValue(st, "appear_sec", 0);
                    // 已在倒数且是同一个鬼子时不重置起点；只在第一次（startMs==0）/跨轮时重锚。
                    boolean sameRound = (startMs > 0) && (phase == PHASE_PENDING)
                            && (level == newLevel) && (appearSec == newAppear)
                            && (elapsedSeconds() <= newAppear + optDoubleField(st, "tolerance", 5.0) + 5.0);
                    level = newLevel;
                    appearSec = newAppear;
                    tolerance = optDoubleField(st, "tolerance", 5.0);
                    if (!sameRound) {
                        long eMs = (long) (optDoubleField(st, "elapsed_s", 0.0) * 1000.0);
                        startMs = SystemClock.elapsedRealtime() - eMs;
                    }
                }
            }
        } else if (phase == PHASE_PENDING) {
            phase = PHASE_IDLE;
            level = 0;
        }
    }

    /** 刷新标题 + 状态文字 + 按钮到当前阶段。 */
    private void refreshPanelContent() {
        // Brings title, status and buttons in line with the stored fields; called after every
        // successful info or round response.
        refreshTitle();
        if (!enabled) {
            statusView.setText("打鬼子暂未开放，敬请期待。\n");
            refreshMenu();
            return;
        }
        if (phase != PHASE_PENDING) {
            StringBuilder sb = new StringBuilder();
            sb.append("今天打死 ").append(todayWins).append(" 个鬼子，已得 ")
                    .append(formatCoins(todayEarned)).append(" 银两（今日还剩 ").append(formatCoins(dailyLeft)).append("）\n");
            sb.append("历史满贯 ").append(fullClears).append(" 次\n");
            if (!baseRewardText.isEmpty()) {
                // The reward line appears only when baseRewardText is set; lastRewardText is added
                // as it stands.
                sb.append("打死第 1 个鬼子得 ").append(baseRewardText).append(" 银两，打死全部 15 个鬼子（满贯）大奖 ")
                        .append(lastRewardText).append(" 银两\n");
            }
            if (phase == PHASE_AFTER_HIT) {
                sb.append("上一个鬼子已打死！点「继续打鬼子」继续。\n");
            } else {
                sb.append("点「开始打鬼子」，鬼子随时出现，掐准那一秒开枪！\n");
            }
            statusView.setText(sb.toString());
        } else {
            statusView.setText(buildStatusText());
            // Restarting here aligns ticks to startMs, which applyInfoData may have just
            // re-anchored.
            startTimer();
        }
        // Always runs last, after the status text and title are set, because it may rebuild
        // buttons and move focus.
        refreshMenu();
    }

    /** 菜单刷新后，把无障碍焦点落到待处理的那一项上。 */
    private void runPendingFocus() {
        // pendingFocusTag is cleared before posting, so each request moves focus at most once. The
        // 150 ms delay lets the new buttons lay out first.
        String t = pendingFocusTag;
        // Clearing before posting means each request moves focus at most once.
        pendingFocusTag = null;
        if (t != null && menuContainer != null) {
            menuContainer.postDelayed(() -> focusMenuItem(t), 150);
        }
    }

    /**
     * Example with appearSec 8 and tolerance 0.5: at 7.9 s it says the devil will appear, at 8.3 s
     * that it has appeared, and at 8.6 s that the window was missed.
     */
    private String buildStatusText() {
        double e = elapsedSeconds();
        if (e < appearSec) {
            return String.format("第 %d 个鬼子将在第 %d 秒出现（允许误差%s）。\n"
                    + "听滴答声数秒，掐准那一秒开枪。",
                    level, appearSec, formatTolerance(tolerance));
        }
        if (e <= appearSec + tolerance) {
            return String.format("鬼子已经出现！快开枪！（允许误差%s）", formatTolerance(tolerance));
        }
        return String.format("已错过射击窗口，正在结算……\n"
                + "第 %d 个鬼子出现在第 %d 秒。", level, appearSec);
    }

    // ============ 玩法说明 / 排行 / 战绩 ============

    private void showGuide() {
        // Server text, when present, replaces the built-in guide; each line is trimmed and blank
        // lines are dropped before listing.
        if (busy) return;
        String g = guideText.isEmpty()
                ? "【打鬼子 · 玩法说明】\n1. 点「开始打鬼子」，系统公布鬼子出现的准确秒数。\n"
                + "2. 在那一秒点「开枪射击」，早打晚打都打不死他。\n"
                + "3. 允许误差从正负 5 秒一路缩到最后一个鬼子的正负 0.09 秒。\n"
                + "4. 一共 15 个鬼子，打死一个点「继续打鬼子」打下一个。"
                : guideText;
        List<String> lines = new ArrayList<>();
        for (String l : g.split("\n")) {
            l = l.trim();
            if (!l.isEmpty()) lines.add(l);
        }
        showList("打鬼子 · 玩法说明", lines, "guide");
    }

    /**
     * Shows the records in a dialog rather than the list page, so the menu stays visible behind
     * it.
     */
    private void requestRecords() {
        if (busy) return;
        busy = true;
        api.devilRecords(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject body = response.body();
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    JsonObject data = body.getAsJsonObject("data");
                    StringBuilder sb = new StringBuilder();
                    int fc = optIntValue(data, "full_clears", 0);
                    sb.append("满贯次数：").append(fc).append(" 次（一口气打死 15 个鬼子算一次）\n");
                    String total = optStringValue(data, "total_income_text", "");
                    if (!total.isEmpty()) sb.append("累计奖励：").append(total).append("\n");
                    sb.append("\n最近 14 天：\n");
                    boolean any = false;
                    // A missing or non-array "records" field, or one without object entries, shows
                    // the "no records yet" line.
                    if (data.has("records") && data.get("records").isJsonArray()) {
                        for (JsonElement el : data.getAsJsonArray("records")) {
                            if (!el.isJsonObject()) continue;
                            JsonObject r = el.getAsJsonObject();
                            any = true;
                            sb.append(r.get("day").getAsString()).append("：打死 ")
                                    .append(optIntValue(r, "wins", 0)).append(" 个鬼子");
                            String inc = optStringValue(r, "earned_text", "");
                            if (!inc.isEmpty()) sb.append("，得 ").append(inc);
                            sb.append("\n");
                        }
                    }
                    if (!any) sb.append("还没有记录，先去打一个鬼子吧。\n");
                    showMessage("我的战绩", sb.toString());
                } else {
                    String msg = (body != null && body.has("message"))
                            ? body.get("message").getAsString() : "加载失败";
                    showMessage("我的战绩", msg);
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false; ToastUtil.showToast(DevilHuntActivity.this, "网络错误");
            }
        });
    }

    /**
     * Both success and error are shown through showList with tag "rank_full", so back always
     * returns focus to that menu row.
     */
    private void requestRankFull() {
        if (busy) return;
        busy = true;
        api.devilRankFull(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject body = response.body();
                List<String> lines = new ArrayList<>();
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    JsonObject data = body.getAsJsonObject("data");
                    int myRank = optIntValue(data, "my_rank", 0);
                    lines.add(myRank > 0 ? ("我的名次：第" + myRank + "名")
                            : ("你还没有满贯记录（一口气打死 15 个鬼子算一次满贯）"));
                    lines.add("—— 历史满贯排行 ——");
                    int n = 0;
                    if (data.has("board") && data.get("board").isJsonArray()) {
                        for (JsonElement el : data.getAsJsonArray("board")) {
                            if (!el.isJsonObject()) continue;
                            JsonObject row = el.getAsJsonObject();
                            n++;
                            // A row without "rank" uses its position among the object entries.
                            lines.add("第" + optIntValue(row, "rank", n) + "名 "
                                    + optStringValue(row, "username", "")
                                    + "：满贯 " + optIntValue(row, "full_clears", 0) + " 次");
                        }
                    }
                    if (n == 0) lines.add("还没有人满贯过，第一个满贯的人就是你！");
                    showList("满贯排行", lines, "rank_full");
                } else {
                    lines.add(body != null && body.has("message") ? body.get("message").getAsString() : "加载失败");
                    showList("满贯排行", lines, "rank_full");
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false; ToastUtil.showToast(DevilHuntActivity.this, "网络错误");
            }
        });
    }

    /**
     * Same layout as the full-clear ranking but counts today's kills; a row's earnings are
     * appended only when earned_text is non-empty.
     */
    private void requestRankToday() {
        if (busy) return;
        busy = true;
        api.devilRankToday(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject body = response.body();
                List<String> lines = new ArrayList<>();
                if (body != null && body.has("code") && body.get("code").getAsInt() == 0) {
                    JsonObject data = body.getAsJsonObject("data");
                    int myRank = optIntValue(data, "my_rank", 0);
                    lines.add(myRank > 0 ? ("我的名次：第" + myRank + "名")
                            : ("你今天还没开张（打死一个鬼子就上榜）"));
                    lines.add("—— 今日打鬼子排行 ——");
                    int n = 0;
                    if (data.has("board") && data.get("board").isJsonArray()) {
                        for (JsonElement el : data.getAsJsonArray("board")) {
                            if (!el.isJsonObject()) continue;
                            JsonObject row = el.getAsJsonObject();
                            n++;
                            lines.add("第" + optIntValue(row, "rank", n) + "名 "
                                    + optStringValue(row, "username", "")
                                    + "：打死 " + optIntValue(row, "wins", 0) + " 个鬼子"
                                    + (optStringValue(row, "earned_text", "").isEmpty() ? "" : ("，得 " + optStringValue(row, "earned_text", ""))));
                        }
                    }
                    if (n == 0) lines.add("今天还没有人上榜，打死一个鬼子就是第一名！");
                    showList("今日排行", lines, "rank_today");
                } else {
                    lines.add(body != null && body.has("message") ? body.get("message").getAsString() : "加载失败");
                    showList("今日排行", lines, "rank_today");
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false; ToastUtil.showToast(DevilHuntActivity.this, "网络错误");
            }
        });
    }


    /**
     * Wraps the text in a ScrollView so long records stay readable; padding is 20 dp, halved at
     * the bottom.
     */
    private void showMessage(String title, String message) {
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextSize(16f);
        tv.setPadding(pad, pad, pad, pad / 2);
        scroll.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("好的", null)
                .show();
    }

    private void startTimer() {
        // Clearing first keeps at most one tick pending. Example: 2340 ms after startMs the first
        // tick waits 660 ms.
        stopTimer();
        long delay = 1000L - ((SystemClock.elapsedRealtime() - startMs) % 1000L);
        handler.postDelayed(tickRunnable, delay);
    }

    private void stopTimer() { handler.removeCallbacks(tickRunnable); }

    @Override
    protected void onDestroy() {
        // Removes any queued tick so the handler does not keep calling tick after the activity is
        // gone.
        stopTimer();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs with the server whenever the screen returns, unless a busy request is already
        // in flight.
        if (token != null && !token.isEmpty() && !busy) loadInfo();
    }

    /**
     * Tolerances of one second or more are truncated to whole seconds (1.5 shows as 1); smaller
     * ones keep two decimals, for example 0.09.
     */
    private static String formatTolerance(double v) {
        if (v >= 1.0) return "正负 " + (int) v + " 秒";
        return String.format("正负 %.2f 秒", v);
    }
}
