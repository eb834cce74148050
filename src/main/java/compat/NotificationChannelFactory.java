package compat;

import android.app.NotificationChannel;

/** 创建通知渠道（API 26 起才有 NotificationChannel）。 */
public final class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
