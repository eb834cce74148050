package com.lanterel.app;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Each public method checks its own preference key before vibrating. All vibrator errors are
 * swallowed, so haptics never throw into the caller.
 */
public final class Haptics {

    private static Vibrator vibrator;
    /**
     * Once true, it stays true for the process, and the vibrator lookup is never retried.
     */
    private static boolean vibratorUnavailable;

    public static void vibrateGameAction(Context ctx) {
        if (!Prefs.getVibe(ctx, "vibe_game_action")) {
            return;
        }
        vibrateOneShot(ctx, 35, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void vibrateGameDeny(Context ctx) {
        if (!Prefs.getVibe(ctx, "vibe_game_deny")) {
            return;
        }
        vibrateOneShot(ctx, 60, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void vibrateGameFocus(Context ctx) {
        if (!Prefs.getVibe(ctx, "vibe_game_focus")) {
            return;
        }
        vibrateOneShot(ctx, 16, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void vibrateMessageReceive(Context ctx, boolean friend) {
        if (!Prefs.getVibe(ctx, "vibe_msg_receive")) {
            return;
        }
        // Both the general receive switch and the friend or world switch must be on.
        if (!Prefs.getVibe(ctx, friend ? "vibe_msg_friend" : "vibe_msg_world")) {
            return;
        }
        // Pattern in ms: wait 0, buzz 55, pause 70, buzz 55.
        vibratePattern(ctx, new long[]{0L, 55L, 70L, 55L});
    }

    private static synchronized Vibrator getVibrator(Context ctx) {
        if (vibratorUnavailable) {
            return null;
        }
        if (vibrator != null) {
            return vibrator;
        }
        try {
            Context app = ctx == null ? null : ctx.getApplicationContext();
            if (app == null) {
                return null;
            }
            // API 31+ asks VibratorManager for the default vibrator. Older versions, or a null
            // manager, fall back to VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (manager != null) {
                    vibrator = manager.getDefaultVibrator();
                }
            }
            if (vibrator == null) {
                vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) {
                vibratorUnavailable = true;
                return null;
            }
            return vibrator;
        } catch (Throwable ignored) {
            vibratorUnavailable = true;
            return null;
        }
    }

    private static void vibrateOneShot(Context ctx, int durationMs, int amplitude) {
        try {
            Vibrator v = getVibrator(ctx);
            if (v == null) {
                return;
            }
            // Below API 26 there is no VibrationEffect, so only the duration applies and amplitude
            // is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(durationMs, amplitude));
            } else {
                v.vibrate(durationMs);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void vibrateGameResult(Context ctx, boolean win) {
        if (!Prefs.getVibe(ctx, "vibe_game_result")) {
            return;
        }
        if (win) {
            // Win plays buzzes of 70, 70 and 160 ms with 90 ms gaps. Loss plays one 400 ms buzz.
            vibratePattern(ctx, new long[]{0L, 70L, 90L, 70L, 90L, 160L});
        } else {
            vibratePattern(ctx, new long[]{0L, 400L});
        }
    }

    public static void vibrateGameTouch(Context ctx) {
        if (!Prefs.getVibe(ctx, "vibe_game_touch")) {
            return;
        }
        // Amplitude 170 on the 1–255 scale used by createOneShot.
        vibrateOneShot(ctx, 20, 170);
    }

    public static void vibrateGameTurn(Context ctx) {
        if (!Prefs.getVibe(ctx, "vibe_game_turn")) {
            return;
        }
        vibrateOneShot(ctx, 120, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    private static void vibratePattern(Context ctx, long[] pattern) {
        try {
            Vibrator v = getVibrator(ctx);
            if (v == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the waveform once.
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Throwable ignored) {
        }
    }
}
