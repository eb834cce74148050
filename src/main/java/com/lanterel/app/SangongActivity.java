/*
 * Runs a card-table screen in two modes: a lobby that lists rooms of one coin type, and an in-room
 * view with seats, status text, countdowns and spoken announcements. Most user actions post a
 * Retrofit request and, on success, reload the room through refreshRoomState. That method rewrites
 * the shared fields (roomId, isSeated, phase, gameState and others) and repaints the room view. A
 * WebSocket client, rebuilt by openSocket whenever inRoom or roomId changes, triggers reloads or
 * lobby refetches. A one-second poll reloads when the socket has been quiet, and a one-second tick
 * repaints countdown text between reloads.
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
import android.view.inputmethod.EditorInfo;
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
 * 三公游戏页：未进房时显示房间列表大厅，进房后显示房间内牌局界面
 * 已开房时在大厅显示"你开的房间（房间号 xxx）"
 */
public class SangongActivity extends AppCompatActivity {

    /**
     * showLobbyLayout and showRoomLayout show lobbyLayout and roomLayout one at a time.
     * ownerLayout appears only in the lobby, and only while myRoomId is positive.
     */
    private LinearLayout lobbyLayout, roomLayout, ownerLayout;
    /**
     * Built in onCreate with this screen's speak method as its callback. syncVoice pushes the user
     * id, a room key and the seated flag into it on every poll pass, and the lifecycle methods
     * pause, resume and release it.
     */
    private GameClient voiceManager;


    private Button exitButton;
    // 房间列表大厅
    private Button createButton, leaveButton;
    private ListView roomListView;
    private TextView emptyText, ownRoomText;
    // 房间内
    private TextView ownerInfoText, balanceText, statusText;
    private LinearLayout playerListLayout;
    private Button lookButton;
    private Button readyButton, historyButton, seatButton,
            inviteButton, shareButton;

    /**
     * Created once in onCreate from ApiClient. Every server call in this class is enqueued on it,
     * and the response is treated as successful only when the JSON body has code 0.
     */
    private ApiService api;
    /**
     * Auth header built by JsonUtils.buildAuthHeader. When it is empty, onCreate finishes the
     * screen and returns before any call on api is made.
     */
    private String token;
    /**
     * Replaced rather than reused by openSocket, which stops the previous instance before creating
     * the next.
     */
    private GameWebSocketClient socketClient;
    /**
     * Either "gold" or "silver". It filters the lobby list, is sent when opening a room, and picks
     * the currency words in currencyUnit and currencyLabel.
     */
    private String coinType = "silver";
    /**
     * Filled asynchronously by the me request. It stays -1 if that request fails, and then
     * showSettlementResult cannot match this user among the result players.
     */
    private int myUserId = -1;

    /**
     * Room currently entered; null means lobby mode. Most in-room methods return early on null.
     * openSocket and syncVoice use it together with inRoom to decide whether they are bound to a
     * room.
     */
    private Integer roomId = null;
    /**
     * Room this user owns, taken from my_room_id in the room list or from the open response; -1
     * when there is none. It skips the password prompt for the owner's own room, and it is the id
     * that leaveRoom closes.
     */
    private int myRoomId = -1;
    /**
     * Owner user id from the last successful refresh. It is passed to the long-press menu of each
     * player row.
     */
    private int ownerId = -1;
    private boolean inRoom = false, isOwner = false, isSeated = false;
    /**
     * seatedCount and roomStatus mirror the last successful refresh. roomStatus chooses the
     * warning in confirmExit and decides whether the seat button is shown.
     */
    private int seatedCount = 0;
    private String roomStatus = "waiting";
    /**
     * Whole data object from the last refresh. renderPlayers reads members_info from it when no
     * game is running, and onInviteClick passes the same array on.
     */
    private JsonObject roomData = null;
    /**
     * lastResultGameNo is the newest settlement already handled, so each result is announced once.
     * currentGameNo is the game whose hand was last spoken, so a hand is announced once per game.
     */
    private int lastResultGameNo = -1, currentGameNo = -1;
    /**
     * Room id for which synced is valid. When a refresh sees a different roomId, it clears synced
     * so that the first result seen in that room is recorded silently.
     */
    private long boundRoomId = -1;
    /**
     * False until the first successful refresh in a room. While it is false, an existing
     * last_result is stored without being spoken, so entering a room does not replay an old
     * settlement.
     */
    private boolean synced = false;
    /**
     * Set after the start countdown has been spoken once. It is cleared when the server reports no
     * remaining start countdown, so the announcement is made once per countdown.
     */
    private boolean countdownNotified = false;

    /**
     * Local bet bounds. loadSettings replaces them when the server sends bet_min and bet_max, and
     * submitBet rejects amounts outside the range [betMin, betMax].
     */
    private long betMin = 1000, betMax = 100000;
    /**
     * maxPlayers is the seat limit shown in the owner line when the room data lacks max_players.
     * loadSettings may overwrite all four values.
     */
    private int rakePercent = 20, maxPlayers = 9, startCountdown = 30, readySeconds = 15;

    /**
     * gameState is the room's game object, or null when no game is running. selfState is its self
     * entry, used for the ready flag, the player's own seat and own cards.
     */
    private JsonObject gameState = null, selfState = null;
    /**
     * Countdown deadline in whole Unix seconds. Phase 1 takes it directly from ready_end_time;
     * phases 2 and 3 compute it as the current time plus the remaining seconds sent by the server.
     */
    private int countdownEnd = 0;
    // 阶段：0=无倒计时  1=已发牌等待准备  2=开局倒计时  3=局间休息
    private int phase = 0;
    /**
     * Decides whether tickRunnable posts itself again. A run that finds it false neither repaints
     * nor reposts.
     */
    private boolean tickRunning = false;
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread about once a second. It repaints the countdown through
     * tickCountdown, then posts itself again only while tickRunning is still true.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            tickCountdown();
            if (tickRunning) tickHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Elapsed-realtime timestamp of the last socket message. Only the socket listener writes it,
     * so the poll below keeps reloading once a second for as long as no message arrives.
     */
    private volatile long lastUpdateTime = 0;
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Fallback loop that always posts itself again; only onDestroy removes it. It reloads the room
     * when no socket message has come for more than 3000 ms, and it resyncs voice on every pass.
     * Example: last message at 10000 ms and now 13500 ms gives a difference of 3500, which is over
     * 3000, so refreshRoomState runs.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            if (inRoom && roomId != null && (now - lastUpdateTime) > 3000) {
                refreshRoomState();
            }
            syncVoice();
            pollHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Binds the views, builds the API client and auth header, and leaves at once when not logged
     * in. It then requests this user's id, wires the buttons, and starts background work in a
     * fixed order: settings, room list, socket, and finally the poll after one second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any coin_type extra other than "gold", including a missing extra, is treated as silver.
        coinType = "gold".equals(getIntent().getStringExtra("coin_type")) ? "gold" : "silver";
        setContentView(R.layout.activity_sangong);

