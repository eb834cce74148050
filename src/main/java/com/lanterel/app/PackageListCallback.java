/*
 * Turns the package list response into a two-step admin flow. First a chooser dialog lists each
 * package's name and duration, then a confirm dialog appears, then a grant request is sent whose
 * result OpenMembershipCallback reports. The target user id and name are fixed at construction.
 * Both Retrofit callbacks return early once WorldChatFragment.isAlive reports the fragment gone.
 */
package com.lanterel.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PackageListCallback implements Callback<JsonObject> {
    final WorldChatFragment fragment;
    final String targetName;
    final int targetUserId;

    PackageListCallback(WorldChatFragment fragment, String targetName, int targetUserId) {
        this.fragment = fragment;
        this.targetName = targetName;
        this.targetUserId = targetUserId;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        JsonObject body = response.body();
        // A null body, a missing data field or non-array data all count as a failed fetch.
        if (body == null || !body.has("data") || !body.get("data").isJsonArray()) {
            ToastUtil.showToast(fragment.requireContext(), "获取套餐失败：" + JsonUtils.parseErrorMessage(body));
            return;
        }
        final JsonArray arr = body.getAsJsonArray("data");
        if (arr.size() == 0) {
            ToastUtil.showToast(fragment.requireContext(), "当前没有可授权的会员套餐");
            return;
        }

        // ids and names are parallel lists with the same order as the dialog items, so the clicked
        // index selects the matching id and label. Each id is wrapped in a one-element array. For
        // example, {"package_id":7,"name":"VIP","duration_days":30} becomes id 7 with the label
        // "VIP（30 天）".
        final List<int[]> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            // Each array element must be a JSON object; getAsJsonObject throws otherwise.
            JsonObject p = arr.get(i).getAsJsonObject();
            int pid = JsonUtils.getInt(p, "package_id");
            ids.add(new int[]{pid});
            String name = JsonUtils.getStringField(p, "name");
            int days = JsonUtils.getInt(p, "duration_days");
            names.add(name + "（" + days + " 天）");
        }

        // An empty name falls back to a label built from the id; for example, id 42 gives "用户42".
        final String target = targetName.isEmpty() ? ("用户" + targetUserId) : targetName;
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle("给 " + target + " 开通会员")
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    confirmPackage(ids, names, target, targetUserId, dialog, which);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reads the chosen id and label by index and asks for confirmation before anything is sent.
     */
    private void confirmPackage(List<int[]> ids, List<String> names, String target, int userId, DialogInterface dialog, int which) {
        int pid = ids.get(which)[0];
        String packageName = names.get(which);
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle("确认开通")
                .setMessage("确认给 " + target + " 开通 " + packageName + " 会员吗？时长在对方现有到期时间上累加。")
                .setPositiveButton("确认", (d2, w2) -> 
                    grantPackage(userId, pid, d2, w2)
                )
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends the grant through the fragment's apiService. It passes this callback so
     * OpenMembershipCallback can reach the fragment.
     */
    private void grantPackage(int userId, int pid, DialogInterface d2, int w2) {
        fragment.apiService.worldAdminGrantPackage(userId, pid)
                .enqueue(new OpenMembershipCallback(this));
    }

    /**
     * Handles a transport failure of the package list fetch itself, not of the grant.
     */
    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (!WorldChatFragment.isAlive(fragment)) {
            return;
        }
        ToastUtil.showToast(fragment.requireContext(), "获取套餐失败：" + t.getMessage());
    }
}
