/*
 * Keeps one app-wide WebSocket connection to the broadcast gateway and turns each incoming JSON
 * text message into sounds, speech, popups or game-board updates. start() checks the stored login
 * token, registers with ConnectionManager for reconnect callbacks, and either connects at once or
 * first asks AuthManager to refresh a near-expiry token, continuing in onSessionRefreshed. The
 * listener callbacks update the shared webSocket field, the stopped flag and the backoff delay;
 * ordinary closes and failures of the current socket go through scheduleReconnect, which posts
 * reconnectTask back into start() on a main-thread handler. A heartbeat runs every 60 seconds
 * while connected, and stop() cancels both posted tasks and closes the socket.
 */
package com.lanterel.app;

import com.lanterel.app.api.ApiClient;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import com.lanterel.app.api.ClientBuilderConfigurer;

import okio.ByteString;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;

public class BroadcastSoundClient implements ConnectionManager.ReconnectListener {
    /**
     * Single shared client, created lazily inside the synchronized getInstance.
     */
    private static BroadcastSoundClient instance;

    private final Context context;

    private WebSocket webSocket;

    private OkHttpClient httpClient;

    /**
     * Epoch read from ConnectionEpochs at every start(), even one that returns early, and passed
     * to handleKick together with the kick reason.
     */
    private long sessionEpoch = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts true, so the first start() resets the backoff and proceeds; while true,
     * scheduleReconnect and reconnectTask do nothing.
     */
    private boolean stopped = true;

    /**
     * Delay for the next reconnect; reset to 2000 ms on a successful open or on a start from the
     * stopped state, doubled after each scheduled retry up to 30000 ms.
     */
    private long reconnectDelayMs = 2000;

    private final Runnable heartbeatTask = new Runnable() {

        @Override
        public void run() {
            if (BroadcastSoundClient.this.webSocket != null) {
                try {
                    BroadcastSoundClient.this.webSocket.send("{\"type\":\"heartbeat\"}");
                } catch (Exception exception) {
                    Log.e("BroadcastSound", "heartbeat send failed", exception);
                }
            }
            // The task reposts itself every 60 seconds until stopped, or until a close or failure
            // of the current socket removes it.
            if (!BroadcastSoundClient.this.stopped) {
                BroadcastSoundClient.this.handler.postDelayed(this, 60000);
            }
        }
    };

    private final Runnable reconnectTask = new Runnable() {

        @Override
        public void run() {
            // A stop() after this was posted turns it into a no-op, although stop() also removes
            // it from the handler.
            if (!BroadcastSoundClient.this.stopped) {
                BroadcastSoundClient.this.start();
            }
        }
    };

    private final WebSocketListener socketListener = new WebSocketListener() {

        // Connection opened
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.i("BroadcastSound", "广播音效 WebSocket 已连接");
            // A successful open resets the backoff, so the next outage retries after 2 seconds
            // again.
            BroadcastSoundClient.this.reconnectDelayMs = 2000;
            // Removing any pending heartbeat first keeps a single heartbeat chain when a new
            // socket opens after a reconnect.
            BroadcastSoundClient.this.handler.removeCallbacks(BroadcastSoundClient.this.heartbeatTask);
            BroadcastSoundClient.this.handler.postDelayed(BroadcastSoundClient.this.heartbeatTask, 60000);
        }

