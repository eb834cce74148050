package com.lanterel.app;

import android.app.Activity;

// 放出黑名单请求的回调：提示结果
class ReleaseCallback implements retrofit2.Callback<com.google.gson.JsonObject> {
    final Activity activity;
    ReleaseCallback(Activity a) { activity = a; }
    /**
     * Drops the result once the activity is finishing or destroyed. A non-2xx reply yields a null
     * body.
     */
    @Override public void onResponse(retrofit2.Call<com.google.gson.JsonObject> call, retrofit2.Response<com.google.gson.JsonObject> response) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        com.google.gson.JsonObject obj = response.body();
        if (JsonUtils.isSuccess(obj)) ToastUtil.showToast(activity, "已放出黑名单");
        else ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(obj));
    }
    /**
     * Failures are toasted with the raw error message, without the activity check.
     */
    @Override public void onFailure(retrofit2.Call<com.google.gson.JsonObject> call, Throwable t) {
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
