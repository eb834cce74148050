/*
 * Handles the server's reply to a gold-to-silver exchange started in RedeemActivity. On code 0 it
 * shows the message plus any returned gold and silver balances in the activity's result text and
 * in a dialog, then asks the activity to reload its rate config; on any other code it shows the
 * message in the text and a toast. Every path first returns if the activity is finishing or
 * destroyed.
 */
package com.lanterel.app;

import android.app.AlertDialog;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Retrofit callback that processes the gold-to-silver exchange response and refreshes the UI. */
class RedeemExchangeCallback implements Callback<JsonObject> {
    private final RedeemActivity activity;

    RedeemExchangeCallback(RedeemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject rb = response.body();
        if (rb == null) {
            activity.getGoldResultText().setText("兑换失败：服务器无返回");
            return;
        }
        // A missing code becomes -1, so only an explicit 0 counts as success.
        int code = rb.has("code") ? rb.get("code").getAsInt() : -1;
        String msg = rb.has("message") ? rb.get("message").getAsString() : "未知结果";
        if (code == 0) {
            JsonObject data = (rb.has("data") && rb.get("data").isJsonObject())
                ? rb.getAsJsonObject("data") : null;
            // Stays empty when data is absent, which drops the balance line from both texts.
            String balanceTip = "";
            if (data != null) {
                long goldBalance = JsonUtils.getLong(data, "gold_balance");
                long silverBalance = JsonUtils.getLong(data, "silver_balance");
                balanceTip = "金币余额 " + goldBalance + "，银两余额 " + silverBalance;
            }
            activity.getGoldResultText().setText("✅ " + msg + (balanceTip.isEmpty() ? "" : "\n" + balanceTip));
            new AlertDialog.Builder(activity)
                .setTitle("兑换成功")
                .setMessage(msg + (balanceTip.isEmpty() ? "" : "\n" + balanceTip))
                .setPositiveButton("好的", null)
                .show();
            // Reloading the config refreshes the rate line and the gold balance shown on the
            // screen.
            RedeemActivity.refreshRateConfig(activity);
        } else {
            activity.getGoldResultText().setText("❌ " + msg);
            ToastUtil.showToast(activity, "❌ " + msg);
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.getGoldResultText().setText("网络错误：" + t.getMessage());
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
