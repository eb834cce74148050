/*
 * Passes the result of the retried gift to handleGiftResult, reaching the activity through the
 * confirm callback and its purchase callback.
 */
package com.lanterel.app;

import com.google.gson.JsonObject;

class ResultForwarder implements CoupleSubActivity.ActionCallback {
        final PurchaseConfirmCallback confirm;
        ResultForwarder(PurchaseConfirmCallback c) { this.confirm = c; }
        @Override
        public void onResult(boolean success, JsonObject data, String error) {
            // Only data and error are passed on, and the success flag is not used.
            CoupleSubActivity.handleGiftResult(confirm.purchase.activity, data, error);
        }
    }
