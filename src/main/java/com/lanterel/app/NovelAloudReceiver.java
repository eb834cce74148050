/*
 * Handles the NOVEL_ALOUD broadcast. It stamps the current time into the shared static startTime
 * or stopTime, records the state, then starts NovelEarnService with a START, PAUSE or STOP action
 * matching that state. isPlaying reads only the two timestamps, so any code can check reading
 * status without a receiver instance.
 */
package com.lanterel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 接收朗读状态广播，以「启动时间不早于停止时间」为朗读中判定；
 * 并将开始/暂停/停止转发给 NovelEarnService。
 */
public class NovelAloudReceiver extends BroadcastReceiver {

    private static final String TAG = "NovelAloudReceiver";

    /**
     * Volatile static fields make writes from onReceive visible to isPlaying on other threads.
     * Both start at 0, so isPlaying is false until a start arrives.
     */
    public static volatile long startTime;
    public static volatile long stopTime;
    public static volatile int state;

    /** 朗读中 = 启动时间 > 0 且 启动时间 >= 停止时间 */
    public static boolean isPlaying() {
        return startTime > 0 && startTime >= stopTime;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.lanterel.app.action.NOVEL_ALOUD".equals(intent.getAction())) return;

        // A missing state extra defaults to 0 and is handled as a stop.
        int newState = intent.getIntExtra("state", 0);
        String title = intent.getStringExtra("title");
        String author = intent.getStringExtra("author");
        Log.d(TAG, "onReceive state=" + newState + " title=" + title + " author=" + author);

        // 1 = 开始，3 = 暂停，其余视为停止
        long now = System.currentTimeMillis();
        // Example: a start at 1000 and then a pause at 2500 make isPlaying false; another start at
        // 4000 makes it true again.
        if (newState == 1) {
            startTime = now;
            state = newState;
        } else if (newState == 3) {
            stopTime = now;
            state = newState;
        } else {
            stopTime = now;
            state = newState;
        }

        Intent svc = new Intent(context, NovelEarnService.class);
        if (newState == 1) {
            svc.setAction("com.lanterel.app.novel.earn.START");
            svc.putExtra("title", title);
            svc.putExtra("author", author);
        } else if (newState == 3) {
            svc.setAction("com.lanterel.app.novel.earn.PAUSE");
        } else {
            svc.setAction("com.lanterel.app.novel.earn.STOP");
        }
        // The fields are already updated at this point, so a failed service start is only logged.
        try {
            context.startForegroundService(svc);
        } catch (Throwable t) {
            Log.w(TAG, "startForegroundService 失败: " + t.getMessage());
        }
    }
}
