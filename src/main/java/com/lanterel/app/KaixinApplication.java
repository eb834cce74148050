/*
 * Does process-wide setup and tracks app state on top of Legado's App. onCreate runs the parent
 * setup first, then stores the static context, registers network and screen receivers, installs a
 * crash handler and starts a one-minute heartbeat on the main looper. Activity lifecycle callbacks
 * keep the resumed activity, a started-activity count that drives isAppInForeground, and a reader
 * count for background music. The heartbeat reads this state to decide whether to report online
 * seconds. Going to the background sends presence and, depending on a preference, stops playback.
 */
package com.lanterel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiService;
import com.lanterel.app.api.SignKey;

import io.legado.app.App;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 进程级初始化：继承 Legado 的 App，在其初始化之后再做本应用自己的初始化。
 *
 * 静态字段 appContext / currentActivity 通过 getAppContext() / getCurrentActivity() 提供给其它代码。
 */
public class KaixinApplication extends App {

    /** 进程级静态 Context，onCreate 中写入。 */
    private static Context appContext;

    /** 当前 resumed 的 Activity。 */
    private static volatile Activity currentActivity;

    /** 拿 Application 级 Context。 */
    public static Context getAppContext() {
        return appContext;
    }

    /** 拿"前台 Activity"（paused 后会被清成 null）。可能为 null。 */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    // 屏幕亮灭标志：默认亮；ACTION_SCREEN_OFF 时置 false，ACTION_SCREEN_ON 时置 true。
    // volatile：在广播接收器中写入、在其它线程中读取。
    public static volatile boolean isScreenOn = true;

