/*
 * Maps each of four fixed action strings on an incoming broadcast to one call on the shared
 * MusicPlayer, and ignores intents with no action or any other action.
 */
package com.lanterel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives transport intents (play/pause, next, prev, stop) and forwards
 * them to {@link MusicPlayer}.
 */
public class MediaControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        // The player is looked up only after a non-null action is confirmed, so intents without an
        // action never reach getInstance.
        MusicPlayer mgr = MusicPlayer.getInstance(context);
        switch (action) {
            case "com.lanterel.app.media.TOGGLE":
                mgr.togglePlay();
                break;
            case "com.lanterel.app.media.NEXT":
                mgr.playNext();
                break;
            case "com.lanterel.app.media.PREV":
                mgr.playPrevious();
                break;
            case "com.lanterel.app.media.STOP":
                mgr.stop();
                break;
            default:
                break;
        }
    }
}
