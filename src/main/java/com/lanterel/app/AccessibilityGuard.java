package com.lanterel.app;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * 屏幕阅读（无障碍）保护 + 牌桌朗读标签辅助。
 *
 * 进入牌桌时关闭读屏：有 WRITE_SECURE_SETTINGS 权限时清空辅助服务列表（并备份），
 * 同时通过各读屏软件的私有广播 / 服务关闭触摸浏览；退出时恢复。
 *
 * setAccessibilityLabel 给 View 设置朗读标签，并让子 view 对无障碍不重要。
 */
public final class AccessibilityGuard {

    // 带 extra 时先发隐式广播，再发指定包名的显式广播；失败只记日志。
    private static void sendAccessibilityBroadcast(Context ctx,
            String action, String pkg, String label, boolean withExtra) {
        if (withExtra) {
            try {
                Intent i = new Intent(action);
                i.putExtra(Intent.EXTRA_PACKAGE_NAME, "com.czy.ui");
                ctx.sendBroadcast(i);
            } catch (Throwable e) {
                Log.i("ScreenReaderGuard", label + " implicit fail: " + e.getMessage());
            }
        }
        try {
            Intent i = new Intent(action);
            i.setPackage(pkg);
            if (withExtra) i.putExtra(Intent.EXTRA_PACKAGE_NAME, "com.czy.ui");
            ctx.sendBroadcast(i);
        } catch (Throwable e) {
            Log.i("ScreenReaderGuard", label + " explicit fail: " + e.getMessage());
        }
    }

