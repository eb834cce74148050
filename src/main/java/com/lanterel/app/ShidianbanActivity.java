/*
 * Runs the lobby and the in-room screen of a multi-seat card game in which seated players look at,
 * hit or stand on their hands, may bust, and are scored in whole or half points. The lobby lists
 * rooms of the chosen coin type, and opening or joining a room switches `roomId`/`inRoom` to that
 * room, after which `connectWebSocket` resubscribes. Room state always comes from
 * `loadRoomDetails`. It is triggered by a room push, by the one-second `pollTask` when no push has
 * arrived for three seconds, and after each successful action. `loadRoomDetails` rewrites the
 * shared fields, redraws the views and speaks only what changed, which it detects by comparing
 * against the stored game number, turn user, per-seat card counts and last settled game number. A
 * second one-second handler redraws the countdown text from server timestamps, and `syncVoice`
 * keeps the voice channel keyed to the current room.
 */
package com.lanterel.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All fields are read and written on the main thread, because Retrofit `enqueue` callbacks and
 * both `Handler`s post to the main looper. Most callbacks first return when the activity is
 * finishing or destroyed, so a late response does not touch views that are gone.
 */
public class ShidianbanActivity extends AppCompatActivity {

    private ApiService apiService;
    private String userToken;
    /**
     * `onCreate` overwrites this from the intent extra: only the exact string "gold" selects gold,
     * and any other value, including a missing extra, leaves "silver". The value filters the room
     * list, is sent when opening a room and picks the unit words in spoken text.
     */
    private String coinType = "silver"; // silver/gold，决定本页面用哪种货币

    private LinearLayout lobbyLayout, gameLayout, ownRoomLayout;
    private Button backButton, createRoomButton, refreshButton, leaveRoomButton;
    private ListView roomListView;
    private TextView emptyHintText, ownRoomText, roomInfoText, balanceText, statusText;
    private LinearLayout playersLayout;
    private Button seatButton, shareMembersButton, shareRoomButton, inviteBotButton;
    private Button inviteFriendButton;
    private Button inviteFriendAltButton;
    private Button lookButton, hitButton, standButton;
    private Button historyButton;

    /**
     * Created in `onCreate` and then configured once a second by `syncVoice`, which gives it the
     * user id, a room key and an enabled flag that follows `isSeated`.
     */
    private GameClient voiceChannel;

    /**
     * Filled asynchronously by the `me` request, so it can still be -1 when the first room data
     * arrives. Code that needs the user's id therefore falls back to the `self` object of the game
     * view.
     */
    private int myUserId = -1;
    /**
     * Set only from `gameState.self`, and only while a game view exists. `resolveMyUserId` prefers
     * it over `myUserId`.
     */
    private int selfUserId = -1;   // 房间接口 self 中的 user_id

    // 当前所在房间 id；null 表示在大厅
    private Integer roomId = null;
    private int myRoomId = -1;   // 你自己开的房间 id，用于大厅"你开的房间"栏
    /**
     * Taken from the room response (-1 when absent) and handed to every long-press member menu, so
     * the menus can tell who owns the room.
     */
    private int ownerId = -1;

    // ===== 房间/对局状态 =====
    private boolean inRoom = false;          // 是否在房间里（非大厅）
    private boolean isOwner = false;         // 当前用户是否房主
    private boolean isSeated = false;        // 当前用户是否上桌
    /**
     * Number of seated players from the latest room response. It is shown in the room header and
     * in both countdown status texts.
     */
    private int seatedCount = 0;
    private String roomStatus = "waiting";   // waiting / playing
    /**
     * Replaced on each successful room poll. The member-manage button and the no-game branch of
     * `renderPlayerList` read `members_info` from it.
     */
    private JsonObject roomData = null;       // 房间公共数据（含 members_info）

    // 仅在 gameNo 变化时朗读一次开局信息，避免轮询反复播
    private int gameNo = -1;
    private int turnUserId = -1;   // 上一次已播报过的 turn_user_id
    /**
     * `roomId` is an `Integer` and this field is a `long`, so the comparison in `loadRoomDetails`
     * unboxes and compares numerically. Any change of room resets `gameNo` and `turnUserId`, so
     * the first playing game seen in the new room is announced.
     */
    private long gameRoomId = -1; // 上一次对应的房间 id，房间变了就重置局号与轮次
    // 每个 seat 上一次已知的手牌数：用来在轮询里识别叫牌并朗读
    private final Map<Integer, Integer> seatCardCounts = new HashMap<>();

    /**
     * Defaults used until the `loadSettings` response replaces them. `minBet` and `maxBet` bound
     * the create-room dialog's check and its range hint, and `maxPlayers` is the header's fallback
     * capacity when the room response lacks `max_players`.
     */
    private long minBet = 1000L;
    private long maxBet = 100000L;
    private int rakePercent = 20;     // 抽水率百分比
    private int maxPlayers = 9;       // 房间最大人数
    private int startCountdown = 30;  // 开局等待时长（秒）
    private int actionSeconds = 30;   // 决策时长（秒）

    /**
     * `game` object of the latest room response, or null when the room has no game. Rendering,
     * turn detection and the action buttons all read it.
     */
    private JsonObject gameState = null;
    /**
     * The user's private view inside `gameState`, with their cards, points and the busted and
     * stood flags. It is null whenever `gameState` is null or lacks `self`.
     */
    private JsonObject selfState = null;
    private int betAmount = 0;

    // 最后一次结算记录（轮询回传）
    private int lastGameNo = -1;
    private long syncedRoomId = -1;   // 上次同步过哪个 room_id，不同就重新校准结算局号
    /**
     * Most recent `last_result` object, kept so that `renderPlayerList` can show other players'
     * revealed cards by seat once the game status is "settled".
     */
    private JsonObject lastResult = null;
    private boolean listReady = true;
    // 每次切到某房间后，先校准「最后一次结算」局号，避免首屏轮询再次朗读历史结束语
    private boolean resultSynced = false;
    /**
     * Guards the one-time "seated, countdown remaining" announcement. It is cleared when the
     * countdown is no longer positive and when a new game number starts.
     */
    private boolean countdownNotified = false;
    // 我是否已在本局爆牌并朗读过一次
    private boolean bustedLocal = false;

    // 最后一次收到 WS 推送的时间（elapsedRealtime）
    private volatile long lastServerUpdate = 0;
    /**
     * Drives `pollTask` on the main looper. `onDestroy` removes the task so that the loop ends
     * with the activity.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fallback refresh loop. While pushes keep arriving it does nothing for the room, and when
     * they stop it polls room details once a second.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // `lastServerUpdate` starts at 0, so before any push arrives `sinceWs` equals the
            // device uptime and the room is polled every tick. For example, a push received 1.2 s
            // ago gives 1200 ms and skips the poll.
            long sinceWs = SystemClock.elapsedRealtime() - lastServerUpdate;
            // 房间页：超过 3 秒没有 WS 推送就主动拉取房间状态。
            // 选桌子页(roomId==null)不在此拉取，改为靠 shidianban_lobby_update。
            if (inRoom && roomId != null && sinceWs > 3000) {
                loadRoomDetails();
            }
            // 定时同步语音状态
            syncVoice();
            // Reschedules itself unconditionally, so the loop only ends when `onDestroy` removes
            // the callback.
            mainHandler.postDelayed(this, 1000);
        }
    };

    // ===== 按服务器时间在客户端插值展示倒计时 =====
    private int turnDeadline = 0;       // 牌局中：本回合截止时间（秒时间戳，可能为 0）
    private int countdownEnd = 0;       // 开局倒计时：开局时间戳（可能为 0）
    /**
     * `updateCountdownUi` chooses which timestamp to count against from this value, and
     * `loadRoomDetails` sets it on each response: 1 while playing, 2 during the start countdown.
     */
    private int phase = 0;              // 时间来源：0=无 1=牌局回合 2=开局倒计时
    private boolean turnActive = false; // 是否有有效的倒计时可展示
    // 当前是否轮到我（服务器下发 is_my_turn），决定是否在最后 5 秒读秒
    private boolean myTurn = false;
    // 上一次读秒的剩余秒（避免同一秒播两次）
    private int lastTickSecond = -1;

    // 开局倒计时：记录倒计时开始时的上桌人数
    private int countdownPlayers = 0;

    // 当前点了"看牌/要牌"正在等待下一次轮询给出手牌结果
    private String pendingAction = null;

