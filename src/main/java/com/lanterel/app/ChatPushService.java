package com.lanterel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.google.gson.JsonObject;

/**
 * 登录后常驻的前台服务：保持聊天连接，收到私信时广播 com.lanterel.app.CHAT_MSG（聊天列表据此刷新），
 * 不在前台查看的会话和好友申请再发一条通知。
 */
public class ChatPushService extends Service implements ChatSocketManager.ChatEventListener {
    private static final int NOTIFICATION_ID = 20003;
    private static final int MESSAGE_NOTIFICATION_ID = 20004;
    private static final String CHANNEL_ID = "chat_push";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel();
        try {
            startForeground(NOTIFICATION_ID, buildNotification("聊天消息推送运行中"));
        } catch (Exception ignored) {
        }
        ChatSocketManager manager = ChatSocketManager.getInstance(this);
        manager.setEventListener(this);
        manager.connect();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ChatSocketManager.getInstance(this).setEventListener(null);
        super.onDestroy();
    }

    @Override
    public void onEvent(JsonObject data, boolean activeChat) {
        sendBroadcast(new Intent("com.lanterel.app.CHAT_MSG").setPackage(getPackageName()));
        if (activeChat) return;
        notifyUser(JsonUtils.getStringField(data, "sender_name") + "：" + JsonUtils.getStringField(data, "content"));
    }

    @Override
    public void onFriendRequest(JsonObject data) {
        notifyUser("收到好友申请：" + JsonUtils.getStringField(data, "from_name"));
    }

    @Override
    public void onGameInvite(JsonObject data) {
        GameInviteHelper.onInviteReceived(data);
    }

    private void notifyUser(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(MESSAGE_NOTIFICATION_ID, buildNotification(text));
    }

    private void createChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "聊天消息推送", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationFactory.newNotificationBuilder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();
    }
}
