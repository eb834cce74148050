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

    FriendRequestCallback(HomeVisitActivity activity, Button button, JsonObject object) {
        this.activity = activity;
        this.button = button;
        this.target = object;
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (this.activity.isFinishing() || this.activity.isDestroyed()) return;
        Button b = this.button;
        if (b != null) {
            b.setEnabled(true);
        }
        ToastUtil.showToast(this.activity, "网络错误：" + t.getMessage());
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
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
}
