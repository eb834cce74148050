/*
 * Keeps one game-gateway WebSocket open for a game type, optional room and optional coin type, and
 * passes parsed messages to a listener on the main thread. connect() records the kick epoch and
 * checks the stored token. It then registers with ConnectionManager and either opens the socket
 * through doConnect() or first renews the session when the token is near expiry. The OkHttp
 * listener starts heartbeats on open; when the current socket closes or fails, it clears ws and
 * queues a delayed connect(). The stopped flag and ws are the shared state that stop(), the
 * runnables and the callbacks all check.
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

/**
 * 牌局 WS：`/ws/game-gw/{game}`（牌局网关，推送对局消息）。
 *
 * <p>
 * <ul>
 *   <li>连接成功后每 60s 发送心跳 {@code {"type":"heartbeat"}}。</li>
 *   <li>断开或失败后按 2s 起、翻倍、最长 30s 的间隔重连。</li>
 *   <li>令牌临近过期时先向服务器重新鉴权，成功后再建连。</li>
 * </ul>
 * </p>
 */
public class GameWebSocketClient implements ConnectionManager.ReconnectListener {

    private static final String TAG = "GameWS";

    /**
     * This application-level JSON heartbeat runs every 60 s, separately from the 30 s protocol
     * ping configured on the OkHttp client.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 60_000L;
    private static final long RECONNECT_MIN_MS = 2_000L;
    private static final long RECONNECT_MAX_MS = 30_000L;

    /** 单次连接的 epoch 快照 */
    private long myKickEpoch = 0;

    public interface MessageListener {
        void onMessage(String type, JsonObject data);
    }

