/*
 * Runs the lobby for one Paodekuai table size and coin type. Both come from the launching intent;
 * the size is 2, 3 or 4 players, and the coin is gold or silver. While the screen is visible it
 * polls the room list, rebuilds the rows only when the list content changes, and keeps a banner
 * for the user's unfinished room. Game settings are loaded once at creation and feed the
 * create-room dialog. Creating, joining and closing a room each go through an asynchronous API
 * call. A successful create or join opens the list-style or touch-style room screen, whichever the
 * user prefers.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 跑得快房间大厅：开房、关房、加入房间
 *
 * 从后端读取游戏参数
 */
public class PaoDeKuaiActivity extends AppCompatActivity {

    /** 已播报过“未结束对局”提示的房间号，跨页面实例保留，避免重复播报 */
    private static int announcedRoomId = -1;

    /**
     * Views bound in onCreate; they are used later from network callbacks, which return early once
     * the activity is finishing or destroyed.
     */
    private LinearLayout lobbyPanel;
    private LinearLayout myRoomBanner;
    private TextView myRoomText;

    private Button backButton;
    private Button createRoomButton;
    private Button helpButton;
    private Button leaveRoomButton;

    /**
     * 当前用户是否有一个未结束的房间（用于判断是否显示"你开的房间"提示条）
     */
    private int myRoomId = -1;

    /**
     * 从后端加载的游戏参数
     */
    private int playerCount = 3; // 由启动方指定（getIntent().player_count）
    /**
     * Defaults used until loadRoomSettings replaces them. A dialog opened before that reply
     * arrives shows and clamps to 10–100000, with 30 seconds pre-filled.
     */
    private long minBaseScore = 10;
    private long maxBaseScore = 100000;
    private int rakePercent = 20;
    private int startCountdown = 8;
    private int bidSeconds = 15;
    private int playSeconds = 30;

    /**
     * Bound to the main looper, so the poll task runs on the UI thread and can touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ApiService apiService;
    private String authToken;

    private LinearLayout roomsList;
    private TextView emptyRoomHint;

    /** 上次房间列表快照：无变化时不重建列表 */
    private String roomListSnapshot = null;

    /** 标记当前是否在房间列表页，用于控制轮询是否生效 */
    private boolean polling = false;
    /** 已进入房间时为 true，此时不再播报未结束对局的提示 */
    private boolean navigatingToRoom = false;

