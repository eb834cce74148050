/*
 * Handles the reply to a request that removes the couple relationship. Nothing happens once the
 * activity is finishing or destroyed. A toast is shown for every reply, and the status is reloaded
 * only for a non-null body that JsonUtils.isSuccess accepts.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RemoveCoupleCallback implements Callback<JsonObject> {
        final CoupleSubActivity activity;
        RemoveCoupleCallback(CoupleSubActivity a) { this.activity = a; }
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
            String msg = JsonUtils.parseErrorMessage(body);
            // A parsed message takes priority over the default "couple relationship removed" text.
            if (msg == null || msg.isEmpty()) msg = "已解除情侣关系";
            ToastUtil.showToast(activity, msg);
            if (body != null && JsonUtils.isSuccess(body)) {
                CoupleSubActivity.refreshStatus(activity);
            }
        }
    }
