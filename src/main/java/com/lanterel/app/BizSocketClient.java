/*
 * Keeps one authenticated WebSocket open to a business path and passes the data object of four
 * update message types to a single listener on the main thread. startConnection arms the client
 * and may first wait for AuthManager to renew the session; connect then builds the URL and opens
 * the socket. The socket listener resets the backoff on open and starts a 60-second heartbeat. On
 * close or failure it clears the socket, asks AuthManager to repair the session and schedules
 * reconnectTask. All timers share one main-looper Handler, and stop cancels them, unregisters from
 * ConnectionManager and closes the socket with code 1000.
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
 * 业务通道的通用 WebSocket 客户端（竞拍 / 游戏 / 红包 / 公告）。
 *
 * 路径通过构造传入；鉴权参数：
 *   ?user_id=&user_type=user&token=
 *
 *   - 60s 客户端 heartbeat
 *   - 指数退避无限重连（2s 起，上限 30s）
 *   - 重连前令牌临近过期（含已过期）时先向服务器重新鉴权再建连
 *   - 服务器关闭（close code >= 4000）或连接失败时触发会话自愈并重连
 */
public class BizSocketClient implements ConnectionManager.ReconnectListener {

    private static final String WS_HOST = "wss://203.0.113.10:18888";

    /**
     * Application context, so the client does not hold on to the screen that created it.
     */
    private final Context context;
    private final String path;

    private OkHttpClient client;
    private WebSocket socket;

    /**
     * Single receiver of update payloads; while null, messages are still parsed but dropped.
     */
    private BizMessageListener listener;

    /**
     * Heartbeats, reconnect attempts and listener delivery all run on this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true; while true nothing is rescheduled. startConnection clears it, and stop or a
     * missing token in connect sets it again.
     */
    private boolean stopped = true;
    /**
     * Delay before the next reconnect attempt, reset to 2000 on open and on a fresh start.
     */
    private long retryDelayMs = 2000;
    /** True while a session renewal started by startConnection is pending. */
    private boolean renewing;
    private static final long MAX_RETRY_DELAY_MS = 30_000;