    /**
     * 轮询任务：每 600ms 刷新一次房间列表
     * 仅在 polling=true 时执行，onPause 时停止
     */
    private final Runnable roomPollTask = new Runnable() {
        @Override
        public void run() {
            // Each tick sends a new request without waiting for the previous reply, so replies can
            // overlap. A repeated reply is harmless because the snapshot check skips unchanged
            // lists. While polling is false, refreshRooms returns at once, but the task still
            // reposts until onPause removes it.
            refreshRooms();
            // 无论成功失败都继续轮询
            handler.postDelayed(this, 600);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paodekuai);

        lobbyPanel = findViewById(R.id.pdk_room_lobby_panel);
        myRoomBanner = findViewById(R.id.pdk_my_room_banner);
        backButton = findViewById(R.id.button_back);
        createRoomButton = findViewById(R.id.btn_create_room);
        helpButton = findViewById(R.id.button_help);
        leaveRoomButton = findViewById(R.id.btn_leave_room);
        myRoomText = findViewById(R.id.pdk_my_room_text);
        roomsList = findViewById(R.id.pdk_rooms_list);
        emptyRoomHint = findViewById(R.id.pdk_room_empty_hint);

        // Every API call below passes authToken as its first argument; an empty value is treated
        // as not logged in.
        apiService = ApiClient.get().create(ApiService.class);
        authToken = JsonUtils.buildAuthHeader(this);

        // 从Intent获取玩家人数（2/3/4），默认3人
        playerCount = getIntent().getIntExtra("player_count", 3);

        // 从Intent获取币种
        String coinTypeParam = getIntent().getStringExtra("coin_type");
        // Any value other than "gold", including a missing extra, selects silver.
        coinType = "gold".equals(coinTypeParam) ? "gold" : "silver";

        // Calling finish() inside onCreate makes the system skip onResume, so no polling starts
        // and settings are never loaded for a logged-out user.
        if (authToken.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        backButton.setOnClickListener(this::onBackClicked);
        createRoomButton.setOnClickListener(this::onCreateRoomClicked);

        helpButton.setOnClickListener(v -> {
            android.content.Intent intent = new android.content.Intent(this, GestureHelpActivity.class);
            intent.putExtra("game", "paodekuai");
            startActivity(intent);
        });

        leaveRoomButton.setOnClickListener(this::onLeaveRoomClicked);
        myRoomBanner.setOnClickListener(this::onMyRoomBannerClicked);

        // 页面标题按玩家人数显示（两人/三人/四人跑得快）
        String modeTitle = playerCount == 4 ? "四人跑得快" : (playerCount == 2 ? "二人跑得快" : "三人跑得快");
        // The title maps 4 and 2 to their own wording; any other count, for example 5, falls back
        // to the three-player title.
        TextView titleV = findViewById(R.id.title_paodekuai);
        titleV.setText(modeTitle);
        titleV.setContentDescription(modeTitle + "游戏。");

        TextView subtitle = findViewById(R.id.subtitle_paodekuai);
        subtitle.setText(playerCount == 4
                        ? "房间固定 4 人，开房后可在对局页邀请机器人补位（缺几个点几下），也可在下方列表加入他人房间。"
                        : (playerCount == 2
                                ? "房间固定 2 人，开房后可在对局页邀请机器人补位（缺几个点几下），也可在下方列表加入他人房间。"
                                : "房间固定 3 人，开房后可在对局页邀请机器人补位（缺几个点几下），也可在下方列表加入他人房间。"));
        // ─── 从后端加载配置 ────────────────────────────────────────────
        loadRoomSettings();
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onCreateRoomClicked(View v) {
        showCreateRoomDialog();
    }

    private void onLeaveRoomClicked(View v) {
        leaveRoom();
    }

    /** 点击「你开的房间」提示条：直接进入自己的房间 */
    private void onMyRoomBannerClicked(View v) {
        // myRoomId is -1 when the last poll reported no unfinished room, so a click then does
        // nothing. Your own room is joined without a password.
        int roomId = myRoomId;
        if (roomId > 0) {
            joinRoom(roomId, "");
        }
    }

    /**
     * d and i are the dialog and button index from the positive button; only the three inputs are
     * read.
     */
    private void onCreateRoomConfirmed(EditText baseScoreInput, EditText passwordInput, EditText speedSecondsInput, DialogInterface d, int i) {
        long baseScore;
        try {
            baseScore = Long.parseLong(baseScoreInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            // An empty or non-numeric base score falls back to the minimum. For example, "abc"
            // becomes 10 with the default range.
            baseScore = minBaseScore;
        }
        // The clamp uses the range current at click time. With 10–100000, an input of 5 becomes 10
        // and 200000 becomes 100000.
        if (baseScore < minBaseScore) baseScore = minBaseScore;
        if (baseScore > maxBaseScore) baseScore = maxBaseScore;

        String password = passwordInput.getText().toString().trim();
        String speedSecondsStr = speedSecondsInput.getText().toString().trim();
        // 0 means "not set": createRoom omits play_seconds unless the value is positive. An
        // emptied field or "0" therefore leaves the time to the server, while "25" sends 25
        // unchanged.
        int speedSeconds = 0;
        if (!speedSecondsStr.isEmpty()) {
            try {
                speedSeconds = Integer.parseInt(speedSecondsStr);
            } catch (NumberFormatException e) {
                // 忽略，保持默认值0
            }
        }
        createRoom(playerCount, baseScore, password, speedSeconds);
    }

    private void onPasswordEntered(int roomId, EditText passwordInput, DialogInterface d, int i) {
        String password = passwordInput.getText().toString().trim();
        joinRoom(roomId, password);
    }

    /**
     * 依据用户偏好进入纯列表或触屏房间界面。
     */
    private void launchRoomScreen(int roomId) {
        // Set before the room screen starts so that poll replies still in flight do not announce
        // the unfinished game; onResume clears it on return.
        navigatingToRoom = true;
        // Both room screens receive the same room_id and game_type extras.
        android.content.Intent intent = CardDesktopPrefs.isListDesktop(this)
                ? new android.content.Intent(this, PaoDeKuaiListActivity.class)
                : new android.content.Intent(this, PaoDeKuaiTouchActivity.class);
        intent.putExtra("room_id", roomId);
        intent.putExtra("game_type", "paodekuai");
        startActivity(intent);
    }

    /**
     * 加入指定房间，成功后进入房间界面
     *
     * @param roomId 房间号
     * @param password 密码（可为空）
     */
    private void joinRoom(int roomId, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        // An empty password is left out of the body; banner clicks and unencrypted rows always
        // pass "".
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }
        apiService.gamePdkRoomJoin(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Replies can arrive after the user has left the lobby; the guard keeps a closing
                // activity from showing toasts or opening the room screen.
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                String fallback = "进入房间失败";
                // A null body, which Retrofit returns for non-2xx responses, or a body without
                // code falls through to the generic toast below. A non-zero code shows the
                // server's message when it has one.
                if (data != null && data.get("code") != null) {
                    if (data.get("code").getAsInt() != 0) {
                        ToastUtil.showToast(PaoDeKuaiActivity.this,
                                data.has("message") ? data.get("message").getAsString() : fallback);
                        return;
                    }
                    launchRoomScreen(roomId);
                    return;
                }
                ToastUtil.showToast(PaoDeKuaiActivity.this, "进入房间失败");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(PaoDeKuaiActivity.this, "进入房间失败");
            }
        });
    }

