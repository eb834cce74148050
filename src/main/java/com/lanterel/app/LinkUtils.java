package com.lanterel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 链接识别与打开。 */
public final class LinkUtils {
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?:(?:https?://|www\\.)[^\\s\uff0c\u3002\uff01\uff1f\uff1b\uff1a\u3001\"'\u2018\u2019\u201c\u201d\uff08\uff09()\u3010\u3011\\[\\]<>\u300a\u300b]+"
            + "|(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}/[^\\s\uff0c\u3002\uff01\uff1f\uff1b\uff1a\u3001\"'\u2018\u2019\u201c\u201d\uff08\uff09()\u3010\u3011\\[\\]<>\u300a\u300b]+)",
            Pattern.CASE_INSENSITIVE
    );

    /** 从文本中提取第一个 URL（去掉末尾标点，缺协议时补 https://）；无 URL 时返回 null。 */
    public static String extractUrl(String text) {
        if (text == null || text.isEmpty()) return null;
        Matcher matcher = URL_PATTERN.matcher(text);
        if (!matcher.find()) return null;
        String url = matcher.group();
        while (!url.isEmpty()
                && ".,;:!?)]}>'\"\u3001\u3002\uff0c\uff01\uff1f\uff1b\uff1a\uff09\u3011\u300b\u2026".indexOf(url.charAt(url.length() - 1)) >= 0) {
            url = url.substring(0, url.length() - 1);
        }
        // Guards against stripping having consumed the whole match.
        if (url.isEmpty()) return null;
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            url = "https://" + url;
        }
        return url;
    }

    /** 外链跳转：调系统浏览器打开，失败时提示。 */
    public static void openUrl(Context ctx, String raw) {
        try {
            // Any failure, such as no activity handling the URI, is caught and shown as a toast
            // with the raw string appended.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(raw)));
        } catch (Exception e) {
            ToastUtil.showToast(ctx, "\u65e0\u6cd5\u6253\u5f00\u7f51\u5740\uff1a" + raw);
        }
    }
}