        // Text message received
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            BroadcastSoundClient.this.handleMessage(text);
        }

        // Binary message received
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }

        // Remote side is closing
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the normal code 1000 so the close handshake
            // completes and onClosed follows.
            webSocket.close(1000, null);
        }

        // Connection closed
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i("BroadcastSound", "广播音效 WebSocket 已关闭 code=" + code);
            // A socket that has already been replaced or stopped must not touch the current state.
            if (webSocket != BroadcastSoundClient.this.webSocket) {
                return;
            }
            // Clearing the field makes start() treat the client as running but disconnected when
            // reconnectTask calls it.
            BroadcastSoundClient.this.webSocket = null;
            BroadcastSoundClient.this.handler.removeCallbacks(BroadcastSoundClient.this.heartbeatTask);
            // Close codes from 4000 up are server-side rejections: no automatic reconnect
            if (code >= 4000) {
                Log.i("BroadcastSound", "服务器主动拒绝(code=" + code + ")，停止自动重连，等待下次 connect()");
                // For example code 4001 leaves the client down until start() is called again,
                // while code 1001 goes to scheduleReconnect.
                BroadcastSoundClient.this.stopped = true;
                ConnectionManager.removeListener(BroadcastSoundClient.this);
            } else {
                BroadcastSoundClient.this.scheduleReconnect();
            }
        }

        // Connection failed
        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            Log.e("BroadcastSound", "广播音效 WebSocket 失败: " + throwable.getMessage());
            // Likewise a replaced socket that fails while closing leaves the current one alone.
            if (BroadcastSoundClient.this.webSocket != null && webSocket != BroadcastSoundClient.this.webSocket) {
                return;
            }
            BroadcastSoundClient.this.webSocket = null;
            BroadcastSoundClient.this.handler.removeCallbacks(BroadcastSoundClient.this.heartbeatTask);
            BroadcastSoundClient.this.scheduleReconnect();
        }
    };

    private BroadcastSoundClient(Context context) {
        // The application context is kept so the long-lived singleton does not hold an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls share one instance; the context passed on later calls
     * is ignored.
     */
    public static synchronized BroadcastSoundClient getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastSoundClient(context);
        }
        return instance;
    }

    public synchronized void start() {
        this.sessionEpoch = ConnectionEpochs.getEpoch();
        String token = Prefs.getToken(this.context);
        if (token == null || token.isEmpty()) {
            Log.i("BroadcastSound", "无登录 token，跳过广播音效连接");
            return;
        }
        // Three cases: stopped means a full start; running with a null socket (after a close or
        // failure) reconnects keeping the grown backoff; running with a socket does nothing.
        if (this.stopped || this.webSocket == null) {
            // Only a start from the stopped state resets the backoff, so retries keep doubling it.
            if (this.stopped) this.reconnectDelayMs = 2000;
            this.stopped = false;
            // A queued reconnectTask is dropped so it cannot trigger a second start.
            this.handler.removeCallbacks(this.reconnectTask);
            ConnectionManager.addListener(this);
            // Foreground starts with a near-expiry token refresh first and connect from the
            // callback; background starts skip the refresh and use the current token.
            if (AuthManager.isTokenNearExpiry(token)) {
                if (!KaixinApplication.isAppInForeground) {
                    Log.i("BroadcastSound", "App 在后台，跳过重连前自愈，直接用现有令牌建连");
                    connect();
                    return;
                }
                Log.i("BroadcastSound", "令牌临近过期，重连前先向服务器重新鉴权（账号密码登录换最新令牌）");
                // webSocket stays null until the refresh callback connects, so a start() in
                // between passes the check above again.
                AuthManager.ensureSessionAsync(this.context, this::onSessionRefreshed);
                return;
            }
            connect();
        }
    }

    public synchronized void stop() {
        this.stopped = true;
        this.handler.removeCallbacks(this.heartbeatTask);
        this.handler.removeCallbacks(this.reconnectTask);
        ConnectionManager.removeListener(this);
        // The field is cleared right after close, so the later onClosed for this socket sees a
        // different socket and returns without reconnecting.
        if (this.webSocket != null) {
            try {
                this.webSocket.close(1000, "client stop");
            } catch (Exception ignored) {
            }
            this.webSocket = null;
        }
    }

    /**
     * Rereads the token rather than taking it from start(), so a token saved by a session refresh
     * is the one used.
     */
    private void connect() {
        String token;
        token = Prefs.getToken(this.context);
        if (token == null || token.isEmpty()) {
            this.stopped = true;
            return;
        }

        try {
            // The token is URL-encoded so characters such as + or / survive inside the query
            // string.
            String wsUrl = ApiClient.url("wss://203.0.113.10:18888/ws/broadcast-gw?token=") + URLEncoder.encode(token, StandardCharsets.UTF_8.toString());
            // One OkHttp client is built on first connect and reused for every reconnect; the
            // 30-second ping lets a dead connection surface through onFailure.
            if (this.httpClient == null) {
                this.httpClient = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                        .pingInterval(30L, TimeUnit.SECONDS)
                        .build();
            }
            Request request = new Request.Builder().url(wsUrl).build();
            // newWebSocket returns at once and connects in the background; the field is set before
            // onOpen, which is why the callbacks compare their socket with it.
            this.webSocket = this.httpClient.newWebSocket(request, this.socketListener);
        } catch (Exception e) {
            Log.e("BroadcastSound", "connect error", e);
            // An exception while building the URL or request is treated like a failed connection
            // and enters the backoff.
            scheduleReconnect();
        }
    }

    @Override
    public void reconnect() {
        start();
    }

    /**
     * The status is not inspected. connect() rereads the stored token, so whatever token is
     * present after the refresh attempt is used. A second refresh that ends after the first one
     * connected opens nothing.
     */
    private void onSessionRefreshed(int status) {
        if (this.stopped || this.webSocket != null) {
            return;
        }
        connect();
    }

    // Exponential backoff, capped at 30 seconds
    private void scheduleReconnect() {
        if (this.stopped) {
            return;
        }
        // Worked sequence from 2000 ms: retries wait 2, 4, 8, 16, then 30 seconds, and stay at 30
        // until an open or a fresh start resets it.
        this.handler.postDelayed(this.reconnectTask, this.reconnectDelayMs);
        this.reconnectDelayMs = Math.min(this.reconnectDelayMs * 2, 30000);
    }

    /**
     * Each message is matched by its type field; any parse or type error is caught below and the
     * message is logged and dropped.
     */
    private void handleMessage(String msg) {
        try {
            JsonObject data;
            JsonObject action;
            JsonObject json = JsonParser.parseString(msg).getAsJsonObject();
            // A missing type becomes the empty string, which matches no branch.
            String type = json.has("type") ? json.get("type").getAsString() : "";

            if ("kicked".equals(type)) {
                String reason = "";
                if (json.has("data") && json.get("data").isJsonObject()) {
                    data = json.getAsJsonObject("data");
                    if (data.has("reason") && data.get("reason").isJsonPrimitive()) {
                        reason = data.get("reason").getAsString();
                    }
                }
                Log.i("BroadcastSound", "收到被踢消息: " + reason);
                // Stopping first sets stopped, so the close that follows schedules no reconnect
                // before ConnectionEpochs handles the kick.
                stop();
                ConnectionEpochs.handleKick(this.context, reason, this.sessionEpoch);
                return;
            }

            if ("couple_gift_broadcast".equals(type) && json.has("content")) {
                // The gift broadcast plays only when gift notifications are enabled.
                if (Prefs.getGiftNotifyEnabled(this.context)) {
                    String content;
                    String sound = json.has("sound") ? json.get("sound").getAsString() : "";
                    content = json.get("content").getAsString();
                    SoundManager.getInstance(this.context).playGiftBroadcastDebounced(sound, content);
                    Log.i("BroadcastSound", "礼物广播(兜底通道): " + content);
                    return;
                }
                return;
            }

            if ("couple_gift_to_you".equals(type) && json.has("content")) {
                String content;
                boolean hasSelf = json.has("self");
                // A self value of true is skipped; a present false bypasses the cooldown; with no
                // self field the gift plays only once GiftSuppression.lastGiftCooldownUntil has
                // passed.
                if (hasSelf && json.get("self").getAsBoolean()) {
                    return;
                }
                if (hasSelf || System.currentTimeMillis() >= GiftSuppression.lastGiftCooldownUntil) {
                    // Either the gift setting or the friend-gift setting is enough to play it.
                    if (Prefs.getGiftNotifyEnabled(this.context) || Prefs.getFriendGiftNotifyEnabled(this.context)) {
                        String sound = json.has("sound") ? json.get("sound").getAsString() : "";
                        content = json.get("content").getAsString();
                        SoundManager.getInstance(this.context).playGiftBroadcastDebounced(sound, content);
                        Log.i("BroadcastSound", "定向礼物(兜底通道): " + content);
                        return;
                    }
                    return;
                }
                return;
            }

            if ("live_reminder".equals(type) && json.has("data") && json.get("data").isJsonObject()) {
                LiveReminderAlert.show(this.context, json.getAsJsonObject("data"));
                return;
            }

            if ("broadcast_sound".equals(type) && json.has("sound")) {
                String sound = json.get("sound").getAsString();
                Log.i("BroadcastSound", "收到广播音效指令: " + sound);
                SoundManager.getInstance(this.context).playBroadcastKind(sound);
            }

            if ("mining_event".equals(type) && json.has("data")) {
                // A data value that is not an object throws here and ends in the outer catch.
                data = json.getAsJsonObject("data");
                String event = data.has("event") ? data.get("event").getAsString() : "";
                String minText = data.has("text") ? data.get("text").getAsString() : "";
                // open updates a cell count; blast advances the game and speaks any text; gift
                // always speaks its text; snatch marks the cell and speaks only during a race;
                // other events speak only during a race.
                if ("open".equals(event) && data.has("x") && data.has("y")) {
                    SceneGameActivity.updateCellCount(data.get("x").getAsInt(), data.get("y").getAsInt());
                } else if ("blast".equals(event)) {
                    SceneGameActivity.autoProgress();
                    if (!minText.isEmpty()) {
                        Log.i("BroadcastSound", "矿区推送(" + event + "): " + minText);
                        BroadcastTts.getInstance(this.context).speakMining(minText);
                    }
                } else if ("gift".equals(event)) {
                    if (!minText.isEmpty()) {
                        Log.i("BroadcastSound", "矿区推送(" + event + "): " + minText);
                        BroadcastTts.getInstance(this.context).speakMining(minText);
                    }
                } else if ("snatch".equals(event) && data.has("x") && data.has("y")) {
                    SceneGameActivity.markCellOpened(data.get("x").getAsInt(), data.get("y").getAsInt());
                    if (!minText.isEmpty() && SceneGameActivity.isRaceActive()) {
                        Log.i("BroadcastSound", "矿区推送(" + event + "): " + minText);
                        BroadcastTts.getInstance(this.context).speakMining(minText);
                    }
                } else if (!minText.isEmpty() && SceneGameActivity.isRaceActive()) {
                    Log.i("BroadcastSound", "矿区推送(" + event + "): " + minText);
                    BroadcastTts.getInstance(this.context).speakMining(minText);
                }
            }

            if ("broadcast_tts".equals(type) && json.has("content")) {
                String gameKey;
                String content = json.get("content").getAsString();
                Log.i("BroadcastSound", "收到开房间/红包广场 TTS 广播: " + content);

                BroadcastTts ttsEngine = BroadcastTts.getInstance(this.context);
                if (json.has("action") && json.get("action").isJsonObject()) {
                    action = json.getAsJsonObject("action");
                } else {
                    action = null;
                }
                // Red-packet text is always spoken and skips the per-game switch; the invite popup
                // appears only when red packets are enabled.
                if (content.contains("红包广场有")) {
                    ttsEngine.speakRedPacket(content);
                    if (Prefs.getRedPacketEnabled(this.context)) {
                        InvitePopup.show(action, content);
                        return;
                    }
                    return;
                }
                // Mining text is spoken without a popup and without the per-game switch.
                if (content.contains("寻宝挖矿")) {
                    ttsEngine.speakMining(content);
                    return;
                }
                gameKey = GameTextParser.detectGameKey(content);
                // Content with no detected game key is never filtered; a detected key is spoken
                // only when that game's broadcast switch is on.
                if (gameKey != null && !Prefs.getGameBroadcastEnabled(this.context, gameKey)) {
                    Log.i("BroadcastSound", "广播被「" + GameTextParser.keyToName(gameKey) + "」玩法开关屏蔽: " + content);
                    return;
                }
                ttsEngine.speakGeneral(content);
                // action is null when the message has no action object.
                InvitePopup.show(action, content);
            }

        } catch (Exception e) {
            Log.e("BroadcastSound", "解析广播消息失败: " + msg, e);
        }
    }
}
