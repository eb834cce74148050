/*
 * Runs a Niuniu card game screen that switches between a room lobby panel and a game table panel.
 * ApiService calls load the settings, the room list and per-room state. A WebSocket push triggers
 * refetches, and a once-per-second poll refetches when no push has come for over three seconds and
 * keeps voice chat in step. fetchRoomState is the hub: it rewrites the shared fields (isOwner,
 * isSeated, status, game, self, phase, readyEndTime) that the button handlers, the countdown
 * ticker and the spoken announcements read afterwards. Joining, opening, leaving or closing a room
 * sets roomId and inRoom first, then refetches and reconnects the socket so it follows the new
 * room or the lobby.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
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
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 牛牛游戏：房间大厅与游戏桌。
 */
public class NiuniuActivity extends AppCompatActivity {

    // ---- 视图 ----
    private LinearLayout roomListPanel;
    /**
     * Shown while in a room; showLobbyView and showRoomView always set it opposite to the room
     * list panel.
     */
    private LinearLayout inRoomPanel;
    /**
     * Visible in the lobby only when ownedRoomId is positive, offering the owner a close button
     * for that room.
     */
    private LinearLayout myRoomPanel;
    private Button exitButton;
    private Button createRoomButton;
    private Button closeRoomButton;
    private ListView roomList;
    private TextView emptyHint;
    private TextView myRoomText;
    private TextView ownerText;
    private TextView balanceText;
    private TextView statusText;
    private LinearLayout seatList;
    /**
     * Its label, tint and accessibility text are rewritten on every room-state response from
     * isSeated, and it is hidden while a round is playing.
     */
    private Button seatButton; // 上桌/下桌按钮（合并）
    private Button membersButton;
    /**
     * Voice chat client; its room key, user id and enabled flag are pushed again by syncVoice on
     * every poll tick and on resume.
     */
    private GameClient voiceManager;
    private Button chatButton;
    private Button lookButton;
    private Button readyButton;
    private Button historyButton;

    // ---- 数据 ----
    private ApiService api;
    /**
     * Authorization header built once in onCreate and sent with every API call; an empty value
     * closes the activity before anything is loaded.
     */
    private String token;
    /**
     * Replaced on every connectSocket call, which stops the previous instance first so only one
     * listener feeds updates.
     */
    private GameWebSocketClient socket;
    /**
     * Only ever "gold" or "silver"; it filters the room list, is sent when opening a room, and
     * picks the currency words in text and speech.
     */
    private String coinType = "silver";
    /**
     * Stays -1 until the profile request succeeds; showRoundResult only looks for the user's own
     * result row once it is positive, and syncVoice passes it to the voice client.
     */
    private int myUserId = -1;

    // --- 房间数据 ---
    private Integer roomId = null;
    /**
     * Room this user opened, or -1; set from the lobby's my_room_id or an open response, and
     * cleared on close or when an owner leaves. It also lets the owner skip the password prompt
     * for their own room.
     */
    private int ownedRoomId = -1;
    /**
     * Passed to every long-press player menu; -1 until the first room state arrives.
     */
    private int ownerId = -1;
    /**
     * True between a successful join or open and a leave, close, failed state fetch or in_room
     * false; together with roomId it decides lobby or table behaviour everywhere.
     */
    private boolean inRoom = false;
    /**
     * Copied from is_owner on each room-state response; picks the exit dialog text and shows the
     * owner-only buttons.
     */
    private boolean isOwner = false;
    /**
     * Copied from is_seated on each room-state response; toggleSeat sends seat or stand from it,
     * and syncVoice enables voice only while it is true.
     */
    private boolean isSeated = false;
    /**
     * Seated player count from the latest room state, reused by the phase 2 countdown text between
     * fetches.
     */
    private int seatedCount = 0;

    // --- 状态变量 ---
    private String status = "waiting";
    /**
     * Latest room-state data object; its members_info feeds the member dialog and the waiting seat
     * list.
     */
    private JsonObject roomInfo = null;
    /**
     * Game number of the newest last_result already handled; a larger number in a later state
     * triggers the round result announcement.
     */
    private int lastGameNo = -1;
    /**
     * Room the result tracking belongs to; when roomId differs, resultsSynced is reset so the new
     * room's old result is not spoken.
     */
    private long lastRoomId = -1;
    /**
     * False until the first state of a room is processed; that first last_result is recorded
     * silently so entering a room does not announce a round that already ended.
     */
    private boolean resultsSynced = false;
    /**
     * Makes the start countdown announcement play once per countdown; it is cleared when the
     * countdown is absent or reaches zero.
     */
    private boolean countdownShown = false;
    /**
     * Advanced only when the state for a new game also carries the user's cards, so a state
     * without cards leaves it unchanged and the hand is still spoken on a later state.
     */
    private int currentGameNo = -1; // 跟踪当前局号，防重复开牌

    // --- 设置数据 ---
    private long betMin = 1000;
    /**
     * With betMin, bounds the create-room bet inclusively and fills the range hint; both defaults
     * stay in effect until fetchSettings replaces them.
     */
    private long betMax = 100000;
    private int rakePercent = 20;
    /**
     * Used in the seat header only when the room state lacks max_players.
     */
    private int maxPlayers = 9;
    private int startCountdown = 30;
    private int readySeconds = 15;

    // --- 游戏状态 ---
    private JsonObject game = null;
    /**
     * The user's own entry inside game; null when there is no round or the server omits it, which
     * most hand and ready checks treat as not ready.
     */
    private JsonObject self = null;
    /**
     * Epoch second at which the current countdown reaches zero; for phase 1 it comes from the
     * server, for phases 2 and 3 it is computed as the local clock plus the remaining seconds.
     */
    private int readyEndTime = 0;
    /**
     * Zero before any countdown; updateCountdownText writes no text for it.
     */
    private int phase = 0; // 1=ready,2=start,3=intermission
    /**
     * True while countdownTask keeps reposting itself; startTicking returns early when it is
     * already set, so repeated states never stack runs.
     */
    private boolean ticking = false;

