/*
 * Runs a dig screen against a server API. onCreate builds the auth header and closes the screen at
 * once if it is empty; otherwise loadConfig fetches the daily limit, the remaining count, the digs
 * per action and today's drops, and renderConfig then builds the rows. Every dig, whether tapped
 * or fired by the auto loop, goes through requestDig, which allows one request in flight, merges
 * the returned drops into todayDrops and refreshes the text and buttons. The network callbacks and
 * the auto loop share and update dailyLimit, remainToday, requesting and autoRunning. Pausing or
 * destroying the activity stops the auto loop.
 */
package com.lanterel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The mine screen: digs once per tap or repeatedly in auto mode, and lists
 * today's drops. The daily dig limit comes from the server config.
 */
public class MineActivity extends AppCompatActivity {

    private ApiService api;
    /**
     * Auth header built once in onCreate and sent with every call; an empty value ends the
     * activity before any request is made.
     */
    private String userToken;

    private android.widget.TextView statusView;
    private android.widget.LinearLayout container;
    private android.widget.TextView dropsView;
    private android.widget.Button digButton;
    private android.widget.Button autoButton;

    private int dailyLimit = 0;   // 0 = unlimited
    /**
     * Server-reported digs left today. It is only consulted when dailyLimit is positive, and every
     * successful dig response replaces it.
     */
    private int remainToday = 0;
    /**
     * Digs the server counts for one action. The note row shows it only when it is positive, and a
     * dig response overwrites it only with a positive value.
     */
    private int digsPerAction = 0;
    /**
     * Maps item name to today's total. Insertion order lists items in the order they were first
     * seen, and a name repeated in a dig response adds to its count.
     */
    private final LinkedHashMap<String, Integer> todayDrops = new LinkedHashMap<>();
    private boolean autoRunning = false;
    /**
     * Guards requestDig so that at most one dig call is in flight; both callbacks clear it.
     */
    private boolean requesting = false;
    /**
     * True between onResume and onPause; dig sounds play only while it is set.
     */
    private boolean resumed = false;
    private Handler handler;
    /**
     * Self-reposting runnable for auto mode, kept so that stopAuto can remove its pending posts.
     */
    private Runnable autoTask;
    private int dropCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        userToken = JsonUtils.buildAuthHeader(this);
        // Without a header no call can authenticate, so the screen shows a toast and closes; the
        // return skips binding views on an activity that is already finishing.
        if (userToken.isEmpty()) { ToastUtil.showToast(this, "未登录，请先登录"); finish(); return; }
        api = ApiClient.get().create(ApiService.class);
        ((android.widget.TextView) findViewById(R.id.page_title)).setText("灵脉矿场");
        statusView = findViewById(R.id.txt_status);
        container = findViewById(R.id.rewards_container);
        bindViews();
        // Buttons are wired before the config arrives; until it does, dailyLimit is 0, so
        // requestDig and startAuto treat digs as unlimited.
        loadConfig();
    }

    private void bindViews() {
        digButton = findViewById(R.id.btn_do_dig);
        autoButton = findViewById(R.id.btn_auto_dig);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        digButton.setOnClickListener(this::onDigClick);
        autoButton.setOnClickListener(this::onAutoClick);
    }

    private void onBackClick(View v) { finish(); }
    private void onDigClick(View v) { requestDig(); }
    private void onAutoClick(View v) {
        if (autoRunning) stopAuto();
        else startAuto();
    }

    private void loadConfig() {
        statusView.setText("加载中...");
        // Clears the old rows so that a reload does not stack them.
        container.removeAllViews();
        api.mineConfig(userToken).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The activity may have closed while the call was pending, so its views are left
                // alone then.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) { statusView.setText("加载失败，请返回后重试"); return; }
                JsonObject data = JsonUtils.getDataObject(body);
                dailyLimit = JsonUtils.getInt(data, "daily_limit");
                remainToday = JsonUtils.getInt(data, "remain_today");
                digsPerAction = JsonUtils.getInt(data, "digs_per_action");
                todayDrops.clear();
                // A missing or non-array field falls back to an empty array, so the loop below
                // needs no null check.
                JsonArray td = data.has("today_drops") && data.get("today_drops").isJsonArray() ? data.getAsJsonArray("today_drops") : new JsonArray();
                for (int i = 0; i < td.size(); i++) {
                    JsonObject d = td.get(i).getAsJsonObject();
                    // put replaces, so a name repeated in the config list keeps only its last
                    // count, unlike the summing in requestDig.
                    todayDrops.put(JsonUtils.getStringField(d, "item_name"), JsonUtils.getInt(d, "count"));
                }
                JsonArray rewards = data.has("rewards") && data.get("rewards").isJsonArray() ? data.getAsJsonArray("rewards") : new JsonArray();
                renderConfig(rewards);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                statusView.setText("网络错误：" + (t.getMessage() == null ? "未知" : t.getMessage()));
            }
        });
    }

    private void renderConfig(JsonArray rewards) {
        // Any exception while building rows goes to reportError instead of propagating out of the
        // network callback.
        try {
        container.removeAllViews();
        dropCount = rewards.size();
        // With digsPerAction 3, the note shows 3 in both places; with 0 or less the row is left
        // out.
        if (digsPerAction > 0) {
            addTextRow("说明：一铲子挖 " + digsPerAction + " 次，掉落按 " + digsPerAction + " 次折算", 14, parseColor("#9FE8FF"), false, 4);
        }
        addTextRow("今天挖到的宝物", 16, parseColor("#FFD54F"), true, 10);
        // The returned view is kept so that renderDrops can rewrite its text after each dig
        // without rebuilding the container.
        dropsView = addTextView("", 15, 0xFFFFFFFF, false, 4);
        renderDrops();
        updateButtons();
        } catch (Exception e) { reportError("renderConfig", e); }
    }

    private void updateButtons() {
        String status = dailyLimit <= 0
                ? "挖矿次数：每日不限次"
                : "挖矿次数：今日剩余 " + JsonUtils.toChineseNumber(remainToday) + " 次";
        if (statusView != null) statusView.setText(status);
        // Exhaustion needs a positive limit: limit 10 with remainToday 0 disables the buttons,
        // while limit 0 with remainToday 0 leaves them enabled, since 0 means unlimited.
        boolean exhausted = dailyLimit > 0 && remainToday <= 0;
        if (digButton != null) {
            // While auto runs the dig button stays disabled so manual taps do not compete with the
            // loop; alpha follows only exhaustion.
            digButton.setEnabled(!exhausted && !autoRunning);
            digButton.setAlpha(exhausted ? 0.5f : 1f);
        }
        // While auto runs this button is the stop control, so it is left enabled here.
        if (autoButton != null && !autoRunning) {
            autoButton.setEnabled(!exhausted);
            autoButton.setAlpha(exhausted ? 0.5f : 1f);
        }
    }

    private void renderDrops() {
        if (dropsView == null) return;
        if (todayDrops.isEmpty()) {
            dropsView.setText("今天还没挖到宝物");
            return;
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : todayDrops.entrySet()) {
            parts.add(e.getKey() + " ×" + e.getValue());
        }
        // Puts one item per line, e.g. two entries give "A ×2" and "B ×1" on separate lines.
        dropsView.setText(TextUtils.join("\n", parts));
    }

    private int parseColor(String hex) {
        try {
            // Three-digit shorthand is expanded by doubling each digit, since Color.parseColor
            // takes only six- or eight-digit forms; e.g. "#9FE" becomes "#99FFEE".
            if (hex != null && hex.startsWith("#") && hex.length() == 4) {
                hex = "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3);
            }
            return Color.parseColor(hex);
        } catch (Exception e) {
            try { ToastUtil.showToast(this, "颜色解析失败：" + hex); } catch (Exception ignore) {}
            Log.e("Mine", "bad color: " + hex, e);
            // Falls back to gray so callers always get a usable color.
            return Color.GRAY;
        }
    }

    private void addTextRow(String text, int sizeSp, int color, boolean bold, int topMarginDp) {
        android.widget.TextView tv = new android.widget.TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the top margin is set, converted from dp so the spacing scales with screen density.
        lp.setMargins(0, dpToPx(topMarginDp), 0, 0);
        tv.setLayoutParams(lp);
        container.addView(tv);
    }

    /**
     * Builds the same row as addTextRow but returns the view so its text can be changed later.
     */
    private android.widget.TextView addTextView(String text, int sizeSp, int color, boolean bold, int topMarginDp) {
        android.widget.TextView tv = new android.widget.TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx(topMarginDp), 0, 0);
        tv.setLayoutParams(lp);
        container.addView(tv);
        return tv;
    }

    private int dpToPx(int dp) {
        // E.g. 4 dp at density 2.0 gives 8 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void reportError(String msg, Throwable e) {
        // Joins the context label, the exception class and its message, using a blank when the
        // message is null.
        String full = msg + " 出错：" + e.getClass().getSimpleName() + " " + (e.getMessage() == null ? "" : e.getMessage());
        try { ToastUtil.showToast(this, full); } catch (Exception ignore) {}
        Log.e("Mine", full, e);
    }

    private void startAuto() {
        // Refuses to start a second loop, or to start at all once a positive limit is used up.
        if (autoRunning || (dailyLimit > 0 && remainToday <= 0)) return;
        autoRunning = true;
        if (autoButton != null) {
            autoButton.setText("停止");
            autoButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(parseColor("#B03A3A")));
            // Forced enabled and opaque so that it works as the stop button even if updateButtons
            // had disabled it.
            autoButton.setEnabled(true);
            autoButton.setAlpha(1.0f);
        }
        if (digButton != null) digButton.setEnabled(false);
        // Each start creates a new main-looper handler; stopAuto removes callbacks from whichever
        // one is current.
        handler = new Handler(Looper.getMainLooper());
        autoTask = new Runnable() {
            @Override public void run() {
                if (!autoRunning) return;
                if (dailyLimit > 0 && remainToday <= 0) { stopAuto(); return; }
                // If the previous dig is still pending, requestDig returns at once, so a slow
                // response skips a tick instead of queuing a second request.
                requestDig();
                // Reposts itself every 1.5 seconds while auto mode is on, whether or not the last
                // dig has returned.
                if (autoRunning) handler.postDelayed(this, 1500L);
            }
        };
        // The first dig runs on the next loop pass rather than after the delay.
        handler.post(autoTask);
    }

    private void stopAuto() {
        // Cleared first so that a run already dispatched returns at its own check.
        autoRunning = false;
        if (handler != null && autoTask != null) handler.removeCallbacks(autoTask);
        if (autoButton != null) {
            autoButton.setText("自动挖矿");
            autoButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(parseColor("#7A3FB0")));
        }
        // Restores the button states now that autoRunning is false.
        updateButtons();
    }

    private void requestDig() {
        // The same gate as auto mode: one request at a time, and no call once a positive limit is
        // used up.
        if (requesting || (dailyLimit > 0 && remainToday <= 0)) return;
        requesting = true;
        api.mineDig(userToken, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Cleared before the body is parsed, so the next dig can go out even when this
                // response is an error.
                requesting = false;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) {
                    String msg = JsonUtils.parseErrorMessage(body);
                    if (msg == null) msg = "";
                    // A server message containing the used-up text, or a local count already at
                    // zero, pins remainToday to 0 and ends auto mode; other errors change nothing
                    // and auto keeps trying.
                    if (msg.contains("次数已用完") || (dailyLimit > 0 && remainToday <= 0)) {
                        remainToday = 0;
                        updateButtons();
                        if (autoRunning) stopAuto();
                    }
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                JsonArray drops = data != null && data.has("drops") && data.get("drops").isJsonArray()
                        ? data.getAsJsonArray("drops") : new JsonArray();
                // The server's count replaces the local one instead of the local one being
                // decremented.
                if (data != null) remainToday = JsonUtils.getInt(data, "remain_today");
                // A non-positive value keeps the earlier digsPerAction.
                if (data != null && JsonUtils.getInt(data, "digs_per_action") > 0) {
                    digsPerAction = JsonUtils.getInt(data, "digs_per_action");
                }
                for (int i = 0; i < drops.size(); i++) {
                    JsonObject d = drops.get(i).getAsJsonObject();
                    String name = JsonUtils.getStringField(d, "item_name");
                    int count = JsonUtils.getInt(d, "count");
                    Integer cur = todayDrops.get(name);
                    // Adds to any existing total, e.g. 2 already held plus 3 dropped gives 5; new
                    // names go to the end of the list.
                    todayDrops.put(name, (cur == null ? 0 : cur) + count);
                }
                renderDrops();
                if (drops.size() > 0) {
                    List<String> gained = new ArrayList<>();
                    for (int i = 0; i < drops.size(); i++) {
                        JsonObject d = drops.get(i).getAsJsonObject();
                        gained.add(JsonUtils.getStringField(d, "item_name") + " ×" + JsonUtils.getInt(d, "count"));
                    }
                    String text = TextUtils.join("、", gained);
                }
                // Bell on a find, single tick on nothing — only while foreground.
                if (resumed) {
                    // Sound errors are swallowed so they cannot block the button refresh below.
                    try {
                        if (drops.size() > 0) SoundManager.getInstance(MineActivity.this).playBell();
                        else SoundManager.getInstance(MineActivity.this).playCountdownTick();
                    } catch (Throwable ignore) {}
                }
                updateButtons();
                // Auto stops right after the dig that brings a positive limit to zero, rather than
                // on the next tick.
                if (autoRunning && dailyLimit > 0 && remainToday <= 0) stopAuto();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A network failure only releases the guard; auto mode tries again on its next
                // tick.
                requesting = false;
            }
        });
    }

    @Override protected void onResume() { super.onResume(); resumed = true; }
    /**
     * Auto mode stops when the screen leaves the foreground and does not restart on resume.
     */
    @Override protected void onPause() { super.onPause(); resumed = false; stopAuto(); }
    /**
     * Removes pending posts so the runnable cannot fire on a destroyed activity.
     */
    @Override protected void onDestroy() { stopAuto(); super.onDestroy(); }
}