    private final Context appCtx;
    private final String gameType;
    private final Integer roomId;
    private final String coinType;
    /**
     * Both handlers are bound to the main looper, so the heartbeat and reconnect timers and the
     * message listener all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpClient client;
    private WebSocket ws;
    private MessageListener updateListener;

    /**
     * Starts true so the first connect() resets the backoff. It becomes true again after stop() or
     * when doConnect() finds no token, and both runnables read it to stop rescheduling.
     */
    private boolean stopped = true;
    private long reconnectDelayMs = RECONNECT_MIN_MS;

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // ws is read once into a local so a concurrent clear cannot turn it null between the
            // check and the send.
            WebSocket cur = ws;
            if (cur != null) {
                try {
                    cur.send("{\"type\":\"heartbeat\"}");
                } catch (Exception e) {
                    Log.e(TAG, "heartbeat failed " + gameType, e);
                }
            }
            if (!stopped) {
                // The runnable keeps rescheduling while not stopped, even when no socket exists at
                // that moment.
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        }
    };

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-checks stopped because the retry was posted before it runs, and the client may
            // have been stopped in between.
            if (stopped) return;
            connect();
        }
    };

    private final WebSocketListener wsListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.i(TAG, "牌局 WS 已连接 " + gameType + " room=" + roomId);
            // Resetting here makes the first failure after a successful open wait 2 s again.
            // Removing the callback before posting keeps a single heartbeat chain pending.
            reconnectDelayMs = RECONNECT_MIN_MS;
            handler.removeCallbacks(heartbeatRunnable);
            handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Replies with normal close code 1000 so the closing handshake completes and onClosed
            // follows.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "牌局 WS 已关闭 " + gameType + " code=" + code);
            // Ignores callbacks from a socket that stop() already dropped or a newer connect
            // replaced, so a stale close neither nulls the live ws nor queues an extra retry.
            if (webSocket != ws) return;
            ws = null;
            handler.removeCallbacks(heartbeatRunnable);
            // Codes from 4000 upward are the application-defined range in the WebSocket standard.
            // Here they add an asynchronous session refresh, and a retry is scheduled either way.
            if (code >= 4000) {
                Log.w(TAG, "服务器关闭(code=" + code + " " + gameType + ")，触发会话自愈并重连（不永久放弃）");
                AuthManager.ensureSessionAsync(appCtx, null);
            }
            scheduleReconnect();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "牌局 WS 失败 " + gameType + ": " + t.getMessage());
            if (webSocket != ws) return;
            ws = null;
            handler.removeCallbacks(heartbeatRunnable);
            AuthManager.ensureSessionAsync(appCtx, null);
            scheduleReconnect();
        }
    };

    public GameWebSocketClient(Context context, String gameType, Integer roomId) {
        this(context, gameType, roomId, null);
    }

    public GameWebSocketClient(Context context, String gameType, Integer roomId, String coinType) {
        this.appCtx = context.getApplicationContext();
        this.gameType = gameType;
        this.roomId = roomId;
        this.coinType = coinType;
    }

    /**
     * Returns without change when the client is already running with a socket. From the stopped
     * state the backoff restarts at 2 s; a retry call keeps the grown delay.
     */
    public synchronized void connect() {
        // ★ 每次 connect() 快照当前 epoch
        myKickEpoch = ConnectionEpochs.getEpoch();

        String token = Prefs.getToken(appCtx);
        // Returns before touching stopped, so a retry that lands here schedules no further retry.
        if (token == null || token.isEmpty()) {
            Log.i(TAG, "无登录 token，跳过 " + gameType);
            return;
        }
        if (!stopped && ws != null) return;
        if (stopped) reconnectDelayMs = RECONNECT_MIN_MS;
        stopped = false;
        // Drops any queued retry so it cannot start a second connection alongside this one.
        handler.removeCallbacks(reconnectRunnable);

        ConnectionManager.addListener(this);

        // 重连前若令牌临近过期，先向服务器重新鉴权（账号密码登录换最新令牌），鉴权完成后再建连。
        if (AuthManager.isTokenNearExpiry(token)) {
            Log.i(TAG, "令牌临近过期，重连前先向服务器重新鉴权（账号密码登录换最新令牌）" + gameType);
            // doConnect() runs whatever the renewal result r is. It rereads the token from Prefs,
            // so a renewed token is the one used.
            AuthManager.ensureSessionAsync(appCtx, r -> doConnect());
        } else {
            doConnect();
        }
    }

    /** 建立 WS 连接（不重复初始化 client） */
    private void doConnect() {
        // A second renewal's callback finds the socket already opened by the first.
        if (stopped || ws != null) return;
        String token = Prefs.getToken(appCtx);
        if (token == null || token.isEmpty()) {
            stopped = true;
            return;
        }
        try {
            // The token goes into the query string, so it is URL-encoded; roomId and coinType are
            // appended as they are.
            String encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.toString());
            StringBuilder url = new StringBuilder();
            url.append(ApiClient.url("wss://203.0.113.10:18888"))
                    .append("/ws/game-gw/").append(gameType)
                    .append("?token=").append(encodedToken);
            if (roomId != null) url.append("&room_id=").append(roomId);
            if (coinType != null) url.append("&coin_type=").append(coinType);

            // The client is built once and reused across reconnects. Its 30 s ping lets OkHttp
            // notice a dead link and report onFailure.
            if (client == null) {
                client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                        .pingInterval(30L, TimeUnit.SECONDS)
                        .build();
            }
            Request req = new Request.Builder().url(url.toString()).build();
            // newWebSocket returns before the handshake, so ws is non-null while the connection is
            // still pending, and later connect calls return early.
            ws = client.newWebSocket(req, wsListener);
        } catch (Exception e) {
            Log.e(TAG, "connect error " + gameType, e);
            scheduleReconnect();
        }
    }

    /**
     * The wait doubles after each scheduled retry and is capped at 30s, giving 2s, 4s, 8s, 16s,
     * 30s, 30s. It drops back to 2s in a connect() from the stopped state and in the listener
     * callback that starts heartbeats.
     */
    private void scheduleReconnect() {
        // Nothing is queued once stopped, so a close caused by stop() does not restart the
        // connection.
        if (stopped) return;
        handler.postDelayed(reconnectRunnable, reconnectDelayMs);
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, RECONNECT_MAX_MS);
    }

    @Override
    public void reconnect() {
        // Routed through connect(), so a running client with a live socket is left as it is.
        connect();
    }

    private void handleMessage(String text) {
        try {
            // Text that is not a JSON object throws, is logged below, and is dropped.
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();

            // A missing type becomes "" and falls through to generic delivery with an empty type.
            String type = root.has("type") ? root.get("type").getAsString() : "";

            if ("kicked".equals(type)) {
                String reasonStr = "";
                if (root.has("data") && root.get("data").isJsonObject()) {
                    JsonObject dataObj = root.getAsJsonObject("data");
                    if (dataObj.has("reason") && dataObj.get("reason").isJsonPrimitive()) {
                        reasonStr = dataObj.get("reason").getAsString();
                    }
                }
                Log.i(TAG, "收到被踢消息 " + gameType + ": " + reasonStr);
                // Stopping first cancels timers and closes the socket, so no reconnect follows the
                // kick.
                stop();
                // 传入本次连接时的 epoch 快照
                ConnectionEpochs.handleKick(appCtx, reasonStr, myKickEpoch);
                return;
            }

            if ("heartbeat".equals(type)) return;

            JsonObject data;
            // jinhua_pk and jinhua_allin messages hand over the whole root. The others get their
            // data object, or an empty object, so the listener never receives null data.
            if (type != null && (type.startsWith("jinhua_pk") || type.startsWith("jinhua_allin"))) {
                data = root;
            } else if (root.has("data") && root.get("data").isJsonObject()) {
                data = root.getAsJsonObject("data");
            } else {
                data = new JsonObject();
            }

            mainHandler.post(() -> {
                // The listener is read when the posted task runs, so clearing it in between drops
                // that message.
                if (updateListener != null) updateListener.onMessage(type, data);
            });
        } catch (Exception e) {
            Log.e(TAG, "解析牌局 WS 消息失败: " + text, e);
        }
    }

    public void setUpdateListener(MessageListener listener) {
        this.updateListener = listener;
    }

    public synchronized void stop() {
        stopped = true;
        handler.removeCallbacks(heartbeatRunnable);
        handler.removeCallbacks(reconnectRunnable);
        ConnectionManager.removeListener(this);
        if (ws != null) {
            try {
                // The later onClosed for this socket returns early because ws is cleared right
                // after.
                ws.close(1000, "client stop");
            } catch (Exception ignored) {
            }
            ws = null;
        }
    }
}
