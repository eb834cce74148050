/*
 * Toasts the message parsed from the reply to a luxury slot upgrade, success or not, then reloads
 * the ranch state so the slot's flag and the next upgrade cost refresh; a network failure only
 * toasts.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpgradeSlotCallback implements Callback<JsonObject> {
    final RanchAnimalsActivity activity;

    UpgradeSlotCallback(RanchAnimalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String msg = JsonUtils.parseErrorMessage(response.body());
        ToastUtil.showToast(activity, msg);
        RanchAnimalsActivity.reloadState(activity);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
