/*
 * Collects static helpers that read loosely shaped Gson JSON responses, turn counts, numbers,
 * dates and clock times into Chinese display text, and pull error messages from Retrofit
 * responses. The field readers catch parse exceptions and fall back to an empty string, zero,
 * false, an empty container, null or a caller default instead of failing. isSuccess judges a
 * response envelope, getDataObject, getDataArray and getData unwrap its data field, and
 * parseErrorMessage picks its message, which getResponseErrorMessage applies first to the Retrofit
 * errorBody and then to the body before falling back to the HTTP code. The class keeps no state,
 * so its methods may be called in any order.
 */
package com.lanterel.app;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.GregorianCalendar;

import retrofit2.Response;

/**
 * JSON 解析兼容工具类，供所有界面复用。
 */
public final class JsonUtils {

    // ========== isSuccess ==========

    /**
     * 兼容 ok / code / success 三种成功判定格式。
     *
     * 优先级：
     *   1) ok 字段：布尔值直接返回；数字 0 → false，非 0 → true；null/不存在/其他类型 → 继续往下
     *   2) code 字段：code 为 0 → true; 非 0 → false; 缺字段或无法解析 → 继续往下
     *   3) success 字段：按布尔值判定；缺字段或无法解析 → 继续往下
     *   4) 默认 → true
     */
    public static boolean isSuccess(JsonObject obj) {
        // A missing object counts as failure, unlike an object with none of the status fields,
        // which reaches the final default of true.
        if (obj == null) return false;

        // 优先检查 ok 字段
        if (obj.has("ok")) {
            JsonElement okElem = obj.get("ok");
            if (okElem != null && !okElem.isJsonNull()) {
                try {
                    // A string ok such as "true" is neither boolean nor number here, so it falls
                    // through to code and success instead of deciding the result.
                    if (okElem.isJsonPrimitive()) {
                        if (okElem.getAsJsonPrimitive().isBoolean()) {
                            return okElem.getAsBoolean();
                        }
                        if (okElem.getAsJsonPrimitive().isNumber()) {
                            // getAsInt truncates, so a numeric ok of 0.5 reads as 0 and gives
                            // false.
                            return okElem.getAsInt() != 0;
                        }
                    }
                } catch (Exception ignored) {}
            }
            // ok 字段为 null 或无法判定时，继续往下检查 code/success
        }

        // 检查 code 字段
        try {
            if (obj.has("code")) {
                // Once code is present and readable as an int (a string "0" also parses), it
                // decides the answer outright; a JSON null or non-numeric code throws here and the
                // check moves on to success.
                int code = obj.get("code").getAsInt();
                return code == 0;
            }
        } catch (Exception ignored) {}

        // 检查 success 字段
        try {
            if (obj.has("success")) {
                JsonElement successElem = obj.get("success");
                if (successElem != null && !successElem.isJsonNull()) {
                    // Gson reads a non-boolean primitive by parsing its text, so the string "true"
                    // gives true while a number such as 1 gives false.
                    return successElem.getAsBoolean();
                }
            }
        } catch (Exception ignored) {}

        // 默认：响应整体不报错
        return true;
    }

    // ========== getDataObject ==========

    /**
     * 若 data 字段是对象则返回它，否则返回原对象；obj 为 null 时返回空对象。
     */
    public static JsonObject getDataObject(JsonObject obj) {
        if (obj == null) return new JsonObject();

        // Any other data shape, including an array or a primitive, returns the whole envelope, so
        // callers can read fields from flat and wrapped responses alike.
        if (obj.has("data") && obj.get("data").isJsonObject()) {
            return obj.getAsJsonObject("data");
        }
        return obj;
    }

    // ========== getDataArray ==========

    /**
     * 若 data 字段是数组则返回它，否则返回空数组。
     */
    public static JsonArray getDataArray(JsonObject obj) {
        if (obj == null) return new JsonArray();

        if (obj.has("data") && obj.get("data").isJsonArray()) {
            return obj.getAsJsonArray("data");
        }

        // A fresh empty array comes back when data is absent or not an array, so callers can loop
        // without null checks; adding to it does not change obj.
        return new JsonArray();
    }

    // ========== getData ==========

