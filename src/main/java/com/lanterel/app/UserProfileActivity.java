/*
 * Shows the profile hub as a list built from MENU and routes a tapped row to the matching screen.
 * Taps arrive through the ListBinder callback, and onMenuItemClick picks the target by the item's
 * key. The logout key opens a confirmation dialog instead. Confirming it clears the stored
 * session, stops broadcast voice playback and the chat push service, then replaces the whole task
 * with the login screen.
 */
package com.lanterel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心 — 各子页入口列表
 */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * Column 1 holds the same strings that onMenuItemClick tests item.key against; a row whose key
     * matches none of them does nothing when tapped.
     */
    private static final String[][] MENU = {
            {"每日签到", "checkin"},
            {"个人资料", "profile"},
            {"朗读设置", "narrate"},
            {"语音设置", "voice"},
            {"系统广播语音通知设置", "broadcast_voice"},
            {"音效设置", "sound"},
            {"震动设置", "vibrate"},
            {"背景音乐设置", "bgm"},
            {"联系在线客服", "contact_admin"},
            {"兑换中心", "redeem"},
            {"流水查询", "bill"},
            {"退出登录", "logout"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_v1);

        RecyclerView rv = findViewById(R.id.small_v1_list);
        findViewById(R.id.back_btn).setOnClickListener(v -> onBackClick(v));
        List<LotteryItem> items = new ArrayList<>();
        // items keeps MENU order, and the click lambda captures this same list for its bounds
        // check.
        for (String[] m : MENU) items.add(new LotteryItem(m[0], m[1]));
        ListBinder.attach(rv, items, (pos, item) -> onMenuItemClick(items, pos, item));
    }

    private void onBackClick(View v) { finish(); }

    private void onMenuItemClick(List<LotteryItem> items, int pos, LotteryItem item) {
        // A position outside items is ignored before the key is read; the chain below has no final
        // else, so an unknown key is also a no-op.
        if (pos < 0 || pos >= items.size()) return;
        String kind = item.key;
        if ("checkin".equals(kind)) startActivity(new Intent(this, DailyCheckinActivity.class));
        else if ("profile".equals(kind)) startActivity(new Intent(this, ProfileDetailActivity.class));
        else if ("narrate".equals(kind)) startActivity(new Intent(this, NarrateSettingsActivity.class));
        else if ("voice".equals(kind)) startActivity(new Intent(this, VoiceSettingsActivity.class));
        else if ("broadcast_voice".equals(kind)) startActivity(new Intent(this, BroadcastVoiceSettingsActivity.class));
        else if ("sound".equals(kind)) startActivity(new Intent(this, SoundSettingsActivity.class));
        else if ("vibrate".equals(kind)) startActivity(new Intent(this, VibrateSettingsActivity.class));
        else if ("bgm".equals(kind)) startActivity(new Intent(this, BgmSettingsActivity.class));
        else if ("contact_admin".equals(kind)) startActivity(new Intent(this, ContactAdminActivity.class));
        else if ("redeem".equals(kind)) startActivity(new Intent(this, RedeemActivity.class));
        else if ("bill".equals(kind)) startActivity(new Intent(this, BillQueryActivity.class));
        else if ("logout".equals(kind)) showLogoutDialog();
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setPositiveButton("退出", (DialogInterface d, int w) -> logout(d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 退出登录：清空会话 -> 停广播语音 -> 停推送服务 -> 返回 Login 页（设 no_autologin）。 */
    private void logout(DialogInterface d, int w) {
        Prefs.clearSession(this);
        BroadcastSoundClient.getInstance(this).stop();
        // Catching Throwable keeps a failure to stop the push service from skipping the toast and
        // the jump to login.
        try { stopService(new android.content.Intent(this, ChatPushService.class)); }
        catch (Throwable ignore) { }
        ToastUtil.showToast(this, "已退出登录");
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("no_autologin", true);
        // CLEAR_TASK, used together with NEW_TASK, removes the existing task's activities, so Back
        // from the login screen cannot return to screens of the logged-out account.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
