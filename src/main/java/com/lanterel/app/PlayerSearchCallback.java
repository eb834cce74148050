/*
 * Turns a player-search reply into a picker dialog. When the body is a success and has at least
 * one result, it builds a list of player objects and a label array in the same order. It then
 * shows them in an AlertDialog. A CoupleApplyClickListener holding this callback and the player
 * list handles the chosen row.
 */
package com.lanterel.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PlayerSearchCallback implements Callback<JsonObject> {
        final CoupleSubActivity activity;
        PlayerSearchCallback(CoupleSubActivity a) { this.activity = a; }
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ToastUtil.showToast(activity, "网络错误，搜索失败");
            }
        }
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            JsonObject body = res.body();
            // A missing body and a body that isSuccess rejects both take this path, and the parsed
            // message is added after the "search failed:" prefix.
            if (body == null || !JsonUtils.isSuccess(body)) {
                ToastUtil.showToast(activity, "搜索失败：" + JsonUtils.parseErrorMessage(body));
                return;
            }
            JsonArray list = JsonUtils.getDataArray(body);
            // An empty data array ends the search with a "no matching player" toast, and no dialog
            // opens.
            if (list.size() == 0) {
                ToastUtil.showToast(activity, "没有找到匹配的玩家");
                return;
            }
            final List<JsonObject> players = new ArrayList<>();
            String[] names = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // Every element must be a JSON object, because Gson's getAsJsonObject throws on
                // any other element type.
                JsonObject o = list.get(i).getAsJsonObject();
                players.add(o);
                // Example: username "abc", user_id 7, paired true gives "abc（ID 7） · 已绑定情侣". An
                // unpaired player has no suffix.
                names[i] = JsonUtils.getStringField(o, "username") + "（ID " +
                        JsonUtils.getStringField(o, "user_id") + "）" +
                        (JsonUtils.getBoolean(o, "paired") ? " · 已绑定情侣" : "");
            }
            new AlertDialog.Builder(activity)
                .setTitle("选择要发起情侣申请的玩家")
                .setItems(names, new CoupleApplyClickListener(this, players))
                .setNegativeButton("取消", null)
                .create()
                .show();
        }
    }
