/*
 * Handles the reply to a request that cancels a pending break-up. Replies that arrive after the
 * activity is finishing or destroyed are dropped. A toast is shown for the reply, and a successful
 * body also triggers CoupleSubActivity.refreshStatus.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CancelBreakUpCallback implements Callback<JsonObject> {
        final CoupleSubActivity activity;
        CancelBreakUpCallback(CoupleSubActivity a) { this.activity = a; }
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ToastUtil.showToast(activity, "网络错误，操作失败");
            }
        }
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            JsonObject body = res.body();
            // The parsed message wins over the default "break-up cancelled" text, on success and
            // failure alike.
            String msg = JsonUtils.parseErrorMessage(body);
            if (msg == null || msg.isEmpty()) msg = "已取消分手";
            ToastUtil.showToast(activity, msg);
            if (body != null && JsonUtils.isSuccess(body)) {
                CoupleSubActivity.refreshStatus(activity);
            }
        }
    }
