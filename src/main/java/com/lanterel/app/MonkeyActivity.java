/*
 * Runs a dice-betting game screen that switches between a mode picker, a system betting table with
 * a one-die ("one") or three-dice ("three") mode, a list of banker-run rooms a player can join,
 * and a banker view for opening a room and picking each round's die. Round state arrives from the
 * round endpoint, requested once a second by roundPollTask and whenever the room socket reports an
 * update. Each reply goes to handleStateUpdate for players or to handleBankerState for a banker,
 * which refresh odds, countdowns, buttons and the bet list, and announce results through speech.
 * The fields screen, inRoom, isBanker, roomId and gameMode decide what each request asks for and
 * what the UI shows. The round trackers are cleared by resetRoundState whenever the screen, mode
 * or room changes, so the next reply counts as a first load.
 */
package com.lanterel.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MonkeyActivity extends AppCompatActivity {
    private TextView titleText;
    private TextView betCountdownText, waitCountdownText;
    /**
     * Epoch second at which the phase now shown ends, copied from bet_end or draw_end. While it is
     * 0 or less, updateCountdownText leaves both countdown texts unchanged.
     */
    private int countdownEnd = 0;
    private boolean isBettingPhase = true;
    /**
     * Guards startCountdown so countdownTask is posted only once. The task also checks this flag
     * before rescheduling, so clearing it stops the one-second loop.
     */
    private boolean countdownRunning = false;
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the player countdown and posts itself again one second later on the main looper for
     * as long as countdownRunning is true.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            updateCountdownText();
            if (countdownRunning) countdownHandler.postDelayed(this, 1000);
        }
    };
    private TextView balanceText, myBetsText, bankerInfoText;
    private EditText amountInput;
    private LinearLayout diceButtonContainer;
    private Button historyButton;

    private String token;
    private ApiService api;
    /**
     * Only the value "three" is tested anywhere, so any other value behaves as the one-die mode.
     * The value is sent as the mode of round, bet and history requests.
     */
    private String gameMode = "one";

    /**
     * Set from the phase of each player state reply. setChoice and repeatLastBet submit a bet only
     * while it is true.
     */
    private boolean bettingOpen = false;
    /**
     * Round whose draw was last announced, or the round already drawn when a screen first loaded.
     * The my_last settlement path needs the round it settles to equal this value.
     */
    private int currentRound = -1;
    /**
     * Highest round whose settlement has been spoken. The my_last path only settles rounds above
     * it, so a round reached through both handleBetSettled and my_last is spoken once.
     */
    private int settledRound = -1;
    private long minBet = 1;
    private long maxBet = 100000;
    /**
     * These odds and the bet limits above are defaults that every player state reply overwrites.
     * The odds appear in the choice button labels.
     */
    private int bigOdds = 1;
    private int pointOddsDefault = 5;
    /**
     * Per-point odds for three-dice mode, keyed by the point total and filled by parseOdds from
     * three_odds. While it is empty, getOddsForPoint falls back to the local threeOdds table.
     */
    private final HashMap<Integer, Integer> pointOdds = new HashMap<>();
    private int leopardOdds = 120;
    private SoundManager soundPlayer;
    /**
     * After onCreate this is only ever "gold" or "silver". It picks the currency words and is sent
     * with room, round, bet and history requests.
     */
    private String coinType = "silver";
    private android.widget.LinearLayout modeSelectLayout;
    private View sixPointCard, eighteenPointCard, roomCard, bankerCard;
    private LinearLayout betLayout;
    private LinearLayout roomListLayout;
    private LinearLayout bankerLayout;
    private LinearLayout roomPlayLayout;
    private ListView roomListView;
    private TextView emptyHintText;
    private TextView bankerStatusText;
    private Button openRoomButton, closeRoomButton, bankerListButton;
    private LinearLayout bankerRoomSettingLayout;
    private TextView bankerAssetText;
    private TextView countdownText, extraText, pickStatusText;
    private final Button[] numberButtons = new Button[6];

    // -1 模式选择 0 系统下注 1 庄家对战房间 2 坐庄 3 坐庄设点数
    private int screen = -1;
    private boolean inRoom = false;
    private boolean isBanker = false;
    /**
     * Room whose round is shown. null means the system table, and the round and history requests
     * then pass a null room id. It stays an Integer so that null can mean no room.
     */
    private Integer roomId = null;
    /**
     * Room this user runs as banker. Every check treats values of 0 or less as no open room, and
     * resetBetState sets it back to -1.
     */
    private int bankerRoomId = -1;
    /**
     * Round number last seen by handleBetState's banker path. When a reply carries a different
     * number, pickedPoint is cleared and the "set your point" prompt is spoken.
     */
    private int roundNo = 0;
    private int pickedPoint = 0;
    /**
     * Last banker round whose result has been announced, or recorded without an announcement on
     * first load. It is compared with round_no so that each round's result is spoken once.
     */
    private int lastHandledRound = -1;
    /**
     * False until the first banker reply has set lastHandledRound. That first reply only records
     * the round and never speaks a result.
     */
    private boolean roundInitialized = false;
    private boolean firstRound = true;

    private GameWebSocketClient lobbySocket;
    private GameWebSocketClient roomSocket;

    /**
     * Choice key waiting to be bet. buildChoiceButtons clears it, because a rebuilt set of buttons
     * may belong to another mode.
     */
    private String selectedChoice = null;
    /**
     * Choice and amount of the last bet the server accepted. Only the success callback of
     * submitBet writes them, and repeatLastBet reads them.
     */
    private String lastChoice = null;
    private long lastAmount = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys sent to the server as "choice". The labels array below is parallel to them by index, so
     * both arrays must keep the same order and length.
     */
    private static final String[] oneChoiceKeys = {"big", "small", "odd", "even", "p1", "p2", "p3", "p4", "p5", "p6"};
    private static final String[] oneChoiceLabels = {"大", "小", "单", "双", "1点", "2点", "3点", "4点", "5点", "6点"};
    /**
     * Local fallback odds for three-dice point bets. getOddsForPoint reads index point - 4, so
     * totals 4 through 17 map here and any other total uses pointOddsDefault.
     */
    private static final int[] threeOdds = {50, 30, 18, 12, 8, 6, 6, 6, 6, 8, 12, 18, 25, 40};
    private static final String[] threeChoiceKeys = {"big", "small", "odd", "even",
            "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10",
            "p11", "p12", "p13", "p14", "p15", "p16", "p17", "p18"};
    private static final String[] threeChoiceLabels = {"大", "小", "单", "双",
            "3点", "4点", "5点", "6点", "7点", "8点", "9点", "10点",
            "11点", "12点", "13点", "14点", "15点", "16点", "17点", "18点"};

    /**
     * Returns the key set of the current mode. buildChoiceButtons, toDisplayChoice and
     * repeatLastBet all rely on it to agree with getDisplayLabels.
     */
    private String[] getChoiceKeys() {
        if ("three".equals(gameMode)) return threeChoiceKeys;
        return oneChoiceKeys;
    }

    private String[] getDisplayLabels() {
        if ("three".equals(gameMode)) return threeChoiceLabels;
        return oneChoiceLabels;
    }

    /**
     * Turns a choice key into its spoken label. The current mode's table is tried first, then the
     * one-die table, then the three-dice table. For example, "p12" in one-die mode misses the
     * first two tables and gives "12点". An unknown key is returned unchanged, and null gives an
     * empty string.
     */
    private String toDisplayChoice(String key) {
        if (key == null) return "";
        // A key that is already one of the four Chinese side labels passes straight through.
        if ("大".equals(key) || "小".equals(key) || "单".equals(key) || "双".equals(key)) return key;
        String[] keys = getChoiceKeys();
        String[] labels = getDisplayLabels();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) return labels[i];
        }
        // 当前玩法找不到时，依次查六点和十八点的表
        for (int i = 0; i < oneChoiceKeys.length; i++) {
            if (oneChoiceKeys[i].equals(key)) return oneChoiceLabels[i];
        }
        for (int i = 0; i < threeChoiceKeys.length; i++) {
            if (threeChoiceKeys[i].equals(key)) return threeChoiceLabels[i];
        }
        return key;
    }

    /**
     * Row width when getButtonsPerRow has no special case: four buttons in three-dice mode, three
     * in one-die mode.
     */
    private int getButtonsPerRowDefault() {
        return "three".equals(gameMode) ? 4 : 3;
    }

    /**
     * In one-die mode the four side bets at indexes 0 to 3 share a row of four, and the six point
     * keys follow in rows of three. For the 10 one-die keys this gives rows of 4, 3 and 3. The 20
     * three-dice keys give five rows of 4.
     */
    private int getButtonsPerRow(int index) {
        if (!"three".equals(gameMode)) {
            if (index < 4) return 4;
        }
        return getButtonsPerRowDefault();
    }

    /**
     * True until the first player state reply after a reset has been handled. While true, results,
     * betting prompts and settlements already on the server are recorded without being spoken.
     */
    private boolean firstLoad = true;
    /**
     * Phase of the previous player reply. A draw is announced only when this was "betting", so a
     * draw first seen without the betting phase before it stays silent.
     */
    private String lastPhase = "";
    /**
     * Last round whose betting prompt was spoken, so each round's prompt is spoken once.
     */
    private int lastSpokenRound = -1;
    /**
     * Together with lastDrawingFlag, this orders replies. A reply for an older round, or for the
     * same round's betting phase after its drawing phase was seen, is dropped.
     */
    private int lastSeenRound = -1;
    private int lastDrawingFlag = -1;
    /**
     * Together with lastRequestTime, this throttles requestRound so polling and socket pushes
     * don't stack requests.
     */
    private boolean requestPending = false;
    private long lastRequestTime = 0;

    /**
     * Reposts itself every second for as long as it stays posted, even while no round is shown. A
     * request is made only when showsRound() holds.
     */
    private final Runnable roundPollTask = new Runnable() {
        @Override
        public void run() {
            if (showsRound()) {
                requestRound();
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Binds the views, wires the number buttons and click handlers, and reads the auth header and
     * the coin type. Login is checked before any network work starts. It then builds the choice
     * buttons, resets to the mode picker, connects the sockets, makes an initial round request and
     * starts the countdown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monkey);

        titleText = findViewById(R.id.title_text);
        betCountdownText = findViewById(R.id.bet_countdown_text);
        waitCountdownText = findViewById(R.id.wait_countdown_text);
        balanceText = findViewById(R.id.balance_text);
        myBetsText = findViewById(R.id.my_bets_text);
        bankerInfoText = findViewById(R.id.banker_info_text);
        amountInput = findViewById(R.id.amount_input);
        diceButtonContainer = findViewById(R.id.dice_button_container);
        historyButton = findViewById(R.id.history_button);
        modeSelectLayout = findViewById(R.id.mode_select_layout);
        sixPointCard = findViewById(R.id.six_point_card);
        eighteenPointCard = findViewById(R.id.eighteen_point_card);
        roomCard = findViewById(R.id.room_card);
        bankerCard = findViewById(R.id.banker_card);
        betLayout = findViewById(R.id.bet_layout);
        roomListLayout = findViewById(R.id.room_list_layout);
        bankerLayout = findViewById(R.id.banker_layout);
        roomPlayLayout = findViewById(R.id.room_play_layout);
        roomListView = findViewById(R.id.room_list_view);
        emptyHintText = findViewById(R.id.empty_hint_text);
        bankerStatusText = findViewById(R.id.banker_status_text);
        openRoomButton = findViewById(R.id.open_room_button);
        closeRoomButton = findViewById(R.id.close_room_button);
        bankerListButton = findViewById(R.id.banker_list_button);
        bankerRoomSettingLayout = findViewById(R.id.banker_room_setting_layout);
        bankerAssetText = findViewById(R.id.banker_asset_text);
        countdownText = findViewById(R.id.countdown_text);
        extraText = findViewById(R.id.extra_text);
        pickStatusText = findViewById(R.id.pick_status_text);

        // Button i submits point i + 1, so the ids must stay in order from 1 to 6.
        int[] numIds = {R.id.btn_num1, R.id.btn_num2, R.id.btn_num3, R.id.btn_num4, R.id.btn_num5, R.id.btn_num6};
        for (int i = 0; i < 6; i++) {
            final int point = i + 1;
            numberButtons[i] = findViewById(numIds[i]);
            numberButtons[i].setOnClickListener(v -> submitDice(point));
        }

        token = JsonUtils.buildAuthHeader(this);
        api = ApiClient.get().create(ApiService.class);
        soundPlayer = SoundManager.getInstance(this);
        // A missing or unexpected extra, including null, becomes "silver".
        String ct = getIntent().getStringExtra("coin_type");
        if (!"gold".equals(ct)) ct = "silver";
        coinType = ct;

        // With an empty header the activity finishes before any listener, socket or request is set
        // up.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        findViewById(R.id.exit_button).setOnClickListener(v -> onExitClicked());
        historyButton.setOnClickListener(v -> loadHistory());
        findViewById(R.id.chat_button).setOnClickListener(v -> openChat());
        findViewById(R.id.members_button).setOnClickListener(v -> showMembers());
        findViewById(R.id.room_chat_button).setOnClickListener(v -> {
            if (bankerRoomId <= 0) {
                ToastUtil.showToast(this, "当前没有正在营业的房间");
                return;
            }
            ChatLauncher.openRoomChat(this, "monkey_room_" + bankerRoomId, "压大小·我的房间聊天");
        });
        findViewById(R.id.banker_members_button).setOnClickListener(v -> {
            if (bankerRoomId <= 0) { ToastUtil.showToast(this, "当前没有正在营业的房间"); return; }
            MemberListLauncher.fetchRoomMembers(this, api, token, "api/game/monkey/members?room_id=" + bankerRoomId, "压大小·我的房间人员");
        });
        // Both table cards open screen 0 with their own mode. The room list and banker cards
        // always switch back to one-die mode.
        sixPointCard.setOnClickListener(v -> switchScreen(0, "one"));
        eighteenPointCard.setOnClickListener(v -> switchScreen(0, "three"));
        roomCard.setOnClickListener(v -> switchScreen(1, "one"));
        bankerCard.setOnClickListener(v -> switchScreen(2, "one"));
        openRoomButton.setOnClickListener(v -> loadSettings());
        closeRoomButton.setOnClickListener(v -> confirmStopRoom());
        bankerListButton.setOnClickListener(v -> loadBankerRooms());

        // buildChoiceButtons needs gameMode and the container bound above. resetToLobby then sets
        // screen -1 and the visibility of every layout before sockets and polling start.
        buildChoiceButtons();
        resetToLobby();
        connectSockets();
        requestRound();
        startCountdown();

        // A positive auto_room_id joins that room 600 ms later through the decor view.
        // autoJoinRoom checks again whether the activity is finishing by then.
        int autoRoomId = getIntent().getIntExtra("auto_room_id", 0);
        if (autoRoomId > 0) {
            getWindow().getDecorView().postDelayed(
                    () -> autoJoinRoom(autoRoomId), 600);
        }
    }

    /**
     * While ChatLauncher.chatOpened is true, polling, the countdown and speech keep running behind
     * the chat screen. Presence is stopped in every case and is restarted by onResume through
     * updateChatEntry.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!ChatLauncher.chatOpened) {
            mainHandler.removeCallbacks(roundPollTask);
            stopCountdown();
            TtsManager.getInstance(this).stopSpeaking();
        }
        PresenceTracker.stop();
    }
    /**
     * The poll task is removed before it is posted, because after a chat pause it may still be
     * scheduled and would otherwise run twice a second. startCountdown is guarded against the same
     * doubling.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BackgroundMusicManager.get(this).setScene("bet");
        mainHandler.removeCallbacks(roundPollTask);
        mainHandler.post(roundPollTask);
        startCountdown();
        updateChatEntry();
    }
    /**
     * Stops the timers and both sockets so that no socket listener or poll calls requestRound
     * after teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountdown();
        mainHandler.removeCallbacks(roundPollTask);
        PresenceTracker.stop();
        if (lobbySocket != null) lobbySocket.stop();
        if (roomSocket != null) roomSocket.stop();
    }

    /**
     * The system back action goes through the same confirmation flow as the exit button.
     */
    @Override
    public void onBackPressed() {
        onExitClicked();
    }

    /**
     * Returns the presence key for the visible screen, for example "monkey_room_12" when in room
     * 12 on screen 1. It returns null on the mode picker, on the room list and on the banker
     * screen before a room is open.
     */
    private String getChatRoomKey() {
        if (screen == 0) return "three".equals(gameMode) ? "monkey_sys_three" : "monkey_sys_one";  // 系统房间
        if (screen == 1 && inRoom && roomId != null) return "monkey_room_" + roomId;
        if (screen == 3 && isBanker && bankerRoomId > 0) return "monkey_room_" + bankerRoomId;
        return null;
    }

    /**
     * Called from updateScreenUi and onResume so that presence follows every screen change.
     */
    private void updateChatEntry() {
        String chatRoomKey = getChatRoomKey();
        if (chatRoomKey != null) {
            PresenceTracker.start(this, chatRoomKey);
        } else {
            PresenceTracker.stop();
        }
    }

    // 2.5 秒内已有请求在途时不重复拉取
    private void requestRound() {
        // Skips a request only while one is in flight and less than 2500 ms have passed. For
        // example, a poll at 0 ms sends, one at 1000 ms is skipped, and one at 2600 ms sends again
        // even if the first reply never arrived.
        long now = System.currentTimeMillis();
        if (requestPending && now - lastRequestTime < 2500) return;
        requestPending = true;
        lastRequestTime = now;
        api.gameMonkeyRound(token, roomId, coinType, gameMode).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                // The pending flag is cleared before success is checked, so a failed or rejected
                // reply does not block the next poll.
                requestPending = false;
                if (resp.isSuccessful() && resp.body() != null && JsonUtils.isSuccess(resp.body())) {
                    handleStateUpdate(JsonUtils.getDataObject(resp.body()));
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                requestPending = false;
            }
        });
    }

    /**
     * Scales large amounts: at least 10^12 uses 万亿, at least 10^8 uses 亿, at least 10^4 uses 万,
     * and anything smaller goes to toChineseNumber. Thresholds are tested on the absolute value,
     * while division uses v, so a negative amount keeps its sign. For example, 123456 becomes
     * 12.3456 and is shown as "12.35万".
     */
    private String formatMoney(long v) {
        long a = Math.abs(v);
        if (a >= 1000000000000L) return trimDecimal(v / 1e12) + "万亿";
        if (a >= 100000000L) return trimDecimal(v / 1e8) + "亿";
        if (a >= 10000L) return trimDecimal(v / 10000.0) + "万";
        return JsonUtils.toChineseNumber(v);
    }

    /**
     * Formats with two decimals and then strips trailing zeros and a bare point. For example,
     * 12.50 gives "12.5" and 3.00 gives "3". The fixed ".xx" part keeps the loop from eating zeros
     * in the integer part. Locale.CHINA makes the separator a dot.
     */
    private static String trimDecimal(double v) {
        String s = String.format(Locale.CHINA, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Each row and every button inside it is toggled, including the repeat-bet row, so no choice
     * can be tapped while a bet request is in flight.
     */
    private void setBetButtonsEnabled(boolean enabled) {
        for (int i = 0; i < diceButtonContainer.getChildCount(); i++) {
            View row = diceButtonContainer.getChildAt(i);
            if (row != null) row.setEnabled(enabled);
            if (row instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) row;
                for (int j = 0; j < group.getChildCount(); j++) group.getChildAt(j).setEnabled(enabled);
            }
        }
    }

    private String getCurrencyFullName() {
        if ("gold".equals(coinType)) return "金币";
        return "银两";
    }

    /**
     * A tap only records the choice and, through setChoice, submits at once if betting is open.
     */
    private void onPointClick(String point, View v) {
        setChoice(point);
    }

    /**
     * Outside the betting phase the choice is kept without a request, and a later tap during
     * betting sends it.
     */
    private void setChoice(String choice) {
        selectedChoice = choice;
        if (bettingOpen) submitBet();
    }

    /**
     * Rebuilds every choice button and the repeat-bet row from the current mode's keys. The odds
     * are baked into the button texts, so this must run again after a mode change or an odds
     * change, which switchScreen and parseOdds do.
     */
    private void buildChoiceButtons() {
        diceButtonContainer.removeAllViews();
        selectedChoice = null;

        String[] choiceKeys = getChoiceKeys();
        String[] displayLabels = getDisplayLabels();

        LinearLayout row = null;
        int rowIndex = 0;
        int perRow = getButtonsPerRow(0);
        for (int i = 0; i < choiceKeys.length; i++) {
            if (rowIndex == 0) {
                perRow = getButtonsPerRow(i);
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                diceButtonContainer.addView(row);
            }
            addChoiceButton(row, choiceKeys[i], displayLabels[i]);
            rowIndex++;
            // perRow is read only when a new row starts, so row width follows the index of the
            // row's first button.
            if (rowIndex >= perRow) rowIndex = 0;
        }
        // 再来一局相同下注按钮
        LinearLayout repeatRow = new LinearLayout(this);
        repeatRow.setOrientation(LinearLayout.HORIZONTAL);
        repeatRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button repeatBtn = new Button(this);
        LinearLayout.LayoutParams repeatLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        repeatLp.setMargins(4, 4, 4, 4);
        repeatBtn.setLayoutParams(repeatLp);
        repeatBtn.setText("再来一局相同下注");
        repeatBtn.setContentDescription("再来一局相同下注，按上一局的下注项和金额原样再下一注");
        repeatBtn.setTextColor(Color.WHITE);
        repeatBtn.setTextSize(15);
        repeatBtn.setMinHeight(56);
        repeatBtn.setPadding(10, 10, 10, 10);
        repeatBtn.setGravity(Gravity.CENTER);
        repeatBtn.setBackgroundTintList(ColorStateList.valueOf(0xFF6750A4));
        // The repeat button carries no tag and is rebuilt with the choice buttons, so it lives in
        // the last row of diceButtonContainer.
        repeatBtn.setOnClickListener(v -> repeatLastBet(v));
        repeatRow.addView(repeatBtn);
        diceButtonContainer.addView(repeatRow);
    }

    /**
     * Makes one weighted button labelled with the choice and its odds, tags it with the key, and
     * sends taps to onPointClick.
     */
    private void addChoiceButton(LinearLayout row, String choice, String label) {
        Button btn = new Button(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(4, 4, 4, 4);
        btn.setLayoutParams(lp);
        // Odds are chosen by key shape: a key starting with "l" uses leopardOdds, "p<n>" uses
        // getOddsForPoint(n), and every other key uses bigOdds. For example, "p10" in three-dice
        // mode with no server map gives threeOdds[6] = 6, so the label is "10点\n1赔6".
        int odds = bigOdds;
        if (choice.startsWith("l")) {
            odds = leopardOdds;
        } else {
            String num = choice.startsWith("p") ? choice.substring(1) : "";
            if (!num.isEmpty()) {
                try {
                    int point = Integer.parseInt(num);
                    odds = getOddsForPoint(point);
                } catch (NumberFormatException e) {
                    odds = pointOddsDefault;
                }
            }
        }
        btn.setText(label + "\n1赔" + odds);
        btn.setContentDescription(label + "，1赔" + odds + "，点击下注");
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(15);
        btn.setMinHeight(56);
        btn.setPadding(10, 10, 10, 10);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundTintList(ColorStateList.valueOf(0xFF6750A4));
        // The tag holds the key sent to the server, while the visible text holds the label and the
        // odds.
        btn.setTag(choice);
        final String c = choice;
        btn.setOnClickListener(v -> onPointClick(c, v));
        row.addView(btn);
    }

    /**
     * The server map and the local table apply only in three-dice mode. In one-die mode every
     * point returns pointOddsDefault.
     */
    private int getOddsForPoint(int point) {
        Integer mapped = pointOdds.get(point);
        if ("three".equals(gameMode) && mapped != null) return mapped;
        // 本地赔率表作为兜底
        int idx = point - 4; // 4点开始
        if ("three".equals(gameMode) && idx >= 0 && idx < threeOdds.length) return threeOdds[idx];
        return pointOddsDefault;
    }

    /**
     * Checks run in order: a previous bet exists, its key belongs to the current mode, and betting
     * is open. Each failure shows its own toast and stops. Keys such as "big" or "p5" exist in
     * both modes, but "p1" does not exist in three-dice mode.
     */
    private void repeatLastBet(View v) {
        if (lastChoice == null || lastAmount <= 0) {
            ToastUtil.showToast(this, "还没有上一局的下注记录，请先点押注项下注");
            TtsManager.getInstance(this).speakQueued("还没有上一局的下注记录，请先点押注项下注");
            return;
        }
        // 校验 lastChoice 是否在当前玩法合法集合内
        String[] keys = getChoiceKeys();
        boolean valid = false;
        for (String key : keys) {
            if (key.equals(lastChoice)) { valid = true; break; }
        }
        if (!valid) {
            ToastUtil.showToast(this, "上一局押的选项不在当前玩法，请重新下注");
            TtsManager.getInstance(this).speakQueued("上一局押的选项不在当前玩法，请重新下注");
            return;
        }
        if (!bettingOpen) {
            ToastUtil.showToast(this, "当前不是下注时间");
            return;
        }
        // The old amount is written into the input rather than sent directly, so submitBet checks
        // it again against the current min and max limits.
        selectedChoice = lastChoice;
        amountInput.setText(String.valueOf(lastAmount));
        TtsManager.getInstance(this).speakQueued("继续相同下注");
        submitBet();
    }

    /**
     * Reached from CreateRoomCallback through enterBankerRoomById. It resets the banker round
     * trackers, so the first reply for this room only records the round, then shows screen 3 and
     * fetches the round at once.
     */
    private void enterBankerRoom(int rid) {
        isBanker = true;
        roomId = rid;
        roundNo = 0;
        pickedPoint = 0;
        lastHandledRound = -1;
        roundInitialized = false;
        firstRound = true;
        screen = 3;
        updateScreenUi();
        requestRound();
    }

    /**
     * Screen 0 always leaves any room, and screen 1 clears roomId unless a room is joined. A mode
     * change rebuilds the buttons and resets the trackers, and the new round is requested only
     * after updateScreenUi has laid out the screen. Replies still arriving in the old mode are
     * dropped by handleStateUpdate.
     */
    private void switchScreen(int newScreen, String newMode) {
        screen = newScreen;
        if (newScreen == 0) {
            roomId = null;
            inRoom = false;
        }
        if (newScreen == 1 && !inRoom) {
            roomId = null;
        }
        boolean modeChanged = !newMode.equals(gameMode);
        gameMode = newMode;
        if (modeChanged) {
            buildChoiceButtons();
            resetRoundState();
        }
        updateScreenUi();
        if (modeChanged) requestRound();
    }

    /**
     * The tapped number button is disabled before the request so it can't be sent twice. On
     * failure it is enabled again only once a banker round number is known. The next banker reply
     * sets every number button from the phase anyway.
     */
    private void submitDice(int dice) {
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("dice", dice);
        numberButtons[dice - 1].setEnabled(false);
        api.gameMonkeyRoomSetDice(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (resp.isSuccessful() && resp.body() != null && JsonUtils.isSuccess(resp.body())) {
                    pickedPoint = dice;
                    pickStatusText.setText("已下注 " + dice + " 点（等待开奖）");
                    pickStatusText.setTextColor(0xFF66BB6A);
                    ToastUtil.showToast(MonkeyActivity.this, "你成功下注了 " + dice + " 点");
                    speak("你本轮成功设置了" + JsonUtils.toChineseNumber(dice) + "点");
                } else {
                    ToastUtil.showToast(MonkeyActivity.this, JsonUtils.getResponseErrorMessage(resp));
                    if (roundNo > 0) numberButtons[dice - 1].setEnabled(true);
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MonkeyActivity.this, "网络错误：" + t.getMessage());
                if (roundNo > 0) numberButtons[dice - 1].setEnabled(true);
            }
        });
    }

    /**
     * Validates the selection, a non-empty amount, a number that Long.parseLong accepts (overflow
     * is also caught) and the range minBet to maxBet before sending. For example, with minBet 10
     * an input of "5" stops at the lower-limit toast.
     */
    private void submitBet() {
        if (selectedChoice == null) {
            ToastUtil.showToast(this, "请先选择押注项");
            return;
        }
        String in = amountInput.getText().toString().trim();
        if (in.isEmpty()) {
            ToastUtil.showToast(this, "请输入金额");
            return;
        }
        long amount;
        try {
            amount = Long.parseLong(in);
        } catch (Exception e) {
            ToastUtil.showToast(this, "请输入正确的下注" + getCurrencyFullName());
            return;
        }
        if (amount < minBet) {
            ToastUtil.showToast(this, "单次下注不能低于 " + minBet + " " + getCurrencyFullName());
            return;
        }
        if (amount > maxBet) {
            ToastUtil.showToast(this, "单次下注不能超过 " + maxBet + " " + getCurrencyFullName());
            return;
        }
        // The choice is copied before the async call, so a tap during the request cannot change
        // what is stored as the last bet.
        final String choice = selectedChoice;
        JsonObject body = new JsonObject();
        body.addProperty("choice", choice);
        body.addProperty("bet", amount);
        body.addProperty("coin_type", coinType);
        body.addProperty("mode", gameMode);
        // Without room_id the bet goes to the system table of the given mode and coin.
        if (roomId != null) body.addProperty("room_id", roomId);
        // Buttons stay disabled until either callback enables them again, which keeps one bet
        // request in flight at a time.
        setBetButtonsEnabled(false);
        api.gameMonkeyBet(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                setBetButtonsEnabled(true);
                if (!resp.isSuccessful() || resp.body() == null || !JsonUtils.isSuccess(resp.body())) {
                    ToastUtil.showToast(MonkeyActivity.this, JsonUtils.getResponseErrorMessage(resp));
                    return;
                }
                // The last bet is recorded only after the server accepts it, and a round refresh
                // follows so my_bets shows the new bet.
                lastChoice = choice;
                lastAmount = amount;
                speak("你已成功下注 " + toDisplayChoice(choice) + " " + formatMoney(amount) + " " + getCurrencyName());
                requestRound();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                setBetButtonsEnabled(true);
                ToastUtil.showToast(MonkeyActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private String getCurrencyName() {
        // Short currency word used after amounts. getCurrencyFullName gives the full word.
        return "gold".equals(coinType) ? "金币" : "两";
    }

    /**
     * Posting only when not yet running keeps a single one-second loop, so the countdown never
     * ticks twice.
     */
    private void startCountdown() {
        if (!countdownRunning) {
            countdownRunning = true;
            countdownHandler.post(countdownTask);
        }
    }

    /**
     * Both steps are needed: the flag stops the loop from rescheduling, and removeCallbacks drops
     * a tick that is already queued.
     */
    private void stopCountdown() {
        countdownRunning = false;
        countdownHandler.removeCallbacks(countdownTask);
    }

    /**
     * Shows whole seconds left, clamped at 0. For example, with countdownEnd 1000 and a current
     * epoch second of 995, the text shows 5 seconds left. The banker view has its own countdown
     * text, which handleBankerState writes.
     */
    private void updateCountdownText() {
        if (isBanker) return;
        if (countdownEnd <= 0) return;
        int now = (int) (System.currentTimeMillis() / 1000);
        int remaining = Math.max(0, countdownEnd - now);
        if (isBettingPhase) {
            betCountdownText.setText(String.format(Locale.CHINA, "下注时间（剩 %d 秒）", remaining));
        } else {
            waitCountdownText.setText(String.format(Locale.CHINA, "等待下注（剩 %d 秒）", remaining));
        }
    }

    /**
     * When a room is open, closing is enabled and opening is dimmed and disabled, and the other
     * way round when none is open.
     */
    private void updateBankerButtons() {
        if (bankerRoomId > 0) {
            bankerStatusText.setText("你正在坐庄（庄家）");
            closeRoomButton.setEnabled(true);
            closeRoomButton.setAlpha(1f);
            openRoomButton.setEnabled(false);
            openRoomButton.setAlpha(0.5f);
        } else {
            bankerStatusText.setText("你当前没有开放房间");
            closeRoomButton.setEnabled(false);
            closeRoomButton.setAlpha(0.5f);
            openRoomButton.setEnabled(true);
            openRoomButton.setAlpha(1f);
        }
    }

    /**
     * Sets the title and layout visibility for the current screen. betLayout is shared by the
     * system table and a joined room. Calling it on the room list screen also reloads the rooms,
     * and every call refreshes presence.
     */
    private void updateScreenUi() {
        if (titleText != null) {
            switch (screen) {
                case 0:
                    titleText.setText("three".equals(gameMode) ? "十八点下注" : "六点下注");
                    break;
                case 1:
                    titleText.setText(inRoom ? "与庄家对战" : "庄家对战房间");
                    break;
                case 2:
                    titleText.setText("坐庄");
                    break;
                case 3:
                    titleText.setText("坐庄设点数");
                    break;
                default:
                    titleText.setText("压大小游戏");
                    break;
            }
        }
        modeSelectLayout.setVisibility(screen == -1 ? View.VISIBLE : View.GONE);
        betLayout.setVisibility(screen == 0 || (screen == 1 && inRoom) ? View.VISIBLE : View.GONE);
        roomPlayLayout.setVisibility(screen == 2 || screen == 3 ? View.VISIBLE : View.GONE);
        roomListLayout.setVisibility(screen == 1 && !inRoom ? View.VISIBLE : View.GONE);
        bankerLayout.setVisibility(screen == 2 ? View.VISIBLE : View.GONE);
        bankerRoomSettingLayout.setVisibility(screen == 3 ? View.VISIBLE : View.GONE);
        // Any call that lands on the room list, including returns from closing or leaving a room,
        // fetches a fresh list.
        if (screen == 1 && !inRoom) {
            loadRooms();
        }
        if (screen == 2) {
            updateBankerButtons();
        }
        updateChatEntry();
    }

    /**
     * Runs after the delayed post from onCreate, when the activity may already be closing.
     */
    private void autoJoinRoom(int targetRoomId) {
        if (isFinishing() || isDestroyed()) return;
        joinRoom(targetRoomId);
    }

    /**
     * Resets the round trackers so the room's first reply is treated as a first load. The sockets
     * are reconnected so the room socket is bound to the new room id.
     */
    private void joinRoom(int rid) {
        screen = 1;
        roomId = rid;
        inRoom = true;
        resetRoundState();
        updateScreenUi();
        requestRound();
        connectSockets();
    }

    /**
     * Applies one player state reply: drops stale or other-mode replies, refreshes the balance,
     * limits and odds, checks that a joined room is still open, announces a new draw, sets the
     * phase and countdown, lists my bets, and settles through my_last if needed. firstLoad is
     * cleared only at the end.
     */
    private void handleStateUpdate(JsonObject obj) {
        if (isBanker) {
            handleBankerState(obj);
            return;
        }
        String respMode = JsonUtils.getStringField(obj, "mode");
        // A reply for a mode other than the current one comes from a request sent before a switch,
        // so it is ignored. An empty mode field is accepted.
        if (!respMode.isEmpty() && !respMode.equals(gameMode)) return;
        int roundNoNow = JsonUtils.getInt(obj, "round_no");
        boolean isDrawing = "drawing".equals(JsonUtils.getStringField(obj, "phase"));
        // Only replies with a positive round are ordered. For example, after round 7's drawing
        // phase has been seen (flag 1), a late round 7 betting reply (flag 0) is dropped, while
        // round 8 is accepted.
        if (roundNoNow > 0) {
            if (roundNoNow < lastSeenRound) return;
            if (roundNoNow == lastSeenRound && (isDrawing ? 1 : 0) < lastDrawingFlag) return;
            lastSeenRound = roundNoNow;
            lastDrawingFlag = isDrawing ? 1 : 0;
        }
        // -1 stands for a missing balance, so a zero balance is still shown.
        long newBalance = JsonUtils.getLongOrDefault(obj, "balance", -1);
        if (newBalance >= 0) updateBalance(newBalance);
        String phase = JsonUtils.getStringField(obj, "phase");
        int betEnd = JsonUtils.getInt(obj, "bet_end");
        int drawEnd = JsonUtils.getInt(obj, "draw_end");
        int now = (int) (System.currentTimeMillis() / 1000);
        // Limits and odds are overwritten on every reply with fixed defaults when fields are
        // missing. parseOdds may rebuild the buttons.
        minBet = JsonUtils.getLongOrDefault(obj, "min_bet", 1);
        maxBet = JsonUtils.getLongOrDefault(obj, "max_bet", 100000);
        bigOdds = JsonUtils.getIntOrDefault(obj, "odds_big", 1);
        pointOddsDefault = JsonUtils.getIntOrDefault(obj, "odds_point", 5);
        parseOdds(obj);

        JsonObject room = obj.has("room") && obj.get("room").isJsonObject() ? obj.getAsJsonObject("room") : null;
        // A missing room, or one whose status is not "open", makes the player leave at once. The
        // early return keeps the rest of this reply from being applied to a room that is no longer
        // shown.
        if (inRoom) {
            if (room == null || !"open".equals(JsonUtils.getStringField(room, "status"))) {
                inRoom = false;
                roomId = null;
                ToastUtil.showToast(this, "房间已关闭，已退出");
                updateScreenUi();
                if (screen == 1) loadRooms();
                return;
            }
            int realRoomId = JsonUtils.getInt(room, "room_id");
            String bankerName = JsonUtils.getStringField(room, "banker_name");
            long roomMaxBet = JsonUtils.getLong(room, "max_bet");
            String modeName = "manual".equals(JsonUtils.getStringField(room, "mode")) ? "自设点" : "系统";
            bankerInfoText.setText("庄家：" + bankerName + " ｜ 最高赔付 " + roomMaxBet + " " + getCurrencyName() + " ｜ " + modeName);
            // When the server marks this player as the room's banker, bankerRoomId is set, which
            // enables the banker chat and member buttons.
            int isBanker = JsonUtils.getInt(room, "is_banker");
            if (isBanker == 1) {
                bankerRoomId = realRoomId;
            }
        }

        int result = JsonUtils.getInt(obj, "dice");
        String bigSmall = JsonUtils.getStringField(obj, "big_small");
        int newRound = JsonUtils.getInt(obj, "round_no");
        boolean isDrawingPhase = "drawing".equals(phase);

        // On a first load with a result already present, that round is marked current and settled
        // so its result and settlement are never announced.
        if (firstLoad && result > 0) {
            currentRound = newRound;
            if (newRound > settledRound) settledRound = newRound;
        }

        // A draw is announced only once per round, after a non-first reply in the drawing phase
        // with a result for a new round following a betting reply. pendingResult is cleared here
        // and set again by onRoundResult once the table-start sound calls back.
        if (!firstLoad && result > 0 && isDrawingPhase && newRound != currentRound) {
            if ("betting".equals(lastPhase)) {
                currentRound = newRound;
                pendingResult = false;
                // The screen is captured now because the sound callback runs later, after the
                // player may have left.
                boolean inBetScreen = (screen == 0);
                KaixinApplication.logTrace("MONKEY_DRAW_SFX round=" + newRound);
                soundPlayer.playTableStart(() -> onRoundResult(inBetScreen, obj, result, newRound));
            }
        }

        // 用 betEnd / drawEnd 算倒计时
        if ("betting".equals(phase)) {
            // During betting the countdown runs to bet_end. In any other phase it runs to
            // draw_end, and the betting text shows the drawn result or a placeholder.
            isBettingPhase = true;
            countdownEnd = betEnd;
            betCountdownText.setTextColor(0xFF66BB6A);
            waitCountdownText.setVisibility(View.GONE);
            bettingOpen = true;
        } else {
            isBettingPhase = false;
            countdownEnd = drawEnd;
            if (result > 0) {
                betCountdownText.setText(describeRoundStatus(obj, result));
            } else {
                betCountdownText.setText("开奖展示");
            }
            betCountdownText.setTextColor(0xFFFFB74D);
            waitCountdownText.setVisibility(View.VISIBLE);
            bettingOpen = false;
        }
        updateCountdownText();

        // Spoken once per round at the start of betting, with the seconds left taken from bet_end.
        // It is skipped on a first load.
        if (!firstLoad && "betting".equals(phase) && newRound > lastSpokenRound) {
            lastSpokenRound = newRound;
            int remaining = Math.max(0, betEnd - now);
            speak("下注时间，开局还剩" + remaining + "秒");
        }
        lastPhase = phase;

        // An empty or missing my_bets clears the text, so bets from an earlier round don't linger.
        JsonArray myBets = obj.has("my_bets") && obj.get("my_bets").isJsonArray() ? obj.getAsJsonArray("my_bets") : null;
        if (myBets != null && myBets.size() > 0) {
            StringBuilder sb = new StringBuilder("我的押注：\n");
            for (JsonElement e : myBets) {
                if (!e.isJsonObject()) continue;
                JsonObject b = e.getAsJsonObject();
                String choiceLabel = JsonUtils.getStringField(b, "choice_label");
                long bet = JsonUtils.getLong(b, "bet");
                int settled = JsonUtils.getInt(b, "settled");
                int win = JsonUtils.getInt(b, "win");
                int isRefund = JsonUtils.getInt(b, "is_refund");
                long payout = JsonUtils.getLong(b, "payout");
                // Status order: unsettled, then won with payout, then refunded, otherwise lost. A
                // settled bet that is both won and refunded is shown as won.
                String status;
                if (settled == 0) status = "（结算中）";
                else if (win == 1) status = "中 " + formatMoney(payout) + " " + getCurrencyName();
                else if (isRefund == 1) status = "本金已退还（庄家歇业）";
                else status = "未中";
                sb.append("· 押").append(choiceLabel).append(" ").append(formatMoney(bet)).append(getCurrencyName()).append(" ").append(status).append("\n");
            }
            myBetsText.setText(sb.toString());
        } else {
            myBetsText.setText("");
        }

        // Second settlement path for bets still unsettled when the draw was announced, since
        // handleBetSettled returns early in that case. A later my_last for the current round,
        // above settledRound and after the sound callback set pendingResult, speaks the settlement
        // once.
        JsonObject myLast = obj.has("my_last") && obj.get("my_last").isJsonObject() ? obj.getAsJsonObject("my_last") : null;
        if (myLast != null && myLast.has("round_no")) {
            int roundNo = JsonUtils.getInt(myLast, "round_no");
            if (firstLoad) lastMyRound = roundNo;
            else if (roundNo > lastMyRound) {
                lastMyRound = roundNo;
                // Settles only while the table or a room is shown. roundNo == currentRound ties it
                // to the announced draw, and the settledRound check stops a repeat.
                if ((screen == 0 || inRoom) && roundNo == currentRound && roundNo > settledRound && pendingResult) {
                    JsonArray bets = myLast.has("bets") && myLast.get("bets").isJsonArray() ? myLast.getAsJsonArray("bets") : new JsonArray();
                    int resultNum = JsonUtils.getInt(myLast, "dice");
                    settledRound = roundNo;
                    showSettlement(myLast, bets, resultNum, JsonUtils.getLong(obj, "round_system_net"));
                }
            }
        }
        // Cleared last so every check above treats this whole reply as the first load.
        firstLoad = false;
    }

    /**
     * True on the system table, in a joined room, or on the banker's point screen. Polling and
     * socket pushes fetch rounds only then.
     */
    private boolean showsRound() {
        return screen == 0 || (screen == 1 && inRoom) || (screen == 3 && isBanker);
    }

    /**
     * Applies one banker state reply: balance, room status, the round change prompt, the
     * countdown, the number button state, the pick status, and a once-per-round result
     * announcement.
     */
    private void handleBankerState(JsonObject obj) {
        JsonObject room = obj.has("room") && obj.get("room").isJsonObject() ? obj.getAsJsonObject("room") : null;
        long newBalance = JsonUtils.getLongOrDefault(obj, "balance", -1);
        if (newBalance >= 0) updateBalance(newBalance);
        // If the room is gone or not open, all room and banker fields are cleared and the view
        // returns to the banker screen.
        if (room == null || !"open".equals(JsonUtils.getStringField(room, "status"))) {
            ToastUtil.showToast(this, "房间已关闭");
            resetBetState();
            screen = 2;
            updateScreenUi();
            updateBankerButtons();
            return;
        }
        int newRound = JsonUtils.getInt(obj, "round_no");
        int betEnd = JsonUtils.getInt(obj, "bet_end");
        int drawEnd = JsonUtils.getInt(obj, "draw_end");
        int now = (int) (System.currentTimeMillis() / 1000);
        String phase = JsonUtils.getStringField(obj, "phase");
        // A new round clears the picked point. The "set the point" prompt is skipped only for the
        // first round seen after entering.
        if (newRound != roundNo) {
            roundNo = newRound;
            pickedPoint = 0;
            if (!firstRound) {
                speak("下注时间，请设置开奖点数");
            }
            firstRound = false;
        }
        // The countdown runs to bet_end while betting and to draw_end otherwise, clamped at 0.
        int endTs = "betting".equals(phase) ? betEnd : drawEnd;
        int remaining = Math.max(0, endTs - now);
        countdownText.setText(String.format(Locale.CHINA, "%s（剩 %d 秒）",
                "betting".equals(phase) ? "选择点数时间" : "等待下注时间", remaining));
        countdownText.setTextColor(0xFFFFD54F);
        int roundSet = JsonUtils.getInt(obj, "round_set");
        // The number buttons are usable only while betting, with no point set yet and time left
        // before bet_end.
        boolean isBetting = "betting".equals(phase) && roundSet == 0 && (betEnd - now) > 0;
        for (int i = 0; i < 6; i++) {
            numberButtons[i].setEnabled(isBetting);
            numberButtons[i].setAlpha(isBetting ? 1f : 0.5f);
        }
        if (roundSet == 1) {
            pickStatusText.setText(pickedPoint > 0 ? "已下注 " + pickedPoint + " 点（等待开奖）" : "已下注点数（等待开奖）");
            pickStatusText.setTextColor(0xFF66BB6A);
        } else if ("betting".equals(phase)) {
            int countdown = Math.max(0, betEnd - now);
            pickStatusText.setText("请设置本期点数（剩 " + countdown + " 秒）");
            pickStatusText.setTextColor(0xFFFFB74D);
        } else {
            pickStatusText.setText("本期下注已截止，等待开奖");
            pickStatusText.setTextColor(0xFFB0A8C0);
        }

        // 上轮开奖与结算 TTS
        JsonObject bankerLast = obj.has("banker_last") && obj.get("banker_last").isJsonObject() ? obj.getAsJsonObject("banker_last") : null;
        // dice is the drawn point for the round in this reply. A positive value means there is a
        // result to announce.
        int lastDice = JsonUtils.getInt(obj, "dice");
        // 首次加载只记住当前 round，不播报
        if (lastDice > 0) {
            // The first reply that carries a result only records its round, so a result already
            // drawn on entry is not spoken.
            if (!roundInitialized) {
                lastHandledRound = newRound;
                roundInitialized = true;
            } else if (newRound != lastHandledRound) {
                lastHandledRound = newRound;
                // banker_auto 1 means the system chose the point. The banker's net is read from
                // banker_last only when its round_no matches this round, and otherwise the message
                // says nobody bet.
                int bankerAuto = JsonUtils.getInt(obj, "banker_auto");
                if (bankerAuto == 1) {
                    String resStr;
                    if (bankerLast != null && bankerLast.has("round_no") && JsonUtils.getInt(bankerLast, "round_no") == newRound) {
                        long bankerNet = JsonUtils.getLong(bankerLast, "net_after");
                        // net_after is preferred, and net is the fallback when net_after is
                        // missing.
                        if (!bankerLast.has("net_after")) bankerNet = JsonUtils.getLong(bankerLast, "net");
                        if (bankerNet > 0) resStr = "你赢了 " + formatMoney(bankerNet) + " " + getCurrencyName();
                        else if (bankerNet < 0) resStr = "你输了 " + formatMoney(-bankerNet) + " " + getCurrencyName();
                        else resStr = "不赢不输";
                        showNotice("你没选择点数，本轮系统随机开点，开了" + JsonUtils.toChineseNumber(lastDice) + "点，" + resStr);
                    } else {
                        showNotice("你没选择点数，本轮系统随机开点，开了" + JsonUtils.toChineseNumber(lastDice) + "点，本期无人下注，不赢不输");
                    }
                } else if (bankerLast != null && bankerLast.has("round_no")) {
                    showPreviousRoundResult(bankerLast);
                } else {
                    showNotice("本局结束，本期无人下注，不赢不输");
                }
            }
        } else if (!roundInitialized) {
            // With no result yet on the first reply, the previous round is marked handled. For
            // example, a first reply for round 5 without dice sets 4, so when round 5 gets its
            // dice, 5 differs from 4 and the result is announced.
            lastHandledRound = newRound - 1;
            roundInitialized = true;
        }
    }

    /**
     * Highest my_last round seen. On a first load it is set without settling, and after that only
     * a higher round can trigger settlement.
     */
    private int lastMyRound = -1;

    /**
     * Besides the list, the reply's my_room_id refreshes bankerRoomId, and a value of 0 or less
     * becomes -1.
     */
    private void loadRooms() {
        api.gameMonkeyRooms(token, coinType).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (!resp.isSuccessful() || resp.body() == null || !JsonUtils.isSuccess(resp.body())) {
                    ToastUtil.showToast(MonkeyActivity.this, "房间列表加载失败");
                    return;
                }
                JsonObject obj = JsonUtils.getDataObject(resp.body());
                int myRoom = JsonUtils.getInt(obj, "my_room_id");
                bankerRoomId = myRoom > 0 ? myRoom : -1;
                updateBankerButtons();
                JsonArray rooms = obj.has("rooms") && obj.get("rooms").isJsonArray() ? obj.getAsJsonArray("rooms") : new JsonArray();
                showBankerRoomsList(rooms);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MonkeyActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Keeps only object entries, sorts them by max_bet from highest to lowest, and shows either
     * the list or the empty hint. A new adapter and click handler replace the old ones on each
     * load.
     */
    private void showBankerRoomsList(JsonArray rooms) {
        final List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : rooms) {
            if (e.isJsonObject()) list.add(e.getAsJsonObject());
        }
        // 按最高赔付降序排列
        list.sort((a, b) -> {
            // For example, rooms with max_bet 5000 and 20000 are listed as 20000, then 5000.
            long da = JsonUtils.getLong(a, "max_bet");
            long db = JsonUtils.getLong(b, "max_bet");
            return Long.compare(db, da);
        });
        if (list.isEmpty()) {
            emptyHintText.setVisibility(View.VISIBLE);
            roomListView.setVisibility(View.GONE);
        } else {
            emptyHintText.setVisibility(View.GONE);
            roomListView.setVisibility(View.VISIBLE);
        }
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return list.size(); }
            @Override public Object getItem(int position) { return list.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.item_banker_room, parent, false);
                JsonObject r = list.get(position);
                String bankerName = JsonUtils.getStringField(r, "banker_name");
                long maxBet = JsonUtils.getLong(r, "max_bet");
                int players = JsonUtils.getInt(r, "players");
                String phase = JsonUtils.getStringField(r, "phase");
                String mode = JsonUtils.getStringField(r, "mode");
                String phaseText = "betting".equals(phase) ? "下注中" : "开奖中";
                String modeText = "manual".equals(mode) ? "自设点" : "系统";
                TextView titleTxt = convertView.findViewById(R.id.room_title_text);
                TextView infoTxt = convertView.findViewById(R.id.room_info_text);
                titleTxt.setText("庄家：" + bankerName + "（" + modeText + "）");
                infoTxt.setText("最高赔付 " + formatMoney(maxBet) + " " + getCurrencyName() + " ｜ " + players + " 人在玩 ｜ " + phaseText);
                return convertView;
            }
        };
        roomListView.setAdapter(adapter);
        // The position is bounds-checked against the list this adapter was built with, and the
        // room id is read from that entry.
        roomListView.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < list.size()) {
                int rid = JsonUtils.getInt(list.get(position), "room_id");
                joinRoom(rid);
            }
        });
    }

    /**
     * Clears only the player-side trackers. The banker trackers are reset by enterBankerRoom and
     * resetBetState.
     */
    private void resetRoundState() {
        firstLoad = true;
        lastMyRound = -1;
        settledRound = -1;
        currentRound = -1;
        lastSpokenRound = -1;
        pendingResult = false;
        lastPhase = "";
        lastSeenRound = -1;
        lastDrawingFlag = -1;
    }

    /**
     * Set by onRoundResult after the draw sound and cleared when a new draw starts. The my_last
     * settlement path runs only while it is true.
     */
    private boolean pendingResult = false;

    /**
     * Runs as the table-start sound's callback. pendingResult is set even when neither the table
     * nor a room is shown, but handleBetSettled runs only when one was shown at draw time or a
     * room is joined now.
     */
    private void onRoundResult(boolean inBetScreen, JsonObject obj, int result, int roundNo) {
        pendingResult = true;
        if (inBetScreen || inRoom) {
            handleBetSettled(obj, result, roundNo);
        }
    }

    /**
     * With bets, the settlement is spoken only once every bet is settled. Otherwise it returns
     * without marking the round, and the my_last path settles later. With no bets, it speaks the
     * result and the system's net.
     */
    private void handleBetSettled(JsonObject obj, int result, int roundNo) {
        String bigSmall = JsonUtils.getStringField(obj, "big_small");
        boolean isBig = "big".equals(bigSmall);
        long systemNet = JsonUtils.getLong(obj, "round_system_net");

        JsonArray bets = obj.has("my_bets") && obj.get("my_bets").isJsonArray() ? obj.getAsJsonArray("my_bets") : null;
        if (bets != null && bets.size() > 0) {
            boolean allSettled = true;
            for (JsonElement e : bets) {
                if (!e.isJsonObject()) continue;
                JsonObject b = e.getAsJsonObject();
                if (JsonUtils.getInt(b, "settled") == 0) { allSettled = false; break; }
            }
            if (!allSettled) return;
            settledRound = roundNo;
            showSettlement(obj, bets, result, systemNet);
        } else {
            // With no bets there is nothing to wait for, so the round is marked settled at once.
            settledRound = roundNo;
            String sysText = formatSystemNet(systemNet);
            String resultText = describeRound(obj, result);
            StringBuilder text = new StringBuilder(resultText);
            if (!sysText.isEmpty()) text.append("，").append(sysText).append("。");
            else text.append("。");
            TtsManager.getInstance(this).speakNow(text.toString());
        }
    }

    /**
     * Builds the spoken result. In three-dice mode with all three dice it names each die and the
     * total, and adds a leopard note with big or small only when is_leopard is 1. The one-die mode
     * always appends big or small.
     */
    private String describeRound(JsonObject obj, int result) {
        if ("three".equals(gameMode)) {
            int dice1 = JsonUtils.getInt(obj, "dice1");
            int dice2 = JsonUtils.getInt(obj, "dice2");
            int dice3 = JsonUtils.getInt(obj, "dice3");
            if (dice1 > 0 && dice2 > 0 && dice3 > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("本局开点是")
                        .append(JsonUtils.toChineseNumber(dice1)).append("点")
                        .append(JsonUtils.toChineseNumber(dice2)).append("点")
                        .append(JsonUtils.toChineseNumber(dice3)).append("点")
                        .append("共").append(JsonUtils.toChineseNumber(result)).append("点");
                int isLeopard = JsonUtils.getInt(obj, "is_leopard");
                if (isLeopard == 1) {
                    sb.append("，豹子").append(JsonUtils.toChineseNumber(dice1)).append("，")
                            .append(getResultLabel(result));
                }
                return sb.toString();
            }
            return "本局开点共" + JsonUtils.toChineseNumber(result) + "点";
        }
        // One-die mode: the single die with its big or small label from getResultLabel.
        return "本局开点为" + JsonUtils.toChineseNumber(result) + "点" + getResultLabel(result);
    }

    /**
     * net_after is preferred and net is the fallback, so the message uses the same value
     * handleBankerState reads for auto rounds.
     */
    private void showPreviousRoundResult(JsonObject obj) {
        long net = JsonUtils.getLong(obj, "net_after");
        if (!obj.has("net_after")) net = JsonUtils.getLong(obj, "net");
        String msg;
        if (net > 0) msg = "本局结束，你赢了 " + formatMoney(net) + " " + getCurrencyName();
        else if (net < 0) msg = "本局结束，你输了 " + formatMoney(-net) + " " + getCurrencyName();
        else msg = "本局结束，不赢不输";
        showNotice(msg);
    }

    private void showNotice(String msg) {
        TtsManager.getInstance(this).speakNow(msg);
    }

    /**
     * Short on-screen form. For example, dice 2, 3 and 6 give "本期开点 2+3+6=11（大）", because 11
     * reaches the three-dice threshold.
     */
    private String describeRoundStatus(JsonObject obj, int result) {
        if ("three".equals(gameMode)) {
            int dice1 = JsonUtils.getInt(obj, "dice1");
            int dice2 = JsonUtils.getInt(obj, "dice2");
            int dice3 = JsonUtils.getInt(obj, "dice3");
            if (dice1 > 0 && dice2 > 0 && dice3 > 0) {
                int isLeopard = JsonUtils.getInt(obj, "is_leopard");
                String suffix = isLeopard == 1
                        ? ("豹子" + dice1 + "，" + getResultLabel(result))
                        : getResultLabel(result);
                return "本期开点 " + dice1 + "+" + dice2 + "+" + dice3 + "=" + result + "（" + suffix + "）";
            }
            return "本期开点 " + result + "（" + getResultLabel(result) + "）";
        }
        return "本期开点 " + result + "（" + getResultLabel(result) + "）";
    }

    /**
     * Three-dice totals of 11 or more are big, so 10 is small. In one-die mode 4 to 6 are big and
     * 1 to 3 are small.
     */
    private String getResultLabel(int n) {
        int threshold = "three".equals(gameMode) ? 11 : 4;
        return n >= threshold ? "大" : "小";
    }

    /**
     * Adds up the player's net for the round and speaks it after the result and the system's net.
     * For example, a 100 bet that won a 600 payout and a lost 50 bet give 500 - 50 = 450.
     */
    private void showSettlement(JsonObject obj, JsonArray bets, int result, long systemNet) {
        long myTotalNet = 0;
        for (JsonElement be : bets) {
            if (!be.isJsonObject()) continue;
            JsonObject b = be.getAsJsonObject();
            long bet = JsonUtils.getLong(b, "bet");
            int win = JsonUtils.getInt(b, "win");
            long payout = JsonUtils.getLong(b, "payout");
            int isRefund = JsonUtils.getInt(b, "is_refund");
            if (isRefund == 1) {
                // 退还本金：净额 0
                continue;
            }
            // payout is treated as including the stake, so the net of a win is payout minus bet.
            if (win == 1) myTotalNet += (payout - bet);
            else myTotalNet -= bet;
        }
        String sysText = formatSystemNet(systemNet);
        StringBuilder text = new StringBuilder();
        String resultText = describeRound(obj, result);
        text.append(resultText);
        if (!sysText.isEmpty()) text.append("，").append(sysText);
        if (myTotalNet > 0) text.append("，你赢了").append(formatMoney(myTotalNet)).append(getCurrencyName()).append("。");
        else if (myTotalNet < 0) text.append("，你输了").append(formatMoney(Math.abs(myTotalNet))).append(getCurrencyName()).append("。");
        else text.append("，你").append(getCurrencyFullName()).append("不变。");
        TtsManager.getInstance(this).speakNow(text.toString());
    }

    private String formatSystemNet(long v) {
        return formatSystemResult(v);
    }

    /**
     * A positive amount means the system won, a negative one means it lost and is shown as its
     * absolute value, and 0 means even.
     */
    private String formatSystemResult(long amount) {
        if (amount > 0) return "系统赢了" + formatMoney(amount) + getCurrencyName();
        if (amount < 0) return "系统输了" + formatMoney(-amount) + getCurrencyName();
        return "系统不赢不输";
    }

    /**
     * The same balance also fills the banker asset line when that view is bound.
     */
    private void updateBalance(long value) {
        String name = "gold".equals(coinType) ? "金币" : "银两";
        balanceText.setText("当前" + name + ": " + formatMoney(value));
        if (bankerAssetText != null) {
            bankerAssetText.setText("庄家资产" + name + ": " + formatMoney(value));
        }
    }

    private void speak(String text) {
        TtsManager.getInstance(this).speakQueued(text);
    }

    /**
     * Reads leopard odds and the three-dice per-point odds from a reply. Values below 1 and
     * entries whose key or value can't be parsed are skipped. The stored map is replaced only when
     * it differs, and the buttons are rebuilt only in three-dice mode.
     */
    private void parseOdds(JsonObject obj) {
        boolean changed = false;
        if (obj.has("leopard_odds")) {
            int val = JsonUtils.getInt(obj, "leopard_odds");
            // Only a new value of at least 1 counts as a change.
            if (val >= 1 && val != leopardOdds) {
                leopardOdds = val;
                changed = true;
            }
        }
        if (obj.has("three_odds") && obj.get("three_odds").isJsonObject()) {
            JsonObject oddsObj = obj.getAsJsonObject("three_odds");
            HashMap<Integer, Integer> newMap = new HashMap<>();
            for (java.util.Map.Entry<String, JsonElement> entry : oddsObj.entrySet()) {
                try {
                    int point = Integer.parseInt(entry.getKey());
                    int odds = entry.getValue().getAsInt();
                    if (odds >= 1) newMap.put(point, odds);
                } catch (Exception ignored) {
                }
            }
            // An empty or fully invalid three_odds keeps the current map instead of clearing it.
            if (!newMap.isEmpty()) {
                boolean different = false;
                for (java.util.Map.Entry<Integer, Integer> en : newMap.entrySet()) {
                    Integer old = pointOdds.get(en.getKey());
                    if (old == null || old.intValue() != en.getValue().intValue()) { different = true; break; }
                }
                // The size check catches points that were removed, which the per-entry loop can't
                // see. For example, stored {10:6, 11:6} against a new {10:6} has different sizes,
                // so it is replaced.
                if (different || newMap.size() != pointOdds.size()) {
                    pointOdds.clear();
                    pointOdds.putAll(newMap);
                    changed = true;
                }
            }
        }
        // A rebuild clears selectedChoice, which is why it runs only when something changed.
        if (changed && "three".equals(gameMode)) {
            buildChoiceButtons();
        }
    }

    /**
     * Lists a joined room's members, or else the members of the system table for the current mode
     * and coin.
     */
    private void showMembers() {
        if (inRoom && roomId != null) {
            MemberListLauncher.fetchRoomMembers(this, api, token,
                    "api/game/monkey/members?room_id=" + roomId, "压大小·房间人员");
        } else {
            if ("three".equals(gameMode)) {
                MemberListLauncher.fetchRoomMembers(this, api, token,
                        "api/game/monkey/members?mode=three&coin_type=" + coinType, "压大小·十八点对战房间人员");
            } else {
                MemberListLauncher.fetchRoomMembers(this, api, token,
                        "api/game/monkey/members?mode=one&coin_type=" + coinType, "压大小·六点对战房间人员");
            }
        }
    }

    /**
     * Opens the chat of the joined room, or else the system table's chat for the current mode.
     */
    private void openChat() {
        if (inRoom && roomId != null) {
            ChatLauncher.openRoomChat(this, "monkey_room_" + roomId, "压大小·房间聊天");
        } else if ("three".equals(gameMode)) {
            ChatLauncher.openRoomChat(this, "monkey_sys_three", "压大小·十八点对战聊天");
        } else {
            ChatLauncher.openRoomChat(this, "monkey_sys_one", "压大小·六点对战聊天");
        }
    }

    /**
     * The room id is captured so that the dialog's title and net source match the request even if
     * the player changes room before the reply.
     */
    private void loadHistory() {
        final Integer historyRoomId = roomId;
        api.gameMonkeyHistory(token, historyRoomId, coinType, gameMode).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (!resp.isSuccessful() || resp.body() == null || !JsonUtils.isSuccess(resp.body())) {
                    ToastUtil.showToast(MonkeyActivity.this, "记录加载失败");
                    return;
                }
                showDrawHistory(JsonUtils.getDataObject(resp.body()), historyRoomId);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MonkeyActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Shows up to as many records as the reply contains in a dialog. An empty list shows a toast
     * instead.
     */
    private void showDrawHistory(JsonObject data, Integer historyRoomId) {
        JsonArray records = data.has("records") && data.get("records").isJsonArray() ? data.getAsJsonArray("records") : new JsonArray();
        if (records.size() == 0) {
            ToastUtil.showToast(this, "暂无开奖记录");
            return;
        }
        final List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : records) {
            if (e.isJsonObject()) list.add(e.getAsJsonObject());
        }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_draw_history);
        dialog.setCanceledOnTouchOutside(true);
        TextView title = dialog.findViewById(R.id.dialog_title_text);
        ListView listView = dialog.findViewById(R.id.record_list);
        Button closeBtn = dialog.findViewById(R.id.close_button);
        if (historyRoomId != null) {
            title.setText("房间开奖记录" + "（近 " + list.size() + " 期）");
        } else if ("three".equals(gameMode)) {
            title.setText("十八点开奖记录" + "（近 " + list.size() + " 期）");
        } else {
            title.setText("六点开奖记录" + "（近 " + list.size() + " 期）");
        }
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return list.size(); }
            @Override public Object getItem(int position) { return list.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_draw_history, parent, false);
                }
                JsonObject r = list.get(position);
                int result = JsonUtils.getInt(r, "dice");
                String bigSmall = JsonUtils.getStringField(r, "big_small");
                // Big or small comes from the record's big_small field, not from getResultLabel.
                String label = "big".equals(bigSmall) ? "大" : "小";
                int bankerAuto = JsonUtils.getInt(r, "banker_auto");
                long bankerNet = JsonUtils.getLong(r, "banker_net");
                long systemNet = JsonUtils.getLong(r, "system_net");
                TextView indexTxt = convertView.findViewById(R.id.draw_dice_text);
                TextView resultTxt = convertView.findViewById(R.id.draw_result_text);
                if ("three".equals(gameMode)) {
                    int dice1 = JsonUtils.getInt(r, "dice1");
                    int dice2 = JsonUtils.getInt(r, "dice2");
                    int dice3 = JsonUtils.getInt(r, "dice3");
                    if (dice1 > 0 && dice2 > 0 && dice3 > 0) {
                        int isLeopard = JsonUtils.getInt(r, "is_leopard");
                        String suffix = isLeopard == 1
                                ? ("豹子，" + label)
                                : label;
                        indexTxt.setText((position + 1) + ".  开点 " + dice1 + "+" + dice2 + "+" + dice3 + "=" + result + "（" + suffix + "）");
                    } else {
                        indexTxt.setText((position + 1) + ".  开点 " + result + "（" + label + "）");
                    }
                } else {
                    indexTxt.setText((position + 1) + ".  开点 " + result + "（" + label + "）");
                }
                String source;
                String desc;
                // Room history shows the banker's net and how the point was chosen. System history
                // shows the system's net.
                if (historyRoomId != null) {
                    source = bankerAuto == 1 ? "系统随机开点" : "庄家手动开点";
                    long net = bankerNet;
                    if (net > 0) {
                        desc = "庄家赢 " + formatMoney(net) + " " + getCurrencyName();
                    } else if (net < 0) {
                        desc = "庄家输 " + formatMoney(-net) + " " + getCurrencyName();
                    } else {
                        desc = "庄家持平";
                    }
                } else {
                    source = "系统开点";
                    long net = systemNet;
                    if (net > 0) {
                        desc = "系统赢 " + formatMoney(net) + " " + getCurrencyName();
                    } else if (net < 0) {
                        desc = "系统输 " + formatMoney(-net) + " " + getCurrencyName();
                    } else {
                        desc = "系统持平";
                    }
                }
                resultTxt.setText(source + " · " + desc);
                // The colour of each row follows the sign of the same net shown in its text.
                resultTxt.setTextColor(historyRoomId != null
                        ? (bankerNet > 0 ? 0xFF66BB6A : bankerNet < 0 ? 0xFFE57373 : 0xFFB0A8C0)
                        : (systemNet > 0 ? 0xFF66BB6A : systemNet < 0 ? 0xFFE57373 : 0xFFB0A8C0));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Fetches this user's banker history across rooms and shows it in a dialog.
     */
    private void loadBankerRooms() {
        api.gameMonkeyBankerRooms(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (!resp.isSuccessful() || resp.body() == null || !JsonUtils.isSuccess(resp.body())) {
                    ToastUtil.showToast(MonkeyActivity.this, "坐庄记录加载失败");
                    return;
                }
                JsonObject d = JsonUtils.getDataObject(resp.body());
                showBankerRecords(d);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MonkeyActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    private void showBankerRecords(JsonObject data) {
        JsonArray rooms = data.has("rooms") && data.get("rooms").isJsonArray() ? data.getAsJsonArray("rooms") : new JsonArray();
        // A missing summary becomes an empty object, so the title is still built.
        JsonObject summary = data.has("summary") && data.get("summary").isJsonObject() ? data.getAsJsonObject("summary") : new JsonObject();
        if (rooms.size() == 0) {
            ToastUtil.showToast(this, "你还没有坐庄记录");
            return;
        }
        final List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : rooms) {
            if (e.isJsonObject()) list.add(e.getAsJsonObject());
        }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_banker_records);
        dialog.setCanceledOnTouchOutside(true);
        TextView title = dialog.findViewById(R.id.dialog_title_text);
        ListView listView = dialog.findViewById(R.id.room_list);
        Button closeBtn = dialog.findViewById(R.id.close_button);
        int totalRooms = JsonUtils.getInt(summary, "room_count");
        long totalComm = JsonUtils.getLong(summary, "total_commission");
        long totalNet = JsonUtils.getLong(summary, "total_net");
        title.setText("坐庄记录（共 " + totalRooms + " 局 ｜ 佣金 " + formatMoney(totalComm) + " ｜ 净 " + formatMoney(totalNet) + " " + getCurrencyName() + "）");
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return list.size(); }
            @Override public Object getItem(int position) { return list.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_banker_record, parent, false);
                }
                JsonObject r = list.get(position);
                int rid = JsonUtils.getInt(r, "room_id");
                long maxBet = JsonUtils.getLong(r, "max_bet");
                String status = JsonUtils.getStringField(r, "status");
                String statusText = "open".equals(status) ? "开放中" : "已关闭";
                long comm = JsonUtils.getLong(r, "total_commission");
                long net = JsonUtils.getLong(r, "net");
                String time = JsonUtils.getStringField(r, "create_time");
                TextView infoTxt = convertView.findViewById(R.id.record_info_text);
                TextView detailTxt = convertView.findViewById(R.id.record_detail_text);
                infoTxt.setText("房间 #" + rid + "（" + statusText + "）最高赔付 " + formatMoney(maxBet) + " " + getCurrencyName());
                String netText;
                // A net of 0 is shown as a net win of 0.
                if (net >= 0) netText = "净赢 " + formatMoney(net) + " " + getCurrencyName();
                else netText = "净输 " + formatMoney(-net) + " " + getCurrencyName();
                detailTxt.setText("佣金 " + formatMoney(comm) + " " + getCurrencyName() + " ｜ " + netText + " ｜ " + time);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Asks for the server's round cap before the dialog opens. A failed or rejected reply falls
     * back to 300 rounds.
     */
    private void loadSettings() {
        api.gameMonkeySettings(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                int cap = 300;
                if (resp.isSuccessful() && resp.body() != null && JsonUtils.isSuccess(resp.body())) {
                    JsonObject s = JsonUtils.getDataObject(resp.body());
                    cap = JsonUtils.getIntOrDefault(s, "max_rounds_cap", 300);
                }
                showOpenRoomDialog(cap);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showOpenRoomDialog(300);
            }
        });
    }

    /**
     * The rounds field starts filled with the cap, so leaving it untouched opens with the maximum.
     */
    private void showOpenRoomDialog(int maxRoundsCap) {
        View dlgView = getLayoutInflater().inflate(R.layout.dialog_open_room, null);
        EditText maxBetInput = dlgView.findViewById(R.id.max_bet_input);
        EditText maxRoundsInput = dlgView.findViewById(R.id.max_rounds_input);
        RadioGroup modeGroup = dlgView.findViewById(R.id.mode_group);
        maxRoundsInput.setText(String.valueOf(maxRoundsCap));
        maxRoundsInput.setHint("最大 " + maxRoundsCap + " 轮（不填默认 " + maxRoundsCap + "）");
        new AlertDialog.Builder(this)
                .setTitle("坐庄开房")
                .setView(dlgView)
                .setPositiveButton("开房", (di, which) -> openRoom(maxBetInput, modeGroup, maxRoundsCap, maxRoundsInput, di, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Runs when the dialog's positive button is pressed, and the dialog closes either way. A max
     * bet that fails to parse shows a toast and sends nothing. The reply goes to
     * CreateRoomCallback, which uses the static accessors at the end of the class.
     */
    private void openRoom(EditText maxBetInput, RadioGroup modeGroup, int maxRoundsCap, EditText maxRoundsInput, DialogInterface di, int which) {
        long maxBet;
        try {
            maxBet = Long.parseLong(maxBetInput.getText().toString().trim());
        } catch (Exception e) {
            ToastUtil.showToast(MonkeyActivity.this, "请输入正确的金额");
            return;
        }
        // Only the manual radio button selects "manual", and any other state sends "system".
        String mode = modeGroup.getCheckedRadioButtonId() == R.id.mode_manual ? "manual" : "system";
        String roundsStr = maxRoundsInput.getText().toString().trim();
        // Rounds that are empty, unparseable or 0 or less fall back to the cap. Values above it
        // are clamped with a toast. For example, with cap 300 an input of 500 opens with 300.
        int maxRounds = maxRoundsCap;
        if (!roundsStr.isEmpty()) {
            try {
                maxRounds = Integer.parseInt(roundsStr);
            } catch (Exception ignored) {
            }
        }
        if (maxRounds <= 0) maxRounds = maxRoundsCap;
        if (maxRounds > maxRoundsCap) {
            ToastUtil.showToast(MonkeyActivity.this, "超过服务器上限，已按上限 " + maxRoundsCap + " 轮开房");
            maxRounds = maxRoundsCap;
        }
        JsonObject body = new JsonObject();
        body.addProperty("max_bet", maxBet);
        body.addProperty("mode", mode);
        body.addProperty("max_rounds", maxRounds);
        body.addProperty("coin_type", coinType);
        api.gameMonkeyRoomOpen(token, body).enqueue(new CreateRoomCallback(this, mode));
    }

    private void leaveRoomConfirmed(DialogInterface di, int which) {
        leaveRoom();
    }

    /**
     * Returns to the room list, clears the trackers and reconnects, so the room socket is no
     * longer bound to the old room.
     */
    private void leaveRoom() {
        inRoom = false;
        roomId = null;
        resetRoundState();
        updateScreenUi();
        loadRooms();
        connectSockets();
    }

    /**
     * Stops any existing clients first, so at most one lobby socket and one room socket are live.
     * The room socket is bound to the room only while one is joined, and to null otherwise.
     */
    private void connectSockets() {
        if (lobbySocket != null) lobbySocket.stop();
        if (roomSocket != null) roomSocket.stop();
        Integer rid = inRoom ? roomId : null;
        lobbySocket = new GameWebSocketClient(this, "monkey", null, null);
        lobbySocket.setUpdateListener((type, data) -> {
            // Lobby updates refresh the room list only while it is shown.
            if ("monkey_lobby_update".equals(type)) {
                if (screen == 1 && !inRoom) loadRooms();
            }
        });
        lobbySocket.connect();
        roomSocket = new GameWebSocketClient(this, "monkey", rid, coinType);
        roomSocket.setUpdateListener((type, data) -> {
            // Room updates call requestRound, which still throttles them against polling.
            if ("monkey_update".equals(type) && showsRound()) {
                requestRound();
            }
        });
        roomSocket.connect();
    }

    /**
     * Does nothing unless this user has an open room, and asks for confirmation before closing it.
     */
    private void confirmStopRoom() {
        if (bankerRoomId <= 0) return;
        new AlertDialog.Builder(this)
                .setTitle("停止房间")
                .setMessage("确定要停止当前房间吗？若下注进行中，将本期结束后再关闭；未结算注金会退还给玩家。")
                .setPositiveButton("确定停止", (di, which) -> stopRoomConfirmed(di, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void stopRoomConfirmed(DialogInterface di, int which) {
        closeRoom();
    }

    /**
     * Picks the exit path from the screen: the banker point screen asks to close the room, a
     * joined room asks to leave, the system table asks to return to the picker, and the picker
     * finishes the activity.
     */
    private void onExitClicked() {
        if (screen == 3 && isBanker) {
            leaveBankerRoomPrompt();
            return;
        }
        if (screen == 1 && inRoom) {
            new AlertDialog.Builder(this)
                    .setTitle("退出房间")
                    .setMessage("确定要退出当前压大小游戏房间吗？")
                    .setPositiveButton("确定退出", (di, which) -> leaveRoomConfirmed(di, which))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        if (screen == 0) {
            String modeDesc = "three".equals(gameMode) ? "十八点下注" : "六点下注";
            new AlertDialog.Builder(this)
                    .setTitle("退出" + modeDesc)
                    .setMessage("确定要退出当前压大小游戏（" + modeDesc + "）吗？")
                    .setPositiveButton("确定退出", (di, which) -> exitConfirmed(di, which))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        // Only the mode picker closes the activity; the other screens step back first.
        if (screen == -1) {
            finish();
            return;
        }
        // 大厅/坐庄等场景直接回到模式选择
        resetToLobby();
    }

    private void exitConfirmed(DialogInterface di, int which) {
        resetToLobby();
    }

    /**
     * Returns to the mode picker and clears the room and trackers. Sockets and banker fields are
     * left unchanged.
     */
    private void resetToLobby() {
        screen = -1;
        inRoom = false;
        roomId = null;
        resetRoundState();
        updateScreenUi();
    }

    /**
     * Confirming closes the room through closeRoom, and the reply then moves the banker back to
     * screen 2.
     */
    private void leaveBankerRoomPrompt() {
        new AlertDialog.Builder(this)
                .setTitle("退出坐庄设点数")
                .setMessage("退出本界面后，房间将自动关闭，确定退出？")
                .setPositiveButton("确定退出", (di, which) -> leaveBankerRoomConfirmed(di, which))
                .setNegativeButton("继续设点", null)
                .show();
    }

    private void leaveBankerRoomConfirmed(DialogInterface di, int which) {
        closeRoom();
    }

    /**
     * Skipped only when there is neither a known room nor banker status. The close request carries
     * no room id.
     */
    private void closeRoom() {
        if (bankerRoomId <= 0 && !isBanker) return;
        api.gameMonkeyRoomClose(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MonkeyActivity.this, JsonUtils.getResponseErrorMessage(resp));
                // Clears the room and banker fields before choosing the next screen, so the banker
                // point screen falls back to screen 2 and a room list reloads.
                resetBetState();
                if (screen == 3) {
                    screen = 2;
                    updateScreenUi();
                } else if (screen == 1) {
                    updateScreenUi();
                    loadRooms();
                }
                updateBankerButtons();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(MonkeyActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Clears every room and banker field. The player round trackers are left to resetRoundState.
     */
    private void resetBetState() {
        bankerRoomId = -1;
        roomId = null;
        inRoom = false;
        isBanker = false;
        roundNo = 0;
        pickedPoint = 0;
    }

    // Package-level accessors for CreateRoomCallback, which handles the reply of opening a room.
    static void setBankerRoomId(MonkeyActivity a, int rid) { a.bankerRoomId = rid; }
    static void refreshBankerButtons(MonkeyActivity a) { a.updateBankerButtons(); }
    /**
     * Moves to the banker point screen for the new room through enterBankerRoom.
     */
    static void enterBankerRoomById(MonkeyActivity a, int rid) { a.enterBankerRoom(rid); }
    static void refreshRooms(MonkeyActivity a) { a.loadRooms(); }
}
