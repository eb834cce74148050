package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the server's message for releasing one animal, then reloads so the freed slot appears
 * empty.
 */
class ReleaseCallback implements Callback<JsonObject> {
    final RanchAnimalsActivity activity;

    ReleaseCallback(RanchAnimalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Returns early once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject result = response.body();
        ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(result));
        RanchAnimalsActivity.reloadState(activity);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // A network failure shows a toast without reloading.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
