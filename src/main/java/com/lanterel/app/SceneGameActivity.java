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
    Cue(int id, int kind, int column, int side, int endX, int duration, int speed, int bonus, int difficulty, String label) {
      this.id = id; this.kind = kind; this.column = column; this.side = side; this.endX = endX;
      this.duration = duration; this.speed = speed; this.bonus = bonus; this.difficulty = difficulty; this.label = label;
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
    CornerSegment(int index, int limit, int direction, String label, int distance, int duration) {
      this.index = index; this.limit = limit; this.direction = direction; this.label = label;
      this.distance = distance; this.duration = duration;
    }
  }

  private static volatile SceneGameActivity instance;
  /**
   * Sixteen tone resources, in the order the sound pool loads them.
   */
  private static final int[] SOUND_IDS = {RawRes.tone_1, RawRes.tone_2, RawRes.tone_3, RawRes.tone_4, RawRes.tone_5,
      RawRes.tone_6, RawRes.tone_7, RawRes.tone_8, RawRes.tone_9, RawRes.tone_10, RawRes.tone_11, RawRes.tone_12,
      RawRes.tone_13, RawRes.tone_14, RawRes.tone_15, RawRes.tone_16};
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
  private static final int[] sceneResIds = {RawRes.fruit_longan, RawRes.fruit_persimmon, RawRes.fruit_banana,
      RawRes.fruit_snow_pear, RawRes.fruit_mango, RawRes.fruit_kiwi, RawRes.fruit_pomelo, RawRes.fruit_orange,
      RawRes.fruit_ginkgo, RawRes.fruit_apple, RawRes.fruit_papaya, RawRes.fruit_watermelon, RawRes.fruit_jujube,
      RawRes.fruit_fig, RawRes.fruit_tomato, RawRes.fruit_lychee, RawRes.fruit_coconut, RawRes.fruit_lemon,
      RawRes.fruit_cherry, RawRes.fruit_grape, RawRes.fruit_peach, RawRes.fruit_mangosteen, RawRes.fruit_pineapple,
      RawRes.fruit_durian, RawRes.fruit_dragon_fruit, RawRes.fruit_hawthorn, RawRes.fruit_strawberry};
  private static final int[] cueSoundIds;
  private static final int CUT_SOUND_ID;
  private static final int BOMB_SOUND_ID;
  private static final int DEFAULT_DIFFICULTY;
  private static final int DEFAULT_STAGE;
  private static final String[] GUIDE_ITEMS;
  private static final Object[][] STAGE_TABLE;
  private static final Object[][] DEFAULT_OPTIONS;
  private static final String[] directionNames;
  private static final String[] guideLines;
  private Vibrator vibrator;
  private LinearLayout panelLayout;
  private SoundPool driveSoundPool;
  private SensorManager sensorManager;
  private Sensor sensor;
  private SoundPool soundPool;
  private SoundPool effectPool;
  private ApiService apiService;
  private String sceneId;
  private GameSession session;
  private TextView titleView;
  private TextView subtitleView;
  private float downX;
  private TextView statusView;
  private float downY;
  private long downTime;
  private LinearLayout contentLayout;
  private View gameView;
  private ListMenuView menuView;
  private float lastX;
  private float lastY;
  private BoardView boardView;
  private LaneView laneView;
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
  private boolean muted = false;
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
        SceneGameActivity activity = SceneGameActivity.this;
        stepHold(activity, getHoldDirection(activity));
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
        for (Cue cue : (List<Cue>) getCues(SceneGameActivity.this)) {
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
        SceneGameActivity activity = SceneGameActivity.this;
        // Speed is km/h and distance metres: 72 km/h is 20 m/s, so a 0.1 s step adds 2 m.
        setDistance(activity,
            getDistance(activity) + getSpeed(SceneGameActivity.this) / 3.6 * dt);
        // Drift velocity is smoothed as 70 % old value plus 30 % of the new rate of change; very
        // short steps are skipped so a tiny dt cannot blow up the division.
        if (dt > 0.01) {
          SceneGameActivity activity1 = SceneGameActivity.this;
          setDriftVelocity(activity1,
              getDriftVelocity(activity1) * 0.7 + (getDriftOffset(SceneGameActivity.this)
              - getPrevDriftOffset(SceneGameActivity.this)) / dt * 0.3);
        }
        SceneGameActivity activity1 = SceneGameActivity.this;
        setPrevDriftOffset(activity1, getDriftOffset(activity1));
        // The segment index is clamped to the last segment, which requires a non-empty list;
        // get(-1) would throw on an empty one.
        CornerSegment segment = (CornerSegment) getSegments(SceneGameActivity.this)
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
            SceneGameActivity activity2 = SceneGameActivity.this;
            setDriftOffset(activity2, getDriftOffset(activity2) + outward * scaledPush * dt);
            onDriftChanged(SceneGameActivity.this);
            // An offset of 2.5 in either direction ends the drive as a crash; the first time it
            // reaches 0.5 in a segment, a one-time spoken warning is given.
            if (Math.abs(getDriftOffset(SceneGameActivity.this)) >= 2.5) {
              endDrive(SceneGameActivity.this, true, "\u6ed1\u51fa\u5f2f\u9053\uff0c");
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
  private final Runnable resumeTask;
  private final Runnable timeoutTask;
  private final SensorEventListener sensorListener;
  private final SparseIntArray effectSoundIds;
  private final List<long[]> touchLog;
  private boolean effectsLoaded;
  private final Runnable effectTask;
}
