/*
 * Builds a mileage-sprint screen in code: a summary text, a vertical bar of four buttons, and a
 * hidden scrolling list for results. loadMileageInfo fetches state from the server, applyInfo
 * copies it into fields, and refreshViews redraws the summary and the button labels. A handler
 * tick fires once a second, counts cooldownLeft down and reloads the info when it reaches zero.
 * The run, records and rank requests share the busy flag, so at most one of them is in flight. Run
 * and records show dialogs. Rank and guide switch the screen to a result view, which close or back
 * undoes while returning accessibility focus to the button that opened it.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 里程冲刺界面，每个按钮支持点击。
 * 1. 开始跑步（冲刺一次，默认 10 分钟冷却）
 * 2. 我的里程（个人记录）
 * 3. 里程排行（今日排行榜）
 * 4. 玩法说明
 */
public class MileageActivity extends AppCompatActivity {

    /**
     * Both are hidden while the result view is showing and made visible again by
     * closeResultScreen.
     */
    private TextView summaryText;
    private LinearLayout buttonBar;
    /**
     * resultScroll wraps resultList, which holds one TextView per result line; it is GONE except
     * while showingResultScreen is true.
     */
    private ScrollView resultScroll;
    private LinearLayout resultList;

    private ApiService apiService;
    private String authHeader;

    /**
     * Set before the run, records or rank request is enqueued and cleared in that request's
     * callback; while it is true those actions ignore clicks and onResume skips its reload.
     */
    private boolean busy = false;
    /**
     * Decides whether the close button and back press return to the main screen or leave the
     * activity.
     */
    private boolean showingResultScreen = false;
    /**
     * Tag of the button that opened the current result view; closeResultScreen moves it into
     * lastFocusedTag so focus can return there.
     */
    private String pendingFocusTag = null;
    /**
     * One-shot target for restoreFocus, which reads it and clears it.
     */
    private String lastFocusedTag = null;

