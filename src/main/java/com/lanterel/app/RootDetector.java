/*
 * Supplies the device brand, model and OS strings with null-safe fallbacks, and decides whether
 * the device is tampered from flags returned by the native AuthNative call. isTampered masks those
 * flags, and any failure in the native call yields 0, which reads as not tampered.
 */
package com.lanterel.app;

import android.content.Context;
import android.os.Build;

import com.lanterel.app.api.AuthNative;

public final class RootDetector {
    private static final String[] ROOT_PATHS = new String[]{
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
            "/magisk/.core/bin/su",
            "/sbin/magisk",
            "/sbin/.magisk",
            "/data/adb/magisk",
            "/data/adb/su"
    };

    private static final String[] ROOT_PACKAGES = new String[]{
            "com.noshufou.android.su",
            "com.topjohnwu.magisk",
            "com.koushikdutta.superuser",
            "eu.chainfire.supersu",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot"
    };

    public static String getDeviceBrand() {
        String brand = Build.BRAND;
        if (brand == null) {
            brand = "";
        }
        // A null or empty brand falls back to the manufacturer; if that is also null, the empty
        // string is returned.
        if (brand.isEmpty()) {
            String mfr = Build.MANUFACTURER;
            if (mfr != null) {
                return mfr;
            }
        }
        return brand;
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        return model != null ? model : "";
    }

    public static String getOsVersion() {
        String version = Build.VERSION.RELEASE;
        return version != null ? version : "";
    }

    public static String getOsName() {
        return "android";
    }

    public static boolean isTampered(boolean debug) {
        // Either of the flag bits 2 and 4 marks the device as tampered.
        int flags = queryTamperFlags(debug);
        // Mask 6 keeps only the values 2 and 4, so flags 1 gives false, while 4 or 6 gives true.
        return (flags & 6) != 0;
    }

    public static boolean isTamperedWithContext(Context context, boolean debug) {
        // The context is not used; the result is always the same as isTampered(debug).
        return isTampered(debug);
    }

    private static int queryTamperFlags(boolean debug) {
        try {
            // Any Throwable from the native call, linking errors included, yields 0, which
            // isTampered reads as not tampered.
            return AuthNative.INSTANCE.tamperFlags(debug);
        } catch (Throwable t) {
            return 0;
        }
    }
}
