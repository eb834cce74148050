/*
 * Runs several timed, sound-based mini games in one activity and picks the behaviour by a game
 * mode number. Mode 2 ramps a level over time, mode 6 repeats a step while a direction is held,
 * mode 7 plays timed sound cues that fade in and are panned left or right, and mode 8 drives a
 * route of corner segments. Each mode is driven by a Runnable that reposts itself on a main-looper
 * handler and checks the mode and play state on every tick. It stops reposting as soon as either
 * check fails. The tickers read and write this activity's fields through static accessors that
 * take the activity, so all game state is shared through this one instance.
 */
package com.lanterel.app;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.lanterel.app.api.ApiService;
import java.util.ArrayList;
import java.util.List;
import android.hardware.SensorEvent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.media.AudioAttributes;
import com.google.gson.JsonElement;
import android.graphics.Rect;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.KeyEvent;
import com.lanterel.app.api.ApiClient;

public class SceneGameActivity extends AppCompatActivity {

  /**
   * One timed sound event for mode 7; state 0 marks a cue whose stream volume is still driven by
   * volumeTicker.
   */
  private static class Cue {
    int state = 0;
    // Stream id returned by the sound pool while the cue is playing, 0 when none.
    int streamId = 0;
    /**
     * The volume ticker treats endX as the start of the fade window and bonus as its end, in
     * milliseconds since the cue start time; kind 1 starts the fade louder and side chooses the
     * panning.
     */
    final int id, kind;
    final int column, side, endX, duration;
    final int speed, bonus, difficulty;
    final String label;
    // Other names the game modes use for the same constructor slots, and per-mode flags.
    int active = 0, subState = 0, flash = 0, lock = 0;
    final int endAt, value, check, from, startTimeMs, durationMs, spawnMs, deadlineMs;
    final String icon;
    Cue(int id, int kind, int column, int side, int endX, int duration, int speed, int bonus, int difficulty, String label) {
      this.id = id; this.kind = kind; this.column = column; this.side = side; this.endX = endX;
      this.duration = duration; this.speed = speed; this.bonus = bonus; this.difficulty = difficulty; this.label = label;
      this.endAt = endX; this.value = speed; this.check = bonus; this.from = difficulty; this.icon = label;
      this.startTimeMs = endX; this.durationMs = duration; this.spawnMs = speed; this.deadlineMs = bonus;
    }
  }

  /**
   * One stretch of the mode 8 route; direction 0 is straight, so drift applies only where
   * direction is non-zero.
   */
  private static class CornerSegment {
    /**
     * flagged is set the first time the drift warning is spoken inside this segment, so each
     * corner warns at most once; a cleared segment no longer pushes the car.
     */
    boolean announced = false, crashed = false, armed = false, cleared = false, flagged = false;
    long elapsedMs = 0L;
    final int index, limit, direction;
    final String label;
    /**
     * distance is the route position in metres that the driven distance is compared against, and
     * limit is a speed in the same km/h units as the speed field.
     */
    final int distance, duration;
    // Other names the route code uses for the first and last constructor slots.
    final int length, startOffset, start;
    CornerSegment(int index, int limit, int direction, String label, int distance, int duration) {
      this.index = index; this.limit = limit; this.direction = direction; this.label = label;
      this.distance = distance; this.duration = duration;
      this.length = index; this.startOffset = duration; this.start = duration;
    }
  }

  private static volatile SceneGameActivity instance;
  /**
   * Sixteen tone resources, in the order the sound pool loads them.
   */
  private static final int[] SOUND_IDS = {EventCodes.RACE_SOUND_1, EventCodes.RACE_SOUND_2, EventCodes.RACE_SOUND_3,
      EventCodes.RACE_SOUND_4, EventCodes.RACE_SOUND_5, EventCodes.RACE_SOUND_6, EventCodes.RACE_SOUND_7,
      EventCodes.RACE_SOUND_8, EventCodes.RACE_SOUND_9, EventCodes.RACE_SOUND_10, EventCodes.RACE_SOUND_11,
      EventCodes.RACE_SOUND_12, EventCodes.RACE_SOUND_13, EventCodes.RACE_SOUND_14, EventCodes.RACE_SOUND_15,
      EventCodes.RACE_SOUND_16};
  /**
   * sceneNames, delays and sceneResIds each have 27 entries, so one scene index addresses all
   * three arrays.
   */
  private static final String[] sceneNames = {"\u9f99\u773c", "\u67ff\u5b50", "\u9999\u8549", "\u96ea\u68a8", "\u8292\u679c",
      "\u7315\u7334\u6843", "\u67da\u5b50", "\u6a59\u67d1\u6a58", "\u94f6\u674f", "\u82f9\u679c", "\u6728\u74dc",
      "\u897f\u74dc", "\u5927\u67a3", "\u65e0\u82b1\u679c", "\u897f\u7ea2\u67ff", "\u8354\u679d", "\u6930\u5b50",
      "\u67e0\u6aac", "\u6a31\u6843", "\u8461\u8404", "\u6c34\u871c\u6843", "\u5c71\u7af9", "\u83e0\u841d",
      "\u69b4\u83b2", "\u706b\u9f99\u679c", "\u5c71\u6942", "\u8349\u8393"};
  private static final int[] delays = {1000,2000,1000,2000,2000,2000,2000,2000,2000,2000,2000,2000,1000,2000,1000,1000,2000,2000,1000,1000,1000,1000,3000,3000,2000,2000,1000};
  private static final int[] sceneResIds = {R.raw.fruit_longan, R.raw.fruit_persimmon, R.raw.fruit_banana,
      R.raw.fruit_snow_pear, R.raw.fruit_mango, R.raw.fruit_kiwi, R.raw.fruit_pomelo, R.raw.fruit_orange,
      R.raw.fruit_ginkgo, R.raw.fruit_apple, R.raw.fruit_papaya, R.raw.fruit_watermelon, R.raw.fruit_jujube,
      R.raw.fruit_fig, R.raw.fruit_tomato, R.raw.fruit_lychee, R.raw.fruit_coconut, R.raw.fruit_lemon,
      R.raw.fruit_cherry, R.raw.fruit_grape, R.raw.fruit_peach, R.raw.fruit_mangosteen, R.raw.fruit_pineapple,
      R.raw.fruit_durian, R.raw.fruit_dragon_fruit, R.raw.fruit_hawthorn, R.raw.fruit_strawberry};
  private static final int[] cueSoundIds = SOUND_IDS;

    private static final int CUT_SOUND_ID = R.raw.cut_sound;
  private static final int BOMB_SOUND_ID = R.raw.bomb_sound;
    /**
     * This is a raw resource id, like the sound constants above, not a numeric level.
     */
    private static final int DEFAULT_DIFFICULTY = R.raw.difficulty_default;
  private static int DEFAULT_STAGE;
    /**
     * Racing guide, one page per entry. By its rule, speed is gear times 20, so gear 7 means 140.
     * The engine tone changes every 20 up to 300, and the five lanes pan from fully left to fully
     * right.
     */
    private static final String[] GUIDE_ITEMS = new String[]{
            "先在车库挑一辆车，再挑一条赛道。上滑踩油门，时速越来越高；一档就是20码，第几档就是时速几乘20；引擎声从0码到300码一共16个音色，每20码换一个，档位越高声音越亢，听声音就知道速度，跟开什么车无关；下滑踩刹车，双指一起下滑是快速刹车，一下就减100码；双指一起上滑是快速提速，一下就加50码；双指单击按喇叭。所有赛道限速都是20的倍数，弯道播报限速多少，开到那个档位就能安心过弯。",
            "路面一共五条车道：最左、左边、中间、右边、最右边。每条车道的引擎声位置都不一样——最左纯左声道、中间居中、最右纯右声道，听声音就知道在哪条道。",
            "左右滑打方向，每滑一下换一条车道，换道的声音会从新车道的方向响起来。弯道会提前播报左转还是右转、限速多少，弯点前120米就开始有车被甩的感觉，时间足够反应。",
            "进了弯道车会被往外推，弯道里超速推得更狠——但只要照着弯道打方向就一定拉得回来，画面上车在轨道内就是在轨道内。第一次被甩会明确提示车往哪边甩、该往哪边打；朝弯道方向打方向最多贴到中间道内侧，放心连按不会切进弯心。只有车真的滑到路边（路缘）才算冲出赛道，回到中间车道重来。",
            "弯点前120米只要超速就会一直报『超速！限速多少，刹车！』，速度表也变红闪烁——超速不会被瞬间判撞，只是车被往外推得更狠、更难拉，看到提示提前刹车最稳。冲出赛道速度掉到很低，很费时间。高速车极速高但刹车慢，弯道前要提前减速。",
            "冲线按用时结算：比基准用时快10%拿5倍奖励，快一成拿4倍，接近基准拿3倍，慢一点也有2倍和1倍。每冲出赛道一次，倍数减一。极速越高的车越难开，奖励加成越高：疾风号、猎豹GT、闪电侠倍数加1，王者战神、赤焰S、幻影猎手加2，极光300加3，最高6倍。",
            "轻点上半屏播报路况：距离下一个弯道还有多远、弯道限速多少、距离终点还有多远；轻点下半屏报实时车速。长按屏幕不动弹菜单，菜单里能听完整进度、能退出。"
    };

    // Tracks, numbered from 1 in the first column.
    private static final Object[][] STAGE_TABLE = new Object[][]{
            {1, "环湖公路", 2000, 2, 3000},
            {2, "山路十八弯", 2400, 3, 8000},
            {3, "高速大道", 4000, 2, 15000},
            {4, "沙漠戈壁", 2800, 2, 20000},
            {5, "雪山盘道", 3050, 3, 26000},
            {6, "极速环形", 5000, 3, 35000},
            {7, "轻松·晨风小镇", 3000, 2, 2000},
            {8, "进阶·雾谷绕桩", 3300, 3, 12000},
            {9, "地狱·绝壁回旋", 3700, 3, 42000},
            {10, "千里环湖·十倍", 22000, 10, 80000},
            {11, "万里极速·十倍", 50000, 10, 150000},
            {12, "万重山·十倍", 27000, 10, 120000},
            {13, "冰峰盘道·十倍", 30500, 10, 160000},
            {14, "绝壁炼狱·十倍", 37000, 10, 200000}
    };
    // Garage cars; the second column is the car's top speed.
    private static final Object[][] DEFAULT_OPTIONS = new Object[][]{
            {"小奔奔", 80, 20, 26},
            {"疾风号", 120, 16, 22},
            {"闪电侠", 160, 12, 18},
            {"小钢炮", 100, 24, 26},
            {"猎豹GT", 140, 16, 20},
            {"王者战神", 200, 10, 14},
            {"赤焰S", 240, 12, 14},
            {"幻影猎手", 270, 10, 12},
            {"极光300", 300, 8, 10}
    };

    /**
     * Index 0 is an empty string, and 1 to 4 name up, down, left and right, so a direction code of
     * 1 reads "up".
     */
    private static final String[] directionNames = new String[]{"", "up", "down", "left", "right"};

    /**
     * Fruit-mode guide, one page per entry. The three screen bands map to sound position: left
     * sound goes to the top band, centre to the middle and right to the bottom. Prices come in
     * tiers of 1000, 2000 and 3000, and a round ends after a hundred fruits.
     */
    private static final String[] guideLines = new String[]{
            "水果从三块区域独立出现，听声音位置点屏幕：左边的声音点屏幕上面那一块，正中间的声音点屏幕正中间，右边的声音点屏幕下面那一块。按下在哪一横条就切哪一块，先挪好手指再按。",
            "在正确的区域里，任意方向滑一刀或者轻点一下就能切中，反应2秒内都有奖励，切得越快倍数越高，最慢也有一个保底价。",
            "水果价格分三档：龙眼、香蕉、葡萄这些1000银两，苹果、雪梨、西瓜这些2000银两，菠萝榴莲3000银两，越贵越少见。",
            "切中是汁水加切刀声，切空是闷咚一声，一听就知道有没有切到。",
            "一局共一百个水果，全部切完就结算发银两。",
            "切到炸弹立刻输，这一局的银两就没有了。炸弹和水果一个规则：声音真的响了、你点它那一横条才会炸；没听到嗡嗡声怎么切都不会炸。左边的嗡嗡声点屏幕上面、右边的嗡嗡声点屏幕下面、中间的嗡嗡声点正中间，别点错横条。",
            "长按屏幕不动，对局就暂停，不来水果也不响飞行音；菜单里能听进度、能退出，点返回继续切。"
    };
  private Vibrator vibrator;
  private LinearLayout panelLayout;
  private SoundPool driveSoundPool;
  private SensorManager sensorManager;
  private Sensor sensor;
  private SoundPool soundPool;
  private SoundPool effectPool;
  private ApiService apiService;
  private String authHeader;
  private TtsManager session;
  private TextView titleView;
  private TextView subtitleView;
  private float downX;
  private TextView statusView;
  private float downY;
  private long downTime;
  private LinearLayout contentLayout;
  private View gameView;
  private ListMenuView menuView;
    private double lastX = 0.0;
  private float lastY;
  private BoardView boardView;
  private BoardView laneView;
  /**
   * Bound to the main looper, so every posted ticker runs on the UI thread and never concurrently
   * with another ticker or with view code.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int phase = 0;
  private int focusIndex = 0;
  private int round = 0;
  private int score = 0;
  private int correctCount = 0;
  private int wrongCount = 0;
  private final int[] lanePositions = {-1, -1, -1};
  private final List<String> playedItems = new ArrayList<>();
  private final List<String> pendingItems = new ArrayList<>();
  private boolean idle = true;
  private int selectedIndex = 0;
  private String currentText = "";
  private String lastText = "";
  private int volumePercent = 100;
  private boolean aimLimitWarned = false;
  private int intervalMs = 1600;
  private int stepCount = 6;
  private int longIntervalMs = 3200;
  private int lowValue = 60;
  private int highValue = 80;
  private int reactionMs = 1200;
  private int timeoutMs = 15000;
  private int maxLevel = 100;
  private int stepSize = 10;
  private int tickMs = 200;
  private int startLevel = 0;
  private int midLevel = 50;
  private int upperLevel = 150;
  private long lastEventTime = 0L;
  private float sensorX = 0.0F;
  private float sensorY = 0.0F;
  private float sensorZ = 0.0F;
  private float tiltAngle = 0.0F;
  private int tiltDirection = 0;
  private long tiltTime = 0L;
  private int rampRate = 0;
  private int rampStartLevel = 0;
  private boolean levelAdjusted = false;
  private boolean limitNotified = false;
  // Mode 2: moves the level along the active ramp (capped at 20 s) and announces when a limit is reached.
  private final Runnable speedTicker = new Runnable() {
    @Override
    public void run() {
      if (getRampRate(SceneGameActivity.this) != 0 && getGameMode(SceneGameActivity.this) == 2
          && getPlayState(SceneGameActivity.this) == 2) {
        long elapsed = SystemClock.elapsedRealtime() - getRampStartTime(SceneGameActivity.this);
        // Capping at 20 000 ms limits the ramp's reach: at rate 1 the target stops at start + 1200
        // whatever the elapsed time.
        long capped = elapsed > 20000L ? 20000L : elapsed;
        // For example, rate 1, start level 0 and 5000 ms elapsed give 0 + 1 × 5000 × 60 / 1000 =
        // 300, which the next line clamps to the maximum level.
        int target = (int) (getRampStartLevel(SceneGameActivity.this)
            + getRampRate(SceneGameActivity.this) * capped * 60L / 1000L);
        int delta = Math.max(0, Math.min(getMaxLevel(SceneGameActivity.this), target))
            - getLevel(SceneGameActivity.this);
        // A delta is applied only when it has the ramp's sign, so the level never moves against
        // the ramp; a zero delta or a zero rate changes nothing.
        if (getRampRate(SceneGameActivity.this) * delta > 0) {
          setLevelAdjusted(SceneGameActivity.this, true);
          adjustLevel(SceneGameActivity.this, delta, true);
        }
        // The limit is announced once, since the flag stays set; the top is checked only for a
        // rising ramp and the bottom only for a falling one.
        if (!isLimitNotified(SceneGameActivity.this)) {
          if (getRampRate(SceneGameActivity.this) > 0 && getLevel(SceneGameActivity.this)
              >= getMaxLevel(SceneGameActivity.this)) {
            setLimitNotified(SceneGameActivity.this, true);
            speakLine(SceneGameActivity.this, "\u5df2\u7ecf\u5230\u9876\u4e86\u3002");
          } else if (getRampRate(SceneGameActivity.this) < 0
              && getLevel(SceneGameActivity.this) <= 0) {
            setLimitNotified(SceneGameActivity.this, true);
            speakLine(SceneGameActivity.this, "\u5df2\u7ecf\u5230\u5e95\u4e86\u3002");
          }
        }
        // Reposting only inside the check means the ticker ends itself once the rate is 0, the
        // mode changes or play stops, and must be posted again to restart.
        mainHandler(SceneGameActivity.this).postDelayed(this, 50L);
      }
    }
  };
  private long lastRampTime = 0L;
  private int rampStep = 0;
  private boolean holding = false;
  private boolean released = false;
  private boolean locked = false;
  private int holdCount = 0;
  private int holdTarget = 0;
  private boolean holdStarted = false;
  private boolean holdEnded = false;
  private int holdValue = 0;
  private long holdStartTime = 0L;
  private long holdEndTime = 0L;
  private boolean holdPaused = false;
  private boolean holdFinished = false;
  private String holdMode = "sub";
  private int targetValue = 0;
  private int lastValue = 0;
  private final List<int[]> holdRecords = new ArrayList<>();
  private String holdSummary = "";
  // Mode 6: repeats the held step every 500 ms while a direction is held.
  private final Runnable holdTicker = new Runnable() {
    @Override
    public void run() {
      // Releasing the direction (back to 0) or leaving mode 6 stops the repeat, because the next
      // post happens only inside this check.
      if (getHoldDirection(SceneGameActivity.this) != 0 && getGameMode(SceneGameActivity.this) == 6) {
        stepHold(SceneGameActivity.this, getHoldDirection(SceneGameActivity.this));
        mainHandler(SceneGameActivity.this).postDelayed(this, 500L);
      }
    }
  };
  private final Runnable holdFinisher = new Runnable() {
    @Override
    public void run() {
      // Runs once when posted; if a direction is still held at that moment it does nothing and
      // does not reschedule itself.
      if (getGameMode(SceneGameActivity.this) == 6 && !isGameEnded(SceneGameActivity.this)
          && getHoldDirection(SceneGameActivity.this) == 0) {
        setHoldFinished(SceneGameActivity.this, true);
        finishHoldGame(SceneGameActivity.this);
      }
    }
  };
  private final List<Cue> events = new ArrayList<>();
  private long cueStartTime = 0L;
  private long cuePauseTime = 0L;
  private final List<Runnable> cueTasks = new ArrayList<>();
  private boolean cuePaused = false;
  private long cueElapsed = 0L;
  private int cueIndex = 0;
  private int cueHits = 0;
  private int cueMisses = 0;
  private final SparseIntArray cueStreamIds = new SparseIntArray();
  // Mode 7: fades playing cues in over their time window and pans them to their side.
  private final Runnable volumeTicker = new Runnable() {
    @Override
    public void run() {
      if (getGameMode(SceneGameActivity.this) == 7 && getPlayState(SceneGameActivity.this) == 2) {
        long elapsed = SystemClock.elapsedRealtime() - getCueStartTime(SceneGameActivity.this);
        // Only cues with state 0 and a live stream id are adjusted; cues without a stream, or a
        // missing sound pool, are skipped.
        for (Cue cue : getCues(SceneGameActivity.this)) {
          if (cue.state == 0 && cue.streamId != 0 && getCueSoundPool(SceneGameActivity.this) != null) {
            int start = cue.endX;
            // Max(1, …) avoids dividing by zero when bonus is not after endX; the progress then
            // reaches 0 or 1 almost at once after clamping.
            float progress = (float) (elapsed - start) / Math.max(1, cue.bonus - start);
            float rightGain = 1.0F;
            float clamped = Math.max(0.0F, Math.min(1.0F, progress));
            float base;
            if (cue.kind == 1) {
              base = 0.85F;
            } else {
              base = 0.55F;
            }
            // Gain rises linearly from base to 1 across the window: a kind 0 cue with endX 1000,
            // bonus 3000 and 2000 ms elapsed has progress 0.5 and gain 0.55 + 0.45 × 0.5 = 0.775.
            float gain = base + (1.0F - base) * clamped;
            float scale = volumeScale(SceneGameActivity.this);
            // Errors from setVolume are swallowed so that one bad stream neither stops the loop
            // over the other cues nor stops the ticker.
            try {
              SoundPool pool = getCueSoundPool(SceneGameActivity.this);
              int streamId = cue.streamId;
              int side = cue.side;
              // Side 2 lowers the left channel to 0.1 and side 0 lowers the right; any other side
              // plays both channels at full gain, and both are scaled by the user volume.
              float left = (side == 2 ? 0.1F : 1.0F) * gain * scale;
              if (side == 0) {
                rightGain = 0.1F;
              }
              pool.setVolume(streamId, left, rightGain * gain * scale);
            } catch (Throwable ignored) {}
          }
        }
        mainHandler(SceneGameActivity.this).postDelayed(this, 100L);
      }
    }
  };
  private final List<CornerSegment> segments = new ArrayList<>();
  private final List<Runnable> driveTasks = new ArrayList<>();
  private String routeName = "";
  private String routeSummary = "";
  private int speedLimit = 80;
  private int minSpeed = 20;
  private int segmentCount = 26;
  private int cornerWarnMs = 3000;
  private int segmentIndex = 0;
  private int passedCount = 0;
  private long driveStartTime = 0L;
  private long driveEndTime = 0L;
  private long lastDriveTick = 0L;
  private long lastHintTime = 0L;
  private double distance = 0.0;
  private int speed = 0;
  private int throttle = 0;
  private int brake = 0;
  private int lives = 3;
  private double driftOffset = 0.0;
  private double prevDriftOffset = 0.0;
  private double driftVelocity = 0.0;
  private long lastSteerTime = 0L;
  private long lastBrakeTime = 0L;
  private boolean steeringLeft = false;
  private boolean steeringRight = false;
  private boolean driftWarned = false;
  private int steerDirection = 0;
  private double steerAmount = 0.0;
  private long steerTime = 0L;
  private int cornersPassed = 0;
  private int cornersFailed = 0;
  private int overSpeedCount = 0;
  private int driftCount = 0;
  private boolean braking = false;
  private boolean accelerating = false;
  private int driveScore = 0;
  private int driveLevel = 1;
  private int driveStage = 1;
  private ArrayList<Object[]> routeData = null;
  private ArrayList<Object[]> routeBackup = null;
  private final SparseIntArray driveSoundIds = new SparseIntArray();
  // Mode 8: advances distance by speed, and in a corner pushes the car outward until it is steered back.
  private final Runnable driveTicker = new Runnable() {
    @Override
    public void run() {
      if (getGameMode(SceneGameActivity.this) == 8 && getPlayState(SceneGameActivity.this) == 2
          && !isDrivePaused(SceneGameActivity.this)) {
        long now = SystemClock.elapsedRealtime();
        // The step is clamped to 0–400 ms, so a long gap such as a pause counts as at most 0.4 s
        // of motion and a backward clock reading counts as none.
        long stepMs = Math.max(0L, Math.min(400L, now - getLastDriveTick(SceneGameActivity.this)));
        setLastDriveTick(SceneGameActivity.this, now);
        double dt = stepMs / 1000.0;
        // Speed is km/h and distance metres: 72 km/h is 20 m/s, so a 0.1 s step adds 2 m.
        setDistance(SceneGameActivity.this,
            getDistance(SceneGameActivity.this) + getSpeed(SceneGameActivity.this) / 3.6 * dt);
        // Drift velocity is smoothed as 70 % old value plus 30 % of the new rate of change; very
        // short steps are skipped so a tiny dt cannot blow up the division.
        if (dt > 0.01) {
          setDriftVelocity(SceneGameActivity.this,
              getDriftVelocity(SceneGameActivity.this) * 0.7 + (getDriftOffset(SceneGameActivity.this)
              - getPrevDriftOffset(SceneGameActivity.this)) / dt * 0.3);
        }
        setPrevDriftOffset(SceneGameActivity.this, getDriftOffset(SceneGameActivity.this));
        // The segment index is clamped to the last segment, which requires a non-empty list;
        // get(-1) would throw on an empty one.
        CornerSegment segment = getSegments(SceneGameActivity.this)
            .get(Math.min(getSegmentIndex(SceneGameActivity.this),
            getSegments(SceneGameActivity.this).size() - 1));
        if (segment.direction != 0 && !segment.cleared) {
          double ahead = segment.distance - getDistance(SceneGameActivity.this);
          // The outward push applies from 120 m before the segment's position until 40 m past it.
          if (ahead <= 120.0 && ahead >= -40.0) {
            int outward;
            // Direction 1 pushes the offset positive and every other non-zero direction pushes it
            // negative; the spoken side is taken from the same sign.
            if (segment.direction == 1) {
              outward = 1;
            } else {
              outward = -1;
            }
            // At 72 km/h the base push is 20 / 90 / 0.8 ≈ 0.278 offset per second.
            double push = getSpeed(SceneGameActivity.this) / 3.6 / 90.0 / 0.8;
            // Above a positive limit the push grows by a fortieth per km/h over: 72 km/h against a
            // limit of 60 gives 0.278 × 1.3 ≈ 0.361, or about 0.036 in a 0.1 s step.
            double scaledPush = segment.limit > 0 && getSpeed(SceneGameActivity.this) > segment.limit
                ? push * ((getSpeed(SceneGameActivity.this) - segment.limit) / 40.0 + 1.0) : push;
            setDriftOffset(SceneGameActivity.this, getDriftOffset(SceneGameActivity.this) + outward * scaledPush * dt);
            onDriftChanged(SceneGameActivity.this);
            // An offset of 2.5 in either direction slides the car off the road (counted, back to the
            // middle lane); the first time it reaches 0.5 in a segment, a one-time warning is spoken.
            if (Math.abs(getDriftOffset(SceneGameActivity.this)) >= 2.5) {
              notifyTurn(SceneGameActivity.this, true, "\u6ed1\u51fa\u5f2f\u9053\uff0c");
            } else if (!segment.flagged && Math.abs(getDriftOffset(SceneGameActivity.this)) >= 0.5) {
              segment.flagged = true;
              setDriftWarned(SceneGameActivity.this, true);
              speakLine(SceneGameActivity.this,
                  new StringBuilder().append("\u8f66\u5f80").append(outward > 0 ? "\u53f3" : "\u5de6")
                  .append("\u7529\u4e86\uff0c\u5feb")
                  .append(getSteerHint(SceneGameActivity.this, segment.direction)).append("\uff01")
                  .toString());
            } else {
              // Once the segment is flagged, every later tick below 2.5 also lands here, as does
              // any tick with a small offset.
              clearDriftWarning(SceneGameActivity.this);
            }
          }
        }
        // Segment progress is checked after drift handling, and play state is read again because
        // the crash branch or this check may have ended play; only a still-running drive updates
        // the HUD and reposts.
        checkSegmentProgress(SceneGameActivity.this);
        if (getPlayState(SceneGameActivity.this) == 2) {
          updateDriveState(SceneGameActivity.this);
          refreshDriveHud(SceneGameActivity.this);
          mainHandler(SceneGameActivity.this).postDelayed(this, 100L);
        }
      }
    }
  };
  private final Runnable driveFinisher = new Runnable() {
    @Override
    public void run() {
      // A one-shot end of the drive that completes only if mode 8 is still running and the game
      // has not already ended, for example by a crash.
      if (getGameMode(SceneGameActivity.this) == 8 && !isGameEnded(SceneGameActivity.this)
          && getPlayState(SceneGameActivity.this) == 2) {
        setDriveFinished(SceneGameActivity.this, true);
        finishDrive(SceneGameActivity.this);
      }
    }
  };
  private final List<long[]> driveLog = new ArrayList<>();
  private long lastSensorTime = 0L;
  private boolean sensorEnabled = false;
  private boolean sensorCalibrated = false;
  private MotionEvent pendingEvent = null;
  private boolean touchHandled = false;
  private Runnable resumeTask;
  private Runnable timeoutTask;
  private final SensorEventListener sensorListener;
  private SparseIntArray effectSoundIds;
  private List<long[]> touchLog;
  private boolean effectsLoaded;
  private Runnable effectTask;
  /*
   * Holds fixed data for the activity: sound resource ids, a garage of cars, a track table, and two
   * sets of guide texts, one for a fruit-cutting mode and one for a racing mode. Every field is
   * static and final, so all instances share the same tables and none of them changes at run time.
   */
    /**
     * Has twenty-seven entries drawn from only three raw resources, in a fixed order. An index
     * outside 0 to 26 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] durationTable = new int[]{
            R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_dotted, R.raw.duration_quarter, R.raw.duration_dotted, R.raw.duration_quarter, R.raw.duration_quarter,
            R.raw.duration_quarter, R.raw.duration_dotted, R.raw.duration_dotted, R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_half, R.raw.duration_half, R.raw.duration_dotted, R.raw.duration_quarter,
            R.raw.duration_half, R.raw.duration_half, R.raw.duration_quarter, R.raw.duration_half, R.raw.duration_dotted, R.raw.duration_dotted, R.raw.duration_dotted, R.raw.duration_quarter, R.raw.duration_half};
    private static final int bombSoundId = R.raw.bomb_sound;
    /**
     * Holds the same resource id as bombSoundId, so both names resolve to one raw resource.
     */
    private static final int fallbackLimit = bombSoundId;
    /**
     * This is a raw resource id, like the sound constants above, not a numeric level.
     */
    // Garage cars; the second column is the car's top speed.

