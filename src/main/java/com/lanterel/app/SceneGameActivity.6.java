/*
 * Runs an audio-driven scene game screen with several sub-games picked from spoken menus, such as
 * fishing, hunting, mining, fruit cutting and racing. The int fields scene and gameState decide
 * what each input may do: cut and brake calls do nothing unless scene matches their game and
 * gameState is 2, and finishing a race moves gameState to 4 so a repeat finish is ignored. Fruit
 * cuts go to the server as actions stamped with milliseconds since fruitStartTime. The race keeps
 * speed, lane and distance, and a looping engine sound follows them. Static package-level
 * accessors let the anonymous Retrofit callbacks and other classes read or change private state.
 */
package com.lanterel.app;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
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

    /** Engine loop sounds, one per speed level (1..16). */
    private static final int[] SOUND_IDS = {
            Sounds.ENGINE_1, Sounds.ENGINE_2, Sounds.ENGINE_3, Sounds.ENGINE_4,
            Sounds.ENGINE_5, Sounds.ENGINE_6, Sounds.ENGINE_7, Sounds.ENGINE_8,
            Sounds.ENGINE_9, Sounds.ENGINE_10, Sounds.ENGINE_11, Sounds.ENGINE_12,
            Sounds.ENGINE_13, Sounds.ENGINE_14, Sounds.ENGINE_15, Sounds.ENGINE_16
    };
    private static final int CUT_SOUND_ID;
    private static final int SECONDARY_SOUND_ID;
    private static final String[] GUIDE_ITEMS;

    /**
     * Null until a pool exists; every method that uses it checks it first, and a null pool leaves
     * the engine sound unchanged.
     */
    private SoundPool effectPool;
    private ApiService apiService;
    private String token;
    private TtsManager ttsManager;
    private TextView titleText;
    private TextView subtitleText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Active screen: 0 is the top menu, 4 the car select and race guide screens, 7 fruit cutting
     * and 8 racing, as the guards in this class test.
     */
    private int scene = 0;
    private int menuIndex = 0;
    private int menuLevel = 0;
    private final List<String> menuItems = new ArrayList<>();
    /**
     * 2 means a run is in progress for both fruit and race; finishRace moves it to 4 and the menu
     * screens reset it to 0.
     */
    private int gameState = 0;
    /**
     * Empty means no server run is open; cuts are neither reported nor sent from the queue while
     * it is empty.
     */
    private String runId = "";
    private String gameTag = "";
    /**
     * While true, sendNextCut leaves the queued cuts where they are.
     */
    private boolean reporting = false;
    private int countLimit = 6;
    private int cueDistance = 60;
    private int maxHeat = 80;
    private int maxProgress = 100;
    private int raceLength = 0;
    private long startTime = 0L;
    private int bestTime = 0;
    private int bestScore = 0;
    private boolean paused = false;
    private int focusIndex = 0;
    private boolean started = false;
    private String subMode = "sub";
    /**
     * Cues of the current fruit run; endFruit dismisses every one of them.
     */
    private final List<Cue> targets = new ArrayList<>();
    private long fruitStartTime = 0L;
    private boolean fruitOver = false;
    private long fruitOverTime = 0L;
    private String infoText = "";
    private int maxSpeed = 80;
    private int carAccel = 0;
    private int carBrake = 0;
    private long raceTick = 0L;
    private long raceStartTime = 0L;
    private double distance = 0.0;
    private int speed = 0;
    private int offTrackCount = 0;
    /**
     * 3 is the centre lane: the engine pan is (lane - 3) / 2, so lane 1 pans fully left and lane 5
     * fully right.
     */
    private int lanePosition = 3;
    private double tiltZ = 0.0;
    private long lastBrakeTime = 0L;
    /**
     * True while a race sound must finish first; brake is ignored and onRaceSoundDone resumes the
     * race only if the flag is still set.
     */
    private boolean raceSoundPending = false;
    private boolean fruitSoundPending = false;
    private double bestDistance = 0.0;
    /**
     * engineLevel is the level whose loop is playing; updateEngineSound compares it with
     * targetEngineLevel to decide between a volume change and a cross-fade.
     */
    private int engineLevelTarget = 0;
    private int engineLevel = 0;
    /**
     * Stream ids from SoundPool.play; 0 means no stream, and the fading one is kept so
     * stopEngineSound can still stop it mid-fade.
     */
    private int engineStream = 0;
    private int fadingStream = 0;
    private boolean raceStopped = false;
    private boolean autoPlaying = false;
    /**
     * Filled once per activity by showCarSelect, from the server or defaultCars; each entry is
     * {name, max_kmh, accel, brake, id}.
     */
    private ArrayList<Object[]> carList = null;
    /**
     * Maps a sound resource id to its loaded SoundPool id; a missing entry reads as 0, which means
     * not loaded.
     */
    private final SparseIntArray soundMap = new SparseIntArray();
    /**
     * Makes the longer spoken intro of the top menu play only on the first visit.
     */
    private boolean introSpoken = false;
    /** Cuts waiting to be sent: {elapsed, column, cue id}. */
    private final List<long[]> pendingCuts;

    /**
     * One target in the fruit game; its actual column comes from resolveColumn(kind, column), and
     * its id is what a cut that hits it reports.
     */
    private static class Cue {
        int flash = 0;
        int lock = 0;
        final int id;
        final int kind;
        final int column;
        final int side;
        final int endAt;
        final int duration;
        final int value;
        final int check;
        final int from;
        final String icon;

        Cue(int id, int kind, int column, int side, int endAt, int duration,
            int value, int check, int from, String icon) {
            this.id = id; this.kind = kind; this.column = column; this.side = side;
            this.endAt = endAt; this.duration = duration; this.value = value;
            this.check = check; this.from = from; this.icon = icon;
        }
    }

    /**
     * Clears any running scene, shows the six-entry top menu whose action keys lead to each game
     * or exit, then speaks the focused entry.
     */
    private void showSceneMenu() {
        resetScene();
        scene = 0;
        gameState = 0;
        started = false;
        runId = "";
        titleText.setText("\u573a\u666f\u6e38\u620f");
        subtitleText.setText("");
        switchPanel("sg_menu");
        showMenu("\u573a\u666f\u6e38\u620f",
                new String[]{"\u5f00\u5fc3\u9493\u9c7c", "\u5f00\u5fc3\u72e9\u730e", "\u5bfb\u5b9d\u6316\u77ff",
                        "\u5f00\u5fc3\u5207\u6c34\u679c", "\u6781\u901f\u8d5b\u8f66", "\u9000\u51fa"},
                new String[]{"fish_menu", "hunt_menu", "mining", "fruit_menu", "race_menu", "exit"}, 0);
        playSound(Sounds.MENU);
        // On the first visit the focused entry is prefixed by a greeting, or by a different
        // message when touch exploration is on; later visits speak only the entry.
        if (!introSpoken) {
            introSpoken = true;
            speak(new StringBuilder()
                    .append(isTouchExplorationOn()
                            ? "\u8bf7\u5173\u95ed\u5c4f\u5e55\u6717\u8bfb\u8f6f\u4ef6\uff0c\u672c\u9875\u9700\u8981\u76f4\u63a5\u89e6\u6478\u64cd\u4f5c\u3002"
                            : "\u6b22\u8fce\u8fdb\u5165\u573a\u666f\u6e38\u620f\u3002").append(menuItems.get(menuIndex)).toString());
            return;
        }
        speak(menuItems.get(menuIndex));
    }

    /**
     * Like the other static accessors below, this only forwards to a private member, so the
     * Retrofit callbacks and other classes can reach it.
     */
    static int getMenuIndex(SceneGameActivity activity) {
        return activity.menuIndex;
    }

    static void setTiltZ(SceneGameActivity activity, double tiltZ) {
        activity.tiltZ = tiltZ;
    }

    static int getSpeedLevel(SceneGameActivity activity) {
        return activity.speedLevel();
    }

    /**
     * The start sound plays only during an active fruit run; otherwise the pending flag is cleared
     * so onFruitStartSoundDone cannot resume anything later.
     */
    private void playFruitStartSound() {
        if (scene == 7 && gameState == 2) {
            SceneGameActivity activity = this;
            playSoundThen(Sounds.FRUIT_START, () -> activity.onFruitStartSoundDone());
            return;
        }
        fruitSoundPending = false;
    }

    private void playAlertSound() {
        playSound(Sounds.ALERT);
    }

    /**
     * Stops both the playing and the fading loop, ignoring pool errors. Zeroing the stream ids and
     * levels means the next updateEngineSound with a level above 0 falls through to
     * switchEngineSound and starts a fresh loop.
     */
    private void stopEngineSound() {
        int stream = this.engineStream;
        if (stream != 0) {
            SoundPool pool = effectPool;
            if (pool != null) {
                try {
                    pool.stop(stream);
                } catch (Throwable ignored) {}
            }
        }
        int fading = this.fadingStream;
        if (fading != 0) {
            SoundPool pool = effectPool;
            if (pool != null) {
                try {
                    pool.stop(fading);
                } catch (Throwable ignored) {}
            }
        }
        this.engineStream = 0;
        this.fadingStream = 0;
        engineLevelTarget = 0;
        engineLevel = 0;
    }

    /**
     * Sets subMode to "gift" and lists nine amounts plus a back entry, whose action keys run from
     * mine_gift66 to mine_gift1888y and mine_back.
     */
    private void showGiftMenu() {
        subMode = "gift";
        showMenu("\u57cb\u85cf\u5b9d\u8d1d",
                new String[]{"\u57cb66\u4e07\u94f6\u4e24", "\u57cb188\u4e07\u94f6\u4e24", "\u57cb666\u4e07\u94f6\u4e24",
                        "\u57cb1888\u4e07\u94f6\u4e24", "\u57cb5888\u4e07\u94f6\u4e24", "\u57cb8888\u4e07\u94f6\u4e24",
                        "\u57cb1.88\u4ebf\u94f6\u4e24", "\u57cb8.88\u4ebf\u94f6\u4e24", "\u57cb18.88\u4ebf\u94f6\u4e24",
                        "\u8fd4\u56de"},
                new String[]{"mine_gift66", "mine_gift188", "mine_gift666", "mine_gift1888", "mine_gift5888",
                        "mine_gift8888", "mine_gift188y", "mine_gift888y", "mine_gift1888y", "mine_back"}, 0);
        speak("\u57cb\u85cf\u5b9d\u8d1d\u3002\u53ea\u6709\u4f60\u81ea\u5df1\u6316\u7a7a\u7684\u77ff\u4e95\u624d\u80fd\u57cb\u3002\u9009\u4e00\u4efd\u94f6\u4e24\u57cb\u8fdb\u5f53\u524d\u8fd9\u4e2a\u7a7a\u77ff\u4e95\uff0c\u77ff\u4e95\u4f1a\u6062\u590d\u53ef\u6316\u72b6\u6001\uff0c\u6316\u5230\u7684\u4eba\u4f1a\u542c\u5230\u4f60\u9884\u7559\u7684\u94f6\u4e24\u3002\u8981\u57cb\u591a\u5c11\uff1f");
    }

    static int getRaceLength(SceneGameActivity activity) {
        return activity.raceLength;
    }

    static int getCueDistance(SceneGameActivity activity) {
        return activity.cueDistance;
    }

    static void setCarAccel(SceneGameActivity activity, int carAccel) {
        activity.carAccel = carAccel;
    }

    static void callRefreshStatus(SceneGameActivity activity) {
        activity.refreshStatus();
    }

    /** A cut that hit no cue. */
    private void cutEmpty(int column) {
        // Ignored unless a fruit run is active, has a run id and has not ended.
        if (scene == 7 && gameState == 2 && !runId.isEmpty() && !fruitOver) {
            playColumnSound(CUT_SOUND_ID, column, 0.9F);
            // Cue id 0 tells the server the cut hit nothing; the time is milliseconds since
            // fruitStartTime.
            postAction("cut", SystemClock.elapsedRealtime() - fruitStartTime, column, 0);
        }
    }

    private void playNoticeSound() {
        playSound(Sounds.NOTICE);
    }

    /** Starts the engine loop for the given level and cross-fades from the previous one. */
    private void switchEngineSound(int level) {
        if (effectPool != null) {
            int oldStream = this.engineStream;
            // The old stream is kept as fadingStream rather than stopped, so it can fade out while
            // the new loop fades in.
            fadingStream = oldStream;
            this.engineStream = 0;
            this.engineLevel = level;
            engineLevelTarget = level;
            // Volume grows with speed from 0.4 to 0.75 of effectVolume; for example speed 40 with
            // maxSpeed 80 gives 40 * 0.35 / 80 + 0.4 = 0.575. Math.max keeps a maxSpeed of 0 from
            // dividing by zero.
            float volume = (this.speed * 0.35F / Math.max(1, maxSpeed) + 0.4F) * effectVolume();
            // Pan runs from -1 to 1; lane 5 gives pan 1, so the left channel drops to half volume
            // and the right stays full, and lane 1 does the reverse.
            float pan = (this.lanePosition - 3) / 2.0F;
            float left = (1.0F - Math.max(0.0F, pan) * 0.5F) * volume;
            float right = volume * (1.0F - Math.max(0.0F, -pan) * 0.5F);
            // A level of 0 or less ends the engine sound: the old stream is stopped and no new one
            // starts, leaving engineStream at 0.
            if (level <= 0) {
                if (oldStream != 0) {
                    try {
                        effectPool.stop(oldStream);
                    } catch (Throwable ignored) {}
                }
            } else {
                int resId = SOUND_IDS[level - 1];
                try {
                    ensureSoundPool();
                    // If the resource was never loaded the id is 0, nothing plays and engineStream
                    // stays 0, so the next update tries the switch again.
                    int soundId = soundMap.get(resId);
                    if (soundId != 0) {
                        // Priority 2, loop -1 so it repeats until stopped, normal rate, starting
                        // at a quarter of the computed channel volumes.
                        int stream = effectPool.play(soundId, left * 0.25F, right * 0.25F, 2, -1, 1.0F);
                        this.engineStream = stream;
                        // Four fade steps, 15 ms apart
                        for (int step = 1; step <= 4; step++) {
                            float fadeIn = step / 4.0F;
                            float fadeOut = 1.0F - fadeIn;
                            // The loop values are copied into locals the lambda can capture.
                            int currentStep = step;
                            SceneGameActivity activity = this;
                            Runnable fade = () -> activity.fadeStep(stream, left, fadeIn, right, oldStream, currentStep, fadeOut);
                            if (step == 1) {
                                fade.run();
                            } else {
                                runLater(fade, (step - 1) * 15L);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure while starting leaves no current stream recorded.
                    this.engineStream = 0;
                }
            }
        }
    }

    /**
     * Plays the mining sound, then lists eight mining actions, from mine_probe to mine_exit,
     * focused on the first.
     */
    private void showMiningMenu() {
        playSound(Sounds.MINING);
        showMenu("\u5bfb\u5b9d\u6316\u77ff",
                new String[]{"\u63a2\u6d4b\u5b9d\u8d1d", "\u8c01\u5728\u6316\u8fd9\u4e2a\u77ff\u4e95",
                        "\u670d\u7528\u7597\u4f24\u4e39\u836f",
                        "\u5728\u6b64\u5904\u57cb\u4f0f\u5730\u96f7\uff08100\u4e07\uff09", "\u57cb\u85cf\u5b9d\u8d1d",
                        "\u672c\u65f6\u6bb5\u77ff\u4e95\u60c5\u51b5", "\u8fd4\u56de", "\u9000\u51fa\u6e38\u620f"},
                new String[]{"mine_probe", "mine_diggers", "mine_pill", "mine_bury", "mine_gift", "mine_stats",
                        "mine_menuback", "mine_exit"}, 0);
    }

    static boolean isPaused(SceneGameActivity activity) {
        return activity.paused;
    }

    static String getGameTag(SceneGameActivity activity) {
        return activity.gameTag;
    }

    static void setAutoPlaying(SceneGameActivity activity, boolean autoPlaying) {
        activity.autoPlaying = autoPlaying;
    }

    static void callRefreshScene(SceneGameActivity activity) {
        activity.refreshScene();
    }

    /** Cuts the cue at the column, or else the first free column from there on. */
    private void cutAt(int column) {
        if (scene == 7 && gameState == 2 && !runId.isEmpty() && !fruitOver) {
            long elapsed = SystemClock.elapsedRealtime() - fruitStartTime;
            // A cue found in the cut column at this moment is hit, and its id is reported.
            Cue cue = findCue(column, elapsed);
            if (cue != null) {
                playColumnSound(CUT_SOUND_ID, column, 0.9F);
                postAction("cut", elapsed, column, cue.id);
                return;
            }
            // With no cue hit, the first unoccupied column is searched from the cut column onward,
            // wrapping at 3; for column 2 the order is 2, 0, 1. If all three are occupied the
            // original column is kept.
            for (int offset = 0; offset < 3; offset++) {
                int candidate = (column + offset) % 3;
                if (!isColumnOccupied(candidate, elapsed)) {
                    column = candidate;
                    break;
                }
            }
            cutEmpty(column);
        }
    }

    private void playChimeSound() {
        playSound(Sounds.CHIME);
    }

    /**
     * When the target level equals the playing level and a stream is live, only volume and pan
     * follow speed and lane, using the same formula as switchEngineSound; any other case goes
     * through the cross-fade.
     */
    private void updateEngineSound() {
        int level = targetEngineLevel();
        if (level == engineLevel && level > 0 && engineStream != 0 && effectPool != null) {
            float volume = (this.speed * 0.35F / Math.max(1, maxSpeed) + 0.4F) * effectVolume();
            float pan = (this.lanePosition - 3) / 2.0F;
            float left = (1.0F - Math.max(0.0F, pan) * 0.5F) * volume;
            float right = volume * (1.0F - Math.max(0.0F, -pan) * 0.5F);
            try {
                effectPool.setVolume(engineStream, left, right);
            } catch (Throwable ignored) {}
            return;
        }
        switchEngineSound(level);
    }

    /**
     * Sets subMode back to "sub", shows the six-entry mining hub, then loads mining info after the
     * menu is up.
     */
    private void showMiningSubMenu() {
        subMode = "sub";
        showMenu("\u5bfb\u5b9d\u6316\u77ff",
                new String[]{"\u8fdb\u5165\u5bfb\u5b9d\u6316\u77ff", "\u8d2d\u4e70\u7597\u4f24\u4e39\u836f",
                        "\u4eca\u65e5\u6392\u884c", "\u8e29\u96f7\u6392\u884c", "\u6211\u7684\u8bb0\u5f55", "\u8fd4\u56de"},
                new String[]{"mine_play", "mine_pillshop", "mine_rank", "mine_mrank", "mine_records", "mine_back"}, 0);
        loadMiningInfo();
    }

    static int getBestTime(SceneGameActivity activity) {
        return activity.bestTime;
    }

    static int getMaxProgress(SceneGameActivity activity) {
        return activity.maxProgress;
    }

    static void setCarBrake(SceneGameActivity activity, int carBrake) {
        activity.carBrake = carBrake;
    }

    static void callShowResult(SceneGameActivity activity) {
        activity.showResult();
    }

    /**
     * Sends the oldest queued cut first; each entry is {elapsed, column, cue id} stored as longs
     * and cast back to int for the request.
     */
    private void sendNextCut() {
        if (!pendingCuts.isEmpty() && !runId.isEmpty() && !reporting) {
            long[] cut = pendingCuts.remove(0);
            sendAction("cut", cut[0], (int) cut[1], (int) cut[2]);
        }
    }

    private void playBellSound() {
        playSound(Sounds.BELL);
    }

    /**
     * Acts only on a running race, so a second call after gameState has become 4 does nothing.
     */
    private void finishRace() {
        if (gameState != 2) {
            return;
        }
        // Elapsed time is at least 1 ms, even if the clock reads the same as the start.
        long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - raceStartTime);
        // The state changes before timers, engine sound and sensors stop, and only then is the
        // finish reported with the elapsed time.
        gameState = 4;
        stopRaceTimers();
        stopEngineSound();
        stopSensors();
        reportRace("finish", elapsed);
    }

    /**
     * Resets to the car select screen. The car list is fetched from the server only while carList
     * is null; after that the cached list is shown at once.
     */
    private void showCarSelect() {
        resetScene();
        scene = 4;
        gameState = 0;
        started = false;
        runId = "";
        menuLevel = 3;
        titleText.setText("\u9009\u62e9\u8d5b\u8f66");
        switchPanel("sg_menu");
        if (carList == null) {
            speak("\u6b63\u5728\u4ece\u670d\u52a1\u5668\u8bfb\u53d6\u8f66\u5e93\u6e05\u5355");
            apiService.sceneInfo(token).enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Callbacks do nothing once the activity is finishing or destroyed; a failed
                    // request falls back to defaultCars.
                    if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                        SceneGameActivity activity = SceneGameActivity.this;
                        SceneGameActivity.setCarList(activity, SceneGameActivity.defaultCars(activity));
                        SceneGameActivity.callShowCarMenu(SceneGameActivity.this);
                    }
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                        ArrayList<Object[]> list = new ArrayList<>();
                        try {
                            JsonObject data = JsonUtils.getDataObject(response.body());
                            JsonArray cars = null;
                            JsonObject race;
                            if (data == null) {
                                race = null;
                            } else {
                                race = data.getAsJsonObject("race");
                            }
                            if (race != null) {
                                cars = race.getAsJsonArray("cars");
                            }
                            if (cars != null) {
                                for (int i = 0; i < cars.size(); i++) {
                                    // Entry layout {name, max_kmh, accel, brake, id}, the order
                                    // the rest of the class reads by index.
                                    Object[] car = new Object[5];
                                    JsonObject item = cars.get(i).getAsJsonObject();
                                    car[0] = item.get("name").getAsString();
                                    car[1] = item.get("max_kmh").getAsInt();
                                    car[2] = item.get("accel").getAsInt();
                                    car[3] = item.get("brake").getAsInt();
                                    car[4] = item.get("id").getAsInt();
                                    list.add(car);
                                }
                            }
                        } catch (Throwable ignored) {}
                        SceneGameActivity.setCarList(SceneGameActivity.this,
                                list.isEmpty() ? SceneGameActivity.defaultCars(SceneGameActivity.this) : list);
                        SceneGameActivity.callShowCarMenu(SceneGameActivity.this);
                    }
                }
            });
            return;
        }
        showCarMenu();
    }

    static int getBestScore(SceneGameActivity activity) {
        return activity.bestScore;
    }

    static int getFocusIndex(SceneGameActivity activity) {
        return activity.focusIndex;
    }

    static void setDistance(SceneGameActivity activity, double distance) {
        activity.distance = distance;
    }

    static void callShowRanking(SceneGameActivity activity) {
        activity.showRanking();
    }

    /**
     * Resumes only if the flag is still set, the fruit run is still active and it has not ended.
     */
    private void onFruitStartSoundDone() {
        if (fruitSoundPending) {
            fruitSoundPending = false;
            if (scene == 7 && gameState == 2 && !fruitOver) {
                resumeFruit();
            }
        }
    }

    private void playTickEffect() {
        playEffect(Sounds.TICK);
    }

    /** Speed in steps of 20, rounded up. */
    private int speedLevel() {
        int speed = this.speed;
        if (speed <= 0) {
            return 0;
        }
        // Adding 19 before dividing by 20 rounds up: speed 1 and 20 both give 1, 21 gives 2, and
        // 320 gives 16.
        speed += 19;
        return speed / 20;
    }

    /**
     * Every GUIDE_ITEMS entry becomes a menu item with the shared action "guideitem", followed by
     * a back item whose action is "raceguideback".
     */
    private void showRaceGuide() {
        resetScene();
        scene = 4;
        gameState = 0;
        started = false;
        runId = "";
        menuLevel = 3;
        titleText.setText("\u73a9\u6cd5\u8bf4\u660e");
        switchPanel("sg_menu");
        List<String> labels = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        String[] guideItems = SceneGameActivity.GUIDE_ITEMS;
        for (String item : guideItems) {
            labels.add(item);
            actions.add("guideitem");
        }
        labels.add("\u8fd4\u56de");
        actions.add("raceguideback");
        showMenu("\u73a9\u6cd5\u8bf4\u660e", labels.toArray(new String[0]), actions.toArray(new String[0]), 0);
        playSound(Sounds.MENU);
        speak(menuItems.get(menuIndex));
    }

    static long getStartTime(SceneGameActivity activity) {
        return activity.startTime;
    }

    static int getCountLimit(SceneGameActivity activity) {
        return activity.countLimit;
    }

    static void setRaceTick(SceneGameActivity activity, long raceTick) {
        activity.raceTick = raceTick;
    }

    static void callShowCarMenu(SceneGameActivity activity) {
        activity.showCarMenu();
    }

    private int cueColumn(Cue cue) {
        return resolveColumn(cue.kind, cue.column);
    }

    private void playPopEffect() {
        playEffect(Sounds.POP);
    }

    /**
     * Resumes only if the flag is still set and the race is still running and not stopped.
     */
    private void onRaceSoundDone() {
        if (raceSoundPending) {
            raceSoundPending = false;
            if (scene == 8 && gameState == 2 && !raceStopped) {
                resumeRace();
            }
        }
    }

    /**
     * Pauses the race first, so the time and distance read here hold while the menu is open.
     */
    private void showRaceProgress() {
        pauseRace();
        // For 125000 ms elapsed this gives 2 minutes and 125 % 60 = 5 seconds; the minutes part is
        // left out of the text when it is 0.
        int minutes = (int) ((SystemClock.elapsedRealtime() - raceStartTime) / 60000L);
        int seconds = (int) ((SystemClock.elapsedRealtime() - raceStartTime) / 1000L) % 60;
        String position = "\u65f6\u901f" + speed + "\uff0c" + describeLane() + "\uff0c\u5df2\u8dd1"
                + JsonUtils.formatNumber((long) distance) + "\u7c73";
        showMenu("\u8d5b\u8f66\u8fdb\u5ea6",
                new String[]{position,
                        new StringBuilder().append("\u7528\u65f6").append(minutes > 0 ? minutes + "\u5206" : "").append(seconds)
                                .append("\u79d2\uff0c\u51b2\u51fa\u8d5b\u9053").append(offTrackCount).append("\u6b21").toString(),
                        "\u8fd4\u56de", "\u9000\u51fa\u6e38\u620f"},
                new String[]{"racestat_pos", "racestat_time", "race_back", "race_exit"}, 0);
        playSound(Sounds.MENU);
        // Only the position line is spoken; the time line is read when the user moves to it.
        speak(position);
    }

    static int getMaxHeat(SceneGameActivity activity) {
        return activity.maxHeat;
    }

    static TtsManager getTtsManager(SceneGameActivity activity) {
        return activity.ttsManager;
    }

    static void setInfoText(SceneGameActivity activity, String infoText) {
        activity.infoText = infoText;
    }

    static void callShowRecords(SceneGameActivity activity) {
        activity.showRecords();
    }

    /**
     * Runs once per run: fruitOver is set first, so later cuts, cutEmpty and resumes are all
     * ignored.
     */
    private void endFruit() {
        if (!fruitOver && scene == 7 && gameState == 2) {
            fruitOver = true;
            fruitOverTime = SystemClock.elapsedRealtime();
            stopFruitSounds();
            // Removing the ticker stops any further scheduled fruit updates before the remaining
            // cues are dismissed.
            handler.removeCallbacks(fruitTicker);
            for (Cue cue : targets) {
                dismissCue(cue);
            }
        }
    }

    private void playThudEffect() {
        playEffect(Sounds.THUD);
    }

    private void brake() {
        if (scene == 8 && gameState == 2 && !raceStopped && !raceSoundPending) {
            // Each brake takes 100 off the speed, with 0 as the floor; speed 150 becomes 50, which
            // lowers speedLevel from 8 to 3.
            speed = Math.max(0, speed - 100);
            lastBrakeTime = SystemClock.elapsedRealtime();
            // The engine sound follows at once, by a volume change or a cross-fade to the new
            // level.
            updateEngineSound();
        }
    }
}
