package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles deleting a friend. On success it reloads the friend list so the removed friend
 * disappears, and otherwise it shows a toast with the server's message.
 */
class FriendDeleteCallback implements Callback<JsonObject> {
    final ContactChatActivity activity;

    FriendDeleteCallback(ContactChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (JsonUtils.isSuccess(resp.body())) {
            ToastUtil.showToast(activity, "已删除好友");
            activity.loadFriends();
        } else {
            ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(resp.body()));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "操作失败：" + t.getMessage());
    }
}
