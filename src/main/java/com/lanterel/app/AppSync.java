package com.lanterel.app;

import android.content.Context;

import com.lanterel.app.api.SignKey;

/**
 * 应用状态同步（主界面启动、回到前台及每 6 小时）：向服务器注册/更新本设备
 * （SignKey.registerDevice，同步网络请求，故在后台线程执行；未登录时它直接返回）。
 */
public final class AppSync {

    private AppSync() {}

    public static void syncState(Context context) {
        final Context app = context.getApplicationContext();
        new Thread(() -> SignKey.registerDevice(app), "AppSync").start();
    }
}
