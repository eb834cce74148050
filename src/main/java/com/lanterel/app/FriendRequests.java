/*
 * Sends a friend request by name after the user confirms. showAddFriendDialog refuses to open the
 * dialog unless the stored user id is positive. Only its confirm button calls sendFriendRequest,
 * which posts the target name as the search key and reports the outcome in a toast.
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
 * 发送好友申请相关的公共能力
 */
public class FriendRequests {

    private static void sendFriendRequest(AppCompatActivity ctx, String targetName) {
        // A new service instance is created for each send, and the user id is read again here
        // rather than passed from the dialog.
        ApiService api = ApiClient.get().create(ApiService.class);
        int myId = Prefs.getUserId(ctx);
        JsonObject body = new JsonObject();
        body.addProperty("search_key", targetName);
        // The search key travels in the body, while the caller's id and the "user" type are
        // separate arguments.
        api.chatFriendAdd(myId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject res = response.body();
                if (JsonUtils.isSuccess(res)) {
                    ToastUtil.showToast(ctx, "已向「" + targetName + "」发送好友申请");
                } else {
                    // Any response the helper does not judge successful shows the server's error
                    // text instead of the confirmation.
                    ToastUtil.showToast(ctx, JsonUtils.parseErrorMessage(res));
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                ToastUtil.showToast(ctx, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * 弹窗确认后向指定用户发送好友申请
     * @param ctx 调用方 Activity（用于登录态、Toast、对话框）
     * @param targetName 对方的查找关键字
     */
    public static void showAddFriendDialog(AppCompatActivity ctx, String targetName) {
        if (Prefs.getUserId(ctx) <= 0) {
            ToastUtil.showToast(ctx, "请先登录");
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle("添加好友")
                .setMessage("向「" + targetName + "」发送好友申请？")
                .setPositiveButton("发送", (d, w) -> sendFriendRequest(ctx, targetName))
                .setNegativeButton("取消", null)
                .show();
    }
}
