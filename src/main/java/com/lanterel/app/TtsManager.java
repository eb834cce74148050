/*
 * Wraps Android's TextToSpeech as a process-wide singleton for schedule announcements, using the
 * user's chosen engine and falling back through installed TTS services when initialization fails.
 * recreateEngine, onInit, tryEngineAt and onEngineInitResult all end in onEngineReady, which
 * applies voice, rate and pitch, then releases text and tasks parked while no engine was ready.
 * Speak methods share one guard order (switch, broadcast gate, engine state under lock) and hand
 * TextToSpeech.speak to one background thread, which keeps submission order. A shared progress
 * listener, a callback map with main-thread timeouts, the set of active critical ids and a
 * submit-time map link completion, preemption, backlog detection and the keep-alive watchdog.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.zw.tts.TtsEngineHolder;
import com.zw.tts.UnifiedVoice;
import com.zw.tts.VocalizerCompatEngine;
import com.zw.tts.VoiceModelInstaller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;

/**
 * 日程播报语音合成（TTS）
 *
 * <p>支持多引擎：系统默认 / 各 TTS App / 内置离线。初始化失败时枚举其余引擎逐个尝试。
 * 用单线程 ExecutorService 串行调用 speak()；带回调的朗读按文本长度加超时兜底，确保一定会回调；
 * utteranceStartTimes 记录合成起点用于积压检测；warmUp + watchdog 让引擎保持活动。
 */
public class TtsManager {

    /**
     * Singleton created lazily by getInstance; its constructor starts engine initialization at
     * once.
     */
    private static TtsManager instance;
    /**
     * Current engine instance, swapped under lock by recreateEngine and onEngineInitResult; speak
     * methods copy it to a local under lock, so a later swap does not redirect a sentence already
     * being handed over.
     */
    private TextToSpeech tts;
    /**
     * Set only by onEngineReady and cleared when an engine is being replaced; while false,
     * speakQueued, speakCritical and speakNow park their text in pendingTexts, and the callback
     * variants finish immediately.
     */
    private boolean ready = false;
    private boolean enginesExhausted = false;  // 候选引擎全部加载失败时置 true
    private String currentEngine = "";         // 当前实际发声的引擎显示名
    /**
     * Monitor guarding tts, ready, currentEngine, runningEngine, the voice/rate caches and
     * watchdogScheduled; pendingTexts and pendingTasks use their own monitors.
     */
    private final Object lock = new Object();
    private final List<String> pendingTexts = new ArrayList<>();          // 引擎未就绪时待播的文本（只保留最新一条）
    private final List<Runnable> pendingTasks = new ArrayList<>();        // runWhenReady 待执行的任务
    // 关键播报（到点提醒等）进行中的 utteranceId：非空时 speakNow 暂缓，speakNowWithCallback 改为排队
    private final Set<String> pendingCriticalIds = Collections.synchronizedSet(new HashSet<String>());
    // 关键播报期间攒下的口播，关键全部读完后只保留最新一条
    private volatile String pendingNowText = null;
    /**
     * Entries run only through runAndRemoveCallback, so whichever of engine end event, timeout or
     * failed submission comes first invokes the callback, and the others find nothing.
     */
    private final ConcurrentHashMap<String, Runnable> callbacks = new ConcurrentHashMap<>();  // key=utter id, value=onDone
    /**
     * Created lazily on the main looper by the first callback registration, so every timeout fires
     * on the main thread.
     */
    private Handler timeoutHandler = null;                                 // 回调超时兜底

    // 各 utteranceId 提交合成的时刻（ms）：onStart 时取出计算合成延迟，hasBacklogCapacity 据此判断积压。
    private final ConcurrentHashMap<String, Long> utteranceStartTimes = new ConcurrentHashMap<>();

    // utteranceId 单调计数器，保证 id 唯一
    private final AtomicLong idCounter = new AtomicLong();

