/*
 * Runs one scene mini-game round against a server. startScene asks the server for a run and turns
 * the returned script into round settings: bite and tension values, a list of timed fruit cues, a
 * chain of race sections, or distance and prey limits. sendAction then posts each player action
 * with that run_id and applies the verdict to the HUD, subtitle and round state. The paused flag
 * blocks a second request while one is in flight. An empty runId makes sendAction do nothing, so a
 * successful start must come first. Sounds are loaded once into a SoundPool and stored under their
 * resource ids.
 */
package com.lanterel.app;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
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

    private static final int CUT_SOUND_ID;
    private static final int bombSoundId;
    private static final int fallbackLimit;
    private static final int pickItemStatus;
    private static final String[] GUIDE_ITEMS;

    /**
     * Path value passed to both sceneStart and sceneAction, so every request targets the same
     * scene.
     */
    private String sceneId;

    // Views
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout panelLayout;

    // API
    private ApiService apiService;

    /**
     * Touch-down Y coordinate, kept so a later movement can be compared against it.
     */
    private float touchStartY;
    private SceneState sceneState;

    // State
    private int phase = 0;
    /**
     * Passed to setHud, doPromptPurchase and the purchase prompt as the index of the current
     * selection.
     */
    private int focusIndex = 0;
    /**
     * Sent to the server through modeName on start; mode 3 also adds the car and track fields.
     */
    private int mode = 0;
    private int retryCount = 0;
    /**
     * startScene resets this to 0, and sendAction sets it to 4 for every action except "fire".
     */
    private int phase2 = 0;
    /**
     * Server run handle. It stays empty until a start succeeds and is cleared again when the
     * server asks for a purchase; sendAction refuses to send while it is empty.
     */
    private String runId = "";
    private String gameTag = "";
    /**
     * Taken from subject_mult in the start response, defaulting to 100 when the field is absent.
     */
    private int animDelay = 100;
    /**
     * In-flight guard shared by startScene and sendAction: set before enqueueing and reset in both
     * callbacks.
     */
    private boolean paused = false;

    private int bonusPoints = 200;
    /**
     * Seeded from the script's dist_start in the default start branch.
     */
    private int bestTime = 0;
    private boolean active = false;

    /**
     * Runnables kept here so they can be tracked together with the round.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();

    private int cueCount = 0;

    /**
     * Maps a raw resource id to the id SoundPool returned when loading it.
     */
    private final SparseIntArray soundIds = new SparseIntArray();

    private SoundPool soundPool;
    /**
     * Pool read by playSound. Its ids come from soundMap, not soundIds.
     */
    private SoundPool effectPool;
    /**
     * Bound to the main looper, so posted intro and race callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<CornerSegment> corners = new ArrayList<>();
    private int comboCount = 0;
    private int lives = 3;
    /**
     * Timestamp in milliseconds used as a frame reference.
     */
    private long frameStart = 0;

    private long endMs = 0;
    private boolean boosting = false;

    private double bestDistance = 0;
    private int carId = 1;

    /**
     * Sent as track_id when mode is 3.
     */
    private int maxLevel = 1;

    /**
     * Lookup that playSound uses. A missing key yields 0, which playSound treats as "not loaded".
     */
    private final SparseIntArray soundMap = new SparseIntArray();

    // ---- Fruit item from the round script ----
    private static class Cue {
        /**
         * Mutable progress of the cue. updateFruit stops the cue's sound only while this is 0 or
         * 1.
         */
        int state = 0;
        int subState = 0;
        final int id;
        /**
         * Filled from the item's "bomb" field.
         */
        final int kind;
        /**
         * Filled from the item's "tone" field, which defaults to 1.
         */
        final int column;
        final int side;
        /**
         * Same value as spawnMs: both come from the item's spawn_ms.
         */
        final int startTimeMs;
        /**
         * Cut window in milliseconds, never below 600 because of the Math.max applied on parse.
         */
        final int durationMs;
        final int spawnMs;
        /**
         * Absolute end of the cut window, taken from cut_until or spawn_ms + 3000.
         */
        final int deadlineMs;
        final int bonus;
        final String label;

        Cue(int id, int kind, int column, int side, int startTimeMs, int durationMs, int spawnMs,
            int deadlineMs, int bonus, String label) {
            this.id = id;
            this.kind = kind;
            this.column = column;
            this.side = side;
            this.startTimeMs = startTimeMs;
            this.durationMs = durationMs;
            this.spawnMs = spawnMs;
            this.deadlineMs = deadlineMs;
            this.bonus = bonus;
            this.label = label;
        }
    }

    // ---- Track section for race mode ----
    private static class CornerSegment {
        /**
         * Per-run flags and elapsed time that change while the section is driven. Only the final
         * fields come from the script.
         */
        boolean announced = false;
        boolean crashed = false;
        boolean armed = false;
        boolean cleared = false;
        boolean flagged = false;
        long elapsedMs = 0;
        final int length;
        final int limit;
        /**
         * Value of the section's "turn" field; 0 makes the default turn point 0.
         */
        final int direction;
        final String label;
        /**
         * Turn point from turn_at. If absent it defaults to the section's end offset (start + len)
         * when turn is nonzero, and to 0 otherwise.
         */
        final int distance;
        /**
         * Sum of the lengths of all earlier parsed sections, i.e. where this one begins on the
         * track.
         */
        final int startOffset;

        CornerSegment(int length, int limit, int direction, String label, int distance, int startOffset) {
            this.length = length;
            this.limit = limit;
            this.direction = direction;
            this.label = label;
            this.distance = distance;
            this.startOffset = startOffset;
        }
    }

    /**
     * Asks the server to open a run and configures the round from the reply. Does nothing while
     * another request is pending.
     */
    private void startScene() {
        if (paused) return;
        paused = true;
        phase2 = 0;

        JsonObject body = new JsonObject();
        // The mode goes to the server as a name string, not as the raw int.
        body.addProperty("mode", modeName(mode));
        if (mode == 3) {
            body.addProperty("car_id", Integer.valueOf(carId));
            body.addProperty("track_id", Integer.valueOf(maxLevel));
        }

        // Both callbacks return early when the activity is finishing or destroyed, so no views or
        // state are touched after teardown.
        apiService.sceneStart(sceneId, body).enqueue(new Callback<JsonObject>() {
            // Runs once, either when the intro line finishes or on the fallback timer.
            private void finishIntro(boolean[] fired) {
                // Shared one-element flag. The speech callback and the 6-second timer both end up
                // here, and only the first of them calls retryRound.
                if (fired[0]) return;
                fired[0] = true;
                retryRound(SceneGameActivity.this);
            }

            private void postFinishIntro(boolean[] fired) {
                // Always hops through the handler, so finishIntro runs on that handler's thread
                // whichever path triggered it.
                getHandler(SceneGameActivity.this).post(() -> finishIntro(fired));
            }

            private void startRace() {
                startRaceLoop(SceneGameActivity.this);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // The guard is released before the body is inspected, so a failed start can be
                // retried right away.
                setPaused(SceneGameActivity.this, false);
                JsonObject resp = response.body();
                if (!JsonUtils.isSuccess(resp)) {
                    JsonObject data = JsonUtils.getDataObject(resp);
                    // A need_buy failure clears the run, resets the sub state and HUD to zero, and
                    // opens the purchase prompt with the server message instead of speaking a
                    // failure line.
                    if (data != null && data.has("need_buy")) {
                        setRunId(SceneGameActivity.this, "");
                        setSubState(SceneGameActivity.this, 0);
                        setHud(SceneGameActivity.this, getFocusIndex(SceneGameActivity.this), 0);
                        doPromptPurchase(SceneGameActivity.this, getFocusIndex(SceneGameActivity.this),
                                JsonUtils.parseErrorMessage(resp) + " ");
                        return;
                    }
                    speakLine(SceneGameActivity.this, "开局失败，" + JsonUtils.parseErrorMessage(resp));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(resp);
                // A missing data object becomes an empty one, so every field read below falls back
                // to its default.
                if (data == null) data = new JsonObject();
                setRunId(SceneGameActivity.this, JsonUtils.getStringField(data, "run_id"));
                setHud(SceneGameActivity.this, getFocusIndex(SceneGameActivity.this),
                        JsonUtils.getIntOrDefault(data, "ammo", 0));
                gameTag = JsonUtils.getStringField(data, "subject_name");
                animDelay = JsonUtils.getIntOrDefault(data, "subject_mult", 100);

                // A missing or non-object script becomes an empty object, which makes every script
                // parameter use its default.
                JsonObject script = (data.has("script") && data.get("script").isJsonObject())
                        ? data.getAsJsonObject("script") : new JsonObject();

                // Round parameters for this kind come straight from the script, each with a
                // default: for example bite_ms 1600 and alarm_at 80.
                if (getGameKind(SceneGameActivity.this) == 1) {
                    setBiteMs(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "bite_ms", 1600));
                    setTensionSpeed(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "tension_speed", 6));
                    setBiteTimeoutMs(SceneGameActivity.this,
                            JsonUtils.getIntOrDefault(script, "bite_timeout_ms", 3200));
                    setStruggleAt(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "struggle_at", 60));
                    setAlarmAt(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "alarm_at", 80));
                    speakLine(SceneGameActivity.this, "开局成功，目标是" + getGameTag(SceneGameActivity.this)
                            + "。单击抛竿。" + getItemStatus(SceneGameActivity.this));
                } else if (getGameKind(SceneGameActivity.this) == 7) {
                    setSlicedCount(SceneGameActivity.this, 0);
                    setTotalFruits(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "total_fruits", 300));
                    setFruitTimeoutMs(SceneGameActivity.this,
                            JsonUtils.getIntOrDefault(script, "round_timeout_ms", 480000));
                    // The cue list is rebuilt from scratch on every start, so cues from an earlier
                    // run never carry over.
                    getCues(SceneGameActivity.this).clear();
                    if (script.has("items") && script.get("items").isJsonArray()) {
                        for (JsonElement fe : script.getAsJsonArray("items")) {
                            // Non-object entries are skipped rather than failing the whole script.
                            if (!fe.isJsonObject()) continue;
                            JsonObject fo = fe.getAsJsonObject();
                            int appear = JsonUtils.getIntOrDefault(fo, "spawn_ms", 0);
                            // Worked example: spawn_ms 1000 with cut_until 1400 gives a duration
                            // of max(600, 400) = 600, while deadlineMs stays 1400. With no
                            // cut_until, deadlineMs is 4000 and the duration is 3000.
                            int cutUntil = JsonUtils.getIntOrDefault(fo, "cut_until", appear + 3000);
                            getCues(SceneGameActivity.this).add(new Cue(
                                    JsonUtils.getIntOrDefault(fo, "id", 0),
                                    JsonUtils.getIntOrDefault(fo, "bomb", 0),
                                    JsonUtils.getIntOrDefault(fo, "tone", 1),
                                    JsonUtils.getIntOrDefault(fo, "side", 1),
                                    appear,
                                    Math.max(600, cutUntil - appear),
                                    appear,
                                    cutUntil,
                                    JsonUtils.getIntOrDefault(fo, "mult", 100),
                                    JsonUtils.getStringField(fo, "name")));
                        }
                    }
                    // A script that produced no usable cues ends the start here with a spoken
                    // error, before the sub state is advanced.
                    if (getCues(SceneGameActivity.this).isEmpty()) {
                        speakLine(SceneGameActivity.this, "开局失败，剧本数据异常，请点再来一局。");
                        return;
                    }
                    setSubState(SceneGameActivity.this, 2);
                    String startText = "开局成功，本局共" + getTotalFruits(SceneGameActivity.this)
                            + "个水果，切完就结算。";
                    setWaitingInput(SceneGameActivity.this, true);
                    getHintView(SceneGameActivity.this).setText(startText);
                    // Whichever fires first, the end of the spoken intro or the 6000 ms fallback,
                    // moves on to the round. The fired flag stops the second from repeating it.
                    final boolean[] fired = { false };
                    Runnable goNext = () -> postFinishIntro(fired);
                    getOverlay(SceneGameActivity.this).speakNowWithCallback(startText, goNext::run);
                    getHandler(SceneGameActivity.this).postDelayed(goNext, 6000L);
                } else if (getGameKind(SceneGameActivity.this) == 8) {
                    // Missing car or track objects become empty ones, so the name reads and
                    // numeric defaults such as max_kmh 80 still apply.
                    JsonObject car = (script.has("car") && script.get("car").isJsonObject())
                            ? script.getAsJsonObject("car") : new JsonObject();
                    JsonObject track = (script.has("track") && script.get("track").isJsonObject())
                            ? script.getAsJsonObject("track") : new JsonObject();
                    setCarName(SceneGameActivity.this, JsonUtils.getStringField(car, "name"));
                    setCarMaxKmh(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "max_kmh", 80));
                    setCarAccel(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "accel", 20));
                    setCarBrake(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "brake", 26));
                    setTrackName(SceneGameActivity.this, JsonUtils.getStringField(track, "name"));
                    setTrackLength(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "length_m", 2000));
                    setParMs(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "par_ms", 150000));
                    setRaceTimeoutMs(SceneGameActivity.this,
                            JsonUtils.getIntOrDefault(script, "round_timeout_ms", 360000));
                    getCorners(SceneGameActivity.this).clear();
                    if (script.has("sections") && script.get("sections").isJsonArray()) {
                        // prf is the running track offset. Worked example: sections of len 300
                        // (turn 0) and 500 (turn 1, no turn_at) get startOffset 0 and 300, with
                        // turn points 0 and 800.
                        int prf = 0;
                        for (JsonElement se : script.getAsJsonArray("sections")) {
                            if (!se.isJsonObject()) continue;
                            JsonObject so = se.getAsJsonObject();
                            int len = JsonUtils.getIntOrDefault(so, "len", 300);
                            int turn = JsonUtils.getIntOrDefault(so, "turn", 0);
                            int over = JsonUtils.getIntOrDefault(so, "turn_at",
                                    turn == 0 ? 0 : prf + len);
                            getCorners(SceneGameActivity.this).add(new CornerSegment(
                                    len, JsonUtils.getIntOrDefault(so, "limit", 60),
                                    turn, JsonUtils.getStringField(so, "name"), over, prf));
                            prf += len;
                        }
                    }
                    // A track with no parsed sections aborts the start, so the race loop never
                    // runs on an empty list.
                    if (getCorners(SceneGameActivity.this).isEmpty()) {
                        speakLine(SceneGameActivity.this, "开局失败，赛道数据异常，请点再来一局。");
                        return;
                    }
                    setSubState(SceneGameActivity.this, 2);
                    setBusy(SceneGameActivity.this, true);
                    getHintView(SceneGameActivity.this).setText("比赛开始 · 上滑油门 下滑刹车 左右换道");
                    // The race loop starts 300 ms after the hint text is set, on the handler.
                    getHandler(SceneGameActivity.this).postDelayed(() -> startRace(), 300L);
                } else {
                    setAppearMs(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "appear_ms", 1200));
                    setFireTimeoutMs(SceneGameActivity.this,
                            JsonUtils.getIntOrDefault(script, "fire_timeout_ms", 15000));
                    setTargetDist(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "target_dist", 100));
                    setDistStep(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "dist_step", 10));
                    setDistMax(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "dist_max", 200));
                    // Unlike the other script values, this one is written straight into the field.
                    bestTime = JsonUtils.getIntOrDefault(script, "dist_start", 0);
                    setPreyMin(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "prey_min", 50));
                    setPreyMax(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "prey_max", 150));
                    speakLine(SceneGameActivity.this, "开局成功，目标是" + getGameTag(SceneGameActivity.this)
                            + "。单击等猎物出现。" + getItemStatus(SceneGameActivity.this));
                }
                // Reached only by branches that did not return early, so the start cue plays only
                // after a configured start.
                playSpeechCue(SceneGameActivity.this, SoundRes.startCue);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On a network failure the guard is released and no run id is stored, so
                // sendAction stays disabled.
                if (isFinishing() || isDestroyed()) return;
                setPaused(SceneGameActivity.this, false);
                speakLine(SceneGameActivity.this, "网络异常，开局失败，请重试。");
            }
        });
    }

    /**
     * Static accessors like this let the anonymous callbacks and other code in the package read or
     * write activity state through an explicit activity argument.
     */
    static int getBonusPoints(SceneGameActivity activity) {
        return activity.bonusPoints;
    }

    static boolean isActive(SceneGameActivity activity) {
        return activity.active;
    }

    static void setAnimDelay(SceneGameActivity activity, int value) {
        activity.animDelay = value;
    }

    static void doPromptPurchase(SceneGameActivity activity, int index, String message) {
        activity.promptPurchase(index, message);
    }

    /**
     * Posts one player action for the current run. targetRadius is optional and is sent as
     * "distance" only when it is non-null.
     */
    private void sendAction(String actionType, long duration, int strength, Integer targetRadius) {
        // Nothing is sent before a run exists or while another request is outstanding.
        if (runId.isEmpty() || paused) return;
        paused = true;
        if (!"fire".equals(actionType)) {
            phase2 = 4;
        }

        JsonObject body = new JsonObject();
        body.addProperty("run_id", runId);
        body.addProperty("action", actionType);
        body.addProperty("elapsed_ms", Long.valueOf(duration));
        body.addProperty("tension", Integer.valueOf(strength));
        if (targetRadius != null) {
            body.addProperty("distance", targetRadius);
        }

        apiService.sceneAction(sceneId, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                setPaused(SceneGameActivity.this, false);
                JsonObject resp = response.body();
                // On success the server message is shown as-is. On failure it is prefixed with a
                // spoken failure phrase.
                String msg = JsonUtils.isSuccess(resp)
                        ? JsonUtils.parseErrorMessage(resp) : "判定失败，" + JsonUtils.parseErrorMessage(resp);
                JsonObject data = JsonUtils.getDataObject(resp);
                boolean success = JsonUtils.isSuccess(resp);

                // Running out of paid resources stops the round, closes input, ends the round
                // state at 4 and clears runId, so further actions are ignored until a new start.
                if (!success && data != null && data.has("need_buy")) {
                    stopRound(SceneGameActivity.this);
                    setInputOpen(SceneGameActivity.this, false);
                    setSubState(SceneGameActivity.this, 4);
                    setRunId(SceneGameActivity.this, "");
                    getSubtitleView(SceneGameActivity.this).setText(JsonUtils.parseErrorMessage(resp));
                    doPromptPurchase(SceneGameActivity.this, getFocusIndex(SceneGameActivity.this),
                            JsonUtils.parseErrorMessage(resp) + " ");
                    return;
                }
                // The HUD updates only when the response carries "ammo". An unparsable value keeps
                // the current count.
                if (data != null && data.has("ammo")) {
                    setHud(SceneGameActivity.this, getFocusIndex(SceneGameActivity.this),
                            JsonUtils.getIntOrDefault(data, "ammo", getAmmo(SceneGameActivity.this)));
                }
                String result = data != null ? JsonUtils.getStringField(data, "result") : "";
                // An empty result means the round continues. A "hit" shot maps to "win" and any
                // other shot to "lose", and an optional next_target_dist updates the target.
                if (result.isEmpty() && data != null) {
                    String shot = JsonUtils.getStringField(data, "shot");
                    showMessage(SceneGameActivity.this, "hit".equals(shot) ? "win" : "lose", msg);
                    if (data.has("next_target_dist")) {
                        setTargetDist(SceneGameActivity.this, JsonUtils.getIntOrDefault(data, "next_target_dist",
                                getTargetDist(SceneGameActivity.this)));
                    }
                    refreshScene(SceneGameActivity.this);
                    speakLine(SceneGameActivity.this, msg);
                    getSubtitleView(SceneGameActivity.this).setText(msg);
                    // For game kind 2 the sub state returns to 2 for the next action, unless the
                    // round state has already reached 4.
                    if (getGameKind(SceneGameActivity.this) == 2 && getRoundState(SceneGameActivity.this) != 4) {
                        setSubState(SceneGameActivity.this, 2);
                    }
                } else {
                    // A non-empty result ends the round: sub state 4 and a HUD refresh. When data
                    // is null, result is empty and this branch still runs with an empty result.
                    showMessage(SceneGameActivity.this, result, msg);
                    speakLine(SceneGameActivity.this, msg);
                    getSubtitleView(SceneGameActivity.this).setText(msg);
                    setSubState(SceneGameActivity.this, 4);
                    updateHud(SceneGameActivity.this);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A lost action request also ends the round at sub state 4, because the server
                // never judged it.
                if (isFinishing() || isDestroyed()) return;
                setPaused(SceneGameActivity.this, false);
                speakLine(SceneGameActivity.this, "网络异常，这一局没能判定，请点再来一局。");
                setSubState(SceneGameActivity.this, 4);
                updateHud(SceneGameActivity.this);
            }
        });
    }

    /**
     * Builds the pool only once, while soundPool is null. Any error during build or load is
     * swallowed, so sound is optional.
     */
    private void loadSounds() {
        if (soundPool == null) {
            try {
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(16)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .build();

                // The scene tone sounds come first, followed by the fixed cut, bomb and pick
                // sounds. Each is loaded at priority 1.
                ArrayList<Integer> resources = new ArrayList<>();
                for (int r : sceneResIds) resources.add(r);
                resources.add(CUT_SOUND_ID);
                resources.add(bombSoundId);
                resources.add(fallbackLimit);
                resources.add(SoundRes.pickBestTone);
                resources.add(SoundRes.pickMaxDepth);
                resources.add(SoundRes.pickTargetIndex);
                resources.add(pickItemStatus);
                resources.add(SoundRes.cancelSelected);

                for (int name : resources) {
                    // Each pool id is stored under its resource id, so playback can look a sound
                    // up by the resource constant.
                    soundIds.put(name, soundPool.load(this, name, 1));
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Only cues still in state 0 or 1 have their sound stopped. Later states are left alone.
     */
    private void updateFruit(Cue cue) {
        if (cue.state == 0 || cue.state == 1) {
            stopFruitSound(cue);
        }
    }

    // pan < 0 favours the left channel, pan > 0 the right one.
    private void playSound(int soundKey, float volume, float pan) {
        try {
            ensureEffectPool();
            // An unloaded key returns 0 from SparseIntArray, and then the method plays nothing.
            int id = soundMap.get(soundKey);
            if (id == 0 || effectPool == null) return;
            float vol = getSoundVolume() * volume;
            // Worked example: pan 0.5 gives left = vol × 0.6 and right = vol. Pan −1 gives left =
            // vol and right = vol × 0.2. The quieter side never drops below 20 %.
            float left = vol * (1.0f - Math.max(0.0f, pan) * 0.8f);
            float right = vol * (1.0f - Math.max(0.0f, -pan) * 0.8f);
            // Plays at priority 0, with no loop and normal rate.
            effectPool.play(id, left, right, 0, 0, 1.0f);
        } catch (Throwable ignored) {}
    }

    static int getCueCount(SceneGameActivity activity) {
        return activity.cueCount;
    }

    static void setBestTime(SceneGameActivity activity, int value) {
        activity.bestTime = value;
    }

    static void setGameTag(SceneGameActivity activity, String value) {
        activity.gameTag = value;
    }

    static void doResetRound(SceneGameActivity activity) {
        activity.resetRound();
    }

    // Bombs use their own sound; other fruits pick a tone sound clamped to the available range.
    private int pickToneSound(int tone, int combo) {
        if (tone == 1) return bombSoundId;
        // The combo picks an index in sceneResIds, clamped to its bounds. With 5 entries, combo 0
        // or 1 gives index 0, combo 3 gives index 2, and combo 9 gives index 4.
        return sceneResIds[Math.max(0, Math.min(sceneResIds.length - 1, combo - 1))];
    }
}
