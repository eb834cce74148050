/*
 * Keeps one chat WebSocket to the server open through a process-wide singleton. connect() checks
 * the stored token and user id and may renew the session first, then openSocket() builds the URL
 * and hands frames to socketListener. Text frames go through handleServerMessage, which routes
 * them by type to the session and event listeners, to sound and speech, to call signalling, or to
 * a kick that stops the socket. Failures and closes clear the socket and schedule reconnects with
 * backoff on a main-thread handler. Together, stopped and socket decide whether connect() and
 * openSocket() proceed.
 */
package com.lanterel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.lanterel.app.api.ClientBuilderConfigurer;

import okio.ByteString;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 聊天 WebSocket（/ws/chat-gw）：接收服务器推送的消息，断线自动退避重连。
 */
public class ChatSocketManager implements ConnectionManager.ReconnectListener {

    private static final String TAG = "ChatWS";

    /**
     * Lazily created by getInstance under the class lock, so every caller shares one socket, one
     * backoff state and one pair of listeners.
     */
    private static ChatSocketManager instance;
    private final Context appContext;
    private OkHttpClient client;
    private WebSocket socket;
    // 本次连接的纪元快照：connect() 里记录。被踢时与当前纪元比较，落后则说明 kicked 来自旧连接。
    private long connectedEpoch = 0;

    /** 当前打开的聊天会话ID，-1 表示没有。 */
    private static volatile int activeSessionId = -1;

    /** 聊天 WebSocket 事件监听器 */
    public interface ChatEventListener {
        /**
         * @param activeChat 该消息是否属于当前在前台打开的会话
         */
        void onEvent(JsonObject data, boolean activeChat);

        /** 收到好友申请 */
        default void onFriendRequest(JsonObject data) {
        }

        /** 收到游戏邀请 */
        default void onGameInvite(JsonObject data) {
        }
    }

    /** 收到会话消息时回调 */
    public interface SessionListener {
        void onSessionMessage(int sessionId, JsonObject data);
    }

    /** 设置当前活跃会话（-1 表示没开） */
    public static void setActiveSessionId(int sessionId) {
        activeSessionId = sessionId;
    }

    // 好友昵称缓存（好友ID_类型 -> 昵称）
    private static final Map<String, String> nameCache = new ConcurrentHashMap<>();
    // 每个好友独立 3 分钟节流：好友ID_类型 -> 上次播报时间戳
    private static final List<Runnable> pendingTasks = new ArrayList<>();
    private static final Map<String, Long> lastOnlineAlert = new ConcurrentHashMap<>();
    // 是否正在拉取好友列表；等待昵称的任务排在 pendingTasks 中
    private static volatile boolean fetchingFriends = false;
    // 昵称缓存所属的用户 ID；切号后先清缓存
    private static volatile int cachedUserId = -1;

    public static synchronized ChatSocketManager getInstance(Context context) {
        if (instance == null) instance = new ChatSocketManager(context);
        return instance;
    }

