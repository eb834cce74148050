/*
 * Keeps a local copy of one card-game room in step with the server and sends the player's moves to
 * it. connect first asks who the current user is, then opens a WebSocket, loads the room at once
 * and starts a 1 s poll on a main-looper Handler. Pushes, polls and refreshRoom all go through
 * loadRoom, which allows one request in flight and folds any further calls into a single
 * follow-up. Each loaded snapshot is stored in roomData and gameData, handed to the listener and
 * read back by the getters. Every action posts a JSON body with room_id to the paodekuai or
 * doudizhu endpoint, chosen by isPaodekuai.
 */
package com.lanterel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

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

/**
 * Game room controller.
 * Handles room loading, WebSocket push, 1s polling fallback, seat/stand, and game actions.
 */
public class GameRoom {
    private final Context context;
    private final ApiService api;
    /**
     * Always "pdk" or "doudizhu", never the raw constructor argument: any value other than
     * "paodekuai", null included, maps to "doudizhu".
     */
    private final String gameType;
    /**
     * The push action that triggers a reload, e.g. "paodekuai" gives gameType "pdk" and so
     * "pdk_update".
     */
    private final String updateAction;
    private final int roomId;
    private final boolean isPaodekuai;

    private GameWebSocketClient socket;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by every connect and disconnect; the pending me callback compares its captured value
     * and drops itself if they differ. Example: from 0, connect's disconnect makes it 1 and the ++
     * makes it 2, so a later disconnect (3) silences that callback.
     */
    private int connectGen = 0;

    // State
    private JsonObject roomData;
    /**
     * Null when the last snapshot had no "game" key or its value was JSON null, which makes the
     * player getters return empty or false.
     */
    private JsonObject gameData;
    /**
     * Stays -1, or the value from an earlier connect, until a successful me response sets it; seat
     * and card lookups match players against it.
     */
    private int userId = -1;
    /**
     * Built once in the constructor and reused by every request, so a changed login needs a new
     * GameRoom.
     */
    private final String token;

    // Loading dedup: 1 loading + 1 pending max
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Set when loadRoom is called during a request; several such calls still lead to one extra
     * request.
     */
    private volatile boolean pendingReload = false;

    // Last WebSocket activity timestamp for polling skip
    private volatile long lastPushTime = 0;

    // Listener
    public interface RoomListener {
        void onRoomLoaded(JsonObject room, JsonObject game);
        void onError(String message);
    }
    /**
     * Polling stops for good when this is null, so set it before connect.
     */
    private RoomListener listener;

    public GameRoom(Context context, int roomId, String gameType) {
        // The application context is kept so the room never holds on to the Context passed in.
        this.context = context.getApplicationContext();
        this.roomId = roomId;
        this.api = ApiClient.get().create(ApiService.class);
        this.token = JsonUtils.buildAuthHeader(context);
        this.isPaodekuai = "paodekuai".equals(gameType);
        this.gameType = isPaodekuai ? "pdk" : "doudizhu";
        this.updateAction = this.gameType + "_update";
    }

