/*
 * Runs as a started, unbindable foreground service that shows an ongoing silent notification. Each
 * start command rebuilds the notification from the intent's title extra. Tapping the notification
 * reopens LivePlayerActivity with the start intent's extras.
 */
package com.lanterel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class LivePlaybackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent == null ? null : intent.getStringExtra("notif_title");
        try {
            // The same id on every start means repeated starts replace one notification; a failure
            // to enter the foreground is swallowed.
            startForeground(2026, buildNotification(title, intent));
        } catch (Exception ignored) {
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String title, Intent source) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null && Build.VERSION.SDK_INT >= 26) {
            // Low importance with sound and vibration off keeps the notification silent; creating
            // an existing channel again does not fail, so this runs on every start.
            NotificationChannel channel = new NotificationChannel("live_playback", "赛事直播后台播放", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, LivePlayerActivity.class);
        if (source != null) {
            // Copies every extra of the start intent, so the activity reopens with the same
            // extras.
            intent.putExtras(source);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2026, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationFactory.newNotificationBuilder(this, "live_playback") : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("正在播放直播")
                .setContentText(title == null ? "赛事直播" : title)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