    // --- 定时器 ---
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the status text once per second; clearing ticking lets the current run finish and
     * stops the chain without removing it.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            updateCountdownText();
            if (ticking) mainHandler.postDelayed(this, 1000);
        }
    };

    // --- 轮询：长时间无推送时主动刷新房间状态 ---
    private volatile long lastUpdateTime = 0;
    /**
     * Separate main-looper handler for the poll loop, removed in onDestroy.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second for as long as the activity lives, in the lobby as well as in a
     * room.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // elapsedRealtime is monotonic and matches the clock the socket listener stamps into
            // lastUpdateTime.
            long now = SystemClock.elapsedRealtime();
            // Example: last push at 10,000 ms, now 13,500 ms gives 3,500 > 3,000, so state is
            // fetched; with no pushes at all lastUpdateTime stays old and a fetch happens every
            // second.
            if (inRoom && roomId != null && (now - lastUpdateTime) > 3000) {
                fetchRoomState();
            }
            // Runs every tick regardless of room so voice follows changes to inRoom, roomId and
            // isSeated without explicit calls.
            syncVoice();
            pollHandler.postDelayed(this, 1000);
        }
    };

    // --- 牌面显示 ---
    private JsonArray pendingCards = null;
    /**
     * Hand type returned by a successful look, kept with pendingCards until showMyHand speaks
     * them.
     */
    private String pendingHandType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any extra other than exactly "gold", including a missing one, selects silver.
        coinType = "gold".equals(getIntent().getStringExtra("coin_type"))
                ? "gold" : "silver";

        setContentView(R.layout.activity_niuniu);

        // 绑定视图
        roomListPanel = findViewById(R.id.roomListPanel);
        inRoomPanel = findViewById(R.id.inRoomPanel);
        myRoomPanel = findViewById(R.id.myRoomPanel);
        exitButton = findViewById(R.id.exitButton);
        createRoomButton = findViewById(R.id.createRoomButton);
        closeRoomButton = findViewById(R.id.closeRoomButton);
        roomList = findViewById(R.id.roomList);
        emptyHint = findViewById(R.id.emptyHint);
        myRoomText = findViewById(R.id.myRoomText);
        ownerText = findViewById(R.id.ownerText);
        balanceText = findViewById(R.id.balanceText);
        statusText = findViewById(R.id.statusText);
        seatList = findViewById(R.id.seatList);
        lookButton = findViewById(R.id.lookButton);
        readyButton = findViewById(R.id.readyButton);
        historyButton = findViewById(R.id.historyButton);

        seatButton = findViewById(R.id.seatButton);
        membersButton = findViewById(R.id.membersButton);
        chatButton = findViewById(R.id.chatButton);

        // One API instance and token serve every request this screen makes.
        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);
        // Speech events from the voice client are routed to showSpeech, which speaks them with a
        // suffix.
        voiceManager = new GameClient(this, api, token, "", 0, this::showSpeech);
        voiceManager.bindButtons(findViewById(R.id.btnVoiceRequest), findViewById(R.id.btnVoiceLeave));
        // Without a token nothing can be loaded, so the screen closes right away.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // Only fills myUserId; nothing else waits for it.
        fetchMyProfile();

        exitButton.setOnClickListener(this::onExitClick);
        createRoomButton.setOnClickListener(v -> showCreateRoomDialog());
        closeRoomButton.setOnClickListener(this::onCloseClick);
        seatButton.setOnClickListener(v -> toggleSeat());
        membersButton.setOnClickListener(this::onMembersClick);
        chatButton.setOnClickListener(v -> {
            // Opens the blacklist manager for this room, or with -1 when not in one.
            RoomMenuHelper.openBlacklistManagerQuietly(this, "niuniu", roomId != null ? roomId : -1);
        });

        lookButton.setOnClickListener(this::onLookClick);
        readyButton.setOnClickListener(this::onReadyClick);
        historyButton.setOnClickListener(this::onHistoryClick);
        roomList.setOnItemClickListener(this::onRoomItemClick);

        // These three calls are independent and their responses may arrive in any order; the
        // socket starts on the lobby channel because inRoom is still false here.
        fetchSettings();
        fetchRoomList();
        connectSocket();

        // 启动轮询
        pollHandler.postDelayed(pollTask, 1000);

    }

    @Override
    public void onBackPressed() {
        // Inside a room, back asks for confirmation instead of closing, so leaving always goes
        // through leaveRoom.
        if (inRoom && roomId != null) {
            confirmExit();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker, removes both looping tasks, stops the socket and releases voice, so no
        // scheduled callback keeps running after destruction.
        super.onDestroy();
        ticking = false;
        mainHandler.removeCallbacks(countdownTask);
        pollHandler.removeCallbacks(pollTask);
        if (socket != null) socket.stop();
        if (voiceManager != null) voiceManager.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Voice is paused whenever the screen is hidden; onResume lets syncVoice decide whether to
        // resume it.
        if (voiceManager != null) voiceManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switches background music to the room scene each time the screen returns.
        BackgroundMusicManager.get(this).setScene("room");
        syncVoice();
    }

    // ========== 退出按钮 → 确认对话框 ==========

    private void onExitClick(View v) {
        confirmExit();
    }

    /**
     * With no room the activity simply closes; otherwise one of four messages is picked from
     * status and isOwner, and only the positive button goes on to leaveRoom.
     */
    private void confirmExit() {
        if (roomId == null) {
            finish();
            return;
        }

        String msg;
        if ("playing".equals(status)) {
            msg = isOwner
                    ? "牌局正在进行中，退出后房间会在本局结算后关闭，你的本局押注仍正常结算。确定退出？"
                    : "牌局正在进行中，退出后你仍在本局内（超时默认准备），房间会在本局结算后关闭。确定退出？";
        } else {
            msg = isOwner
                    ? "你是房主，退出后房间将立即关闭，未开始的押注会退还。确定退出并关闭房间？"
                    : "确定退出该房间吗？\n（你只是离开房间，房间仍会保留给其他人。）";
        }

        new AlertDialog.Builder(this)
                .setTitle("退出房间")
                .setMessage(msg)
                .setPositiveButton("确定退出", this::onConfirmExit)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Dialog callback for the confirm button; the dialog and button arguments are unused.
     */
    private void onConfirmExit(DialogInterface dialog, int which) {
        leaveRoom();
    }

    // ========== 房主关闭房间 ==========

    private void onCloseClick(View v) {
        closeRoom();
    }

    // ========== 上桌/下桌 ==========

    private void toggleSeat() {
        // Does nothing outside a room.
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);

        // Chooses seat or stand from isSeated as of the last room state; ActionCallback toasts the
        // given message on success and then refreshes state.
        if (!isSeated) {
            api.gameNiuniuRoomSeat(token, body).enqueue(new ActionCallback("上桌成功，等待开局"));
        } else {
            api.gameNiuniuRoomStand(token, body).enqueue(new ActionCallback("已下桌"));
        }
    }



    // ========== 成员管理按钮 ==========

    private void onMembersClick(View v) {
        JsonArray membersArr;
        // Falls back to an empty array when no state has loaded yet or members_info is missing, so
        // the dialog still opens.
        if (roomInfo != null && roomInfo.has("members_info") && roomInfo.get("members_info").isJsonArray()) {
            membersArr = roomInfo.getAsJsonArray("members_info");
        } else {
            membersArr = new JsonArray();
        }
        RoomMenuHelper.showPlayerManageDialog(this, "niuniu", roomId != null ? roomId : -1, membersArr);
    }

    // ========== 看牌按钮 ==========
    private void onLookClick(View v) {
        sendAction("look");
    }

    // 历史开牌记录按钮
    private void onHistoryClick(View v) {
        showGameHistory();
    }

    // ========== 准备按钮 ==========
    private void onReadyClick(View v) {
        sendAction("ready");
    }

    // ========== 发送动作 ==========
    private void sendAction(String action) {
        // Posts room_id and action; every outcome except a network failure ends with a state
        // refresh so buttons and the seat list catch up.
        if (roomId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("action", action);
        api.gameNiuniuAction(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null) {
                    ToastUtil.showToast(NiuniuActivity.this, "操作失败");
                    return;
                }
                if (data.get("code").getAsInt() != 0) {
                    String msg = data.has("message") ? data.get("message").getAsString() : "操作失败";
                    // A look rejected with a message containing 已经看过 is not an error to the user:
                    // the cached cards in self are spoken again instead of showing a toast.
                    if ("look".equals(action) && msg.contains("已经看过")) {
                        // 已经看过牌 → 用缓存的牌面播报
                        if (self != null) {
                            JsonArray existingCards = self.has("cards") && self.get("cards").isJsonArray()
                                    ? self.getAsJsonArray("cards") : null;
                            // An empty or missing hand type is spoken as 无牛, as in showMyHand.
                            String existingType = self.has("hand_type")
                                    ? self.get("hand_type").getAsString() : "";
                            if (existingCards != null && existingCards.size() > 0) {
                                String handName = existingType.isEmpty() ? "无牛" : existingType;
                                String speech = "你是" + handName + "，你的牌面是" + formatCards(existingCards);
                                TtsEngineManager.getInstance(NiuniuActivity.this).speakCritical(speech);
                            }
                        }
                    } else {
                        ToastUtil.showToast(NiuniuActivity.this, msg);
                    }
                    fetchRoomState();
                    return;
                }
                // 操作成功 (code == 0)
                if (data.has("data")) {
                    // A successful look returns the cards; non-empty ones are stashed in
                    // pendingCards so showMyHand speaks exactly this hand and then clears the
                    // stash.
                    JsonObject result = data.getAsJsonObject("data");
                    // 看牌成功 → 暂存返回的牌面并立即播报
                    if (result.has("cards") && result.get("cards").isJsonArray()) {
                        JsonArray cards = result.getAsJsonArray("cards");
                        if (cards.size() > 0) {
                            pendingCards = cards;
                            pendingHandType = result.has("hand_type") ? result.get("hand_type").getAsString() : "";
                            showMyHand();
                        }
                    }
                }
                // 刷新房间状态
                fetchRoomState();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure only shows a toast; no state refresh follows.
                ToastUtil.showToast(NiuniuActivity.this, "网络错误");
            }
        });
    }

    // ========== 开牌记录对话框 ==========

    private void showGameHistory() {
        // Loads this room's history and shows it in a dialog.
        if (roomId == null) return;
        api.gameNiuniuHistory(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null || data.get("code").getAsInt() != 0) {
                    ToastUtil.showToast(NiuniuActivity.this, "加载记录失败");
                    return;
                }
                // The data object is read without a check; a missing records array falls through
                // to the 暂无记录 text.
                JsonArray records = data.getAsJsonObject("data").getAsJsonArray("records");
                StringBuilder sb = new StringBuilder("最近开牌记录：\n");
                if (records != null) {
                    // Shows at most the first ten records in the order the server sent them; with
                    // 25 records, indexes 0 to 9 are shown.
                    int max = Math.min(10, records.size());
                    for (int i = 0; i < max; i++) {
                        JsonObject rec = records.get(i).getAsJsonObject();
                        // A record without winner_name is shown as 无(退款).
                        String winner = rec.has("winner_name")
                                ? rec.get("winner_name").getAsString() : "无(退款)";
                        sb.append("第").append(rec.get("game_no").getAsInt())
                                .append("局 赢家:").append(winner).append("\n");
                    }
                }
                if (records == null || records.size() == 0) sb.append("暂无记录");
                new AlertDialog.Builder(NiuniuActivity.this)
                        .setTitle("开牌记录")
                        .setMessage(sb.toString())
                        .setPositiveButton("关闭", null)
                        .show();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(NiuniuActivity.this, "网络错误");
            }
        });
    }

    // ========== ListView 高度修正 ==========

    private void measureListHeight(ListView lv) {
        // Sets the ListView height to the total height of all its rows plus dividers and padding,
        // so every row is displayed without scrolling inside the list.
        Adapter adapter = lv.getAdapter();
        if (adapter == null) return;
        // An empty list is hidden and keeps its previous height; the empty hint is handled by the
        // caller.
        if (adapter.getCount() == 0) {
            lv.setVisibility(View.GONE);
            return;
        }
        lv.setVisibility(View.VISIBLE);
        int totalHeight = 0;
        // Before layout the width is 0, so the screen width is used to measure wrapped text.
        int width = lv.getWidth();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // AT_MOST lets each row wrap within the padded width, while UNSPECIFIED height lets it
        // report its natural height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                width - lv.getPaddingLeft() - lv.getPaddingRight(),
                View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for measuring only.
            View item = adapter.getView(i, null, lv);
            item.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        // Dividers sit only between rows: three rows of 60 px with a 2 px divider give 180 + 4 =
        // 184 px before padding.
        totalHeight += lv.getDividerHeight() * (adapter.getCount() - 1);
        ViewGroup.LayoutParams lp = lv.getLayoutParams();
        lp.height = totalHeight + lv.getPaddingTop() + lv.getPaddingBottom();
        lv.setLayoutParams(lp);
    }

    // ========== 个人信息与房间列表 ==========

    private void fetchMyProfile() {
        // 获取自己的用户ID
        api.me(token).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (isFinishing() || isDestroyed()) return;
                        // A failed or unsuccessful profile request is ignored, leaving myUserId at
                        // -1.
                        if (!response.isSuccessful() || response.body() == null ||
                                !JsonUtils.isSuccess(response.body())) return;
                        JsonObject data = response.body();
                        // The id may sit inside a user object or at the top level of the body;
                        // both shapes are accepted.
                        if (data.has("user") && data.get("user").isJsonObject()) {
                            data = data.getAsJsonObject("user");
                        }
                        if (data != null) {
                            myUserId = JsonUtils.getInt(data, "user_id");
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {}
                });
    }

    /**
     * Rebuilds the lobby list and refreshes ownedRoomId from the same response.
     */
    private void fetchRoomList() {
        api.gameNiuniuRooms(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null || data.get("code").getAsInt() != 0) {
                    ToastUtil.showToast(NiuniuActivity.this, "加载房间失败");
                    return;
                }
                JsonObject d = data.getAsJsonObject("data");
                // An absent or JSON-null my_room_id means the user owns no room.
                ownedRoomId = d.has("my_room_id") && !d.get("my_room_id").isJsonNull()
                        ? d.get("my_room_id").getAsInt() : -1;
                JsonArray rooms = d.getAsJsonArray("rooms");
                List<RoomItem> items = new ArrayList<>();
                if (rooms != null) {
                    for (JsonElement el : rooms) {
                        JsonObject r = el.getAsJsonObject();
                        String rCoin = r.has("coin_type")
                                ? r.get("coin_type").getAsString() : "silver";
                        // Rooms of the other coin type are skipped, and a room without coin_type
                        // counts as silver.
                        if (!rCoin.equals(coinType)) continue;
                        // room_id, status and bet_amount are read without checks, while the other
                        // fields fall back to defaults; the reserved argument is always 0.
                        items.add(new RoomItem(
                                r.get("room_id").getAsInt(),
                                r.has("owner_name") ? r.get("owner_name").getAsString() : "",
                                r.get("status").getAsString(),
                                r.get("bet_amount").getAsInt(),
                                r.has("seated_count") ? r.get("seated_count").getAsInt() : 0,
                                r.has("members") ? r.get("members").getAsInt() : 0,
                                0,
                                r.has("has_password") && r.get("has_password").getAsBoolean()));
                    }
                }
                RoomAdapter adapter = new RoomAdapter(items);
                // A new adapter replaces the old list on every load; measuring is posted so it
                // runs after the list has been laid out and has a width.
                roomList.setAdapter(adapter);
                // 延迟测量，等待布局完成
                roomList.post(this::remeasureList);

                // The empty hint follows the filtered item count, not the raw room count.
                emptyHint.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // A response that arrives while in a room updates data only and does not switch
                // panels back to the lobby.
                if (!inRoom) showLobbyView();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(NiuniuActivity.this, "网络错误，加载房间失败");
            }

            // Wraps the measurement so the posted call can use a method reference from inside this
            // callback.
            private void remeasureList() {
                measureListHeight(roomList);
            }
        });
    }

    // ========== 游戏设置 ==========

    private void fetchSettings() {
        // Errors are silent; each setting missing from the response keeps its current value.
        api.gameNiuniuSettings(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null || data.get("code").getAsInt() != 0) return;
                JsonObject d = data.getAsJsonObject("data");
                betMin = d.has("bet_min") ? d.get("bet_min").getAsLong() : betMin;
                betMax = d.has("bet_max") ? d.get("bet_max").getAsLong() : betMax;
                rakePercent = d.has("rake_percent") ? d.get("rake_percent").getAsInt() : rakePercent;
                maxPlayers = d.has("max_players") ? d.get("max_players").getAsInt() : maxPlayers;
                startCountdown = d.has("start_countdown") ? d.get("start_countdown").getAsInt() : startCountdown;
                readySeconds = d.has("ready_seconds") ? d.get("ready_seconds").getAsInt() : readySeconds;
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    // ========== 显示大厅视图 ==========

    private void showLobbyView() {
        // Also stops the countdown, so lobby text is never overwritten by a stale timer.
        roomListPanel.setVisibility(View.VISIBLE);
        inRoomPanel.setVisibility(View.GONE);
        if (ownedRoomId > 0) {
            myRoomPanel.setVisibility(View.VISIBLE);
            myRoomText.setText("你开的房间（房间号 " + ownedRoomId + "）");
        } else {
            myRoomPanel.setVisibility(View.GONE);
        }
        stopTicking();
    }

    // ========== 游戏桌视图 ==========

    private void showRoomView() {
        roomListPanel.setVisibility(View.GONE);
        inRoomPanel.setVisibility(View.VISIBLE);
        myRoomPanel.setVisibility(View.GONE);
        // Records the shown room so the room-change check in fetchRoomState resets result tracking
        // only once per room.
        lastRoomId = roomId != null ? roomId : -1;
    }

    private void enterRoom(int roomId, boolean hasPassword) {
        // The owner enters their own locked room directly; anyone else must enter the password
        // first.
        if (hasPassword && ownedRoomId != roomId) {
            showPasswordDialog(roomId);
        } else {
            joinRoom(roomId, "");
        }
    }

    /**
     * 房间列表项点击 → 进入房间
     */
    private void onRoomItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The item comes from RoomAdapter.getItem, which returns the RoomItem at that position.
        RoomItem item = (RoomItem) parent.getItemAtPosition(pos);
        if (item == null) return;
        enterRoom(item.roomId, item.hasPassword);
    }

    private void showPasswordDialog(int targetRoomId) {
        EditText input = new EditText(this);
        // Masks the typed password.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("请输入房间密码");
        new AlertDialog.Builder(this)
                .setTitle("该房间已加密")
                .setView(input)
                .setPositiveButton("进入", (dialog, which) -> submitJoinPassword(targetRoomId, input, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    // ========== 创建房间对话框 ==========

    private void showCreateRoomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("开牛牛房间");
        View v = getLayoutInflater().inflate(R.layout.dialog_create_niuniu, null);
        EditText betEdit = v.findViewById(R.id.betInput);
        EditText pwdEdit = v.findViewById(R.id.passwordInput);
        TextView rangeHint = v.findViewById(R.id.rangeHint);
        String label = getCoinName();
        // The coin name is joined into the format string before formatting, so only the two limits
        // fill the %d slots.
        rangeHint.setText(String.format(Locale.CHINA,
                "押注（" + label + "，范围 %d - %d）", betMin, betMax));
        builder.setView(v);
        // Validation happens after the dialog has closed, so an invalid bet means reopening the
        // dialog.
        builder.setPositiveButton("开房", (dialog, which) -> submitBet(betEdit, pwdEdit, dialog, which));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * An empty password is left out of the request, which creates an open room; the coin type is
     * always this screen's one.
     */
    private void openRoom(long betAmount, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("bet_amount", betAmount);
        if (password != null && !password.isEmpty()) body.addProperty("password", password);
        body.addProperty("coin_type", coinType);
        api.gameNiuniuRoomOpen(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null) { ToastUtil.showToast(NiuniuActivity.this, "开房失败"); return; }
                if (data.get("code").getAsInt() != 0) {
                    String msg = data.has("message") ? data.get("message").getAsString() : "开房失败";
                    ToastUtil.showToast(NiuniuActivity.this, msg); return;
                }
                TtsEngineManager.getInstance(NiuniuActivity.this).speakCritical("开房成功");

                // The server's new room id becomes both the owned room and the current room.
                ownedRoomId = data.getAsJsonObject("data").get("room_id").getAsInt();
                roomId = ownedRoomId;
                // Resetting lastGameNo lets result tracking start fresh in the new room.
                inRoom = true;lastGameNo = -1;
                fetchRoomState();
                fetchRoomList();
                // Reconnecting after inRoom is set moves the socket onto the new room's channel;
                // the list reload updates ownedRoomId as well.
                connectSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(NiuniuActivity.this, "网络错误，开房失败");
            }
        });
    }

    /**
     * Example: "500" with betMin 1000 is rejected as too low, "abc" fails parsing, and both limits
     * are inclusive, so exactly 1000 passes.
     */
    private void submitBet(EditText betEdit, EditText pwdEdit,
                           DialogInterface dialog, int which) {
        String bs = betEdit.getText().toString().trim();
        if (bs.isEmpty()) { ToastUtil.showToast(this, "请输入押注金额"); return; }
        // Catches non-numeric text and values too large for a long.
        long bet; try { bet = Long.parseLong(bs); } catch (Exception e) { ToastUtil.showToast(this, "押注金额无效"); return; }
        if (bet < betMin) { ToastUtil.showToast(this, "押注金额不能低于 " + JsonUtils.toChineseNumber(betMin)); return; }
        if (bet > betMax) { ToastUtil.showToast(this, "押注金额不能超过 " + JsonUtils.toChineseNumber(betMax)); return; }
        openRoom(bet, pwdEdit.getText().toString().trim());
    }

    /**
     * Dialog callback that forwards the trimmed password.
     */
    private void submitJoinPassword(int targetRoomId, EditText input,
                                    DialogInterface dialog, int which) {
        joinRoom(targetRoomId, input.getText().toString().trim());
    }

    /**
     * roomId and inRoom change only after the server accepts the join, so a rejected join leaves
     * the lobby state untouched.
     */
    private void joinRoom(int targetRoomId, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", targetRoomId);
        if (password != null && !password.isEmpty()) body.addProperty("password", password);
        api.gameNiuniuRoomJoin(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null) { ToastUtil.showToast(NiuniuActivity.this, "进入房间失败"); return; }
                if (data.get("code").getAsInt() != 0) {
                    String msg = data.has("message") ? data.get("message").getAsString() : "进入房间失败";
                    ToastUtil.showToast(NiuniuActivity.this, msg);
                    return;
                }
                roomId = targetRoomId;
                inRoom = true;
                lastGameNo = -1; // 重置
                fetchRoomState();
                // Reconnecting now that inRoom is true subscribes the socket to this room's
                // updates.
                connectSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(NiuniuActivity.this, "进入房间失败");
            }
        });
    }

    /**
     * With no room the activity closes; otherwise a leave request is sent for the current room.
     */
    private void leaveRoom() {
        if (roomId == null) { finish(); return; }
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        api.gameNiuniuRoomLeave(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                // Success is only spoken; the state reset below runs for success and failure
                // alike.
                if (data != null && data.get("code") != null && data.get("code").getAsInt() == 0) {
                    TtsEngineManager.getInstance(NiuniuActivity.this).speakCritical("已退出房间");

                } else {
                    String msg = data != null && data.has("message")
                            ? data.get("message").getAsString() : "退出失败";
                    ToastUtil.showToast(NiuniuActivity.this, msg);
                }
                // 无论成功失败都重置本地状态
                inRoom = false; roomId = null; if (isOwner) ownedRoomId = -1;
                // Local room state is reset even when the server refused the leave; an owner also
                // drops ownedRoomId, and result and hand tracking start over.
                lastGameNo = -1; // 重置
                resultsSynced = false;
                lastRoomId=-1;
                countdownShown = false;
                // Clearing currentGameNo makes the first hand in the next room get announced.
                currentGameNo = -1;
                fetchRoomList();
                showLobbyView();
                // inRoom is false by now, so the socket reconnects to the lobby channel.
                connectSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A network failure leaves the user in the room with state unchanged.
                ToastUtil.showToast(NiuniuActivity.this, "网络错误，退出失败");
            }
        });
    }

    // ========== 房主关闭房间 ==========

    private void closeRoom() {
        // Targets ownedRoomId rather than roomId, so it works from the lobby panel; local state is
        // cleared whatever the server answers.
        JsonObject body = new JsonObject();
        body.addProperty("room_id", ownedRoomId);
        api.gameNiuniuRoomLeave(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data != null && data.get("code") != null && data.get("code").getAsInt() == 0) {
                    TtsEngineManager.getInstance(NiuniuActivity.this).speakCritical("房间已关闭");
                } else {
                    String msg = data != null && data.has("message")
                            ? data.get("message").getAsString() : "关闭失败";
                    ToastUtil.showToast(NiuniuActivity.this, msg);
                }
                ownedRoomId = -1; inRoom = false; roomId = null;
                fetchRoomList();
                showLobbyView();
                connectSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(NiuniuActivity.this, "网络错误");
            }
        });
    }

    // ========== 房间状态 ==========

    private void fetchRoomState() {
        // With no current room the lobby is shown and nothing is fetched.
        if (roomId == null) { showLobbyView(); return; }
        api.gameNiuniuRoom(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resBody = response.body();
                // Any missing body or non-zero code is treated as no longer being in the room.
                if (resBody == null || resBody.get("code") == null || resBody.get("code").getAsInt() != 0) {
                    inRoom = false; roomId = null; showLobbyView(); return;
                }
                JsonObject data = resBody.getAsJsonObject("data");
                // Absent flags count as false.
                isOwner = data.has("is_owner") && data.get("is_owner").getAsBoolean();
                isSeated = data.has("is_seated") && data.get("is_seated").getAsBoolean();
                seatedCount = data.has("seated_count") ? data.get("seated_count").getAsInt() : 0;
                long balance = data.has("balance") ? data.get("balance").getAsLong() : 0;
                ownerId = data.has("owner_id") ? data.get("owner_id").getAsInt() : -1;

                // roomId is unboxed and widened to long for this check, so a change of room resets
                // resultsSynced exactly once.
                if (roomId != null && roomId != lastRoomId) {
                    lastRoomId = roomId;
                    resultsSynced = false;
                }
                showRoomView();
                // Shows the balance in the coin name that matches the screen's coin type.
                balanceText.setText("当前" + getCoinName() + ": " + balance);

                String ownerName = data.has("owner_name") ? data.get("owner_name").getAsString() : "";
                // The seat capacity prefers the room's max_players and falls back to the value
                // from settings.
                ownerText.setText(String.format(Locale.CHINA,
                        "房主：%s  上桌 %d/%d 人", ownerName, seatedCount,
                        data.has("max_players") ? data.get("max_players").getAsInt() : maxPlayers));
                ownerText.setVisibility(View.VISIBLE);

                status = data.has("status") ? data.get("status").getAsString() : "waiting";
                roomInfo = data;

                // 按钮显隐
                if (status.equals("playing")) {
                    // Seat changes are not offered during a round.
                    seatButton.setVisibility(View.GONE);
                } else {
                    seatButton.setVisibility(View.VISIBLE);
                    if (isSeated) {
                        seatButton.setText("下桌旁观");
                        // Dark tint marks the stand action, green the seat action.
                        seatButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3A3450));
                        seatButton.setContentDescription("下桌旁观。点击退出旁观。");

                    } else {
                        seatButton.setText("上桌参与");
                        seatButton.setBackgroundTintList(getColorStateList(android.R.color.holo_green_dark));
                        seatButton.setContentDescription("上桌参与。点击成为参与玩家。");
                    }
                }
                // Member management and the chat list button appear only for the owner while the
                // room is waiting.
                membersButton.setVisibility(isOwner && status.equals("waiting") ? View.VISIBLE : View.GONE);
                chatButton.setVisibility(isOwner && status.equals("waiting") ? View.VISIBLE : View.GONE);

                // 游戏数据
                game = data.has("game") && !data.get("game").isJsonNull()
                        ? data.getAsJsonObject("game") : null;
                self = game != null && game.has("self")
                        ? game.getAsJsonObject("self") : null;

                // 倒计时
                boolean isReady = self != null && JsonUtils.getInt(self, "ready") == 1;
                // Phases are tried in order: a playing round with game data, then intermission,
                // then start countdown, else idle; only the first match sets phase and text.
                if (status.equals("playing") && game != null) {
                    phase = 1; // 发牌阶段：统一显示看牌和准备计时
                    readyEndTime = game.has("ready_end_time") ? game.get("ready_end_time").getAsInt() : 0;
                    // Example: readyEndTime 1,000,015 with the clock at 1,000,010 gives 5 seconds;
                    // a deadline in the past shows 0.
                    int remaining = Math.max(0, readyEndTime - (int)(System.currentTimeMillis() / 1000));
                    statusText.setText(isReady
                            ? String.format(Locale.CHINA, "你已准备，等待其他玩家就绪（剩余 %d 秒）", remaining)
                            : String.format(Locale.CHINA, "已发牌！看牌后点“准备亮牌”（剩余 %d 秒）", remaining));
                    // With no server deadline ticking is cleared, so a pending countdown run does
                    // nothing and stops reposting.
                    if (readyEndTime > 0) startTicking(); else ticking = false;
                } else if (data.has("intermission_remaining") && data.get("intermission_remaining").getAsInt() > 0) {
                    phase = 3;
                    // The server's relative seconds become an absolute deadline so
                    // updateCountdownText can count down locally; 8 remaining at clock T gives T +
                    // 8.
                    readyEndTime = (int)(System.currentTimeMillis() / 1000) + data.get("intermission_remaining").getAsInt();
                    statusText.setText(String.format(Locale.CHINA,
                            "本局结束，下一局 %d 秒后开始，请点上桌",
                            data.get("intermission_remaining").getAsInt()));
                    // startTicking returns early when already running, so a state per second does
                    // not add extra runs.
                    startTicking();
                } else if (data.has("start_countdown_remaining") && data.get("start_countdown_remaining").getAsInt() > 0) {
                    phase = 2;
                    int remaining = data.get("start_countdown_remaining").getAsInt();
                    readyEndTime = (int)(System.currentTimeMillis() / 1000) + remaining;
                    statusText.setText(String.format(Locale.CHINA,
                            "已上桌 %d 人，%d 秒后开局", seatedCount, remaining));
                    startTicking();
                } else {
                    statusText.setText(String.format(Locale.CHINA,
                            "等待中（已上桌 %d 人，满 2 人开局）", seatedCount));
                    // Idle rooms show the seated count and stop the ticker.
                    ticking = false;
                }

                // 新一局发牌后播报自己的牌面（每局一次）
                if (self != null && game != null && game.has("game_no")) {
                    // The game number tells a new round from a refresh of the current one.
                    int serverGameNo = JsonUtils.getInt(game, "game_no");
                    if (serverGameNo != currentGameNo) {
                        // currentGameNo is advanced only once the user's cards are present, so the
                        // hand is spoken exactly once per round.
                        if (self.has("cards") && self.get("cards").isJsonArray() && self.getAsJsonArray("cards").size() > 0) {
                            currentGameNo = serverGameNo;
                            // Speaks a pending look result if one is stashed, otherwise the
                            // round-start line built from self.
                            showMyHand();
                        }
                    }
                }

                // 座位渲染
                renderSeats(game);
                // Look and ready work only during a playing round with game data.
                boolean canPlay = status.equals("playing") && game != null;
                lookButton.setEnabled(canPlay);
                // Ready is disabled once self reports ready as 1, and stays enabled when self is
                // missing.
                readyButton.setEnabled(canPlay && (self == null || JsonUtils.getInt(self, "ready") != 1));
                // 恢复按钮正常颜色
                lookButton.setTextColor(0xFFFFFFFF);
                readyButton.setTextColor(0xFFFFFFFF);

                // 上一局结果播报
                JsonObject lastResult = null;
                // A last_result that is absent or not an object is ignored.
                if (data.has("last_result") && data.get("last_result").isJsonObject()) {
                    lastResult = data.getAsJsonObject("last_result");
                }
                if (lastResult != null) {
                    int newGameNo = JsonUtils.getInt(lastResult, "game_no");
                    // Example: entering a room whose last_result is game 7 records 7 silently; a
                    // later state with game 8 is announced, and a repeat of 7 is not.
                    if (!resultsSynced) {
                        lastGameNo = newGameNo;
                    } else if (newGameNo > lastGameNo) {
                        lastGameNo = newGameNo;
                        showRoundResult(lastResult);

                    }
                }
                // Set after the first pass so every later result counts as new.
                resultsSynced = true;

                // 开局倒计时播报（只播一次）
                int countdownRemaining = data.has("start_countdown_remaining")
                        ? data.get("start_countdown_remaining").getAsInt() : 0;
                // Spoken once per countdown, and only for seated users.
                if (countdownRemaining > 0 && isSeated && !countdownShown) {
                    countdownShown = true;
                    TtsEngineManager.getInstance(NiuniuActivity.this).speakCritical(
                            "开局时间还剩" + countdownRemaining + "秒");
                } else if (countdownRemaining <= 0) {
                    // Reset when there is no countdown, so the next one is announced again.
                    countdownShown = false;
                }


                
                // 被踢检测
                if (data.has("in_room") && !data.get("in_room").getAsBoolean()) {
                    // The server no longer lists the user as a member, so local room state is
                    // cleared and the lobby shown.
                    inRoom = false; roomId = null;
                    lastRoomId = -1; resultsSynced = false;
                    showLobbyView();
                }
            }
            // Failures are silent; the poll task fetches again after three seconds without pushes.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    // ========== 座位渲染 ==========

    private void renderSeats(JsonObject g) {
        // Uses members_info while waiting and game players during a round.
        JsonArray players = null;
        if (g == null) {
            // 等待中：从 roomInfo.members_info 构建
            if (roomInfo != null && roomInfo.has("members_info")
                    && roomInfo.get("members_info").isJsonArray()) {
                players = roomInfo.getAsJsonArray("members_info");
            }
        } else {
            // 游戏中：使用 game.players
            if (g.has("players") && g.get("players").isJsonArray()) {
                players = g.getAsJsonArray("players");
            }
        }

        // 列表未变化或正在交互时不重绘
        String incomingRef = RoomMenuHelper.arrayToString(players);
        // The incoming array's text is compared with the tag the helper keeps on seatList; an
        // unchanged list is not rebuilt.
        if (RoomMenuHelper.isAlreadyTagged(seatList, incomingRef)) return;

        // Also skipped while the helper reports an interaction, so rows are not replaced
        // mid-interaction.
        if (RoomMenuHelper.isInteracting()) return;

        // Rows are cleared only after both skip checks pass.
        seatList.removeAllViews();

        if (g == null) {
            if (players == null) return;
            // 已上桌的按座位号排在前，旁观者在后
            List<JsonObject> seatedPlayers = new ArrayList<>();
            List<JsonObject> watchers = new ArrayList<>();
            for (JsonElement element : players) {
                if (!element.isJsonObject()) continue;
                JsonObject pl = element.getAsJsonObject();
                // Splits members into seated players and watchers.
                if (JsonUtils.getBoolean(pl, "seated")) {
                    seatedPlayers.add(pl);
                } else {
                    watchers.add(pl);
                }
            }
            // Seated players sort by ascending seat number; seats 3 and 1 are listed as 1 then 3.
            // Watchers keep the order the server sent.
            Collections.sort(seatedPlayers,
                    (left, right) -> JsonUtils.getInt(left, "seat") - JsonUtils.getInt(right, "seat"));
            for (JsonObject pl : seatedPlayers) {
                addPlayerRow(String.format(Locale.CHINA, "%d号 %s（已上桌参与）",
                                JsonUtils.getInt(pl, "seat"), JsonUtils.getStringField(pl, "name")),
                        "",
                        0xFFFFFFFF,
                        JsonUtils.getStringField(pl, "name"),
                        JsonUtils.getInt(pl, "user_id"));
            }
            // Watchers are listed after seated players in a dimmer colour.
            for (JsonObject pl : watchers) {
                addPlayerRow(String.format(Locale.CHINA, "%s（旁观）",
                                JsonUtils.getStringField(pl, "name")),
                        "",
                        0xFFB0A8C0,
                        JsonUtils.getStringField(pl, "name"),
                        JsonUtils.getInt(pl, "user_id"));
            }
            // The waiting list ends here; game rows are built below.
            return;
        }

        // ===== 游戏中：每位玩家一行，显示座位、准备状态和牌面 =====
        if (players == null) return;
        // One row per player in server order, each with a header line and a cards line.
        for (int i = 0; i < players.size(); i++) {
            JsonObject pl = players.get(i).getAsJsonObject();
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(10, 8, 10, 8);
            row.setBackgroundColor(0xFF241F33);
            ViewGroup.MarginLayoutParams rowLp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.setMargins(3, 3, 3, 3);
            row.setLayoutParams(rowLp);
            int seat = pl.has("seat") ? pl.get("seat").getAsInt() : 0;
            String name = pl.has("name") ? pl.get("name").getAsString() : "";
            boolean looked = pl.has("looked") && pl.get("looked").getAsBoolean();
            // Ready is read as a boolean here, while self's ready is compared as the integer 1
            // elsewhere.
            boolean isReady = pl.has("ready") && pl.get("ready").getAsBoolean();

            // 已准备状态：白色文字 + "【已准备】"文字标签
            int textColor = 0xFFFFFFFF;
            String readyTag = isReady ? "【已准备】" : "";

            String cardInfo = "";
            // Cards are shown when the player has looked, is ready or has cards in the data;
            // otherwise only the card count appears.
            if (looked || isReady || (pl.has("cards") && pl.get("cards").isJsonArray()
                    && pl.get("cards").getAsJsonArray().size() > 0)) {
                cardInfo = formatHand(pl);
            } else if (pl.has("card_count")) {
                cardInfo = "（未看牌，" + pl.get("card_count").getAsInt() + " 张）";
            }

            // 第一行：座位号、名字、准备标签
            String headerText = String.format(Locale.CHINA,
                    "%d号 %s %s", seat, name, readyTag);
            TextView lblHeader = new TextView(this);
            lblHeader.setText(headerText);
            lblHeader.setTextColor(textColor);
            lblHeader.setTextSize(15);
            // The header is kept out of accessibility because the row's description already
            // includes it.
            lblHeader.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // 第二行：牌面信息
            TextView lblCards = new TextView(this);
            lblCards.setText(cardInfo);
            lblCards.setTextColor(0xFFB0A8C0);
            lblCards.setTextSize(14);

            // Example: header "2号 Ann 【已准备】" with cards gives "2号 Ann 【已准备】，手牌：…" as the spoken
            // row text.
            String seatCap = headerText + (cardInfo.isEmpty() ? "" : "，" + cardInfo);
            row.setContentDescription(seatCap);
            row.addView(lblHeader);
            row.addView(lblCards);

            int itemUserId = JsonUtils.getInt(pl, "user_id");
            // 长按菜单
            RoomMenuHelper.bindLongPressMenu(this, row, name, itemUserId, "niuniu", roomId != null ? roomId : -1, ownerId);

            // Each row gets the long-press player menu before it is added.
            seatList.addView(row);
        }
    }

    // ========== WebSocket ==========

    private void connectSocket() {
        // The old socket is stopped before the new one starts; the room id is passed only while in
        // a room, otherwise null for the lobby.
        if (socket != null) socket.stop();
        socket = new GameWebSocketClient(this, "niuniu", (inRoom && roomId != null) ? roomId : null);
        socket.setUpdateListener((type, msg) -> {
            // Any message counts as activity, which holds off poll fetches for three seconds.
            lastUpdateTime = SystemClock.elapsedRealtime();
            if ("niuniu_update".equals(type)) {
                // Room updates refetch state only while in a room, and lobby updates reload the
                // list only while in the lobby.
                if (inRoom && roomId != null) fetchRoomState();
            } else if ("niuniu_lobby_update".equals(type)) {
                if (!inRoom) fetchRoomList();
            }
        });
        socket.connect();
    }

    // ========== 本局结果播报 ==========

    private void showRoundResult(JsonObject result) {
        // Builds one spoken text: the round outcome first, then the user's own gain or loss.
        if (result == null) return;

        long myNet = 0;
        boolean myWin = false;

        String winnerHand = "";
        long winnerNet = 0;
        String winnerCards = "";
        int winnerSeat = -1;

        if (result.has("players")) {
            JsonArray players = result.getAsJsonArray("players");
            // If several players are marked as winners, the last one in the array is announced.
            for (JsonElement pe : players) {
                JsonObject p = pe.getAsJsonObject();
                int seat = JsonUtils.getInt(p, "seat");
                boolean iswin = JsonUtils.getBoolean(p, "win");
                if (iswin) {
                    // 获取赢家牌面
                    if (p.has("cards") && p.get("cards").isJsonArray()) {
                        winnerCards = formatCards(p.getAsJsonArray("cards"));
                    } else {
                        winnerCards = "";
                    }
                    // 获取赢家牛型
                    winnerHand = p.has("hand_type") ? p.get("hand_type").getAsString() : "";
                    // 获取赢家盈利
                    winnerNet = JsonUtils.getLong(p, "net");
                    winnerSeat = seat;
                }
                // The user's own row is matched by user id; if none matches, myNet stays 0 and
                // myWin false.
                if (myUserId > 0 && p.has("user_id")
                        && p.get("user_id").getAsInt() == myUserId) {
                    myNet = JsonUtils.getLong(p, "net");
                    myWin = iswin;
                }
            }
        }

        // 构建播报内容：分"本局结果"和"给自己播放"
        boolean hasWinner = winnerSeat > 0 || (result.has("winner_id") && result.get("winner_id").getAsInt() > 0);

        // A winner counts when a winning seat was found or winner_id is positive; in the second
        // case the seat is spoken as "?".
        StringBuilder sb = new StringBuilder();
        if (hasWinner) {
            // 第一段：本局结果（获胜者座位、牛型、牌面、赢了多少）
            sb.append("本局结束，本局获胜者是").append(winnerSeat > 0 ? winnerSeat : "?").append("号玩家");
            if (!winnerHand.isEmpty()) {
                sb.append("，");
                sb.append(winnerHand);
            }
            if (!winnerCards.isEmpty()) {
                sb.append("，牌面是");
                sb.append(winnerCards);
            }
            // Example: winnerNet 5000 in gold is spoken as 赢了 followed by the Chinese number and
            // 金币.
            sb.append("，赢了");
            sb.append(JsonUtils.toChineseNumber(winnerNet));
            sb.append(getCurrencyUnit());
        } else {
            sb.append("本局结束，无人获胜，本局退款");
        }
        sb.append("。");

        // 第二段：给自己播放（恭喜本局你赢了 / 很遗憾本局你输了）
        if (myWin) {
            sb.append("恭喜本局你赢了");
            sb.append(JsonUtils.toChineseNumber(myNet));
            sb.append(getCurrencyUnit());
        } else {
            // Every non-win, including a refund or a missing own row, takes the loss wording; abs
            // turns a net of -1000 into 1000.
            sb.append("很遗憾，本局你输了");
            sb.append(JsonUtils.toChineseNumber(Math.abs(myNet)));
            sb.append(getCurrencyUnit());
        }
        // Win and lose sounds play only when the round had a winner.
        if (hasWinner) {
            if (myWin) {
                SoundManager.getInstance(this).playWin(null);
            } else {
                SoundManager.getInstance(this).playLose(null);

            }

        }
        TtsEngineManager.getInstance(this).speakCritical(sb.toString());

    }

    /**
     * Speaks the stashed look result first and clears it; otherwise announces the round start with
     * seat, hand type and cards from self.
     */
    private void showMyHand() {
        if (pendingCards != null && pendingCards.size() > 0) {
            // An empty hand type from a look is spoken as 无牛.
            String hand = pendingHandType.isEmpty() ? "无牛" : pendingHandType;
            String cardsText = formatCards(pendingCards);
            String speech = "你是" + hand + "，你的牌面是" + cardsText;
            TtsEngineManager.getInstance(this).speakCritical(speech);
            // Cleared after speaking so the stash is used only once.
            pendingCards = null;
            pendingHandType = null;
            return;
        }
        if (self == null) return;
        JsonArray cards = self.has("cards") && self.get("cards").isJsonArray()
                ? self.getAsJsonArray("cards") : null;
        String handType = self.has("hand_type") ? self.get("hand_type").getAsString() : "";
        // Nothing is spoken when self carries no cards.
        if (cards == null || cards.size() == 0) return;
        int seat = JsonUtils.getInt(self, "seat");
        StringBuilder sb = new StringBuilder();
        sb.append("本局开始，你是").append(seat).append("号玩家");
        if (!handType.isEmpty()) sb.append("，你是").append(handType);
        sb.append("，牌面是").append(formatCards(cards));
        TtsEngineManager.getInstance(this).speakCritical(sb.toString());
    }

    // ========== 倒计时 ==========

    private void startTicking() {
        // The first tick comes one second after start; the state response has already set the text
        // for now.
        if (ticking) return;
        ticking = true;
        // Removing before posting keeps exactly one scheduled run.
        mainHandler.removeCallbacks(countdownTask);
        mainHandler.postDelayed(countdownTask, 1000);
    }

    private void stopTicking() {
        ticking = false;
        mainHandler.removeCallbacks(countdownTask);
    }

    /**
     * Recomputes remaining seconds from the wall clock each tick, so delayed ticks still show the
     * right number.
     */
    private void updateCountdownText() {
        if (!ticking) return;
        int now = (int)(System.currentTimeMillis() / 1000);
        int remaining = Math.max(0, readyEndTime - now);

        if (phase == 1) { // 发牌阶段：看牌 + 准备
            boolean isReady = self != null && JsonUtils.getInt(self, "ready") == 1;
            statusText.setText(isReady
                    ? String.format(Locale.CHINA, "你已准备，等待其他玩家就绪（剩余 %d 秒）", remaining)
                    : String.format(Locale.CHINA, "已发牌！看牌后点“准备亮牌”（剩余 %d 秒）", remaining));
        } else if (phase == 2) {
            statusText.setText(String.format(Locale.CHINA,
                    "已上桌 %d 人，%d 秒后开局", seatedCount, remaining));
            // When the start countdown hits zero the state is fetched every tick until the server
            // reports a different phase.
            if (remaining <= 0 && inRoom && roomId != null) fetchRoomState();
        } else if (phase == 3) {
            statusText.setText(String.format(Locale.CHINA,
                    "本局结束，下一局 %d 秒后开始，请点上桌", remaining));
        }
    }



    /** 添加一行玩家信息，并绑定长按菜单。 */
    private void addPlayerRow(String displayText, String subText, int color,
                              String playerName, int userId) {
        // Builds a row with the same look as the game rows and attaches the long-press menu.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(10, 8, 10, 8);
        row.setBackgroundColor(0xFF241F33);
        ViewGroup.MarginLayoutParams rowLp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.setMargins(3, 3, 3, 3);
        row.setLayoutParams(rowLp);

        TextView lblMain = new TextView(this);
        lblMain.setText(displayText);
        lblMain.setTextColor(color);
        lblMain.setTextSize(15);
        lblMain.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(lblMain);

        // The secondary line is added only for non-empty text; the current callers pass an empty
        // string.
        if (subText != null && !subText.isEmpty()) {
            TextView lblSub = new TextView(this);
            lblSub.setText(subText);
            lblSub.setTextColor(0xFFB0A8C0);
            lblSub.setTextSize(14);
            row.addView(lblSub);
        }

        // 长按菜单
        RoomMenuHelper.bindLongPressMenu(this, row, playerName, userId, "niuniu", roomId != null ? roomId : -1, ownerId);
        // Rows are appended in call order, so seated players come before watchers.
        seatList.addView(row);
    }

    // ========== 工具 ==========

    private void showSpeech(String text) {
        // Voice-client text is spoken with 说 appended.
        TtsEngineManager.getInstance(this).speakCritical(text + "说");
    }

    private String getCurrencyUnit() {
        // Short unit for amounts in speech; getCoinName gives the longer label used in on-screen
        // text.
        return "gold".equals(coinType) ? "金币" : "两";
    }

    private String getCoinName() {
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    /**
     * Splits a card string into a leading suit symbol and the rest as rank; "♥10" becomes 红桃十 and
     * "♠A" becomes 黑桃尖. Strings shorter than two characters and unknown suits are returned
     * unchanged, and unknown ranks are kept as given.
     */
    private static String toChineseCard(String card) {
        if (card == null || card.length() < 2) return card == null ? "" : card;
        char suitChar = card.charAt(0);
        String rank = card.substring(1);
        String suit = "";
        switch (suitChar) {
            case '♠': suit = "黑桃"; break;
            case '♥': suit = "红桃"; break;
            case '♦': suit = "方块"; break;
            case '♣': suit = "梅花"; break;
            default: return card;
        }
        String r = rank;
        switch (rank) {
            case "A": r = "尖"; break;
            case "J": r = "沟"; break;
            case "Q": r = "圈"; break;
            case "K": r = "K"; break;
            case "10": r = "十"; break;
            case "9": r = "九"; break;
            case "8": r = "八"; break;
            case "7": r = "七"; break;
            case "6": r = "六"; break;
            case "5": r = "五"; break;
            case "4": r = "四"; break;
            case "3": r = "三"; break;
            case "2": r = "二"; break;
        }
        return suit + r;
    }

    /**
     * Joins the converted cards with a Chinese comma; an empty array gives an empty string.
     */
    private static String formatCards(JsonArray cards) {
        StringBuilder cs = new StringBuilder();
        for (JsonElement ce : cards) {
            if (cs.length() > 0) cs.append("，");
            cs.append(toChineseCard(ce.getAsString()));
        }
        return cs.toString();
    }

    /**
     * The prefix 手牌： is three characters, so length greater than 3 means a card was already
     * appended and a separator is needed: two cards give "手牌：黑桃尖，红桃二". A non-empty hand type is
     * appended after the cards.
     */
    private static String formatHand(JsonObject p) {
        if (!p.has("cards")) return "";

        JsonArray cards = p.getAsJsonArray("cards");

        StringBuilder cs = new StringBuilder("手牌：");

        for (JsonElement ce : cards) {

            if (cs.length() > 3) cs.append("，");
            cs.append(toChineseCard(ce.getAsString()));
        }

        if (p.has("hand_type") && !p.get("hand_type").getAsString().isEmpty()) {
            cs.append("，").append(p.get("hand_type").getAsString());
        }

        return cs.toString();
    }



    // ========== 内部类 ==========

    private static class RoomItem {
        /**
         * Plain holder for one lobby row; only the fields used in toString and the id and password
         * flag are read back.
         */
        int roomId; String ownerName, status; int betAmount, seatedCount, memberCount, reserved; boolean hasPassword;
        RoomItem(int id, String owner, String st, int bet, int seated, int members,
                 int res, boolean pwd) {
            roomId = id; ownerName = owner; status = st; betAmount = bet;
            seatedCount = seated; memberCount = members; reserved = res;
            hasPassword = pwd;
        }
        @Override
        public String toString() {
            // Any status other than playing or closed is labelled as waiting.
            String stLabel = "playing".equals(status) ? "进行中"
                    : "closed".equals(status) ? "已关闭" : "等待中";
            String lockTag = hasPassword ? "【加密】" : "";
            return String.format(Locale.CHINA,
                    "%s房主:%s | 每人押注:%d | 上桌:%d人 | %s",
                    lockTag, ownerName, betAmount, seatedCount, stLabel);
        }
    }

    /**
     * Adapter over a fixed list built per load; the item id is the position.
     */
    private class RoomAdapter extends BaseAdapter {
        private final List<RoomItem> rooms;
        RoomAdapter(List<RoomItem> rooms) { this.rooms = rooms; }
        @Override public int getCount() { return rooms.size(); }
        @Override public Object getItem(int pos) { return rooms.get(pos); }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public android.view.View getView(int pos, android.view.View convertView,
                                         android.view.ViewGroup parent) {
            // A recycled view is reused, and each call resets its text and styling so no stale row
            // content remains.
            if (convertView == null) convertView = new TextView(NiuniuActivity.this);
            RoomItem item = rooms.get(pos);
            TextView tv = (TextView) convertView;
            tv.setText(item.toString());
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(15);
            tv.setPadding(12, 16, 12, 16);
            tv.setBackgroundColor(0xFF2E2940);

            return convertView;
        }
    }

    /**
     * Shared callback for seat and stand: toasts the server message on error, and on success
     * toasts the given text and refreshes state.
     */
    private class ActionCallback implements Callback<JsonObject> {
        private final String message;
        ActionCallback(String message) { this.message = message; }
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            ToastUtil.showToast(NiuniuActivity.this, "网络错误");
        }
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (isFinishing() || isDestroyed()) return;
            JsonObject data = response.body();
            if (data == null || data.get("code") == null) {
                ToastUtil.showToast(NiuniuActivity.this, "操作失败");
                return;
            }
            if (data.get("code").getAsInt() != 0) {
                String msg = data.has("message") ? data.get("message").getAsString() : "操作失败";
                ToastUtil.showToast(NiuniuActivity.this, msg);
                return;
            }
            ToastUtil.showToast(NiuniuActivity.this, message);
            // Only the seat message contains 上桌, so only a successful seat is also spoken.
            if (message != null && message.contains("上桌")) {
                TtsEngineManager.getInstance(NiuniuActivity.this).speakCritical("您成功上桌");
            }
            fetchRoomState();
        }
    }

    /**
     * The room key is "niuniu_room_" plus the room id while in a room and empty otherwise; voice
     * is enabled only when seated and resumed only inside a room.
     */
    private void syncVoice() {
        if (voiceManager == null) return;
        voiceManager.setUserIdValue(myUserId);
        boolean inAnyRoom = inRoom && roomId != null;
        voiceManager.setRoomKey(inAnyRoom ? ("niuniu_room_" + roomId) : "");
        voiceManager.setEnabled(isSeated);
        if (inAnyRoom) voiceManager.resume();
        else voiceManager.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is forwarded, together with the request code.
        if (voiceManager != null && grantResults != null && grantResults.length > 0) {
            voiceManager.onPermissionResult(requestCode, grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
