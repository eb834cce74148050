package com.lanterel.app;

import android.content.Context;

/**
 * STAND-IN for the online speech service (a remote TTS server, which can't be had). It is not the
 * real client: no connection is made, and every request is answered as "remote unavailable" by
 * running the caller's fallback, so BroadcastTts speaks through the local engine (TtsEngineManager).
 */
public final class RemoteTts {
    private static RemoteTts instance;

    private RemoteTts() {}

    public static synchronized RemoteTts getInstance(Context context) {
        if (instance == null) instance = new RemoteTts();
        return instance;
    }

    /** Nothing to warm up without a server. */
    public void preconnect() {}

    /** The fallback takes over the text and runs onComplete itself, so onComplete is not run here. */
    public void speakWithCallback(String text, String voice, int speed, int volume, int pitch,
                                  Runnable fallback, Runnable onComplete) {
        if (fallback != null) fallback.run();
    }

    public void speakQueued(String text, String voice, int speed, int volume, int pitch, Runnable fallback) {
        if (fallback != null) fallback.run();
    }

    public void stop() {}
}
