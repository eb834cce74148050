/*
 * Handles a tap on a row of the player-picker dialog. A player already marked paired is refused at
 * once. For any other player, the request-sending step is handed to showConfirm, and the request
 * is sent through the activity's API with its token.
 */
package com.lanterel.app;

import android.content.DialogInterface;

import com.google.gson.JsonObject;

import java.util.List;

class CoupleApplyClickListener implements DialogInterface.OnClickListener {
        final PlayerSearchCallback search;
        final List<JsonObject> players;
        CoupleApplyClickListener(PlayerSearchCallback s, List<JsonObject> p) { this.search = s; this.players = p; }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The row index matches the list because PlayerSearchCallback fills players and the
            // dialog labels in the same loop.
            JsonObject player = players.get(which);
            if (JsonUtils.getBoolean(player, "paired")) {
                ToastUtil.showToast(search.activity, "该玩家已绑定情侣，无法申请");
                return;
            }
            CoupleSubActivity.showConfirm(search.activity,
                "向 " + JsonUtils.getStringField(player, "username") + " 发起情侣申请？",
                "发起申请", () -> sendApply(player));
        }
        private void sendApply(JsonObject player) {
            JsonObject body = new JsonObject();
            // The server expects the target as "target_uid", filled from the player's "user_id"
            // read as an int.
            body.addProperty("target_uid", JsonUtils.getInt(player, "user_id"));
            CoupleSubActivity.getApi(search.activity).coupleApply(CoupleSubActivity.getToken(search.activity), body)
                .enqueue(new CoupleApplyCallback(this));
        }
    }
