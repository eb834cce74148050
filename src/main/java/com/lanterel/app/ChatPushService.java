package com.lanterel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import compat.NotificationChannelFactory;

/** 登录后常驻的前台服务：保持聊天连接，让应用在后台时也能收到聊天推送。 */
public class ChatPushService extends Service {
    private static final int NOTIFICATION_ID = 20001;
    private static final String CHANNEL_ID = "chat_push";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception ignored) {
        }
        ChatSocketManager.getInstance(this).connect();
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null && Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannelFactory.createChannel(CHANNEL_ID, "聊天消息推送", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationFactory.newNotificationBuilder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("聊天消息推送运行中")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
