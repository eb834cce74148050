/*
 * Runs several audio-guided mini games in one activity: a mining scene (phase 6), a timed cue game
 * driven by the targets list (phase 7), a race over an ordered list of corner segments (phase 8)
 * and daily rank lists (phase 3). Game timing uses SystemClock.elapsedRealtime and a main-looper
 * Handler, so delayed tasks and Retrofit callbacks both run on the UI thread and can touch views
 * directly. Every network callback first checks that the activity is neither finishing nor
 * destroyed, and usually that the phase has not changed since the request. Static accessors at
 * package level let the anonymous callbacks and other classes read and write the private state.
 */
package com.lanterel.app;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SceneGameActivity extends AppCompatActivity {

    private static final int BASE_VALUE;
    /**
     * Rows are copied one by one into a fresh list by getOptionRows.
     */
    private static final Object[][] OPTION_TABLE;
    private static final Object[][] STAGE_TABLE;
    private Vibrator vibrator;
    private LinearLayout panelLayout;
    /**
     * Race sound pool built once by loadSounds2; effectIds maps each sound resource to its id in
     * this pool.
     */
    private SoundPool effectPool;
    /**
     * Released and set to null by releaseSoundPool, which also empties soundIds.
     */
    private SoundPool soundPool;
    private ApiService apiService;
    private String sceneId;
    private TextView titleView;
    private TextView subtitleView;
    private TextView statusView;
    private LinearLayout contentLayout;
    private View overlayView;
    private ListMenuView menuView;
    private MineView gridView;
    private RaceView boardView;
    /**
     * Bound to the main looper, so every posted or delayed task runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Values used here: 3 for the rank menu, 6 for mining, 7 for the cue game and 8 for the race;
     * callbacks compare against it to ignore late replies.
     */
    private int phase = 0;
    private int sceneIndex = 0;
    private int gameType = 0;
    private int menuSel = 0;
    private int roundCount = 0;
    /**
     * While true, the mine and race overlay views stay hidden whatever the phase.
     */
    private boolean loading = true;
    /**
     * Sub-state within a phase; race steering, race resume and cue arrival act only when it is 2.
     */
    private int phase2 = 0;
    private String lastText = "";
    private int baseDelayMs = 1600;
    private int maxCount = 6;
    private int minPercent = 80;
    private int stepDelayMs = 1200;
    private int scale = 100;
    private boolean modeEnabled = false;
    private boolean hintEnabled = false;
    private int counter = 0;
    private boolean ready = false;
    /**
     * Set before a miningState request and cleared in both callbacks, so at most one request runs
     * at a time.
     */
    private boolean mineLoading = false;
    private final List<Cue> targets = new ArrayList<>();
    /**
     * elapsedRealtime at the start of a cue round; cue times such as endX are measured from it.
     */
    private long startTime = 0L;
    /**
     * The round ends 500 ms after this duration has passed since startFruitRound.
     */
    private long roundDurationMs = 0L;
    /**
     * While true, arriving cues are ignored by onCueArrive.
     */
    private boolean paused2 = false;
    private int hits = 0;
    private int misses = 0;
    private final SparseIntArray soundIds = new SparseIntArray();
    /**
     * Ordered track segments; comboCount indexes the first one the car has not yet driven past.
     */
    private final List<CornerSegment> corners = new ArrayList<>();
    /**
     * Holds every runnable posted through scheduleTask.
     */
    private final List<Runnable> endTasks = new ArrayList<>();
    /**
     * Reaching this distance in updateSigns calls finishRace.
     */
    private int finishDistance = 0;
    /**
     * startRaceRun is delayed by this value plus 500 ms after startSession.
     */
    private long raceIntroMs = 0L;
    /**
     * Moved forward by the length of each pause in resumeRace, so race time excludes paused time.
     */
    private long raceStartTime = 0L;
    private long lastTickTime = 0L;
    private long pauseStartTime = 0L;
    /**
     * Same units as CornerSegment distance and start; the spoken warnings call them metres.
     */
    private double distance = 0.0;
    private int speed = 0;
    /**
     * Used as the index into corners of the current segment, not as a combo counter.
     */
    private int comboCount = 0;
    private int bonus = 0;
    /**
     * Starts at 3; sound pan is (lane - 3) / 2, so lane 1 pans fully left and lane 5 fully right.
     */
    private int lane = 3;
    /**
     * Sideways offset of the car; each steer adds -1 or +1, and an unguarded step past magnitude
     * 2.5 goes to applyCornerTurn instead of being stored.
     */
    private double accel2 = 0.0;
    private double lastX = 0.0;
    private double lastZ = 0.0;
    private long frameStart = 0L;
    private long gear = 0L;
    private boolean raceOver = false;
    private boolean boosting = false;
    private int crashCount = 0;
    private double slip = 0.0;
    private long lastWarnTime = 0L;
    private boolean racePaused = false;
    private boolean braking = false;
    private final SparseIntArray effectIds = new SparseIntArray();
    private final List<long[]> fruitCuts;
    private boolean fruitMode;

    /**
     * One event of the cue game. kind 1 is handled at least 600 ms after endX, other kinds at
     * once; state 0 means not yet handled, which onCueArrive requires.
     */
    private static class Cue {
        int state = 0;
        int active = 0;
        final int id;
        final int kind;
        final int side;
        final int column;
        /**
         * Compared with the time elapsed since startTime, so it acts as the cue's arrival time in
         * milliseconds.
         */
        final int endX;
        final int duration;
        final int speed;
        final int bonus;
        final int difficulty;
        final String label;

        Cue(int id, int kind, int side, int column, int endX, int duration, int speed, int bonus, int difficulty, String label) {
            this.id = id;
            this.kind = kind;
            this.side = side;
            this.column = column;
            this.endX = endX;
            this.duration = duration;
            this.speed = speed;
            this.bonus = bonus;
            this.difficulty = difficulty;
            this.label = label;
        }
    }

    /**
     * One stretch of track. direction 0 means straight, and the segment ends at start + duration.
     * crashed marks the far warning as given, armed the near warning, announced that the corner
     * was steered or driven through, and elapsedMs holds when the last overspeed warning was
     * spoken.
     */
    private static class CornerSegment {
        boolean announced = false;
        boolean crashed = false;
        boolean armed = false;
        boolean cleared = false;
        boolean flagged = false;
        long elapsedMs = 0L;
        final int duration;
        final int limit;
        final int direction;
        final String label;
        final int distance;
        final int start;

        CornerSegment(int duration, int limit, int direction, String label, int distance, int start) {
            this.duration = duration;
            this.limit = limit;
            this.direction = direction;
            this.label = label;
            this.distance = distance;
            this.start = start;
        }
    }

    // Keeps the screen edges free of system back gestures while a game is running.
    private void updateGestureExclusion(boolean immersive) {
        // An empty list is still applied when not immersive or when the layout is unmeasured,
        // which clears earlier exclusions. Example: width 1080 gives edge 54, while width 400
        // gives 20, raised to the 24 minimum.
        List<Rect> rects = new ArrayList<>();
        if (immersive && panelLayout.getWidth() > 0 && panelLayout.getHeight() > 0) {
            int edge = Math.max(24, panelLayout.getWidth() / 20);
            rects.add(new Rect(0, 0, edge, panelLayout.getHeight()));
            rects.add(new Rect(panelLayout.getWidth() - edge, 0, panelLayout.getWidth(), panelLayout.getHeight()));
        }
        panelLayout.setSystemGestureExclusionRects(rects);
    }

    // Posts a delayed task and keeps track of it.
    private void scheduleTask(Runnable task, long delayMs) {
        // The runnable is added to the list on every call, before it is posted.
        endTasks.add(task);
        handler.postDelayed(task, delayMs);
    }

    private void updateMineOverlay() {
        View view = this.gridView;
        if (view == null) {
            return;
        }
        // The mine view shows only in phase 6 once loading is false.
        view.setVisibility(phase == 6 && !loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the live list itself, so callers see and change the activity's cues.
     */
    static List getTargets(SceneGameActivity activity) {
        return activity.targets;
    }

    static void setHintEnabled(SceneGameActivity activity, boolean enabled) {
        activity.hintEnabled = enabled;
    }

    static void setScale(SceneGameActivity activity, int value) {
        activity.scale = value;
    }

    static void callShowGameMenu(SceneGameActivity activity, int type) {
        activity.showGameMenu(type);
    }

    private void releaseSoundPool() {
        // Nulling the field lets later code see that no pool exists; soundIds is cleared even when
        // there was no pool, and any failure is swallowed.
        try {
            SoundPool pool = soundPool;
            if (pool != null) {
                pool.release();
                soundPool = null;
            }
            soundIds.clear();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Signature matches View.OnTouchListener; the view is ignored and only the event is passed on.
     */
    private boolean handleTouch(View view, MotionEvent event) {
        return handleTouchEvent(event);
    }

    // Announces upcoming corners and advances past the ones already driven through.
    private void updateSigns() {
        // Loops so that several corners passed in one tick are all stepped over in a single call.
        while (comboCount < corners.size()) {
            CornerSegment c = corners.get(comboCount);
            // Straight segments get no announcements and no overspeed checks.
            if (c.direction != 0 && !c.cleared) {
                double delta = c.distance - distance;
                // Only one warning is spoken per corner per call. Example: corner at 500 and car
                // at 250 gives delta 250, so the far warning says 250 metres ahead; at 400, delta
                // 100 then gives the near warning. If the car jumps straight to delta 100, the far
                // warning still fires first and the near one waits for a later call.
                if (!c.crashed && delta <= 300.0 && delta > 80.0) {
                    c.crashed = true;
                    speak("前方" + Math.max(1, (int) delta) + "米" + directionText(c.direction) + "，限速" + c.limit + "。");
                } else if (!c.armed && delta <= 120.0 && delta > 0.0) {
                    c.armed = true;
                    speak("准备" + directionText(c.direction) + "，限速" + c.limit + "！");
                }
                // Overspeed inside the last 120 units before a corner is repeated at most every
                // 1500 ms, using elapsedMs as the last warning time.
                if (delta > 0.0 && delta <= 120.0 && speed > c.limit) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - c.elapsedMs >= 1500L) {
                        c.elapsedMs = now;
                        speak("超速！限速" + c.limit + "，当前时速" + speed + "，刹车！");
                    }
                }
                // On reaching the corner point, the steer sound plays only if the car is nearly
                // centred (offset within 0.6) and the corner was not already steered through.
                if (distance >= c.distance && !c.announced && !c.cleared) {
                    c.announced = true;
                    if (Math.abs(accel2) <= 0.6) {
                        playSound(EventCodes.RACE_STEER, 0.9F);
                    }
                }
            }
            // Stops at the first segment the car has not left, so comboCount never runs ahead of
            // the car.
            if (distance < c.start + c.duration) {
                break;
            }
            comboCount++;
        }
        // Checked after the loop, so corner handling for this tick runs before the finish.
        if (distance >= finishDistance) {
            finishRace();
        }
    }

    private void updateRaceOverlay() {
        View view = this.boardView;
        if (view == null) {
            return;
        }
        view.setVisibility(phase == 8 && !loading ? View.VISIBLE : View.GONE);
    }

    static SoundPool getSoundPool(SceneGameActivity activity) {
        return activity.soundPool;
    }

    static void setModeEnabled(SceneGameActivity activity, boolean enabled) {
        activity.modeEnabled = enabled;
    }

    static void setCounter(SceneGameActivity activity, int value) {
        activity.counter = value;
    }

    static void callRefreshMenu(SceneGameActivity activity) {
        activity.refreshMenu();
    }

    /**
     * Column 0 is left, 2 is right and any other value is the middle.
     */
    private static String columnText(int column) {
        if (column == 0) {
            return "左边";
        }
        if (column == 2) {
            return "右边";
        }
        return "中间";
    }

    private void releasePlayerThen(Runnable callback, MediaPlayer player) {
        // The callback is posted, not run inline, and is posted even if release throws.
        try {
            player.release();
        } catch (Throwable ignored) {
        }
        handler.post(callback);
    }

    private void resumeRace() {
        // Acts only on a paused race that is still in phase 8, sub-state 2.
        if (racePaused && phase == 8 && phase2 == 2) {
            racePaused = false;
            // Example: paused at 10000 and resumed at 13000 moves raceStartTime 3000 ms later;
            // lastTickTime is reset so the next tick does not count the pause as driving time.
            long pausedFor = SystemClock.elapsedRealtime() - pauseStartTime;
            raceStartTime += pausedFor;
            lastTickTime = SystemClock.elapsedRealtime();
            // If the race ended while paused, the ticker is not restarted and endRace runs 600 ms
            // later.
            if (raceOver) {
                SceneGameActivity activity = this;
                scheduleTask(() -> activity.endRace(), 600L);
                updateRaceHud();
                return;
            }
            handler.post(turnTicker);
            updateEngineSound();
            updateRaceHud();
        }
    }

    private void usePill() {
        apiService.miningUsePill(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Replies are dropped once the activity is closing or has left the mining phase.
                if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()
                        && SceneGameActivity.getPhase(SceneGameActivity.this) == 6) {
                    SceneGameActivity.announce(SceneGameActivity.this, "网络异常，丹药没服成。");
                }
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()
                        && SceneGameActivity.getPhase(SceneGameActivity.this) == 6) {
                    JsonObject body = response.body();
                    JsonObject data;
                    if (JsonUtils.isOk(body)) {
                        data = JsonUtils.getData(body);
                    } else {
                        data = null;
                    }
                    // Spoken text comes from the data's text field first, then the body message on
                    // an HTTP success, then the error message; an empty result falls back to a
                    // fixed unknown-result line.
                    String message;
                    if (data != null) {
                        message = JsonUtils.getString(data, "text");
                    } else if (response.isSuccessful()) {
                        message = JsonUtils.getMessage(body);
                    } else {
                        message = JsonUtils.getErrorMessage(response);
                    }
                    if (data != null) {
                        SceneGameActivity activity = SceneGameActivity.this;
                        // The pill count keeps its current value when the reply has no pills
                        // field.
                        SceneGameActivity.setPillCount(activity,
                                JsonUtils.getIntOrDefault(data, "pills", SceneGameActivity.getPillCount(activity)));
                        if ("mine_win".equals(JsonUtils.getString(data, "sound"))) {
                            SceneGameActivity.playOneShot(SceneGameActivity.this, EventCodes.MINE_WIN);
                        }
                    }
                    SceneGameActivity.announce(SceneGameActivity.this,
                            TextUtils.isEmpty(message) ? "服药结果未知。" : message);
                }
            }
        });
    }

    static List getFruitCuts(SceneGameActivity activity) {
        return activity.fruitCuts;
    }

    static void setMinPercent(SceneGameActivity activity, int value) {
        activity.minPercent = value;
    }

    static void setMaxCount(SceneGameActivity activity, int value) {
        activity.maxCount = value;
    }

    static void callRefreshScores(SceneGameActivity activity) {
        activity.refreshScores();
    }

    private void onCueArrive(Cue target) {
        // Only unhandled cues during a running, unpaused phase 7 round are processed; the time
        // passed is measured from startTime.
        if (phase == 7 && phase2 == 2 && target.state == 0 && !paused2) {
            scheduleEvent(target, SystemClock.elapsedRealtime() - startTime);
            if (target.kind != 1) {
                subtitleView.setText(columnText(target.column) + target.label);
            }
        }
    }

    private void loadMineState() {
        // Drops the call while a request is already in flight.
        if (mineLoading) {
            return;
        }
        mineLoading = true;
        apiService.miningState(sceneId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                    SceneGameActivity.setMineLoading(SceneGameActivity.this, false);
                    if (SceneGameActivity.getPhase(SceneGameActivity.this) == 6) {
                        SceneGameActivity.announce(SceneGameActivity.this,
                                "网络异常，矿区加载失败，按返回键退出再进。");
                    }
                }
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                    // The flag is cleared before the phase check, so a later load can be made even
                    // if the user left the mine.
                    SceneGameActivity.setMineLoading(SceneGameActivity.this, false);
                    if (SceneGameActivity.getPhase(SceneGameActivity.this) == 6) {
                        JsonObject body = response.body();
                        if (!JsonUtils.isOk(body)) {
                            SceneGameActivity.getMineTitleView(SceneGameActivity.this).setText("矿区加载失败");
                            SceneGameActivity.announce(SceneGameActivity.this,
                                    "矿区加载失败，" + JsonUtils.getMessage(body)
                                    + "，按返回键退出再进。");
                            return;
                        }
                        JsonObject data = JsonUtils.getData(body);
                        if (data == null) {
                            SceneGameActivity.announce(SceneGameActivity.this,
                                    "矿区数据异常，按返回键退出再进。");
                            return;
                        }
                        // A reply that is ok and carries data is applied with its last argument
                        // set to true.
                        SceneGameActivity.applyMineState(SceneGameActivity.this, data, true);
                    }
                }
            }
        });
    }

    private void loadSounds2() {
        // Built once; later calls return at once and keep the loaded ids.
        if (effectPool != null) {
            return;
        }
        try {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Up to eight race sounds can overlap; each resource is loaded at priority 1 and its
            // pool id stored under the resource id.
            effectPool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(attrs).build();
            int[] snds = new int[]{EventCodes.RACE_SOUND_1, EventCodes.RACE_SOUND_2, EventCodes.RACE_SOUND_3,
                    EventCodes.RACE_SOUND_4, EventCodes.RACE_SOUND_5, EventCodes.RACE_SOUND_6, EventCodes.RACE_SOUND_7,
                    EventCodes.RACE_SOUND_8, EventCodes.RACE_SOUND_9, EventCodes.RACE_SOUND_10, EventCodes.RACE_SOUND_11,
                    EventCodes.RACE_SOUND_12, EventCodes.RACE_SOUND_13, EventCodes.RACE_SOUND_14, EventCodes.RACE_SOUND_15,
                    EventCodes.RACE_SOUND_16, EventCodes.RACE_STEER, EventCodes.RACE_SOUND_17, EventCodes.RACE_SOUND_18,
                    EventCodes.RACE_SOUND_19};
            for (int r : snds) {
                effectIds.put(r, effectPool.load(this, r, 1));
            }
        } catch (Throwable ignored) {
        }
    }

    private void vibrate(long ms) {
        // Skipped when there is no vibrator; errors from the call are swallowed.
        try {
            Vibrator vibrator = this.vibrator;
            if (vibrator != null) {
                vibrator.vibrate(ms);
            }
        } catch (Throwable ignored) {
        }
    }

    static int getMisses(SceneGameActivity activity) {
        return activity.misses;
    }

    static void setStepDelay(SceneGameActivity activity, int value) {
        activity.stepDelayMs = value;
    }

    static void setPhase(SceneGameActivity activity, int value) {
        activity.phase = value;
    }

    static void callRefreshStatus(SceneGameActivity activity) {
        activity.refreshStatus();
    }

    // Bombs are handled no earlier than 600 ms after their arrival time.
    private void scheduleEvent(Cue target, long elapsed) {
        // Example: endX 3000 with elapsed 3200 gives due 3600, so handleDelayedCue runs 400 ms
        // later; with elapsed 3700 the cue is handled now. Other kinds are always handled at once.
        if (target.kind == 1) {
            long due = target.endX + 600L;
            if (elapsed < due) {
                SceneGameActivity activity = this;
                postTracked(() -> activity.handleDelayedCue(target), due - elapsed);
                return;
            }
        }
        handleCue(target);
    }

    private void loadRank(int type) {
        // Pending tasks are cleared and menu music starts before the request, so the rank view
        // replaces whatever was running.
        gameType = type;
        clearPendingTasks();
        playSceneMusic("sg_menu");
        // Type 0 maps to fishing, 2 to fruit_cut and 3 to race_run; any other type asks for
        // hunting.
        this.apiService.sceneRank(sceneId, type == 0 ? "fishing" : type == 2 ? "fruit_cut" : type == 3 ? "race_run" : "hunting")
                .enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                    SceneGameActivity.callShowGameMenu(SceneGameActivity.this, type);
                    SceneGameActivity.announce(SceneGameActivity.this, "排行读取失败，网络异常。");
                }
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                    JsonObject body = response.body();
                    // On a failed reply or network error, the game menu for the same type is shown
                    // again instead of the list.
                    if (!JsonUtils.isOk(body)) {
                        SceneGameActivity.callShowGameMenu(SceneGameActivity.this, type);
                        SceneGameActivity.announce(SceneGameActivity.this,
                                "排行读取失败，" + JsonUtils.getMessage(body));
                        return;
                    }
                    // labels and tags run in parallel, with the back entry always at index 0.
                    List labels = new ArrayList<>();
                    List tags = new ArrayList<>();
                    labels.add("返回");
                    tags.add("rankback");
                    JsonObject data = JsonUtils.getData(body);
                    if (data != null && data.has("list") && data.get("list").isJsonArray()) {
                        int rank = 1;
                        // At most 20 entries are listed, and the first element that is not an
                        // object ends the list.
                        for (JsonElement element : data.getAsJsonArray("list")) {
                            if (element.isJsonObject() && rank <= 20) {
                                JsonObject entry = element.getAsJsonObject();
                                StringBuilder builder = new StringBuilder().append("第").append(rank)
                                        .append("名，").append(JsonUtils.getString(entry, "nickname")).append("，");
                                int kind = type;
                                // Round counts are spoken only for types 2 and 3; every entry ends
                                // with earnings formatted by JsonUtils.formatAmount.
                                labels.add(builder.append(kind == 2
                                        ? "切了" + JsonUtils.getIntOrDefault(entry, "rounds", 0) + "局，收益"
                                        : kind == 3
                                        ? "跑了" + JsonUtils.getIntOrDefault(entry, "rounds", 0) + "局，收益"
                                        : "收益").append(JsonUtils.formatAmount(JsonUtils.getLongOrDefault(entry, "earned", 0L)))
                                        .append("银两").toString());
                                tags.add("rankitem");
                                rank++;
                                continue;
                            }
                            break;
                        }
                    }
                    // Only the back entry means the list was empty, so a placeholder line is
                    // added.
                    if (labels.size() == 1) {
                        labels.add("今天还没有人上榜");
                        tags.add("rankitem");
                    }
                    SceneGameActivity.setPhase(SceneGameActivity.this, 3);
                    SceneGameActivity.setSubState(SceneGameActivity.this, 4);
                    int game = type;
                    String title;
                    if (game == 0) {
                        title = "钓鱼今日排行";
                    } else if (game == 2) {
                        title = "切水果今日排行";
                    } else if (game == 3) {
                        title = "赛车今日排行";
                    } else {
                        title = "狩猎今日排行";
                    }
                    SceneGameActivity.getMenuTitleView(SceneGameActivity.this).setText(title);
                    SceneGameActivity.showOptionMenu(SceneGameActivity.this, title, (String[]) labels.toArray(new String[0]),
                            (String[]) tags.toArray(new String[0]), 0);
                    // After the menu is built, the title is read out with the text at the current
                    // menu selection.
                    SceneGameActivity.announce(SceneGameActivity.this,
                            title + "。" + (String) SceneGameActivity.getMenuTexts(SceneGameActivity.this)
                            .get(SceneGameActivity.getMenuSelection(SceneGameActivity.this)));
                }
            }
        });
    }

    private void startSession() {
        // Resets every race value and corner flag so announcements replay on a new run.
        lastTickTime = raceStartTime = SystemClock.elapsedRealtime();
        distance = 0.0;
        speed = 0;
        lane = 3;
        accel2 = 0.0;
        lastX = 0.0;
        lastZ = 0.0;
        frameStart = 0L;
        gear = 0L;
        boosting = false;
        crashCount = 0;
        slip = 0.0;
        lastWarnTime = 0L;
        comboCount = 0;
        bonus = 0;
        racePaused = false;
        braking = false;
        resetRaceTrack();
        for (CornerSegment c : corners) {
            c.announced = false;
            c.crashed = false;
            c.armed = false;
            c.cleared = false;
            c.flagged = false;
            c.elapsedMs = 0L;
        }
        setFullscreen(true);
        playSceneMusic("sg_race");
        // The ticker starts at once, while startRaceRun waits for the intro plus 500 ms.
        handler.post(turnTicker);
        updateRaceHud();
        SceneGameActivity activity = this;
        scheduleTask(() -> activity.startRaceRun(), raceIntroMs + 500L);
    }

    static long getStartTime(SceneGameActivity activity) {
        return activity.startTime;
    }

    static void setBaseDelay(SceneGameActivity activity, int value) {
        activity.baseDelayMs = value;
    }

    static void setReady(SceneGameActivity activity, boolean value) {
        activity.ready = value;
    }

    static void callRefreshLayout(SceneGameActivity activity) {
        activity.refreshLayout();
    }

    private void startFruitRound() {
        // startTime is set before cues are scheduled, so their times are measured from this
        // moment.
        startTime = SystemClock.elapsedRealtime();
        fruitMode = false;
        paused2 = false;
        resetFruitBoard();
        setFullscreen(true);
        playSceneMusic("sg_fruit");
        for (Cue target : targets) {
            scheduleActions(target);
        }
        // The first tick comes after 200 ms and the round ends at roundDurationMs plus 500 ms.
        postTracked(fruitTickTask, 200L);
        SceneGameActivity activity = this;
        postTracked(() -> activity.endFruitRound(), roundDurationMs + 500L);
    }

    private ArrayList<Object[]> getOptionRows() {
        // Builds a new list on each call, but it holds the same row arrays as OPTION_TABLE, so
        // changing a row changes the table.
        ArrayList list = new ArrayList<>();
        Object[][] rows = SceneGameActivity.OPTION_TABLE;
        for (Object[] row : rows) {
            list.add(row);
        }
        return list;
    }

    // direction 1 steers left, anything else steers right.
    private void handleSteer(int direction) {
        // Steering is ignored unless the race is running, unpaused and not over.
        if (phase == 8 && phase2 == 2 && !racePaused && !raceOver) {
            List<CornerSegment> list = corners;
            // The index is capped at the last corner, because comboCount equals the list size once
            // all corners are passed.
            CornerSegment corner = list.get(Math.min(comboCount, list.size() - 1));
            double ahead = corner.distance - distance;
            int cornerDir = corner.direction;
            int guarded;
            // Guarded means steering the same way as a turn that lies between 120 units ahead and
            // 40 units behind.
            if (cornerDir != 0 && ahead <= 120.0 && ahead >= -40.0
                    && (direction == 1 && cornerDir == 1 || direction == 2 && cornerDir == 2)) {
                guarded = 1;
            } else {
                guarded = 0;
            }
            double offset = accel2 + (direction == 1 ? -1.0 : 1.0);
            // A guarded steer cannot pass 1 in the corner's direction. Example: offset -1.5
            // steering left into a left corner gives -2.5, clamped to -1.0.
            if (guarded != 0) {
                if (cornerDir == 1) {
                    offset = Math.max(offset, -1.0);
                } else {
                    offset = Math.min(offset, 1.0);
                }
            }
            // Unguarded example: offset 2.0 steering right gives 3.0, so applyCornerTurn runs and
            // the offset is not stored.
            if (Math.abs(offset) > 2.5) {
                applyCornerTurn(true, direction == 1 ? "往左" : "往右", direction == 1 ? -1 : 1);
                return;
            }
            accel2 = offset;
            updateCarPosition();
            // Marking the corner announced stops updateSigns from playing the steer sound again on
            // passing it; a guarded steer is louder (0.9 vs 0.35).
            if (guarded != 0) {
                corner.announced = true;
                playSoundPanned(EventCodes.RACE_STEER, 0.9F, (lane - 3) / 2.0F);
            } else {
                playSoundPanned(EventCodes.RACE_STEER, 0.35F, (lane - 3) / 2.0F);
            }
            updateEngineSound();
            refreshTrack();
            updateRaceHud();
        }
    }

    /**
     * hits and misses are only read through these accessors here; nothing in this activity changes
     * them.
     */
    static int getHits(SceneGameActivity activity) {
        return activity.hits;
    }
}
