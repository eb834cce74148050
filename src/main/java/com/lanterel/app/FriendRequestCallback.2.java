/*
 * Handles the reply to a friend request sent by PlayerRankDetailActivity. It re-enables the
 * add-friend button that sendFriendRequest disabled, and hides it once the request is sent or the
 * server reports it is redundant. Outcomes are shown as toasts.
 */
package com.lanterel.app;

import android.view.View;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FriendRequestCallback implements Callback<JsonObject> {
    private final PlayerRankDetailActivity activity;

    FriendRequestCallback(PlayerRankDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Re-enabled before branching, so both success and error replies leave the button usable
        // if it stays visible.
        PlayerRankDetailActivity.getAddFriendButton(activity).setEnabled(true);

        JsonObject body = response.body();
        if (JsonUtils.isSuccess(body)) {
            ToastUtil.showToast(activity, "好友申请已发送，等待对方处理");
            PlayerRankDetailActivity.getAddFriendButton(activity).setVisibility(View.GONE);
        } else {
            String msg = JsonUtils.parseErrorMessage(body);
            // The already-friends and already-requested messages also hide the button, since
            // retrying cannot succeed. Other errors keep it visible for another attempt.
            if (msg != null && (msg.contains("已经是好友") || msg.contains("已发送过好友请求"))) {
                PlayerRankDetailActivity.getAddFriendButton(activity).setVisibility(View.GONE);
            }
            ToastUtil.showToast(activity, msg);
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        PlayerRankDetailActivity.getAddFriendButton(activity).setEnabled(true);
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
