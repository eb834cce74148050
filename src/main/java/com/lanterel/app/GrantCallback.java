/*
 * Shows the result of a grant request as a toast, doing nothing once WorldChatFragment.isAlive
 * reports the fragment gone. On success it shows the server's message, or a fixed text when that
 * message is empty. An unsuccessful body shows the parsed error after a failure prefix, and a
 * network error shows the exception message.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GrantCallback implements Callback<JsonObject> {
    final WorldChatFragment fragment;

    GrantCallback(WorldChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        JsonObject body = response.body();
        ToastUtil.showToast(fragment.requireContext(), JsonUtils.isSuccess(body) 
                ? (JsonUtils.parseErrorMessage(body).isEmpty() ? "发放成功" : JsonUtils.parseErrorMessage(body)) 
                : "发放失败：" + JsonUtils.parseErrorMessage(body));
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        ToastUtil.showToast(fragment.requireContext(), "网络错误：" + t.getMessage());
    }
}
