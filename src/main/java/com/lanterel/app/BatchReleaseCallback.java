/*
 * Handles the server reply to releasing every ranch animal at once. A successful reply toasts the
 * released count, and a failed or empty reply toasts the parsed error. The ranch state is reloaded
 * in both cases, while a network failure only toasts.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class BatchReleaseCallback implements Callback<JsonObject> {
    final RanchAnimalsActivity activity;
    /**
     * Count of occupied slots when the request was sent; it is shown instead when the reply's data
     * has no "released" number.
     */
    final int fallbackCount;

    BatchReleaseCallback(RanchAnimalsActivity activity, int fallbackCount) {
        this.activity = activity;
        this.fallbackCount = fallbackCount;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject result = response.body();
        if (result != null && JsonUtils.isSuccess(result)) {
            JsonObject data = JsonUtils.getDataObject(result);
            int released = JsonUtils.getIntOrDefault(data, "released", fallbackCount);
            ToastUtil.showToast(activity, "已放养全部 " + released + " 只动物，栏位已清空，可以购买新动物了");
        } else {
            ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(result));
        }
        RanchAnimalsActivity.reloadState(activity);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
