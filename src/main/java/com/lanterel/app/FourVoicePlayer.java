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
 * 四人斗地主的出牌 / 叫分 / 不出 / 报警语音播报。
 *
 *  - 女号在构造时从 raw 资源（four_girl_ 前缀）登记，男号在设置性别时从 raw 资源（four_boy_ 前缀）登记。
 *  - 播报逐条排队：播完一条再按该条音频时长续播下一条。
 *  - 用 MediaPlayer 测得音频时长，未测得时按 400ms 计。
 */
public class FourVoicePlayer {

    private final Context context;
    private SoundPool soundPool;
    private final Map<String, Integer> soundIdsByName = new HashMap<String, Integer>();
    /** 男号：名称小写 → raw 资源 id。 */
    private volatile Map<String, Integer> dynamicSoundIds = null;
    private boolean maleVoicesLoading = false;
    /** 座位 → 性别；未显式设置的座位默认女号。 */
    private final Map<Integer, String> genderBySeat = new HashMap<Integer, String>();
    private int currentSeat = 0;

    /** 语音资源名（加上 four_boy_ / four_girl_ 前缀并转小写即 raw 资源名）。 */
    private static final String[] soundNames = {
            "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2",
            "SmallKing", "BigKing",
            "pair3", "pair4", "pair5", "pair6", "pair7", "pair8", "pair9",
            "pair10", "pairJ", "pairQ", "pairK", "pairA", "pairSmallKing", "pairBigKing",
            "three", "qiangbi", "paohong", "huojian", "daodan",
            "tianzha", "tianzun", "fire", "line", "linkPair", "linkThree",
            "plane", "planeWithWing", "to",
            "pass1", "pass2", "pass3", "pass4",
            "bujiao", "jiao1", "jiao2", "jiao3",
            "baojing1", "baojing2"
    };

    /**
     * One queued utterance. pending is drained from the head by playNext, and a sound that is not
     * ready is pushed back with addFirst so the order holds. cancelled is volatile so a flag set
     * by cancelAll is seen by the queued handler callbacks.
     */
    private static final class PlayTask {
        final ArrayDeque<Integer> pending = new ArrayDeque<Integer>();
        /** 最后一条音的 stream id；为 0 表示任务已结束或播放失败。 */
        int lastStreamId = 0;
        /**
         * Counts consecutive play() calls that returned 0 for the current sound. It is reset once
         * a sound goes through.
         */
        int retryCount = 0;
        volatile boolean cancelled = false;
    }

    /**
     * Female resource ids, filled by loadFemaleVoices before initSoundPool runs. It is not changed
     * after construction, and measureDurations reads it on a background thread.
     */
    private final Set<Integer> pendingSoundIds = new HashSet<Integer>();
    /**
     * Keyed by raw resource id. The value is the id returned by SoundPool.load, which is what
     * play() takes.
     */
    private final SparseIntArray loadedSoundIds = new SparseIntArray();
    /**
     * Concurrent because measureDurations writes on its own thread while playNext reads on the
     * main thread. A missing entry means 400ms.
     */
    private final ConcurrentHashMap<Integer, Integer> soundDurations = new ConcurrentHashMap<Integer, Integer>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final ArrayList<PlayTask> activeTasks = new ArrayList<PlayTask>();

    public FourVoicePlayer(Context context) {
        // Application context, so this long-lived player does not hold an Activity.
        this.context = context.getApplicationContext();
        // 女号先登记 raw 资源；男号在设置性别为男时再登记。
        loadFemaleVoices();
        // Must follow loadFemaleVoices: the pool loads pendingSoundIds, which is empty before
        // that.
        initSoundPool();
    }

