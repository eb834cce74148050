/*
 * Handles the server reply to a buy request for one of two screens, chosen by which constructor
 * ran, so exactly one of activity and market is non-null. The pet shop path shows the reply's
 * message as a toast and reloads all zones. The market path shows a dialog and reopens the current
 * shop when it closes. Both paths show the error text as a toast on failure, and replies that
 * arrive after the screen is finishing or destroyed are dropped so nothing targets a dead window.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 购买回调：成功后提示并刷新列表。 For the shop market it handles a purchase reply: on success it
 * shows the server's message, then reloads the current shop to refresh its stock.
 */
class BuyCallback implements Callback<JsonObject> {
    final PetShopActivity activity;
    /** The shop market screen when the purchase came from there, else null. */
    final ShopMarketActivity market;

    BuyCallback(PetShopActivity activity) {
        this.activity = activity;
        this.market = null;
    }

    BuyCallback(ShopMarketActivity activity) {
        this.activity = null;
        this.market = activity;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (market != null) {
            onMarketResponse(response);
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
            ToastUtil.showToast(activity, JsonUtils.getFirstString(response.body(), "message"));
            PetShopActivity.reloadAll(activity);
        } else {
            ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // Picks whichever screen is set, since the other one is null.
        android.app.Activity activity = market != null ? market : this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
    }

    private void onMarketResponse(Response<JsonObject> response) {
        ShopMarketActivity activity = market;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
            // The dialog text comes from parseErrorMessage on the success body, and reloadShop
            // runs from the dialog so the stock is refreshed after the user has seen the result.
            activity.showDialog("购买成功",
                    JsonUtils.parseErrorMessage(response.body()), this::reloadShop);
            return;
        }
        ToastUtil.showToast(activity, JsonUtils.getResponseErrorMessage(response));
    }

    private void reloadShop() {
        market.openShop(market.currentShopId);
    }
}