    /** Start connection: get user info, connect WebSocket, load room, start polling. */
    public void connect() {
        Log.d("DdzList", "ServerRoom.connect begin roomId=" + roomId);
        // Stops any earlier socket and poll loop and invalidates an earlier me callback, so a
        // second connect does not run two loops.
        disconnect();
        final int gen = ++connectGen;
        api.me(token).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (gen != connectGen) return;
                Log.d("DdzList", "me.onResponse ok=" + (response.body() != null));
                JsonObject body = response.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    // The user may be nested under "user" or be the body itself; either way
                    // user_id is read from it.
                    JsonObject user = body.has("user") && body.get("user").isJsonObject()
                            ? body.getAsJsonObject("user") : body;
                    if (user != null) userId = JsonUtils.getInt(user, "user_id");
                }
                // Connect WebSocket + start 1s polling
                connectSocket();
                refreshRoom();
                // The first poll comes 1 s after the immediate load.
                handler.postDelayed(pollTask, 1000);
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (gen != connectGen) return;
                Log.d("DdzList", "me.onFailure " + t);
                connectSocket();
                refreshRoom();
                handler.postDelayed(pollTask, 1000);
            }
        });
    }

    /** Disconnect WebSocket and stop polling. */
    public void disconnect() {
        // Room requests already enqueued are not cancelled and still reach the listener.
        connectGen++;
        handler.removeCallbacks(pollTask);
        if (socket != null) {
            // Errors from stop are swallowed so socket is always cleared.
            try { socket.stop(); } catch (Throwable ignored) {}
            socket = null;
        }
    }

    /** Load/refresh room data from server. */
    public void refreshRoom() {
        loadRoom();
    }

    /** 1s polling task: skip if WebSocket pushed within 3s. */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            // Returns without reposting, so a null listener ends the loop until connect runs
            // again.
            if (listener == null) return;
            // Skip polling if WebSocket pushed recently (within 3s)
            if (SystemClock.elapsedRealtime() - lastPushTime > 3000) {
                loadRoom();
            }
            // Reposts itself, giving one check per second while the listener is set.
            handler.postDelayed(this, 1000);
        }
    };

    /** Connect WebSocket for real-time updates. */
    private void connectSocket() {
        // Any failure here is swallowed; the room then runs on polling alone.
        try {
            socket = new GameWebSocketClient(context, gameType, roomId);
            socket.setUpdateListener(new GameWebSocketClient.MessageListener() {
                @Override public void onMessage(String action, JsonObject data) {
                    // The push payload is ignored; a matching action only prompts a full snapshot
                    // reload.
                    if (updateAction.equals(action)) {
                        // Stamped before loading so the poll backs off for the next 3 s.
                        lastPushTime = SystemClock.elapsedRealtime();
                        loadRoom();
                    }
                }
            });
            socket.connect();
        } catch (Throwable ignored) {}
    }

    /** Load room snapshot — 1 loading + 1 pending max. */
    private void loadRoom() {
        // Only the caller that flips false to true sends a request; others just mark a pending
        // reload.
        if (!loading.compareAndSet(false, true)) {
            pendingReload = true; // merge into pending, don't queue
            return;
        }
        Log.d("DdzList", "doLoad req roomId=" + roomId);
        requestRoom();
    }

    private void requestRoom() {
        Callback<JsonObject> roomCb = new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d("DdzList", "room.onResponse http=" + response.code());
                JsonObject body = response.body();
                if (body != null && JsonUtils.isSuccess(body)) {
                    JsonObject raw = body;
                    // Accepts the snapshot either under "data" or at the top level.
                    if (raw.has("data") && raw.get("data").isJsonObject())
                        raw = raw.getAsJsonObject("data");
                    roomData = raw;
                    gameData = (raw.has("game") && !raw.get("game").isJsonNull())
                            ? raw.getAsJsonObject("game") : null;
                    // The listener gets the same objects the getters return.
                    if (listener != null) listener.onRoomLoaded(roomData, gameData);
                } else {
                    // A null body or a body JsonUtils.isSuccess rejects is reported as an error
                    // and leaves the last snapshot in place.
                    if (listener != null) listener.onError("加载房间失败");
                }
                // Runs after the listener in both branches so the loading flag is always released.
                finishLoad();
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("DdzList", "room.onFailure " + t);
                if (listener != null) listener.onError("网络错误");
                finishLoad();
            }

            // Clears loading before reloading so the compareAndSet in loadRoom succeeds; e.g.
            // three calls during one request give exactly one more request.
            private void finishLoad() {
                loading.set(false);
                if (pendingReload) {
                    pendingReload = false;
                    loadRoom();
                }
            }
        };

        if (isPaodekuai) {
            api.gamePdkRoom(token, roomId).enqueue(roomCb);
        } else {
            api.gameDoudizhuRoom(token, roomId).enqueue(roomCb);
        }
    }

    // ========== Getters ==========

    public int getRoomId() { return roomId; }
    public int getUserId() { return userId; }
    public JsonObject getRoomInfo() { return roomData; }

    /**
     * Returns gameData's own array, so changes to it alter the stored snapshot; without players it
     * returns a fresh empty array.
     */
    public JsonArray getPlayers() {
        if (gameData != null && gameData.has("players") && gameData.get("players").isJsonArray())
            return gameData.getAsJsonArray("players");
        return new JsonArray();
    }

    /**
     * True only when some player's user_id equals userId.
     */
    public boolean isSelfSeated() {
        if (gameData == null || !gameData.has("players")) return false;
        for (JsonElement el : gameData.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            if (JsonUtils.getInt(p, "user_id") == userId) return true;
        }
        return false;
    }

    /**
     * Adds the cards of every player entry whose user_id matches userId; a missing or non-array
     * "cards" adds nothing.
     */
    public List<String> getMyCards() {
        List<String> cards = new ArrayList<>();
        if (gameData == null || !gameData.has("players")) return cards;
        for (JsonElement el : gameData.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            if (JsonUtils.getInt(p, "user_id") == userId) {
                JsonArray arr = p.has("cards") && p.get("cards").isJsonArray()
                        ? p.getAsJsonArray("cards") : new JsonArray();
                for (JsonElement c : arr) cards.add(c.getAsString());
            }
        }
        return cards;
    }

    public int getBaseScore() {
        // 0 until a snapshot has loaded.
        if (roomData == null) return 0;
        return JsonUtils.getInt(roomData, "base_score");
    }

    public String getGameType() { return gameType; }

    // ========== Actions ==========

    public void takeSeat(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        if (isPaodekuai) api.gamePdkRoomSeat(token, body).enqueue(cb);
        else api.gameDoudizhuRoomSeat(token, body).enqueue(cb);
    }

    public void standUp(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        if (isPaodekuai) api.gamePdkRoomStand(token, body).enqueue(cb);
        else api.gameDoudizhuRoomStand(token, body).enqueue(cb);
    }

    public void setTrusteeship(boolean on, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        // Sent as 1 for on and 0 for off, not as a JSON boolean.
        body.addProperty("trusteeship", on ? 1 : 0);
        if (isPaodekuai) api.gamePdkRoomTrusteeship(token, body).enqueue(cb);
        else api.gameDoudizhuRoomTrusteeship(token, body).enqueue(cb);
    }

    public void addAi(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        if (isPaodekuai) api.gamePdkRoomAddAi(token, body).enqueue(cb);
        else api.gameDoudizhuRoomAddAi(token, body).enqueue(cb);
    }

    public void leaveRoom(Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        if (isPaodekuai) api.gamePdkRoomLeave(token, body).enqueue(cb);
        else api.gameDoudizhuRoomLeave(token, body).enqueue(cb);
    }

    public void bid(int score, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        body.addProperty("bid", score);
        if (isPaodekuai) api.gamePdkBid(token, body).enqueue(cb);
        else api.gameDoudizhuBid(token, body).enqueue(cb);
    }

    /**
     * Cards are sent in list order as given; this method does not check them.
     */
    public void playCards(List<String> cards, Callback<JsonObject> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("room_id", roomId);
        JsonArray arr = new JsonArray();
        for (String c : cards) arr.add(c);
        body.add("cards", arr);
        if (isPaodekuai) api.gamePdkPlay(token, body).enqueue(cb);
        else api.gameDoudizhuPlay(token, body).enqueue(cb);
    }

    public void passTurn(Callback<JsonObject> cb) {
        // A pass is a play request with an empty cards array.
        playCards(new ArrayList<String>(), cb);
    }

    public void setListener(RoomListener l) { this.listener = l; }
}