    /**
     * Fruit-mode guide, one page per entry. The three screen bands map to sound position: left
     * sound goes to the top band, centre to the middle and right to the bottom. Prices come in
     * tiers of 1000, 2000 and 3000, and a round ends after a hundred fruits.
     */

    // Tracks, numbered from 1 in the first column.
    /**
     * Racing guide, one page per entry. By its rule, speed is gear times 20, so gear 7 means 140.
     * The engine tone changes every 20 up to 300, and the five lanes pan from fully left to fully
     * right.
     */

    /**
     * Index 0 is an empty string, and 1 to 4 name up, down, left and right, so a direction code of
     * 1 reads "up".
     */
  /*
   * Hosts several touch-driven mini-games (fishing, hunting, mining, fruit cutting and racing) plus
   * the menu that starts them, with spoken, sound and vibration feedback for each step. All touches
   * go to handleTouch, which sorts them by menu mode, phase and subPhase into taps, swipes, long
   * presses or held moves and calls that game's action. Timed work such as tension ticks, long-press
   * detection, hunt waits and result follow-ups is posted on one main-thread Handler, so the same
   * runnables can be cancelled with removeCallbacks. A shake listener and the server replies feed
   * into the same shared fields, and onGameResult picks the outcome handler for the current phase.
   */
  /**
   * The static accessor methods give the anonymous runnables, listeners and other classes in the
   * package access to this activity's private fields and methods.
   */
    private LinearLayout rootLayout;
    private TtsManager gameSession;
    private float mineDownX;
    private float mineDownY;
    private GridView sceneView;
    /**
     * Bound to the main looper, so every posted task runs on the UI thread and can safely touch
     * the views and game fields.
     */    // 1=钓鱼, 2=打猎, 6=寻宝挖矿, 7=切水果, 8=赛车
    /**
     * The game index passed to startGame (0 to 3); phase is derived from it there.
     */
    private int mode = 0;
    private int currentStock = 0;
    /**
     * Per-slot item counts, where -1 means not loaded yet and makes describeGame report that the
     * stock is still being read.
     */
    private final int[] stockCounts = {-1, -1, -1};

    private boolean inMenu = true;


    /**
     * An empty value makes startHuntWait do nothing, and startMining clears it.
     */
    private String runId = "";
    private int biteTimeoutMs = 3200;
    private int appearDelayMs = 1200;
    private int aimStep = 200;

    /**
     * Divides the finger's vertical movement during hunt aiming, so a swipe across this many
     * pixels moves the aim by aimStep units.
     */
    private float aimSpan = 0.0F;
    private float lastAimY = 0.0F;
    /**
     * Holds the fractional aim step left over from earlier move events, so slow drags still add up
     * to whole steps.
     */
    private float aimRemainder = 0.0F;
    /**
     * Total vertical distance moved during the current aiming touch; fireShot needs it above 24
     * px.
     */
    private float aimTravel = 0.0F;
    private long castStartMs = 0L;
    /**
     * Line tension in percent (0 to 100), raised by tensionTicker while the player holds and
     * reported on release.
     */
    private int tension = 0;
    private boolean pressing = false;
    private int coinCount = 0;
    private int gemCount = 0;
    private boolean canAdvance = false;
    private boolean mineBusy = false;

    /**
     * 0 means no repeated mining move; otherwise it holds the direction code that mineRepeatTask
     * keeps moving in.
     */
    private int heldDirection = 0;
    private boolean longPressed = false;

    private int pillCount = 0;

    private int topSpeed = 80;
    private double tiltZ = 0.0;

    private long frameStart = 0L;
    private long lastThrottleTime = 0L;
    private boolean crashed = false;
    private boolean raceLongPressed = false;
    /**
     * Largest pointer count seen since ACTION_DOWN, because the last finger up only reports the
     * pointers still present; racing uses it to detect two-finger gestures.
     */
    private int maxPointerCount = 0;
    /**
     * Holds a private copy from MotionEvent.obtain, which recordEvent recycles before replacing
     * it.
     */
    /**
     * Blocks fruit, race, hunt and generic lift handling, but is checked after the fishing-release
     * and mining branches, so those still work.
     */
    private boolean inputLocked = false;
    private final Runnable refreshTask;
    private final Runnable tensionTicker;
    private final SensorEventListener shakeListener;
    private final SparseIntArray soundIdMap;
    private final List<long[]> fruitCuts;
    private boolean fruitLongPressed;
    private final Runnable fruitLongPressTask;

    /**
     * Builds the timer runnables, the shake listener and the collections here so they hold this
     * instance; each runnable checks the phase again when it runs, because it can fire after the
     * game has changed.
     */
    public SceneGameActivity() {
        refreshTask = this::onRefreshTick;
        // 按住收线时每 100ms 增加张力，超过阈值时提示
        tensionTicker = new Runnable() {
            @Override
            public void run() {
                if (SceneGameActivity.isHolding(SceneGameActivity.this) && SceneGameActivity.getPhase(SceneGameActivity.this) == 1) {
                    // The step is at least 1 and the sum is capped at 100; for example, tension 95
                    // with a step of 10 becomes 100 and snaps the line on this tick.
                    SceneGameActivity.setTension(SceneGameActivity.this,
                            Math.min(100, SceneGameActivity.getTension(SceneGameActivity.this) + Math.max(1, SceneGameActivity.getTensionStep(SceneGameActivity.this))));
                    // Integer division gives the tenths figure, so tension 57 reads as 5 tenths
                    // followed by 57%.
                    SceneGameActivity.getTensionView(SceneGameActivity.this)
                            .setText("张力 " + SceneGameActivity.getTension(SceneGameActivity.this) / 10
                            + " 成（" + SceneGameActivity.getTension(SceneGameActivity.this) + "%）");
                    // Each warning fires once per pull because of its flag, even if tension stays
                    // above the threshold on later ticks.
                    if (SceneGameActivity.getTension(SceneGameActivity.this) >= SceneGameActivity.getStruggleThreshold(SceneGameActivity.this)
                            && !SceneGameActivity.isStruggleWarned(SceneGameActivity.this)) {
                        SceneGameActivity.setStruggleWarned(SceneGameActivity.this, true);
                        SceneGameActivity.playSoundFor(SceneGameActivity.this, EventCodes.FISH_STRUGGLE);
                        SceneGameActivity.speakFor(SceneGameActivity.this, "鱼在挣扎，注意松开。");
                        SceneGameActivity.vibrateFor(SceneGameActivity.this, 90L);
                    }
                    if (SceneGameActivity.getTension(SceneGameActivity.this) >= SceneGameActivity.getBreakThreshold(SceneGameActivity.this)
                            && !SceneGameActivity.isBreakWarned(SceneGameActivity.this)) {
                        SceneGameActivity.setBreakWarned(SceneGameActivity.this, true);
                        SceneGameActivity.playSoundFor(SceneGameActivity.this, EventCodes.LINE_WARNING);
                        SceneGameActivity.speakFor(SceneGameActivity.this, "快松开，要断线了。");
                        SceneGameActivity.vibrateFor(SceneGameActivity.this, 150L);
                    }
                    // At 100 the line snaps and the method returns without reposting, which ends
                    // the ticker.
                    if (SceneGameActivity.getTension(SceneGameActivity.this) >= 100) {
                        SceneGameActivity.onLineSnapped(SceneGameActivity.this);
                        return;
                    }
                    SceneGameActivity.getHandler(SceneGameActivity.this).postDelayed(this, 100L);
                }
            }
        };
        // 摇一摇检测
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] values = event.values;
                float x = values[0];
                float y = values[1];
                float z = values[2];
                double magnitude = Math.sqrt(x * x + y * y + z * z);
                long now = SystemClock.elapsedRealtime();
                // Compares the length of the three-axis reading with 16 and ignores shakes less
                // than 1200 ms after the last one; for example, (12, 10, 5) gives about 16.4 and
                // counts, while (10, 10, 5) gives 15 and does not.
                if (magnitude > 16.0 && now - SceneGameActivity.getLastShakeTime(SceneGameActivity.this) > 1200L) {
                    SceneGameActivity.setLastShakeTime(SceneGameActivity.this, now);
                    SceneGameActivity.vibrateFor(SceneGameActivity.this, 60L);
                    // Mining handles its own shake and returns, so onShake is not also called.
                    if (SceneGameActivity.getPhase(SceneGameActivity.this) == 6
                            && SceneGameActivity.canMineShake(SceneGameActivity.this)) {
                        SceneGameActivity.onMineShake(SceneGameActivity.this);
                        return;
                    }
                    SceneGameActivity.onShake(SceneGameActivity.this);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        soundIdMap = new SparseIntArray();
        fruitCuts = new ArrayList<>();
        fruitLongPressed = false;
        // Posted 600 ms after a finger goes down during an active fruit round; setting the flag
        // makes the matching ACTION_UP skip the slice.
        fruitLongPressTask = new Runnable() {
            @Override
            public void run() {
                if (SceneGameActivity.getPhase(SceneGameActivity.this) == 7 && !SceneGameActivity.isFruitLongPressed(SceneGameActivity.this)
                        && SceneGameActivity.getRoundState(SceneGameActivity.this) == 2) {
                    SceneGameActivity.setFruitLongPressed(SceneGameActivity.this, true);
                    SceneGameActivity.onFruitLongPress(SceneGameActivity.this);
                }
            }
        };
        // The accelerometer listener registered in onResume is the shake detector.
        sensorListener = shakeListener;
    }

    static long getEndMs(SceneGameActivity activity) {
        return activity.lastThrottleTime;
    }

    static void setCanAdvance(SceneGameActivity activity, boolean value) {
        activity.canAdvance = value;
    }

    static String gameTitleOf(SceneGameActivity activity, int index) {
        return activity.gameTitle(index);
    }

    /**
     * Rounds dp times screen density; at density 2.75, 16 dp becomes 44 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Moving to state 1 before posting blocks a second tap from queueing another startHunt during
     * the wait.
     */
    private void startHuntWait() {
        if (phase == 2 && subPhase == 0 && !runId.isEmpty()) {
            subPhase = 1;
            playSound(EventCodes.HUNT_WAIT);
            speak("等猎物出现，口哨响后从下往上滑，松手就开火。");
            handler.postDelayed(this::beginHunt, appearDelayMs);
        }
    }

    /**
     * The swipe distance is ignored; an upward swipe outside a game-specific branch only repeats
     * the hint.
     */
    private void onSwipeUp(float dy) {
        speak(buildHint());
    }

    /**
     * A layout under 200 px tall, or no layout, is taken as not yet measured and falls back to the
     * full screen height; the result is never below 300. For example, a 150 px layout on a 2000 px
     * screen gives 2000.
     */
    private float getContentHeight() {
        View layout = contentLayout;
        int height;
        if (layout != null) {
            height = layout.getHeight();
        } else {
            height = 0;
        }
        return Math.max(300.0F, height < 200 ? getResources().getDisplayMetrics().heightPixels : height);
    }

    static long getFrameStart(SceneGameActivity activity) {
        return activity.frameStart;
    }

    static void setPillCount(SceneGameActivity activity, int value) {
        activity.pillCount = value;
    }

    static float aimProgressOf(SceneGameActivity activity) {
        return activity.getAimProgress();
    }

    /**
     * Returns early when not pressing, so repeated lifts send only one release. The ticker is
     * stopped before the release is sent with the hold time and the final tension.
     */
    private void endPress() {
        if (!pressing) {
            return;
        }
        pressing = false;
        long elapsed = SystemClock.elapsedRealtime() - castStartMs;
        handler.removeCallbacks(tensionTicker);
        sendAction("release", elapsed, tension, null);
    }

    private boolean isTouchExplorationOn() {
        boolean enabled = false;
        try {
            // The string key is the platform name of the accessibility service. Any failure leaves
            // the result false.
            AccessibilityManager manager = (AccessibilityManager) getSystemService("accessibility");
            if (manager != null && manager.isTouchExplorationEnabled()) {
                enabled = true;
            }
        } catch (Throwable ignored) {}
        return enabled;
    }

    /**
     * The order of checks matters: menu selection comes first, mining digs in any round state, and
     * fruit only cuts during state 2. In state 0, fishing casts and every other phase goes to
     * startHuntWait, which does nothing outside hunting.
     */
    private void onTap() {
        if (inMenu) {
            ListMenuView menu = menuView;
            // Uses the menu view's own focus when it exists and falls back to the stored
            // focusIndex.
            handleCommand(menu != null ? menu.getFocusIndex() : focusIndex);
            return;
        }
        int current = phase;
        if (current == 6) {
            digMine();
            return;
        }
        if (current == 7 && subPhase == 2) {
            onFruitTap(1);
            return;
        }
        int state = subPhase;
        if (state == 0) {
            if (current == 1) {
                tryCast();
                return;
            }
            startHuntWait();
            return;
        }
        if (current == 2 && state == 2) {
            onAimTap();
            return;
        }
        speak(buildHint());
    }

    /**
     * currentStock keeps the raw value even for a bad slot or a negative count, while the per-slot
     * array stores at least 0.
     */
    private void setStock(int slot, int value) {
        currentStock = value;
        if (slot >= 0 && slot <= 2) {
            stockCounts[slot] = Math.max(0, value);
        }
    }

    static int getTopSpeed(SceneGameActivity activity) {
        return activity.topSpeed;
    }

    static void setCoinCount(SceneGameActivity activity, int value) {
        activity.coinCount = value;
    }

    static void adjustAimOf(SceneGameActivity activity, int delta, boolean fromSwipe) {
        activity.adjustAim(delta, fromSwipe);
    }

    /**
     * Creates the menu only once. Its focus callback stores the index and the user-input flag,
     * vibrates, and speaks the item only when the index is inside the menu list.
     */
    private void setupMenu() {
        if (menuView != null) {
            return;
        }
        (menuView = new ListMenuView(this)).setLegacyUi(true);
        menuView.setListener(new ListMenuView.MenuListener() {
            @Override
            public void onFocusChanged(int index, boolean userInput) {
                SceneGameActivity.setFocusIndex(SceneGameActivity.this, index);
                SceneGameActivity.setFocusFromUser(SceneGameActivity.this, userInput);
                try {
                    Haptics.vibrateGameFocus(SceneGameActivity.this);
                } catch (Throwable ignored) {}
                if (index >= 0 && index < SceneGameActivity.getMenuItems(SceneGameActivity.this).size()) {
                    SceneGameActivity.speakFor(SceneGameActivity.this, SceneGameActivity.getMenuItems(SceneGameActivity.this).get(index));
                }
            }

            @Override
            public void onItemClick(int position) {
                SceneGameActivity.onMenuItemChosen(SceneGameActivity.this, position);
            }
        });
    }

    private void recordEvent(MotionEvent event) {
        recyclePendingEvent();
        pendingEvent = MotionEvent.obtain(event);
    }

    /**
     * Every branch returns true, so the view always consumes the event stream and keeps getting
     * MOVE and UP events.
     */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = SystemClock.elapsedRealtime();
                maxPointerCount = event.getPointerCount();
                // Each game in an active round starts its own 600 ms long-press timer on
                // touch-down and cancels any timer left from an earlier touch first.
                if (phase == 6 && !inMenu) {
                    mineDownX = event.getX();
                    mineDownY = event.getY();
                    longPressed = false;
                    handler.removeCallbacks(mineLongPressTask);
                    handler.postDelayed(mineLongPressTask, 600L);
                }
                if (phase == 2 && subPhase == 2 && !inMenu) {
                    lastAimY = event.getY();
                    aimTravel = 0.0F;
                    aimSpan = getContentHeight();
                }
                if (phase == 7 && !inMenu && subPhase == 2) {
                    fruitLongPressed = false;
                    handler.removeCallbacks(fruitLongPressTask);
                    handler.postDelayed(fruitLongPressTask, 600L);
                }
                if (phase == 8 && !inMenu && subPhase == 2) {
                    raceLongPressed = false;
                    handler.removeCallbacks(raceLongPressTask);
                    handler.postDelayed(raceLongPressTask, 600L);
                }
                // Fishing starts reeling when the finger goes down; the matching lift is caught
                // first in ACTION_UP through pressing.
                if (phase == 1 && subPhase == 2) {
                    startPulling();
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                maxPointerCount = Math.max(maxPointerCount, event.getPointerCount());
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (phase == 7 && !inMenu) {
                    // Moving more than 25 px on either axis turns the touch into a swipe and
                    // cancels the pending long press.
                    if (Math.abs(event.getX() - downX) > 25.0F || Math.abs(event.getY() - downY) > 25.0F) {
                        handler.removeCallbacks(fruitLongPressTask);
                    }
                    return true;
                }
                if (phase == 8 && !inMenu) {
                    if (Math.abs(event.getX() - downX) > 25.0F || Math.abs(event.getY() - downY) > 25.0F) {
                        handler.removeCallbacks(raceLongPressTask);
                    }
                    return true;
                }
                if (phase == 6 && !inMenu) {
                    // A direction counts as a held move only after 450 ms. The first step happens
                    // at once and repeats start 500 ms later. Changing direction mid-hold only
                    // updates heldDirection, which the already posted repeat task then follows.
                    int direction = getMineDirection(event.getX(), event.getY());
                    if (direction != 0) {
                        handler.removeCallbacks(mineLongPressTask);
                        if (heldDirection == 0 && SystemClock.elapsedRealtime() - downTime > 450L) {
                            heldDirection = direction;
                            handler.removeCallbacks(mineRepeatTask);
                            moveMining(heldDirection);
                            handler.postDelayed(mineRepeatTask, 500L);
                        } else if (heldDirection != 0 && heldDirection != direction) {
                            heldDirection = direction;
                        }
                    }
                    return true;
                }
                if (phase == 2 && subPhase == 2 && !inMenu) {
                    float y = event.getY();
                    // Positive when the finger moves up. Tiny jitter of 0.5 px or less is ignored.
                    float delta = lastAimY - y;
                    lastAimY = y;
                    if (Math.abs(delta) > 0.5F) {
                        aimTravel += Math.abs(delta);
                        // For example, with aimSpan 1000 and aimStep 200, a 13 px upward move
                        // gives 2.6, so 2 steps are applied and 0.6 is kept; a further 3 px adds
                        // 0.6, giving 1.2, so 1 step with 0.2 kept. The cast truncates toward
                        // zero, so the remainder keeps the same sign as the movement.
                        float value = aimRemainder + delta / Math.max(1.0F, aimSpan) * Math.max(1, aimStep);
                        aimRemainder = value;
                        int steps = (int) value;
                        if (steps != 0) {
                            aimRemainder = value - steps;
                            adjustAim(steps, true);
                        }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // A fishing release takes priority over every other lift handling.
                if (pressing) {
                    endPress();
                    return true;
                }
                // After a mining long press the lift only stops the repeat and long-press timers,
                // so it is not also read as a dig or swipe.
                if (phase == 6 && longPressed) {
                    handler.removeCallbacks(mineRepeatTask);
                    handler.removeCallbacks(mineLongPressTask);
                    heldDirection = 0;
                    return true;
                }
                if (phase == 6 && !inMenu) {
                    handler.removeCallbacks(mineRepeatTask);
                    handler.removeCallbacks(mineLongPressTask);
                    // A lift that ended a held move is not also read as a swipe or tap.
                    boolean moved = heldDirection != 0;
                    heldDirection = 0;
                    if (moved) {
                        return true;
                    }
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    long dt = SystemClock.elapsedRealtime() - downTime;
                    // Moves beyond 40 px are direction swipes, and ties go to the vertical axis:
                    // up 1, down 2, left 3, right 4. A short move under 700 ms digs, and a slow
                    // one does nothing.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) > 40.0F) {
                        if (Math.abs(dy) >= Math.abs(dx)) {
                            moveMining(dy < 0.0F ? 1 : 2);
                        } else {
                            moveMining(dx > 0.0F ? 4 : 3);
                        }
                    } else if (dt < 700L) {
                        digMine();
                    }
                    return true;
                }
                if (inputLocked) {
                    return true;
                }
                if (phase == 7 && !inMenu) {
                    handler.removeCallbacks(fruitLongPressTask);
                    if (fruitLongPressed) {
                        fruitLongPressed = false;
                        return true;
                    }
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    long dt = SystemClock.elapsedRealtime() - downTime;
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    View root = rootLayout;
                    // Uses the root height once it is laid out and the screen height before that.
                    float total = root != null && root.getHeight() > 0 ? rootLayout.getHeight() : metrics.heightPixels;
                    float ratio = 0.5F;
                    if (total > 0.0F) {
                        ratio = downY / total;
                    }
                    // 按屏幕上、中、下三段划分切水果区域
                    int zone = 0;
                    // Splits by where the touch started: the top third is zone 0, the middle is 1
                    // and the bottom is 2. For example, downY 1300 on a 1800 px root gives 0.72,
                    // which is zone 2.
                    if (!(ratio < 0.33333334F)) {
                        zone = ratio > 0.6666667F ? 2 : 1;
                    }
                    // Slices on any swipe over 30 px or any quick touch; a slow still press that
                    // did not trigger the long-press task is ignored.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) > 30.0F || dt < 700L) {
                        sliceZone(zone);
                    }
                    return true;
                }
                if (phase == 8 && !inMenu) {
                    handler.removeCallbacks(raceLongPressTask);
                    if (raceLongPressed) {
                        raceLongPressed = false;
                        return true;
                    }
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    long dt = SystemClock.elapsedRealtime() - downTime;
                    // The racing swipe threshold is 48 dp in pixels, so it is the same physical
                    // size on any screen density.
                    float swipe = getResources().getDisplayMetrics().density * 48.0F;
                    int pointers = Math.max(maxPointerCount, event.getPointerCount());
                    // Reset here so the next race gesture starts counting fresh.
                    maxPointerCount = 0;
                    if (pointers >= 2) {
                        // Two-finger gestures need mostly vertical movement beyond the threshold;
                        // other long two-finger moves fall through to the tap check and do nothing
                        // if slow.
                        if (dy > swipe && Math.abs(dy) > Math.abs(dx)) {
                            onRaceTwoFingerDown();
                        } else if (dy < -swipe && Math.abs(dy) > Math.abs(dx)) {
                            onRaceTwoFingerUp();
                        } else if (dt < 700L) {
                            onRaceTwoFingerTap();
                        }
                        return true;
                    }
                    if (Math.max(Math.abs(dx), Math.abs(dy)) > swipe) {
                        if (Math.abs(dy) >= Math.abs(dx)) {
                            if (dy < 0.0F) {
                                onRaceSwipeUp();
                            } else {
                                onRaceSwipeDown();
                            }
                        } else {
                            // Horizontal swipes steer: left is 1 and right is 2.
                            steer(dx < 0.0F ? 1 : 2);
                        }
                    } else if (dt < 700L) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        View root = rootLayout;
                        float total = root != null && root.getHeight() > 0 ? rootLayout.getHeight() : metrics.heightPixels;
                        // A quick tap in the top half speaks the race description, and one in the
                        // bottom half speaks the current speed.
                        if (total > 0.0F && downY / total < 0.5F) {
                            speak(describeRace());
                        } else {
                            speak("时速" + this.speed);
                        }
                    }
                    return true;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                long dt = SystemClock.elapsedRealtime() - downTime;
                if (phase == 2 && subPhase == 2 && !inMenu) {
                    // A shot needs an upward lift of more than 24 px, vertical movement at least
                    // 1.2 times the horizontal, and more than 24 px of total aim travel; anything
                    // else only repeats the instruction.
                    if (downY - event.getY() > 24.0F && Math.abs(dy) >= Math.abs(dx) * 1.2F && aimTravel > 24.0F) {
                        releaseShot();
                        return true;
                    }
                    speak("请从下往上滑，松手就开火。");
                    return true;
                }
                // Hunt state 4 swallows lifts so they cannot fall through to the generic swipe and
                // tap handling.
                if (phase == 2 && !inMenu && subPhase == 4) {
                    return true;
                }
                // A swipe needs one axis at least 1.5 times the other and over 60 px. A diagonal
                // move such as dx 70 and dy 60 matches neither and still counts as a tap if it was
                // quick.
                if (Math.abs(dy) >= Math.abs(dx) * 1.5F && Math.abs(dy) > 60.0F) {
                    if (dy < 0.0F) {
                        onSwipeUp(dy);
                    } else {
                        onSwipeDown(dy);
                    }
                } else if (Math.abs(dx) >= Math.abs(dy) * 1.5F && Math.abs(dx) > 60.0F) {
                    if (dx > 0.0F) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else if (dt < 700L) {
                    onTap();
                }
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Music failures are swallowed so a game still starts without background music.
     */
    private void playSceneMusic(String scene) {
        try {
            BackgroundMusicManager.get(this).setScene(scene);
        } catch (Throwable ignored) {}
    }

    static int getLives(SceneGameActivity activity) {
        return activity.lives;
    }

    static void setGemCount(SceneGameActivity activity, int value) {
        activity.gemCount = value;
    }

    static ArrayList primaryEntriesOf(SceneGameActivity activity) {
        return activity.getOptionRows();
    }

    /**
     * stopAll runs first so timers from the previous game cannot fire into the new one. Index 0
     * maps to phase 1, 1 to 2, 2 to 7 and anything else to 8. Fishing has no prepare step.
     */
    private void startGame(int index) {
        resetAll();
        mode = index;
        phase = index == 0 ? 1 : index == 1 ? 2 : index == 2 ? 7 : 8;
        subPhase = 0;
        resetRound();
        titleView.setText(gameTitle(index));
        subtitleView.setText("");
        playSceneMusic("sg_menu");
        playSound(EventCodes.GAME_START);
        if (index == 1) {
            prepareHunt();
        }
        if (index == 2) {
            prepareFruit();
        }
        if (index == 3) {
            prepareRace();
        }
        refreshSceneUi();
    }

    private boolean onGenericTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    private String describeGame(int index) {
        // Indexes 2 and 3 return fixed text, so only indexes 0 and 1 reach the stock lookup.
        if (index == 2) {
            return "开始切水果";
        }
        if (index == 3) {
            return "开始赛车";
        }
        int count;
        if (index >= 0 && index <= 2) {
            count = stockCounts[index];
        } else {
            count = -1;
        }
        if (count < 0) {
            return "开始游戏，当前库存读取中";
        }
        return "开始游戏，当前共有" + count + getBaitName(index) + getItemName(index);
    }

    private void setGestureExclusion(boolean enabled) {
        // Gesture exclusion rects exist only from API 29, and posting waits until the root view
        // has been laid out.
        if (Build.VERSION.SDK_INT >= 29) {
            View view = rootLayout;
            if (view != null) {
                view.post(() -> updateGestureExclusion(enabled));
            }
        }
    }

    static long getLastEventTime(SceneGameActivity activity) {
        return activity.lastEventTime;
    }

    static void setRoundState(SceneGameActivity activity, int state) {
        activity.subPhase = state;
    }

    static ArrayList secondaryEntriesOf(SceneGameActivity activity) {
        return activity.getDefaultLevelList();
    }

    /**
     * Sets mining up directly instead of through startGame, resetting the round flags and clearing
     * runId before showing the mine menu.
     */
    private void startMining() {
        resetAll();
        phase = 6;
        subPhase = 0;
        pressing = false;
        runId = "";
        canAdvance = false;
        mineBusy = false;
        titleView.setText("寻宝挖矿");
        subtitleView.setText("");
        playSceneMusic("sg_menu");
        showMiningSubMenu();
    }

    private void onTimedRelease() {
        if (phase == 1 && subPhase == 2) {
            // Reports a release at the longest hold time (biteTimeoutMs plus 200, for example 3400
            // ms for 3200) with tension 100.
            sendAction("release", biteTimeoutMs + 200, 100, null);
        }
    }

    /**
     * Every phase not matched below, including hunting, reaches the hunt handlers at the end. A
     * fishing loss whose message mentions a broken line plays the line-broken sound and follow-up;
     * any other fishing loss only plays a sound and schedules nothing.
     */
    private void onGameResult(String result, String message) {
        boolean win = "win".equals(result);
        int current = phase;
        if (current == 8) {
            if (win) {
                handler.postDelayed(this::onRaceWin, 400L);
                return;
            }
            handler.postDelayed(this::onRaceLose, 400L);
            return;
        }
        if (current == 7) {
            if (win) {
                playSound(EventCodes.FRUIT_WIN);
                handler.postDelayed(this::onFruitWin, 500L);
                return;
            }
            handler.postDelayed(this::onFruitLose, 600L);
            return;
        }
        if (current == 1) {
            if (win) {
                playSound(EventCodes.FISH_CAUGHT);
                handler.postDelayed(this::onFishWin, 650L);
                return;
            }
            if (message != null && (message.contains("断线") || message.contains("线断"))) {
                playSound(EventCodes.LINE_BROKEN);
                handler.postDelayed(this::onFishLineBroken, 300L);
                return;
            }
            playSound(EventCodes.FISH_LOST);
            return;
        }
        if (win) {
            handler.postDelayed(this::onHuntWin, 240L);
            handler.postDelayed(this::onHuntWinFollowUp, 700L);
            return;
        }
        handler.postDelayed(this::onHuntLose, 240L);
    }
  /*
   * Runs a scene-based game screen whose active mode is chosen by the integer `phase`. Phase 6 is a
   * mining mode backed by server calls, and phases 7 and 8, with `subPhase` equal to 2, gate timed cue
   * handling and speed control. Each Retrofit callback on `ApiService` first drops its result if the
   * activity is finishing or destroyed, then rechecks the phase, so a reply that arrives after the
   * player has left a mode is ignored. Results become text passed to `speakLine`, subtitle text, or
   * a list menu from `showOptionMenu`, whose parallel label and command lists pair each visible
   * entry with a command string. Package-level static methods let other classes read and write
   * private fields and call private methods.
   */

    /**
     * Fallback option table that `getOptionTable` returns whenever `carList` is null or empty.
     */
    /**
     * Bound to the main looper, so work posted here, such as `playSound`'s `onDone`, runs on the
     * UI thread.
     */
    private View overlayView;

    /**
     * Selects the active mode: server callbacks act only in phase 6, `checkTimeout` only in phase
     * 7, and the speed controls only in phase 8.
     */

    private int buyIndex = 0;
    private int retryCount = 0;
    /**
     * `hintLog` and `commands` are parallel lists: the label at index i belongs to the command at
     * index i, and `showOptionMenu` refills both together.
     */
    private final List<String> hintLog = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();

    /**
     * Sub-state inside a mode; the timeout and speed methods require it to equal 2 along with
     * phase 7 or 8.
     */
    private int subPhase = 0;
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
    private boolean fruitPaused = false;
    private String lastDirection = "";
    /**
     * Upper bound that `increasePower` applies to `speed`.
     */
    private int accel = 20;
    /**
     * Amount that `decreasePower` subtracts from `speed` on each call.
     */
    private int brakeStep = 26;
    private int finishDistance = 0;
    private int bonus = 0;
    private double carOffset = 0;
    private double tiltY = 0;
    private boolean boosting = false;

    private double bestDistance = 0;
    /**
     * When non-empty, replaces `DEFAULT_OPTIONS` as the option table.
     */
    private ArrayList<Object[]> carList = null;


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
        inMenu = true;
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

    static double getCarOffset(SceneGameActivity activity) {
        return activity.carOffset;
    }

    static void setMaxDelta(SceneGameActivity activity, int value) {
        activity.maxDelta = value;
    }

    static void handleBoardMove(SceneGameActivity activity, int first, int second) {
        activity.moveMining(activity.getMineDirection(first, second));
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
        startRound();
    }

    /**
     * 拉取矿区状态：坐标(x/y)、是否在矿点(on_spot)、音效(sound)与描述(text)，
     * 刷新标题「x<x>y<y>。」并播报。
     */
    private void loadMiningState() {
        // Ignores the call while `busy` is set.
        if(busy) return;
        busy = true;
        apiService.miningState(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                // Drops the reply if the activity is closing, before any state is touched.
                if(isFinishing() || isDestroyed()) return;
                setBusy(SceneGameActivity.this, false);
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
                setCursorX(SceneGameActivity.this, JsonUtils.getInt(d, "x"));
                setCursorY(SceneGameActivity.this, JsonUtils.getInt(d, "y"));
                setCanTap(SceneGameActivity.this, JsonUtils.getBooleanOrDefault(d, "on_spot", false));
                String sound = JsonUtils.getStringField(d, "sound");
                // The constant is on the left, so a missing sound field simply skips the cue.
                if("mine_spot".equals(sound)) {
                    playSpeechCue(SceneGameActivity.this, EventCodes.MINE_SPOT);
                }
                String text = JsonUtils.getStringField(d, "text");
                // Builds "x" + `getCursorX` + "y" + `getCursorY` + "。" followed by the server text, or
                // a fixed quiet-surroundings line when the text is null or empty. For example, 3
                // and 5 with empty text give "x3y5。四周静悄悄的，什么动静也没有。".
                String line = "x" + getCursorX(SceneGameActivity.this) + "y" + getCursorY(SceneGameActivity.this) + "。"
                        + (TextUtils.isEmpty(text) ? "四周静悄悄的，什么动静也没有。" : text);
                getSubtitleView(SceneGameActivity.this).setText(line);
                speakLine(SceneGameActivity.this, line);
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if(isFinishing() || isDestroyed()) return;
                setBusy(SceneGameActivity.this, false);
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
                AccessibilityGuard.setAccessibilityLabel(overlayView, "场景游戏");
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
        activity.digMine();
    }

    /**
     * 拉取脚下矿井的挖掘情况并播报。
     */
    private void loadDiggers() {
        // Unlike the state and ranking loaders, neither checks nor sets `busy`, so repeated calls
        // each send a request.
        apiService.miningDiggers(authHeader).enqueue(new Callback<JsonObject>() {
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
        // Acts only in phase 8 with `subPhase` equal to 2, and not after a crash or during a boost.
        if(phase != 8 || subPhase != 2 || crashed) return;
        if(boosting) return;
        // Adds 50, capped at `topSpeed`. For example, speed 60 with `topSpeed` 80 becomes 80, not
        // 110.
        speed = Math.min(topSpeed, speed + 50);
        // Uses `elapsedRealtime`, a monotonic clock that wall-clock changes do not affect.
        lastThrottleTime = android.os.SystemClock.elapsedRealtime();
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
        activity.redrawBoardView();
    }

    /**
     * 拉取今日踩雷排行并以列表展示。
     */
    private void loadMineRanking() {
        if(busy) return;
        busy = true;
        speak("正在获取今日踩雷排行");
        apiService.miningMineRank(authHeader, "mine").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if(isFinishing() || isDestroyed()) return;
                setBusy(SceneGameActivity.this, false);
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
                setBusy(SceneGameActivity.this, false);
                if(getPhase(SceneGameActivity.this) == 6) { speakLine(SceneGameActivity.this, "网络异常，踩雷排行获取失败。"); updateScore(SceneGameActivity.this); }
            }
        });
    }

    private void handleCellTouch(Cue c) {
        handleCellHit(c);
    }

    private void decreasePower() {
        if(phase != 8 || subPhase != 2 || crashed) return;
        if(boosting) return;
        // Subtracts `brakeStep`, floored at 0. For example, speed 20 with step 26 becomes 0.
        speed = Math.max(0, speed - brakeStep);
        // Records the time of this decrease, alongside `lastThrottleTime`, which `increasePower`
        // stamps.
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

    static void setBrakeStep(SceneGameActivity activity, int value) {
        activity.brakeStep = value;
    }

    static void handleKeyCode(SceneGameActivity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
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
        apiService.miningPills(authHeader).enqueue(new Callback<JsonObject>() {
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
                setPillCount(SceneGameActivity.this, JsonUtils.getIntOrDefault(d, "pills", 0));
                String text = JsonUtils.getStringField(d, "text");
                if(!TextUtils.isEmpty(text)) speakLine(SceneGameActivity.this, text);
            }
            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) { }
        });
    }

    private void checkTimeout() {
        // Runs only in phase 7 with `subPhase` equal to 2 and not while paused.
        if(phase != 7 || subPhase != 2 || fruitPaused) return;
        // Reports `cueElapsed` + 300 ms, capped at 899000. For example, 1000 gives 1300 and 899500
        // gives 899000.
        cueElapsed = SystemClock.elapsedRealtime() - fruitStartTime;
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

    static void setTopSpeed(SceneGameActivity activity, int value) {
        activity.topSpeed = value;
    }

    static String describeItem(SceneGameActivity activity, int index) {
        return activity.describeGame(index);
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
        apiService.miningRanking(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if(isFinishing() || isDestroyed()) return;
                setBusy(SceneGameActivity.this, false);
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
                setBusy(SceneGameActivity.this, false);
                if(getPhase(SceneGameActivity.this) == 6) { speakLine(SceneGameActivity.this, "网络异常，排行获取失败。"); updateScore(SceneGameActivity.this); }
            }
        });
    }

