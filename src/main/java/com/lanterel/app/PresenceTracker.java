package com.lanterel.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single static poller on the main thread. It polls one room at a time: first after 800 ms, then
 * every 3 s.
 */
public final class PresenceTracker {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Survives stop() and switching rooms, so coming back to a room resumes after the highest id
     * already seen.
     */
    private static final Map<String, Integer> lastIds = new HashMap<>();
    private static Runnable pollTask = null;
    private static String roomId = null;
    private static Activity activity = null;
    private static ApiService api = null;
    private static String token = null;
    private static boolean initialized = false;
    private static boolean requestPending = false;

    public static void recordLastId(String channel, int id) {
        if (channel == null || channel.isEmpty()) {
            return;
        }
        Integer previous = lastIds.get(channel);
        // The cursor only moves forward. Equal or smaller ids are ignored.
        if (previous == null || id > previous.intValue()) {
            lastIds.put(channel, Integer.valueOf(id));
        }
    }

    public static void speakNewMessage(Activity activity, JsonObject msg) {
        if (activity == null || msg == null || !Prefs.getRoomChatTts(activity)) {
            return;
        }
        int currentUserId = Prefs.getUserId(activity);
        // Own messages are skipped only when a positive user id is known.
        if (currentUserId > 0 && JsonUtils.getInt(msg, "user_id") == currentUserId) {
            return;
        }
        String text;
        String type = JsonUtils.getStringField(msg, "msg_type");
        // bet and sys messages are spoken as content alone. Those containing "开出" are not spoken
        // at all.
        if ("bet".equals(type) || "sys".equals(type)) {
            text = JsonUtils.getStringField(msg, "content");
            if (text != null && text.contains("开出")) {
                return;
            }
        } else if ("voice".equals(type)) {
            text = JsonUtils.getStringField(msg, "username") + "发来语音消息";
        } else {
            text = JsonUtils.getStringField(msg, "username") + "说 " + JsonUtils.getStringField(msg, "content");
        }
        TtsManager.getInstance(activity).speakQueued(text);
    }

    public static void start(Activity currentActivity, String currentRoomId) {
        if (currentActivity == null || currentRoomId == null || currentRoomId.isEmpty()) {
            return;
        }
        // If the same room is already polling, only the activity is swapped. The cursor and the
        // timer keep running.
        if (currentRoomId.equals(roomId) && pollTask != null) {
            activity = currentActivity;
            return;
        }
        stop();
        roomId = currentRoomId;
        activity = currentActivity;
        // The first successful list only seeds the cursor, so the existing backlog is not read
        // aloud.
        initialized = false;
        api = ApiClient.get().create(ApiService.class);
        token = JsonUtils.buildAuthHeader(currentActivity);
        pollTask = new Runnable() {
            @Override
            public void run() {
                pollHistory();
                // Reschedules whatever the outcome. requestPending stops calls from overlapping
                // when a response takes longer than 3 s.
                mainHandler.postDelayed(this, 3000);
            }
        };
        mainHandler.postDelayed(pollTask, 800);
    }

    public static void stop() {
        if (pollTask != null) {
            mainHandler.removeCallbacks(pollTask);
        }
        pollTask = null;
        roomId = null;
        activity = null;
        api = null;
        token = null;
        requestPending = false;
    }

    private static void pollHistory() {
        fetchHistory();
    }

    private static void fetchHistory() {
        String currentRoomId = roomId;
        if (currentRoomId == null || requestPending) {
            return;
        }
        requestPending = true;
        // A room never seen before starts from after_id=0.
        int afterId = lastIds.containsKey(currentRoomId) ? lastIds.get(currentRoomId).intValue() : 0;
        api.zoneGet("api/roomchat/" + currentRoomId + "/history?after_id=" + afterId, token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                requestPending = false;
                // A response for a room that is no longer being polled is dropped.
                if (roomId == null || !currentRoomId.equals(roomId)) {
                    return;
                }
                if (!response.isSuccessful() || response.body() == null || !JsonUtils.isSuccess(response.body())) {
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(response.body());
                if (data != null && data.has("list") && data.get("list").isJsonArray()) {
                    ArrayDeque<JsonObject> newMessages = new ArrayDeque<>();
                    for (JsonElement jsonElement : data.getAsJsonArray("list")) {
                        if (!jsonElement.isJsonObject()) {
                            continue;
                        }
                        JsonObject msg = jsonElement.getAsJsonObject();
                        int id = JsonUtils.getInt(msg, "id");
                        Integer lastId = lastIds.get(currentRoomId);
                        // Ids at or below the cursor are skipped, so each message is handled once.
                        if (lastId != null && id <= lastId.intValue()) {
                            continue;
                        }
                        recordLastId(currentRoomId, id);
                        newMessages.addLast(msg);
                    }
                    // Stays false if a response has no "list" array. The next list then becomes
                    // the seed.
                    if (!initialized) {
                        initialized = true;
                        return;
                    }
                    if (!newMessages.isEmpty() && activity != null && Prefs.getRoomChatTts(activity)) {
                        // Only the five newest messages of a batch are spoken. For example, with 8
                        // new messages, messages 4 to 8 are read.
                        while (newMessages.size() > 5) {
                            newMessages.pollFirst();
                        }
                        for (JsonObject msg : newMessages) {
                            speakNewMessage(activity, msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                requestPending = false;
            }
        });
    }
}
