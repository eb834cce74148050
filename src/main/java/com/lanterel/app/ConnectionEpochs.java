/*
 * Gates forced-logout ("kicked") signals by a global connection epoch. bumpEpoch advances the
 * counter, and handleKick drops any kick whose connection epoch is older than the current one;
 * forceKick skips that check. Both post doKick to the main thread. doKick runs once until
 * resetHandling clears its flag: it tears down the socket, sound client and push service, clears
 * the session and stores a pending_kick flag and reason. It then opens LoginActivity only if the
 * app is in the foreground, and consumePendingKick later reads and clears that flag. Each step
 * appends a line to kaixin_kick.log.
 */
package com.lanterel.app;

import android.content.Context;

/**
 * 连接纪元门禁：纪元落后的旧连接 kicked 一律丢弃。
 */
public final class ConnectionEpochs {
    private static volatile long epoch = 0L;
    private static volatile boolean handling = false;
    private static volatile long lastEpochMillis = 0L;

    /** 递增连接纪元并记录时间 */
    public static void bumpEpoch() {
        // Once this advances, handleKick drops every kick tagged with an earlier epoch.
        epoch++;
        lastEpochMillis = System.currentTimeMillis();
    }

    public static long getEpoch() {
        return epoch;
    }

    /**
     * Until this is called, each later doKick only logs SKIP(handled) and returns.
     */
    public static void resetHandling() {
        handling = false;
    }

    /**
     * Appends one timestamped line to kaixin_kick.log in the external files directory. It does
     * nothing when that directory is null and swallows every error, so logging cannot break kick
     * handling.
     */
    private static void logToFile(Context ctx, String msg) {
        try {
            java.io.File dir = ctx.getExternalFilesDir(null);
            if (dir != null) {
                java.io.File f = new java.io.File(dir, "kaixin_kick.log");
                try (java.io.Writer w = new java.io.FileWriter(f, true)) {
                    w.write(new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US)
                            .format(new java.util.Date()) + " " + msg + "\n");
                }
            }
        } catch (Throwable ignored) {}
    }

    /** 读取并清除落盘的 pending_kick，返回下线原因 */
    public static String consumePendingKick(android.content.Context context) {
        if (context == null) return null;
        try {
            android.content.SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences("kaixin_prefs", android.content.Context.MODE_PRIVATE);
            // Returns null when no kick is pending. A stored flag without a reason yields an empty
            // string.
            if (!sp.getBoolean("pending_kick", false)) return null;
            String reason = sp.getString("pending_kick_reason", "");
            // commit writes synchronously, so a second call straight after returns null.
            sp.edit().remove("pending_kick").remove("pending_kick_reason").commit();
            logToFile(context, "CONSUME_PENDING_KICK reason=" + reason);
            return reason;
        } catch (Throwable ignored) {}
        return null;
    }

    /** 不经连接纪元检查，直接清会话 + 切登录页 */
    public static void forceKick(android.content.Context context, String reason) {
        // The posted work gets the application context, and a null context ends the call silently.
        final android.content.Context ctx = context != null ? context.getApplicationContext() : null;
        if (ctx == null) return;
        logToFile(ctx, "FORCE_KICK reason=" + reason);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> doKick(ctx, reason));
    }

    private static void doKick(android.content.Context context, String reason) {
        // doKick only ever runs on the main looper, so this flag is read and set on one thread.
        if (handling) {
            logToFile(context, "SKIP(handled) reason=" + reason);
            return;
        }
        handling = true;
        android.util.Log.w("KickedHandler", "账号已在其他设备登录，执行强制下线");
        logToFile(context, "弹窗 reason=" + reason);
        try { ChatSocketManager.getInstance(context).disconnect(); } catch (Throwable ignored) {}
        try { BroadcastSoundClient.getInstance(context).stop(); } catch (Throwable ignored) {}
        try {
            context.stopService(new android.content.Intent(context, ChatPushService.class));
        } catch (Throwable ignored) {}
        Prefs.clearSession(context);
        // 落盘下线原因，供回前台时读取
        try {
            // Writes the same prefs file and keys that consumePendingKick reads. A null reason is
            // stored as an empty string.
            context.getSharedPreferences("kaixin_prefs", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("pending_kick", true)
                    .putString("pending_kick_reason", reason == null ? "" : reason)
                    .commit();
        } catch (Throwable ignored) {}
        // In the background no activity is started, and the stored flag stays for
        // consumePendingKick.
        if (!com.lanterel.app.KaixinApplication.isAppInForeground) {
            logToFile(context, "SKIP_LAUNCH(background) 留待回前台处理 reason=" + reason);
            return;
        }
        try {
            android.content.Intent intent = new android.content.Intent(context, com.lanterel.app.LoginActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
            // drops the existing task's activities.
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            android.util.Log.e("KickedHandler", "跳转登录页失败", e);
        }
    }

    /**
     * 连接纪元落后的 kicked 丢弃，否则在主线程执行下线
     */
    public static void handleKick(android.content.Context context, String reason, long connEpoch) {
        // Equal epochs pass. For example, after two bumps epoch is 2: connEpoch 1 is dropped,
        // while 2 is handled.
        if (connEpoch < epoch) {
            logToFile(context, "DROP(stale-epoch) connEpoch=" + connEpoch + " epoch=" + epoch + " reason=" + reason);
            android.util.Log.i("KickedHandler",
                "忽略迟到/旧连接的 kicked（纪元落后 conn=" + connEpoch + " cur=" + epoch + "）：" + reason);
            return;
        }
        logToFile(context, "HANDLE connEpoch=" + connEpoch + " epoch=" + epoch + " reason=" + reason);
        // Unlike forceKick there is no null check, so context must not be null here.
        final android.content.Context ctx = context.getApplicationContext();
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> doKick(ctx, reason));
    }
}
