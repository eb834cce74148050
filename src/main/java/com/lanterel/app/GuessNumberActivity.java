/*
 * Runs a multi-player number-guessing screen with a room lobby and an in-room view, both drawn
 * from server JSON fetched through ApiService. onCreate wires the views and reads the coin type
 * and auth header. It then starts a 600 ms room poll and a 2 s balance refresh, and a 1 s local
 * tick runs only while a start countdown is pending; pushes from GameWebSocketClient also trigger
 * reloads. Open, join, leave and close requests change roomId and inRoom, reload the list where
 * needed, and reopen the socket so it follows the new room. refreshRoom copies each room response
 * into fields such as status, seated, roomData and selfData, which the buttons, guess submission
 * and player rendering read later.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
 * Every callback here runs on the main looper, through the Handlers or the enqueue callbacks, so
 * these fields are read and written from one thread. Each async callback first returns early if
 * the activity is finishing or destroyed.
 */
public class GuessNumberActivity extends AppCompatActivity {
    private ApiService apiService;
    private String token;
    /**
     * Stays -1 until the me() response arrives, or for good if that call fails. It is compared
     * with winner and player ids in round results.
     */
    private int userId = -1;
    /**
     * Holds only "gold" or "silver". onCreate maps any other extra, null included, to silver, and
     * every request and label follows this value.
     */
    private String coinType = "silver";
    private int selectedRoomId = -1;
    /**
     * A null value means the user is in no room. The poll, history, seat, guess and leave paths
     * all check it before sending anything.
     */
    private Integer roomId = null;
    /**
     * -1 means no owned room. It is set from my_room_id in the room list or from the open
     * response, and it lets the owner enter their own locked room without a password prompt.
     */
    private int ownedRoomId = -1;
    private boolean inRoom = false;
    private boolean owner = false;
    /**
     * Filled from Prefs only when the server reports is_owner, otherwise -1. It is handed to each
     * player row's long-press menu.
     */
    private int currentUserId = -1;
    private boolean seated = false;
    private int seatedCount = 0;
    /**
     * Set from the room's win_mode. A value of 1 picks the rush wording, where a correct guess is
     * shown as an instant win; any other value picks the compare wording, where correct guessers
     * wait for the timer.
     */
    private int winMode = 0;
    private String status = "waiting";
    /**
     * The latest full room payload. It feeds the members list for renderPlayers when no game is
     * running, and the manage-players dialog.
     */
    private JsonObject roomInfo = null;
    /**
     * The "game" object, present only while status is "playing", otherwise null. submitGuess
     * refuses to send while it is null.
     */
    private JsonObject roomData = null;
    /**
     * The caller's own entry inside the game object. It supplies guesses_left and the self id used
     * to highlight rows.
     */
    private JsonObject selfData = null;
    /**
     * The game_no of the last announced round result. It is reset to -1 whenever a room is entered
     * or left.
     */
    private int lastGameNo = -1;
    private long lastUpdateTime = -1;
    /**
     * False right after entering a room, so the first refresh only records the current last_result
     * as a baseline instead of announcing it.
     */
    private boolean initialized = false;
    private GameWebSocketClient webSocketClient;
    /**
     * Keeps the spoken start-countdown notice to one per countdown. It is cleared once the server
     * reports no remaining countdown.
     */
    private boolean startCountdownActive = false;

    /**
     * These defaults are replaced by loadSettings when the settings call succeeds. The bet limits
     * bound the create dialog, and minNum/maxNum bound the local guess check.
     */
    private long minBet = 1000;
    private long maxBet = 100000;
    private int rakePercent = 20;
    private int maxPlayers = 9;
    private boolean gameStartNotified = false;
    private int startCountdown = 30;
    private int roundSeconds = 120;
    private int maxGuesses = 5;
    private int minNum = 1;
    private int maxNum = 100;
    /**
     * The wall-clock second, held as an int count of epoch seconds, at which the start countdown
     * should reach zero. It is recomputed on every refresh that reports a remaining countdown.
     */
    private int countdownEnd = 0;
    private int unusedCounter = 0;
    private LinearLayout lobbyLayout;
    private LinearLayout roomLayout;
    private LinearLayout ownerLayout;
    private Button exitButton;
    private Button createButton;
    private Button closeRoomButton;
    private ListView roomList;
    private TextView emptyView;
    private TextView ownerRoomText;
    private TextView infoText;
    private TextView balanceText;
    private TextView statusText;
    private LinearLayout playerContainer;
    private LinearLayout guessContainer;
    private Button seatButton;
    private Button shareButton;
    private Button inviteButton;
    private Button submitButton;
    private Button historyButton;
    private EditText guessInput;
    private TextView guessHintText;

    /**
     * The round second for which a warning beep last played, or -1. This lets repeated renders
     * within the same second beep only once.
     */
    private int lastRoundRemaining = -1;

