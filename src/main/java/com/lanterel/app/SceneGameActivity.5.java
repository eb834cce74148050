/*
 * Runs a screen that hosts several voice-guided mini games: fishing, a fire action, mining
 * records, fruit cutting and a racing mode with corners. Two counters, phase for the current
 * screen and phase2 for the step within it, gate every handler and delayed callback, so a stale
 * callback does nothing once the player has moved on. Menu openers reset state, set phase, show an
 * option menu and speak the focused entry. Network calls through ApiService return on the main
 * thread, check that the activity is alive and still in the expected phase, and only then touch
 * views. Static package-level accessors let helper classes read and write race state and trigger
 * redraws.
 */
package com.lanterel.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SceneGameActivity extends AppCompatActivity {

    /**
     * openFruitListen reads this with the same index i as sceneNames and speaks each entry as a
     * price in silver per fruit. Index 0 gives 1000. With only 27 entries, a longer sceneNames
     * would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] delays = {
            1000,2000,1000,2000,2000,2000,2000,2000,2000,
            2000,2000,2000,1000,2000,1000,1000,2000,2000,
            1000,1000,1000,1000,3000,3000,2000,2000,1000
    };
    /**
     * openGuide turns each entry into a menu row tagged "guideitem", followed by a back row.
     */
    private static final String[] guideLines;

    /**
     * Bound to the main looper, so delayed steps such as the bite, the release and the start cue
     * run on the UI thread and can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApiService apiService;
    private String sceneId;
    private TextView titleView;
    private TextView subtitleView;
    private TextView statusView;
    private TtsManager gameSession;

    /**
     * Phase values checked in this file: 1 fishing, 2 fire, 4 mode menus, 5 shop, 6 mining, 7
     * fruit cutting, 8 pending ending.
     */
    private int phase = 0;
    private int focusIndex = 0;
    private final List<String> hintLog = new ArrayList<>();
    private int mode = 0;
    private int buyIndex = 0;
    private int retryCount = 0;
    private boolean enabled = true;
    /**
     * Step within the current phase; in fishing it goes 0 idle, 1 cast, 2 bitten.
     */
    private int phase2 = 0;
    /**
     * Every menu opener clears this, and tryCast refuses to cast while it is empty.
     */
    private String runId = "";
    /**
     * Milliseconds between a cast and the bite in tryCast.
     */
    private int baseSpeed = 1600;
    /**
     * Milliseconds between the bite and onTimedRelease.
     */
    private int longDelayMs = 3200;
    /**
     * triggerFire sends this plus 200, so 15200 by default.
     */
    private int timeoutMs = 15000;
    private int bestTime = 0;
    private boolean finishOnExit = false;
    /**
     * Set before the records request, so a second fetchMineRecords call returns at once while that
     * request is outstanding.
     */
    private boolean busy = false;
    private final List<Cue> targets = new ArrayList<>();
    private long startTime = 0L;
    private long cueElapsed = 0L;
    /**
     * Runnables posted to handler are kept here so clearPendingTasks can remove them all.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private boolean paused2 = false;
    private int cueIndex = 0;
    private int crashCount = 0;
    private int cueCount = 0;
    /**
     * Corner segments in order; applyCornerTurn reads the one at comboCount, clamped to the last
     * entry.
     */
    private final List<CornerSegment> corners = new ArrayList<>();
    /**
     * Same pattern as pendingTasks, cancelled by cancelScheduledTasks.
     */
    private final List<Runnable> endTasks = new ArrayList<>();
    private long lastEventTime = 0;
    private double distance = 0.0;
    private int speed = 0;
    private int comboCount = 0;
    private int bonus = 0;
    /**
     * Unless the turn is forced, applyCornerTurn does nothing while this is between 1 and 5
     * inclusive, and it resets this to 3.
     */
    private int lives = 3;
    /**
     * Steering input whose sign picks the direction in applyCornerTurn.
     */
    private double accel2 = 0.0;
    private double tiltY = 0;
    private double tiltZ = 0;
    private boolean boosting = false;
    private boolean holding = false;
    private int gearIndex = 0;
    private double bestDistance = 0;
    private long spinStart = 0;
    private ArrayList<Object[]> carList = null;
    private final List<long[]> pendingCuts = new ArrayList<>();
    /**
     * Held event for dispatchPendingEvent, which takes it once and then recycles it.
     */
    private MotionEvent pendingEvent = null;
    private boolean dispatching = false;

    /**
     * Requests the player's mining records and, on success, shows up to ten of them as a spoken
     * option menu, or announces why there are none.
     */
    private void fetchMineRecords() {
        if (busy) return;
        busy = true;
        speak("正在获取我的记录");
        apiService.miningMyRecords(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Results are dropped once the activity is ending or the player has left the
                // mining screen, phase 6.
                if (isFinishing() || isDestroyed()) return;
                setLoading(SceneGameActivity.this, false);
                if (getPhase(SceneGameActivity.this) != 6) return;
                JsonObject body = response.body();
                if (!JsonUtils.isSuccess(body)) {
                    announce(SceneGameActivity.this, JsonUtils.parseErrorMessage(body));
                    updateScore(SceneGameActivity.this);
                    return;
                }
                JsonArray arr = JsonUtils.getDataArray(body);
                if (arr == null || arr.size() == 0) {
                    announce(SceneGameActivity.this, "今天还没有挖矿记录，去矿区试试手气。");
                    updateScore(SceneGameActivity.this);
                    return;
                }
                List<String> items = new ArrayList<>();
                List<String> tags = new ArrayList<>();
                // The back row comes first, so record rows sit from index 1 onward in both
                // parallel lists.
                items.add("返回"); tags.add("mine_back");
                // At most ten rows are listed; with 25 records the menu holds the back row plus
                // the first 10, eleven items in all.
                int limit = Math.min(arr.size(), 10);
                for (int i = 0; i < limit; i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    // Each row starts with its coordinates, for example x3 and y5 give "x3y5，".
                    String line = "x" + JsonUtils.getIntOrDefault(obj, "x", 0)
                            + "y" + JsonUtils.getIntOrDefault(obj, "y", 0) + "，";
                    // For the final strike the gain is spoken as a Chinese numeral via
                    // toChineseNumber; other strikes show the cost as plain digits.
                    if (JsonUtils.getBooleanOrDefault(obj, "is_final", false)) {
                        line += "最后一镐挖走宝贝，独得" + JsonUtils.toChineseNumber(JsonUtils.getLongOrDefault(obj, "gain", 0L)) + "银两";
                    } else {
                        line += "挖了一下，花了" + JsonUtils.getIntOrDefault(obj, "cost", 0) + "银两";
                    }
                    items.add(line);
                    // Every record row gets the same tag, so rows are not told apart by tag.
                    tags.add("mine_noop");
                }
                setMenuState(SceneGameActivity.this, "records");
                accessShowOptionMenu(SceneGameActivity.this, "我的挖矿记录", items.toArray(new String[0]), tags.toArray(new String[0]), 0);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                setLoading(SceneGameActivity.this, false);
                if (getPhase(SceneGameActivity.this) != 6) return;
                announce(SceneGameActivity.this, "网络异常，记录获取失败。");
                updateScore(SceneGameActivity.this);
            }
        });
    }

    /**
     * Records a fruit-cut timeout only in phase 7, step 2, and only when not paused. The time is
     * cueElapsed plus 300, capped at 899000. For example, 898900 gives 899000, not 899200.
     */
    private void checkTimeout2() {
        if (phase != 7) return;
        if (phase2 != 2) return;
        if (paused2) return;
        long timeout = Math.min(cueElapsed + 300, 899000);
        recordFruitCut("timeout", timeout, null, 0);
    }

    /**
     * Passes direction 0 so that applyCornerTurn works out the turn direction itself.
     */
    private void scheduleTurn(boolean forced, String name) {
        applyCornerTurn(forced, name, 0);
    }

    /**
     * One timed target. endX and bonus are compared with elapsed milliseconds, kind 0 is counted
     * in fruit stats, kind 1 is checked by hasHitWindow, and state 2 or 3 removes it from hit
     * checks.
     */
    private static class Cue {
        final int id;
        final int kind;
        final int column;
        final int side;
        int state = 0;
        final int endX;
        final int duration;
        int active = 0;
        final int speed;
        final int bonus;
        final int difficulty;
        final String label;
        Cue(int id, int kind, int column, int side, int endX, int duration, int speed, int bonus, int difficulty, String label) {
            this.id = id; this.kind = kind; this.column = column; this.side = side; this.endX = endX;
            this.duration = duration; this.speed = speed; this.bonus = bonus; this.difficulty = difficulty; this.label = label;
        }
    }

    /**
     * Opens the buy screen at once and then fills in the ammo count when the shop request returns.
     * A success message from the server is spoken after the prefix.
     */
    private void openShop(int modeId, String prefix) {
        resetAll();
        phase = 5;
        phase2 = 0;
        finishOnExit = false;
        runId = "";
        buyIndex = modeId;
        mode = modeId;
        titleView.setText("购买" + getItemName(modeId));
        playSceneMusic("sg_menu");
        showBuyMenu();
        JsonObject body = new JsonObject();
        body.addProperty("mode", modeName(modeId));
        apiService.sceneShop(sceneId, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                if (!JsonUtils.isSuccess(b)) {
                    announce(SceneGameActivity.this, prefix + "商店读取失败，" + JsonUtils.parseErrorMessage(b));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(b);
                // Only the view update waits for phase 5; a failure message is announced before
                // this check.
                if (getPhase(SceneGameActivity.this) != 5) return;
                // Missing data is treated as an empty object, so the ammo shown falls back to 0.
                if (data == null) data = new JsonObject();
                int ammo = JsonUtils.getIntOrDefault(data, "ammo", 0);
                setHud(SceneGameActivity.this, modeId, ammo);
                getSubtitleView(SceneGameActivity.this).setText("现有" + getAmmo(SceneGameActivity.this)
                        + getItemUnit(SceneGameActivity.this, modeId) + itemNameOf(SceneGameActivity.this, modeId));
                playSpeechCue(SceneGameActivity.this, EventCodes.SOUND_MENU);
                announce(SceneGameActivity.this, prefix + JsonUtils.parseErrorMessage(b));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (getPhase(SceneGameActivity.this) != 5) return;
                announce(SceneGameActivity.this, prefix + "网络异常，商店暂时打不开。");
            }
        });
    }

    /**
     * Returns the distance field; together with the next two accessors it lets package helpers
     * read and drive race state.
     */
    static double getSpeed(SceneGameActivity activity) { return activity.distance; }
    static void setRecords(SceneGameActivity activity, ArrayList list) { activity.carList = list; }
    static void invokeRedrawBoardView(SceneGameActivity activity) { activity.redrawBoardView(); }
    /**
     * Fetches the mining stats and speaks their "text" field. It has no busy guard, and on an
     * unsuccessful reply it speaks the message taken from the whole response rather than the body.
     */
    private void fetchMiningStats() {
        apiService.miningStats(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (getPhase(SceneGameActivity.this) != 6) return;
                JsonObject body = response.body();
                if (!JsonUtils.isSuccess(body)) {
                    announce(SceneGameActivity.this, JsonUtils.getResponseErrorMessage(response));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                if (data == null) {
                    announce(SceneGameActivity.this, "没查到这个时段的矿井情况。");
                    return;
                }
                announce(SceneGameActivity.this, JsonUtils.getStringField(data, "text"));
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (getPhase(SceneGameActivity.this) != 6) return;
                announce(SceneGameActivity.this, "网络异常，没查到本时段矿井情况。");
            }
        });
    }

    private void beginCast() {
        playSound(EventCodes.SOUND_BEGIN_CAST);
    }

    /**
     * Handles the car leaving the track. An explicit direction wins. Otherwise the sign of accel2
     * decides, and failing that the current corner's direction does. For example, with accel2 at
     * 0, three corners and comboCount 5, corner 2 is used, and its direction 1 maps to 1 while 2
     * maps to -1. Steering, tilt and hold are then reset, bonus counts the event, and the car is
     * redrawn.
     */
    private void applyCornerTurn(boolean forced, String name, int direction) {
        if (!forced && lives >= 1 && lives <= 5) return;
        int target = direction;
        if (target == 0) {
            if (accel2 > 0) target = 1;
            else if (accel2 < 0) target = -1;
            else if (!corners.isEmpty()) {
                int idx = Math.min(comboCount, corners.size() - 1);
                int d = corners.get(idx).direction;
                if (d != 0) target = d == 1 ? 1 : -1;
            }
        }

        // The steering value is saved before it is zeroed and ends up in bestDistance.
        double from = accel2;
        lives = 3;
        accel2 = 0;
        tiltY = 0;
        tiltZ = 0;
        holding = false;
        bonus++;
        // Capping speed at 20 limits speedTier to at most 2, since 20/20+1 is 2.
        speed = Math.min(speed, 20);
        gearIndex = target;
        bestDistance = from;
        // elapsedRealtime is monotonic, so the spin start is unaffected by changes to the wall
        // clock.
        spinStart = SystemClock.elapsedRealtime();
        playSoundAtVolume(EventCodes.SOUND_OFF_TRACK, 1f);
        // The start cue follows 320 ms after the off-track sound.
        scheduleTask(() -> playStartCue(), 320);
        // A non-empty name is spoken before the off-track line; otherwise the line starts bare.
        speak((name != null && !name.isEmpty() ? name : "") + "冲出赛道，回到中间车道，速度掉下来了！");
        updateVoice();
        redrawBoardView();
    }

    /**
     * Builds the guide menu from guideLines plus a back row, then speaks the focused entry.
     * hintLog must hold an entry at focusIndex here, or get throws IndexOutOfBoundsException.
     */
    private void openGuide() {
        resetAll();
        phase = 4;
        phase2 = 0;
        finishOnExit = false;
        runId = "";
        mode = 2;
        titleView.setText("玩法说明");
        playSceneMusic("sg_menu");
        List<String> items = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < guideLines.length; i++) {
            items.add(guideLines[i]);
            tags.add("guideitem");
        }
        items.add("返回"); tags.add("guideback");
        showOptionMenu("玩法说明", items.toArray(new String[0]), tags.toArray(new String[0]), 0);
        setHapticLevel(EventCodes.SOUND_MENU);
        speak(hintLog.get(focusIndex));
    }

    static List getTaps(SceneGameActivity activity) { return activity.pendingCuts; }
    static void setBusy(SceneGameActivity activity, boolean b) { activity.boosting = b; }
    static void notifyTurn(SceneGameActivity activity, boolean forced, String name) { activity.scheduleTurn(forced, name); }
    /**
     * Runs only from the cast step of fishing, so a bite posted after the player has left does
     * nothing. It moves to step 2, vibrates for 260 ms and schedules the release check longDelayMs
     * later, 3200 ms by default.
     */
    private void onFishBite() {
        if (phase != 1) return;
        if (phase2 != 1) return;
        phase2 = 2;
        setHapticLevel(EventCodes.SOUND_BITE);
        vibrate(260);
        speak("鱼咬钩了！按住屏幕收线，松开起竿。");
        // Posted directly rather than through pendingTasks, so clearPendingTasks does not remove
        // it.
        handler.postDelayed(() -> onTimedRelease(), longDelayMs);
    }

    /**
     * Fires only in phase 2, step 2, sending timeoutMs plus 200 and the current bestTime.
     */
    private void triggerFire() {
        if (phase != 2) return;
        if (phase2 != 2) return;
        sendAction("fire", timeoutMs + 200, 0, bestTime);
    }

    /**
     * Removes every tracked end task from the handler and then clears the list, so the same
     * Runnable is never removed twice.
     */
    private void cancelScheduledTasks() {
        for (Runnable task : endTasks) handler.removeCallbacks(task);
        endTasks.clear();
    }

    /**
     * Lists a back row, then one priced row per fruit name, then the bomb row. All playable rows
     * share the "fruitlisten" tag.
     */
    private void openFruitListen() {
        resetAll();
        phase = 4;
        phase2 = 0;
        finishOnExit = false;
        runId = "";
        mode = 2;
        titleView.setText("试听水果");
        playSceneMusic("sg_menu");
        List<String> items = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        items.add("返回"); tags.add("listenback");
        for (int i = 0; i < sceneNames.length; i++) {
            items.add(sceneNames[i] + "，" + JsonUtils.toChineseNumber(delays[i]) + "银两一个，点我试听");
            tags.add("fruitlisten");
        }
        items.add("炸弹，千万别切，点我试听"); tags.add("fruitlisten");
        showOptionMenu("试听水果", items.toArray(new String[0]), tags.toArray(new String[0]), 0);
        setHapticLevel(EventCodes.SOUND_MENU);
        speak(hintLog.get(focusIndex));
    }

    static int getCornerIndex(SceneGameActivity activity) { return activity.comboCount; }
    static void setLastEventTime(SceneGameActivity activity, long t) { activity.lastEventTime = t; }
    static void invokeCheckEnding(SceneGameActivity activity) { activity.checkEnding(); }

    /**
     * Casts only in phase 1 from the idle step and only once a run id exists. The bite is then
     * posted after baseSpeed, 1600 ms by default.
     */
    private void tryCast() {
        if (phase != 1) return;
        if (phase2 != 0) return;
        if (runId.isEmpty()) return;
        phase2 = 1;
        setHapticLevel(EventCodes.SOUND_CAST);
        speak("抛竿了，等鱼咬钩。");
        handler.postDelayed(() -> onFishBite(), baseSpeed);
    }

    /**
     * The field is cleared before dispatch, so a nested call finds nothing to replay. dispatching
     * marks the replay, and finally recycles the event even if dispatch throws, so it must not be
     * used afterwards.
     */
    private void dispatchPendingEvent() {
        MotionEvent ev = pendingEvent;
        pendingEvent = null;
        if (ev == null) return;
        dispatching = true;
        try {
            dispatchActionEvent(ev, 1);
        } finally {
            dispatching = false;
            ev.recycle();
        }
    }

    /**
     * In phase 8, step 2, it plays the pending sound and then continues with onPendingTick; in
     * every other state it only clears boosting.
     */
    private void checkEnding() {
        if (phase == 8 && phase2 == 2) {
            playSoundThen(EventCodes.SOUND_PENDING, () -> onPendingTick());
            return;
        }
        boosting = false;
    }

    /**
     * Counts kind 0 cues whose endX has passed since startTime as fruits that have appeared. The
     * rest of cueIndex, clamped at 0, is still to come; for example, cueIndex 12 with 5 appeared
     * leaves 7.
     */
    private void openFruitCutStats() {
        beginFinish();
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        int missed = 0;
        for (Cue c : targets) {
            if (c.kind == 0 && c.endX <= elapsed) missed++;
        }
        int notOut = Math.max(0, cueIndex - missed);
        String message = "已经切了" + cueCount + "个水果，当前收益" + crashCount + "银两";
        String s2 = "已经出现" + missed + "个水果，还没出来的还有" + notOut + "个";
        showOptionMenu("切水果进度",
                new String[]{message, s2, "返回", "退出游戏"},
                new String[]{"fruitstat_cut", "fruitstat_appear", "fruit_back", "fruit_exit"}, 0);
        setHapticLevel(EventCodes.SOUND_MENU);
        speak(message);
    }

    static List getCorners(SceneGameActivity activity) { return activity.corners; }
    static void setSteerInput(SceneGameActivity activity, double v) { activity.accel2 = v; }
    static String directionName(SceneGameActivity activity, int direction) { return activity.directionText(direction); }

    /**
     * True when an unresolved kind 1 cue on the given side has a window covering the timeout; a
     * negative side matches any side. The window runs from endX+600 to bonus+150 inclusive, so
     * endX 1000 and bonus 2000 accept 1600 through 2150.
     */
    private boolean hasHitWindow(int side, long timeout) {
        for (Cue cue : targets) {
            if (cue.state == 2 || cue.state == 3) continue;
            if (cue.kind != 1) continue;
            if (side >= 0 && cue.side != side) continue;
            if (cue.endX + 600 <= timeout && timeout <= cue.bonus + 150) return true;
        }
        return false;
    }

    private void showHint() {
        setHapticLevel(EventCodes.SOUND_HINT);
    }

    /**
     * Code 1 is left and 2 is right; any other value gives an empty string.
     */
    private String directionText(int direction) {
        if (direction == 1) return "左转";
        if (direction == 2) return "右转";
        return "";
    }

    /**
     * Shows a mode menu whose rows depend on the mode: mode 2 adds fruit listening and a guide,
     * mode 3 adds a race guide, and the others offer buying. It then speaks the focused row and
     * requests shop data.
     */
    private void openMode(int modeId) {
        resetAll();
        phase = 4;
        phase2 = 0;
        finishOnExit = false;
        runId = "";
        mode = modeId;
        titleView.setText(getActionName(modeId));
        subtitleView.setText("");
        playSceneMusic("sg_menu");
        if (modeId == 2) {
            showOptionMenu(getActionName(modeId),
                    new String[]{buildHintText(modeId), "今日排行", "试听水果", "玩法说明", "返回"},
                    new String[]{"play", "rank", "listen", "fruitguide", "back"}, 0);
        } else if (modeId == 3) {
            showOptionMenu(getActionName(modeId),
                    new String[]{buildHintText(modeId), "今日排行", "玩法说明", "返回"},
                    new String[]{"play", "rank", "raceguide", "back"}, 0);
        } else {
            showOptionMenu(getActionName(modeId),
                    new String[]{buildHintText(modeId), "购买" + getItemName(modeId), "今日排行", "返回"},
                    new String[]{"play", "buy", "rank", "back"}, 0);
        }
        setHapticLevel(EventCodes.SOUND_MENU);
        speak(hintLog.get(focusIndex));
        requestShop(modeId);
    }

    static int getLevel(SceneGameActivity activity) { return activity.speed; }
    static void setSteerVelocity(SceneGameActivity activity, double v) { activity.tiltY = v; }
    static void endTurn(SceneGameActivity activity) { activity.updateVoice(); }
    /**
     * Mirrors cancelScheduledTasks for the pendingTasks list.
     */
    private void clearPendingTasks() {
        for (Runnable task : pendingTasks) handler.removeCallbacks(task);
        pendingTasks.clear();
    }

    private void playSecondaryCue() {
        setHapticLevel(EventCodes.SOUND_SECONDARY);
    }

    // One tier per 20 speed points, from 1 up to 16.
    private int speedTier() {
        // For example, speed 45 gives 45/20+1, which is 3; any speed of 300 or more gives 16; zero
        // or negative gives 1.
        int current = this.speed;
        if (current <= 0) return 1;
        return Math.min(16, current / 20 + 1);
    }

    /**
     * One corner on the track. applyCornerTurn reads direction, where 1 is left and 2 is right as
     * in directionText, while the boolean flags and elapsedMs change during a run.
     */
    private static class CornerSegment {
        final int index;
        final int limit;
        final int direction;
        final String label;
        final int distance;
        final int duration;
        boolean announced = false;
        boolean crashed = false;
        boolean armed = false;
        boolean cleared = false;
        boolean flagged = false;
        long elapsedMs = 0;
        CornerSegment(int index, int limit, int direction, String label, int distance, int duration) {
            this.index = index; this.limit = limit; this.direction = direction; this.label = label;
            this.distance = distance; this.duration = duration;
        }
    }
}
