/*
 * Handles the reply to a friend remark update started from ContactChatActivity. Success reloads
 * the friend and session lists; failures show the server message or the network error. Replies
 * that arrive after the activity is closing are ignored.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RemarkUpdateCallback implements Callback<JsonObject> {
    final ContactChatActivity activity;

    RemarkUpdateCallback(ContactChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject body = resp.body();
        if (JsonUtils.isSuccess(body)) {
            ToastUtil.showToast(activity, "备注已保存");
            // Both loads start, but each drops its reply unless its tab is current, so only the
            // visible list is redrawn.
            activity.loadFriends();
            activity.loadSessions();
        } else {
            ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(body));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
