/*
 * Shows the lobby of dou dizhu rooms for one player count and one coin type, both taken from the
 * launching intent, and leaves at once if no auth header can be built. onCreate wires the buttons
 * and loads the server's game settings, and onResume starts polling the room list until onPause
 * stops it. Each room-list response sets currentRoomId from the server, which controls the "your
 * room" panel and the spoken reminder, and rebuilds the rows only when their signature changes.
 * Opening, joining or rejoining a room ends in startRoomActivity, which starts the list or touch
 * room screen according to the saved desktop preference.
 */
package com.lanterel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class DouDizhuActivity extends AppCompatActivity {

    /**
     * refreshMyRoomPanel makes this panel visible on every call, whatever the room state.
     */
    private LinearLayout roomPanel;

    /**
     * Shown only while currentRoomId is positive; tapping it rejoins that room with an empty
     * password, so no password prompt appears.
     */
    private LinearLayout myRoomPanel;
    private Button backButton;
    private Button createRoomButton;
    private Button helpButton;
    /**
     * Its click handler sends a leave request for currentRoomId.
     */
    private Button closeRoomButton;
    private TextView myRoomText;
    private LinearLayout roomListContainer;
    private TextView emptyText;

    private ApiService apiService;
    private String token;

    /**
     * -1 means the player has no room. Each successful room-list response overwrites it from
     * my_room_id, and a leave response resets it to -1.
     */
    private int currentRoomId = -1;
    /** 已提醒过有未结束对局的房间ID，房间ID变化时会再次提醒。 */
    private static int notifiedRoomId = -1;
    /**
     * Defaults to 3 when the intent has no extra. It is sent as the room-list filter and in the
     * open body, passed on to the room screen, and used when a room has no usable max_players.
     */
    private int playerCount = 3;
    /**
     * Only ever "gold" or "silver"; rooms of the other type are filtered out client side.
     */
    private String coinType = "silver";

    // 从服务器拉取的游戏设置
    private long minBaseScore = 10;
    private long maxBaseScore = 100000;
    private int rakePercent = 20;
    private int startCountdown = 8;
    private int bidSeconds = 15;
    private int playSeconds = 30;

    /**
     * Bound to the main looper, so refreshTask runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 上次渲染时的房间列表签名，用于跳过无变化的刷新。 */
    private String lastRoomListSignature = null;
    /**
     * Gates loadRoomList, so neither the polling chain nor the reload after a leave sends requests
     * while the activity is paused.
     */
    private boolean isLobbyActive = false;
    /**
     * Set when a room screen is launched so that the room just entered does not trigger the
     * reminder; onResume clears it.
     */
    private boolean enteringRoom = false;
    /**
     * Reschedules itself 600 ms after each run. Each tick enqueues a new request without waiting
     * for the previous response, so slow responses can overlap.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadRoomList();
            handler.postDelayed(this, 600);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_douzhudi);

        roomPanel = findViewById(R.id.roomPanel);
        myRoomPanel = findViewById(R.id.myRoomPanel);
        backButton = findViewById(R.id.backButton);
        createRoomButton = findViewById(R.id.createRoomButton);
        helpButton = findViewById(R.id.helpButton);
        closeRoomButton = findViewById(R.id.joinRoomButton);
        myRoomText = findViewById(R.id.myRoomText);
        roomListContainer = findViewById(R.id.roomListContainer);
        emptyText = findViewById(R.id.emptyText);

        apiService = ApiClient.get().create(ApiService.class);
        // An empty string means no login; it is checked just below and again in loadRoomList.
        token = JsonUtils.buildAuthHeader(this);

        Intent intent = getIntent();
        playerCount = intent.getIntExtra("player_count", 3);
        String type = intent.getStringExtra("coin_type");
        // Any other value, including a missing extra (null), becomes "silver".
        coinType = "gold".equals(type) ? "gold" : "silver";

        // Checked before any listener is wired or request sent, so an unauthenticated launch only
        // shows the toast and finishes.
        if (token.isEmpty()) {
            ToastUtil.showToast(this, "未登录，请先登录");
            finish();
            return;
        }

        backButton.setOnClickListener(v -> onBackClicked(v));
        createRoomButton.setOnClickListener(v -> onCreateRoomClicked(v));
        helpButton.setOnClickListener(v -> {
            Intent helpIntent = new Intent(this, GestureHelpActivity.class);
            helpIntent.putExtra("game", "doudizhu");
            startActivity(helpIntent);
        });
        closeRoomButton.setOnClickListener(v -> onCloseRoomClicked(v));
        myRoomPanel.setOnClickListener(v -> {
            if (currentRoomId > 0) {
                joinRoom(currentRoomId, "");
            }
        });

        // Settings are fetched once per creation; the room list is not loaded here because
        // onResume, which follows onCreate, does that.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isLobbyActive = false;
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here because returning from a room screen must allow the reminder again for a
        // different room.
        enteringRoom = false;
        isLobbyActive = true;
        loadRoomList();
        // Removing before posting keeps repeated resumes from stacking two polling chains. After
        // the immediate load, the first tick comes at 1000 ms and later ones 600 ms apart.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);
        BackgroundMusicManager.get(this).setScene("card_lobby");
    }

    /** 按钮点击·返回大厅 */
    private void onBackClicked(View v) {
        finish();
    }

    /** 按钮点击·创建房间 */
    private void onCreateRoomClicked(View v) {
        showCreateRoomDialog();
    }

    /** 按钮点击·关闭自己开的房间 */
    private void onCloseRoomClicked(View v) {
        leaveRoom();
    }

    /**
     * 开房对话框确认按钮：校验输入后开房。
     */
    private void onCreateRoomConfirmed(EditText bsEt, EditText pwEt, EditText psEt, DialogInterface dialog, int which) {
        // Checks run in order: empty, not a number, below minBaseScore, above maxBaseScore, each
        // with its own toast and an early return. Example: with min 10, input "5" parses to 5 and
        // triggers the "cannot be lower" toast. The standard dialog has already dismissed, so the
        // user must open it again.
        String bs = bsEt.getText().toString().trim();
        if (bs.isEmpty()) { ToastUtil.showToast(this, "请输入底分"); return; }
        long score;
        try { score = Long.parseLong(bs); } catch (Exception e) { ToastUtil.showToast(this, "底分无效"); return; }
        if (score < minBaseScore) { ToastUtil.showToast(this, "底分不能低于 " + JsonUtils.toChineseNumber(minBaseScore)); return; }
        if (score > maxBaseScore) { ToastUtil.showToast(this, "底分不能超过 " + JsonUtils.toChineseNumber(maxBaseScore)); return; }
        String pw = pwEt.getText().toString().trim();
        String psStr = psEt.getText().toString().trim();
        int ps = 0;
        // An empty or non-numeric entry leaves ps at 0, and openRoom then omits play_seconds.
        // Negative numbers are also omitted because openRoom only sends values above 0.
        if (!psStr.isEmpty()) { try { ps = Integer.parseInt(psStr); } catch (Exception ignored) {} }
        openRoom(score, pw, ps);
    }

    /**
     * 进入房间确认按钮·带密码加入房间
     */
    private void joinRoomWithPassword(int roomId, EditText pwEt, DialogInterface dialog, int which) {
        joinRoom(roomId, pwEt.getText().toString().trim());
    }

    private void startRoomActivity(int roomId) {
        // Set before the launch so that a room-list response arriving before onPause does not
        // announce this room.
        enteringRoom = true;
        Intent intent;
        // Both room screens receive the same extras: room_id and playerCount.
        if (CardDesktopPrefs.isListDesktop(this)) {
            intent = new Intent(this, DoudizhuListActivity.class);
        } else {
            intent = new Intent(this, DoudizhuTouchActivity.class);
        }
        intent.putExtra("room_id", roomId);
        intent.putExtra("player_count", playerCount);
        startActivity(intent);
    }

    private void loadSettings() {
        // Network failures and non-zero codes are ignored, so the defaults remain. Each key is
        // optional on its own and keeps its current value when absent.
        apiService.gameDoudizhuSettings(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) return;
                JsonObject data = body.getAsJsonObject("data");
                minBaseScore = data.has("base_score_min") ? data.get("base_score_min").getAsLong() : minBaseScore;
                maxBaseScore = data.has("base_score_max") ? data.get("base_score_max").getAsLong() : maxBaseScore;
                rakePercent = data.has("rake_percent") ? data.get("rake_percent").getAsInt() : rakePercent;
                startCountdown = data.has("start_countdown") ? data.get("start_countdown").getAsInt() : startCountdown;
                bidSeconds = data.has("bid_seconds") ? data.get("bid_seconds").getAsInt() : bidSeconds;
                playSeconds = data.has("play_seconds") ? data.get("play_seconds").getAsInt() : playSeconds;
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    private void loadRoomList() {
        if (!isLobbyActive) return;
        // With no service or token the panel is still refreshed, so the lobby shows its current
        // state without a request.
        if (apiService == null || token.isEmpty()) {
            refreshMyRoomPanel();
            return;
        }
        apiService.gameDoudizhuRooms(token, playerCount, coinType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // On a server error currentRoomId keeps its previous value and only the panel is
                // redrawn.
                if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
                    refreshMyRoomPanel();
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                // A missing or JSON-null my_room_id yields -1, which hides the "your room" panel.
                currentRoomId = data.has("my_room_id") && !data.get("my_room_id").isJsonNull() ? data.get("my_room_id").getAsInt() : -1;
                // 有未结束的对局且尚未提醒过时提醒一次
                if (currentRoomId > 0 && notifiedRoomId != currentRoomId && !enteringRoom) {
                    notifiedRoomId = currentRoomId;
                    TtsManager.getInstance(DouDizhuActivity.this)
                            .speakQueued("你在" + currentRoomId + "号房间有未结束的对局，点击上方的你开的房间进入。");
                }
                JsonArray rooms = data.has("rooms") ? data.getAsJsonArray("rooms") : null;
                int roomCount = rooms == null ? 0 : rooms.size();
                // 跳过无变化的刷新
                StringBuilder sig = new StringBuilder();
                if (rooms != null) {
                    for (JsonElement el : rooms) {
                        JsonObject r = el.getAsJsonObject();
                        String ct = r.has("coin_type") ? r.get("coin_type").getAsString() : "silver";
                        if (!ct.equals(coinType)) continue;
                        sig.append(r.get("room_id").getAsInt()).append(':')
                           .append(r.has("seated_count") ? r.get("seated_count").getAsInt() : 0).append(':')
                           .append(r.has("max_players") && !r.get("max_players").isJsonNull() ? r.get("max_players").getAsInt() : 0).append(':')
                           .append(r.has("status") ? r.get("status").getAsString() : "").append(':')
                           .append(r.has("base_score") ? r.get("base_score").getAsInt() : 0).append(':')
                           .append(r.has("has_password") && r.get("has_password").getAsBoolean() ? 1 : 0).append('|');
                    }
                }
                String nowSig = sig.toString();
                // lastRoomListSignature starts as null, so the first response always renders, even
                // an empty list whose signature is "".
                if (nowSig.equals(lastRoomListSignature)) {
                    refreshMyRoomPanel();
                    return;
                }
                lastRoomListSignature = nowSig;
                roomListContainer.removeAllViews();
                // An empty signature means no room of this coin type, so the empty hint is shown.
                emptyText.setVisibility(nowSig.isEmpty() ? View.VISIBLE : View.GONE);
                if (rooms != null) {
                    for (JsonElement el : rooms) {
                        JsonObject room = el.getAsJsonObject();
                        String ct = room.has("coin_type") ? room.get("coin_type").getAsString() : "silver";
                        // 只显示与当前银两/金币模式匹配的房间
                        if (!ct.equals(coinType)) continue;
                        int roomId = room.get("room_id").getAsInt();
                        boolean hasPassword = room.has("has_password") && room.get("has_password").getAsBoolean();
                        String ownerName = room.has("owner_name") ? room.get("owner_name").getAsString() : "";
                        String roomStatus = room.has("status") ? room.get("status").getAsString() : "";
                        int baseScore = room.has("base_score") ? room.get("base_score").getAsInt() : 0;
                        int seatedCount = room.has("seated_count") ? room.get("seated_count").getAsInt() : 0;
                        // A missing, null, zero or negative max_players falls back to playerCount.
                        int maxPlayers = (room.has("max_players") && !room.get("max_players").isJsonNull()) ? room.get("max_players").getAsInt() : playerCount;
                        if (maxPlayers <= 0) maxPlayers = playerCount;
                        // Captured when the row is built and kept until the signature next
                        // changes; a change of currentRoomId alone does not rebuild rows.
                        boolean isMyRoom = roomId == currentRoomId;
                        // Every status other than "waiting" is shown as in progress. Example: a
                        // 3-player room with base 100 and 2 seated, waiting and password
                        // protected, reads "3人斗地主 · 房主 X · 底分 100 · 2/3（等待中）【加密】".
                        String text = maxPlayers + "人斗地主 · 房主 " + ownerName + " · 底分 " + baseScore + " · " + seatedCount + "/" + maxPlayers + ("waiting".equals(roomStatus) ? "（等待中）" : "（进行中）") + (hasPassword ? "【加密】" : "");
                        TextView tv = new TextView(DouDizhuActivity.this);
                        tv.setText(text);
                        tv.setTextColor(0xFFFFFFFF);
                        tv.setTextSize(14);
                        tv.setPadding(14, 16, 14, 16);
                        tv.setBackgroundResource(android.R.color.transparent);
                        tv.setClickable(true);
                        tv.setOnClickListener(view -> {
                            // The player's own room is joined without a password even when the
                            // room is encrypted.
                            if (hasPassword && !isMyRoom) {
                                showPasswordDialog(roomId);
                            } else {
                                joinRoom(roomId, "");
                            }
                        });
                        roomListContainer.addView(tv);
                    }
                }
                // Runs after every rebuild so the panel matches the currentRoomId just read.
                refreshMyRoomPanel();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                refreshMyRoomPanel();
            }
        });
    }

    private void showCreateRoomDialog() {
        androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this);
        b.setTitle("开斗地主房间");
        View view = getLayoutInflater().inflate(R.layout.dialog_douzhudi_create, null);
        EditText baseScoreEt = view.findViewById(R.id.baseScoreEt);
        EditText passwordEt = view.findViewById(R.id.passwordEt);
        TextView baseScoreLabel = view.findViewById(R.id.baseScoreLabel);
        String ctLabel = getCoinTypeLabel();
        // The label is joined with the coin label before formatting, and the bounds fill the two
        // %d slots. Example: silver with 10 and 100000 gives "底分（银两，范围 10 - 100000）".
        baseScoreLabel.setText(String.format(Locale.CHINA,
                "底分（" + ctLabel + "，范围 %d - %d）", minBaseScore, maxBaseScore));
        // 出牌时间输入框在对话框中动态添加，不在 XML 中预占空间
        EditText playSecondsEt = new EditText(this);
        playSecondsEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        playSecondsEt.setHint("出牌时间（秒）");
        playSecondsEt.setText(String.valueOf(playSeconds));
        TextView playSecondsLabel = new TextView(this);
        playSecondsLabel.setText("出牌时间（秒）");
        playSecondsLabel.setTextColor(0xFFFFFFFF);
        playSecondsLabel.setTextSize(15);
        // 动态插入到 passwordEt 的父容器中，放在底分输入框之后
        ViewGroup parent = (ViewGroup) passwordEt.getParent();
        if (parent != null) {
            int idx = parent.indexOfChild(baseScoreEt) + 1; // 底分输入框后
            if (idx < 0) idx = 0;
            parent.addView(playSecondsLabel, idx);
            parent.addView(playSecondsEt, idx + 1);
        }
        b.setView(view);
        // The validation checks in onCreateRoomConfirmed run only for the positive button; cancel
        // just closes the dialog.
        b.setPositiveButton("开房", (dialog, which) -> onCreateRoomConfirmed(baseScoreEt, passwordEt, playSecondsEt, dialog, which));
        b.setNegativeButton("取消", null);
        b.show();
    }

    private void showPasswordDialog(int roomId) {
        EditText pwEt = new EditText(this);
        // The password is masked, and joinRoomWithPassword trims it before sending.
        pwEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwEt.setHint("请输入房间密码");
        new AlertDialog.Builder(this)
                .setTitle("该房间已加密")
                .setView(pwEt)
                .setPositiveButton("进入", (dialog, which) -> joinRoomWithPassword(roomId, pwEt, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private String getCoinTypeLabel() {
        return "gold".equals(coinType) ? "金币" : "银两";
    }

    /**
     * The playSeconds parameter shadows the field, so the field's value is only the dialog's
     * prefill.
     */
    private void openRoom(long baseScore, String password, int playSeconds) {
        JsonObject body = new JsonObject();
        body.addProperty("base_score", baseScore);
        body.addProperty("player_count", playerCount);
        body.addProperty("coin_type", coinType);
        // Zero, the value when the field is blank or not a number, leaves the key out of the
        // request.
        if (playSeconds > 0) body.addProperty("play_seconds", playSeconds);
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }
        apiService.gameDoudizhuRoomOpen(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null) {
                    ToastUtil.showToast(DouDizhuActivity.this, "开房失败");
                    return;
                }
                if (data.get("code").getAsInt() != 0) {
                    String msg = data.has("message") ? data.get("message").getAsString() : "开房失败";
                    ToastUtil.showToast(DouDizhuActivity.this, msg);
                    return;
                }
                TtsManager.getInstance(DouDizhuActivity.this).speakQueued("开房成功");
                // Reads room_id from the nested data object and launches that room right after the
                // spoken confirmation.
                int roomId = data.getAsJsonObject("data").get("room_id").getAsInt();
                startRoomActivity(roomId);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DouDizhuActivity.this, "网络错误，开房失败");
            }
        });
    }

    /**
     * An empty or null password is left out of the request body. Success opens the room screen; a
     * non-zero code shows the server's message if present.
     */
    private void joinRoom(int roomId, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }
        apiService.gameDoudizhuRoomJoin(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data == null || data.get("code") == null) {
                    ToastUtil.showToast(DouDizhuActivity.this, "进入房间失败");
                    return;
                }
                if (data.get("code").getAsInt() != 0) {
                    String msg = data.has("message") ? data.get("message").getAsString() : "进入房间失败";
                    ToastUtil.showToast(DouDizhuActivity.this, msg);
                    return;
                }
                // Uses the requested roomId, not a value from the response.
                startRoomActivity(roomId);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DouDizhuActivity.this, "进入房间失败");
            }
        });
    }

    /**
     * Sends whatever currentRoomId holds at click time.
     */
    private void leaveRoom() {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", currentRoomId);
        apiService.gameDoudizhuRoomLeave(token, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = response.body();
                if (data != null && data.get("code") != null && data.get("code").getAsInt() == 0) {
                    TtsManager.getInstance(DouDizhuActivity.this).speakQueued("房间已关闭");
                } else {
                    String msg = data != null && data.has("message") ? data.get("message").getAsString() : "关闭失败";
                    ToastUtil.showToast(DouDizhuActivity.this, msg);
                }
                // Reset after any server response, success or error, but not after a network
                // failure. The reload below may set it again from the server.
                currentRoomId = -1;
                loadRoomList();
                // Hides the panel at once instead of waiting for the asynchronous reload.
                refreshMyRoomPanel();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(DouDizhuActivity.this, "网络错误");
            }
        });
    }

    /**
     * Called after every room-list outcome, including failures, so the panel always reflects the
     * latest currentRoomId.
     */
    private void refreshMyRoomPanel() {
        roomPanel.setVisibility(View.VISIBLE);

        // 只有自己开了房间时才显示入口
        if (currentRoomId > 0) {
            myRoomPanel.setVisibility(View.VISIBLE);
            myRoomText.setText("你开的房间");
        } else {
            myRoomPanel.setVisibility(View.GONE);
        }
    }
}
