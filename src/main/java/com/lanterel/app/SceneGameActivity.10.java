/*
 * Drives the audio-first scene games: phase selects fishing (1), hunting (2), buying (5), mining
 * (6), fruit cutting (7) or racing (8), and phase2 tracks the step inside a round. Input handlers
 * such as adjustAim, releaseShot and moveMining change local round state, then either play sounds
 * and speak prompts or call ApiService endpoints. Every network callback first checks that the
 * activity is alive and that phase still matches the scene that sent the request, so a late reply
 * never speaks over another scene. One main-looper handler runs all timers, and resetAll clears it
 * before a new session starts.
 */
package com.lanterel.app;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 游戏场景页（钓鱼、狩猎、切水果、赛车、挖矿）。
 */
public class SceneGameActivity extends AppCompatActivity {

    private static final int DEFAULT_DIFFICULTY;

    // Indexed by mining direction 1..4
    private static final String[] directionNames;

    private SoundPool soundPool;
    private ApiService apiService;
    private String sceneId;
    private TextView subtitleView;
    private ListMenuView menuView;

    /**
     * Main-looper handler shared by every delayed task (fire timeout, cast, tickers); resetAll
     * wipes all its callbacks at once, so a timer posted here cannot survive into a new session.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Current scene: the callbacks below compare it with 6 for mining and 5 for buying, and
     * buildHint reads 1 as fishing and 7 as fruit cutting.
     */
    private int phase = 0;
    private int focusIndex = 0;
    /**
     * Item being bought; modeName turns it into the mode string buyAmmo sends, and getItemName
     * into the spoken label.
     */
    private int buyIndex = 0;
    private int retryCount = 0;
    private final int[] lanePositions = {-1, -1, -1};

    private final List<String> menuItems = new ArrayList<>();

    private boolean idle = true;
    /**
     * Step within a round: for hunting 0 waits to start, 1 waits for prey and 2 is aiming; fishing
     * also uses 3 for reeling, and higher values end the round in buildHint.
     */
    private int phase2 = 0;
    private String runId = "";
    /**
     * Makes buyAmmo single-flight; both callbacks clear it through setPaused before the phase
     * check, so it is released even if the user has left the shop.
     */
    private boolean paused = false;
    /**
     * Hunting time limit; beginHunt speaks it in whole seconds (15000 gives 15) and posts
     * triggerFire after exactly this delay.
     */
    private int timeoutMs = 15000;
    private int distanceM = 100;
    /**
     * Upper bound for the aim value in adjustAim; with 200 the aim runs from 0 to 200.
     */
    private int bonusPoints = 200;
    /**
     * Holds the current aim level: adjustAim clamps it into 0..bonusPoints and releaseShot sends
     * it with the fire action.
     */
    private int bestTime = 0;
    /**
     * Elapsed-realtime stamp taken when prey appears; releaseShot subtracts it to report how long
     * the shot took.
     */
    private long startTime2 = 0L;
    private float angle = 0.0f;
    private float leftVolume = 0.0f;
    private float rightVolume = 0.0f;
    private float offset = 0.0f;
    /**
     * Last aim value divided by 10 that produced a tick sound.
     */
    private int lastStep = 0;
    private long gameStartMillis = 0L;
    private int minesDug = 0;
    private boolean aimed = false;
    /**
     * Set once the top or bottom warning has been spoken, so pushing against a limit does not
     * repeat it; any real aim change clears it.
     */
    private boolean muted = false;
    private boolean canAdvance = false;
    private int coinCount = 0;
    private int gemCount = 0;
    private boolean garageOpen = false;
    private boolean busy = false;
    private int idleTicks = 0;
    /**
     * Time of the last accepted mining move; moveMining drops moves within 450 ms of it.
     */
    private long lastMoveTime = 0L;
    private boolean spawned = false;
    private String subMode = "sub";
    private int pillCount = 0;
    private int coins = 0;
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private boolean paused2 = false;
    private final List<Runnable> endTasks = new ArrayList<>();
    private double tiltZ = 0.0;
    private double bestDistance = 0.0;
    private int coins2 = 0;
    private boolean crashed = false;
    private long bonusMs = 0L;
    /**
     * Latch so reportOnce calls the screen reader checker at most once.
     */
    private boolean isTouching = false;
    /**
     * Re-posted 280 ms after every hover enter or move and cancelled on hover exit.
     */
    private final Runnable turnTicker;
    private final Runnable fireTask;
    /**
     * Maps a sound resource to its SoundPool id; playSound treats a missing entry (0) as not
     * loaded and stays silent.
     */
    private final SparseIntArray soundIdMap;


