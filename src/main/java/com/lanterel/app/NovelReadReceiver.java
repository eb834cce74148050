/*
 * Forwards only the NOVEL_READ broadcast to NovelReadTracker.trackChapterIntent, using the
 * application context; a null intent or any other action is ignored.
 */
package com.lanterel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NovelReadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (!"com.lanterel.app.action.NOVEL_READ".equals(action)) return;
        NovelReadTracker.trackChapterIntent(context.getApplicationContext(), intent);
    }
}
