/*
 * Listens for a broadcast and, when the device's active network is connected, asks
 * ConnectionManager to reconnect all its connections.
 */
package com.lanterel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 网络恢复广播接收器。
 * <p>
 * 收到广播且当前网络已连接时，强制重连所有活跃长连接。
 * </p>
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (isNetworkConnected(context)) {
            Log.i("ConnectivityReceiver", "网络恢复，强制重连所有活跃长连接");
            ConnectionManager.reconnectAll();
        }
    }

    /**
     * An exception, a missing ConnectivityManager or no active network all count as disconnected,
     * so reconnectAll runs only after a positive check.
     */
    private static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }
}