    /**
     * Shared between refreshRoom and the tick runnable. Setting it false makes the runnable stop
     * rescheduling itself after its next run.
     */
    private boolean countdownRunning = false;
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs once a second while countdownRunning holds. It redraws the status line from
     * countdownEnd, so the countdown keeps moving between server polls.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            updateCountdown();
            // The flag is checked after updateCountdown, so a refresh that turns the flag off
            // during the tick still ends the loop.
            if (countdownRunning) {
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };

    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 600 ms for the whole life of the activity, even in the lobby, where
     * it simply skips the refresh. Only onDestroy removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (inRoom && roomId != null) {
                refreshRoom();
            }
            pollHandler.postDelayed(this, 600);
        }
    };

    private final Handler balanceHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the balance line every 2 s regardless of lobby or room. onDestroy removes it.
     */
    private final Runnable balanceRunnable = new Runnable() {
        @Override
        public void run() {
            loadBalance();
            balanceHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Binds views, reads the coin type, checks login, wires listeners, then starts the loads, the
     * socket and the repeating tasks. The early return on a missing token means none of the
     * network loops start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guessnumber);

        lobbyLayout = findViewById(R.id.lobbyLayout);
        roomLayout = findViewById(R.id.roomLayout);
        ownerLayout = findViewById(R.id.ownerLayout);
        exitButton = findViewById(R.id.exitButton);
        createButton = findViewById(R.id.createButton);
        closeRoomButton = findViewById(R.id.closeRoomButton);
        roomList = findViewById(R.id.roomList);
        emptyView = findViewById(R.id.emptyView);
        ownerRoomText = findViewById(R.id.ownerRoomText);
        infoText = findViewById(R.id.infoText);
        balanceText = findViewById(R.id.balanceText);
        statusText = findViewById(R.id.statusText);
        playerContainer = findViewById(R.id.playerContainer);
        guessContainer = findViewById(R.id.guessContainer);
        seatButton = findViewById(R.id.seatButton);
        shareButton = findViewById(R.id.shareButton);
        inviteButton = findViewById(R.id.inviteButton);
        submitButton = findViewById(R.id.submitButton);
        historyButton = findViewById(R.id.historyButton);
        guessInput = findViewById(R.id.guessInput);
        guessHintText = findViewById(R.id.guessHintText);

        apiService = ApiClient.get().create(ApiService.class);
        // The header is built from locally stored login data. An empty result is treated as not
        // logged in just below.
        token = JsonUtils.buildAuthHeader(this);
        String type = getIntent().getStringExtra("coin_type");
        // Only the exact string "gold" selects gold. A missing extra or any other value falls back
        // to silver.
        coinType = "gold".equals(type) ? "gold" : "silver";
        if (token.isEmpty()) {
            com.lanterel.app.ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // 获取用户ID用于判断自己
        apiService.me(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The user id may sit at the top level or be nested under "user"; both shapes are
                // accepted. On a failed or non-success response userId stays -1, so self-detection
                // in results then depends on selfData.
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    JsonObject obj = response.body();
                    if (obj.has("user") && obj.get("user").isJsonObject()) {
                        obj = obj.getAsJsonObject("user");
                    }
                    if (obj != null) {
                        userId = JsonUtils.getInt(obj, "user_id");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

        exitButton.setOnClickListener(v -> confirmLeave());

        createButton.setOnClickListener(v -> showCreateRoomDialog());

        closeRoomButton.setOnClickListener(v -> closeRoomRequest());

        seatButton.setOnClickListener(v -> toggleSeat());
        // Despite the field name, this button opens the player management dialog with the room's
        // members_info array. An empty array is passed when no room data exists yet, and -1 is
        // passed when not in a room.
        shareButton.setOnClickListener(v -> RoomMenuHelper.showPlayerManageDialog(this, "guessnumber", roomId != null ? roomId : -1, roomInfo != null && roomInfo.has("members_info") && roomInfo.get("members_info").isJsonArray() ? roomInfo.getAsJsonArray("members_info") : new com.google.gson.JsonArray()));
        // Opens the blacklist manager for the current room, or -1 when not in a room.
        inviteButton.setOnClickListener(v -> RoomMenuHelper.openBlacklistManagerQuietly(this, "guessnumber", roomId != null ? roomId : -1));
        submitButton.setOnClickListener(v -> submitGuess());
        historyButton.setOnClickListener(v -> showHistory());

        guessInput.setOnEditorActionListener((v, actionId, event) -> {
            // Besides the Done action, an unspecified action and a hardware Enter key also submit,
            // so keyboards that send no Done action can still submit a guess.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                submitGuess();
                return true;
            }
            return false;
        });
        guessInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The field is emptied each time it gains focus, including focus requested by
                // refreshRoom when the guess box appears. A stale number is therefore never
                // resubmitted by accident.
                guessInput.setText("");
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(guessInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        roomList.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter returns RoomItem objects from getItem, so the cast matches what
            // loadRooms puts in the list.
            RoomItem item = (RoomItem) parent.getItemAtPosition(position);
            if (item == null) return;
            handleRoomClick(item.roomId, item.hasPassword);
        });

        loadSettings();

        // 首次加载房间列表
        loadRooms();

        // The first socket has no room id because roomId is still null here. Entering a room later
        // reopens it with the room id.
        openSocket();
        // The first poll and the first balance load are delayed by 1 s. Each then reschedules
        // itself.
        pollHandler.postDelayed(pollRunnable, 1000);
        balanceHandler.postDelayed(balanceRunnable, 1000);

        int autoRoomId = getIntent().getIntExtra("auto_room_id", 0);
        // A positive auto_room_id comes from the launching intent. It is removed so later reads of
        // this intent in the activity do not join again, and the join waits 600 ms and uses no
        // password.
        if (autoRoomId > 0) {
            getIntent().removeExtra("auto_room_id");
            new Handler(getMainLooper()).postDelayed(
                    () -> autoJoinRoom(autoRoomId), 600);
        }
    }

    /**
     * With no room this just closes the screen. Otherwise it picks one of four confirmation texts
     * from whether a game is playing and whether the user owns the room, and only the positive
     * button sends the leave request.
     */
    private void confirmLeave() {
        if (roomId == null) {
            finish();
            return;
        }
        String message;
        if ("playing".equals(status)) {
            if (owner) {
                message = "对局正在进行中，退出后房间会在本局结算后关闭。确定退出？";
            } else {
                message = "对局正在进行中，退出后你仍在本局内（仅旁观），房间会在本局结算后关闭。确定退出？";
            }
        } else {
            if (owner) {
                message = "你是房主，退出后房间将立即关闭。确定退出并关闭房间？";
            } else {
                message = "确定退出该房间吗？";
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("退出房间")
                .setMessage(message)
                .setPositiveButton("确定退出", (dialog, which) -> leaveRoomRequest())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Inside a room, back goes through the same confirmation as the exit button. In the lobby it
     * falls through to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (inRoom && roomId != null) {
            confirmLeave();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops the countdown, poll and balance loops and the socket, so no further refreshes are
     * scheduled. Requests already in flight return into callbacks that check isDestroyed and drop
     * the result.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        countdownRunning = false;
        countdownHandler.removeCallbacks(countdownRunnable);
        pollHandler.removeCallbacks(pollRunnable);
        balanceHandler.removeCallbacks(balanceRunnable);
        if (webSocketClient != null) webSocketClient.stop();
    }

    /**
     * Switches the shared background music manager to the "room" scene each time this screen comes
     * to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BackgroundMusicManager.get(this).setScene("room");
    }

    /**
     * Reads the server's game limits once at start. Only a code of 0 is applied, and each key that
     * is absent keeps its current value, so a partial response mixes server and default values.
     */
    private void loadSettings() {
        apiService.gameGuessnumberSettings(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                // A missing code counts as failure, just like a nonzero one. Failures here are
                // silent and leave the defaults in place.
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                minBet = data.has("bet_min") ? data.get("bet_min").getAsLong() : minBet;
                maxBet = data.has("bet_max") ? data.get("bet_max").getAsLong() : maxBet;
                rakePercent = data.has("rake_percent") ? data.get("rake_percent").getAsInt() : rakePercent;
                maxPlayers = data.has("max_players") ? data.get("max_players").getAsInt() : maxPlayers;
                startCountdown = data.has("start_countdown") ? data.get("start_countdown").getAsInt() : startCountdown;
                roundSeconds = data.has("round_seconds") ? data.get("round_seconds").getAsInt() : roundSeconds;
                maxGuesses = data.has("max_guesses") ? data.get("max_guesses").getAsInt() : maxGuesses;
                minNum = data.has("num_min") ? data.get("num_min").getAsInt() : minNum;
                maxNum = data.has("num_max") ? data.get("num_max").getAsInt() : maxNum;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Fetches the room list for the current coin type and rebuilds the lobby from it. It also
     * records which room, if any, the user owns.
     */
    private void loadRooms() {
        apiService.gameGuessnumberRooms(token, coinType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "加载房间失败");
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                // A my_room_id that is absent or JSON null becomes -1, meaning the user owns no
                // room.
                ownedRoomId = data.has("my_room_id") && !data.get("my_room_id").isJsonNull() ? data.get("my_room_id").getAsInt() : -1;
                JsonArray arr = data.getAsJsonArray("rooms");
                List<RoomItem> items = new ArrayList<>();
                if (arr != null) {
                    for (JsonElement e : arr) {
                        JsonObject o = e.getAsJsonObject();
                        // room_id, status and bet_amount are read as required; the other fields
                        // default to empty, 0 or false when absent. The extra count is always
                        // passed as 0.
                        items.add(new RoomItem(
                                o.get("room_id").getAsInt(),
                                o.has("owner_name") ? o.get("owner_name").getAsString() : "",
                                o.get("status").getAsString(),
                                o.get("bet_amount").getAsInt(),
                                o.has("seated_count") ? o.get("seated_count").getAsInt() : 0,
                                o.has("members") ? o.get("members").getAsInt() : 0,
                                0,
                                o.has("has_password") && o.get("has_password").getAsBoolean()
                        ));
                    }
                }
                // A fresh adapter is built on every load instead of updating the old one.
                RoomAdapter adapter = new RoomAdapter(items);
                roomList.setAdapter(adapter);
                // The height is measured in a post so the ListView has been laid out and reports a
                // real width first.
                roomList.post(() -> measureListHeight(roomList));
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // Every successful list load switches to the lobby. If the user is still in a
                // room, the next refreshRoom switches back to the room view.
                showLobbyView();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误，加载房间失败");
            }
        });
    }

    /**
     * Gives the ListView a fixed height equal to all its rows so it shows every room at once. For
     * example, three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184, plus top and bottom
     * padding. An empty list is hidden instead.
     */
    private void measureListHeight(ListView listView) {
        RoomAdapter adapter = (RoomAdapter) listView.getAdapter();
        if (adapter == null) return;
        if (adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            return;
        }
        listView.setVisibility(View.VISIBLE);
        int totalHeight = 0;
        int parentWidth = listView.getWidth();
        // Before layout the width can be 0, so the screen width is used as a fallback.
        if (parentWidth <= 0) parentWidth = getResources().getDisplayMetrics().widthPixels;
        int measureWidth = parentWidth - listView.getPaddingLeft() - listView.getPaddingRight();
        // Width is capped with AT_MOST and height is UNSPECIFIED, so wrapped rows of up to three
        // lines report their full height.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built with a null convertView, so the measurement does not disturb views
            // the list is showing.
            View item = adapter.getView(i, null, listView);
            item.measure(measureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /**
     * Rooms without a password, and the user's own room, are joined at once with an empty
     * password. Any other locked room asks for a password first.
     */
    private void handleRoomClick(int roomId, boolean hasPassword) {
        if (!hasPassword || ownedRoomId == roomId) {
            joinRoom(roomId, "");
            return;
        }
        showPasswordDialog(roomId);
    }

    /**
     * The typed password is trimmed before joining. If it is empty after trimming, joinRoom sends
     * no password field at all.
     */
    private void showPasswordDialog(int roomId) {
        EditText pwd = new EditText(this);
        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwd.setHint("请输入房间密码");
        new AlertDialog.Builder(this)
                .setTitle("该房间已加密")
                .setView(pwd)
                .setPositiveButton("进入", (dialog, which) -> joinRoom(roomId, pwd.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Collects the per-player bet and checks it against the loaded limits before opening a room.
     * The limits are inclusive: with minBet 1000, 999 is rejected and 1000 is accepted. No
     * password is ever entered here, so rooms opened from this dialog have none.
     */
    private void showCreateRoomDialog() {
        EditText betInput = new EditText(this);
        betInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        betInput.setHint("每人押注金额（" + minBet + "-" + maxBet + "）");
        new AlertDialog.Builder(this)
                .setTitle("开猜数字房间")
                .setView(betInput)
                .setPositiveButton("开房", (dialog, which) -> {
                    String betText = betInput.getText().toString().trim();
                    if (betText.isEmpty()) {
                        com.lanterel.app.ToastUtil.showToast(this, "请输入押注金额");
                        return;
                    }
                    long bet;
                    try {
                        bet = Long.parseLong(betText);
                    } catch (Exception e) {
                        com.lanterel.app.ToastUtil.showToast(this, "押注金额无效");
                        return;
                    }
                    if (bet < minBet) {
                        com.lanterel.app.ToastUtil.showToast(this, "押注金额不能低于 " + JsonUtils.toChineseNumber(minBet));
                        return;
                    }
                    if (bet > maxBet) {
                        com.lanterel.app.ToastUtil.showToast(this, "押注金额不能超过 " + JsonUtils.toChineseNumber(maxBet));
                        return;
                    }
                    openRoom(bet, "");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Opens a room with the given bet, then treats the new room as both owned and current.
     */
    private void openRoom(long bet, String password) {
        JsonObject payload = new JsonObject();
        payload.addProperty("bet_amount", bet);
        payload.addProperty("coin_type", coinType);
        if (password != null && !password.isEmpty()) {
            payload.addProperty("password", password);
        }
        apiService.gameGuessnumberRoomOpen(token, payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    // The server's message is shown only when the body carries both a code and a
                    // message; otherwise the generic failure text is used.
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, body != null && body.get("code") != null && body.has("message") ? body.get("message").getAsString() : "开房失败");
                    return;
                }
                TtsManager.getInstance(GuessNumberActivity.this).speakQueued("开房成功");
                // The room id from data becomes both ownedRoomId and roomId, so the owner panel
                // can appear on the first refresh.
                ownedRoomId = body.getAsJsonObject("data").get("room_id").getAsInt();
                roomId = ownedRoomId;
                inRoom = true;
                // Resetting the result baseline, the initialized flag and the game-start flag
                // makes the first refresh in the new room record last_result silently and allow
                // the start announcement again.
                lastGameNo = -1;
                initialized = false;
                gameStartNotified = false;
                selectedRoomId = -1;
                refreshRoom();
                loadRooms();

                // The socket is reopened after inRoom and roomId are set, because openSocket reads
                // them to choose the room to subscribe to.
                openSocket();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误，开房失败");
            }
        });
    }

    /**
     * Joins an existing room, optionally with a password, then loads it and moves the socket to
     * it. Unlike openRoom, it does not reload the lobby list.
     */
    private void joinRoom(int id, String password) {
        JsonObject payload = new JsonObject();
        payload.addProperty("room_id", id);
        payload.addProperty("coin_type", coinType);
        if (password != null && !password.isEmpty()) {
            payload.addProperty("password", password);
        }
        apiService.gameGuessnumberRoomJoin(token, payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, body != null && body.get("code") != null && body.has("message") ? body.get("message").getAsString() : "进入房间失败");
                    return;
                }
                // roomId is assigned only on a success code. A rejected join, such as a wrong
                // password, leaves the user in the lobby.
                roomId = id;
                inRoom = true;
                lastGameNo = -1;
                initialized = false;
                gameStartNotified = false;
                selectedRoomId = -1;
                refreshRoom();

                openSocket();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "进入房间失败");
            }
        });
    }

    /**
     * Asks the server to remove the user from the current room. With no room it simply closes the
     * screen.
     */
    private void leaveRoomRequest() {
        if (roomId == null) {
            finish();
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("room_id", roomId);
        apiService.gameGuessnumberRoomLeave(token, payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body != null && body.get("code") != null && body.get("code").getAsInt() == 0) {
                    TtsManager.getInstance(GuessNumberActivity.this).speakQueued("已退出房间");
                } else {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, body != null && body.has("message") ? body.get("message").getAsString() : "退出失败");
                }
                // Local room state is cleared once any response arrives, even one with an error
                // code. Only a network failure leaves the user in the room view.
                inRoom = false;
                roomId = null;
                // The owned room is forgotten only when the last refresh marked the user as owner,
                // matching the dialog text that a leaving owner closes the room.
                if (owner) {
                    ownedRoomId = -1;
                }
                lastGameNo = -1;
                gameStartNotified = false;

                selectedRoomId = -1;
                loadRooms();
                showLobbyView();

                openSocket();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误，退出失败");
            }
        });
    }

    /**
     * Posts ownedRoomId, not roomId, to the same leave endpoint used for leaving. Any response
     * clears ownership and returns to the lobby.
     */
    private void closeRoomRequest() {
        JsonObject payload = new JsonObject();
        payload.addProperty("room_id", ownedRoomId);
        apiService.gameGuessnumberRoomLeave(token, payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body != null && body.get("code") != null && body.get("code").getAsInt() == 0) {
                    TtsManager.getInstance(GuessNumberActivity.this).speakQueued("房间已关闭");
                } else {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, body != null && body.has("message") ? body.get("message").getAsString() : "关闭失败");
                }
                ownedRoomId = -1;
                inRoom = false;
                roomId = null;

                loadRooms();
                showLobbyView();

                openSocket();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误");
            }
        });
    }

    /**
     * The central sync step. It fetches the room and pushes its state into the fields, the status
     * line, the player rows, the buttons, speech and sound. It is called by the poll, the socket,
     * the countdown tick and after each action.
     */
    private void refreshRoom() {
        if (roomId == null) {
            return;
        }
        apiService.gameGuessnumberRoom(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                // A body without a code is ignored. The next poll tries again 600 ms later.
                if (body == null || body.get("code") == null) {
                    return;
                }
                int code = body.get("code").getAsInt();
                if (code != 0) {
                    String msg = body.has("message") ? body.get("message").getAsString() : "";
                    // 房间不存在或已关闭，回到大厅
                    if (code == 404 || msg.contains("房间不存在") || msg.contains("已解散") || msg.contains("已关闭") || msg.contains("被踢")) {
                        inRoom = false;
                        roomId = null;
                        stopCountdown();
                        showLobbyView();
                        loadRooms();
                    }
                    // Other error codes keep the current room state, so a temporary server error
                    // does not drop the user out of the room.
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                // roomInfo is saved and the room view shown before the closed check, so a closed
                // room briefly updates these before switching back to the lobby.
                roomInfo = data;
                showRoomView();

                // 检查房间是否已关闭
                if (data.has("closed") && data.get("closed").getAsBoolean()) {
                    inRoom = false;
                    roomId = null;
                    showLobbyView();
                    loadRooms();
                    return;
                }

                // Missing fields fall back to a waiting room where the user is neither owner nor
                // seated.
                status = data.has("status") ? data.get("status").getAsString() : "waiting";
                winMode = data.has("win_mode") ? data.get("win_mode").getAsInt() : 0;
                owner = data.has("is_owner") && data.get("is_owner").getAsBoolean();
                currentUserId = owner ? Prefs.getUserId(GuessNumberActivity.this) : -1;
                seated = data.has("is_seated") && data.get("is_seated").getAsBoolean();
                seatedCount = data.has("seated_count") ? data.get("seated_count").getAsInt() : 0;
                // roomData is kept only while status is "playing". It is null between games, which
                // also makes selfData null and sends renderPlayers to the member list.
                roomData = "playing".equals(status) && data.has("game") && data.get("game").isJsonObject() ? data.getAsJsonObject("game") : null;
                selfData = roomData != null && roomData.has("self") && roomData.get("self").isJsonObject() ? roomData.getAsJsonObject("self") : null;

                String winModeText = winMode == 1 ? "抢答模式" : "比拼模式";
                // The info line uses the room's own bet, rake, number range and guess limit from
                // the response, not the values from loadSettings.
                infoText.setText(String.format(Locale.CHINA, "每人押注 %s %s · 抽水 %d%% · 数字范围 %d-%d · 每人最多猜 %d 次 · %s",
                        JsonUtils.toChineseNumber(JsonUtils.getInt(data, "bet_amount")), getCoinLabel(),
                        JsonUtils.getInt(data, "rake_percent"),
                        JsonUtils.getInt(data, "num_min"),
                        JsonUtils.getInt(data, "num_max"),
                        JsonUtils.getInt(data, "max_guesses"),
                        winModeText));
                infoText.setVisibility(View.VISIBLE);

                // When the room response carries a balance it is shown directly. Otherwise a
                // separate balance load is started.
                long coins = data.has("balance") ? data.get("balance").getAsLong() : -1;
                if (coins >= 0) {
                    balanceText.setText("当前" + getBalanceLabel() + ": " + coins);
                } else {
                    loadBalance();
                }

                // The owner panel needs both the server's is_owner flag and a known ownedRoomId,
                // which comes from the open response or the list's my_room_id.
                if (owner && ownedRoomId > 0) {
                    ownerLayout.setVisibility(View.VISIBLE);
                    ownerRoomText.setText("你开的房间（#" + roomId + "）");
                } else {
                    ownerLayout.setVisibility(View.GONE);
                }

                // 更新状态和倒计时
                String statusMessage;
                if (status.equals("waiting")) {
                    int remaining = data.has("start_countdown_remaining") ? data.get("start_countdown_remaining").getAsInt() : 0;
                    // The end time is rebuilt on each poll, which corrects drift. For example, at
                    // second 1000 with 25 remaining it becomes 1025, and a tick at second 1010
                    // shows 15. startCountdownTicks does nothing if ticks are already running.
                    if (remaining > 0) {
                        countdownEnd = (int)(System.currentTimeMillis() / 1000) + remaining;
                        startCountdownTicks();
                        statusMessage = String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", seatedCount, remaining);
                    } else {
                        // Clearing the flag is enough to stop the tick loop: the runnable skips
                        // its update and does not reschedule.
                        countdownRunning = false;
                        statusMessage = String.format(Locale.CHINA, "等待中（已上桌 %d 人，满 2 人开局）", seatedCount);
                    }
                } else {
                    countdownRunning = false;
                    statusMessage = "对局进行中";

                }
                // While ticks run, updateCountdown overwrites this line every second with a value
                // computed locally.
                statusText.setText(statusMessage);
                renderPlayers(roomData);

                // 仅等待中显示上桌/下桌按钮
                seatButton.setVisibility("waiting".equals(status) ? View.VISIBLE : View.GONE);

                // 仅房主且等待中显示管理按钮
                boolean showAdminExtra = owner && "waiting".equals(status);
                shareButton.setVisibility(showAdminExtra ? View.VISIBLE : View.GONE);
                inviteButton.setVisibility(showAdminExtra ? View.VISIBLE : View.GONE);

                if (seated) {
                    seatButton.setText("下桌旁观");
                    // The button colour switches between a muted tone when seated and a green tone
                    // when standing; the content description changes with it.
                    seatButton.setBackgroundTintList(ColorStateList.valueOf(0xFF3A3450));
                    seatButton.setContentDescription("下桌");
                } else {
                    seatButton.setText("上桌参与");
                    seatButton.setBackgroundTintList(ColorStateList.valueOf(0xFF5B8C5A));
                    seatButton.setContentDescription("上桌");
                }

                // 游戏中已上桌且有剩余机会时显示猜题输入
                boolean showGuess = roomData != null && seated && selfData != null && JsonUtils.getInt(selfData, "guesses_left") > 0;
                // The guess box appears only during a game for a seated player with guesses left.
                // The hint shows the room's number range and the remaining count.
                guessContainer.setVisibility(showGuess ? View.VISIBLE : View.GONE);
                if (showGuess) {
                    int guessesLeft = JsonUtils.getInt(selfData, "guesses_left");
                    guessHintText.setText(String.format(Locale.CHINA, "请输入 %d-%d 的数字（你还剩 %d 次机会）",
                            JsonUtils.getInt(data, "num_min"),
                            JsonUtils.getInt(data, "num_max"),
                            guessesLeft));
                    // Focus is requested on every refresh that shows the box. The focus listener
                    // clears the field only when focus actually moves into it.
                    guessInput.requestFocus();
                }

                // 游戏开始播报
                if (roomData != null && !gameStartNotified) {
                    // Speaks the start notice once per game. The flag is cleared below whenever
                    // status is not "playing", so the next game announces again.
                    gameStartNotified = true;
                    TtsManager.getInstance(GuessNumberActivity.this).speakQueued("游戏开始，请输入你要猜测的数字");
                }
                if (!"playing".equals(status)) {
                    gameStartNotified = false;
                }

                // last_result describes the most recently finished round. The first successful
                // refresh after entering a room only records its game_no as a baseline. Later
                // refreshes announce a result only when game_no grows, so one result is never
                // replayed on each poll.
                JsonObject lastResult = data.has("last_result") && data.get("last_result").isJsonObject() ? data.getAsJsonObject("last_result") : null;
                // Example: entering a room whose last_result has game_no 7 only sets the baseline
                // to 7. A later response with game_no 8 announces round 8, and further polls
                // showing 8 stay silent.
                if (lastResult != null) {
                    int gameNo = JsonUtils.getInt(lastResult, "game_no");
                    if (!initialized) {
                        lastGameNo = gameNo;
                    } else if (gameNo > lastGameNo) {
                        lastGameNo = gameNo;
                        showRoundResult(lastResult);
                        // Membership in the finished round is checked against userId from me(),
                        // not against selfData.
                        boolean playerInRound = false;
                        if (lastResult.has("players") && lastResult.get("players").isJsonArray()) {
                            for (JsonElement p : lastResult.getAsJsonArray("players")) {
                                if (p.isJsonObject() && JsonUtils.getInt(p.getAsJsonObject(), "user_id") == userId) {
                                    playerInRound = true;
                                    break;
                                }
                            }
                        }
                        // A seated owner hears the stayed-at-table notice. A non-owner who played
                        // the round and is no longer seated hears the sit-down notice; everyone
                        // else gets only the result speech.
                        if (owner && seated) {
                            TtsManager.getInstance(GuessNumberActivity.this).speakQueued("本局结束，你已留桌，等待其他玩家上桌准备下一局");
                        } else if (playerInRound && !seated) {
                            TtsManager.getInstance(GuessNumberActivity.this).speakQueued("本局结束，你已下桌，请上桌参与下一局");
                        }
                    }
                }
                // Set after any successful refresh, even one without last_result. In that case the
                // first result that appears later is announced rather than taken as the baseline.
                initialized = true;

                // 开局倒计时播报
                int startCd = data.has("start_countdown_remaining") ? data.get("start_countdown_remaining").getAsInt() : 0;
                // The remaining seconds are spoken once, and only to a seated player. The flag
                // resets when the countdown reaches zero or is absent, so a new countdown is
                // announced again.
                if (startCd > 0 && seated && !startCountdownActive) {
                    startCountdownActive = true;
                    TtsManager.getInstance(GuessNumberActivity.this).speakQueued("开局时间还剩" + startCd + "秒");
                } else if (startCd <= 0) {
                    startCountdownActive = false;
                }

                // The server can report that the user is no longer in the room. This only switches
                // to the lobby and does not reload the list.
                if (data.has("in_room") && !data.get("in_room").getAsBoolean()) {
                    inRoom = false;
                    roomId = null;
                    showLobbyView();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Draws the player area in one of two forms. With no game object, it lists room members,
     * seated players first by seat number and then spectators. During a game, it lists each
     * player's guesses left and last hint, followed by a round-timer row.
     */
    private void renderPlayers(JsonObject data) {
        JsonArray players = null;
        if (data == null) {
            if (roomInfo != null && roomInfo.has("members_info") && roomInfo.get("members_info").isJsonArray()) {
                players = roomInfo.getAsJsonArray("members_info");
            }
        } else if (data.has("players") && data.get("players").isJsonArray()) {
            players = data.getAsJsonArray("players");
        }
        // The signature joins the players array's string form with "|" and round_remaining. For
        // example, the same players with round_remaining going from 41 to 40 change it, while two
        // polls within one second usually do not.
        String newSig = RoomMenuHelper.arrayToString(players)
                + (data != null && data.has("round_remaining") ? "|" + data.get("round_remaining").getAsString() : "");
        // The rows are rebuilt only when the player array's string form or the round time changes and
        // RoomMenuHelper.isInteracting() is false. Otherwise the 600 ms poll would replace
        // identical rows each time.
        if (RoomMenuHelper.isAlreadyTagged(playerContainer, newSig) || RoomMenuHelper.isInteracting()) {
            // Nothing is redrawn while the player menu reports interaction, so an open long-press
            // menu is not torn down by the poll.
            return;
        }
        playerContainer.removeAllViews();
        if (data == null) {
            JsonArray members = roomInfo != null && roomInfo.has("members_info") && roomInfo.get("members_info").isJsonArray() ? roomInfo.getAsJsonArray("members_info") : null;
            if (members == null) return;
            List<JsonObject> seatedMembers = new ArrayList<>();
            List<JsonObject> nonSeatedMembers = new ArrayList<>();
            for (JsonElement m : members) {
                if (m.isJsonObject()) {
                    JsonObject mo = m.getAsJsonObject();
                    if (JsonUtils.getBoolean(mo, "seated")) {
                        seatedMembers.add(mo);
                    } else {
                        nonSeatedMembers.add(mo);
                    }
                }
            }
            // Seated members are ordered by ascending seat number. Subtraction is fine for seat
            // numbers this small.
            Collections.sort(seatedMembers, (a, b) -> JsonUtils.getInt(a, "seat") - JsonUtils.getInt(b, "seat"));
            for (JsonObject p : seatedMembers) {
                // Seated members are drawn in white, and spectators are drawn below them in grey.
                addPlayerRow(String.format(Locale.CHINA, "%d号 %s（已上桌参与）", JsonUtils.getInt(p, "seat"), JsonUtils.getStringField(p, "name")), "", 0xFFFFFFFF, JsonUtils.getStringField(p, "name"), JsonUtils.getInt(p, "user_id"));
            }
            for (JsonObject p : nonSeatedMembers) {
                addPlayerRow(String.format(Locale.CHINA, "%s（旁观）", JsonUtils.getStringField(p, "name")), "", 0xFFB0A8C0, JsonUtils.getStringField(p, "name"), JsonUtils.getInt(p, "user_id"));
            }
            return;
        }

        if (!data.has("players")) return;
        JsonArray playersArray = data.getAsJsonArray("players");
        // The self id comes from the game's self entry when present, otherwise from me().
        // Requiring it to be positive prevents an unknown id of -1 or 0 from marking a row as
        // self.
        int selfId = selfData != null ? JsonUtils.getInt(selfData, "user_id") : userId;
        for (JsonElement e : playersArray) {
            JsonObject p = e.getAsJsonObject();
            int pid = JsonUtils.getInt(p, "user_id");
            boolean isSelf = selfId > 0 && pid == selfId;
            String name = JsonUtils.getStringField(p, "name");
            int guessesLeft = JsonUtils.getInt(p, "guesses_left");
            String lastHint = JsonUtils.getStringField(p, "last_hint");
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            if (isSelf) sb.append("（你）");
            sb.append("：剩 ").append(guessesLeft).append(" 次");
            String hintSuffix = "";
            // The known hints "higher", "lower" and "correct" map to fixed suffixes. The correct
            // suffix depends on winMode, any other non-empty value except "none" is shown as is,
            // and self rows are yellow.
            if ("higher".equals(lastHint)) {
                hintSuffix = "（上次偏大）";
            } else if ("lower".equals(lastHint)) {
                hintSuffix = "（上次偏小）";
            } else if ("correct".equals(lastHint)) {
                hintSuffix = winMode == 1 ? "（已猜中，立即获胜！）" : "（已猜中，等倒计时结束比拼）";
            } else if (!"none".equals(lastHint) && !lastHint.isEmpty()) {
                hintSuffix = "（" + lastHint + "）";
            }
            int color = isSelf ? 0xFFFFD54F : 0xFFFFFFFF;
            addPlayerRow(sb.toString(), hintSuffix, color, name, pid);
        }
        if (data.has("round_remaining")) {
            // The timer row uses an empty name and id 0.
            int remaining = data.get("round_remaining").getAsInt();
            addPlayerRow("本局剩余时间：" + remaining + " 秒", "", 0xFFB0A8C0, "", 0);
            // 最后5秒哔哔提示
            if (selfData != null && remaining >= 1 && remaining <= 5) {
                // Only a player in the game (selfData present) hears beeps, and only once per
                // distinct second from 5 down to 1. Any other time resets the marker to -1 so the
                // next round beeps again.
                if (remaining != lastRoundRemaining) {
                    try { SoundManager.getInstance(this).playBeep(); } catch (Throwable ignored) {}
                    lastRoundRemaining = remaining;
                }
            } else {
                lastRoundRemaining = -1;
            }
        }
    }

    /**
     * Builds one row for the player area: a main line in the given colour, an optional smaller
     * grey hint, and a 1 px divider. The row is bound to the long-press player menu for the
     * current room.
     */
    private void addPlayerRow(String line, String hint, int color, String name, int pid) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        // Padding and text sizes are raw numbers: padding in pixels, text sizes in sp.
        row.setPadding(0, 8, 0, 8);

        TextView main = new TextView(this);
        main.setText(line);
        main.setTextSize(15);
        main.setTextColor(color);
        row.addView(main);

        if (hint != null && !hint.isEmpty()) {
            TextView hintView = new TextView(this);
            hintView.setText(hint);
            hintView.setTextSize(13);
            hintView.setTextColor(0xFFB0A8C0);
            row.addView(hintView);
        }

        View divider = new View(this);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(divParams);
        divider.setBackgroundColor(0xFF3A3450);
        row.addView(divider);

        RoomMenuHelper.bindLongPressMenu(this, row, name, pid, "guessnumber", roomId != null ? roomId : -1, currentUserId);
        playerContainer.addView(row);
    }

    /**
     * Fetches the room's past rounds and shows them in a dialog. Any response without code 0 shows
     * the no-records toast instead.
     */
    private void showHistory() {
        if (roomId == null) {
            com.lanterel.app.ToastUtil.showToast(this, "请先进房间");
            return;
        }
        apiService.gameGuessnumberHistory(token, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "暂无开牌记录");
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                JsonArray records = data.has("records") ? data.getAsJsonArray("records") : null;
                StringBuilder sb = new StringBuilder();
                sb.append("开牌记录：\n");
                if (records == null || records.size() == 0) {
                    sb.append("（暂无记录）");
                } else {
                    // At most the first 20 records are listed, in the order the server returns
                    // them.
                    for (int i = 0; i < Math.min(records.size(), 20); i++) {
                        JsonObject item = records.get(i).getAsJsonObject();
                        String result = JsonUtils.getStringField(item, "result");
                        int answer = JsonUtils.getInt(item, "answer");
                        int winnerUserId = JsonUtils.getInt(item, "winner_user_id");
                        String winnerName = JsonUtils.getStringField(item, "winner_name");
                        // A "win" result lists the winner's name; every other result is written as
                        // a draw.
                        if ("win".equals(result)) {
                            sb.append(String.format(Locale.CHINA, "第%s局 答案%s 胜者%s\n",
                                JsonUtils.toChineseNumber(JsonUtils.getInt(item, "game_no")),
                                answer,
                                winnerName));
                        } else {
                            sb.append(String.format(Locale.CHINA, "第%s局 答案%s 平局\n",
                                JsonUtils.toChineseNumber(JsonUtils.getInt(item, "game_no")),
                                answer));
                        }
                    }
                }
                new AlertDialog.Builder(GuessNumberActivity.this)
                        .setTitle("开牌记录")
                        .setMessage(sb.toString())
                        .setPositiveButton("关闭", null)
                        .show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误，加载记录失败");
            }
        });
    }

    /**
     * The two layouts are always switched together, so exactly one of lobby and room is visible.
     */
    private void showLobbyView() {
        lobbyLayout.setVisibility(View.VISIBLE);
        roomLayout.setVisibility(View.GONE);
    }

    private void showRoomView() {
        lobbyLayout.setVisibility(View.GONE);
        roomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Announces a finished round by sound and speech. The prize is pot minus rake; for example pot
     * 9000 and rake 1800 give 7200. A result other than "win" is announced as a draw with no
     * winner.
     */
    private void showRoundResult(JsonObject resultData) {
        int answer = JsonUtils.getInt(resultData, "answer");
        String result = JsonUtils.getStringField(resultData, "result");
        if ("win".equals(result)) {
            String winnerName = JsonUtils.getStringField(resultData, "winner_name");
            int pot = JsonUtils.getInt(resultData, "pot");
            int rake = JsonUtils.getInt(resultData, "rake");
            int winnerUserId = JsonUtils.getInt(resultData, "winner_user_id");
            // When the round has just ended the status is usually no longer "playing", so selfData
            // is null and the id from me() decides whether the caller won.
            int selfId = selfData != null ? JsonUtils.getInt(selfData, "user_id") : userId;
            int prize = pot - rake;

            if (winnerUserId == selfId) {
                // 自己获胜
                SoundManager.getInstance(GuessNumberActivity.this).playWin(null);
                TtsManager.getInstance(GuessNumberActivity.this).speakNow(
                    String.format(Locale.CHINA, "本局结束，本局开奖数字是 %s。恭喜你获得了 %s " + getBalanceLabel(), JsonUtils.toChineseNumber(answer), JsonUtils.toChineseNumber(prize)));
            } else {
                // 别人获胜
                SoundManager.getInstance(GuessNumberActivity.this).playLose(null);
                TtsManager.getInstance(GuessNumberActivity.this).speakNow(
                    String.format(Locale.CHINA, "本局结束，本局开奖数字是 %s。获胜者是 %s，获得了 %s " + getBalanceLabel(), JsonUtils.toChineseNumber(answer), winnerName, JsonUtils.toChineseNumber(prize)));
            }
        } else {
            TtsManager.getInstance(GuessNumberActivity.this).speakNow(
                String.format(Locale.CHINA, "本局结束，本局开奖数字是 %s。平局，无获胜者", JsonUtils.toChineseNumber(answer)));
        }
    }

    /**
     * Starts the one-second tick loop unless it is already running. The first tick comes one
     * second later.
     */
    private void startCountdownTicks() {
        if (countdownRunning) {
            return;
        }
        countdownRunning = true;
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Unlike only clearing the flag, this also removes the pending tick so no further run happens.
     */
    private void stopCountdown() {
        countdownRunning = false;
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * Redraws the start countdown from countdownEnd. Once it reaches zero it refreshes the room on
     * every tick until a refresh without a countdown turns the loop off.
     */
    private void updateCountdown() {
        if (!countdownRunning) return;
        int now = (int)(System.currentTimeMillis() / 1000);
        int remaining = Math.max(0, countdownEnd - now);
        statusText.setText(String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", seatedCount, remaining));
        if (remaining <= 0 && inRoom && roomId != null) {
            refreshRoom();
        }
    }

    /**
     * Chooses the action from the seated flag of the last refresh. A stale value can send the
     * opposite request, and the server's reply then shows the message.
     */
    private void toggleSeat() {
        if (seated) standUp(); else seatPlayer();
    }

    /**
     * Takes a seat in the current room. On success it speaks a confirmation and refreshes so the
     * seat button and counts update.
     */
    private void seatPlayer() {
        if (roomId == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("room_id", roomId);
        apiService.gameGuessnumberRoomSeat(token, payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, body != null && body.get("code") != null && body.has("message") ? body.get("message").getAsString() : "上桌失败");
                    return;
                }
                TtsManager.getInstance(GuessNumberActivity.this).speakQueued("上桌成功");
                refreshRoom();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误，上桌失败");
            }
        });
    }

    /**
     * Leaves the seat but stays in the room as a spectator. A success is shown only through the
     * following refresh.
     */
    private void standUp() {
        if (roomId == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("room_id", roomId);
        apiService.gameGuessnumberRoomStand(token, payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, body != null && body.get("code") != null && body.has("message") ? body.get("message").getAsString() : "下桌失败");
                    return;
                }

                refreshRoom();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误，下桌失败");
            }
        });
    }

    /**
     * Checks the typed guess locally before sending it. The range check uses minNum/maxNum from
     * loadSettings, while the hint text shows the room's own range.
     */
    private void submitGuess() {
        if (roomId == null || roomData == null) return;
        if (!seated) {
            com.lanterel.app.ToastUtil.showToast(this, "请先上桌再参与猜测");
            return;
        }
        String valueStr = guessInput.getText().toString().trim();
        if (valueStr.isEmpty()) {
            com.lanterel.app.ToastUtil.showToast(this, "请输入要猜测的数字");
            return;
        }
        int value;
        try {
            value = Integer.parseInt(valueStr);
        } catch (Exception e) {
            com.lanterel.app.ToastUtil.showToast(this, "请输入有效数字");
            return;
        }
        if (value < minNum || value > maxNum) {
            com.lanterel.app.ToastUtil.showToast(this, "请输入 " + minNum + "-" + maxNum + " 之间的数字");
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("room_id", roomId);
        payload.addProperty("coin_type", coinType);
        payload.addProperty("guess", value);
        apiService.gameGuessnumberRoomGuess(token, payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, body != null && body.get("code") != null && body.has("message") ? body.get("message").getAsString() : "提交失败");
                    return;
                }
                JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
                // A missing hint becomes "none", which speaks nothing but still clears the field
                // and refreshes.
                String hint = data.has("hint") ? data.get("hint").getAsString() : "none";
                if ("correct".equals(hint)) {
                    if (winMode == 1) {
                        TtsManager.getInstance(GuessNumberActivity.this).speakQueued("恭喜你猜中了，抢答获胜");
                    } else {
                        TtsManager.getInstance(GuessNumberActivity.this).speakQueued("恭喜你猜中了");
                    }
                } else if ("higher".equals(hint)) {
                    TtsManager.getInstance(GuessNumberActivity.this).speakQueued("您输入的数字大了");
                } else if ("lower".equals(hint)) {
                    TtsManager.getInstance(GuessNumberActivity.this).speakQueued("您输入的数字小了");
                }
                guessInput.setText("");
                refreshRoom();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                com.lanterel.app.ToastUtil.showToast(GuessNumberActivity.this, "网络错误，提交失败");
            }
        });
    }

    /**
     * Runs after the 600 ms delay from onCreate. It skips the join if the screen has closed in the
     * meantime.
     */
    private void autoJoinRoom(int targetRoomId) {
        if (isFinishing() || isDestroyed()) return;
        joinRoom(targetRoomId, "");
    }

    /**
     * Replaces any existing socket so only one is connected. It subscribes to the current room
     * only when inRoom and roomId are both set, otherwise to the lobby.
     */
    private void openSocket() {
        if (webSocketClient != null) webSocketClient.stop();
        Integer currentRoomId = (inRoom && roomId != null) ? roomId : null;
        webSocketClient = new GameWebSocketClient(this, "guessnumber", currentRoomId);
        webSocketClient.setUpdateListener((type, data) -> {
            // Room updates refresh only while in a room, and lobby updates reload the list only
            // while in the lobby, so each push only touches the visible view.
            if ("guessnumber_update".equals(type)) {
                if (inRoom && roomId != null) refreshRoom();
            } else if ("guessnumber_lobby_update".equals(type)) {
                if (!inRoom) loadRooms();
            }
        });
        webSocketClient.connect();
    }

    /**
     * Updates the balance line. For gold inside a room it reads balance from the room endpoint; in
     * every other case it reads silver_balance from me(). Failures leave the old text.
     */
    private void loadBalance() {
        if (token.isEmpty()) return;
        if ("gold".equals(coinType) && roomId != null) {
            apiService.gameGuessnumberRoom(token, roomId).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        JsonObject body = response.body();
                        if (body.has("code") && body.get("code").getAsInt() == 0) {
                            // Accepts a balance nested under data or at the top level. A missing
                            // or negative value leaves the text unchanged.
                            JsonObject data = (body.has("data") && body.get("data").isJsonObject()) ? body.getAsJsonObject("data") : body;
                            long coins = data.has("balance") ? data.get("balance").getAsLong() : -1;
                            if (coins >= 0) balanceText.setText("当前" + getBalanceLabel() + ": " + coins);
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                }
            });
            return;
        }
        apiService.me(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    // Either a true success flag or a code of 0 counts as success. A missing
                    // silver_balance is shown as 0.
                    if ((body.has("success") && body.get("success").getAsBoolean()) || (body.has("code") && body.get("code").getAsInt() == 0)) {
                        JsonObject user = body.has("user") && body.get("user").isJsonObject() ? body.getAsJsonObject("user") : body;
                        long coins = JsonUtils.getLongOrDefault(user, "silver_balance", 0);
                        balanceText.setText("当前" + getBalanceLabel() + ": " + coins);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * The short unit label used after amounts, gold or the silver unit.
     */
    private String getCoinLabel() {
        return "gold".equals(coinType) ? "金币" : "两";
    }

    /**
     * The longer balance name used in the balance line and in round-result speech.
     */
    private String getBalanceLabel() {
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    /**
     * One lobby row as parsed by loadRooms. Its toString is the text the adapter shows.
     */
    private static class RoomItem {
        int roomId;
        String ownerName;
        String status;
        int betAmount;
        int seatedCount;
        int memberCount;
        int extraCount;
        boolean hasPassword;

        RoomItem(int roomId, String ownerName, String status, int betAmount, int seatedCount, int memberCount, int extraCount, boolean hasPassword) {
            this.roomId = roomId;
            this.ownerName = ownerName;
            this.status = status;
            this.betAmount = betAmount;
            this.seatedCount = seatedCount;
            this.memberCount = memberCount;
            this.extraCount = extraCount;
            this.hasPassword = hasPassword;
        }

        @Override
        public String toString() {
            // "playing" and "closed" get their own labels; any other status is shown as waiting.
            // Locked rooms get a prefix tag.
            String statusText = "playing".equals(status) ? "进行中" : ("closed".equals(status) ? "已关闭" : "等待中");
            String enc = hasPassword ? "【加密】" : "";
            return String.format(Locale.CHINA, "%s房主:%s | 每人押注:%d | 上桌:%d人 | %s", enc, ownerName, betAmount, seatedCount, statusText);
        }
    }

    /**
     * Serves the parsed rooms to the lobby ListView as plain multi-line TextViews. The item id is
     * simply the row position.
     */
    private class RoomAdapter extends BaseAdapter {
        private final List<RoomItem> items;

        RoomAdapter(List<RoomItem> list) {
            this.items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given, so every row must be reset in full below, including
            // the three-line limit with no ellipsis.
            TextView view = convertView == null ? new TextView(GuessNumberActivity.this) : (TextView) convertView;
            view.setText(items.get(position).toString());
            view.setTextColor(0xFFFFFFFF);
            view.setTextSize(15);
            view.setPadding(12, 16, 12, 16);
            view.setBackgroundColor(0xFF2E2940);
            view.setSingleLine(false);
            view.setMaxLines(3);
            view.setEllipsize(null);
            return view;
        }
    }
}
