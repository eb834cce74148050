/*
 * Runs several spoken, sound-driven mini-games from one Activity: fruit cutting, racing and
 * mining, with menus that also lead to fishing and hunting. Integer fields such as phase, phase2
 * and mode select the current screen and run state. Every menu tap arrives as an index into the
 * commands list, and handleCommand turns the key stored at that index into a screen change or game
 * action. Race results are posted to the server through sceneAction. The paused field marks a
 * request in flight, so only one is sent at a time, and fruit cuts that arrive meanwhile are
 * buffered. The static helpers let other classes in the package read and write the private state
 * of a given instance.
 */
package com.lanterel.app;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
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
 * Keeps all game state as plain instance fields that every game shares. Only the instance field is
 * visible across instances, and isSceneBusy reads it.
 */
public class SceneGameActivity extends AppCompatActivity {

    // ================= 配置 =================
    // 各水果的单价 (银两)
    private static final int[] fruitPrices = {
        1000, 2000, 1000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 1000, 2000,
        1000, 1000, 2000, 2000, 1000, 1000, 1000, 1000, 3000, 3000, 2000, 2000, 1000
    };

    private static final int bombSoundId;
    private static final int LEVEL_COUNT;
    private static final String[] guideLines;
    private static final Object[][] STAGE_TABLE;

    // ================= 游戏状态 =================
    private int longDelayMs = 3200;
    /**
     * Written from outside through setTimeLimit2.
     */
    private int timeoutMs = 15000;
    /**
     * Written from outside through setStakeLimit.
     */
    private int bonusMs = 10;
    /**
     * Written from outside through setSpeedLimit.
     */
    private int bonusPoints = 200;
    /**
     * Read from outside through isReady.
     */
    private boolean ready = false;
    private boolean finished = false;
    /**
     * Gates all commands: handleCommand ignores every item while this is false. isSceneBusy
     * reports busy only when phase is 6 and this is false.
     */
    private boolean idle = true;

    private String sceneId;
    /**
     * Top-level screen selector. Phase 8 is what boostSpeed and the race callbacks check before
     * acting, and phase 6 is what isSceneBusy checks.
     */
    private int phase = 0;
    private int subScreen = 0;
    /**
     * Game chosen from the main menu. The "play" key sends mode 3 to the garage instead of
     * startGame, and the buy, rank and item-stock texts are all keyed on this value.
     */
    private int mode = 0;
    /**
     * Menu shown again by "rankback"; buyReturnMode plays the same role for "buyback".
     */
    private int rankReturnMode = 0;
    private int buyReturnMode = 0;
    /**
     * Used by describeItemStock as the number of items owned; zero or less produces the "used up,
     * buy more" message.
     */
    private int retryCount = 0;
    /**
     * Run sub-state: 2 means a run is in progress, which boostSpeed and both exit-with-report
     * paths require. Every end of a run sets it to 4.
     */
    private int phase2 = 0;
    /**
     * Empty means no server-side run: sendRaceAction and recordFruitCut then do nothing, and both
     * exit confirmations reset it to empty.
     */
    private String runId = "";
    /**
     * In-flight flag for server reports. It is set to true before sceneAction is enqueued and
     * cleared in both callbacks; setReported also writes it.
     */
    private boolean paused = false;

    /**
     * Buffered cuts as {time, column or -1, side}. recordFruitCut caps them at 8, and the fruit
     * exit path clears them.
     */
    private final List<long[]> fruitCuts;
    private boolean fruitMenuOpen;
    /**
     * Entries are {id, side, 0}; markCut never stores the same id and side pair twice.
     */
    private final List<int[]> cutMarks = new ArrayList<>();
    /**
     * Live fruit and bomb cues. Those with state 0 are the ones still unresolved on the field.
     */
    private final List<Cue> targets = new ArrayList<>();
    /**
     * Elapsed fruit-run time. When the player quits, it is reported with 300 added and capped at
     * 899000.
     */
    private long cueElapsed = 0;
    /**
     * Shown as the denominator and cueCount as the numerator of the "cut so far" figure;
     * crashCount is spoken as the current earnings in silver.
     */
    private int cueIndex = 0;
    private int crashCount = 0;
    private int cueCount = 0;

