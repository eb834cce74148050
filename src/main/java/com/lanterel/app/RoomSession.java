/*
 * Keeps a client-side copy of one mahjong room's state and sends the player's moves to the server.
 * loadUser must be called first: it resolves the player's id, then opens a game socket, fetches
 * the room and starts a once-a-second poll. Socket update messages and the poll both go through
 * requestRefresh, which lets one room fetch run at a time and queues at most one more. Each
 * successful result replaces roomData and game and is pushed to the listener. The getters derive
 * the player's view from the latest game object, and the action methods post the room id plus move
 * data without changing local state.
 */
package com.lanterel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomSession {

    /**
     * Receives each successful room snapshot, with game null when it is absent, or a short error
     * text.
     */
    public interface RoomListener {
        void onRoomUpdate(JsonObject room, JsonObject game);
        void onError(String msg);
    }

    private final Context context;
    private final ApiService api;
    private final String authHeader;
    private final int roomId;
    /**
     * Socket channel name and the message type that marks a room change.
     */
    private final String gameType = "mahjong";
    private final String updateAction = "mahjong_update";

    /**
     * Stays -1 until loadUser reads an id, so every comparison with the player's id fails before
     * then.
     */
    private int selfUserId = -1;
    private JsonObject roomData;
    private JsonObject game;
    private GameWebSocketClient socket;
    private RoomListener listener;

    /**
     * refreshing guards the single room fetch in flight, and refreshPending records that another
     * fetch was asked for while it ran.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    private volatile boolean refreshPending = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pollTask;
    /**
     * Time of the last socket update on the elapsed-realtime clock; fetch results never change it.
     */
    private volatile long lastUpdateTime = 0;
    /**
     * The user lookup whose result still counts; a callback from any other call, or one arriving
     * after stop clears this field, is ignored.
     */
    private volatile Call<JsonObject> userCall;

    public RoomSession(Context context, int roomId) {
        // Keeps the application context, so the session holds no reference to the Activity that
        // created it.
        this.context = context.getApplicationContext();
        this.roomId = roomId;
        this.api = ApiClient.get().create(ApiService.class);
        this.authHeader = JsonUtils.buildAuthHeader(context);

        pollTask = new Runnable() {
            @Override
            public void run() {
                // Without a listener the task returns without rescheduling itself, so the poll
                // stays stopped until loadUser posts it again.
                if (listener == null) return;
                long now = SystemClock.elapsedRealtime();
                // Refreshes only when no socket update arrived in the last 3 s. While
                // lastUpdateTime is still 0 every tick qualifies, so a silent socket means one
                // fetch attempt per second, limited by the in-flight guard.
                if (now - lastUpdateTime > 3000) {
                    requestRefresh();
                }
                handler.postDelayed(this, 1000);
            }
        };
    }

    private void requestRefresh() {
        // Example: three requests during one fetch set the pending flag three times but produce
        // one follow-up fetch, not three.
        if (!refreshing.compareAndSet(false, true)) {
            refreshPending = true;
            return;
        }
        fetchRoom();
    }

    private void openSocket() {
        try {
            // Socket setup failures are swallowed, and the poll still keeps the room refreshed.
            socket = new GameWebSocketClient(context, gameType, roomId);
            socket.setUpdateListener(new GameWebSocketClient.MessageListener() {
                @Override
                public void onMessage(String type, JsonObject msg) {
                    if (updateAction.equals(type)) {
                        // Stamps the update time before refreshing, so the poll holds off for the
                        // next 3 s.
                        lastUpdateTime = SystemClock.elapsedRealtime();
                        requestRefresh();
                    }
                }
            });
            socket.connect();
        } catch (Throwable ignored) {
        }
    }

    private void fetchRoom() {
        Callback<JsonObject> cb = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                JsonObject root = resp.body();
                if (root == null || !JsonUtils.isSuccess(root)) {
                    if (listener != null) listener.onError("加载房间失败");
                    finishRefresh();
                    return;
                }
                // Room fields may sit under data or at the top level of the reply.
                JsonObject data = root.has("data") && root.get("data").isJsonObject() ? root.getAsJsonObject("data") : root;
                roomData = data;
                // A missing or JSON-null game becomes null, which the getters treat as no game.
                game = data.has("game") && !data.get("game").isJsonNull() ? data.getAsJsonObject("game") : null;
                if (listener != null) listener.onRoomUpdate(roomData, game);
                finishRefresh();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (listener != null) listener.onError("网络错误");
                finishRefresh();
            }

            // Runs on every outcome (success, server error or network failure), so the in-flight
            // flag is always released and a queued request is replayed once.
            private void finishRefresh() {
                refreshing.set(false);
                if (refreshPending) {
                    refreshPending = false;
                    requestRefresh();
                }
            }
        };
        api.gameMahjongRoom(authHeader, roomId).enqueue(cb);
    }

    public int getLastDrawTile() {
        // Returns -1 when there is no last_draw object or another player drew, so the drawn tile
        // is only reported for the player's own draw.
        if (game == null || !game.has("last_draw") || !game.get("last_draw").isJsonObject()) return -1;
        JsonObject ld = game.getAsJsonObject("last_draw");
        if (JsonUtils.getInt(ld, "uid") != selfUserId) return -1;
        return JsonUtils.getIntOrDefault(ld, "tile", -1);
    }

    public int getSelfUserId() { return selfUserId; }

    public JsonArray getPlayers() {
        if (game != null && game.has("players") && game.get("players").isJsonArray()) {
            return game.getAsJsonArray("players");
        }
        // Returns a fresh empty array rather than null when there is no players list.
        return new JsonArray();
    }

    public int getResponseRemaining() {
        if (game == null) return 0;
        return JsonUtils.getInt(game, "response_remaining");
    }

    public JsonObject getRoom() { return roomData; }
    public int getRoomId() { return roomId; }

    public boolean isOwner() {
        // False before the first room load, and compared against -1 until the user id is known.
        return roomData != null && JsonUtils.getInt(roomData, "owner_id") == selfUserId;
    }

    public boolean isSeated() {
        if (game == null || !game.has("players")) return false;
        for (JsonElement el : game.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            if (JsonUtils.getInt(p, "user_id") == selfUserId) return true;
        }
        return false;
    }

    public void leaveRoom(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        api.gameMahjongRoomLeave(authHeader, body).enqueue(cb);
    }

    public void refresh() { requestRefresh(); }

    public List<String> getPendingActions() {
        List<String> actions = new ArrayList<>();
        if (game == null || !game.has("pending")) return actions;
        JsonObject pending = game.getAsJsonObject("pending");
        // Pending actions are keyed by the user id as text; for id 42 the lookup key is "42".
        JsonElement pa = pending.get(String.valueOf(selfUserId));
        if (pa != null && pa.isJsonArray()) {
            for (JsonElement el : pa.getAsJsonArray()) {
                actions.add(el.getAsString());
            }
        }
        return actions;
    }

    public List<String> getHandTiles() {
        List<String> tiles = new ArrayList<>();
        if (game == null || !game.has("players")) return tiles;
        for (JsonElement el : game.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            if (JsonUtils.getInt(p, "user_id") != selfUserId) continue;
            JsonArray cards = p.has("cards") && p.get("cards").isJsonArray() ? p.getAsJsonArray("cards") : new JsonArray();
            // Tiles arrive as numbers and are returned as decimal strings, so 23 becomes "23".
            for (JsonElement c : cards) tiles.add(String.valueOf(c.getAsInt()));
        }
        return tiles;
    }

    public void play(int tile, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("tile", tile);
        api.gameMahjongPlay(authHeader, body).enqueue(cb);
    }

    public void takeSeat(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        api.gameMahjongRoomSeat(authHeader, body).enqueue(cb);
    }

    public void setListener(RoomListener l) { this.listener = l; }

    public void standUp(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        api.gameMahjongRoomStand(authHeader, body).enqueue(cb);
    }

    public void setTrusteeship(boolean trusteeshipOn, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        // The server receives the flag as 1 or 0.
        body.addProperty("trusteeship", trusteeshipOn ? 1 : 0);
        api.gameMahjongRoomTrusteeship(authHeader, body).enqueue(cb);
    }

    public void declareWin(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        api.gameMahjongWin(authHeader, body).enqueue(cb);
    }

    public void doAction(String action, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("action", action);
        api.gameMahjongAction(authHeader, body).enqueue(cb);
    }

    public void chow(List<Integer> combo, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("action", "chow");
        JsonArray ca = new JsonArray();
        // A null combo sends an empty combo array.
        if (combo != null) for (int c : combo) ca.add(c);
        body.add("combo", ca);
        api.gameMahjongAction(authHeader, body).enqueue(cb);
    }

    public void addAi(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        api.gameMahjongRoomAddAi(authHeader, body).enqueue(cb);
    }

    public void concealedKong(int tile, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("tile", tile);
        api.gameMahjongAngang(authHeader, body).enqueue(cb);
    }

    public void loadUser() {
        userCall = api.me(authHeader);
        userCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // Drops the result if stop ran or a later loadUser replaced this call.
                if (call != userCall) return;
                JsonObject root = resp.body();
                if (root != null && JsonUtils.isSuccess(root)) {
                    // The id may come from a nested user object or from the top level of the
                    // reply.
                    JsonObject user = root.has("user") && root.get("user").isJsonObject()
                            ? root.getAsJsonObject("user") : root;
                    if (user != null) {
                        selfUserId = JsonUtils.getInt(user, "user_id");
                    }
                }
                // The socket, first fetch and poll start whether or not an id was found, and the
                // poll's first tick follows one second later.
                openSocket();
                refresh();
                handler.postDelayed(pollTask, 1000);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed lookup still starts the session, with selfUserId left at -1.
                if (call != userCall) return;
                openSocket();
                refresh();
                handler.postDelayed(pollTask, 1000);
            }
        });
    }

    /**
     * Stops the poll and the socket. Calls that are already enqueued still deliver their callbacks
     * afterwards, but a pending user lookup no longer opens the socket or starts the poll.
     */
    public void stop() {
        handler.removeCallbacks(pollTask);
        userCall = null;
        if (socket != null) {
            // Errors while closing the socket are ignored, and the reference is cleared either
            // way.
            try { socket.stop(); } catch (Throwable ignored) {}
            socket = null;
        }
    }

    public int getBaseScore() {
        if (roomData == null) return 0;
        // Returns 0 before the first room load.
        return JsonUtils.getInt(roomData, "base_score");
    }

    public int getLastDrawSeq() {
        if (game == null || !game.has("last_draw") || !game.get("last_draw").isJsonObject()) return -1;
        // Returns -1 when no last_draw object exists, or through the fallback when it has no seq.
        return JsonUtils.getIntOrDefault(game.getAsJsonObject("last_draw"), "seq", -1);
    }

    public int getLastDiscard() {
        if (game == null || !game.has("last_discard")) return -1;
        // Returns -1 when there is no game or no last_discard entry.
        return JsonUtils.getIntOrDefault(game, "last_discard", -1);
    }
}