    /**
     * Fixed description of one cue plus two mutable counters, state and active, both starting at
     * 0; stopCueSound hands a cue to stopFruitSound.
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
        int state;
        int active;

        Cue(int id, int kind, int column, int side, int endX, int duration, int speed, int bonus, int difficulty, String label) {
            this.state = 0;
            this.active = 0;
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
     * Asks the server to bury a mine and speaks its reply. The text comes from a top-level text
     * field first, then from data.text on success, otherwise from the error message; an empty
     * result falls back to a fixed unknown-result line. Replies that arrive after leaving the
     * mining phase (6) are dropped.
     */
    private void buryMines() {
        apiService.miningBury(sceneId).enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || getPhase(SceneGameActivity.this) != 6) {
                    return;
                }
                speakLine(SceneGameActivity.this, "网络异常，这颗地雷没埋成。");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || getPhase(SceneGameActivity.this) != 6) {
                    return;
                }
                JsonObject body = response.body();
                String text = JsonUtils.getFirstString(body, "text");
                if (TextUtils.isEmpty(text)) {
                    JsonObject data = JsonUtils.isSuccess(body) ? JsonUtils.getDataObject(body) : null;
                    if (data != null) {
                        text = JsonUtils.getStringField(data, "text");
                    } else {
                        // A non-2xx reply has its error read from the Response itself, because
                        // Retrofit gives no parsed body in that case.
                        text = response.isSuccessful() ? JsonUtils.parseErrorMessage(body) : JsonUtils.getResponseErrorMessage(response);
                    }
                }
                speakLine(SceneGameActivity.this, TextUtils.isEmpty(text) ? "埋雷结果未知。" : text);
            }
        });
    }

    /**
     * Moves the aim by delta only while prey is up (phase 2, phase2 2). The value is clamped to
     * 0..bonusPoints: from 195 with delta 10 it becomes 200, and a further +10 leaves it at 200,
     * which speaks the top warning once. With sound true a tick plays only when the tens digit
     * changes, so 34 to 38 is silent but 38 to 41 ticks; with sound false every change ticks.
     */
    private void adjustAim(int delta, boolean sound) {
        if (phase != 2 || phase2 != 2 || delta == 0) {
            return;
        }
        int old = bestTime;
        int next = Math.max(0, Math.min(bonusPoints, old + delta));
        bestTime = next;
        if (old == next) {
            if (!muted) {
                muted = true;
                speak(delta > 0 ? "已经到顶了。" : "已经到底了。");
            }
        } else {
            muted = false;
            if (sound) {
                // Only tick once per 10 steps while sliding
                int step = next / 10;
                if (step == lastStep) {
                    // Returning here also skips the subtitle update for this step.
                    return;
                }
                lastStep = step;
            }
            playSound(GameSounds.AIM_TICK);
            subtitleView.setText("正在瞄准，松手就开火");
        }
    }

    /**
     * Maps a buy index to the server mode: 0 fishing, 1 hunting, 3 race run, and every other
     * value, including 2 and negatives, gives fruit cutting.
     */
    private String modeName(int type) {
        if (type == 0) {
            return "fishing";
        }
        if (type == 1) {
            return "hunting";
        }
        if (type == 3) {
            return "race_run";
        }
        return "fruit_cut";
    }

    /**
     * Builds a back entry at index 0 plus one entry per option-table row, using column 0 as the
     * name and column 1 as top speed. Every car carries the same racecar tag, so cars differ only
     * by their position in the list. Focus starts at 0 and that label is spoken.
     */
    private void showCarMenu() {
        List<String> labels = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        labels.add("返回");
        tags.add("racemenuback");
        for (Object[] car : getOptionTable()) {
            labels.add(car[0] + "，极速" + car[1] + "码，点我上车");
            tags.add("racecar");
        }
        showOptionMenu("选择赛车", labels.toArray(new String[0]), tags.toArray(new String[0]), 0);
        setHapticLevel(GameSounds.MENU_CUE);
        speak(menuItems.get(focusIndex));
    }

    static int getCoins2(SceneGameActivity activity) {
        return activity.coins;
    }

    static void setPending(SceneGameActivity activity, boolean v) {
        activity.canAdvance = v;
    }

    /**
     * Delegates to scheduleFinish; no round state is reset here.
     */
    static void retryRound(SceneGameActivity activity) {
        activity.scheduleFinish();
    }

    /**
     * Buys count items for the mode chosen by buyIndex; calls made while a request is pending are
     * ignored. A successful reply with data replaces the HUD ammo with data.ammo, keeping the
     * current ammo if the field is absent, then the message is shown, spoken and the stats
     * refreshed.
     */
    private void buyAmmo(int count) {
        if (paused) {
            return;
        }
        paused = true;
        JsonObject params = new JsonObject();
        params.addProperty("mode", modeName(buyIndex));
        params.addProperty("count", Integer.valueOf(count));
        apiService.sceneBuy(sceneId, params).enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setPaused(SceneGameActivity.this, false);
                if (getPhase(SceneGameActivity.this) != 5) {
                    return;
                }
                speakLine(SceneGameActivity.this, "网络异常，购买没成功，银两应该没扣，请重试。");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setPaused(SceneGameActivity.this, false);
                if (getPhase(SceneGameActivity.this) != 5) {
                    return;
                }
                JsonObject body = response.body();
                String message;
                if (JsonUtils.isSuccess(body)) {
                    // On success the server's message is still read through parseErrorMessage and
                    // used as the confirmation line.
                    message = JsonUtils.parseErrorMessage(body);
                } else {
                    message = "购买失败，" + JsonUtils.parseErrorMessage(body);
                }
                JsonObject data = JsonUtils.getDataObject(body);
                if (JsonUtils.isSuccess(body) && data != null) {
                    setHud(SceneGameActivity.this, getCuts(SceneGameActivity.this), JsonUtils.getIntOrDefault(data, "ammo", getAmmo(SceneGameActivity.this)));
                }
                getSubtitleView(SceneGameActivity.this).setText(message);
                if (JsonUtils.isSuccess(body)) {
                    playSpeechCue(SceneGameActivity.this, GameSounds.MENU_CUE);
                }
                speakLine(SceneGameActivity.this, message);
                refreshStats(SceneGameActivity.this);
            }
        });
    }

    /**
     * Moves hunting from waiting (phase2 1) to aiming (2): stamps the start time, clears the aim
     * state, plays the appearance sound, starts the cast 300 ms later, vibrates and speaks
     * distance and time limit. With the defaults the prompt says 100 metres and 15 seconds, and
     * triggerFire is posted for 15000 ms; only clearing the handler cancels that timeout.
     */
    private void beginHunt() {
        if (phase != 2 || phase2 != 1) {
            return;
        }
        phase2 = 2;
        startTime2 = SystemClock.elapsedRealtime();
        resetRound();
        playSound(GameSounds.PREY_APPEAR);
        handler.postDelayed(() -> beginCast(), 300L);
        vibrate(200L);
        speak("猎物出现在 " + distanceM + " 米。从下往上滑，越上越远，松手就开火；限时 "
                + (timeoutMs / 1000) + " 秒，没打中可以接着补枪。");
        handler.postDelayed(() -> triggerFire(), timeoutMs);
    }

    /**
     * Ignored unless idle and a menu view exists.
     */
    private void selectMenu(int direction) {
        if (!idle || menuView == null) {
            return;
        }
        menuView.moveFocus(direction);
    }

    /**
     * Lists tracks from getLevels: column 1 is the name, 2 the length in metres, 3 the number of
     * bends, 4 the base reward, with 2 and 4 cast to Integer and spoken as Chinese numerals. Index
     * 0 goes back to the garage.
     */
    private void showGarageMenu() {
        List<String> labels = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        labels.add("返回车库");
        tags.add("racegarage");
        for (Object[] track : getLevels()) {
            labels.add(track[1] + "，全程" + JsonUtils.toChineseNumber((Integer) track[2]) + "米，"
                    + track[3] + "个弯，基准奖励" + JsonUtils.toChineseNumber((Integer) track[4]) + "银两");
            tags.add("racetrack");
        }
        showOptionMenu("选择赛道", labels.toArray(new String[0]), tags.toArray(new String[0]), 0);
        setHapticLevel(GameSounds.MENU_CUE);
        speak(menuItems.get(focusIndex));
    }

    static boolean isGarageOpen(SceneGameActivity activity) {
        return activity.garageOpen;
    }

    static void setLastHitTime(SceneGameActivity activity, long v) {
        activity.bonusMs = v;
    }

    static void refreshScene2(SceneGameActivity activity) {
        activity.pollCue();
    }

    /**
     * Buys mining pills; a successful reply with data sets the pill counter to data.pills, keeping
     * the old count if the field is missing, and an empty reply text is spoken as a generic
     * completion line.
     */
    private void buyPills(int count) {
        apiService.miningBuyPills(sceneId, count).enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || getPhase(SceneGameActivity.this) != 6) {
                    return;
                }
                speakLine(SceneGameActivity.this, "网络异常，这次购买没成功。");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || getPhase(SceneGameActivity.this) != 6) {
                    return;
                }
                JsonObject body = response.body();
                JsonObject data = JsonUtils.isSuccess(body) ? JsonUtils.getDataObject(body) : null;
                String text;
                if (data != null) {
                    text = JsonUtils.getStringField(data, "text");
                } else {
                    text = response.isSuccessful() ? JsonUtils.parseErrorMessage(body) : JsonUtils.getResponseErrorMessage(response);
                }
                if (data != null) {
                    setTickCounter(SceneGameActivity.this, JsonUtils.getIntOrDefault(data, "pills", getPillCount(SceneGameActivity.this)));
                }
                speakLine(SceneGameActivity.this, TextUtils.isEmpty(text) ? "购买完成。" : text);
            }
        });
    }

    /**
     * Fires during the aiming step: stops the speed ticker, resets minesDug and sends the fire
     * action with the milliseconds since prey appeared and the current aim level. A release 2400
     * ms after appearance at aim 120 sends fire, 2400, 0, 120.
     */
    private void releaseShot() {
        if (phase != 2 || phase2 != 2) {
            return;
        }
        handler.removeCallbacks(speedTicker);
        minesDug = 0;
        long elapsed = SystemClock.elapsedRealtime() - startTime2;
        playSound(GameSounds.SHOT_FIRED);
        sendAction("fire", elapsed, 0, bestTime);
    }

    /**
     * Sends one mining step for direction 1..4, limited locally to one request per 450 ms: a
     * second swipe 300 ms after the first is dropped without any sound. A successful reply with
     * data goes to applyMineResponse; failures are spoken unless they are rate limits.
     */
    private void moveMining(int direction) {
        if (direction < 1 || direction > 4) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastMoveTime < 450L) {
            return;
        }
        lastMoveTime = now;
        apiService.miningMove(sceneId, directionNames[direction]).enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || getPhase(SceneGameActivity.this) != 6) {
                    return;
                }
                speakLine(SceneGameActivity.this, "网络异常，这一步没走出去。");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || getPhase(SceneGameActivity.this) != 6) {
                    return;
                }
                JsonObject body = response.body();
                if (JsonUtils.isSuccess(body)) {
                    JsonObject data = JsonUtils.getDataObject(body);
                    if (data != null) {
                        applyMineResponse(SceneGameActivity.this, data, false);
                    }
                    return;
                }
                String text = response.isSuccessful() ? JsonUtils.parseErrorMessage(body) : JsonUtils.getResponseErrorMessage(response);
                // Rate-limited moves stay silent
                if (response.code() == 429 || text.contains("太快")) {
                    return;
                }
                speakLine(SceneGameActivity.this, text);
            }
        });
    }

    /**
     * Restart path. For phases other than 1, 2, 7 and 8 it shows the scene menu; for those game
     * phases it clears every timer and sound, resets the pending flag and opens a new session,
     * then goes to race selection in phase 8 or restarts the scene otherwise. resetAll runs before
     * startSession so old timers cannot fire into the new round.
     */
    private void showSceneSelectMenu() {
        if (phase != 1 && phase != 2 && phase != 7 && phase != 8) {
            showSceneMenu();
            return;
        }
        resetAll();
        canAdvance = false;
        startSession();
        if (phase == 8) {
            showRaceSelect();
            return;
        }
        startScene();
    }

    static int getPillCount(SceneGameActivity activity) {
        return activity.pillCount;
    }

    static void setRaceStarted(SceneGameActivity activity, boolean v) {
        activity.busy = v;
    }

    static void applyFrame(SceneGameActivity activity, int p1, int p2, float p3) {
        activity.playSoundEffect(p1, p2, p3);
    }

    /**
     * Tears down everything timed or audible: all posted runnables, the pending and end task
     * lists, the pause and crash flags, fruit sounds, voices and fullscreen, plus the minesDug and
     * idleTicks counters.
     */
    private void resetAll() {
        handler.removeCallbacksAndMessages(null);
        pendingTasks.clear();
        paused2 = false;
        stopAllFruitSounds();
        setFullscreen(false);
        endTasks.clear();
        crashed = false;
        stopVoices();
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(fireTask);
        handler.removeCallbacks(speedTicker);
        minesDug = 0;
        idleTicks = 0;
    }

    private void tryRelease() {
        if (phase != 2 || phase2 != 2) {
            return;
        }
        releaseShot();
    }

    /**
     * Turns hover events into action codes (0 enter, 2 move, 1 exit) for dispatchActionEvent;
     * other actions return false so the caller can handle them. Enter and move record the event
     * and restart the 280 ms turnTicker, so it fires only once hovering pauses; exit cancels the
     * ticker and recycles the stored event instead.
     */
    private boolean handleHover(MotionEvent event) {
        int action = event.getActionMasked();
        // Hover enter -> 0, exit -> 1, move -> 2
        int code;
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            code = 2;
        } else if (action == MotionEvent.ACTION_HOVER_ENTER) {
            code = 0;
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            code = 1;
        } else {
            return false;
        }
        if (code == 1) {
            handler.removeCallbacks(turnTicker);
            recycleEvent();
            dispatchActionEvent(event, 1);
            return true;
        }
        recordEvent(event);
        dispatchActionEvent(event, code);
        handler.removeCallbacks(turnTicker);
        handler.postDelayed(turnTicker, 280L);
        return true;
    }

    /**
     * Runs at most once per activity and only while touch exploration is on; any throwable from
     * the checker is swallowed so it cannot interrupt the game.
     */
    private void reportOnce() {
        if (isTouching || !isTouchExplorationOn()) {
            return;
        }
        isTouching = true;
        try {
            ScreenReaderChecker.disableScreenReader(this);
        } catch (Throwable ignored) {
        }
    }

    static int getShots(SceneGameActivity activity) {
        return activity.coinCount;
    }

    static void setSpawned(SceneGameActivity activity, boolean v) {
        activity.spawned = v;
    }

    static int computeDist(SceneGameActivity activity, int p1, int p2) {
        return activity.pickToneSound(p1, p2);
    }

    /**
     * Returns the spoken help line for the current scene and step. Phase 5 names the item being
     * bought, phases 7 and 1 have their own step tables, and every other phase uses the hunting
     * lines keyed by phase2.
     */
    private String buildHint() {
        int current = phase;
        if (current == 5) return "购买" + getItemName(buyIndex) + "。";
        if (current == 7) {
            if (phase2 == 0) return "单击或按确定开始切水果。";
            if (phase2 == 2) return "听声音点横条：左边响点屏幕上面，中间响点正中间，右边响点屏幕下面。按下在哪一横条就切哪块；没听到炸弹嗡嗡声怎么切都不会炸。";
            return "这一局结束了。";
        }
        if (current == 1) {
            switch (phase2) {
                case 0:
                    return "单击或按确定抛竿。";
                case 1:
                    return "浮漂落水，等鱼咬钩。";
                case 2:
                    return "鱼咬钩了，按住收线，松开起竿。";
                case 3:
                    return "正在收线，松开就起竿。";
                default:
                    return "这一局结束了。";
            }
        }
        if (phase2 == 0) return "单击或按确定等猎物。";
        if (phase2 == 1) return "等猎物出现。";
        if (phase2 == 2) return "猎物出现了，从下往上滑，松手就直接开火。";
        return "这一局结束了。";
    }

    /**
     * Plays a sound at the current volume on both channels, priority 0, no loop, normal rate.
     * initSounds runs first on every call; an id of 0 or a null pool plays nothing, and any
     * throwable is swallowed so audio trouble never stops input handling.
     */
    private void playSound(int soundRes) {
        try {
            initSounds();
            int soundId = soundIdMap.get(soundRes);
            float volume = getSoundVolume();
            if (soundId != 0) {
                SoundPool pool = soundPool;
                if (pool != null) {
                    pool.play(soundId, volume, volume, 0, 0, 1.0f);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The value argument is ignored; the hint depends only on phase and phase2.
     */
    private void speakHint(float value) {
        speak(buildHint());
    }

    /**
     * Clears per-shot aim state before a new hunt, captures the current angle as the baseline and
     * cancels the speed ticker. lastStep goes back to 0, so after a reset the first tick comes
     * only when the aim reaches 10.
     */
    private void resetRound() {
        bestTime = 0;
        angle = currentAngle();
        leftVolume = 0.0f;
        rightVolume = 0.0f;
        offset = 0.0f;
        lastStep = 0;
        gameStartMillis = 0L;
        minesDug = 0;
        aimed = false;
        muted = false;
        handler.removeCallbacks(speedTicker);
    }

    static int getGemCount(SceneGameActivity activity) {
        return activity.gemCount;
    }

    static void setSubMode(SceneGameActivity activity, String subMode) {
        activity.subMode = subMode;
    }

    /**
     * Forwards a single cue to stopFruitSound.
     */
    static void stopCueSound(SceneGameActivity activity, Cue cue) {
        activity.stopFruitSound(cue);
    }
}
