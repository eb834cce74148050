/*
 * Builds a device identifier by hashing IMEI/MEID, the build serial, a Widevine or ANDROID_ID
 * value and build fields. It keeps the result in a static cache, two preference files and a file.
 * getDeviceId is the entry point: it tries the cache first, then any stored copy, and computes a
 * new value only when neither exists. It writes whatever it returns back to every store so later
 * reads agree. getSystemSerial is a separate path that probes system properties by reflection and
 * keeps its own cache. Both caches are volatile fields checked once without a lock and again
 * inside a lock on the class.
 */
package com.lanterel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/** 设备指纹：生成并持久化稳定的 {@code device_id}。 */
public final class DeviceIds {
    private DeviceIds() {}

    /**
     * Probed in this order by readSerialFromSystemProperties; the first value that passes
     * isValidSerial is returned.
     */
    private static final String[] SERIAL_PROPERTY_KEYS = new String[] {
            "ro.serialno",
            "ro.boot.serialno",
            "persist.sys.product.serialno",
            "gsm.sn1",
            "ril.serialnumber",
            "sys.serialnumber"
    };

    /** 静态缓存 */
    private static volatile String cachedDeviceId = null;
    /**
     * Null means not yet read; after a read it holds the serial or an empty string.
     */
    private static volatile String cachedSystemSerial = null;

    /** 硬件指纹：制造商/型号/设备/产品/硬件/主板/品牌。 */
    @SuppressLint("HardwareIds")
    private static String getHardwareFingerprint() {
        // Slash-joined so each field keeps a fixed position; the values are shared by every device
        // of one model, so they add to the identifier without making it unique on their own.
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "/"
                + Build.PRODUCT + "/" + Build.HARDWARE + "/" + Build.BOARD + "/" + Build.BRAND;
    }