    /**
     * Maps cueScore(cue) to a SoundPool sample id; a lookup result of 0 means no sample, and
     * playFruitSound then stays silent.
     */
    private final SparseIntArray soundIds = new SparseIntArray();
    private SoundPool soundPool;
    private TextView statusView;
    /**
     * Bound to the main looper, so queued callbacks such as volumeTicker run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Chooses where "mine_back" goes: "sub" returns to the main menu, "gift" leaves the gift
     * screen, and any other value returns to the mine menu.
     */
    private String subMode = "sub";

    // Race
    private final List<CornerSegment> corners = new ArrayList<>();
    /**
     * Caps speed in boostSpeed. With accel 20, a speed of 70 becomes min(80, 90) = 80.
     */
    private int maxHeat = 80;
    private int accel = 20;
    private int finishDistance = 0;
    /**
     * The abort report on exit sends this value plus 300, capped at 899000.
     */
    private long raceStartTime = 0;
    private final List<long[]> raceEvents = new ArrayList<>();
    /**
     * Read from outside through getBonusMs.
     */
    private long bonusTimeMs = 0;

    // Guide & Options
    private final List<String> hintLog = new ArrayList<>();
    /**
     * Keys in the same order as the items of the menu currently shown, so a tapped index maps
     * straight to its key.
     */
    private final List<String> commands = new ArrayList<>();

    /**
     * When non-null and non-empty, replaces STAGE_TABLE as the level list returned by getLevels.
     */
    private ArrayList<Object[]> extraLevels = null;
    /**
     * Taken from column 0 of the chosen level row.
     */
    private int trackId = 1;
    private int carId = 1;
    private long endTimeMs = 0;
    /**
     * Distance travelled, in the same metres as CornerSegment.distance and finishDistance.
     */
    private double distance = 0;
    private int speed = 0;
    private int offTrackCount = 0;
    private double tiltZ = 0;
    /**
     * Set by boostSpeed to the elapsedRealtime clock at the last boost.
     */
    private long endMs = 0;
    /**
     * While true, boostSpeed does nothing.
     */
    private boolean boosting = false;
    private double bestDistance = 0;
    private boolean crashed = false;
    private boolean raceMenuOpen = false;
    /**
     * Reference point for getSwipeDirection; a swipe is measured from here to the given point.
     */
    private float gravityX, gravityY;

    private ApiService apiService;

    /**
     * Volatile so that isSceneBusy, reading it once into a local, sees the latest value from any
     * thread.
     */
    private static volatile SceneGameActivity instance;

