package com.lanterel.app;

import android.content.Context;

/**
 * The speech engine under the name the game screens use: it hands out the one TtsManager, so both
 * names speak through the same queue and engine.
 */
public final class TtsEngineManager {
    private TtsEngineManager() {}

    public static TtsManager getInstance(Context context) {
        return TtsManager.getInstance(context);
    }

    public static boolean isDefaultSynthesizer(Context context) {
        return TtsManager.isDefaultSynthesizer(context);
    }
}
