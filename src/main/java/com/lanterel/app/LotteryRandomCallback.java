/*
 * Handles the machine-pick response for an open bet dialog: on success it passes the returned
 * numbers string to the activity, which splits it into the primary and secondary fields.
 */
package com.lanterel.app;

import android.widget.EditText;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 机选回调 */
class LotteryRandomCallback implements Callback<JsonObject> {

    final LotteryBuyActivity activity;
    final EditText primaryInput;
    /**
     * Holder shared with the dialog, read at response time; null inside for games without a
     * secondary field.
     */
    final EditText[] secondaryRef;

    LotteryRandomCallback(LotteryBuyActivity a, EditText primary, EditText[] secondary) {
        this.activity = a;
        this.primaryInput = primary;
        this.secondaryRef = secondary;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
        // Ignores responses arriving after the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        JsonObject b = resp.body();
        if (b == null || !JsonUtils.isSuccess(b)) {
            ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(b));
            return;
        }
        JsonObject data = JsonUtils.getDataObject(b);
        LotteryBuyActivity.fillSelectedBet(activity, JsonUtils.getStringField(data, "numbers"),
                primaryInput, secondaryRef[0]);
            }

        @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }
}