    // 本地倒计时：每 1 秒更新一次 UI
    private boolean countdownTicking = false;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the countdown once a second from the stored timestamps rather than waiting for the
     * next room response. The countdown is kept as absolute times, so a skipped tick does not
     * drift.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            updateCountdownUi();
            // Clearing `countdownTicking` in `stopCountdownTicking` ends the loop after the
            // current run. Without that, the task re-posts itself for as long as the flag stays
            // true.
            if (countdownTicking) uiHandler.postDelayed(this, 1000);
        }
    };

    // 成员列表中的一行（长按弹出成员菜单）
    private void addPlayerRow(String text, String extra, int color, String playerName, int playerUserId) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(10, 8, 10, 8);
        row.setBackgroundColor(0xFF241F33);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(3, 3, 3, 3);
        row.setLayoutParams(rlp);
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(15);
        // 标题文本不单独获取无障碍焦点
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(label);
        if (extra != null && !extra.isEmpty()) {
            TextView extraView = new TextView(this);
            extraView.setText(extra);
            extraView.setTextColor(0xFFB0A8C0);
            extraView.setTextSize(14);
            row.addView(extraView);
        }
        // Snapshots `roomId` once so the null check and the value passed agree. In the lobby the
        // menu receives -1 as the room id.
        Integer rid = roomId;
        RoomMenuHelper.bindLongPressMenu(this, row, playerName, playerUserId, "shidianban", rid == null ? -1 : rid, ownerId);
        playersLayout.addView(row);
    }

    // 结算朗读：组合赢家、牌型、牌面、点数与赢得金额
    private String buildResultMessage(JsonObject result, boolean isWinner) {
        if (result == null) return "本局结束";
        // A refund ends the message immediately, so no player details are read even if `players`
        // is present.
        if (result.has("refund") && result.get("refund").getAsBoolean()) {
            return "本局结束，全员爆牌，本金退回";
        }
        int multiplier = 1;
        // In a split result, every player flagged `draw` is named as "seat label plus name". If
        // the user is among them, a personal line replaces the list of names.
        if (result.has("split") && result.get("split").getAsBoolean()) {
            StringBuilder names = new StringBuilder();
            boolean meInDraw = false;
            float drawPoints = -1f;
            if (result.has("players")) {
                for (JsonElement el : result.getAsJsonArray("players")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject p = el.getAsJsonObject();
                    if (p.has("draw") && p.get("draw").getAsBoolean()) {
                        int seat = JsonUtils.getInt(p, "seat");
                        String name = JsonUtils.getStringField(p, "name");
                        if (names.length() > 0) names.append("、");
                        names.append(seatLabel(seat));
                        if (name != null && !name.isEmpty()) names.append(" ").append(name);
                        // Each tied player overwrites `drawPoints`, so the value read out is the
                        // points of the last tied entry. It stays -1 and is omitted when no tied
                        // entry carries points.
                        if (p.has("points")) drawPoints = p.get("points").getAsFloat();
                        if (JsonUtils.getInt(p, "user_id") == resolveMyUserId()) meInDraw = true;
                    }
                }
            }
            StringBuilder sb = new StringBuilder("本局结束，平分");
            if (meInDraw) {
                sb.append("，你与其他玩家点数相同，奖池平分");
            } else {
                if (names.length() > 0) sb.append("，").append(names).append(" 点数相同");
                if (drawPoints >= 0f) sb.append("（").append(formatPoints(drawPoints)).append(" 点）");
                sb.append("，奖池平分");
            }
            return sb.toString();
        }
        // A missing `winner_name` gives an empty string, so a non-winner message can read only the
        // seat label followed by the word for "wins".
        String winnerName = result.has("winner_name") ? result.get("winner_name").getAsString() : "";
        String handName = result.has("winner_hand") ? result.get("winner_hand").getAsString() : "";
        if (result.has("multiplier")) multiplier = result.get("multiplier").getAsInt();
        int winnerSeat = -1;
        long net = 0L;
        JsonArray cards = null;
        float points = -1f;
        if (result.has("players")) {
            // Scans all players and keeps the fields of the last entry flagged `win`. When no
            // entry has `win`, the seat stays -1, no cards are read and net stays 0.
            for (JsonElement el : result.getAsJsonArray("players")) {
                if (el.isJsonObject() && el.getAsJsonObject().has("win") && el.getAsJsonObject().get("win").getAsBoolean()) {
                    JsonObject p = el.getAsJsonObject();
                    points = p.has("points") ? p.get("points").getAsFloat() : -1f;
                    winnerSeat = JsonUtils.getInt(p, "seat");
                    net = JsonUtils.getLong(p, "net");
                    cards = p.has("cards") && p.get("cards").isJsonArray() ? p.getAsJsonArray("cards") : null;
                }
            }
        }
        StringBuilder sb = new StringBuilder("本局结束，");
        if (isWinner) {
            sb.append("你赢了");
        } else {
            if (winnerSeat >= 0) sb.append(seatLabel(winnerSeat)).append(" ");
            sb.append(winnerName).append(" 获胜");
        }
        sb.append(formatHandSuffix(handName, multiplier));
        sb.append("，牌面是，");
        if (cards != null && cards.size() > 0) sb.append(formatCards(cards));
        else sb.append("牌面未知");
        sb.append("，总分数 ").append(formatPoints(points)).append(" 点");
        if (cards != null && cards.size() > 0) sb.append("，共 ").append(cards.size()).append(" 张牌");
        // Winnings are only read when positive. For example, a net of 3000 in a gold room appends
        // the Chinese numeral for 3000 and the gold unit word.
        if (net > 0L) sb.append("，赢得 ").append(JsonUtils.toChineseNumber(net)).append(getCoinUnit());
        return sb.toString();
    }

    // 关闭自己开的房间（大厅"你开的房间"栏）
    private void leaveRoomOnServer() {
        JsonObject req = new JsonObject();
        req.addProperty("room_id", myRoomId);
        apiService.gameShidianbanRoomLeave(userToken, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body != null && body.get("code") != null && body.get("code").getAsInt() == 0) {
                    speak("房间已关闭");
                } else {
                    speak(body != null && body.has("message") ? body.get("message").getAsString() : "关闭失败");
                }
                // Local state is reset whatever the server replied, so after any response the
                // lobby shows no owned room. The next room-list load restores `myRoomId` if the
                // server still reports one.
                myRoomId = -1;
                inRoom = false;
                roomId = null;
                loadRoomList();
                refreshLobbyVisibility();
                // Reconnecting while `inRoom` is false subscribes to lobby pushes only, which then
                // drive `loadRoomList`.
                connectWebSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误");
            }
        });
    }

    // 结算朗读用的货币单位
    private String getCoinUnit() {
        if ("gold".equals(coinType)) return "金币";
        return "两";
    }

    private String getCoinLabel() {
        if ("gold".equals(coinType)) return "金币";
        return "银两";
    }

    // 看牌/要牌/停牌
    private void sendAction(String action) {
        if (roomId == null) return;
        JsonObject req = new JsonObject();
        req.addProperty("room_id", roomId);
        req.addProperty("action", action);
        apiService.gameShidianbanAction(userToken, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null) {
                    speak("操作失败");
                    return;
                }
                if (body.get("code").getAsInt() != 0) {
                    String msg = body.has("message") ? body.get("message").getAsString() : "操作失败";
                    // If the server rejects a repeated look, the hand is read from the last polled
                    // `selfState` instead of the error text, so pressing look again still tells
                    // the user their cards.
                    if ("look".equals(action) && msg.contains("已经看过")) {
                        speakOwnHand();
                    } else {
                        speak(msg);
                    }
                    loadRoomDetails();
                    return;
                }
                // Set before parsing the response, and cleared again in each branch that speaks
                // cards. If `data` has neither `cards` nor `card`, or parsing throws, the refresh
                // below speaks the result.
                pendingAction = action;
                // 接口直接返回手牌时立即朗读，否则留给下一次轮询朗读
                try {
                    if (body.has("data")) {
                        JsonObject data = body.getAsJsonObject("data");
                        if (data.has("cards")) {
                            JsonArray cards = data.getAsJsonArray("cards");
                            float points = data.has("points") ? data.get("points").getAsFloat() : 0f;
                            speak("你的手牌，" + formatCards(cards) + "，共 " + JsonUtils.toChineseNumber(cards.size()) + " 张，总点数 " + formatPoints(points) + " 点");
                            pendingAction = null;
                        } else if (data.has("card")) {
                            String card = data.get("card").getAsString();
                            float points = data.has("points") ? data.get("points").getAsFloat() : 0f;
                            String msg = "你拿到 " + formatCard(card) + "，当前总点数 " + formatPoints(points) + " 点";
                            // Sound playback is wrapped so that a failure in the sound layer
                            // cannot stop the spoken result. The bust and full-points flags add
                            // their own sounds and suffixes to the same message.
                            try {
                                SoundManager.getInstance(ShidianbanActivity.this).playById(EventCodes.CARD_DRAWN);
                            } catch (Throwable ignored) {}
                            if (data.has("busted") && data.get("busted").getAsBoolean()) {
                                try {
                                    SoundManager.getInstance(ShidianbanActivity.this).playById(EventCodes.BUSTED);
                                } catch (Throwable ignored) {}
                                msg = msg + "，爆牌淘汰";
                            }
                            if (data.has("full") && data.get("full").getAsBoolean()) {
                                try {
                                    SoundManager.getInstance(ShidianbanActivity.this).playById(EventCodes.FULL_POINTS);
                                } catch (Throwable ignored) {}
                                msg = msg + "，满点！自动停牌，轮到下一位";
                            }
                            speak(msg);
                            pendingAction = null;
                        }
                    }
                } catch (Exception ignored) {}
                loadRoomDetails();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                speak("网络错误");
            }
        });
    }

    // 退出当前房间
    private void leaveRoom() {
        if (roomId == null) {
            finish();
            return;
        }
        JsonObject req = new JsonObject();
        req.addProperty("room_id", roomId);
        apiService.gameShidianbanRoomLeave(userToken, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body != null && body.get("code") != null && body.get("code").getAsInt() == 0) {
                    speak("已退出房间");
                } else {
                    speak(body != null && body.has("message") ? body.get("message").getAsString() : "退出失败");
                }
                inRoom = false;
                roomId = null;
                // Only an owner loses the own-room bar here, because leaving closes the room they
                // opened. A non-owner keeps any `myRoomId` they have.
                if (isOwner) myRoomId = -1;
                loadRoomList();
                refreshLobbyVisibility();
                connectWebSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误，退出失败");
            }
        });
    }

    // 退出前确认，提示文案按牌局状态与是否房主区分
    private void confirmExit() {
        // Asks before leaving, with one of four texts chosen by game status and ownership. For
        // example, an owner leaving while "playing" is told the room closes after the current
        // settlement.
        if (roomId == null) {
            finish();
            return;
        }
        String msg;
        if ("playing".equals(roomStatus)) {
            msg = isOwner
                    ? "牌局正在进行中，退出后房间会在本局结算后关闭，你的本局押注仍正常结算。确定退出？"
                    : "牌局正在进行中，退出后你仍在本局内（轮到时自动停牌），房间会在本局结算后关闭。确定退出？";
        } else {
            msg = isOwner
                    ? "你是房主，退出后房间将立即关闭，未开始的押注会退还。确定退出并关闭房间？"
                    : "确定退出该房间吗？\n（你只是离开房间，房间仍会保留给其他人。）";
        }
        new AlertDialog.Builder(this)
                .setTitle("退出房间")
                .setMessage(msg)
                .setPositiveButton("确定退出", (d, w) -> leaveRoom())
                .setNegativeButton("取消", null)
                .show();
    }

    // 语音频道里他人发言的朗读
    private void speakAs(String text) {
        // Used as the voice channel's callback for other speakers' text. It appends a fixed suffix
        // before speaking at the same critical priority as `speak`.
        TtsManager.getInstance(this).speakCritical(text + "说");
    }

    private void speak(String text) {
        TtsManager.getInstance(this).speakCritical(text);
    }

    /**
     * List clicks resolve the row's `RoomItem` and go through the same password check as the
     * auto-join extra.
     */
    private void onRoomItemClicked(AdapterView<?> parent, View view, int position, long id) {
        RoomItem item = (RoomItem) parent.getItemAtPosition(position);
        if (item == null) return;
        joinRoomOrPrompt(item.roomId, item.hasPassword);
    }

    // 解析本人 user_id：房间接口 self > /me 接口 > 当前 selfState
    private int resolveMyUserId() {
        if (selfUserId > 0) return selfUserId;
        if (myUserId > 0) return myUserId;
        if (selfState != null) return JsonUtils.getIntOrDefault(selfState, "user_id", 0);
        return 0;
    }

    @Override
    public void onBackPressed() {
        // 在房间内按返回键也走带提示的退出确认
        if (inRoom && roomId != null) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 货币类型从大厅带入，默认银两
        String ct = getIntent().getStringExtra("coin_type");
        coinType = "gold".equals(ct) ? "gold" : "silver";

        setContentView(R.layout.activity_shidianban);

        lobbyLayout = findViewById(R.id.lobby_layout);
        gameLayout = findViewById(R.id.game_layout);
        ownRoomLayout = findViewById(R.id.own_room_layout);
        backButton = findViewById(R.id.back_button);
        createRoomButton = findViewById(R.id.create_room_button);
        refreshButton = findViewById(R.id.refresh_button);
        leaveRoomButton = findViewById(R.id.leave_room_button);
        roomListView = findViewById(R.id.room_list_view);
        emptyHintText = findViewById(R.id.empty_hint_text);
        ownRoomText = findViewById(R.id.own_room_text);
        roomInfoText = findViewById(R.id.room_info_text);
        balanceText = findViewById(R.id.balance_text);
        statusText = findViewById(R.id.status_text);
        playersLayout = findViewById(R.id.players_layout);
        seatButton = findViewById(R.id.seat_button);
        shareMembersButton = findViewById(R.id.share_members_button);
        shareRoomButton = findViewById(R.id.share_room_button);
        inviteBotButton = findViewById(R.id.invite_bot_button);
        lookButton = findViewById(R.id.look_button);
        hitButton = findViewById(R.id.hit_button);
        standButton = findViewById(R.id.stand_button);
        historyButton = findViewById(R.id.history_button);
        seatButton = findViewById(R.id.seat_button);

        apiService = ApiClient.get().create(ApiService.class);
        userToken = JsonUtils.buildAuthHeader(this);
        // The voice channel is built before the token check because `onDestroy` releases it even
        // when the screen finishes straight away for a missing login.
        voiceChannel = new GameClient(this, apiService, userToken, "", 0, text -> speakAs(text));
        voiceChannel.bindButtons(findViewById(R.id.keyboard_button), findViewById(R.id.voice_mode_button));

        // The early return skips all listener setup, network loads and the poll loop, so the
        // finishing screen starts no requests.
        if (userToken.isEmpty()) {
            speak("未登录，请先登录");
            finish();
            return;
        }

        // 拉取自己的 user_id
        apiService.me(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (resp.isSuccessful() && resp.body() != null && JsonUtils.isSuccess(resp.body())) {
                    JsonObject d = resp.body();
                    // Accepts both a flat body and one that wraps the fields in a `user` object.
                    if (d.has("user") && d.get("user").isJsonObject()) d = d.getAsJsonObject("user");
                    if (d != null) myUserId = JsonUtils.getInt(d, "user_id");
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 拉取失败时忽略
            }
        });

        backButton.setOnClickListener(v -> finish());
        createRoomButton.setOnClickListener(v -> showCreateRoomDialog());
        refreshButton.setOnClickListener(v -> loadRoomList());
        leaveRoomButton.setOnClickListener(v -> leaveRoomOnServer());
        seatButton.setOnClickListener(v -> toggleSeat());
        shareMembersButton.setOnClickListener(v -> {
            // Passes the current `members_info` to the manage dialog. An empty array is used when
            // no room data has arrived yet.
            JsonArray members = roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray()
                    ? roomData.getAsJsonArray("members_info") : new JsonArray();
            RoomMenuHelper.showPlayerManageDialog(this, "shidianban", roomId == null ? -1 : roomId, members);
        });
        shareRoomButton.setOnClickListener(v -> RoomMenuHelper.openBlacklistManagerQuietly(this, "shidianban", roomId == null ? -1 : roomId));
        inviteBotButton.setOnClickListener(v -> inviteBot());
        // 点「邀请好友」打开好友邀请页
        inviteFriendButton = findViewById(R.id.invite_friend_button);
        inviteFriendAltButton = findViewById(R.id.invite_friend_alt_button);
        inviteFriendButton.setOnClickListener(v -> openInviteFriend());
        inviteFriendAltButton.setOnClickListener(v -> openInviteFriend());
        lookButton.setOnClickListener(v -> sendAction("look"));
        hitButton.setOnClickListener(v -> sendAction("hit"));
        standButton.setOnClickListener(v -> sendAction("stand"));
        historyButton.setOnClickListener(v -> showHistory());

        roomListView.setOnItemClickListener((parent, v, position, id) -> onRoomItemClicked(parent, v, position, id));

        // Settings, the room list and the lobby push subscription start in parallel. The poll's
        // first tick is a second later and only loads room details once a room has been entered.
        loadSettings();
        loadRoomList();
        connectWebSocket();

        // 预先初始化 TTS
        TtsManager.getInstance(this);

        // 每秒轮询房间状态与语音同步
        mainHandler.postDelayed(pollTask, 1000);

        // 通过 auto_room_id 直接进入指定房间
        Intent in = getIntent();
        // Another screen can open this one straight into a room. Ids of 0 or below are ignored,
        // and the password flag decides whether the password dialog appears first.
        int autoRoom = in.getIntExtra("auto_room_id", -1);
        if (autoRoom > 0) {
            boolean hasPwd = in.getBooleanExtra("auto_has_password", false);
            joinRoomOrPrompt(autoRoom, hasPwd);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops both handler loops, closes the push connection and releases voice, so no timer or
        // socket outlives the activity.
        super.onDestroy();
        stopCountdownTicking();
        mainHandler.removeCallbacks(pollTask);
        if (webSocketClient != null) webSocketClient.stop();
        if (voiceChannel != null) voiceChannel.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Voice is paused while the screen is hidden. `onResume` calls `syncVoice`, which resumes
        // it only when a room is active.
        if (voiceChannel != null) voiceChannel.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Selects the room background-music scene on every return to the foreground, then resyncs
        // voice at once instead of waiting for the next poll tick.
        BackgroundMusicManager.get(this).setScene("room");
        syncVoice();
    }

    // 向 GameClient 注入房间信息（多处调用，保持房间与语音同步）
    private void syncVoice() {
        // Pushes the user id, a room key and the enabled flag to the voice channel. For example,
        // room 42 gives the key "shidianban_room_42", while the lobby gives an empty key and
        // pauses the channel.
        if (voiceChannel == null) return;
        voiceChannel.setUserIdValue(myUserId);
        boolean roomReady = inRoom && roomId != null;
        voiceChannel.setRoomKey(roomReady ? "shidianban_room_" + roomId : "");
        // 仅上桌时启用语音
        voiceChannel.setEnabled(isSeated);
        if (roomReady) voiceChannel.resume(); else voiceChannel.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards only the first grant result, so a request that asks for several permissions
        // reports on the first one only.
        if (voiceChannel != null && grantResults != null && grantResults.length > 0) {
            voiceChannel.onPermissionResult(requestCode, grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Replaces the push connection. It subscribes to the current room when inside one and to the
     * lobby otherwise, so every change of `inRoom` or `roomId` must be followed by a call here.
     */
    private void connectWebSocket() {
        // 在房间内时订阅该房间，否则只收大厅推送
        if (webSocketClient != null) webSocketClient.stop();
        Integer wsRoomId = (inRoom && roomId != null) ? roomId : null;
        webSocketClient = new GameWebSocketClient(this, "shidianban", wsRoomId);
        webSocketClient.setUpdateListener(new GameWebSocketClient.MessageListener() {
            @Override
            public void onMessage(String eventType, JsonObject gameState) {
                // Any message counts as a push, so room and lobby events alike hold back the poll
                // fallback for three seconds.
                lastServerUpdate = SystemClock.elapsedRealtime();
                // 房间推送：刷新房间状态；大厅推送：刷新房间列表
                if ("shidianban_update".equals(eventType) && inRoom && roomId != null) {
                    loadRoomDetails();
                    return;
                }
                if ("shidianban_lobby_update".equals(eventType) && !inRoom){
                loadRoomList();
                }
            }
        });
        webSocketClient.connect();
    }

    private GameWebSocketClient webSocketClient;

    /**
     * Loads betting and timing settings. Each key replaces its default only when present, and a
     * failed request keeps the defaults.
     */
    private void loadSettings() {
        apiService.gameShidianbanSettings(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body != null && body.get("code") != null && body.get("code").getAsInt() == 0) {
                    JsonObject data = body.getAsJsonObject("data");
                    minBet = data.has("bet_min") ? data.get("bet_min").getAsLong() : minBet;
                    maxBet = data.has("bet_max") ? data.get("bet_max").getAsLong() : maxBet;
                    rakePercent = data.has("rake_percent") ? data.get("rake_percent").getAsInt() : rakePercent;
                    maxPlayers = data.has("max_players") ? data.get("max_players").getAsInt() : maxPlayers;
                    startCountdown = data.has("start_countdown") ? data.get("start_countdown").getAsInt() : startCountdown;
                    actionSeconds = data.has("action_seconds") ? data.get("action_seconds").getAsInt() : actionSeconds;
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 配置接口失败不影响使用，沿用本地默认值
            }
        });
    }

    /**
     * Reloads the lobby list, keeps only rooms of this screen's coin type, refreshes `myRoomId`
     * and rebuilds the adapter. It leaves the view switching alone while the user is in a room.
     */
    private void loadRoomList() {
        apiService.gameShidianbanRooms(userToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    speak("加载房间失败");
                    return;
                }
                JsonObject data = body.getAsJsonObject("data");
                // An explicit JSON null or a missing key both mean the user owns no room, giving
                // -1.
                myRoomId = data.has("my_room_id") && !data.get("my_room_id").isJsonNull() ? data.get("my_room_id").getAsInt() : -1;
                JsonArray rooms = data.getAsJsonArray("rooms");

                List<RoomItem> items = new ArrayList<>();
                if (rooms != null) {
                    for (JsonElement el : rooms) {
                        JsonObject r = el.getAsJsonObject();
                        // 只显示与当前货币相同的房间
                        String rct = r.has("coin_type") ? r.get("coin_type").getAsString() : "silver";
                        if (!rct.equals(coinType)) continue;
                        String ownerName = r.has("owner_name") ? r.get("owner_name").getAsString() : "";
                        // `room_id`, `status` and `bet_amount` are read without a presence check.
                        // The other counts default to 0, and the password flag defaults to false.
                        items.add(new RoomItem(
                                r.get("room_id").getAsInt(),
                                ownerName,
                                r.get("status").getAsString(),
                                r.get("bet_amount").getAsInt(),
                                r.has("seated_count") ? r.get("seated_count").getAsInt() : 0,
                                r.has("members") ? r.get("members").getAsInt() : 0,
                                r.has("pot") ? r.get("pot").getAsInt() : 0,
                                r.has("has_password") && r.get("has_password").getAsBoolean()
                        ));
                    }
                }

                RoomListAdapter adapter = new RoomListAdapter(items);
                roomListView.setAdapter(adapter);
                // ListView 嵌在 ScrollView 中不会自行撑高，需按条目手动算出总高度
                roomListView.post(() -> adjustListHeight(roomListView));

                emptyHintText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // In a room, `loadRoomList` only refreshes data such as `myRoomId` and does not
                // switch back to the lobby view.
                if (!inRoom) refreshLobbyVisibility();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误，加载房间失败");
            }
        });
    }

    // 按宽度测量全部条目的总高度并撑开 ListView，由外层 ScrollView 整体滚动
    private void adjustListHeight(ListView listView) {
        Adapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // An empty adapter hides the list, and the separate empty-hint text in `loadRoomList`
        // tells the user there are no rooms.
        if (adapter.getCount() == 0) {
            listView.setVisibility(ListView.GONE);
            return;
        }
        listView.setVisibility(ListView.VISIBLE);
        int listWidth = listView.getWidth();
        // Before the first layout the width is 0, so the screen width is used instead.
        if (listWidth <= 0) listWidth = getResources().getDisplayMetrics().widthPixels;
        int width = listWidth - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = totalHeight + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(lp);
    }

    // 已加密且不是自己开的房间才弹密码框
    private void joinRoomOrPrompt(int rid, boolean hasPassword) {
        if (hasPassword && myRoomId != rid) {
            showPasswordDialog(rid);
            return;
        }
        joinRoom(rid, "");
    }

    // 弹输入房间密码，提交后调 joinRoom
    private void showPasswordDialog(final int rid) {
        final EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("请输入房间密码");
        new AlertDialog.Builder(this)
                .setTitle("该房间已加密")
                .setView(input)
                .setPositiveButton("进入", (d, w) -> {
                    // The password is trimmed, and an empty result is sent as no password at all
                    // by `joinRoom`.
                    String pwd = input.getText().toString().trim();
                    joinRoom(rid, pwd);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 进入房间；password 为空时不传
    private void joinRoom(int rid, String password) {
        JsonObject req = new JsonObject();
        req.addProperty("room_id", rid);
        if (password != null && !password.isEmpty()) req.addProperty("password", password);
        apiService.gameShidianbanRoomJoin(userToken, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    String msg = body != null && body.has("message") ? body.get("message").getAsString() : "进入房间失败";
                    speak(msg);
                    return;
                }
                roomId = rid;
                inRoom = true;
                // Resetting these means the first room response only records the room's existing
                // last result instead of announcing an old settlement on entry.
                lastGameNo = -1;
                resultSynced = false;
                loadRoomDetails();
                connectWebSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("进入房间失败");
            }
        });
    }

    // 弹出开房对话框：押注金额与可选密码
    private void showCreateRoomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("开十点半房间");
        View layout = getLayoutInflater().inflate(R.layout.dialog_shidianban_create_room, null);
        final EditText betInput = layout.findViewById(R.id.input_bet);
        final EditText passwordInput = layout.findViewById(R.id.input_password);
        final TextView hint = layout.findViewById(R.id.bet_range_hint);
        // The currency label is joined into the format string, and the `%d` placeholders take the
        // current `minBet` and `maxBet`, which may already come from the server settings.
        hint.setText(String.format(Locale.CHINA, "押注（" + getCoinLabel() + "，范围 %d - %d）", minBet, maxBet));
        builder.setView(layout);
        builder.setPositiveButton("开房", (d, w) -> {
            String betStr = betInput.getText().toString().trim();
            if (betStr.isEmpty()) { speak("请输入押注金额"); return; }
            long bet;
            try {
                // `Long.parseLong` rejects signs mixed with text, decimals and values past the
                // `long` range, and all of these are reported as an invalid amount.
                bet = Long.parseLong(betStr);
            } catch (Exception e) {
                speak("押注金额无效");
                return;
            }
            if (bet < minBet) { speak("押注金额不能低于 " + JsonUtils.toChineseNumber(minBet)); return; }
            if (bet > maxBet) { speak("押注金额不能超过 " + JsonUtils.toChineseNumber(maxBet)); return; }
            String password = passwordInput.getText().toString().trim();
            openRoom(bet, password);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    // 发起开房请求
    private void openRoom(long betAmount, String password) {
        JsonObject req = new JsonObject();
        req.addProperty("bet_amount", betAmount);
        if (password != null && !password.isEmpty()) req.addProperty("password", password);
        req.addProperty("coin_type", coinType);
        apiService.gameShidianbanRoomOpen(userToken, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    String msg = body != null && body.has("message") ? body.get("message").getAsString() : "开房失败";
                    speak(msg);
                    return;
                }
                speak("开房成功");
                // The new room id comes from `data.room_id`. It becomes both the owned room and
                // the current room before details are loaded.
                myRoomId = body.getAsJsonObject("data").get("room_id").getAsInt();
                roomId = myRoomId;
                inRoom = true;
                lastGameNo = -1;
                loadRoomDetails();
                loadRoomList();
                connectWebSocket();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                speak("网络错误，开房失败");
            }
        });
    }

    // 加载房间公共信息 + 本人游戏视图
    private void loadRoomDetails() {
        if (roomId == null) {
            refreshLobbyVisibility();
            return;
        }
        apiService.gameShidianbanRoom(userToken, roomId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Missing bodies and network failures are ignored, and the next poll or push tries
                // again.
                if (body == null || body.get("code") == null) return;
                int code = body.get("code").getAsInt();
                if (code != 0) {
                    // 房间已不存在（解散/关闭/被踢）时回到大厅
                    String msg = body.has("message") ? body.get("message").getAsString() : "";
                    // Only a 404 code or one of these message phrases counts as the room being
                    // gone. Other errors leave the user in the room view.
                    if (code == 404 || msg.contains("房间不存在") || msg.contains("已解散") || msg.contains("已关闭") || msg.contains("被踢")) {
                        inRoom = false;
                        roomId = null;
                        loadRoomList();
                        refreshLobbyVisibility();
                        connectWebSocket();
                    }
                    return;
                }

                JsonObject data = body.getAsJsonObject("data");
                isOwner = data.has("is_owner") && data.get("is_owner").getAsBoolean();
                isSeated = data.has("is_seated") && data.get("is_seated").getAsBoolean();
                seatedCount = data.has("seated_count") ? data.get("seated_count").getAsInt() : 0;
                betAmount = data.has("bet_amount") ? data.get("bet_amount").getAsInt() : 0;
                long balance = data.has("balance") ? data.get("balance").getAsLong() : 0;
                ownerId = data.has("owner_id") ? data.get("owner_id").getAsInt() : -1;

                // 切房间时重新校准结算局号：首屏轮询只记下局号，不把已有结算当新结算朗读
                if (roomId != null && roomId != syncedRoomId) {
                    syncedRoomId = roomId;
                    resultSynced = false;
                }

                // Any successful response switches to the room view. This also re-records
                // `syncedRoomId`.
                showGameLayout();

                String balanceLabel = getCoinLabel();
                balanceText.setText("当前" + balanceLabel + ": " + balance);
                String ownerName = data.has("owner_name") ? data.get("owner_name").getAsString() : "";
                int memberMax = data.has("max_players") ? data.get("max_players").getAsInt() : maxPlayers;
                roomInfoText.setText(String.format(Locale.CHINA, "房主：%s  上桌 %d/%d 人", ownerName, seatedCount, memberMax));
                roomInfoText.setVisibility(View.VISIBLE);

                String apiStatus = data.has("status") ? data.get("status").getAsString() : "waiting";
                roomStatus = apiStatus;
                roomData = data;
                // Seating can only change between games, so the button is hidden while playing and
                // otherwise shows the action opposite to the current `isSeated`.
                if (apiStatus.equals("playing")) {
                    // 游戏中：隐藏上桌/下桌按钮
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

                // 房主在未开局时可管理成员/分享房间/邀请机器人/邀请好友
                boolean showOwner = isOwner && "waiting".equals(roomStatus);
                shareMembersButton.setVisibility(showOwner ? View.VISIBLE : View.GONE);
                shareRoomButton.setVisibility(showOwner ? View.VISIBLE : View.GONE);
                inviteBotButton.setVisibility(showOwner ? View.VISIBLE : View.GONE);
                if (inviteFriendAltButton != null) inviteFriendAltButton.setVisibility(showOwner ? View.VISIBLE : View.GONE);

                // A `game` that is present but JSON null is treated as no game.
                gameState = data.has("game") && !data.get("game").isJsonNull() ? data.getAsJsonObject("game") : null;
                selfState = gameState != null && gameState.has("self") ? gameState.getAsJsonObject("self") : null;
                if (selfState != null) {
                    // The `self` id is refreshed on every response that includes `self` and kept
                    // otherwise.
                    selfUserId = JsonUtils.getIntOrDefault(selfState, "user_id", -1);
                }

                // 本人是否已爆牌 / 已停牌：之后不能再操作
                boolean selfBusted = selfState != null && selfState.has("busted") && selfState.get("busted").getAsBoolean();
                boolean selfStood = selfState != null && selfState.has("stood") && selfState.get("stood").getAsBoolean();

                // 第一次爆牌时朗读一次
                if (selfBusted && !bustedLocal) {
                    bustedLocal = true;
                    TtsManager.getInstance(ShidianbanActivity.this).speakCritical("你的底牌爆了，本局直接淘汰，等待开牌结算");
                }
                // 不在牌局中时清空爆牌标记
                if (!apiStatus.equals("playing")) bustedLocal = false;
                String statusLabel;
                // While playing, the countdown counts to the turn end time, and `turnActive` is
                // false when the server sends 0 or no deadline. The label changes for busted,
                // stood, own turn and waiting on others.
                if (apiStatus.equals("playing") && gameState != null) {
                    boolean myTurn = gameState.has("is_my_turn") && gameState.get("is_my_turn").getAsBoolean();
                    phase = 1;
                    ShidianbanActivity.this.myTurn = myTurn;
                    turnDeadline = gameState.has("turn_end_time") ? gameState.get("turn_end_time").getAsInt() : 0;
                    turnActive = turnDeadline > 0;
                    // Server time is in seconds. For example, a deadline of 1000 seen at 990 shows
                    // 10, and a deadline already passed shows 0.
                    int sec = Math.max(0, turnDeadline - (int) (System.currentTimeMillis() / 1000));
                    if (selfBusted) {
                        statusLabel = "你的底牌已爆牌，本局淘汰，等待开牌结算（你无需也不能再操作）";
                    } else if (selfStood) {
                        statusLabel = "你已停牌，等待其他玩家行动/开牌（你无需也不能再操作）";
                    } else if (myTurn) {
                        statusLabel = String.format(Locale.CHINA, "轮到你了！决策剩余 %d 秒（要牌或停牌）", sec);
                        if (turnActive) startCountdownTicking();
                    } else {
                        statusLabel = String.format(Locale.CHINA, "牌局进行中…（你的决策剩余 %d 秒）", sec);
                        if (turnActive) startCountdownTicking();
                    }
                } else if (data.has("start_countdown_remaining") && data.get("start_countdown_remaining").getAsInt() > 0) {
                    // 开局倒计时阶段：服务端返回剩余秒，客户端本地逐秒递减
                    phase = 2;
                    countdownPlayers = seatedCount;
                    int remaining = data.get("start_countdown_remaining").getAsInt();
                    countdownEnd = (int) (System.currentTimeMillis() / 1000) + remaining;
                    turnActive = true;
                    statusLabel = String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", seatedCount, remaining);
                    if (turnActive) startCountdownTicking();
                } else {
                    // Waiting without a countdown clears `turnActive`, so the still-running tick
                    // loop leaves the status text alone.
                    statusLabel = String.format(Locale.CHINA, "等待中（已上桌 %d 人，满 2 人开局）", seatedCount);
                    turnActive = false;
                }
                statusText.setText(statusLabel);

                renderPlayerList(gameState);

                // 新局只在 game_no 变化时播报一次；轮到谁、谁叫了几张牌也只在变化时播报
                if (gameState != null && roomId != null) {
                    int newGameNo = JsonUtils.getInt(gameState, "game_no");
                    boolean isPlaying = "playing".equals(JsonUtils.getStringField(gameState, "status"));
                    if (roomId != gameRoomId) {
                        gameRoomId = roomId;
                        gameNo = -1;
                        turnUserId = -1;
                    }
                    // A new game number clears the per-seat card counts and the countdown flag,
                    // then announces the start once. `announceGameStart` also records the current
                    // turn user, so the turn check right after it stays silent.
                    if (isPlaying && newGameNo != gameNo) {
                        gameNo = newGameNo;
                        seatCardCounts.clear();
                        countdownNotified = false;
                        announceGameStart(gameState);
                    }
                    if (isPlaying) {
                        int cur = JsonUtils.getInt(gameState, "turn_user_id");
                        if (cur != turnUserId) {
                            turnUserId = cur;
                            // Prefers the `me` id and falls back to the `self` id, so the user's
                            // own turn gets the personal prompt and sound instead of a seat
                            // announcement.
                            int me = myUserId > 0 ? myUserId : 0;
                            JsonObject self = gameState.has("self") && gameState.get("self").isJsonObject() ? gameState.getAsJsonObject("self") : null;
                            if (me == 0 && self != null) me = JsonUtils.getIntOrDefault(self, "user_id", 0);
                            if (cur == me) {
                                try {
                                    SoundManager.getInstance(ShidianbanActivity.this).playById(EventCodes.YOUR_TURN);
                                } catch (Throwable ignored) {}
                                TtsManager.getInstance(ShidianbanActivity.this).speakCritical("该你上牌了，请要牌或停牌");
                            } else {
                                int seat = findSeat(gameState, cur);
                                TtsManager.getInstance(ShidianbanActivity.this).speakCritical("该" + seatLabel(seat) + "上牌");
                            }
                        }
                        // 比较每个 seat 的 card_count：比上次多了就说出几号叫了几张（除去两张底牌）
                        JsonArray plist = gameState.has("players") && gameState.get("players").isJsonArray()
                                ? gameState.getAsJsonArray("players") : null;
                        if (plist != null) {
                            int me = myUserId > 0 ? myUserId : 0;
                            JsonObject self = gameState.has("self") && gameState.get("self").isJsonObject()
                                    ? gameState.getAsJsonObject("self") : null;
                            if (me == 0 && self != null) me = JsonUtils.getIntOrDefault(self, "user_id", 0);
                            for (JsonElement pel : plist) {
                                if (!pel.isJsonObject()) continue;
                                JsonObject pl = pel.getAsJsonObject();
                                if (!pl.has("seat") || !pl.has("card_count")) continue;
                                int seat = pl.get("seat").getAsInt();
                                int nowCount = pl.get("card_count").getAsInt();
                                Integer prev = seatCardCounts.get(seat);
                                if (prev == null) {
                                    seatCardCounts.put(seat, nowCount);
                                } else if (nowCount > prev) {
                                    seatCardCounts.put(seat, nowCount);
                                    // The count spoken is the total drawn so far, not the
                                    // increase. For example, 2 to 3 cards reads one card, and a
                                    // later 3 to 4 reads two cards.
                                    int newCards = nowCount - 2;   // 扣掉底牌
                                    int pUid = JsonUtils.getIntOrDefault(pl, "user_id", -1);
                                    // The user's own draws are skipped here because `sendAction`
                                    // or the pending-action path already speaks them.
                                    if (newCards >= 1 && pUid != me) {
                                        try {
                                            SoundManager.getInstance(ShidianbanActivity.this).playById(EventCodes.CARD_DRAWN);
                                        } catch (Throwable ignored) {}
                                        TtsManager.getInstance(ShidianbanActivity.this).speakCritical(seatLabel(seat) + " 叫了" + JsonUtils.toChineseNumber(newCards) + "张牌");
                                    }
                                } else {
                                    seatCardCounts.put(seat, nowCount);
                                }
                            }
                        }
                    }
                }

                // 行动按钮：爆牌/停牌后全部不可用并置灰
                boolean myTurnA = gameState != null && gameState.has("is_my_turn") && gameState.get("is_my_turn").getAsBoolean();
                boolean isPlayingA = !apiStatus.equals("waiting");
                boolean canDoAction = isPlayingA && myTurnA && !(selfBusted || selfStood);
                boolean enableLook = gameState != null && isPlayingA && isSeated && !(selfBusted || selfStood);
                lookButton.setEnabled(enableLook);
                hitButton.setEnabled(canDoAction);
                standButton.setEnabled(canDoAction);
                // Text is dimmed once the user has busted or stood, even though the enabled flags
                // already block the taps.
                int gray = (selfBusted || selfStood) ? 0x66FFFFFF : 0xFFFFFFFF;
                lookButton.setTextColor(gray);
                hitButton.setTextColor(gray);
                standButton.setTextColor(gray);

                // 最后一次结算：首次轮询只记录局号，之后局号变大时才播报
                JsonObject newResult = (data.has("last_result") && data.get("last_result").isJsonObject())
                        ? data.getAsJsonObject("last_result") : null;
                lastResult = newResult;
                if (newResult != null) {
                    int lastNo = JsonUtils.getInt(newResult, "game_no");
                    if (!resultSynced) {
                        lastGameNo = lastNo;
                    } else if (lastNo > lastGameNo) {
                        lastGameNo = lastNo;
                        showLastResult(newResult);
                    }
                }
                // Set after every successful response, including ones without `last_result`, so
                // the next result seen with a higher number is spoken.
                resultSynced = true;

                // 上桌后的开局倒计时朗读（只播一次）
                int cd = data.has("start_countdown_remaining") ? data.get("start_countdown_remaining").getAsInt() : 0;
                if (cd > 0 && isSeated && !countdownNotified) {
                    countdownNotified = true;
                    TtsManager.getInstance(ShidianbanActivity.this).speakCritical("参与成功，开局还剩" + cd + "秒");
                } else if (cd <= 0) {
                    countdownNotified = false;
                }
                // 服务端返回 in_room=false 时回到大厅
                if (data.has("in_room") && !data.get("in_room").getAsBoolean()) {
                    inRoom = false;
                    roomId = null;
                    refreshLobbyVisibility();
                }

                // 看牌/要牌的结果未在操作接口里朗读时，在此朗读一次
                if (pendingAction != null && selfState != null) {
                    String act = pendingAction;
                    pendingAction = null;
                    JsonArray cards = selfState.has("cards") && selfState.get("cards").isJsonArray() ? selfState.getAsJsonArray("cards") : null;
                    float points = selfState.has("points") ? selfState.get("points").getAsFloat() : 0;
                    if (cards != null && cards.size() > 0) {
                        if ("look".equals(act)) {
                            speak("你的手牌，" + formatCards(cards) + "，共 " + JsonUtils.toChineseNumber(cards.size()) + " 张，总点数 " + formatPoints(points) + " 点");
                        } else if ("hit".equals(act)) {
                            speak("你拿到牌，当前总点数 " + formatPoints(points) + " 点");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
            }
        });
    }

    // 渲染玩家列表（座位号 + 是否上桌中 + 状态 + 长按菜单）
    private void renderPlayerList(JsonObject game) {
        // 成员数据未变化或用户正在操作菜单时不重画
        JsonArray playersArr;
        if (game == null) {
            playersArr = roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray()
                    ? roomData.getAsJsonArray("members_info") : null;
        } else {
            playersArr = game.has("players") && game.get("players").isJsonArray() ? game.getAsJsonArray("players") : null;
        }
        // The JSON array's text serves as the signature. An identical poll result therefore keeps
        // the existing rows and any accessibility focus on them.
        String signature = RoomMenuHelper.arrayToString(playersArr);
        if (RoomMenuHelper.isAlreadyTagged(playersLayout, signature)) return;
        if (RoomMenuHelper.isInteracting()) return;
        playersLayout.removeAllViews();

        if (game == null) {
            // 未开局：展示 members_info，已上桌的按座位号排在前，旁观者在后
            JsonArray members = roomData != null && roomData.has("members_info") && roomData.get("members_info").isJsonArray()
                    ? roomData.getAsJsonArray("members_info") : null;
            if (members != null) {
                List<JsonObject> seated = new ArrayList<>();
                List<JsonObject> standing = new ArrayList<>();
                for (JsonElement mel : members) {
                    if (!mel.isJsonObject()) continue;
                    JsonObject mo = mel.getAsJsonObject();
                    if (JsonUtils.getBoolean(mo, "seated")) seated.add(mo);
                    else standing.add(mo);
                }
                // Seated members are sorted by ascending seat number, and the seat subtraction is
                // safe for small seat numbers.
                Collections.sort(seated, (a, b) -> JsonUtils.getInt(a, "seat") - JsonUtils.getInt(b, "seat"));
                for (JsonObject mo : seated) {
                    addPlayerRow(String.format(Locale.CHINA, "%d号 %s（已上桌参与）", JsonUtils.getInt(mo, "seat"), JsonUtils.getStringField(mo, "name")), "", 0xFFFFFFFF, JsonUtils.getStringField(mo, "name"), JsonUtils.getInt(mo, "user_id"));
                }
                for (JsonObject mo : standing) {
                    addPlayerRow(String.format(Locale.CHINA, "%s（旁观）", JsonUtils.getStringField(mo, "name")), "", 0xFFB0A8C0, JsonUtils.getStringField(mo, "name"), JsonUtils.getInt(mo, "user_id"));
                }
            }
            return;
        }
        // A game view without `players` leaves the area empty after the earlier `removeAllViews`.
        if (!game.has("players")) return;

        for (JsonElement el : game.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            // 每个人单独一个区域
            LinearLayout section = new LinearLayout(this);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setPadding(10, 8, 10, 8);
            section.setBackgroundColor(0xFF241F33);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sp.setMargins(3, 3, 3, 3);
            section.setLayoutParams(sp);

            int seat = p.has("seat") ? p.get("seat").getAsInt() : 0;
            String name = p.has("name") ? p.get("name").getAsString() : "";
            boolean stood = p.has("stood") && p.get("stood").getAsBoolean();
            boolean busted = p.has("busted") && p.get("busted").getAsBoolean();
            boolean looked = p.has("looked") && p.get("looked").getAsBoolean();
            boolean isTurn = p.has("is_turn") && p.get("is_turn").getAsBoolean();
            int pUserId = JsonUtils.getInt(p, "user_id");
            int me = this.selfState != null ? JsonUtils.getInt(this.selfState, "user_id") : 0;
            // Identifies the user by the `self` id when known, otherwise by the `me` id. When
            // neither id is known, no row is marked as the user.
            boolean isMe = me > 0 ? (pUserId == me) : (this.myUserId > 0 && pUserId == this.myUserId);

            // 内容文本：自己显示真实手牌；结算时显示他人开出的牌；否则显示状态
            String cardText;
            // The user's own section shows real cards, preferring `selfState` and falling back to
            // the player entry. Other players' cards only appear after settlement.
            if (isMe) {
                // 本人：优先取 selfState 的手牌与点数，否则取玩家条目里的
                JsonArray sCards = null;
                float sPoints = 0;
                if (this.selfState != null && this.selfState.has("cards") && this.selfState.get("cards").isJsonArray() && this.selfState.getAsJsonArray("cards").size() > 0) {
                    sCards = this.selfState.getAsJsonArray("cards");
                    sPoints = this.selfState.has("points") ? this.selfState.get("points").getAsFloat() : 0;
                } else if (p.has("cards") && p.get("cards").isJsonArray() && p.getAsJsonArray("cards").size() > 0) {
                    sCards = p.getAsJsonArray("cards");
                    sPoints = p.has("points") ? p.get("points").getAsFloat() : 0;
                }
                if (sCards != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("手牌：");
                    for (int ci = 0; ci < sCards.size(); ci++) {
                        if (ci > 0) sb.append("，");
                        sb.append(formatCard(sCards.get(ci).getAsString()));
                    }
                    sb.append("，总点数 ").append(formatPoints(sPoints)).append(" 点");
                    cardText = sb.toString();
                } else {
                    cardText = "（你的牌稍后显示）";
                }
            } else {
                // 已结算：从最后一次结算记录里按座位号取该玩家的牌
                if (game.has("status") && "settled".equals(game.get("status").getAsString())) {
                    JsonArray lastResultPlayers = (this.lastResult != null && this.lastResult.has("players")) ? this.lastResult.getAsJsonArray("players") : null;
                    String fromResult = null;
                    if (lastResultPlayers != null) {
                        for (JsonElement be : lastResultPlayers) {
                            JsonObject bo = be.getAsJsonObject();
                            if (JsonUtils.getInt(bo, "seat") == seat && bo.has("cards") && bo.get("cards").isJsonArray() && bo.getAsJsonArray("cards").size() > 0) {
                                StringBuilder sb = new StringBuilder("手牌：");
                                JsonArray bc = bo.getAsJsonArray("cards");
                                for (int ci = 0; ci < bc.size(); ci++) { if (ci > 0) sb.append("，"); sb.append(formatCard(bc.get(ci).getAsString())); }
                                if (bo.has("points")) sb.append("，总点数 ").append(formatPoints(bo.get("points").getAsFloat())).append(" 点");
                                String bh = bo.has("hand_name") ? bo.get("hand_name").getAsString() : "";
                                // The hand name is appended unless it is empty, "普通" or "爆牌", the
                                // same exclusions as `formatHandSuffix`.
                                if (bh != null && !bh.isEmpty() && !"普通".equals(bh) && !"爆牌".equals(bh)) sb.append("，").append(bh);
                                fromResult = sb.toString();
                                break;
                            }
                        }
                    }
                    // Without a matching settled entry, a busted player shows the bust tag and
                    // anyone else a generic revealed label.
                    cardText = (fromResult != null) ? fromResult : (busted ? "【爆牌淘汰】" : "（已开牌）");
                } else if (busted) {
                    cardText = "【爆牌淘汰】";
                } else if (stood) {
                    cardText = "【已停牌】";
                } else if (isTurn) {
                    cardText = "【行动中】";
                } else if (looked) {
                    cardText = "已看牌";
                } else {
                    cardText = "未看牌";
                }
            }

            // State tags are ranked busted, then stood, then acting, so a player flagged both
            // busted and stood shows only the bust tag.
            String stateTag = busted ? "【爆牌淘汰】" : stood ? "【已停牌】" : isTurn ? "【行动中】" : "";
            String meTag = isMe ? "【你】" : "";
            String line = String.format(Locale.CHINA, "%d号 %s%s %s", seat, name, meTag, stateTag);

            TextView visualLabel = new TextView(this);
            visualLabel.setText(line);
            visualLabel.setTextColor(isTurn ? 0xFFFFD54F : 0xFFFFFFFF);
            visualLabel.setTextSize(15);
            visualLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            TextView visualInfo = new TextView(this);
            visualInfo.setText(cardText);
            visualInfo.setTextColor(0xFFB0A8C0);
            visualInfo.setTextSize(14);
            // The whole section is read as one description combining the title line and the card
            // line, because the title label is hidden from accessibility.
            section.setContentDescription(line + (cardText.isEmpty() ? "" : "，" + cardText));
            section.addView(visualLabel);
            section.addView(visualInfo);
            Integer ridForMenu = roomId;
            RoomMenuHelper.bindLongPressMenu(this, section, name, pUserId, "shidianban",
                    ridForMenu == null ? -1 : ridForMenu, ownerId);
            playersLayout.addView(section);
        }
    }

    // 牌面转为朗读文本，如 ♠A → 黑桃尖
    private String formatCard(String card) {
        if (card == null || card.length() < 2) return card == null ? "" : card;
        char suit = card.charAt(0);
        String rank = card.substring(1);
        String suitName;
        switch (suit) {
            case '\u2660': suitName = "黑桃"; break;
            case '\u2663': suitName = "梅花"; break;
            case '\u2665': suitName = "红桃"; break;
            case '\u2666': suitName = "方块"; break;
            default: return card;
        }
        switch (rank) {
            case "2": rank = "二"; break;
            case "3": rank = "三"; break;
            case "4": rank = "四"; break;
            case "5": rank = "五"; break;
            case "6": rank = "六"; break;
            case "7": rank = "七"; break;
            case "8": rank = "八"; break;
            case "9": rank = "九"; break;
            case "A": rank = "尖"; break;
            case "J": rank = "沟"; break;
            // "K" is kept as the letter, so the speech engine reads it as is.
            case "K": rank = "K"; break;
            case "Q": rank = "圈"; break;
            case "10": rank = "十"; break;
            default: break;
        }
        return suitName + rank;
    }

    /**
     * Joins the spoken card names with Chinese commas. For example, two cards give "cardA，cardB",
     * and an empty array gives "".
     */
    private String formatCards(JsonArray cards) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement el : cards) {
            if (sb.length() > 0) sb.append("，");
            sb.append(formatCard(el.getAsString()));
        }
        return sb.toString();
    }

    // 牌型后缀：普通与爆牌不读，倍数大于 1 时带上倍数
    private String formatHandSuffix(String hand, int multiplier) {
        if (hand != null && !hand.isEmpty() && !"普通".equals(hand) && !"爆牌".equals(hand)) {
            if (multiplier > 1) return "，" + hand + " " + multiplier + "倍";
            return "，" + hand;
        }
        return "";
    }

    // 邀请机器人上桌
    private void inviteBot() {
        if (roomId == null) return;
        JsonObject req = new JsonObject();
        req.addProperty("room_id", roomId);
        apiService.gameShidianbanRoomAddAi(userToken, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null) {
                    ToastUtil.showToast(ShidianbanActivity.this, "邀请失败");
                    return;
                }
                if (body.get("code").getAsInt() != 0) {
                    ToastUtil.showToast(ShidianbanActivity.this, body.has("message") ? body.get("message").getAsString() : "邀请失败");
                    return;
                }
                ToastUtil.showToast(ShidianbanActivity.this, "已邀请一个机器人");
                TtsManager.getInstance(ShidianbanActivity.this).speakCritical("已邀请机器人");
                loadRoomDetails();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(ShidianbanActivity.this, "网络错误，邀请失败");
            }
        });
    }

    // 开牌记录：弹框列出最近 10 局的赢家
    private void showHistory() {
        Integer rid = roomId;
        if (rid == null) return;
        apiService.gameShidianbanHistory(userToken, rid).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                    speak("加载记录失败");
                    return;
                }
                JsonArray records = body.getAsJsonObject("data").getAsJsonArray("records");
                StringBuilder sb = new StringBuilder("最近开牌记录：\n");
                if (records != null) {
                    int count = Math.min(10, records.size());
                    for (int i = 0; i < count; i++) {
                        JsonObject r = records.get(i).getAsJsonObject();
                        String winner = r.has("winner_name") ? r.get("winner_name").getAsString() : "无(退款)";
                        // `game_no` is read without a presence check for each listed record.
                        sb.append("第").append(r.get("game_no").getAsInt()).append("局 赢家:").append(winner).append("\n");
                    }
                }
                // An empty or missing `records` array shows only the no-records line under the
                // heading.
                if (records == null || records.size() == 0) sb.append("暂无记录");
                new AlertDialog.Builder(ShidianbanActivity.this)
                        .setTitle("开牌记录")
                        .setMessage(sb.toString())
                        .setPositiveButton("关闭", null)
                        .show();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                speak("网络错误");
            }
        });
    }

    // 打开好友邀请页：在房间内邀请当前房间，否则邀请自己开的房间
    private void openInviteFriend() {
        int rid = roomId != null ? roomId : myRoomId;
        if (rid <= 0) {
            speak("请先开房间，再邀请好友");
            return;
        }
        FriendInviteHelper.inviteOnlineFriends(this, "shidianban", rid, false, false);
    }

    // 切回大厅视图
    private void refreshLobbyVisibility() {
        lobbyLayout.setVisibility(View.VISIBLE);
        gameLayout.setVisibility(View.GONE);
        // 有自己开的房间时显示「你开的房间」栏与邀请好友按钮
        boolean ownedRoom = myRoomId > 0;
        if (ownedRoom) {
            ownRoomLayout.setVisibility(View.VISIBLE);
            ownRoomText.setText("你开的房间（房间号 " + myRoomId + "）");
            if (inviteFriendButton != null) inviteFriendButton.setVisibility(View.VISIBLE);
        } else {
            ownRoomLayout.setVisibility(View.GONE);
            if (inviteFriendButton != null) inviteFriendButton.setVisibility(View.GONE);
        }
    }

    // 播报新结算：赢家/输家音效 + 结算朗读
    private void showLastResult(JsonObject lastResult) {
        if (lastResult == null) return;
        int winnerId = JsonUtils.getIntOrDefault(lastResult, "winner_id", -1);
        int me = resolveMyUserId();
        boolean isWinner = winnerId > 0 && winnerId == me;
        if (winnerId > 0) {
            if (isWinner) {
                SoundManager.getInstance(this).playWin(null);
            } else {
                SoundManager.getInstance(this).playLose(null);
            }
        }
        TtsManager.getInstance(this).speakCritical(buildResultMessage(lastResult, isWinner));
    }

    // 切到房间（游戏）视图
    private void showGameLayout() {
        lobbyLayout.setVisibility(View.GONE);
        gameLayout.setVisibility(View.VISIBLE);
        ownRoomLayout.setVisibility(View.GONE);
        // Recording the room here, after the re-sync check in `loadRoomDetails`, keeps the next
        // response from re-arming settlement tracking for the same room.
        syncedRoomId = roomId != null ? roomId : -1L;
    }

    // ========== 口播 ==========

    // 开局播报：座位号、本人底牌，以及当前轮到谁
    private void announceGameStart(JsonObject game) {
        try {
            JsonObject self = game.has("self") && game.get("self").isJsonObject() ? game.getAsJsonObject("self") : null;
            int uid = myUserId > 0 ? myUserId : 0;
            if (uid == 0 && self != null) uid = JsonUtils.getIntOrDefault(self, "user_id", 0);
            int seat = self != null && self.has("seat") ? self.get("seat").getAsInt() : -1;
            // When `self` carries no usable seat, the seat is looked up by user id in the player
            // list. If that also fails, the seat clause is left out.
            if (seat <= 0) seat = findSeat(game, uid);

            StringBuilder sg = new StringBuilder("游戏开始");
            if (seat > 0) sg.append("，你是").append(seatLabel(seat));
            TtsManager.getInstance(this).speakCritical(sg.toString());
            if (self != null) {
                JsonArray cards = self.has("cards") && self.get("cards").isJsonArray() ? self.getAsJsonArray("cards") : null;
                float points = self.has("points") ? self.get("points").getAsFloat() : 0f;
                if (cards != null && cards.size() > 0) {
                    TtsManager.getInstance(this).speakCritical("你的基础牌面是，" + formatCards(cards) + "，共 " + cards.size() + " 张，总点数 " + formatPoints(points) + " 点");
                }
            }
        } catch (Exception ignored) {}

        try {
            int curTurn = JsonUtils.getInt(game, "turn_user_id");
            int uid = myUserId > 0 ? myUserId : 0;
            JsonObject self = game.has("self") && game.get("self").isJsonObject() ? game.getAsJsonObject("self") : null;
            if (uid == 0 && self != null) uid = JsonUtils.getIntOrDefault(self, "user_id", 0);
            if (curTurn != 0) {
                if (curTurn == uid) {
                    try {
                        SoundManager.getInstance(this).playById(EventCodes.YOUR_TURN);
                    } catch (Throwable ignored) {}
                    TtsManager.getInstance(this).speakCritical("该你上牌了，请要牌或停牌");
                } else {
                    int s = findSeat(game, curTurn);
                    TtsManager.getInstance(this).speakCritical("该" + seatLabel(s) + "上牌");
                }
            }
            // Recording the turn user here keeps `loadRoomDetails` from announcing the same turn
            // again right after this call.
            turnUserId = curTurn;
        } catch (Exception ignored) {}
    }

    // 已看过牌时朗读一次自己的手牌
    private void speakOwnHand() {
        if (selfState == null) return;
        JsonArray cards = selfState.has("cards") && selfState.get("cards").isJsonArray() ? selfState.getAsJsonArray("cards") : null;
        float points = selfState.has("points") ? selfState.get("points").getAsFloat() : 0f;
        if (cards != null && cards.size() != 0) {
            TtsManager.getInstance(this).speakCritical("你的手牌，" + formatCards(cards) + "，共 " + cards.size() + " 张，总点数 " + formatPoints(points) + " 点");
        }
    }

    // 点数转为朗读文本，半点读作「点五」
    private String formatPoints(float p) {
        int intPart = (int) p;
        float frac = p - intPart;
        if (Math.abs(frac) < 0.01f) return JsonUtils.toChineseNumber(intPart);
        if (Math.abs(frac - 0.5f) < 0.01f) return JsonUtils.toChineseNumber(intPart) + "点五";
        return String.format(Locale.CHINA, "%.1f", p);
    }

    // 按 user_id 查座位号，找不到返回 -1
    private int findSeat(JsonObject game, int userId) {
        if (game == null || !game.has("players")) return -1;
        for (JsonElement pel : game.getAsJsonArray("players")) {
            if (!pel.isJsonObject()) continue;
            JsonObject pl = pel.getAsJsonObject();
            if (JsonUtils.getInt(pl, "user_id") == userId) return JsonUtils.getIntOrDefault(pl, "seat", -1);
        }
        return -1;
    }

    // 座位号转为「N号玩家」
    private String seatLabel(int seat) {
        return seat + "号玩家";
    }

    /**
     * The guard keeps repeated calls from each poll from stacking several tick loops.
     */
    private void startCountdownTicking() {
        if (countdownTicking) return;
        countdownTicking = true;
        uiHandler.postDelayed(countdownTask, 1000);
    }

    private void stopCountdownTicking() {
        countdownTicking = false;
        uiHandler.removeCallbacks(countdownTask);
    }

    // 上桌/下桌切换
    private void toggleSeat() {
        if (roomId == null) return;
        JsonObject req = new JsonObject();
        req.addProperty("room_id", roomId);
        if (!isSeated) {
            apiService.gameShidianbanRoomSeat(userToken, req).enqueue(new MessageCallback("上桌成功，等待开局"));
            return;
        }
        apiService.gameShidianbanRoomStand(userToken, req).enqueue(new MessageCallback("已下桌"));
    }

    // 每秒刷新倒计时文本；轮到我时最后 5 秒每秒读秒一次
    private void updateCountdownUi() {
        if (!turnActive) return;
        int now = (int) (System.currentTimeMillis() / 1000L);
        if (phase == 1) {
            int sec = Math.max(0, turnDeadline - now);
            statusText.setText(myTurn
                    ? String.format(Locale.CHINA, "轮到你了！决策剩余 %d 秒（要牌或停牌）", sec)
                    : String.format(Locale.CHINA, "牌局进行中…（你的决策剩余 %d 秒）", sec));
            // `lastTickSecond` stops a second tick within the same second. For example, with the
            // deadline at 1000, ticks play at 995 through 999, giving 5 down to 1, and none at 0.
            if (myTurn && sec >= 1 && sec <= 5) {
                if (sec != lastTickSecond) {
                    try {
                        SoundManager.getInstance(this).playCountdownTick();
                    } catch (Throwable ignored) {}
                    lastTickSecond = sec;
                }
            } else {
                // Outside the last five seconds, or when it is not the user's turn, the marker
                // resets so a later turn ticks again.
                lastTickSecond = -1;
            }
        } else if (phase == 2) {
            int sec = Math.max(0, countdownEnd - now);
            statusText.setText(String.format(Locale.CHINA, "已上桌 %d 人，%d 秒后开局", countdownPlayers, sec));
            lastTickSecond = -1;
        }
    }

    /**
     * One lobby row as parsed from the rooms response. Only the room id and the password flag
     * drive joining, and the rest feeds `toString`.
     */
    private static class RoomItem {
        int roomId;
        String ownerName;
        String status;
        int betAmount;
        int seatedCount;
        int memberCount;
        int pot;
        boolean hasPassword;

        RoomItem(int roomId, String ownerName, String status, int betAmount, int seatedCount, int memberCount, int pot, boolean hasPassword) {
            this.roomId = roomId;
            this.ownerName = ownerName;
            this.status = status;
            this.betAmount = betAmount;
            this.seatedCount = seatedCount;
            this.memberCount = memberCount;
            this.pot = pot;
            this.hasPassword = hasPassword;
        }

        @Override
        public String toString() {
            String statusCn;
            if ("playing".equals(status)) statusCn = "进行中";
            else if ("closed".equals(status)) statusCn = "已关闭";
            else statusCn = "等待中";
            String ownerPart = ownerName != null && !ownerName.isEmpty() ? ownerName : "未知";
            String lockPart = hasPassword ? "【加密】" : "";
            return String.format(Locale.CHINA, "%s%s的房间(房主:%s) | 每人押注:%d | 上桌:%d人 | %s",
                    lockPart, ownerPart, ownerPart, betAmount, seatedCount, statusCn);
        }
    }

    /**
     * Shared callback for seat changes. It speaks the server message on an error code and the
     * fixed success text on code 0, then refreshes the room.
     */
    private class MessageCallback implements Callback<JsonObject> {
        private final String message;

        MessageCallback(String message) {
            this.message = message;
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (isFinishing() || isDestroyed()) return;
            JsonObject body = response.body();
            if (body == null || body.get("code") == null) {
                speak("操作失败");
                return;
            }
            if (body.get("code").getAsInt() != 0) {
                String msg = body.has("message") ? body.get("message").getAsString() : "操作失败";
                speak(msg);
                return;
            }
            speak(message);
            loadRoomDetails();
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            speak("网络错误");
        }
    }

    /**
     * Adapter over a fixed list. `loadRoomList` builds a new one per load rather than changing
     * this one, and `adjustListHeight` measures rows through it.
     */
    private class RoomListAdapter extends BaseAdapter {
        private final List<RoomItem> items;

        RoomListAdapter(List<RoomItem> items) {
            this.items = items;
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are plain `TextView`s, so a recycled view can be cast directly and restyled.
            TextView tv = (TextView) (convertView != null ? convertView : new TextView(ShidianbanActivity.this));
            tv.setText(items.get(position).toString());
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(15);
            tv.setPadding(12, 16, 12, 16);
            tv.setBackgroundColor(0xFF2E2940);
            return tv;
        }
    }
}
