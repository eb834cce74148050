package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 购买回调：成功后提示并刷新列表。 */
class BuyCallback implements Callback<JsonObject> {
    /**
     * Holds the activity until the request completes.
     */
    final PetShopActivity activity;

    BuyCallback(PetShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // No toast or reload once the activity is closing.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Needs both an HTTP success and a success flag in the body; anything else shows the
        // server or HTTP error.
        if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
            ToastUtil.showToast(activity, JsonUtils.getFirstString(response.body(), "message"));
            // Reloads every zone after a purchase.
            PetShopActivity.reloadAll(activity);
        } else {
            ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