    /**
     * IMEI 与序列号任一可用时直接组合；否则依次回退 Widevine DRM、ANDROID_ID。
     * 最后拼接硬件指纹并加盐做 SHA-256。
     */
    @SuppressLint("HardwareIds")
    private static String computeDeviceId(Context c) {
        String imei = getImei(c);
        String sn = getBuildSerial(c);
        String bandPlan = getHardwareFingerprint();

        String p1 = "IMEI:" + (imei != null ? imei : "N/A");
        String p2 = "SN:" + (sn != null ? sn : "N/A");
        String p3 = "BUILD:" + bandPlan;

        String hardwareId;
        // When IMEI or serial exists, the Widevine and ANDROID_ID lookups are skipped entirely;
        // missing parts are written as N/A so the string layout stays fixed.
        if (imei != null || sn != null) {
            hardwareId = p1 + "|" + p2 + "|" + p3;
        } else {
            String p4;
            String widevineId = getWidevineDeviceId(c);
            if (widevineId != null) {
                p4 = "WIDEVINE:" + widevineId;
            } else {
                String androidId = getAndroidId(c);
                p4 = "ANDROID_ID:" + (androidId != null ? androidId : "N/A");
            }
            // Example shape when both IMEI and serial are missing: IMEI:N/A|SN:N/A|WIDEVINE:<64
            // hex>|BUILD:<fingerprint>.
            hardwareId = p1 + "|" + p2 + "|" + p4 + "|" + p3;
        }
        String salt = "Zw2026HardwareSalt";
        // The digest is already upper-case hex of 64 chars. If hashing fails, the result is an
        // empty string, which persistDeviceId refuses to write and getDeviceId's checks treat as
        // absent, so the next call recomputes.
        return DeviceIds.hashStringSha256(hardwareId + salt).toUpperCase();
    }

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context c) {
        try {
            String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Empty values and one fixed value are rejected, so computeDeviceId falls back to N/A
            // instead of treating them as unique.
            if (id != null && !id.isEmpty() && !id.equals("9774d56d682e549c")) return id;
        } catch (Exception ignored) {}
        return null;
    }

    /** 读取顺序：内存缓存 -> 已存储值 -> 重新计算；结果写回持久化存储。 */
    public static String getDeviceId(Context c) {
        // Reading the volatile once into a local gives a lock-free fast path; the check is
        // repeated inside the lock so threads racing past it compute only once.
        String local = cachedDeviceId;
        if (local != null && !local.isEmpty()) return local;
        synchronized (DeviceIds.class) {
            if (cachedDeviceId != null && !cachedDeviceId.isEmpty()) return cachedDeviceId;
            String stored = loadStoredDeviceId(c);
            if (stored != null && !stored.isEmpty()) {
                cachedDeviceId = stored;
                // Rewriting a value found in any one store copies it to all locations, so later
                // losing a single store does not change the ID.
                persistDeviceId(c, stored);
                return stored;
            }
            String computed = computeDeviceId(c);
            persistDeviceId(c, computed);
            cachedDeviceId = computed;
            return computed;
        }
    }

    /** 从系统属性读取序列号，结果缓存；取不到时为空串。 */
    public static String getSystemSerial(Context ctx) {
        String local = cachedSystemSerial;
        if (local != null) return local;
        synchronized (DeviceIds.class) {
            if (cachedSystemSerial == null) {
                // Runs once per process, because even a failed probe stores a non-null empty
                // string.
                cachedSystemSerial = readSerialFromSystemProperties();
            }
            return cachedSystemSerial;
        }
    }

    /** IMEI，取不到时回退 MEID */
    @SuppressLint("HardwareIds")
    private static String getImei(Context c) {
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            String dev;
            // From API 26, getImei is tried first and getMeid only when it returns null or throws;
            // older levels use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dev = null;
                try { dev = tm.getImei(); } catch (Exception ignored) {}
                if (dev == null) try { dev = tm.getMeid(); } catch (Exception ignored) {}
            } else {
                dev = tm.getDeviceId();
            }
            // Treats empty, all-zero and one fixed placeholder value as no IMEI.
            if (dev == null || dev.isEmpty() || dev.equals("000000000000000") || dev.equals("012345678901234")) return null;
            return dev;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Build 序列号 */
    @SuppressLint("HardwareIds")
    private static String getBuildSerial(Context c) {
        try {
            String serial = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // getSerial throws SecurityException without the needed permission, and serial
                    // then stays null.
                    serial = Build.getSerial();
                } catch (SecurityException ignored) {}
            } else {
                serial = Build.SERIAL;
            }
            // Placeholder serials count as missing, so they never enter the fingerprint.
            if (serial == null || serial.isEmpty() || serial.equals("unknown") || serial.equals("UNKNOWN_SERIAL")) return null;
            return serial;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Widevine DRM 设备唯一 ID 的 SHA-256 */
    private static String getWidevineDeviceId(Context c) {
        MediaDrm md = null;
        try {
            // Constructing MediaDrm throws when the device does not support this scheme, and the
            // catch turns that into null.
            UUID widevineUuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            md = new MediaDrm(widevineUuid);
            byte[] id = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (id != null && id.length != 0) {
                // The raw ID is hashed, so the fingerprint part is always 64 hex chars.
                return hashBytesSha256(id);
            }
        } catch (Exception ignored) {
        } finally {
            // Released in finally so the DRM object is freed whether the lookup succeeded or
            // failed.
            if (md != null) {
                try { md.release(); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Rejects null, empty, "unknown" in any case, anything shorter than 4 chars, and strings made
     * only of '0'; e.g. "0000" fails and "0001" passes.
     */
    private static boolean isValidSerial(String serial) {
        if (serial == null || serial.isEmpty()) return false;
        if ("unknown".equalsIgnoreCase(serial) || "UNKNOWN".equals(serial)) return false;
        if (serial.length() < 4) return false;
        boolean allZeros = true;
        for (int i = 0; i < serial.length(); i++) {
            if (serial.charAt(i) != '0') {
                allZeros = false;
                break;
            }
        }
        return !allZeros;
    }

    private static String readSerialFromSystemProperties() {
        try {
            // SystemProperties is reached by reflection; if the class or method can't be found,
            // the method ends with an empty string.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class);
            for (String key : SERIAL_PROPERTY_KEYS) {
                try {
                    Object r = get.invoke(sp, key);
                    // A null result becomes an empty string, which isValidSerial rejects, so the
                    // loop moves to the next key; a key whose invoke throws is skipped the same
                    // way.
                    String s = r == null ? "" : String.valueOf(r).trim();
                    if (isValidSerial(s)) {
                        return s;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Sources are checked in order: the hwid preference, the main preference, the session ID from
     * Prefs, then the file in app storage. The first non-empty value wins, and an exception in one
     * source just moves on to the next.
     */
    private static String loadStoredDeviceId(Context c) {
        if (c == null) return null;
        try {
            SharedPreferences pr = c.getSharedPreferences("kaixin_hwid_pref", Context.MODE_PRIVATE);
            String s = pr.getString("device_id", null);
            if (s != null && !s.isEmpty()) return s;
        } catch (Exception ignored) {}
        try {
            SharedPreferences prMain = c.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE);
            String s = prMain.getString("device_id_v2", null);
            if (s != null && !s.isEmpty()) return s;
        } catch (Exception ignored) {}
        try {
            String s = Prefs.getSessionDeviceId(c);
            if (s != null && !s.isEmpty()) return s;
        } catch (Exception ignored) {}
        try {
            java.io.File file = new java.io.File(c.getFilesDir(), "kaixin_device_id.dat");
            if (file.exists()) {
                java.io.FileReader fr = new java.io.FileReader(file);
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[128];
                int read;
                while ((read = fr.read(buf)) > 0) sb.append(buf, 0, read);
                fr.close();
                // Trimmed so surrounding whitespace such as a trailing newline does not become
                // part of the ID.
                String s = sb.toString().trim();
                if (!s.isEmpty()) return s;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static String hashStringSha256(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Each byte becomes two upper-case hex digits, so a 32-byte digest gives 64 chars.
            for (byte b : digest) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Same hex encoding as hashStringSha256, but over raw bytes.
     */
    private static String hashBytesSha256(byte[] input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void persistDeviceId(Context c, String deviceId) {
        // Null or empty IDs are never written, so a failed hash cannot overwrite a stored value.
        if (c == null || deviceId == null || deviceId.isEmpty()) return;
        try {
            SharedPreferences p = c.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE);
            // commit writes synchronously, before getDeviceId returns. Each store has its own try,
            // so one failure does not stop the others.
            p.edit().putString("device_id_v2", deviceId).commit();
        } catch (Exception ignored) {}
        try {
            SharedPreferences pr = c.getSharedPreferences("kaixin_hwid_pref", Context.MODE_PRIVATE);
            pr.edit().putString("device_id", deviceId).commit();
        } catch (Exception ignored) {}
        try {
            java.io.File file = new java.io.File(c.getFilesDir(), "kaixin_device_id.dat");
            // FileWriter replaces the file's contents, and try-with-resources closes it.
            try (java.io.FileWriter fw = new java.io.FileWriter(file)) {
                fw.write(deviceId);
            }
        } catch (Exception ignored) {}
    }
}