    /** 检测是否持有 WRITE_SECURE_SETTINGS（adb 授权后才有）。 */
    public static boolean hasSecureSettingsPermission(Context ctx) {
        if (ctx == null) return false;
        return ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 关闭读屏：强制禁用辅助服务（需权限），并通知读屏软件关闭触摸浏览。
     */
    public static void disableScreenReader(Context ctx) {
        // Settings are cleared first, then readers are told to stop. Each step catches its own
        // failures.
        forceDisableScreenReader(ctx);
        setTouchExploration(ctx, false);
    }

    /**
     * 强制关闭屏幕阅读：有 WRITE_SECURE_SETTINGS 时备份并清空 enabled_accessibility_services，
     * 并把 accessibility_enabled 置 0。没有权限时只记日志。
     */
    public static void forceDisableScreenReader(Context ctx) {
        if (!hasSecureSettingsPermission(ctx)) {
            Log.w("ScreenReaderGuard", "无 WRITE_SECURE_SETTINGS 权限，跳过强制关闭读屏（可用 adb 授权开启此能力）");
            return;
        }
        try {
            Context app = ctx.getApplicationContext();
            ContentResolver resolver = app.getContentResolver();
            String oldList = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null setting is saved as "" so that restore always has a value to write.
            if (oldList == null) oldList = "";
            // 只保存第一次的值，避免重复关闭时把备份覆盖成空串
            SharedPreferences sp = ctx.getSharedPreferences("screen_reader_guard", Context.MODE_PRIVATE);
            if (!sp.contains("saved_accessibility_services")) {
                sp.edit().putString("saved_accessibility_services", oldList).apply();
            }
            // 清空辅助服务列表
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
            // Cleared together with the list, so the platform sees accessibility fully off.
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            Log.i("ScreenReaderGuard", "已彻底关闭屏幕阅读软件（退出牌桌将自动恢复）");
        } catch (Throwable e) {
            Log.w("ScreenReaderGuard", "forceDisable fail: " + e.getMessage());
        }
    }

    /**
     * 恢复之前备份的辅助服务列表。
     * 需要 WRITE_SECURE_SETTINGS 权限且存在备份，否则不做任何事。
     */
    public static void restoreScreenReader(Context ctx) {
        if (!hasSecureSettingsPermission(ctx)) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(
                    "screen_reader_guard", Context.MODE_PRIVATE);
            // No backup means disable never ran with permission, or restore already ran. Nothing
            // is written.
            if (!sp.contains("saved_accessibility_services")) return;
            String savedList = sp.getString("saved_accessibility_services", "");
            if (savedList == null) savedList = "";
            Context app = ctx.getApplicationContext();
            ContentResolver resolver = app.getContentResolver();
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, savedList);
            // An empty saved list restores the flag as 0, otherwise 1.
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED,
                    savedList.isEmpty() ? 0 : 1);
            // 恢复后清掉备份，下次关闭时重新保存
            sp.edit().remove("saved_accessibility_services").apply();
            Log.i("ScreenReaderGuard", "已恢复屏幕阅读软件: " + savedList);
        } catch (Throwable e) {
            Log.w("ScreenReaderGuard", "forceRestore fail: " + e.getMessage());
        }
    }

    /** 递归把 ViewGroup 的所有子 view 标记为对无障碍不重要。 */
    private static void hideChildrenFromAccessibility(ViewGroup parent) {
        int n = parent.getChildCount();
        for (int i = 0; i < n; i++) {
            View c = parent.getChildAt(i);
            // Only children present at call time are marked. Views added later stay reachable.
            c.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (c instanceof ViewGroup) hideChildrenFromAccessibility((ViewGroup) c);
        }
    }

    /** 直接隐藏 View；设 IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS 让 a11y 跳过 descendant tree。 */
    public static void hideFromAccessibility(View v) {
        if (v == null) return;
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /** 给 View 设置朗读文本（为空时用「牌桌」），并隐藏其所有子 view。 */
    public static void setAccessibilityLabel(View v, String label) {
        if (v == null) return;
        final String text = (label == null || label.isEmpty()) ? "牌桌" : label;
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Focusable so accessibility focus can land here and read the label.
        v.setFocusable(true);
        v.setContentDescription(text);
        // 节点信息里同时提供 contentDescription 与 text。
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                node.setContentDescription(text);
                node.setText(text);
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                // 无障碍操作交给默认处理。
                return super.performAccessibilityAction(host, action, args);
            }
        });
        // Children are hidden so the whole group is read as this one label.
        if (v instanceof ViewGroup) {
            hideChildrenFromAccessibility((ViewGroup) v);
        }
    }

    /** 恢复读屏：恢复备份的辅助服务列表（需权限），并通知读屏软件开启触摸浏览。 */
    public static void enableScreenReader(Context ctx) {
        // Reverse of disableScreenReader, in the same order.
        restoreScreenReader(ctx);
        setTouchExploration(ctx, true);
    }

    /**
     * 通过各第三方读屏软件的私有服务 / 广播开启或关闭触摸浏览。
     * 对应软件未安装时调用无效果，失败只记日志。
     */
    private static void setTouchExploration(Context ctx, boolean enabled) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        Log.i("ScreenReaderGuard", "setTouchExploration enable=" + enabled + " app=" + app.getPackageName());
        // Each reader is addressed in its own try, so one failing call does not skip the rest.
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.dianming.phoneapp", "com.dianming.phoneapp.SpeakServiceForApp"));
            intent.putExtra("TouchExplorationMode", enabled ? 0x81 : 0x80);
            Log.i("ScreenReaderGuard", "dianming " + (enabled ? "enable" : "disable") + " startService");
            app.startService(intent);
        } catch (Throwable e) {
            Log.i("ScreenReaderGuard", "dianming " + (enabled ? "enable" : "disable") + " fail: " + e.getMessage());
        }
        try {
            Intent intent = new Intent(
                    enabled ? "android.intent.action.voiceback_open_barrier"
                            : "android.intent.action.voiceback_close_barrier");
            intent.setPackage("com.bjbyhd.voiceback");
            app.sendBroadcast(intent);
            Log.i("ScreenReaderGuard", "voiceback " + (enabled ? "enable" : "disable") + " broadcast");
        } catch (Throwable e) {
            Log.i("ScreenReaderGuard", "voiceback " + (enabled ? "enable" : "disable") + " fail: " + e.getMessage());
        }
        try {
            // Implicit broadcast with no package set.
            Intent talkback = new Intent("com.android.talkback.SuperFree.USER_ACTION");
            Bundle b = new Bundle();
            b.putBoolean("super_free_enabled", enabled);
            talkback.putExtras(b);
            app.sendBroadcast(talkback);
        } catch (Throwable e) {
            Log.i("ScreenReaderGuard", "talkback " + (enabled ? "enable" : "disable") + " fail: " + e.getMessage());
        }
        // Both go through the helper with the extra set: implicit broadcast first, then explicit.
        sendAccessibilityBroadcast(app, enabled
                ? "net.tatans.talkback.action_touch_exploration_start"
                : "net.tatans.talkback.action_touch_exploration_stop", "net.tatans.talkback", "tantan", true);
        sendAccessibilityBroadcast(app, enabled
                ? "com.nirenr.talkman.ACTION_ENABLED_FEEDBACK"
                : "com.nirenr.talkman.ACTION_DISENABLED_FEEDBACK", "com.nirenr.talkman", "talkman", true);
    }
}
