/*
 * Runs after the purchase that covers a shortfall. When the purchase succeeds, it sends the gift
 * again with the item, amount and activity stored in the PurchaseCallback. That second result goes
 * through a ResultForwarder. A failed purchase shows its error after a "purchase failed:" prefix.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

class PurchaseConfirmCallback implements CoupleSubActivity.ActionCallback {
        final PurchaseCallback purchase;
        PurchaseConfirmCallback(PurchaseCallback p) { this.purchase = p; }
        @Override
        public void onResult(boolean success, JsonObject data, String error) {
            if (success) {
                // After successful purchase, retry gift
                CoupleSubActivity.sendGift(purchase.activity, purchase.itemId, purchase.amount,
                    new ResultForwarder(this));
            } else {
                // No further retry happens here, so the chain makes at most one purchase.
                ToastUtil.showToast(purchase.activity, "购买失败：" + error);
            }
        }
    }
