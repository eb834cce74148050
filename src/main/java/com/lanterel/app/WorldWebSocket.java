/*
 * Keeps one app-wide WebSocket to the world channel, opened with the stored login token in the
 * query string, and dispatches its JSON text messages to the registered chat and broadcast
 * listeners. The stopped flag and the current socket drive the lifecycle: connect arms it and
 * opens a socket (after a session refresh when the app is in the foreground and the token is near
 * expiry), close or failure of the current socket schedules a backoff retry, and disconnect
 * disarms everything. Retries and heartbeats run on a main-looper Handler while OkHttp callbacks
 * arrive on its own threads, so socket is compared and cleared under the instance lock.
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 世界频道 WebSocket 客户端
 *
 * 接收世界聊天、撤回、广播与被踢消息，连接期间定时发送心跳
 */
public class WorldWebSocket implements ConnectionManager.ReconnectListener {

    private static final String TAG = "WorldWS";

    /**
     * Sent as an application text message, separate from the 30 s ping frames OkHttp sends itself.
     */
    private static final int HEARTBEAT_INTERVAL_MS = 60000;

    public interface WorldBroadcastListener {
        void onBroadcast(JsonObject data);
    }

    /** 世界群聊消息监听器 */
    public interface WorldChatListener {
        void onChatMessage(JsonObject data);
        void onChatRecalled(int messageId);
    }

    private static WorldWebSocket instance;

    private WebSocket socket;
    private final Handler mainHandler;
    private WorldBroadcastListener broadcastListener;
    private WorldChatListener chatListener;
    private final Context appContext;
    /**
     * True at first, after disconnect(), and when openSocket finds no token; while true,
     * heartbeats and retries stop rescheduling.
     */
    private boolean stopped = true;
    private OkHttpClient client;
    /**
     * Set from ConnectionEpochs on every connect() call, even one that returns early for lack of a
     * token, and handed to handleKick.
     */
    private long lastConnectTime = 0L;
    /**
     * Retry backoff starts at 2000 ms and doubles with each scheduled retry, capped at 10000 ms.
     * Both a connect() from the stopped state and a successful open reset it to 2000.
     */
    private long retryDelayMs = 2000L;
    /**
     * Sends only while a socket exists, and reposts itself every 60 s until stopped; onOpen starts
     * it, and close, failure and disconnect remove it.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (socket != null) {
                try {
                    socket.send("{\"type\":\"heartbeat\"}");
                } catch (Exception e) {
                    Log.e(TAG, "heartbeat send failed", e);
                }
            }
            if (!stopped) {
                mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        }
    };
    /**
     * Posted by scheduleRetry; checks stopped again because disconnect() may have run after it was
     * posted.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stopped) connect();
        }
    };

    private final WebSocketListener wsListener = new WebSocketListener() {

        @Override
        public void onOpen(WebSocket ws, Response response) {
            Log.i(TAG, "世界 WebSocket 已连接");
            retryDelayMs = 2000L;
            // Removing first keeps repeated opens from stacking two heartbeat chains.
            mainHandler.removeCallbacks(heartbeatRunnable);
            mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            handleMessage(text);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Answers the server's close with a normal 1000 close so the handshake completes and
            // onClosed follows.
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            Log.i(TAG, "世界 WebSocket 已关闭 code=" + code);
            // disconnect() nulls socket before its close finishes, so that socket's onClosed
            // returns here without scheduling a retry.
            synchronized (WorldWebSocket.this) {
                if (ws != socket) return;   // 旧连接迟到的回调，不影响当前连接
                socket = null;
            }
            mainHandler.removeCallbacks(heartbeatRunnable);
            // code >= 4000 表示服务器主动关闭
            if (code >= 4000) {
                if (KaixinApplication.isAppInForeground) {
                    Log.w(TAG, "服务器关闭(code=" + code + ")，触发会话自愈并重连（不永久放弃）");
                    AuthManager.ensureSessionAsync(appContext, null);
                } else {
                    Log.w(TAG, "服务器关闭(code=" + code + ")，App 在后台跳过自愈，回前台再处理");
                }
            }
            // Retries after every close of the current socket, server-initiated ones included;
            // scheduleRetry does nothing once stopped.
            scheduleRetry();
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            Log.e(TAG, "世界 WebSocket 失败: " + t.getMessage());
            synchronized (WorldWebSocket.this) {
                if (ws != socket) return;   // 旧连接迟到的回调，不影响当前连接
                socket = null;
            }
            mainHandler.removeCallbacks(heartbeatRunnable);
            // 前台才触发会话自愈；后台仅退避重连。
            if (KaixinApplication.isAppInForeground) {
                // The session refresh runs without a callback; the reconnect itself comes from
                // scheduleRetry.
                AuthManager.ensureSessionAsync(appContext, null);
            } else {
                Log.i(TAG, "App 在后台，跳过会话自愈，仅退避重连");
            }
            scheduleRetry();
        }
    };

    private WorldWebSocket(Context context) {
        // The singleton keeps only the application context, whatever context the first caller
        // passes.
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static synchronized WorldWebSocket getInstance(Context context) {
        if (instance == null) {
            instance = new WorldWebSocket(context);
        }
        return instance;
    }

    public synchronized void setBroadcastListener(WorldBroadcastListener l) {
        this.broadcastListener = l;
    }

    /** 注册世界群聊监听器 */
    public synchronized void setChatListener(WorldChatListener l) {
        this.chatListener = l;
    }

