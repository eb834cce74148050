package com.lanterel.app;

import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the friend-add reply. It re-enables the button on every outcome; on success it hides the
 * button and marks the target as a friend.
 */
class FriendRequestCallback implements Callback<JsonObject> {
    final HomeVisitActivity activity;
    final Button button;
    final JsonObject target;
    private final PlayerRankDetailActivity rankActivity;

    FriendRequestCallback(HomeVisitActivity activity, Button button, JsonObject target) {
        this.activity = activity;
        this.button = button;
        this.target = target;
        this.rankActivity = null;
    }

    /**
     * Handles the reply to a friend request sent by PlayerRankDetailActivity. It re-enables the
     * add-friend button that sendFriendRequest disabled, and hides it once the request is sent or the
     * server reports it is redundant. Outcomes are shown as toasts.
     */
    FriendRequestCallback(PlayerRankDetailActivity activity) {
        this.activity = null;
        this.button = null;
        this.target = null;
        this.rankActivity = activity;
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (rankActivity != null) { onRankFailure(t); return; }
        if (this.activity.isFinishing() || this.activity.isDestroyed()) return;
        Button b = this.button;
        if (b != null) {
            b.setEnabled(true);
        }
        ToastUtil.showToast(this.activity, "网络错误：" + t.getMessage());
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (rankActivity != null) { onRankResponse(response); return; }
        if (this.activity.isFinishing() || this.activity.isDestroyed()) return;
        Button b = this.button;
        if (b != null) {
            b.setEnabled(true);
        }
        JsonObject data = response.body();
        if (JsonUtils.isSuccess(data)) {
            ToastUtil.showToast(this.activity, "好友申请已发送，等待对方处理");
            if (this.button != null) {
                b.setVisibility(View.GONE);
            }
            JsonObject localTarget = this.target;
            if (localTarget != null) {
                // This object is the entry inside players, so the next redraw hides its friend
                // button.
                localTarget.addProperty("is_friend", true);
                HomeVisitActivity.getNeighborAdapter(this.activity).notifyDataSetChanged();
            }
        } else {
            ToastUtil.showToast(this.activity, JsonUtils.parseErrorMessage(data));
        }
    }

    private void onRankResponse(Response<JsonObject> response) {
        final PlayerRankDetailActivity activity = rankActivity;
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

    private void onRankFailure(Throwable t) {
        final PlayerRankDetailActivity activity = rankActivity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        PlayerRankDetailActivity.getAddFriendButton(activity).setEnabled(true);
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
