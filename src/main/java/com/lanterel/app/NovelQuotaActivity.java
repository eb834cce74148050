/*
 * Shows a dialog telling the user that today's free listening is used up, working out the used
 * time from the "daily" and "remaining" extras, and closes the activity when the dialog is
 * confirmed or dismissed.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 听书免费额度用完时弹出的提示界面。
 *
 * 由 NovelEarnService 在心跳响应携带 free_quota_reached=true 时启动，
 * 通过 extra "daily"（每日免费秒数）与 "remaining"（剩余秒数）计算今日已用时长。
 * 点击"知道了"或关闭弹窗后 finish 自身。
 */
public class NovelQuotaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int dailySec = getIntent().getIntExtra("daily", 7200);     // 默认 120 分钟
        int remain = getIntent().getIntExtra("remaining", 0);       // 上次心跳携带的剩余秒数
        int usedSec = dailySec - remain;
        // 将已用时长限定在 [0, daily] 范围内
        if (usedSec < 0) usedSec = 0;
        if (usedSec > dailySec) usedSec = dailySec;

        // For example, daily 3600 and remaining 1500 give 2100 seconds, or 35 minutes, shown as
        // "35 分钟"; daily 7200 and remaining 0 give 120 minutes, shown as "2 小时". Less than a
        // minute of use shows "0 分钟".
        int usedMin = usedSec / 60;
        int usedHr = usedMin / 60;
        int usedMinRem = usedMin % 60;
        StringBuilder usedText = new StringBuilder();
        if (usedHr > 0) usedText.append(usedHr).append(" 小时");
        if (usedMinRem > 0) usedText.append(usedMinRem).append(" 分钟");
        if (usedText.length() == 0) usedText.append("0 分钟");

        String msg = "你今天已免费畅听 " + usedText
                + "。\n开通会员可无限畅听并继续赚银两；免费额度明日 0 点自动重置。";

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("今日免费畅听已用完")
                .setMessage(msg)
                .setPositiveButton("知道了", this::onQuotaDialogConfirm);
        AlertDialog dialog = b
                .setCancelable(true)
                .setOnDismissListener(this::onQuotaDialogDismiss)
                .create();
        dialog.show();
    }

    private void onQuotaDialogConfirm(DialogInterface d, int which) {
        // 点击"知道了"关闭本页面
        finish();
    }

    /**
     * The dialog is cancelable, so this also runs on back or an outside touch, and the activity
     * never stays open without its dialog.
     */
    private void onQuotaDialogDismiss(DialogInterface d) {
        finish();
    }
}
