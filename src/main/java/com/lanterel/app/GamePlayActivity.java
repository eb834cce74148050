/*
 * Runs one game screen in two modes chosen from the launching Intent. In system mode, each tap on
 * a move button posts that move with the typed bet and reports the server's result. In PK mode,
 * the screen moves through the phases idle, matching, playing and result against a human opponent.
 * Every request goes through ApiService with the token built in onCreate, and every callback first
 * returns if the activity is finishing or destroyed. In PK mode, an idle timer reloads the
 * challenge list every 5 seconds; once a match exists, a one-second status poll, also triggered by
 * socket messages, drives showPlaying, showResult and onMatchClosed through the shared phase,
 * matchId and countdown fields.
 */
package com.lanterel.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 趣味游戏 —— 游戏操作页，支持系统对战与真人 PK 两种模式。
 */
public class GamePlayActivity extends AppCompatActivity {


    /**
     * Game key sent to the server and used to pick both the config entry and the default choices.
     * onCreate overwrites it from the "type" extra, falling back to "rps" when the extra is
     * absent.
     */
    private String gameType = "rps";

    /**
     * Header value built once in onCreate. When it is empty, onCreate finishes the activity before
     * any request, socket or timer is started.
     */
    private String authToken;
    private ApiService apiService;

    /**
     * Created only in PK mode, so it stays null in system mode, which is why onDestroy checks it.
     * Its messages never change the UI directly; they only trigger a status poll.
     */
    private BizSocketClient socket;
    /**
     * Background music is paused while a challenge waits for an opponent. It is resumed whenever
     * waiting or a round ends and in onDestroy, so the music is not left paused after the screen
     * closes.
     */
    private BackgroundMusicManager backgroundMusic;
    /**
     * The coin-slot sound is started when a challenge is posted and stopped on every path that
     * leaves waiting: playing, result, cancel, timeout, close and destroy.
     */
    private SoundManager soundEffects;
    // 模式
    private String mode = "system"; // system / pk

    private TextView silverText;
    private TextView titleText;
    private TextView statusText;
    /**
     * In system mode this holds the stake for each single move. In PK mode it holds the stake of a
     * new challenge, and it is hidden once a match starts.
     */
    private EditText betInput;
    /**
     * Its children are the Buttons added by addChoiceButton, so the chosen move is kept in
     * selectedChoice rather than in the group's checked state. The group's enabled flag also tells
     * showPlaying whether a move is already in flight.
     */
    private RadioGroup choiceGroup;
    private LinearLayout betLayout;
    private TextView promptText;
    /**
     * What a click means depends on mode and phase: submit, start a match, cancel matchmaking or
     * submit a move. The listener set in onCreate dispatches on those values.
     */
    private Button startButton;
    /**
     * The continue and cancel buttons are shown only on the result screen, by showContinueUi, and
     * are hidden again by showStartButtonOnly.
     */
    private Button continueButton;
    private Button cancelButton;
    private Button recordsButton;