    private void handleCellTap(Cue c) {
        // Taps are ignored while paused and for any cue whose state is no longer 0.
        if(fruitPaused) return;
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
        activity.handleCommand(activity.commands.indexOf(first));
    }
  /*
   * Runs a screen that hosts several voice-guided mini games: fishing, a fire action, mining
   * records, fruit cutting and a racing mode with corners. Two counters, phase for the current
   * screen and subPhase for the step within it, gate every handler and delayed callback, so a stale
   * callback does nothing once the player has moved on. Menu openers reset state, set phase, show an
   * option menu and speak the focused entry. Network calls through ApiService return on the main
   * thread, check that the activity is alive and still in the expected phase, and only then touch
   * views. Static package-level accessors let helper classes read and write race state and trigger
   * redraws.
   */

    /**
     * openFruitListen reads this with the same index i as sceneNames and speaks each entry as a
     * price in silver per fruit. Index 0 gives 1000. With only 27 entries, a longer sceneNames
     * would throw ArrayIndexOutOfBoundsException.
     */
    /**
     * openGuide turns each entry into a menu row tagged "guideitem", followed by a back row.
     */

    /**
     * Bound to the main looper, so delayed steps such as the bite, the release and the start cue
     * run on the UI thread and can touch views directly.
     */

    /**
     * Phase values checked in this file: 1 fishing, 2 fire, 4 mode menus, 5 shop, 6 mining, 7
     * fruit cutting, 8 pending ending.
     */
    private boolean enabled = true;
    /**
     * Step within the current phase; in fishing it goes 0 idle, 1 cast, 2 bitten.
     */
    /**
     * Every menu opener clears this, and tryCast refuses to cast while it is empty.
     */
    /**
     * Milliseconds between a cast and the bite in tryCast.
     */
    private int biteDelayMs = 1600;
    /**
     * Milliseconds between the bite and onTimedRelease.
     */
    /**
     * triggerFire sends this plus 200, so 15200 by default.
     */
    private int aimDistance = 0;
    private boolean finishOnExit = false;
    /**
     * Set before the records request, so a second fetchMineRecords call returns at once while that
     * request is outstanding.
     */
    private final List<Cue> targets = new ArrayList<>();
    private long startTime = 0L;
    /**
     * Runnables posted to handler are kept here so clearPendingTasks can remove them all.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private int earnedSilver = 0;
    private int slicedCount = 0;
    /**
     * Corner segments in order; applyCornerTurn reads the one at cornerIndex, clamped to the last
     * entry.
     */
    private final List<CornerSegment> corners = new ArrayList<>();
    /**
     * Same pattern as pendingTasks, cancelled by cancelScheduledTasks.
     */
    private final List<Runnable> endTasks = new ArrayList<>();
    private int cornerIndex = 0;
    /**
     * Unless the turn is forced, applyCornerTurn does nothing while this is between 1 and 5
     * inclusive, and it resets this to 3.
     */
    /**
     * Steering input whose sign picks the direction in applyCornerTurn.
     */
    private int gearIndex = 0;
    private long spinStart = 0;
    private final List<long[]> pendingCuts = new ArrayList<>();
    /**
     * Held event for dispatchPendingEvent, which takes it once and then recycles it.
     */
    private boolean dispatching = false;

