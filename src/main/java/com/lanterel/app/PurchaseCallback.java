/*
 * Decides what happens after one try at sending a gift. Success goes to
 * CoupleSubActivity.handleGiftResult. An error containing "不足" starts a purchase of the same item
 * and amount and chains to PurchaseConfirmCallback. Any other error is shown as a toast.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

class PurchaseCallback implements CoupleSubActivity.ActionCallback {
        final CoupleSubActivity activity;
        /**
         * The item and amount are kept so that the purchase and the retry later use the same
         * values.
         */
        final int itemId;
        final int amount;
        PurchaseCallback(CoupleSubActivity a, int item, int qty) {
            this.activity = a; this.itemId = item; this.amount = qty;
        }
        @Override
        public void onResult(boolean success, JsonObject data, String error) {
            if (success) {
                CoupleSubActivity.handleGiftResult(activity, data, error);
            } else if (error != null && error.contains("不足")) {
                // Balance insufficient, purchase first then send
                CoupleSubActivity.buyGift(activity, itemId, amount, new PurchaseConfirmCallback(this));
            } else {
                // Any error without that marker, null included, is passed straight to the toast.
                ToastUtil.showToast(activity, error);
            }
        }
    }
