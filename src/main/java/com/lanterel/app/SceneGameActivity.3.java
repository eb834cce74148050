/*
 * Hosts several touch-driven mini-games (fishing, hunting, mining, fruit cutting and racing) plus
 * the menu that starts them, with spoken, sound and vibration feedback for each step. All touches
 * go to handleTouch, which sorts them by menu mode, phase and roundState into taps, swipes, long
 * presses or held moves and calls that game's action. Timed work such as tension ticks, long-press
 * detection, hunt waits and result follow-ups is posted on one main-thread Handler, so the same
 * runnables can be cancelled with removeCallbacks. A shake listener and the server replies feed
 * into the same shared fields, and onGameResult picks the outcome handler for the current phase.
 */
package com.lanterel.app;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * The static accessor methods give the anonymous runnables, listeners and other classes in the
 * package access to this activity's private fields and methods.
 */
public class SceneGameActivity extends AppCompatActivity {

    private static final int CUT_SOUND_ID;
    private static final String[] GUIDE_ITEMS;
    private LinearLayout rootLayout;
    private ApiService apiService;
    private String sceneId;
    private GameSession gameSession;
    private TextView titleView;
    private TextView subtitleView;
    private float downX;
    private float downY;
    private long downTime;
    private LinearLayout contentLayout;
    private ListMenuView menuView;
    private float mineDownX;
    private float mineDownY;
    private SceneView sceneView;
    /**
     * Bound to the main looper, so every posted task runs on the UI thread and can safely touch
     * the views and game fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int phase = 0;    // 1=钓鱼, 2=打猎, 6=寻宝挖矿, 7=切水果, 8=赛车
    private int focusIndex = 0;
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
     * 0 means idle (a tap starts a round), 1 means the hunt is waiting for prey, and 2 means the
     * round accepts in-game gestures; hunting also uses 4, which swallows lifts.
     */
    private int roundState = 0;

    /**
     * An empty value makes startHuntWait do nothing, and startMining clears it.
     */
    private String runId = "";
    private int longDelayMs = 3200;
    private int resultDelayMs = 1200;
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

    private int maxHeat = 80;
    private long lastEventTime = 0L;
    private int speed = 0;
    private int lives = 3;
    private double tiltZ = 0.0;