    /**
     * Requests the player's mining records and, on success, shows up to ten of them as a spoken
     * option menu, or announces why there are none.
     */
    private void fetchMineRecords() {
        if (busy) return;
        busy = true;
        speak("正在获取我的记录");
        apiService.miningMyRecords(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Results are dropped once the activity is ending or the player has left the
                // mining screen, phase 6.
                if (isFinishing() || isDestroyed()) return;
                setLoading(SceneGameActivity.this, false);
                setBusy(SceneGameActivity.this, false);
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
                setBusy(SceneGameActivity.this, false);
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
    private void recordFruitTimeout() {
        if (phase != 7) return;
        if (subPhase != 2) return;
        if (fruitPaused) return;
        cueElapsed = SystemClock.elapsedRealtime() - fruitStartTime;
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
     * Opens the buy screen at once and then fills in the ammo count when the shop request returns.
     * A success message from the server is spoken after the prefix.
     */
    private void openShop(int modeId, String prefix) {
        resetAll();
        phase = 5;
        subPhase = 0;
        finishOnExit = false;
        runId = "";
        buyIndex = modeId;
        buyReturnMode = modeId;
        mode = modeId;
        titleView.setText("购买" + getItemName(modeId));
        playSceneMusic("sg_menu");
        showBuyMenu();
        JsonObject body = new JsonObject();
        body.addProperty("mode", modeName(modeId));
        apiService.sceneShop(authHeader, body).enqueue(new Callback<JsonObject>() {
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
    static int getSpeed(SceneGameActivity activity) { return activity.speed; }
    static void setRecords(SceneGameActivity activity, ArrayList list) { activity.carList = list; }
    static void invokeRedrawBoardView(SceneGameActivity activity) { activity.redrawBoardView(); }
    /**
     * Fetches the mining stats and speaks their "text" field. It has no busy guard, and on an
     * unsuccessful reply it speaks the message taken from the whole response rather than the body.
     */
    private void fetchMiningStats() {
        apiService.miningStats(authHeader).enqueue(new Callback<JsonObject>() {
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
     * Handles the car leaving the track. An explicit direction wins. Otherwise the sign of carOffset
     * decides, and failing that the current corner's direction does. For example, with carOffset at
     * 0, three corners and cornerIndex 5, corner 2 is used, and its direction 1 maps to 1 while 2
     * maps to -1. Steering, tilt and hold are then reset, offTrackCount counts it, and the car is
     * redrawn.
     */
    private void applyCornerTurn(boolean forced, String name, int direction) {
        if (!forced && lives >= 1 && lives <= 5) return;
        int target = direction;
        if (target == 0) {
            if (carOffset > 0) target = 1;
            else if (carOffset < 0) target = -1;
            else if (!corners.isEmpty()) {
                int idx = Math.min(cornerIndex, corners.size() - 1);
                int d = corners.get(idx).direction;
                if (d != 0) target = d == 1 ? 1 : -1;
            }
        }

        // The steering value is saved before it is zeroed and ends up in bestDistance.
        double from = carOffset;
        lives = 3;
        carOffset = 0;
        tiltY = 0;
        tiltZ = 0;
        holding = false;
        offTrackCount++;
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
        subPhase = 0;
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
    static void setRaceStarted(SceneGameActivity activity, boolean b) { activity.boosting = b; }
    static void notifyTurn(SceneGameActivity activity, boolean forced, String name) { activity.scheduleTurn(forced, name); }
    /**
     * Runs only from the cast step of fishing, so a bite posted after the player has left does
     * nothing. It moves to step 2, vibrates for 260 ms and schedules the release check biteTimeoutMs
     * later, 3200 ms by default.
     */
    private void onFishBite() {
        if (phase != 1) return;
        if (subPhase != 1) return;
        subPhase = 2;
        setHapticLevel(EventCodes.SOUND_BITE);
        vibrate(260);
        speak("鱼咬钩了！按住屏幕收线，松开起竿。");
        // Posted directly rather than through pendingTasks, so clearPendingTasks does not remove
        // it.
        handler.postDelayed(() -> onTimedRelease(), biteTimeoutMs);
    }

    /**
     * Fires only in phase 2, step 2, sending timeoutMs plus 200 and the current aimDistance.
     */
    private void triggerFire() {
        if (phase != 2) return;
        if (subPhase != 2) return;
        sendAction("fire", timeoutMs + 200, 0, aimDistance);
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
        subPhase = 0;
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

    static int getCornerIndex(SceneGameActivity activity) { return activity.cornerIndex; }
    static void setLastEventTime(SceneGameActivity activity, long t) { activity.lastEventTime = t; }
    static void invokeCheckEnding(SceneGameActivity activity) { activity.checkEnding(); }

    /**
     * Casts only in phase 1 from the idle step and only once a run id exists. The bite is then
     * posted after biteDelayMs, 1600 ms by default.
     */
    private void tryCast() {
        if (phase != 1) return;
        if (subPhase != 0) return;
        if (runId.isEmpty()) return;
        subPhase = 1;
        setHapticLevel(EventCodes.SOUND_CAST);
        speak("抛竿了，等鱼咬钩。");
        handler.postDelayed(() -> onFishBite(), biteDelayMs);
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
            forwardTouch(ev, 1);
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
        if (phase == 8 && subPhase == 2) {
            playSound(EventCodes.SOUND_PENDING, () -> onPendingTick());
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
        String message = "已经切了" + slicedCount + "个水果，当前收益" + earnedSilver + "银两";
        String s2 = "已经出现" + missed + "个水果，还没出来的还有" + notOut + "个";
        showOptionMenu("切水果进度",
                new String[]{message, s2, "返回", "退出游戏"},
                new String[]{"fruitstat_cut", "fruitstat_appear", "fruit_back", "fruit_exit"}, 0);
        setHapticLevel(EventCodes.SOUND_MENU);
        speak(message);
    }

    static List getCorners(SceneGameActivity activity) { return activity.corners; }
    static void setSteerInput(SceneGameActivity activity, double v) { activity.carOffset = v; }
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
        subPhase = 0;
        finishOnExit = false;
        runId = "";
        mode = modeId;
        titleView.setText(getActionName(modeId));
        subtitleView.setText("");
        playSceneMusic("sg_menu");
        if (modeId == 2) {
            showOptionMenu(getActionName(modeId),
                    new String[]{describeGame(modeId), "今日排行", "试听水果", "玩法说明", "返回"},
                    new String[]{"play", "rank", "listen", "fruitguide", "back"}, 0);
        } else if (modeId == 3) {
            showOptionMenu(getActionName(modeId),
                    new String[]{describeGame(modeId), "今日排行", "玩法说明", "返回"},
                    new String[]{"play", "rank", "raceguide", "back"}, 0);
        } else {
            showOptionMenu(getActionName(modeId),
                    new String[]{describeGame(modeId), "购买" + getItemName(modeId), "今日排行", "返回"},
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

  /*
   * Runs an audio-driven scene game screen with several sub-games picked from spoken menus, such as
   * fishing, hunting, mining, fruit cutting and racing. The int fields scene and gameState decide
   * what each input may do: cut and brake calls do nothing unless scene matches their game and
   * gameState is 2, and finishing a race moves gameState to 4 so a repeat finish is ignored. Fruit
   * cuts go to the server as actions stamped with milliseconds since fruitStartTime. The race keeps
   * speed, lane and distance, and a looping engine sound follows them. Static package-level
   * accessors let the anonymous Retrofit callbacks and other classes read or change private state.
   */

    /** Engine loop sounds, one per speed level (1..16). */
    private static final int SECONDARY_SOUND_ID = R.raw.sound_secondary;

    /**
     * Null until a pool exists; every method that uses it checks it first, and a null pool leaves
     * the engine sound unchanged.
     */
    private String token;
    private TextView titleText;
    private TextView subtitleText;
    /**
     * Active screen: 0 is the top menu, 4 the car select and race guide screens, 7 fruit cutting
     * and 8 racing, as the guards in this class test.
     */
    private int scene = 0;
    private int menuIndex = 0;
    private int menuLevel = 0;
    private final List<String> menuItems = hintLog;
    /**
     * 2 means a run is in progress for both fruit and race; finishRace moves it to 4 and the menu
     * screens reset it to 0.
     */
    private int gameState = 0;
    /**
     * Empty means no server run is open; cuts are neither reported nor sent from the queue while
     * it is empty.
     */
    private String gameTag = "";
    /**
     * While true, sendNextCut leaves the queued cuts where they are.
     */
    private boolean reporting = false;
    private int countLimit = 6;
    private int cueDistance = 60;
    private int maxProgress = 100;
    private int raceLength = 0;
    private int bestScore = 0;
    private boolean paused = false;
    private boolean started = false;
    /**
     * Cues of the current fruit run; endFruit dismisses every one of them.
     */
    private long fruitStartTime = 0L;
    private boolean fruitOver = false;
    private long fruitOverTime = 0L;
    private String infoText = "";
    private int maxSpeed = 80;
    private int carAccel = 0;
    private int carBrake = 0;
    private long raceTick = 0L;
    private long raceStartTime = 0L;
    private int offTrackCount = 0;
    /**
     * 3 is the centre lane: the engine pan is (lane - 3) / 2, so lane 1 pans fully left and lane 5
     * fully right.
     */
    private int lanePosition = 3;
    /**
     * True while a race sound must finish first; brake is ignored and onRaceSoundDone resumes the
     * race only if the flag is still set.
     */
    private boolean raceSoundPending = false;
    private boolean fruitSoundPending = false;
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


    /**
     * Clears any running scene, shows the six-entry top menu whose action keys lead to each game
     * or exit, then speaks the focused entry.
     */
    private void showSceneMenu() {
        resetScene();
        phase = 0;
        subPhase = 0;
        started = false;
        runId = "";
        titleText.setText("\u573a\u666f\u6e38\u620f");
        subtitleText.setText("");
        playSceneMusic("sg_menu");
        showOptionMenu("\u573a\u666f\u6e38\u620f",
                new String[]{"\u5f00\u5fc3\u9493\u9c7c", "\u5f00\u5fc3\u72e9\u730e", "\u5bfb\u5b9d\u6316\u77ff",
                        "\u5f00\u5fc3\u5207\u6c34\u679c", "\u6781\u901f\u8d5b\u8f66", "\u9000\u51fa"},
                new String[]{"fish_menu", "hunt_menu", "mining", "fruit_menu", "race_menu", "exit"}, 0);
        playSound(R.raw.sound_menu);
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
        if (phase == 7 && subPhase == 2) {
            playSound(R.raw.fruit_start, () -> onFruitStartSoundDone());
            return;
        }
        fruitSoundPending = false;
    }

    private void playAlertSound() {
        playSound(R.raw.alert);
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
        showOptionMenu("\u57cb\u85cf\u5b9d\u8d1d",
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
        updateScore(activity);
    }

    /** A cut that hit no cue. */
    private void cutEmpty(int column) {
        // Ignored unless a fruit run is active, has a run id and has not ended.
        if (phase == 7 && subPhase == 2 && !runId.isEmpty() && !fruitOver) {
            playColumnSound(CUT_SOUND_ID, column, 0.9F);
            // Cue id 0 tells the server the cut hit nothing; the time is milliseconds since
            // fruitStartTime.
            recordFruitCut("cut", SystemClock.elapsedRealtime() - fruitStartTime, column, 0);
        }
    }

    private void playNoticeSound() {
        playSound(R.raw.notice);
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
                    loadRaceSounds();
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
                            Runnable fade = () -> fadeStep(stream, left, fadeIn, right, oldStream, currentStep, fadeOut);
                            if (step == 1) {
                                fade.run();
                            } else {
                                scheduleTask(fade, (step - 1) * 15L);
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
        playSound(R.raw.mining);
        showOptionMenu("\u5bfb\u5b9d\u6316\u77ff",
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
        activity.redrawBoardView();
    }

    /** Cuts the cue at the column, or else the first free column from there on. */
    private void cutAt(int column) {
        if (phase == 7 && subPhase == 2 && !runId.isEmpty() && !fruitOver) {
            long elapsed = SystemClock.elapsedRealtime() - fruitStartTime;
            // A cue found in the cut column at this moment is hit: its loop stops, it leaves play
            // and its id is reported.
            Cue cue = findCue(column, elapsed);
            if (cue != null) {
                playColumnSound(CUT_SOUND_ID, column, 0.9F);
                stopFruitSound(cue);
                cue.state = 2;
                recordFruitCut("cut", elapsed, column, cue.id);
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
        playSound(R.raw.chime);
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
        showOptionMenu("\u5bfb\u5b9d\u6316\u77ff",
                new String[]{"\u8fdb\u5165\u5bfb\u5b9d\u6316\u77ff", "\u8d2d\u4e70\u7597\u4f24\u4e39\u836f",
                        "\u4eca\u65e5\u6392\u884c", "\u8e29\u96f7\u6392\u884c", "\u6211\u7684\u8bb0\u5f55", "\u8fd4\u56de"},
                new String[]{"mine_play", "mine_pillshop", "mine_rank", "mine_mrank", "mine_records", "mine_back"}, 0);
        loadMiningState();
    }

    static int getAimDistance(SceneGameActivity activity) {
        return activity.aimDistance;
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
        if (!fruitCuts.isEmpty() && !runId.isEmpty() && !reporting) {
            long[] cut = fruitCuts.remove(0);
            sendAction("cut", cut[0], (int) cut[1], (int) cut[2]);
        }
    }

    private void playBellSound() {
        playSound(R.raw.bell);
    }

    /**
     * Acts only on a running race, so a second call after gameState has become 4 does nothing.
     */
    private void finishRace() {
        if (subPhase != 2) {
            return;
        }
        // Elapsed time is at least 1 ms, even if the clock reads the same as the start.
        long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - raceStartTime);
        // The state changes before timers, engine sound and sensors stop, and only then is the
        // finish reported with the elapsed time.
        subPhase = 4;
        stopRaceTimers();
        stopEngineSound();
        stopSensors();
        sendRaceAction("finish", elapsed);
    }

    /**
     * Resets to the car select screen. The car list is fetched from the server only while carList
     * is null; after that the cached list is shown at once.
     */
    private void showCarSelect() {
        resetScene();
        phase = 4;
        subPhase = 0;
        started = false;
        runId = "";
        menuLevel = 3;
        titleText.setText("\u9009\u62e9\u8d5b\u8f66");
        playSceneMusic("sg_menu");
        if (carList == null) {
            speak("\u6b63\u5728\u4ece\u670d\u52a1\u5668\u8bfb\u53d6\u8f66\u5e93\u6e05\u5355");
            apiService.sceneInfo(token).enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Callbacks do nothing once the activity is finishing or destroyed; a failed
                    // request falls back to defaultCars.
                    if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                        SceneGameActivity.setCarList(SceneGameActivity.this, SceneGameActivity.defaultCars(SceneGameActivity.this));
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
        activity.loadRank(activity.mode);
    }

    /**
     * Resumes only if the flag is still set, the fruit run is still active and it has not ended.
     */
    private void onFruitStartSoundDone() {
        if (fruitSoundPending) {
            fruitSoundPending = false;
            if (phase == 7 && subPhase == 2 && !fruitOver) {
                resumeFruit();
            }
        }
    }

    private void playTickEffect() {
        playEffect(R.raw.tick);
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
        phase = 4;
        subPhase = 0;
        started = false;
        runId = "";
        menuLevel = 3;
        titleText.setText("\u73a9\u6cd5\u8bf4\u660e");
        playSceneMusic("sg_menu");
        List<String> labels = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        String[] guideItems = SceneGameActivity.GUIDE_ITEMS;
        for (String item : guideItems) {
            labels.add(item);
            actions.add("guideitem");
        }
        labels.add("\u8fd4\u56de");
        actions.add("raceguideback");
        showOptionMenu("\u73a9\u6cd5\u8bf4\u660e", labels.toArray(new String[0]), actions.toArray(new String[0]), 0);
        playSound(R.raw.sound_menu);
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
        playEffect(R.raw.pop);
    }

    /**
     * Resumes only if the flag is still set and the race is still running and not stopped.
     */
    private void onRaceSoundDone() {
        if (raceSoundPending) {
            raceSoundPending = false;
            if (phase == 8 && subPhase == 2 && !raceStopped) {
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
                + JsonUtils.formatCount((long) distance) + "\u7c73";
        showOptionMenu("\u8d5b\u8f66\u8fdb\u5ea6",
                new String[]{position,
                        new StringBuilder().append("\u7528\u65f6").append(minutes > 0 ? minutes + "\u5206" : "").append(seconds)
                                .append("\u79d2\uff0c\u51b2\u51fa\u8d5b\u9053").append(offTrackCount).append("\u6b21").toString(),
                        "\u8fd4\u56de", "\u9000\u51fa\u6e38\u620f"},
                new String[]{"racestat_pos", "racestat_time", "race_back", "race_exit"}, 0);
        playSound(R.raw.sound_menu);
        // Only the position line is spoken; the time line is read when the user moves to it.
        speak(position);
    }

    static TtsManager getTtsManager(SceneGameActivity activity) {
        return activity.gameSession;
    }

    static void setInfoText(SceneGameActivity activity, String infoText) {
        activity.infoText = infoText;
    }

    static void callShowRecords(SceneGameActivity activity) {
        activity.fetchMineRecords();
    }

    /**
     * Runs once per run: fruitOver is set first, so later cuts, cutEmpty and resumes are all
     * ignored.
     */
    private void endFruit() {
        if (!fruitOver && phase == 7 && subPhase == 2) {
            fruitOver = true;
            fruitOverTime = SystemClock.elapsedRealtime();
            stopAllFruitSounds();
            // Removing the ticker stops any further scheduled fruit updates before the remaining
            // cues are dismissed.
            handler.removeCallbacks(fruitTickTask);
            for (Cue cue : targets) {
                updateFruit(cue);
            }
            recordFruitTimeout();
        }
    }

    private void playThudEffect() {
        playEffect(R.raw.thud);
    }

    private void brake() {
        if (phase == 8 && subPhase == 2 && !raceStopped && !raceSoundPending) {
            // Each brake takes 100 off the speed, with 0 as the floor; speed 150 becomes 50, which
            // lowers speedLevel from 8 to 3.
            speed = Math.max(0, speed - 100);
            lastBrakeTime = SystemClock.elapsedRealtime();
            // The engine sound follows at once, by a volume change or a cross-fade to the new
            // level.
            updateEngineSound();
        }
    }
  /*
   * Runs one scene mini-game round against a server. startScene asks the server for a run and turns
   * the returned script into round settings: bite and tension values, a list of timed fruit cues, a
   * chain of race sections, or distance and prey limits. sendAction then posts each player action
   * with that run_id and applies the verdict to the HUD, subtitle and round state. The paused flag
   * blocks a second request while one is in flight. An empty runId makes sendAction do nothing, so a
   * successful start must come first. Sounds are loaded once into a SoundPool and stored under their
   * resource ids.
   */
    private static final int pickItemStatus = R.raw.pick_item_status;

    /**
     * Path value passed to both sceneStart and sceneAction, so every request targets the same
     * scene.
     */

    // Views

    // API

    /**
     * Touch-down Y coordinate, kept so a later movement can be compared against it.
     */
    private float touchStartY;
    private JsonObject sceneState;

    // State
    /**
     * Passed to setHud, doPromptPurchase and the purchase prompt as the index of the current
     * selection.
     */
    /**
     * Sent to the server through modeName on start; mode 3 also adds the car and track fields.
     */
    /**
     * startScene resets this to 0, and sendAction sets it to 4 for every action except "fire" and "cut".
     */
    /**
     * Server run handle. It stays empty until a start succeeds and is cleared again when the
     * server asks for a purchase; sendAction refuses to send while it is empty.
     */
    /**
     * Taken from subject_mult in the start response, defaulting to 100 when the field is absent.
     */
    private int subjectMultiplier = 100;
    /**
     * In-flight guard shared by startScene and sendAction: set before enqueueing and reset in both
     * callbacks.
     */

    private int aimMax = 200;
    /**
     * Seeded from the script's dist_start in the default start branch.
     */
    private boolean active = false;

    /**
     * Runnables kept here so they can be tracked together with the round.
     */

    /**
     * Maps a raw resource id to the id SoundPool returned when loading it.
     */
    private final SparseIntArray soundIds = new SparseIntArray();
    /**
     * Pool read by playSound. Its ids come from soundMap, not soundIds.
     */
    /**
     * Bound to the main looper, so posted intro and race callbacks run on the UI thread.
     */
    /**
     * Timestamp in milliseconds used as a frame reference.
     */
    private int carId = 1;

    /**
     * Sent as track_id when mode is 3.
     */

    /**
     * Lookup that playSound uses. A missing key yields 0, which playSound treats as "not loaded".
     */

    // ---- Fruit item from the round script ----

    // ---- Track section for race mode ----

    /**
     * Asks the server to open a run and configures the round from the reply. Does nothing while
     * another request is pending.
     */
    private void startScene() {
        if (paused) return;
        paused = true;
        subPhase = 0;

        JsonObject body = new JsonObject();
        // The mode goes to the server as a name string, not as the raw int.
        body.addProperty("mode", modeName(mode));
        if (mode == 3) {
            body.addProperty("car_id", Integer.valueOf(carId));
            body.addProperty("track_id", Integer.valueOf(trackId));
        }

        // Both callbacks return early when the activity is finishing or destroyed, so no views or
        // state are touched after teardown.
        apiService.sceneStart(authHeader, body).enqueue(new Callback<JsonObject>() {
            // Runs once, either when the intro line finishes or on the fallback timer.
            private void finishIntro(boolean[] fired) {
                // Shared one-element flag. The speech callback and the 6-second timer both end up
                // here, and only the first of them calls startRoundOf.
                if (fired[0]) return;
                fired[0] = true;
                startRoundOf(SceneGameActivity.this);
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
                        doPromptPurchase(SceneGameActivity.this, getSelectedIndex(SceneGameActivity.this),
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
                subjectMultiplier = JsonUtils.getIntOrDefault(data, "subject_mult", 100);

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
                    getTtsManager(SceneGameActivity.this).speakNowWithCallback(startText, goNext::run);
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
                    setTopSpeed(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "max_kmh", 80));
                    setCarAccel(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "accel", 20));
                    setAccel(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "accel", 20));
                    setCarBrake(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "brake", 26));
                    setBrakeStep(SceneGameActivity.this, JsonUtils.getIntOrDefault(car, "brake", 26));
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
                    setRaceStarted(SceneGameActivity.this, true);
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
                    aimDistance = JsonUtils.getIntOrDefault(script, "dist_start", 0);
                    setPreyMin(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "prey_min", 50));
                    setPreyMax(SceneGameActivity.this, JsonUtils.getIntOrDefault(script, "prey_max", 150));
                    speakLine(SceneGameActivity.this, "开局成功，目标是" + getGameTag(SceneGameActivity.this)
                            + "。单击等猎物出现。" + getItemStatus(SceneGameActivity.this));
                }
                // Reached only by branches that did not return early, so the start cue plays only
                // after a configured start.
                playSpeechCue(SceneGameActivity.this, R.raw.start_cue);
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
    static int getAimMax(SceneGameActivity activity) {
        return activity.aimMax;
    }

    static boolean isActive(SceneGameActivity activity) {
        return activity.active;
    }

    static void setSubjectMultiplier(SceneGameActivity activity, int value) {
        activity.subjectMultiplier = value;
    }

    static void doPromptPurchase(SceneGameActivity activity, int index, String message) {
        activity.openShop(index, message);
    }

    /**
     * Posts one player action for the current run. targetRadius is optional and is sent as
     * "distance" only when it is non-null.
     */
    private void sendAction(String actionType, long duration, int strength, Integer targetRadius) {
        // Nothing is sent before a run exists or while another request is outstanding.
        if (runId.isEmpty() || paused) return;
        paused = true;
        if (!"fire".equals(actionType) && !"cut".equals(actionType)) {
            subPhase = 4;
        }

        JsonObject body = new JsonObject();
        body.addProperty("run_id", runId);
        body.addProperty("action", actionType);
        body.addProperty("elapsed_ms", Long.valueOf(duration));
        body.addProperty("tension", Integer.valueOf(strength));
        if (targetRadius != null) {
            body.addProperty("distance", targetRadius);
        }

        apiService.sceneAction(authHeader, body).enqueue(new Callback<JsonObject>() {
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
                    doPromptPurchase(SceneGameActivity.this, getSelectedIndex(SceneGameActivity.this),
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
                String shot = JsonUtils.getStringField(data, "shot");
                // A fruit cut that the server confirms counts, the one whose reply ends the round too, and each reply gives the round's earnings so far.
                if (phase == 7) { if ("hit".equals(shot)) slicedCount++; earnedSilver = JsonUtils.getIntOrDefault(data, "earned", earnedSilver); }
                // An empty result means the round continues. A "hit" shot maps to "win" and any
                // other shot to "lose", and an optional next_target_dist updates the target.
                if (result.isEmpty() && data != null) {
                    showMessage(SceneGameActivity.this, "hit".equals(shot) ? "win" : "lose", msg);
                    if (data.has("next_target_dist")) {
                        setTargetDist(SceneGameActivity.this, JsonUtils.getIntOrDefault(data, "next_target_dist",
                                getTargetDist(SceneGameActivity.this)));
                    }
                    refreshScene(SceneGameActivity.this);
                    sendNextCut();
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
                resources.add(R.raw.pick_best_tone);
                resources.add(R.raw.pick_max_depth);
                resources.add(R.raw.pick_target_index);
                resources.add(pickItemStatus);
                resources.add(R.raw.cancel_selected);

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
            loadRaceSounds();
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

    static int getSlicedCount(SceneGameActivity activity) {
        return activity.slicedCount;
    }

    static void setAimDistance(SceneGameActivity activity, int value) {
        activity.aimDistance = value;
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
  /*
   * Runs several audio-guided mini games in one activity: a mining scene (phase 6), a timed cue game
   * driven by the targets list (phase 7), a race over an ordered list of corner segments (phase 8)
   * and daily rank lists (phase 3). Game timing uses SystemClock.elapsedRealtime and a main-looper
   * Handler, so delayed tasks and Retrofit callbacks both run on the UI thread and can touch views
   * directly. Every network callback first checks that the activity is neither finishing nor
   * destroyed, and usually that the phase has not changed since the request. Static accessors at
   * package level let the anonymous callbacks and other classes read and write the private state.
   */

    private static int BASE_VALUE;
    /**
     * Rows are copied one by one into a fresh list by getOptionRows.
     */
    private static final Object[][] OPTION_TABLE = DEFAULT_OPTIONS;
    /**
     * Race sound pool built once by loadRaceSounds; soundMap maps each sound resource to its id in
     * this pool.
     */
    /**
     * Released and set to null by releaseSoundPool, which also empties soundIds.
     */
    private GridView gridView;
    /**
     * Bound to the main looper, so every posted or delayed task runs on the UI thread.
     */
    /**
     * Values used here: 3 for the rank menu, 6 for mining, 7 for the cue game and 8 for the race;
     * callbacks compare against it to ignore late replies.
     */
    private int sceneIndex = 0;
    private int gameType = 0;
    private int menuSel = 0;
    private int roundCount = 0;
    /**
     * While true, the mine and race overlay views stay hidden whatever the phase.
     */
    private boolean loading = false;
    /**
     * Sub-state within a phase; race steering, race resume and cue arrival act only when it is 2.
     */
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
    /**
     * elapsedRealtime at the start of a cue round; cue times such as endX are measured from it.
     */
    /**
     * The round ends 500 ms after this duration has passed since startFruitRound.
     */
    private long roundDurationMs = 0L;
    /**
     * While true, arriving cues are ignored by onCueArrive.
     */
    private int hits = 0;
    private int misses = 0;
    /**
     * Ordered track segments; cornerIndex indexes the first one the car has not yet driven past.
     */
    /**
     * Holds every runnable posted through scheduleTask.
     */
    /**
     * Reaching this distance in updateSigns calls finishRace.
     */
    /**
     * startRaceRun is delayed by this value plus 500 ms after startSession.
     */
    private long raceIntroMs = 0L;
    /**
     * Moved forward by the length of each pause in resumeRace, so race time excludes paused time.
     */
    private long lastTickTime = 0L;
    private long pauseStartTime = 0L;
    /**
     * Same units as CornerSegment distance and start; the spoken warnings call them metres.
     */
    /**
     * Used as the index into corners of the current segment, not as a combo counter.
     */
    /**
     * Starts at 3; sound pan is (lane - 3) / 2, so lane 1 pans fully left and lane 5 fully right.
     */
    private int lane = 3;
    /**
     * Sideways offset of the car; each steer adds -1 or +1, and an unguarded step past magnitude
     * 2.5 goes to applyCornerTurn instead of being stored.
     */
    private double lastZ = 0.0;
    private long gear = 0L;
    private boolean raceOver = false;
    private double slip = 0.0;
    private long lastWarnTime = 0L;
    private boolean racePaused = false;
    private final SparseIntArray effectIds = new SparseIntArray();
    private boolean fruitMode;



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
        activity.openMode(type);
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
        // Clearing `soundIdMap` along with nulling the pool keeps stale sample ids from being played
        // on a later pool.
        if (soundPool2 != null) {
            try { soundPool2.release(); } catch (Throwable ignored) {}
            soundPool2 = null;
            soundIdMap.clear();
        }
        if (effectPool != null) {
            try { effectPool.release(); } catch (Throwable ignored) {}
            effectPool = null;
            soundMap.clear();
        }
    }

    /**
     * Signature matches View.OnTouchListener; the view is ignored and only the event is passed on.
     */
    private boolean handleTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    // Announces upcoming corners and advances past the ones already driven through.
    private void updateSigns() {
        // Loops so that several corners passed in one tick are all stepped over in a single call.
        while (cornerIndex < corners.size()) {
            CornerSegment c = corners.get(cornerIndex);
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
                    if (Math.abs(carOffset) <= 0.6) {
                        playSoundAtVolume(EventCodes.RACE_STEER, 0.9F);
                    }
                }
            }
            // Stops at the first segment the car has not left, so cornerIndex never runs ahead of
            // the car.
            if (distance < c.start + c.length) {
                break;
            }
            cornerIndex++;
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
        if (racePaused && phase == 8 && subPhase == 2) {
            racePaused = false;
            // Example: paused at 10000 and resumed at 13000 moves raceStartTime 3000 ms later;
            // lastDriveTick is reset so the next tick does not count the pause as driving time.
            long pausedFor = SystemClock.elapsedRealtime() - pauseStartTime;
            raceStartTime += pausedFor;
            lastDriveTick = SystemClock.elapsedRealtime();
            // If the race ended while paused, the ticker is not restarted and endRace runs 600 ms
            // later.
            if (raceOver) {
                scheduleTask(() -> finishRace(), 600L);
                updateRaceHud();
                return;
            }
            handler.post(driveTicker);
            updateEngineSound();
            updateRaceHud();
        }
    }

    private void usePill() {
        apiService.miningUsePill(authHeader).enqueue(new Callback<JsonObject>() {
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
                    if (JsonUtils.isSuccess(body)) {
                        data = JsonUtils.getData(body);
                    } else {
                        data = null;
                    }
                    // Spoken text comes from the data's text field first, then the body message on
                    // an HTTP success, then the error message; an empty result falls back to a
                    // fixed unknown-result line.
                    String message;
                    if (data != null) {
                        message = JsonUtils.getStringField(data, "text");
                    } else if (response.isSuccessful()) {
                        message = JsonUtils.parseErrorMessage(body);
                    } else {
                        message = JsonUtils.getResponseErrorMessage(response);
                    }
                    if (data != null) {
                        // The pill count keeps its current value when the reply has no pills
                        // field.
                        SceneGameActivity.setPillCount(SceneGameActivity.this,
                                JsonUtils.getIntOrDefault(data, "pills", SceneGameActivity.getPillCount(SceneGameActivity.this)));
                        if ("mine_win".equals(JsonUtils.getStringField(data, "sound"))) {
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
        updateScore(activity);
    }

    private void onCueArrive(Cue target) {
        // Only unhandled cues during a running, unpaused phase 7 round are processed; the time
        // passed is measured from startTime.
        if (phase == 7 && subPhase == 2 && target.state == 0 && !fruitPaused) {
            scheduleEvent(target, SystemClock.elapsedRealtime() - startTime);
            if (target.kind != 1) {
                subtitleView.setText(columnText(target.side) + target.label);
            }
        }
    }

    private void loadMineState() {
        // Drops the call while a request is already in flight.
        if (mineLoading) {
            return;
        }
        mineLoading = true;
        apiService.miningState(authHeader).enqueue(new Callback<JsonObject>() {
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
                        if (!JsonUtils.isSuccess(body)) {
                            SceneGameActivity.getMineTitleView(SceneGameActivity.this).setText("矿区加载失败");
                            SceneGameActivity.announce(SceneGameActivity.this,
                                    "矿区加载失败，" + JsonUtils.parseErrorMessage(body)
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

    private void loadRaceSounds() {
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
                soundMap.put(r, effectPool.load(this, r, 1));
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

    // Bombs are handled no earlier than 600 ms after their arrival time.
    private void scheduleEvent(Cue target, long elapsed) {
        // Example: endX 3000 with elapsed 3200 gives due 3600, so handleDelayedCue runs 400 ms
        // later; with elapsed 3700 the cue is handled now. Other kinds are always handled at once.
        if (target.kind == 1) {
            long due = target.endX + 600L;
            if (elapsed < due) {
                scheduleTask(() -> handleDelayedCue(target), due - elapsed);
                return;
            }
        }
        handleCue(target);
    }

    private void loadRank(int type) {
        // Pending tasks are cleared and menu music starts before the request, so the rank view
        // replaces whatever was running.
        gameType = type;
        rankReturnMode = type;
        clearPendingTasks();
        playSceneMusic("sg_menu");
        // Type 0 maps to fishing, 2 to fruit_cut and 3 to race_run; any other type asks for
        // hunting.
        this.apiService.sceneRank(authHeader, type == 0 ? "fishing" : type == 2 ? "fruit_cut" : type == 3 ? "race_run" : "hunting")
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
                    if (!JsonUtils.isSuccess(body)) {
                        SceneGameActivity.callShowGameMenu(SceneGameActivity.this, type);
                        SceneGameActivity.announce(SceneGameActivity.this,
                                "排行读取失败，" + JsonUtils.parseErrorMessage(body));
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
                                        .append("名，").append(JsonUtils.getStringField(entry, "nickname")).append("，");
                                int kind = type;
                                // Round counts are spoken only for types 2 and 3; every entry ends
                                // with earnings formatted by JsonUtils.formatAmount.
                                labels.add(builder.append(kind == 2
                                        ? "切了" + JsonUtils.getIntOrDefault(entry, "rounds", 0) + "局，收益"
                                        : kind == 3
                                        ? "跑了" + JsonUtils.getIntOrDefault(entry, "rounds", 0) + "局，收益"
                                        : "收益").append(JsonUtils.formatCount(JsonUtils.getLongOrDefault(entry, "earned", 0L)))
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
                            title + "。" + SceneGameActivity.getMenuTexts(SceneGameActivity.this)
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
        carOffset = 0.0;
        lastX = 0.0;
        lastZ = 0.0;
        frameStart = 0L;
        gear = 0L;
        boosting = false;
        earnedSilver = 0;
        slip = 0.0;
        lastWarnTime = 0L;
        cornerIndex = 0;
        offTrackCount = 0;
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
        scheduleTask(() -> startRaceRun(), raceIntroMs + 500L);
    }

    static void setBaseDelay(SceneGameActivity activity, int value) {
        activity.baseDelayMs = value;
    }

    static void setReady(SceneGameActivity activity, boolean value) {
        activity.ready = value;
    }

    static void callRefreshLayout(SceneGameActivity activity) {
        activity.redrawBoardView();
    }

    private void startFruitRound() {
        // startTime is set before cues are scheduled, so their times are measured from this
        // moment.
        startTime = SystemClock.elapsedRealtime();
        fruitMode = false;
        fruitPaused = false;
        resetFruitBoard();
        setFullscreen(true);
        playSceneMusic("sg_fruit");
        loadSounds();
        for (Cue target : targets) {
            scheduleActions(target);
        }
        // The first tick comes after 200 ms and the round ends at roundDurationMs plus 500 ms.
        scheduleTask(fruitTickTask, 200L);
        scheduleTask(() -> endFruit(), roundDurationMs + 500L);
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
        if (phase == 8 && subPhase == 2 && !racePaused && !raceOver) {
            List<CornerSegment> list = corners;
            // The index is capped at the last corner, because cornerIndex equals the list size once
            // all corners are passed.
            CornerSegment corner = list.get(Math.min(cornerIndex, list.size() - 1));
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
            double offset = carOffset + (direction == 1 ? -1.0 : 1.0);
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
            carOffset = offset;
            updateCarPosition();
            // Marking the corner announced stops updateSigns from playing the steer sound again on
            // passing it; a guarded steer is louder (0.9 vs 0.35).
            if (guarded != 0) {
                corner.announced = true;
                playSound(EventCodes.RACE_STEER, 0.9F, (lane - 3) / 2.0F);
            } else {
                playSound(EventCodes.RACE_STEER, 0.35F, (lane - 3) / 2.0F);
            }
            updateEngineSound();
            refreshTrack();
            updateRaceHud();
        }
    }

    /** The mine cursor's row, which the mining state reply sets. */
    static int getHits(SceneGameActivity activity) {
        return activity.cursorY;
    }
  /*
   * Runs several spoken, sound-driven mini-games from one Activity: fruit cutting, racing and
   * mining, with menus that also lead to fishing and hunting. Integer fields such as phase, subPhase
   * and mode select the current screen and run state. Every menu tap arrives as an index into the
   * commands list, and handleCommand turns the key stored at that index into a screen change or game
   * action. Race results are posted to the server through sceneAction. The paused field marks a
   * request in flight, so only one is sent at a time, and fruit cuts that arrive meanwhile are
   * buffered. The static helpers let other classes in the package read and write the private state
   * of a given instance.
   */
  /**
   * Keeps all game state as plain instance fields that every game shares. Only the instance field is
   * visible across instances, and isSceneBusy reads it.
   */

    // ================= 配置 =================
    // 各水果的单价 (银两)
    private static final int[] fruitPrices = {
        1000, 2000, 1000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 1000, 2000,
        1000, 1000, 2000, 2000, 1000, 1000, 1000, 1000, 3000, 3000, 2000, 2000, 1000
    };
    private static int LEVEL_COUNT;

    // ================= 游戏状态 =================
    /**
     * Written from outside through setTimeLimit2.
     */
    /**
     * Written from outside through setStakeLimit.
     */
    private int bonusMs = 10;
    /**
     * Written from outside through setSpeedLimit.
     */
    /**
     * Read from outside through isReady.
     */
    private boolean finished = false;
    /**
     * Gates all commands: handleCommand ignores every item while this is false. isSceneBusy
     * reports busy only when phase is 6 and this is false.
     */
    /**
     * Top-level screen selector. Phase 8 is what boostSpeed and the race callbacks check before
     * acting, and phase 6 is what isSceneBusy checks.
     */
    private int subScreen = 0;
    /**
     * Game chosen from the main menu. The "play" key sends mode 3 to the garage instead of
     * startGame, and the buy, rank and item-stock texts are all keyed on this value.
     */
    /**
     * Menu shown again by "rankback"; buyReturnMode plays the same role for "buyback".
     */
    private int rankReturnMode = 0;
    private int buyReturnMode = 0;
    /**
     * Used by describeItemStock as the number of items owned; zero or less produces the "used up,
     * buy more" message.
     */
    /**
     * Run sub-state: 2 means a run is in progress, which boostSpeed and both exit-with-report
     * paths require. Every end of a run sets it to 4.
     */
    /**
     * Empty means no server-side run: sendRaceAction and recordFruitCut then do nothing, and both
     * exit confirmations reset it to empty.
     */
    /**
     * In-flight flag for server reports. It is set to true before sceneAction is enqueued and
     * cleared in both callbacks; setReported also writes it.
     */

    /**
     * Buffered cuts as {time, column or -1, side}. recordFruitCut caps them at 8, and the fruit
     * exit path clears them.
     */
    private boolean fruitMenuOpen;
    /**
     * Entries are {id, side, 0}; markCut never stores the same id and side pair twice.
     */
    private final List<int[]> cutMarks = new ArrayList<>();
    /**
     * Live fruit and bomb cues. Those with state 0 are the ones still unresolved on the field.
     */
    /**
     * Elapsed fruit-run time. When the player quits, it is reported with 300 added and capped at
     * 899000.
     */
    /**
     * Shown as the denominator and slicedCount as the numerator of the "cut so far" figure;
     * earnedSilver is spoken as the current earnings in silver.
     */

    /**
     * Maps cueScore(cue) to a SoundPool sample id; a lookup result of 0 means no sample, and
     * playFruitSound then stays silent.
     */
    /**
     * Bound to the main looper, so queued callbacks such as volumeTicker run on the UI thread.
     */

    /**
     * Chooses where "mine_back" goes: "sub" returns to the main menu, "gift" leaves the gift
     * screen, and any other value returns to the mine menu.
     */

    // Race
    /**
     * Caps speed in boostSpeed. With accel 20, a speed of 70 becomes min(80, 90) = 80.
     */
    /**
     * The abort report on exit sends this value plus 300, capped at 899000.
     */
    private final List<long[]> raceEvents = new ArrayList<>();
    /**
     * Read from outside through getBonusMs.
     */
    private long bonusTimeMs = 0;

    // Guide & Options
    /**
     * Keys in the same order as the items of the menu currently shown, so a tapped index maps
     * straight to its key.
     */

    /**
     * When non-null and non-empty, replaces STAGE_TABLE as the level list returned by getLevels.
     */
    private ArrayList<Object[]> extraLevels = null;
    /**
     * Taken from column 0 of the chosen level row.
     */
    private int trackId = 1;
    private long endTimeMs = 0;
    /**
     * Distance travelled, in the same metres as CornerSegment.distance and finishDistance.
     */
    /**
     * Set by boostSpeed to the elapsedRealtime clock at the last boost.
     */
    /**
     * While true, boostSpeed does nothing.
     */
    private boolean raceMenuOpen = false;
    /**
     * Reference point for getSwipeDirection; a swipe is measured from here to the given point.
     */
    private float gravityX, gravityY;

    /**
     * Volatile so that isSceneBusy, reading it once into a local, sees the latest value from any
     * thread.
     */



    /**
     * Each helper touches exactly the field or method named in its body, not what its own name
     * suggests. For example, this one writes biteTimeoutMs, setReported writes paused, and
     * applyElapsed calls vibrate.
     */
    static void setTargetDistance(SceneGameActivity activity, int v) { activity.biteTimeoutMs = v; }
    static void setFinished(SceneGameActivity activity, boolean v) { activity.finished = v; }
    static void speakLine(SceneGameActivity activity, String text) { activity.speak(text); }
    static int getSelectedIndex(SceneGameActivity activity) { return activity.mode; }
    static void setReported(SceneGameActivity activity, boolean v) { activity.paused = v; }
    static void dispatchCommand(SceneGameActivity activity, int item) { activity.handleCommand(item); }
    static void applyElapsed(SceneGameActivity activity, long millis) { activity.vibrate(millis); }
    static boolean isReady(SceneGameActivity activity) { return activity.ready; }
    static void setSpeedLimit(SceneGameActivity activity, int v) { activity.aimMax = v; }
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
        // Boosting is allowed only mid-race (phase 8, subPhase 2), while not crashed and not already
        // boosting.
        if (phase != 8 || subPhase != 2 || crashed || boosting) return;
        speed = Math.min(topSpeed, speed + accel);
        lastThrottleTime = SystemClock.elapsedRealtime();
        updateVoice();
    }

    private String describeFruitStatus() {
        // Picks the unresolved cue with the smallest endX; on a tie the earlier cue in the list
        // wins.
        Cue top = null; for (Cue cue : targets) { if (cue.state == 0 && (top == null || cue.endX < top.endX)) top = cue; }
        if (top == null) return "场上暂时没有水果，等下一个。";
        String head = (top.kind == 1 ? "注意，" : "") + directionLabel(top.side) + "有个" + (top.kind == 1 ? "炸弹" : top.label);
        int remain = 0; for (Cue cue : targets) if (cue.state == 0) remain++;
        // With cueIndex 0 only the count is spoken. Otherwise it reads as a ratio: slicedCount 3 and
        // cueIndex 5 give "3/5个".
        return head + "，场上还有" + remain + "个没解决，已切中" + (cueIndex > 0 ? slicedCount + "/" + cueIndex + "个" : slicedCount + "个") + "，当前收益" + earnedSilver + "银两。";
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
            apiService.sceneAction(authHeader, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Stops the callback from touching a finishing or destroyed activity.
                    if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()) {
                        setReported(SceneGameActivity.this, false);
                        // Results are applied only if the race screen is still current. The
                        // in-flight flag, though, is cleared in every case.
                        if (getPhase(SceneGameActivity.this) == 8) {
                            speakLine(SceneGameActivity.this, "网络异常，成绩没能上报，请点再来一局。");
                            setSubPhase(SceneGameActivity.this, 4);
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
                            if (JsonUtils.isSuccess(result)) {
                                message = JsonUtils.parseErrorMessage(result);
                            } else {
                                message = "判定失败，" + JsonUtils.parseErrorMessage(result);
                            }
                            JsonObject data = JsonUtils.getDataObject(result);
                            String outcome;
                            if (data != null) {
                                // outcome falls back to "" when there is no data object, and
                                // showResult below then receives "lose".
                                outcome = JsonUtils.getStringField(data, "result");
                            } else {
                                outcome = "";
                            }
                            getPendingEvents(SceneGameActivity.this).clear();
                            resetRun(SceneGameActivity.this);
                            setSubPhase(SceneGameActivity.this, 4);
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
                    openMode(2);
                    break;
                case "guideitem":
                    // Both guides share this tag, so the tapped row's own page is spoken.
                    if (item >= 0 && item < guideLines.length) {
                        speak(hintLog.get(item));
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
                    openMode(3);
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
                    showSceneMenu();
                    return;
                case "mine_buy100":
                    buyPills(100);
                    return;
                case "mine_buy200":
                    buyPills(200);
                    return;
                case "racestat_time":
                case "racestat_pos":
                    speak(hintLog.get(item));
                    return;
                case "raceguideback":
                    openMode(3);
                    return;
                case "mine_records":
                    fetchMineRecords();
                    return;
                case "race_exit_yes":
                    // The abort is reported only while a run is in progress and no other report is
                    // in flight; the local teardown below runs either way.
                    if (subPhase == 2 && !runId.isEmpty() && !paused) {
                        sendRaceAction("abort", Math.min(SystemClock.elapsedRealtime() - raceStartTime + 300L, 899000L));
                    }
                    stopRun();
                    subPhase = 4;
                    runId = "";
                    raceEvents.clear();
                    raceMenuOpen = false;
                    dismissMenu();
                    playSceneMusic("sg_menu");
                    speak("已退出赛车。");
                    showSceneMenu();
                    return;
                case "mine_gift66":
                    sendGift(660000L);
                    return;
                case "racemenuback":
                    openMode(3);
                    return;
                case "buy100":
                    buyAmmo(100);
                    return;
                case "buy200":
                    buyAmmo(200);
                    return;
                case "racegarage":
                    showCarMenu();
                    return;
                case "listen":
                    openFruitListen();
                    return;
                case "mine_diggers":
                    dismissMenu();
                    loadDiggers();
                    return;
                case "mining":
                    startMining();
                    return;
                case "replay":
                    showSceneSelectMenu();
                    return;
                case "mine_gift1888y":
                    sendGift(1888000000L);
                    return;
                case "mine_menuback":
                case "mine_exit_no":
                    dismissMenu();
                    playSceneMusic("sg_mining");
                    speak("继续挖矿。上下左右滑动走格，长按不动弹菜单，单击挖矿或报坐标。");
                    return;
                case "mine_pillshop":
                    showPillShop();
                    return;
                case "mine_buy10":
                    buyPills(10);
                    return;
                case "mine_buy30":
                    buyPills(30);
                    return;
                case "mine_buy50":
                    buyPills(50);
                    return;
                case "mine_mrank":
                    loadMineRanking();
                    return;
                case "mine_probe":
                    dismissMenu();
                    loadMiningState();
                    return;
                case "mine_stats":
                    dismissMenu();
                    fetchMiningStats();
                    return;
                case "buy":
                    openShop(mode, "");
                    return;
                case "back":
                    showSceneMenu();
                    return;
                case "exit":
                    exitScene();
                    return;
                case "play": {
                    int current = mode;
                    if (current == 3) {
                        showCarSelect();
                        return;
                    }
                    startGame(current);
                    return;
                }
                case "rank":
                    loadRank(mode);
                    return;
                case "fruit_exit_yes":
                    // Quitting mid-run goes through recordFruitCut with "timeout". While a report
                    // is in flight, that action is neither sent nor buffered.
                    if (subPhase == 2 && !runId.isEmpty() && !paused) {
                        cueElapsed = SystemClock.elapsedRealtime() - fruitStartTime;
                        recordFruitCut("timeout", Math.min(cueElapsed + 300L, 899000L), null, 0);
                    }
                    stopRun();
                    subPhase = 4;
                    runId = "";
                    fruitCuts.clear();
                    fruitMenuOpen = false;
                    dismissMenu();
                    playSceneMusic("sg_menu");
                    speak("已退出切水果。");
                    showSceneMenu();
                    return;
                case "buy10":
                    buyAmmo(10);
                    return;
                case "buy30":
                    buyAmmo(30);
                    return;
                case "buy50":
                    buyAmmo(50);
                    return;
                case "race_exit_no":
                    dismissMenu();
                    raceMenuOpen = false;
                    speak("继续开车。");
                    return;
                case "buyback":
                    openMode(buyReturnMode);
                    return;
                case "rankback":
                    openMode(rankReturnMode);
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
                    openMode(0);
                    return;
                case "mine_back":
                    if ("sub".equals(subMode)) {
                        showSceneMenu();
                        return;
                    }
                    if ("gift".equals(subMode)) {
                        showMiningMenu();
                        return;
                    }
                    showMiningMenu();
                    return;
                case "mine_bury":
                    dismissMenu();
                    buryMines();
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
                    loadDailyRanking();
                    return;
                case "fruitlisten":
                    // Items 1 to sceneNames.length play each fruit in turn, and the next item
                    // after them plays the bomb.
                    if (item >= 1 && item <= sceneNames.length) {
                        int index = item - 1;
                        playSound(sceneResIds[index], 1, 1.0F);
                        speak("这是" + sceneNames[index] + "的声音，" + JsonUtils.formatCount(fruitPrices[index])
                                + "银两一个。");
                        return;
                    }
                    if (item == sceneNames.length + 1) {
                        playSound(bombSoundId, 1, 1.0F);
                        speak("这是炸弹的声音，千万别切。");
                        return;
                    }
                    break;
                case "listenback":
                    openMode(2);
                    return;
                case "racecar": {
                    Object[][] cars = getOptionTable();
                    if (item >= 1 && item <= cars.length) {
                        Object[] car = cars[item - 1];
                        // Car rows with at least 5 columns supply their id from column 4. Shorter
                        // rows use the 1-based item number instead.
                        carId = car.length >= 5 ? (Integer) car[4] : Math.max(1, item);
                    }
                    showGarageMenu();
                    return;
                }
                case "hunt_menu":
                    openMode(1);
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
                case "fruit_stats":
                    openFruitCutStats();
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
                    openMode(2);
                    return;
                case "fruitguide":
                    openGuide();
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
        if (!paused) { sendAction(action, time, column == null ? -1 : column, side); return; }
        // While a report is in flight, only "cut" actions are kept, at most 8 of them, and a null
        // column is stored as -1.
        if ("cut".equals(action) && fruitCuts.size() < 8) {
            fruitCuts.add(new long[]{time, column == null ? -1 : column, side});
        }
    }
  /*
   * Drives the audio-first scene games: phase selects fishing (1), hunting (2), buying (5), mining
   * (6), fruit cutting (7) or racing (8), and subPhase tracks the step inside a round. Input handlers
   * such as adjustAim, releaseShot and moveMining change local round state, then either play sounds
   * and speak prompts or call ApiService endpoints. Every network callback first checks that the
   * activity is alive and that phase still matches the scene that sent the request, so a late reply
   * never speaks over another scene. One main-looper handler runs all timers, and resetAll clears it
   * before a new session starts.
   */
  /**
   * 游戏场景页（钓鱼、狩猎、切水果、赛车、挖矿）。
   */

    // Indexed by mining direction 1..4

    /**
     * Main-looper handler shared by every delayed task (fire timeout, cast, tickers); resetAll
     * wipes all its callbacks at once, so a timer posted here cannot survive into a new session.
     */

    /**
     * Current scene: the callbacks below compare it with 6 for mining and 5 for buying, and
     * buildHint reads 1 as fishing and 7 as fruit cutting.
     */
    /**
     * Item being bought; modeName turns it into the mode string buyAmmo sends, and getItemName
     * into the spoken label.
     */
    /**
     * Step within a round: for hunting 0 waits to start, 1 waits for prey and 2 is aiming; fishing
     * also uses 3 for reeling, and higher values end the round in buildHint.
     */
    /**
     * Makes buyAmmo single-flight; both callbacks clear it through setPaused before the phase
     * check, so it is released even if the user has left the shop.
     */
    /**
     * Hunting time limit; beginHunt speaks it in whole seconds (15000 gives 15) and posts
     * triggerFire after exactly this delay.
     */
    private int distanceM = 100;
    /**
     * Upper bound for the aim value in adjustAim; with 200 the aim runs from 0 to 200.
     */
    /**
     * Holds the current aim level: adjustAim clamps it into 0..aimMax and releaseShot sends
     * it with the fire action.
     */
    /**
     * Elapsed-realtime stamp taken when prey appears; releaseShot subtracts it to report how long
     * the shot took.
     */
    private long preyAppearTime = 0L;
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
    private boolean garageOpen = false;
    private int idleTicks = 0;
    /**
     * Time of the last accepted mining move; moveMining drops moves within 450 ms of it.
     */
    private long lastMoveTime = 0L;
    private boolean spawned = false;
    private int coins = 0;
    private int coins2 = 0;
    /**
     * Latch so reportOnce calls the screen reader checker at most once.
     */
    private boolean isTouching = false;
    /**
     * Re-posted 280 ms after every hover enter or move and cancelled on hover exit.
     */
    private final Runnable turnTicker = this::dispatchPendingEvent;
    private Runnable fireTask;
    /**
     * Maps a sound resource to its SoundPool id; playSound treats a missing entry (0) as not
     * loaded and stays silent.
     */



    /**
     * Asks the server to bury a mine and speaks its reply. The text comes from a top-level text
     * field first, then from data.text on success, otherwise from the error message; an empty
     * result falls back to a fixed unknown-result line. Replies that arrive after leaving the
     * mining phase (6) are dropped.
     */
    private void buryMines() {
        apiService.miningBury(authHeader).enqueue(new Callback<JsonObject>() {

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
     * Moves the aim by delta only while prey is up (phase 2, subPhase 2). The value is clamped to
     * 0..aimMax: from 195 with delta 10 it becomes 200, and a further +10 leaves it at 200,
     * which speaks the top warning once. With sound true a tick plays only when the tens digit
     * changes, so 34 to 38 is silent but 38 to 41 ticks; with sound false every change ticks.
     */
    private void adjustAim(int delta, boolean sound) {
        if (phase != 2 || subPhase != 2 || delta == 0) {
            return;
        }
        int old = aimDistance;
        int next = Math.max(0, Math.min(aimMax, old + delta));
        aimDistance = next;
        if (old == next) {
            if (!aimLimitWarned) {
                aimLimitWarned = true;
                speak(delta > 0 ? "已经到顶了。" : "已经到底了。");
            }
        } else {
            aimLimitWarned = false;
            if (sound) {
                // Only tick once per 10 steps while sliding
                int step = next / 10;
                if (step == lastStep) {
                    // Returning here also skips the subtitle update for this step.
                    return;
                }
                lastStep = step;
            }
            playSound(R.raw.aim_tick);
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
        setHapticLevel(R.raw.sound_menu);
        speak(menuItems.get(focusIndex));
    }

    static int getCoins2(SceneGameActivity activity) {
        return activity.coins;
    }

    static void setPending(SceneGameActivity activity, boolean v) {
        activity.canAdvance = v;
    }

    /**
     * Delegates to startRound; no round state is reset here.
     */
    static void startRoundOf(SceneGameActivity activity) {
        activity.startRound();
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
        apiService.sceneBuy(authHeader, params).enqueue(new Callback<JsonObject>() {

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
                    playSpeechCue(SceneGameActivity.this, R.raw.sound_menu);
                }
                speakLine(SceneGameActivity.this, message);
                refreshStats(SceneGameActivity.this);
            }
        });
    }

    /**
     * Moves hunting from waiting (subPhase 1) to aiming (2): stamps the start time, clears the aim
     * state, plays the appearance sound, starts the cast 300 ms later, vibrates and speaks
     * distance and time limit. With the defaults the prompt says 100 metres and 15 seconds, and
     * triggerFire is posted for 15000 ms; only clearing the handler cancels that timeout.
     */
    private void beginHunt() {
        if (phase != 2 || subPhase != 1) {
            return;
        }
        subPhase = 2;
        preyAppearTime = SystemClock.elapsedRealtime();
        resetRound();
        playSound(R.raw.prey_appear);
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
        setHapticLevel(R.raw.sound_menu);
        speak(menuItems.get(focusIndex));
    }

    static boolean isGarageOpen(SceneGameActivity activity) {
        return activity.garageOpen;
    }

    static void setLastHitTime(SceneGameActivity activity, long v) {
        activity.bonusMs = (int) v;
    }

    static void refreshScene2(SceneGameActivity activity) {
        activity.redrawBoardView();
    }

    /**
     * Buys mining pills; a successful reply with data sets the pill counter to data.pills, keeping
     * the old count if the field is missing, and an empty reply text is spoken as a generic
     * completion line.
     */
    private void buyPills(int count) {
        apiService.miningBuyPills(authHeader, count).enqueue(new Callback<JsonObject>() {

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
                    setPillCount(SceneGameActivity.this, JsonUtils.getIntOrDefault(data, "pills", getPillCount(SceneGameActivity.this)));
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
        if (phase != 2 || subPhase != 2) {
            return;
        }
        handler.removeCallbacks(speedTicker);
        minesDug = 0;
        long elapsed = SystemClock.elapsedRealtime() - preyAppearTime;
        playSound(R.raw.shot_fired);
        sendAction("fire", elapsed, 0, aimDistance);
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
        apiService.miningMove(authHeader, directionNames[direction]).enqueue(new Callback<JsonObject>() {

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
            showGarageMenu();
            return;
        }
        startScene();
    }

    static int getPillCount(SceneGameActivity activity) {
        return activity.pillCount;
    }

    static void setBusy(SceneGameActivity activity, boolean v) {
        activity.busy = v;
    }

    static void applyFrame(SceneGameActivity activity, int p1, int p2, float p3) {
        activity.playColumnSound(p1, p2, p3);
    }

    /**
     * Tears down everything timed or audible: all posted runnables, the pending and end task
     * lists, the pause and crash flags, fruit sounds, voices and fullscreen, plus the minesDug and
     * idleTicks counters.
     */
    private void resetAll() {
        handler.removeCallbacksAndMessages(null);
        pendingTasks.clear();
        fruitPaused = false;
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
        if (phase != 2 || subPhase != 2) {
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
            forwardTouch(event, 1);
            return true;
        }
        recordEvent(event);
        forwardTouch(event, code);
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
            AccessibilityGuard.disableScreenReader(this);
        } catch (Throwable ignored) {
        }
    }

    static int getShots(SceneGameActivity activity) {
        return activity.cursorX;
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
     * lines keyed by subPhase.
     */
    private String buildHint() {
        int current = phase;
        if (current == 5) return "购买" + getItemName(buyIndex) + "。";
        if (current == 7) {
            if (subPhase == 0) return "单击或按确定开始切水果。";
            if (subPhase == 2) return "听声音点横条：左边响点屏幕上面，中间响点正中间，右边响点屏幕下面。按下在哪一横条就切哪块；没听到炸弹嗡嗡声怎么切都不会炸。";
            return "这一局结束了。";
        }
        if (current == 1) {
            switch (subPhase) {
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
        if (subPhase == 0) return "单击或按确定等猎物。";
        if (subPhase == 1) return "等猎物出现。";
        if (subPhase == 2) return "猎物出现了，从下往上滑，松手就直接开火。";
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
                SoundPool pool = soundPool2;
                if (pool != null) {
                    pool.play(soundId, volume, volume, 0, 0, 1.0f);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The value argument is ignored; the hint depends only on phase and subPhase.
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
        aimDistance = 0;
        angle = currentAngle();
        leftVolume = 0.0f;
        rightVolume = 0.0f;
        offset = 0.0f;
        lastStep = 0;
        gameStartMillis = 0L;
        minesDug = 0;
        aimed = false;
        aimLimitWarned = false;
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
  /*
   * Runs several mini-games in one activity, with the int `phase` choosing which game gets key and
   * touch input. Phase 6 is a grid-digging game: each `digMine` request returns the opened cells,
   * and the result is drawn by `GridView`. Phase 7 is a three-lane race, drawn by `BoardView` along
   * a curved road. Timed `Obstacle`s appear and are resolved through posted runnables. The `idle`
   * flag separates menu navigation from active play. The lifecycle methods pair resources: the
   * accelerometer listener and the screen wake lock are taken in `onResume` or on window focus and
   * released in `onPause` or on focus loss. `onDestroy` tears down the menu, sounds, speech and the
   * pending hide runnable.
   */
  /**
   * 游戏主场景Activity，管理所有游戏场景的业务逻辑
   */

    // 当前运行实例的静态引用
    private static int[] TUNING_TABLE;
    private static int TUNING_DEFAULT;
    private static int TUNING_MAX;
    private Sensor accelerometer;
    private SoundPool soundPool2;
    /**
     * Set in `onCreate` from `JsonUtils.buildAuthHeader` and passed unchanged as the argument of
     * every `miningDig` request.
     */
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread, where views can be
     * touched; `onDestroy` removes `hideRunnable` from it.
     */
    /**
     * Routes input: 6 sends arrow keys to the dig cursor and 7 sends them to lane selection. In 7
     * and 8 every touch goes to `handleTouch`. Phase 2 with `subPhase` 2 turns up and down into
     * value adjustment, and phase 1 with `subPhase` 2 enables the space key.
     */
    /**
     * Fallback index used by Enter only when `menuView` is null.
     */
    private int level = 0;
    private int streak = 0;
    private final int[] slots = {-1, -1, -1};
    private final List<String> messages = new ArrayList<>();
    private int difficulty = 100;
    /**
     * Paired with `onKeyUp`: `onSpacePressed` runs only while this is false and `onSpaceReleased`
     * only while it is true, so one press gives one press and one release.
     */
    private boolean spaceHeld = false;
    private boolean waiting = false;
    private boolean stopped = false;
    /**
     * Guards `releaseWakeLock` so `KeepAwake.release` runs at most once per acquisition, however
     * many of pause, focus loss and destroy call it.
     */
    private boolean keepingAwake = false;
    private Runnable hideRunnable;
    /**
     * Keyed by the raw resource id from `EventCodes`, with the value being the sample id that
     * `soundPool2` returned for it; it is cleared whenever the pool is released.
     */

    /**
     * A timed item in a run: `scheduleObstacle` posts its appearance at `showAtMs` and its
     * judgement at `resolveAtMs`. Three hundred ms after judgement it is marked missed if still in
     * state 0 or 1.
     */
    private static class Obstacle {
        /**
         * Only states 0 and 1 can be turned into 3 (missed) by the late check; any other value is
         * left as it is.
         */
        int state = 0;
        int progress = 0;
        final int kind;
        final int lane;
        final int column;
        final int row;
        final int showAtMs;
        final int size;
        final int reward;
        final int resolveAtMs;
        final int penalty;
        final String label;

        Obstacle(int kind, int lane, int column, int row, int showAtMs, int size, int reward, int resolveAtMs,
                 int penalty, String label) {
            this.kind = kind;
            this.lane = lane;
            this.column = column;
            this.row = row;
            this.showAtMs = showAtMs;
            this.size = size;
            this.reward = reward;
            this.resolveAtMs = resolveAtMs;
            this.penalty = penalty;
            this.label = label;
        }
    }

    // ============ 挖矿扫雷 ============

    private void digMine() {
        // Sends one dig with `authHeader`; every result is applied to the activity only through the
        // callback below.
        apiService.miningDig(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure is spoken only if the activity is alive and still in phase 6, so a
                // late reply after leaving the digging game stays silent.
                if (!SceneGameActivity.this.isFinishing() && !SceneGameActivity.this.isDestroyed()
                        && SceneGameActivity.getPhase(SceneGameActivity.this) == 6) {
                    SceneGameActivity.announce(SceneGameActivity.this,
                            "\u7f51\u7edc\u5f02\u5e38\uff0c\u8fd9\u4e00\u9550\u6ca1\u6316\u6210\u3002");
                }
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Same guard as the failure path, placed before any view or list is touched.
                if (SceneGameActivity.this.isFinishing() || SceneGameActivity.this.isDestroyed()
                        || SceneGameActivity.getPhase(SceneGameActivity.this) != 6) {
                    return;
                }
                JsonObject body = response.body();
                // Covers both HTTP errors and replies that arrive but report failure. The message
                // comes from the body when HTTP succeeded, otherwise from the error response.
                if (!JsonUtils.isSuccess(body)) {
                    String message;
                    if (response.isSuccessful()) {
                        message = JsonUtils.parseErrorMessage(body);
                    } else {
                        message = JsonUtils.getResponseErrorMessage(response);
                    }
                    // 限流（429 或“太快”）时不播报
                    if (response.code() != 429 && !message.contains("\u592a\u5feb")) {
                        SceneGameActivity.announce(SceneGameActivity.this, message);
                    }
                    return;
                }
                JsonObject data = JsonUtils.getData(body);
                if (data == null) {
                    return;
                }
                // The opened list is rebuilt from scratch, so the grid shows exactly the server's
                // snapshot. When `opened` is absent or not an array, the previous cells and the
                // drawing are left unchanged.
                if (data.has("opened") && data.get("opened").isJsonArray()) {
                    SceneGameActivity.getOpenedCells(SceneGameActivity.this).clear();
                    for (JsonElement element : data.getAsJsonArray("opened")) {
                        if (!element.isJsonObject()) {
                            // Non-object entries are skipped rather than failing the whole update.
                            continue;
                        }
                        // 每格：x, y, 是否已挖空(1/0)
                        int[] cell = new int[3];
                        JsonObject cellObject = element.getAsJsonObject();
                        List list = SceneGameActivity.getOpenedCells(SceneGameActivity.this);
                        cell[0] = JsonUtils.getInt(cellObject, "x");
                        cell[1] = JsonUtils.getInt(cellObject, "y");
                        // `GridView` paints entries with 1 in the third slot using `gonePaint` and
                        // all others using `openedPaint`.
                        cell[2] = JsonUtils.getBooleanOrDefault(cellObject, "gone", false) ? 1 : 0;
                        list.add(cell);
                    }
                    // Redraw only after the whole list is rebuilt, so a partial grid is never
                    // shown.
                    SceneGameActivity.refreshGrid(SceneGameActivity.this);
                }
                // The hit mark is placed at the local cursor position, not at coordinates from the
                // reply; a `final` reply picks the final-hit variant.
                if (JsonUtils.getBooleanOrDefault(data, "hit", false)) {
                    if (JsonUtils.getBooleanOrDefault(data, "final", false)) {
                        SceneGameActivity.showFinalHit(SceneGameActivity.this, SceneGameActivity.getCursorX(SceneGameActivity.this),
                                SceneGameActivity.getCursorY(SceneGameActivity.this));
                    } else {
                        SceneGameActivity.showHit(SceneGameActivity.this, SceneGameActivity.getCursorX(SceneGameActivity.this),
                                SceneGameActivity.getCursorY(SceneGameActivity.this));
                    }
                }
                String sound = JsonUtils.getStringField(data, "sound");
                boolean collapsed = JsonUtils.getBooleanOrDefault(data, "collapsed", false);
                boolean isBomb = JsonUtils.getBooleanOrDefault(data, "is_bomb", false);
                // Known sound keys map to event codes; a missing or unknown key plays nothing, but
                // the text below is still shown and spoken.
                if ("mine_win".equals(sound)) {
                    SceneGameActivity.playSound(SceneGameActivity.this, EventCodes.MINE_WIN);
                } else if ("mine_lost".equals(sound)) {
                    SceneGameActivity.playSound(SceneGameActivity.this, EventCodes.MINE_LOST);
                } else if ("mine_collapse".equals(sound)) {
                    SceneGameActivity.playSound(SceneGameActivity.this, EventCodes.MINE_COLLAPSE);
                } else if ("mine_bomb".equals(sound)) {
                    SceneGameActivity.playSound(SceneGameActivity.this, EventCodes.MINE_BOMB);
                } else if ("mine_spot".equals(sound)) {
                    SceneGameActivity.playSound(SceneGameActivity.this, EventCodes.MINE_SPOT);
                }
                String text = JsonUtils.getStringField(data, "text");
                boolean isFinal = JsonUtils.getBooleanOrDefault(data, "final", false);
                // For an ordinary spot hit that is neither final, collapsed nor a bomb, the server
                // text is replaced by a message built from `hp_left`, using 0 when that field is
                // absent.
                if ("mine_spot".equals(sound) && !isFinal && !collapsed && !isBomb) {
                    text = "\u8fd8\u5269" + JsonUtils.getIntOrDefault(data, "hp_left", 0) + "\u4e0b\u5c31\u80fd\u6316\u8d70";
                }
                // The same text goes to the result view and to speech, so what is shown and what
                // is heard always match.
                SceneGameActivity.getResultView(SceneGameActivity.this).setText(text);
                SceneGameActivity.announce(SceneGameActivity.this, text);
                // A final dig ends mining mode after the text is announced.
                if (isFinal) {
                    SceneGameActivity.setMiningActive(SceneGameActivity.this, false);
                }
            }
        });
    }

    // ==================== 音效 ====================

    private void initSounds() {
        // Makes repeated calls harmless: the pool and samples are built only once, until
        // `releaseSoundPool` nulls the pool.
        if (soundPool2 != null) return;
        try {
            // At most six sounds play at once; the usage and content type classify them as game
            // sound effects.
            soundPool2 = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            final int[] ids = {EventCodes.SOUND_ONE, EventCodes.SOUND_TWO, EventCodes.SOUND_THREE, EventCodes.SOUND_FOUR, EventCodes.SOUND_FIVE, EventCodes.SOUND_SIX};
            // Each sample is loaded asynchronously by `SoundPool`, and its id is stored under the
            // event code; any exception from building or loading is swallowed.
            for (int id : ids) soundIdMap.put(id, soundPool2.load(this, id, 1));
        } catch (Throwable ignored) {}
    }

    /**
     * Same result as the Back and Escape keys.
     */
    private void handleBack() {
        goBack();
    }

    private void releaseWakeLock() {
        if (!keepingAwake) {
            return;
        }
        // The flag is cleared before the release call, so a release that throws still counts as
        // done and is not retried.
        keepingAwake = false;
        try {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}
    }

    /**
     * Package-level static accessors read or set instance state through an explicit activity
     * argument.
     */
    static int getSubPhase(SceneGameActivity activity) {
        return activity.subPhase;
    }

    static void setStopped(SceneGameActivity activity, boolean stopped) {
        activity.stopped = stopped;
    }

    static int calcOffsetOf(SceneGameActivity activity, int first, int second) {
        return activity.resolveColumn(first, second);
    }

    // 复制触摸事件并改写动作后转发：菜单显示时交给菜单，否则交给游戏手势
    private void forwardTouch(MotionEvent event, int action) {
        // Works on a copy, so the framework's event keeps its own action; the copy is always
        // recycled below.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(action);
        try {
            ListMenuView menu = menuView;
            // The menu gets the event only when idle and actually showing; otherwise it goes to
            // the game's gesture handling.
            if (idle && menu != null && menu.isAttached()) {
                menuView.dispatchTouchEvent(copy);
            } else {
                handleTouch(copy);
            }
        } catch (Throwable ignored) {}
        copy.recycle();
    }


    private void handleConfirm() {
        confirmAction();
    }

    // 按障碍物的时间点依次出现、判定；判定后 300ms 仍未处理则标记为错过
    private void scheduleObstacle(Obstacle obstacle) {
        // All three delays count from scheduling time. For example, with `showAtMs` 1000 and
        // `resolveAtMs` 2500, the obstacle appears at 1000 ms, is judged at 2500 ms and is checked
        // for a miss at 2800 ms.
        scheduleTask(() -> showObstacle(obstacle), obstacle.showAtMs);
        scheduleTask(() -> resolveObstacle(obstacle), obstacle.resolveAtMs);
        scheduleTask(() -> {
            int state = obstacle.state;
            // States other than 0 and 1 were already settled by judgement or player action and are
            // left unchanged.
            if (state != 0 && state != 1) {
                return;
            }
            obstacle.state = 3;
        }, obstacle.resolveAtMs + 300);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // During an active race (phases 7 or 8, not idle) every touch is handled here and
        // consumed, so child views, including the menu, never see it.
        if ((phase == 7 || phase == 8) && !idle) {
            handleTouch(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Network, speech and hardware services are obtained before the layout is built, and the
        // scene menu is shown last.
        apiService = ApiClient.get().create(ApiService.class);
        authHeader = JsonUtils.buildAuthHeader(this);
        gameSession = TtsManager.getInstance(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // If there is no sensor service, `accelerometer` stays null and `onResume` skips
        // registering the listener.
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        setupImmersiveView();
        buildLayout();
        showSceneMenu();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer instance that set itself in its own
        // `onResume` keeps its reference.
        if (instance == this) instance = null;
        resetAll();
        handler.removeCallbacks(hideRunnable);
        recycleEvent();
        if (menuView != null) menuView.dismiss();
        releaseSoundPool();
        releaseSoundPool();
        // Switches the scene music to "main" as this screen goes away.
        playSceneMusic("main");
        releaseWakeLock();
        try { gameSession.stopSpeaking(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 长按重复只放行方向键
        if (event.getRepeatCount() > 0 && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Repeats of all other keys are consumed, so holding Enter, Back or Space triggers it
            // only once.
            return true;
        }
        int currentPhase = phase;
        // For example, phase 6 with `idle` false gives `digging` true and both other flags false.
        // A game flag is false whenever `idle` is true.
        boolean adjusting = currentPhase == 2 && subPhase == 2 && !idle;
        boolean digging = currentPhase == 6 && !idle;
        boolean racing = currentPhase == 7 && !idle;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                goBack();
                return true;
            case KeyEvent.KEYCODE_TAB:
                // Tab is swallowed so it never moves view focus.
                return true;
            case KeyEvent.KEYCODE_SPACE:
                // Space acts only in phase 1 with `subPhase` 2, and only if it is not already
                // held; otherwise the default handling applies.
                if (currentPhase == 1 && subPhase == 2 && !spaceHeld) {
                    onSpacePressed();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
                // Checks run in priority order: race, dig, adjust, menu, and then a spoken state
                // description. In a race, up selects lane 1, between lanes 0 (left) and 2 (right).
                if (racing) {
                    selectLane(1);
                    return true;
                }
                if (digging) {
                    // Cursor direction codes: 1 up, 2 down, 3 left, 4 right.
                    moveCursor(1);
                    return true;
                }
                if (adjusting) {
                    adjustValue(1);
                } else if (idle) {
                    selectMenu(-1);
                } else {
                    speak(describeState());
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (racing) {
                    // In a race, down moves nothing and speaks a race description.
                    speak(describeRace());
                    return true;
                }
                if (digging) {
                    moveCursor(2);
                    return true;
                }
                if (adjusting) {
                    adjustValue(-1);
                } else if (idle) {
                    selectMenu(1);
                } else {
                    speak(describeState());
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Unlike up and down, left checks `idle` first. Outside menus and games it goes
                // back, while during adjustment it is consumed with no effect.
                if (idle) {
                    selectMenu(-1);
                    return true;
                }
                if (racing) {
                    selectLane(0);
                    return true;
                }
                if (digging) {
                    moveCursor(3);
                    return true;
                }
                if (adjusting) {
                    return true;
                }
                goBack();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Mirrors left, except that the fallback action is confirm instead of back.
                if (idle) {
                    selectMenu(1);
                    return true;
                }
                if (racing) {
                    selectLane(2);
                    return true;
                }
                if (digging) {
                    moveCursor(4);
                    return true;
                }
                if (adjusting) {
                    return true;
                }
                confirmAction();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (idle) {
                    ListMenuView menu = menuView;
                    // Reads the menu's own focus when the menu exists, so the item chosen matches
                    // the highlighted one.
                    handleCommand(menu != null ? menu.getFocusIndex() : focusIndex);
                    return true;
                }
                confirmAction();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A space release is consumed only if the press was recorded, so a release with no
        // recorded press goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_SPACE && spaceHeld) {
            onSpaceReleased();
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return super.onKeyUp(keyCode, event);
        }
        // Releasing up or down always ends value adjustment, even when no adjustment was running.
        stopAdjusting(true);
        return true;
    }

    @Override
    protected void onPause() {
        // Undoes what `onResume` took: the wake lock and the accelerometer listener.
        releaseWakeLock();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the static reference follows the activity that is currently in
        // front.
        instance = this;
        if (sensorManager != null && accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        keepScreenAwake();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reapplies immersive mode and the wake lock; losing focus releases only
        // the wake lock.
        if (hasFocus) {
            applyImmersive();
            keepScreenAwake();
            return;
        }
        releaseWakeLock();
    }

    // ==================== 游戏视图 ====================

    private class GridView extends View {
        private final Paint gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint openedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint backgroundPaint = new Paint();

        GridView(Context context) {
            super(context);
            gridLinePaint.setColor(-12962486);
            gridLinePaint.setStrokeWidth(SceneGameActivity.dp(SceneGameActivity.this, 1));
            openedPaint.setColor(-12150);
            gonePaint.setColor(-10726032);
            cursorPaint.setColor(-12987558);
            backgroundPaint.setColor(-14541266);
            setFocusable(false);
            setClickable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until a positive grid size is known.
            int gridSize = SceneGameActivity.getGridSize(SceneGameActivity.this);
            if (gridSize <= 0) {
                return;
            }
            int width = getWidth();
            int height = getHeight();
            // Cells are square and as large as fit, with a minimum of 2 px. For example, a
            // 1080×800 view with size 8 gives a cell of 100, a board of 800, left 140 and top 0.
            int cell = Math.max(2, Math.min(width, height) / gridSize);
            int boardSize = cell * gridSize;
            int left = (width - boardSize) / 2;
            int top = (height - boardSize) / 2;
            float boardLeft = left;
            float boardTop = top;
            float boardRight = left + boardSize;
            float boardBottom = boardSize + top;
            canvas.drawRect(boardLeft, boardTop, boardRight, boardBottom, backgroundPaint);
            // Draws `gridSize` + 1 lines in each direction, so the outer border is included.
            for (int i = 0; i <= gridSize; i++) {
                int offset = i * cell;
                float lineY = top + offset;
                canvas.drawLine(boardLeft, lineY, boardRight, lineY, gridLinePaint);
                float lineX = offset + left;
                canvas.drawLine(lineX, boardTop, lineX, boardBottom, gridLinePaint);
            }
            // 坐标从 1 开始
            for (int[] opened : SceneGameActivity.getOpenedCells(SceneGameActivity.this)) {
                int x = opened[0];
                // Cells outside 1..`gridSize` are skipped rather than drawn off the board.
                if (x >= 1 && x <= gridSize) {
                    int y = opened[1];
                    if (y >= 1 && y <= gridSize) {
                        // The fill is inset 1 px on every side so the grid lines stay visible. For
                        // example, x=2 with cell 100 and left 140 fills from 241 to 339.
                        float right = x * cell + left - 1;
                        float bottom = y * cell + top - 1;
                        canvas.drawRect((x - 1) * cell + left + 1, (y - 1) * cell + top + 1, right, bottom,
                                opened[2] == 1 ? gonePaint : openedPaint);
                    }
                }
            }
            // The cursor is drawn only when it lies on the board; its radius is half a cell but
            // never below 3 px.
            if (SceneGameActivity.getCursorX(SceneGameActivity.this) >= 1
                    && SceneGameActivity.getCursorX(SceneGameActivity.this) <= gridSize
                    && SceneGameActivity.getCursorY(SceneGameActivity.this) >= 1
                    && SceneGameActivity.getCursorY(SceneGameActivity.this) <= gridSize) {
                float cursorLeft = left + (SceneGameActivity.getCursorX(SceneGameActivity.this) - 1) * cell;
                float half = cell / 2.0F;
                canvas.drawCircle(cursorLeft + half, top + (SceneGameActivity.getCursorY(SceneGameActivity.this) - 1) * cell + half,
                        Math.max(3.0F, half), cursorPaint);
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int size = View.MeasureSpec.getSize(widthSpec);
            // The height is the width capped at 45% of the screen height, but at least 120 dp. For
            // example, a width of 1080 on a 2000 px screen gives 900.
            int limited = Math.min(size, Math.round(getResources().getDisplayMetrics().heightPixels * 0.45F));
            setMeasuredDimension(size, Math.max(SceneGameActivity.dp(SceneGameActivity.this, 120), limited));
        }
    }

    /**
     * Draws the race road from track coordinates. The y of a track point depends on its distance
     * ahead of `carPosition` times `scaleY`, and its x follows the summed bends in `segmentX` and
     * `segmentY`.
     */
  /*
   * Holds the state of a lane-based driving game: a list of corner segments, run distance, speed,
   * lane and timers. The inner BoardView paints that state on every draw. The view reads all values
   * through static accessors on the activity, so the activity owns the state and the view only reads
   * it. onDraw turns track distance into screen rows: a point d units along the track is drawn at
   * baseY − (d − trackPos)·scaleY, so the view shows about 300 units ahead of the car and 30 behind.
   * Horizontal placement comes from curveOffset and toScreenX. Each pass draws the road, bends,
   * lanes, car, speed meter, status text, mini-map and pause label, in that order.
   */

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, the same
     * thread that runs BoardView.onDraw.
     */


    private int hitCount = 0;
    private int hitStreak = 0;
    private double riskFactor = 0;
    private double luckFactor = 0;
    private long startTimeMs = 0L;
    private long crashTime = 0L;
    private double driftFactor = 0;
    private int energy = 0;

    /**
     * Draws the game as a pseudo-3D scrolling road. The car stays near baseY and the track scrolls
     * down past it as the run distance grows.
     */
    private class BoardView extends View {
        /**
         * Pixels per track unit along the road; a larger value shows less road ahead.
         */
        private float scale;
        private final Paint primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint laneLinePaint = new Paint();
        private final Paint edgeLinePaint = new Paint();
        private final Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lightBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint whiteLinePaint = new Paint();
        private final Paint lightGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lightGrayFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint yellowAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint backgroundPaint = new Paint();
        private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint warningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path gridPaint2 = new Path();
        private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint();
        private final Paint dotPaint = new Paint();
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint capPaint = new Paint();
        private final Paint frameAPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frameBPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frameCPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frameDPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint accentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint backPaint = new Paint();
        private final Paint graphBgPaint;
        private final Paint graphLinePaint;
        private final Paint carDotPaint;
        private final Path path = new Path();
        /**
         * Rebuilt on each draw with one entry per bend (direction != 0); segmentY holds −1 for
         * direction 1 and +1 for any other nonzero direction.
         */
        private float[] segmentX;
        private float[] segmentY;
        private float carPosition;
        /**
         * originX, sideSpace, amplitude, baseline, baseY, scaleY, roadWidth and carPosition are
         * all reassigned near the top of each onDraw, before that pass first calls curveOffset or
         * toScreenX.
         */
        private float originX;
        private float sideSpace;
        private float amplitude;
        private float baseline;
        private float scaleY;
        private float roadWidth;
        private float baseY;

        BoardView(Context context) {
            super(context);
            graphBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            graphLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            carDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(-14992862);
            overlayPaint.setColor(-1072556514);
            borderPaint.setColor(-3618604);
            borderPaint.setStrokeWidth(SceneGameActivity.dp(SceneGameActivity.this, 2));
            warningPaint.setColor(-2082246);
            laneLinePaint.setColor(-2565928);
            laneLinePaint.setStrokeWidth(SceneGameActivity.dp(SceneGameActivity.this, 1));
            edgeLinePaint.setColor(-999360);
            edgeLinePaint.setStrokeWidth(SceneGameActivity.dp(SceneGameActivity.this, 2));
            redPaint.setColor(-2082246);
            ringPaint.setColor(-7968);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(SceneGameActivity.dp(SceneGameActivity.this, 2));
            lightBluePaint.setColor(-6628112);
            darkPaint.setColor(-14540246);
            whiteLinePaint.setColor(Color.WHITE);
            whiteLinePaint.setStrokeWidth(SceneGameActivity.dp(SceneGameActivity.this, 2));
            whiteLinePaint.setStrokeCap(Paint.Cap.ROUND);
            lightGrayPaint.setColor(-1513232);
            lightGrayFillPaint.setColor(-1513232);
            yellowPaint.setColor(-7578);
            whitePaint.setColor(Color.WHITE);
            grayPaint.setColor(-7697770);
            yellowAccentPaint.setColor(-7578);
            setFocusable(false);
            setClickable(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only the width size is used; the measure mode is ignored. Height is 62% of the
            // width, capped at 35% of the screen height, with cell(140) as the floor. Example:
            // width 1080 and screen height 2400 give min(670, 840) = 670, unless cell(140) is
            // larger.
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int screenH = getResources().getDisplayMetrics().heightPixels;
            int preferred = Math.round(widthSize * 0.62f);
            int cap = Math.round(screenH * 0.35f);
            int height = Math.min(preferred, cap);
            height = Math.max(SceneGameActivity.cell(SceneGameActivity.this, 140), height);
            setMeasuredDimension(widthSize, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With no segments, nothing is drawn at all, not even the background, because every
            // later step indexes into the segment list.
            if (SceneGameActivity.getSegments(SceneGameActivity.this).isEmpty()) {
                return;
            }
            int width = getWidth();
            int height = getHeight();
            canvas.drawRect(0, 0, width, height, backPaint);
            // The road is the narrower of the view width minus cell(64) and cell(300). It is
            // centred, then shifted left by cell(8) so that the speed meter fits on the right.
            float road = Math.min(width - SceneGameActivity.cell(SceneGameActivity.this, 64),
                    SceneGameActivity.cell(SceneGameActivity.this, 300));
            float left = (width - road) / 2f;
            float roadLeft = left - SceneGameActivity.cell(SceneGameActivity.this, 8);
            // The road is split into five equal lanes; laneWidth scales the lane labels, the car
            // size and the car offset.
            float laneWidth = road / 5f;
            float baseY = height - SceneGameActivity.cell(SceneGameActivity.this, 44);
            // Pixels per track unit, chosen so that 300 units ahead fill the space between baseY
            // and cell(16) from the top. Example: baseY 500 and cell(16) 40 give 460/300 ≈ 1.53.
            // The 0.2 floor keeps later divisions by scaleY away from zero on tiny views.
            float scaleY = Math.max(0.2f, (baseY - SceneGameActivity.cell(SceneGameActivity.this, 16)) / 300f);
            float trackPos = (float) SceneGameActivity.getRunDistance(SceneGameActivity.this);
            int visible = 0;
            // The first pass counts bends so that segmentX and segmentY can be sized exactly
            // before the second pass fills them.
            for (CornerSegment corner : SceneGameActivity.getSegments(SceneGameActivity.this)) {
                if (corner.direction != 0) {
                    visible++;
                }
            }
            segmentX = new float[visible];
            segmentY = new float[visible];
            int index = 0;
            for (CornerSegment corner : SceneGameActivity.getSegments(SceneGameActivity.this)) {
                if (corner.direction == 0) {
                    continue;
                }
                segmentX[index] = corner.distance;
                segmentY[index] = corner.direction == 1 ? -1f : 1f;
                index++;
            }
            float halfRoad = road / 2f;
            float roadCenter = originX = roadLeft + halfRoad;
            roadWidth = road;
            // Curve swing is limited both by the road width (85%) and by 80% of the free margin
            // beside the road. sideSpace is that margin minus cell(6), floored at 0.
            amplitude = Math.min(road * 0.85f,
                    (sideSpace = Math.max(0f, left - SceneGameActivity.cell(SceneGameActivity.this, 6))) * 0.8f);
            // The curve offset at the car's own distance is stored as baseline before any
            // toScreenX call in this pass.
            baseline = curveOffset(trackPos);
            this.baseY = baseY;
            this.scaleY = scaleY;
            carPosition = trackPos;
            // Each segment is clipped to the visible window [trackPos − 30, trackPos + 300].
            // Segments wholly outside it are skipped, and alternating segments get two grey shades
            // so their boundaries show.
            for (int index2 = 0; index2 < SceneGameActivity.getSegments(SceneGameActivity.this).size(); index2++) {
                CornerSegment corner = SceneGameActivity.getSegments(SceneGameActivity.this).get(index2);
                float start = Math.max(corner.duration, trackPos - 30f);
                float end = Math.min(corner.duration + corner.index, trackPos + 300f);
                if (end <= start) {
                    continue;
                }
                axisPaint.setColor(index2 % 2 == 0 ? 0xFF3E3E46 : 0xFF484851);
                buildSegmentPath(path, start, end, halfRoad);
                canvas.drawPath(path, axisPaint);
                // A bend overlay is drawn only while its segment has not yet been passed, again
                // clipped to the visible window.
                if (corner.direction != 0 && corner.duration + corner.index > trackPos) {
                    float bendStart = Math.max(corner.distance - 120f, trackPos - 30f);
                    float bendEnd = Math.min(corner.distance, trackPos + 300f);
                    if (bendEnd > bendStart) {
                        int bendColor = corner.cleared ? 0xFF8F2E2E : (corner.announced ? 0xFF2E7A3C : 0xFF8F7A26);
                        bendPaint.setColor(bendColor);
                        buildSegmentPath(path, bendStart, bendEnd, halfRoad);
                        canvas.drawPath(path, bendPaint);
                        // The limit tag is drawn only when more than 26 units of the bend are
                        // visible. It sits at the row of the bend's visible midpoint, lowered by
                        // cell(4).
                        if (bendEnd - bendStart > 26) {
                            frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
                            frameAPaint.setTextAlign(Paint.Align.CENTER);
                            frameAPaint.setColor(0xFF141418);
                            String tag = "\u9650" + corner.limit;
                            float tx = (bendStart + bendEnd) / 2f;
                            float ty = baseY - (tx - trackPos) * scaleY + SceneGameActivity.cell(SceneGameActivity.this, 4);
                            canvas.drawText(tag, toScreenX(tx), ty, frameAPaint);
                            // frameAPaint is shared with the meter and status text further down,
                            // which draw left-aligned, so the alignment is restored here.
                            frameAPaint.setTextAlign(Paint.Align.LEFT);
                        }
                    }
                }
            }
            // The current segment index is range-checked before use. A negative or too-large index
            // simply skips the direction guide.
            if (SceneGameActivity.getSegmentIndex(SceneGameActivity.this) >= 0
                    && SceneGameActivity.getSegmentIndex(SceneGameActivity.this)
                    < SceneGameActivity.getSegments(SceneGameActivity.this).size()) {
                CornerSegment corner = SceneGameActivity.getSegments(SceneGameActivity.this)
                        .get(SceneGameActivity.getSegmentIndex(SceneGameActivity.this));
                // The direction label is drawn only for an uncleared bend whose end row lies
                // within 40 px of the view. Its y is clamped between cell(18) and height −
                // cell(10) so it never leaves the view.
                if (corner.direction != 0 && !corner.cleared) {
                    float guideScreenX = toScreenX(corner.distance);
                    float guideLead = corner.distance - trackPos;
                    float guideScreenY = baseY - guideLead * scaleY;
                    if (guideScreenY > -40 && guideScreenY < height + 40) {
                        frameBPaint.setTextSize(Math.max(SceneGameActivity.cell(SceneGameActivity.this, 13), laneWidth / 3.2f));
                        frameBPaint.setTextAlign(Paint.Align.CENTER);
                        String dirText = corner.direction == 1 ? "\u25c0 \u5de6\u5f2f" : "\u53f3\u5f2f \u25b6";
                        float textY = Math.min(Math.max(guideScreenY, SceneGameActivity.cell(SceneGameActivity.this, 18)),
                                height - SceneGameActivity.cell(SceneGameActivity.this, 10));
                        canvas.drawText(dirText, guideScreenX, textY, frameBPaint);
                        // Restores frameBPaint's alignment for later draws that use it.
                        frameBPaint.setTextAlign(Paint.Align.LEFT);
                    }
                }
            }
            // Dashed lane separators scroll with the distance travelled
            float progress = 26f;
            // Dashes repeat every 26 px. drift moves them down as distance grows. Example: scaleY
            // 1.5 and trackPos 100 give 150 % 26 = 20, so the first dash starts at y = −6.
            float drift = (trackPos * scaleY) % progress;
            // Lanes 1 to 4 are the four inner boundaries. Example: road 300 gives laneWidth 60 and
            // offsets of −90, −30, 30 and 90 from the curve centre.
            for (int lane = 1; lane < 5; lane++) {
                float tx = lane * laneWidth - halfRoad;
                for (float y = -progress + drift; y < height; y += progress) {
                    float yEnd = y + progress / 2f;
                    // Each dash end is converted from its screen row back to a track distance, so
                    // the dash bends with the curve instead of running straight.
                    float tY = trackPos + (baseY - y) / scaleY;
                    float tYEnd = trackPos + (baseY - yEnd) / scaleY;
                    float p1 = toScreenX(tY) + tx;
                    float p2 = toScreenX(tYEnd) + tx;
                    canvas.drawLine(p1, y, p2, yEnd, gridPaint);
                }
            }
            // The road edges are polylines sampled every cell(10) rows at ±road/2 from the curve
            // centre. NaN marks that no previous point exists yet.
            float[] edges = new float[]{-road / 2f, road / 2f};
            for (float xOffset : edges) {
                float lastX = Float.NaN;
                float lastY = 0;
                for (float y = 0; y <= height; y += SceneGameActivity.cell(SceneGameActivity.this, 10)) {
                    float runDist = trackPos + (baseY - y) / scaleY;
                    float sx = toScreenX(runDist) + xOffset;
                    if (!Float.isNaN(lastX)) {
                        canvas.drawLine(lastX, lastY, sx, y, dotPaint);
                    }
                    lastX = sx;
                    lastY = y;
                }
            }
            // The five lane labels are stacked down the left side, cell(16) apart. The label whose
            // 1-based number equals getCurrentLane uses the accent paint.
            String[] columnTags = new String[]{"1\u6700\u5de6", "2\u5de6", "3\u4e2d", "4\u53f3", "5\u6700\u53f3"};
            frameDPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
            accentTextPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
            for (int c = 0; c < 5; c++) {
                String tag = columnTags[c];
                float laneY = SceneGameActivity.cell(SceneGameActivity.this, 26)
                        + c * SceneGameActivity.cell(SceneGameActivity.this, 16);
                Paint labelPaint = (c + 1 == SceneGameActivity.getCurrentLane(SceneGameActivity.this))
                        ? accentTextPaint : frameDPaint;
                canvas.drawText(tag, SceneGameActivity.cell(SceneGameActivity.this, 4), laneY, labelPaint);
            }
            // The car's resting x is measured from originX plus its lane offset in lane widths; it
            // is not shifted by the curve.
            float carScreenX = originX + (float) SceneGameActivity.getLaneOffset(SceneGameActivity.this) * laneWidth;
            float carWidth = laneWidth * 0.52f;
            float carHeight = SceneGameActivity.cell(SceneGameActivity.this, 26);
            // flashAge runs from 0 to 1 over the 1800 ms after the swerve start. It is −1 when no
            // swerve time is set, and it reaches 1 or more once the animation is over; both of
            // those values fall through to the normal car drawing.
            float flashAge = SceneGameActivity.getSwerveStartTime(SceneGameActivity.this) > 0
                    ? (SystemClock.elapsedRealtime() - SceneGameActivity.getSwerveStartTime(SceneGameActivity.this)) / 1800f
                    : -1f;
            if (flashAge >= 0 && flashAge < 1) {
                // Lane-change animation: the car eases from its old lane towards the new one
                float direction = SceneGameActivity.getSwerveDirection(SceneGameActivity.this);
                // Smoothstep easing 3t² − 2t³, which starts and ends slowly. Example: t = 0.25
                // gives (3 − 0.5)·0.0625 ≈ 0.156, and t = 0.5 gives 0.5.
                float eased = (3f - flashAge * 2f) * (flashAge * flashAge);
                float fromX = originX + (float) SceneGameActivity.getSwerveFromOffset(SceneGameActivity.this) * laneWidth;
                // During the swerve the car slides from its old lane by up to halfRoad + carWidth
                // in the swerve direction, scaled by eased.
                float bladeX = fromX + (halfRoad + carWidth) * direction * eased;
                Paint cutPaint = new Paint();
                cutPaint.setColor(0xCC202024);
                cutPaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 3));
                float quarter = carWidth / 4f;
                float bladeY = baseY - 0.3f * carHeight;
                float trailLeft = bladeX - quarter;
                canvas.drawLine(fromX - quarter, bladeY, trailLeft, bladeY, cutPaint);
                float trailRight = bladeX + quarter;
                canvas.drawLine(fromX + quarter, bladeY, trailRight, bladeY, cutPaint);
                // Sparks appear only late in the swerve. eased passes 0.85 at about t = 0.76,
                // roughly 1370 ms after the swerve starts.
                if (eased > 0.85f) {
                    Paint sparkPaint = new Paint();
                    sparkPaint.setColor(0xFFFFD060);
                    sparkPaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 2));
                    for (int s = 0; s < 5; s++) {
                        // Five spark lines fan out over angles of 0.5 to 2.7 rad and grow longer
                        // with s. Their horizontal sign follows the swerve direction.
                        double angle = s * 0.55 + 0.5;
                        float sign = direction >= 0 ? 1f : -1f;
                        float sparkY = baseY - carHeight / 2f;
                        float sparkLen = SceneGameActivity.cell(SceneGameActivity.this, 6)
                                + s * SceneGameActivity.cell(SceneGameActivity.this, 3);
                        float sx = sign * sparkLen * (float) Math.cos(angle) + bladeX;
                        float sy = sparkY + (float) (SceneGameActivity.cell(SceneGameActivity.this, 5)
                                + SceneGameActivity.cell(SceneGameActivity.this, 2) * s) * (float) Math.sin(angle);
                        canvas.drawLine(bladeX, sparkY, sx, sy, sparkPaint);
                    }
                }
                // save/restore limits the rotation to the car shapes. The rotation reaches 30°
                // times the direction at full ease, pivoting on the car's centre.
                canvas.save();
                canvas.rotate(direction * 30f * eased, bladeX, baseY - carHeight / 2f);
                canvas.drawRoundRect(bladeX - carWidth / 2f, baseY - carHeight, bladeX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), bgPaint);
                canvas.drawRoundRect(bladeX - carWidth / 2f, baseY - carHeight, bladeX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), strokePaint);
                canvas.drawRoundRect(trailLeft, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 5),
                        trailRight, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 12),
                        SceneGameActivity.cell(SceneGameActivity.this, 3), SceneGameActivity.cell(SceneGameActivity.this, 3), accentPaint);
                canvas.restore();
            } else {
                // The car's heading comes from the curve slope, taken as a central difference over
                // ±2 units and divided by scaleY. A steering tilt of steering·30, clamped to ±22°,
                // is added to it.
                float tilt = (float) Math.toDegrees(Math.atan2((curveOffset(trackPos + 2f) - curveOffset(trackPos - 2f)) / 4f,
                        Math.max(0.001f, scaleY)));
                float nearTilt = (float) Math.max(-22.0,
                        Math.min(22.0, SceneGameActivity.getSteering(SceneGameActivity.this) * 30.0));
                tilt += nearTilt;
                // Speed streaks are drawn under the car from 40 upward. Example: speed 100 gives
                // min(6, 100/40 + 1) = 3 streaks, each cell(7) + 12.5 px long. They are drawn
                // before the rotation, so they stay vertical.
                if (SceneGameActivity.getSpeed(SceneGameActivity.this) >= 40) {
                    int squeeze = Math.min(6, SceneGameActivity.getSpeed(SceneGameActivity.this) / 40 + 1);
                    float hazardLen = SceneGameActivity.cell(SceneGameActivity.this, 7)
                            + SceneGameActivity.getSpeed(SceneGameActivity.this) / 8f;
                    Paint hazardPaint = new Paint();
                    hazardPaint.setColor(0x88B8B8C8);
                    hazardPaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 2));
                    for (int h = 0; h < squeeze; h++) {
                        float y1 = SceneGameActivity.cell(SceneGameActivity.this, 4) + baseY
                                + SceneGameActivity.cell(SceneGameActivity.this, 2) * h;
                        float y2 = y1 + hazardLen;
                        float x = carScreenX - carWidth / 2f + (h + 0.5f) * carWidth / squeeze;
                        canvas.drawLine(x, y1, x, y2, hazardPaint);
                    }
                }
                canvas.save();
                canvas.rotate(tilt, carScreenX, baseY - carHeight / 2f);
                canvas.drawRoundRect(carScreenX - carWidth / 2f, baseY - carHeight, carScreenX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), bgPaint);
                canvas.drawRoundRect(carScreenX - carWidth / 2f, baseY - carHeight, carScreenX + carWidth / 2f, baseY,
                        SceneGameActivity.cell(SceneGameActivity.this, 5), SceneGameActivity.cell(SceneGameActivity.this, 5), strokePaint);
                canvas.drawRoundRect(carScreenX - carWidth / 4f, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 5),
                        carScreenX + carWidth / 4f, baseY - carHeight + SceneGameActivity.cell(SceneGameActivity.this, 12),
                        SceneGameActivity.cell(SceneGameActivity.this, 3), SceneGameActivity.cell(SceneGameActivity.this, 3), accentPaint);
                long now = SystemClock.elapsedRealtime();
                // Brake lights show for 450 ms after the brake time. They are drawn inside the
                // rotated canvas, so they tilt with the car.
                if (now - SceneGameActivity.getBrakeTime(SceneGameActivity.this) < 450) {
                    Paint brightness = new Paint();
                    brightness.setColor(0xFFFF3030);
                    canvas.drawRect(carScreenX - carWidth / 2f + SceneGameActivity.cell(SceneGameActivity.this, 1),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 6),
                            carScreenX - carWidth / 2f + SceneGameActivity.cell(SceneGameActivity.this, 5),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 2), brightness);
                    canvas.drawRect(carScreenX + carWidth / 2f - SceneGameActivity.cell(SceneGameActivity.this, 5),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 6),
                            carScreenX + carWidth / 2f - SceneGameActivity.cell(SceneGameActivity.this, 1),
                            baseY - SceneGameActivity.cell(SceneGameActivity.this, 2), brightness);
                }
                // The throttle flame under the car shows for 250 ms after the throttle time, also
                // inside the rotation.
                if (now - SceneGameActivity.getThrottleTime(SceneGameActivity.this) < 250) {
                    Paint crashPaint = new Paint();
                    crashPaint.setColor(0xFFFFA020);
                    Path spark = new Path();
                    float sw = carWidth / 6f;
                    spark.moveTo(carScreenX - sw, baseY);
                    spark.lineTo(carScreenX + sw, baseY);
                    spark.lineTo(carScreenX, baseY + SceneGameActivity.cell(SceneGameActivity.this, 10));
                    spark.close();
                    canvas.drawPath(spark, crashPaint);
                }
                canvas.restore();
            }
            // cur is null when the segment index is out of range. limitCap then becomes 0, which
            // means no limit, so overLimit stays false.
            CornerSegment cur = (SceneGameActivity.getSegmentIndex(SceneGameActivity.this) >= 0
                    && SceneGameActivity.getSegmentIndex(SceneGameActivity.this)
                    < SceneGameActivity.getSegments(SceneGameActivity.this).size())
                    ? SceneGameActivity.getSegments(SceneGameActivity.this)
                            .get(SceneGameActivity.getSegmentIndex(SceneGameActivity.this))
                    : null;
            int limitCap = cur != null ? cur.limit : 0;
            boolean overLimit = limitCap > 0 && SceneGameActivity.getSpeed(SceneGameActivity.this) > limitCap;
            // While over the limit, flash toggles every 400 ms of elapsed realtime.
            boolean flash = overLimit && ((SystemClock.elapsedRealtime() / 400) % 2 == 0);
            // Speed meter to the right of the road
            float meterLeft = roadLeft + road + SceneGameActivity.cell(SceneGameActivity.this, 10);
            float meterRight = meterLeft + SceneGameActivity.cell(SceneGameActivity.this, 12);
            float meterTop = SceneGameActivity.cell(SceneGameActivity.this, 24);
            float meterHeight = height - SceneGameActivity.cell(SceneGameActivity.this, 96);
            float meterBottom = meterTop + meterHeight;
            canvas.drawRect(meterLeft, meterTop, meterRight, meterBottom, barBackPaint);
            // The fill fraction is speed over max speed, clamped to [0, 1], with the divisor
            // floored at 1 so a zero max speed cannot divide by zero. The colour priority is
            // flash, then over limit, then above 60%, then the default.
            float pos = Math.max(0f, Math.min(1f, (float) SceneGameActivity.getSpeed(SceneGameActivity.this)
                    / Math.max(1, SceneGameActivity.getMaxSpeed(SceneGameActivity.this))));
            int meterColor = flash ? 0xFFFF1010 : (overLimit ? 0xFFE03A3A : (pos > 0.6f ? 0xFFF0C040 : 0xFF39D35A));
            lightPaint.setColor(meterColor);
            canvas.drawRect(meterLeft, meterTop + (1 - pos) * meterHeight, meterRight, meterBottom, lightPaint);
            if (limitCap > 0) {
                // The limit mark sits at limit/max of the meter height. Example: limit 60 and max
                // 120 put it halfway up; a limit above max is pinned to the top.
                float capPos = Math.min(1f, (float) limitCap / Math.max(1, SceneGameActivity.getMaxSpeed(SceneGameActivity.this)));
                float capY = meterTop + meterHeight * (1 - capPos);
                canvas.drawLine(meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 3), capY,
                        meterRight + SceneGameActivity.cell(SceneGameActivity.this, 3), capY, capPaint);
            }
            frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 11));
            frameAPaint.setColor(overLimit ? 0xFFFFE0E0 : 0xFFD0D0D8);
            canvas.drawText(SceneGameActivity.getSpeed(SceneGameActivity.this) + "\u7801",
                    meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 6),
                    meterBottom + SceneGameActivity.cell(SceneGameActivity.this, 16), frameAPaint);
            canvas.drawText(SceneGameActivity.getSpeedLevel(SceneGameActivity.this) + "\u6863",
                    meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 6),
                    meterBottom + SceneGameActivity.cell(SceneGameActivity.this, 32), frameAPaint);
            if (overLimit) {
                frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 13));
                frameAPaint.setColor(flash ? 0xFFFF2020 : 0xFFFFE0E0);
                canvas.drawText("\u8d85\u901f!\u9650" + limitCap, meterLeft - SceneGameActivity.cell(SceneGameActivity.this, 6),
                        meterBottom + SceneGameActivity.cell(SceneGameActivity.this, 50), frameAPaint);
            }
            frameAPaint.setColor(0xFFE8E8F0);
            frameAPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 12));
            // Default text for when no bend lies ahead. The loop takes the first bend in list
            // order whose distance has not yet been reached, and truncates the remaining distance
            // to an int.
            String rightTag = "\u524d\u65b9\u65e0\u5f2f";
            for (CornerSegment c : SceneGameActivity.getSegments(SceneGameActivity.this)) {
                if (c.direction != 0 && c.distance >= SceneGameActivity.getRunDistance(SceneGameActivity.this)) {
                    int ahead = Math.max(0, (int) (c.distance - SceneGameActivity.getRunDistance(SceneGameActivity.this)));
                    String dirTag = c.direction == 1 ? "\u5de6" : "\u53f3";
                    rightTag = "\u8ddd" + dirTag + "\u5f2f " + ahead + "\u7c73 \u9650" + c.limit;
                    break;
                }
            }
            float textY = SceneGameActivity.cell(SceneGameActivity.this, 14);
            canvas.drawText(rightTag, roadLeft + SceneGameActivity.cell(SceneGameActivity.this, 6), textY, frameAPaint);
            // The status line shows the current lane, the distance covered against the track
            // length, and the drift count, centred near roadCenter.
            canvas.drawText("\u8f66\u9053" + SceneGameActivity.getCurrentLane(SceneGameActivity.this) + "  \u5df2\u8dd1"
                    + (int) SceneGameActivity.getRunDistance(SceneGameActivity.this) + "/"
                    + SceneGameActivity.getTrackLength(SceneGameActivity.this) + "\u7c73  \u7529\u9053"
                    + SceneGameActivity.getDriftCount(SceneGameActivity.this) + "\u6b21",
                    roadCenter - SceneGameActivity.cell(SceneGameActivity.this, 60), textY, frameAPaint);
            // maxD is the end (duration + index) of the last segment in the list; the mini-map
            // scales the whole track to it.
            float maxD = SceneGameActivity.getSegments(SceneGameActivity.this).isEmpty() ? 0
                    : SceneGameActivity.getSegments(SceneGameActivity.this)
                            .get(SceneGameActivity.getSegments(SceneGameActivity.this).size() - 1).duration
                    + SceneGameActivity.getSegments(SceneGameActivity.this)
                            .get(SceneGameActivity.getSegments(SceneGameActivity.this).size() - 1).index;
            // Mini-map of the whole track in the top-right corner
            if (maxD > 10) {
                float mapW = SceneGameActivity.cell(SceneGameActivity.this, 96);
                float mapH = SceneGameActivity.cell(SceneGameActivity.this, 62);
                float mapX = width - mapW - SceneGameActivity.cell(SceneGameActivity.this, 6);
                float mapY = SceneGameActivity.cell(SceneGameActivity.this, 6);
                float halfMapW = mapW / 2f;
                float cxm = mapX + halfMapW;
                float peak = 1;
                // About 60 samples cover the track, with a step of at least 1 unit. peak starts at
                // 1, so a nearly straight track is not magnified to fill the map.
                float scan = Math.max(1f, maxD / 60f);
                for (float d = 0; d <= maxD; d += scan) {
                    peak = Math.max(peak, Math.abs(curveOffset(d)));
                }
                // The widest curve offset is scaled to fill half the map width minus cell(8).
                float mAmp = (halfMapW - SceneGameActivity.cell(SceneGameActivity.this, 8)) / peak;
                float mapBottom = mapY + mapH;
                canvas.drawRoundRect(mapX, mapY, mapW + mapX, mapBottom, SceneGameActivity.cell(SceneGameActivity.this, 6),
                        SceneGameActivity.cell(SceneGameActivity.this, 6), graphBgPaint);
                float lastX = 0;
                float lastY = 0;
                boolean first = true;
                // The loop runs 0.01 past maxD and clamps each sample, so the last point lands on
                // maxD despite float step drift.
                for (float d = 0; d <= 0.01f + maxD; d += scan) {
                    float clampD = Math.min(d, maxD);
                    float nx = curveOffset(clampD) * mAmp + cxm;
                    float ny = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8)
                            - (mapH - SceneGameActivity.cell(SceneGameActivity.this, 16)) * (clampD / maxD);
                    if (!first) {
                        canvas.drawLine(lastX, lastY, nx, ny, graphLinePaint);
                    }
                    first = false;
                    lastX = nx;
                    lastY = ny;
                }
                for (CornerSegment c : SceneGameActivity.getSegments(SceneGameActivity.this)) {
                    if (c.direction == 0) {
                        continue;
                    }
                    // Each bend is overlaid in 8 sub-lines over its 120 units before distance,
                    // coloured the same way as the road bends.
                    float cs = Math.max(c.distance - 120f, 0);
                    float ce = Math.min(c.distance, maxD);
                    if (ce <= cs) {
                        continue;
                    }
                    graphLinePaint.setColor(c.cleared ? 0xFF8F2E2E : (c.announced ? 0xFF2E7A3C : 0xFF8F7A26));
                    graphLinePaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 3));
                    float ax = 0;
                    float ay = 0;
                    for (int k = 0; k <= 8; k++) {
                        float dd = (ce - cs) * k / 8f + cs;
                        float nx = curveOffset(dd) * mAmp + cxm;
                        float ny = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8)
                                - dd / maxD * (mapH - SceneGameActivity.cell(SceneGameActivity.this, 16));
                        if (k > 0) {
                            canvas.drawLine(ax, ay, nx, ny, graphLinePaint);
                        }
                        ax = nx;
                        ay = ny;
                    }
                    // graphLinePaint is returned to the track colour and width after each bend, so
                    // the next pass draws the track line with it.
                    graphLinePaint.setColor(0xFFC8C8D4);
                    graphLinePaint.setStrokeWidth(SceneGameActivity.cell(SceneGameActivity.this, 2));
                }
                // A short tick marks the track start, and a dot marks the car's distance, clamped
                // into [0, maxD].
                float poy = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8);
                float pox = curveOffset(0) * mAmp + cxm;
                canvas.drawLine(pox - SceneGameActivity.cell(SceneGameActivity.this, 5), poy,
                        SceneGameActivity.cell(SceneGameActivity.this, 5) + pox, poy, capPaint);
                float posD = Math.min(Math.max(trackPos, 0), maxD);
                float posX = cxm + curveOffset(posD) * mAmp;
                float posY = mapBottom - SceneGameActivity.cell(SceneGameActivity.this, 8)
                        - posD / maxD * (mapH - SceneGameActivity.cell(SceneGameActivity.this, 16));
                canvas.drawCircle(posX, posY, SceneGameActivity.cell(SceneGameActivity.this, 4), carDotPaint);
            }
            // The pause label is drawn last, over everything else, offset cell(30) left of the
            // view centre.
            if (SceneGameActivity.isPaused(SceneGameActivity.this)) {
                frameCPaint.setTextSize(SceneGameActivity.cell(SceneGameActivity.this, 20));
                canvas.drawText("\u5df2\u6682\u505c", width / 2f - SceneGameActivity.cell(SceneGameActivity.this, 30),
                        height / 2f, frameCPaint);
            }
        }

        // 各弯段偏移之和：每段自起点起在 150 长度内按 smoothstep 渐入
        private float curveOffset(float x) {
            float total = 0.0F;
            for (int i = 0; i < segmentX.length; i++) {
                float start = segmentX[i];
                // Only bends that start before x contribute, and after 150 units a bend adds its
                // full offset.
                if (x > start) {
                    float t = Math.min(1.0F, (x - start) / 150.0F);
                    // Smoothstep easing: 75 units into a bend, t = 0.5 gives 0.25 × 2 = 0.5, so
                    // half the bend's offset.
                    total += segmentY[i] * amplitude * (t * t * (3.0F - t * 2.0F));
                }
            }
            return total;
        }

        private float toScreenX(float x) {
            // Screen x of the road centre at track position x: `originX` plus the summed bend
            // offset, minus `baseline`.
            return originX + curveOffset(x) - baseline;
        }

        // 沿道路中心线生成宽为 2*half 的闭合路面轮廓
        private void buildSegmentPath(Path p, float upNear, float upFar, float half) {
            // `rewind` clears the path while keeping its storage, so the same path can be rebuilt
            // cheaply each frame.
            p.rewind();
            float length = upFar - upNear;
            // About one vertex every 8 track units, with at least 2 segments. For example, a
            // length of 400 gives 51 segments and 52 vertices per edge.
            int segments = Math.max(2, (int) (length / 8.0F) + 1);
            for (int i = 0; i <= segments; i++) {
                float x = i * length / segments + upNear;
                float left = toScreenX(x) - half;
                // The same mapping as the class uses: the farther a point is ahead of
                // `carPosition`, the smaller its y.
                float vertY = baseY - (x - carPosition) * scaleY;
                if (i == 0) {
                    p.moveTo(left, vertY);
                } else {
                    p.lineTo(left, vertY);
                }
            }
            // The right edge is walked back from far to near, so the two edges join into one
            // closed outline without crossing.
            for (int i = segments; i >= 0; i--) {
                float x = i * length / segments + upNear;
                p.lineTo(toScreenX(x) + half, baseY - (x - carPosition) * scaleY);
            }
            p.close();
        }
    }

    // ==================== 静态访问器（供内部类和定时器使用） ====================
    private int ammo;
    private int cuts;
    private int gridSize = 8;
    private final List<int[]> openedCells = new ArrayList<>();
    private int cursorX;
    private int cursorY;
    private int tensionStep = 1;
    private int breakThreshold = 100;
    private int struggleThreshold = 80;
    private boolean breakWarned;
    private boolean struggleWarned;
    private TextView tensionView;
    private long lastShakeTime;
    private boolean canTap;
    private String carName;
    private int distStep;
    private boolean driveFinished;
    private boolean focusFromUser;
    private boolean inputOpen;
    private String menuState;
    private int parMs;
    private int preyMax;
    private int preyMin;
    private int raceTimeoutMs;
    private String trackName;
    private boolean waitingInput;
    static long getCueStartTime(SceneGameActivity activity) { return activity.cueStartTime; }
    static double getDistance(SceneGameActivity activity) { return activity.distance; }
    static double getDriftOffset(SceneGameActivity activity) { return activity.carOffset; }
    static double getDriftVelocity(SceneGameActivity activity) { return activity.driftVelocity; }
    static Handler getHandler(SceneGameActivity activity) { return activity.handler; }
    static long getLastDriveTick(SceneGameActivity activity) { return activity.lastDriveTick; }
    static int getMaxLevel(SceneGameActivity activity) { return activity.maxLevel; }
    static List<String> getMenuItems(SceneGameActivity activity) { return activity.menuItems; }
    static int getPhase(SceneGameActivity activity) { return activity.phase; }
    static double getPrevDriftOffset(SceneGameActivity activity) { return activity.prevDriftOffset; }
    static int getRampRate(SceneGameActivity activity) { return activity.rampRate; }
    static int getRampStartLevel(SceneGameActivity activity) { return activity.rampStartLevel; }
    static int getRoundState(SceneGameActivity activity) { return activity.subPhase; }
    static int getSegmentIndex(SceneGameActivity activity) { return activity.segmentIndex; }
    static List<CornerSegment> getSegments(SceneGameActivity activity) { return activity.corners; }
    static TextView getStatusView(SceneGameActivity activity) { return activity.statusView; }
    static String getSubMode(SceneGameActivity activity) { return activity.subMode; }
    static TextView getSubtitleView(SceneGameActivity activity) { return activity.subtitleView; }
    static int getTension(SceneGameActivity activity) { return activity.tension; }
    static boolean isFruitLongPressed(SceneGameActivity activity) { return activity.fruitLongPressed; }
    static boolean isHolding(SceneGameActivity activity) { return activity.pressing; }
    static boolean isLimitNotified(SceneGameActivity activity) { return activity.limitNotified; }
    static void setCarList(SceneGameActivity activity, ArrayList<Object[]> value) { activity.carList = value; }
    static void setDriftWarned(SceneGameActivity activity, boolean value) { activity.driftWarned = value; }
    static void setFocusIndex(SceneGameActivity activity, int value) { activity.focusIndex = value; }
    static void setFruitLongPressed(SceneGameActivity activity, boolean value) { activity.fruitLongPressed = value; }
    static void setHoldFinished(SceneGameActivity activity, boolean value) { activity.holdFinished = value; }
    static void setLastDriveTick(SceneGameActivity activity, long value) { activity.lastDriveTick = value; }
    static void setLevelAdjusted(SceneGameActivity activity, boolean value) { activity.levelAdjusted = value; }
    static void setLimitNotified(SceneGameActivity activity, boolean value) { activity.limitNotified = value; }
    static void setLoading(SceneGameActivity activity, boolean value) { activity.loading = value; }
    static void setMineLoading(SceneGameActivity activity, boolean value) { activity.mineLoading = value; }
    static void setPaused(SceneGameActivity activity, boolean value) { activity.paused = value; }
    static void setSubPhase(SceneGameActivity activity, int value) { activity.subPhase = value; }
    static void setRunId(SceneGameActivity activity, String value) { activity.runId = value; }
    static int getGameMode(SceneGameActivity activity) { return activity.phase; }
    static int getPlayState(SceneGameActivity activity) { return activity.subPhase; }
    static int getHoldDirection(SceneGameActivity activity) { return activity.heldDirection; }
    static Handler mainHandler(SceneGameActivity activity) { return activity.handler; }
    static long getRampStartTime(SceneGameActivity activity) { return activity.lastRampTime; }
    static List<Cue> getCues(SceneGameActivity activity) { return activity.targets; }
    static SoundPool getCueSoundPool(SceneGameActivity activity) { return activity.soundPool; }
    static int getGameKind(SceneGameActivity activity) { return activity.phase; }
    static TtsManager getOverlay(SceneGameActivity activity) { return activity.gameSession; }
    static boolean isGameEnded(SceneGameActivity activity) { return activity.finished; }
    static boolean isDrivePaused(SceneGameActivity activity) { return activity.racePaused; }
    static TextView getHintView(SceneGameActivity activity) { return activity.statusView; }
    static TextView getResultView(SceneGameActivity activity) { return activity.statusView; }
    static TextView getMenuTitleView(SceneGameActivity activity) { return activity.titleView; }
    static TextView getMineTitleView(SceneGameActivity activity) { return activity.titleText; }
    static List<String> getMenuTexts(SceneGameActivity activity) { return activity.menuItems; }
    static int getMenuSelection(SceneGameActivity activity) { return activity.focusIndex; }
    static List<long[]> getPendingEvents(SceneGameActivity activity) { return activity.pendingCuts; }
    static int getAmmo(SceneGameActivity activity) { return activity.ammo; }
    static int getCuts(SceneGameActivity activity) { return activity.cuts; }
    static int getGridSize(SceneGameActivity activity) { return activity.gridSize; }
    static List<int[]> getOpenedCells(SceneGameActivity activity) { return activity.openedCells; }
    static int getCursorX(SceneGameActivity activity) { return activity.cursorX; }
    static int getCursorY(SceneGameActivity activity) { return activity.cursorY; }
    static int getTensionStep(SceneGameActivity activity) { return activity.tensionStep; }
    static int getBreakThreshold(SceneGameActivity activity) { return activity.breakThreshold; }
    static int getStruggleThreshold(SceneGameActivity activity) { return activity.struggleThreshold; }
    static boolean isBreakWarned(SceneGameActivity activity) { return activity.breakWarned; }
    static boolean isStruggleWarned(SceneGameActivity activity) { return activity.struggleWarned; }
    static TextView getTensionView(SceneGameActivity activity) { return activity.tensionView; }
    static int getTotalFruits(SceneGameActivity activity) { return activity.cueIndex; }
    static int getTargetDist(SceneGameActivity activity) { return activity.distanceM; }
    static long getLastShakeTime(SceneGameActivity activity) { return activity.lastShakeTime; }
    static void setLastShakeTime(SceneGameActivity activity, long value) { activity.lastShakeTime = value; }
    static void setBreakWarned(SceneGameActivity activity, boolean value) { activity.breakWarned = value; }
    static void setStruggleWarned(SceneGameActivity activity, boolean value) { activity.struggleWarned = value; }
    static void setStruggleAt(SceneGameActivity activity, int value) { activity.struggleThreshold = value; }
    static void setAlarmAt(SceneGameActivity activity, int value) { activity.breakThreshold = value; }
    static void setTensionSpeed(SceneGameActivity activity, int value) { activity.tensionStep = value; }
    static void setCursorX(SceneGameActivity activity, int value) { activity.cursorX = value; }
    static void setSubState(SceneGameActivity activity, int value) { activity.subPhase = value; }
    static void setTickCounter(SceneGameActivity activity, int value) { activity.pillCount = value; }
    static void setMiningActive(SceneGameActivity activity, boolean value) { activity.active = value; }
    static void setTotalFruits(SceneGameActivity activity, int value) { activity.cueIndex = value; }
    static void setTargetDist(SceneGameActivity activity, int value) { activity.distanceM = value; }
    static void setAppearMs(SceneGameActivity activity, int value) { activity.appearDelayMs = value; }
    static void setBiteMs(SceneGameActivity activity, int value) { activity.biteDelayMs = value; }
    static void setBiteTimeoutMs(SceneGameActivity activity, int value) { activity.biteTimeoutMs = value; }
    static void setCanTap(SceneGameActivity activity, boolean value) { activity.canTap = value; }
    static void setCarMaxKmh(SceneGameActivity activity, int value) { activity.maxSpeed = value; }
    static void setCarName(SceneGameActivity activity, String value) { activity.carName = value; }
    static void setDistMax(SceneGameActivity activity, int value) { activity.aimMax = value; }
    static void setDistStep(SceneGameActivity activity, int value) { activity.distStep = value; }
    static void setDriveFinished(SceneGameActivity activity, boolean value) { activity.driveFinished = value; }
    static void setFireTimeoutMs(SceneGameActivity activity, int value) { activity.timeoutMs = value; }
    static void setFocusFromUser(SceneGameActivity activity, boolean value) { activity.focusFromUser = value; }
    static void setFruitTimeoutMs(SceneGameActivity activity, int value) { activity.roundDurationMs = value; }
    static void setInputOpen(SceneGameActivity activity, boolean value) { activity.inputOpen = value; }
    static void setCursorY(SceneGameActivity activity, int value) { activity.cursorY = value; }
    static void setMenuState(SceneGameActivity activity, String value) { activity.menuState = value; }
    static void setParMs(SceneGameActivity activity, int value) { activity.parMs = value; }
    static void setPreyMax(SceneGameActivity activity, int value) { activity.preyMax = value; }
    static void setPreyMin(SceneGameActivity activity, int value) { activity.preyMin = value; }
    static void setRaceTimeoutMs(SceneGameActivity activity, int value) { activity.raceTimeoutMs = value; }
    static void setSlicedCount(SceneGameActivity activity, int value) { activity.slicedCount = value; }
    static void setTrackLength(SceneGameActivity activity, int value) { activity.finishDistance = value; }
    static void setTrackName(SceneGameActivity activity, String value) { activity.trackName = value; }
    static void setWaitingInput(SceneGameActivity activity, boolean value) { activity.waitingInput = value; }
    static void setHud(SceneGameActivity activity, int cuts, int ammo) {
        activity.cuts = cuts;
        activity.ammo = ammo;
        updateHud(activity);
    }
    static void announce(SceneGameActivity activity, String text) { activity.speak(text); }
    static void speakFor(SceneGameActivity activity, String text) { activity.speak(text); }
    static int dp(SceneGameActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void speak(String text) {
        if (text == null || text.isEmpty()) return;
        try {
            TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }

    // ==================== 补齐的游戏步骤 ====================
    private static final String[] GAME_TITLES = {"开心钓鱼", "开心狩猎", "开心切水果", "极速赛车"};
    private double swerveFromOffset;
    private double carOffsetShown;
    // 挖矿长按 600ms 打开矿区菜单；按住方向时每 500ms 重复移动一步
    private final Runnable mineLongPressTask = () -> {
        if (phase == 6 && !inMenu && heldDirection == 0) {
            longPressed = true;
            vibrate(60L);
            showMiningMenu();
        }
    };
    private final Runnable mineRepeatTask = new Runnable() {
        @Override
        public void run() {
            if (phase == 6 && heldDirection != 0) {
                moveMining(heldDirection);
                handler.postDelayed(this, 500L);
            }
        }
    };
    // 赛车长按 600ms 暂停并打开赛车菜单
    private final Runnable raceLongPressTask = () -> {
        if (phase == 8 && !inMenu && subPhase == 2) {
            raceLongPressed = true;
            vibrate(60L);
            showRaceProgress();
        }
    };

    static int cell(SceneGameActivity activity, int value) { return dp(activity, value); }
    static double getRunDistance(SceneGameActivity activity) { return activity.distance; }
    static int getCurrentLane(SceneGameActivity activity) { return activity.lane; }
    static double getLaneOffset(SceneGameActivity activity) { return activity.carOffset; }
    static long getSwerveStartTime(SceneGameActivity activity) { return activity.steerTime; }
    static int getSwerveDirection(SceneGameActivity activity) { return activity.steerDirection; }
    static double getSwerveFromOffset(SceneGameActivity activity) { return activity.swerveFromOffset; }
    static double getSteering(SceneGameActivity activity) { return activity.steerAmount; }
    static long getBrakeTime(SceneGameActivity activity) { return activity.lastBrakeTime; }
    static long getThrottleTime(SceneGameActivity activity) { return activity.lastThrottleTime; }
    static int getMaxSpeed(SceneGameActivity activity) { return activity.maxSpeed; }
    static int getTrackLength(SceneGameActivity activity) { return activity.finishDistance; }
    static int getDriftCount(SceneGameActivity activity) { return activity.driftCount; }
    static void setDriftVelocity(SceneGameActivity activity, double value) { activity.driftVelocity = value; }
    static void setPrevDriftOffset(SceneGameActivity activity, double value) { activity.prevDriftOffset = value; }
    static void setDriftOffset(SceneGameActivity activity, double value) { activity.carOffset = value; }
    static void setTension(SceneGameActivity activity, int value) { activity.tension = value; }
    static void vibrateFor(SceneGameActivity activity, long ms) { activity.vibrate(ms); }
    static void playSound(SceneGameActivity activity, int resId) { activity.playSound(resId); }
    static void playSoundFor(SceneGameActivity activity, int resId) { activity.playSound(resId); }
    static void playOneShot(SceneGameActivity activity, int resId) { activity.playSound(resId); }
    static void playSpeechCue(SceneGameActivity activity, int resId) { activity.playSound(resId); }
    static void onMenuItemChosen(SceneGameActivity activity, int position) { activity.handleCommand(position); }
    static String itemNameOf(SceneGameActivity activity, int mode) { return activity.getItemName(mode); }
    static void showOptionMenu(SceneGameActivity activity, String title, String[] labels, String[] values, int index) {
        activity.showOptionMenu(title, labels, values, index);
    }
    static void accessShowOptionMenu(SceneGameActivity activity, String title, String[] labels, String[] values, int index) {
        activity.showOptionMenu(title, labels, values, index);
    }
    static void onLineSnapped(SceneGameActivity activity) {
        activity.playSound(EventCodes.LINE_BROKEN);
        activity.endPress();
    }
    static void onFruitLongPress(SceneGameActivity activity) {
        activity.vibrate(60L);
        activity.fruitMenuOpen = true;
        activity.showOptionMenu("切水果菜单", new String[]{"继续切", "听进度", "退出"},
                new String[]{"fruit_back", "fruit_stats", "fruit_exit"}, 0);
    }
    static boolean canMineShake(SceneGameActivity activity) { return !activity.inMenu && !activity.mineBusy; }
    static void onMineShake(SceneGameActivity activity) { activity.usePill(); }
    static void onShake(SceneGameActivity activity) { activity.speak(activity.buildHint()); }
    static void updateScore(SceneGameActivity activity) {
        if (activity.statusView != null) {
            activity.statusView.setText("金币" + activity.coinCount + "，宝石" + activity.gemCount + "，疗伤丹" + activity.pillCount);
        }
    }
    static void updateHud(SceneGameActivity activity) {
        if (activity.statusView != null) {
            activity.statusView.setText("现有" + activity.ammo + activity.getBaitName(activity.mode) + activity.getItemName(activity.mode));
        }
    }

    private void dismissMenu() {
        idle = false;
        inMenu = false;
        if (menuView != null) menuView.dismiss();
    }

    private void refreshMenu() {
        if (idle && menuView != null) menuView.updateItems(titleView.getText().toString(), hintLog, true);
    }

    private String gameTitle(int index) {
        return index >= 0 && index < GAME_TITLES.length ? GAME_TITLES[index] : "场景游戏";
    }

    private String getActionName(int modeId) {
        return gameTitle(modeId);
    }

    private String getItemName(int modeId) {
        return modeId == 0 ? "鱼饵" : modeId == 1 ? "子弹" : "次数";
    }

    private String getBaitName(int modeId) {
        return modeId == 0 ? "份" : modeId == 1 ? "发" : "次";
    }

    /**
     * Lists the buy amounts for buyIndex; each row carries the buyN command that handleCommand
     * turns into buyAmmo(N).
     */
    private void showBuyMenu() {
        String unit = getBaitName(buyIndex) + getItemName(buyIndex);
        showOptionMenu("购买" + getItemName(buyIndex),
                new String[]{"买10" + unit, "买30" + unit, "买50" + unit, "买100" + unit, "买200" + unit, "返回"},
                new String[]{"buy10", "buy30", "buy50", "buy100", "buy200", "buyback"}, 0);
    }

    private void updateCarPosition() {
        swerveFromOffset = carOffsetShown;
        steerDirection = carOffset > carOffsetShown ? 1 : carOffset < carOffsetShown ? -1 : 0;
        steerTime = SystemClock.elapsedRealtime();
        carOffsetShown = carOffset;
        lane = Math.max(1, Math.min(5, 3 + (int) Math.round(carOffset)));
        redrawBoardView();
    }

    private void startPulling() {
        if (phase != 1 || subPhase != 2 || pressing) return;
        pressing = true;
        castStartMs = SystemClock.elapsedRealtime();
        struggleWarned = false;
        breakWarned = false;
        handler.removeCallbacks(tensionTicker);
        handler.postDelayed(tensionTicker, 100L);
    }

    /**
     * Direction code of a finger held away from the touch-down point, 1 up, 2 down, 3 left and 4
     * right like the mining swipes; 0 while it stays within 40 px.
     */
    private int getMineDirection(float x, float y) {
        float dx = x - mineDownX;
        float dy = y - mineDownY;
        if (Math.max(Math.abs(dx), Math.abs(dy)) <= 40.0F) return 0;
        if (Math.abs(dy) >= Math.abs(dx)) return dy < 0.0F ? 1 : 2;
        return dx > 0.0F ? 4 : 3;
    }

    private void steer(int direction) {
        handleSteer(direction);
    }

    private String directionLabel(int side) {
        return side == 0 ? "左边" : side == 2 ? "右边" : "中间";
    }

    private void applyImmersive() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void keepScreenAwake() {
        if (keepingAwake) return;
        keepingAwake = true;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void recycleEvent() {
        recyclePendingEvent();
    }

    private void recyclePendingEvent() {
        MotionEvent event = pendingEvent;
        pendingEvent = null;
        if (event != null) event.recycle();
    }

    private float getSoundVolume() {
        return volumePercent / 100.0F;
    }

    private float effectVolume() {
        return getSoundVolume();
    }

    private void playSoundAtVolume(int resId, float volume) {
        playSound(resId, volume, 0.0F);
    }

    private void playEffect(int resId) {
        playSound(resId, 1.0F, 0.0F);
    }

    private void playColumnSound(int resId, int column, float volume) {
        // Columns 0, 1 and 2 pan left, centre and right.
        playSound(resId, volume, column - 1.0F);
    }

    private void stopSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager.unregisterListener(shakeListener);
        }
        sensorEnabled = false;
    }

    private void stopRaceTimers() {
        handler.removeCallbacks(driveTicker);
        handler.removeCallbacks(driveFinisher);
        handler.removeCallbacks(raceLongPressTask);
        for (Runnable task : driveTasks) handler.removeCallbacks(task);
        driveTasks.clear();
    }

    private String describeLane() {
        return "第" + lane + "车道";
    }

    private String describeRace() {
        return "时速" + speed + "，" + describeLane() + "，已跑" + JsonUtils.formatCount((long) distance) + "米";
    }

    static void stepHold(SceneGameActivity activity, int direction) { activity.moveMining(direction); }
    static void finishHoldGame(SceneGameActivity activity) {
        activity.heldDirection = 0;
        activity.handler.removeCallbacks(activity.holdTicker);
    }
    static void adjustLevel(SceneGameActivity activity, int delta, boolean sound) { activity.adjustAim(delta, sound); }
    static float volumeScale(SceneGameActivity activity) { return activity.getSoundVolume(); }
    static void onDriftChanged(SceneGameActivity activity) { activity.redrawBoardView(); }
    static String getSteerHint(SceneGameActivity activity, int direction) {
        // Direction 1 pushes the car right, so the player steers left, and the other way round.
        return direction == 1 ? "往左打" : "往右打";
    }
    static void clearDriftWarning(SceneGameActivity activity) { activity.driftWarned = false; }
    /**
     * Announces the bends (updateSigns), then passes the car through every segment it has driven
     * 40 m beyond, counting each corner whose drift never reached the crash limit as passed.
     */
    static void checkSegmentProgress(SceneGameActivity activity) {
        activity.updateSigns();
        List<CornerSegment> list = activity.corners;
        while (activity.segmentIndex < list.size()
                && activity.distance > list.get(activity.segmentIndex).distance + 40) {
            CornerSegment segment = list.get(activity.segmentIndex);
            if (segment.direction != 0 && !segment.cleared) {
                segment.cleared = true;
                activity.cornersPassed++;
                if (segment.flagged) activity.driftCount++;
            }
            activity.driftOffset = 0.0;
            activity.segmentIndex++;
        }
        if (activity.finishDistance > 0 && activity.distance >= activity.finishDistance) {
            activity.finishRace();
        }
    }
    static void updateDriveState(SceneGameActivity activity) { activity.updateEngineSound(); }
    static void refreshDriveHud(SceneGameActivity activity) { activity.updateRaceHud(); }
    static void finishDrive(SceneGameActivity activity) { activity.finishRace(); }
    static void startRaceLoop(SceneGameActivity activity) { activity.startSession(); }

    private void onRefreshTick() {
        if (phase == 6 && !inMenu) loadMineState();
    }

    private float getAimProgress() {
        return aimMax <= 0 ? 0.0F : Math.min(1.0F, aimDistance / (float) aimMax);
    }

    private void onFruitTap(int column) {
        cutAt(column);
    }

    private void sliceZone(int zone) {
        cutAt(zone);
    }

    private void onAimTap() {
        speakHint(getAimProgress());
    }

    private void onRaceSwipeUp() {
        boostSpeed();
    }

    private void onRaceSwipeDown() {
        decreasePower();
    }

    private void onRaceTwoFingerUp() {
        increasePower();
    }

    private void onRaceTwoFingerDown() {
        brake();
    }

    private void onRaceTwoFingerTap() {
        showRaceProgress();
    }

    private void onSwipeDown(float dy) {
        speak(buildHint());
    }

    private void onSwipeRight() {
        if (phase == 2 && subPhase == 2) adjustAim(1, true);
        else speak(buildHint());
    }

    private void onSwipeLeft() {
        if (phase == 2 && subPhase == 2) adjustAim(-1, true);
        else speak(buildHint());
    }

    private void prepareHunt() {
        aimDistance = 0;
        aimTravel = 0.0F;
        aimRemainder = 0.0F;
    }

    private void prepareFruit() {
        targets.clear();
        cutMarks.clear();
        fruitOver = false;
    }

    private void prepareRace() {
        segmentIndex = 0;
        driftOffset = 0.0;
        prevDriftOffset = 0.0;
        driftVelocity = 0.0;
        driftCount = 0;
        cornersPassed = 0;
    }

    private void refreshSceneUi() {
        statusView.setText(describeGame(mode));
        dismissMenu();
        startScene();
    }

    /**
     * Starts the round once the start intro is over: fruit and race begin on their own, fishing
     * and hunting wait for the player's tap.
     */
    private void startRound() {
        if (phase == 7) {
            subPhase = 2;
            startFruitRound();
        } else if (phase == 8) {
            startSession();
        } else if (phase == 1 || phase == 2) {
            speak(buildHint());
        }
    }

    private void updateVoice() {
        updateEngineSound();
    }

    private void startRaceRun() {
        if (phase != 8) return;
        subPhase = 2;
        lastDriveTick = SystemClock.elapsedRealtime();
        raceStartTime = lastDriveTick;
        speak("出发！");
        handler.removeCallbacks(driveTicker);
        handler.post(driveTicker);
    }

    private void pauseRace() {
        if (racePaused) return;
        racePaused = true;
        pauseStartTime = SystemClock.elapsedRealtime();
        handler.removeCallbacks(driveTicker);
    }

    private void updateRaceHud() {
        if (statusView != null) statusView.setText(describeRace());
        redrawBoardView();
    }

    private void refreshTrack() {
        redrawBoardView();
    }

    private void onRaceWin() { playSound(EventCodes.DEFAULT_WIN); }
    private void onRaceLose() { playSound(EventCodes.LOSE_SOUND); }
    private void onFruitWin() { vibrate(120L); }
    private void onFruitLose() { playSound(R.raw.fruit_lose); }
    private void onFishWin() { vibrate(120L); }
    private void onFishLineBroken() { vibrate(300L); }
    private void onHuntWin() { playSound(EventCodes.DEFAULT_WIN); }
    private void onHuntWinFollowUp() { vibrate(120L); }
    private void onHuntLose() { playSound(EventCodes.DEFAULT_LOSE); }

    static ArrayList<Object[]> defaultCars(SceneGameActivity activity) {
        return new ArrayList<>(java.util.Arrays.asList(DEFAULT_OPTIONS));
    }
    static void stopRound(SceneGameActivity activity) {
        activity.handler.removeCallbacksAndMessages(null);
        activity.subPhase = 4;
        activity.runId = "";
    }
    static void showMessage(SceneGameActivity activity, String result, String message) { activity.onGameResult(result, message); }
    static void showResult(SceneGameActivity activity, String result, String message) { activity.onGameResult(result, message); }
    static void refreshScene(SceneGameActivity activity) { activity.redrawBoardView(); }
    static void refreshStats(SceneGameActivity activity) { updateScore(activity); }
    static void refreshGrid(SceneGameActivity activity) { activity.invalidateGrid(); }
    static void onRunFinished(SceneGameActivity activity) {
        activity.subPhase = 4;
        activity.runId = "";
        activity.setFullscreen(false);
    }
    static void resetRun(SceneGameActivity activity) { activity.resetRound(); }
    /**
     * Applies a mining reply: the cursor moves to data.x/data.y, the title shows the position, the
     * pill count is kept when the field is missing, and the text is spoken when asked to.
     */
    static void applyMineState(SceneGameActivity activity, JsonObject data, boolean speakText) {
        activity.cursorX = JsonUtils.getIntOrDefault(data, "x", activity.cursorX);
        activity.cursorY = JsonUtils.getIntOrDefault(data, "y", activity.cursorY);
        activity.pillCount = JsonUtils.getIntOrDefault(data, "pills", activity.pillCount);
        activity.titleText.setText("x" + activity.cursorX + "y" + activity.cursorY + "。");
        String text = JsonUtils.getStringField(data, "text");
        if (speakText && text != null && !text.isEmpty()) activity.speak(text);
        activity.invalidateGrid();
    }
    static void applyMineResponse(SceneGameActivity activity, JsonObject data, boolean speakText) {
        applyMineState(activity, data, speakText);
    }
    static void showHit(SceneGameActivity activity, int x, int y) {
        activity.openedCells.add(new int[]{x, y, 0});
        activity.vibrate(80L);
        activity.invalidateGrid();
    }
    static void showFinalHit(SceneGameActivity activity, int x, int y) {
        activity.openedCells.add(new int[]{x, y, 1});
        activity.vibrate(300L);
        activity.invalidateGrid();
    }

    private final Runnable fruitTickTask = new Runnable() {
        @Override
        public void run() {
            if (phase == 7 && !fruitOver) {
                statusView.setText(describeFruitStatus());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private void invalidateGrid() {
        if (gridView != null) gridView.invalidate();
    }

    private void showResult() {
        speak(statusView.getText().toString());
    }

    private void playStartCue() {
        playSound(R.raw.start_cue);
    }

    private void onPendingTick() {
        handler.postDelayed(this::checkEnding, 1000L);
    }

    private void beginFinish() {
        fruitPaused = true;
        stopAllFruitSounds();
    }

    private void resumeFruit() {
        fruitPaused = false;
        fruitMenuOpen = false;
    }

    private void resetFruitBoard() {
        for (Cue cue : targets) {
            cue.state = 0;
            cue.active = 0;
        }
        cutMarks.clear();
        fruitOver = false;
        earnedSilver = 0;
        fruitStartTime = startTime;
    }

    /**
     * A cue's sound starts at its spawn time (endX) and it is judged at its deadline (bonus).
     */
    private void scheduleActions(Cue target) {
        scheduleTask(() -> handleCellTap(target), target.endX);
        scheduleTask(() -> onCueArrive(target), Math.max(target.endX, target.bonus));
    }

    private void handleDelayedCue(Cue target) {
        if (target.state == 0) handleCue(target);
    }

    /**
     * An arrived cue nobody cut is settled as passed and its sound stops.
     */
    private void handleCue(Cue target) {
        if (target.state != 0) return;
        stopFruitSound(target);
        target.state = 3;
    }

    private Cue findCue(int column, long elapsed) {
        for (Cue cue : targets) {
            // The cut lane is the cue's side (0 left, 1 centre, 2 right); it can be cut from its
            // spawn time until its deadline.
            if (cue.state == 0 && cue.side == column
                    && elapsed >= cue.endX && elapsed <= Math.max(cue.bonus, cue.endX + cue.duration)) {
                return cue;
            }
        }
        return null;
    }

    private boolean isColumnOccupied(int column, long elapsed) {
        return findCue(column, elapsed) != null;
    }

    private int resolveColumn(int kind, int column) {
        return Math.max(0, Math.min(2, column));
    }

    private int cueScore(Cue cue) {
        if (cue.kind == 1) return bombSoundId;
        int index = java.util.Arrays.asList(sceneNames).indexOf(cue.label);
        return index >= 0 ? sceneResIds[index] : CUT_SOUND_ID;
    }

    private int targetEngineLevel() {
        if (speed <= 0) return 0;
        return Math.min(SOUND_IDS.length, 1 + speed * (SOUND_IDS.length - 1) / Math.max(1, maxSpeed));
    }

    private void fadeStep(int stream, float left, float fadeIn, float right, int oldStream, int step, float fadeOut) {
        try {
            effectPool.setVolume(stream, left * fadeIn, right * fadeIn);
            if (oldStream != 0) {
                effectPool.setVolume(oldStream, left * fadeOut, right * fadeOut);
                if (step == 4) effectPool.stop(oldStream);
            }
        } catch (Throwable ignored) {}
    }

    private void resetRaceTrack() {
        segmentIndex = 0;
        driftOffset = 0.0;
        prevDriftOffset = 0.0;
        carOffsetShown = 0.0;
        redrawBoardView();
    }

    private void setFullscreen(boolean on) {
        if (on) {
            applyImmersive();
            keepScreenAwake();
        } else {
            releaseWakeLock();
        }
    }

    private void stopRun() {
        resetAll();
        subPhase = 4;
    }

    private void playMine() {
        dismissMenu();
        inMenu = false;
        loadMineState();
    }

    private void stopVoices() {
        try { gameSession.stopSpeaking(); } catch (Throwable ignored) {}
    }

    private float currentAngle() {
        return tiltAngle;
    }

    private void showObstacle(Obstacle obstacle) {
        if (obstacle.state != 0) return;
        obstacle.state = 1;
        speak(describeLane() + "前方" + obstacle.label);
    }

    /**
     * Judges an obstacle on its resolve time: in the car's lane it hits (state 4), elsewhere it
     * is passed (state 2).
     */
    private void resolveObstacle(Obstacle obstacle) {
        if (obstacle.state != 0 && obstacle.state != 1) return;
        if (lane == obstacle.lane) {
            obstacle.state = 4;
            vibrate(200L);
            speak("撞上了" + obstacle.label);
        } else {
            obstacle.state = 2;
        }
    }

    private void requestShop(int modeId) {
        JsonObject body = new JsonObject();
        body.addProperty("mode", modeName(modeId));
        apiService.sceneShop(authHeader, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || phase != 4 || mode != modeId) return;
                JsonObject data = JsonUtils.isSuccess(response.body()) ? JsonUtils.getDataObject(response.body()) : null;
                if (data == null) return;
                setStock(modeId, JsonUtils.getIntOrDefault(data, "ammo", 0));
                if (!hintLog.isEmpty()) {
                    hintLog.set(0, describeGame(modeId));
                    refreshMenu();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    // ==================== 按键 ====================
    private void goBack() {
        if (phase == 1 || phase == 2 || phase == 7 || phase == 8) {
            resetAll();
            openMode(mode);
        } else if (phase == 4 || phase == 5 || phase == 6) {
            resetAll();
            showSceneMenu();
        } else {
            exitScene();
        }
    }

    private void confirmAction() {
        onTap();
    }

    private void selectLane(int column) {
        cutAt(column);
    }

    private void moveCursor(int direction) {
        moveMining(direction);
    }

    private void adjustValue(int delta) {
        adjustAim(delta, true);
    }

    private void stopAdjusting(boolean announce) {
        aimLimitWarned = false;
    }

    private String describeState() {
        return buildHint();
    }

    private void onSpacePressed() {
        spaceHeld = true;
        startPulling();
    }

    private void onSpaceReleased() {
        spaceHeld = false;
        endPress();
    }

    private void resetScene() {
        resetAll();
        phase = 0;
        subPhase = 0;
    }

    /**
     * Title, subtitle and status lines above a content area that holds the race board and the
     * mining grid; the option menu attaches itself over the content.
     */
    private void buildLayout() {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        titleView.setTextSize(22);
        titleText = titleView;
        subtitleView = new TextView(this);
        subtitleText = subtitleView;
        statusView = new TextView(this);
        tensionView = new TextView(this);
        rootLayout.addView(titleView);
        rootLayout.addView(subtitleView);
        rootLayout.addView(statusView);
        rootLayout.addView(tensionView);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout = contentLayout;
        boardView = new BoardView(this);
        gridView = new GridView(this);
        contentLayout.addView(boardView);
        contentLayout.addView(gridView);
        gameView = contentLayout;
        rootLayout.addView(contentLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        rootLayout.setOnTouchListener(this::onGenericTouch);
        setContentView(rootLayout);
    }

    /**
     * Buries a treasure of the given amount in the current mine, like buryMines does for a mine,
     * and speaks the reply text.
     */
    private void sendGift(long amount) {
        apiService.miningGift(authHeader, amount).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || phase != 6) return;
                speakLine(SceneGameActivity.this, "网络异常，宝贝没埋成。");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed() || phase != 6) return;
                JsonObject body = response.body();
                JsonObject data = JsonUtils.isSuccess(body) ? JsonUtils.getDataObject(body) : null;
                String text = data != null ? JsonUtils.getStringField(data, "text")
                        : response.isSuccessful() ? JsonUtils.parseErrorMessage(body) : JsonUtils.getResponseErrorMessage(response);
                speakLine(SceneGameActivity.this, TextUtils.isEmpty(text) ? "埋宝结果未知。" : text);
                showMiningMenu();
            }
        });
    }

    // ==================== 矿区推送（BroadcastSoundClient 调用） ====================
    /**
     * Another player opened cell (x, y) of the shared mine: it joins the opened cells and the grid
     * redraws on the main thread.
     */
    public static void updateCellCount(int x, int y) {
        SceneGameActivity activity = instance;
        if (activity == null) return;
        activity.handler.post(() -> {
            activity.openedCells.add(new int[]{x, y, 0});
            activity.invalidateGrid();
        });
    }

    /**
     * A blast changed the mine: the player still inside reloads the mine state.
     */
    public static void autoProgress() {
        SceneGameActivity activity = instance;
        if (activity == null) return;
        activity.handler.post(() -> {
            if (activity.phase == 6) activity.loadMineState();
        });
    }

    /**
     * Cell (x, y) was snatched by another player, so it is drawn as gone.
     */
    public static void markCellOpened(int x, int y) {
        SceneGameActivity activity = instance;
        if (activity == null) return;
        activity.handler.post(() -> {
            activity.openedCells.add(new int[]{x, y, 1});
            activity.invalidateGrid();
        });
    }

    /**
     * True while the player is inside the mine, the only time mine news is spoken.
     */
    public static boolean isRaceActive() {
        SceneGameActivity activity = instance;
        return activity != null && activity.phase == 6;
    }
}
