package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 开房请求的回调 */
class CreateRoomCallback implements Callback<JsonObject> {
    /**
     * Handles the room-creation reply. mode decides whether to enter the new room or only refresh
     * the list.
     */
    final MonkeyActivity activity; final String mode;
    CreateRoomCallback(MonkeyActivity activity, String mode) { this.activity = activity; this.mode = mode; }

    @Override
    public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
            JsonObject d = JsonUtils.getDataObject(r.body());
            int rid = JsonUtils.getInt(d, "room_id");
            // The banker room id is stored before the buttons are refreshed, so they reflect the
            // new room.
            MonkeyActivity.setBankerRoomId(activity, rid);
            MonkeyActivity.refreshBankerButtons(activity);
            // In manual mode the new room is entered directly. Other modes show a toast and
            // refresh the room list.
            if ("manual".equals(mode)) MonkeyActivity.enterBankerRoomById(activity, rid);
            else { ToastUtil.showToast(activity, "开房成功"); MonkeyActivity.refreshRooms(activity); }
        } else {
            ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(r));
        }
    }
    @Override
    public void onFailure(Call<JsonObject> c, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
