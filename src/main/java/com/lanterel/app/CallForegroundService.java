/*
 * Keeps the ongoing-call notification alive through a foreground service that callers control with
 * the static start and stop methods instead of binding. The static running and instance fields are
 * set in onCreate and cleared in onDestroy, which lets start update the notification on the live
 * service rather than send another start intent. onStartCommand reads the title and text extras
 * and enters the foreground. It prefers the microphone service type when that permission is
 * granted and stops the service if every attempt fails. Tapping the notification brings
 * CallActivity back to the front.
 */
package com.lanterel.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

// 通话期间的前台服务，显示常驻通话通知。
public class CallForegroundService extends Service {
    /**
     * The same ID is used for startForeground, notify, cancel and the PendingIntent request code,
     * so each refresh replaces the single call notification.
     */
    private static final int NOTIFICATION_ID = 20002;
    private static final String CHANNEL_ID = "call_ongoing";
    private static final String ACTION_START = "com.lanterel.app.CALL_FG_START";

    // running/instance 分别管理服务生命周期判断和更新通知时需要的服务引用
    private static volatile boolean running = false;
    /**
     * volatile makes the writes in onCreate and onDestroy visible to any thread that calls start
     * or isRunning.
     */
    private static volatile CallForegroundService instance;

    public static boolean isRunning() {
        return running;
    }

    // 启动前台服务显示通话通知；已运行时只刷新通知。
    public static boolean start(Context context, String title, String text) {
        final Context app = context.getApplicationContext();
        // 服务已运行时只刷新通知内容。
        if (running) {
            CallForegroundService svc = instance;
            // instance is assigned after running in onCreate, so it can still be null briefly; in
            // that case the refresh is skipped but true is still returned.
            if (svc != null) svc.refreshNotification(title, text);
            return true;
        }
        try {
            // 显式指向本类的启动 Intent。
            Intent intent = new Intent(app, CallForegroundService.class)
                    .setAction(ACTION_START)
                    .putExtra("title", title == null ? "" : title)
                    .putExtra("text", text == null ? "" : text);
            // 新版本用 startForegroundService，旧版本走 startService。
            ContextCompat.startForegroundService(app, intent);
            // true means only that the system accepted the start request, not that the service
            // reached the foreground.
            return true;
        } catch (Throwable e) {
            // 启动失败时返回 false。
            Log.w("CallFgService", "startForegroundService 被拒绝: " + e);
            return false;
        }
    }

    // 停止服务并取消通话通知。
    public static void stop(Context context) {
        Context app = context.getApplicationContext();
        try {
            // When the service stops, onDestroy clears running and instance, so the next start
            // sends a fresh intent.
            app.stopService(new Intent(app, CallForegroundService.class));
        } catch (Throwable e) {
            // 停止失败不影响后续取消通知。
            Log.w("CallFgService", "stopService: " + e);
        }
        // 再取消一次通知，确保其被移除。
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
        } catch (Throwable ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // 不支持绑定。
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        instance = this;
        // 先创建通知通道，再在 onStartCommand 中进入前台。
        try {
            createNotificationChannel();
        } catch (Throwable e) {
            Log.w("CallFgService", "createChannel: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 从 Intent 读取通知标题与内容。
        String title = intent != null ? intent.getStringExtra("title") : null;
        // start always puts both extras, replacing null with "", so the default title below
        // applies only to an intent that lacks them or a null intent.
        String text = intent != null ? intent.getStringExtra("text") : null;
        startForegroundCompat(title != null ? title : "语音通话进行中",
                text != null ? text : "");
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // The check keeps a late onDestroy from clearing a newer instance.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    // 创建低重要性、无声音、无角标的通话通知通道。
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "通话进行中", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }
    }

    // 用同一通知 ID 刷新通知内容。
    private void refreshNotification(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(title, text));
        } catch (Throwable e) {
            Log.w("CallFgService", "refresh: " + e);
        }
    }

    // buildNotification 把当前通话标题显示在状态栏，提醒用户语音通话仍然活跃。
    private Notification buildNotification(String title, String text) {
        // 点击通知时把已有的 CallActivity 拉回前台。
        Intent openIntent = new Intent(this, CallActivity.class);
        // NEW_TASK is needed to start an activity from a service context. REORDER_TO_FRONT and
        // SINGLE_TOP reuse an existing call screen rather than stacking a new one.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, NOTIFICATION_ID, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O onward the builder is tied to the channel created in onCreate. Below O, the
            // LOW priority set in the other branch plays the channel's role.
            builder = NotificationFactory.newNotificationBuilder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        }
        builder.setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent);
        return builder.build();
    }

    // 有麦克风权限时以 microphone 类型进入前台，失败则退回普通前台服务。
    private void startForegroundCompat(String title, String text) {
        Notification notification = buildNotification(title, text);
        // Permission is checked on every start, since it can change between calls.
        boolean micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && micGranted) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                // 无麦克风权限或旧版本时用普通前台服务。
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable e) {
            Log.w("CallFgService", "startForeground(microphone) 失败，退回普通前台服务: " + e);
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Throwable e2) {
                Log.e("CallFgService", "startForeground FAILED: " + e2);
                // If both attempts fail, the service stops itself; onDestroy then resets running,
                // so a later start tries again from scratch.
                stopSelf();
            }
        }
    }
}
