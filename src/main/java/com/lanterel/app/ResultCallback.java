/*
 * Reports the result of an admin action as a toast with generic wording, skipping it once isAlive
 * says the fragment is gone. Success shows the server's message or a fixed fallback. An
 * unsuccessful body shows the parsed error after a failure prefix, and a transport error shows the
 * exception message.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResultCallback implements Callback<JsonObject> {
    final WorldChatFragment fragment;

    ResultCallback(WorldChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        JsonObject body = response.body();
        ToastUtil.showToast(fragment.requireContext(), JsonUtils.isSuccess(body) 
                ? (JsonUtils.parseErrorMessage(body).isEmpty() ? "操作成功" : JsonUtils.parseErrorMessage(body)) 
                : "操作失败：" + JsonUtils.parseErrorMessage(body));
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        ToastUtil.showToast(fragment.requireContext(), "网络错误：" + t.getMessage());
    }
}
