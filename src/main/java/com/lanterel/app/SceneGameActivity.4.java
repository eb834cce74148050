/*
 * Runs a scene-based game screen whose active mode is chosen by the integer `phase`. Phase 6 is a
 * mining mode backed by server calls, and phases 7 and 8, with `phase2` equal to 2, gate timed cue
 * handling and speed control. Each Retrofit callback on `ApiService` first drops its result if the
 * activity is finishing or destroyed, then rechecks the phase, so a reply that arrives after the
 * player has left a mode is ignored. Results become text passed to `speakLine`, subtitle text, or
 * a list menu from `showOptionMenu`, whose parallel label and command lists pair each visible
 * entry with a command string. Package-level static methods let other classes read and write
 * private fields and call private methods.
 */
package com.lanterel.app;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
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
    private static final int DEFAULT_DIFFICULTY;

    /**
     * Fallback option table that `getOptionTable` returns whenever `carList` is null or empty.
     */
    private static final Object[][] DEFAULT_OPTIONS;

    private ApiService apiService;
    /**
     * Bound to the main looper, so work posted here, such as `playSound`'s `onDone`, runs on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleView;
    private TextView statusView;
    private ListMenuView menuView;
    private View overlayView;
    private BoardView boardView;

    /**
     * Selects the active mode: server callbacks act only in phase 6, `checkTimeout` only in phase
     * 7, and the speed controls only in phase 8.
     */
    private int phase = 0;
    private int focusIndex = 0;

    private int buyIndex = 0;
    private int retryCount = 0;
    /**
     * `hintLog` and `commands` are parallel lists: the label at index i belongs to the command at
     * index i, and `showOptionMenu` refills both together.
     */
    private final List<String> hintLog = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private boolean idle = true;
    private String sceneId;

    /**
     * Sub-state inside a mode; the timeout and speed methods require it to equal 2 along with
     * phase 7 or 8.
     */
    private int phase2 = 0;
    private String runId = "";
    private int maxDepth = 50;
    private int maxDelta = 150;
    private float ratio = 0f;
    /**
     * Set to true before the state and ranking requests and checked at their start, so a second
     * call is skipped while the flag is still set.
     */
    private boolean busy = false;
    /**
     * Holds "sub", "pills" or "rank"; the pill-count reply is applied only while it is still
     * "pills".
     */
    private String subMode = "sub";
    private TtsManager gameSession;
    private long cueElapsed = 0;
    private boolean paused2 = false;
    private String lastDirection = "";
    /**
     * Upper bound that `increasePower` applies to `speed`.
     */
    private int maxHeat = 80;
    private int accel = 20;
    /**
     * Amount that `decreasePower` subtracts from `speed` on each call.
     */
    private int fatigueStep = 26;
    private int finishDistance = 0;
    private int speed = 0;
    private int bonus = 0;
    private int lives = 3;
    private double accel2 = 0;
    private double tiltY = 0;
    private double tiltZ = 0;
    private long frameStart = 0;
    private long endMs = 0;
    private boolean boosting = false;

    private double bestDistance = 0;
    private boolean crashed = false;
    /**
     * When non-empty, replaces `DEFAULT_OPTIONS` as the option table.
     */
    private ArrayList<Object[]> carList = null;

    /**
     * Fixed cue data plus two mutable fields. `handleCellHit` acts only when `state` is 0 or 1,
     * and `handleCellTap` only when it is 0.
     */
    private static class Cue {
        final int id;
        final int kind;
        final int column;
        final int side;
        final int endX;
        final int duration;
        final int speed;
        final int bonus;
        final int difficulty;
        final String label;
        int state = 0;
        int active = 0;

        Cue(int id, int kind, int column, int side, int endX, int duration, int speed, int bonus, int difficulty, String label) {
            this.id = id;
            this.kind = kind;
            this.column = column;
            this.side = side;
            this.endX = endX;
            this.duration = duration;
            this.speed = speed;
            this.bonus = bonus;
            this.difficulty = difficulty;
            this.label = label;
        }
    }

    /**
     * `labels` and `values` must be the same length: a shorter `values` throws
     * ArrayIndexOutOfBoundsException, and extra entries in `values` are ignored.
     */
    private void showOptionMenu(String title, String[] labels, String[] values, int index) {
        setupMenu();
        // Both lists are cleared together so their indices stay aligned.
        hintLog.clear();
        commands.clear();
        for(int i = 0; i < labels.length; i++) {
            hintLog.add(labels[i]);
            commands.add(values[i]);
        }
        idle = true;
        // Clamps the requested focus into the list. For example, index 9 with six items becomes 5
        // and -2 becomes 0; an empty list gives min(index, -1), which the max turns into 0.
        int safeIndex = Math.max(0, Math.min(index, hintLog.size() - 1));
        menuView.setFocusStart(safeIndex);
        menuView.updateItems(title, hintLog, true);
        // A failure while hiding the menu from accessibility is ignored, so the menu still shows.
        try { menuView.setA11yHidden(true); } catch (Throwable ignored) { }
        // Reads the focus back from the menu instead of reusing `safeIndex`, so the field matches
        // what the menu actually settled on.
        focusIndex = menuView.getFocusIndex();
        // Attaches the menu only once; later calls reuse the attached view and just replace its
        // items.
        if(!menuView.isAttached()) menuView.attachToContent();
        updateMineOverlay();
        updateRaceOverlay();
    }

    static double getAccel2(SceneGameActivity activity) {
        return activity.accel2;
    }

    static void setMaxDelta(SceneGameActivity activity, int value) {
        activity.maxDelta = value;
    }

    static void handleBoardMove(SceneGameActivity activity, int first, int second) {
        activity.handleBoardMove(first, second);
    }

    /**
     * Resets and tears down the scene in a fixed order before `finish()`. Stopping speech is
     * wrapped, so an exception there cannot keep `finish()` from running.
     */
    private void exitScene() {
        resetAll();
        startSession();
        releaseWakeLock();
        playSceneMusic("main");
        try { gameSession.stopSpeaking(); } catch (Throwable ignored) { }
        finish();
    }

    private void rebuildMenu() {
        scheduleFinish();
    }

    /**
     * 拉取矿区状态：坐标(x/y)、是否在矿点(on_spot)、音效(sound)与描述(text)，
     * 刷新标题「x<x>y<y>。」并播报。
     */
    private void loadMiningState() {
        // Ignores the call while `busy` is set.
        if(busy) return;
        busy = true;
        apiService.miningState(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                // Drops the reply if the activity is closing, before any state is touched.
                if(isFinishing() || isDestroyed()) return;
                setRaceStarted(SceneGameActivity.this, false);
                // A reply that arrives after the player has left phase 6 is discarded.
                if(getPhase(SceneGameActivity.this) != 6) return;
                JsonObject body = r.body();
                if(!JsonUtils.isSuccess(body)) {
                    speakLine(SceneGameActivity.this, JsonUtils.parseErrorMessage(body));
                    return;
                }
                JsonObject d = JsonUtils.getDataObject(body);
                if(d == null) { speakLine(SceneGameActivity.this, "矿区数据异常"); return; }
                // Stores the server's x, y and on_spot values; on_spot defaults to false when
                // absent.
                setTensionLevel(SceneGameActivity.this, JsonUtils.getInt(d, "x"));
                setLastPressTarget(SceneGameActivity.this, JsonUtils.getInt(d, "y"));
                setCanTap(SceneGameActivity.this, JsonUtils.getBooleanOrDefault(d, "on_spot", false));
                String sound = JsonUtils.getStringField(d, "sound");
                // The constant is on the left, so a missing sound field simply skips the cue.
                if("mine_spot".equals(sound)) {
                    playSpeechCue(SceneGameActivity.this, EventCodes.MINE_SPOT);
                }
                String text = JsonUtils.getStringField(d, "text");
                // Builds "x" + `getShots` + "y" + `getHits` + "。" followed by the server text, or
                // a fixed quiet-surroundings line when the text is null or empty. For example, 3
                // and 5 with empty text give "x3y5。四周静悄悄的，什么动静也没有。".
                String line = "x" + getShots(SceneGameActivity.this) + "y" + getHits(SceneGameActivity.this) + "。"
                        + (TextUtils.isEmpty(text) ? "四周静悄悄的，什么动静也没有。" : text);
                getSubtitleView(SceneGameActivity.this).setText(line);
                speakLine(SceneGameActivity.this, line);
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if(isFinishing() || isDestroyed()) return;
                setRaceStarted(SceneGameActivity.this, false);
                // Network failures are spoken only while still in phase 6.
                if(getPhase(SceneGameActivity.this) == 6) speakLine(SceneGameActivity.this, "网络异常，探测失败。");
            }
        });
    }

    /**
     * 为内容根视图设置无障碍标签并接管悬停事件。
     */
    private void setupImmersiveView() {
        try {
            overlayView = getWindow().findViewById(android.R.id.content);
            if(overlayView != null) {
                ScreenReaderChecker.setAccessibilityLabel(overlayView, "场景游戏");
                // Hover events on the content root go to `handleTouch`, whose return value decides
                // whether the event is consumed.
                overlayView.setOnHoverListener((View v, MotionEvent e) -> { return handleTouch(v, e); });
            }
            // Sits inside the same try, so if the lookup or labelling throws, immersive mode is
            // not applied and nothing is reported.
            applyImmersive();
        } catch (Throwable ignored) { }
    }

    static double getTiltY(SceneGameActivity activity) {
        return activity.tiltY;
    }

    static void setMaxDepth(SceneGameActivity activity, int value) {
        activity.maxDepth = value;
    }

    static void handleBoardPress(SceneGameActivity activity, int first, int second) {
        activity.handleBoardPress(first, second);
    }

    /**
     * 拉取脚下矿井的挖掘情况并播报。
     */
    private void loadDiggers() {
        // Unlike the state and ranking loaders, neither checks nor sets `busy`, so repeated calls
        // each send a request.
        apiService.miningDiggers(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if(isFinishing() || isDestroyed()) return;
                if(getPhase(SceneGameActivity.this) != 6) return;
                JsonObject body = r.body();
                // Takes the error text from the whole Retrofit response rather than from the
                // parsed body.
                if(!JsonUtils.isSuccess(body)) { speakLine(SceneGameActivity.this, JsonUtils.getResponseErrorMessage(r)); return; }
                JsonObject d = JsonUtils.getDataObject(body);
                if(d == null) { speakLine(SceneGameActivity.this, "没查到脚下矿井的挖掘情况。"); return; }
                speakLine(SceneGameActivity.this, JsonUtils.getStringField(d, "text"));
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if(isFinishing() || isDestroyed()) return;
                if(getPhase(SceneGameActivity.this) == 6) speakLine(SceneGameActivity.this, "网络异常，没查到谁在挖。");
            }
        });
    }

    private void handleCellHit(Cue c) {
        int state = c.state;
        // Only cues in state 0 or 1 are handled; any other state is ignored.
        if(state != 0 && state != 1) return;
        stopFruitSound(c);
    }

    private void increasePower() {
        // Acts only in phase 8 with `phase2` equal to 2, and not after a crash or during a boost.
        if(phase != 8 || phase2 != 2 || crashed) return;
        if(boosting) return;
        // Adds 50, capped at `maxHeat`. For example, speed 60 with `maxHeat` 80 becomes 80, not
        // 110.
        speed = Math.min(maxHeat, speed + 50);
        // Uses `elapsedRealtime`, a monotonic clock that wall-clock changes do not affect.
        endMs = android.os.SystemClock.elapsedRealtime();
        updateVoice();
    }

    private void setHapticLevel(int level) {
        // `level` is passed as a sound id to `playById`; any failure is ignored.
        try { SoundManager.getInstance(this).playById(level); } catch (Throwable ignored) { }
    }

    static double getTiltZ(SceneGameActivity activity) {
        return activity.tiltZ;
    }

    static void setAccel(SceneGameActivity activity, int value) {
        activity.accel = value;
    }

    static void refreshGameState(SceneGameActivity activity) {
        activity.refreshGameState();
    }

    /**
     * 拉取今日踩雷排行并以列表展示。
     */
    private void loadMineRanking() {
        if(busy) return;
        busy = true;
        speak("正在获取今日踩雷排行");
        apiService.miningMineRank(sceneId, "mine").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if(isFinishing() || isDestroyed()) return;
                setRaceStarted(SceneGameActivity.this, false);
                if(getPhase(SceneGameActivity.this) != 6) return;
                JsonObject body = r.body();
                if(!JsonUtils.isSuccess(body)) { speakLine(SceneGameActivity.this, JsonUtils.parseErrorMessage(body)); updateScore(SceneGameActivity.this); return; }
                JsonArray data = JsonUtils.getDataArray(body);
                // An empty or missing array is spoken as a notice and no menu is shown.
                if(data == null || data.size() == 0) { speakLine(SceneGameActivity.this, "今天还没有人踩到地雷，矿区很太平。"); updateScore(SceneGameActivity.this); return; }
                List<String> labels = new ArrayList<>();
                List<String> values = new ArrayList<>();
                // "返回" with command "mine_back" always comes first, so ranked player i appears at
                // menu index i + 1.
                labels.add("返回"); values.add("mine_back");
                // At most 50 ranked entries, so the menu holds at most 51 items.
                int max = Math.min(data.size(), 50);
                for(int i = 0; i < max; i++) {
                    JsonObject o = data.get(i).getAsJsonObject();
                    labels.add("第" + (i + 1) + "名，" + JsonUtils.getStringField(o, "user_name") + "，今天踩了" + JsonUtils.getIntOrDefault(o, "mine_count", 0) + "颗地雷");
                    // Ranking rows carry "mine_noop", so selecting one issues no real action.
                    values.add("mine_noop");
                }
                // Sets `subMode` to "rank" before showing the menu; focus index 0 lands on the
                // back entry.
                setSubMode(SceneGameActivity.this, "rank");
                showOptionMenu(SceneGameActivity.this, "今日踩雷排行", labels.toArray(new String[0]), values.toArray(new String[0]), 0);
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if(isFinishing() || isDestroyed()) return;
                setRaceStarted(SceneGameActivity.this, false);
                if(getPhase(SceneGameActivity.this) == 6) { speakLine(SceneGameActivity.this, "网络异常，踩雷排行获取失败。"); updateScore(SceneGameActivity.this); }
            }
        });
    }

    private void handleCellTouch(Cue c) {
        handleFruitEvent(c);
    }

    private void decreasePower() {
        if(phase != 8 || phase2 != 2 || crashed) return;
        if(boosting) return;
        // Subtracts `fatigueStep`, floored at 0. For example, speed 20 with step 26 becomes 0.
        speed = Math.max(0, speed - fatigueStep);
        // Records the time of this decrease, alongside `endMs`, which `increasePower` stamps.
        frameStart = android.os.SystemClock.elapsedRealtime();
        updateVoice();
    }

    private void setHapticEnabled(boolean on) {
        try {
            SoundManager s = SoundManager.getInstance(this);
            // `on == true` plays the bet-success sound; `false` plays the spin sound.
            if(on) s.playBetSuccess(); else s.playSpin();
        } catch (Throwable ignored) { }
    }

    static int getFinishDistance(SceneGameActivity activity) {
        return activity.finishDistance;
    }

    static void setFatigueStep(SceneGameActivity activity, int value) {
        activity.fatigueStep = value;
    }

    static void handleKeyCode(SceneGameActivity activity, int code) {
        activity.handleKeyCode(code);
    }

    private void showPillShop() {
        // Set before the menu and the request so the asynchronous reply can check that the shop is
        // still open.
        subMode = "pills";
        // Six labels and six commands in matching order; the last pair is the back entry.
        showOptionMenu("疗伤丹药",
            new String[]{"购买10个（1000万银两）", "购买30个（3000万银两）", "购买50个（5000万银两）", "购买100个（1亿银两）", "购买200个（2亿银两）", "返回"},
            new String[]{"mine_buy10", "mine_buy30", "mine_buy50", "mine_buy100", "mine_buy200", "mine_back"}, 0);
        speak("丹药铺。疗伤丹药一颗100万银两，被地雷炸伤时服用一颗立刻痊愈。要买多少颗？");
        apiService.miningPills(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if(isFinishing() || isDestroyed()) return;
                // The reply is dropped if the mode changed, commands are disabled, or the player
                // has left the pill shop.
                if(getPhase(SceneGameActivity.this) != 6 || !isCommandsEnabled(SceneGameActivity.this)) return;
                if(!"pills".equals(getSubMode(SceneGameActivity.this))) return;
                JsonObject body = r.body();
                // Errors are silent here, and `onFailure` is empty, so the shop menu stays usable
                // without a count.
                if(!JsonUtils.isSuccess(body)) return;
                JsonObject d = JsonUtils.getDataObject(body);
                if(d == null) return;
                // A missing pills field counts as 0.
                setTickCounter(SceneGameActivity.this, JsonUtils.getIntOrDefault(d, "pills", 0));
                String text = JsonUtils.getStringField(d, "text");
                if(!TextUtils.isEmpty(text)) speakLine(SceneGameActivity.this, text);
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) { }
        });
    }

    private void checkTimeout() {
        // Runs only in phase 7 with `phase2` equal to 2 and not while paused.
        if(phase != 7 || phase2 != 2 || paused2) return;
        // Reports `cueElapsed` + 300 ms, capped at 899000. For example, 1000 gives 1300 and 899500
        // gives 899000.
        recordFruitCut("timeout", Math.min(cueElapsed + 300L, 899000L), null, 0);
    }

    private void redrawBoardView() {
        // Does nothing until a board view exists.
        if(boardView != null) boardView.invalidate();
    }

    /**
     * 播放音频，播完后回调 onDone；创建或播放失败时直接回调。
     */
    private void playSound(int resId, Runnable onDone) {
        try {
            // `MediaPlayer.create` returns null when it cannot prepare the resource; `onDone` is
            // then posted, so the caller's continuation still runs.
            final MediaPlayer mp = MediaPlayer.create(this, resId);
            if(mp == null) { handler.post(onDone); return; }
            // On completion the player is released and then `onDone` runs, so each started player
            // is freed exactly when playback ends.
            mp.setOnCompletionListener((MediaPlayer player) -> { releasePlayerThen(onDone, player); });
            mp.start();
        } catch (Throwable t) {
            // Creation or start errors fall back to the same continuation, so a sound failure does
            // not stall the sequence that follows.
            handler.post(onDone);
        }
    }

    static int getBonus(SceneGameActivity activity) {
        return activity.bonus;
    }

    static void setMaxHeat(SceneGameActivity activity, int value) {
        activity.maxHeat = value;
    }

    static String describeItem(SceneGameActivity activity, int index) {
        return activity.describeItem(index);
    }

    /**
     * 拉取今日夺宝排行并以列表展示。
     */
    private void loadDailyRanking() {
        // Same flow as `loadMineRanking`: busy guard, phase check, then a back-first menu of at
        // most 50 rows.
        if(busy) return;
        busy = true;
        speak("正在获取今日排行");
        apiService.miningRanking(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if(isFinishing() || isDestroyed()) return;
                setRaceStarted(SceneGameActivity.this, false);
                if(getPhase(SceneGameActivity.this) != 6) return;
                JsonObject body = r.body();
                if(!JsonUtils.isSuccess(body)) { speakLine(SceneGameActivity.this, JsonUtils.parseErrorMessage(body)); updateScore(SceneGameActivity.this); return; }
                JsonArray data = JsonUtils.getDataArray(body);
                if(data == null || data.size() == 0) { speakLine(SceneGameActivity.this, "今天还没有人挖到宝贝，快去当第一个。"); updateScore(SceneGameActivity.this); return; }
                List<String> labels = new ArrayList<>();
                List<String> values = new ArrayList<>();
                labels.add("返回"); values.add("mine_back");
                int max = Math.min(data.size(), 50);
                for(int i = 0; i < max; i++) {
                    JsonObject o = data.get(i).getAsJsonObject();
                    // total_gain is read as a long, defaulting to 0, and converted to Chinese
                    // numerals; final_count defaults to 0.
                    labels.add("第" + (i + 1) + "名，" + JsonUtils.getStringField(o, "user_name") + "，挖走" + JsonUtils.getIntOrDefault(o, "final_count", 0) + "个宝贝，独得" + JsonUtils.toChineseNumber(JsonUtils.getLongOrDefault(o, "total_gain", 0L)) + "银两");
                    values.add("mine_noop");
                }
                setSubMode(SceneGameActivity.this, "rank");
                showOptionMenu(SceneGameActivity.this, "今日夺宝排行", labels.toArray(new String[0]), values.toArray(new String[0]), 0);
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if(isFinishing() || isDestroyed()) return;
                setRaceStarted(SceneGameActivity.this, false);
                if(getPhase(SceneGameActivity.this) == 6) { speakLine(SceneGameActivity.this, "网络异常，排行获取失败。"); updateScore(SceneGameActivity.this); }
            }
        });
    }

    private void handleCellTap(Cue c) {
        // Taps are ignored while paused and for any cue whose state is no longer 0.
        if(paused2) return;
        if(c.state != 0) return;
        playFruitSound(c);
    }

    /**
     * 自定义表为空时回落到默认表。
     */
    private Object[][] getOptionTable() {
        // Builds a new outer array on each call; the row arrays are the same objects held in
        // `carList`.
        if(carList != null && !carList.isEmpty()) return carList.toArray(new Object[0][]);
        return DEFAULT_OPTIONS;
    }

    private void showDepthMessage(int depth) {
        // Passes an empty string as `openShop`'s second argument.
        openShop(depth, "");
    }

    static boolean isCrashed(SceneGameActivity activity) {
        return activity.crashed;
    }

    static void setLastDirection(SceneGameActivity activity, String value) {
        activity.lastDirection = value;
    }

    static void handleCommand(SceneGameActivity activity, String first, String second) {
        activity.handleCommand(first, second);
    }
}
