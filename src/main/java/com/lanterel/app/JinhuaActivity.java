/*
 * Runs the lobby and table screens for a three-card betting game, using a REST API and a push
 * socket. onCreate wires the buttons, fetches the user id and room settings, shows the lobby and
 * opens the socket. Joining or opening a room switches to the table and reconnects the socket
 * scoped to that room. Most push messages and every action reply end in loadRoom, which pulls the
 * full room snapshot and rebuilds the flags, player rows, buttons, countdown and spoken
 * announcements from it. A one-second ticker pulls the room again when no push has arrived for
 * over three seconds, and a separate handler repaints the countdown line. Pending compare and
 * cap-showdown requests are tracked by flags plus per-game keys, so each incoming request dialog
 * appears once.
 */
package com.lanterel.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 三张牌（金花）房间页
 * 流程：加入/创建房间 -> 等待上桌 -> 满 2 人且庄家上桌后倒计时自动开局 -> 操作
 */
public class JinhuaActivity extends AppCompatActivity {

    // 大厅视图
    private LinearLayout lobbyLayout, tableLayout;
    // 我坐庄的房间信息条
    private LinearLayout roomInfoLayout;
    /**
     * closeRoomButton only acts on myRoomId, the room this user banks. It does not act on the room
     * currently being viewed, so it works from the lobby banner as well.
     */
    private Button leaveRoomButton, createRoomButton, refreshRoomsButton, closeRoomButton;
    private ListView roomListView;
    private TextView emptyRoomText, roleText;
    // 牌桌
    private TextView infoText, balanceText, statusText, potText, blindText;
    private LinearLayout playersLayout;
    /**
     * setActionButtons covers call, raise, maxCall, compare, allIn and fold. lookButton is handled
     * on its own because looking is allowed outside one's turn. inviteFriendButton and
     * inviteFriendButton2 share one click handler.
     */
    private Button lookButton, callButton, raiseButton, maxCallButton, compareButton, allInButton, foldButton, historyButton, seatToggleButton, inviteBotButton, membersButton, shareButton, inviteFriendButton, inviteFriendButton2;

    /**
     * Built once in onCreate and sent on every API call. An empty header means not logged in, and
     * the activity finishes before any listener is wired.
     */
    private String accessToken;
    private ApiService apiService;
    /**
     * Either "gold" or "silver". It filters the room list, is sent when opening a room, and picks
     * both the balance endpoint and the currency words used in every spoken and shown amount.
     */
    private String coinType = "silver";
    /**
     * Stays -1 until fetchMe answers. Own-turn, own-result and own-row checks compare against it,
     * and several of them also require myUserId > 0, so they stay inactive until the id is known.
     */
    private int myUserId = -1;
    // 我发起的比牌/封顶开牌是否在等待对方回应
    private boolean pkPending = false, allInPending = false;
    // 已弹出的比牌/封顶开牌请求 key（from_user_id_room_id_game_no），避免重复弹窗
    private String pkRequestKey = null, allInRequestKey = null;
    /**
     * Null while in the lobby. Nearly every room call returns early on null. connectSocket and
     * syncVoice also treat a null roomId as not in a room, even when inRoom is true.
     */
    private Integer roomId = null;
    /**
     * Set from my_room_id in fetchRooms, from loadRoom when is_banker is true, and after opening a
     * room. It is reset to -1 on leaving or closing. updateRoomInfoLayout reads it to show the
     * banker banner.
     */
    private int myRoomId = -1;   // 我坐庄的房间 id
    /**
     * leaving is set by leaveRoom so that the next fetchRooms does not pull a banker straight back
     * into their own room through my_room_id. fetchRooms clears it once it renders the list.
     */
    private boolean inRoom = false, leaving = false;
    /**
     * Both are taken from is_banker/is_seated on every room snapshot. isSeated picks the seat
     * button's action and whether voice talk is enabled.
     */
    private boolean isBanker = false, isSeated = false;
    /**
     * seated_count from the snapshot. The countdown needs it to be at least 2.
     */
    private int seatedCount = 0;
    /**
     * potMin/potMax bound the pot cap accepted by the create-room dialog. They and the values
     * below keep these defaults unless fetchSettings succeeds.
     */
    private long potMin = 1000, potMax = 100000;
    private int minBetPercent = 5, maxBetPercent = 50, rounds = 20;
    private int maxPlayers = 9;
    /**
     * Only shown in the waiting-status text. The real start time comes from the server's start_at.
     */
    private int startCountdown = 60;  // 开局倒计时（秒）
    private int actionSeconds = 30;   // 玩家行动时限（秒）
    private int rakePercent = 20;
    private GameWebSocketClient gameSocket;
    /**
     * gameState is the latest snapshot's game object, or null between games. selfState is its
     * "self" part. roomState is the whole snapshot, kept for the members dialog.
     */
    private JsonObject gameState = null;
    private JsonObject selfState = null;
    private JsonObject roomState = null;
    /**
     * Set only after this user has looked, either from a look reply or from self.cards. It is
     * cleared whenever self reports not looked. speakMyHand reads it first.
     */
    private JsonArray myCards = null;
    /**
     * The banker's user id from the snapshot. It decides whether the banker counts as seated, and
     * it is passed to the long-press player menu.
     */
    private int bankerId = -1;
    /**
     * roundMax and roundMin are the round limits from the snapshot, and potCap is the room's pot
     * cap. myBalance is refreshed after each snapshot and used to grey out raise amounts that
     * cannot be paid.
     */
    private long roundMax = 0, roundMin = 1, myBalance = 0, potCap = 0;
    /**
     * The highest game number whose result was announced. Both the last_result path and the
     * finished-game path compare against it, so one result is announced once.
     */
    private int lastGameNo = -1;
    private long lastRoomId = -1;
    /**
     * When false, the next snapshot only records last_result's number without announcing it. That
     * keeps a result from before joining silent. Joining, and a change of room id, set it false.
     */
    private boolean hasSyncedGame = true;

    // 自动上桌 / 自动跟注开关
    private boolean autoSit = false;
    // 自动跟注是否已排期
    private boolean autoCallDone = false;

    // 操作请求进行中，以及最近一次操作的去重 key 与时间
    private boolean actionPending = false;
    /**
     * actionPending blocks any new action until the running request answers. The key and time also
     * drop the same action repeated within 1200 ms after it was sent.
     */
    private String actionPendingKey = null; private long actionPendingTime = 0;
    // 发牌播报：牌局开始 & 轮到谁
    private boolean gameInPlay = false;   // 是否已播报过开局
    private int gameStartNo = -1;         // 已播报开局的 game_no
    /**
     * Compared with turn_user_id on each betting snapshot. The turn is called out only when it
     * moves to another player.
     */
    private int lastTurnUserId = -1;      // 上次轮到的玩家，轮换时叫号
    private boolean showdownSpoken = false; // 开牌播报只播一次
    // 每位玩家（按 user_id）上次的累计投入，用于播报下注数
    private final SparseIntArray lastTotalInBySeat = new SparseIntArray();
    // 每位玩家（按 user_id）上次的弃牌状态，仅从"未弃"变"已弃"时播一次
    private final SparseBooleanArray lastFoldedBySeat = new SparseBooleanArray();
    /**
     * When the snapshot's room_id differs, all the announcement state above is cleared, so nothing
     * from the previous room triggers or suppresses a message.
     */
    private long lastStartedRoomId = -1; // 播报状态所属的房间
    /**
     * Set after the "seated, N seconds left" message. It is cleared when the start countdown is
     * zero or less and when a new game starts, so each waiting phase speaks it once.
     */
    private boolean seatSpoken = false;  // 是否已播报上桌结果

    /**
     * Created near the end of onCreate, after the login check. Because onCreate can finish before
     * reaching it, every use checks for null.
     */
    private GameClient voiceManager;

    /**
     * Main-looper handler, so the ticker's loadRoom and syncVoice calls run on the UI thread.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on each socket message and read by the ticker. It uses elapsedRealtime, which
     * wall-clock changes do not affect.
     */
    private volatile long lastUpdateElapsed = 0;
    // 每秒：推送超过 3 秒未到则主动拉房间状态，并同步语音
    private final Runnable clockTicker = new Runnable() {
        @Override public void run() {
            // loadRoom does not update lastUpdateElapsed, so without pushes the ticker polls every
            // second. For example, a last push at 10 000 ms and a tick at 13 500 ms give 3 500 > 3
            // 000, which triggers a pull.
            long elapsed = SystemClock.elapsedRealtime() - lastUpdateElapsed;
            if (inRoom && roomId != null && elapsed > 3000) {
                loadRoom();
            }
            syncVoice();
            // The ticker re-posts itself. onPause removes it and onResume posts it again, so it
            // only runs while the screen is in front.
            tickHandler.postDelayed(this, 1000);
        }
    };