    /**
     * 刷新房间列表，从后端获取跑得快房间数据
     *
     * 由轮询定时器（每 600ms）和手动刷新（进入页面/关房后）调用，仅在 polling 为 true 时执行。
     * 列表快照与上次相同则不重建列表；无论成功失败都会更新「你开的房间」提示条。
     */
    private void refreshRooms() {
        // 轮询已停止时不请求（页面不可见）
        if (!polling) return;
        // Without a service or token, nothing is requested, but the banner is still redrawn from
        // the current myRoomId.
        if (apiService == null || authToken.isEmpty()) {
            updateMyRoomBanner();
            return;
        }
        // The server is asked for rooms matching this table size and coin type; rows are still
        // filtered by coin type below.
        apiService.gamePdkRooms(authToken, playerCount, coinType).enqueue(new Callback<JsonObject>() {
            /** 点击房间行：加密且不是自己的房间时先要密码，否则直接加入 */
            private void onRoomItemClicked(boolean hasPassword, boolean isMine, int roomId, View v) {
                // The user's own room is entered without a password even when it is encrypted.
                if (hasPassword && !isMine) {
                    showPasswordDialog(roomId);
                    return;
                }
                joinRoom(roomId, "");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // On an error reply the previous list and myRoomId are kept, and only the banner
                // is refreshed.
                if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
                    updateMyRoomBanner();
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");

                // ─── 记录当前用户是否有未结束的房间 ────────────────────
                myRoomId = -1;
                // A missing or JSON-null my_room_id leaves myRoomId at -1, which hides the banner.
                if (data.has("my_room_id") && !data.get("my_room_id").isJsonNull()) {
                    myRoomId = data.get("my_room_id").getAsInt();
                }
                // Announce an unfinished game only once per room. announcedRoomId is static, so the
                // same room is not announced again when the lobby is recreated. navigatingToRoom
                // silences it while a room screen is being opened.
                if (myRoomId > 0 && announcedRoomId != myRoomId && !navigatingToRoom) {
                    // Recording the id before speaking means later polls for the same room stay
                    // silent; a different room id is announced again.
                    announcedRoomId = myRoomId;
                    String announcement = "你在" + myRoomId + "号房间有未结束的对局，点击上方的你开的房间进入。";
                    TtsManager.getInstance(PaoDeKuaiActivity.this).speakQueued(announcement);
                }

                // ─── 渲染房间列表 ────────────────────────────────────
                JsonArray rooms = data.has("rooms") ? data.getAsJsonArray("rooms") : null;
                int totalCount = rooms == null ? 0 : rooms.size();

                // 快照对比：仅当数据变化时才更新 UI（避免 TTS 反复播报无变化的列表）
                StringBuilder hashBuilder = new StringBuilder();
                if (rooms != null) {
                    for (JsonElement e : rooms) {
                        JsonObject r = e.getAsJsonObject();
                        // Rooms without coin_type are treated as silver; rooms of the other coin
                        // are left out of both the snapshot and the rows.
                        String ct = r.has("coin_type") ? r.get("coin_type").getAsString() : "silver";
                        if (!ct.equals(coinType)) continue;
                        // Each room adds one entry of id, seated, status, max, base score and
                        // password flag. For example, room 12 with 2 of 3 seated, waiting, base
                        // score 100 and a password gives "12:2:waiting:3:100:1|".
                        hashBuilder.append(r.get("room_id").getAsInt()).append(':')
                                .append(r.has("seated_count") ? r.get("seated_count").getAsInt() : 0).append(':')
                                .append(r.has("status") ? r.get("status").getAsString() : "").append(':')
                                .append(r.has("max_players") ? r.get("max_players").getAsInt() : 0).append(':')
                                .append(r.has("base_score") ? r.get("base_score").getAsInt() : 0).append(':')
                                .append(r.has("has_password") && r.get("has_password").getAsBoolean() ? 1 : 0).append('|');
                    }
                }
                String newSnapshot = hashBuilder.toString();
                // roomListSnapshot starts as null, so the first successful reply always builds the
                // list, even when it is empty.
                if (!newSnapshot.equals(roomListSnapshot)) {
                    roomListSnapshot = newSnapshot;

                    // 有变化 → 重建列表
                    roomsList.removeAllViews();
                    // The snapshot is empty only when no room of this coin type remains, so the
                    // hint can show even if the server returned rooms of the other coin.
                    emptyRoomHint.setVisibility(newSnapshot.isEmpty() ? View.VISIBLE : View.GONE);
                    if (rooms != null) {
                        for (JsonElement e : rooms) {
                            JsonObject r = e.getAsJsonObject();
                            String rct = r.has("coin_type") ? r.get("coin_type").getAsString() : "silver";
                            if (!rct.equals(coinType)) continue;
                            int roomId = r.get("room_id").getAsInt();
                            boolean hasPassword = r.has("has_password") && r.get("has_password").getAsBoolean();
                            String ownerName = r.has("owner_name") ? r.get("owner_name").getAsString() : "";
                            String status = r.has("status") ? r.get("status").getAsString() : "";
                            // Missing fields fall back to 3 players here, while the snapshot used
                            // 0. The snapshot only needs to detect changes, not match the label.
                            int maxPlayers = r.has("max_players") ? r.get("max_players").getAsInt() : 3;
                            int seatedCount = r.has("seated_count") ? r.get("seated_count").getAsInt() : 0;
                            boolean isMine = roomId == myRoomId;
                            int baseScore = r.has("base_score") ? r.get("base_score").getAsInt() : 0;
                            // For example, a 3-seat waiting room with 2 seated, base score 100,
                            // silver coin and a password reads "3人跑得快 · 房主 <owner> · 2/3（等待中） ·
                            // 底分100两【加密】". Any status other than "waiting" is labelled as in
                            // progress.
                            String label = maxPlayers + "人跑得快 · 房主 " + ownerName
                                    + " · " + seatedCount + "/" + maxPlayers
                                    + ("waiting".equals(status) ? "（等待中）" : "（进行中）")
                                    + (baseScore > 0 ? " · 底分" + baseScore + getShortCoinUnit() : "")
                                    + (hasPassword ? "【加密】" : "");
                            TextView roomView = new TextView(PaoDeKuaiActivity.this);
                            roomView.setText(label);
                            roomView.setTextColor(Color.WHITE);
                            roomView.setTextSize(14.0F);
                            roomView.setPadding(14, 16, 14, 16);
                            roomView.setBackgroundResource(android.R.color.transparent);
                            roomView.setClickable(true);
                            // hasPassword, isMine and roomId are captured when the row is built. A
                            // change in my_room_id alone does not rebuild rows, because it is not
                            // part of the snapshot.
                            roomView.setOnClickListener(v -> onRoomItemClicked(hasPassword, isMine, roomId, v));
                            roomsList.addView(roomView);
                        }
                    }
                }

                // The banner is redrawn on every successful poll, whether or not the list changed.
                updateMyRoomBanner();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                updateMyRoomBanner();
            }
        });
    }

