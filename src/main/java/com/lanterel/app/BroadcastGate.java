package com.lanterel.app;

import android.content.Context;

/**
 * Checks whether the app should be allowed to broadcast audio.
 * Combines two conditions:
 *
 *   1. App is not in background (or background broadcasting is user-enabled)
 *   2. Screen is on (or screen-off broadcasting is user-enabled)
 */
public final class BroadcastGate {

    /**
     * Fast check: can we broadcast right now?
     * @return true if broadcast is allowed under the current policy
     */
    public static boolean shouldBroadcast(Context ctx) {
        if (ctx == null) return true;
        try {
            // 1. Background check
            if (!KaixinApplication.isAppInForeground
                    && !Prefs.getBackgroundBroadcastEnabled(ctx)) {
                return false;
            }
            // 2. Screen off check
            if (!KaixinApplication.isScreenOn
                    && !Prefs.getScreenBroadcastEnabled(ctx)) {
                return false;
            }
        } catch (Exception ignored) {}
        return true;
    }

}
