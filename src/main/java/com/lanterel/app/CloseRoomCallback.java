/*
 * Handles the reply to a close-room request for a JinhuaActivity. Any HTTP response speaks the
 * message taken from it, clears the own room id and banker flag, and returns to the lobby, while a
 * network failure only speaks the error and returns to the lobby.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CloseRoomCallback implements Callback<JsonObject> {
    final JinhuaActivity activity;

    CloseRoomCallback(JinhuaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Replies can arrive after the activity is gone, so a finishing or destroyed one is left
        // untouched.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JinhuaActivity.speakTo(activity, JsonUtils.getResponseErrorMessage(response));
        JinhuaActivity.setMyRoomId(activity, -1);
        JinhuaActivity.setBanker(activity, false);
        JinhuaActivity.updateRoomPanelOf(activity);
        JinhuaActivity.resetToLobbyOf(activity);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JinhuaActivity.speakTo(activity, "网络错误：" + t.getMessage());
        JinhuaActivity.resetToLobbyOf(activity);
    }
}