    /**
     * The raw name is the prefix plus the lowercased name, e.g. male "pairJ" → "four_boy_pairj".
     * Returns 0 when the resource is missing or the lookup throws, and callers treat 0 as absent.
     */
    private int getRawResourceId(String name, boolean male) {
        String fileBase = (male ? "four_boy_" : "four_girl_") + name.toLowerCase();
        try {
            return context.getResources().getIdentifier(fileBase, "raw", context.getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Picks the effect sound that goes with the voice. A null combo or an unlisted type falls back
     * to playCardSound.
     */
    private int getCardSoundId(List<String> cards) {
        com.lanterel.app.CardRules.Combo combo = com.lanterel.app.CardRules.analyzePattern(cards);
        String type = combo == null ? null : combo.type;
        if ("king_fire".equals(type) || "king_tianzun".equals(type)) {
            return com.lanterel.app.R.raw.king_bomb_sound;
        }
        if ("bomb".equals(type)) {
            return com.lanterel.app.R.raw.bomb_sound;
        }
        if ("plane_wing".equals(type)) {
            return com.lanterel.app.R.raw.plane_sound;
        }
        if ("straight".equals(type) || "double_straight".equals(type) || "triple_straight".equals(type)) {
            return com.lanterel.app.R.raw.straight_sound;
        }
        return com.lanterel.app.R.raw.play_card_sound;
    }

    private void addSoundId(List<Integer> out, String name) {
        // Reads the gender of currentSeat, so callers set currentSeat first. A male seat uses the
        // male id when one exists, otherwise the female id. If neither exists, nothing is added.
        String gender = genderBySeat.get(currentSeat);
        boolean male = gender != null && gender.contains("男");
        Integer id = null;
        if (male && dynamicSoundIds != null) {
            id = dynamicSoundIds.get(name.toLowerCase());
        }
        if (id == null) id = soundIdsByName.get(name.toLowerCase());
        if (id != null) out.add(id);
    }

    private List<Integer> collectSoundIds(int seat, List<String> cards) {
        currentSeat = seat;
        List<Integer> ids = new ArrayList<Integer>();
        com.lanterel.app.CardRules.Combo combo = com.lanterel.app.CardRules.analyzePattern(cards);
        // No recognized combo: each card's rank is spoken in sorted order.
        if (combo == null) {
            List<String> sorted = new ArrayList<String>(cards);
            com.lanterel.app.CardRules.sortByRank(sorted);
            for (String card : sorted) {
                addSoundId(ids, com.lanterel.app.CardRules.rankName(com.lanterel.app.CardRules.rankOf(card)));
            }
        } else {
            for (String part : com.lanterel.app.CardRules.toSpeechParts(combo)) {
                addSoundId(ids, part);
            }
        }
        return ids;
    }

    private void enqueueSounds(List<Integer> soundIds) {
        PlayTask task = new PlayTask();
        for (Integer id : soundIds) {
            // Zero ids are dropped. If nothing is left, no task is created, so activeTasks only
            // holds tasks with something to play.
            if (id != 0) task.pending.add(id);
        }
        if (task.pending.isEmpty()) return;
        synchronized (lock) {
            activeTasks.add(task);
        }
        playNext(task);
    }

    /**
     * 男号：按 four_boy_ 前缀从 raw 资源映射到名称小写。
     * 只登记一次；SoundPool 已建立时立即装载。
     */
    private synchronized void loadMaleVoices() {
        // The flag is guarded by the method lock and set before the scan, so registration runs
        // once even when no male resources exist.
        if (maleVoicesLoading) return;
        maleVoicesLoading = true;
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (String name : soundNames) {
            int resId = getRawResourceId(name, true);
            if (resId != 0) map.put(name.toLowerCase(), resId);
        }
        // The map is complete before it is published through the volatile field, so addSoundId
        // never sees a partial map.
        dynamicSoundIds = map;
        synchronized (lock) {
            // While the pool is null, initSoundPool loads these later from dynamicSoundIds.
            if (soundPool != null) {
                for (Integer id : map.values()) {
                    loadSound(id);
                }
            }
        }
    }

    /**
     * 初始化 SoundPool，并装载已登记的女号与男号语音。
     * 创建失败时 soundPool 保持为 null，播放改走 MediaPlayer。
     */
    private void initSoundPool() {
        if (soundPool != null) return;
        try {
            SoundPool pool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            soundPool = pool;
            for (Integer id : pendingSoundIds) {
                loadSound(id);
            }
            if (dynamicSoundIds != null) {
                for (Integer id : dynamicSoundIds.values()) {
                    loadSound(id);
                }
            }
        } catch (Throwable t) {
            // Any failure leaves soundPool null, so playSound uses MediaPlayer.
            soundPool = null;
        }
    }

    /**
     * 女号：从 raw 资源映射语音 id。
     *  - soundIdsByName 以名称小写为键缓存 resId。
     *  - 同时登记到 pendingSoundIds，供装载和测时长使用。
     */
    private void loadFemaleVoices() {
        for (String name : soundNames) {
            int resId = getRawResourceId(name, false);
            if (resId != 0) {
                soundIdsByName.put(name.toLowerCase(), resId);
                pendingSoundIds.add(resId);
            }
        }
    }

    /** 触发装载后续播。 */
    private void resumeAfterLoad(final PlayTask task) {
        playNext(task);
    }

    /** play 返回 0 后重试续播。 */
    private void resumeAfterRetry(final PlayTask task) {
        playNext(task);
    }

    /**
     * 用临时 MediaPlayer 测量已登记女号音频的实际时长。
     * 在后台线程调用，避免阻塞 UI。
     */
    private void measureDurations() {
        // Only female ids are measured, so male sounds wait the 400ms default. Ids already
        // measured are skipped.
        for (Integer id : pendingSoundIds) {
            if (id == 0 || soundDurations.containsKey(id)) continue;
            MediaPlayer tmp = null;
            try {
                // create returns null when the resource cannot be opened. Such ids keep the
                // default delay.
                tmp = MediaPlayer.create(context, id);
                if (tmp != null) {
                    soundDurations.put(id, tmp.getDuration());
                }
            } catch (Throwable ignored) {
            } finally {
                if (tmp != null) {
                    try { tmp.release(); } catch (Throwable ignored) {}
                }
            }
        }
    }

    /** 上一条播放后按时长等待，再续播下一条。 */
    private void resumeAfterDelay(final PlayTask task) {
        playNext(task);
    }

    /**
     * 将音频装入 SoundPool；SoundPool 未建立时不做任何事。
     * load 返回的 sound id 按资源 id 缓存在 loadedSoundIds，供 playSound 播放。
     */
    private void loadSound(int soundResId) {
        SoundPool pool = soundPool;
        // Does nothing for id 0 or when there is no pool. A 0 from load is not cached, so
        // playSound will request the load again.
        if (pool == null || soundResId == 0) return;
        try {
            int soundId = pool.load(context, soundResId, 1);
            if (soundId != 0) {
                loadedSoundIds.put(soundResId, soundId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 播放单条音频。若尚未装载，则先触发 load 并把音频塞回任务队列首部，稍后续播。
     * 没有 SoundPool 时用一次性的 MediaPlayer 播放。
     */
    private void playSound(final PlayTask task, int soundResId) {
        if (soundPool != null) {
            int soundId = loadedSoundIds.get(soundResId, 0);
            // Never loaded: start the load, put the sound back at the head, and retry in 60ms.
            if (soundId == 0) {
                loadSound(soundResId);
                task.pending.addFirst(soundResId);
                mainHandler.postDelayed(() -> resumeAfterLoad(task), 60);
                return;
            }
            try {
                int playId = soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
                if (playId == 0) {
                    // 音资还在装载中（play 返回 0），稍后重试
                    if (task.retryCount < 25) {
                        task.retryCount++;
                        task.pending.addFirst(soundResId);
                        mainHandler.postDelayed(() -> resumeAfterRetry(task), 80);
                        return;
                    }
                }
                task.retryCount = 0;
                task.lastStreamId = playId;
            } catch (Throwable t) {
                task.lastStreamId = 0;
            }
        } else {
            try {
                // Each sound gets its own player, which is released on completion.
                MediaPlayer mp = MediaPlayer.create(context, soundResId);
                if (mp != null) {
                    mp.setOnCompletionListener(player -> {
                        try { player.release(); } catch (Throwable ignored) {}
                    });
                    mp.start();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private void playNext(final PlayTask task) {
        // Callbacks still queued for a cancelled task end here.
        if (task.cancelled) return;

        Integer soundResId = task.pending.poll();

        // The task leaves activeTasks once drained. runAfterPlayback polls that list.
        if (soundResId == null) {
            task.lastStreamId = 0;
            synchronized (lock) {
                activeTasks.remove(task);
            }
            return;
        }

        int sizeBefore = task.pending.size();
        playSound(task, soundResId);
        // 音频被塞回队列首部时，playSound 已自行安排续播。
        if (task.pending.size() > sizeBefore) return;

        // 按测得的时长等待后续播，未测得时按 400ms。
        int duration = soundDurations.getOrDefault(soundResId, 400);
        // max() turns a negative measured duration into no delay.
        mainHandler.postDelayed(() -> resumeAfterDelay(task), Math.max(0, duration));
    }

    /** 设置座位 0 的语音性别；为男时登记男号语音。 */
    public void setGender(String gender) {
        setSeatGender(0, gender);
    }

    /** 设置指定座位语音性别。未设置 / 不含「男」的座位按女号播报。 */
    public void setSeatGender(int seat, String gender) {
        // null is stored as "", which addSoundId treats as female, the same as an unset seat.
        genderBySeat.put(seat, gender == null ? "" : gender);
        if (gender != null && gender.contains("男")) {
            loadMaleVoices();
        }
    }

    /**
     * Stops queued tasks only. Sounds already playing are not stopped.
     */
    public void cancelAll() {
        synchronized (lock) {
            for (PlayTask task : activeTasks) {
                task.cancelled = true;
            }
            activeTasks.clear();
        }
    }

    public boolean playCallSound(int callScore) {
        currentSeat = 0;
        List<Integer> ids = new ArrayList<Integer>();
        // A score of 0 or below speaks "bujiao". Scores 1..3 map to jiao1..jiao3. Any other score
        // finds no name and returns false.
        if (callScore <= 0) {
            addSoundId(ids, "bujiao");
        } else {
            addSoundId(ids, "jiao" + callScore);
        }
        if (ids.isEmpty()) return false;
        enqueueSounds(ids);
        return true;
    }

    /**
     * 等所有当前语音任务播完后执行回调。
     * 每 150ms 检查一次 activeTasks 是否为空；最多等待 6s，超时仍执行回调。
     */
    public void runAfterPlayback(final Runnable onDone) {
        // Polls on the main thread. 6000ms at 150ms per check is 40 checks, after which onDone
        // runs anyway. Exceptions thrown by onDone are swallowed.
        final Runnable[] check = new Runnable[1];
        check[0] = new Runnable() {
            private int waited = 0;
            @Override
            public void run() {
                boolean empty;
                synchronized (lock) {
                    empty = activeTasks.isEmpty();
                }
                if (empty || waited >= 6000) {
                    if (onDone != null) {
                        try { onDone.run(); } catch (Throwable ignored) {}
                    }
                } else {
                    waited += 150;
                    mainHandler.postDelayed(this, 150);
                }
            }
        };
        mainHandler.post(check[0]);
    }

    /** 过牌语音：座位 seat 播 pass(seat + 1)。 */
    public boolean playPassSound(int seat) {
        // Seats 0..3 map to pass1..pass4. Other seats find no name and return false.
        currentSeat = seat;
        List<Integer> ids = new ArrayList<Integer>();
        addSoundId(ids, "pass" + (seat + 1));
        if (ids.isEmpty()) return false;
        enqueueSounds(ids);
        return true;
    }

    public boolean playCards(int seat, List<String> cards, int alertLevel) {
        try {
            // The effect plays at once through SoundManager, outside the queue. A failure there
            // does not stop the voice.
            SoundManager.getInstance(context).playById(getCardSoundId(cards));
        } catch (Throwable ignored) {
        }
        List<Integer> soundIds = collectSoundIds(seat, cards);
        // The alert effect and then baojing1 or baojing2 join the same queue, so they play after
        // the cards.
        if (alertLevel == 1 || alertLevel == 2) {
            soundIds.add(R.raw.alert_sound);
            addSoundId(soundIds, alertLevel == 1 ? "baojing1" : "baojing2");
        }
        if (soundIds.isEmpty()) return false;

        enqueueSounds(soundIds);
        return true;
    }

    public void startPreload() {
        // Decoding each file can block, so measuring runs on a new thread.
        new Thread(this::measureDurations).start();
    }
}