        // 房间列表
        lobbyLayout    = findViewById(R.id.lobbyLayout);
        roomLayout     = findViewById(R.id.roomLayout);
        ownerLayout    = findViewById(R.id.ownerLayout);
        exitButton    = findViewById(R.id.exitButton);
        createButton   = findViewById(R.id.createButton);
        leaveButton    = findViewById(R.id.leaveButton);
        roomListView   = findViewById(R.id.roomListView);
        emptyText      = findViewById(R.id.emptyText);
        ownRoomText    = findViewById(R.id.ownRoomText);
        // 房间内
        ownerInfoText  = findViewById(R.id.ownerInfoText);
        balanceText    = findViewById(R.id.balanceText);
        statusText            = findViewById(R.id.statusText);
        playerListLayout      = findViewById(R.id.playerListLayout);
        lookButton            = findViewById(R.id.lookButton);
        readyButton           = findViewById(R.id.readyButton);
        historyButton  = findViewById(R.id.historyButton);
        seatButton     = findViewById(R.id.seatButton);
        inviteButton   = findViewById(R.id.inviteButton);
        shareButton    = findViewById(R.id.shareButton);

        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(this);

        voiceManager = new GameClient(this, api, token, "", 0, this::speak);
        voiceManager.bindButtons((Button) findViewById(R.id.btnMute), (Button) findViewById(R.id.btnMode));
        // No server call can succeed without a token, so the screen shows a toast and finishes
        // before anything is queued on api.
        if (token.isEmpty()) { ToastUtil.showToast(this, "未登录，请先登录"); finish(); return; }

