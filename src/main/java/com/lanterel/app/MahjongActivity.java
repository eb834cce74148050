/*
 * Shows the mahjong lobby for one player count and one currency, and lets the user open, join,
 * enter or close rooms through the REST service. onCreate reads the intent extras, loads the
 * room-creation limits and opens a lobby WebSocket. Each lobby push, plus a once-a-second poll
 * that fires when no push has come for over three seconds, calls refreshRoomListData, which does
 * nothing unless the screen is resumed. That method redraws the rows only when a signature of the
 * visible rooms changes, and it refreshes the own-room panel on each outcome of its request. The
 * joining and navigating flags block repeat join requests and repeat room launches until onResume
 * clears them.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 麻将大厅页面：
 * 1. 对局人数通过 Intent 传入（player_count，默认 4）。
 * 2. 支持银两 / 金币两种货币类型（默认银两），大厅只展示当前货币类型对应的房间。
 * 3. 房间列表在收到 WebSocket 大厅推送时刷新；推送超过 3 秒未到达时由轮询补充拉取。
 * 4. 支持开房、加入（含加密房间）、关闭自己的房间，以及进入自己开的房间。
 */
public class MahjongActivity extends AppCompatActivity {

    /** 货币类型：silver=银两, gold=金币 */
    private String coinType = "silver";

    /**
     * Holds one TextView row per room of the current currency; it is emptied and rebuilt only when
     * the room signature changes.
     */
    private LinearLayout roomListContainer;
    private TextView emptyHint;
    private Button backButton;
    private Button createRoomButton;
    private Button leaveRoomButton;
    private LinearLayout mainPanel;
    private LinearLayout ownRoomPanel;
    private TextView ownRoomLabel;
    private Button helpButton;
    /**
     * Created in onCreate before any request is made; refreshRoomListData still checks it for null
     * because the poll and socket callbacks reach it.
     */
    private ApiService apiService;
    /**
     * Authorization header built from stored login data; an empty value makes onCreate finish the
     * screen before any listener, socket or settings request is set up.
     */
    private String userToken;

    /**
     * Set from my_room_id on each successful list response and set to -1 after a close attempt
     * gets a response; the own-room panel, the TTS reminder and the password bypass for the user's
     * own row all read it.
     */
    private int ownRoomId = -1;          // 自己开的房间 id，<=0 表示没有
    /**
     * Set when a join request is sent and cleared on a failed response or a network failure; after
     * a successful join it stays set until onResume, so taps made while the room screen launches
     * are ignored.
     */
    private boolean joining = false;     // 是否正在加入房间，避免重复点击
    /**
     * Set by openRoomScreen and cleared only in onResume, so a second success callback cannot
     * start a second room screen.
     */
    private boolean navigating = false;  // 避免重复跳转到房间页面

    /**
     * Sent both as the list query and in the open-room body, so the lobby only lists rooms for
     * this table size.
     */
    private int playerCount = 4;         // 本大厅对应的对局人数
    /**
     * Defaults used by the create dialog and its checks until loadSettings gets a successful
     * response; if that request fails these values stay in force.
     */
    private long minBase = 10;           // 服务端返回的底分下限
    private long maxBase = 1000;         // 服务端返回的底分上限
    private int rakePercent = 20;        // 服务端返回的抽水比例
    /**
     * Prefilled into the create dialog's play-time field; the user may change or clear it there.
     */
    private int playSeconds = 30;        // 服务端默认出牌时间（秒），用于开房时预填

    /**
     * Bound to the main looper so pollTask and its reschedules run on the UI thread, where the
     * list views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 房间列表内容签名，用于检测列表变化，避免重复渲染 */
    private String lastRoomSignature = null;

    /**
     * Replaced by connectSocket, which stops any earlier client first; onDestroy stops it.
     */
    private GameWebSocketClient socketClient;

    /** 是否仍在大厅可见：onResume 置 true，onPause 置 false */
    private boolean resumed = false;

    /** WebSocket 最后收到推送的时间（elapsedRealtime 毫秒），用于轮询保底判断 */
    private volatile long lastUpdateTime = 0;

    /** 轮询间隔 */
    private static final long POLL_INTERVAL_MS = 1000;