    /**
     * data 字段：是数组时返回该数组，否则同 getDataObject；返回类型随调用方（JsonObject / JsonArray / JsonElement）。
     */
    @SuppressWarnings("unchecked")
    public static <T extends JsonElement> T getData(JsonObject obj) {
        // The result type is inferred from the caller, so assigning to JsonArray when data is an
        // object, or to JsonObject when it is an array, fails with ClassCastException at the call
        // site, not here.
        if (obj != null && obj.has("data") && obj.get("data").isJsonArray()) {
            return (T) obj.getAsJsonArray("data");
        }
        return (T) getDataObject(obj);
    }

    /** key 字段是对象时返回它，否则 null。 */
    public static JsonObject getJsonObject(JsonObject obj, String key) {
        // Unlike getDataObject, a missing or mistyped key yields null, so callers must check
        // before use.
        return obj != null && obj.has(key) && obj.get(key).isJsonObject() ? obj.getAsJsonObject(key) : null;
    }

    /** key 字段是数组时返回它，否则 null。 */
    public static JsonArray getJsonArray(JsonObject obj, String key) {
        return obj != null && obj.has(key) && obj.get(key).isJsonArray() ? obj.getAsJsonArray(key) : null;
    }

    // ========== formatCount ==========

    /**
     * 格式化数量：超过 1万显示"x.x万"，超过 1亿显示"x.x亿"。
     */
    public static String formatCount(long n) {
        // Negative counts are formatted by magnitude and prefixed, so -12345 gives 负1.2万.
        if (n < 0) {
            return '负' + formatCount(-n);
        }
        if (n < 10000) {
            return String.valueOf(n);
        }
        if (n < 100000000) {
            double v = n / 10000.0;
            // Rounding to one decimal can carry a value up to 10000万; that case drops to the 亿
            // branch instead. For example, 99999999 gives v 9999.9999, Math.round(99999.999) is
            // 100000, and the result becomes 1亿.
            if (Math.round(v * 10) < 100000) {
                return formatDecimal(v) + "万";
            }
        }
        double v = n / 100000000.0;
        return formatDecimal(v) + "亿";
    }

    /** 一位小数格式化：整数部分不显示 .0，非整数保留一位 */
    private static String formatDecimal(double v) {
        // Rounds half up to one decimal: 1.2345 becomes 12.345, rounds to 12, then 1.2; a whole
        // result such as 2.0 prints as 2 through the long cast.
        double rounded = Math.round(v * 10) / 10.0;
        if (rounded == Math.floor(rounded)) {
            return String.valueOf((long) rounded);
        }
        return String.valueOf(rounded);
    }

    // ========== 直接从 JsonObject 取字段值 ==========

    /**
     * 取字符串字段；基本类型取其字符串值，复杂类型转 JSON 字符串。fallback 为空字符串。
     */
    public static String getStringField(JsonObject obj, String key) {
        if (obj == null) return "";
        if (obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
            JsonElement elem = obj.get(key);
            // Primitives yield their text, so a number 3 becomes "3" and a boolean becomes "true";
            // objects and arrays fall through to their compact JSON text.
            if (elem.isJsonPrimitive()) {
                return elem.getAsString();
            }
            // 复杂类型转 JSON 字符串
            return elem.toString();
        }
        return "";
    }

    /**
     * 取整数字段。fallback 为 0。
     */
    public static int getInt(JsonObject obj, String key) {
        return getIntOrDefault(obj, key, 0);
    }

    /**
     * 取 long 字段。fallback 为 0。
     */
    public static long getLong(JsonObject obj, String key) {
        return getLongOrDefault(obj, key, 0L);
    }

