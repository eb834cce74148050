/*
 * Reads and writes the desktop style, touch or list, under key desktop in the card_desktop
 * preferences; reads fall back to touch when the value is unset or on any error.
 */
package com.lanterel.app;

import android.content.Context;

/** 牌桌展示形态：touch 或 list (persisted in SharedPreferences "card_desktop"). */
public final class CardDesktopPrefs {

    public static String getDesktopStyle(Context c) {
        try {
            return c.getApplicationContext()
                    .getSharedPreferences("card_desktop", Context.MODE_PRIVATE)
                    .getString("desktop", "touch");
        } catch (Throwable t) {
            return "touch";
        }
    }

    public static boolean isListDesktop(Context c) {
        return "list".equals(getDesktopStyle(c));
    }

    public static void setDesktopStyle(Context c, String style) {
        // Any other value is dropped silently, so this method only ever stores touch or list; the
        // write is applied asynchronously.
        if (!"touch".equals(style) && !"list".equals(style)) return;
        try {
            c.getApplicationContext()
                    .getSharedPreferences("card_desktop", Context.MODE_PRIVATE)
                    .edit()
                    .putString("desktop", style)
                    .apply();
        } catch (Throwable ignored) {}
    }
}
