/*
 * Fetches a zone's member list over the network and shows it in a dialog with the caller's title.
 * fetchRoomMembers checks the token and enqueues an asynchronous zoneGet call. Its callback sends
 * each outcome to showMessage: an HTTP error, an API-level error, a transport failure or success.
 * On success, roomSummary turns the data object into a numbered text listing, and showAlert shows
 * the dialog only while the activity is still alive.
 */
package com.lanterel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class MemberListLauncher {

    public static void fetchRoomMembers(
            Activity activity,
            ApiService api,
            String token,
            String zoneId,
            String title
    ) {
        // Without a token no request is sent, and the user sees a toast instead of a dialog.
        if (TextUtils.isEmpty(token)) {
            ToastUtil.showToast(activity, "未登录，请先登录");
            return;
        }

        api.zoneGet(zoneId, token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // A non-2xx status or an empty body both end here, and the message reports the
                // HTTP status code.
                if (!response.isSuccessful() || body == null) {
                    showMessage(activity, title, "获取失败：网络错误(" + response.code() + ")");
                    return;
                }
                // A 2xx reply can still carry an API failure flag, and the server's error message
                // is shown in that case.
                if (!JsonUtils.isSuccess(body)) {
                    showMessage(activity, title, "获取失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                showMessage(activity, title, roomSummary(JsonUtils.getDataObject(body)));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showMessage(activity, title, "获取失败：" + t.getMessage());
            }
        });
    }

    static String roomSummary(JsonObject data) {
        return buildRoomSummary(data);
    }

    static void showMessage(Activity activity, String title, String message) {
        showAlert(activity, title, message);
    }

    private static String buildRoomSummary(JsonObject data) {
        if (data == null || data.isJsonNull()) {
            return "获取失败：数据为空";
        }
        // The headline number comes from the count field, not the list length; a missing or
        // non-primitive count becomes 0 and yields the no-one-else message.
        int count = data.has("count") && data.get("count").isJsonPrimitive()
                ? data.get("count").getAsInt() : 0;
        if (count <= 0) {
            return "当前房间里没有其他人";
        }

        JsonArray list = data.has("list") && data.get("list").isJsonArray()
                ? data.getAsJsonArray("list") : new JsonArray();
        StringBuilder builder = new StringBuilder();
        builder.append("当前房间共").append(count).append("人\n");
        int index = 1;
        int printed = 0;
        for (JsonElement element : list) {
            // Non-object entries are skipped, so they neither take a number nor count as printed.
            if (!element.isJsonObject()) continue;
            printed++;
            JsonObject item = element.getAsJsonObject();
            String name = item.has("name") && item.get("name").isJsonPrimitive()
                    ? item.get("name").getAsString() : "玩家";
            boolean isBanker = item.has("is_banker")
                    && item.get("is_banker").isJsonPrimitive()
                    && item.get("is_banker").getAsInt() == 1;
            String platform = "";
            if (item.has("platform") && item.get("platform").isJsonPrimitive()) {
                platform = JsonUtils.getOnlineStatus(item.get("platform").getAsString());
            }

            builder.append(index++).append(". ").append(name);
            if (isBanker) {
                builder.append("（庄家）");
            }
            if (!platform.isEmpty()) {
                builder.append("（").append(platform).append("）");
            }
            // Adds a newline only between entries: with count 3 and three entries, index reaches 4
            // after the third, so there is no trailing newline.
            if (index <= count && printed < count) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    private static void showAlert(Activity activity, String title, String message) {
        // The reply may arrive after the activity has closed, and building a dialog on its window
        // would then fail.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("关闭", null)
                .show();
    }
}