    // 已启动（onStart 后尚未 onStop）的 Activity 计数
    private int activityRefCount = 0;
    // 应用前台标记：activityRefCount 从 0 变 1 时置 true，回到 0 时置 false
    public static volatile boolean isAppInForeground = false;
    /**
     * Created in onCreate; while it is null the heartbeat only moves its baseline and reports
     * nothing.
     */
    private ApiService onlineApi;
    /**
     * Bound to the main looper, so ticks run on the main thread, the same thread as the lifecycle
     * callbacks that change the counters and the baseline.
     */
    private final android.os.Handler onlineHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Start of the time not yet reported, in epoch milliseconds; it is reset on foreground entry
     * and whenever reporting is not allowed, so background and pre-login time is dropped.
     */
    private volatile long lastOnlineSendMs = 0;
    private final Runnable onlineTick = new Runnable() { @Override public void run() {
        try {
            long now = System.currentTimeMillis();
            // Reporting is skipped in the background, on login pages, without a token or without
            // the API; the baseline then jumps to now, so that time is discarded.
            if (!isAppInForeground || isCurrentActivityPreLogin() || Prefs.getToken(KaixinApplication.this) == null || onlineApi == null) {
                lastOnlineSendMs = now;
            } else {
                // Example: a baseline of 0 and now at 61,500 gives 61 seconds sent and a new
                // baseline of 61,000, carrying 500 ms over; a gap above 600 seconds is sent as 600
                // and the rest is lost, which also keeps the int cast small.
                long secs = (now - lastOnlineSendMs) / 1000;
                if (secs > 0) {
                    if (secs > 600) secs = 600;
                    JsonObject body = new JsonObject();
                    body.addProperty("online_seconds", (int) secs);
                    String auth = JsonUtils.buildAuthHeader(com.lanterel.app.KaixinApplication.this);
                    // The baseline moves when the report is sent, keeping the unsent fraction of a
                    // second, so seconds from a failed report are not sent again.
                    lastOnlineSendMs = now - (now - lastOnlineSendMs) % 1000;
                    // Neither the reply nor a failure changes any state here.
                    onlineApi.onlineHeartbeat(auth, body).enqueue(new Callback<JsonObject>() {
                        @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) { }
                        @Override public void onFailure(Call<JsonObject> call, Throwable t) { }
                    });
                } else {
                    // Less than a second has passed: nothing is sent and that fraction is dropped.
                    lastOnlineSendMs = now;
                }
            }
        } catch (Throwable ignored) {}
        // Rescheduling sits outside the try, so a tick that throws still queues the next one; this
        // self-posting, started once from onCreate, is what keeps the heartbeat repeating.
        onlineHandler.postDelayed(onlineTick, ONLINE_HEARTBEAT_MS);
    }};
    private static final long ONLINE_HEARTBEAT_MS = 60_000L;
    // 小说／阅读器（io.legado.app.*）的前台引用计数
    private int novelRefCount = 0;

    // ---- 崩溃日志 -------------------------------------------------------
    // 写 getExternalFilesDir 下的 kaixin_crash.txt + 上报服务器 + Toast 提示，
    // 之后交给之前装的 handler。
    private void installCrashLogger() {
        // The handler in place before this one is captured so the crash can be passed on to it at
        // the end.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Each step below has its own catch, so a failing step does not stop the later ones or
            // the final hand-off.
            @Override public void uncaughtException(Thread t, Throwable e) {
                // 1. 写本地日志
                try {
                    // Appends so earlier crashes are kept; nothing is written when the external
                    // files directory is unavailable.
                    File dir = getExternalFilesDir(null);
                    if (dir != null) {
                        File f = new File(dir, "kaixin_crash.txt");
                        java.io.FileWriter fw = new java.io.FileWriter(f, true);
                        fw.write("==== crash at " + new java.util.Date() + " on thread " + t.getName()
                                + " (priority=" + t.getPriority() + ") ====\n");
                        e.printStackTrace(new java.io.PrintWriter(fw));
                        fw.write("\n");
                        fw.flush();
                        fw.close();
                    }
                } catch (Throwable ignored) {}

                // 2. 上报服务器
                try {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    e.printStackTrace(new java.io.PrintWriter(sw));
                    final String report = t.getName() + "\n" + sw.toString();
                    // The upload runs on its own thread because the crashing thread may be the
                    // main thread, where Android refuses network calls.
                    Thread upload = new Thread(() -> {
                        try {
                            java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                                    new java.net.URL(com.lanterel.app.api.ApiClient.url("https://203.0.113.1:18888/api/music/debug")).openConnection();
                            conn.setRequestMethod("POST");
                            conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                            conn.setDoOutput(true);
                            try (java.io.OutputStream os = conn.getOutputStream()) {
                                os.write(report.getBytes("UTF-8"));
                            }
                            // Reading the response code makes the request complete; the code
                            // itself is not used.
                            conn.getResponseCode();
                        } catch (Throwable ignored) {}
                    }, "Crash-Upload");
                    upload.start();
                    // Waits for the upload, at most the sum of its timeouts, before handing the
                    // crash on.
                    upload.join(10_000);
                } catch (Throwable ignored) {}

                // 3. 崩溃 Toast 提示
                try {
                    final String message = "捕获到崩溃：" + e.getClass().getSimpleName()
                            + "，详见 /sdcard/Android/data/com.lanterel.app/files/kaixin_crash.txt";
                    // Posted to the main looper because the crash may be on a thread without one.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            try { ToastUtil.showToast(KaixinApplication.this, message); }
                            catch (Throwable ignored) {}
                        }
                    });
                } catch (Throwable ignored) {}

                // 4. 交给之前的 handler，没有则结束进程
                if (previous != null) previous.uncaughtException(t, e);
                else android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * 当前 resumed 的 Activity 是否是登录前的入口（Login / Register / ForgetPassword）。
     * 这类页面上不发在线心跳。
     */
    public static boolean isCurrentActivityPreLogin() {
        Activity a = currentActivity;
        // With no resumed activity, for instance between one pause and the next resume, this
        // returns false.
        if (a == null) return false;
        return a instanceof com.lanterel.app.LoginActivity
            || a instanceof com.lanterel.app.RegisterActivity
            || a instanceof com.lanterel.app.ForgetPasswordActivity;
    }

    /**
     * 判断 Activity 是不是小说 / 阅读器（Legado 域）的 Activity，用包名前缀 io.legado.app 判定。
     */
    private static boolean isNovelActivity(Activity a) {
        String cn = a.getClass().getName();
        // Any class whose name starts with this prefix counts, including classes in Legado
        // subpackages.
        return cn.startsWith("io.legado.app");
    }

    /**
     * 追加一行诊断日志到 getExternalFilesDir 下的 kaixin_trace.txt。
     */
    public static void logTrace(String event) {
        try {
            Context ctx = appContext;
            File d = (ctx == null) ? null : ctx.getExternalFilesDir(null);
            // Returns quietly before onCreate has set appContext or when external storage is
            // unavailable; write errors are swallowed too.
            if (d == null) return;
            File f = new File(d, "kaixin_trace.txt");
            try (FileWriter w = new FileWriter(f, true)) {
                w.write(new Date() + "  " + event + "\n");
                w.flush();
                w.close();
            }
        } catch (Throwable ignored) {}
    }


    @Override
    public void onCreate() {
        // The parent App setup runs first; appContext is set right after, so logTrace and
        // getAppContext work from this point on.
        super.onCreate();
        appContext = this;
        // 任何异常都吞掉，不让失败干扰后续启动流程。
        try {
            Prefs.ensureBroadcastDefaults(this);
        } catch (Throwable ignored) {}
        // 提前初始化 TtsManager
        try { TtsManager.getInstance(this); } catch (Throwable ignored) {}

        // Unlike the steps around it, this call has no catch, so an exception here ends onCreate
        // before the receivers, crash logger and heartbeat are set up.
        SignKey.init(this);

        // 监听网络切换广播
        try {
            android.content.IntentFilter nf = new android.content.IntentFilter(
                android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            ConnectivityReceiver cr = new ConnectivityReceiver();
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; here it is
            // passed only from API 34, and older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= 34) {
                registerReceiver(cr, nf, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(cr, nf);
            }
        } catch (Throwable ignored) {}

        // 监听屏幕开关广播，维护 isScreenOn
        try {
            android.content.IntentFilter screen = new android.content.IntentFilter();
            screen.addAction(android.content.Intent.ACTION_SCREEN_OFF);
            screen.addAction(android.content.Intent.ACTION_SCREEN_ON);
            android.content.BroadcastReceiver sr = new android.content.BroadcastReceiver() {
                @Override public void onReceive(android.content.Context ctx, android.content.Intent i) {
                    // A null intent or action matches neither branch and leaves isScreenOn
                    // unchanged.
                    String a = i == null ? null : i.getAction();
                    if (android.content.Intent.ACTION_SCREEN_OFF.equals(a)) {
                        isScreenOn = false;
                        // 灭屏播报开关关闭时：灭屏即停止播报
                        if (!Prefs.getScreenBroadcastEnabled(com.lanterel.app.KaixinApplication.this)) {
                            // Each stop has its own catch, so one failing player does not keep the
                            // others playing.
                            try { com.lanterel.app.SoundManager.getInstance(com.lanterel.app.KaixinApplication.this).stopSelfOnly(); } catch (Throwable ignored) {}
                            try { com.lanterel.app.BroadcastTts.getInstance(com.lanterel.app.KaixinApplication.this).stop(); } catch (Throwable ignored) {}
                            try { com.lanterel.app.TtsManager.getInstance(com.lanterel.app.KaixinApplication.this).stopSpeaking(); } catch (Throwable ignored) {}
                        }
                    } else if (android.content.Intent.ACTION_SCREEN_ON.equals(a)) {
                        isScreenOn = true;
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(sr, screen, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(sr, screen);
            }
        } catch (Throwable ignored) {}
        // 安装崩溃日志 handler
        installCrashLogger();

        // ==== 全局前后台在线心跳上报 ====
        try {
            onlineApi = com.lanterel.app.api.ApiClient.get()
                    .create(com.lanterel.app.api.ApiService.class);
            // The baseline starts now, and the first tick comes one interval later.
            lastOnlineSendMs = System.currentTimeMillis();
            onlineHandler.postDelayed(onlineTick, ONLINE_HEARTBEAT_MS);
        } catch (Throwable ignored) {}

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                // 诊断：记录每个 Activity 的创建
                logTrace("CREATE " + a.getClass().getSimpleName());
                // Every activity gets the inset padding and the back-press handling here, when it
                // is created.
                WindowInsetsHelper.applyInsetsPadding(a);
                BackPressHelper.installBackCallback(a);
            }
            @Override public void onActivityDestroyed(Activity a) {
                logTrace("DESTROY " + a.getClass().getSimpleName());
            }
            @Override public void onActivityPaused(Activity a) {
                // Cleared only if the paused activity is still the recorded one, so an activity
                // resumed in the meantime is not erased.
                if (currentActivity == a) currentActivity = null;
                try { LiveReminderAlert.dismissDialogFor(a); } catch (Throwable ignored) {}
                // The SoundManager screen scope is cleared on pause and set to the activity's
                // simple class name on resume.
                try { SoundManager.setScreen(null); } catch (Throwable ignored) {}
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {
                currentActivity = a;
                try { LiveReminderAlert.resumeReminder(a); } catch (Throwable ignored) {}
                // 以类名作为 SoundManager 的页面作用域
                try { SoundManager.setScreen(a == null ? null : a.getClass().getSimpleName()); } catch (Throwable ignored) {}
                // 来电界面恢复到当前 Activity 上；CallActivity 自身不处理
                try {
                    // CallActivity is excluded, so the incoming-call UI is restored only over
                    // other activities; nothing happens when peekInstance returns null.
                    if (a != null && !(a instanceof CallActivity)) {
                        CallManager cm = CallManager.peekInstance();
                        if (cm != null) cm.resumeIncomingUi(a);
                    }
                } catch (Throwable ignored) {}
            }
            @Override public void onActivityStarted(Activity a) {
                // Rises on every start and falls on every stop. With A started (1), then B started
                // (2), then A stopped (1), the app stays in the foreground; only 0 to 1 and 1 to 0
                // switch it.
                activityRefCount++;
                logTrace("START  " + a.getClass().getSimpleName() + " (ref=" + activityRefCount + ")");
                if (isNovelActivity(a)) {
                    // Reader mode is entered only on the first started Legado activity and left
                    // when the last one stops; the clamp to zero covers a stop without a matching
                    // start.
                    if (novelRefCount == 0) BackgroundMusicManager.get(a).enterReader();
                    novelRefCount++;
                }
                if (activityRefCount == 1) {
                    isAppInForeground = true;
                    // Resetting the baseline on entry keeps background time out of the next
                    // heartbeat.
                    lastOnlineSendMs = System.currentTimeMillis();
                    BackgroundMusicManager.get(a).onAppForeground();
                    // presence 上报：应用进入前台
                    try { ChatSocketManager.getInstance(KaixinApplication.this).sendPresence(true); }
                    catch (Throwable ignored) {}
                }
            }
            @Override public void onActivityStopped(Activity a) {
                activityRefCount--;
                logTrace("STOP   " + a.getClass().getSimpleName() + " (ref=" + activityRefCount + ")");
                if (isNovelActivity(a)) {
                    novelRefCount--;
                    if (novelRefCount <= 0) {
                        novelRefCount = 0;
                        BackgroundMusicManager.get(a).exitReader();
                    }
                }
                if (activityRefCount == 0) {
                    isAppInForeground = false;
                    // presence 上报：应用进入后台
                    try { ChatSocketManager.getInstance(KaixinApplication.this).sendPresence(false); }
                    catch (Throwable ignored) {}
                    BackgroundMusicManager.get(a).onAppBackground();
                    // 后台播报开关关闭时：退到后台即停止播报
                    try {
                        // With background broadcast disabled, all three playback sources are
                        // stopped once the last activity stops.
                        if (!com.lanterel.app.Prefs.getBackgroundBroadcastEnabled(KaixinApplication.this)) {
                            try { com.lanterel.app.SoundManager.getInstance(KaixinApplication.this).stopSelfOnly(); } catch (Throwable ignored) {}
                            try { com.lanterel.app.BroadcastTts.getInstance(KaixinApplication.this).stop(); } catch (Throwable ignored) {}
                            com.lanterel.app.TtsManager.getInstance(KaixinApplication.this).stopSpeaking();
                        }
                    } catch (Throwable ignored) {}
                }
            }
        });
    }

}