    /**
     * 取布尔字段。
     * 支持数字（0=false 非0=true）/ 字符串（"1"/"true" → true，其他 → false）/ JSON boolean。fallback 为 false。
     */
    public static boolean getBoolean(JsonObject obj, String key) {
        if (obj != null && obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
            JsonElement elem = obj.get(key);
            // 数字：非 0 即 true
            try {
                // getAsJsonPrimitive throws for objects and arrays, so those skip both typed
                // checks and reach the final getAsBoolean, which also throws and yields false. A
                // number is truncated first, so 0.5 gives false.
                if (elem.getAsJsonPrimitive().isNumber()) {
                    return elem.getAsInt() != 0;
                }
            } catch (Exception ignored) {}
            // 字符串："1" 或 "true" 为 true
            try {
                // Any other string, such as "yes", returns false here and never reaches the
                // boolean fallback; surrounding spaces and letter case are ignored.
                if (elem.getAsJsonPrimitive().isString()) {
                    String str = elem.getAsString().trim().toLowerCase();
                    return "1".equals(str) || "true".equals(str);
                }
            } catch (Exception ignored) {}
            // 最后兜底：直接作为 boolean
            try {
                // Only JSON booleans and non-primitive values reach this point.
                return elem.getAsBoolean();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 取布尔字段（支持默认值）。
     * 判定方式与 getBoolean 一致，字段不存在或无法解析时返回默认值。
     */
    public static boolean getBooleanOrDefault(JsonObject obj, String key, boolean defaultValue) {
        // Unlike the missing-field case, a present string such as "no" still gives false, not the
        // default; the default comes back only for a missing, null or non-primitive field.
        if (obj != null && obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
            JsonElement elem = obj.get(key);
            try {
                if (elem.getAsJsonPrimitive().isNumber()) {
                    return elem.getAsInt() != 0;
                }
            } catch (Exception ignored) {}
            try {
                if (elem.getAsJsonPrimitive().isString()) {
                    String str = elem.getAsString().trim().toLowerCase();
                    return "1".equals(str) || "true".equals(str);
                }
            } catch (Exception ignored) {}
            try {
                return elem.getAsBoolean();
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    // ========== 补充工具方法 ==========

    /**
     * 取 double 字段。fallback 为 0。
     */
    public static double getDouble(JsonObject obj, String key) {
        return getDoubleOrDefault(obj, key, 0.0);
    }

    /**
     * 解析错误消息，兼容多种错误格式。
     */
    public static String parseErrorMessage(JsonObject obj) {
        if (obj == null) return "请求失败";

        // 检查常见的错误消息字段
        if (obj.has("message")) {
            JsonElement msgElem = obj.get("message");
            if (msgElem.isJsonPrimitive()) {
                return msgElem.getAsString();
            }
        }
        if (obj.has("msg")) {
            JsonElement msgElem = obj.get("msg");
            if (msgElem.isJsonPrimitive()) {
                return msgElem.getAsString();
            }
        }
        if (obj.has("detail")) {
            JsonElement detailElem = obj.get("detail");
            if (detailElem.isJsonPrimitive()) {
                return detailElem.getAsString();
            }
            // A detail list takes the msg of its first entry only; an empty list, or a first entry
            // that is not an object, ends at the generic text.
            if (detailElem.isJsonArray()) {
                JsonArray arr = detailElem.getAsJsonArray();
                if (arr.size() > 0) {
                    try {
                        JsonObject first = arr.get(0).getAsJsonObject();
                        if (first.has("msg")) {
                            return first.get("msg").getAsString();
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        // This exact text marks that no message field was found; getResponseErrorMessage compares
        // against it to decide whether to keep looking, so both places must change together.
        return "操作失败";
    }

    /**
     * 取第一个存在的字符串（多 key fallback）。
     */
    public static String getFirstString(JsonObject obj, String... keys) {
        if (obj == null) return "";
        // Every key is tried at the top level before any key inside data, so a later top-level key
        // wins over an earlier key in data; JSON null values are skipped because they are not
        // primitives.
        for (String key : keys) {
            if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
                return obj.get(key).getAsString();
            }
        }
        // 也检查 data 嵌套
        if (obj.has("data") && obj.get("data").isJsonObject()) {
            JsonObject data = obj.getAsJsonObject("data");
            for (String key : keys) {
                if (data.has(key) && data.get(key).isJsonPrimitive()) {
                    return data.get(key).getAsString();
                }
            }
        }
        return "";
    }

    /**
     * 构造 Authorization Bearer header；无 token 时返回空串。
     */
    public static String buildAuthHeader(Context context) {
        // A null or empty token yields an empty string, so no bare Bearer prefix is ever produced.
        String token = Prefs.getToken(context);
        if (token != null && !token.isEmpty()) {
            return "Bearer " + token;
        }
        return "";
    }

    /**
     * 取整数字段（支持默认值）。
     */
    public static int getIntOrDefault(JsonObject obj, String key, int defaultValue) {
        if (obj == null) return defaultValue;
        try {
            if (obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
                // getAsInt fails on text such as "3.7", so the second attempt parses it as a
                // double and truncates it to 3; booleans, objects and unparsable text fall to the
                // default.
                return obj.get(key).getAsInt();
            }
        } catch (Exception ignored) {}
        try {
            if (obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
                return (int) obj.get(key).getAsDouble();
            }
        } catch (Exception ignored) {}
        return defaultValue;
    }

    /**
     * 取 long 字段（支持默认值）。
     */
    public static long getLongOrDefault(JsonObject obj, String key, long defaultValue) {
        if (obj == null) return defaultValue;
        try {
            if (obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
                // Same two-step read as getIntOrDefault: text such as "12.9" fails getAsLong, then
                // truncates to 12 through getAsDouble.
                return obj.get(key).getAsLong();
            }
        } catch (Exception ignored) {}
        try {
            if (obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
                return (long) obj.get(key).getAsDouble();
            }
        } catch (Exception ignored) {}
        return defaultValue;
    }

    /**
     * 取 double 字段（支持默认值）。
     */
    public static double getDoubleOrDefault(JsonObject obj, String key, double defaultValue) {
        if (obj == null) return defaultValue;
        try {
            if (obj.has(key) && obj.get(key) != null && !obj.get(key).isJsonNull()) {
                return obj.get(key).getAsDouble();
            }
        } catch (Exception ignored) {}
        return defaultValue;
    }

    /**
     * 判断是否处于 TalkBack 屏幕朗读模式（读真辅助功能的触屏探测状态，非 Prefs）。
     */
    public static boolean isTalkBackActive(Context ctx) {
        if (ctx == null) return false;
        try {
            AccessibilityManager am =
                (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Touch exploration is read from the system AccessibilityManager; a missing service or
            // any exception counts as inactive.
            return am != null && am.isTouchExplorationEnabled();
        } catch (Exception ignored) { return false; }
    }

    /**
     * 统一提取服务器错误信息（兼容网络错误和无法解析的情况）。
     */
    public static String getResponseErrorMessage(Response<?> response) {
        // 先尝试解析 errorBody
        try {
            String errorBody = "";
            if (response.errorBody() != null) {
                // OkHttp's string() reads the stream to the end and closes it, so the error body
                // cannot be read again after this call.
                errorBody = response.errorBody().string();
            }
            if (errorBody != null && !errorBody.trim().isEmpty()) {
                // A body that is not a JSON object, such as an HTML page, throws here and is
                // ignored, moving on to the parsed body.
                JsonObject obj = JsonParser.parseString(errorBody).getAsJsonObject();
                String msg = parseErrorMessage(obj);
                if (!"操作失败".equals(msg)) {
                    return msg;
                }
            }
        } catch (Exception ignored) {}

        // 尝试解析 body
        try {
            // Only a body already typed as JsonObject is inspected; other body types go straight
            // to the status-code text.
            if (response.body() instanceof JsonObject) {
                String msg = parseErrorMessage((JsonObject) response.body());
                if (!"操作失败".equals(msg)) {
                    return msg;
                }
            }
        } catch (Exception ignored) {}

        // 最后返回 HTTP 状态码错误
        return "请求失败（" + response.code() + "）";
    }

    /**
     * 格式化相对日期（今天/昨天/前天 + x年x月x日）。
     */
    public static String formatRelativeDate(String dateStr) {
        // Strings shorter than ten characters come back unchanged, and null becomes empty.
        if (dateStr == null || dateStr.length() < 10) return dateStr == null ? "" : dateStr;
        try {
            // The parts must be plain year, month and day; anything joined to the day without a
            // hyphen, such as a T-separated time, makes parseInt fail and the input comes back
            // unchanged.
            String[] parts = dateStr.split("-");
            if (parts.length < 3) return dateStr;
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);

            Calendar today = Calendar.getInstance();
            GregorianCalendar todayDate = new GregorianCalendar(
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
            // Parsed months are one-based while Calendar months are zero-based, hence month - 1;
            // the calendar is lenient, so out-of-range values roll over instead of throwing.
            GregorianCalendar targetDate = new GregorianCalendar(year, month - 1, day);

            long diffMs = todayDate.getTimeInMillis() - targetDate.getTimeInMillis();
            // Both calendars sit at local midnight, so the millisecond gap rounds to whole days,
            // even across a daylight-saving change. A date from yesterday gives 1 and gets "昨天";
            // future dates give a negative count and get no label.
            int diffDays = (int) Math.round(diffMs / (24.0 * 60 * 60 * 1000));

            // The label uses the parsed numbers, so leading zeros are dropped: a month part of 03
            // prints as 3月.
            String formatted = year + "年" + month + "月" + day + "日";
            if (diffDays == 0) return "今天 " + formatted;
            if (diffDays == 1) return "昨天 " + formatted;
            if (diffDays == 2) return "前天 " + formatted;
            return formatted;
        } catch (Exception e) {
            return dateStr;
        }
    }

    /** 提取 ISO/服务器时间字段中的真实“点:分”（例如 yyyy-MM-ddTHH:mm:ss -> H点mm分） */
    public static String formatClockTime(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Hour and minute are read from fixed positions 11–12 and 14–15, so the text needs at
        // least 16 characters; the separator before the time is not checked, so a space works as
        // well as T.
        if (s.length() < 16) return "";
        try {
            int hour = Integer.parseInt(s.substring(11, 13));
            int minute = Integer.parseInt(s.substring(14, 16));
            // An hour of 24 passes this check; the hour is not padded but the minute is, so 09 and
            // 05 give 9点05分.
            if (hour < 0 || hour > 24 || minute < 0 || minute > 59) return "";
            return hour + "点" + (minute < 10 ? "0" + minute : String.valueOf(minute)) + "分";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * 数字转中文读音（支持负数和大数）。
     */
    public static String toChineseNumber(long num) {
        // Splits the value into four-digit groups from 万亿 down to units, reads each group with
        // convertSection and appends its big unit, inserting 零 where zeros separate non-zero
        // digits across groups.
        if (num == 0) return "零";
        boolean negative = false;
        if (num < 0) {
            negative = true;
            num = -num;
        }
        String[] digits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        String[] units = {"千", "百", "十", ""};
        String[] bigUnits = {"", "万", "亿", "万亿"};  // 扩展到万亿级
        StringBuilder sb = new StringBuilder();
        boolean zeroFlag = false;
        boolean isFirst = true;

        for (int bigIdx = bigUnits.length - 1; bigIdx >= 0; bigIdx--) {
            // For bigIdx 3 the divisor is 10^12, so the top group holds the digits from 10^12 up
            // to 10^15.
            long divisor = pow10000(bigIdx);
            int section = (int) ((num / divisor) % 10000);
            if (section == 0) {
                // An all-zero group after the first non-zero one sets zeroFlag, so the next
                // non-zero group starts with a single 零; leading empty groups set nothing.
                if (!isFirst) zeroFlag = true;
                continue;
            }
            // A group below 1000 that follows a non-zero group also starts with 零. So 10005 reads
            // 一万零五, and 100000005 gets just one 零 for its empty 万 group: 一亿零五.
            if (zeroFlag || (section < 1000 && !isFirst)) {
                sb.append("零");
                zeroFlag = false;
            }
            sb.append(convertSection(section, digits, units));
            sb.append(bigUnits[bigIdx]);
            isFirst = false;
        }

        String result = sb.toString();
        // Readings that start with 一十, such as 12 (一十二) or 100000 (一十万), drop the leading 一; only
        // the very start is affected, so 110 stays 一百一十.
        if (result.startsWith("一十")) {
            result = result.substring(1);
        }
        return negative ? "负" + result : result;
    }

    /**
     * Returns 10000 raised to exp by repeated multiplication; exp 0 gives 1 for the units group.
     */
    private static long pow10000(int exp) {
        long result = 1;
        for (int i = 0; i < exp; i++) result *= 10000;
        return result;
    }

    private static String convertSection(int section, String[] digits, String[] units) {
        if (section == 0) return "";
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        // Digits are taken from thousands down to units so each lines up with units[i].
        int[] vals = {section / 1000 % 10, section / 100 % 10, section / 10 % 10, section % 10};
        for (int i = 0; i < 4; i++) {
            if (vals[i] == 0) {
                zero = true;
            } else {
                // A run of zeros between non-zero digits yields one 零, while leading and trailing
                // zeros yield none: 1001 gives 一千零一, 1100 gives 一千一百.
                if (zero && sb.length() > 0) sb.append("零");
                sb.append(digits[vals[i]]);
                sb.append(units[i]);
                zero = false;
            }
        }
        return sb.toString();
    }

    /**
     * 将在线状态字符串（phone/pc）转为中文描述。
     * @param status 含 "phone" 和/或 "pc" 的字符串；null 或空返回空串
     * @return "手机在线" / "电脑在线" / "手机·电脑在线" / ""
     */
    public static String getOnlineStatus(String status) {
        if (status == null) return "";
        // Plain substring checks, so any text containing "pc" or "phone" anywhere matches, and an
        // empty string gives an empty result.
        boolean hasP = status.contains("phone");
        boolean hasC = status.contains("pc");
        if (hasP && hasC) return "手机·电脑在线";
        if (hasP) return "手机在线";
        if (hasC) return "电脑在线";
        return "";
    }
}
