/*
 * Handles the reply to a gift-sending request made by the couple screen. Work stops when the
 * activity is finishing or destroyed. Otherwise a toast is shown, and a successful body refreshes
 * the backpack view instead of the couple status, since a gift changes the items held.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GiftCallback implements Callback<JsonObject> {
        final CoupleSubActivity activity;
        GiftCallback(CoupleSubActivity a) { this.activity = a; }
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // A failed network call shows a generic toast, but only while the screen is still
            // alive.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ToastUtil.showToast(activity, "网络错误，操作失败");
            }
        }
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            JsonObject body = res.body();
            String msg = JsonUtils.parseErrorMessage(body);
            // The parsed message is used when present; otherwise the default text "gift sent" is
            // shown.
            if (msg == null || msg.isEmpty()) msg = "赠送成功";
            ToastUtil.showToast(activity, msg);
            if (body != null && JsonUtils.isSuccess(body)) {
                CoupleSubActivity.refreshBackpackView(activity);
            }
        }
    }
