/*
 * Tracks how long the reader stays on one novel chapter and reports that time to the server for a
 * reading reward. trackChapterIntent is the entry point. Each call keeps the running session, ends
 * it on an exit flag, or settles the old chapter and starts a new one when the book or chapter
 * changes. Settling means reportDwellTime posts the elapsed whole seconds. The session lives in
 * static fields that are read and written without synchronization. Replies go through
 * handleClaimResult, which toasts an award or, once per day per process, the daily cap.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 看小说奖励：跟踪当前阅读章节并累计驻留时间，
 * 在章节切换或退出阅读时上报给后端领取奖励。
 */
public final class NovelReadTracker {

    /**
     * showToast posts through this handler so toasts are created on the main thread, whichever
     * thread delivers the reply.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NovelReadTracker() {}

    /**
     * null means no active session. The key is title|author rather than a book id.
     */
    private static String currentBookKey = null;
    private static String currentBookName = "";
    private static int currentChapterIndex = -1;
    private static String currentChapterTitle = "";
    /**
     * A value of 0 marks no session, and reportDwellTime reports nothing while it is 0 or less.
     */
    private static long sessionStartMillis = 0L;

    private static ApiService apiService;

    /**
     * 每日上限提示用：记录本次 APP 进程内最后一次已提示上限的日期，
     * 同一天内只弹一次 toast，避免每次领取都重复提示。
     */
    private static String lastLimitDate = "";

    /**
     * 在阅读页打开或切换章节时调用。
     * 若上一章尚有阅读时长，会先上报给后端计算奖励。
     * intent 中带 "exit" 标记表示退出阅读页。
     */
    public static void trackChapterIntent(Context ctx, Intent intent) {
        if (intent == null) return;
        // 退出阅读页：上报当前章节驻留，并清空会话
        if (intent.getBooleanExtra("exit", false)) {
            reportDwellTime(ctx);
            resetSession();
            return;
        }
        String title = intent.getStringExtra("title");
        String author = intent.getStringExtra("author");
        int chapterIndex = intent.getIntExtra("chapter_index", -1);
        // An intent without a valid chapter index is ignored and leaves the current session
        // running.
        if (chapterIndex < 0) return;

        // Missing values become empty strings, e.g. a null author gives "Title|", and books
        // sharing both title and author share one key.
        String bookKey = (title == null ? "" : title) + "|" + (author == null ? "" : author);
        // 同一本书同一章：保持原会话起点，继续累计阅读时间
        if (bookKey.equals(currentBookKey) && chapterIndex == currentChapterIndex) {
            return;
        }
        // 章节切换：先结算上一章，再开始新章节会话
        reportDwellTime(ctx);
        // The old fields are overwritten only after reportDwellTime has read them for the previous
        // chapter.
        currentBookKey = bookKey;
        currentBookName = title == null ? "" : title;
        currentChapterIndex = chapterIndex;
        String chapterTitle = intent.getStringExtra("chapter_title");
        currentChapterTitle = chapterTitle == null ? "" : chapterTitle;
        sessionStartMillis = System.currentTimeMillis();
    }

    /**
     * 上报当前章节的阅读时长。
     */
    private static void reportDwellTime(Context ctx) {
        if (currentBookKey == null || sessionStartMillis <= 0 || currentChapterIndex < 0) return;
        long now = System.currentTimeMillis();
        // Integer division truncates: 2999 ms gives 2 seconds, which the check below drops.
        int seconds = (int) ((now - sessionStartMillis) / 1000L);
        // 至少 3 秒才计入
        if (seconds < 3) return;
        sendReadClaim(ctx, currentBookKey, currentBookName, currentChapterIndex, currentChapterTitle, seconds);
    }

    private static void sendReadClaim(final Context ctx, String bookKey, String bookName,
            int chapterIndex, String chapterTitle, int dwellSeconds) {
        // Only the lazy service creation is locked; the session fields are not.
        synchronized (NovelReadTracker.class) {
            if (apiService == null) {
                apiService = ApiClient.get().create(ApiService.class);
            }
        }
        // The application context is captured so the async callback does not hold on to an
        // Activity.
        final Context appCtx = ctx.getApplicationContext();
        JsonObject body = new JsonObject();
        body.addProperty("book_key", bookKey);
        body.addProperty("book_name", bookName);
        body.addProperty("chapter_index", chapterIndex);
        body.addProperty("chapter_title", chapterTitle);
        body.addProperty("dwell_seconds", dwellSeconds);

        String auth = JsonUtils.buildAuthHeader(appCtx);
        try {
            apiService.novelReadClaim(auth, body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    handleClaimResponse(appCtx, response.body());
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.w("NovelReadTracker", "read/claim 失败: " + t.getMessage());
                }
            });
        } catch (Throwable e) {
            Log.w("NovelReadTracker", "read/claim 异常: " + e.getMessage());
        }
    }

    private static void resetSession() {
        currentBookKey = null;
        currentBookName = "";
        currentChapterIndex = -1;
        currentChapterTitle = "";
        sessionStartMillis = 0L;
    }

    /**
     * 处理领取结果：领取成功时提示获得的银两，
     * 达到每日上限时在同一天内只提示一次。
     */
    static void handleClaimResponse(Context appCtx, JsonObject jo) {
        handleClaimResult(appCtx, jo);
    }

    private static void handleClaimResult(Context appCtx, JsonObject jo) {
        if (jo == null) return;
        try {
            // A missing code counts as failure, so only an explicit 0 goes on.
            int code = jo.has("code") ? jo.get("code").getAsInt() : 1;
            if (code != 0) {
                return;
            }
            JsonObject data = (jo.has("data") && !jo.get("data").isJsonNull())
                    ? jo.getAsJsonObject("data") : null;
            if (data == null) {
                return;
            }
            // A positive award returns early, so the cap flag is not looked at in that case.
            int awarded = data.has("awarded") ? data.get("awarded").getAsInt() : 0;
            if (awarded > 0) {
                showToast(appCtx, "看小说奖励获得 " + awarded + " 银两");
                return;
            }
            boolean capReached = data.has("cap_reached") && data.get("cap_reached").getAsBoolean();
            if (!capReached) return;

            // 每日上限：同一天只提示一次，避免临界状态下反复弹
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    .format(new Date());
            if (today.equals(lastLimitDate)) return;
            lastLimitDate = today;
            showToast(appCtx, "今日看小说奖励已达上限，明天再来吧");
        } catch (Throwable e) {
            // 解析异常不影响主流程
        }
    }

    private static void showToast(final Context ctx, final String msg) {
        mainHandler.post(() -> {
            try {
                // A failure to show the toast is swallowed so it never propagates out of the
                // posted runnable.
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
        });
    }
}
