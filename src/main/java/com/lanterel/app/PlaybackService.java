/*
 * Keeps a foreground service with a playback notification alive while playback runs. The static
 * start and stop calls share three volatile fields with the running service instance. start stores
 * the notification and launches the service only when it is not running, and the service shows the
 * stored notification each time it is created or started. stop clears the stored notification and
 * the running flag before stopping the service, but lastNotification is kept so a late start can
 * still go foreground briefly.
 */
package com.lanterel.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * 播放控制前台服务：开始播放时启动并显示通知，结束时停止并移除通知。
 */
public class PlaybackService extends Service {

    /**
     * A fixed id, so every startForeground call targets the same notification.
     */
    public static final int NOTIFICATION_ID = 20001;

    private static volatile Notification notification;
    private static volatile boolean running;
    private static volatile Notification lastNotification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        showForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        showForeground();
        // Not sticky: if the system kills the service it is not restarted, and start must be
        // called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    private void showForeground() {
        Notification n = notification;
        // With no notification (stop() already ran), the service briefly goes foreground with the
        // last notification, as a foreground start requires, and then stops at once.
        if (n == null) {
            Notification last = lastNotification;
            // Only from Android O must a service started with startForegroundService call
            // startForeground, so older versions stop without it.
            if (last != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startForeground(NOTIFICATION_ID, last);
                } catch (Exception e) {
                    // 忽略
                }
            }
            stopForeground(true);
            stopSelf();
            return;
        }
        try {
            // From Android Q the media playback foreground type is passed along with the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Exception e) {
            // If going foreground fails, the service stops rather than running without its
            // notification.
            stopSelf();
        }
    }

    /**
     * 保存通知，服务未运行时启动前台服务。
     */
    public static void start(Context context, Notification show) {
        try {
            notification = show;
            lastNotification = show;
            if (!running) {
                Context app = context.getApplicationContext();
                Intent intent = new Intent(app, PlaybackService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From O on, this starts the service as a foreground service, which must then
                    // call startForeground soon; showForeground makes that call.
                    app.startForegroundService(intent);
                } else {
                    app.startService(intent);
                }
            } else {
                onAlreadyRunning();
            }
        } catch (Exception e) {
            // 忽略启动失败
        }
    }

    private static void onAlreadyRunning() {
    }

    /**
     * 停止服务并清除保存的通知。
     */
    public static void stop(Context context) {
        try {
            running = false;
            notification = null;
            Context app = context.getApplicationContext();
            app.stopService(new Intent(app, PlaybackService.class));
        } catch (Exception e) {
            // 忽略停止失败
        }
    }
}
