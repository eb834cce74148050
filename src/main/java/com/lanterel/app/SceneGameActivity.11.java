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
package com.lanterel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 游戏主场景Activity，管理所有游戏场景的业务逻辑
 */
public class SceneGameActivity extends AppCompatActivity {

    // 当前运行实例的静态引用
    private static volatile SceneGameActivity instance;
    private static final int[] TUNING_TABLE;
    private static final int TUNING_DEFAULT;
    private static final int TUNING_MAX;

    private Vibrator vibrator;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private SoundPool soundPool2;
    private ApiService apiService;
    /**
     * Set in `onCreate` from `JsonUtils.buildAuthHeader` and passed unchanged as the argument of
     * every `miningDig` request.
     */
    private String sceneId;
    private TtsManager gameSession;
    private TextView titleView;
    private TextView subtitleView;
    private TextView statusView;
    private View overlayView;
    private ListMenuView menuView;
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread, where views can be
     * touched; `onDestroy` removes `hideRunnable` from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Routes input: 6 sends arrow keys to the dig cursor and 7 sends them to lane selection. In 7
     * and 8 every touch goes to `handleTouch`. Phase 2 with `subPhase` 2 turns up and down into
     * value adjustment, and phase 1 with `subPhase` 2 enables the space key.
     */
    private int phase = 0;
    /**
     * Fallback index used by Enter only when `menuView` is null.
     */
    private int focusIndex = 0;
    private int level = 0;
    private int round = 0;
    private int score = 0;
    private int streak = 0;
    private final int[] slots = {-1, -1, -1};
    private final List<String> commands = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    /**
     * While true, arrows move menu focus, Enter selects a menu item and touches may go to the
     * menu; while false the current game takes them.
     */
    private boolean idle = true;
    private int subPhase = 0;
    private String runId = "";
    private int difficulty = 100;
    private boolean busy = false;
    private int baseSpeed = 1600;
    private int countLimit = 6;
    private int longDelayMs = 3200;
    private int minSpeed = 60;
    private int cueDistance = 80;
    private int resultDelayMs = 1200;
    /**
     * Paired with `onKeyUp`: `onSpacePressed` runs only while this is false and `onSpaceReleased`
     * only while it is true, so one press gives one press and one release.
     */
    private boolean spaceHeld = false;
    private boolean waiting = false;
    private boolean stopped = false;
    private double distance = 0.0;
    private int speed = 0;
    private int lives = 3;
    private double tiltY = 0.0;
    private double tiltZ = 0.0;
    private double bestDistance = 0.0;
    /**
     * Guards `releaseWakeLock` so `KeepAwake.release` runs at most once per acquisition, however
     * many of pause, focus loss and destroy call it.
     */
    private boolean keepingAwake = false;
    private final Runnable hideRunnable;
    private final SensorEventListener sensorListener;
    /**
     * Keyed by the raw resource id from `EventCodes`, with the value being the sample id that
     * `soundPool2` returned for it; it is cleared whenever the pool is released.
     */
    private final SparseIntArray soundIdMap;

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
        // Sends one dig for `sceneId`; every result is applied to the activity only through the
        // callback below.
        apiService.miningDig(sceneId).enqueue(new Callback<JsonObject>() {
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
                        message = JsonUtils.getMessage(body);
                    } else {
                        message = JsonUtils.getErrorMessage(response);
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
                        cell[2] = JsonUtils.getBoolean(cellObject, "gone", false) ? 1 : 0;
                        list.add(cell);
                    }
                    // Redraw only after the whole list is rebuilt, so a partial grid is never
                    // shown.
                    SceneGameActivity.refreshGrid(SceneGameActivity.this);
                }
                // The hit mark is placed at the local cursor position, not at coordinates from the
                // reply; a `final` reply picks the final-hit variant.
                if (JsonUtils.getBoolean(data, "hit", false)) {
                    SceneGameActivity activity = SceneGameActivity.this;
                    if (JsonUtils.getBoolean(data, "final", false)) {
                        SceneGameActivity.showFinalHit(activity, SceneGameActivity.getCursorX(activity),
                                SceneGameActivity.getCursorY(activity));
                    } else {
                        SceneGameActivity.showHit(activity, SceneGameActivity.getCursorX(activity),
                                SceneGameActivity.getCursorY(activity));
                    }
                }
                String sound = JsonUtils.getString(data, "sound");
                boolean collapsed = JsonUtils.getBoolean(data, "collapsed", false);
                boolean isBomb = JsonUtils.getBoolean(data, "is_bomb", false);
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
                String text = JsonUtils.getString(data, "text");
                boolean isFinal = JsonUtils.getBoolean(data, "final", false);
                // For an ordinary spot hit that is neither final, collapsed nor a bomb, the server
                // text is replaced by a message built from `hp_left`, using 0 when that field is
                // absent.
                if ("mine_spot".equals(sound) && !isFinal && !collapsed && !isBomb) {
                    text = "\u8fd8\u5269" + JsonUtils.getIntOr(data, "hp_left", 0) + "\u4e0b\u5c31\u80fd\u6316\u8d70";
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
            KeepAwake.release(this);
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
        return activity.calcOffset(first, second);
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
            if (idle && menu != null && menu.isShowing()) {
                menuView.dispatchTouchEvent(copy);
            } else {
                handleTouch(copy);
            }
        } catch (Throwable ignored) {}
        copy.recycle();
    }

    /**
     * Clearing `soundIdMap` along with nulling the pool keeps stale sample ids from being played
     * on a later pool.
     */
    private void releaseSoundPool() {
        if (soundPool2 != null) {
            try { soundPool2.release(); } catch (Throwable ignored) {}
            soundPool2 = null;
            soundIdMap.clear();
        }
    }

    private void handleConfirm() {
        confirmAction();
    }

    // 按障碍物的时间点依次出现、判定；判定后 300ms 仍未处理则标记为错过
    private void scheduleObstacle(Obstacle obstacle) {
        // All three delays count from scheduling time. For example, with `showAtMs` 1000 and
        // `resolveAtMs` 2500, the obstacle appears at 1000 ms, is judged at 2500 ms and is checked
        // for a miss at 2800 ms.
        SceneGameActivity activity = this;
        schedule(() -> activity.showObstacle(obstacle), obstacle.showAtMs);
        schedule(() -> activity.resolveObstacle(obstacle), obstacle.resolveAtMs);
        schedule(() -> {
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
        sceneId = JsonUtils.buildAuthHeader(this);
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
        releaseSounds();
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
                    moveFocus(-1);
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
                    moveFocus(1);
                } else {
                    speak(describeState());
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Unlike up and down, left checks `idle` first. Outside menus and games it goes
                // back, while during adjustment it is consumed with no effect.
                if (idle) {
                    moveFocus(-1);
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
                    moveFocus(1);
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
                    onMenuSelected(menu != null ? menu.getFocusIndex() : focusIndex);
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
            for (int[] opened : (List<int[]>) SceneGameActivity.getOpenedCells(SceneGameActivity.this)) {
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
     * ahead of `carPosition` times `scale`, and its x follows the summed bends in `segmentX` and
     * `segmentY`.
     */
    private class BoardView extends View {
        /**
         * Pixels per track unit along the road; a larger value shows less road ahead.
         */
        private float scale;
        /**
         * Track coordinate drawn at `baseY`; points ahead of it appear higher on the screen.
         */
        private float carPosition;
        /**
         * Multiplies every bend weight in `segmentY`, so 0 gives a straight road.
         */
        private float amplitude;
        private float baseline;
        private float originX;
        private float roadWidth;
        private float scaleY;
        private float baseY;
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
        /**
         * Parallel arrays: bend i starts at track position `segmentX[i]` with weight
         * `segmentY[i]`. Both start empty, which gives a straight road.
         */
        private float[] segmentX = new float[0];
        private float[] segmentY = new float[0];
        private final Path gridPaint2 = new Path();

        BoardView(Context context) {
            super(context);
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
            whiteLinePaint.setColor(-1);
            whiteLinePaint.setStrokeWidth(SceneGameActivity.dp(SceneGameActivity.this, 2));
            whiteLinePaint.setStrokeCap(Paint.Cap.ROUND);
            lightGrayPaint.setColor(-1513232);
            lightGrayFillPaint.setColor(-1513232);
            yellowPaint.setColor(-7578);
            whitePaint.setColor(-1);
            grayPaint.setColor(-7697770);
            yellowAccentPaint.setColor(-7578);
            setFocusable(false);
            setClickable(false);
        }

        // 各弯段偏移之和：每段自起点起在 150 长度内按 smoothstep 渐入
        private float sumWave(float x) {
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

        private float offsetX(float x) {
            // Screen x of the road centre at track position x: `originX` plus the summed bend
            // offset, minus `baseline`.
            return originX + sumWave(x) - baseline;
        }

        // 沿道路中心线生成宽为 2*half 的闭合路面轮廓
        private void buildFill(Path p, float upNear, float upFar, float half) {
            // `rewind` clears the path while keeping its storage, so the same path can be rebuilt
            // cheaply each frame.
            p.rewind();
            float length = upFar - upNear;
            // About one vertex every 8 track units, with at least 2 segments. For example, a
            // length of 400 gives 51 segments and 52 vertices per edge.
            int segments = Math.max(2, (int) (length / 8.0F) + 1);
            for (int i = 0; i <= segments; i++) {
                float x = i * length / segments + upNear;
                float left = offsetX(x) - half;
                // The same mapping as the class uses: the farther a point is ahead of
                // `carPosition`, the smaller its y.
                float vertY = baseY - (x - carPosition) * scale;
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
                p.lineTo(offsetX(x) + half, baseY - (x - carPosition) * scale);
            }
            p.close();
        }
    }
}
