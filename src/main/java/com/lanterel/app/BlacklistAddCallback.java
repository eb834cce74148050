package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles adding someone to the blacklist. On success it reloads the friend list, because
 * blacklisting also removes the friendship.
 */
class BlacklistAddCallback implements Callback<JsonObject> {
    final ContactChatActivity activity;

    BlacklistAddCallback(ContactChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (JsonUtils.isSuccess(resp.body())) {
            ToastUtil.showToast(activity, "已加入黑名单");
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
