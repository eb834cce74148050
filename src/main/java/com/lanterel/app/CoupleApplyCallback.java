/*
 * Shows the result of a couple application started from the player picker. It reaches the activity
 * through the listener and that listener's search callback. Unlike the other reply handlers, it
 * refreshes nothing and only shows a toast.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CoupleApplyCallback implements Callback<JsonObject> {
        final CoupleApplyClickListener listener;
        CoupleApplyCallback(CoupleApplyClickListener l) { this.listener = l; }
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (!listener.search.activity.isFinishing() && !listener.search.activity.isDestroyed()) {
                ToastUtil.showToast(listener.search.activity, "网络错误，操作失败");
            }
        }
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
            // This guard keeps a late reply from touching a screen the user has already left.
            if (listener.search.activity.isFinishing() || listener.search.activity.isDestroyed()) return;
            JsonObject body = res.body();
            String msg = JsonUtils.parseErrorMessage(body);
            // An empty or null parsed message falls back to "application sent".
            if (msg == null || msg.isEmpty()) msg = "申请已发送";
            ToastUtil.showToast(listener.search.activity, msg);
        }
    }
