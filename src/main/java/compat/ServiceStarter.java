package compat;

import android.content.Context;
import android.content.Intent;

/** 启动前台服务（API 26 起用 startForegroundService）。 */
public final class ServiceStarter {
    public static void startForeground(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