    public synchronized void connect() {
        lastConnectTime = ConnectionEpochs.getEpoch();

        String token = Prefs.getToken(appContext);
        // Returns before touching stopped or scheduling anything, so a retry that finds no token
        // ends the retry chain.
        if (token == null || token.isEmpty()) {
            Log.i(TAG, "无登录 token，跳过世界长连接");
            return;
        }

        // 正在连或已连接时不重复建连
        if (!stopped && socket != null) return;

        // Backoff resets only on a fresh start; a connect() fired by retryRunnable keeps the grown
        // delay.
        if (stopped) retryDelayMs = 2000L;
        stopped = false;
        mainHandler.removeCallbacks(retryRunnable);

        // Registers for reconnect(), which calls connect() again.
        ConnectionManager.addListener(this);

        // App 在后台时跳过重连前自愈（直接用现有令牌建连）。
        // Token 快过期时，世界长连接在前台重连前先调一次 ensureSessionAsync 刷新令牌。
        if (AuthManager.isTokenNearExpiry(token)) {
            // In the background the current token is used as is, even when close to expiry.
            if (!KaixinApplication.isAppInForeground) {
                Log.i(TAG, "App 在后台，跳过重连前自愈，直接用现有令牌建连");
                openSocket();
            } else {
                Log.i(TAG, "令牌临近过期，重连前先向服务器重新鉴权（账号密码登录换最新令牌）");
                // The socket is opened whatever the refresh result; openSocket re-reads the token,
                // so it uses a refreshed one if the refresh stored it.
                AuthManager.ensureSessionAsync(appContext, resultCode -> onTokenRefreshed(resultCode));
            }
            return;
        }
        openSocket();
    }

    // 会话刷新结束后建连
    private synchronized void onTokenRefreshed(int resultCode) {
        // Takes the instance lock like connect and disconnect, so openSocket's stopped/socket
        // check cannot interleave with them.
        openSocket();
    }