    /**
     * Sends the heartbeat only while a socket exists and re-posts itself every 60 s until stopped;
     * a failed send is only logged, so the loop continues.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (socket != null) {
                try {
                    socket.send("{\"type\":\"heartbeat\"}");
                } catch (Exception e) {
                    Log.e("BizWS", "heartbeat failed " + path, e);
                }
            }
            if (!stopped) {
                handler.postDelayed(this, 60_000);
            }
        }
    };

    /**
     * Checks stopped again because stop may run after this task was posted.
     */
    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                startConnection();
            }
        }
    };

    public BizSocketClient(Context context, String path) {
        this.context = context.getApplicationContext();
        this.path = path;
    }

    public synchronized void startConnection() {
        String token = Prefs.getToken(context);
        if (token == null || token.isEmpty()) {
            Log.i("BizWS", "无登录 token，跳过 " + path);
            return;
        }
        // Already running with a socket or a pending renewal, so a repeat call, e.g. from
        // reconnect, does nothing.
        if (!stopped && (socket != null || renewing)) {
            return;
        }
        // Only a start from the stopped state resets the backoff; a call from reconnectTask keeps
        // the grown delay so consecutive failures keep backing off.
        if (stopped) {
            retryDelayMs = 2000;
        }
        stopped = false;
        // Drops any queued reconnect so a manual start cannot be followed by a second connect.
        handler.removeCallbacks(reconnectTask);
        // ConnectionManager calls reconnect(), which routes back into this method.
        ConnectionManager.addListener(this);

        // Near expiry, connecting waits for session renewal; connect then runs from the callback
        // whatever the result, unless stopped meanwhile.
        if (AuthManager.isTokenNearExpiry(token)) {
            Log.i("BizWS", "令牌临近过期，重连前先向服务器重新鉴权（账号密码登录换最新令牌）" + path);
            renewing = true;
            AuthManager.ensureSessionAsync(context, this::onTokenRefreshed);
            return;
        }

        connect();
    }

    /**
     * The renewal result is ignored, because the connect is attempted either way. A callback
     * arriving after stop (which clears renewing) or after stopping opens nothing.
     */
    private synchronized void onTokenRefreshed(int result) {
        if (stopped || !renewing) {
            return;
        }
        renewing = false;
        connect();
    }

    /**
     * Runs only from the synchronized methods above. A token that has disappeared since the check
     * sets stopped, so no retry loop starts.
     */
    private void connect() {
        String token = Prefs.getToken(context);
        if (token == null || token.isEmpty()) {
            stopped = true;
            return;
        }
        try {
            // The token is URL-encoded because it travels as a query parameter.
            String encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.toString());
            String wsUrl = ApiClient.url(WS_HOST) + path + "?user_id=" + Prefs.getUserId(context) + "&user_type=user&token=" + encodedToken;
            // One OkHttpClient is built lazily and reused for every reconnect; its 30 s protocol
            // pings are separate from the 60 s application heartbeat.
            if (client == null) {
                client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                        .pingInterval(30, TimeUnit.SECONDS)
                        .build();
            }
            Request request = new Request.Builder()
                    .url(wsUrl)
                    .build();
            // Returns at once; the outcome arrives on socketListener. This reference is what
            // onClosed and onFailure compare against to ignore stale sockets.
            socket = client.newWebSocket(request, socketListener);
        } catch (Exception e) {
            Log.e("BizWS", "connect error " + path, e);
            // An exception while building the request enters the same backoff as a failed
            // connection.
            scheduleReconnect();
        }
    }

    /**
     * Posts with the current delay, then doubles it up to the cap. The first retry waits 2 s, then
     * 4 s, 8 s and 16 s; after that it waits 30 s each time, because 32000 is capped to 30000.
     */
    private void scheduleReconnect() {
        if (stopped) {
            return;
        }
        handler.postDelayed(reconnectTask, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);
    }

    /**
     * Clearing renewing makes a pending renewal callback a no-op. Nulling socket makes the later
     * onClosed for this socket fall into the stale-socket return, so no reconnect is scheduled.
     */
    public synchronized void stop() {
        stopped = true;
        renewing = false;
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(reconnectTask);
        ConnectionManager.removeListener(this);
        WebSocket s = socket;
        if (s != null) {
            try {
                s.close(1000, "client stop");
            } catch (Exception ignored) {
            }
            socket = null;
        }
    }

    @Override
    public void reconnect() {
        startConnection();
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.i("BizWS", "业务 WS 已连接 " + path);
            // A successful open resets the backoff, so the next outage starts again at 2 s.
            retryDelayMs = 2000;
            // Removing first keeps a reopened socket from leaving two heartbeat loops running.
            handler.removeCallbacks(heartbeatTask);
            handler.postDelayed(heartbeatTask, 60_000);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleMessage(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close frame with a normal close so the handshake completes and
            // onClosed follows.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i("BizWS", "业务 WS 已关闭 " + path + " code=" + code);
            // Callbacks from a socket already replaced or stopped must not clear the current
            // socket or schedule an extra reconnect.
            if (webSocket != socket) {
                return;
            }
            socket = null;
            handler.removeCallbacks(heartbeatTask);
            // Close codes of 4000 and above are application-defined in the WebSocket standard. For
            // them the session is repaired in the background, but a reconnect is still scheduled.
            if (code >= 4000) {
                Log.w("BizWS", "服务器关闭(code=" + code + " " + path + ")，触发会话自愈并重连（不永久放弃）");
                AuthManager.ensureSessionAsync(context, null);
            }
            scheduleReconnect();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e("BizWS", "业务 WS 失败 " + path + ": " + t.getMessage());
            if (webSocket != socket) {
                return;
            }
            socket = null;
            handler.removeCallbacks(heartbeatTask);
            // Every failure of the current socket triggers session repair before the backoff
            // retry.
            AuthManager.ensureSessionAsync(context, null);
            scheduleReconnect();
        }
    };

    /**
     * Runs on OkHttp's reader thread. Non-object JSON or a non-string type throws and is only
     * logged. A missing type becomes "" and falls to default.
     */
    private void handleMessage(String payload) {
        try {
            JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
            String type = json.has("type") ? json.get("type").getAsString() : "";
            switch (type) {
                case "connected":
                    Log.i("BizWS", "业务 WS 连接确认 " + path);
                    break;
                case "auction_update":
                case "game_update":
                case "redpacket_update":
                case "notice_new":
                    // Only an object-valued data field is forwarded; for example
                    // {"type":"game_update","data":[]} is dropped.
                    if (json.has("data") && json.get("data").isJsonObject()) {
                        JsonObject data = json.getAsJsonObject("data");
                        // The screens' listeners touch their views, so they run on the main thread.
                        handler.post(() -> {
                            // The listener is read when the posted task runs, so one replaced or
                            // cleared in between decides whether the message is delivered.
                            if (listener != null) {
                                listener.onMessage(data);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("BizWS", "解析业务 WS 消息失败: " + payload, e);
        }
    }

    /**
     * Replaces the single listener; passing null stops delivery.
     */
    public void setMessageListener(BizMessageListener l) {
        this.listener = l;
    }

    /**
     * Receives the data object of an update message, always on the main thread.
     */
    public interface BizMessageListener {
        void onMessage(JsonObject data);
    }
}
