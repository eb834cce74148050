/*
 * Handles the reply to the free machine-cat claim sent by MachineCatActivity. On a successful
 * reply it toasts the message parsed from the body and reloads the activity's cat list through
 * fetchMyCats. On any other reply it toasts an error text, and on a network failure it toasts the
 * exception message.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 领取机器猫请求回调：成功后提示并刷新机器猫列表。
 */
class BuyCatCallback implements Callback<JsonObject> {
    final MachineCatActivity activity;

    BuyCatCallback(MachineCatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
        // Replies can arrive after the page has closed, so nothing is done for a finishing or
        // destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (resp.isSuccessful() && resp.body() != null && JsonUtils.isSuccess(resp.body())) {
            ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(resp.body()));
            activity.fetchMyCats();
        } else {
            ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(resp));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
