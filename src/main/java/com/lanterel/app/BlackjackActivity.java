/*
 * Runs a blackjack room lobby and table screen. The lobby lists rooms of the current coin type and
 * lets the user open, join or close a room. The table shows seats, hands and countdowns and sends
 * look, hit and stand actions. Successful opens, joins, bot invites, seat changes and actions all
 * end in loadRoomState, which rewrites the shared fields (owner, seated, tableStatus, gameData,
 * selfHand, deadlines) that the buttons, timer text and voice sync read. Spoken announcements are
 * deduplicated by remembered game numbers, turn holder and per-seat card counts, so repeated
 * snapshots of the same state stay silent. The socket subscribes by inRoom and roomId when it is
 * built, so the open, join, close and leave paths call connectSocket again after changing them.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 21点房间大厅与牌桌
public class BlackjackActivity extends AppCompatActivity {
    // 金额类型：silver=银两 / gold=金币，由 intent 的 coin_type 决定
    private String coinType = "silver";

    // 房间列表界面控件
    private LinearLayout lobbyLayout, tableLayout, ownerLayout;
    /**
     * leaveButton closes the room this user owns, identified by myRoomId, not whichever room is
     * currently open; backButton simply finishes the activity.
     */
    private Button backButton, createRoomButton, refreshButton, leaveButton;
    /**
     * The list's height is set explicitly by measureListHeight after each load, so it is sized to
     * the sum of its rows rather than to the layout's default.
     */
    private ListView roomListView;
    /**
     * emptyHintText is shown when the coin-filtered room list comes back empty; ownRoomText is the
     * banner filled by updateLayout when myRoomId is positive.
     */
    private TextView emptyHintText, ownRoomText;
    // 桌面界面控件
    private TextView ownerInfoText, balanceText, statusText;
    /**
     * Filled by renderPlayers, either with member rows while no game runs or with one cell per
     * seat during a game.
     */
    private LinearLayout playersLayout;
    /**
     * look, hit and stand are enabled only when the latest snapshot says it is this user's turn
     * and the status is not waiting; seatButton is hidden while the table is playing.
     */
    private Button lookButton, hitButton, standButton, historyButton, seatButton;
    /**
     * Visible only to the room owner while the table is waiting; it passes the members_info array
     * from the latest snapshot to the player management dialog.
     */
    private Button shareButton;    // 玩家管理按钮
    // 房主等待阶段可见的按钮与邀请按钮
    private Button chatButton, inviteBotButton, inviteButton, friendInviteButton;

    /**
     * Created once in onCreate; every request in this class is queued asynchronously with enqueue,
     * and Retrofit on Android delivers the callbacks on the main thread.
     */
    private ApiService apiService;
    /**
     * Authorization header built once in onCreate; when it is empty the activity finishes before
     * any request is sent.
     */
    private String token;
    /**
     * Replaced on every connectSocket call; the previous client is stopped first so only one
     * connection feeds the listener.
     */
    private GameWebSocketClient socketClient;
    // 语音+耳机管理器
    private GameClient voiceManager;
    /**
     * userId comes from the /me call and stays -1 until it succeeds; cachedUserId is the user_id
     * in the game's self hand and is preferred by myUserId.
     */
    private int userId = -1, cachedUserId = -1;
    /**
     * Null while in the lobby; the open, join, close and leave paths set or clear it together with
     * inRoom, and most room actions return early when it is null.
     */
    private Integer roomId = null;
    /**
     * Room owner from the snapshot, passed to every long-press member menu so the menu can tell
     * the owner apart.
     */
    private int ownerId = -1;
    /**
     * Filled from my_room_id in the room list or from a successful open; -1 means none.
     * requestJoinRoom skips the password prompt for this id.
     */
    private int myRoomId = -1;      // 我开的房间ID（有就显示在大厅横幅）
    /**
     * owner and seated are overwritten by each room snapshot; seated decides whether toggleSeat
     * sends seat or stand and is passed to the voice manager as its enabled flag.
     */
    private boolean inRoom = false, owner = false, seated = false;
    /**
     * Seated player count from the snapshot, shown in the owner line and the waiting and countdown
     * status text.
     */
    private int seatedCount = 0;
    /**
     * Last table status from the snapshot; it chooses the exit dialog text and whether owner-only
     * buttons are shown.
     */
    private String tableStatus = "waiting";
    /**
     * Last room data object, read later by the share button and by renderPlayers for members_info.
     */
    private JsonObject roomData = null;
    /**
     * game_no of the last game whose start was announced; it is reset to -1 whenever loadRoomState
     * sees a different room, so a new room's game 1 is still announced.
     */
    private int lastGameNo = -1;
    /**
     * User whose turn was last announced; announceGameStart writes it too, so the turn line it
     * speaks is not repeated by the turn check that follows in loadRoomState.
     */
    private int turnUserId = -1;
    // 每座位的牌张数，用于检测谁叫了牌并播报
    private final Map<Integer, Integer> seatCardCounts = new HashMap<>();
    // 局号/轮次记录所属的房间号，房间切换时清掉局号与轮次记录
    private long lastStartedRoomId = -1;

    // 设置项（从服务器拉取）
    private long betMin = 1000, betMax = 100000;
    private int rakePercent = 20;

    // 单局最大玩家数（从 /games/blackjack/settings 拉，默认9）
    private int maxPlayers = 9;

    // 开局倒计时秒数（从 /games/blackjack/settings 拉，默认30）
    private int startCountdown = 30;

    // 玩家决策秒数（从 /games/blackjack/settings 拉，默认30）
    private int actionSeconds = 30;

    // 对局数据缓存
    private JsonObject gameData = null;
    /**
     * The self object of the current game, or null outside a game; speakMyHand reads its cards and
     * myUserId falls back to its user_id.
     */
    private JsonObject selfHand = null;
    private int betAmount = 0;
    // 已播报结算的局号
    private int lastSettledGameNo = -1;
    /**
     * Room id of the last snapshot shown; when loadRoomState sees a roomId that differs,
     * snapshotReady is cleared so the new room's latest result is recorded silently instead of
     * being announced.
     */
    private long lastRoomId = -1;
    private boolean firstLoad = true;
    // 是否已拿到当前房间的首次快照（首次快照不补播历史结算）
    private boolean snapshotReady = false;
    // 本次开局倒计时内是否已播报过参与成功
    private boolean joinedPending = false;

    /**
     * Main-looper handler that carries roomPollTask from onCreate until onDestroy removes it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * elapsedRealtime of the last socket message; starting at 0 makes the gap look huge, so
     * polling runs every second until the first message arrives.
     */
    private volatile long lastUpdateTime = 0;   // 最近一次收到 ws 消息的时间

    // ws 超过 3 秒无消息时轮询房间状态，并同步语音状态
    private final Runnable roomPollTask = new Runnable() {
        public void run() {
            // elapsedRealtime is monotonic, so changes to the wall clock cannot fake or hide a
            // quiet gap.
            long now = SystemClock.elapsedRealtime();
            long deltaMs = now - lastUpdateTime;
            // Example: last message at 10,000 ms and now 13,500 ms gives a gap of 3,500 ms, above
            // 3,000, so the room is fetched; while messages keep coming each one already triggers
            // loadRoomState and this branch is skipped.
            if (inRoom && roomId != null && deltaMs > 3000) {
                loadRoomState();
            }
            // Runs on every tick, in or out of a room, so the voice channel follows joins and
            // leaves within about a second.
            syncVoice();
            // Reposts itself; the loop ends only when onDestroy removes the callback.
            uiHandler.postDelayed(this, 1000);
        }
    };

    // 牌桌阶段定时器：1=对局进行中（turnDeadline=决策截止秒）、2=开局倒计时（startDeadline=开局时间秒）
    private int turnDeadline = 0;
    /**
     * Epoch seconds at which the game starts, taken from start_at; 0 means no countdown can be
     * shown.
     */
    private int startDeadline = 0;
    /**
     * Read by tickTable to choose which text to draw; it is not cleared when the table returns to
     * waiting, but tickTable returns early then because timerActive is false.
     */
    private int tablePhase = 0;
    /**
     * True only when the current phase has a positive deadline; it gates tickTable.
     */
    private boolean timerActive = false;
    // 是否轮到自己
    private boolean myTurn = false;
    // 决策最后5秒提示音已播到的秒数
    private int lastWarnSecond = -1;
    // 开局倒计时显示的上桌人数
    private int startPlayerCount = 0;

    // 每秒刷新倒计时文案的定时器
    private boolean timerRunning = false;
    /**
     * Main-looper handler used only for countdownTask, so stopTimer removes just that task.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    private final Runnable countdownTask = new Runnable() {
        public void run() {
            // Refreshes the status line from the stored deadlines; it does nothing while
            // timerActive is false.
            tickTable();
            // Keeps ticking once a second until stopTimer clears timerRunning, which happens only
            // in onDestroy, so the loop idles between phases instead of stopping.
            if (timerRunning) timerHandler.postDelayed(this, 1000);
        }
    };

    // 房间列表条目
    private static class RoomItem {
        /**
         * Plain value holder built from one entry of the rooms array in loadRoomList.
         */
        int roomId, betAmount, seatedCount, memberCount, potAmount;
        String ownerName, status;
        boolean hasPassword;

        RoomItem(int id, String owner, String st, int bet, int seated, int members, int pot, boolean pw) {
            roomId = id; ownerName = owner; status = st; betAmount = bet; seatedCount = seated;
            memberCount = members; potAmount = pot; hasPassword = pw;
        }

        public String toString() {
            String stStr;
            // Any status other than playing or closed, including waiting or an unknown value, is
            // labelled as waiting.
            if ("playing".equals(status)) stStr = "进行中";
            else if ("closed".equals(status)) stStr = "已关闭";
            else stStr = "等待中";
            String pwTag = hasPassword ? "【加密】" : "";
            // Example: a password room with owner name X, bet 5000, 3 seated and status playing
            // renders as 【加密】房主:X | 每人押注:5000 | 上桌:3人 | 进行中; Locale.CHINA keeps the digits in a
            // fixed format.
            return String.format(Locale.CHINA, "%s房主:%s | 每人押注:%d | 上桌:%d人 | %s", pwTag, ownerName, betAmount, seatedCount, stStr);
        }
    }

    // 房间列表适配器
    private class RoomListAdapter extends android.widget.BaseAdapter {
        /**
         * Held by reference; loadRoomList builds a new list and a new adapter on each load instead
         * of changing this one.
         */
        private final List<RoomItem> rooms;

        RoomListAdapter(List<RoomItem> r) { rooms = r; }

        public int getCount() { return rooms.size(); }

        public Object getItem(int pos) { return rooms.get(pos); }

        /**
         * The position doubles as the id, so ids are meaningful only within one loaded list.
         */
        public long getItemId(int pos) { return pos; }

        public View getView(int pos, View convert, ViewGroup parent) {
            // Reuses the recycled view when one is given; the cast holds because this adapter only
            // ever returns TextViews, and measureListHeight passes null so it always gets a fresh
            // view to measure.
            TextView tv = (TextView) (convert == null ? new TextView(BlackjackActivity.this) : convert);
            tv.setText(rooms.get(pos).toString());
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(15);
            tv.setPadding(12, 16, 12, 16);
            tv.setBackgroundColor(0xFF2E2940);
            return tv;
        }
    }

    // 返回键拦截：已在房间内时弹退出确认
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Inside a room, back opens the exit confirmation instead of leaving the screen, so the
        // server is told about the leave before the lobby is shown.
        if (inRoom && roomId != null) {
            showInRoomMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Any coin_type other than gold, including a missing extra, falls back to silver; the
        // value filters the room list and is sent when opening a room.
        coinType = "gold".equals(getIntent().getStringExtra("coin_type")) ? "gold" : "silver";
        setContentView(R.layout.activity_blackjack);
        lobbyLayout = findViewById(R.id.lobby_layout);
        tableLayout = findViewById(R.id.table_layout);
        ownerLayout = findViewById(R.id.owner_layout);
        backButton = findViewById(R.id.back_button);
        createRoomButton = findViewById(R.id.create_room_button);
        refreshButton = findViewById(R.id.refresh_button);
        leaveButton = findViewById(R.id.leave_button);
        roomListView = findViewById(R.id.room_list_view);
        emptyHintText = findViewById(R.id.empty_hint_text);
        ownRoomText = findViewById(R.id.own_room_text);
        ownerInfoText = findViewById(R.id.owner_info_text);
        balanceText = findViewById(R.id.balance_text);
        statusText = findViewById(R.id.status_text);
        playersLayout = findViewById(R.id.players_layout);
        lookButton = findViewById(R.id.look_button);
        hitButton = findViewById(R.id.hit_button);
        standButton = findViewById(R.id.stand_button);
        historyButton = findViewById(R.id.history_button);
        seatButton = findViewById(R.id.seat_button);
        shareButton = findViewById(R.id.share_button);
        chatButton = findViewById(R.id.chat_button);
        inviteBotButton = findViewById(R.id.invite_bot_button);

        // One service instance is shared by all requests below.
        apiService = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);

        // 语音+耳机按钮绑定
        voiceManager = new GameClient(this, apiService, token, "", 0,
                this::speakVoice);
        // The voice manager is built before the login check; syncVoice later supplies the user id,
        // room key and enabled flag on each poll tick.
        voiceManager.bindButtons(
                findViewById(R.id.headset_button),
                findViewById(R.id.headset_volume_button)
        );

        // token 为空提示登录，否则拉取我的 userId
        if (token.isEmpty()) {
            // Finishing and returning here means no listeners, socket, settings load or polling
            // are ever set up without a token.
            speak("未登录，请先登录");
            finish();
            return;
        }
        // A failure or unsuccessful body leaves userId at -1; later code then falls back to the
        // self user_id inside game data.
        apiService.me(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject userJson = body;
                // Accepts either shape of reply: user fields at the top level, or nested under a
                // user object.
                if (body.has("user") && body.get("user").isJsonObject()) userJson = body.getAsJsonObject("user");
                if (userJson != null) userId = JsonUtils.getInt(userJson, "user_id");
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });

        backButton.setOnClickListener(this::onBackClicked);
        createRoomButton.setOnClickListener(v -> showCreateRoomDialog());
        refreshButton.setOnClickListener(this::onRefreshClicked);
        leaveButton.setOnClickListener(v -> closeMyRoom());
        seatButton.setOnClickListener(this::onSeatClicked);
        // 玩家管理弹窗
        shareButton.setOnClickListener(v -> {
            // Uses members_info from the latest snapshot, or an empty array before any snapshot
            // has arrived; -1 stands for no current room.
            JsonArray membersInfo = (roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray())
                    ? roomData.getAsJsonArray("members_info")
                    : new JsonArray();
            RoomMenuHelper.showPlayerManageDialog(this, "blackjack", roomId != null ? roomId : -1, membersInfo);
        });
        chatButton.setOnClickListener(this::onBlacklistClicked);
        inviteBotButton.setOnClickListener(v -> inviteBot());
        // 两个邀请按钮都打开邀请好友
        inviteButton = findViewById(R.id.invite_button);
        friendInviteButton = findViewById(R.id.friend_invite_button);
        inviteButton.setOnClickListener(this::onInviteClicked);
        friendInviteButton.setOnClickListener(v -> openInviteFriend());
        lookButton.setOnClickListener(this::onLookClicked);
        // Hit goes straight to sendAction; its reply is announced from the returned card, not from
        // a later snapshot.
        hitButton.setOnClickListener(v -> sendAction("hit"));
        standButton.setOnClickListener(this::onStandClicked);
        historyButton.setOnClickListener(this::onHistoryClicked);
        roomListView.setOnItemClickListener(this::onRoomItemClick);

        // Settings and the room list load in parallel; the socket starts in lobby mode because
        // inRoom is still false, so it only receives lobby broadcasts.
        loadSettings();
        loadRoomList();
        connectSocket();

        // Creates the speech singleton early so it can initialise before the first announcement.
        TtsManager.getInstance(this);
        // First poll tick runs one second after creation.
        uiHandler.postDelayed(roomPollTask, 1000);

        // Auto-join from the launching intent, e.g. auto_room_id 42 with auto_has_password true;
        // myRoomId is still -1 at this point because the room list reply has not been handled yet,
        // so a password room goes through the prompt.
        int autoRoomId = getIntent().getIntExtra("auto_room_id", -1);
        if (autoRoomId > 0) {
            boolean hasPw = getIntent().getBooleanExtra("auto_has_password", false);
            requestJoinRoom(autoRoomId, hasPw);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown loop, the poll loop, the socket and the voice manager so none of
        // them fire on a destroyed activity.
        stopTimer();
        uiHandler.removeCallbacks(roomPollTask);
        if (socketClient != null) socketClient.stop();
        // 释放语音管理器
        if (voiceManager != null) voiceManager.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Voice is paused whenever the screen leaves the foreground; onResume's syncVoice resumes
        // it only when still inside a room.
        if (voiceManager != null) voiceManager.pause();
    }

    // 权限回调转发到 GameClient（麦克风权限申请结果）
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is forwarded; an empty result array, as when the request is
        // cancelled, is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (voiceManager != null && grantResults != null && grantResults.length > 0) {
            voiceManager.onPermissionResult(requestCode, grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switches background music to the room scene every time the screen returns.
        BackgroundMusicManager.get(this).setScene("room");
        syncVoice();
    }

    // 同步语音管理器状态（userId / 频道 / 是否上桌 / 暂停恢复）
    private void syncVoice() {
        // Example: in room 17 the channel key is blackjack_room_17 and voice resumes; in the lobby
        // the key is empty and voice is paused; the enabled flag follows seated.
        if (voiceManager == null) return;
        voiceManager.setUserIdValue(userId);
        boolean activeRoom = inRoom && roomId != null;
        voiceManager.setRoomKey(activeRoom ? "blackjack_room_" + roomId : "");
        voiceManager.setEnabled(seated);
        if (activeRoom) voiceManager.resume();
        else voiceManager.pause();
    }

    private void onBackClicked(View v) { finish(); }

    // 刷新列表
    private void onRefreshClicked(View v) { loadRoomList(); }

    // 点击房间列表条目
    private void onRoomItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The tapped item carries the room id and password flag needed to decide whether to
        // prompt.
        RoomItem item = (RoomItem) parent.getItemAtPosition(pos);
        if (item == null) return;
        requestJoinRoom(item.roomId, item.hasPassword);
    }

    // 申请加入指定房间；加密且不是自己开的房间时先弹密码输入
    private void requestJoinRoom(int targetRoomId, boolean hasPassword) {
        // The owner re-entering their own encrypted room is not asked for the password.
        if (hasPassword && myRoomId != targetRoomId) {
            promptPasswordAndJoin(targetRoomId);
            return;
        }
        tryJoinRoom(targetRoomId, "");
    }

    // 弹密码框进入加密房间
    private void promptPasswordAndJoin(int targetRoomId) {
        // Masked text field so the typed password is hidden.
        EditText et = new EditText(this);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setHint("请输入房间密码");
        // The text is trimmed; a password that is empty after trimming is sent as no password at
        // all, because tryJoinRoom omits the field.
        new AlertDialog.Builder(this).setTitle("该房间已加密").setView(et)
                .setPositiveButton("进入", (d, w) -> tryJoinRoom(targetRoomId, et.getText().toString().trim()))
                .setNegativeButton("取消", null).show();
    }

    // 加载设置
    private void loadSettings() {
        // Failures keep the built-in defaults, so the create dialog still shows a range.
        apiService.gameBlackjackSettings(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // A body without a code is ignored, keeping current values.
                if (body == null || body.get("code") == null) return;
                // Only code 0 applies values; each missing key keeps the value already held, e.g.
                // data with just bet_min 500 changes betMin to 500 and leaves the rest alone.
                if (body.get("code").getAsInt() == 0) {
                    JsonObject d = body.getAsJsonObject("data");
                    betMin = d.has("bet_min") ? d.get("bet_min").getAsLong() : betMin;
                    betMax = d.has("bet_max") ? d.get("bet_max").getAsLong() : betMax;
                    rakePercent = d.has("rake_percent") ? d.get("rake_percent").getAsInt() : rakePercent;
                    maxPlayers = d.has("max_players") ? d.get("max_players").getAsInt() : maxPlayers;
                    startCountdown = d.has("start_countdown") ? d.get("start_countdown").getAsInt() : startCountdown;
                    actionSeconds = d.has("action_seconds") ? d.get("action_seconds").getAsInt() : actionSeconds;
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    // 上桌/下桌
    private void onSeatClicked(View v) { toggleSeat(); }

    private void onBlacklistClicked(View v) {
        // -1 is passed when no room is open.
        RoomMenuHelper.openBlacklistManagerQuietly(this, "blackjack", roomId != null ? roomId : -1);
    }

    // 邀请
    private void onInviteClicked(View v) { openInviteFriend(); }

    // 看牌
    private void onLookClicked(View v) { sendAction("look"); }

    // 停牌
    private void onStandClicked(View v) { sendAction("stand"); }

    // 开牌记录
    private void onHistoryClicked(View v) { loadHistory(); }

    // 大厅布局：有自己开的房间时显示横幅与邀请按钮
    private void updateLayout() {
        // Always shows the lobby and hides the table; every path that drops out of a room ends
        // here.
        lobbyLayout.setVisibility(View.VISIBLE);
        tableLayout.setVisibility(View.GONE);
        if (myRoomId > 0) {
            ownerLayout.setVisibility(View.VISIBLE);
            ownRoomText.setText("你开的房间（房间号 " + myRoomId + "）");
            // The invite button exists only when the user owns a room, since openInviteFriend
            // needs a room id.
            if (inviteButton != null) inviteButton.setVisibility(View.VISIBLE);
        } else {
            ownerLayout.setVisibility(View.GONE);
            if (inviteButton != null) inviteButton.setVisibility(View.GONE);
        }
    }

    // 牌桌布局
    private void showTable() {
        // Switches to the table view and records the shown room in lastRoomId; loadRoomState
        // compares lastRoomId before calling this, which is how it detects a room change.
        lobbyLayout.setVisibility(View.GONE);
        tableLayout.setVisibility(View.VISIBLE);
        ownerLayout.setVisibility(View.GONE);
        lastRoomId = roomId != null ? roomId : -1L;
    }

    /**
     * Rebuilds the lobby list from scratch; called at start, after open, close and leave, on
     * refresh and on lobby socket messages while in the lobby.
     */
    private void loadRoomList() {
        apiService.gameBlackjackRooms(token).enqueue(new Callback<JsonObject>() {
            // 列表数据设置后按内容重算高度
            private void remeasureRoomList() {
                // Runs after the new adapter is attached so the list has a width to measure
                // against.
                measureListHeight(roomListView);
            }
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    speak("加载房间失败");
                    return;
                }
                JsonObject d = body.getAsJsonObject("data");
                // A missing or JSON null my_room_id means the user owns no room and becomes -1.
                myRoomId = d.has("my_room_id") && !d.get("my_room_id").isJsonNull() ? d.get("my_room_id").getAsInt() : -1;
                JsonArray arr = d.getAsJsonArray("rooms");
                List<RoomItem> items = new ArrayList<>();
                if (arr != null) {
                    for (JsonElement e : arr) {
                        JsonObject o = e.getAsJsonObject();
                        // A room without coin_type counts as silver.
                        String coin = o.has("coin_type") ? o.get("coin_type").getAsString() : "silver";
                        // Rooms of the other coin type are skipped, so gold and silver screens
                        // never show each other's rooms.
                        if (!coin.equals(coinType)) continue;  // 只显示当前金额类型的房间
                        // room_id, status and bet_amount must be present; the other fields fall
                        // back to empty or 0.
                        items.add(new RoomItem(
                                o.get("room_id").getAsInt(),
                                o.has("owner_name") ? o.get("owner_name").getAsString() : "",
                                o.get("status").getAsString(),
                                o.get("bet_amount").getAsInt(),
                                o.has("seated_count") ? o.get("seated_count").getAsInt() : 0,
                                o.has("members") ? o.get("members").getAsInt() : 0,
                                o.has("pot") ? o.get("pot").getAsInt() : 0,
                                o.has("has_password") && o.get("has_password").getAsBoolean()
                        ));
                    }
                }
                RoomListAdapter adapter = new RoomListAdapter(items);
                roomListView.setAdapter(adapter);
                // Posted so the height is computed after the list has been laid out with the new
                // adapter.
                roomListView.post(this::remeasureRoomList);
                emptyHintText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // The lobby layout is touched only in the lobby, so a list refresh after opening a
                // room does not hide the table.
                if (!inRoom) updateLayout();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误，加载房间失败");
            }
        });
    }

    // 创建房间弹窗
    private void showCreateRoomDialog() {
        // Validates the bet locally against the loaded range before any request is sent.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("开21点房间");
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_blackjack_create, null);
        EditText betInput = dialogView.findViewById(R.id.bet_input);
        EditText pwdInput = dialogView.findViewById(R.id.password_input);
        TextView tipText = dialogView.findViewById(R.id.settings_tip);
        String unit = coinName();
        // The unit text is concatenated into the format string, then the loaded bet range fills
        // the two %d slots.
        tipText.setText(String.format(Locale.CHINA, "押注（" + unit + "，范围 %d - %d）", betMin, betMax));
        builder.setView(dialogView);
        builder.setPositiveButton("开房", (dialog, which) -> {
            String betStr = betInput.getText().toString().trim();
            // An empty bet is rejected with a spoken prompt and no request is sent.
            if (betStr.isEmpty()) { speak("请输入押注金额"); return;
            }
            long bet;
            try {
                // Non-numeric or overflowing input throws and is rejected as invalid.
                bet = Long.parseLong(betStr);
            } catch (Exception e) {
                speak("押注金额无效");
                return;
            }
            // The range is inclusive: with betMin 1000 and betMax 100000, 999 is rejected while
            // 1000 and 100000 pass.
            if (bet < betMin) { speak("押注金额不能低于 " + JsonUtils.toChineseNumber(betMin)); return;
            }
            if (bet > betMax) { speak("押注金额不能超过 " + JsonUtils.toChineseNumber(betMax)); return;
            }
            // An empty password opens an open room, because requestOpenRoom adds the field only
            // when non-empty.
            String password = pwdInput.getText().toString().trim();
            requestOpenRoom(bet, password);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    // 请求开房
    private void requestOpenRoom(long betAmount, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("bet_amount", betAmount);
        // The password field is left out entirely for open rooms.
        if (password != null && !password.isEmpty()) body.addProperty("password", password);
        // The coin type is sent so the room is listed only on screens of the same type.
        body.addProperty("coin_type", coinType);
        apiService.gameBlackjackRoomOpen(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                if (b == null || b.get("code") == null) { speak("开房失败"); return;
                }
                if (b.get("code").getAsInt() != 0) {
                    speak(b.has("message") ? b.get("message").getAsString() : "开房失败");
                    return;
                }
                speak("开房成功");
                // The new room id comes from data.room_id; the owner enters the new room directly.
                myRoomId = b.getAsJsonObject("data").get("room_id").getAsInt();
                roomId = myRoomId;
                inRoom = true;
                // Forget the last announced result so results from this room's games are compared
                // from scratch.
                lastSettledGameNo = -1;
                // Order matters: load the table, refresh the list so myRoomId and the banner are
                // current, then reconnect so the socket subscribes to the room channel now that
                // inRoom is true.
                loadRoomState();
                loadRoomList();
                connectSocket();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误，开房失败");
            }
        });
    }

    // 进入房间
    private void tryJoinRoom(int targetRoomId, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", targetRoomId);
        if (password != null && !password.isEmpty()) body.addProperty("password", password);
        apiService.gameBlackjackRoomJoin(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                if (b == null || b.get("code") == null) { speak("进入房间失败"); return;
                }
                if (b.get("code").getAsInt() != 0) {
                    speak(b.has("message") ? b.get("message").getAsString() : "进入房间失败");
                    return;
                }
                // Room state is set only after the server accepts the join.
                roomId = targetRoomId;
                inRoom = true;
                lastSettledGameNo = -1;
                // The first snapshot of the joined room will record the latest result without
                // announcing it.
                snapshotReady = false;
                loadRoomState();
                // Reconnect so the socket now receives this room's updates.
                connectSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("进入房间失败");
            }
        });
    }

    private void inviteBot() {
        // Needs a current room; does nothing in the lobby.
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        apiService.gameBlackjackRoomAddAi(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                if (b == null || b.get("code") == null) {
                    ToastUtil.showToast(BlackjackActivity.this, "邀请失败");
                    return;
                }
                if (b.get("code").getAsInt() != 0) {
                    ToastUtil.showToast(BlackjackActivity.this, b.has("message") ? b.get("message").getAsString() : "邀请失败");
                    return;
                }
                ToastUtil.showToast(BlackjackActivity.this, "已邀请一个机器人");
                speak("已邀请机器人");
                // Reload so the bot appears among the members.
                loadRoomState();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(BlackjackActivity.this, "网络错误，邀请失败");
            }
        });
    }

    private void connectSocket() {
        // Stops the previous client before building a new one.
        if (socketClient != null) socketClient.stop();
        // 在房间时按 roomId 订阅房间频道，不在房间时只收大厅广播
        socketClient = new GameWebSocketClient(this, "blackjack", inRoom ? roomId : null);
        socketClient.setUpdateListener(new GameWebSocketClient.MessageListener() {
            @Override
            public void onMessage(String type, JsonObject data) {
                // Every message, of any type, counts as proof that the socket is alive and holds
                // off polling.
                lastUpdateTime = SystemClock.elapsedRealtime();
                if ("blackjack_update".equals(type)) {
                    // The message data is not applied directly; a table update triggers a full
                    // reload of room state.
                    if (inRoom && roomId != null) loadRoomState();
                } else if ("blackjack_lobby_update".equals(type)) {
                    // 大厅变动只在大厅时刷新列表
                    if (!inRoom) loadRoomList();
                }
            }
        });
        socketClient.connect();
    }

    // 退出房间确认，按对局状态和是否房主给出不同提示
    private void showInRoomMenu() {
        // Without a room there is nothing to confirm, so back just finishes.
        if (roomId == null) { finish(); return;
        }
        String msg;
        // Four texts: playing or not, crossed with owner or not.
        if ("playing".equals(tableStatus)) {
            msg = owner
                    ? "牌局正在进行中，退出后房间会在本局结算后关闭，你的本局押注仍正常结算。确定退出？"
                    : "牌局正在进行中，退出后你仍在本局内（轮到时自动停牌），房间会在本局结算后关闭。确定退出？";
        } else {
            msg = owner
                    ? "你是房主，退出后房间将立即关闭，未开始的押注会退还。确定退出并关闭房间？"
                    : "确定退出该房间吗？\n（你只是离开房间，房间仍会保留给其他人。）";
        }
        new AlertDialog.Builder(this).setTitle("退出房间").setMessage(msg)
                .setPositiveButton("确定退出", (d, w) -> onConfirmExit(d, w)).setNegativeButton("取消", null).show();
    }

    // 关闭自己开的房间
    private void closeMyRoom() {
        // Closes the room in myRoomId through the same leave endpoint used for leaving.
        JsonObject body = new JsonObject();
        body.addProperty("room_id", myRoomId);
        apiService.gameBlackjackRoomLeave(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                // Only code 0 counts as success; otherwise the server message or a generic failure
                // is spoken.
                if (b != null && b.get("code") != null && b.get("code").getAsInt() == 0) {
                    speak("房间已关闭");
                } else {
                    speak(b != null && b.has("message") ? b.get("message").getAsString() : "关闭失败");
                }
                // Local state is cleared whatever the server replied, then the list, layout and
                // socket are rebuilt for the lobby.
                myRoomId = -1;
                inRoom = false;
                roomId = null;
                loadRoomList();
                updateLayout();
                connectSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误");
            }
        });
    }

    // 退出当前房间
    private void leaveRoom() {
        // Without a room, leaving means closing the screen.
        if (roomId == null) { finish(); return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        apiService.gameBlackjackRoomLeave(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                if (b != null && b.get("code") != null && b.get("code").getAsInt() == 0) {
                    speak("已退出房间");
                } else {
                    speak(b != null && b.has("message") ? b.get("message").getAsString() : "退出失败");
                }
                // State is cleared after any reply, success or not, and the socket is rebuilt in
                // lobby mode.
                inRoom = false;
                roomId = null;
                // An owner leaving drops the own-room banner as well.
                if (owner) myRoomId = -1;
                loadRoomList();
                updateLayout();
                connectSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误，退出失败");
            }
        });
    }

    private void onConfirmExit(DialogInterface d, int w) { leaveRoom(); }

    // 开牌记录
    private void loadHistory() {
        // Shows recent results in a dialog; does nothing in the lobby.
        if (roomId == null) return;
        apiService.gameBlackjackHistory(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                if (b == null || b.get("code") == null || b.get("code").getAsInt() != 0) {
                    speak("加载记录失败");
                    return;
                }
                JsonArray records = b.getAsJsonObject("data").getAsJsonArray("records");
                StringBuilder sb = new StringBuilder("最近开牌记录：\n");
                if (records != null) {
                    // At most the first 10 records are listed, in the order the server sent them.
                    int n = Math.min(10, records.size());
                    for (int i = 0; i < n; i++) {
                        JsonObject rec = records.get(i).getAsJsonObject();
                        // A record without winner_name is labelled as no winner with refund.
                        String wname = rec.has("winner_name") ? rec.get("winner_name").getAsString() : "无(退款)";
                        sb.append("第").append(rec.get("game_no").getAsInt()).append("局 赢家:").append(wname).append("\n");
                    }
                }
                // An absent or empty records array produces the no-records line.
                if (records == null || records.size() == 0) sb.append("暂无记录");
                new AlertDialog.Builder(BlackjackActivity.this).setTitle("开牌记录")
                        .setMessage(sb.toString()).setPositiveButton("关闭", null).show();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                speak("网络错误");
            }
        });
    }

    // 房间详情
    private void loadRoomState() {
        // With no room, fall back to the lobby layout without a request.
        if (roomId == null) { updateLayout(); return;
        }
        apiService.gameBlackjackRoom(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                // A missing body is ignored; the next poll or socket update retries.
                if (b == null || b.get("code") == null) return;
                int code = b.get("code").getAsInt();
                if (code != 0) {
                    String msg = b.has("message") ? b.get("message").getAsString() : "";
                    // Code 404, or a message saying the room does not exist, was dissolved, closed
                    // or that the user was kicked, drops the user back to the lobby; other errors
                    // leave state untouched.
                    if (code == 404 || msg.contains("房间不存在") || msg.contains("已解散") || msg.contains("已关闭") || msg.contains("被踢")) {
                        inRoom = false; roomId = null; updateLayout();
                    }
                    return;
                }
                JsonObject d = b.getAsJsonObject("data");
                // Each field defaults when absent, e.g. no is_owner means not owner and no
                // owner_id means -1.
                owner = d.has("is_owner") && d.get("is_owner").getAsBoolean();
                seated = d.has("is_seated") && d.get("is_seated").getAsBoolean();
                seatedCount = d.has("seated_count") ? d.get("seated_count").getAsInt() : 0;
                betAmount = d.has("bet_amount") ? d.get("bet_amount").getAsInt() : 0;
                long balance = d.has("balance") ? d.get("balance").getAsLong() : 0;
                ownerId = d.has("owner_id") ? d.get("owner_id").getAsInt() : -1;
                // 换了房间时重置首次快照标记，避免拿旧局号补播结算
                if (roomId != null && roomId.longValue() != lastRoomId) {
                    // First snapshot of a different room: remember it and clear snapshotReady so
                    // an old result is not announced.
                    lastRoomId = roomId;
                    snapshotReady = false;
                }
                // Any successful snapshot switches the view to the table.
                showTable();
                balanceText.setText("当前" + coinName() + ": " + balance);
                String ownerNick = d.has("owner_name") ? d.get("owner_name").getAsString() : "";
                // The room's own max_players wins over the global setting loaded by loadSettings.
                int maxPerTable = d.has("max_players") ? d.get("max_players").getAsInt() : maxPlayers;
                ownerInfoText.setText(String.format(Locale.CHINA, "房主：%s  上桌 %d/%d 人", ownerNick, seatedCount, maxPerTable));
                ownerInfoText.setVisibility(View.VISIBLE);
                String status = d.has("status") ? d.get("status").getAsString() : "waiting";
                tableStatus = status;
                // Stored for the share button and renderPlayers.
                roomData = d;
                // 上桌/下桌按钮：对局中隐藏，否则按是否上桌切换文案与底色
                if (status.equals("playing")) {
                    // Seating cannot change mid-game, so the button is hidden while playing.
                    seatButton.setVisibility(View.GONE);
                } else {
                    seatButton.setVisibility(View.VISIBLE);
                    if (seated) {
                        seatButton.setText("下桌旁观");
                        seatButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3A3450));
                        seatButton.setContentDescription("下桌旁观。点击退出旁观。");
                    } else {
                        seatButton.setText("上桌参与");
                        seatButton.setBackgroundTintList(getColorStateList(android.R.color.holo_green_dark));
                        seatButton.setContentDescription("上桌参与。点击成为参与玩家。");
                    }
                }
                // 房主在等待阶段才显示的按钮
                boolean ownerWaiting = owner && "waiting".equals(tableStatus);
                // Owner-only controls are shown only before a game starts.
                shareButton.setVisibility(ownerWaiting ? View.VISIBLE : View.GONE);
                chatButton.setVisibility(ownerWaiting ? View.VISIBLE : View.GONE);
                inviteBotButton.setVisibility(ownerWaiting ? View.VISIBLE : View.GONE);
                if (friendInviteButton != null) {
                    friendInviteButton.setVisibility(ownerWaiting ? View.VISIBLE : View.GONE);
                }
                // gameData is null when game is missing or JSON null; selfHand exists only inside
                // a game.
                gameData = d.has("game") && !d.get("game").isJsonNull() ? d.getAsJsonObject("game") : null;
                selfHand = gameData != null && gameData.has("self") ? gameData.getAsJsonObject("self") : null;
                // A present self hand refreshes the cached user id that myUserId prefers.
                if (selfHand != null) cachedUserId = JsonUtils.getIntOrDefault(selfHand, "user_id", -1);
                String statusLine;
                // Three cases: a game in progress, a start countdown, or plain waiting.
                if (status.equals("playing") && gameData != null) {
                    boolean myTurn = gameData.has("is_my_turn") && gameData.get("is_my_turn").getAsBoolean();
                    // Phase 1 tells tickTable to draw the decision countdown.
                    tablePhase = 1;
                    BlackjackActivity.this.myTurn = myTurn;
                    // 决策截止时间戳（秒），无则 0
                    turnDeadline = gameData.has("turn_end_time")
                            ? gameData.get("turn_end_time").getAsInt() : 0;
                    timerActive = turnDeadline > 0;
                    // Deadlines are epoch seconds compared with the device clock; example:
                    // turn_end_time 1000 and a local time of 988 gives 12 seconds, and a past
                    // deadline is clamped to 0.
                    int remain = Math.max(0, turnDeadline - (int) (System.currentTimeMillis() / 1000L));
                    statusLine = myTurn
                            ? String.format(Locale.CHINA, "轮到你了！决策剩余 %d 秒（要牌或停牌）", remain)
                            : String.format(Locale.CHINA, "牌局进行中…（你的决策剩余 %d 秒）", remain);
                    // startTimer ignores repeat calls, so each snapshot can call it without
                    // stacking ticks.
                    if (timerActive) startTimer();
                } else if (d.has("start_countdown_remaining")
                        && d.get("start_countdown_remaining").getAsInt() > 0) {
                    tablePhase = 2;
                    // The seated count is frozen for the countdown text drawn by tickTable.
                    startPlayerCount = seatedCount;
                    // A missing start_at gives 0, which leaves the timer inactive and the text at
                    // its first value.
                    startDeadline = d.has("start_at") ? d.get("start_at").getAsInt() : 0;
                    timerActive = startDeadline > 0;
                    int srLocal = Math.max(0, startDeadline - (int) (System.currentTimeMillis() / 1000L));
                    statusLine = String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", seatedCount, srLocal);
                    if (timerActive) startTimer();
                } else {
                    // No game and no countdown: tickTable stops redrawing because timerActive is
                    // false.
                    statusLine = String.format(Locale.CHINA, "等待中（已上桌 %d 人，满 2 人开局）", seatedCount);
                    timerActive = false;
                }
                statusText.setText(statusLine);
                // Draws seats from the game, or members when no game runs.
                renderPlayers(gameData);
                // 新一局播报开局信息，并播报轮到谁、谁叫了牌
                if (gameData != null && roomId != null) {
                    // Announcements are driven by comparing this snapshot's game number, turn
                    // holder and card counts against the values remembered from earlier snapshots.
                    int gn = JsonUtils.getInt(gameData, "game_no");
                    String gst = JsonUtils.getStringField(gameData, "status");
                    boolean playing = "playing".equals(gst);
                    // 换房间：清掉局号与轮次记录
                    if (roomId.intValue() != lastStartedRoomId) {
                        // In a different room, game number and turn holder start from scratch.
                        lastStartedRoomId = roomId;
                        lastGameNo = -1;
                        turnUserId = -1;
                    }
                    // A new game number while playing triggers the start announcement once.
                    if (playing && gn != lastGameNo) {
                        lastGameNo = gn;
                        // 新一局：清空各座位牌张计数
                        seatCardCounts.clear();
                        // Also clears the joined flag and, just above, the per-seat card counts,
                        // so the first snapshot of the game only records them.
                        joinedPending = false;
                        announceGameStart(gameData);
                    }
                    if (playing) {
                        // Announce only when the turn holder changes, so repeated snapshots of the
                        // same turn stay silent.
                        int tu = JsonUtils.getInt(gameData, "turn_user_id");
                        if (tu != turnUserId) {
                            turnUserId = tu;
                            // Own id falls back from userId to the self user_id when /me has not
                            // returned.
                            int myId = userId > 0 ? userId : 0;
                            JsonObject selfMini = gameData.has("self") && gameData.get("self").isJsonObject()
                                    ? gameData.getAsJsonObject("self") : null;
                            if (myId == 0 && selfMini != null) myId = JsonUtils.getIntOrDefault(selfMini, "user_id", 0);
                            // Example: turn moves to a user at seat 2 who is not us, so 3号玩家 is
                            // spoken; a user not found in players gives seat -1 and label 0号玩家.
                            if (tu == myId) {
                                try { SoundManager.getInstance(BlackjackActivity.this).playById(EventCodes.YOUR_TURN); } catch (Throwable ignored) {}
                                speak("该你上牌了，请要牌或停牌");
                            } else {
                                int seatPos = findSeat(gameData, tu);
                                speak("该" + playerLabel(seatPos) + "上牌");
                            }
                        }
                        // 对比每座位上次的牌张数，增加时播报其他玩家叫了几张牌
                        JsonArray allPlayers = gameData.has("players") && gameData.get("players").isJsonArray()
                                ? gameData.getAsJsonArray("players") : null;
                        // Detects other players' draws by comparing each seat's card count with
                        // the previous snapshot.
                        if (allPlayers != null) {
                            // Same own-id fallback as above, so the user's own draws are excluded.
                            int myIdReal = userId > 0 ? userId : 0;
                            JsonObject selfHandLocal = gameData.has("self") && gameData.get("self").isJsonObject()
                                    ? gameData.getAsJsonObject("self") : null;
                            if (myIdReal == 0 && selfHandLocal != null) myIdReal = JsonUtils.getIntOrDefault(selfHandLocal, "user_id", 0);
                            for (JsonElement pe : allPlayers) {
                                if (!pe.isJsonObject()) continue;
                                JsonObject pObj = pe.getAsJsonObject();
                                if (!pObj.has("seat") || !pObj.has("card_count")) continue;
                                int seatNum = pObj.get("seat").getAsInt();
                                int cardCount = pObj.get("card_count").getAsInt();
                                // No previous count, as on the first snapshot of a game, records
                                // without speaking.
                                Integer prev = seatCardCounts.get(seatNum);
                                if (prev == null) {
                                    // 首次记录只同步，不播报
                                    seatCardCounts.put(seatNum, cardCount);
                                    continue;
                                }
                                // Equal or fewer cards only resyncs the stored count.
                                if (cardCount <= prev) {
                                    seatCardCounts.put(seatNum, cardCount);
                                    continue;
                                }
                                // 开局自带2张，多出的即叫牌张数
                                seatCardCounts.put(seatNum, cardCount);
                                // drawn counts every card beyond the starting two, not just the
                                // new one: a seat going from 3 to 4 cards gives drawn 2 and speaks
                                // two cards drawn.
                                int drawn = cardCount - 2;
                                // The user's own draws are skipped here because sendAction speaks
                                // the returned card itself.
                                int whoId = JsonUtils.getIntOrDefault(pObj, "user_id", -1);
                                // 自己叫牌不在这里播报
                                if (drawn >= 1 && whoId != myIdReal) {
                                    try { SoundManager.getInstance(BlackjackActivity.this).playById(EventCodes.DRAW_CARD); } catch (Throwable ignored) {}
                                    speak(playerLabel(seatNum) + " 叫了" + JsonUtils.toChineseNumber(drawn) + "张牌");
                                }
                            }
                        }
                    }
                }
                // 轮到自己时才可操作
                boolean myTurnNow = gameData != null && gameData.has("is_my_turn") && gameData.get("is_my_turn").getAsBoolean() && !status.equals("waiting");
                // Buttons follow is_my_turn from the snapshot and are disabled outside a game or
                // while waiting.
                lookButton.setEnabled(myTurnNow);
                hitButton.setEnabled(myTurnNow);
                standButton.setEnabled(myTurnNow);
                // Text color is kept white whether the buttons are enabled or not.
                lookButton.setTextColor(0xFFFFFFFF);
                hitButton.setTextColor(0xFFFFFFFF);
                standButton.setTextColor(0xFFFFFFFF);
                // 首次快照只记已见局号，不补播历史；之后有新局号时播报一次结算
                JsonObject lastResult = d.has("last_result") && d.get("last_result").isJsonObject()
                        ? d.getAsJsonObject("last_result") : null;
                // Example: joining while last_result is game 7 records 7 silently; a later
                // snapshot with game 8 announces once, and further snapshots still showing 8 are
                // skipped. The local lastGameNo here is the result's number, not the field.
                if (lastResult != null) {
                    int lastGameNo = JsonUtils.getInt(lastResult, "game_no");
                    if (!snapshotReady) {
                        lastSettledGameNo = lastGameNo;
                    } else if (lastGameNo > lastSettledGameNo) {
                        lastSettledGameNo = lastGameNo;
                        announceResult(lastResult);
                    }
                }
                // From now on, newer results in this room are announced.
                snapshotReady = true;
                // 开局倒计时中已上桌时播报一次参与成功
                int startRemaining = d.has("start_countdown_remaining")
                        ? d.get("start_countdown_remaining").getAsInt() : 0;
                // Announced once per countdown; the flag clears when the countdown ends or a new
                // game starts.
                if (startRemaining > 0 && seated && !joinedPending) {
                    joinedPending = true;
                    speak("参与成功，开局还剩" + startRemaining + "秒");
                } else if (startRemaining <= 0) {
                    joinedPending = false;
                }
                // The server can say the user is no longer in the room even in a successful reply;
                // the screen then returns to the lobby.
                if (d.has("in_room") && !d.get("in_room").getAsBoolean()) {
                    inRoom = false; roomId = null;
                    updateLayout();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Seats are 0-based, so seat 0 becomes 1号玩家.
     */
    private String playerLabel(int seatPos) {
        return (seatPos + 1) + "号玩家";
    }

    /**
     * Every announcement in this class goes through the critical speech path.
     */
    private void speak(String text) {
        TtsManager.getInstance(this).speakCritical(text);
    }

    /**
     * Callback for the voice manager; the suffix is appended to whatever text it passes in.
     */
    private void speakVoice(String text) {
        TtsManager.getInstance(this).speakCritical(text + "说");
    }

    // 赢得金额的单位
    private String coinUnit() {
        // Unit placed after won amounts in results; coinName gives the currency name for the
        // balance line.
        return "gold".equals(coinType) ? "金币" : "两";
    }

    // 金额类型名称
    private String coinName() {
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    // 看牌/要牌/停牌
    private void sendAction(String action) {
        // Sends look, hit or stand for the current room; a no-op in the lobby.
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("action", action);
        apiService.gameBlackjackAction(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = response.body();
                // A body without a code is reported as a failed action.
                if (b == null || b.get("code") == null) { speak("操作失败"); return;
                }
                if (b.get("code").getAsInt() != 0) {
                    String msg = b.has("message") ? b.get("message").getAsString() : "操作失败";
                    // 已经看过牌时直接播报手牌
                    if ("look".equals(action) && msg.contains("已经看过")) {
                        speakMyHand();
                    } else {
                        speak(msg);
                    }
                    // Reloads even after an error so the buttons and text match the server.
                    loadRoomState();
                    return;
                }
                if (b.has("data")) {
                    JsonObject data = b.getAsJsonObject("data");
                    // A look reply carries the full hand; a hit reply carries one card.
                    if (data.has("cards")) {
                        JsonArray cardsArr = data.getAsJsonArray("cards");
                        int pts = data.has("points") ? data.get("points").getAsInt() : 0;
                        speak("你的手牌，" + cardsText(cardsArr) + "，共 " + JsonUtils.toChineseNumber(cardsArr.size()) + " 张，总点数 " + JsonUtils.toChineseNumber(pts) + " 点");
                    } else if (data.has("card")) {
                        String card = data.get("card").getAsString();
                        int pts = data.has("points") ? data.get("points").getAsInt() : 0;
                        String tts = "你拿到 " + cardName(card) + "，当前总点数 " + pts + " 点";
                        try { SoundManager.getInstance(BlackjackActivity.this).playById(EventCodes.DRAW_CARD); } catch (Throwable ignored) {}
                        if (data.has("busted") && data.get("busted").getAsBoolean()) {
                            try { SoundManager.getInstance(BlackjackActivity.this).playById(EventCodes.BUST); } catch (Throwable ignored) {}
                            tts += "，爆牌淘汰";
                        }
                        if (data.has("full") && data.get("full").getAsBoolean()) {
                            try { SoundManager.getInstance(BlackjackActivity.this).playById(EventCodes.FULL_HAND); } catch (Throwable ignored) {}
                            // A full hand stands automatically and the turn passes on.
                            tts += "，满点！自动停牌，轮到下一位";
                        }
                        speak(tts);
                    }
                }
                // Reloads so the table and buttons reflect the action.
                loadRoomState();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                speak("网络错误");
            }
        });
    }

    // 上桌/下桌切换
    private void toggleSeat() {
        // Choice between seat and stand depends on the seated flag from the last snapshot.
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        if (!seated) {
            apiService.gameBlackjackRoomSeat(token, body).enqueue(new ActionCallback("上桌成功，等待开局"));
        } else {
            apiService.gameBlackjackRoomStand(token, body).enqueue(new ActionCallback("已下桌"));
        }
    }

    // 上桌/下桌请求的通用回调：成功播报提示并刷新房间
    private class ActionCallback implements Callback<JsonObject> {
        /**
         * Spoken only after a code 0 reply, followed by a room reload.
         */
        private final String message;
        ActionCallback(String m) { message = m; }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (isFinishing() || isDestroyed()) return;
            JsonObject b = response.body();
            if (b == null || b.get("code") == null) { speak("操作失败"); return;
            }
            if (b.get("code").getAsInt() != 0) {
                speak(b.has("message") ? b.get("message").getAsString() : "操作失败");
                return;
            }
            speak(message);
            loadRoomState();
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // Failures are only spoken; state is not reloaded.
            speak("网络错误");
        }
    }

    /**
     * Idempotent, so calls from repeated snapshots start the loop only once.
     */
    private void startTimer() {
        if (timerRunning) return;
        timerRunning = true;
        // First tick a second from now; loadRoomState has already drawn the current second.
        timerHandler.postDelayed(countdownTask, 1000);
    }

    private void stopTimer() {
        timerRunning = false;
        timerHandler.removeCallbacks(countdownTask);
    }

    private void openInviteFriend() {
        // In the lobby it falls back to the owned room; 0 or less means there is no room to invite
        // to.
        int targetRoomId = roomId != null ? roomId : myRoomId;
        if (targetRoomId <= 0) {
            speak("请先开房间，再邀请好友");
            return;
        }
        FriendInviteHelper.inviteOnlineFriends(this, "blackjack", targetRoomId, false, false);
    }

    // 开局播报：自己的座位、基础牌面与点数、轮到谁
    private void announceGameStart(JsonObject g) {
        // Speaks game start, the user's seat, the starting hand and whose turn it is, then records
        // the turn holder.
        JsonObject self = g.has("self") && g.get("self").isJsonObject() ? g.getAsJsonObject("self") : null;
        int myId = userId > 0 ? userId : 0;
        if (myId == 0 && self != null) myId = JsonUtils.getIntOrDefault(self, "user_id", 0);
        // A user not seated in players gets -1 and just hears that the game started.
        int mySeat = findSeat(g, myId);
        if (mySeat >= 0) {
            TtsManager.getInstance(this).speakCritical("游戏开始，你是" + playerLabel(mySeat));
        } else {
            TtsManager.getInstance(this).speakCritical("游戏开始");
        }
        JsonArray selfCards = null;
        int selfPoints = 0;
        if (self != null) {
            if (self.has("cards") && self.get("cards").isJsonArray()) selfCards = self.getAsJsonArray("cards");
            if (self.has("points")) selfPoints = self.get("points").getAsInt();
            // The starting hand is read only when the self object has at least one card.
            if (selfCards != null && selfCards.size() > 0) {
                TtsManager.getInstance(this).speakCritical("你的基础牌面是，" + cardsText(selfCards) + "，共 " + JsonUtils.toChineseNumber(selfCards.size()) + " 张，总点数 " + JsonUtils.toChineseNumber(selfPoints) + " 点");
            }
        }
        int turnUserId = JsonUtils.getInt(g, "turn_user_id");
        // A turn_user_id read as 0 skips the turn line.
        if (turnUserId != 0) {
            if (turnUserId == myId) {
                try { SoundManager.getInstance(this).playById(EventCodes.YOUR_TURN); } catch (Throwable ignored) {}
                TtsManager.getInstance(this).speakCritical("该你上牌了，请要牌或停牌");
            } else {
                int turnSeat = findSeat(g, turnUserId);
                TtsManager.getInstance(this).speakCritical("该" + playerLabel(turnSeat) + "上牌");
            }
        }
        // Storing the turn holder stops loadRoomState from repeating the same turn line right
        // after this call.
        this.turnUserId = turnUserId;
    }

    // 结算播报：有赢家时按自己输赢播放音效
    private void announceResult(JsonObject result) {
        if (result == null) return;
        // winner_id of 0 or less, as for draws and refunds, plays no win or lose sound.
        int winnerId = JsonUtils.getIntOrDefault(result, "winner_id", -1);
        int myId = myUserId();
        boolean hasWinner = winnerId > 0;
        boolean iAmWinner = hasWinner && (winnerId == myId);
        if (hasWinner) {
            if (iAmWinner) SoundManager.getInstance(this).playWin(null);
            else SoundManager.getInstance(this).playLose(null);
        }
        TtsManager.getInstance(this).speakCritical(buildResultText(result, iAmWinner));
    }

    // 结算文案：平局/全员爆牌/赢家牌面与赢得金额
    private String buildResultText(JsonObject result, boolean iAmWinner) {
        // Draw wording takes priority over refund and winner wording.
        if (result == null) return "本局结束";
        boolean draw = result.has("draw") && result.get("draw").getAsBoolean();
        boolean refund = result.has("refund") && result.get("refund").getAsBoolean();
        if (draw) {
            // split means the pot is shared; otherwise a draw returns stakes.
            boolean split = result.has("split") && result.get("split").getAsBoolean();
            boolean meInDraw = false;
            int drawPoints = -1;
            StringBuilder names = new StringBuilder();
            if (result.has("players")) {
                for (JsonElement el : result.getAsJsonArray("players")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject p = el.getAsJsonObject();
                    // Only players flagged draw are named; drawPoints ends as the points of the
                    // last one listed.
                    if (p.has("draw") && p.get("draw").getAsBoolean()) {
                        int seat = JsonUtils.getInt(p, "seat");
                        String name = JsonUtils.getStringField(p, "name");
                        if (names.length() > 0) names.append("、");
                        names.append(playerLabel(seat));
                        if (name != null && !name.isEmpty()) names.append(" ").append(name);
                        if (p.has("points")) drawPoints = p.get("points").getAsInt();
                        // Matching uses userId, so before /me returns the user is never found
                        // among the tied players.
                        if (JsonUtils.getInt(p, "user_id") == userId) meInDraw = true;
                    }
                }
            }
            StringBuilder sb = new StringBuilder("本局结束，");
            sb.append(split ? "平分" : "平局");
            // Example: a split the user is part of produces the pot-shared sentence instead of a
            // list of names.
            if (meInDraw) {
                sb.append("，你与其他玩家点数相同，奖池平分");
            } else {
                if (names.length() > 0) sb.append("，").append(names).append(" 点数相同");
                if (drawPoints >= 0) sb.append("（").append(drawPoints).append(" 点）");
                sb.append(split ? "，奖池平分" : "，本金退回");
            }
            return sb.toString();
        }
        // Everyone bust: stakes are returned.
        if (refund) return "本局结束，全员爆牌，本金退回";
        String winnerName = result.has("winner_name") ? result.get("winner_name").getAsString() : "";
        int winnerPoints = -1;
        int winnerSeat = -1;
        long net = 0L;
        JsonArray cards = null;
        if (result.has("players")) {
            // If several players carry win, the last one found supplies points, seat, net and
            // cards.
            for (JsonElement el : result.getAsJsonArray("players")) {
                if (el.isJsonObject() && el.getAsJsonObject().has("win") && el.getAsJsonObject().get("win").getAsBoolean()) {
                    JsonObject p = el.getAsJsonObject();
                    winnerPoints = JsonUtils.getInt(p, "points");
                    winnerSeat = JsonUtils.getInt(p, "seat");
                    net = JsonUtils.getLong(p, "net");
                    cards = p.has("cards") && p.get("cards").isJsonArray() ? p.getAsJsonArray("cards") : null;
                }
            }
        }
        StringBuilder sb = new StringBuilder("本局结束，");
        if (iAmWinner) {
            sb.append("你赢了");
        } else {
            // The seat label is added only when a winning player entry was found.
            if (winnerSeat >= 0) sb.append(playerLabel(winnerSeat)).append(" ");
            sb.append(winnerName).append(" 获胜");
        }
        sb.append("，牌面是，");
        if (cards != null && cards.size() > 0) sb.append(cardsText(cards));
        else sb.append("牌面未知");
        // With no winning entry the points print as -1.
        sb.append("，总分数 ").append(winnerPoints).append(" 点");
        if (cards != null && cards.size() > 0) sb.append("，共 ").append(cards.size()).append(" 张牌");
        // The won amount is spoken only when net is positive.
        if (net > 0L) sb.append("，赢得 ").append(JsonUtils.toChineseNumber(net)).append(coinUnit());
        return sb.toString();
    }

    /**
     * Prefers the game's self id, then the /me id, then the self hand, and returns 0 when none is
     * known.
     */
    private int myUserId() {
        if (cachedUserId > 0) return cachedUserId;
        if (userId > 0) return userId;
        if (selfHand != null) return JsonUtils.getIntOrDefault(selfHand, "user_id", 0);
        return 0;
    }

    // 渲染桌面玩家：无对局时按 members_info 列出上桌与旁观成员，有对局时按 players 列出座位与手牌
    private void renderPlayers(JsonObject game) {
        // Same array the rebuild draws from, so the signature and rows stay in step.
        JsonArray signatureSource;
        if (game == null) {
            signatureSource = roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray()
                    ? roomData.getAsJsonArray("members_info") : null;
        } else if (game.has("players") && game.get("players").isJsonArray()) {
            signatureSource = game.getAsJsonArray("players");
        } else {
            signatureSource = null;
        }
        // 内容未变或正在长按交互时不重建
        if (RoomMenuHelper.isAlreadyTagged(playersLayout, RoomMenuHelper.arrayToString(signatureSource))) return;
        if (RoomMenuHelper.isInteracting()) return;
        // Rebuilds from scratch instead of updating individual rows.
        playersLayout.removeAllViews();
        if (game == null) {
            JsonArray members = roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray()
                    ? roomData.getAsJsonArray("members_info") : null;
            if (members != null) {
                List<JsonObject> seatedMembers = new ArrayList<>();
                List<JsonObject> watchers = new ArrayList<>();
                for (JsonElement el : members) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    if (JsonUtils.getBoolean(o, "seated")) seatedMembers.add(o);
                    else watchers.add(o);
                }
                // Seated members are listed in ascending seat order before watchers.
                Collections.sort(seatedMembers, (a, b) -> JsonUtils.getInt(a, "seat") - JsonUtils.getInt(b, "seat"));
                for (JsonObject o : seatedMembers) {
                    String line = String.format(Locale.CHINA, "%d号 %s（已上桌参与）",
                            JsonUtils.getInt(o, "seat"), JsonUtils.getStringField(o, "name"));
                    // Both member calls pass an empty detail, so members show as single-line rows.
                    addMemberRow(line, "", 0xFFFFFFFF, JsonUtils.getStringField(o, "name"), JsonUtils.getInt(o, "user_id"));
                }
                for (JsonObject o : watchers) {
                    String line = String.format(Locale.CHINA, "%s（旁观）", JsonUtils.getStringField(o, "name"));
                    addMemberRow(line, "", 0xFFB0A8C0, JsonUtils.getStringField(o, "name"), JsonUtils.getInt(o, "user_id"));
                }
            }
        } else if (game.has("players")) {
            for (JsonElement el : game.getAsJsonArray("players")) {
                JsonObject o = el.getAsJsonObject();
                LinearLayout cell = new LinearLayout(BlackjackActivity.this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setPadding(10, 8, 10, 8);
                cell.setBackgroundColor(0xFF241F33);
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cellLp.setMargins(3, 3, 3, 3);
                cell.setLayoutParams(cellLp);
                int seat = o.has("seat") ? o.get("seat").getAsInt() : 0;
                String pname = o.has("name") ? o.get("name").getAsString() : "";
                boolean standFlag = o.has("stood") && o.get("stood").getAsBoolean();
                boolean busted = o.has("busted") && o.get("busted").getAsBoolean();
                boolean looked = o.has("looked") && o.get("looked").getAsBoolean();
                boolean isTurn = o.has("is_turn") && o.get("is_turn").getAsBoolean();
                String showDetail;
                // Hand details are revealed for players who looked, stood, bust or are acting;
                // others show only their card count.
                if (looked || standFlag || busted || isTurn) {
                    showDetail = describeHand(o);
                } else {
                    showDetail = o.has("card_count")
                            ? "（未看牌，" + o.get("card_count").getAsInt() + " 张）" : "";
                }
                // Tag priority: bust beats stood, which beats acting.
                String tag = busted ? "【爆牌淘汰】" : (standFlag ? "【已停牌】" : (isTurn ? "【行动中】" : ""));
                // Seats are 0-based in game data, so 1 is added for display.
                String seatName = String.format(Locale.CHINA, "%d号 %s %s", seat + 1, pname, tag);
                TextView titleView = new TextView(BlackjackActivity.this);
                titleView.setText(seatName);
                titleView.setTextColor(isTurn ? 0xFFFFD54F : 0xFFFFFFFF);
                titleView.setTextSize(15);
                // The title is hidden from accessibility services because the cell's content
                // description already reads title and detail together.
                titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                TextView detailView = new TextView(BlackjackActivity.this);
                detailView.setText(showDetail);
                detailView.setTextColor(0xFFB0A8C0);
                detailView.setTextSize(14);
                cell.setContentDescription(seatName + (showDetail.isEmpty() ? "" : "，" + showDetail));
                cell.addView(titleView);
                cell.addView(detailView);
                int pUserId = JsonUtils.getInt(o, "user_id");
                int effectiveRoomId = roomId != null ? roomId : -1;
                // The long-press menu gets player, room and owner ids so it can act on this seat's
                // user.
                RoomMenuHelper.bindLongPressMenu(
                        BlackjackActivity.this, cell, pname, pUserId,
                        "blackjack", effectiveRoomId, ownerId
                );
                playersLayout.addView(cell);
            }
        }
    }

    // 成员行：标题 + 可选详情，绑定长按菜单
    private void addMemberRow(String title, String detail, int titleColor, String name, int memberUserId) {
        // Builds one member row with a long-press menu; the detail line is added only when
        // non-empty.
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(10, 8, 10, 8);
        cell.setBackgroundColor(0xFF241F33);
        LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellLp.setMargins(3, 3, 3, 3);
        cell.setLayoutParams(cellLp);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(15);
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cell.addView(titleView);
        if (detail != null && !detail.isEmpty()) {
            TextView detailView = new TextView(this);
            detailView.setText(detail);
            detailView.setTextColor(0xFFB0A8C0);
            detailView.setTextSize(14);
            cell.addView(detailView);
        }
        RoomMenuHelper.bindLongPressMenu(this, cell, name, memberUserId,
                "blackjack", roomId != null ? roomId : -1, ownerId);
        playersLayout.addView(cell);
    }

    // 按内容重算列表高度，无条目时隐藏
    private void measureListHeight(android.widget.ListView lv) {
        // Example: three rows of 50 px, a 2 px divider and 8 px top and bottom padding give 150 +
        // 4 + 16 = 170 px.
        BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
        if (adapter == null) return;
        // An empty list is hidden instead of given zero height.
        if (adapter.getCount() == 0) {
            lv.setVisibility(View.GONE);
            return;
        }
        lv.setVisibility(View.VISIBLE);
        int w = lv.getWidth();
        // Before layout the width is 0, so the screen width stands in.
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        int itemW = w - lv.getPaddingLeft() - lv.getPaddingRight();
        int totalHeight = 0;
        // AT_MOST width lets long row text wrap and be measured at its real height.
        int itemWidthSpec = View.MeasureSpec.makeMeasureSpec(itemW, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, lv);
            v.measure(itemWidthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += v.getMeasuredHeight();
        }
        totalHeight += lv.getDividerHeight() * (adapter.getCount() - 1);
        totalHeight += lv.getPaddingTop() + lv.getPaddingBottom();
        android.view.ViewGroup.LayoutParams lp = lv.getLayoutParams();
        lp.height = totalHeight;
        lv.setLayoutParams(lp);
    }

    // 每秒刷新倒计时文案；自己决策最后5秒播放提示音
    private void tickTable() {
        // Does nothing outside an active phase.
        if (!timerActive) return;
        int now = (int) (System.currentTimeMillis() / 1000L);
        if (tablePhase == 1) {
            int remain = Math.max(0, turnDeadline - now);
            statusText.setText(myTurn
                    ? String.format(Locale.CHINA, "轮到你了！决策剩余 %d 秒（要牌或停牌）", remain)
                    : String.format(Locale.CHINA, "牌局进行中…（你的决策剩余 %d 秒）", remain));
            // Beeps once per second in the last five seconds of the user's own turn: remaining 5,
            // 4, 3, 2, 1 give five beeps, and a repeated second within those five plays no extra
            // beep.
            if (myTurn && remain >= 1 && remain <= 5) {
                if (remain != lastWarnSecond) {
                    try { SoundManager.getInstance(this).playBeep(); } catch (Throwable ignored) {}
                    lastWarnSecond = remain;
                }
            } else {
                // Outside those seconds the marker resets so the next turn can beep again.
                lastWarnSecond = -1;
            }
        } else if (tablePhase == 2) {
            // Countdown text uses the seated count frozen when the countdown was seen.
            int remain = Math.max(0, startDeadline - now);
            statusText.setText(String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", startPlayerCount, remain));
            lastWarnSecond = -1;
        }
    }

    // 播报自己的手牌
    private void speakMyHand() {
        // Uses the last snapshot's hand; nothing is spoken when it has no cards.
        if (selfHand == null) return;
        JsonArray cards = selfHand.has("cards") && selfHand.get("cards").isJsonArray()
                ? selfHand.getAsJsonArray("cards") : null;
        int points = selfHand.has("points") ? selfHand.get("points").getAsInt() : 0;
        if (cards == null || cards.size() == 0) return;
        TtsManager.getInstance(this).speakCritical("你的手牌，" + cardsText(cards) + "，共 " + cards.size() + " 张，总点数 " + points + " 点");
    }

    // 单张牌转中文读法（花色 + 点数）
    private String cardName(String card) {
        // Expects a suit symbol followed by a rank; anything shorter than two characters is
        // returned unchanged.
        if (card == null || card.length() < 2) return card != null ? card : "";
        char suit = card.charAt(0);
        String rank = card.substring(1);
        String suitName;
        switch (suit) {
            case '♠': suitName = "黑桃"; break;
            case '♥': suitName = "红桃"; break;
            case '♣': suitName = "梅花"; break;
            case '♦': suitName = "方块"; break;
            // An unknown suit returns the raw card text.
            default: return card;
        }
        switch (rank) {
            case "A": rank = "尖"; break;
            case "J": rank = "沟"; break;
            case "Q": rank = "圈"; break;
            case "K": rank = "K"; break;
            case "10": rank = "十"; break;
            case "2": rank = "二"; break;
            case "3": rank = "三"; break;
            case "4": rank = "四"; break;
            case "5": rank = "五"; break;
            case "6": rank = "六"; break;
            case "7": rank = "七"; break;
            case "8": rank = "八"; break;
            // Ranks not listed keep their original text; example: ♥10 becomes 红桃十 and ♠A becomes
            // 黑桃尖.
            case "9": rank = "九"; break;
        }
        return suitName + rank;
    }

    // 手牌描述：牌面 + 总点数
    private String describeHand(JsonObject player) {
        // Returns an empty string when the player has no cards field.
        if (!player.has("cards")) return "";
        JsonArray cards = player.getAsJsonArray("cards");
        StringBuilder sb = new StringBuilder("手牌：");
        for (JsonElement c : cards) {
            // The prefix is 3 characters, so a separator is added only after the first card: ♠A
            // and ♦K with 21 points give 手牌：黑桃尖，方块K，总点数 21 点.
            if (sb.length() > 3) sb.append("，");
            sb.append(cardName(c.getAsString()));
        }
        if (player.has("points")) {
            sb.append("，总点数 ").append(player.get("points").getAsInt()).append(" 点");
        }
        return sb.toString();
    }

    // 多张牌转中文读法，逗号分隔
    private String cardsText(JsonArray cards) {
        // Separator goes between cards only; an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (JsonElement c : cards) {
            if (sb.length() > 0) sb.append("，");
            sb.append(cardName(c.getAsString()));
        }
        return sb.toString();
    }

    // 按 user_id 在 players 中查座位号，找不到返回 -1
    private int findSeat(JsonObject g, int uid) {
        // Returns the seat of the first matching player, or -1 when the game, the player or its
        // seat is missing.
        if (g == null || !g.has("players")) return -1;
        for (JsonElement pe : g.getAsJsonArray("players")) {
            if (pe.isJsonObject() && JsonUtils.getInt(pe.getAsJsonObject(), "user_id") == uid) {
                return JsonUtils.getIntOrDefault(pe.getAsJsonObject(), "seat", -1);
            }
        }
        return -1;
    }
}
