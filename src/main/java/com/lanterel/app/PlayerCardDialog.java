/*
 * Fetches one user's profile card from the server and shows it as a read-only dialog. A bad ID, an
 * error reply or a network failure produces a toast instead. showPlayerCard validates the ID and
 * enqueues the playerCard request. The Retrofit callback then builds the text from the data object
 * through JsonUtils helpers, replacing missing fields with display defaults before the message is
 * assembled.
 */
package com.lanterel.app;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 查看资料：请求 player-card 接口并弹出用户资料弹窗。
 */
public class PlayerCardDialog {

    public static void showPlayerCard(AppCompatActivity activity, int userId, String fallbackUsername) {
        if (activity == null) return;
        // IDs of zero or below are rejected locally, without any request.
        if (userId <= 0) {
            ToastUtil.showToast(activity, "未能识别该用户");
            return;
        }
        ApiService api = ApiClient.get().create(ApiService.class);
        // enqueue runs the call asynchronously. On Android, Retrofit delivers these callbacks on
        // the main thread, so they can show toasts and dialogs directly.
        api.playerCard(userId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The activity may have closed while the request was in flight; in that case no
                // dialog or toast is shown.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                JsonObject body = response.body();
                if (!JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(body));
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                int uid = JsonUtils.getInt(data, "user_id");
                String username = JsonUtils.getStringField(data, "username");
                String gender = JsonUtils.getStringField(data, "gender");
                int age = JsonUtils.getInt(data, "age");
                // The username falls back to the caller's name, then to 用户 plus the returned ID,
                // for example 用户42.
                if (username.isEmpty()) username = (fallbackUsername != null && !fallbackUsername.isEmpty()) ? fallbackUsername : ("用户" + uid);
                if (gender.isEmpty()) gender = "未设置";
                // An age of zero or below shows as 未设置; 18 shows as 18岁.
                String ageStr = age > 0 ? age + "岁" : "未设置";
                String membership = JsonUtils.getStringField(data, "membership");
                String onlineStatus = JsonUtils.getOnlineStatus(JsonUtils.getStringField(data, "platform"));
                String presence = JsonUtils.getStringField(data, "presence");
                // Presence overrides the platform-derived status for offline and away. Online only
                // fills an empty status, and anything still empty afterwards becomes 离线.
                if ("offline".equals(presence)) onlineStatus = "离线";
                else if ("away".equals(presence)) onlineStatus = "离开";
                else if ("online".equals(presence) && onlineStatus.isEmpty()) onlineStatus = "在线";
                if (onlineStatus.isEmpty()) onlineStatus = "离线";
                String silverStr, bankStr;
                // Balances are hidden only when assets_hidden is a primitive that reads as true;
                // otherwise both numbers are shown as returned.
                if (data.has("assets_hidden") && data.get("assets_hidden").isJsonPrimitive() && data.get("assets_hidden").getAsBoolean()) {
                    silverStr = "已隐藏";
                    bankStr = "已隐藏";
                } else {
                    long silver = JsonUtils.getLong(data, "silver");
                    long bank = JsonUtils.getLong(data, "bank");
                    silverStr = String.valueOf(silver);
                    bankStr = String.valueOf(bank);
                }
                String msg = "用户名：" + username + "\n"
                        + "ID：" + uid + "\n"
                        + "银两：" + silverStr + "\n"
                        + "银行存款：" + bankStr + "\n"
                        + "性别：" + gender + "\n"
                        + "年龄：" + ageStr + "\n"
                        + "会员：" + (membership.isEmpty() ? "无" : membership) + "\n"
                        + "在线状态：" + onlineStatus;
                new AlertDialog.Builder(activity)
                        .setTitle("查看资料")
                        .setMessage(msg)
                        .setPositiveButton("关闭", null)
                        .show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Same lifetime check as onResponse. The toast carries the throwable's message,
                // which can be null.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
            }
        });
    }
}
