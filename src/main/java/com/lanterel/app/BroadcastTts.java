/*
 * Turns announcement text into speech. Each public speak method drops null or empty text and
 * consults BroadcastGate; the mining and red-packet methods also check a preference of their own.
 * The text then has its ASCII digit runs rewritten as Chinese numerals, and the current voice,
 * speed, volume and pitch preferences are read. RemoteTts receives the text together with a
 * runnable that replays it on TtsEngineManager. Only speak carries a completion callback; the
 * mining, red-packet and general paths queue without one.
 */
package com.lanterel.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BroadcastTts {
    /**
     * Created lazily by getInstance; the Context passed on any later call is ignored.
     */
    private static BroadcastTts instance;
    private final Context appContext;

    // 中文数字（零到九）
    private static final char[] CHINESE_DIGITS = "零一二三四五六七八九".toCharArray();
    /**
     * Group 1 is up to 16 ASCII digits with an optional fraction, and group 2 is an optional 万 or
     * 亿 right after it. A run of 17 or more digits is split into successive matches, e.g. 17
     * digits become a 16-digit match and a 1-digit match, each converted on its own.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d{1,16}(?:\\.\\d+)?)([万亿])?");

    private BroadcastTts(Context context) {
        // Keeps only the application context, so the static instance does not hold on to an
        // Activity or other short-lived context.
        this.appContext = context.getApplicationContext();
    }

    public static synchronized BroadcastTts getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastTts(context);
        }
        return instance;
    }

    // ====== 阿拉伯数字 -> 中文 ======

    private static String toChineseNumber(long num) {
        // Reads a non-negative value of up to 16 digits. The digits are cut into groups of four
        // from the right, each group is read with 十/百/千 and followed by 万/亿/兆 by its position, and
        // 零 marks skipped zeros. No rule drops a leading 一, so 10 reads 一十.
        if (num == 0) return "零";
        if (num < 0) return "负" + toChineseNumber(-num);

        String[] smallUnits = {"", "十", "百", "千"};
        String[] bigUnits = {"", "万", "亿", "兆"};
        String s = String.valueOf(num);
        List<String> groups = new ArrayList<>();
        // Splitting from the right leaves the short group at the front, e.g. 10050 gives the
        // groups 1 and 0050.
        while (!s.isEmpty()) {
            int start = Math.max(0, s.length() - 4);
            groups.add(0, s.substring(start));
            s = s.substring(0, start);
        }

        StringBuilder result = new StringBuilder();
        boolean pendingZero = false;
        int groupCount = groups.size();

        for (int gi = 0; gi < groupCount; gi++) {
            String group = groups.get(gi);
            long val;
            try {
                val = Long.parseLong(group);
            } catch (NumberFormatException e) {
                continue;
            }

            // An all-zero group writes nothing; it only asks for a 零 before the next non-zero
            // group. A trailing zero group is never written, so 100000000 reads 一亿 and 100000001
            // reads 一亿零一.
            if (val == 0) {
                if (result.length() > 0) pendingZero = true;
                continue;
            }

            StringBuilder sb = new StringBuilder();
            boolean needZero = false;
            // Inside a group a 零 is written only between non-zero digits, never before the first
            // or after the last, so 0050 yields 五十 and 1001 yields 一千零一.
            for (int i = 0; i < group.length(); i++) {
                int digit = group.charAt(i) - '0';
                int pos = group.length() - 1 - i;
                if (digit == 0) {
                    needZero = true;
                } else {
                    if (needZero && sb.length() > 0) sb.append('零');
                    sb.append(CHINESE_DIGITS[digit]);
                    sb.append(smallUnits[pos]);
                    needZero = false;
                }
            }

            int bigIdx = groupCount - 1 - gi;
            // A later group gets a leading 零 when a zero group came before it or its value is
            // below 1000, that is, it starts with a zero digit. Tracing 10050: the first group
            // gives 一万, then 0050 gives 五十 with 零 ahead, making 一万零五十.
            if (result.length() > 0 && (pendingZero || val < 1000)) {
                if (result.charAt(result.length() - 1) != '零') {
                    result.append('零');
                    pendingZero = false;
                }
            }

            result.append(sb);
            result.append(bigUnits[bigIdx]);
        }

        return result.toString();
    }

    // ====== 降级播报（本地 TTS） ======
    private void fallbackSpeak(String text, Runnable callback) {
        // Speaks through the local engine with the caller's callback. If that throws, the callback
        // still runs, so whatever waits on completion is released.
        try {
            TtsEngineManager.getInstance(appContext).speakWithCallback(text, callback);
        } catch (Exception e) {
            Log.e("BroadcastTts", "fallback speak error", e);
            runSafely(callback);
        }
    }

    private void fallbackSpeakMining(String text) {
        // Queues on the local engine with no callback, and a failure is only logged; the
        // red-packet and general variants below behave the same way.
        try {
            TtsEngineManager.getInstance(appContext).speakQueued(text);
        } catch (Exception e) {
            Log.e("BroadcastTts", "fallback speak error", e);
        }
    }

    private void fallbackSpeakRedPacket(String text) {
        try {
            TtsEngineManager.getInstance(appContext).speakQueued(text);
        } catch (Exception e) {
            Log.e("BroadcastTts", "fallback speak error", e);
        }
    }

    private void fallbackSpeakGeneral(String text) {
        try {
            TtsEngineManager.getInstance(appContext).speakQueued(text);
        } catch (Exception e) {
            Log.e("BroadcastTts", "fallback speak error", e);
        }
    }

    // ====== Number Converted to Chinese（支持小数、万/亿单位） ======

    private static String normalizeNumbers(String text) {
        // Returns the text with each pattern match replaced by its Chinese reading; text without
        // ASCII digits is returned as the same object.
        if (text == null || text.isEmpty()) return text;

        // This scan lets text with no ASCII digit skip the regex. The pattern's \d matches only
        // ASCII digits too, so both agree on what needs work.
        boolean needsConvert = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                needsConvert = true;
                break;
            }
        }
        if (!needsConvert) return text;

        Matcher m = NUMBER_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String numStr = m.group(1);
            String unit = m.group(2);
            String replacement;
            try {
                if (unit != null && !numStr.contains(".")) {
                    // "2万" → 20000 → 二万
                    boolean isWan = "万".equals(unit);
                    // These digit limits keep the product within 16 digits, which the four big
                    // units can read. Past them, the digits are read on their own and the unit
                    // stays as text, as with a 12-digit number plus 万.
                    int maxDigits = isWan ? 11 : 8;
                    if (numStr.length() <= maxDigits) {
                        // With at most 11 digits times 10,000 the product has at most 15 digits,
                        // and 8 digits times 100,000,000 at most 16, so neither overflows a long.
                        long value = Long.parseLong(numStr) * (isWan ? 10_000L : 100_000_000L);
                        replacement = toChineseNumber(value);
                    } else {
                        replacement = toChineseNumber(Long.parseLong(numStr)) + unit;
                    }
                } else if (unit != null) {
                    // Decimal+unit "1.5万" → 15000 → 一万五千
                    double multiplier = "万".equals(unit) ? 10_000.0 : 100_000_000.0;
                    // The fraction finer than the unit's scale is rounded away, so 1.23456万
                    // becomes 12345.6, which rounds to 12346.
                    long value = Math.round(Double.parseDouble(numStr) * multiplier);
                    replacement = toChineseNumber(value);
                } else if (numStr.contains(".")) {
                    // Decimal without unit"3.14" → 三点一四；"0.5" → 零点五
                    String[] parts = numStr.split("\\.", 2);
                    // The pattern only admits a dot followed by digits, so parts always has two
                    // entries. Fraction digits are read one by one rather than as a number.
                    long intPart = parts[0].isEmpty() ? 0 : Long.parseLong(parts[0]);
                    StringBuilder decSb = new StringBuilder();
                    for (char dc : parts[1].toCharArray()) {
                        if (dc >= '0' && dc <= '9') {
                            decSb.append(CHINESE_DIGITS[dc - '0']);
                        }
                    }
                    replacement = (intPart == 0 ? "零" : toChineseNumber(intPart))
                            + "点" + decSb;
                } else {
                    // plain integer
                    replacement = toChineseNumber(Long.parseLong(numStr));
                }
            } catch (Exception e) {
                // Any exception keeps the matched text unchanged. One case is a huge decimal with
                // 亿, whose rounded value runs past toChineseNumber's four big units.
                replacement = m.group(0);
            }
            // quoteReplacement makes the replacement literal, so appendReplacement does not read $
            // or \ in it as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ====== 安全执行回调，忽略异常 ======

    private static void runSafely(Runnable r) {
        // Null is a no-op, and anything the callback throws, Errors included, is discarded, so a
        // failing callback cannot break the speaking path that runs it.
        if (r == null) return;
        try {
            r.run();
        } catch (Throwable ignored) {
        }
    }

    // ====== 公开方法 ======

    public void preconnect() {
        // Exceptions are logged rather than rethrown to the caller.
        try {
            RemoteTts.getInstance(appContext).preconnect();
        } catch (Exception e) {
            Log.e("BroadcastTts", "preconnect error", e);
        }
    }

    public void speak(String text) {
        speak(text, null);
    }

    public void speak(String text, Runnable onComplete) {
        // Both early exits still run onComplete, so a caller that chains work on completion
        // proceeds even when nothing is spoken.
        if (text == null || text.isEmpty()) {
            runSafely(onComplete);
            return;
        }

        if (!BroadcastGate.shouldBroadcast(appContext)) {
            runSafely(onComplete);
            return;
        }

        // Numbers are converted before the text reaches either engine, so the local fallback
        // speaks the same converted text.
        String processedText = normalizeNumbers(text);
        // Voice settings are read on every call, so preference changes apply to the next
        // announcement.
        String voice = Prefs.getBroadcastTtsVoice(appContext);
        int speed = Prefs.getBroadcastTtsSpeed(appContext);
        int volume = Prefs.getBroadcastTtsVolume(appContext);
        int pitch = Prefs.getBroadcastTtsPitch(appContext);

        // Remote TTS → fallback to TtsEngineManager (supports callback)
        RemoteTts.getInstance(appContext).speakWithCallback(processedText, voice, speed, volume, pitch,
                () -> fallbackSpeak(processedText, onComplete),
                onComplete);
    }

    public void speakMining(String text) {
        if (text == null || text.isEmpty()) return;
        // The mining preference is checked before BroadcastGate, and either one being off silences
        // the message; these exits have no callback to run.
        if (!Prefs.getMiningBroadcastEnabled(appContext)) return;

        if (!BroadcastGate.shouldBroadcast(appContext)) return;

        String processedText = normalizeNumbers(text);
        String voice = Prefs.getBroadcastTtsVoice(appContext);
        int speed = Prefs.getBroadcastTtsSpeed(appContext);
        int volume = Prefs.getBroadcastTtsVolume(appContext);
        int pitch = Prefs.getBroadcastTtsPitch(appContext);

        RemoteTts.getInstance(appContext).speakQueued(processedText, voice, speed, volume, pitch,
                () -> fallbackSpeakMining(processedText));
    }

    public void speakRedPacket(String text) {
        if (text == null || text.isEmpty()) return;
        if (!Prefs.getRedPacketEnabled(appContext)) return;

        if (!BroadcastGate.shouldBroadcast(appContext)) return;

        String processedText = normalizeNumbers(text);
        String voice = Prefs.getBroadcastTtsVoice(appContext);
        int speed = Prefs.getBroadcastTtsSpeed(appContext);
        int volume = Prefs.getBroadcastTtsVolume(appContext);
        int pitch = Prefs.getBroadcastTtsPitch(appContext);

        RemoteTts.getInstance(appContext).speakQueued(processedText, voice, speed, volume, pitch,
                () -> fallbackSpeakRedPacket(processedText));
    }

    /**
     * Unlike the mining and red-packet paths, general messages have no enabling preference of
     * their own; only BroadcastGate can silence them.
     */
    public void speakGeneral(String text) {
        if (text == null || text.isEmpty()) return;

        if (!BroadcastGate.shouldBroadcast(appContext)) return;

        String processedText = normalizeNumbers(text);
        String voice = Prefs.getBroadcastTtsVoice(appContext);
        int speed = Prefs.getBroadcastTtsSpeed(appContext);
        int volume = Prefs.getBroadcastTtsVolume(appContext);
        int pitch = Prefs.getBroadcastTtsPitch(appContext);

        RemoteTts.getInstance(appContext).speakQueued(processedText, voice, speed, volume, pitch,
                () -> fallbackSpeakGeneral(processedText));
    }

    /**
     * Stops RemoteTts only; this method does not touch speech already handed to TtsEngineManager.
     */
    public void stop() {
        try {
            RemoteTts.getInstance(appContext).stop();
        } catch (Exception e) {
            Log.e("BroadcastTts", "stop error", e);
        }
    }
}