    /**
     * 大厅轮询任务：作为 WebSocket 推送的保底补充。
     * 每秒检查一次，WebSocket 超过 3 秒没有推送更新时主动拉取一次房间列表。
     */
    private final Runnable pollTask = new Runnable() {
        // Reschedules itself after every run, so it keeps running once a second until onPause or
        // onDestroy removes it from the handler.
        @Override
        public void run() {
            // lastUpdateTime starts at 0 and elapsedRealtime counts from device boot, so before
            // the first push the difference is large and each tick fetches the list; after a push
            // at 10000 ms, ticks at 11000 to 13000 skip, and a tick at 14000 (elapsed 4000)
            // fetches.
            long elapsed = SystemClock.elapsedRealtime() - lastUpdateTime;
            if (elapsed > 3000) {
                // WebSocket 超时未收到推送，主动拉取一次
                refreshRoomListData();
            }
            // Posting happens outside the if, so the task keeps its one-second rhythm whether or
            // not it fetched this time.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /** 已通知过"你的房间有未结束对局"的房间 id，防止重复提示 */
    private static int lastNotifiedRoomId = -1;

    // 当前页面本地 UI 初始化逻辑：
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mahjong_list);

        mainPanel = findViewById(R.id.mahjong_panel);
        ownRoomPanel = findViewById(R.id.own_room_panel);
        // findViewById → 动作：查找页面控件
        backButton = findViewById(R.id.btn_mahjong_back);
        createRoomButton = findViewById(R.id.btn_mahjong_create);
        helpButton = findViewById(R.id.btn_mahjong_help);
        leaveRoomButton = findViewById(R.id.btn_mahjong_leave);
        // findViewById → 动作：查找页面控件
        ownRoomLabel = findViewById(R.id.own_room_label);
        // findViewById → 动作：查找页面控件
        roomListContainer = findViewById(R.id.mahjong_room_list_container);
        emptyHint = findViewById(R.id.mahjong_list_empty);

        // The API service is created before the login check, so it exists even when the screen
        // finishes right away.
        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);

        // 从 Intent 中获取玩法参数与货币类型
        playerCount = getIntent().getIntExtra("player_count", 4);
        String intentCoinType = getIntent().getStringExtra("coin_type");
        // Any coin_type other than exactly "gold", including a missing extra, falls back to
        // silver.
        coinType = "gold".equals(intentCoinType) ? "gold" : "silver";

        // On a missing login, returning here skips the click listeners, loadSettings and the
        // socket, so no request goes out with an empty header.
        if (userToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        // 事件绑定：关联点击/状态回调
        // setOnClickListener → 点击响应：处理按钮或控件点击
        backButton.setOnClickListener(this::onBackClicked);
        // setOnClickListener → 点击响应：处理按钮或控件点击
        createRoomButton.setOnClickListener(this::onCreateRoomClicked);
        // setOnClickListener → 点击响应：处理按钮或控件点击
        helpButton.setOnClickListener(v -> {
            Intent help = new Intent(this, GestureHelpActivity.class);
            // The "game" extra tells the help screen which game's gestures to show.
            help.putExtra("game", "mahjong");
            startActivity(help);
        });
        // setOnClickListener → 点击响应：处理按钮或控件点击
        leaveRoomButton.setOnClickListener(this::onLeaveRoomClicked);
        // setOnClickListener → 点击响应：处理按钮或控件点击
        ownRoomPanel.setOnClickListener(v -> {
            // The panel is only shown when ownRoomId > 0, and this check also covers a tap that
            // lands after ownRoomId was reset; the empty password is allowed because the own row
            // never asks for one.
            if (ownRoomId > 0) {
                // 有自己开的房间时直接进入
                joinRoom(ownRoomId, "");
            }
        });

        // Settings load at the same time as the socket connects; a create dialog opened before the
        // reply shows the default range 10 - 1000 and play time 30.
        loadSettings();
        connectSocket();
    }

