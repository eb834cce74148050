/*
 * Wraps the channel-taking Notification.Builder constructor, which exists only from API 26.
 */
package com.lanterel.app;

import android.app.Notification;
import android.content.Context;

/** 创建带通知渠道的 Notification.Builder。 */
public final class NotificationFactory {
    public static Notification.Builder newNotificationBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }
}