    /**
     * One fruit or bomb on the field. Kind 1 is a bomb, side picks the stereo pan and the
     * direction word, and the smallest endX counts as the most urgent cue.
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
        /**
         * 0 means unresolved; only state-0 cues are counted and picked as the top cue.
         */
        int state = 0;
        /**
         * SoundPool stream id of the looping sound; 0 means none is playing.
         */
        int active = 0;
        Cue(int id, int kind, int column, int side, int endX, int duration, int speed, int bonus, int difficulty, String label) { this.id = id; this.kind = kind; this.column = column; this.side = side; this.endX = endX; this.duration = duration; this.speed = speed; this.bonus = bonus; this.difficulty = difficulty; this.label = label; }
    }

    /**
     * One stretch of the race track. A direction of 0 means it is not a turn, and describeNextTurn
     * skips it; distance is the segment's position in metres.
     */
    private static class CornerSegment {
        final int index;
        final int limit;
        final int direction;
        final String label;
        final int distance; // 距离 (m)
        final int duration;
        boolean announced = false;
        boolean crashed = false;
        boolean armed = false;
        boolean cleared = false;
        boolean flagged = false;
        long elapsedMs = 0;

        CornerSegment(int index, int limit, int direction, String label, int distance, int duration) {
            this.index = index;
            this.limit = limit; this.direction = direction; this.label = label; this.distance = distance; this.duration = duration;
        }
    }

    /**
     * Each helper touches exactly the field or method named in its body, not what its own name
     * suggests. For example, this one writes longDelayMs, setReported writes paused, and
     * applyElapsed calls vibrate.
     */
    static void setTargetDistance(SceneGameActivity activity, int v) { activity.longDelayMs = v; }
    static void setFinished(SceneGameActivity activity, boolean v) { activity.finished = v; }
    static void speakLine(SceneGameActivity activity, String text) { activity.speak(text); }
    static int getSelectedIndex(SceneGameActivity activity) { return activity.mode; }
    static void setReported(SceneGameActivity activity, boolean v) { activity.paused = v; }
    static void dispatchCommand(SceneGameActivity activity, int item) { activity.handleCommand(item); }
    static void applyElapsed(SceneGameActivity activity, long millis) { activity.vibrate(millis); }
    static boolean isReady(SceneGameActivity activity) { return activity.ready; }
    static void setSpeedLimit(SceneGameActivity activity, int v) { activity.bonusPoints = v; }
    static String getItemStatus(SceneGameActivity activity) { return activity.describeItemStock(); }
    static int getLevelCount() { return LEVEL_COUNT; }
    static boolean isCommandsEnabled(SceneGameActivity activity) { return activity.idle; }
    static void setTimeLimit2(SceneGameActivity activity, int v) { activity.timeoutMs = v; }
    static String getItemUnit(SceneGameActivity activity, int mode) { return activity.getBaitName(mode); }
    static void setStakeLimit(SceneGameActivity activity, int v) { activity.bonusMs = v; }
    static String getItemName(SceneGameActivity activity, int mode) { return activity.getItemName(mode); }
    static long getBonusMs(SceneGameActivity activity) { return activity.bonusTimeMs; }

    /**
     * Reads the shared reference once, so a concurrent change to instance cannot null it between
     * the check and the field reads.
     */
    public static boolean isSceneBusy() {
        SceneGameActivity activity = instance;
        return activity != null && activity.phase == 6 && !activity.idle;
    }

    // 返回 0 表示未滑动，1 上，2 下，3 左，4 右
    private int getSwipeDirection(float x1, float y1) {
        // Example: with gravity at (100,100) and a point at (160,130), dx is 60 and dy is 30. The
        // larger component, 60, passes the threshold of 48, and because |dy| < |dx| with dx > 0
        // the result is 4 (right).
        float dx = x1 - gravityX; float dy = y1 - gravityY;
        if (Math.max(Math.abs(dx), Math.abs(dy)) < 48) return 0;
        // Ties between |dy| and |dx| count as vertical; in screen coordinates a negative dy means
        // up.
        if (Math.abs(dy) >= Math.abs(dx)) return dy < 0 ? 1 : 2;
        return dx > 0 ? 4 : 3;
    }

    private void boostSpeed() {
        // Boosting is allowed only mid-race (phase 8, phase2 2), while not crashed and not already
        // boosting.
        if (phase != 8 || phase2 != 2 || crashed || boosting) return;
        speed = Math.min(maxHeat, speed + accel);
        endMs = SystemClock.elapsedRealtime();
        updateVoice();
    }

    private String describeFruitStatus() {
        // Picks the unresolved cue with the smallest endX; on a tie the earlier cue in the list
        // wins.
        Cue top = null; for (Cue cue : targets) { if (cue.state == 0 && (top == null || cue.endX < top.endX)) top = cue; }
        if (top == null) return "场上暂时没有水果，等下一个。";
        String head = (top.kind == 1 ? "注意，" : "") + directionLabel(top.side) + "有个" + (top.kind == 1 ? "炸弹" : top.label);
        int remain = 0; for (Cue cue : targets) if (cue.state == 0) remain++;
        // With cueIndex 0 only the count is spoken. Otherwise it reads as a ratio: cueCount 3 and
        // cueIndex 5 give "3/5个".
        return head + "，场上还有" + remain + "个没解决，已切中" + (cueIndex > 0 ? cueCount + "/" + cueIndex + "个" : cueCount + "个") + "，当前收益" + crashCount + "银两。";
    }

    private String describeNextTurn() {
        StringBuilder sb = new StringBuilder();
        for (CornerSegment seg : corners) {
            // Takes only the first turn not yet passed, then breaks. Example: a segment at 350
            // with distance 120.5 gives (int) 229.5 = 229 metres; Math.max keeps the figure from
            // going below zero.
            if (seg.direction != 0 && seg.distance >= distance) {
                sb.append("距离").append(seg.label).append("还有").append(Math.max(0, (int) (seg.distance - distance))).append("米，限速").append(seg.limit).append("码。"); break;
            }
        }
        if (sb.length() == 0) sb.append("前方没有弯道了。");
        return sb.append("距离终点还有").append(Math.max(0, (int) (finishDistance - distance))).append("米。").toString();
    }

    private String describeItemStock() {
        return retryCount > 0 ? "现有" + retryCount + getBaitName(mode) + getItemName(mode) + "。" : getItemName(mode) + "用完了，请先回到菜单购买" + getItemName(mode) + "。";
    }

    private Object[][] getLevels() {
        // A non-empty extraLevels is returned as a fresh array, while STAGE_TABLE is returned as
        // the static array itself.
        return extraLevels != null && !extraLevels.isEmpty() ? extraLevels.toArray(new Object[0][]) : STAGE_TABLE;
    }

    private ArrayList<Object[]> getDefaultLevelList() {
        ArrayList<Object[]> list = new ArrayList<>();
        // Copies row references only, so the rows stay shared with STAGE_TABLE.
        for (Object[] row : STAGE_TABLE) list.add(row);
        return list;
    }

    private void sendRaceAction(String action, long elapsedMs) {
        // Only one report is sent at a time; a call made while paused is true, or without a run
        // id, is dropped.
        if (!runId.isEmpty() && !paused) {
            // Set before enqueueing, so any further call made before the response arrives is
            // ignored.
            paused = true;
            JsonObject body = new JsonObject();
            body.addProperty("run_id", runId);
            body.addProperty("action", action);
            // Negative elapsed times are sent as 0.
            body.addProperty("elapsed_ms", Math.max(0L, elapsedMs));
            // The off-track count is sent only with "finish" actions.
            if ("finish".equals(action)) {
                body.addProperty("offtracks", offTrackCount);
            }
            apiService.sceneAction(sceneId, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Stops the callback from touching a finishing or destroyed activity.
                    if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                        setReported(SceneGameActivity.this, false);
                        // Results are applied only if the race screen is still current. The
                        // in-flight flag, though, is cleared in every case.
                        if (getPhase(SceneGameActivity.this) == 8) {
                            speakLine(SceneGameActivity.this, "网络异常，成绩没能上报，请点再来一局。");
                            setPhase2(SceneGameActivity.this, 4);
                            onRunFinished(SceneGameActivity.this);
                        }
                    }
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                        setReported(SceneGameActivity.this, false);
                        if (getPhase(SceneGameActivity.this) == 8) {
                            JsonObject result = response.body();
                            String message;
                            if (ApiUtils.isSuccess(result)) {
                                message = ApiUtils.getMessage(result);
                            } else {
                                message = "判定失败，" + ApiUtils.getMessage(result);
                            }
                            JsonObject data = ApiUtils.getData(result);
                            String outcome;
                            if (data != null) {
                                // outcome falls back to "" when there is no data object, and
                                // showResult below then receives "lose".
                                outcome = ApiUtils.getString(data, "result");
                            } else {
                                outcome = "";
                            }
                            getPendingEvents(SceneGameActivity.this).clear();
                            resetRun(SceneGameActivity.this);
                            setPhase2(SceneGameActivity.this, 4);
                            showResult(SceneGameActivity.this, outcome.isEmpty() ? "lose" : outcome, message);
                            speakLine(SceneGameActivity.this, message);
                            getStatusView(SceneGameActivity.this).setText(message);
                            onRunFinished(SceneGameActivity.this);
                        }
                    }
                }
            });
        }
    }

    private void handleCommand(int item) {
        // Ignores taps while idle is false and any index outside commands; the same index is then
        // reused by several cases below.
        if (idle && item >= 0 && item < commands.size()) {
            String command = commands.get(item);
            switch (command) {
                case "guideback":
                    showGameMenu(2);
                    break;
                case "guideitem":
                    // The tapped index is also used directly as the index into guideLines.
                    if (item >= 0 && item < guideLines.length) {
                        speak(guideLines[item]);
                        return;
                    }
                    break;
                case "race_back":
                    dismissMenu();
                    raceMenuOpen = false;
                    resumeRace();
                    return;
                case "race_exit":
                    showOptionMenu("退出赛车", new String[]{"确认退出", "继续开"},
                            new String[]{"race_exit_yes", "race_exit_no"}, 0);
                    return;
                case "race_menu":
                    showGameMenu(3);
                    return;
                case "raceguide":
                    showRaceGuide();
                    return;
                case "racetrack": {
                    Object[][] tracks = getLevels();
                    // Items are 1-based against the level rows. An index out of range keeps the
                    // previous trackId but still starts the game.
                    if (item >= 1 && item <= tracks.length) {
                        trackId = (Integer) tracks[item - 1][0];
                    }
                    startGame(3);
                    return;
                }
                case "fruitstat_appear":
                case "fruitstat_cut":
                    // hintLog is read at the tapped index, so it has to line up with commands.
                    speak(hintLog.get(item));
                    return;
                case "mine_exit_yes":
                    speak("已退出矿区");
                    showMainMenu();
                    return;
                case "mine_buy100":
                    buyMineItems(100);
                    return;
                case "mine_buy200":
                    buyMineItems(200);
                    return;
                case "racestat_time":
                case "racestat_pos":
                    speak(hintLog.get(item));
                    return;
                case "raceguideback":
                    showGameMenu(3);
                    return;
                case "mine_records":
                    showMineRecords();
                    return;
                case "race_exit_yes":
                    // The abort is reported only while a run is in progress and no other report is
                    // in flight; the local teardown below runs either way.
                    if (phase2 == 2 && !runId.isEmpty() && !paused) {
                        sendRaceAction("abort", Math.min(raceStartTime + 300L, 899000L));
                    }
                    stopRun();
                    phase2 = 4;
                    runId = "";
                    raceEvents.clear();
                    raceMenuOpen = false;
                    dismissMenu();
                    switchScene("sg_menu");
                    speak("已退出赛车。");
                    showMainMenu();
                    return;
                case "mine_gift66":
                    sendGift(660000L);
                    return;
                case "racemenuback":
                    showGameMenu(3);
                    return;
                case "buy100":
                    buyItems(100);
                    return;
                case "buy200":
                    buyItems(200);
                    return;
                case "racegarage":
                    showGarage();
                    return;
                case "listen":
                    showListenMenu();
                    return;
                case "mine_diggers":
                    dismissMenu();
                    showDiggers();
                    return;
                case "mining":
                    startMining();
                    return;
                case "replay":
                    replay();
                    return;
                case "mine_gift1888y":
                    sendGift(1888000000L);
                    return;
                case "mine_menuback":
                case "mine_exit_no":
                    dismissMenu();
                    switchScene("sg_mining");
                    speak("继续挖矿。上下左右滑动走格，长按不动弹菜单，单击挖矿或报坐标。");
                    return;
                case "mine_pillshop":
                    showPillShop();
                    return;
                case "mine_buy10":
                    buyMineItems(10);
                    return;
                case "mine_buy30":
                    buyMineItems(30);
                    return;
                case "mine_buy50":
                    buyMineItems(50);
                    return;
                case "mine_mrank":
                    showMiningRank();
                    return;
                case "mine_probe":
                    dismissMenu();
                    probeMine();
                    return;
                case "mine_stats":
                    dismissMenu();
                    showMineStats();
                    return;
                case "buy":
                    showBuyMenu(mode);
                    return;
                case "back":
                    showMainMenu();
                    return;
                case "exit":
                    exitGame();
                    return;
                case "play": {
                    int current = mode;
                    if (current == 3) {
                        showGarage();
                        return;
                    }
                    startGame(current);
                    return;
                }
                case "rank":
                    showRank(mode);
                    return;
                case "fruit_exit_yes":
                    // Quitting mid-run goes through recordFruitCut with "timeout". While a report
                    // is in flight, that action is neither sent nor buffered.
                    if (phase2 == 2 && !runId.isEmpty() && !paused) {
                        recordFruitCut("timeout", Math.min(cueElapsed + 300L, 899000L), null, 0);
                    }
                    stopRun();
                    phase2 = 4;
                    runId = "";
                    fruitCuts.clear();
                    fruitMenuOpen = false;
                    dismissMenu();
                    switchScene("sg_menu");
                    speak("已退出切水果。");
                    showMainMenu();
                    return;
                case "buy10":
                    buyItems(10);
                    return;
                case "buy30":
                    buyItems(30);
                    return;
                case "buy50":
                    buyItems(50);
                    return;
                case "race_exit_no":
                    dismissMenu();
                    raceMenuOpen = false;
                    speak("继续开车。");
                    return;
                case "buyback":
                    showGameMenu(buyReturnMode);
                    return;
                case "rankback":
                    showGameMenu(rankReturnMode);
                    return;
                case "rankitem":
                    speak(hintLog.get(item));
                    return;
                case "fruit_exit_no":
                    dismissMenu();
                    fruitMenuOpen = false;
                    speak("继续切水果。");
                    return;
                case "fish_menu":
                    showGameMenu(0);
                    return;
                case "mine_back":
                    if ("sub".equals(subMode)) {
                        showMainMenu();
                        return;
                    }
                    if ("gift".equals(subMode)) {
                        returnFromGift();
                        return;
                    }
                    returnToMineMenu();
                    return;
                case "mine_bury":
                    dismissMenu();
                    buryMine();
                    return;
                case "mine_exit":
                    showOptionMenu("退出矿区", new String[]{"确认退出", "继续挖矿"},
                            new String[]{"mine_exit_yes", "mine_exit_no"}, 0);
                    return;
                case "mine_gift":
                    dismissMenu();
                    showGiftMenu();
                    return;
                case "mine_pill":
                    dismissMenu();
                    usePill();
                    return;
                case "mine_play":
                    playMine();
                    return;
                case "mine_rank":
                    showMineRank();
                    return;
                case "fruitlisten":
                    // Items 1 to fruitNames.length play each fruit in turn, and the next item
                    // after them plays the bomb.
                    if (item >= 1 && item <= fruitNames.length) {
                        int index = item - 1;
                        playSound(fruitSoundIds[index], 1, 1.0F);
                        speak("这是" + fruitNames[index] + "的声音，" + ApiUtils.formatMoney(fruitPrices[index])
                                + "银两一个。");
                        return;
                    }
                    if (item == fruitNames.length + 1) {
                        playSound(bombSoundId, 1, 1.0F);
                        speak("这是炸弹的声音，千万别切。");
                        return;
                    }
                    break;
                case "listenback":
                    showGameMenu(2);
                    return;
                case "racecar": {
                    Object[][] cars = getCars();
                    if (item >= 1 && item <= cars.length) {
                        Object[] car = cars[item - 1];
                        // Car rows with at least 5 columns supply their id from column 4. Shorter
                        // rows use the 1-based item number instead.
                        carId = car.length >= 5 ? (Integer) car[4] : Math.max(1, item);
                    }
                    showTrackSelect();
                    return;
                }
                case "hunt_menu":
                    showGameMenu(1);
                    return;
                case "mine_gift1888":
                    sendGift(18880000L);
                    return;
                case "mine_gift188y":
                    sendGift(188000000L);
                    return;
                case "mine_gift5888":
                    sendGift(58880000L);
                    return;
                case "mine_gift8888":
                    sendGift(88880000L);
                    return;
                case "mine_gift888y":
                    sendGift(888000000L);
                    return;
                case "fruit_back":
                    dismissMenu();
                    fruitMenuOpen = false;
                    resumeFruit();
                    return;
                case "fruit_exit":
                    showOptionMenu("退出切水果", new String[]{"确认退出", "继续切"},
                            new String[]{"fruit_exit_yes", "fruit_exit_no"}, 0);
                    return;
                case "fruit_menu":
                    showGameMenu(2);
                    return;
                case "fruitguide":
                    showFruitGuide();
                    return;
                case "mine_gift188":
                    sendGift(1880000L);
                    return;
                case "mine_gift666":
                    sendGift(6660000L);
                    return;
                default:
                    break;
            }
        }
    }

    // 按水果方位调整左右声道音量，循环播放
    private void playFruitSound(Cue cue) {
        try {
            int id = soundIds.get(cueScore(cue));
            if (id != 0 && soundPool != null) {
                // Bombs play louder than fruit.
                float volume = cue.kind == 1 ? 0.85f : 0.55f;
                // Side 2 turns the left channel down to 0.1 and side 0 the right; a bomb on side 0
                // plays left 0.85 and right 0.085. Priority is 2, and loop -1 repeats until
                // stopped.
                cue.active = soundPool.play(id, (cue.side == 2 ? 0.1f : 1.0f) * volume, (cue.side == 0 ? 0.1f : 1.0f) * volume, 2, -1, 1.0f);
            }
        } catch (Throwable ignored) {}
    }
    /**
     * active is reset to 0 even if stop throws, so a cue is never stopped twice.
     */
    private void stopFruitSound(Cue cue) { try { if (cue.active != 0 && soundPool != null) soundPool.stop(cue.active); } catch (Throwable ignored) {} cue.active = 0; }
    /**
     * Also cancels the pending volumeTicker callback, so it stops running.
     */
    private void stopAllFruitSounds() { for (Cue cue : targets) stopFruitSound(cue); handler.removeCallbacks(volumeTicker); }

    /**
     * Ignores repeats of the same id and side, and redraws the grid only when a new mark is added.
     */
    private void markCut(int id, int side) { for (int[] mark : cutMarks) if (mark[0] == id && mark[1] == side) return; cutMarks.add(new int[]{id, side, 0}); invalidateGrid(); }

    // 上报进行中时，切中记录先缓存，最多 8 条
    private void recordFruitCut(String action, long time, Integer column, int side) {
        // Without a server run, cuts are neither sent nor kept.
        if (runId.isEmpty()) return;
        // With no report in flight, the action is sent at once, whatever its kind.
        if (!paused) { sendAction(action, time, column, side); return; }
        // While a report is in flight, only "cut" actions are kept, at most 8 of them, and a null
        // column is stored as -1.
        if ("cut".equals(action) && fruitCuts.size() < 8) {
            fruitCuts.add(new long[]{time, column == null ? -1 : column, side});
        }
    }
}
