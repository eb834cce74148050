/*
 * Tracks which users have accepted the player notice and shows that notice as a blocking dialog.
 * State lives in the private "disclaimer" preferences file as an int version and a string set of
 * user IDs. When the user taps agree, showDisclaimer writes both values and then runs the caller's
 * callback. Because of that order, a later isAgreed check for that user already sees true. The
 * decline button only runs its callback and stores nothing.
 */
package com.lanterel.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * 玩家须知（免责声明、站内禁止行为）相关：弹窗及「我已同意」状态存储。
 */
public final class DisclaimerManager {

    private static final String PREFS_NAME = "disclaimer";
    private static final String KEY_AGREED_VERSION = "agreed_version";
    /** 已同意的用户 ID 集合（Set&lt;String&gt;），按用户记忆 */
    private static final String KEY_AGREED_USERS = "agreed_users";
    /** 同意时写入的版本号 */
    private static final int CURRENT_VERSION = 1;

    /** 玩家须知正文（弹窗与 DisclaimerActivity 共用） */
    static final String MESSAGE = "欢迎使用开心乐园！开始前请务必知悉：\n\n"
                + "1. 本游戏所有输赢均为虚拟银两，仅供娱乐，不提供任何真实货币充值、兑换、提现渠道；组织或参与以真实货币结算的赌博属于违法犯罪。\n\n"
                + "2. 凡自称官方收费、代充、出售银两账号的，一律是诈骗，请勿转账。\n\n"
                + "3. 使用外挂、脚本、攻击服务器、利用漏洞牟利，将封号封设备。\n\n"
                + "4. 严禁发布色情、暴力、赌博、诈骗等违法信息。\n\n"
                + "5. 游戏内银两和道具均为虚拟数据，无真实价值；请合理安排游戏时间，未成年人请在监护人指导下使用。\n\n"
                + "点击「我已阅读并同意」即表示您接受上述内容及完整版《玩家免责声明》。";

    /**
     * Every read and write goes through this one file, so the version and the user set are always
     * stored together.
     */
    private static SharedPreferences getDisclaimerPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 当前用户是否已同意免责声明（按 userId 记忆）；无用户 ID 时视为已同意 */
    public static boolean isAgreed(Context context, String userId) {
        if (userId == null || userId.isEmpty()) return true;
        // The default empty set means a user who was never stored reads as not agreed.
        Set<String> set = getDisclaimerPrefs(context).getStringSet(KEY_AGREED_USERS, new HashSet<>());
        return set.contains(userId);
    }

    /** 标记为已同意（全局版本号） */
    public static void markAgreed(Context context) {
        getDisclaimerPrefs(context).edit().putInt(KEY_AGREED_VERSION, CURRENT_VERSION).apply();
    }

    /** 把该用户加入「已同意用户」集合 */
    public static void addAgreedUser(Context context, String userId) {
        if (userId == null || userId.isEmpty()) return;
        // The stored set is copied before adding, because a set returned by getStringSet must not
        // be modified in place. Putting the same instance back may also not be persisted.
        Set<String> set = new HashSet<>(getDisclaimerPrefs(context).getStringSet(KEY_AGREED_USERS, new HashSet<>()));
        set.add(userId);
        getDisclaimerPrefs(context).edit().putStringSet(KEY_AGREED_USERS, set).apply();
    }

    /**
     * 显示玩家须知弹窗（免责声明 + 站内禁止行为），不可取消。
     * @param activity 用于显示弹窗的 Activity
     * @param userId   当前用户 ID；同意时写入「已同意用户」集合
     * @param onAgree  用户点击「我已阅读并同意」后执行
     * @param onDecline 用户点击「不同意」后执行
     */
    public static void showDisclaimer(Activity activity, String userId, Runnable onAgree, Runnable onDecline) {
        // A finishing or destroyed activity has no usable window, so the dialog is skipped and
        // neither callback runs.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {
            new AlertDialog.Builder(activity)
                    .setTitle("重要提醒")
                    .setMessage(MESSAGE)
                    .setCancelable(false)
                    .setPositiveButton("我已阅读并同意", (dialog, which) -> {
                        // Agreement is saved before onAgree runs, so the callback can rely on
                        // isAgreed returning true for this user.
                        markAgreed(activity);
                        addAgreedUser(activity, userId);
                        if (onAgree != null) onAgree.run();
                    })
                    .setNegativeButton("不同意", (dialog, which) -> {
                        if (onDecline != null) onDecline.run();
                    })
                    .show();
        } catch (WindowManager.BadTokenException ignored) {
            // Activity 已不可用，无法展示弹窗，直接放弃本次弹窗（不 crash）
            Log.w("Disclaimer", "弹窗时 Activity 已销毁，放弃 show()", ignored);
        }
    }
}
