package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles a purchase reply. On success it shows the server's message, then reloads the current
 * shop to refresh its stock.
 */
class BuyCallback implements Callback<JsonObject> {
    final ShopMarketActivity activity;

    BuyCallback(ShopMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Success needs an HTTP success, a body, and JsonUtils.isSuccess on that body.
        if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
            activity.showDialog("购买成功",
                    JsonUtils.parseErrorMessage(response.body()), this::reloadShop);
            return;
        }
        ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
        }
    }

    /**
     * Reads currentShopId when the dialog is confirmed.
     */
    private void reloadShop() {
        activity.openShop(activity.currentShopId);
    }
}
