/*
 * Reports the result of a break-up request to the activity that sent it. Both handlers do nothing
 * once that activity is finishing or destroyed. Only a non-null body that JsonUtils.isSuccess
 * accepts makes the activity reload its couple status.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class BreakUpCallback implements Callback<JsonObject> {
        final CoupleSubActivity activity;
        BreakUpCallback(CoupleSubActivity a) { this.activity = a; }
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // A failed network call shows only a fixed "network error, operation failed" toast,
            // and only while the screen is still alive.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ToastUtil.showToast(activity, "网络错误，操作失败");
            }
        }
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            JsonObject body = res.body();
            String msg = JsonUtils.parseErrorMessage(body);
            // A message parsed from the body is shown in place of the fixed "break-up submitted"
            // text, whether or not the call succeeded.
            if (msg == null || msg.isEmpty()) msg = "已提交分手";
            ToastUtil.showToast(activity, msg);
            if (body != null && JsonUtils.isSuccess(body)) {
                CoupleSubActivity.refreshStatus(activity);
            }
        }
    }
