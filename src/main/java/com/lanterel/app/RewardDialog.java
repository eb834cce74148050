package com.lanterel.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 奖励弹窗：标题 + 奖励内容 + 确认按钮。
 */
public class RewardDialog {

    /**
     * 构造奖励描述文本。
     * 输出：银两、经验、道具（name ×count）、称号；无内容或解析出错时返回通用提示。
     */
    public static String buildRewardMessage(JsonObject reward) {
        // A null reward, an exception, or an empty result all give the same generic text.
        if (reward == null) return "恭喜，奖励已发放！";
        StringBuilder sb = new StringBuilder();
        try {
            long silver = reward.has("silver") ? reward.get("silver").getAsLong() : 0;
            int exp = reward.has("exp") ? reward.get("exp").getAsInt() : 0;
            int tickets = reward.has("tickets") ? reward.get("tickets").getAsInt() : 0;
            // Only positive values produce a line. Zero or negative silver and exp are left out.
            if (silver > 0) {
                sb.append("银两  +").append(silver).append("\n");
            }
            if (exp > 0) {
                sb.append("经验  +").append(exp).append("\n");
            }
            if (reward.has("items") && reward.get("items").isJsonArray()) {
                for (JsonElement e : reward.getAsJsonArray("items")) {
                    if (e == null || !e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject();
                    String name = o.has("name") && !o.get("name").isJsonNull()
                            ? o.get("name").getAsString() : "道具";
                    // A missing count shows ×1. A missing or JSON null name shows "道具".
                    int cnt = o.has("count") ? o.get("count").getAsInt() : 1;
                    sb.append("道具  ").append(name).append(" ×").append(cnt).append("\n");
                }
            }
            if (reward.has("titles") && reward.get("titles").isJsonArray()) {
                for (JsonElement e : reward.getAsJsonArray("titles")) {
                    // Arrays and objects inside titles are skipped.
                    if (e == null || !e.isJsonPrimitive() || e.isJsonNull()) continue;
                    sb.append("称号  ").append(e.getAsString()).append("\n");
                }
            }
        } catch (Exception e) {
            return "恭喜，奖励已发放！";
        }
        // trim removes the final newline.
        String s = sb.toString().trim();
        if (TextUtils.isEmpty(s)) {
            return "恭喜，奖励已发放！";
        }
        return s;
    }

    /** 显示：标题「领取成功」+ 奖励内容 + 确认按钮；不可取消。 */
    public static void showRewardDialog(Context context, JsonObject reward, Runnable onDismiss) {
        if (context == null) return;
        String msg = buildRewardMessage(reward);
        new AlertDialog.Builder(context)
                .setTitle("领取成功")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }
}
