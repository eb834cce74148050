/*
 * Toasts the result of the membership grant started from PackageListCallback's confirm dialog,
 * reaching the fragment through that callback's field. Responses arriving after isAlive reports
 * the fragment gone are dropped. On success the server message is shown when non-empty, otherwise
 * a fixed text. Failures show the parsed error or the exception message.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class OpenMembershipCallback implements Callback<JsonObject> {
    final PackageListCallback outer;

    OpenMembershipCallback(PackageListCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (!WorldChatFragment.isAlive(outer.fragment)) {
            return;
        }
        JsonObject body = response.body();
        ToastUtil.showToast(outer.fragment.requireContext(), JsonUtils.isSuccess(body) 
                ? (JsonUtils.parseErrorMessage(body).isEmpty() ? "开通成功" : JsonUtils.parseErrorMessage(body)) 
                : "开通失败：" + JsonUtils.parseErrorMessage(body));
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!WorldChatFragment.isAlive(outer.fragment)) {
            return;
        }
        ToastUtil.showToast(outer.fragment.requireContext(), "网络错误：" + t.getMessage());
    }
}
