package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CreateRoomCallback implements Callback<JsonObject> {
    final JinhuaActivity activity;

    CreateRoomCallback(JinhuaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Retrofit calls back after the request ends, possibly after the screen was closed; skip a
        // finishing or destroyed activity so its views and state are not touched.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
            JsonObject data = JsonUtils.getDataObject(response.body());
            // Room state is set first, so the panel, table and socket calls below already see the
            // new room id, banker flag and reset game number.
            int roomId = JsonUtils.getInt(data, "room_id");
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
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JinhuaActivity.speakTo(activity, "网络错误：" + t.getMessage());
    }
}
