/*
 * Reports the result of buying a ranch slot. It toasts the message from the reply body, or from
 * the error body when there is none, then reloads the state so the new slot and the next price
 * appear; a network failure only toasts.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class BuySlotCallback implements Callback<JsonObject> {
    final RanchAnimalsActivity activity;

    BuySlotCallback(RanchAnimalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject result = response.body();
        // An error status leaves the body null; its message is then read from the error body.
        ToastUtil.showToast(activity, result != null
                ? JsonUtils.parseErrorMessage(result) : JsonUtils.getResponseErrorMessage(response));
        RanchAnimalsActivity.reloadState(activity);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