    /**
     * 连接麻将大厅 WebSocket。
     * 收到大厅更新推送时刷新房间列表。
     */
    private void connectSocket() {
        // Stopping the old client first keeps only one live socket if this method runs again.
        if (socketClient != null) socketClient.stop();
        // The "mahjong" channel selects lobby pushes; the third argument is left null here.
        socketClient = new GameWebSocketClient(this, "mahjong", null);
        // 方法调用 → 动作：响应大厅实时更新推送
        socketClient.setUpdateListener((type, data) -> {
            // 记录收到 WebSocket 推送的时间，供轮询判断
            lastUpdateTime = SystemClock.elapsedRealtime();
            // Every message updates lastUpdateTime, but only mahjong_lobby_update reloads the
            // list, so other message types still hold off the poll.
            if ("mahjong_lobby_update".equals(type)) {
                refreshRoomListData();
            }
        });
        socketClient.connect();
    }

    /**
     * 尝试加入房间：用于点击房间行、密码框确认或"自己房间"面板。
     * 调用 gameMahjongRoomJoin → 请求：通知服务器该请求/该动作。
     */
    private void joinRoom(int roomId, String password) {
        // Either flag being set means a request or a room launch is already under way, so the tap
        // is dropped without feedback.
        if (joining || navigating) {
            return;
        }
        joining = true;
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        // The password key is only sent when non-empty, so open rooms get a body with room_id
        // alone.
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }
        // apiService.gameMahjongRoomJoin → 请求：通知服务器该请求/该动作
        apiService.gameMahjongRoomJoin(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 条件判断 → 决策：根据页面/组件状态决定是否继续
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject resp = response.body();
                // Success needs a non-null body with code equal to 0; a non-2xx reply gives a null
                // body and lands here too.
                if (resp == null || resp.get("code") == null || resp.get("code").getAsInt() != 0) {
                    joining = false;
                    // The server message is shown only when the body has both code and message;
                    // otherwise the fixed text is used, e.g. a null body gives the default.
                    String msg = resp != null && resp.get("code") != null && resp.has("message")
                            ? resp.get("message").getAsString() : "进入房间失败";
                    ToastUtil.showToast(MahjongActivity.this, msg);
                    return;
                }
                // 加入成功后进入麻将房间页
                openRoomScreen(roomId);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 条件判断 → 决策：根据页面/组件状态决定是否继续
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Clearing the flag lets the user try again after a network error.
                joining = false;
                ToastUtil.showToast(MahjongActivity.this, "进入房间失败");
            }
        });
    }

    /**
     * 创建房间。
     * 调用 gameMahjongRoomOpen → 请求：通知服务器该请求/该动作。
     */
    private void createRoom(long baseScore, String password, int playSeconds) {
        JsonObject body = new JsonObject();
        body.addProperty("base_score", baseScore);
        body.addProperty("player_count", playerCount);
        body.addProperty("coin_type", coinType);
        // A play time of 0 or less, which is what a blank or invalid field gives, leaves
        // play_seconds out of the body.
        if (playSeconds > 0) {
            body.addProperty("play_seconds", playSeconds);
        }
        // As with joining, an empty password means an open room, and the key is left out.
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }
        // apiService.gameMahjongRoomOpen → 请求：通知服务器该请求/该动作
        apiService.gameMahjongRoomOpen(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 条件判断 → 决策：根据页面/组件状态决定是否继续
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject resp = response.body();
                // Same success rule as joinRoom: a body with code 0; any other reply shows the
                // server message or the fixed failure text.
                if (resp == null || resp.get("code") == null || resp.get("code").getAsInt() != 0) {
                    String msg = resp != null && resp.get("code") != null && resp.has("message")
                            ? resp.get("message").getAsString() : "开房失败";
                    ToastUtil.showToast(MahjongActivity.this, msg);
                    return;
                }
                TtsManager.getInstance(MahjongActivity.this).speakQueued("开房成功");
                JsonObject data = resp.getAsJsonObject("data");
                // The new room id comes from data.room_id and is handed to openRoomScreen without
                // another join call.
                int roomId = data.get("room_id").getAsInt();
                // 开房成功后跳转房间页
                openRoomScreen(roomId);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Unlike the response path, this handler shows the toast without checking whether
                // the activity is finishing.
                ToastUtil.showToast(MahjongActivity.this, "网络错误，开房失败");
            }
        });
    }

    /** 点击事件：返回上一页面 */
    private void onBackClicked(View v) {
        // 按钮点击：返回上一层页面
        finish();
    }

    /** 点击事件：创建房间 */
    private void onCreateRoomClicked(View v) {
        // 按钮点击：创建新对局房间
        showCreateRoomDialog();
    }

    /** 点击事件：关闭自己开的房间 */
    private void onLeaveRoomClicked(View v) {
        // 按钮点击：关闭自己开的房间
        leaveRoom();
    }

    /** 确认创建房间：校验底分并提交开房请求 */
    private void onCreateRoomConfirmed(EditText input, EditText pwdInput, EditText playSecondsInput,
                                       DialogInterface d, int w) {
        // Blank input stops here with its own prompt before parsing, so the "invalid" toast is
        // kept for text that is not a number.
        String scoreStr = input.getText().toString().trim();
        if (scoreStr.isEmpty()) {
            ToastUtil.showToast(this, "请输入底分");
            return;
        }
        final long baseScore;
        try {
            // Long.parseLong rejects signs mixed with text, decimals and values beyond the long
            // range, so "12.5" or "abc" gives the invalid toast.
            baseScore = Long.parseLong(scoreStr);
        } catch (Exception e) {
            ToastUtil.showToast(this, "底分无效");
            return;
        }
        // Bounds are inclusive: with the default range 10 to 1000, 10 and 1000 pass while 9 and
        // 1001 are refused, and the message shows the limit in Chinese numerals.
        if (baseScore < minBase) {
            ToastUtil.showToast(this, "底分不能低于 " + JsonUtils.toChineseNumber(minBase));
            return;
        }
        if (baseScore > maxBase) {
            ToastUtil.showToast(this, "底分不能超过 " + JsonUtils.toChineseNumber(maxBase));
            return;
        }
        // The password is trimmed, so a password of only spaces becomes empty and the room is
        // opened without one.
        String pwd = pwdInput.getText().toString().trim();
        String playSecondsStr = playSecondsInput.getText().toString().trim();
        // Stays 0 when the field is blank or not a whole number, and createRoom then leaves
        // play_seconds out.
        int playSeconds = 0;
        if (!playSecondsStr.isEmpty()) {
            try {
                playSeconds = Integer.parseInt(playSecondsStr);
            } catch (Exception ignored) {}
        }
        createRoom(baseScore, pwd, playSeconds);
    }

    /** 输入房间密码后加入房间 */
    private void onPasswordEntered(int roomId, EditText pwdInput, DialogInterface d, int w) {
        // Trimming means a password of only spaces reaches joinRoom as empty and is not sent.
        String pwd = pwdInput.getText().toString().trim();
        joinRoom(roomId, pwd);
    }

    /**
     * 跳转到麻将房间页。
     * 通过 {@link CardDesktopPrefs#isListDesktop} 判定当前模式：
     * - 列表模式 → {@link MahjongListActivity}
     * - 其他 → {@link MahjongTouchActivity}
     */
    private void openRoomScreen(int roomId) {
        // Guards against a second launch when two success callbacks arrive before this screen
        // pauses.
        if (navigating) {
            return;
        }
        navigating = true;
        Intent it;
        // The desktop preference picks the list-style room screen or the touch room screen; both
        // get the same extras.
        if (CardDesktopPrefs.isListDesktop(this)) {
            // 列表模式 → 列表对局页
            it = new Intent(this, MahjongListActivity.class);
        } else {
            // 触屏模式 → 触屏对局页
            it = new Intent(this, MahjongTouchActivity.class);
        }
        it.putExtra("room_id", roomId);
        it.putExtra("player_count", playerCount);
        // CLEAR_TOP with SINGLE_TOP reuses a room screen already in the back stack instead of
        // stacking a second copy.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
    }

    /** 从服务端刷新大厅房间列表，显示 UI */
    private void refreshRoomListData() {
        // 条件判断 → 决策：根据页面/组件状态决定是否继续
        if (!resumed) {
            return;
        }
        // This branch only runs when the API service is missing or the token is empty; it updates
        // the panel from the current ownRoomId without a request.
        if (apiService == null || userToken.isEmpty()) {
            // 数据没准备好，只更新自己房间面板
            updateOwnRoomPanel();
            return;
        }
        // apiService.gameMahjongRooms → 请求：通知服务器该请求/该动作
        apiService.gameMahjongRooms(userToken, playerCount).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 条件判断 → 决策：根据页面/组件状态决定是否继续
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject resp = response.body();
                // Here a missing code is tested with has, unlike the other handlers; on any
                // failure only the panel is refreshed and the old rows stay.
                if (resp == null || !resp.has("code") || resp.get("code").getAsInt() != 0) {
                    updateOwnRoomPanel();
                    return;
                }
                JsonObject data = resp.getAsJsonObject("data");
                // “你的房间”单独展示
                ownRoomId = data.has("my_room_id") && !data.get("my_room_id").isJsonNull()
                        ? data.get("my_room_id").getAsInt() : -1;
                // 同一房间只提示一次
                if (ownRoomId > 0 && lastNotifiedRoomId != ownRoomId
                        && !navigating && !joining) {
                    lastNotifiedRoomId = ownRoomId;
                    TtsManager.getInstance(MahjongActivity.this).speakQueued(
                            "你在" + ownRoomId + "号房间有未结束的对局，点击上方的你开的房间进入。");
                }
                // A response with no rooms array is treated like an empty list, which shows the
                // empty hint.
                JsonArray rooms = data.has("rooms") ? data.getAsJsonArray("rooms") : null;
                int shown = 0;
                // 仅在房间列表内容有变化时重新渲染
                StringBuilder sig = new StringBuilder();
                if (rooms != null) {
                    for (JsonElement el : rooms) {
                        JsonObject roomInfo = el.getAsJsonObject();
                        // Rooms without coin_type count as silver, so they appear only in the
                        // silver lobby.
                        String rct = roomInfo.has("coin_type") ? roomInfo.get("coin_type").getAsString() : "silver";
                        // 只处理当前货币类型的房间
                        if (!rct.equals(coinType)) continue;
                        shown++;
                        // Each room adds id, seated count, status, base score and a password flag,
                        // e.g. room 7 with 2 seated, waiting, base 50 and a password gives
                        // "7:2:waiting:50:1|"; owner name is not part of it, so an owner change
                        // alone does not redraw.
                        sig.append(roomInfo.get("room_id").getAsInt()).append(':')
                           .append(roomInfo.has("seated_count") ? roomInfo.get("seated_count").getAsInt() : 0).append(':')
                           .append(roomInfo.has("status") ? roomInfo.get("status").getAsString() : "").append(':')
                           .append(roomInfo.has("base_score") ? roomInfo.get("base_score").getAsInt() : 0).append(':')
                           .append(roomInfo.has("has_password") && roomInfo.get("has_password").getAsBoolean() ? 1 : 0).append('|');
                    }
                }
                String newSig = sig.toString();
                // 条件判断 → 决策：列表内容无变化，跳过重绘
                if (newSig.equals(lastRoomSignature)) {
                    updateOwnRoomPanel();
                    return;
                }
                lastRoomSignature = newSig;
                roomListContainer.removeAllViews();
                // shown counts only rooms of the current currency, so a list holding only gold
                // rooms still shows the empty hint in the silver lobby.
                emptyHint.setVisibility(shown > 0 ? View.GONE : View.VISIBLE);
                if (rooms != null) {
                    for (JsonElement el : rooms) {
                        JsonObject room = el.getAsJsonObject();
                        String rct = room.has("coin_type") ? room.get("coin_type").getAsString() : "silver";
                        // 只显示当前货币类型的房间
                        if (!rct.equals(coinType)) continue;
                        // The second loop reads the same array again with the same currency
                        // filter, so rows match the rooms counted in the signature.
                        int rid = room.get("room_id").getAsInt();
                        boolean hasPwd = room.has("has_password") && room.get("has_password").getAsBoolean();
                        String owner = room.has("owner_name") ? room.get("owner_name").getAsString() : "";
                        String statusStr = room.has("status") ? room.get("status").getAsString() : "";
                        int base = room.has("base_score") ? room.get("base_score").getAsInt() : 0;
                        int seated = room.has("seated_count") ? room.get("seated_count").getAsInt() : 0;
                        // isOwn uses ownRoomId as set earlier in this same response, so the user's
                        // own encrypted room joins without asking for a password.
                        boolean isOwn = rid == ownRoomId;
                        // Any status other than "waiting" is shown as in progress, e.g. "4人麻将 · 房主
                        // A · 底分 50 · 2/4（等待中）【加密】".
                        String desc = playerCount + "人麻将 · 房主 " + owner + " · 底分 " + base + " · "
                                + seated + "/" + playerCount
                                + ("waiting".equals(statusStr) ? "（等待中）" : "（进行中）")
                                + (hasPwd ? "【加密】" : "");
                        TextView tv = new TextView(MahjongActivity.this);
                        tv.setText(desc);
                        tv.setTextColor(Color.WHITE);
                        tv.setTextSize(14f);
                        tv.setPadding(14, 16, 14, 16);
                        tv.setClickable(true);
                        // hasPwd, isOwn and rid are captured per row, so each row keeps the values
                        // from the response that built it.
                        tv.setOnClickListener(v -> {
                            // 加密房间（非自己的）先输入密码
                            if (hasPwd && !isOwn) {
                                showPasswordDialog(rid);
                            } else {
                                joinRoom(rid, "");
                            }
                        });
                        roomListContainer.addView(tv);
                    }
                }
                updateOwnRoomPanel();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 网络失败时也更新自己房间面板
                updateOwnRoomPanel();
            }
        });
    }

    /** 从服务端获取底分上限/下限等开房设置 */
    private void loadSettings() {
        // Called once from onCreate and not repeated, so limits changed on the server later are
        // not picked up until the screen is created again.
        apiService.gameMahjongSettings(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 条件判断 → 决策：根据页面/组件状态决定是否继续
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject resp = response.body();
                // On a failed reply the fields keep their defaults and nothing is shown to the
                // user.
                if (resp == null || resp.get("code") == null || resp.get("code").getAsInt() != 0) {
                    return;
                }
                JsonObject data = resp.getAsJsonObject("data");
                // 底分上下限（由服务端配置）
                minBase = data.has("base_min") ? data.get("base_min").getAsLong() : minBase;
                maxBase = data.has("base_max") ? data.get("base_max").getAsLong() : maxBase;
                // 抽水比例
                rakePercent = data.has("rake_percent") ? data.get("rake_percent").getAsInt() : rakePercent;
                // 服务端默认出牌时间（秒），用于开房预填
                playSeconds = data.has("play_seconds") ? data.get("play_seconds").getAsInt() : playSeconds;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /** 弹出开房对话框：允许输入底分、密码（为空则无需密码）和出牌时间 */
    private void showCreateRoomDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(playerCount + "人麻将开房");
        // getLayoutInflater().inflate → 动作：加载布局文件为视图对象
        View form = getLayoutInflater().inflate(R.layout.dialog_create_room, null);
        final android.widget.EditText input = form.findViewById(R.id.input_base_score);
        final android.widget.EditText pwdInput = form.findViewById(R.id.input_password);
        final TextView hint = form.findViewById(R.id.hint_base_score_range);
        // The range text uses minBase and maxBase as they are when the dialog opens, matching the
        // limits that onCreateRoomConfirmed checks against.
        hint.setText(String.format(Locale.CHINA, "底分（" + getCoinLabel() + "，范围 %d - %d）", minBase, maxBase));
        // The play-time field is built in code and added to the inflated form, not declared in the
        // dialog layout.
        EditText playSecondsInput = new EditText(this);
        playSecondsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        playSecondsInput.setHint("出牌时间（秒）");
        playSecondsInput.setText(String.valueOf(playSeconds));
        TextView playSecondsLabel = new TextView(this);
        playSecondsLabel.setText("出牌时间（秒）");
        playSecondsLabel.setTextColor(Color.WHITE);
        playSecondsLabel.setTextSize(15f);
        // The field and its label go into the password field's parent, placed just after the
        // base-score field; if that field is not in the same parent, indexOfChild returns -1,
        // insertAt becomes 0 and both views go to the top.
        ViewGroup parent = (ViewGroup) pwdInput.getParent();
        if (parent != null) {
            int insertAt = parent.indexOfChild(input) + 1;
            if (insertAt < 0) insertAt = 0;
            parent.addView(playSecondsLabel, insertAt);
            parent.addView(playSecondsInput, insertAt + 1);
        }
        builder.setView(form);
        // 事件绑定：关联点击/状态回调
        // builder.setPositiveButton(...) → 初始化：设置对象属性或事件
        builder.setPositiveButton("开房", (d, w) ->
                onCreateRoomConfirmed(input, pwdInput, playSecondsInput, d, w));
        // builder.setNegativeButton(...) → 初始化：设置对象属性或事件
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /** 弹出密码输入框，用于加入加密房间 */
    private void showPasswordDialog(int roomId) {
        // A new input is made for each dialog, so no text carries over from an earlier attempt.
        final EditText pwdInput = new EditText(this);
        pwdInput.setHint("请输入房间密码");
        // The password variation hides the characters as they are typed.
        pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // new androidx.appcompat.app.AlertDialog.Builder → 动作：创建新的对象或组件实例
        // builder.setTitle → 初始化：设置对象属性或事件
        // builder.setView(pwdInput) → 初始化：设置对象属性或事件
        // builder.setPositiveButton → 初始化：设置对象属性或事件
        // builder.setNegativeButton → 初始化：设置对象属性或事件
        // builder.show → 动作：执行具体业务动作
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("该房间已加密")
                .setView(pwdInput)
                .setPositiveButton("进入", (d, w) ->
                        onPasswordEntered(roomId, pwdInput, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 根据 ownRoomId 更新“你的房间”面板显隐 */
    private void updateOwnRoomPanel() {
        // The main panel is made visible each time, so the lobby is shown after the first list
        // result or failure.
        mainPanel.setVisibility(View.VISIBLE);
        // Only a positive id counts as an owned room; -1 and 0 both hide the panel.
        if (ownRoomId > 0) {
            ownRoomPanel.setVisibility(View.VISIBLE);
            ownRoomLabel.setText("你开的房间");
        } else {
            ownRoomPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The poll is removed here as well as in onPause, so no tick is left on the main-looper
        // handler after the activity is destroyed.
        handler.removeCallbacks(pollTask);
        if (socketClient != null) socketClient.stop();
    }

    /**
     * 当前币种对应的可读标签（中文），用于开房弹窗的底分提示。
     * gold 返回 "金币"，其他返回 "银两"。
     */
    private String getCoinLabel() {
        // Any coinType other than "gold" gets the silver label, matching the fallback in onCreate.
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    /** 关闭自己开的房间：方法调用 → 请求：通知服务器该请求/该动作 */
    private void leaveRoom() {
        JsonObject body = new JsonObject();
        // ownRoomId is sent as it stands; the leave button is inside the own-room panel, which is
        // only visible while that id is positive.
        body.addProperty("room_id", ownRoomId);
        apiService.gameMahjongRoomLeave(userToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 条件判断 → 决策：根据页面/组件状态决定是否继续
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JsonObject resp = response.body();
                // Here the server message is shown whenever the body has a message key, even if
                // code is missing.
                if (resp == null || resp.get("code") == null || resp.get("code").getAsInt() != 0) {
                    String msg = resp != null && resp.has("message")
                            ? resp.get("message").getAsString() : "关闭失败";
                    ToastUtil.showToast(MahjongActivity.this, msg);
                } else {
                    TtsManager.getInstance(MahjongActivity.this).speakQueued("房间已关闭");
                }
                // ownRoomId is cleared after any response, success or failure, so the panel hides
                // even if the server refused; the next list response sets it again from
                // my_room_id.
                MahjongActivity.this.ownRoomId = -1;
                // The list request is asynchronous, so the panel update on the next line runs
                // first and hides the panel straight away.
                refreshRoomListData();
                MahjongActivity.this.updateOwnRoomPanel();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure leaves ownRoomId and the panel unchanged, so the user can try
                // to close again.
                ToastUtil.showToast(MahjongActivity.this, "网络错误");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed makes socket pushes and late calls to refreshRoomListData do nothing
        // while the lobby is hidden.
        resumed = false;
        // Stops polling in the background; onResume schedules it again.
        handler.removeCallbacks(pollTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到大厅时重置跳转与加入状态
        navigating = false;
        joining = false;
        // resumed must be true before the refresh on the next line, or that call would return at
        // once.
        resumed = true;
        refreshRoomListData();
        // Removing any pending tick before posting keeps a single poll chain running after
        // repeated resumes.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
        BackgroundMusicManager.get(this).setScene("mahjong");
    }

}
