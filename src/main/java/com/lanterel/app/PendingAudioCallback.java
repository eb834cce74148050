/*
 * Handles the pending-audio list that MainActivity.loadPendingAudio requests. A successful
 * non-empty array is handed to the UI thread, where every item's text is joined with "；", the
 * first non-empty sound is chosen, and the two are played as one gift broadcast if either
 * gift-notification setting is on. All item ids are then acknowledged through the activity's
 * ApiService, with PendingAudioAckCallback receiving the reply.
 */
package com.lanterel.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PendingAudioCallback implements Callback<JsonObject> {
    final MainActivity activity;

    PendingAudioCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
        // Skips all handling, including the acknowledgement, once the activity is finishing or
        // destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject b = r.body();
        JsonArray data = (b != null && JsonUtils.isSuccess(b) && JsonUtils.getData(b) != null && JsonUtils.getData(b).isJsonArray())
                ? JsonUtils.getData(b).getAsJsonArray() : null;
        if (data != null && data.size() > 0) {
            activity.runOnUiThread(() -> showGiftNotifications(data));
        }
    }

    public void onFailure(Call<JsonObject> c, Throwable t) { }

    /** 合并播报待播礼物提示，并确认已处理的 id。 */
    private void showGiftNotifications(JsonArray data) {
        final StringBuilder gifts = new StringBuilder();
        List<Integer> ids = new ArrayList<>();
        String gsound = "";
        for (int i = 0; i < data.size(); i++) {
            JsonObject it = data.get(i).getAsJsonObject();
            // Items with no id or a null id are played but not acknowledged.
            if (it.has("id") && !it.get("id").isJsonNull()) ids.add(it.get("id").getAsInt());
            String t = JsonUtils.getStringField(it, "text");
            if (t != null && !t.isEmpty()) {
                if (gifts.length() > 0) gifts.append("；");
                gifts.append(t);
            }
            String s = JsonUtils.getStringField(it, "sound");
            // The first non-empty sound in list order wins; later sounds are ignored.
            if (gsound == null || gsound.isEmpty()) { if (s != null && !s.isEmpty()) gsound = s; }
        }
        if (gifts.length() > 0 || !gsound.isEmpty()) {
            // One combined broadcast is played if either the gift setting or the friend-gift
            // setting is on.
            if (Prefs.getGiftNotifyEnabled(activity)|| Prefs.getFriendGiftNotifyEnabled(activity)) {
                SoundManager.getInstance(activity).playGiftBroadcast(gsound, gifts.toString());
            }
        }
        // The acknowledgement is sent whether or not anything was played, so items are
        // acknowledged even with both settings off.
        if (!ids.isEmpty()) {
            JsonArray idArr = new JsonArray();
            for (int id : ids) idArr.add(id);
            JsonObject ack = new JsonObject();
            ack.add("ids", idArr);
            MainActivity.getApiService(activity).pendingAudioAck(ack).enqueue(new PendingAudioAckCallback(this));
        }
    }
}
