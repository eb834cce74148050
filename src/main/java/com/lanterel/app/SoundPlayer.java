/*
 * Plays mahjong voice clips as queued sequences of raw resource ids. tryPlayAction, playSoundList
 * and playGncp turn an event and tile numbers into an id list; startTask wraps it in a SoundTask
 * held in activeTasks, and pumpTask plays one id and then posts itself after that clip's measured
 * duration. Clips go through a SoundPool when one was built and through MediaPlayer otherwise.
 * Seats marked male swap tile clips for mjvb_ resources via resourceIdMap. activeTasks,
 * currentTask and generation are guarded by lock; stopAll and stopCurrent bump generation, mark
 * tasks cancelled and stop their streams.
 */
package com.lanterel.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 麻将语音播放器。
 *
 * <p>每次播放请求是一个 {@link SoundTask}（一串声音队列），按各资源的时长依次播放。
 * {@link #preloadInBackground()} 在工作线程提前解析所有资源的时长。</p>
 */
public class SoundPlayer {

    private final Context appContext;
    private SoundPool soundPool;
    /**
     * Maps event names such as peng to resource ids; filled only during construction, so an
     * unregistered name adds nothing to a queue.
     */
    private final Map<String, Integer> soundIds = new HashMap<>();
    /**
     * Written once by preloadRawResources and read without a lock elsewhere; null until a male
     * seat is set.
     */
    private volatile Map<String, Integer> resourceIdMap = null; // mjv_ 资源名 → 男声 mjvb_ resourceId
    private boolean resourcesLoaded = false;                    // 男声资源映射已构建标记
    private boolean allPreloaded = false;                       // 男声资源已加载进 SoundPool
    /**
     * Holds 男 for any male gender text and the given text otherwise; addResolvedSound reads it by
     * currentSeat.
     */
    private final Map<Integer, String> seatGenders = new HashMap<>(); // seat → gender
    /**
     * Set by each entry point before tiles are resolved, since addResolvedSound picks the gender
     * from it.
     */
    private int currentSeat = 0; // 当前自动播放使用的座位
    private final Set<Integer> preloadIds = new HashSet<>(); // 需要预加载的所有 resourceId
    /**
     * Read under lock by scheduleSound to drop a delayed start when a stop happened after playGncp
     * captured the value.
     */
    private int generation = 0; // 每次 stopAll()/stopCurrent() 递增

    /**
     * A lookup default of 0 means not loaded. An entry is added as soon as SoundPool.load returns
     * a sample id, which may still be decoding; play then returns 0 and playSound retries.
     */
    private final SparseIntArray loadedSoundIds =
        new SparseIntArray(); // resourceId → SoundPool loaded id

    /**
     * Concurrent because preloadAll fills it on a worker thread while pumpTask reads it on the
     * main thread; values are clip lengths in ms from MediaPlayer.getDuration.
     */
    private final ConcurrentHashMap<Integer, Integer> durations =
        new ConcurrentHashMap<>();

    /**
     * Task pumping, retries and scheduleSound polling all run on the main thread through this
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object(); // 同步 activeTasks

    /** 正在播放的所有任务 */
    private final java.util.ArrayList<SoundTask> activeTasks =
        new java.util.ArrayList<>();
    /** scheduleSound() 启动的任务（用于 stopCurrent） */
    private SoundTask currentTask = null;

    /**
     * registerDefaults must run before initSoundPool, which loads every id collected in
     * preloadIds.
     */
    public SoundPlayer(Context context) {
        appContext = context.getApplicationContext();
        registerDefaults();
        initSoundPool();
    }

    // ===== 公共入口 =====

    /** 在工作线程提前预加载所有资源时长 */
    public void preloadInBackground() {
        // Each call starts a new thread; measureDuration skips ids already cached.
        new Thread(this::preloadAll).start();
    }

    public void reset() {}

    public void release() {}

    /** 设置 0 号座位的性别 */
    public void setGender(String gender) { setSeatGender(0, gender); }

    /** 停止全部正在播放的语音 */
    public void stopAll() {
        // Tasks are copied and cleared under lock and stopped outside it. Their posted callbacks
        // stay on the handler, so cancelled makes each task's next pumpTask remove it. A playGncp
        // still waiting in scheduleSound sees the new generation and never starts.
        java.util.ArrayList<SoundTask> copy;
        synchronized (lock) {
            copy = new java.util.ArrayList<>(activeTasks);
            activeTasks.clear();
            currentTask = null;
            generation++;
        }
        for (SoundTask t : copy) {
            t.cancelled = true;
            int sid = t.soundId;
            if (sid != 0 && soundPool != null) {
                try { soundPool.stop(sid); } catch (Throwable ignored) {}
                t.soundId = 0;
            }
        }
    }

    /** 停止当前正在排队的发言 */
    public void stopCurrent() {
        // Stops only the task started by scheduleSound; tasks from tryPlayAction and playSoundList
        // keep playing. The generation bump also discards a scheduleSound still waiting, even when
        // currentTask is null.
        SoundTask t;
        synchronized (lock) {
            generation++;
            t = currentTask;
            currentTask = null;
        }
        if (t != null) {
            t.cancelled = true;
            synchronized (lock) {
                activeTasks.remove(t);
            }
            int sid = t.soundId;
            if (sid != 0 && soundPool != null) {
                try { soundPool.stop(sid); } catch (Throwable ignored) {}
                t.soundId = 0;
            }
        }
    }

    /** 指定座位播放吃/碰/杠/胡/自摸语音，吃碰杠时附带牌面 */
    public boolean tryPlayAction(String type, int seat, int pengGangTile) {
        // Example: peng with a valid tile queues the peng clip and then the tile clip; angang uses
        // the gang clip, and hu or zimo ignore pengGangTile. An unknown type queues nothing and
        // returns false.
        currentSeat = seat;
        java.util.List<Integer> pl = new java.util.ArrayList<>();
        addPreset(pl, seat);
        if (type == null) type = "";
        if ("peng".equals(type)) addIdByName(pl, "peng");
        else if ("gang".equals(type) || "angang".equals(type)) addIdByName(pl, "gang");
        else if ("chow".equals(type)) addIdByName(pl, "chi");
        else if ("hu".equals(type)) addIdByName(pl, "hu");
        else if ("zimo".equals(type)) addIdByName(pl, "zimo");
        if (("peng".equals(type) || "gang".equals(type)
            || "chow".equals(type) || "angang".equals(type))
            && TileUtils.isValidTile(pengGangTile)) {
            addResolvedSound(pl, pengGangTile);
        }
        if (pl.isEmpty()) return false;
        startTask(pl);
        return true;
    }

    /** 给指定座位设置性别；男声时构建并预加载男声资源 */
    public void setSeatGender(int seat, String gender) {
        // Any gender text containing 男 counts as male and is stored as 男; null is stored as the
        // empty string.
        boolean isMale = gender != null && gender.contains("男");
        seatGenders.put(seat, isMale ? "男" : (gender != null ? gender : ""));
        if (!isMale) return; // 非男声不需要男声资源
        // Builds the mapping at most once; the SoundPool loads below happen once per player,
        // guarded by allPreloaded.
        preloadRawResources();
        synchronized (lock) {
            if (soundPool != null && !allPreloaded) {
                for (int rid : resourceIdMap.values()) loadSound(rid);
                allPreloaded = true;
            }
        }
    }

    /**
     * Plays through SoundManager instead of this player's queue, so stopAll and stopCurrent do not
     * touch these clips; any failure is swallowed.
     */
    public void reportFirstEvent() {
        try { SoundManager.getInstance(appContext).playById(EventCodes.SOUND_FIRST_EVENT); }
        catch (Throwable ignored) {}
    }

    public void reportSecondEvent() {
        try { SoundManager.getInstance(appContext).playById(EventCodes.SOUND_SECOND_EVENT); }
        catch (Throwable ignored) {}
    }

    public void reportThirdEvent() {
        try { SoundManager.getInstance(appContext).playById(EventCodes.SOUND_THIRD_EVENT); }
        catch (Throwable ignored) {}
    }

    public void reportFourthEvent() {
        try { SoundManager.getInstance(appContext).playById(EventCodes.SOUND_FOURTH_EVENT); }
        catch (Throwable ignored) {}
    }

    /** 播放牌名列表（前面加一个提示音），返回是否有声音可播 */
    public boolean playSoundList(int seat, java.util.List<String> names) {
        // Returns false without the prefix clip when names is null or no name resolves; otherwise
        // SOUND_LIST_PREFIX plays before the tile clips.
        java.util.List<Integer> seq = buildSoundList(seat, names);
        if (seq.isEmpty()) return false;
        java.util.List<Integer> queue = new java.util.ArrayList<>();
        queue.add(EventCodes.SOUND_LIST_PREFIX);
        queue.addAll(seq);
        startTask(queue);
        return true;
    }

    /**
     * Unlike the other entries, this waits for the queue to drain, and onFinished runs just before
     * playback starts, not after it ends. If neither clip resolves, or a stop intervenes,
     * onFinished never runs.
     */
    public void playGncp(int chupaiTile, Runnable onFinished) {
        currentSeat = 0;
        java.util.List<Integer> pl = new java.util.ArrayList<>();
        addIdByName(pl, "gncp");
        if (TileUtils.isValidTile(chupaiTile)) {
            addResolvedSound(pl, chupaiTile);
        }
        if (!pl.isEmpty()) {
            // 捕获当前 generation，scheduleSound 等待期间若 generation 变化则丢弃
            int gen;
            synchronized (lock) { gen = generation; }
            scheduleSound(pl, onFinished, gen);
        }
    }

    // ===== 内部构建 =====

    /** 构建声音 id 列表：按牌名解析出的声音 */
    private java.util.List<Integer> buildSoundList(int seat, java.util.List<String> names) {
        // Sets currentSeat first so addResolvedSound uses this seat's gender; names that parse to
        // invalid tiles are skipped.
        currentSeat = seat;
        java.util.List<Integer> pl = new java.util.ArrayList<>();
        addPreset(pl, seat);
        if (names != null) {
            for (String name : names) {
                addResolvedSound(pl, TileUtils.parseTile(name));
            }
        }
        return pl;
    }

    /** 登记事件名称对应的 resourceId，并加入预加载集合 */
    private void putSoundId(String name, int resourceId) {
        // A zero id marks a missing resource and is not registered.
        if (resourceId != 0) {
            soundIds.put(name, resourceId);
            preloadIds.add(resourceId);
        }
    }

    /** 座位前缀声音（当前不添加任何内容） */
    private void addPreset(java.util.List<Integer> pl, int seat) {
    }

    /** 按 name 查 soundIds，命中则加入 pl */
    private void addIdByName(java.util.List<Integer> pl, String name) {
        Integer id = soundIds.get(name);
        if (id != null) pl.add(id);
    }

    /** 解析牌面声音并加入 pl —— 男声座位优先用 mjvb_ 男声资源，否则用原资源 */
    private void addResolvedSound(java.util.List<Integer> pl, int cardNumber) {
        // For a male seat the tile's resource entry name is looked up in resourceIdMap; a miss or
        // any error falls back to the default clip num.
        if (!TileUtils.isValidTile(cardNumber)) return;
        int num = TileUtils.getTileValue(cardNumber);
        String gender = seatGenders.get(currentSeat);
        if (gender != null && gender.contains("男") && resourceIdMap != null) {
            try {
                String name = appContext.getResources().getResourceEntryName(num);
                if (name != null) {
                    Integer raw = resourceIdMap.get(name);
                    if (raw != null) { pl.add(raw); return; }
                }
            } catch (Throwable ignored) {}
        }
        pl.add(num);
    }

    // ===== 任务构建 & 入队 =====

    /** 创建任务并入队（开始播放） */
    private SoundTask startTask(java.util.List<Integer> ids) {
        // Zero ids are dropped, and an empty result creates no task and returns null. The task
        // joins activeTasks before its first pump, so scheduleSound already sees the player as
        // busy.
        SoundTask t = new SoundTask();
        for (int id : ids) {
            if (id != 0) t.queue.add(id);
        }
        if (t.queue.isEmpty()) return null;
        synchronized (lock) {
            activeTasks.add(t);
        }
        pumpTask(t);
        return t;
    }

    /**
     * 等待前一个任务（activeTasks 为空）结束后，执行 onFinished 并开始播放，
     * 等待期间若 generation 发生变化（stopAll/stopCurrent）则取消任务。
     * 等待超时（6秒）后也执行 onFinished 并开始播放。
     */
    private void scheduleSound(java.util.List<Integer> ids, Runnable onFinished, int gen) {
        // Polls every 150 ms on the main thread. waited counts posted delay, so after 40 busy
        // polls, about 6 s, the clip starts even while other tasks play. A negative gen turns off
        // both generation checks.
        Runnable[] pollRef = new Runnable[1];
        pollRef[0] = new Runnable() {
            private int waited = 0;
            @Override
            public void run() {
                // 检查是否已取消（generation 变化）
                if (gen >= 0) {
                    synchronized (lock) {
                        if (gen != generation) return; // 已取消，丢弃
                    }
                }
                boolean idle;
                synchronized (lock) { idle = activeTasks.isEmpty(); }
                if (idle || waited >= 6000) {
                    // 再次检查 generation（防止 idle 期间被取消）
                    if (gen >= 0) {
                        synchronized (lock) {
                            if (gen != generation) return;
                        }
                    }
                    if (onFinished != null) onFinished.run();
                    SoundTask t = startTask(ids);
                    if (t != null && gen >= 0) {
                        // 记录为 currentTask 以便后续 stopCurrent 取消
                        synchronized (lock) {
                            // If generation moved since the check above, the started task still
                            // plays but is not recorded as currentTask.
                            if (gen == generation) currentTask = t;
                        }
                    }
                    return;
                }
                waited += 150;
                handler.postDelayed(this, 150);
            }
        };
        handler.post(pollRef[0]);
    }

    // ===== 内部：极简任务 =====

    /** 一个播放任务：按序播放的内部状态 */
    private static final class SoundTask {
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        int soundId = 0;             // 当前 SoundPool stream id（0=无）
        /**
         * Reset after each successful play, so each clip gets up to 25 retries at 80 ms intervals.
         */
        int retryCount = 0;          // 尚未 load 完成时的重试计数
        volatile boolean cancelled = false; // stopAll/stopCurrent 置 true，pumpTask 检查
    }

    // ===== 内部：任务播放调度 =====

    /** 弹出队列头并播放，播完按时长推进下一首。queue 空则静默清理。 */
    private void pumpTask(SoundTask t) {
        // 被取消则直接退出
        if (t.cancelled) {
            synchronized (lock) { activeTasks.remove(t); }
            return;
        }
        // An empty queue ends the task and removes it from activeTasks, which is what lets
        // scheduleSound's idle check succeed.
        Integer id = t.queue.poll();
        if (id == null) {
            t.soundId = 0;
            synchronized (lock) { activeTasks.remove(t); }
            return;
        }

        // A larger queue after playSound means the id was pushed back; the retry callback then
        // drives the next pump, so this call must not post another.
        int queued = t.queue.size();
        playSound(t, id);
        // 已插回队列头时由重试回调继续推进
        if (t.queue.size() > queued) return;

        // A duration not yet cached is measured synchronously here. 400 ms is used when measuring
        // fails, and a getDuration of -1 is clamped to 0 before the next clip is posted.
        if (!durations.containsKey(id)) {
            measureDuration(id);
        }
        int duration = durations.getOrDefault(id, 400);
        handler.postDelayed(() -> continuePump(t), Math.max(0, duration));
    }

    // ===== 内部：播放 =====

    private void playSound(SoundTask t, int resId) {
        // With a SoundPool, an id not yet loaded starts a load and is retried after 60 ms. A
        // loaded id that returns stream 0 is retried every 80 ms up to 25 times and is then passed
        // over with soundId 0.
        if (soundPool != null) {
            int sid = loadedSoundIds.get(resId, 0);
            if (sid == 0) {
                loadSound(resId);
                // 把这首重新插回队列头，稍后重试
                t.queue.addFirst(resId);
                handler.postDelayed(() -> resumeTask(t), 60);
                return;
            }
            try {
                int streamId = soundPool.play(sid, 1f, 1f, 0, 0, 1f);
                if (streamId == 0 && t.retryCount < 25) {
                    // play 返回 0 时插回队列头，稍后重试
                    t.retryCount++;
                    t.queue.addFirst(resId);
                    handler.postDelayed(() -> retryPlay(t), 80);
                    return;
                }
                t.retryCount = 0;
                t.soundId = streamId;
            } catch (Throwable ignored) {
                t.soundId = 0;
            }
        } else {
            try {
                // Each clip gets its own MediaPlayer, released on completion; soundId stays 0, so
                // stopAll cannot stop these.
                MediaPlayer mp = MediaPlayer.create(appContext, resId);
                if (mp != null) {
                    mp.setOnCompletionListener(p -> {
                        try { p.release(); } catch (Throwable ignored) {}
                    });
                    mp.start();
                }
            } catch (Throwable ignored) {}
        }
    }

    // ===== 内部：预加载 =====

    /** 预先解析所有资源时长 */
    private void preloadAll() {
        // Runs on the worker thread from preloadInBackground, filling durations so pumpTask can
        // find them cached.
        for (int id : preloadIds) {
            measureDuration(id);
        }
    }

    /**
     * 构建 mjv_ 牌面资源到 mjvb_ 男声资源的映射（含六个特殊牌音），只构建一次。
     */
    private synchronized void preloadRawResources() {
        // synchronized on the instance, so concurrent callers build the map once; the flag is set
        // before building.
        if (resourcesLoaded) return;
        resourcesLoaded = true;
        Map<String, Integer> map = new HashMap<>();
        // 1. 牌面资源 mjv_xxx → mjvb_xxx
        for (int val : TileUtils.getTileValues()) {
            try {
                String entryName = appContext.getResources().getResourceEntryName(val);
                if (entryName == null || !entryName.startsWith("mjv_")) continue;
                // e.g. an entry named mjv_abc maps to mjvb_abc in res/raw; missing targets are
                // skipped.
                String resourceName = "mjvb_" + entryName.substring(4);
                int rid = appContext.getResources().getIdentifier(resourceName, "raw", appContext.getPackageName());
                if (rid != 0) map.put(entryName, rid);
            } catch (Throwable ignored) {}
        }
        // 2. 补充尚未找到映射的特殊牌音
        String[][] extras = {
            {"mjv_df", "1f"}, {"mjv_nf", "2f"}, {"mjv_xf", "3f"},
            {"mjv_bf", "4f"}, {"mjv_hz", "5f"}, {"mjv_fc", "6f"},
        };
        // Fallbacks apply only to the six names the first pass left unmapped, each pairing with
        // the mjvb_ name beside it.
        for (String[] e : extras) {
            if (map.containsKey(e[0])) continue;
            try {
                int rid = appContext.getResources().getIdentifier("mjvb_" + e[1], "raw", appContext.getPackageName());
                if (rid != 0) map.put(e[0], rid);
            } catch (Throwable ignored) {}
        }
        resourceIdMap = map;
    }

    /** 查询/缓存单个资源时长（ms） */
    private void measureDuration(int id) {
        // Zero ids and ids already measured are skipped. A resource MediaPlayer cannot open leaves
        // no entry, so pumpTask uses 400 ms and measures it again next time.
        if (id == 0 || durations.containsKey(id)) return;
        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(appContext, id);
            if (mp != null) durations.put(id, mp.getDuration());
        } catch (Throwable ignored) {
        } finally {
            if (mp != null) try { mp.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Allows up to 8 simultaneous streams. If building fails soundPool stays null and playSound
     * uses MediaPlayer. At construction resourceIdMap is still null, so male clips are loaded
     * later by setSeatGender.
     */
    private void initSoundPool() {
        if (soundPool != null) return;
        try {
            soundPool = new SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_GAME)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .build();
            // 预加载已登记的资源
            for (int id : preloadIds) loadSound(id);
            // 男声资源映射已构建时一并预加载
            if (resourceIdMap != null) {
                for (int rid : resourceIdMap.values()) loadSound(rid);
            }
        } catch (Throwable ignored) {
            soundPool = null;
        }
    }

    /**
     * Records the sample id only when load returns non-zero; decoding continues asynchronously.
     */
    private void loadSound(int resId) {
        if (soundPool == null || resId == 0) return;
        try {
            int slot = soundPool.load(appContext, resId, 1);
            if (slot != 0) loadedSoundIds.put(resId, slot);
        } catch (Throwable ignored) {}
    }

    // ===== 注册默认映射 =====

    private void registerDefaults() {
        // 事件名称
        putSoundId("sj", EventCodes.SOUND_SJ);
        putSoundId("xj", EventCodes.SOUND_XJ);
        putSoundId("dj", EventCodes.SOUND_DJ);
        putSoundId("chi", EventCodes.SOUND_CHI);
        putSoundId("peng", EventCodes.SOUND_PENG);
        putSoundId("gang", EventCodes.SOUND_GANG);
        putSoundId("hu", EventCodes.SOUND_HU);
        putSoundId("zimo", EventCodes.SOUND_ZIMO);
        putSoundId("guohu", EventCodes.SOUND_GUOHU);
        putSoundId("1guohu", EventCodes.SOUND_1GUOHU);
        putSoundId("ting", EventCodes.SOUND_TING);
        putSoundId("buhua", EventCodes.SOUND_BUHUA);
        putSoundId("gncp", EventCodes.SOUND_GNCP);
        putSoundId("nndl", EventCodes.SOUND_NNDL);

        putSoundId("chupai", EventCodes.SOUND_CHUPAI);

        // 牌名列表前的提示音
        preloadIds.add(EventCodes.SOUND_LIST_PREFIX);

        // 牌面资源
        for (int val : TileUtils.getTileValues()) {
            // Tile values skip putSoundId's zero check; loadSound and measureDuration ignore zero
            // themselves.
            preloadIds.add(val);
        }
    }

    // ===== Runnable 方法 =====

    private void resumeTask(SoundTask t) { pumpTask(t); }
    /**
     * Each of these simply re-enters pumpTask; they differ only in which posted callback uses
     * them.
     */
    private void retryPlay(SoundTask t) { pumpTask(t); }
    private void continuePump(SoundTask t) { pumpTask(t); }

}
