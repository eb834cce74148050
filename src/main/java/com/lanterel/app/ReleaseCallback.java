package com.lanterel.app;

import android.app.Activity;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the server's message for releasing one animal, then reloads so the freed slot appears
 * empty. Built with any other activity, it is the reply to releasing a player from a room's
 * blacklist (放出黑名单请求的回调：提示结果).
 */
class ReleaseCallback implements Callback<JsonObject> {
    final Activity activity;
    /** The ranch screen when an animal was released, else null. */
    final RanchAnimalsActivity ranch;

    ReleaseCallback(RanchAnimalsActivity activity) {
        this.activity = activity;
        this.ranch = activity;
    }

    ReleaseCallback(Activity a) { activity = a; ranch = null; }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (ranch == null) {
            onBlacklistResponse(response);
            return;
        }
        RanchAnimalsActivity activity = ranch;
        // Returns early once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject result = response.body();
        ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(result));
        RanchAnimalsActivity.reloadState(activity);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // A network failure shows a toast without reloading.
        // Failures of the blacklist release are toasted with the raw error message, without the
        // activity check.
        if (ranch != null && (activity.isFinishing() || activity.isDestroyed())) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }

    /**
     * Drops the result once the activity is finishing or destroyed. A non-2xx reply yields a null
     * body.
     */
    private void onBlacklistResponse(Response<JsonObject> response) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        com.google.gson.JsonObject result = response.body();
        if (JsonUtils.isSuccess(result)) ToastUtil.showToast(activity, "已放出黑名单");
        else ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(result));
    }
}
