/*
 * Reports the result of a feed request as a toast, then reloads the pet list through the activity
 * that it reaches via the FeedCallback that sent the request.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FeedResultCallback implements Callback<JsonObject> {
    final FeedCallback callback;

    FeedResultCallback(FeedCallback callback) { this.callback = callback; }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Skips all UI work once the activity is finishing or destroyed.
        if (callback.activity.isFinishing() || callback.activity.isDestroyed()) return;
        JsonObject body = response.body();
        // A successful body supplies the toast text through parseErrorMessage; otherwise it comes
        // from the full response, which also covers a null body.
        ToastUtil.showToast(callback.activity,
                body != null && JsonUtils.isSuccess(body)
                        ? JsonUtils.parseErrorMessage(body) : JsonUtils.getResponseErrorMessage(response));
        // Reloads after every response, whether the feeding succeeded or failed.
        callback.activity.loadPets();
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (callback.activity.isFinishing() || callback.activity.isDestroyed()) return;
        ToastUtil.showToast(callback.activity, "网络错误：" + t.getMessage());
    }
}
