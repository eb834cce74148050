/*
 * Handles the server's reply to a status-mode save. Only a successful body writes the chosen mode
 * into the activity and redraws its button; an empty or failed body, or a network error, shows a
 * toast and leaves the old mode in place.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 设置在线状态模式 Callback
 */
class ChatSettingCallback implements Callback<JsonObject> {
    final ProfileDetailActivity activity;
    final int mode;
    final String[] options;

    ChatSettingCallback(ProfileDetailActivity activity, int mode, String[] options) {
        this.activity = activity;
        this.mode = mode;
        this.options = options;
    }

    @Override
    public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
        // Replies can arrive after the screen has closed, so they are ignored then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject body = r.body();
        if (body==null||!JsonUtils.isSuccess(body)) {
            ToastUtil.showToast(activity,"保存失败："+JsonUtils.parseErrorMessage(body));
            return;
        }
        // options[mode] relies on mode being an index into the same array the dialog listed.
        ProfileDetailActivity.setStatusMode(activity, mode);
        ProfileDetailActivity.refreshStatusModeView(activity);
        ToastUtil.showToast(activity,"已保存："+options[mode]);
    }

    @Override
    public void onFailure(Call<JsonObject> c, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity,"网络错误，保存失败");
    }
}