    // PK 挑战列表
    private TextView challengeHint;
    private ListView challengeList;
    private ArrayAdapter<String> challengeAdapter;
    /**
     * This list backs the adapter, and challengeItems holds the JSON for the row at the same
     * index. Both are cleared and filled together, so a clicked position always maps to its own
     * match object.
     */
    private final List<String> challengeLabels = new ArrayList<>();
    private final List<JsonObject> challengeItems = new ArrayList<>();
    /**
     * Main-thread handler that runs the idle list refresh and the delayed auto join. All UI
     * touched from these callbacks is therefore updated on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Holds the current self-rescheduling lobby refresh task. It is null when no refresh chain is
     * running, and stopIdleRefresh uses it to remove pending posts.
     */
    private Runnable idleRefreshTask = null;
    /**
     * Does nothing outside PK mode. Both lists are cleared before the success check, so an
     * unsuccessful response leaves the list empty, while a network failure keeps the previous
     * rows. Each row joins the initiator, the game name and the bet (in Chinese numerals) with
     * ideographic spaces.
     */
    private void refreshChallengeList() {
        if (!"pk".equals(mode)) {
            return;
        }
        apiService.gamePkList(authToken, gameType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                challengeLabels.clear();
                challengeItems.clear();
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // A missing or non-array "list" becomes an empty array, so the loop adds no
                    // rows and the list is redrawn empty.
                    JsonArray list = data.has("list") && data.get("list").isJsonArray()
                            ? data.getAsJsonArray("list") : new JsonArray();
                    for (int i = 0; i < list.size(); i++) {
                        JsonObject item = list.get(i).getAsJsonObject();
                        String label = JsonUtils.getStringField(item, "initiator_name")
                                + "\u3000" + JsonUtils.getStringField(item, "game_name")
                                + "\u3000" + JsonUtils.toChineseNumber(JsonUtils.getLong(item, "bet")) + " 银两";
                        challengeLabels.add(label);
                        challengeItems.add(item);
                    }
                }
                // Runs even when nothing was added, so a list cleared by an unsuccessful response
                // is also redrawn empty.
                challengeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 列表刷新失败时静默
            }
        });
    }

    /**
     * Path for a tap on a lobby row: on failure it speaks the server's error and reloads the list
     * instead of using the invite wording.
     */
    private void joinMatch(JsonObject item) {
        joinPkMatch(item, false);
    }

    /**
     * 加入 PK 单局。fromAutoIncomingInvite=true 表示来自「立即前往迎战」，
     * 失败时提示用户并刷新列表，不进入对局界面。
     */
    private void joinPkMatch(JsonObject item, boolean fromAutoIncomingInvite) {
        // A non-positive id ends the call before the start button is disabled or any request is
        // sent.
        final int joinMatchId = JsonUtils.getInt(item, "match_id");
        if (joinMatchId <= 0) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("match_id", joinMatchId);
        // The start button is disabled for the duration of the request and re-enabled in both
        // callbacks, so the lobby button cannot post a challenge at the same time.
        startButton.setEnabled(false);
        apiService.gamePkJoin(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                startButton.setEnabled(true);
                speak("网络错误，请重试");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                startButton.setEnabled(true);
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // The server's match_id and bet replace the local values, so later status,
                    // move, continue and cancel requests all target the joined match.
                    matchId = JsonUtils.getInt(data, "match_id");
                    bet = JsonUtils.getLong(data, "bet");
                    // phase is set to matching rather than playing so that showPlaying takes its
                    // first-entry branch, sets up choices and the countdown, and then switches to
                    // playing.
                    phase = "matching";
                    stopIdleRefresh();
                    challengeHint.setVisibility(View.GONE);
                    challengeList.setVisibility(View.GONE);
                    showPlaying(data);
                    // The poll starts after the screen is switched. Its first run is posted, not
                    // run inline, so the playing view is set before any status reply arrives.
                    startMatchPoll();
                } else {
                    String error = JsonUtils.getResponseErrorMessage(response);
                    // An invite failure keeps the server message only when it contains "进行中";
                    // otherwise it shows a fixed message that someone else has already accepted.
                    // For example, a null error gives the fixed message.
                    if (fromAutoIncomingInvite) {
                        // 「立即前往迎战」未成功：给出明确提示并刷新列表，不进入对局
                        String reason = (error != null && error.contains("进行中"))
                                ? error : "加入失败，有人已经迎战了";
                        Log.i("GamePlay", "立即前往迎战失败: " + error);
                        ToastUtil.showToast(GamePlayActivity.this, reason);
                        speak(reason);
                        refreshChallengeList();
                    } else {
                        speak(JsonUtils.getResponseErrorMessage(response));
                        refreshChallengeList();
                    }
                }
            }
        });
    }

    /** 按输入的赌注发起 PK 挑战 */
    private void startMatchWithInput() {
        // Stays 0 when parsing fails, so empty or non-numeric input falls into the prompt below.
        // For example, "abc" gives 0 and a prompt, while " 50 " is trimmed and gives 50.
        long amount = 0;
        try {
            amount = Long.parseLong(betInput.getText().toString().trim());
        } catch (Exception ignored) {
        }
        if (amount < 1) {
            speak("请先在上方输入对赌银两，再点击发起匹配");
            betInput.requestFocus();
            return;
        }
        startMatch(amount);
    }

    /**
     * Posts a new challenge with the given stake. While the request is in flight, the button is
     * disabled and a status line is shown. On success, the screen enters matching with the button
     * relabelled, and the click handler then routes it to cancelMatchmaking because phase is
     * matching.
     */
    private void startMatch(long betAmount) {
        JsonObject body = new JsonObject();
        body.addProperty("game_type", gameType);
        body.addProperty("bet", betAmount);
        startButton.setEnabled(false);
        statusText.setText("正在发起匹配…");
        apiService.gamePkChallenge(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                speak("网络错误，发起挑战失败");
                // phase was not changed before the request, so setting idle here keeps the click
                // handler on startMatchWithInput for the next try.
                phase = "idle";
                startButton.setText("发起匹配");
                startButton.setEnabled(true);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // The server's id and stake are used from here on, not the typed amount, so
                    // the status text shows the stake the server accepted.
                    matchId = JsonUtils.getInt(data, "match_id");
                    bet = JsonUtils.getLong(data, "bet");
                    phase = "matching";
                    // Clears any leftover move selection and hides the choice group, then restores
                    // the single start button before relabelling it as the cancel action.
                    resetChoiceUi();
                    showStartButtonOnly();
                    stopIdleRefresh();
                    challengeHint.setVisibility(View.GONE);
                    challengeList.setVisibility(View.GONE);
                    betLayout.setVisibility(View.GONE);
                    startButton.setText("取消匹配");
                    startButton.setEnabled(true);
                    soundEffects.playCoinSlots();
                    if (backgroundMusic != null) {
                        backgroundMusic.pauseBgm();
                    }
                    // The poll starts here; its first run is posted to the handler. The status
                    // text set below therefore stays until the first countdown tick or poll reply
                    // replaces it.
                    startMatchPoll();
                    statusText.setText("已发起挑战（" + bet + " 银两），等待他人加入…");
                    speak("已发起 " + JsonUtils.toChineseNumber(bet) + " 银两的挑战，等待他人加入");
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                    phase = "idle";
                    // On rejection the stake field is shown again so the user can change the
                    // amount and retry.
                    betLayout.setVisibility(View.VISIBLE);
                    startButton.setText("发起匹配");
                    startButton.setEnabled(true);
                }
            }
        });
    }

    // 状态
    private String phase = "idle"; // idle / matching / playing / result
    /**
     * Id of the current PK match, 0 outside a match. initScreen resets it; join and challenge
     * responses set it.
     */
    private int matchId = 0;
    /**
     * Starts at 1000 until loadPkConfig or a match response replaces it. System-mode submits parse
     * their own local stake from the input and do not read this field.
     */
    private long bet = 1000;

    // 对战状态轮询
    private final Handler matchHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while polling. The poll callback checks it, so replies that arrive after
     * stopMatchPoll are dropped.
     */
    private Runnable matchPollTask = null;
    /**
     * dismissResultDialog closes this dialog when it is showing and always sets it back to null.
     */
    private AlertDialog resultDialog = null;

    /**
     * Binds views and the list adapter, reads the type, title and mode extras, requires a token,
     * wires the buttons, starts the balance and config loads, and builds the initial screen. In PK
     * mode it also connects the socket and schedules any auto join.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_play);

        silverText = findViewById(R.id.tv_silver);
        titleText = findViewById(R.id.tv_title);
        statusText = findViewById(R.id.tv_status);
        betInput = findViewById(R.id.et_bet);
        choiceGroup = findViewById(R.id.choice_group);
        // Draws a divider between adjacent choice buttons in the group.
        choiceGroup.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        choiceGroup.setDividerDrawable(getDrawable(R.drawable.choice_divider));
        promptText = findViewById(R.id.tv_choice_hint);
        betLayout = findViewById(R.id.bet_layout);
        startButton = findViewById(R.id.btn_start_match);
        continueButton = findViewById(R.id.btn_continue);
        cancelButton = findViewById(R.id.btn_cancel_match);
        recordsButton = findViewById(R.id.btn_records);
        challengeHint = findViewById(R.id.tv_match_list_hint);
        challengeList = findViewById(R.id.lv_match_list);
        // Restyles the stock one-line row as white, centred 14sp text with padding. The styling is
        // applied on every getView call, so recycled row views are restyled too.
        challengeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, challengeLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                if (tv != null) {
                    tv.setTextColor(Color.WHITE);
                    tv.setTextSize(14);
                    tv.setGravity(Gravity.CENTER);
                    // setPadding takes raw pixels, so row spacing varies with screen density.
                    tv.setPadding(16, 14, 16, 14);
                }
                return v;
            }
        };
        challengeList.setAdapter(challengeAdapter);
        challengeList.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against a tap on a position that no longer has an item after the lists were
            // cleared by a refresh.
            if (position >= 0 && position < challengeItems.size()) {
                joinMatch(challengeItems.get(position));
            }
        });

        authToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);

        soundEffects = SoundManager.getInstance(this);
        backgroundMusic = BackgroundMusicManager.get(this);

        // getStringExtra returns null when the extra is absent, which is why the default is
        // applied below.
        gameType = getIntent().getStringExtra("type");
        if (gameType == null) {
            gameType = "rps";
        }
        String title = getIntent().getStringExtra("title");
        if (title != null && !title.isEmpty()) {
            titleText.setText(title);
        }

        // 判断模式
        String intentMode = getIntent().getStringExtra("mode");
        // Any value other than "pk", including a missing extra, gives system mode.
        if ("pk".equals(intentMode)) {
            mode = "pk";
        } else {
            mode = "system";
        }

        if (authToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackClick(v));
        // In the result phase no branch matches, so a click does nothing there; continue and
        // cancel have their own buttons.
        startButton.setOnClickListener(v -> {
            if ("system".equals(mode)) {
                submitChoice();
            } else if ("idle".equals(phase)) {
                startMatchWithInput();
            } else if ("matching".equals(phase)) {
                cancelMatchmaking();
            } else if ("playing".equals(phase)) {
                submitMove();
            }
        });
        continueButton.setOnClickListener(v -> onContinueClick(v));
        cancelButton.setOnClickListener(v -> cancelMatch());
        // title is the raw extra and may be null. It is passed through as-is to the records
        // screen.
        recordsButton.setOnClickListener(v -> onRecordsClick(title, v));

        // These requests complete on the main thread after onCreate returns. loadGameConfig's
        // description and loadPkConfig's lobby text therefore overwrite what initScreen writes
        // below.
        refreshSilverBalance();
        loadGameConfig();
        loadPkConfig();
        initScreen();

        if ("pk".equals(mode)) {
            socket = new BizSocketClient(this, "/ws/bizgame-gw");
            // Any socket message only prompts a status poll. The payload itself is not read (see
            // onGameUpdate).
            socket.setMessageListener(payload -> onGameUpdate(payload));
            socket.startConnection();

            // 携带 auto_join_match_id 进入时，自动加入该挑战
            int autoMatchId = getIntent().getIntExtra("auto_join_match_id", 0);
            if (autoMatchId > 0) {
                // The extra is removed so that a recreated activity, which gets the same Intent
                // back, does not join the same match again.
                getIntent().removeExtra("auto_join_match_id");
                // The join runs 500 ms later. autoJoinMatch rechecks that the screen is alive and
                // in PK mode, because it may be finishing by then.
                handler.postDelayed(() -> autoJoinMatch(autoMatchId), 500);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Timers and sounds are stopped here. Network replies may still arrive afterwards, but
        // each callback checks isDestroyed and returns.
        super.onDestroy();
        stopIdleRefresh();
        stopMatchPoll();
        if (soundEffects != null) {
            soundEffects.stopCoinSlots();
        }
        if (backgroundMusic != null) {
            backgroundMusic.resumeBgm();
        }
        if (socket != null) {
            socket.stop();
        }
    }

    /**
     * 初始化页面显示：按模式展示出招区或 PK 大厅。
     */
    private void initScreen() {
        // Clears any running match first, so after this call the phase is idle and no poll,
        // countdown or dialog remains, whatever state the screen was in.
        stopMatchPoll();
        dismissResultDialog();
        if (soundEffects != null) {
            soundEffects.stopCoinSlots();
        }
        matchId = 0;
        phase = "idle";
        continued = false;

        // The records button is shown only in system mode.
        recordsButton.setVisibility(
                "pk".equals(mode) ? View.GONE : View.VISIBLE);
        showStartButtonOnly();

        if ("system".equals(mode)) {
            // 系统模式：点击招式按钮直接出招
            betLayout.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.VISIBLE);
            promptText.setText("点击下方招式即可直接出招：");
            choiceGroup.setVisibility(View.VISIBLE);
            setChoicesEnabled(true);
            // In system mode the start button is hidden because tapping a move button submits
            // directly through selectChoice.
            startButton.setVisibility(View.GONE);
            statusText.setText("");
            challengeHint.setVisibility(View.GONE);
            challengeList.setVisibility(View.GONE);
            stopIdleRefresh();
        } else {
            // PK 模式：输入赌注 -> 发起匹配 -> 选择出招 -> 提交
            betLayout.setVisibility(View.VISIBLE);
            betInput.setHint("输入对赌银两（1 ~ 100000）");
            promptText.setVisibility(View.GONE);
            choiceGroup.setVisibility(View.GONE);
            // In PK mode the choices stay hidden and disabled until a match reaches playing.
            // resetToLobby then shows the challenge list and starts the idle refresh.
            choiceGroup.setEnabled(false);
            choiceGroup.clearCheck();
            selectedChoice = null;
            resetToLobby();
        }
    }

    /**
     * Restores the single-button layout. Callers set the start button's label and enabled state
     * themselves.
     */
    private void showStartButtonOnly() {
        continueButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
    }

    // ==================== 选项渲染 ====================

    private String selectedChoice = null;
    /**
     * Fallback move labels used when the config request fails or lacks choices. A gameType missing
     * from this map yields no buttons at all.
     */
    private static final Map<String, String[]> CHOICES_BY_GAME = new HashMap<>();

    static {
        CHOICES_BY_GAME.put("rps", new String[] {"石头", "剪刀", "布"});
        CHOICES_BY_GAME.put("tiger", new String[] {"老虎", "杠子", "鸡", "虫"});
    }

    // 服务端返回的当前回合，大厅状态为 -1
    private int round = -1;

    /** 本方已主动退出，对局关闭时不播报对手退出 */
    private boolean cancelling = false;

    /** 服务端开局返回的真人对手昵称；轮询复写时若为空则沿用此值 */
    private String opponentName = "";

    /**
     * Disabling a ViewGroup does not disable its children in Android, so each button is disabled
     * as well. showPlaying reads the group's own flag to tell whether a move is pending.
     */
    private void setChoicesEnabled(boolean enabled) {
        choiceGroup.setEnabled(enabled);
        for (int i = 0; i < choiceGroup.getChildCount(); i++) {
            choiceGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Hides and disables the choices and forgets the selection. It is used between rounds, so a
     * stale choice cannot be resubmitted.
     */
    private void resetChoiceUi() {
        promptText.setVisibility(View.GONE);
        choiceGroup.setVisibility(View.GONE);
        choiceGroup.setEnabled(false);
        choiceGroup.clearCheck();
        selectedChoice = null;
    }

    /**
     * Called when a round opens: choices are shown and enabled with no selection. In PK mode the
     * stake field is hidden because the stake is fixed for the match.
     */
    private void showChoiceUi() {
        promptText.setVisibility(View.VISIBLE);
        choiceGroup.setVisibility(View.VISIBLE);
        setChoicesEnabled(true);
        choiceGroup.clearCheck();
        selectedChoice = null;
        if ("pk".equals(mode)) {
            betLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Result-screen layout: continue and cancel replace the start button. continued is reset so
     * that the prompt text starts from the "waiting for both" state.
     */
    private void showContinueUi() {
        startButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
        cancelButton.setEnabled(true);
        continueButton.setText("继续PK对战");
        continued = false;
        if ("pk".equals(mode)) {
            betLayout.setVisibility(View.GONE);
        }
    }

    // ==================== 倒计时 ====================
    private long inputDeadline = 0;
    /**
     * Deadlines are stored in epoch milliseconds; parseDeadline gives 0 when the field is missing
     * or cannot be parsed.
     */
    private long continueDeadline = 0;
    private long waitDeadline = 0;
    private long countdownDeadline = 0;
    private String countdownPrefix = "";
    private String countdownSuffix = "";
    /**
     * True while a countdownTick is scheduled. startCountdown checks it so the tick is never
     * posted twice.
     */
    private boolean countdownRunning = false;
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself every second until stopCountdown is called. Past the deadline it keeps
     * showing 0 rather than stopping.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            if (!countdownRunning) {
                return;
            }
            long diff = countdownDeadline - System.currentTimeMillis();
            // Integer division truncates the seconds: 4,999 ms left shows 4, and a 0 deadline
            // shows 0.
            long sec = diff / 1000;
            if (sec < 0) sec = 0;
            statusText.setText(countdownPrefix + sec + countdownSuffix);
            countdownHandler.postDelayed(this, 1000);
        }
    };

    /**
     * When a countdown is already running, it swaps the deadline and text and redraws at once.
     * Otherwise the first redraw comes one second later, so the status text set just before the
     * call stays for that second.
     */
    private void startCountdown(long deadlineMillis, String prefix, String suffix) {
        countdownDeadline = deadlineMillis;
        countdownPrefix = prefix;
        countdownSuffix = suffix;
        if (countdownRunning) {
            long diff = deadlineMillis - System.currentTimeMillis();
            long sec = diff / 1000;
            if (sec < 0) sec = 0;
            statusText.setText(countdownPrefix + sec + countdownSuffix);
            return;
        }
        countdownRunning = true;
        countdownHandler.postDelayed(countdownTick, 1000);
    }

    /**
     * Leaves the last shown text in place. Callers such as submitMove write their own status right
     * after.
     */
    private void stopCountdown() {
        countdownRunning = false;
        countdownHandler.removeCallbacks(countdownTick);
    }

    // ==================== 银两与配置 ====================

    private boolean continued = false;

    /**
     * The balance shows 0 when the field is absent. Failure and error responses show distinct
     * labels.
     */
    private void refreshSilverBalance() {
        apiService.silverBalance(authToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                silverText.setText("银两: 网络错误");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    long balance = JsonUtils.getLongOrDefault(data, "balance", 0);
                    silverText.setText("当前银两: " + balance);
                } else {
                    silverText.setText("银两: 获取失败");
                }
            }
        });
    }

    /** 拉取游戏配置：名称、说明与选项；缺省时使用本地默认选项 */
    private void loadGameConfig() {
        // Looks up this gameType in the config's "games" object. Its name replaces the title, and
        // its choices replace the buttons. Any failure, a missing entry or a missing choices array
        // falls back to renderDefaultChoices.
        apiService.gameConfig().enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                renderDefaultChoices();
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    JsonObject games = data.has("games") && data.get("games").isJsonObject()
                            ? data.getAsJsonObject("games") : null;
                    if (games != null && games.has(gameType) && games.get(gameType).isJsonObject()) {
                        JsonObject game = games.getAsJsonObject(gameType);
                        String name = JsonUtils.getStringField(game, "name");
                        String desc = JsonUtils.getStringField(game, "desc");
                        if (!name.isEmpty()) {
                            titleText.setText(name);
                        }
                        // The description is shown only in system mode; PK mode keeps its lobby
                        // text.
                        if (!desc.isEmpty() && "system".equals(mode)) {
                            statusText.setText(desc);
                        }
                        JsonArray choiceArray = null;
                        if (game.has("choices") && game.get("choices").isJsonArray()) {
                            choiceArray = game.getAsJsonArray("choices");
                        }
                        if (choiceArray != null) {
                            renderChoices(choiceArray);
                        } else {
                            renderDefaultChoices();
                        }
                        return;
                    }
                }
                renderDefaultChoices();
            }
        });
    }

    /** 拉取 PK 配置（默认赌注） */
    private void loadPkConfig() {
        // Network and server failures are ignored, so bet keeps its previous value. The lobby text
        // is rewritten only when PK mode is idle, so it does not overwrite match status.
        apiService.gamePkConfig().enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!response.isSuccessful() || response.body() == null
                        || !JsonUtils.isSuccess(response.body())) {
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                bet = JsonUtils.getLong(data, "bet");
                if ("pk".equals(mode) && "idle".equals(phase)) {
                    statusText.setText("发起匹配（自定义赌金）或加入下方挑战列表，与真人公平对战！");
                }
            }
        });
    }

    // ==================== 定时刷新 ====================

    private void startIdleRefresh() {
        // Cancels any earlier chain first, so only one refresh task is ever scheduled. post then
        // runs the first refresh immediately.
        stopIdleRefresh();
        idleRefreshTask = new Runnable() {
            @Override
            public void run() {
                // The chain stops rescheduling itself as soon as the mode is not PK or the phase
                // leaves idle. No explicit stop is needed when a match starts.
                if ("pk".equals(mode) && "idle".equals(phase)) {
                    refreshChallengeList();
                    handler.postDelayed(this, 5000);
                }
            }
        };
        handler.post(idleRefreshTask);
    }

    /**
     * Removes pending posts of the current task and forgets it. Calling it when nothing is running
     * is harmless.
     */
    private void stopIdleRefresh() {
        if (idleRefreshTask != null) {
            handler.removeCallbacks(idleRefreshTask);
        }
        idleRefreshTask = null;
    }

    private void startMatchPoll() {
        // Going through stopMatchPoll also stops any countdown, so a restarted poll begins with no
        // countdown until a reply starts one.
        stopMatchPoll();
        matchPollTask = new Runnable() {
            @Override
            public void run() {
                // The task ends itself once the phase returns to idle, which is how resetToLobby
                // stops it without calling stopMatchPoll.
                if (!"pk".equals(mode) || "idle".equals(phase)) {
                    return;
                }
                pollMatchStatus();
                // Polls every second whether or not the previous reply has arrived, so replies may
                // overlap. Each one is handled on its own.
                matchHandler.postDelayed(this, 1000);
            }
        };
        matchHandler.post(matchPollTask);
    }

    /**
     * Also stops the countdown, because the countdown only tracks deadlines reported by the poll.
     */
    private void stopMatchPoll() {
        if (matchPollTask != null) {
            matchHandler.removeCallbacks(matchPollTask);
        }
        matchPollTask = null;
        stopCountdown();
    }

    // ==================== PK 出招 ====================

    private void submitMove() {
        // selectChoice sets the choice before calling this, so the check matters only for a
        // start-button click with nothing chosen.
        if (selectedChoice == null) {
            speak("请先选择出招");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("match_id", matchId);
        body.addProperty("choice", selectedChoice);
        // The choices stay disabled after a non-final success. Because of that, showPlaying's
        // in-progress branch returns early on later polls, keeping the "waiting" text until the
        // round ends.
        setChoicesEnabled(false);
        apiService.gamePkMove(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setChoicesEnabled(true);
                speak("网络错误，请重试");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    String status = JsonUtils.getStringField(data, "status");
                    // When the reply already says finished, both sides have moved, and the result
                    // is shown without waiting for a poll.
                    if ("finished".equals(status)) {
                        setChoicesEnabled(true);
                        showResult(data);
                    } else {
                        // The countdown is stopped so the next tick does not overwrite the
                        // "waiting for opponent" text.
                        stopCountdown();
                        statusText.setText("已出招，等待对手出招…");
                        speak("已出招，等待对手出招");
                        refreshSilverBalance();
                    }
                } else {
                    setChoicesEnabled(true);
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
            }
        });
    }

    // ==================== 单局（单回合）对战结果 ====================

    /** PK 结算：展示并播报输赢与银两变动 */
    private void showResult(JsonObject data) {
        // Shows and speaks the win/loss and silver change for a finished PK round. It sets phase
        // to result, so later finished polls only refresh the continue prompt instead of repeating
        // the result.
        if (soundEffects != null) {
            soundEffects.stopCoinSlots();
        }
        if (backgroundMusic != null) {
            backgroundMusic.resumeBgm();
        }
        phase = "result";
        String result = JsonUtils.getStringField(data, "result");
        String myChoice = JsonUtils.getStringField(data, "my_choice");
        String opponentChoice = JsonUtils.getStringField(data, "opponent_choice");
        long change = JsonUtils.getLong(data, "change");
        int expGained = JsonUtils.getInt(data, "experience_gained");
        // This local shadows the field. When the reply has no name, the nickname stored by
        // showPlaying at round start is used.
        String opponentName = JsonUtils.getStringField(data, "opponent_name");
        opponentName = (opponentName == null ? "" : opponentName).trim();
        // 缺省时沿用开局时记录的对手昵称
        if (opponentName.isEmpty()) {
            opponentName = this.opponentName;
        }

        String opponentPart = opponentName.isEmpty() ? "对手" : ("对手" + opponentName);
        StringBuilder sb = new StringBuilder();
        sb.append("你出").append(myChoice).append("，")
                .append(opponentPart).append("出").append(opponentChoice).append("，");
        // The sign of change picks the wording: for example, -200 reads as losing 200, and 0 reads
        // as silver unchanged.
        if (change > 0) {
            sb.append("你赢得").append(JsonUtils.toChineseNumber(change)).append("银两");
        } else if (change < 0) {
            sb.append("你失去").append(JsonUtils.toChineseNumber(Math.abs(change))).append("银两");
        } else {
            sb.append("银两不变");
        }
        if (expGained > 0) {
            sb.append("，经验加").append(expGained);
        }
        int quizGained = JsonUtils.getInt(data, "quiz_gained");
        if (quizGained > 0) {
            sb.append("，答题次数加").append(quizGained);
        }
        String summary = sb.toString();
        String speech = summary + "。请选择继续出招还是退出";
        // Any result other than win or lose, including a missing one, plays the draw sound.
        if ("win".equals(result)) {
            playSoundThenSpeak(EventCodes.WIN, speech);
        } else if ("lose".equals(result)) {
            playSoundThenSpeak(EventCodes.LOSE, speech);
        } else {
            playSoundThenSpeak(EventCodes.DRAW, speech);
        }
        statusText.setText(summary + "。请选择「继续PK对战」或「退出」");
        resetChoiceUi();
        showContinueUi();
        // Starts the countdown to continue_deadline, shown after the result text.
        showContinuePrompt(data);
        refreshSilverBalance();
    }

    // ==================== PK 独立对战方法 ====================

    private void showPlaying(JsonObject data) {
        // Called on the first entry into a round (from join, poll or continue) and again on every
        // poll while playing. The phase check below separates a refresh from a new round.
        stopIdleRefresh();
        challengeHint.setVisibility(View.GONE);
        challengeList.setVisibility(View.GONE);
        // round defaults to 1 when the server sends none.
        int serverRound = JsonUtils.getIntOrDefault(data, "round", 1);
        String oppName = JsonUtils.getStringField(data, "opponent_name");
        if (oppName != null && !oppName.trim().isEmpty()) {
            // A non-empty name replaces the stored one. An empty name keeps the nickname from
            // earlier rounds.
            this.opponentName = oppName.trim();
        }
        String opponentPart = this.opponentName.isEmpty() ? "对手" : ("对手「" + this.opponentName + "」");
        String matchTip = this.opponentName.isEmpty() ? "已匹配，请选择出招"
                : "已匹配，对手是" + this.opponentName + "，请选择出招";
        if ("playing".equals(phase)) {
            // A disabled group means a move was sent or is in flight, so the refresh is skipped
            // and the "waiting" text stays.
            if (!choiceGroup.isEnabled()) {
                return;
            }
            boolean oppSubmitted = JsonUtils.getBoolean(data, "opponent_submitted");
            // Each poll reloads the deadline and the opponent-moved flag, so the countdown follows
            // the server's latest values.
            inputDeadline = parseDeadline(data, "input_deadline");
            if (choiceGroup.getVisibility() != View.VISIBLE) {
                showChoiceUi();
            }
            if (startButton.getVisibility() != View.GONE) {
                startButton.setVisibility(View.GONE);
            }
            startCountdown(inputDeadline, "已匹配，" + opponentPart + "，请在 ",
                    " 秒内出招" + (oppSubmitted ? "（对手已出招）" : ""));
            return;
        }
        // New-round branch, reached from matching or result. It closes the result state, stops the
        // waiting sound and opens fresh choices.
        dismissResultDialog();
        showStartButtonOnly();
        phase = "playing";
        if (soundEffects != null) {
            soundEffects.stopCoinSlots();
        }
        if (backgroundMusic != null) {
            backgroundMusic.resumeBgm();
        }
        inputDeadline = parseDeadline(data, "input_deadline");
        showChoiceUi();
        startButton.setVisibility(View.GONE);
        startCountdown(inputDeadline, "已匹配，" + opponentPart + "，请在 ", " 秒内点招式出招");
        round = serverRound;
        playSoundThenSpeak(EventCodes.TURN_START, matchTip);
        refreshSilverBalance();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone. It returns 0 for an empty,
     * missing or badly formatted field, and countdowns then show 0.
     */
    private long parseDeadline(JsonObject data, String field) {
        String tStr = JsonUtils.getStringField(data, field);
        if (tStr == null || tStr.isEmpty()) {
            return 0;
        }
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return df.parse(tStr).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * System-mode submit. It checks, in order, the selection, a non-empty stake, a parsable number
     * and a positive value; each failure is spoken and sends nothing.
     */
    private void submitChoice() {
        if (selectedChoice == null) {
            speak("请先选择出招");
            return;
        }
        String betStr = betInput.getText().toString().trim();
        if (betStr.isEmpty()) {
            speak("请先输入下注金额");
            betInput.requestFocus();
            return;
        }
        // This local shadows the bet field, so the system-mode stake never changes the PK default.
        long bet;
        try {
            bet = Long.parseLong(betStr);
        } catch (Exception e) {
            speak("请输入正确的下注金额");
            return;
        }
        if (bet < 1) {
            speak("下注须大于 0");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("choice", selectedChoice);
        body.addProperty("bet", bet);
        setChoicesEnabled(false);

        Call<JsonObject> call;
        // Only "tiger" uses its own endpoint. Every other game type, including unknown ones, is
        // posted to the rps endpoint.
        if ("tiger".equals(gameType)) {
            call = apiService.gameTiger(authToken, body);
        } else {
            call = apiService.gameRps(authToken, body);
        }
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setChoicesEnabled(true);
                speak("网络错误，出招失败");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The choices are re-enabled before the result is checked, so the next tap works
                // after both success and error.
                setChoicesEnabled(true);
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    String result = JsonUtils.getStringField(data, "result");
                    String playerChoice = JsonUtils.getStringField(data, "player_choice");
                    String sysChoice = JsonUtils.getStringField(data, "sys_choice");
                    long change = JsonUtils.getLong(data, "change");
                    // A change of 0 falls back to "delta". For example, a reply with no change and
                    // a delta of 50 reports 50.
                    if (change == 0) {
                        change = JsonUtils.getLong(data, "delta");
                    }
                    String msg;
                    if ("win".equals(result)) {
                        msg = "你出" + playerChoice + "，对方出" + sysChoice + "，你赢了"
                                + JsonUtils.toChineseNumber(change) + "银两，经验加1";
                        playSoundThenSpeak(EventCodes.WIN, msg);
                    } else if ("lose".equals(result)) {
                        msg = "你出" + playerChoice + "，对方出" + sysChoice + "，你输了"
                                + JsonUtils.toChineseNumber(Math.abs(change)) + "银两";
                        playSoundThenSpeak(EventCodes.LOSE, msg);
                    } else {
                        msg = "你出" + playerChoice + "，对方出" + sysChoice + "，平局，银两不变";
                        playSoundThenSpeak(EventCodes.DRAW, msg);
                    }
                    statusText.setText(msg);
                    refreshSilverBalance();
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
            }
        });
    }

    // ==================== 播放游戏事件音效并语音播报 ====================
    /**
     * 播放游戏事件音效，播完后语音播报；音效开始播放时另在 1.2 秒后兜底播报，且只播报一次；
     * 无音效管理器或播放异常时立即播报。
     */
    private void playSoundThenSpeak(int category, String text) {
        // The flag lives in an array so the lambda can change it. The sound's completion callback
        // and the 1.2 s fallback both call speakOnce, and whichever runs first speaks. For
        // example, a sound ending at 800 ms speaks then, and the 1200 ms run returns.
        final boolean[] spoken = {false};
        Runnable speakOnce = () -> {
            if (spoken[0]) {
                return;
            }
            spoken[0] = true;
            speak(text);
        };
        boolean played = false;
        try {
            if (soundEffects != null) {
                soundEffects.playWithCompletion(category, speakOnce);
                played = true;
            }
        } catch (Exception ignored) {
            // 音效播放异常不影响语音播报
        }
        // played is true only if playWithCompletion returned normally. An exception from it, or a
        // null sound manager, means the text is spoken at once.
        if (played) {
            matchHandler.postDelayed(speakOnce, 1200);
        } else {
            speakOnce.run();
        }
    }

    // ==================== 状态轮询 ====================

    private void pollMatchStatus() {
        // Maps the server status onto the screen: matching shows the wait countdown, playing goes
        // to showPlaying, finished goes to the result or continue prompt, closed ends the match,
        // and cancelled returns to the lobby.
        apiService.gamePkStatus(authToken, matchId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // 网络失败时静默，由轮询定时器继续重试
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A null poll task means polling was stopped while this request was in flight, so
                // the reply is dropped.
                if (matchPollTask == null) {
                    return;
                }
                if (!response.isSuccessful() || response.body() == null
                        || !JsonUtils.isSuccess(response.body())) {
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                String status = JsonUtils.getStringField(data, "status");

                if ("matching".equals(status)) {
                    waitDeadline = parseDeadline(data, "wait_deadline");
                    // A deadline still ahead gives a countdown. A past deadline gives 0, and a
                    // missing or unparsable one gives -1; both show the plain waiting text without
                    // a countdown.
                    long remainSeconds = parseRemainingSeconds(data, "wait_deadline");
                    if (remainSeconds > 0) {
                        startCountdown(waitDeadline,
                                "正在匹配真人玩家，请稍候…（剩 ", "s）");
                    } else {
                        stopCountdown();
                        statusText.setText("正在匹配真人玩家，请稍候…");
                    }
                } else if ("playing".equals(status)) {
                    showPlaying(data);
                } else if ("finished".equals(status)) {
                    // 已在结算阶段时只刷新继续提示，否则展示结算结果
                    if ("result".equals(phase)) {
                        showContinuePrompt(data);
                    } else {
                        showResult(data);
                    }
                } else if ("closed".equals(status)) {
                    onMatchClosed();
                } else if ("cancelled".equals(status)) {
                    // 等待超时无人应战：停止轮询并回到大厅
                    stopMatchPoll();
                    if (soundEffects != null) {
                        soundEffects.stopCoinSlots();
                    }
                    if (backgroundMusic != null) {
                        backgroundMusic.resumeBgm();
                    }
                    // The stake field and challenge list come back, and the idle refresh restarts,
                    // so a new challenge can be posted at once.
                    resetToLobby();
                    statusText.setText("未匹配到对手（等待超时），可重新点击发起匹配");
                    speak("等待超时，无人应战，可重新发起匹配");
                }
            }
        });
    }

    // ==================== 退出对局 ====================

    private void cancelMatch() {
        // Leaves a match from the result screen. cancelling is set before the request, so a closed
        // status seen by the still-running poll does not announce that the opponent left.
        JsonObject body = new JsonObject();
        body.addProperty("match_id", matchId);
        cancelButton.setEnabled(false);
        cancelling = true;
        apiService.gamePkCancel(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                speak("网络错误，请重试");
                cancelButton.setEnabled(true);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null
                        && JsonUtils.isSuccess(response.body())) {
                    // onMatchClosed returns to the lobby and clears cancelling after reading it.
                    onMatchClosed();
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                    cancelButton.setEnabled(true);
                    // The flag is cleared on rejection, so a later close by the opponent is
                    // announced again.
                    cancelling = false;
                }
            }
        });
    }

    // ==================== 取消匹配 ====================

    private void cancelMatchmaking() {
        // Withdraws a waiting challenge. The poll stops first so a reply cannot move the screen
        // during the cancel. A network failure restarts the poll because the phase is still
        // matching.
        JsonObject body = new JsonObject();
        body.addProperty("match_id", matchId);
        stopMatchPoll();
        if (soundEffects != null) {
            soundEffects.stopCoinSlots();
        }
        if (backgroundMusic != null) {
            backgroundMusic.resumeBgm();
        }
        apiService.gamePkCancel(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                speak("网络错误，请重试");
                startMatchPoll();
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Any HTTP reply, including an error, returns to the lobby.
                resetToLobby();
                speak("已取消匹配");
                refreshSilverBalance();
            }
        });
    }

    // ==================== 继续 / 取消 ====================

    private void showContinuePrompt(JsonObject data) {
        // The suffix reflects both sides: your own choice to continue comes first, then the
        // opponent's. For example, continued false and opponent_continue true gives the "opponent
        // chose to continue, waiting for you" text.
        continueDeadline = parseDeadline(data, "continue_deadline");
        boolean oppContinue = JsonUtils.getBoolean(data, "opponent_continue");
        String ownState = continued ? "（你已选择继续，等待对手…）"
                : (oppContinue ? "（对手已选择继续，等待你…）" : "（等待对手选择…）");
        startCountdown(continueDeadline, "请在 ", " 秒内选择「" + "继续PK对战" + "」" + ownState);
    }

    /**
     * Clears phase, continued, round and opponentName back to lobby values. It does not stop the
     * match poll itself, which ends on its next run because phase is now idle. In PK mode it shows
     * the stake field and list and restarts the idle refresh.
     */
    private void resetToLobby() {
        phase = "idle";
        continued = false;
        startButton.setText("发起匹配");
        startButton.setEnabled(true);
        showStartButtonOnly();
        choiceGroup.clearCheck();
        selectedChoice = null;
        statusText.setText("发起匹配（自定义赌金）或加入下方挑战列表，与真人公平对战！");
        this.round = -1;
        opponentName = "";
        if ("pk".equals(mode)) {
            betLayout.setVisibility(View.VISIBLE);
            betInput.setHint("输入对赌银两（1 ~ 100000）");
            challengeHint.setVisibility(View.VISIBLE);
            challengeList.setVisibility(View.VISIBLE);
            refreshChallengeList();
            startIdleRefresh();
        }
    }

    // ==================== 各类按钮点击处理 ====================

    private void onChoiceSelected(String choice, View v) {
        // The clicked view is not used; only the label is passed on.
        selectChoice(choice);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onContinueClick(View v) {
        requestContinue();
    }

    private void onRecordsClick(String title, View v) {
        Intent intent = new Intent(this, GameRecordsActivity.class);
        intent.putExtra("type", gameType);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * The payload is ignored, and in the idle phase the message is dropped because there is no
     * match to query.
     */
    private void onGameUpdate(JsonObject payload) {
        Log.d("GamePlay", "WS game_update 收到，phase=" + phase);
        if (!"idle".equals(phase)) {
            pollMatchStatus();
        }
    }

    /**
     * Builds a minimal item holding only match_id, which is all joinPkMatch reads, and marks the
     * call as an invite so failures get the invite wording.
     */
    private void autoJoinMatch(int incomingMatchId) {
        if (isFinishing() || isDestroyed() || !"pk".equals(mode)) {
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("match_id", incomingMatchId);
        joinPkMatch(item, true);
    }

    // ==================== 选中逻辑 ====================

    /**
     * 选中某个选项：系统模式直接提交；PK 模式在出招阶段直接提交出招。
     */
    private void selectChoice(String choice) {
        // In PK mode outside the playing phase, the choice is only stored and nothing is sent.
        this.selectedChoice = choice;
        if ("system".equals(mode)) {
            submitChoice();
        } else if ("pk".equals(mode) && "playing".equals(phase)) {
            submitMove();
        }
    }

    /**
     * 对局关闭：停止轮询并回到大厅；若对局进行中且并非本方主动退出，播报对手已退出。
     */
    private void onMatchClosed() {
        // Both values are read before resetToLobby clears opponentName and the phase, and before
        // cancelling is reset below. Otherwise the announcement would always be skipped or
        // nameless.
        final boolean wasPlaying = ("playing".equals(phase)
                || "result".equals(phase)) && !cancelling;
        final String name = opponentName.isEmpty() ? "对家" : opponentName;
        // 停止所有轮询任务
        stopMatchPoll();
        if (soundEffects != null) {
            soundEffects.stopCoinSlots();
        }
        if (backgroundMusic != null) {
            backgroundMusic.resumeBgm();
        }


        dismissResultDialog();
        showStartButtonOnly();

        // 重置匹配状态，回到大厅
        resetToLobby();

        // Reset only after wasPlaying has been read, so the next match starts with the flag clear.
        cancelling = false;

        if (wasPlaying) {
            speak(name + "已退出");
        }
    }

    // ==================== 结果弹窗 ====================

    private void dismissResultDialog() {
        // Safe to call when no dialog exists; the field is always null afterwards.
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        resultDialog = null;
    }

    // ==================== 继续对战 ====================

    private void onContinueResponse(Response<JsonObject> response) {
        // A playing status while the phase is still result makes showPlaying open the next round.
        // Any status other than playing or closed leaves the button disabled, and the running poll
        // picks up the next state.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (response.isSuccessful() && response.body() != null
                && JsonUtils.isSuccess(response.body())) {
            JsonObject data = JsonUtils.getDataObject(response.body());
            String status = JsonUtils.getStringField(data, "status");
            if ("playing".equals(status)) {
                showPlaying(data);
            } else if ("closed".equals(status)) {
                onMatchClosed();
            }
        } else {
            // On rejection the button and flag are restored, so the user can try continuing again.
            speak(JsonUtils.getResponseErrorMessage(response));
            continueButton.setEnabled(true);
            continueButton.setText("继续PK对战");
            continued = false;
        }
    }

    /** 继续请求失败：恢复继续按钮 */
    private void onContinueFailure() {
        // Restores the continue button and flag after a network failure so the user can retry.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        speak("网络错误，请重试");

        continueButton.setEnabled(true);
        continueButton.setText("继续PK对战");
        continued = false;
    }

    /** 请求继续下一局 */
    private void requestContinue() {
        // continued is set before the request, so any poll during it already shows your own
        // "waiting for opponent" text in the continue prompt.
        JsonObject body = new JsonObject();
        body.addProperty("match_id", matchId);
        continued = true;
        continueButton.setEnabled(false);
        continueButton.setText("等待对方继续…");
        apiService.gamePkContinue(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onContinueFailure();
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                onContinueResponse(response);
            }
        });
    }

    /** 解析剩余秒数：< 0 表示解析失败（服务端未提供有效 deadline） */
    private long parseRemainingSeconds(JsonObject data, String field) {
        // Uses the same format as parseDeadline but returns seconds left. -1 means no usable
        // deadline, 0 means already passed, and for example 2,500 ms left gives 2.
        String tStr = JsonUtils.getStringField(data, field);
        if (tStr == null || tStr.isEmpty()) {
            return -1;
        }
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            long deadline = df.parse(tStr).getTime();
            long diff = deadline - System.currentTimeMillis();
            return diff > 0 ? diff / 1000 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Text is queued behind earlier speech. Any exception from the speech engine is swallowed, so
     * speaking never interrupts the game flow.
     */
    private void speak(String text) {
        try {
            TtsManager.getInstance(this).speakQueued(text);
        } catch (Exception ignored) {
        }
    }

    // ==================== 选项按钮 ====================
    /** 添加一个招式按钮，点击即出招 */
    private void addChoiceButton(String label) {
        // The button shows the label with a "tap to move" suffix, but the click passes the bare
        // label as the move. setMinHeight and setPadding use raw pixels, while setTextSize uses
        // sp.
        Button btn = new Button(this);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(lp);
        btn.setText(label + "，点击出招");
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);
        btn.setMinHeight(52);
        btn.setPadding(24, 16, 24, 16);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundTintList(ColorStateList.valueOf(0xFF6750A4));
        btn.setOnClickListener(v -> onChoiceSelected(label, v));
        choiceGroup.addView(btn);
    }

    /** 从服务端 choices 动态创建按钮 */
    private void renderChoices(JsonArray arr) {
        // Replaces every button and clears the selection. Non-primitive entries are skipped, so an
        // object inside choices adds no button.
        choiceGroup.removeAllViews();
        this.selectedChoice = null;
        for (JsonElement el : arr) {
            if (!el.isJsonPrimitive()) {
                continue;
            }
            addChoiceButton(el.getAsString());
        }
    }

    /** 从当前游戏类型创建默认按钮 */
    private void renderDefaultChoices() {
        // Replaces every button with the local defaults for this gameType. A type missing from the
        // map leaves the group empty.
        choiceGroup.removeAllViews();
        this.selectedChoice = null;
        String[] defaults = CHOICES_BY_GAME.get(gameType);
        if (defaults != null) {
            for (String label : defaults) {
                addChoiceButton(label);
            }
        }
    }
}