    private long frameStart = 0L;
    private long endMs = 0L;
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
    private MotionEvent pendingEvent = null;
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
                    SceneGameActivity activity = SceneGameActivity.this;
                    // The step is at least 1 and the sum is capped at 100; for example, tension 95
                    // with a step of 10 becomes 100 and snaps the line on this tick.
                    SceneGameActivity.setTension(activity,
                            Math.min(100, SceneGameActivity.getTension(activity) + Math.max(1, SceneGameActivity.getTensionStep(SceneGameActivity.this))));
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
    }

    static long getEndMs(SceneGameActivity activity) {
        return activity.endMs;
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
        if (phase == 2 && roundState == 0 && !runId.isEmpty()) {
            roundState = 1;
            playSound(EventCodes.HUNT_WAIT);
            speak("等猎物出现，口哨响后从下往上滑，松手就开火。");
            handler.postDelayed(this::startHunt, resultDelayMs);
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
            selectMenuItem(menu != null ? menu.getFocusIndex() : focusIndex);
            return;
        }
        int current = phase;
        if (current == 6) {
            dig();
            return;
        }
        if (current == 7 && roundState == 2) {
            onFruitTap(1);
            return;
        }
        int state = roundState;
        if (state == 0) {
            if (current == 1) {
                castLine();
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

    static int getMaxHeat(SceneGameActivity activity) {
        return activity.maxHeat;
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
                    SceneGameActivity activity = SceneGameActivity.this;
                    SceneGameActivity.speakFor(activity, (String) SceneGameActivity.getMenuItems(activity).get(index));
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
                if (phase == 2 && roundState == 2 && !inMenu) {
                    lastAimY = event.getY();
                    aimTravel = 0.0F;
                }
                if (phase == 7 && !inMenu && roundState == 2) {
                    fruitLongPressed = false;
                    handler.removeCallbacks(fruitLongPressTask);
                    handler.postDelayed(fruitLongPressTask, 600L);
                }
                if (phase == 8 && !inMenu && roundState == 2) {
                    raceLongPressed = false;
                    handler.removeCallbacks(raceLongPressTask);
                    handler.postDelayed(raceLongPressTask, 600L);
                }
                // Fishing starts reeling when the finger goes down; the matching lift is caught
                // first in ACTION_UP through pressing.
                if (phase == 1 && roundState == 2) {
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
                            moveMiner(heldDirection);
                            handler.postDelayed(mineRepeatTask, 500L);
                        } else if (heldDirection != 0 && heldDirection != direction) {
                            heldDirection = direction;
                        }
                    }
                    return true;
                }
                if (phase == 2 && roundState == 2 && !inMenu) {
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
                            moveMiner(dy < 0.0F ? 1 : 2);
                        } else {
                            moveMiner(dx > 0.0F ? 4 : 3);
                        }
                    } else if (dt < 700L) {
                        dig();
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
                if (phase == 2 && roundState == 2 && !inMenu) {
                    // A shot needs an upward lift of more than 24 px, vertical movement at least
                    // 1.2 times the horizontal, and more than 24 px of total aim travel; anything
                    // else only repeats the instruction.
                    if (downY - event.getY() > 24.0F && Math.abs(dy) >= Math.abs(dx) * 1.2F && aimTravel > 24.0F) {
                        fireShot();
                        return true;
                    }
                    speak("请从下往上滑，松手就开火。");
                    return true;
                }
                // Hunt state 4 swallows lifts so they cannot fall through to the generic swipe and
                // tap handling.
                if (phase == 2 && !inMenu && roundState == 4) {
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
        return activity.buildPrimaryEntries();
    }

    /**
     * stopAll runs first so timers from the previous game cannot fire into the new one. Index 0
     * maps to phase 1, 1 to 2, 2 to 7 and anything else to 8. Fishing has no prepare step.
     */
    private void startGame(int index) {
        stopAll();
        mode = index;
        phase = index == 0 ? 1 : index == 1 ? 2 : index == 2 ? 7 : 8;
        roundState = 0;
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
        return "开始游戏，当前共有" + count + stockUnit(index) + stockItemName(index);
    }

    private void setGestureExclusion(boolean enabled) {
        // Gesture exclusion rects exist only from API 29, and posting waits until the root view
        // has been laid out.
        if (Build.VERSION.SDK_INT >= 29) {
            View view = rootLayout;
            if (view != null) {
                view.post(() -> applyGestureExclusion(enabled));
            }
        }
    }

    static long getLastEventTime(SceneGameActivity activity) {
        return activity.lastEventTime;
    }

    static void setRoundState(SceneGameActivity activity, int state) {
        activity.roundState = state;
    }

    static ArrayList secondaryEntriesOf(SceneGameActivity activity) {
        return activity.buildSecondaryEntries();
    }

    /**
     * Sets mining up directly instead of through startGame, resetting the round flags and clearing
     * runId before showing the mine menu.
     */
    private void startMining() {
        stopAll();
        phase = 6;
        roundState = 0;
        pressing = false;
        runId = "";
        canAdvance = false;
        mineBusy = false;
        titleView.setText("寻宝挖矿");
        subtitleView.setText("");
        playSceneMusic("sg_menu");
        showMineMenu();
    }

    private void onTimedRelease() {
        if (phase == 1 && roundState == 2) {
            // Reports a release at the longest hold time (longDelayMs plus 200, for example 3400
            // ms for 3200) with tension 100.
            sendAction("release", longDelayMs + 200, 100, null);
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
}