    /**
     * 从后端加载游戏参数（底分范围、抽水、各阶段时长），缺省项保持当前值
     */
    private void loadRoomSettings() {
        apiService.gamePdkSettings(authToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                // Each key replaces its field only when present, so a partial reply keeps the
                // remaining defaults. A non-zero code or a network failure keeps all of them.
                if (data != null && data.get("code") != null && data.get("code").getAsInt() == 0) {
                    JsonObject result = data.getAsJsonObject("data");
                    minBaseScore = result.has("base_score_min") ? result.get("base_score_min").getAsLong() : minBaseScore;
                    maxBaseScore = result.has("base_score_max") ? result.get("base_score_max").getAsLong() : maxBaseScore;
                    rakePercent = result.has("rake_percent") ? result.get("rake_percent").getAsInt() : rakePercent;
                    startCountdown = result.has("start_countdown") ? result.get("start_countdown").getAsInt() : startCountdown;
                    bidSeconds = result.has("bid_seconds") ? result.get("bid_seconds").getAsInt() : bidSeconds;
                    playSeconds = result.has("play_seconds") ? result.get("play_seconds").getAsInt() : playSeconds;
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 失败就用默认值
            }
        });
    }

    /**
     * 显示开房对话框：底分、出牌时间、密码（可选）
     */
    private void showCreateRoomDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // The title uses the same 4/2/otherwise-3 mapping as the page title.
        builder.setTitle("开跑得快房间（" + (playerCount == 4 ? "4" : (playerCount == 2 ? "2" : "3")) + " 人局）");

        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        TextView scoreHint = new TextView(this);
        // The hint shows the range that the clamp in onCreateRoomConfirmed will enforce.
        scoreHint.setText("底分（" + getCoinUnitLabel() + "，范围 " + minBaseScore + " - " + maxBaseScore + "）");
        layout.addView(scoreHint);

        final EditText baseScoreInput = new EditText(this);
        baseScoreInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        baseScoreInput.setHint("底分" + getCoinUnitLabel());
        layout.addView(baseScoreInput);

        TextView speedSecondsHint = new TextView(this);
        speedSecondsHint.setText("出牌时间（秒）");
        layout.addView(speedSecondsHint);

        final EditText speedSecondsInput = new EditText(this);
        speedSecondsInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        speedSecondsInput.setHint(String.valueOf(playSeconds));
        // The field is pre-filled with the server's play time, so confirming without edits sends
        // that value explicitly rather than omitting it.
        speedSecondsInput.setText(String.valueOf(playSeconds));
        layout.addView(speedSecondsInput);
        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint("房间密码（可选）");
        layout.addView(passwordInput);

        builder.setView(layout);
        // The inputs are read only when the button is pressed, so edits up to that moment count.
        builder.setPositiveButton("开房", (d, i) -> onCreateRoomConfirmed(baseScoreInput, passwordInput, speedSecondsInput, d, i));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 开房
     */
    private void createRoom(int playerCount, long baseScore, String password, int speedSeconds) {
        // The body carries this lobby's coinType, so the new room appears in the same filtered
        // list.
        JsonObject body = new JsonObject();
        body.addProperty("player_count", playerCount);
        body.addProperty("base_score", baseScore);
        body.addProperty("coin_type", coinType);
        if (speedSeconds > 0) {
            body.addProperty("play_seconds", speedSeconds);
        }
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }

        apiService.gamePdkRoomOpen(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body or missing code gets the generic toast; a non-zero code shows the
                // server's message when there is one.
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                String fallback = "开房失败";
                if (data == null || data.get("code") == null) {
                    ToastUtil.showToast(PaoDeKuaiActivity.this, "开房失败");
                    return;
                }
                if (data.get("code").getAsInt() != 0) {
                    String msg = data.has("message") ? data.get("message").getAsString() : fallback;
                    ToastUtil.showToast(PaoDeKuaiActivity.this, msg);
                    return;
                }

                TtsManager.getInstance(PaoDeKuaiActivity.this).speakQueued("开房成功");
                // The new room id is read from data.room_id and the room screen opens straight
                // away; the lobby list refreshes on its own when the user returns and onResume
                // runs.
                int roomId = data.getAsJsonObject("data").get("room_id").getAsInt();
                // 开房成功后直接进入房间，不需要刷新列表
                launchRoomScreen(roomId);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(PaoDeKuaiActivity.this, "网络错误，开房失败");
            }
        });
    }

    /**
     * 关房：调用后端 API 关闭房主自己的房间
     */
    private void leaveRoom() {
        JsonObject body = new JsonObject();
        // Sends the current myRoomId, which is -1 when the last poll reported no room.
        body.addProperty("room_id", myRoomId);
        apiService.gamePdkRoomLeave(authToken, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                // Success is spoken and failure is toasted, but local state is reset below in both
                // cases. Only a network failure leaves myRoomId unchanged.
                if (data != null && data.get("code") != null && data.get("code").getAsInt() == 0) {
                    TtsManager.getInstance(PaoDeKuaiActivity.this).speakQueued("房间已关闭");
                } else {
                    ToastUtil.showToast(PaoDeKuaiActivity.this,
                            data != null && data.has("message") ? data.get("message").getAsString() : "关闭失败");
                }
                // 重置状态，刷新房间列表（myRoomId=-1 会隐藏「你开的房间」提示条）
                myRoomId = -1;
                // refreshRooms returns at once when polling is false, and otherwise its reply
                // arrives later. The direct banner update after it therefore hides the banner
                // immediately.
                refreshRooms();
                updateMyRoomBanner();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(PaoDeKuaiActivity.this, "网络错误");
            }
        });
    }

    /** 币种（从 intent 注入） */
    private String coinType = "silver";

    /** 当前币种缩写（列表展示用） */
    private String getShortCoinUnit() {
        // Used in list rows: gold shows "金币", silver the short "两".
        return "gold".equals(coinType) ? "金币" : "两";
    }

    /** 当前币种完整标签 */
    private String getCoinUnitLabel() {
        // Used in the dialog: gold shows "金币", silver the full "银两".
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    /** 弹出密码输入框 */
    private void showPasswordDialog(int roomId) {
        EditText passwordInput = new EditText(this);
        passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint("请输入房间密码");
        // Confirming joins with the trimmed password; a wrong one is reported through joinRoom's
        // server-message toast.
        new AlertDialog.Builder(this)
                .setTitle("该房间已加密")
                .setView(passwordInput)
                .setPositiveButton("进入", (d, i) -> onPasswordEntered(roomId, passwordInput, d, i))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 展示「你开的房间」提示条状态
     */
    private void updateMyRoomBanner() {
        // The lobby panel is made visible on every banner update, including error paths.
        lobbyPanel.setVisibility(View.VISIBLE);
        if (myRoomId > 0) {
            myRoomBanner.setVisibility(View.VISIBLE);
            // The banner text follows the lobby's playerCount with the same 4/2/otherwise-3
            // mapping.
            myRoomText.setText(playerCount == 4 ? "你开的四人跑得快房间（点此进入）"
                    : (playerCount == 2 ? "你开的二人跑得快房间（点此进入）" : "你开的三人跑得快房间（点此进入）"));
        } else {
            myRoomBanner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued poll so the handler does not keep running the task after destruction.
        handler.removeCallbacks(roomPollTask);
    }

    /**
     * 页面被遮住时停止轮询，释放网络和主线程资源
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so that a poll already posted, or a leaveRoom reply, skips its request.
        polling = false;
        handler.removeCallbacks(roomPollTask);
    }

    /**
     * 页面恢复时继续轮询
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a room allows announcements again. announcedRoomId still prevents
        // repeating one for the same room.
        navigatingToRoom = false;
        polling = true;
        // Fetches at once so the list updates without waiting for the first tick.
        refreshRooms(); // 立即拉一次，不用等轮询
        // Removing before posting keeps a single poll chain when onResume runs more than once.
        handler.removeCallbacks(roomPollTask);
        // The first timed poll comes 1 second after the immediate one; the task then repeats every
        // 600 ms.
        handler.postDelayed(roomPollTask, 1000);
        // Switches the background music to the card-lobby scene each time the lobby becomes
        // visible.
        BackgroundMusicManager.get(this).setScene("card_lobby");
    }
}