    /** 建立 WebSocket 连接（token 放在 query 中）；无 token 时标记为停止 */
    private void openSocket() {
        // A renewal that ends after disconnect(), or after another renewal opened the socket,
        // opens nothing.
        if (stopped || socket != null) return;
        // Read again because a session refresh may have replaced the token since connect().
        String token = Prefs.getToken(appContext);
        if (token == null || token.isEmpty()) {
            // Marks the client stopped so pending heartbeats and retries stop; the
            // ConnectionManager registration is kept.
            stopped = true;
            return;
        }
        try {
            // The token is URL-encoded because it rides in the query string.
            String url = ApiClient.url("wss://203.0.113.10:18888/ws/world-gw?token=")
                    + URLEncoder.encode(token, StandardCharsets.UTF_8.toString());
            // Built once and reused for every reconnect.
            if (client == null) {
                client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                        .pingInterval(30, TimeUnit.SECONDS)
                        .build();
            }
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // Returns at once and the outcome arrives through wsListener; socket is non-null from
            // here, so connect() will not open a second one.
            socket = client.newWebSocket(request, wsListener);
        } catch (Exception e) {
            Log.e(TAG, "connect error", e);
            // A failure to even build the request retries with the same backoff.
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        if (stopped) return;
        // Posts with the current delay, then doubles it for next time: 2000, 4000, 8000, then
        // 10000 for each retry after.
        mainHandler.postDelayed(retryRunnable, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 10000L);
    }

    public synchronized void disconnect() {
        // Set first so a heartbeat or retry already running sees it and does not repost.
        stopped = true;
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.removeCallbacks(retryRunnable);
        ConnectionManager.removeListener(this);
        if (socket != null) {
            try {
                socket.close(1000, "client stop");
            } catch (Exception ignored) {
            }
            // Nulled at once so the listener callbacks for this socket return early and schedule
            // no retry.
            socket = null;
        }
    }

    @Override
    public void reconnect() {
        // Goes through connect(), which does nothing while a socket exists and the client is
        // running.
        connect();
    }

    private void handleMessage(String text) {
        try {
            // Text that is not a JSON object throws and ends up in the catch below.
            JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
            String type = msg.has("type") ? msg.get("type").getAsString() : "";
            if ("kicked".equals(type)) {
                String reason = "";
                if (msg.has("data") && msg.get("data").isJsonObject()) {
                    JsonObject d = msg.getAsJsonObject("data");
                    if (d.has("reason") && d.get("reason").isJsonPrimitive()) reason = d.get("reason").getAsString();
                }
                Log.i(TAG, "收到被踢消息: " + reason);
                // Disconnecting first stops retries, so the client does not reconnect after a
                // kick.
                disconnect();
                ConnectionEpochs.handleKick(appContext, reason, lastConnectTime);
                return;
            }
            // Server acknowledgements carry nothing to dispatch.
            if ("connected".equals(type) || "heartbeat".equals(type)) {
                return;
            }
            if ("world_chat".equals(type) && msg.has("data") && msg.get("data").isJsonObject()) {
                JsonObject chat = msg.getAsJsonObject("data");
                Log.i(TAG, "收到世界聊天消息: " + JsonUtils.getStringField(chat, "id"));
                // 自己发的消息，或世界聊天页正在前台显示时不振动
                try {
                    int senderId = JsonUtils.getInt(chat, "user_id");
                    // With no context, isSelf stays false and the vibration check goes on.
                    int me = appContext != null ? Prefs.getUserId(appContext) : 0;
                    boolean isSelf = (appContext != null && senderId == me);
                    // Vibration is skipped only when the chat page is visible and the app is in
                    // the foreground.
                    boolean chatOnScreen = com.lanterel.app.WorldChatFragment.isChatVisible
                            && KaixinApplication.isAppInForeground;
                    if (!isSelf && !chatOnScreen) Haptics.vibrateMessageReceive(appContext, false);
                } catch (Throwable ignored) {}
                // Copied once so the listener called is the one that was null-checked.
                WorldChatListener clistener = chatListener;
                if (clistener != null) {
                    clistener.onChatMessage(chat);
                }
                return;
            }
            if ("world_chat_recall".equals(type) && msg.has("data") && msg.get("data").isJsonObject()) {
                JsonObject recall = msg.getAsJsonObject("data");
                // The recall carries only the id of the withdrawn message.
                int messageId = JsonUtils.getInt(recall, "id");
                Log.i(TAG, "收到世界聊天撤回: " + messageId);
                WorldChatListener clistener = chatListener;
                if (clistener != null) {
                    clistener.onChatRecalled(messageId);
                }
                return;
            }
            if ("world_broadcast".equals(type)) {
                JsonObject data = msg.has("data") && msg.get("data").isJsonObject()
                        ? msg.getAsJsonObject("data")
                        : null;
                // A broadcast with no object "data" is dropped without notice.
                if (data != null) {
                    Log.i(TAG, "收到世界广播: " + JsonUtils.getStringField(data, "title"));
                    if (broadcastListener != null) {
                        broadcastListener.onBroadcast(data);
                    }
                }
            }
        } catch (Exception e) {
            // The raw text is logged with the error; nothing is dispatched for it.
            Log.e(TAG, "解析世界消息失败: " + text, e);
        }
    }

}
