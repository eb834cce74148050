/*
 * Reports a top-up request as a toast. The target name, amount and unit are captured at
 * construction so the default success text can name them. Like the other result callbacks, it
 * returns early once isAlive reports the fragment gone. For example, target "用户42", amount 500,
 * unit "coins" and a success body with an empty message give "已为 用户42 充值 500 coins".
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TopUpCallback implements Callback<JsonObject> {
    final WorldChatFragment fragment;
    final String targetName;
    final long amount;
    final String unit;

    TopUpCallback(WorldChatFragment fragment, String targetName, long amount, String unit) {
        this.fragment = fragment;
        this.targetName = targetName;
        this.amount = amount;
        this.unit = unit;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        JsonObject body = response.body();
        ToastUtil.showToast(fragment.requireContext(), JsonUtils.isSuccess(body) 
                ? (JsonUtils.parseErrorMessage(body).isEmpty() ? "已为 " + targetName + " 充值 " + amount + " " + unit : JsonUtils.parseErrorMessage(body)) 
                : "充值失败：" + JsonUtils.parseErrorMessage(body));
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        ToastUtil.showToast(fragment.requireContext(), "网络错误：" + t.getMessage());
    }
}