    /**
     * Remaining rest time in seconds, shown as minutes and seconds; for example 125 shows 2
     * minutes 5 seconds.
     */
    private int cooldownLeft = 0;
    /**
     * Starts true, so the run button reads as available before the first info response arrives.
     */
    private boolean unlocked = true;
    /**
     * Only chooses which built-in per-meter rate text appears when the server sends no per_m_text.
     */
    private boolean isPaid = false;
    private int todayDistance = 0;
    private int todayCount = 0;
    private long todayIncome = 0;
    private long totalDistance = 0;
    private int bestDistance = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, so it can touch views and fields without synchronisation. When the
     * countdown reaches exactly zero, it reloads the info so that the server's state replaces the
     * local count.
     */
    private final Runnable cooldownTick = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            if (cooldownLeft > 0) {
                cooldownLeft--;
                if (cooldownLeft == 0) {
                    refreshButtons();
                    loadMileageInfo();
                } else {
                    refreshButtons();
                }
            }
            // Re-posted every time, even with no cooldown, so the tick runs for the whole life of
            // the activity until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide title_text, contentLayout and closeButton; every other view here
        // is created in code and added to contentLayout.
        setContentView(R.layout.layout_small);
        authHeader = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) titleText.setText("里程冲刺");

        ViewGroup content = findViewById(R.id.contentLayout);
        summaryText = new TextView(this);
        summaryText.setTextColor(0xFFFFFFFF);
        summaryText.setTextSize(16);
        summaryText.setPadding(8, 8, 8, 16);
        content.addView(summaryText);

        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.VERTICAL);
        content.addView(buttonBar);

        // 图文展示用的滚动区，平时隐藏
        resultScroll = new ScrollView(this);
        resultList = new LinearLayout(this);
        resultList.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; at density 2.0 this gives 32px of padding.
        int scrollPad = (int) (16 * getResources().getDisplayMetrics().density);
        resultList.setPadding(scrollPad, scrollPad, scrollPad, scrollPad);
        resultScroll.addView(resultList);
        resultScroll.setVisibility(View.GONE);
        content.addView(resultScroll);

        findViewById(R.id.closeButton).setOnClickListener(this::onCloseClicked);

        // The first load comes before the tick starts. onResume also calls loadMileageInfo, so a
        // fresh start sends two info requests.
        loadMileageInfo();
        handler.postDelayed(cooldownTick, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the reload while a run, records or rank request is pending.
        if (authHeader != null && !authHeader.isEmpty() && !busy) {
            loadMileageInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting tick; otherwise it would keep rescheduling on the main looper
        // after the screen is gone.
        handler.removeCallbacks(cooldownTick);
    }

    private void onCloseClicked(View v) {
        // Inside the result view, close acts as back to the menu instead of finishing the
        // activity.
        if (showingResultScreen) {
            closeResultScreen();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors onCloseClicked, so the hardware back key also leaves the result view first.
        if (showingResultScreen) {
            closeResultScreen();
        } else {
            super.onBackPressed();
        }
    }

    /** 菜单按钮定义 */
    private static class MenuButton {
        final String tag;
        final String text;
        final View.OnClickListener listener;
        MenuButton(String tag, String text, View.OnClickListener listener) {
            this.tag = tag;
            this.text = text;
            this.listener = listener;
        }
    }

    /**
     * Order matters: refreshButtons compares these tags by index with the existing children, and
     * only the run label changes from one call to the next.
     */
    private List<MenuButton> buildMenuItems() {
        List<MenuButton> items = new ArrayList<>();
        items.add(new MenuButton("run", buildRunButtonText(), this::onRunClicked));
        items.add(new MenuButton("mine", "我的里程", this::onMineClicked));
        items.add(new MenuButton("rank", "里程排行", this::onRankClicked));
        items.add(new MenuButton("guide", "玩法说明", this::onGuideClicked));
        return items;
    }

    private void onRunClicked(View v) { performRun(); }
    private void onMineClicked(View v) { showMyRecords(); }
    private void onRankClicked(View v) { showRankBoard(); }
    private void onGuideClicked(View v) { showGuide(); }

    /**
     * Called on every tick and after every info load, so it usually finds the same four tags and
     * only updates text.
     */
    private void refreshButtons() {
        List<MenuButton> items = buildMenuItems();

        // 首次或 tag 集合变化时才重建；否则只更新文字，避免焦点重置
        boolean rebuild = buttonBar.getChildCount() != items.size();
        if (!rebuild) {
            for (int i = 0; i < items.size(); i++) {
                View child = buttonBar.getChildAt(i);
                // String.valueOf turns a missing tag into the text "null", which never matches a
                // real tag and so forces a rebuild.
                if (!items.get(i).tag.equals(String.valueOf(child.getTag()))) {
                    rebuild = true;
                    break;
                }
            }
        }

        if (rebuild) {
            // A rebuild drops the old buttons. Any pending focus target is reapplied by the
            // restoreFocus call below.
            buttonBar.removeAllViews();
            for (MenuButton item : items) {
                Button btn = createButton(item.text);
                btn.setTag(item.tag);
                if (item.listener != null) {
                    btn.setOnClickListener(item.listener);
                }
                buttonBar.addView(btn);
            }
            // 重建后尝试恢复之前的焦点
            restoreFocus();
        } else {
            for (int i = 0; i < items.size(); i++) {
                Button btn = (Button) buttonBar.getChildAt(i);
                String newText = items.get(i).text;
                CharSequence oldText = btn.getText();
                // Sets text only when it actually differs, so the once-per-second tick leaves
                // unchanged buttons alone.
                if (!newText.contentEquals(oldText)) {
                    btn.setText(newText);
                }
            }
        }
    }

    /**
     * The locked state takes priority over the cooldown. For example, cooldownLeft 125 gives m = 2
     * and s = 5, shown as "休息中 2分5秒".
     */
    private String buildRunButtonText() {
        if (!unlocked) return "开始跑步（暂未开放）";
        if (cooldownLeft > 0) {
            long m = cooldownLeft / 60;
            long s = cooldownLeft % 60;
            return "开始跑步（休息中 " + m + "分" + s + "秒）";
        }
        return "开始跑步";
    }

    /**
     * Builds a full-width button with 8px vertical margins. The caller sets the tag and the click
     * listener.
     */
    private Button createButton(String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(18);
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

    /** 恢复上一次操作过的按钮的焦点 */
    private void restoreFocus() {
        // The tag is read and cleared first, so each stored tag is restored at most once, even if
        // several rebuilds follow.
        final String tag = lastFocusedTag;
        lastFocusedTag = null;
        if (tag != null && buttonBar != null) {
            // Delayed by 150ms so the lookup runs after the current message, by which point newly
            // added buttons are attached.
            buttonBar.postDelayed(() -> focusButtonByTag(tag), 150);
        }
    }

    /** 按 tag 找到按钮并给它无障碍焦点 */
    private void focusButtonByTag(String tag) {
        // The delayed lookup may fire after the activity has started finishing, so it stops there.
        if (isFinishing() || buttonBar == null) return;
        for (int i = 0; i < buttonBar.getChildCount(); i++) {
            View child = buttonBar.getChildAt(i);
            if (tag.equals(child.getTag())) {
                // Moves only the screen reader's accessibility focus, not input focus, and stops
                // at the first button with the matching tag.
                child.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            }
        }
    }

    /**
     * When the feature is locked, a dialog explains this without touching busy. Otherwise the run
     * tag is recorded so a later rebuild can put focus back on this button.
     */
    private void performRun() {
        if (busy) return;
        if (!unlocked) {
            showDialog("暂未开放", "里程冲刺暂未开放，敬请期待。");
            return;
        }
        busy = true;
        lastFocusedTag = "run";
        apiService.mileageRun(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject result = response.body();
                String msg = result != null && result.has("message") ? result.get("message").getAsString() : "";
                // A code of 0 means success. Any other code, a missing code or an empty body takes
                // the error branch.
                if (result != null && result.has("code") && result.get("code").getAsInt() == 0) {
                    if (result.has("data") && result.get("data").isJsonObject()) {
                        JsonObject d = result.getAsJsonObject("data");
                        // If the success data has no cooldown_left, 600 seconds is assumed.
                        // Math.max keeps a larger local countdown; for example, local 30 and
                        // server 0 stays 30 until applyInfo overwrites it.
                        int c = jsonInt(d, "cooldown_left", 600);
                        cooldownLeft = Math.max(cooldownLeft, c);
                    }
                    // The reload replaces cooldownLeft and the totals with the server's values
                    // once it returns.
                    loadMileageInfo();
                    final String msgCopy = msg;
                    // Passes showRunResult as the completion callback of the sound, with the
                    // server message captured for the dialog.
                    SoundManager.getInstance(MileageActivity.this).playWithCompletion(R.raw.mileage_run, () -> showRunResult(msgCopy));
                } else {
                    // Shows the server's message when there is one, otherwise the generic failure
                    // text.
                    String err = msg.isEmpty() ? "操作失败" : msg;
                    showDialog("里程冲刺", err);
                    if (result != null && result.has("data") && result.get("data").isJsonObject()) {
                        JsonObject d = result.getAsJsonObject("data");
                        int c = jsonInt(d, "cooldown_left", 0);
                        // A failed run may still report a rest time. It only raises the local
                        // countdown, and only then are the labels refreshed.
                        if (c > cooldownLeft) {
                            cooldownLeft = c;
                            refreshButtons();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                ToastUtil.showToast(MileageActivity.this, "网络错误");
            }
        });
    }

    private void showRunResult(String base) {
        String msg = base;
        // An empty server message is replaced with a default completion line.
        if (msg.isEmpty()) {
            msg = "冲刺完成";
        }
        showDialog("冲刺完成", msg);
    }

    /**
     * Fetches personal history and formats it into a single scrollable dialog, not into the result
     * view.
     */
    private void showMyRecords() {
        if (busy) return;
        busy = true;
        apiService.mileageRecords(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject result = response.body();
                // A missing body or missing code counts as failure, and the server message is
                // shown when present.
                if (result == null || !result.has("code") || result.get("code").getAsInt() != 0) {
                    String msg = (result != null && result.has("message")) ? result.get("message").getAsString() : "加载失败";
                    showDialog("我的里程", msg);
                    return;
                }
                JsonObject data = result.getAsJsonObject("data");
                StringBuilder sb = new StringBuilder();
                // Header line, for example "累计里程：5000 米（5 次），单次最远 1200 米". The total uses jsonLong
                // because it can exceed the int range.
                sb.append("累计里程：").append(jsonLong(data, "total_distance", 0)).append(" 米（")
                        .append(jsonInt(data, "total_runs", 0)).append(" 次），单次最远 ")
                        .append(jsonInt(data, "best_distance", 0)).append(" 米\n");
                String totalIncome = jsonString(data, "total_income_text", "");
                if (!totalIncome.isEmpty()) {
                    sb.append("跑步累计收入：").append(totalIncome).append("\n");
                }
                sb.append("\n最近 14 天：\n");
                boolean hasRecord = false;
                if (data.has("records") && data.get("records").isJsonArray()) {
                    // Entries that are not objects are skipped. Each remaining entry adds one line
                    // of day, distance and runs, with optional income and champion notes.
                    for (JsonElement el : data.getAsJsonArray("records")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject item = el.getAsJsonObject();
                        sb.append(item.get("day").getAsString()).append("：")
                                .append(jsonInt(item, "distance", 0)).append(" 米 / ")
                                .append(jsonInt(item, "runs", 0)).append(" 次");
                        String income = jsonString(item, "income_text", "");
                        if (!income.isEmpty()) {
                            sb.append("，收入 ").append(income);
                        }
                        // The award note is appended only for champion days and only when
                        // award_text is not empty.
                        if (item.has("is_champion") && item.get("is_champion").getAsBoolean()) {
                            sb.append("，当日冠军");
                            String award = jsonString(item, "award_text", "");
                            if (!award.isEmpty()) {
                                sb.append("（大奖 ").append(award).append("）");
                            }
                        }
                        sb.append("\n");
                        hasRecord = true;
                    }
                }
                // hasRecord stays false when records is missing, not an array, or has no object
                // entries.
                if (!hasRecord) {
                    sb.append("还没有记录，先去跑一趟吧。\n");
                }
                showDialog("我的里程", sb.toString());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                ToastUtil.showToast(MileageActivity.this, "网络错误");
            }
        });
    }

    /**
     * Both failure and success go to the result view with the rank tag, so closing it returns
     * focus to the rank button.
     */
    private void showRankBoard() {
        if (busy) return;
        busy = true;
        apiService.mileageRank(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                JsonObject result = response.body();
                if (result == null || !result.has("code") || result.get("code").getAsInt() != 0) {
                    String msg = (result != null && result.has("message")) ? result.get("message").getAsString() : "加载失败";
                    showResultScreen("里程排行", Collections.singletonList(msg), "rank");
                    return;
                }
                JsonObject data = result.getAsJsonObject("data");
                List<String> lines = new ArrayList<>();
                // A my_rank of 0 or a missing my_rank means the user is not on today's board.
                int myRank = jsonInt(data, "my_rank", 0);
                if (myRank > 0) {
                    lines.add("我的排名：第" + myRank + "名");
                } else {
                    lines.add("你今天还没上榜（跑一趟就上榜）");
                }
                lines.add("—— 今日排行 ——");
                int count = 0;
                if (data.has("board") && data.get("board").isJsonArray()) {
                    for (JsonElement el : data.getAsJsonArray("board")) {
                        if (!el.isJsonObject()) continue;
                        // count counts only object entries, so it is the position among them.
                        count++;
                        JsonObject item = el.getAsJsonObject();
                        // Falls back to that position when rank is missing; for example, the third
                        // object without a rank prints as 第3名.
                        int rank = jsonInt(item, "rank", count);
                        lines.add("第" + rank + "名 " + jsonString(item, "username", "") + "："
                                + jsonInt(item, "distance", 0) + " 米（" + jsonInt(item, "runs", 0) + " 次）");
                    }
                }
                // An empty or missing board adds one placeholder line after the heading.
                if (count == 0) {
                    lines.add("今天还没有人上榜，跑一趟就是第一名！");
                }
                showResultScreen("今日里程排行", lines, "rank");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                ToastUtil.showToast(MileageActivity.this, "网络错误");
            }
        });
    }

    private void showGuide() {
        // Non-empty guide text from the last info load replaces the built-in text entirely.
        String content = guideDesc.isEmpty()
                ? "【里程冲刺 · 玩法说明】\n"
                + "1. 点「开始跑步」即冲刺一次，每次跑 700 到 1300 米（随机）。\n"
                + "2. 每次冲刺后要休息 5 分钟恢复体力，休息期间不能再跑。\n"
                + "3. 跑步立刻得银两：普通用户每米 10 银两，会员授权用户每米 1000 银两。\n"
                + "4. 每天总里程最高的玩家拿当日中级大奖：普通用户 1 亿银两，授权用户 100 万银两。\n"
                + "5. 大奖每天 0 点后自动结算并发放到冠军账户，并列时先跑出该里程者获胜。\n"
                + "6. 里程与奖励 0 点刷新，今天从零开始。"
                : guideDesc;
        List<String> lines = new ArrayList<>();
        // Each line is trimmed and blank lines are dropped, so each item becomes its own focusable
        // row in the result view.
        for (String line : content.split("\n")) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        showResultScreen("里程冲刺 · 玩法说明", lines, "guide");
    }

    /** 显示图文展示页：隐藏主界面，只展示一个标题和纵向排列的结果 */
    private void showResultScreen(String title, List<String> lines, String focusTag) {
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(title);

        summaryText.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);

        resultList.removeAllViews();
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        for (String line : lines) {
            TextView tv = new TextView(this);
            tv.setText(line);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(17);
            tv.setPadding(0, pad, 0, pad);
            // Each line is focusable, so keyboard and screen-reader users can step through the
            // results one row at a time.
            tv.setFocusable(true);
            resultList.addView(tv);
        }
        resultScroll.setVisibility(View.VISIBLE);

        showingResultScreen = true;
        // Remembered here and handed back to restoreFocus by closeResultScreen.
        pendingFocusTag = focusTag;
        // Delayed by 150ms so the new rows are attached before focus is requested.
        resultScroll.postDelayed(this::focusFirstResult, 150);
    }

    private void focusFirstResult() {
        if (isFinishing() || isDestroyed()) return;
        // If the view was closed within the delay, focus must not jump to a hidden row.
        if (!showingResultScreen) return;
        // Gives the first row both input focus and accessibility focus.
        if (resultList.getChildCount() > 0) {
            View first = resultList.getChildAt(0);
            first.requestFocus();
            first.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
    }

    /** 关闭图文展示页，回到主界面并恢复主界面焦点 */
    private void closeResultScreen() {
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("里程冲刺");

        resultScroll.setVisibility(View.GONE);
        summaryText.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
        showingResultScreen = false;
        lastFocusedTag = pendingFocusTag;
        pendingFocusTag = null;
        restoreFocus();
    }

    /**
     * Returns def for a missing key, a JSON null, or any value getAsInt cannot convert; for
     * example, "abc" yields def instead of throwing.
     */
    private static int jsonInt(JsonObject obj, String key, int def) {
        try {
            JsonElement el = obj.get(key);
            if (el == null || el.isJsonNull()) return def;
            return el.getAsInt();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Same fallback rules as jsonInt, with a long result for values that may exceed the int range.
     */
    private static long jsonLong(JsonObject obj, String key, long def) {
        try {
            JsonElement el = obj.get(key);
            if (el == null || el.isJsonNull()) return def;
            return el.getAsLong();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Same fallback rules. Non-string primitives come back as their text form through getAsString.
     */
    private static String jsonString(JsonObject obj, String key, String def) {
        try {
            JsonElement el = obj.get(key);
            if (el == null || el.isJsonNull()) return def;
            return el.getAsString();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Does not use busy, so it can overlap a run or a list request. Each response fully replaces
     * the displayed state.
     */
    private void loadMileageInfo() {
        if (authHeader.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            return;
        }
        apiService.mileageInfo(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject result = response.body();
                // With no usable body, the feature is treated as locked, and refreshViews shows
                // the not-yet-open summary and label.
                if (result == null || !result.has("code")) {
                    unlocked = false;
                    refreshViews();
                    return;
                }
                // A server error code puts the message in the summary and refreshes only the
                // buttons, so the old totals are not redrawn.
                if (result.get("code").getAsInt() != 0) {
                    String msg = result.has("message") ? result.get("message").getAsString() : "加载失败";
                    unlocked = false;
                    summaryText.setText("里程冲刺：" + msg + "\n");
                    refreshButtons();
                    return;
                }
                // Reached only with code 0. applyInfo returns early if data is absent.
                JsonObject data = result.getAsJsonObject("data");
                applyInfo(data);
                refreshViews();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A network failure leaves every field and view as it was.
                ToastUtil.showToast(MileageActivity.this, "网络错误");
            }
        });
    }

    /**
     * Empty means showGuide uses the built-in text.
     */
    private String guideDesc = "";

    private void applyInfo(JsonObject data) {
        if (data == null) return;
        // A missing enabled flag counts as open; only an explicit false locks the feature.
        unlocked = !data.has("enabled") || data.get("enabled").getAsBoolean();
        isPaid = data.has("auth_ok") && data.get("auth_ok").getAsBoolean();
        // Overwrites any local countdown, including one raised by performRun, with the server's
        // value.
        cooldownLeft = jsonInt(data, "cooldown_left", 0);
        todayDistance = jsonInt(data, "today_distance", 0);
        todayCount = jsonInt(data, "today_runs", 0);
        todayIncome = jsonLong(data, "today_income", 0);
        totalDistance = jsonLong(data, "total_distance", 0);
        bestDistance = jsonInt(data, "best_distance", 0);
        cooldownDesc = jsonString(data, "cd_text", "");
        rangeDesc = jsonString(data, "range_text", "");
        perMeterDesc = jsonString(data, "per_m_text", "");
        // Reset on each load so an old champion line disappears when the server stops sending one.
        championDesc = "";
        if (data.has("yesterday_champion") && data.get("yesterday_champion").isJsonObject()) {
            JsonObject champ = data.getAsJsonObject("yesterday_champion");
            boolean isMe = champ.has("is_me") && champ.get("is_me").getAsBoolean();
            String name = jsonString(champ, "username", "");
            int distance = jsonInt(champ, "distance", 0);
            // When no award text is sent, the champion line shows the pending placeholder.
            String award = jsonString(champ, "award_text", "待结算");
            championDesc = "昨日冠军：" + (isMe ? "你" : name) + "，里程 " + distance + " 米，大奖 " + award + "\n";
        }
        guideDesc = jsonString(data, "guide", "");
    }

    /**
     * Server-supplied texts for the summary; each empty value makes updateSummary fall back to
     * built-in wording.
     */
    private String cooldownDesc = "";
    private String rangeDesc = "";
    private String perMeterDesc = "";
    private String championDesc = "";

    /**
     * Redraws the summary and then the button labels from the current fields.
     */
    private void refreshViews() {
        updateSummary();
        refreshButtons();
    }

    private void updateSummary() {
        StringBuilder sb = new StringBuilder();
        // A locked feature shows a single notice line and nothing else.
        if (!unlocked) {
            sb.append("里程冲刺暂未开放，敬请期待。\n");
            summaryText.setText(sb.toString());
            return;
        }
        sb.append("今日里程：").append(todayDistance).append(" 米（").append(todayCount).append(" 次）\n");
        // The income and lifetime lines appear only when their values are positive, so a new
        // player sees a shorter summary.
        if (todayIncome > 0) {
            sb.append("今日跑步收入：").append(formatLargeNumber(todayIncome)).append(" 银两\n");
        }
        sb.append(rangeDesc.isEmpty() ? "每次冲刺 700~1300 米" : rangeDesc).append("，")
                .append(perMeterDesc.isEmpty() ? (isPaid ? "每米 1000 银两（授权）" : "每米 10 银两") : perMeterDesc)
                .append("\n");
        // During rest the countdown replaces cooldown_text; for example, 125 seconds shows "2 分 5
        // 秒".
        sb.append(cooldownLeft > 0
                ? "体力休息中，还需 " + (cooldownLeft / 60) + " 分 " + (cooldownLeft % 60) + " 秒"
                : (cooldownDesc.isEmpty() ? "体力充沛，随时可以起跑" : cooldownDesc)).append("\n");
        if (totalDistance > 0) {
            sb.append("累计里程：").append(totalDistance).append(" 米，单次最远 ").append(bestDistance).append(" 米\n");
        }
        if (!championDesc.isEmpty()) {
            sb.append(championDesc);
        }
        summaryText.setText(sb.toString());
    }

    /** 大数字格式化：能整除或只有一位小数时显示「万亿」「亿」，一亿以下的整万显示「万」 */
    private static String formatLargeNumber(long value) {
        final long WAN_YI = 1_000_000_000_000L;
        final long YI = 100_000_000L;
        final long WAN = 10_000L;
        if (value >= WAN_YI) {
            long yi = value / WAN_YI;
            long rem = value % WAN_YI;
            if (rem == 0) return yi + "万亿";
            long decimal = (rem * 10) / WAN_YI;
            if ((rem * 10) % WAN_YI == 0) return yi + "." + decimal + "万亿";
        }
        // Values with two or more significant decimals fall through to the plain number; for
        // example, 123_456_789 returns "123456789".
        if (value >= YI) {
            long yi = value / YI;
            long rem = value % YI;
            if (rem == 0) return yi + "亿";
            long decimal = (rem * 10) / YI;
            if ((rem * 10) % YI == 0) return yi + "." + decimal + "亿";
        }
        // Whole 万 are shortened only below one 亿; 30_000 becomes "3万".
        if (value >= 10_000L && value < YI) {
            long wan = value / WAN;
            long rem = value % WAN;
            if (rem == 0) return wan + "万";
        }
        return String.valueOf(value);
    }

    /**
     * Does nothing once the activity is finishing. The message sits in a ScrollView so long record
     * lists can scroll inside the dialog.
     */
    private void showDialog(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        ScrollView sv = new ScrollView(this);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextSize(16);
        tv.setPadding(pad, pad, pad, pad / 2);
        sv.addView(tv);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton("好的", null)
                .show();
    }
}