    private ChatSocketManager(Context context) {
        // Only the application context is kept, because the singleton outlives any activity that
        // first asks for it.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Heartbeats, reconnect retries and speech requests are all posted here, so they run on the
     * main thread, not on OkHttp's callback threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts true. connect() clears it once a token is present, and disconnect() or a missing
     * token in openSocket() sets it again. While it is true, retries and heartbeat rescheduling do
     * nothing.
     */
    private boolean stopped = true;

    /**
     * This application-level heartbeat runs alongside the 30-second protocol pings configured on
     * the OkHttp client in openSocket().
     */
    private static final long HEARTBEAT_INTERVAL_MS = 60_000;

    /**
     * Sends a heartbeat only while a socket exists, but keeps rescheduling itself until stopped.
     * onOpen starts it, and failure, close and disconnect() remove it.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (socket != null) {
                try {
                    socket.send("{\"type\":\"heartbeat\"}");
                } catch (Exception e) {
                    Log.e(TAG, "heartbeat send failed", e);
                }
            }
            if (!stopped) handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    /**
     * Backoff runs 2 s, 4 s, 8 s, then 10 s for every later try. Both a connect() from the
     * stopped state and a successful open reset it to 2 s.
     */
    private static final long RECONNECT_DELAY_START_MS = 2000;
    private static final long RECONNECT_DELAY_MAX_MS = 10000;
    /**
     * Holds the delay for the next scheduled retry. scheduleReconnect reads it before doubling it.
     */
    private long retryDelayMs = RECONNECT_DELAY_START_MS;

    /**
     * Re-checks stopped when it fires, because disconnect() may have run after the retry was
     * posted.
     */
    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                connect();
            }
        }
    };

    /**
     * Posts one retry with the current delay, then doubles the delay up to the cap. Starting at
     * 2000 ms, the posts use 2000, 4000 and 8000, then min(16000, 10000) = 10000 for every later
     * try.
     */
    private void scheduleReconnect() {
        if (stopped) return;
        handler.postDelayed(reconnectTask, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, RECONNECT_DELAY_MAX_MS);
    }

    /**
     * The ws != socket checks below rely on socket being reassigned for each new connection. A
     * callback from a replaced or disconnected socket therefore leaves the current state alone.
     */
    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onFailure(WebSocket ws, Throwable t, okhttp3.Response r) {
            Log.e(TAG, "聊天 WebSocket 失败: " + t.getMessage());
            if (ws != socket) return;   // 旧连接迟到的回调，不影响当前连接
            // Clearing the field is what lets a later openSocket() pass its socket != null guard
            // and build a new connection.
            socket = null;
            handler.removeCallbacks(heartbeatTask);
            // 前台时触发会话自愈，后台仅退避重连
            if (KaixinApplication.isAppInForeground) AuthManager.ensureSessionAsync(appContext, null);
            else Log.i(TAG, "App 在后台，跳过会话自愈，仅退避重连");
            // Does nothing if disconnect() already set stopped.
            scheduleReconnect();
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // 服务端请求关闭时回应 close 帧
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            Log.i(TAG,"聊天 WebSocket 已关闭 code=" + code);
            // disconnect() nulls socket before its own close completes, so a client-initiated
            // close returns here without scheduling a retry.
            if (ws != socket) return;   // 旧连接迟到的回调，不影响当前连接
            socket = null;
            handler.removeCallbacks(heartbeatTask);
            // 服务端以 4000 及以上的码关闭：前台时触发会话自愈，之后照常退避重连
            if (code >= 4000) {
                if (KaixinApplication.isAppInForeground) {
                    Log.w(TAG, "服务器关闭(code=" + code + ")，触发会话自愈并重连（不永久放弃）");
                    AuthManager.ensureSessionAsync(appContext, null);
                } else {
                    Log.w(TAG, "服务器关闭(code=" + code + ")，App 在后台跳过自愈，回前台再处理");
                }
            }
            // Closes with codes below 4000, including a normal 1000 from the server, are also
            // retried with backoff.
            scheduleReconnect();
        }

        @Override
        public void onMessage(WebSocket ws, String raw) {
            handleServerMessage(raw);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString b) {
        }

        @Override
        public void onOpen(WebSocket ws, okhttp3.Response response) {
            Log.i(TAG,"聊天 WebSocket 已连接");
            // A successful open resets the backoff, so the next outage starts again at 2 s.
            retryDelayMs = RECONNECT_DELAY_START_MS;
            // Removing the task before posting it keeps exactly one heartbeat chain alive, even if
            // an earlier one was still queued.
            handler.removeCallbacks(heartbeatTask);
            handler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL_MS);
            sendPresence(KaixinApplication.isAppInForeground);     // 连接建立后上报当前前后台状态
        }
    };

    /**
     * 上报自身前后台状态（type=presence，state=active/away）。连接未就绪时不发送。
     */
    public void sendPresence(boolean foreground) {
        // Reads the field once, so a concurrent failure callback that nulls socket cannot cause a
        // null dereference between the check and the send.
        WebSocket ws = socket;
        if (ws == null) return;
        try {
            String state = foreground ? "active" : "away";
            ws.send("{\"type\":\"presence\",\"state\":\"" + state + "\"}");
        } catch (Exception e) {
            Log.e(TAG, "presence send failed", e);
        }
    }

    /**
     * Holds a single listener; a new call replaces the previous one, and null turns the events
     * off. The same holds for sessionListener.
     */
    private ChatEventListener eventListener;
    public void setEventListener(ChatEventListener listener) {
        this.eventListener = listener;
    }

    private SessionListener sessionListener;
    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public synchronized void disconnect() {
        // Setting stopped first makes any retry or renewal callback still in flight return without
        // opening a socket.
        stopped = true;
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(reconnectTask);
        // Unregistering stops ConnectionManager from calling reconnect(), which would otherwise
        // restart the socket.
        ConnectionManager.removeListener(this);
        if (socket != null) {
            try { socket.close(1000, "client stop"); } catch (Exception ignored) {}
            socket = null;
        }
    }

    public synchronized void connect() {
        // 记下本次连接的纪元，用于丢弃旧连接迟到的 kicked
        connectedEpoch = ConnectionEpochs.getEpoch();
        String token = Prefs.getToken(appContext);
        if (token == null || token.isEmpty()) {
            // 没有 token：退避重连，等待凭据恢复
            Log.i(TAG, "无登录 token，挂起重连等待凭据恢复");
            // When stopped is still true, as on a first call without a token, scheduleReconnect
            // returns at once, and nothing retries until connect() is called again.
            scheduleReconnect();
            return;
        }
        // A running manager with a live socket does nothing. A running manager whose socket is
        // null, for example with a retry pending, goes on to reconnect now.
        if (!stopped && socket != null) return;
        // Backoff is reset only when starting from the stopped state; calls made while retrying
        // keep the grown delay.
        if (stopped) retryDelayMs = RECONNECT_DELAY_START_MS;
        stopped = false;
        // Drops any queued retry so it cannot fire a second connect() on top of this one.
        handler.removeCallbacks(reconnectTask);
        ConnectionManager.addListener(this);
        // token 中的 uid 与本地用户不符时，先重新登录校正再连
        int tokenUid = AuthManager.getUserIdFromToken(token);
        int localUid = Prefs.getUserId(appContext);
        // The check is skipped when either id is unknown (0 or less), so only two known, different
        // ids trigger the re-login.
        if (tokenUid > 0 && localUid > 0 && tokenUid != localUid) {
            Log.w(TAG, "令牌身份错位(token uid=" + tokenUid + " 本地=" + localUid + ")，先密码优先重登校正再连");
            AuthManager.resolveSessionStatusAsync(appContext, this::onReloginResult);
            return;
        }
        // A token that is not close to expiry opens the socket directly, with no network round
        // trip first.
        if (!AuthManager.isTokenNearExpiry(token)) {
            openSocket();
            return;
        }
        // token 临近过期：前台先重新鉴权，后台直接用现有 token 建连
        if (!KaixinApplication.isAppInForeground) {
            Log.i(TAG, "App 在后台，跳过重连前自愈，直接用现有令牌建连");
            openSocket();
            return;
        }
        Log.i(TAG, "令牌临近过期，重连前先向服务器重新鉴权（账号密码登录换最新令牌）");
        // The socket is opened from onRefreshResult once the renewal finishes, not here.
        AuthManager.ensureSessionAsync(appContext, this::onRefreshResult);
    }

    /** 身份校正回调：结果为 0 时建连，否则退避重连。 */
    private void onReloginResult(int code) {
        // Only code 0 counts as success; any other result waits for the next backoff retry.
        if (code == 0) {
            openSocket();
        } else {
            scheduleReconnect();
        }
    }

    /** 重新鉴权回调：结果为 1 且 token 已清空时退避重连，否则建连。 */
    private void onRefreshResult(int code) {
        // Code 1 with an emptied token means no usable credentials remain. Any other outcome,
        // including a failed renewal that kept the old token, still tries to connect.
        if (code == 1 && Prefs.getToken(appContext).isEmpty()) {
            scheduleReconnect();
            return;
        }
        openSocket();
    }

    private void openSocket() {
        // A renewal that ends after disconnect(), or after another renewal opened the socket,
        // opens nothing.
        if (stopped || socket != null) return;
        String token = Prefs.getToken(appContext);
        if (token == null || token.isEmpty()) {
            // Marking the manager stopped here means no retry follows; a later connect() has to
            // restart it.
            stopped = true;
            return;
        }
        try {
            // The token is percent-encoded because it travels as a query parameter.
            String enc = URLEncoder.encode(token, StandardCharsets.UTF_8.toString());
            String url = ApiClient.url("wss://203.0.113.10:18888/ws/chat-gw?")
                    + "user_id=" + Prefs.getUserId(appContext)
                    + "&user_type=user&token=" + enc;
            // The client is built once and reused across reconnects. Its 30-second ping interval
            // makes OkHttp send ping frames on an otherwise idle socket.
            if (client == null) client = ClientBuilderConfigurer
                    .configure(new OkHttpClient.Builder())
                    .pingInterval(30, TimeUnit.SECONDS)
                    .build();
            Request req = new Request.Builder()
                    .url(url)
                    .build();
            // Returns immediately with the new socket. Open, failure and messages arrive later
            // through socketListener, which compares against this reference.
            socket = client.newWebSocket(req, socketListener);
        } catch (Exception e) {
            Log.e(TAG, "connect error", e);
            scheduleReconnect();
        }
    }

    /**
     * 好友上线播报：按声音/语音开关提示，每个好友 3 分钟内只报一次。
     */
    private void handleFriendOnline(JsonObject data) {
        try {
            if (data == null) return;
            // An event without is_online is treated as coming online; only an explicit false is
            // skipped.
            if (data.has("is_online") && data.get("is_online").isJsonPrimitive() && !data.get("is_online").getAsBoolean()) {
                return;   // 下线事件，不播报
            }
            int friendId = data.has("friend_id") ? data.get("friend_id").getAsInt() : 0;
            if (friendId <= 0) return;
            // The key combines id and type, e.g. friend 42 of default type user gives "42_user",
            // so ids of different types do not collide.
            String ft = (data.has("friend_type") && data.get("friend_type").isJsonPrimitive())
                    ? data.get("friend_type").getAsString() : "user";
            String key = friendId + "_" + ft;

            boolean soundOn = Prefs.getFriendOnlineSound(appContext);
            boolean voiceOn = Prefs.getFriendOnlineNarrate(appContext);
            if (!soundOn && !voiceOn) return;

            long now = System.currentTimeMillis();
            Long last = lastOnlineAlert.get(key);
            // For example, with an alert at t = 0, an event at 100 s is dropped (100000 < 180000)
            // and one at 200 s alerts again.
            if (last != null && now - last < 180_000) return;   // 该好友每 3 分钟只报一次
            // The time is recorded before sound or speech, so a failed name lookup still uses up
            // this friend's 3-minute window.
            lastOnlineAlert.put(key, now);

            if (soundOn) {
                try {
                    SoundManager.getInstance(appContext).playFriendOnline();
                } catch (Exception ignored) {}
            }
            if (voiceOn) {
                int uid = Prefs.getUserId(appContext);
                // The cache is keyed per account; a changed user id empties it so another
                // account's names are not spoken.
                if (uid != cachedUserId) {
                    nameCache.clear();
                    cachedUserId = uid;
                }
                String name = nameCache.get(key);
                if (name != null && !name.isEmpty()) {
                    speakOnline(name);
                } else {
                    // On a cache miss the announcement is deferred until the friend list arrives.
                    // The task reads the cache again at that point and stays silent if the name is
                    // still unknown.
                    fetchFriendsThen(() -> {
                        String n = nameCache.get(key);
                        if (n != null && !n.isEmpty()) speakOnline(n);    // 查不到名字则不播报
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "处理好友上线事件失败", e);
        }
    }

    private void speakOnline(String name) {
        String text = name + "上线了";
        // Speech is started through the main-thread handler, whichever thread delivered the event.
        handler.post(() -> speakText(text));
    }

    private void speakText(String text) {
        try {
            TtsManager.getInstance(appContext).speakQueued(text);
        } catch (Exception ignored) {}
    }

    // 拉取好友清单补齐好友昵称缓存，完成后执行挂起的播报任务
    private void fetchFriendsThen(Runnable task) {
        // Every caller queues its task, but only the first one while no fetch is running starts a
        // request; later ones just wait for that request's result.
        synchronized (pendingTasks) {
            pendingTasks.add(task);
            if (fetchingFriends) return;
            fetchingFriends = true;
        }
        int uid = Prefs.getUserId(appContext);
        // Without a logged-in user no request is made, and the queued tasks run at once, find no
        // name and say nothing.
        if (uid <= 0) { runPendingTasks(); return; }
        try {
            ApiClient.get().create(ApiService.class).chatFriends(uid, "user")
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            try {
                                JsonObject body = response.body();
                                // Expects a body like
                                // {"data":[{"friend_id":..,"friend_type":..,"name":..}]}. Entries
                                // missing an id or a name are skipped, as are non-object entries.
                                if (body != null && body.has("data") && body.get("data").isJsonArray()) {
                                    JsonArray arr = body.getAsJsonArray("data");
                                    for (int i = 0; i < arr.size(); i++) {
                                        if (!arr.get(i).isJsonObject()) continue;
                                        JsonObject fr = arr.get(i).getAsJsonObject();
                                        int fid = fr.has("friend_id") ? fr.get("friend_id").getAsInt() : 0;
                                        String ft = (fr.has("friend_type") && fr.get("friend_type").isJsonPrimitive())
                                                ? fr.get("friend_type").getAsString() : "user";
                                        String nm = (fr.has("name") && fr.get("name").isJsonPrimitive())
                                                ? fr.get("name").getAsString() : "";
                                        if (fid > 0 && nm != null && !nm.isEmpty()) {
                                            nameCache.put(fid + "_" + ft, nm);
                                        }
                                    }
                                }
                            } catch (Exception e) { /* 忽略 */ }
                            // Queued tasks run whether parsing succeeded or not, so waiters are
                            // never left in the queue.
                            runPendingTasks();
                        }
                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            runPendingTasks();    // 拉列表失败也执行挂起任务
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "拉好友列表补昵称失败", e);
            runPendingTasks();
        }
    }

    /**
     * Takes and clears the queue under the lock, then runs the tasks outside it. A task that calls
     * fetchFriendsThen therefore starts a new fetch instead of blocking.
     */
    private static void runPendingTasks() {
        final List<Runnable> toRun;
        synchronized (pendingTasks) {
            toRun = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            fetchingFriends = false;
        }
        for (Runnable r : toRun) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    private void handleServerMessage(String raw) {
        try {
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            // A frame without type falls through to the default case and is dropped.
            String type = json.has("type") ? json.get("type").getAsString() : "";
            switch (type) {
                case "connected":
                    Log.i(TAG, "聊天 WS 连接确认");
                    return;
                case "new_message":
                    if (json.has("data") && json.get("data").isJsonObject()) {
                        JsonObject data = json.getAsJsonObject("data");
                        Log.i(TAG, "收到 new_message session="
                                + (data.has("session_id") ? data.get("session_id").getAsInt() : 0)
                                + " from=" + (data.has("sender_name") ? data.get("sender_name").getAsString() : "")
                                + " content=" + (data.has("content") ? data.get("content").getAsString() : ""));
                        // Live messages return without the ack below; only offline batches are
                        // acknowledged.
                        dispatchSessionMessage(data);
                    }
                    return;
                case "offline_messages":
                    if (json.has("data") && json.get("data").isJsonArray()) {
                        JsonArray arr = json.getAsJsonArray("data");
                        for (int i = 0; i < arr.size(); i++) {
                            if (arr.get(i).isJsonObject()) {
                                dispatchSessionMessage(arr.get(i).getAsJsonObject());
                            }
                        }
                        // break, unlike the return used in the other cases, leaves the switch so
                        // execution reaches the ack after the try block. A batch whose data is not
                        // an array returns without an ack.
                        break;
                    }
                    return;
                case "couple_formed":
                case "couple_interact":
                case "couple_gift_to_you":
                case "couple_gift_broadcast":
                    // 情侣相关的声音与文字通知
                    String coupleSound;
                    String coupleText;
                    switch (type) {
                        case "couple_interact":
                            // Interaction events only play a named sound, with no text, and only
                            // when the couple notification toggle is on.
                            if (json.has("sound") && Prefs.getCoupleNotifyEnabled(appContext))
                                SoundManager.getInstance(appContext).playBroadcastByName(json.get("sound").getAsString());
                            break;
                        case "couple_gift_to_you":
                            boolean hasSelf = json.has("self");
                            // self 为 true 时不播；不带 self 时冷却期内不播
                            if ((hasSelf && json.get("self").getAsBoolean())
                                    || (!hasSelf && System.currentTimeMillis() < GiftSuppression.lastGiftCooldownUntil)
                                    || (!Prefs.getGiftNotifyEnabled(appContext) && !Prefs.getFriendGiftNotifyEnabled(appContext)))
                                break;
                            coupleSound = json.has("sound") ? json.get("sound").getAsString() : "";
                            coupleText = json.has("content") ? json.get("content").getAsString() : "";
                            SoundManager.getInstance(appContext).playGiftBroadcastDebounced(coupleSound, coupleText);
                            break;
                        case "couple_gift_broadcast":
                            coupleText = json.has("content") ? json.get("content").getAsString() : "";
                            Log.i(TAG, "收到全服礼物广播: " + coupleText);
                            // Server-wide broadcasts obey only the all-gifts toggle, not the
                            // friend-gift one.
                            if (!Prefs.getGiftNotifyEnabled(appContext)) {
                                Log.i(TAG, "全服礼物广播被「所有礼物广播」开关关闭，跳过播放");
                                break;
                            }
                            String bcSound = json.has("sound") ? json.get("sound").getAsString() : "";
                            SoundManager.getInstance(appContext).playGiftBroadcastDebounced(bcSound, coupleText);
                            break;
                        case "couple_formed":
                            if (!Prefs.getCoupleNotifyEnabled(appContext)) break;
                            coupleSound = json.has("sound") ? json.get("sound").getAsString() : "";
                            coupleText = json.has("content") ? json.get("content").getAsString() : "";
                            SoundManager.getInstance(appContext).playGiftBroadcastDebounced(coupleSound, coupleText);
                            break;
                        default: break;
                    }
                    return;
                case "friend_online_status":
                    if (json.has("data") && json.get("data").isJsonObject()) {
                        handleFriendOnline(json.getAsJsonObject("data"));
                    }
                    return;
                case "gift_received":
                case "gift_sent":
                    // 收到礼物时按开关播报；gift_sent 不处理
                    if ("gift_received".equals(type)
                            && (Prefs.getGiftNotifyEnabled(appContext) || Prefs.getFriendGiftNotifyEnabled(appContext))
                            && json.has("data") && json.get("data").isJsonObject()) {
                        JsonObject gd = json.getAsJsonObject("data");
                        String from = gd.has("from") ? gd.get("from").getAsString() : "有人";
                        String itemName = gd.has("item_name") ? gd.get("item_name").getAsString() : "礼物";
                        int cnt = gd.has("count") ? gd.get("count").getAsInt() : 0;
                        String giftSound = gd.has("sound") ? gd.get("sound").getAsString() : "";
                        String giftText = from + " 送给你 " + cnt + " 个 " + itemName;
                        SoundManager.getInstance(appContext).playGiftBroadcast(giftSound != null ? giftSound : "", giftText);
                    }
                    return;
                case "friend_request":
                    // Friend requests and game invites are dropped when no event listener is set.
                    if (json.has("data") && json.get("data").isJsonObject() && eventListener != null) {
                        eventListener.onFriendRequest(json.getAsJsonObject("data"));
                    }
                    return;
                case "game_invite":
                    if (json.has("data") && json.get("data").isJsonObject() && eventListener != null) {
                        eventListener.onGameInvite(json.getAsJsonObject("data"));
                    }
                    return;
                case "kicked":
                    String kickReason = "";
                    if (json.has("data") && json.get("data").isJsonObject()) {
                        JsonObject kd = json.getAsJsonObject("data");
                        if (kd.has("reason") && kd.get("reason").isJsonPrimitive()) {
                            kickReason = kd.get("reason").getAsString();
                        }
                    }
                    // 纪元落后说明这条 kicked 属于旧连接，忽略
                    if (connectedEpoch < ConnectionEpochs.getEpoch()) {
                        Log.i(TAG, "忽略迟到/旧连接的 kicked（纪元落后 conn=" + connectedEpoch
                                + " cur=" + ConnectionEpochs.getEpoch() + "）：等待重连");
                        return;
                    }
                    Log.i(TAG, "收到被踢消息: " + kickReason);
                    // The socket is stopped and unregistered first, so the kick is not answered by
                    // an automatic reconnect.
                    disconnect();
                    // The snapshot epoch is passed on, so the kick handling can relate it to this
                    // connection.
                    ConnectionEpochs.handleKick(appContext, kickReason, connectedEpoch);
                    return;
                case "call_invite":
                case "call_accepted":
                case "call_rejected":
                case "call_cancelled":
                case "call_hangup":
                    if (json.has("data") && json.get("data").isJsonObject()) {
                        // All five call events go to CallManager under their own type name.
                        CallManager.getInstance(appContext).postSignal(type, json.getAsJsonObject("data"));
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // A malformed frame is logged with its raw payload and gets no ack.
            Log.e(TAG, "解析聊天 WS 消息失败: " + raw, e);
            return;
        }
        // 离线消息处理完后向服务端确认
        try {
            // Reached only through the offline_messages break. The socket field is read once
            // because it may be cleared concurrently.
            WebSocket w = socket;
            if (w != null) w.send("{\"type\":\"ack_offline\"}");
        } catch (Exception ignored) { }
    }

    // 派发会话消息，并标记是否为前台正在查看的会话
    private void dispatchSessionMessage(JsonObject data) {
        // A message without session_id is treated as session 0.
        int sessionId = data.has("session_id") ? data.get("session_id").getAsInt() : 0;

        if (sessionListener != null) {
            sessionListener.onSessionMessage(sessionId, data);
        }

        // A message counts as active only while the app is in the foreground and its session is
        // the one set through setActiveSessionId.
        boolean isActive = sessionId == activeSessionId && KaixinApplication.isAppInForeground;
        if (eventListener != null) {
            eventListener.onEvent(data, isActive);
        }
    }

    @Override
    public void reconnect() {
        connect();
    }
}