        api.me(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject res = response.body();
                    // The user id may sit at the top level or be nested under a user object. Both
                    // shapes are accepted before user_id is read.
                    if (res.has("user") && res.get("user").isJsonObject()) res = res.getAsJsonObject("user");
                    if (res != null) myUserId = JsonUtils.getInt(res, "user_id");
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });

        exitButton.setOnClickListener(v -> onExitClick(v));
        // 房间列表大厅
        createButton .setOnClickListener(v -> openCreateDialog());
        leaveButton  .setOnClickListener(v -> onLeaveClick(v));
        // 房间内
        seatButton    .setOnClickListener(v -> sitOrStand());
        inviteButton  .setOnClickListener(v -> onInviteClick(v));
        // The room id is read at click time, so the helper receives -1 while no room is entered.
        shareButton   .setOnClickListener(v -> RoomMenuHelper.openBlacklistManagerQuietly(this, "sangong", roomId != null ? roomId:-1));
        lookButton    .setOnClickListener(v -> onLookClick(v));
        readyButton   .setOnClickListener(v -> sendAction("ready"));
        historyButton .setOnClickListener(v -> onHistoryClick(v));

        roomListView.setOnItemClickListener((p, v, pos, id) -> onRoomItemClick(p, v, pos, id));

        // Settings load in parallel with the room list. A create dialog opened before the settings
        // arrive shows the default bounds.
        loadSettings();
        fetchRoomList();
        openSocket();
        // The first poll runs after one second; each run then posts the next one.
        pollHandler.postDelayed(pollRunnable, 1000);
    }

    /**
     * Each time the screen returns to the foreground, it reapplies the room music scene and the
     * voice binding.
     */
    @Override protected void onResume() {
        super.onResume();
        BackgroundMusicManager.get(this).setScene("room");
        syncVoice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (voiceManager != null) voiceManager.pause();
    }

    /**
     * Forwards only the first grant result, together with its request code, to GameClient. An
     * empty result array, as happens when the request is cancelled, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (voiceManager != null && grantResults != null && grantResults.length > 0)
            voiceManager.onPermissionResult(requestCode, grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Stops both self-reposting runnables, then stops the socket and releases GameClient. Network
     * callbacks that are still pending guard themselves with isFinishing and isDestroyed.
     */
    @Override protected void onDestroy() {
        super.onDestroy(); tickRunning = false;
        tickHandler.removeCallbacks(tickRunnable);
        pollHandler.removeCallbacks(pollRunnable);
        if (socketClient != null) socketClient.stop();
        if (voiceManager != null) voiceManager.release();
    }

    /**
     * Speech callback handed to GameClient. It appends 说 to the given text and speaks the result
     * through TtsEngineManager.speakCritical.
     */
    private void speak(String text) {
        TtsEngineManager.getInstance(this).speakCritical(text + "说");
    }

    /**
     * Called on every poll pass and on resume, so changes to roomId, inRoom, isSeated or myUserId
     * reach GameClient within about a second.
     */
    private void syncVoice() {
        if (voiceManager == null) return;
        voiceManager.setUserIdValue(myUserId);
        boolean bound = inRoom && roomId != null;
        // The key is "sangong_room_" followed by the room id, for example sangong_room_42, or an
        // empty string in the lobby.
        voiceManager.setRoomKey(bound ? "sangong_room_" + roomId : "");
        // Voice is enabled only for seated players. Onlookers in the room keep the room key but
        // stay disabled.
        voiceManager.setEnabled(isSeated);
        if (bound) voiceManager.resume(); else voiceManager.pause();
    }

    /**
     * Inside a room, Back asks for confirmation through confirmExit instead of closing. In the
     * lobby it behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (inRoom && roomId != null) { confirmExit(); return; }
        super.onBackPressed();
    }

    // ===== socket =====

    private void openSocket() {
        // Rebuilds the socket for the current mode: it passes the room id when in a room and null
        // in the lobby. Callers call it after changing inRoom or roomId, because the client keeps
        // the id it was created with.
        if (socketClient != null) socketClient.stop();
        socketClient = new GameWebSocketClient(this, "sangong", (inRoom&&roomId!=null)?roomId:null);
        socketClient.setUpdateListener(new GameWebSocketClient.MessageListener() {
            @Override public void onMessage(String type, JsonObject event) {
                // Every message counts as activity for the poll's three-second quiet check,
                // whatever its type.
                lastUpdateTime = SystemClock.elapsedRealtime();
                // Room updates carry nothing that is read here; they only trigger a full reload.
                // Lobby updates are ignored while a room is entered.
                if ("sangong_update".equals(type)) {
                    if (inRoom && roomId != null) refreshRoomState();
                } else if ("sangong_lobby_update".equals(type) && !inRoom) {
                    fetchRoomList();
                }
            }
        });
        socketClient.connect();
    }

    // ===== 房间列表 =====

    private void fetchRoomList() {
        // Loads all rooms, keeps those of this screen's coin type, builds a new adapter and sizes
        // the list to fit. It also refreshes myRoomId, which drives the owner bar and the password
        // skip.
        api.gameSangongRooms(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                // A missing body, a missing code or a non-zero code shows a toast and leaves the
                // previous list in place.
                if (res == null || res.get("code") == null || res.get("code").getAsInt() != 0) {
                    ToastUtil.showToast(SangongActivity.this, "加载房间失败"); return;
                }
                JsonObject data = res.getAsJsonObject("data");
                // A my_room_id that is absent or JSON null means this user owns no room, and it is
                // stored as -1.
                myRoomId = (data.has("my_room_id") && !data.get("my_room_id").isJsonNull()) ? data.get("my_room_id").getAsInt() : -1;
                JsonArray rooms = data.getAsJsonArray("rooms");
                List<RoomItem> items = new ArrayList<>();
                if (rooms != null) for (JsonElement re : rooms) {
                    JsonObject r = re.getAsJsonObject();
                    // Rooms without coin_type count as silver. Rooms of the other currency are
                    // left out of the list.
                    String rt=r.has("coin_type")?r.get("coin_type").getAsString():"silver"; if(!rt.equals(coinType)) continue;
                    // room_id, status and bet_amount are read without a presence check. The other
                    // fields fall back to an empty string, zero or false.
                    items.add(new RoomItem(r.get("room_id").getAsInt(),
                            r.has("owner_name") ? r.get("owner_name").getAsString() : "",
                            r.get("status").getAsString(),
                            r.get("bet_amount").getAsInt(),
                            r.has("seated_count") ? r.get("seated_count").getAsInt() : 0,
                            r.has("members") ? r.get("members").getAsInt() : 0, 0, r.has("has_password") && r.get("has_password").getAsBoolean()));
                }
                // Height is measured inside post, so the measuring runs after the new adapter has
                // been set and a layout pass may have given the list its width.
                RoomListAdapter adapter = new RoomListAdapter(items);
                roomListView.setAdapter(adapter);
                roomListView.post(() -> measureListHeight(roomListView));
                emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // The lobby is shown only if no room has been entered meanwhile, because this
                // response can arrive after a join has completed.
                if (!inRoom) showLobbyLayout();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SangongActivity.this, "网络错误，加载房间失败");
            }
        });
    }

    /**
     * Sets the ListView height to the sum of all its rows, so every room is visible without the
     * list scrolling on its own. Example: 3 rows of 60 px, a 2 px divider and 8 px padding at top
     * and bottom give 180 + 4 + 16 = 200 px. With no rows the list is hidden instead.
     */
    private void measureListHeight(ListView lv) {
        BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
        if (adapter == null) return;

        int count = adapter.getCount();
        if (count == 0) {
            lv.setVisibility(View.GONE);
            return;
        }
        lv.setVisibility(View.VISIBLE);

        int totalHeight = 0;
        // 关键：先确保 ListView 有宽度，然后计算每个 item 的实际高度
        int parentWidth = lv.getWidth();
        // Before the first layout pass the width is 0, so the screen width is used for measuring
        // instead.
        if (parentWidth <= 0) {
            // 如果 ListView 还没有测量过，使用屏幕宽度估算
            parentWidth = getResources().getDisplayMetrics().widthPixels;
        }
        // AT_MOST lets each row wrap its text within the available width. With the UNSPECIFIED
        // height spec, each row reports its full wrapped height.
        int childWidthSpec = View.MeasureSpec.makeMeasureSpec(
                parentWidth - lv.getPaddingLeft() - lv.getPaddingRight(),
                View.MeasureSpec.AT_MOST);

        for (int i = 0; i < count; i++) {
            // A new row view is built for each position, with a null convertView, only so it can
            // be measured. These views are not added to the list.
            View item = adapter.getView(i, null, lv);
            item.measure(childWidthSpec,
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }

        // 加上所有分隔线的高度
        int dividerHeight = lv.getDividerHeight() * (count - 1);
        totalHeight += dividerHeight;

        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + lv.getPaddingTop() + lv.getPaddingBottom();
        lv.setLayoutParams(params);
    }

    /**
     * Data for one lobby row, parsed in fetchRoomList. toString produces the exact text the
     * adapter displays, and roomId with hasPassword decides how a tap enters the room.
     */
    private static class RoomItem {
        int roomId, betAmount, seatedCount, memberCount, reserved;
        String ownerName, status; boolean hasPassword;
        RoomItem(int id, String owner, String st, int bet, int seated, int m, int r, boolean hp) {
            roomId=id; ownerName=owner; status=st; betAmount=bet; seatedCount=seated; memberCount=m; reserved=r; hasPassword=hp;
        }
        @Override public String toString() {
            // Statuses other than playing and closed, including unknown ones, are shown as
            // waiting.
            String s = "playing".equals(status) ? "进行中" : "closed".equals(status) ? "已关闭" : "等待中";
            String lockTag = hasPassword ? "【加密】" : "";
            return String.format(Locale.CHINA, "%s房主:%s | 每人押注:%d | 上桌:%d人 | %s", lockTag, ownerName, betAmount, seatedCount, s);
        }
    }

    /**
     * Adapter over a fixed list. fetchRoomList creates a new one on each load instead of updating
     * an existing one.
     */
    private class RoomListAdapter extends BaseAdapter {
        private final List<RoomItem> data;
        RoomListAdapter(List<RoomItem> data) { this.data = data; }
        @Override public int getCount() { return data.size(); }
        @Override public Object getItem(int pos) { return data.get(pos); }
        @Override public long getItemId(int pos) { return pos; }
        @Override public View getView(int pos, View conv, ViewGroup parent) {
            // Rows are plain TextViews created in code. A recycled view is reused and fully
            // restyled.
            android.widget.TextView tv = conv == null ? new android.widget.TextView(SangongActivity.this) : (android.widget.TextView) conv;
            tv.setText(data.get(pos).toString()); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(15); tv.setPadding(12,16,12,16); tv.setBackgroundColor(0xFF2E2940);
            return tv;
        }
    }

    /**
     * Reads the tapped RoomItem and enters that room, asking for a password first when needed.
     */
    private void onRoomItemClick(AdapterView<?> p, View v, int pos, long i) {
        RoomItem r = (RoomItem) p.getItemAtPosition(pos); if (r == null) return;
        enterRoom(r.roomId, r.hasPassword);
    }

    // ===== 界面布局切换 =====

    private void showLobbyLayout() {
        // Switches to the lobby and shows the owner bar only when myRoomId is positive. It also
        // stops the countdown tick, since countdowns are shown only inside a room.
        lobbyLayout.setVisibility(View.VISIBLE);
        roomLayout.setVisibility(View.GONE);
        if (myRoomId > 0) {
            ownerLayout.setVisibility(View.VISIBLE);
            ownRoomText.setText("你开的房间（房间号 " + myRoomId + "）");
        } else {
            ownerLayout.setVisibility(View.GONE);
        }
        stopTicking();
    }

    /**
     * Switches to the room view and records the current room in boundRoomId. refreshRoomState
     * compares against boundRoomId before calling this, so synced is reset only when the room
     * actually changes.
     */
    private void showRoomLayout() {
        lobbyLayout.setVisibility(View.GONE);
        roomLayout.setVisibility(View.VISIBLE);
        ownerLayout.setVisibility(View.GONE);
        boundRoomId = roomId != null ? roomId : -1;
    }

    // ===== 入场 / 加入 =====

    private void enterRoom(int rid, boolean hasPassword) {
        // The password prompt is skipped for the room this user owns. Any other protected room
        // asks for a password first, and unprotected rooms join with an empty password.
        if (hasPassword && myRoomId != rid) {
            promptPassword(rid);
        } else {
            joinRoom(rid, "");
        }
    }

    /**
     * Asks for the password in a masked text field and joins with it when the user confirms.
     * Cancel closes the dialog and does nothing else.
     */
    private void promptPassword(int rid) {
        EditText pwdEt = new EditText(this);
        pwdEt.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        pwdEt.setHint("请输入房间密码");
        new AlertDialog.Builder(this)
            .setTitle("该房间已加密").setView(pwdEt)
            .setPositiveButton("进入", (d, w) -> joinWithPassword(rid, pwdEt))
            .setNegativeButton("取消", null).show();
    }

    /**
     * Trims the typed text. If the result is empty, the join request is sent without a password
     * field.
     */
    private void joinWithPassword(int rid, EditText pwdEt) {
        joinRoom(rid, pwdEt.getText().toString().trim());
    }

    /**
     * Shows the open-room form. Validation happens in submitBet when the positive button is
     * pressed, and the dialog closes whatever the outcome.
     */
    private void openCreateDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("开三公房间");
        android.view.View promptView = getLayoutInflater().inflate(R.layout.dialog_openroom, null);
        android.widget.EditText betInput  = promptView.findViewById(R.id.dlgOpenRoomBet);
        android.widget.EditText pwdInput  = promptView.findViewById(R.id.dlgOpenRoomPsw);
        android.widget.TextView  betLabel = promptView.findViewById(R.id.dlgOpenRoomBetText);
        // The range shown is betMin to betMax as they are at the moment the dialog opens.
        betLabel.setText(String.format(Locale.CHINA, "押注（"+currencyLabel()+"，范围 %d - %d）", betMin, betMax));
        dialog.setView(promptView);
        dialog.setPositiveButton("开房", (d, w) -> submitBet(betInput, pwdInput, d, w));
        dialog.setNegativeButton("取消", null); dialog.show();
    }

    /**
     * Validates the bet text, then opens the room. Checks run in this order: empty, not a whole
     * number, below betMin, above betMax. Example with the defaults: 500 is rejected as too low,
     * 200000 as too high, and 5000 is accepted. The password is trimmed, and an empty password
     * opens an unprotected room.
     */
    private void submitBet(EditText input, EditText pwdInput, DialogInterface dialog, int which) {
        String betText = input.getText().toString().trim();
        if (betText.isEmpty()) { ToastUtil.showToast(this, "请输入押注金额"); return; }
        long betAmount;
        // Long.parseLong accepts only an optional sign followed by digits, so input such as 1,000
        // or 1e3 lands here as invalid.
        try { betAmount = Long.parseLong(betText); }
        catch (Exception e) { ToastUtil.showToast(this, "押注金额无效"); return; }
        if (betAmount < betMin) { ToastUtil.showToast(this, "押注金额不能低于 " + JsonUtils.toChineseNumber(betMin)); return; }
        if (betAmount > betMax) { ToastUtil.showToast(this, "押注金额不能超过 " + JsonUtils.toChineseNumber(betMax)); return; }
        String pwd = pwdInput.getText().toString().trim();
        openRoom(betAmount, pwd);
    }

    /**
     * Opens a room of this screen's coin type. On success the new room becomes both myRoomId and
     * roomId. The code then loads the room, refreshes the lobby list and rebinds the socket to the
     * room, in that order.
     */
    private void openRoom(long betAmount, String password) {
        JsonObject body = new JsonObject(); body.addProperty("bet_amount", betAmount);
        if (password != null && !password.isEmpty()) body.addProperty("password", password);
        body.addProperty("coin_type", coinType);
        api.gameSangongRoomOpen(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (res == null || res.get("code") == null || res.get("code").getAsInt() != 0) {
                    // Shows the server's message when there is one, otherwise a generic failure
                    // text.
                    ToastUtil.showToast(SangongActivity.this, res != null && res.has("message") ? res.get("message").getAsString() : "开房失败"); return;
                }
                TtsEngineManager.getInstance(SangongActivity.this).speakCritical("开房成功");
                JsonObject data = res.getAsJsonObject("data");
                myRoomId = data.get("room_id").getAsInt();
                // lastResultGameNo is reset so that a settlement in the new room is never compared
                // with a game number from another room.
                roomId = myRoomId; inRoom = true; lastResultGameNo = -1;
                refreshRoomState(); fetchRoomList(); openSocket();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SangongActivity.this, "网络错误，开房失败");
            }
        });
    }

    /**
     * Joins a room, adding the password field only when one was given. On success it enters room
     * mode and clears the result bookkeeping, so the first result seen is recorded silently. It
     * then loads the room and rebinds the socket.
     */
    private void joinRoom(int rid, String password) {
        JsonObject body = new JsonObject(); body.addProperty("room_id", rid);
        if (password != null && !password.isEmpty()) body.addProperty("password", password);
        api.gameSangongRoomJoin(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (res == null || res.get("code") == null || res.get("code").getAsInt() != 0) {
                    ToastUtil.showToast(SangongActivity.this, res != null && res.has("message") ? res.get("message").getAsString() : "进入房间失败"); return;
                }
                roomId = rid; inRoom = true; lastResultGameNo = -1; synced = false; refreshRoomState(); openSocket();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SangongActivity.this, "进入房间失败");
            }
        });
    }

    // ===== 退出 / 离开 / 关房 =====

    private void onExitClick(View v) { confirmExit(); }

    /**
     * Button in the lobby owner bar. It closes the room held in myRoomId through leaveRoom.
     */
    private void onLeaveClick(View v) { leaveRoom(); }

    /**
     * Sends a leave request for myRoomId, the owned room, not for roomId. Whatever the server
     * answers, local state is reset to lobby mode, the list is refetched and the socket rebound.
     * Only a network failure leaves the state untouched.
     */
    private void leaveRoom() {
        JsonObject body = new JsonObject(); body.addProperty("room_id", myRoomId);
        api.gameSangongRoomLeave(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (res != null && res.get("code") != null && res.get("code").getAsInt() == 0)
                    TtsEngineManager.getInstance(SangongActivity.this).speakCritical("房间已关闭");
                else ToastUtil.showToast(SangongActivity.this, res != null && res.has("message") ? res.get("message").getAsString() : "关闭失败");
                myRoomId = -1; inRoom = false; roomId = null;
                fetchRoomList(); showLobbyLayout(); openSocket();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SangongActivity.this, "网络错误");
            }
        });
    }

    /**
     * Picks one of four warnings from the room status (playing or not) and from ownership, and
     * calls exitRoom only when the user confirms. Without a room it simply closes the screen.
     */
    private void confirmExit() {
        if (roomId == null) { finish(); return; }
        String msg;
        if ("playing".equals(roomStatus)) {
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
            .setPositiveButton("确定退出", (d, w) -> exitRoom())
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Sends a leave request for roomId, then resets all in-room bookkeeping whether or not the
     * server accepted. myRoomId is cleared only for the owner, so a guest keeps whatever
     * owned-room id it had.
     */
    private void exitRoom() {
        if (roomId == null) { finish(); return; }
        JsonObject body = new JsonObject(); body.addProperty("room_id", roomId);
        api.gameSangongRoomLeave(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (res != null && res.get("code") != null && res.get("code").getAsInt() == 0)
                    TtsEngineManager.getInstance(SangongActivity.this).speakCritical("已退出房间");
                else ToastUtil.showToast(SangongActivity.this, res != null && res.has("message") ? res.get("message").getAsString() : "退出失败");
                inRoom = false; roomId = null;
                if (isOwner) myRoomId = -1;
                // Clearing these fields makes the next room start fresh: its first result is
                // silent, its first hand is announced, and its start countdown can be spoken
                // again.
                lastResultGameNo = -1; synced = false; boundRoomId = -1; countdownNotified = false; currentGameNo = -1;
                fetchRoomList(); showLobbyLayout(); openSocket();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(SangongActivity.this, "网络错误，退出失败");
            }
        });
    }

    // ===== 房间内服务 =====

    private void refreshRoomState() {
        // Main reload. It fetches the room, stores ownership, seat, status and game state in
        // fields, switches to the room view and repaints every in-room control. It also works out
        // the countdown phase, announces each new hand and each new settlement once, and returns
        // to the lobby when the room is gone. User actions, the poll and the phase-2 tick all lead
        // back here.
        if (roomId == null) { showLobbyLayout(); return; }
        api.gameSangongRoom(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                // Any error code is treated as the room being gone. Room mode is dropped and the
                // lobby is shown, without refetching the list or rebinding the socket.
                if (res == null || res.get("code") == null || res.get("code").getAsInt() != 0) {
                    inRoom = false; roomId = null;
                    showLobbyLayout();
                    return;
                }
                JsonObject data = res.getAsJsonObject("data");
                isOwner = data.has("is_owner") && data.get("is_owner").getAsBoolean();
                isSeated = data.has("is_seated") && data.get("is_seated").getAsBoolean();
                seatedCount = data.has("seated_count") ? data.get("seated_count").getAsInt() : 0;
                long balance = data.has("balance") ? data.get("balance").getAsLong() : 0;
                ownerId = data.has("owner_id") ? data.get("owner_id").getAsInt() : -1;
                // roomId is an Integer and boundRoomId a long, so the comparison unboxes roomId
                // and compares the two numerically.
                if (roomId != null && roomId != boundRoomId) { boundRoomId = roomId; synced = false; }
                showRoomLayout();
                balanceText.setText("当前"+currencyLabel()+": " + balance);
                String ownerName = data.has("owner_name") ? data.get("owner_name").getAsString() : "";
                ownerInfoText.setText(String.format(Locale.CHINA, "房主：%s  上桌 %d/%d 人", ownerName, seatedCount, data.has("max_players") ? data.get("max_players").getAsInt() : maxPlayers));
                ownerInfoText.setVisibility(View.VISIBLE);
                roomStatus = data.has("status") ? data.get("status").getAsString() : "waiting";
                roomData = data;
                // The seat button is hidden while a game runs. Otherwise its text, tint and spoken
                // description follow isSeated.
                if (roomStatus.equals("playing")) {
                    seatButton.setVisibility(View.GONE);
                } else {
                    seatButton.setVisibility(View.VISIBLE);
                    if (isSeated) {
                        seatButton.setText("下桌旁观");
                        seatButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3A3450));
                        seatButton.setContentDescription("下桌旁观。点击退出旁观。");
                    } else {
                        seatButton.setText("上桌参与");
                        seatButton.setBackgroundTintList(getColorStateList(android.R.color.holo_green_dark));
                        seatButton.setContentDescription("上桌参与。点击成为参与玩家。");
                    }
                }
                // The invite and blacklist buttons are shown only to the owner, and only while the
                // room is waiting.
                inviteButton.setVisibility((isOwner && "waiting".equals(roomStatus)) ? View.VISIBLE : View.GONE);
                shareButton.setVisibility((isOwner && "waiting".equals(roomStatus)) ? View.VISIBLE : View.GONE);

                // A game field that is absent or JSON null both mean no game is running, and
                // renderPlayers then falls back to members_info.
                gameState = data.has("game") && !data.get("game").isJsonNull() ? data.getAsJsonObject("game") : null;
                selfState = (gameState != null && gameState.has("self")) ? gameState.getAsJsonObject("self") : null;

                String statusMsg;
                // Exactly one status is chosen. A running game gives phase 1 with the server's
                // ready deadline. Otherwise a positive intermission gives phase 3, then a positive
                // start countdown gives phase 2, and failing both the status is plain waiting with
                // no tick. Intermission is checked before the start countdown.
                if (roomStatus.equals("playing") && gameState != null) {
                    boolean iReady = selfState != null && JsonUtils.getInt(selfState, "ready") == 1;
                    phase = 1;
                    countdownEnd = gameState.has("ready_end_time") ? gameState.get("ready_end_time").getAsInt() : 0;
                    tickRunning = countdownEnd > 0;
                    // Seconds left are clamped at 0. Example: a deadline of 1000 with now at 990
                    // gives 10, and a deadline already passed gives 0. A missing ready_end_time
                    // leaves countdownEnd at 0 and the tick off.
                    int left = Math.max(0, countdownEnd - (int)(System.currentTimeMillis() / 1000));
                    statusMsg = iReady
                        ? String.format(Locale.CHINA, "你已准备，等待其他玩家就绪（剩余 %d 秒）", left)
                        : String.format(Locale.CHINA, "已发牌！看牌后点“准备亮牌”（剩余 %d 秒）", left);
                    if (tickRunning) beginTicking();
                } else if (data.has("intermission_remaining") && data.get("intermission_remaining").getAsInt() > 0) {
                    phase = 3;
                    // The server sends a duration, so the deadline is rebuilt on this device's
                    // clock. Example: 8 seconds remaining at now = 5000 gives countdownEnd 5008,
                    // and the tick shows 7 one second later.
                    countdownEnd = (int)(System.currentTimeMillis() / 1000) + data.get("intermission_remaining").getAsInt();
                    tickRunning = true;
                    statusMsg = String.format(Locale.CHINA, "本局结束，下一局 %d 秒后开始，请点上桌", data.get("intermission_remaining").getAsInt());
                    beginTicking();
                } else if (data.has("start_countdown_remaining") && data.get("start_countdown_remaining").getAsInt() > 0) {
                    phase = 2;
                    int remaining = data.get("start_countdown_remaining").getAsInt();
                    countdownEnd = (int)(System.currentTimeMillis() / 1000) + remaining;
                    tickRunning = true;
                    statusMsg = String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", seatedCount, remaining);
                    beginTicking();
                } else {
                    statusMsg = String.format(Locale.CHINA, "等待中（已上桌 %d 人，满 2 人开局）", seatedCount);
                    // phase keeps its previous value here. With tickRunning false, tickCountdown
                    // returns before reading it.
                    tickRunning = false;
                }
                statusText.setText(statusMsg);

                // A hand is spoken once per game_no, and only when the player's own cards are
                // present. If a refresh for a new game arrives before any cards, currentGameNo
                // keeps its old value, so a later refresh can still announce the hand.
                if (gameState != null && gameState.has("game_no")) {
                    int gn = JsonUtils.getInt(gameState, "game_no");
                    if (gn != currentGameNo) {
                        if (selfState!=null&&selfState.has("cards")&&selfState.get("cards").isJsonArray()&&selfState.getAsJsonArray("cards").size()>0) {
                            currentGameNo = gn;
                            showCurrentHand();
                        }
                    }
                }
                renderPlayers(gameState);
                // Look is enabled during any running game. Ready is enabled only until this player
                // is marked ready (ready == 1).
                boolean inGame = roomStatus.equals("playing") && gameState != null;
                lookButton.setEnabled(inGame);
                // 准备按钮：游戏中且未准备时亮
                boolean isReady = selfState != null && JsonUtils.getInt(selfState, "ready") == 1;
                readyButton.setEnabled(inGame && !isReady);
                lookButton.setTextColor(0xFFFFFFFF); readyButton.setTextColor(0xFFFFFFFF);
                // A settlement is spoken only for a game number greater than the last one handled.
                // Example: entering while last_result is game 7 stores 7 silently; a later refresh
                // with game 8 speaks it; a further refresh still at 8 stays silent.
                JsonObject lr = data.has("last_result") && data.get("last_result").isJsonObject() ? data.getAsJsonObject("last_result") : null;
                if (lr != null) {
                    int lrGn = JsonUtils.getInt(lr, "game_no");
                    if (!synced) { lastResultGameNo = lrGn; }
                    else if (lrGn > lastResultGameNo) { lastResultGameNo = lrGn; showSettlementResult(lr); }
                }
                // Set after the first pass, so later refreshes in this room may announce results.
                synced = true;
                // The countdown is spoken once, and only to seated players, while a start
                // countdown is running. A value of 0, or a missing field, allows the next
                // countdown to be spoken.
                int startCountdownShow = data.has("start_countdown_remaining") ? data.get("start_countdown_remaining").getAsInt() : 0;
                if (startCountdownShow > 0 && isSeated && !countdownNotified) {
                    countdownNotified = true;
                    TtsEngineManager.getInstance(SangongActivity.this).speakCritical("开局时间还剩" + startCountdownShow + "秒");
                } else if (startCountdownShow <= 0) {
                    countdownNotified = false;
                }
                // When the server reports in_room as false, the screen drops to the lobby without
                // refetching the list.
                if (data.has("in_room") && !data.get("in_room").getAsBoolean()) {
                    inRoom = false; roomId = null; showLobbyLayout();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    // ===== 渲染玩家列表 =====

    private void renderPlayers(JsonObject game) {
        // Rebuilds the player list from the game's players while a game runs, and from
        // members_info otherwise. The rebuild is skipped when RoomMenuHelper.isAlreadyTagged
        // returns true for the layout and this array's text, or while RoomMenuHelper.isInteracting
        // returns true.
        JsonArray players = null;
        if (game == null) {
            if (roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray())
                players = roomData.getAsJsonArray("members_info");
        } else {
            if (game.has("players") && game.get("players").isJsonArray())
                players = game.getAsJsonArray("players");
        }
        if (RoomMenuHelper.isAlreadyTagged(playerListLayout, RoomMenuHelper.arrayToString(players))) return;
        if (RoomMenuHelper.isInteracting()) return;
        playerListLayout.removeAllViews();
        // Without a game, seated members are listed first in seat order in white, then onlookers
        // in a dimmer colour. Neither kind of row gets a second line.
        if (game == null) {
            if (roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray()) {
                JsonArray mi = roomData.getAsJsonArray("members_info");
                if (mi != null) {
                    List<JsonObject> seated = new ArrayList<>();
                    List<JsonObject> watching = new ArrayList<>();
                    for (JsonElement el : mi) {
                        if (!el.isJsonObject()) continue;
                        JsonObject m = el.getAsJsonObject();
                        if (JsonUtils.getBoolean(m, "seated")) seated.add(m);
                        else watching.add(m);
                    }
                    // Seated members are sorted by ascending seat number.
                    Collections.sort(seated, (a, b) -> JsonUtils.getInt(a, "seat") - JsonUtils.getInt(b, "seat"));
                    for (JsonObject m : seated) {
                        int seat = JsonUtils.getInt(m, "seat");
                        addPlayerRow(String.format(Locale.CHINA, "%d号 %s（已上桌参与）", seat, JsonUtils.getStringField(m, "name")), "", 0xFFFFFFFF, JsonUtils.getStringField(m, "name"), JsonUtils.getInt(m, "user_id"));
                    }
                    for (JsonObject m : watching) {
                        addPlayerRow(String.format(Locale.CHINA, "%s（旁观）", JsonUtils.getStringField(m, "name")), "", 0xFFB0A8C0, JsonUtils.getStringField(m, "name"), JsonUtils.getInt(m, "user_id"));
                    }
                }
            }
            return;
        }
        if (game.has("players")) {
            for (JsonElement el : game.getAsJsonArray("players")) {
                JsonObject pl = el.getAsJsonObject();
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(10, 8, 10, 8);
                row.setBackgroundColor(0xFF241F33);
                ViewGroup.MarginLayoutParams llp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(3, 3, 3, 3); row.setLayoutParams(llp);

                int seat = pl.has("seat") ? pl.get("seat").getAsInt() : 0;
                String name = pl.has("name") ? pl.get("name").getAsString() : "";
                boolean looked = pl.has("looked") && pl.get("looked").getAsBoolean();
                boolean ready = pl.has("ready") && pl.get("ready").getAsBoolean();
                String handDesc;
                // There are three cases. A player who has neither looked nor readied but whose
                // cards were sent has the cards shown. With no cards, such a player shows only the
                // card count, or nothing if card_count is absent. A player who has looked or
                // readied goes through describeHand, which returns an empty string when no cards
                // field is present.
                if (!looked && !ready && pl.has("cards") && pl.get("cards").isJsonArray() && pl.get("cards").getAsJsonArray().size() > 0) {
                    handDesc = describeHand(pl);
                } else if (!looked && !ready) {
                    handDesc = pl.has("card_count") ? "（未看牌，" + pl.get("card_count").getAsInt() + " 张）" : "";
                } else {
                    handDesc = describeHand(pl);
                }
                String readyTag = ready ? "【已准备】" : "";
                String row1 = String.format(Locale.CHINA, "%d号 %s %s", seat, name, readyTag);
                android.widget.TextView tv1 = new android.widget.TextView(this);
                tv1.setText(row1);
                tv1.setTextColor(0xFFFFFFFF);
                tv1.setTextSize(15);
                // The first line is hidden from accessibility, and the row's content description
                // joins both lines instead, so a screen reader announces each player as one item.
                tv1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                android.widget.TextView tv2 = new android.widget.TextView(this);
                tv2.setText(handDesc);
                tv2.setTextColor(0xFFB0A8C0);
                tv2.setTextSize(14);
                row.setContentDescription(row1 + (handDesc.isEmpty()?"":"，"+handDesc));
                row.addView(tv1);
                row.addView(tv2);
                // Each row gets a long-press menu built from the player's name, user id, this room
                // and the owner id.
                RoomMenuHelper.bindLongPressMenu(SangongActivity.this, row, name, JsonUtils.getInt(pl, "user_id"), "sangong", roomId!=null?roomId:-1, ownerId);
                playerListLayout.addView(row);
            }
        }
    }

    /**
     * Builds one member row for the view without a game, styled like the game rows. The second
     * line is added only when it is non-empty, and unlike game rows no content description is set
     * on the row.
     */
    private void addPlayerRow(String row1, String row2, int row1Color, String userName, int userId) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(10, 8, 10, 8);
        row.setBackgroundColor(0xFF241F33);
        ViewGroup.MarginLayoutParams llp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(3, 3, 3, 3); row.setLayoutParams(llp);
        android.widget.TextView tv1 = new android.widget.TextView(this);
        tv1.setText(row1); tv1.setTextColor(row1Color); tv1.setTextSize(15);
        tv1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(tv1);
        if(row2!=null&&!row2.isEmpty()){android.widget.TextView tv2=new android.widget.TextView(this);tv2.setText(row2);tv2.setTextColor(0xFFB0A8C0);tv2.setTextSize(14);row.addView(tv2);}
        RoomMenuHelper.bindLongPressMenu(SangongActivity.this, row, userName, userId, "sangong", roomId!=null?roomId:-1, ownerId);
        playerListLayout.addView(row);
    }

    /**
     * Repaints the status line for the current phase from countdownEnd, with the remaining time
     * clamped at 0. It makes no server call, except when the phase-2 start countdown has run out.
     */
    private void tickCountdown() {
        if (!tickRunning) return;
        int now = (int)(System.currentTimeMillis() / 1000);
        int remaining = Math.max(0, countdownEnd - now);
        if (phase == 1) {
            boolean iReady = selfState != null && JsonUtils.getInt(selfState, "ready") == 1;
            statusText.setText(iReady
                ? String.format(Locale.CHINA, "你已准备，等待其他玩家就绪（剩余 %d 秒）", remaining)
                : String.format(Locale.CHINA, "已发牌！看牌后点“准备亮牌”（剩余 %d 秒）", remaining));
        } else if (phase == 2) {
            statusText.setText(String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", seatedCount, remaining));
            // When the start countdown reaches 0 the room is reloaded to pick up the game. This
            // repeats on each tick until a reload changes the phase or stops the tick.
            if (remaining <= 0 && inRoom && roomId != null) refreshRoomState();
        } else if (phase == 3) {
            statusText.setText(String.format(Locale.CHINA, "本局结束，下一局 %d 秒后开始，请点上桌", remaining));
        }
    }

    /**
     * The first repaint comes one second later, because refreshRoomState has already written the
     * current text.
     */
    private void beginTicking() {
        // 重新排期，避免重复投递
        tickHandler.removeCallbacks(tickRunnable);
        tickRunning = true;
        tickHandler.postDelayed(tickRunnable, 1000);
    }

    /**
     * Turns the tick off, and removes any run that is already posted so it does not fire again.
     */
    private void stopTicking() {
        tickRunning = false;
        tickHandler.removeCallbacks(tickRunnable);
    }

    /**
     * Turns a card string into spoken Chinese: the first character is the suit symbol and the rest
     * is the rank. Example: ♥10 gives 红桃十 and ♠A gives 黑桃尖. An unknown suit returns the input
     * unchanged, and an unknown rank keeps its own text after the suit name.
     */
    private String cardLabel(String suitRank) {
        // null becomes an empty string, and strings shorter than two characters are returned as
        // they are.
        if (suitRank == null || suitRank.length() < 2) return suitRank == null ? "" : suitRank;
        char suit = suitRank.charAt(0);
        String rank = suitRank.substring(1);
        String suitName;
        switch (suit) {
            case '♠': suitName = "黑桃"; break;
            case '♥': suitName = "红桃"; break;
            case '♣': suitName = "梅花"; break;
            case '♦': suitName = "方块"; break;
            default: return suitRank;
        }
        switch (rank) {
            case "J": rank = "沟"; break;
            case "Q": rank = "圈"; break;
            case "K": rank = "K"; break;
            case "A": rank = "尖"; break;
            case "10": rank = "十"; break;
            case "9": rank = "九"; break;
            case "8": rank = "八"; break;
            case "7": rank = "七"; break;
            case "6": rank = "六"; break;
            case "5": rank = "五"; break;
            case "4": rank = "四"; break;
            case "3": rank = "三"; break;
            case "2": rank = "二"; break;
        }
        return suitName + rank;
    }

    /**
     * Joins the labels of all cards with a Chinese comma. An empty array gives an empty string.
     */
    private String formatCards(JsonArray cards) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement ce : cards) {
            if (sb.length() > 0) sb.append("，");
            sb.append(cardLabel(ce.getAsString()));
        }
        return sb.toString();
    }

    /**
     * Speaks a hand in one of two forms. Cards stashed by a successful look take priority: they
     * are spoken with their hand type, or 无点 when the type is empty, and then cleared so they are
     * used once. Otherwise it speaks from selfState: the seat, the hand type if there is one, and
     * the cards.
     */
    private void showCurrentHand() {
        if (pendingCards != null && pendingCards.size() > 0) {
            String suitRankLabel = formatCards(pendingCards);
            TtsEngineManager.getInstance(SangongActivity.this).speakCritical("你是"+(pendingHandType.isEmpty()?"无点":pendingHandType)+"，你的牌面是"+suitRankLabel);
            pendingCards = null; pendingHandType = null; return;
        }
        if (selfState == null) return;
        JsonArray cards = selfState.has("cards") && selfState.get("cards").isJsonArray() ? selfState.getAsJsonArray("cards") : null;
        String hand = selfState.has("hand_type") ? selfState.get("hand_type").getAsString() : "";
        if (cards == null || cards.size() == 0) return;
        int seat = JsonUtils.getInt(selfState, "seat");
        String suitRankLabel = formatCards(cards);
        StringBuilder sb=new StringBuilder();
        sb.append("本局开始，你是");
        sb.append(seat);
        sb.append("号玩家");
        if(!hand.isEmpty()){
            sb.append("，你是");
            sb.append(hand);
        }
        sb.append("，牌面是");
        sb.append(suitRankLabel);
        String msg=sb.toString();
        TtsEngineManager.getInstance(SangongActivity.this).speakCritical(msg);
    }

    /**
     * Set by sendAction from a look response that carries cards, and used up by the next
     * showCurrentHand call.
     */
    private JsonArray pendingCards = null;
    private String pendingHandType = null;

    /**
     * Builds the second line of a game row: the prefix 手牌：, then the cards, then the hand type if
     * it is non-empty. A player without a cards field gives an empty string.
     */
    private String describeHand(JsonObject player) {
        if (!player.has("cards")) return "";
        JsonArray cards = player.getAsJsonArray("cards");
        StringBuilder sb = new StringBuilder("手牌：");
        for (JsonElement ce : cards) {
            // The prefix is 3 characters long, so a comma goes before every card except the first.
            // Example: two cards produce 手牌：X，Y.
            if (sb.length() > 3) sb.append("，");
            sb.append(cardLabel(ce.getAsString()));
        }
        if (player.has("hand_type") && !player.get("hand_type").getAsString().isEmpty()) {
            sb.append("，").append(player.get("hand_type").getAsString());
        }
        return sb.toString();
    }

    /**
     * Speaks the settlement of one game and plays a win or lose sound. It scans the result players
     * for the winner, keeping the last one flagged win if several are, and for this user by
     * myUserId. The sound plays only when there is a winner; a refund gets speech only.
     */
    private void showSettlementResult(JsonObject lr) {
        if (lr == null) return;
        String winHandType = "", winCards = "";
        int winSeat = -1;
        long winNet = 0, myNet = 0;
        boolean iWon = false;
        if (lr.has("players")) {
            for (JsonElement pe : lr.getAsJsonArray("players")) {
                JsonObject pl = pe.getAsJsonObject();
                int seat = JsonUtils.getInt(pl, "seat");
                boolean isWin = JsonUtils.getBoolean(pl, "win");
                if (isWin) {
                    if (pl.has("cards") && pl.get("cards").isJsonArray())
                        winCards = formatCards(pl.getAsJsonArray("cards"));
                    else
                        winCards = "";
                    winHandType = pl.has("hand_type") ? pl.get("hand_type").getAsString() : "";
                    winSeat = seat; winNet = JsonUtils.getLong(pl, "net");
                }
                if (myUserId > 0 && pl.has("user_id") && pl.get("user_id").getAsInt() == myUserId) {
                    myNet = JsonUtils.getLong(pl, "net"); iWon = isWin;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // A winner exists when a winning seat was found or winner_id is positive. When only
        // winner_id shows it, the seat is spoken as ?.
        boolean hasWinner = winSeat > 0 || (lr.has("winner_id") && lr.get("winner_id").getAsInt() > 0);
        if (hasWinner) {
            sb.append("本局结束，本局获胜者是");
            sb.append(winSeat > 0 ? winSeat : "?");
            sb.append("号玩家");
            if (!winHandType.isEmpty()) sb.append("，").append(winHandType);
            if (!winCards.isEmpty()) sb.append("，牌面是").append(winCards);
            sb.append("，赢了").append(JsonUtils.toChineseNumber(winNet)).append(currencyUnit());
        } else {
            sb.append("本局结束，无人获胜，本局退款");
        }
        sb.append("。");
        // The personal sentence depends only on iWon. A player who did not win hears the loss
        // sentence with the absolute net amount, which is 0 when this user was not matched.
        if (iWon) {
            sb.append("恭喜本局你赢了").append(JsonUtils.toChineseNumber(myNet)).append(currencyUnit());
        } else {
            sb.append("很遗憾，本局你输了").append(JsonUtils.toChineseNumber(Math.abs(myNet))).append(currencyUnit());
        }
        // 对战结束时播放胜负音效
        if (hasWinner) {
            if (iWon) {
                SoundManager.getInstance(SangongActivity.this).playWin(null);
            } else {
                SoundManager.getInstance(SangongActivity.this).playLose(null);
            }
        }
        TtsEngineManager.getInstance(SangongActivity.this).speakCritical(sb.toString());
    }

    /**
     * Posts a look or ready action for the current room. A non-zero code shows the server's
     * message, except for a look refused with 已经看过 in the message, which repeats the player's own
     * cached hand instead. On success, cards in the response are spoken once through pendingCards.
     * Every response that has a code ends with a reload.
     */
    private void sendAction(String action) {
        if (roomId == null) return;
        JsonObject body = new JsonObject(); body.addProperty("room_id", roomId); body.addProperty("action", action);
        api.gameSangongAction(token, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                // A body without a code shows a toast and returns without reloading.
                if (res == null || res.get("code") == null) { ToastUtil.showToast(SangongActivity.this, "操作失败"); return; }
                if (res.get("code").getAsInt() != 0) {
                    String msg = res.has("message") ? res.get("message").getAsString() : "操作失败";
                    if ("look".equals(action) && msg.contains("已经看过")) {
                        if (selfState != null) {
                            JsonArray cards = selfState.has("cards") && selfState.get("cards").isJsonArray() ? selfState.getAsJsonArray("cards") : null;
                            String hand = selfState.has("hand_type") ? selfState.get("hand_type").getAsString() : "";
                            if (cards != null && cards.size() > 0)
                                TtsEngineManager.getInstance(SangongActivity.this).speakCritical("你是" + (hand.isEmpty() ? "无点" : hand) + "，你的牌面是" + formatCards(cards));
                        }
                    } else ToastUtil.showToast(SangongActivity.this, msg);
                    refreshRoomState(); return;
                }
                if (res.has("data")) {
                    JsonObject data = res.getAsJsonObject("data");
                    // Only a response with a non-empty cards array is spoken. Other successful
                    // responses just reload.
                    if (data.has("cards") && data.get("cards").isJsonArray() && data.getAsJsonArray("cards").size()>0) {
                        pendingCards = data.getAsJsonArray("cards");
                        pendingHandType = data.has("hand_type") ? data.get("hand_type").getAsString() : "";
                        showCurrentHand();
                    }
                }
                refreshRoomState();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(SangongActivity.this, "网络错误");
            }
        });
    }

    /**
     * Switches seating based on the last known isSeated: it seats a standing player and stands a
     * seated one. Both requests use OperationCallback and differ only in the success message.
     */
    private void sitOrStand() {
        if (roomId == null) return;
        JsonObject body = new JsonObject(); body.addProperty("room_id", roomId);
        if (!isSeated) {
            api.gameSangongRoomSeat(token, body).enqueue(new OperationCallback("上桌成功，等待开局"));
        } else {
            api.gameSangongRoomStand(token, body).enqueue(new OperationCallback("已下桌"));
        }
    }

    /**
     * Shows the server's message, or a fallback, on failure. On success it shows its own message
     * and reloads the room. For the seat message, which contains 上桌 while 已下桌 does not, it also
     * speaks a confirmation.
     */
    private class OperationCallback implements Callback<JsonObject> {
        private final String message;
        OperationCallback(String message) { this.message = message; }
        @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (isFinishing() || isDestroyed()) return;
            JsonObject res = response.body();
            if (res == null || res.get("code") == null || res.get("code").getAsInt() != 0) {
                ToastUtil.showToast(SangongActivity.this, res != null && res.has("message") ? res.get("message").getAsString() : "操作失败");
                return;
            }
            ToastUtil.showToast(SangongActivity.this, message);
            if (message != null && message.contains("上桌")) {
                TtsEngineManager.getInstance(SangongActivity.this).speakCritical("您成功上桌");
            }
            refreshRoomState();
        }
        @Override public void onFailure(Call<JsonObject> call, Throwable t) {
            ToastUtil.showToast(SangongActivity.this, "网络错误");
        }
    }

    /**
     * Overwrites each local setting only when the server sends it. A failed or rejected request
     * keeps the current values without telling the user.
     */
    private void loadSettings() {
        api.gameSangongSettings(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (res != null && res.get("code") != null && res.get("code").getAsInt() == 0) {
                    JsonObject data = res.getAsJsonObject("data");
                    betMin = data.has("bet_min") ? data.get("bet_min").getAsLong() : betMin;
                    betMax = data.has("bet_max") ? data.get("bet_max").getAsLong() : betMax;
                    rakePercent = data.has("rake_percent") ? data.get("rake_percent").getAsInt() : rakePercent;
                    maxPlayers = data.has("max_players") ? data.get("max_players").getAsInt() : maxPlayers;
                    startCountdown = data.has("start_countdown") ? data.get("start_countdown").getAsInt() : startCountdown;
                    readySeconds = data.has("ready_seconds") ? data.get("ready_seconds").getAsInt() : readySeconds;
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    /**
     * Look and history delegate to sendAction and showHistory. Both return at once when roomId is
     * null.
     */
    private void onLookClick(View v) { sendAction("look"); }
    private void onHistoryClick(View v) { showHistory(); }
    /**
     * Passes members_info from the last refresh to the player management dialog, or an empty array
     * when there is none.
     */
    private void onInviteClick(View v) {
        JsonArray members = roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray() ? roomData.getAsJsonArray("members_info") : new JsonArray();
        RoomMenuHelper.showPlayerManageDialog(this, "sangong", roomId != null ? roomId : -1, members);
    }

    /**
     * Loads this room's records and shows at most the first ten, each as a game number and a
     * winner. Records without winner_name are shown as refunds.
     */
    private void showHistory() {
        if (roomId == null) return;
        api.gameSangongHistory(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject res = response.body();
                if (res == null || res.get("code") == null || res.get("code").getAsInt() != 0) { ToastUtil.showToast(SangongActivity.this, "加载记录失败"); return; }
                JsonArray arr = res.getAsJsonObject("data").getAsJsonArray("records");
                StringBuilder sb = new StringBuilder("最近开牌记录：\n");
                if (arr != null) for (int i = 0; i < Math.min(10, arr.size()); i++) {
                    JsonObject item = arr.get(i).getAsJsonObject();
                    String winnerName = item.has("winner_name") ? item.get("winner_name").getAsString() : "无(退款)";
                    sb.append("第").append(item.get("game_no").getAsInt()).append("局 赢家:").append(winnerName).append("\n");
                }
                // The "no records" text is appended after the heading when the array is missing or
                // empty.
                if (arr == null || arr.size() == 0) sb.append("暂无记录");
                new AlertDialog.Builder(SangongActivity.this).setTitle("开牌记录").setMessage(sb.toString()).setPositiveButton("关闭", null).show();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(SangongActivity.this, "网络错误");
            }
        });
    }
    /**
     * currencyUnit is the unit word spoken after amounts. currencyLabel is the longer currency
     * name used in labels and the balance line.
     */
    private String currencyUnit(){return "gold".equals(coinType) ? "金币" : "两";}
    private String currencyLabel(){return "gold".equals(coinType) ? "金币" : "银两";}
}