    // 倒计时相关
    private int serverRoundEnd = 0;
    /**
     * isCountdown turns the countdown repaint on or off. isBetting picks the start text or the
     * turn text. currentTurnName and isMyTurn feed the turn text and the beeps.
     */
    private boolean isCountdown = false;
    private boolean isBetting = false;
    private String currentTurnName = "";
    private boolean isMyTurn = false;
    /**
     * The last second a warning beep was played for. It stops the beep repeating within the same
     * second and is reset to -1 outside the final five seconds.
     */
    private int lastTickSecond = -1;
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Prevents startCountdownTimer from posting a second chain of ticks. Only stopCountdownTimer,
     * called in onDestroy, clears it. Between countdowns the tick keeps running, and
     * updateCountdown returns early while isCountdown is false.
     */
    private boolean countdownRunning = false;
    private final Runnable countdownTick = new Runnable() {
        @Override public void run() {
            updateCountdown();
            // The tick re-posts only while running, so stopCountdownTimer ends the chain even if a
            // tick is already queued.
            if (countdownRunning) {
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Kept so that clicking an amount can dismiss the dialog that offered it.
     */
    private AlertDialog raiseDialog = null;
    /**
     * Request dialogs are kept so that a second request cannot open while one is showing, and so a
     * rejection message can dismiss them.
     */
    private AlertDialog pkRequestDialog = null;
    private AlertDialog allInRequestDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than "gold", including a missing extra, selects silver.
        coinType = "gold".equals(getIntent().getStringExtra("coin_type")) ? "gold" : "silver";
        setContentView(R.layout.activity_jinhua);

        lobbyLayout = findViewById(R.id.lobbyLayout);
        tableLayout = findViewById(R.id.tableLayout);
        roomInfoLayout = findViewById(R.id.roomInfoLayout);
        leaveRoomButton = findViewById(R.id.leaveRoomButton);
        createRoomButton = findViewById(R.id.createRoomButton);
        refreshRoomsButton = findViewById(R.id.refreshRoomsButton);
        closeRoomButton = findViewById(R.id.closeRoomButton);
        roomListView = findViewById(R.id.roomListView);
        emptyRoomText = findViewById(R.id.emptyRoomText);
        roleText = findViewById(R.id.roleText);
        infoText = findViewById(R.id.infoText);
        balanceText = findViewById(R.id.balanceText);
        statusText = findViewById(R.id.statusText);
        potText = findViewById(R.id.potText);
        blindText = findViewById(R.id.blindText);
        playersLayout = findViewById(R.id.playersLayout);
        lookButton = findViewById(R.id.lookButton);
        callButton = findViewById(R.id.callButton);
        raiseButton = findViewById(R.id.raiseButton);
        maxCallButton = findViewById(R.id.maxCallButton);
        compareButton = findViewById(R.id.compareButton);
        allInButton = findViewById(R.id.allInButton);
        foldButton = findViewById(R.id.foldButton);
        historyButton = findViewById(R.id.historyButton);
        seatToggleButton = findViewById(R.id.seatToggleButton);

        // The API service is created before the login check, but no request is made unless the
        // header is non-empty.
        accessToken = JsonUtils.buildAuthHeader(this);
        apiService = ApiClient.get().create(ApiService.class);
        if (accessToken.isEmpty()) {
            speak("未登录，请先登录");
            finish();
            return;
        }

        // The look and fold buttons send their action directly with no confirmation. The others
        // open a dialog or choose between call and raise first.
        leaveRoomButton.setOnClickListener(this::onLeaveClicked);
        createRoomButton.setOnClickListener(this::onCreateRoomClicked);
        refreshRoomsButton.setOnClickListener(v -> fetchRooms());
        closeRoomButton.setOnClickListener(this::onCloseRoomClicked);

        lookButton.setOnClickListener(v -> sendAction("look", null, -1));
        callButton.setOnClickListener(this::onCallClicked);
        raiseButton.setOnClickListener(v -> showRaiseDialog());
        maxCallButton.setOnClickListener(this::onMaxCallClicked);
        compareButton.setOnClickListener(v -> showCompareDialog());
        allInButton.setOnClickListener(this::onAllInClicked);
        foldButton.setOnClickListener(v -> sendAction("fold", null, -1));
        historyButton.setOnClickListener(this::onHistoryClicked);
        // 上/下桌切换：未上桌点击上桌，已上桌点击下桌旁观
        seatToggleButton.setOnClickListener(v -> {
            // Uses isSeated from the latest snapshot, so the button's effect follows what the
            // server last reported.
            if (isSeated) standUp(); else joinSeat();
        });

        membersButton = findViewById(R.id.membersButton);
        shareButton = findViewById(R.id.shareButton);
        inviteBotButton = findViewById(R.id.inviteBotButton);
        membersButton.setOnClickListener(this::onMembersClicked);
        shareButton.setOnClickListener(this::onShareClicked);
        inviteBotButton.setOnClickListener(this::onInviteBotClicked);
        inviteFriendButton = findViewById(R.id.inviteFriendButton);
        inviteFriendButton2 = findViewById(R.id.inviteFriendButton2);
        inviteFriendButton.setOnClickListener(this::onInviteFriendClicked);
        inviteFriendButton2.setOnClickListener(this::onInviteFriendClicked);

        // Both calls are asynchronous and can answer after the first loadRoom. For a moment
        // myUserId can still be -1 and the settings can still be the defaults.
        fetchMe();
        fetchSettings();
        // 预先初始化语音播报
        TtsManager.getInstance(this);
        // resetToLobby already connects the socket. connectSocket stops any previous client before
        // creating a new one, so the second call below replaces the first client instead of adding
        // one.
        resetToLobby();
        connectSocket();
        // An auto_room_id extra above 0 enters that room on start. The password flag decides
        // between asking for a password first and joining directly.
        int autoRoomId = getIntent().getIntExtra("auto_room_id", -1);
        if (autoRoomId > 0) {
            if (getIntent().getBooleanExtra("auto_has_password", false)) {
                promptJoinRoomPassword(autoRoomId);
            } else {
                joinDirect(autoRoomId);
            }
        }
        // 房间内语音对讲，收到的聊天文字用 TTS 朗读
        voiceManager = new GameClient(this, apiService, accessToken, "",
                0, text -> speakChat(text));
        voiceManager.bindButtons(
                findViewById(R.id.voiceButton),
                findViewById(R.id.voiceButton2));
    }

    /** 朗读聊天消息：在原文后加"说"字 */
    private void speakChat(String text) {
        // Chat text is queued rather than spoken at once, so it waits behind game announcements.
        TtsManager.getInstance(this).speakQueued(text + "说");
    }

    // ========== Me 获取 ==========
    private void fetchMe() {
        apiService.me(accessToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any failure, including an error status or a missing body, leaves myUserId at -1.
                // onFailure below does nothing either.
                if (isFinishing() || isDestroyed() || !response.isSuccessful() || response.body() == null) return;
                JsonObject obj = response.body();
                JsonObject user = obj.has("user") && obj.get("user").isJsonObject()
                        ? obj.getAsJsonObject("user") : null;
                if (user != null) {
                    // A body without a "user" object leaves the id unchanged.
                    myUserId = JsonUtils.getInt(user, "user_id");
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    private void fetchSettings() {
        apiService.gameJinhuaSettings(accessToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The screen may be closing when the reply arrives, so views and fields are left
                // alone in that case.
                if (isFinishing() || isDestroyed() || !response.isSuccessful() || response.body() == null) return;
                if (!JsonUtils.isSuccess(response.body())) return;
                JsonObject settings = JsonUtils.getDataObject(response.body());
                // Each field falls back to its compile-time default when missing. A partial
                // settings object therefore only overrides the fields it contains.
                potMin = JsonUtils.getLongOrDefault(settings, "pot_cap_min", 1000);
                potMax = JsonUtils.getLongOrDefault(settings, "pot_cap_max", 100000);
                minBetPercent = JsonUtils.getIntOrDefault(settings, "min_bet_percent", 5);
                maxBetPercent = JsonUtils.getIntOrDefault(settings, "max_bet_percent", 50);
                rounds = JsonUtils.getIntOrDefault(settings, "rounds", 20);
                maxPlayers = JsonUtils.getIntOrDefault(settings, "max_players", 9);
                startCountdown = JsonUtils.getIntOrDefault(settings, "start_countdown", 60);
                actionSeconds = JsonUtils.getIntOrDefault(settings, "action_seconds", 30);
                rakePercent = JsonUtils.getIntOrDefault(settings, "rake_percent", 20);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    // ========== 刷新大厅 ==========
    private void resetToLobby() {
        // Clears inRoom and roomId before connectSocket runs, so the new socket is created without
        // a room scope. The game and self snapshots are not cleared here.
        inRoom = false;
        roomId = null;
        lobbyLayout.setVisibility(View.VISIBLE);
        tableLayout.setVisibility(View.GONE);
        // The room list is pulled again and the socket reconnected; a banker who is not leaving
        // may be taken straight back into their room by fetchRooms.
        fetchRooms();
        connectSocket();
    }

    private void fetchRooms() {
        apiService.gameJinhuaRooms(accessToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    // This local myRoomId shadows the field. The field is written through
                    // JinhuaActivity.this. A value of 0 or below is stored as -1.
                    int myRoomId = JsonUtils.getInt(data, "my_room_id");
                    JinhuaActivity.this.myRoomId = myRoomId > 0 ? myRoomId : -1;
                    JsonArray rooms = data.has("rooms") && data.get("rooms").isJsonArray()
                            ? data.getAsJsonArray("rooms") : new JsonArray();
                    // A user who banks a room and is neither in a room nor leaving is moved into
                    // that room instead of seeing the list. The early return also leaves the
                    // leaving flag as it was.
                    if (myRoomId > 0 && !inRoom && !leaving) {
                        roomId = myRoomId;
                        inRoom = true;
                        showTable();
                        connectSocket();
                        return;
                    }
                    // Reaching the list render means any leave has completed, so the flag stops
                    // suppressing the return to one's own room.
                    leaving = false;
                    updateRoomInfoLayout();
                    showRoomList(rooms);
                } else if (!inRoom) {
                    // Load errors are only spoken in the lobby. fetchRooms also runs in the
                    // background after opening or closing a room, and there the message would be
                    // noise.
                    speak("房间列表加载失败");
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (!inRoom) speak("网络错误：" + t.getMessage());
            }
        });
    }

    /** 按币种过滤房间，并填充列表 */
    private void showRoomList(JsonArray rooms) {
        // Only JSON objects whose coin type matches this screen's coin are kept. Other elements
        // are skipped.
        List<JsonObject> filtered = new ArrayList<>();
        for (JsonElement el : rooms) {
            if (!el.isJsonObject()) continue;
            JsonObject r = el.getAsJsonObject();
            // 缺省币种按 silver 处理
            String rcoin = r.has("coin_type") ? r.get("coin_type").getAsString() : "silver";
            if (!rcoin.equals(coinType)) continue;
            filtered.add(r);
        }

        // The empty-state text and the list are shown one at a time.
        if (filtered.isEmpty()) {
            emptyRoomText.setVisibility(View.VISIBLE);
            roomListView.setVisibility(View.GONE);
        } else {
            emptyRoomText.setVisibility(View.GONE);
            roomListView.setVisibility(View.VISIBLE);
        }

        // The adapter captures this call's filtered list. A later refresh builds a new adapter
        // instead of changing this one.
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return filtered.size(); }
            @Override public Object getItem(int pos) { return filtered.get(pos); }
            @Override public long getItemId(int pos) { return pos; }
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_room, parent, false);
                }
                JsonObject r = filtered.get(pos);
                String bankerName = JsonUtils.getStringField(r, "banker_name");
                long potCap = JsonUtils.getLong(r, "pot_cap");
                int seated = JsonUtils.getInt(r, "seated_count");
                String status = JsonUtils.getStringField(r, "status");
                boolean hasPwd = JsonUtils.getBoolean(r, "has_password");
                // Every status other than "waiting" is shown as in progress.
                String statusText = "waiting".equals(status) ? "等待开局" : "进行中";

                TextView headerText = convertView.findViewById(R.id.roomHeaderText);
                TextView infoText = convertView.findViewById(R.id.roomInfoText);
                // Password-protected rooms get a prefix in the header and a suffix in the info
                // line, so a screen reader announces the lock in both.
                headerText.setText((hasPwd ? "【加密】" : "") + ("庄家：" + bankerName + " ｜ 彩池封顶 " + potCap + getCoinSuffix()));
                infoText.setText(seated + " 人上桌 ｜ " + statusText + (hasPwd ? " ｜ 加密房" : ""));
                return convertView;
            }
        };
        roomListView.setAdapter(adapter);
        // Posted so that the measurement runs after layout, once the list has a real width.
        roomListView.post(this::fitListViewHeight);

        roomListView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= filtered.size()) return;
            JsonObject room = filtered.get(position);
            int selRoomId = JsonUtils.getInt(room, "room_id");
            boolean hasPwd = JsonUtils.getBoolean(room, "has_password");
            // The banker of the selected room enters it without a password prompt. Any other
            // protected room asks first.
            if (hasPwd && myRoomId != selRoomId) {
                promptJoinRoomPassword(selRoomId);
            } else {
                joinRoom(selRoomId, "");
            }
        });
    }

    // ========== 连接 WebSocket 接收推送 ==========
    private void connectSocket() {
        // Clearing these flags lets a fresh socket start with the action buttons unblocked. The
        // next loadRoom sets them again from pk_state/allin_state.
        pkPending = false;
        allInPending = false;
        if (gameSocket != null) gameSocket.stop();
        // The client is scoped to the room only when both inRoom and roomId hold. Otherwise it is
        // created with null, as in the lobby.
        gameSocket = new GameWebSocketClient(this, "jinhua", inRoom && roomId != null ? roomId : null);
        gameSocket.setUpdateListener(new GameWebSocketClient.MessageListener() {
            @Override
            public void onMessage(String type, JsonObject payload) {
                // Every message type refreshes the push timestamp, so the ticker's fallback poll
                // waits another three seconds.
                lastUpdateElapsed = SystemClock.elapsedRealtime();
                if ("jinhua_update".equals(type)) {
                    // 发给我的语音消息：直接朗读
                    if (payload != null && "speech".equals(JsonUtils.getStringField(payload, "event"))
                            && JsonUtils.getInt(payload, "user_id") == myUserId) {
                        String msg = JsonUtils.getStringField(payload, "message");
                        if (msg != null && !msg.isEmpty()) speak(msg);
                    }
                    if (inRoom && roomId != null) loadRoom();
                } else if ("jinhua_pk_request".equals(type)) {
                    showPkRequestDialog(payload);
                } else if ("jinhua_pk_sent".equals(type)) {
                    // The server confirming that this user's compare request went out blocks the
                    // action buttons until a result or rejection arrives.
                    pkPending = true;
                    if (inRoom && roomId != null) loadRoom();
                } else if ("jinhua_pk_result".equals(type)) {
                    pkPending = false;
                    int uid = JsonUtils.getInt(payload, "user_id");
                    int targetUid = JsonUtils.getInt(payload, "target_user_id");
                    // Players not involved in the compare only get the refresh. A result of "win"
                    // speaks the win message, and any other value speaks the loss message.
                    if (uid == myUserId || targetUid == myUserId) {
                        String result = JsonUtils.getStringField(payload, "result");
                        if ("win".equals(result)) speak("比牌成功，你赢了");
                        else speak("比牌失败，你输了");
                    }
                    if (inRoom && roomId != null) loadRoom();
                } else if ("jinhua_pk_rejected".equals(type)) {
                    // A rejection goes to both sides. The initiator clears its pending flag and
                    // hears the reason, and the target only closes its own request dialog.
                    String role = JsonUtils.getStringField(payload, "role");
                    if ("initiator".equals(role)) {
                        pkPending = false;
                        speak(JsonUtils.getStringField(payload, "message"));
                    } else {
                        dismissPkDialog();
                    }
                    if (inRoom && roomId != null) loadRoom();
                } else if ("jinhua_allin_request".equals(type)) {
                    // Goes through the same key check as requests found in the snapshot, so a push
                    // and a poll for one request open one dialog.
                    showAllInRequestDialog(payload);
                } else if ("jinhua_allin_sent".equals(type)) {
                    allInPending = true;
                    if (inRoom && roomId != null) loadRoom();
                } else if ("jinhua_allin_result".equals(type)) {
                    allInPending = false;
                    String msg = JsonUtils.getStringField(payload, "message");
                    if (msg != null && !msg.isEmpty()) speak(msg);
                    if (inRoom && roomId != null) loadRoom();
                } else if ("jinhua_allin_rejected".equals(type)) {
                    String role = JsonUtils.getStringField(payload, "role");
                    if ("initiator".equals(role)) {
                        allInPending = false;
                        speak(JsonUtils.getStringField(payload, "message"));
                    } else {
                        dismissAllinDialog();
                    }
                    if (inRoom && roomId != null) loadRoom();
                }
            }
        });
        gameSocket.connect();
    }

    // ========== 房间操作 ==========
    /** 让房间列表高度包住全部条目 */
    private void fitListViewHeight() {
        // Measures every row and sizes the list to fit them all, so the list itself does not
        // scroll.
        ListView lv = roomListView;
        Adapter adapter = lv.getAdapter();
        if (adapter == null) return;
        // An empty list is hidden and keeps its old height.
        if (adapter.getCount() == 0) { lv.setVisibility(View.GONE); return; }
        lv.setVisibility(View.VISIBLE);

        int desiredWidth = lv.getWidth();
        // Before the first layout the width is 0, so the screen width is used instead. The list's
        // horizontal padding is subtracted either way.
        if (desiredWidth <= 0) desiredWidth = getResources().getDisplayMetrics().widthPixels;
        desiredWidth -= lv.getPaddingLeft() + lv.getPaddingRight();

        int totalHeight = 0;
        // AT_MOST width lets text rows wrap at the real width, and UNSPECIFIED height lets each
        // row report its full height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, lv);
            item.measure(widthMeasureSpec, heightMeasureSpec);
            totalHeight += item.getMeasuredHeight();
        }
        // One divider sits between each pair of rows. For example, three rows of 120 px with a 2
        // px divider give 360 + 4 = 364 px, plus the vertical padding.
        totalHeight += lv.getDividerHeight() * (adapter.getCount() - 1);
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + lv.getPaddingTop() + lv.getPaddingBottom();
        lv.setLayoutParams(params);
    }

    private void promptJoinRoomPassword(int targetRoomId) {
        EditText editText = new EditText(this);
        // The password variation masks the typed text.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint("请输入房间密码");

        new AlertDialog.Builder(this)
                .setTitle("该房间已加密")
                .setView(editText)
                .setPositiveButton("进入", (dialog, which) -> {
                    // Surrounding spaces are trimmed. An empty entry is passed on, and joinRoom
                    // then sends no password field.
                    String pwd = editText.getText().toString().trim();
                    joinRoom(targetRoomId, pwd);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void joinRoom(int targetRoomId, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", targetRoomId);
        // The password key is omitted for null or empty input, which is also how joinDirect and
        // unprotected rooms join.
        if (password != null && !password.isEmpty()) body.addProperty("password", password);

        apiService.gameJinhuaRoomJoin(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    // State is set before showTable and connectSocket because showTable's loadRoom
                    // needs roomId and connectSocket reads inRoom and roomId to scope the socket.
                    roomId = targetRoomId;
                    isBanker = false;
                    inRoom = true;
                    lastGameNo = -1;
                    // The first snapshot in the new room will only record last_result's game
                    // number and will not announce an earlier result.
                    hasSyncedGame = false;
                    showTable();
                    connectSocket();
                } else {
                    // On rejection the user stays in the lobby and hears the server's message.
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    private void joinDirect(int targetRoomId) {
        // Same as joining with an empty password, so no password field is sent.
        joinRoom(targetRoomId, "");
    }

    private void showTable() {
        lobbyLayout.setVisibility(View.GONE);
        tableLayout.setVisibility(View.VISIBLE);
        // The table is shown first and then filled by the snapshot. Until the reply arrives it
        // shows whatever the views last held.
        loadRoom();
    }

    // ========== 加载房间状态（核心） ==========
    private void loadRoom() {
        // Does nothing without a room. The ticker and socket handlers also check inRoom before
        // calling.
        if (roomId == null) return;
        apiService.gameJinhuaRoom(accessToken, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // A failed or rejected snapshot is dropped without a message. The ticker pulls
                // again within a second while no pushes arrive.
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) return;
                JsonObject data = JsonUtils.getDataObject(response.body());
                roomState = data;

                String status = JsonUtils.getStringField(data, "status");
                // These fields are refreshed before the membership check, so they are current even
                // when the snapshot sends the user back to the lobby.
                bankerId = JsonUtils.getInt(data, "banker_id");
                roundMax = JsonUtils.getLong(data, "round_max");
                roundMin = JsonUtils.getLongOrDefault(data, "round_min", 1);
                potCap = JsonUtils.getLong(data, "pot_cap");
                boolean serverInRoom = JsonUtils.getBoolean(data, "in_room");

                isBanker = JsonUtils.getBoolean(data, "is_banker");
                isSeated = JsonUtils.getBoolean(data, "is_seated");
                seatedCount = JsonUtils.getInt(data, "seated_count");
                // Being banker of the viewed room makes it myRoomId, which keeps the banner and
                // close button pointed at this room.
                if (isBanker) {
                    myRoomId = roomId != null ? roomId : myRoomId;
                    updateRoomInfoLayout();
                }

                // The server no longer counts this user in the room. The message and the return to
                // the lobby happen only if the user was locally in a room, so they are not
                // repeated.
                if (!serverInRoom) {
                    if (inRoom) {
                        // "closed" means the room was shut. Any other status is announced as being
                        // removed by the room owner.
                        speak(status.equals("closed") ? "房间已关闭" : "你已被房主请出该房间");
                        inRoom = false;
                        resetToLobby();
                    }
                    return;
                }

                inRoom = true;
                // Falls back to the previous gameState when this snapshot has no game. The result
                // is only used for the game number in the request keys below.
                JsonObject game = data.has("game") && data.get("game").isJsonObject()
                        ? data.getAsJsonObject("game") : gameState;

                // 同步比牌待处理状态
                int curGameNo = game != null ? JsonUtils.getInt(game, "game_no") : -1;
                String pkState = JsonUtils.getStringField(data, "pk_state");
                // Mirrors the server each snapshot: only "initiator" keeps the block. This lets a
                // lost socket message be corrected by the next poll.
                pkPending = "initiator".equals(pkState);
                if ("target".equals(pkState)) {
                    int fromUid = JsonUtils.getInt(data, "pk_from_uid");
                    int fromSeat = JsonUtils.getInt(data, "pk_from_seat");
                    // A request already shown has the same key and is skipped. For example, user 7
                    // asking in room 12, game 3 gives "7_12_3" on every poll until it is answered.
                    if (!buildPkKey(fromUid, curGameNo).equals(pkRequestKey)) {
                        // The snapshot fields are repackaged into the same shape as the socket
                        // payload, so one dialog method serves both sources.
                        JsonObject req = new JsonObject();
                        req.addProperty("from_user_id", fromUid);
                        req.addProperty("from_seat", fromSeat);
                        req.addProperty("game_no", curGameNo);
                        showPkRequestDialog(req);
                    }
                } else {
                    // Clearing the key once no request is pending lets the same player's next
                    // request in the same game open a new dialog.
                    pkRequestKey = null;
                }

                // 同步封顶开牌待处理状态（与比牌对称）
                String allInState = JsonUtils.getStringField(data, "allin_state");
                allInPending = "initiator".equals(allInState);
                if ("target".equals(allInState)) {
                    int fromUid = JsonUtils.getInt(data, "allin_from_uid");
                    int fromSeat = JsonUtils.getInt(data, "allin_from_seat");
                    if (!buildAllInKey(fromUid, curGameNo).equals(allInRequestKey)) {
                        JsonObject req = new JsonObject();
                        req.addProperty("from_user_id", fromUid);
                        req.addProperty("from_seat", fromSeat);
                        req.addProperty("game_no", curGameNo);
                        showAllInRequestDialog(req);
                    }
                } else {
                    allInRequestKey = null;
                }

                // 庄家在等待阶段才显示管理按钮
                membersButton.setVisibility(isBanker && "waiting".equals(status) ? View.VISIBLE : View.GONE);
                shareButton.setVisibility(isBanker && "waiting".equals(status) ? View.VISIBLE : View.GONE);
                inviteBotButton.setVisibility(isBanker && "waiting".equals(status) ? View.VISIBLE : View.GONE);
                if (inviteFriendButton2 != null) {
                    inviteFriendButton2.setVisibility(isBanker && "waiting".equals(status) ? View.VISIBLE : View.GONE);
                }

                // One balance request goes out per snapshot, so raise options are greyed against a
                // recent balance.
                refreshMyBalance();

                // Unlike game above, gameNow has no fallback. A snapshot without a game clears
                // gameState and selfState, which turns the screen back to waiting.
                JsonObject gameNow = data.has("game") && data.get("game").isJsonObject()
                        ? data.getAsJsonObject("game") : null;
                gameState = gameNow;
                selfState = gameNow != null && gameNow.has("self") && gameNow.get("self").isJsonObject()
                        ? gameNow.getAsJsonObject("self") : null;
                // 看过牌才缓存自己的手牌，未看牌清掉
                if (selfState != null && JsonUtils.getInt(selfState, "looked") == 1) {
                    if (selfState.has("cards") && selfState.get("cards").isJsonArray()
                            && selfState.getAsJsonArray("cards").size() > 0) {
                        myCards = selfState.getAsJsonArray("cards");
                    }
                } else {
                    myCards = null;
                }

                // 房间变化时重置本地状态
                long fetchedRoomId = JsonUtils.getInt(data, "room_id");
                if (fetchedRoomId != lastRoomId) {
                    lastRoomId = fetchedRoomId;
                    lastGameNo = -1;
                    hasSyncedGame = false;
                }

                JsonObject lastResult = data.has("last_result") && data.get("last_result").isJsonObject()
                        ? data.getAsJsonObject("last_result") : null;

                // The announcement state has its own room marker, separate from the result
                // tracking above.
                if (fetchedRoomId != lastStartedRoomId) {
                    lastStartedRoomId = fetchedRoomId;
                    gameInPlay = false;
                    gameStartNo = -1;
                    lastTurnUserId = -1;
                    showdownSpoken = false;
                    lastTotalInBySeat.clear();
                    lastFoldedBySeat.clear();
                }

                // 上局结果：首次同步只记局号不播报，之后出现新局号才播报结果
                if (lastResult != null) {
                    int resNo = JsonUtils.getInt(lastResult, "game_no");
                    if (!hasSyncedGame) {
                        lastGameNo = resNo;
                    } else if (resNo > lastGameNo) {
                        lastGameNo = resNo;
                        showResult(lastResult);
                    }
                }
                // From here on, every new result number is announced.
                hasSyncedGame = true;

                if (gameNow == null) {
                    // 等待开局
                    int startCd = JsonUtils.getInt(data, "start_countdown");
                    JsonArray seatedArr = data.has("seated") && data.get("seated").isJsonArray()
                            ? data.getAsJsonArray("seated") : new JsonArray();
                    // The banker must be in the seated id list before the countdown can start.
                    boolean bankerSeated = isUserSeated(seatedArr, bankerId);

                    if (seatToggleButton.getVisibility() != View.VISIBLE) {
                        seatToggleButton.setVisibility(View.VISIBLE);
                    }
                    // The seat button is only shown and enabled between games. The in-game branch
                    // hides it.
                    seatToggleButton.setEnabled(true);
                    // Seated users are offered "stand up and watch", and others "take a seat". The
                    // tint and accessibility text change along with the label.
                    if (isSeated) {
                        seatToggleButton.setText("下桌旁观");
                        seatToggleButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3A3450));
                        seatToggleButton.setContentDescription("下桌旁观。点击退出旁观。");
                    } else {
                        seatToggleButton.setText("上桌参与");
                        seatToggleButton.setBackgroundTintList(ColorStateList.valueOf(0xFF5B8C5A));
                        seatToggleButton.setContentDescription("上桌参与。点击成为参与玩家。");
                    }
                    // Tells updateCountdown to show the start text, not the turn text.
                    isBetting = false;
                    // 倒计时：使用服务端开局时间戳
                    int endAt = JsonUtils.getInt(data, "start_at");
                    serverRoundEnd = endAt;
                    // The countdown runs only with at least two seated, the banker among them, and
                    // a positive start_at. Otherwise updateCountdown leaves the status line alone.
                    isCountdown = seatedCount >= 2 && bankerSeated && endAt > 0;
                    // Remaining seconds, clamped at 0. For example, start_at 1 000 060 at second 1
                    // 000 000 gives 60, and a time already past gives 0.
                    int left = Math.max(0, endAt - (int) (System.currentTimeMillis() / 1000));
                    String statusMsg;
                    // Too few players is reported before a missing banker, and the ready text
                    // appears only when both conditions hold.
                    if (seatedCount < 2) {
                        statusMsg = "等待玩家上桌（当前 " + seatedCount + " 人上桌，满 2 人且庄家上桌后 " + startCountdown + " 秒自动开局）";
                    } else if (!bankerSeated) {
                        statusMsg = "等待庄家上桌（" + seatedCount + " 人已上桌）";
                    } else {
                        statusMsg = "已就绪，倒计时 " + left + " 秒后自动发牌开局";
                    }
                    statusText.setText(statusMsg);
                    statusText.setTextColor(0xFFFFB74D);
                    // Only starts the timer. When the countdown ends, isCountdown becomes false
                    // and the tick stops changing the text.
                    if (isCountdown) startCountdownTimer();
                    // 播报上桌结果（每次等待阶段只播一次）
                    if (startCd > 0 && isSeated && !seatSpoken) {
                        seatSpoken = true;
                        TtsManager.getInstance(JinhuaActivity.this).speakQueued("参与成功，开局还剩" + left + "秒");
                    } else if (startCd <= 0) {
                        seatSpoken = false;
                    }

                    potText.setText("当前奖池 0 " + getCoinSuffix());
                    blindText.setVisibility(View.VISIBLE);
                    // The waiting table shows roundMin as the ante charged on dealing. The text
                    // also tells players that the ante and the first raise are separate charges.
                    blindText.setText("底牌 " + roundMin + getCoinSuffix() + "：发牌即扣（看牌/闷牌同额），弃牌不退。底牌与上分是两次扣费，首轮第一位须先上分（开注）。");
                    blindText.setContentDescription("底牌 " + roundMin + getCoinSuffix() + "，发牌即扣，弃牌不退。");

                    // 玩家列表：内容未变或正在交互时不重绘
                    JsonArray membersInfo = data.has("members_info") && data.get("members_info").isJsonArray()
                            ? data.getAsJsonArray("members_info") : null;
                    // The serialized member list goes to RoomMenuHelper.isAlreadyTagged. When it
                    // reports a match, or a menu interaction is in progress, the existing rows and
                    // buttons are kept.
                    if (!RoomMenuHelper.isAlreadyTagged(playersLayout, RoomMenuHelper.arrayToString(membersInfo))
                            && !RoomMenuHelper.isInteracting()) {
                    playersLayout.removeAllViews();
                    // Outside a game the action buttons are disabled, but only when the rows are
                    // rebuilt.
                    setActionButtons(false, false, false);
                    if (membersInfo != null) {
                        ArrayList<JsonObject> seatedPlayers = new ArrayList<>();
                        ArrayList<JsonObject> benchPlayers = new ArrayList<>();
                        for (JsonElement p : membersInfo) {
                            if (!p.isJsonObject()) continue;
                            JsonObject me = p.getAsJsonObject();
                            if (JsonUtils.getBoolean(me, "seated")) seatedPlayers.add(me);
                            else benchPlayers.add(me);
                        }
                        // Seated players are listed by seat ascending and spectators after them in
                        // server order.
                        Collections.sort(seatedPlayers, (a, b) ->
                                JsonUtils.getInt(a, "seat") - JsonUtils.getInt(b, "seat"));
                        for (JsonObject p : seatedPlayers) {
                            int uid = JsonUtils.getInt(p, "user_id");
                            String name = JsonUtils.getStringField(p, "name");
                            int seat = JsonUtils.getInt(p, "seat");
                            // members_info seats are converted by subtracting one before
                            // formatSeatNumber adds one back. A seat of 0 or less gets no seat
                            // label.
                            addPlayerRow(uid, name, seat > 0 ? seat - 1 : -1, false, false, false, "", "已上桌参与", 0, false, "");
                        }
                        for (int i = 0; i < benchPlayers.size(); i++) {
                            JsonObject p = benchPlayers.get(i);
                            int uid = JsonUtils.getInt(p, "user_id");
                            String name = JsonUtils.getStringField(p, "name");
                            addPlayerRow(uid, name, -1, false, false, false, "", "旁观", 0, false, "");
                        }
                    } else {
                        // Without members_info, rows are built from plain ids in members, labelled
                        // seated or watching by the seated list. They have no names or seats.
                        JsonArray members = data.has("members") && data.get("members").isJsonArray()
                                ? data.getAsJsonArray("members") : null;
                        if (members != null) {
                            for (JsonElement m : members) {
                                if (m.isJsonPrimitive()) {
                                    int uid = m.getAsInt();
                                    boolean seated = isUserSeated(seatedArr, uid);
                                    addPlayerRow(uid, "", -1, false, false, false, "", seated ? "参与" : "旁观", 0, false, "");
                                }
                            }
                        }
                    }
                    }
                } else {
                    // 牌局进行中：隐藏上桌/下桌按钮
                    if (seatToggleButton.getVisibility() != View.GONE) {
                        // Seats cannot change during a game, so the seat toggle is hidden until
                        // the snapshot has no game.
                        seatToggleButton.setVisibility(View.GONE);
                    }
                    int potForTable = JsonUtils.getInt(gameNow, "pot");
                    long currentBet = JsonUtils.getLong(gameNow, "current_bet");
                    int turnId = JsonUtils.getInt(gameNow, "turn_user_id");
                    JsonUtils.getInt(gameNow, "round_remaining");
                    String gameStatus = JsonUtils.getStringField(gameNow, "status");
                    boolean isGameBetting = "betting".equals(gameStatus);

                    // 更新倒计时
                    isBetting = isGameBetting;
                    currentTurnName = getPlayerName(gameNow, turnId);
                    // A turn counts as this user's only while betting and once myUserId is known.
                    isMyTurn = isGameBetting && myUserId > 0 && turnId == myUserId;
                    serverRoundEnd = JsonUtils.getInt(gameNow, "round_end");
                    isCountdown = isGameBetting;
                    if (isGameBetting) {
                        startCountdownTimer();
                    }

                    potText.setText("当前奖池 " + potForTable + getCoinSuffix());
                    blindText.setVisibility(View.GONE);
                    if (isGameBetting) {
                        // Remaining seconds in the current turn, clamped at 0. The text tells
                        // players that a timeout counts as a call.
                        int left = Math.max(0, serverRoundEnd - (int) (System.currentTimeMillis() / 1000));
                        String turnName = getPlayerName(gameNow, turnId);
                        statusText.setText(String.format(Locale.CHINA, "轮到 %s（剩 %d 秒，超时默认跟）", turnName, left));
                        statusText.setTextColor(0xFF66BB6A);
                    } else if ("showdown".equals(gameStatus)) {
                        statusText.setText("开牌比大小中…");
                        statusText.setTextColor(0xFFFFD54F);
                    } else {
                        statusText.setText("本局已结束");
                        statusText.setTextColor(0xFFB0A8C0);
                    }

                    // 新一局开始播报
                    boolean finished = !isGameBetting;
                    int gameNo = JsonUtils.getInt(gameNow, "game_no");
                    // True on the first game snapshot after the announcement state is reset. After
                    // that it is true only when game_no exceeds the announced one. For example,
                    // announced game 4 and a snapshot of 5 gives true.
                    boolean justStarted = gameInPlay
                            ? (gameStartNo != -1 && gameNo > gameStartNo)
                            : true;
                    if (justStarted) {
                        int mySeat = getPlayerSeat(gameNow, myUserId);
                        if (mySeat >= 0) {
                            // The start is spoken as critical and names this user's seat when they
                            // are among the players.
                            TtsManager.getInstance(JinhuaActivity.this).speakCritical("游戏开始，你是" + formatSeatNumber(mySeat));
                        } else {
                            TtsManager.getInstance(JinhuaActivity.this).speakCritical("游戏开始");
                        }
                        gameInPlay = true;
                        gameStartNo = gameNo;
                        lastTurnUserId = -1;
                        // A new game clears per-player totals and fold states, so the first
                        // snapshot of the game records totals without announcing bets.
                        lastTotalInBySeat.clear();
                        lastFoldedBySeat.clear();
                        seatSpoken = false;
                    } else if (gameStartNo == -1) {
                        gameStartNo = gameNo;
                    }
                    // showdownSpoken takes the current finished value. The message plays on the
                    // first finished snapshot and re-arms as soon as betting is seen again.
                    if (finished && !showdownSpoken) {
                        TtsManager.getInstance(JinhuaActivity.this).speakQueued("开牌，亮牌比大小");
                    }
                    showdownSpoken = finished;

                    JsonArray players = gameNow.has("players") && gameNow.get("players").isJsonArray()
                            ? gameNow.getAsJsonArray("players") : new JsonArray();
                    // 内容未变或正在交互时不重绘
                    if (!RoomMenuHelper.isAlreadyTagged(playersLayout, RoomMenuHelper.arrayToString(players))
                            && !RoomMenuHelper.isInteracting()) {
                    playersLayout.removeAllViews();
                    for (JsonElement p : players) {
                        if (!p.isJsonObject()) continue;
                        JsonObject me = p.getAsJsonObject();
                        int uid = JsonUtils.getInt(me, "user_id");
                        boolean looked = JsonUtils.getInt(me, "looked") == 1;
                        boolean isFolded = JsonUtils.getInt(me, "folded") == 1;
                        boolean isTurn = JsonUtils.getBoolean(me, "is_turn");
                        int totalIn = JsonUtils.getInt(me, "total_in");
                        int roundIn = JsonUtils.getInt(me, "round_in");
                        JsonArray cards = me.has("cards") && me.get("cards").isJsonArray()
                                ? me.getAsJsonArray("cards") : null;
                        String name = JsonUtils.getStringField(me, "name");

                        // During betting the player whose turn it is shows "acting". Everyone else
                        // shows their stake this round, with a note when they looked.
                        String state = isGameBetting && isTurn ? "正在操作" :
                                ("本轮已投 " + roundIn + getCoinSuffix() + (looked ? "（看牌×2）" : ""));
                        // 其他玩家累计投入增加时播报下注
                        if (!justStarted && isGameBetting) {
                            int seatIdx = JsonUtils.getIntOrDefault(me, "seat", -1);
                            int prevIn = lastTotalInBySeat.get(uid, -1);
                            if (seatIdx >= 0 && prevIn >= 0 && totalIn > prevIn) {
                                int d = totalIn - prevIn;
                                if (uid != myUserId) {
                                    try {
                                        SoundManager.getInstance(JinhuaActivity.this).playById(EventCodes.betSound);
                                    } catch (Throwable ignore) {}
                                    String act = looked ? "看牌" : "闷牌";
                                    TtsManager.getInstance(JinhuaActivity.this).speakCritical(formatSeatNumber(seatIdx) + " " + name + " " + act + "，下注 " + JsonUtils.toChineseNumber(d) + getCoinSuffix());
                                }
                            }
                        }
                        // Totals are stored for every player, including this user and games just
                        // started, so the next snapshot has a baseline.
                        lastTotalInBySeat.put(uid, totalIn);
                        // 弃牌音效：仅从"未弃"变"已弃"时播一次
                        if (!justStarted && isGameBetting && isFolded) {
                            int foldSeat = JsonUtils.getIntOrDefault(me, "seat", -1);
                            if (!lastFoldedBySeat.get(uid, false)) {
                                try {
                                    SoundManager.getInstance(JinhuaActivity.this).playById(EventCodes.foldSound);
                                } catch (Throwable ignore) {}
                                TtsManager.getInstance(JinhuaActivity.this).speakNow(formatSeatNumber(foldSeat) + " " + name + " 弃牌");
                            }
                        }
                        lastFoldedBySeat.put(uid, isFolded);
                        // All hands are revealed once the game is finished. Before that, this
                        // user's own hand shows only after looking.
                        boolean showCard = finished || (uid == myUserId && looked);
                        // The hand type is computed only for exactly three visible cards. In every
                        // other case it is an empty string.
                        String handType = (showCard && cards != null && cards.size() == 3)
                                ? formatHand(cards) : "";
                        addPlayerRow(uid, name, JsonUtils.getIntOrDefault(me, "seat", -1), looked, isFolded,
                                isTurn && isGameBetting, formatCardList(cards), state, totalIn, showCard, handType);
                    }
                    }

                    // 操作面板：下注中且轮到我、未弃牌、已上桌、没有待回应的请求
                    boolean gmIsMyTurn = JsonUtils.getBoolean(gameNow, "is_my_turn") && isGameBetting;
                    boolean myFolded = selfState != null && JsonUtils.getInt(selfState, "folded") == 1;
                    boolean myLooked = selfState != null && JsonUtils.getInt(selfState, "looked") == 1;
                    boolean canAct = gmIsMyTurn && !myFolded && isSeated && !pkPending && !allInPending;
                    setActionButtons(canAct, canAct, canAct);
                    // 轮换时叫号
                    if (isGameBetting && turnId != lastTurnUserId) {
                        lastTurnUserId = turnId;
                        if (turnId == myUserId) {
                            try {
                                SoundManager.getInstance(JinhuaActivity.this).playById(EventCodes.turnSound);
                            } catch (Throwable ignore) {}
                            TtsManager.getInstance(JinhuaActivity.this).speakNow("该你下注了");
                        } else {
                            int ts = getPlayerSeat(gameNow, turnId);
                            TtsManager.getInstance(JinhuaActivity.this).speakNow(formatSeatNumber(ts) + " 开始下注");
                        }
                    }
                    // 看牌按钮：上桌且未弃牌即可点，不必轮到自己
                    lookButton.setEnabled(isSeated && !myFolded && !pkPending && !allInPending);
                    lookButton.setAlpha(lookButton.isEnabled() ? 1.0f : 0.5f);
                    lookButton.setText(myLooked ? "已看牌" : "看牌");
                    // 还没人下注时，跟注按钮改为下底
                    if (currentBet == 0) {
                        if (gmIsMyTurn && !myFolded && isSeated && !pkPending && !allInPending) {
                            callButton.setText("一键下底");
                            callButton.setEnabled(true);
                            callButton.setAlpha(1.0f);
                        } else {
                            callButton.setText("等待下底");
                            callButton.setEnabled(false);
                            callButton.setAlpha(0.5f);
                        }
                    } else {
                        callButton.setText("跟住");
                    }
                    maxCallButton.setText("顶分跟住");

                    // Auto-call waits while a compare or cap request is open, because the action
                    // would be blocked anyway.
                    if (!pkPending && !allInPending) {
                        scheduleAutoCall(gmIsMyTurn, myFolded, isSeated);
                    }

                    // 本局结束：播报结果（防重复），按需自动上桌
                    if (finished) {
                        int gameNoNow = JsonUtils.getInt(gameNow, "game_no");
                        if (gameNoNow > lastGameNo) {
                            lastGameNo = gameNoNow;
                            JsonObject result = gameNow.has("result") && gameNow.get("result").isJsonObject()
                                    ? gameNow.getAsJsonObject("result") : null;
                            if (result != null) showResult(result);
                            if (autoSit && inRoom && roomId != null) {
                                // Auto-seating waits 1.5 seconds. autoJoinSeat checks again, in
                                // case the user left or turned the feature off meanwhile.
                                new Handler(Looper.getMainLooper()).postDelayed(JinhuaActivity.this::autoJoinSeat, 1500);
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    /** 轮到自己时延迟 500ms 自动跟注（仅 autoSit 时） */
    private void scheduleAutoCall(boolean myTurn, boolean myFolded, boolean seated) {
        // When the feature is off, the flag is cleared so that turning it on later can schedule at
        // once.
        if (!autoSit) {
            autoCallDone = false;
            return;
        }
        // One delayed call is scheduled per turn. Repeated snapshots during the same turn return
        // at the flag check.
        if (myTurn && !myFolded && seated) {
            if (autoCallDone) return;
            autoCallDone = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::autoCall, 500);
            return;
        }
        // Any snapshot that is not this user's active turn re-arms scheduling for the next turn.
        autoCallDone = false;
    }

    private void autoCall() {
        // Cleared first so that the next turn can schedule again. The latest gameState is checked
        // after the delay, in case the turn already passed.
        autoCallDone = false;
        if (autoSit) {
            if (gameState != null && JsonUtils.getBoolean(gameState, "is_my_turn")) {
                sendAction("call", null, -1);
            }
        }
    }

    // ========== 操作 ==========
    private void sendAction(String action, Long bet, int targetUserId) {
        // An action needs a room. Without one it is dropped silently.
        if (roomId == null) return;
        // 防重复：请求进行中时忽略，且 1200ms 内相同操作去重
        if (actionPending) return;
        // The key combines action, bet and target, and a missing bet becomes "null". For example,
        // a plain call gives "call|null|-1".
        String dk = action + "|" + bet + "|" + targetUserId;
        long nowMs = System.currentTimeMillis();
        // For example, a call sent at t and answered at t+300 that is tapped again at t+800 is
        // dropped. At t+1300 it goes through.
        if (dk.equals(actionPendingKey) && nowMs - actionPendingTime < 1200) return;

        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("action", action);
        if (bet != null) {
            // The server takes a raise's amount as "bet" and any other amount as "amount". Calls
            // here pass no amount.
            if ("raise".equals(action)) {
                body.addProperty("bet", bet);
            } else {
                body.addProperty("amount", bet);
            }
        }
        if (targetUserId > 0) {
            body.addProperty("target_user_id", targetUserId);
        }

        // 发出操作后先禁用按钮，等 loadRoom 恢复
        if (!"look".equals(action)) {
            setActionButtons(false, false, false);
            lookButton.setEnabled(false);
            lookButton.setAlpha(0.5f);
        }
        actionPending = true;
        actionPendingKey = dk;
        actionPendingTime = nowMs;
        apiService.gameJinhuaAction(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Cleared on both reply and failure so that the next action is accepted. Replies
                // arriving after the screen closes return before this line.
                actionPending = false;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    if ("look".equals(action)) {
                        // 响应带手牌就直接朗读
                        JsonObject r = JsonUtils.getDataObject(response.body());
                        if (r != null && r.has("cards") && r.get("cards").isJsonArray()) {
                            JsonArray handCards = r.getAsJsonArray("cards");
                            myCards = handCards;
                            String cards = formatCardList(handCards);
                            speak("你的牌面是" + formatHand(handCards) + "，" + translateCardText(cards));
                        } else {
                            speakMyHand();
                        }
                    } else if ("call".equals(action)) {
                        try {
                            SoundManager.getInstance(JinhuaActivity.this).playById(EventCodes.betSound);
                        } catch (Throwable ignore) {}
                        // getResponseErrorMessage is also used for successful replies. It supplies
                        // the server's message, which is spoken as critical after the bet sound.
                        TtsManager.getInstance(JinhuaActivity.this).speakCritical(JsonUtils.getResponseErrorMessage(response));
                    } else if ("raise".equals(action) || "raise_max".equals(action)) {
                        try {
                            SoundManager.getInstance(JinhuaActivity.this).playById(EventCodes.betSound);
                        } catch (Throwable ignore) {}
                        TtsManager.getInstance(JinhuaActivity.this).speakCritical(JsonUtils.getResponseErrorMessage(response));
                    } else if ("fold".equals(action)) {
                        speak("已弃牌");
                    } else if ("pk".equals(action)) {
                        // Blocks actions right away, without waiting for the socket's "sent"
                        // message, and tells the user to wait for the opponent.
                        pkPending = true;
                        new AlertDialog.Builder(JinhuaActivity.this)
                                .setMessage("已发起比牌，等待对方回应")
                                .setPositiveButton("知道了", null).show();
                    } else if ("allin".equals(action)) {
                        allInPending = true;
                        new AlertDialog.Builder(JinhuaActivity.this)
                                .setMessage("已发起封顶开牌申请，等待对方回应")
                                .setPositiveButton("知道了", null).show();
                    }
                    // Both success and error end with a snapshot, which sets the buttons again
                    // after sending disabled them.
                    loadRoom();
                    refreshMyBalance();
                } else {
                    // A failed look with no message still reads any hand already known.
                    if ("look".equals(action)) {
                        String msg = JsonUtils.getResponseErrorMessage(response);
                        if (msg != null && !msg.trim().isEmpty()) {
                            speak(msg);
                        } else {
                            speakMyHand();
                        }
                    } else {
                        speak(JsonUtils.getResponseErrorMessage(response));
                    }
                    loadRoom();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                actionPending = false;
                speak("网络错误：" + t.getMessage());
                loadRoom();
            }
        });
    }

    /**
     * Call and the other actions are enabled separately, though every call here passes the same
     * value for both. Each disabled button is half transparent.
     */
    private void setActionButtons(boolean enabled, boolean callEnabled, boolean othersEnabled) {
        callButton.setEnabled(callEnabled);
        callButton.setAlpha(callEnabled ? 1.0f : 0.5f);
        raiseButton.setEnabled(othersEnabled);
        raiseButton.setAlpha(othersEnabled ? 1.0f : 0.5f);
        maxCallButton.setEnabled(othersEnabled);
        maxCallButton.setAlpha(othersEnabled ? 1.0f : 0.5f);
        compareButton.setEnabled(othersEnabled);
        compareButton.setAlpha(othersEnabled ? 1.0f : 0.5f);
        allInButton.setEnabled(othersEnabled);
        allInButton.setAlpha(othersEnabled ? 1.0f : 0.5f);
        foldButton.setEnabled(othersEnabled);
        foldButton.setAlpha(othersEnabled ? 1.0f : 0.5f);
    }

    // ========== 上下桌 ==========
    private void joinSeat() {
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        // On success the snapshot updates the seat button, the countdown and the voice setting.
        apiService.gameJinhuaRoomSeat(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    speak("参与成功，等待开局");
                    loadRoom();
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    /** 自动上桌：autoSit 且仍在房间时上桌 */
    private void autoJoinSeat() {
        // Checked again because it runs 1.5 seconds after being posted.
        if (autoSit && inRoom && roomId != null) {
            joinSeat();
        }
    }

    private void standUp() {
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        // Standing up uses the same flow as sitting down, with a different endpoint and message.
        apiService.gameJinhuaRoomStand(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    speak("已下桌（旁观）");
                    loadRoom();
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    private void onCallClicked(View v) { sendAction("call", null, -1); }

    private void onMaxCallClicked(View v) {
        // When current_bet is at least roundMax a plain call is sent. For example, bet 500 with
        // max 500 sends call, and bet 300 sends raise_max.
        long currentBet = gameState != null ? JsonUtils.getLong(gameState, "current_bet") : 0;
        // 当前注已达本轮上限则直接跟注
        long curMax = roundMax;
        if (currentBet >= curMax) {
            sendAction("call", null, -1);
        } else {
            sendAction("raise_max", null, -1);
        }
    }

    private void onAllInClicked(View v) { showAllInConfirm(); }

    /**
     * 上分（加注）弹窗：列出服务端给出的 raise_options，点一下直接加注。
     * 没有可选档位时自动跟注；超出余额的档位置灰。
     */
    private void showRaiseDialog() {
        if (gameState == null) return;
        boolean looked = selfState != null && JsonUtils.getInt(selfState, "looked") == 1;
        long currentBet = JsonUtils.getLong(gameState, "current_bet");
        List<Long> opts = new ArrayList<>();
        // Only numeric entries of raise_options become amounts, in server order.
        if (selfState != null && selfState.has("raise_options") && selfState.get("raise_options").isJsonArray()) {
            for (JsonElement el : selfState.getAsJsonArray("raise_options")) {
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                    opts.add(el.getAsLong());
                }
            }
        }
        // With no options, the user is told that the bet is at the top and a call is sent instead
        // of opening an empty dialog.
        if (opts.isEmpty()) {
            speak("已到顶分，自动跟注。对手已把注加满，本局没有可加注的档位（你只能跟注/比牌/弃牌）。");
            ToastUtil.showToast(this, "已到顶分：本局没有可加注档位，已自动跟注");
            sendAction("call", null, -1);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(looked ? "看牌上分（加注）" : "上分（加注）");

        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(40, 24, 40, 24);
        for (long amt : opts) {
            Button btn = new Button(this);
            String txt = JsonUtils.toChineseNumber(amt) + getCoinSuffix();
            // A looked player's top amount is doubled. For example, with roundMax 1000, a looked
            // player's 2000 is marked top, while a blind player's 1000 already is.
            boolean atTop = looked ? amt >= roundMax * 2L : amt >= roundMax;
            if (atTop) txt += "（顶分）";
            btn.setText(txt); btn.setContentDescription("上分 " + txt);
            // Amounts above myBalance are shown disabled with a "balance too low" description.
            // Since myBalance refreshes with each snapshot, it may lag behind a recent bet.
            if (amt > myBalance) {
                btn.setEnabled(false); btn.setAlpha(0.45f); btn.setContentDescription(txt + "，余额不足");
            } else {
                // A click sends the raise and closes the dialog. sendAction still drops it if
                // another action is running.
                btn.setOnClickListener(v -> { sendAction("raise", amt, -1); if (raiseDialog != null) raiseDialog.dismiss(); });
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 14, 0, 14);
            layout.addView(btn, lp);
        }
        builder.setMessage("选择上分金额（当前注 " + JsonUtils.toChineseNumber(currentBet) + getCoinSuffix() + "，点一下即上分）：");
        builder.setView(layout);
        builder.setNegativeButton("取消", null);
        raiseDialog = builder.show();
    }

    private void showCompareDialog() {
        if (gameState == null) return;
        JsonArray players = gameState.has("players") && gameState.get("players").isJsonArray()
                ? gameState.getAsJsonArray("players") : new JsonArray();
        // Every other player who has not folded can be compared with. If none remain, the user
        // hears a message and no dialog opens.
        List<JsonObject> targets = new ArrayList<>();
        for (JsonElement p : players) {
            if (!p.isJsonObject()) continue;
            JsonObject me = p.getAsJsonObject();
            int uid = JsonUtils.getInt(me, "user_id");
            boolean isFolded = JsonUtils.getInt(me, "folded") == 1;
            if (uid != myUserId && !isFolded) targets.add(me);
        }
        if (targets.isEmpty()) {
            speak("没有可比对牌的玩家");
            return;
        }
        String[] names = new String[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            // Labels add one to the 0-based seat, the same numbering formatSeatNumber uses.
            names[i] = (JsonUtils.getInt(targets.get(i), "seat") + 1) + "号玩家 " + JsonUtils.getStringField(targets.get(i), "name");
        }
        new AlertDialog.Builder(this)
                .setTitle("比牌：选择玩家")
                .setItems(names, (dialog, which) -> onPkTargetSelected(targets, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onPkTargetSelected(List<JsonObject> targets, DialogInterface dialog, int which) {
        // Guards the index before sending the compare request with the chosen player's id.
        if (which < 0 || which >= targets.size()) return;
        JsonObject opponent = targets.get(which);
        sendAction("pk", null, JsonUtils.getInt(opponent, "user_id"));
    }

    private void showAllInConfirm() {
        if (gameState == null) return;
        JsonArray players = gameState.has("players") && gameState.get("players").isJsonArray()
                ? gameState.getAsJsonArray("players") : new JsonArray();
        // A second player still in the game clears the match and ends the loop. The request is
        // offered only with exactly one opponent left.
        JsonObject opponent = null;
        for (JsonElement p : players) {
            if (!p.isJsonObject()) continue;
            JsonObject me = p.getAsJsonObject();
            int uid = JsonUtils.getInt(me, "user_id");
            boolean isFolded = JsonUtils.getInt(me, "folded") == 1;
            if (uid != myUserId && !isFolded) {
                if (opponent != null) { opponent = null; break; } // 多于 1 个对手
                opponent = me;
            }
        }
        if (opponent == null) {
            speak("封顶开牌仅剩两人时可用");
            return;
        }
        long cap = potCap;
        // 我还需补 = 房间封顶 - 我已累计投入
        long myIn = selfState != null ? JsonUtils.getLong(selfState, "total_in") : 0;
        // The amount this user still has to add to reach the cap. For example, cap 10 000 with 3
        // 500 already in gives 6 500, and a stake above the cap gives 0.
        long myFill = Math.max(0, cap - myIn);
        String msg = "向 " + (JsonUtils.getInt(opponent, "seat") + 1) + "号玩家 " + JsonUtils.getStringField(opponent, "name")
                + " 申请封顶开牌：对方同意后，双方各自把累计投入补满到房间封顶 " + cap
                + "（你还需补 " + myFill + "），立即开牌比大小定胜负；对方拒绝则继续正常上分。是否申请？";
        speak(msg);
        // The effectively final copy lets the click lambda capture the chosen opponent.
        JsonObject fOpp = opponent;
        new AlertDialog.Builder(this)
                .setTitle("封顶开牌")
                .setMessage(msg)
                .setPositiveButton("申请", (dialog, which) -> requestAllIn(fOpp, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }
    private void requestAllIn(JsonObject opponent, DialogInterface dialog, int which) {
        sendAction("allin", null, JsonUtils.getInt(opponent, "user_id"));
    }

    private void showResult(JsonObject result) {
        // 本人参与了结算时播放输赢音效
        if (result != null && !JsonUtils.getBoolean(result, "refund") && myUserId > 0) {
            JsonArray players = result.has("players") && result.get("players").isJsonArray()
                    ? result.getAsJsonArray("players") : null;
            if (players != null) {
                for (JsonElement el : players) {
                    if (!el.isJsonObject()) continue;
                    if (JsonUtils.getInt(el.getAsJsonObject(), "user_id") == myUserId) {
                        boolean iWin = JsonUtils.getBoolean(el.getAsJsonObject(), "win");

                        SoundManager sm = SoundManager.getInstance(this);
                        if (iWin) sm.playNotice();
                        else sm.playChipStack();
                        break;
                    }
                }
            }
        }
        TtsManager.getInstance(this).speakCritical(buildResultText(result));
    }

    /** 开牌结算播报文案：赢家座位、名字、牌型、牌面、输赢金额 */
    private String buildResultText(JsonObject result) {
        // A missing result, a refund, or a result without a winner each give a short fixed
        // sentence.
        if (result == null) return "本局结束";
        if (JsonUtils.getBoolean(result, "refund")) {
            return "本局结束，平局，已退款";
        }
        JsonArray players = result.has("players") && result.get("players").isJsonArray()
                ? result.getAsJsonArray("players") : new JsonArray();
        JsonObject winner = null;
        // The first player marked as a winner is used. Any later winners are ignored.
        for (JsonElement el : players) {
            if (el.isJsonObject() && JsonUtils.getBoolean(el.getAsJsonObject(), "win")) {
                winner = el.getAsJsonObject();
                break;
            }
        }
        if (winner == null) return "本局结束";

        int winSeat = JsonUtils.getInt(winner, "seat");
        String winName = JsonUtils.getStringField(winner, "name");
        JsonUtils.getStringField(winner, "hand");
        long winNet = JsonUtils.getLong(winner, "net");
        JsonArray winCards = winner.has("cards") && winner.get("cards").isJsonArray()
                ? winner.getAsJsonArray("cards") : null;

        // A win by this user is phrased in the second person and uses the full currency name.
        // Other winners are named by seat and name.
        if (myUserId > 0 && JsonUtils.getInt(winner, "user_id") == myUserId) {
            StringBuilder sb = new StringBuilder("你已获胜，牌面是");
            if (winCards != null && winCards.size() > 0) {
                sb.append(formatHand(winCards)).append("，")
                  .append(formatCardList(winCards));
            } else {
                sb.append("未知");
            }
            sb.append("，获得了 ").append(JsonUtils.toChineseNumber(winNet)).append(getCoinUnitName());
            return sb.toString();
        }

        StringBuilder sb = new StringBuilder("本局结束，");
        sb.append(formatSeatNumber(winSeat)).append(" ")
          .append(winName).append(" 获胜，牌面是");
        if (winCards != null && winCards.size() > 0) {
            sb.append(formatHand(winCards)).append("，")
              .append(formatCardList(winCards));
        } else {
            sb.append("未知");
        }
        sb.append("，赢了 ").append(JsonUtils.toChineseNumber(winNet)).append(getCoinSuffix());
        // 我输了时追加输掉的金额
        if (myUserId > 0) {
            JsonObject meObj = null;
            for (JsonElement el : players) {
                if (el.isJsonObject() && JsonUtils.getInt(el.getAsJsonObject(), "user_id") == myUserId) {
                    meObj = el.getAsJsonObject();
                    break;
                }
            }
            // This user's loss is added only when they are in the list, did not win, and their net
            // is below zero. The amount is spoken as a positive number.
            if (meObj != null && !JsonUtils.getBoolean(meObj, "win")) {
                long meNet = JsonUtils.getLong(meObj, "net");
                if (meNet < 0) {
                    sb.append("，你输了 ").append(JsonUtils.toChineseNumber(-meNet)).append(getCoinUnitName());
                }
            }
        }
        return sb.toString();
    }

    private void onHistoryClicked(View v) { loadHistory(); }

    private void loadHistory() {
        // While in a room, the history is for that room. In the lobby the room argument is null.
        Integer queryRoomId = inRoom ? roomId : null;
        apiService.gameJinhuaHistory(accessToken, queryRoomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    speak("记录加载失败");
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                showHistoryDialog(data);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    private void showHistoryDialog(JsonObject data) {
        JsonArray records = data.has("records") && data.get("records").isJsonArray()
                ? data.getAsJsonArray("records") : new JsonArray();
        // An empty record list is spoken and no dialog opens.
        if (records.size() == 0) {
            speak("暂无开牌记录");
            return;
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement el : records) {
            if (el.isJsonObject()) items.add(el.getAsJsonObject());
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_history);
        dialog.setCanceledOnTouchOutside(true);

        TextView titleText = dialog.findViewById(R.id.historyTitleText);
        ListView listView = dialog.findViewById(R.id.historyListView);
        Button closeButton = dialog.findViewById(R.id.historyCloseButton);

        titleText.setText("开牌记录（近 " + items.size() + " 局）");

        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int pos) { return items.get(pos); }
            @Override public long getItemId(int pos) { return pos; }
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_history, parent, false);
                }
                JsonObject r = items.get(pos);
                int gameNo = JsonUtils.getInt(r, "game_no");
                // winner_seat defaults to -1. That selects the last branch, which shows the name
                // and cards without a seat label.
                int winnerSeat = JsonUtils.getIntOrDefault(r, "winner_seat", -1);
                String winnerName = JsonUtils.getStringField(r, "winner_name");
                JsonArray winnerCards = r.has("winner_cards") && r.get("winner_cards").isJsonArray()
                        ? r.getAsJsonArray("winner_cards") : null;
                String winnerCardsText = formatCardList(winnerCards);
                String winnerHand = JsonUtils.getStringField(r, "winner_type");
                long winnerNet = JsonUtils.getLong(r, "winner_net");
                long winnerPayout = JsonUtils.getLong(r, "winner_payout");
                long pot = JsonUtils.getLong(r, "pot");
                long rake = JsonUtils.getLong(r, "rake");
                int refund = JsonUtils.getInt(r, "refund") == 1 ? 1 : 0;

                TextView resultText = convertView.findViewById(R.id.historyResultText);
                StringBuilder sb = new StringBuilder();
                sb.append("第").append(gameNo).append("局 ｜ ");
                if (refund == 1) {
                    sb.append("退款（无赢家）");
                } else if (winnerSeat >= 0) {
                    if (!winnerHand.isEmpty()) sb.append(winnerHand).append(" ");
                    sb.append(formatSeatNumber(winnerSeat)).append(" ")
                      .append(winnerName).append(" ").append(winnerCardsText);
                    // When there is a payout, the line reads as pot minus rake equals payout. For
                    // example, pot 1 000 with rake 200 gives 800, and a net of 600 is added in
                    // parentheses because it differs.
                    if (winnerPayout > 0) {
                        sb.append(" 奖池").append(JsonUtils.toChineseNumber(pot)).append(getCoinSuffix())
                          .append("−抽水").append(JsonUtils.toChineseNumber(rake)).append(getCoinSuffix())
                          .append("，赢得").append(JsonUtils.toChineseNumber(winnerPayout)).append(getCoinSuffix());
                        if (winnerNet != winnerPayout) {
                            sb.append("（净赚").append(JsonUtils.toChineseNumber(winnerNet)).append(getCoinSuffix()).append("）");
                        }
                    } else {
                        sb.append(" 赢").append(JsonUtils.toChineseNumber(winnerNet)).append(getCoinSuffix());
                    }
                } else {
                    if (!winnerHand.isEmpty()) sb.append(winnerHand).append(" ");
                    sb.append(winnerName).append(" ").append(winnerCardsText);
                }
                resultText.setText(sb.toString());
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void onMembersClicked(View v) {
        JsonArray members = roomState != null && roomState.has("members_info")
                && roomState.get("members_info").isJsonArray()
                ? roomState.getAsJsonArray("members_info") : new JsonArray();
        RoomMenuHelper.showPlayerManageDialog(this, "jinhua", roomId != null ? roomId : -1, members);
    }

    private void onShareClicked(View v) {
        RoomMenuHelper.openBlacklistManagerQuietly(this, "jinhua", roomId != null ? roomId : -1);
    }

    private void onInviteBotClicked(View v) { inviteBot(); }

    private void inviteBot() {
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        apiService.gameJinhuaRoomAddAi(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // This reply is checked by a numeric code of 0 in the body, not through
                // JsonUtils.isSuccess like the other calls.
                JsonObject resp = response.body();
                if (resp == null || resp.get("code") == null) {
                    speak("邀请失败");
                    return;
                }
                int code = resp.get("code").getAsInt();
                if (code != 0) {
                    speak(resp.has("message") ? resp.get("message").getAsString() : "邀请失败");
                } else {
                    speak("已邀请一个机器人");
                    ToastUtil.showToast(JinhuaActivity.this, "已邀请一个机器人");
                    loadRoom();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                speak("网络错误，邀请失败");
            }
        });
    }

    // ========== 封顶开牌申请 ==========
    private void showAllInRequestDialog(JsonObject payload) {
        int seat = JsonUtils.getInt(payload, "from_seat");
        int uid = JsonUtils.getInt(payload, "from_user_id");
        int gno = JsonUtils.getInt(payload, "game_no");
        // cap falls back to this room's pot cap, and fill falls back to -1, meaning not given.
        // With no fill the "you still need" hint is left out.
        long cap = JsonUtils.getLongOrDefault(payload, "cap", potCap);
        long fill = JsonUtils.getLongOrDefault(payload, "fill", -1);
        String key = buildAllInKey(uid, gno);
        // The key is set before the dialog opens, so a push and a poll of the same request show
        // one dialog. A dialog already showing also blocks any other request.
        if (key.equals(allInRequestKey)) return;
        if (allInRequestDialog != null && allInRequestDialog.isShowing()) return;
        allInRequestKey = key;
        try {
            SoundManager.getInstance(this).playById(EventCodes.requestSound);
        } catch (Throwable ignore) {}
        String fillHint = fill >= 0 ? "你还需补 " + fill : "";
        String msg = (seat + 1) + "号玩家申请封顶开牌：双方各自把累计投入补满到房间封顶 " + cap
                + (fillHint.isEmpty() ? "" : "（" + fillHint + "）") + "，立即开牌比大小。是否同意？";
        speak((seat + 1) + "号玩家申请封顶开牌，是否同意？");
        allInRequestDialog = new AlertDialog.Builder(this)
                .setTitle("封顶开牌请求")
                .setMessage(msg)
                .setPositiveButton("同意开牌", (d, w) -> respondAllinAgree(uid, d, w))
                .setNegativeButton("拒绝", (d, w) -> respondAllinReject(uid, d, w))
                .setCancelable(false)
                .show();
    }
    private void respondAllinAgree(int fromUserId, DialogInterface d, int w) {
        // Clearing the reference before responding lets the next request open its own dialog.
        allInRequestDialog = null;
        respondAllin(fromUserId, "agree");
    }
    private void respondAllinReject(int fromUserId, DialogInterface d, int w) {
        allInRequestDialog = null;
        respondAllin(fromUserId, "reject");
    }
    private void dismissAllinDialog() {
        if (allInRequestDialog != null && allInRequestDialog.isShowing()) allInRequestDialog.dismiss();
        allInRequestDialog = null;
    }
    /**
     * The reply goes to the shared action endpoint, naming the requester as target and "agree" or
     * "reject" as the answer.
     */
    private void respondAllin(int fromUserId, String decision) {
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("action", "allin_response");
        body.addProperty("target_user_id", fromUserId);
        body.addProperty("response", decision);
        apiService.gameJinhuaAction(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    speak("agree".equals(decision) ? "您已同意封顶开牌，开牌比大小" : "您已拒绝封顶开牌");
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
                // The room is refreshed whether the reply succeeded or not, so the pending state
                // follows the server.
                if (inRoom && roomId != null) loadRoom();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    // ========== 比牌请求弹窗 ==========
    private void showPkRequestDialog(JsonObject payload) {
        int fromSeat = JsonUtils.getInt(payload, "from_seat");
        int fromUserId = JsonUtils.getInt(payload, "from_user_id");
        int gameNo = JsonUtils.getInt(payload, "game_no");

        // 去重：同一局+同一发起者只弹一次
        String key = buildPkKey(fromUserId, gameNo);
        if (key.equals(pkRequestKey)) return;
        if (pkRequestDialog != null && pkRequestDialog.isShowing()) return;
        pkRequestKey = key;

        try {
            SoundManager.getInstance(this).playById(EventCodes.requestSound);
        } catch (Throwable ignore) {}
        speak((fromSeat + 1) + "号玩家向您发起比牌");
        String msg = (fromSeat + 1) + "号玩家想与您比牌，您是否同意比牌？";

        pkRequestDialog = new AlertDialog.Builder(this)
                .setTitle("比牌请求")
                .setMessage(msg)
                .setPositiveButton("同意比牌", (d, w) -> respondPkAgree(fromUserId, d, w))
                .setNegativeButton("拒绝比牌", (d, w) -> respondPkReject(fromUserId, d, w))
                .setCancelable(false)
                .show();
    }

    private void respondPkAgree(int fromUserId, DialogInterface d, int w) {
        // Clearing the reference lets a new request open its own dialog right away.
        pkRequestDialog = null;
        respondPk(fromUserId, "agree");
    }

    private void respondPkReject(int fromUserId, DialogInterface d, int w) {
        pkRequestDialog = null;
        respondPk(fromUserId, "reject");
    }

    private void dismissPkDialog() {
        if (pkRequestDialog != null && pkRequestDialog.isShowing()) pkRequestDialog.dismiss();
        pkRequestDialog = null;
    }

    /**
     * Same shape as respondAllin, with the compare response action.
     */
    private void respondPk(int fromUserId, String decision) {
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("action", "pk_response");
        body.addProperty("target_user_id", fromUserId);
        body.addProperty("response", decision);

        apiService.gameJinhuaAction(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    speak("agree".equals(decision) ? "您已同意比牌" : "您已拒绝比牌");
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
                if (inRoom && roomId != null) loadRoom();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    private void leaveRoom() {
        // Set before any request, so a fetchRooms finishing during the leave does not pull the
        // banker back into their own room.
        leaving = true;

        // 庄家离开时按自己的房间 id 离开
        if (isBanker && myRoomId > 0) {
            JsonObject body = new JsonObject();
            body.addProperty("room_id", myRoomId);
            apiService.gameJinhuaRoomLeave(accessToken, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isFinishing() || isDestroyed()) return;
                    // The server's message is spoken whether or not the leave succeeded.
                    speak(JsonUtils.getResponseErrorMessage(response));
                    myRoomId = -1;
                    isBanker = false;
                    updateRoomInfoLayout();
                    resetToLobby();
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    speak("网络错误：" + t.getMessage());
                    resetToLobby();
                }
            });
            return;
        }

        // 非庄家需要通知服务端
        if (roomId != null) {
            JsonObject body = new JsonObject();
            body.addProperty("room_id", roomId);
            apiService.gameJinhuaRoomLeave(accessToken, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isFinishing() || isDestroyed()) return;
                    speak(JsonUtils.getResponseErrorMessage(response));
                    resetToLobby();
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    speak("网络错误：" + t.getMessage());
                    resetToLobby();
                }
            });
            return;
        }

        resetToLobby();
    }

    // ========== 关房间 ==========
    private void onCloseRoomClicked(View v) { confirmCloseRoom(); }

    private void confirmCloseRoom() {
        // Without a banked room there is nothing to close, so the screen goes back to the lobby.
        if (myRoomId <= 0) { resetToLobby(); return; }
        new AlertDialog.Builder(this)
                .setTitle("关闭房间")
                .setMessage("确定关闭你的房间吗？若牌局进行中，将退款结算后关闭。")
                .setPositiveButton("确定关闭", (d, w) -> closeRoomConfirmed(d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void closeRoomConfirmed(DialogInterface d, int w) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", myRoomId);
        apiService.gameJinhuaRoomClose(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    speak(JsonUtils.getResponseErrorMessage(response));
                    // Closing the room being viewed returns to the lobby. Otherwise the room id
                    // and banker state are cleared here and the list is refreshed.
                    if (inRoom && roomId != null && myRoomId == roomId) {
                        resetToLobby();
                    } else {
                        myRoomId = -1;
                        isBanker = false;
                        updateRoomInfoLayout();
                        fetchRooms();
                    }
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    private void onLeaveClicked(View v) { handleBack(); }

    @Override
    public void onBackPressed() { handleBack(); }

    private void handleBack() {
        // Inside a room, back asks for confirmation and then leaves. In the lobby it finishes the
        // activity.
        if (inRoom) {
            new AlertDialog.Builder(this)
                    .setTitle("退出房间")
                    .setMessage("确定要退出房间吗？")
                    .setPositiveButton("确定退出", (d, w) -> leaveRoom())
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            finish();
        }
    }

    // ========== 创建房间 ==========
    private void onCreateRoomClicked(View v) { showCreateRoomDialog(); }

    private void showCreateRoomDialog() {
        View dv = getLayoutInflater().inflate(R.layout.dialog_jinhua_create_room, null);
        EditText potEdit = dv.findViewById(R.id.potCapEdit);
        EditText pwdEdit = dv.findViewById(R.id.passwordEdit);
        TextView limitText = dv.findViewById(R.id.potCapLabel);
        // The allowed range comes from the settings, or from the defaults if the settings call
        // failed.
        limitText.setText("彩池封顶（" + getCoinUnitName() + "，范围 " + potMin + " - " + potMax + "）");
        potEdit.setHint("彩池封顶（" + potMin + "~" + potMax + "）");

        new AlertDialog.Builder(this)
                .setTitle("开房间（当庄家）")
                .setView(dv)
                .setPositiveButton("开房", (d, w) -> submitCreateRoom(potEdit, pwdEdit, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitCreateRoom(EditText potEdit, EditText pwdEdit, DialogInterface d, int w) {
        long potVal;
        try {
            // Empty or non-numeric input is rejected with a spoken message and nothing is sent.
            potVal = Long.parseLong(potEdit.getText().toString().trim());
        } catch (Exception e) {
            speak("请输入正确的彩池封顶金额");
            return;
        }
        // For example, with potMin 1000 an entry of 500 is refused. The server is asked only for
        // values inside the range.
        if (potVal < potMin) { speak("彩池封顶不能低于 " + JsonUtils.toChineseNumber(potMin) + getCoinSuffix()); return; }
        if (potVal > potMax) { speak("彩池封顶不能超过 " + JsonUtils.toChineseNumber(potMax) + getCoinSuffix()); return; }

        String password = pwdEdit.getText().toString().trim();

        JsonObject body = new JsonObject();
        body.addProperty("pot_cap", potVal);
        body.addProperty("coin_type", coinType);
        // The password key is sent only when a password was typed.
        if (!password.isEmpty()) body.addProperty("password", password);

        apiService.gameJinhuaRoomOpen(accessToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    speak(JsonUtils.getResponseErrorMessage(response));
                    // fetchRooms is asynchronous. By the time it answers, inRoom is already true,
                    // so it only refreshes the lobby list and banner.
                    fetchRooms();
                    // The new room id is read from the top level of the reply, not from its data
                    // object.
                    int newRoomId = JsonUtils.getInt(response.body(), "room_id");
                    roomId = newRoomId;
                    isBanker = true;
                    myRoomId = newRoomId;
                    inRoom = true;
                    lastGameNo = -1;
                    showTable();
                    connectSocket();
                } else {
                    speak(JsonUtils.getResponseErrorMessage(response));
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误：" + t.getMessage());
            }
        });
    }

    private void updateRoomInfoLayout() {
        // A banked room shows the banner with its number and disables creating another room.
        if (myRoomId > 0) {
            roomInfoLayout.setVisibility(View.VISIBLE);
            roleText.setText("你正在坐庄（房间 #" + myRoomId + "）");
            createRoomButton.setEnabled(false);
            createRoomButton.setAlpha(0.5f);
            if (inviteFriendButton != null) inviteFriendButton.setVisibility(View.VISIBLE);
        } else {
            roomInfoLayout.setVisibility(View.GONE);
            createRoomButton.setEnabled(true);
            createRoomButton.setAlpha(1.0f);
            if (inviteFriendButton != null) inviteFriendButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Stops the poll ticker and voice while in the background. The socket and countdown
        // handler keep running.
        super.onPause();
        tickHandler.removeCallbacks(clockTicker);
        if (voiceManager != null) voiceManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming sets the room music scene, restarts the ticker and applies the voice room key
        // right away.
        BackgroundMusicManager.get(this).setScene("room");
        tickHandler.post(clockTicker);
        syncVoice();
    }

    /**
     * 房内语音对讲：在房间内时按房间 key 启用，否则暂停；是否可讲话取决于是否上桌。
     */
    private void syncVoice() {
        if (voiceManager == null) return;
        // Called every second by the ticker, so a user id, room or seat change reaches voice
        // within a second.
        voiceManager.setUserIdValue(myUserId);
        boolean effInRoom = inRoom && roomId != null;
        voiceManager.setRoomKey(effInRoom ? "jinhua_room_" + roomId : "");
        // Talking is enabled only while seated, while spectators keep listening in the room.
        voiceManager.setEnabled(isSeated);
        if (effInRoom) voiceManager.resume();
        else voiceManager.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown chain, the socket and the voice client. The ticker was already
        // removed in onPause.
        stopCountdownTimer();
        if (gameSocket != null) gameSocket.stop();
        if (voiceManager != null) voiceManager.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is forwarded, as granted or not.
        if (voiceManager != null && grantResults != null && grantResults.length > 0) {
            voiceManager.onPermissionResult(requestCode,
                    grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    // ========== util ==========
    private void speak(String text) {
        // Every message goes through the queue, so speak() waits behind earlier speech. speakNow
        // and speakCritical are used where a message must not wait.
        TtsManager.getInstance(this).speakQueued(text);
    }

    /** 倒计时定时器（每秒刷新） */
    private void startCountdownTimer() {
        // A second start while running is ignored, so snapshots cannot stack ticks.
        if (countdownRunning) return;
        countdownRunning = true;
        countdownHandler.postDelayed(countdownTick, 1000);
    }
    private void stopCountdownTimer() {
        countdownRunning = false;
        countdownHandler.removeCallbacks(countdownTick);
    }
    /** 每秒刷新状态栏倒计时文字，轮到自己的最后 5 秒每秒提示音 */
    private void updateCountdown() {
        if (!isCountdown) return;
        int nowSec = (int) (System.currentTimeMillis() / 1000);
        // Remaining seconds from the server's end time, clamped at 0.
        int remaining = Math.max(0, serverRoundEnd - nowSec);

        if (!isBetting) {
            // 等待开局倒计时
            statusText.setText(String.format(Locale.CHINA, "已就绪，倒计时 %d 秒后自动发牌开局", remaining));
            // Outside a betting turn the beep tracker is reset, so it cannot carry over into the
            // next turn.
            lastTickSecond = -1;
            return;
        }

        // 下注阶段：显示轮到谁 + 剩余时间
        statusText.setText(String.format(Locale.CHINA, "轮到 %s（剩 %d 秒，超时默认跟）", currentTurnName, remaining));
        // The last five seconds of this user's own turn beep once per second. For example, 5, 4,
        // 3, 2, 1 each beep once, and 0 is silent.
        if (isMyTurn && remaining >= 1 && remaining <= 5) {
            if (remaining != lastTickSecond) {
                try {
                    SoundManager.getInstance(this).playBeep();
                } catch (Throwable ignore) {}
                lastTickSecond = remaining;
            }
        } else {
            lastTickSecond = -1;
        }
    }

    /**
     * The seat is 0-based. Seat 0 becomes player 1.
     */
    private String formatSeatNumber(int seat) { return (seat + 1) + "号玩家"; }
    /**
     * Returns -1 when the user is not among the players or has no seat field.
     */
    private int getPlayerSeat(JsonObject gs, int uid) {
        JsonArray players = (gs.has("players") && gs.get("players").isJsonArray())
                ? gs.getAsJsonArray("players") : new JsonArray();
        for (JsonElement p : players) {
            if (!p.isJsonObject()) continue;
            JsonObject me = p.getAsJsonObject();
            if (JsonUtils.getInt(me, "user_id") == uid) {
                return JsonUtils.getIntOrDefault(me, "seat", -1);
            }
        }
        return -1;
    }

    /** 把 "♠A" 这类牌码转成中文读法（如"黑桃尖"） */
    private String formatCard(String card) {
        // Strings shorter than two characters come back unchanged, and null becomes "".
        if (card == null || card.length() < 2) return card == null ? "" : card;
        char suit = card.charAt(0);
        String rank = card.substring(1);
        String suitCn;
        switch (suit) {
            case '♠': suitCn = "黑桃"; break;
            case '♥': suitCn = "红桃"; break;
            case '♦': suitCn = "方块"; break;
            case '♣': suitCn = "梅花"; break;
            // A string not starting with one of the four suit symbols is returned unchanged.
            default: return card;
        }
        String rankCn;
        switch (rank) {
            case "2": rankCn = "二"; break;
            case "3": rankCn = "三"; break;
            case "4": rankCn = "四"; break;
            case "5": rankCn = "五"; break;
            case "6": rankCn = "六"; break;
            case "7": rankCn = "七"; break;
            case "8": rankCn = "八"; break;
            case "9": rankCn = "九"; break;
            case "10": rankCn = "十"; break;
            case "J": rankCn = "沟"; break;
            case "Q": rankCn = "圈"; break;
            case "A": rankCn = "尖"; break;
            // Ranks without a mapping are kept as written after the suit name.
            default: rankCn = rank; break;
        }
        return suitCn + rankCn;
    }
    private String formatCardList(JsonArray cards) {
        // Null or empty input gives "". Cards are joined with a full-width comma.
        if (cards == null || cards.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (JsonElement c : cards) {
            if (sb.length() > 0) sb.append("，");
            sb.append(formatCard(c.getAsString()));
        }
        return sb.toString();
    }

    /** 三张牌的牌型名（豹子/同花顺/金花/顺子/对子/235/杂牌） */
    private String formatHand(JsonArray cards) {
        if (cards == null || cards.size() != 3) return "";
        // J to A map to 11 to 14, and other ranks are parsed as numbers. Anything unparseable
        // becomes 0, which fits no straight.
        int[] rank = new int[3];
        char[] suit = new char[3];
        for (int i = 0; i < 3; i++) {
            String cs = cards.get(i).getAsString();
            // A card string too short to hold a suit and a rank gives no hand name.
            if (cs == null || cs.length() < 2) return "";
            suit[i] = cs.charAt(0);
            String r = cs.substring(1);
            switch (r) {
                case "J": rank[i] = 11; break;
                case "Q": rank[i] = 12; break;
                case "K": rank[i] = 13; break;
                case "A": rank[i] = 14; break;
                case "10": rank[i] = 10; break;
                default:
                    try { rank[i] = Integer.parseInt(r); } catch (Exception e) { rank[i] = 0; }
            }
        }
        boolean sameSuit = suit[0] == suit[1] && suit[1] == suit[2];
        int[] v = {rank[0], rank[1], rank[2]};
        Arrays.sort(v);
        boolean consecutive = (v[2] - v[1] == 1) && (v[1] - v[0] == 1);
        // A-2-3 也算顺子
        if (!consecutive && v[0] == 2 && v[1] == 3 && v[2] == 14) consecutive = true;
        boolean triple = rank[0] == rank[1] && rank[1] == rank[2];
        boolean pair = rank[0] == rank[1] || rank[1] == rank[2] || rank[0] == rank[2];
        // The checks run from strongest to weakest. For example, ♥A ♥2 ♥3 is same-suit and
        // consecutive, so it is a straight flush. ♠2 ♥3 ♦5 fails every earlier check and gets the
        // 2-3-5 label.
        if (triple) return "豹子";
        if (sameSuit && consecutive) return "同花顺";
        if (sameSuit) return "金花";
        if (consecutive) return "顺子";
        if (pair) return "对子";
        if (!sameSuit && v[0] == 2 && v[1] == 3 && v[2] == 5) return "235(克豹子)";
        return "杂牌";
    }
    /** 朗读自己的手牌 */
    private void speakMyHand() {
        JsonArray cards = myCards;
        // Falls back to selfState's cards when nothing is cached, and returns silently when no
        // cards are known.
        if (cards == null || cards.size() == 0) {
            // 没有缓存时从 selfState 取
            cards = null;
            if (selfState != null && selfState.has("cards") && selfState.get("cards").isJsonArray()) {
                cards = selfState.getAsJsonArray("cards");
            }
        }
        if (cards == null || cards.size() == 0) return;
        String hand = formatHand(cards);
        String list = formatCardList(cards);
        list = translateCardText(list);
        TtsManager.getInstance(this).speakQueued("你的牌面是" + hand + "，" + list);
    }

    private String getCoinSuffix() {
        // Gold uses the same word in both forms. Silver uses the short unit after amounts and the
        // full name in labels.
        if ("gold".equals(coinType)) {
            return "金币";
        }
        return "两";
    }
    private String getCoinUnitName() {
        if ("gold".equals(coinType)) {
            return "金币";
        }
        return "银两";
    }

    // ========== 玩家行 ==========
    /** 构建玩家行："N号玩家 昵称"、状态、牌面，并设置无障碍描述 */
    private void addPlayerRow(int uid, String name, int seat,
                              boolean looked, boolean isFolded, boolean isTurn,
                              String cardsText, String statusHint, int totalIn,
                              boolean showCard, String handText) {
        // A missing name becomes a label built from the user id. This user's row is marked "(me)".
        String nick = (name != null && !name.isEmpty()) ? name : "玩家" + uid;
        StringBuilder sb = new StringBuilder();
        if (seat >= 0) sb.append(formatSeatNumber(seat)).append(" ");
        sb.append(nick);
        if (uid == myUserId) sb.append("（我）");

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.setMargins(0, 4, 0, 4);
        row.setLayoutParams(rowLp);
        row.setPadding(12, 10, 12, 10);
        int bgColor = isTurn ? 0xFF3A3450 : (isFolded ? 0xFF221C24 : 0xFF241F33);
        row.setBackgroundColor(bgColor);

        TextView head = new TextView(this);
        head.setText(sb.toString());
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(15);
        head.setTypeface(null, isTurn ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        row.addView(head);

        StringBuilder status = new StringBuilder();
        // Folding takes precedence over the caller's hint. Only rows with no hint build look state
        // and stake from the flags.
        if (isFolded) {
            status.append("已弃牌");
        } else if (!statusHint.isEmpty()) {
            status.append(statusHint);
        } else {
            status.append(looked ? "已看牌" : "闷牌（未看）");
            if (totalIn > 0) {
                status.append("，已投 ").append(totalIn).append(getCoinSuffix());
                if (looked) status.append("（翻倍）");
            }
        }
        if (isTurn && !isFolded) status.append(" ｜ ⟶ 行动中");
        TextView info = new TextView(this);
        info.setText(status.toString());
        info.setTextColor(isFolded ? 0xFF8A8298 : 0xFFB0A8C0);
        info.setTextSize(13);
        row.addView(info);

        TextView cardsView = new TextView(this);
        // A folded row shows no cards. Cards are shown only when showCard is set and there is
        // text. Every other row shows "(not looked)".
        if (isFolded) {
            cardsView.setText("");
            cardsView.setTextColor(0xFF665F70);
        } else if (showCard && !cardsText.isEmpty()) {
            cardsView.setText(cardsText);
            cardsView.setTextColor(0xFFFFD54F);
            cardsView.setTextSize(20);
        } else if (!cardsText.isEmpty() && showCard) {
            cardsView.setText(cardsText);
            cardsView.setTextColor(0xFFFFD54F);
        } else {
            cardsView.setText("（未看牌）");
            cardsView.setTextColor(0xFF665F70);
        }
        cardsView.setTextSize(18);
        cardsView.setPadding(0, 4, 0, 0);
        row.addView(cardsView);

        // The row's accessibility description repeats the seat, name, state and revealed hand.
        // Amounts in it are spoken as Chinese numerals.
        StringBuilder desc = new StringBuilder();
        if (seat >= 0) desc.append(formatSeatNumber(seat)).append(" ");
        desc.append(nick);
        if (uid == myUserId) desc.append("，我自己");
        if (isFolded) {
            desc.append("，已弃牌");
        } else {
            if (!statusHint.isEmpty()) desc.append("，").append(statusHint);
            else {
                desc.append(looked ? "，已看牌" : "，闷牌未看");
                desc.append("，已投 ").append(JsonUtils.toChineseNumber(totalIn)).append(getCoinSuffix());
                if (looked) desc.append("（翻倍）");
            }
            if (showCard && !cardsText.isEmpty()) desc.append("，手牌 ").append(translateCardText(cardsText));
        }
        if (isTurn) desc.append("，正在行动");
        row.setContentDescription(desc.toString());

        // The child text views are excluded from accessibility, so a screen reader reads the row
        // as one item.
        head.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        info.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cardsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // 亮牌的玩家行点击朗读牌面
        if (showCard && !cardsText.isEmpty()) {
            String spoken = (seat >= 0 ? formatSeatNumber(seat) + " " : "") + nick + (uid == myUserId ? "，我自己" : "")
                + (handText.isEmpty() ? "" : "，牌面是" + handText) + "，手牌 " + translateCardText(cardsText);
            row.setClickable(true);
            row.setOnClickListener(v -> speakRaw(spoken, v));
        }

        // The long-press menu gets the viewed room, or the banked room when no room is viewed,
        // together with the banker id.
        RoomMenuHelper.bindLongPressMenu(this, row, nick, uid, "jinhua",
                roomId != null ? roomId : myRoomId, bankerId);
        playersLayout.addView(row);
    }

    /** 牌面文字若还是牌码（未含花色中文），逐张转成中文读法 */
    private String translateCardText(String cardsText) {
        if (cardsText == null || cardsText.isEmpty()) return "";
        // Text that already contains a suit name is returned as is. Other text is split on spaces
        // and each part converted by formatCard.
        if (!cardsText.contains("黑桃") && !cardsText.contains("红桃") && !cardsText.contains("方块")
                && !cardsText.contains("梅花")) {
            String[] parts = cardsText.split(" ");
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "");
                    sb.append(formatCard(part));
                }
            }
            cardsText = sb.toString();
        }
        return cardsText;
    }

    private void refreshMyBalance() {
        // Gold reads gold.balance from the body without a success check. Silver requires success
        // and reads balance from data, defaulting to 0.
        if ("gold".equals(coinType)) {
            // 金币余额
            apiService.goldMe(accessToken).enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    balanceText.setText("当前" + getCoinUnitName() + ": 网络错误");
                }
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isFinishing() || isDestroyed()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        JsonObject b = response.body();
                        JsonObject gold = b.has("gold") && b.get("gold").isJsonObject()
                                ? b.getAsJsonObject("gold") : null;
                        long v = gold != null && gold.has("balance") ? gold.get("balance").getAsLong() : 0;
                        myBalance = v;
                        balanceText.setText("当前" + getCoinUnitName() + ": " + v);
                    } else {
                        balanceText.setText("当前" + getCoinUnitName() + ": 获取失败");
                    }
                }
            });
            return;
        }
        // 银两余额
        apiService.silverBalance(accessToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                balanceText.setText("当前" + getCoinUnitName() + ": 网络错误");
            }
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject data = JsonUtils.getDataObject(response.body());
                    long balance = JsonUtils.getLongOrDefault(data, "balance", 0);
                    myBalance = balance;
                    balanceText.setText("当前" + getCoinUnitName() + ": " + balance);
                } else {
                    balanceText.setText("当前" + getCoinUnitName() + ": 获取失败");
                }
            }
        });
    }

    private void onInviteFriendClicked(View v) {
        openInviteFriend();
    }

    private void openInviteFriend() {
        // Invites to the viewed room, or else to the banked room. With neither, the user is asked
        // to open a room first.
        int targetRoomId = roomId != null ? roomId : myRoomId;
        if (targetRoomId <= 0) {
            speak("请先开房间，再邀请好友");
            return;
        }
        FriendInviteHelper.inviteOnlineFriends(
                this,
                "jinhua",
                targetRoomId,
                false,
                false);
    }

    /**
     * The clicked view is not used. The text is queued like any other speech.
     */
    private void speakRaw(String t, View v) { TtsManager.getInstance(this).speakQueued(t); }
    /**
     * Both keys use the same requester_room_game format with the current roomId. Pending compare
     * and cap requests are tracked separately because each has its own field.
     */
    private String buildPkKey(int fromUserId, int gameNo) { return fromUserId + "_" + roomId + "_" + gameNo; }
    private String buildAllInKey(int fromUserId, int gameNo) { return fromUserId + "_" + roomId + "_" + gameNo; }
    /**
     * Only numeric entries that equal the id count. A null array means no one is seated.
     */
    private boolean isUserSeated(JsonArray seated, int uid) {
        if (seated == null) return false;
        for (JsonElement e : seated) {
            if (e.isJsonPrimitive() && e.getAsInt() == uid) return true;
        }
        return false;
    }
    /**
     * An unknown user falls back to the numeric id as a string, so the turn text still names
     * someone.
     */
    private String getPlayerName(JsonObject gs, int uid) {
        JsonArray players = (gs.has("players") && gs.get("players").isJsonArray()) ? gs.getAsJsonArray("players") : new JsonArray();
        for (JsonElement p : players) {
            if (p.isJsonObject() && JsonUtils.getInt(p.getAsJsonObject(), "user_id") == uid) {
                return JsonUtils.getStringField(p.getAsJsonObject(), "name");
            }
        }
        return String.valueOf(uid);
    }

    // Package-level accessors for CreateRoomCallback and CloseRoomCallback, which handle the replies
    // of opening and closing a room.
    static void speakTo(JinhuaActivity a, String text) { a.speak(text); }
    /**
     * These setters only write fields and trigger no redraw. connectSocketOf reads roomId and
     * inRoom, so those should be set before it is called.
     */
    static void setMyRoomId(JinhuaActivity a, int rid) { a.myRoomId = rid; }
    static void setRoomId(JinhuaActivity a, int rid) { a.roomId = rid; }
    static void setBanker(JinhuaActivity a, boolean banker) { a.isBanker = banker; }
    static void setInRoom(JinhuaActivity a, boolean in) { a.inRoom = in; }
    static void setLastGameNo(JinhuaActivity a, int gameNo) { a.lastGameNo = gameNo; }
    static void updateRoomPanelOf(JinhuaActivity a) { a.updateRoomInfoLayout(); }
    static void showTableOf(JinhuaActivity a) { a.showTable(); }
    static void connectSocketOf(JinhuaActivity a) { a.connectSocket(); }
    static void resetToLobbyOf(JinhuaActivity a) { a.resetToLobby(); }
}