    // 共享的 UtteranceProgressListener（引擎就绪时注册一次）
    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        // Runs on a thread chosen by the engine, not the speak thread; adding to startedIds first
        // means a repeated onStart for the same id is counted once in inFlight.
        @Override public void onStart(String utteranceId) {
            if (startedIds.add(utteranceId)) inFlight.incrementAndGet();
            // Removing the submit time here also takes the sentence out of the backlog check, so
            // only sentences that have not started yet can mark the engine as jammed.
            Long t = utteranceStartTimes.remove(utteranceId);
            if (t != null) {
                long latencyMs = System.currentTimeMillis() - t;
                android.util.Log.i("TtsEngine", "tts synth latency=" + latencyMs + "ms utter=" + utteranceId);
            }
        }
        // Decrements only for ids that reached onStart, so an utterance flushed from the queue
        // before starting leaves inFlight unchanged; the registered callback, if any, then runs
        // once.
        @Override public void onDone(String utteranceId) {
            if (startedIds.remove(utteranceId)) inFlight.decrementAndGet();
            utteranceStartTimes.remove(utteranceId);
            runAndRemoveCallback(utteranceId);
        }
        // Errors are handled like completion: the counters are cleaned up and a waiting caller is
        // released.
        @Override public void onError(String utteranceId) {
            if (startedIds.remove(utteranceId)) inFlight.decrementAndGet();
            utteranceStartTimes.remove(utteranceId);
            runAndRemoveCallback(utteranceId);
        }
        // Also reached for sentences cut by QUEUE_FLUSH or stop(); running the callback here
        // spares callers of the callback variants the wait for the timeout.
        @Override public void onStop(String utteranceId, boolean interrupted) {
            if (startedIds.remove(utteranceId)) inFlight.decrementAndGet();
            utteranceStartTimes.remove(utteranceId);
            runAndRemoveCallback(utteranceId);
        }
    };

    /**
     * Voice last applied, kept with its name; together with failedVoiceName these let applyVoice
     * skip the engine lookup on repeated speaks until resetVoiceState clears them.
     */
    private Voice currentVoice = null;
    private String currentVoiceName = null;
    private String failedVoiceName = null;  // 记录找不到的音色，避免重复查找
    /**
     * -1 is a sentinel no clamped value can equal, so the first applyRateAndPitch after a reset
     * always pushes rate and pitch to the engine.
     */
    private float currentRate = -1f;
    private float currentPitch = -1f;
    /**
     * loadVoicesAsync replaces both lists with new objects instead of mutating them, and the
     * getters return copies, so readers on other threads see either the old or the new list.
     */
    private volatile List<String> speakerNames = new ArrayList<>();
    private volatile List<String> speakerInternalNames = new ArrayList<>();

    private String engineName = "";           // 用户选择的引擎包名（空串=系统默认）
    private String runningEngine = "";        // 当前实例加载的引擎包名（空串=系统默认）
    // 最后一次提交口播的时刻。watchdog 只在最近 3 分钟内有过口播时才继续保活。
    private volatile long lastSpeakTime = 0;

    // 引擎保活：warmUp 播一句零音量句子预热引擎；watchdog 每 25 秒再次预热。
    private final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * True while a watchdog post is pending; the watchdog clears it when it stops, so the next
     * warmUp can restart the loop.
     */
    private boolean watchdogScheduled = false;
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            try {
                long now = System.currentTimeMillis();
                // 3 分钟以上没有口播就停止循环，有新的预热时再启动
                long since = now - lastSpeakTime;
                // Example: a last speak 200 s ago gives since = 200000 > 180000, so the loop ends
                // without reposting, while one 60 s ago keeps it running. lastSpeakTime starts at
                // 0, so if nothing was ever spoken the first run stops.
                if (since > 180_000) {
                    synchronized (lock) { watchdogScheduled = false; }
                    return;
                }
                // 播报开关开启且允许播报时补一句零音量 warm-up
                if (Prefs.getTtsEnabled(context) && BroadcastGate.shouldBroadcast(context)) {
                    // warmUp skips on its own while a sentence is pending or playing; its
                    // scheduleWatchdog call returns early here because the flag is still set, so
                    // only the repost below keeps the cycle going.
                    warmUp();
                }
            } catch (Throwable ignored) {}
            // 调度下一次
            mainHandler.postDelayed(this, 25_000);
        }
    };

    // 单后台线程串行调 TextToSpeech.speak()：不在调用线程同步等待引擎。
    // 单线程保证发声顺序，daemon=true 进程退出不阻塞。
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TtsEngine-speak");
        t.setDaemon(true);
        return t;
    });

    // 已 onStart 但尚未结束（onDone/onError/onStop）的句子数，warmUp 据此避免打断正在播放的句子
    private final AtomicInteger inFlight = new AtomicInteger();
    // 已 onStart 的 utteranceId：结束回调只为这些句子递减 inFlight
    private final Set<String> startedIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Application context, taken in the constructor and used for preferences, package queries and
     * engine construction.
     */
    private final Context context;

    /**
     * Keeps the application context so the singleton is not tied to the caller's lifetime, and
     * resolves the saved engine choice before recreateEngine reads engineName.
     */
    private TtsManager(Context context) {
        this.context = context.getApplicationContext();
        this.engineName = resolveEngineName(Prefs.getTtsEngine(this.context));
        recreateEngine();
    }

    /** 将"内置"占位转为真实引擎包名：内置离线由本 App 自身承载。 */
    private String resolveEngineName(String engine) {
        // Maps the built-in placeholder to this app's own package, so TextToSpeech binds to this
        // app's engine; null becomes the empty string, which means system default.
        if ("__builtin_nuance__".equals(engine)) return context.getPackageName();
        return engine == null ? "" : engine;
    }

    public static synchronized TtsManager getInstance(Context context) {
        if (instance == null) {
            instance = new TtsManager(context);
        }
        return instance;
    }

    // ========== 引擎/音色管理 ==========

    // 当前系统默认 TTS 引擎是否就是本 App。
    public static boolean isDefaultSynthesizer(Context ctx) {
        // The setting may hold a bare package or a package followed by '/' and a component, and
        // both forms match; any failure while reading it counts as not default.
        try {
            String d = Settings.Secure.getString(
                    ctx.getContentResolver(), "tts_default_synth");
            return d != null && !d.isEmpty()
                    && (d.equals(ctx.getPackageName()) || d.startsWith(ctx.getPackageName() + "/"));
        } catch (Throwable t) {
            return false;
        }
    }

    /** 获取所有可用音纹名称列表 */
    public List<String> getSpeakerNames() {
        // Returns a copy of the current display names; the list is empty until loadVoicesAsync has
        // finished at least once.
        return new ArrayList<>(speakerNames);
    }

    /** 获取内部名称列表 */
    public List<String> getSpeakerInternalNames() {
        // Indexes line up with getSpeakerNames, since both lists are filled in the same loop.
        return new ArrayList<>(speakerInternalNames);
    }

    /** 在后台线程加载内置 TTS 音纹列表。回调在主线程触发。 */
    public void loadVoicesAsync(final Runnable callback) {
        // Each call starts a new thread, so the holder's voice query never blocks the caller.
        new Thread(() -> {
            List<String> names = new ArrayList<>();
            List<String> internalNames = new ArrayList<>();
            try {
                Pair<? extends VocalizerCompatEngine, List<UnifiedVoice>> pair =
                        TtsEngineHolder.INSTANCE.getVoices(context);
                if (pair != null) {
                    for (UnifiedVoice v : pair.getSecond()) {
                        names.add(v.getDisplayName());
                        internalNames.add(v.getInternalName());
                    }
                }
            } catch (Throwable t) {
                android.util.Log.e("TtsEngine", "loadBuiltinSpeakers failed", t);
            }
            // Assigned even after a failure, so a failed load leaves both lists empty; the
            // callback is still posted to the main thread.
            speakerNames = names;
            speakerInternalNames = internalNames;
            if (callback != null) new Handler(Looper.getMainLooper()).post(callback);
        }).start();
    }

    /** 删除已安装的内置音色模型，重置内置引擎并重新加载音纹列表 */
    public void resetBuiltinVoices(Context context) {
        // Model files are wiped before the engine holder is reset, and the list is reloaded last
        // so it reflects the wiped state.
        VoiceModelInstaller.INSTANCE.wipe(context);
        TtsEngineHolder.INSTANCE.reset();
        loadVoicesAsync(null);
    }

    public String getSpeaker() {
        return Prefs.getTtsSpeaker(context);
    }

    public void setSpeaker(String speakerId) {
        Prefs.setTtsSpeaker(context, speakerId);
    }

    /** 保存并切换 TTS 引擎（null 视为系统默认），随后重建引擎 */
    public void setEngine(String engine) {
        // Persists the raw choice, placeholder included, while engineName holds the resolved
        // package; recreateEngine then drops the current engine and starts over with it.
        if (engine == null) engine = "";
        Prefs.setTtsEngine(context, engine);
        engineName = resolveEngineName(engine);
        recreateEngine();
    }

    // 系统 TTS 引擎包名 → 友好标签（来自服务声明的 label，缺失时用包名）。
    private java.util.Map<String, String> getSystemEngineLabels() {
        // Keyed by package: when one package declares several TTS services, the label of the last
        // one returned wins.
        Map<String, String> m = new HashMap<>();
        try {
            android.content.Intent intent = new android.content.Intent("android.intent.action.TTS_SERVICE");
            android.content.pm.PackageManager pm = context.getPackageManager();
            // MATCH_ALL widens the query past the default filtering, so every declared TTS service
            // is listed.
            java.util.List<android.content.pm.ResolveInfo> resolved = pm.queryIntentServices(intent, android.content.pm.PackageManager.MATCH_ALL);
            for (android.content.pm.ResolveInfo info : resolved) {
                android.content.pm.ServiceInfo si = info.serviceInfo;
                if (si == null || si.packageName == null) continue;
                String label = info.loadLabel(pm).toString();
                if (label == null || label.isEmpty()) label = si.packageName;
                m.put(si.packageName, label);
            }
        } catch (Exception e) {
            android.util.Log.e("TtsEngine", "engineSystemLabels failed", e);
        }
        return m;
    }

    // 列出所有 TTS_SERVICE 引擎包名（保序，去重）；用于回退链
    private List<String> getEnginePackages() {
        // Keeps the order PackageManager returns, which becomes the order the fallback chain tries
        // engines; the contains check drops repeats from packages declaring more than one service.
        List<String> requested = new ArrayList<>();
        try {
            android.content.Intent intent = new android.content.Intent("android.intent.action.TTS_SERVICE");
            List<android.content.pm.ResolveInfo> resolved = context.getPackageManager()
                    .queryIntentServices(intent, android.content.pm.PackageManager.MATCH_ALL);
            for (android.content.pm.ResolveInfo info : resolved) {
                android.content.pm.ServiceInfo si = info.serviceInfo;
                if (si != null && si.packageName != null && !requested.contains(si.packageName)) {
                    requested.add(si.packageName);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("TtsEngine", "enumerate engine packages failed", e);
        }
        return requested;
    }

    /** 引擎选择列表（显示名 → 引擎值）：系统默认、内置离线，以及除本 App 外的已安装 TTS 引擎 */
    public Map<String, String> getEngineChoices() {
        // Insertion order is kept, so the system default and built-in entries always come first,
        // followed by installed engines in query order.
        Map<String, String> choices = new LinkedHashMap<>();
        choices.put("默认系统语音（中文）", "");
        choices.put("内置离线语音（离线·中文）", "__builtin_nuance__");
        Map<String, String> labels = getSystemEngineLabels();
        String selfPackage = context.getPackageName();
        try {
            Intent intent = new Intent("android.intent.action.TTS_SERVICE");
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_ALL)) {
                ServiceInfo si = info.serviceInfo;
                // This app's own package is skipped because the built-in entry already resolves to
                // it.
                if (si == null || si.packageName == null || si.packageName.equals(selfPackage)) continue;
                String label = labels.getOrDefault(si.packageName, si.packageName);
                // Skips a package already added, which happens when one package declares more than
                // one TTS service.
                if (!choices.containsValue(si.packageName)) {
                    choices.put(label, si.packageName);
                }
            }
        } catch (Exception e) {
            Log.e("TtsEngine", "getEngineChoices failed", e);
        }
        return choices;
    }

    /**
     * Voice caches are reset first so settings applied to the old engine are applied again to the
     * new one; the field is cleared and ready dropped under lock, and the old instance is shut
     * down outside it.
     */
    private void recreateEngine() {
        resetVoiceState();
        TextToSpeech old;
        synchronized (lock) {
            old = tts;
            tts = null;
            ready = false;
        }
        if (old != null) {
            try { old.shutdown(); } catch (Exception ignored) {}
        }
        try {
            if (engineName.isEmpty()) {
                // The constructor returns before initialization finishes; onInit receives the
                // status later. With an empty engineName the system default engine is used.
                tts = new TextToSpeech(context, status -> TtsManager.this.onInit(status));
            } else {
                tts = new TextToSpeech(context, status -> TtsManager.this.onInit(status), engineName);
            }
        } catch (Exception e) {
            android.util.Log.e("TtsEngine", "create TextToSpeech failed", e);
            // Construction errors go straight to the fallback chain, skipping the chosen engine;
            // with an empty engineName no package matches, so every package is tried.
            fallbackEngine(engineName);
        }
    }

    /**
     * Init callback only for instances built by recreateEngine; fallback instances report to
     * onEngineInitResult instead.
     */
    private void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            String label = engineName.isEmpty() ? "系统默认引擎" : engineLabel(engineName);
            // runningEngine records which package succeeded; onEngineReady compares it with this
            // app's package to decide on the built-in audio attributes.
            synchronized (lock) { runningEngine = engineName; }
            onEngineReady(label);
        } else {
            android.util.Log.w("TtsEngine", "engine init failed(status=" + status + ", forced=" + engineName + ")");
            TextToSpeech failed;
            synchronized (lock) { failed = tts; }
            if (failed != null) {
                try { failed.shutdown(); } catch (Exception ignored) {}
            }
            // 初始化失败：枚举其余引擎逐个尝试（跳过当前选择的引擎）
            fallbackEngine(engineName);
        }
    }

    /** 从 TTS 引擎包名映射到显示名称 */
    private String engineLabel(String engineName) {
        // Resolution order: TTS service label, then application label, then the package name
        // itself when both are missing or the lookup throws.
        if (engineName == null || engineName.isEmpty()) return "系统默认引擎";
        try {
            String sys = getSystemEngineLabels().get(engineName);
            if (sys != null) return sys;
            android.content.pm.PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(engineName, 0);
            CharSequence label = pm.getApplicationLabel(ai);
            if (label != null && label.length() > 0) return label.toString();
        } catch (Exception ignored) {}
        return engineName;
    }

    /** 异步加载单个引擎；失败链式跳到下一个候选。 */
    private void tryEngineAt(final List<String> requested, int startIdx, final String forcedName) {
        // Example: requested = [A, B, C] with forcedName B. The first call tries A; if A fails,
        // index 1 is B and is skipped, so C is tried; if C fails, index 3 is past the end and the
        // engines count as exhausted.
        int i = startIdx;
        while (i < requested.size() && requested.get(i).equals(forcedName)) i++;  // 已尝试过的强制引擎 → 跳过
        // Exhaustion is recorded only if no engine became ready meanwhile; pending tasks still
        // run, so runWhenReady callers are not left waiting.
        if (i >= requested.size()) {
            synchronized (lock) {
                if (!ready) {
                    enginesExhausted = true;
                    runPendingTasks();
                }
            }
            return;
        }
        final String curName = requested.get(i);
        final int curIdx = i;
        final TextToSpeech[] holder = new TextToSpeech[1];
        try {
            holder[0] = new TextToSpeech(context,
                    status -> onEngineInitResult(holder, curName, requested, curIdx, forcedName, status),
                    curName);
        } catch (Exception e) {
            android.util.Log.e("TtsEngine", "construct engine " + curName + " failed", e);
            // A throwing constructor means no init callback will come, so the chain moves to the
            // next candidate right here.
            tryEngineAt(requested, curIdx + 1, forcedName);
        }
    }

    /** tryEngineAt 异步完成后的统一收尾：成功走 onEngineReady，失败接力下一个候选。 */
    private void onEngineInitResult(TextToSpeech[] holder, String curName, List<String> requested,
                                    int curIdx, String forcedName, int status) {
        // The array lets the init lambda reach the instance built on the same statement. A null
        // slot means the constructor has not returned yet; a failure then is handled after it returns.
        TextToSpeech t = holder[0];
        if (t == null) {
            if (status != TextToSpeech.SUCCESS) {
                // Posting to the main looper runs the retry after the current call, when the
                // constructor has normally stored the instance; if the slot is still empty by
                // then, nothing further happens.
                mainHandler.post(() -> {
                    if (holder[0] != null) onEngineInitResult(holder, curName, requested, curIdx, forcedName, status);
                });
            }
            return;
        }
        if (status == TextToSpeech.SUCCESS) {
            // 先持锁把 field 切到新实例并释放旧实例，
            // 再走 onEngineReady 跑 configureSpeech / flushPending（这段不持锁）。
            synchronized (lock) {
                // The previous instance is shut down only if it differs from the new one; this
                // also replaces a failed instance that onInit left in the field.
                TextToSpeech prev = tts;
                tts = t;
                runningEngine = curName;
                if (prev != null && prev != t) {
                    try { prev.shutdown(); } catch (Exception ignored) {}
                }
            }
            onEngineReady(engineLabel(curName));
        } else {
            android.util.Log.w("TtsEngine", "engine " + curName + " init failed, try next");
            // Each failed candidate is shut down before moving to the next index.
            try { t.shutdown(); } catch (Exception ignored) {}
            tryEngineAt(requested, curIdx + 1, forcedName);
        }
    }

    /**
     * 引擎就绪后的初始化：配置音色/语速/监听器、播出待播文本、执行待执行任务。
     * 调用前必须保证 {@code tts} field 指向当前引擎。
     */
    private void onEngineReady(String label) {
        // Returns without marking ready when the field is null, as it is between recreateEngine
        // clearing it and storing the new instance.
        synchronized (lock) {
            if (tts == null) return;
            ready = true;
            enginesExhausted = false;
            currentEngine = label;
        }
        // Caches are reset again because the instance behind the field may differ from the one
        // they were filled for.
        resetVoiceState();
        // Order: the default Chinese setup comes first, the saved voice then overrides it, rate
        // and pitch follow, and only after that are parked texts spoken and waiting tasks run, so
        // both use the final settings.
        configureSpeech(tts, context.getPackageName().equals(runningEngine));
        try { tts.setOnUtteranceProgressListener(progressListener); } catch (Throwable ignored) {}
        applyVoice(tts);
        applyRateAndPitch(tts);
        flushPending();
        runPendingTasks();
        android.util.Log.i("TtsEngine", "TTS ready, engine=" + label);
    }

    /** 枚举系统所有 TTS_SERVICE 引擎，跳过 forcedName 后按顺序逐个尝试。 */
    private void fallbackEngine(String forcedName) {
        List<String> requested = getEnginePackages();
        android.util.Log.i("TtsEngine", "enumerated TTS engines: " + requested);
        tryEngineAt(requested, 0, forcedName);
    }

    /** 所有候选引擎均加载失败时返回 true。 */
    public boolean isEnginesExhausted() {
        // Read without the lock; tryEngineAt sets it when candidates run out and onEngineReady
        // clears it.
        return enginesExhausted;
    }

    /** 当前正在使用的 TTS 引擎名称（如 "系统默认引擎"），引擎未就绪时返回空串 */
    public String getCurrentEngine() {
        synchronized (lock) { return currentEngine; }
    }

    /**
     * Exact name match over the engine's voices; an exception while listing them, including a null
     * voice set, yields null.
     */
    private Voice findVoice(TextToSpeech t, String voiceName) {
        if (t == null) return null;
        try {
            for (Voice v : t.getVoices()) {
                if (voiceName.equals(v.getName())) return v;
            }
        } catch (Exception ignored) {}
        return null;
    }

    // 从当前引擎找一个不需要联网的中文音色；找不到返回 null。
    private Voice findChineseVoice(TextToSpeech t) {
        // Returns the first match in the iteration order of the engine's voice set, so which
        // Chinese voice wins depends on the engine.
        if (t == null) return null;
        try {
            for (Voice v : t.getVoices()) {
                Locale vl = v.getLocale();
                if (vl != null && "zh".equalsIgnoreCase(vl.getLanguage())
                        && !v.isNetworkConnectionRequired()) {
                    return v;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // 清空已应用的音色/语速/音调缓存，下次 apply 时重新设置。
    private void resetVoiceState() {
        synchronized (lock) {
            currentVoice = null;
            currentVoiceName = null;
            failedVoiceName = null;
            currentRate = -1f;
            currentPitch = -1f;
        }
    }

    /** 将 v 限制在 [min, max] 区间 */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * 给 TextToSpeech 配置中文音色：找到离线中文音色则直接使用；
     * 否则 setLanguage(zh-CN)，内置引擎再设置 AudioAttributes。
     */
    private void configureSpeech(TextToSpeech t, boolean builtinEngine) {
        // The early return after setVoice means the audio attributes below are not set whenever an
        // offline Chinese voice exists, even for the built-in engine; setLanguage runs only when
        // none exists.
        if (t == null) return;
        try {
            Voice zh = findChineseVoice(t);
            if (zh != null) {
                t.setVoice(zh);
                return;
            }
            t.setLanguage(Locale.SIMPLIFIED_CHINESE);
        } catch (Exception ignored) {}
        if (builtinEngine) {
            try {
                t.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
            } catch (Exception ignored) {}
        }
    }

    /** 应用当前 TTS 音色(如果设置过)到 TextToSpeech 实例 */
    private void applyVoice(TextToSpeech t) {
        // An empty preference keeps whatever configureSpeech chose. A name already applied, or one
        // already found missing on this engine, returns without calling getVoices.
        if (t == null) return;
        String voiceName = Prefs.getTtsVoice(context);
        if (voiceName == null || voiceName.isEmpty()) return;
        synchronized (lock) {
            if (currentVoice != null && voiceName.equals(currentVoiceName)) return;
            if (voiceName.equals(failedVoiceName)) return;
        }
        // The lookup runs outside the lock; a missing voice is remembered in failedVoiceName, so
        // later speaks skip the search until resetVoiceState.
        Voice voice = findVoice(t, voiceName);
        if (voice == null) {
            synchronized (lock) { failedVoiceName = voiceName; }
            return;
        }
        try { t.setVoice(voice); } catch (Exception ignored) {}
        synchronized (lock) {
            currentVoice = voice;
            currentVoiceName = voiceName;
        }
    }

    /** 按设置应用语速/音调（设置值 50 = 1.0 倍），值未变化时不重复设置。 */
    private void applyRateAndPitch(TextToSpeech t) {
        // Example: rate 50 gives 1.0, rate 100 gives 2.0, rate 10 gives 0.2, which clamps to 0.25;
        // pitch 150 gives 3.0, which clamps to 2.0. Values within 0.001 of the cached one are not
        // sent again.
        if (t == null) return;
        try {
            int rate = Prefs.getTtsRate(context);
            int pitch = Prefs.getTtsPitch(context);
            float rRate = clamp(rate / 50f, 0.25f, 4.0f);
            float rPitch = clamp(pitch / 50f, 0.25f, 2.0f);
            synchronized (lock) {
                if (Math.abs(rRate - currentRate) > 0.001f) {
                    t.setSpeechRate(rRate);
                    currentRate = rRate;
                }
                if (Math.abs(rPitch - currentPitch) > 0.001f) {
                    t.setPitch(rPitch);
                    currentPitch = rPitch;
                }
            }
        } catch (Exception ignored) {}
    }

    /** 构造 per-utterance 音量参数：音量 0-50 → [0.0, 1.0]，接近满音量时返回 null（不带音量参数） */
    private Bundle buildVolumeBundle() {
        // Example: volume 25 puts 0.5 in the bundle; 50 or more gives 1.0 after clamping, and null
        // is returned so the engine uses its normal volume.
        int v = Prefs.getTtsVolume(context);
        float frac = clamp(v / 50f, 0f, 1f);
        if (frac >= 0.999f) return null;
        Bundle b = new Bundle();
        b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, frac);
        return b;
    }

    /** 取出并执行待执行任务：拷贝后遍历，避免与 runWhenReady 并发修改。 */
    private void runPendingTasks() {
        // Tasks run outside the pendingTasks monitor, so a task may call runWhenReady again
        // without deadlocking, and an exception in one task does not stop the rest.
        List<Runnable> copy;
        synchronized (pendingTasks) {
            copy = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable r : copy) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    /** 引擎就绪后播出未就绪期间的待播文本 */
    private void flushPending() {
        // Each parked text gets a new id and submit time, so latency logging and the backlog check
        // treat it like any queued sentence, all with QUEUE_ADD in list order. Texts parked by
        // speakCritical or speakNow are spoken this way too, without preemption or critical
        // tracking.
        synchronized (pendingTexts) {
            for (String text : pendingTexts) {
                applyVoice(tts);
                applyRateAndPitch(tts);
                String utterId = nextId("kaixin_");
                markStart(utterId);
                // Copies the field so the lambda speaks on the instance that was current at
                // submission.
                TextToSpeech t = tts;
                Bundle b = buildVolumeBundle();
                try {
                    executor.execute(() -> {
                        try {
                            t.speak(text, TextToSpeech.QUEUE_ADD, b, utterId);
                        } catch (Exception e) {
                            utteranceStartTimes.remove(utterId);
                        }
                    });
                } catch (Exception e) {
                    utteranceStartTimes.remove(utterId);
                }
            }
            pendingTexts.clear();
        }
    }

    // ========== 朗读接口 ==========

    /**
     * 通用 utteranceId 生成：{@code prefix + 全局单调计数}。
     */
    private String nextId(String prefix) {
        // Pre-increment makes the first id prefix plus 1; the atomic counter keeps ids distinct
        // across threads and prefixes, which the callbacks and submit-time maps rely on as keys.
        return prefix + idCounter.incrementAndGet();
    }

    /**
     * 记录 utteranceId 的提交时刻。
     */
    private void markStart(String utterId) {
        // Wall-clock time, compared with System.currentTimeMillis in onStart and
        // hasBacklogCapacity.
        utteranceStartTimes.put(utterId, System.currentTimeMillis());
    }

    /**
     * 积压检查：清掉提交超过 30 秒的陈旧记录；若仍有提交超过 8 秒未开始的句子，视为引擎拥堵，返回 false。
     */
    private boolean hasBacklogCapacity() {
        final long STALE_AGE_MS = 30_000;   // 超过 30s 仍未开始视作陈旧记录，清掉
        final long JAMMED_AGE_MS = 8_000;   // 超过 8s 仍未开始 → 引擎拥堵
        boolean jammed = false;
        long now = System.currentTimeMillis();
        // Removal while iterating is permitted on ConcurrentHashMap. Example: entries submitted 35
        // s, 10 s and 2 s ago: the 35 s one is dropped and the 10 s one marks jammed, so false is
        // returned; with only the 35 s and 2 s entries, true.
        for (java.util.Map.Entry<String, Long> e : utteranceStartTimes.entrySet()) {
            long age = now - e.getValue();
            if (age > STALE_AGE_MS) {
                utteranceStartTimes.remove(e.getKey());
            } else if (age > JAMMED_AGE_MS) {
                jammed = true;
            }
        }
        return !jammed;
    }

    /**
     * 排队朗读（QUEUE_ADD）；引擎未就绪时只保留最新一条待播，引擎拥堵时放弃本句。
     */
    public void speakQueued(final String text) {
        // Guard order: empty text, the TTS switch in Prefs, then the broadcast gate; a failing
        // check drops the text without logging.
        if (text == null || text.isEmpty()) return;
        if (!Prefs.getTtsEnabled(context)) return;
        if (!BroadcastGate.shouldBroadcast(context)) return;
        lastSpeakTime = System.currentTimeMillis();  // 记录活动时刻，供 watchdog 保活
        TextToSpeech t;
        synchronized (lock) {
            // With every engine failed, or no instance yet, the text is discarded rather than
            // parked.
            if (enginesExhausted || tts == null) return;
            if (!ready) {
                // 引擎未就绪：丢掉旧的待播句只保最新
                synchronized (pendingTexts) {
                    pendingTexts.clear();
                    pendingTexts.add(text);
                }
                return;
            }
            t = tts;
        }
        applyVoice(t);
        applyRateAndPitch(t);
        // The id is taken before the backlog check, so a dropped sentence still uses up a counter
        // value.
        String utterId = nextId("kaixin_");
        // 引擎拥堵时放弃本句
        if (!hasBacklogCapacity()) {
            android.util.Log.w("TtsEngine", "backlog jammed, drop speak: " + (text.length() > 30 ? text.substring(0, 30) + "…" : text));
            return;
        }
        // 记本次起点：onStart 时算合成延迟；onDone/onError/onStop 清理
        markStart(utterId);
        Bundle vb = buildVolumeBundle();
        try {
            // The lambda captures t, so the sentence goes to the instance read under lock even if
            // the engine is replaced before the speak thread runs it.
            executor.execute(() -> speakAsync(t, text, vb, utterId));
        } catch (Exception e) {
            // Submission can throw, for example RejectedExecutionException; the submit time is
            // removed so it does not later count as a jammed sentence.
            utteranceStartTimes.remove(utterId);
            android.util.Log.e("TtsEngine", "speak submit error", e);
        }
    }

    /** 异步发起 TTS 播报：失败时清理记录并打 log。 */
    private void speakAsync(TextToSpeech t, String text, Bundle vb, String utterId) {
        try {
            t.speak(text, TextToSpeech.QUEUE_ADD, vb, utterId);
        } catch (Exception e) {
            utteranceStartTimes.remove(utterId);
            android.util.Log.e("TtsEngine", "speak error", e);
        }
    }

    /**
     * 朗读 + 完成回调：正常结束走 onDone；按文本长度估算超时兜底强制回调；
     * 不播报（开关关闭、引擎未就绪、引擎拥堵、提交失败）时立即调 onDone。
     */
    public void speakWithCallback(final String text, final Runnable onDone) {
        // Every skip path runs onDone synchronously on the caller's thread, whereas on the spoken
        // path it runs on the engine's callback thread, the speak thread or the main thread.
        if (text == null || text.isEmpty()) {
            runSafely(onDone);
            return;
        }
        if (!Prefs.getTtsEnabled(context)) {
            runSafely(onDone);
            return;
        }
        if (!BroadcastGate.shouldBroadcast(context)) {
            runSafely(onDone);
            return;
        }
        lastSpeakTime = System.currentTimeMillis();  // 记录活动时刻，供 watchdog 保活
        TextToSpeech t;
        synchronized (lock) {
            // Unlike speakQueued, a not-ready engine does not park the text: the caller is
            // released at once.
            if (enginesExhausted || tts == null || !ready) {
                runSafely(onDone);
                return;
            }
            t = tts;
        }
        applyVoice(t);
        applyRateAndPitch(t);
        // Registration comes before submission, so an end event arriving quickly from the engine
        // already finds the callback in the map.
        String utterId = nextId("kaixin_cb_");
        // 引擎拥堵 → 不再入队，直接调 onDone
        if (!hasBacklogCapacity()) {
            android.util.Log.w("TtsEngine", "backlog jammed, skip tts and call onDone directly");
            runSafely(onDone);
            return;
        }
        // 注册回调 + 超时兜底（最长 4 秒）
        registerCallback(utterId, text, onDone);
        // 记本次起点：onStart 时算合成延迟；onDone/onError/onStop 清理
        markStart(utterId);
        Bundle vb = buildVolumeBundle();
        try {
            executor.execute(() -> speakCallback(t, text, vb, utterId));
        } catch (Exception e) {
            // 提交失败：清理记录并立即回调
            utteranceStartTimes.remove(utterId);
            // The timeout posted by registerCallback is not cancelled; when it fires it finds the
            // entry already gone and does nothing.
            runAndRemoveCallback(utterId);
        }
    }

    /** 异步发起 TTS 播报（带回调）：失败时清理记录并立即回调 */
    private void speakCallback(TextToSpeech t, String text, Bundle vb, String utterId) {
        // Runs on the speak thread; a failure releases the caller immediately instead of leaving
        // it to the timeout.
        try {
            t.speak(text, TextToSpeech.QUEUE_ADD, vb, utterId);
        } catch (Exception e) {
            utteranceStartTimes.remove(utterId);
            // 入队失败：立刻走回调
            runAndRemoveCallback(utterId);
        }
    }

    /**
     * Stored as the callback for critical ids, so through runAndRemoveCallback it runs at most
     * once per id, from whichever of engine end event, timeout or failed submission comes first.
     */
    private void onCriticalDone(String id) {
        onUtteranceFinished(id);
    }

    /**
     * Routing the timeout through the callback map means a timeout after a normal end finds
     * nothing to run.
     */
    private void onCriticalTimeout(String id) {
        runAndRemoveCallback(id);
    }

    /** 关键播报结束：全部结束后补播期间攒下的最新一条口播。 */
    private void onUtteranceFinished(String id) {
        // The pending text is taken and cleared before speaking, and speakNow then sees an empty
        // set and plays it at once with QUEUE_FLUSH. Example: two critical utterances overlap and
        // three speakNow calls arrive meanwhile; only the third text is spoken, after the second
        // critical ends.
        pendingCriticalIds.remove(id);
        if (pendingCriticalIds.isEmpty()) {
            String text = pendingNowText;
            pendingNowText = null;
            if (text != null) {
                speakNow(text);
            }
        }
    }

    /**
     * 关键播报（到点提醒等）：没有其他关键播报时抢占（QUEUE_FLUSH），否则排队（QUEUE_ADD）；
     * 播完前 speakNow 暂缓。
     */
    public void speakCritical(final String text) {
        if (text == null || text.isEmpty()) return;
        if (!Prefs.getTtsEnabled(context)) return;          // 总开关
        if (!BroadcastGate.shouldBroadcast(context)) return;
        lastSpeakTime = System.currentTimeMillis();
        TextToSpeech t;
        synchronized (lock) {
            if (enginesExhausted || tts == null) return;
            if (!ready) {
                synchronized (pendingTexts) { pendingTexts.clear(); pendingTexts.add(text); }
                return;
            }
            t = tts;
        }
        applyVoice(t);
        applyRateAndPitch(t);
        String utterId = nextId("kaixin_crit_");
        // force is decided before the id is added: the first critical utterance flushes whatever
        // is playing or queued, ordinary sentences included, while later ones queue behind it.
        boolean force = pendingCriticalIds.isEmpty();
        android.util.Log.d("TtsCritical", "speakCritical force=" + force + " pending=" + pendingCriticalIds.size()
                + " text=" + (text.length() > 40 ? text.substring(0, 40) + "…" : text));
        // Added before submission, so a speakNow arriving while this sentence is still being
        // handed over is already deferred.
        pendingCriticalIds.add(utterId);
        // 兜底超时：按文本长度估时，最长 30s 强制结束，防止 speakNow 一直暂缓
        callbacks.put(utterId, () -> onCriticalDone(utterId));
        try {
            if (timeoutHandler == null) timeoutHandler = new Handler(android.os.Looper.getMainLooper());
            // Example: a 10-character text gives 2500 + 3500 = 6000 ms, and 80 characters give
            // 30500, capped to 30000. No submit time is recorded, so critical sentences skip the
            // backlog check and are never dropped as jammed.
            final long timeoutMs = Math.min(30_000L, 2500L + text.length() * 350L);
            timeoutHandler.postDelayed(() -> onCriticalTimeout(utterId), timeoutMs);
        } catch (Throwable ignored) {}
        Bundle vb = buildVolumeBundle();
        try {
            final int queueMode = force ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            executor.execute(() -> {
                try {
                    t.speak(text, queueMode, vb, utterId);
                } catch (Exception e) {
                    // A failed speak call runs onCriticalDone through the map, so the id leaves
                    // pendingCriticalIds and deferred speakNow text can proceed.
                    runAndRemoveCallback(utterId);
                }
            });
        } catch (Exception e) {
            runAndRemoveCallback(utterId);
        }
    }

    /**
     * 立即抢占播报（QUEUE_FLUSH）；关键播报期间只记下最新一条，关键播报全部结束后再播。
     */
    public void speakNow(final String text) {
        if (text == null || text.isEmpty()) return;
        if (!Prefs.getTtsEnabled(context)) return;
        if (!BroadcastGate.shouldBroadcast(context)) return;
        lastSpeakTime = System.currentTimeMillis();
        TextToSpeech t;
        synchronized (lock) {
            if (enginesExhausted || tts == null) return;
            if (!ready) {
                synchronized (pendingTexts) { pendingTexts.clear(); pendingTexts.add(text); }
                return;
            }
            t = tts;
        }
        // Only the newest deferred text is kept, replacing any earlier one. The check follows the
        // engine checks, so when the engine is not ready the text goes to pendingTexts instead.
        if (!pendingCriticalIds.isEmpty()) { pendingNowText = text; return; }
        applyVoice(t);
        applyRateAndPitch(t);
        // No submit time is recorded for this id, so it is invisible to the backlog check and to
        // warmUp's pending-sentence test.
        final String utterId = nextId("kaixin_now_");
        final Bundle vb = buildVolumeBundle();
        try {
            executor.execute(() -> {
                // QUEUE_FLUSH drops sentences queued by the other speak methods; their registered
                // callbacks run through onStop if the engine reports the flush there, otherwise
                // through their timeouts.
                try { t.speak(text, TextToSpeech.QUEUE_FLUSH, vb, utterId); }
                catch (Exception e) { android.util.Log.e("TtsEngine", "speakNow error", e); }
            });
        } catch (Exception ignored) {}
    }

    /** 立即口播（QUEUE_FLUSH）+ 完成回调；关键播报期间改为排队（QUEUE_ADD），不打断关键播报。 */
    public void speakNowWithCallback(final String text, final Runnable onDone) {
        if (text == null || text.isEmpty()) { runSafely(onDone); return; }
        if (!Prefs.getTtsEnabled(context)) { runSafely(onDone); return; }
        if (!BroadcastGate.shouldBroadcast(context)) { runSafely(onDone); return; }
        lastSpeakTime = System.currentTimeMillis();
        TextToSpeech t;
        synchronized (lock) {
            if (enginesExhausted || tts == null || !ready) { runSafely(onDone); return; }
            t = tts;
        }
        applyVoice(t);
        applyRateAndPitch(t);
        final String utterId = nextId("kaixin_nowcb_");
        // No backlog check here, so the sentence is always handed to the engine once the guards
        // pass; the timeout uses the same length-based estimate as speakWithCallback.
        registerCallback(utterId, text, onDone);
        final Bundle vb = buildVolumeBundle();
        // Read before submission: while a critical utterance is active, this sentence queues
        // behind it instead of flushing it.
        final boolean criticalActive = !pendingCriticalIds.isEmpty();
        try {
            executor.execute(() -> {
                try {
                    t.speak(text, criticalActive ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, vb, utterId);
                } catch (Exception e) {
                    runAndRemoveCallback(utterId);
                }
            });
        } catch (Exception e) {
            runAndRemoveCallback(utterId);
        }
    }

    /** 停止当前正在播放的语音 */
    public void stopSpeaking() {
        // stop is called on the caller's thread, not the speak thread, so sentences still waiting
        // in the executor are handed to the engine after it and are spoken.
        TextToSpeech t;
        synchronized (lock) {
            if (enginesExhausted || tts == null) return;
            t = tts;
        }
        try { t.stop(); } catch (Exception e) {
            android.util.Log.e("TtsEngine", "stop error", e);
        }
    }

    /** 引擎已就绪时立即执行，否则排队到引擎就绪（或全部引擎失败）时执行 */
    public void runWhenReady(Runnable task) {
        // When ready, the task runs synchronously on the caller's thread.
        if (ready) {
            task.run();
            return;
        }
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        // The engine may have become ready, or every engine failed, before the task was added.
        if (ready || enginesExhausted) runPendingTasks();
    }

    // ========== 生命周期 ==========

    /**
     * 发一句零音量 warm-up 句子让引擎保持活动，随后启动 watchdog 循环。
     * <p>引擎未就绪 / 已耗尽 / 关键播报中 / 有句子在合成或播放 → skip。
     */
    public void warmUp() {
        TextToSpeech t;
        synchronized (lock) {
            if (enginesExhausted || tts == null || !ready) return;
            if (!pendingCriticalIds.isEmpty()) return;   // 关键播报期间不预热：QUEUE_FLUSH 会打断关键播报
            t = tts;
        }
        // 有句子在合成或播放时不发 ping，避免打断
        if (!utteranceStartTimes.isEmpty()) return;
        // inFlight covers sentences that have started but not ended, and the submit-time map
        // covers those handed over but not yet started. Sentences from speakNow,
        // speakNowWithCallback and speakCritical carry no submit time, so only inFlight guards
        // them, once they start.
        if (inFlight.get() > 0) return;
        try {
            applyVoice(t);
            applyRateAndPitch(t);
            // Zero volume keeps the punctuation-only sentence silent; QUEUE_FLUSH with a fixed id
            // means a new warm-up replaces any earlier one still queued.
            Bundle b = new Bundle();
            b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f);
            t.speak("。", TextToSpeech.QUEUE_FLUSH, b, "kaixin_warmup");
        } catch (Exception ignored) {
        }
        scheduleWatchdog();  // 幂等：首次调用启动 25s 循环
    }

    /** 启动 watchdog 自循环（已在运行时不重复调度） */
    private void scheduleWatchdog() {
        // The flag check-and-set under lock allows at most one watchdog chain; the first run comes
        // 25 s later.
        synchronized (lock) {
            if (watchdogScheduled) return;
            watchdogScheduled = true;
        }
        mainHandler.postDelayed(watchdog, 25_000);
    }

    // ========== 内部工具 ==========

    /** 安全执行外部 Runnable：捕获所有 Throwable。 */
    private static void runSafely(java.lang.Runnable r) {
        // Catches Throwable, not only Exception, so an Error from a caller's callback does not
        // escape into the engine's thread, the main looper or the speak thread.
        if (r == null) return;
        try { r.run(); } catch (Throwable ignored) {}
    }

    /** 取出 utteranceId 对应的回调并执行（onDone/onError/onStop 与超时共用）。 */
    private void runAndRemoveCallback(String key) {
        // ConcurrentHashMap.remove is atomic, so when an end event and a timeout race, only one of
        // them receives the runnable.
        if (key == null) return;
        runSafely(callbacks.remove(key));
    }

    /** 朗读启动前注册 onDone，并按 max(600, 文本字数 × 240ms + 600ms)、上限 4 秒安排超时兜底。 */
    private void registerCallback(final String key, String text, final Runnable onDone) {
        // A null onDone registers nothing and schedules no timeout. Example: 5 characters give 5 ×
        // 240 + 600 = 1800 ms, and 20 characters give 5400, capped to 4000, so long texts can
        // release the caller before the engine has finished.
        if (onDone == null) return;
        callbacks.put(key, onDone);
        long timeoutMs = Math.max(1, text == null ? 1 : text.length()) * 240L + 600L;
        if (timeoutMs < 600L) timeoutMs = 600L;     // 下限保护
        if (timeoutMs > 4000L) timeoutMs = 4000L;   // 上限保护：避免等太久
        try {
            if (timeoutHandler == null) timeoutHandler = new Handler(Looper.getMainLooper());
            // The posted timeout is never removed; after a normal finish it still runs later and
            // finds no entry.
            timeoutHandler.postDelayed(new java.lang.Runnable() {
                @Override public void run() { runAndRemoveCallback(key); }
            }, timeoutMs);
        } catch (Throwable ignored) {}
    }
}
