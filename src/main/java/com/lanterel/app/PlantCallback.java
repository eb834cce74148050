/*
 * Handles the batch-plant POST result for a CropListCallback, reaching the activity through that
 * callback's activity field. On success it shows the server message and plays the deal-start
 * sound. On any other response it shows the error message. Both outcomes refresh the land screen,
 * while a network failure only shows a toast.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PlantCallback implements Callback<JsonObject> {
    final CropListCallback callback;

    PlantCallback(CropListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
        if (callback.activity.isFinishing()) return;
        if (callback.activity.isDestroyed()) return;
        if (r.isSuccessful() && r.body() != null && JsonUtils.isSuccess(r.body())) {
            ToastUtil.showToast(callback.activity, JsonUtils.getFirstString(r.body(), "message"));
            LandActivity.getSoundManager(callback.activity).playDealStart();
        } else {
            ToastUtil.showToast(callback.activity, JsonUtils.getResponseErrorMessage(r));
        }
        // Refreshes even after a refused request, so the plots and seed counts match the server
        // again.
        LandActivity.refresh(callback.activity);
    }

    @Override
    public void onFailure(Call<JsonObject> c, Throwable t) {
        if (callback.activity.isFinishing()) return;
        if (callback.activity.isDestroyed()) return;
        ToastUtil.showToast(callback.activity, "网络错误：" + t.getMessage());
    }
}
