/*
 * Handles the reply to a create-room request for one of two screens, chosen by the constructor
 * used: a JinhuaActivity, or a MonkeyActivity with a mode. A successful reply carries the new
 * room_id in its data object. On the Jinhua screen it makes the player banker of that room, shows
 * the table and connects the socket. On the Monkey screen it stores the banker room and either
 * enters it or refreshes the room list. Errors and network failures are spoken or shown as a
 * toast.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CreateRoomCallback implements Callback<JsonObject> {
    final JinhuaActivity activity;
    /**
     * Exactly one of activity and monkeyActivity is non-null, and mode is set only together with
     * monkeyActivity.
     */
    final MonkeyActivity monkeyActivity; final String mode;

    CreateRoomCallback(JinhuaActivity activity) {
        this.activity = activity;
        this.monkeyActivity = null; this.mode = null;
    }

    CreateRoomCallback(MonkeyActivity activity, String mode) { this.activity = null; this.monkeyActivity = activity; this.mode = mode; }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (monkeyActivity != null) { onMonkeyResponse(response); return; }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Success needs an HTTP success status, a body, and the body's own success flag; anything
        // else falls through to the error message.
        if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
            JsonObject data = JsonUtils.getDataObject(response.body());
            int roomId = JsonUtils.getInt(data, "room_id");
            // All room state, including lastGameNo reset to -1, is set before the panel, table and
            // socket are touched, so they see the new room id and the banker role.
            JinhuaActivity.setMyRoomId(activity, roomId);
            JinhuaActivity.setRoomId(activity, roomId);
            JinhuaActivity.setBanker(activity, true);
            JinhuaActivity.setInRoom(activity, true);
            JinhuaActivity.setLastGameNo(activity, -1);
            JinhuaActivity.updateRoomPanelOf(activity);
            JinhuaActivity.showTableOf(activity);
            JinhuaActivity.connectSocketOf(activity);
            JinhuaActivity.speakTo(activity, "开房成功，点\u201C上桌参与\u201D开始（庄家也须上桌）");
        } else {
            JinhuaActivity.speakTo(activity, JsonUtils.getResponseErrorMessage(response));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (monkeyActivity != null) { onMonkeyFailure(t); return; }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JinhuaActivity.speakTo(activity, "网络错误：" + t.getMessage());
    }

    private void onMonkeyResponse(Response<JsonObject> r) {
        final MonkeyActivity activity = monkeyActivity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
            JsonObject d = JsonUtils.getDataObject(r.body());
            int rid = JsonUtils.getInt(d, "room_id");
            MonkeyActivity.setBankerRoomId(activity, rid);
            MonkeyActivity.refreshBankerButtons(activity);
            // Only the manual mode enters the new room at once; any other mode, including null,
            // shows a toast and reloads the room list.
            if ("manual".equals(mode)) MonkeyActivity.enterBankerRoomById(activity, rid);
            else { ToastUtil.showToast(activity, "开房成功"); MonkeyActivity.refreshRooms(activity); }
        } else {
            ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(r));
        }
    }

    private void onMonkeyFailure(Throwable t) {
        final MonkeyActivity activity = monkeyActivity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
