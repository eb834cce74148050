/*
 * Turns card-game actions (a played hand, a pass, a bid) into ordered lists of raw audio resource
 * ids, then plays each list as its own group, one item after another. addName resolves each clip
 * name using the seat field that every public call sets first. It checks the male clip map that
 * setGenderAt builds the first time a seat is male, and otherwise falls back to the default table
 * filled by registerNames. enqueue hands a group to playNext, which plays one id through playItem
 * and posts the next step on the main-thread handler after that clip's decoded duration. The
 * groups list, guarded by queueLock, is what runWhenQuiet polls and stopAll clears; background
 * threads fill durations.
 */
package com.lanterel.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 斗地主语音组装/资源加载/播放队列。
 * 出牌语音按牌型拼接，顺序播放；优先用自有 SoundPool，不可用时退回 MediaPlayer。
 */
public class VoiceHandle {

    /**
     * Application-level context, so this long-lived player never holds on to the caller's
     * activity.
     */
    private final Context appContext;
    /**
     * Default name-to-raw-id table filled by register. addName uses it when the seat is not male
     * or when the male map has no entry for a name.
     */
    private final Map<String, Integer> idByName = new HashMap<>();
    /** 男声 raw 资源映射（首次读到男声时扫 raw 建立一次）。 */
    private volatile Map<String, Integer> resourceIds = null;
    /**
     * Set before the scan starts, so buildResourceMap scans at most once per instance, even if
     * some lookups find nothing.
     */
    private boolean mapBuilt = false;
    /**
     * Makes the male clips load into the pool, and the duration thread start, at most once, even
     * when several seats are male.
     */
    private boolean preloaded = false;
    /**
     * Seat index to stored gender string. addName reads the entry for the current seat; an absent
     * entry means the default voice.
     */
    private final Map<Integer, String> genderByIndex = new HashMap<>();
    /**
     * The seat whose voice addName uses. playPass, buildPlayIds and playBid set it before their
     * addName calls, so it must be set before any name is resolved.
     */
    private int seat = 0;
    /**
     * Every registered default id plus three extra cues. initSoundPool loads these into the pool,
     * and loadAllDurations decodes their lengths.
     */
    private final java.util.Set<Integer> preloadIds = new java.util.HashSet<>();

    // ===== 本地播放 =====
    private SoundPool soundPool;
    /** 已加载、可立即 play 的 资源id -> SoundPool soundId。 */
    private final SparseIntArray loadedSoundIds = new SparseIntArray();
    /** 资源id -> 时长ms；由后台线程解码。 */
    private final java.util.concurrent.ConcurrentHashMap<Integer, Integer> durations =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** 每次调用 playPlay/playPass/playBid 压入的一段语音（一层队列）。 */
    private static final class PlayGroup {
        /**
         * Resource ids still to play. The head is the next item, and playItem pushes a failed item
         * back onto the head.
         */
        final java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        int streamId = 0;   // 正在播本组当前项
        int retries = 0;    // 当前项播放失败的重试次数(上限25,防死循环)
        /**
         * Set by stopAll. Handler callbacks already posted for this group then end at the check at
         * the top of playNext.
         */
        volatile boolean stopped = false;
    }

    /** 活跃播放组（多组并发），由 queueLock 保护。 */
    private final java.util.ArrayList<PlayGroup> groups = new java.util.ArrayList<>();
    /** 主线程播放调度。 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards only the groups list. A group's first item plays on the enqueueing thread, and every
     * later step runs on the main thread through mainHandler.
     */
    private final Object queueLock = new Object();

    public VoiceHandle(Context context) {
        // 构造器上下文正规化为 application 级。
        this.appContext = context.getApplicationContext();
        // Must run before initSoundPool, because the pool preloads whatever preloadIds holds at
        // that moment.
        registerNames();
        // 男声资源映射按需建立（首次遇到男声时扫描一次）。
        initSoundPool();
    }

    /** 初始化本地 SoundPool 并预加载已知资源。 */
    private void initSoundPool() {
        // Repeated calls keep the existing pool.
        if (soundPool != null) return;
        // Any failure leaves soundPool null. playItem then falls back to a fresh MediaPlayer per
        // item, and loadSound becomes a no-op.
        try {
            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_GAME)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // 最多 8 路并发播放。
            soundPool = new android.media.SoundPool.Builder()
                    .setMaxStreams(8).setAudioAttributes(attrs).build();
            // SoundPool loads asynchronously, so a soundId recorded here may not play at first;
            // playItem retries when play returns 0.
            for (int id : preloadIds) loadSound(id);
            // resourceIds 已就绪则立即预加载（男声），否则在 setGenderAt 中加载。
            if (resourceIds != null) {
                for (int rid : resourceIds.values()) loadSound(rid);
            }
        } catch (Throwable e) { soundPool = null; }
    }

    /** 统一注册：名字 -> 语音资源id */
    private void registerNames() {
        // register skips an id of 0, so such a name stays unmapped and addName silently drops it.
        register("3", EventCodes.VOICE_3);
        register("4", EventCodes.VOICE_4);
        register("5", EventCodes.VOICE_5);
        register("6", EventCodes.VOICE_6);
        register("7", EventCodes.VOICE_7);
        register("8", EventCodes.VOICE_8);
        register("9", EventCodes.VOICE_9);
        register("10", EventCodes.VOICE_10);
        register("J", EventCodes.VOICE_J);
        register("Q", EventCodes.VOICE_Q);
        register("K", EventCodes.VOICE_K);
        register("A", EventCodes.VOICE_A);
        register("2", EventCodes.VOICE_2);
        register("SmallKing", EventCodes.VOICE_SMALL_KING);
        register("BigKing", EventCodes.VOICE_BIG_KING);
        register("pair2", EventCodes.VOICE_PAIR_2);
        register("pair3", EventCodes.VOICE_PAIR_3);
        register("pair4", EventCodes.VOICE_PAIR_4);
        register("pair5", EventCodes.VOICE_PAIR_5);
        register("pair6", EventCodes.VOICE_PAIR_6);
        register("pair7", EventCodes.VOICE_PAIR_7);
        register("pair8", EventCodes.VOICE_PAIR_8);
        register("pair9", EventCodes.VOICE_PAIR_9);
        register("pair10", EventCodes.VOICE_PAIR_10);
        register("pairJ", EventCodes.VOICE_PAIR_J);
        register("pairQ", EventCodes.VOICE_PAIR_Q);
        register("pairK", EventCodes.VOICE_PAIR_K);
        register("pairA", EventCodes.VOICE_PAIR_A);
        register("three", EventCodes.VOICE_THREE);
        register("threeWithOne", EventCodes.VOICE_THREE_WITH_ONE);
        register("plane", EventCodes.VOICE_PLANE);
        register("planeWithWing", EventCodes.VOICE_PLANE_WITH_WING);
        register("fourWithPair", EventCodes.VOICE_FOUR_WITH_PAIR);
        register("fourWithPairTwo", EventCodes.VOICE_FOUR_WITH_PAIR_TWO);
        register("linkPair", EventCodes.VOICE_LINK_PAIR);
        register("linkThree", EventCodes.VOICE_LINK_THREE);
        register("line", EventCodes.VOICE_LINE);
        register("to", EventCodes.VOICE_TO);
        register("bomb", EventCodes.VOICE_BOMB);
        register("fire", EventCodes.VOICE_FIRE);
        register("sj", EventCodes.VOICE_SJ);
        register("xj", EventCodes.VOICE_XJ);
        register("dj", EventCodes.VOICE_DJ);
        register("baojing1", EventCodes.VOICE_BAOJING_1);
        register("baojing2", EventCodes.VOICE_BAOJING_2);
        register("pass1", EventCodes.VOICE_PASS_1);
        register("pass2", EventCodes.VOICE_PASS_2);
        register("pass3", EventCodes.VOICE_PASS_3);
        register("pass4", EventCodes.VOICE_PASS_4);
        register("jiao1", EventCodes.VOICE_JIAO_1);
        register("jiao2", EventCodes.VOICE_JIAO_2);
        register("jiao3", EventCodes.VOICE_JIAO_3);
        register("jiao4", EventCodes.VOICE_JIAO_4);
        register("bujiao", EventCodes.VOICE_BUJIAO);
        register("buqiang", EventCodes.VOICE_BUQIANG);
        // 额外常驻预载的音效
        preloadIds.add(EventCodes.PRELOAD_CUE);
        // These cues go into preloadIds only, not into idByName. playPlay therefore adds ALARM_CUE
        // by raw id rather than by name.
        preloadIds.add(EventCodes.ALARM_CUE);
        preloadIds.add(EventCodes.PRELOAD_CUE_EXTRA);
    }

    /** 登入拿到性别后调用（"男"/其他）；不是男声则不加载男声音效。 */
    public void setGender(String gender) { setGenderAt(0, gender); }

    /**
     * A gender counts as male when it contains "男", so "男性" is male. Otherwise the given text is
     * stored, or "" for null. Only a male seat builds the clip map, and only the first male seat
     * loads the male clips and starts the duration thread. With no pool, preloaded stays false and
     * nothing is loaded.
     */
    public void setGenderAt(int seatIndex, String gender) {
        boolean male = gender != null && gender.contains("男");
        genderByIndex.put(seatIndex, male ? "男" : (gender == null ? "" : gender));
        if (!male) return;
        buildResourceMap();
        if (soundPool != null && !preloaded) {
            for (int rid : resourceIds.values()) loadSound(rid);
            preloaded = true;
            startDurationThread();
        }
    }

    /** 扫 raw 目录，按真实文件名建资源map（只认男声前缀）。 */
    private synchronized void buildResourceMap() {
        // The synchronized method plus the flag mean a second caller returns at once.
        if (mapBuilt) return;
        mapBuilt = true;
        Map<String, Integer> res = new HashMap<>();
        String[] names = {
                "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2",
                "SmallKing", "BigKing",
                "pair2", "pair3", "pair4", "pair5", "pair6", "pair7", "pair8", "pair9", "pair10", "pairJ", "pairQ", "pairK", "pairA",
                "three", "threeWithOne", "plane", "planeWithWing", "fourWithPair", "fourWithPairTwo",
                "linkPair", "linkThree", "line", "to", "bomb", "fire",
                "pass1", "pass2", "pass3", "pass4", "baojing1", "baojing2",
                "jiao1", "jiao2", "jiao3", "jiao4", "bujiao", "buqiang"
        };
        for (String name : names) {
            // Looks for a raw file named "boy_" plus the lowercased name, so "SmallKing" becomes
            // "boy_smallking" and "pairJ" becomes "boy_pairj". getIdentifier returns 0 when no
            // such file exists, and such names are left out of the map.
            int rid = appContext.getResources().getIdentifier(
                    "boy_" + name.toLowerCase(), "raw", appContext.getPackageName());
            if (rid != 0) res.put(name, rid);
        }
        resourceIds = res;  // 计算完毕再赋值，调用方仍走 idByName 兜底不卡
    }

    /** 后台解码所有男声资源的时长，供顺序播放用。 */
    private void startDurationThread() {
        // Without a male map there is nothing to decode.
        if (resourceIds == null) return;
        new Thread(this::loadDurations, "boy-durations").start();
    }

    /** 解码所有男声资源时长（供顺序播放）。 */
    private void loadDurations() {
        // A MediaPlayer opens each clip only to read its length and is released in finally. Ids
        // that are already decoded are skipped. A clip that fails keeps no entry, so playNext
        // falls back to 400 ms for it.
        for (int rid : resourceIds.values()) {
            if (rid == 0 || durations.containsKey(rid)) continue;
            MediaPlayer mp = null;
            try {
                mp = MediaPlayer.create(appContext, rid);
                if (mp != null) durations.put(rid, mp.getDuration());
            } catch (Throwable ignored) {
            } finally {
                if (mp != null) { try { mp.release(); } catch (Throwable ignored) {} }
            }
        }
    }

    /** 后台解码 preloadIds 全部时长。 */
    public void loadDurationsAsync() {
        // Starts a new thread on each call. Ids that an earlier run already decoded are skipped by
        // the containsKey check.
        new Thread(this::loadAllDurations).start();
    }

    private void loadAllDurations() {
        for (int rid : preloadIds) {
            if (rid == 0 || durations.containsKey(rid)) continue;
            MediaPlayer mp = null;
            try {
                mp = MediaPlayer.create(appContext, rid);
                if (mp != null) durations.put(rid, mp.getDuration());
            } catch (Throwable ignored) {
            } finally {
                if (mp != null) { try { mp.release(); } catch (Throwable ignored) {} }
            }
        }
    }

    // ===== 对外接口 =====

    public void playStartCue() {
        // These effects play through SoundManager, outside the group queue. runWhenQuiet therefore
        // does not wait for them, and stopAll does not stop them.
        try { SoundManager.getInstance(appContext).playById(EventCodes.EFFECT_START); } catch (Throwable t) { }
    }

    public void playAuxCue() {
        try { SoundManager.getInstance(appContext).playById(EventCodes.EFFECT_AUX); } catch (Throwable t) { }
    }

    public void playExtraCue() {
        try { SoundManager.getInstance(appContext).playById(EventCodes.EFFECT_EXTRA); } catch (Throwable t) { }
    }

    /** 所有播放组清空后回调（每150ms轮询，最多等待约6s）。 */
    public void runWhenQuiet(Runnable onDone) {
        final Runnable[] tick = new Runnable[1];
        // The first check runs at once, on the main thread. Each busy check adds 150 to waited and
        // re-posts itself. After 40 re-posts waited reaches 6000, so onDone runs no later than
        // about 6000 ms, whether or not groups are empty. An exception thrown by onDone is
        // swallowed.
        tick[0] = new Runnable() {
            private int waited = 0;
            @Override public void run() {
                boolean busy;
                synchronized (queueLock) { busy = !groups.isEmpty(); }
                if (!busy || waited >= 6000) {
                    if (onDone != null) {
                        try { onDone.run(); } catch (Throwable ignored) {}
                    }
                } else {
                    waited += 150;
                    mainHandler.postDelayed(this, 150);
                }
            }
        };
        mainHandler.post(tick[0]);
    }

    /**
     * The pass clip is chosen from the seat: seat 0 gives "pass1" and seat 3 gives "pass4". A seat
     * outside 0 to 3 builds a name with no entry, so the list stays empty and the method returns
     * false.
     */
    public boolean playPass(int seat) {
        this.seat = seat;
        List<Integer> ids = new ArrayList<>();
        // pass1~pass4 按座位号+1 选取
        addName(ids, "pass" + (seat + 1));
        if (ids.isEmpty()) return false;
        enqueue(ids);
        return true;
    }

    /**
     * 播放一手牌（顺序播放）。
     * @param alarm 0=无 1=剩1张(baojing1) 2=剩2张(baojing2)
     */
    public boolean playPlay(int seat, List<String> cards, int alarm) {
        // 出牌按牌型播放音效。
        try { SoundManager.getInstance(appContext).playById(eventForCards(cards)); } catch (Throwable t) { }
        // buildPlayIds also sets the seat field, so the whole hand, including any alarm clip, uses
        // that seat's voice. The SoundManager effect above plays at once, alongside the queued
        // voice.
        List<Integer> ids = buildPlayIds(seat, cards);
        // Only 1 and 2 add anything. ALARM_CUE is added as a raw id, so it ignores the seat's
        // gender, while the baojing clip follows it.
        if (alarm == 1 || alarm == 2) {
            // 牌数报警：先播提示音，再接报警语音
            ids.add(EventCodes.ALARM_CUE);
            addName(ids, alarm == 1 ? "baojing1" : "baojing2");
        }
        if (ids.isEmpty()) return false;
        enqueue(ids);
        return true;
    }

    /**
     * 按出牌牌型选音效：
     *  火箭、炸弹、飞机、顺子/连对各有专用音效，其余走通用出牌音效。
     */
    private int eventForCards(List<String> cards) {
        // A null analysis, or any type not listed here, gets the general play effect. These type
        // strings have to match the ones addCardNames checks.
        DoudizhuTouchLogic.Play play = DoudizhuTouchLogic.analyze(cards);
        String t = play == null ? null : play.type;
        if ("rocket".equals(t)) return EventCodes.EFFECT_ROCKET;
        if ("bomb".equals(t)) return EventCodes.EFFECT_BOMB;
        if ("plane".equals(t) || "plane_single".equals(t) || "plane_pair".equals(t)) return EventCodes.EFFECT_PLANE;
        if ("straight".equals(t) || "double_straight".equals(t)) return EventCodes.EFFECT_STRAIGHT;
        // 其余牌型→通用出牌音效
        return EventCodes.EFFECT_PLAY;
    }

    /** 叫分：0及以下播不叫，否则播叫N分。 */
    public boolean playBid(int jiao) {
        this.seat = 0; // 叫分语音按座位0的性别选取
        List<Integer> ids = new ArrayList<>();
        // Bids of 1 to 4 map to "jiao1" through "jiao4". A larger bid builds a name with no entry,
        // and the method returns false.
        if (jiao <= 0) {
            addName(ids, "bujiao");
        } else {
            addName(ids, "jiao" + jiao);
        }
        if (ids.isEmpty()) return false;
        enqueue(ids);
        return true;
    }

    // ===== 队列引擎 =====

    /** 入一个播放组并开始播放。 */
    private void enqueue(List<Integer> ids) {
        // Each call gets its own group. Groups play concurrently, so a new hand does not wait for
        // the previous one to finish.
        PlayGroup g = new PlayGroup();
        for (int id : ids) if (id != 0) g.queue.add(id);
        // An empty group is never added to groups, so it cannot hold up runWhenQuiet.
        if (g.queue.isEmpty()) return;
        Log.d("DdzVoice", "enqueue group size=" + g.queue.size()
                + " poolReady=" + (soundPool != null));
        synchronized (queueLock) {
            groups.add(g);
        }
        playNext(g);
    }

    /** 播本组下一项；本组空了移出。 */
    private void playNext(PlayGroup g) {
        if (g.stopped) return;
        Integer id = g.queue.poll();
        // A drained group leaves groups, which is the list runWhenQuiet watches.
        if (id == null) {
            g.streamId = 0;
            synchronized (queueLock) { groups.remove(g); }
            return;
        }
        // If playItem pushed the id back onto the queue, the size grows past before and playItem
        // has already posted its own resume. Posting an advance as well would run two chains for
        // one group.
        int before = g.queue.size();
        playItem(g, id);
        // 已放回队头并自行排了重试，则不再另排下一项
        if (g.queue.size() > before) return;
        // 按该项时长(缺省400ms)排下一项
        int len = durations.getOrDefault(id, 400);
        // For example, a clip decoded at 1200 ms schedules the next item 1200 ms later, and an
        // undecoded clip 400 ms later. The MediaPlayer fallback path uses the same timing.
        mainHandler.postDelayed(() -> advanceGroup(g), Math.max(0, len));
    }

    /** 播放一项：未加载则触发加载并放回队头稍后重试；无 SoundPool 时退回 MediaPlayer。 */
    private void playItem(PlayGroup g, int id) {
        // Each item gets a new MediaPlayer, released when it completes. A failed create is
        // skipped, and the group still advances after the item's duration.
        if (soundPool == null) {
            try {
                MediaPlayer mp = MediaPlayer.create(appContext, id);
                if (mp != null) {
                    mp.setOnCompletionListener(mp2 -> { try { mp2.release(); } catch (Throwable t) { } });
                    mp.start();
                }
            } catch (Throwable ignored) {}
            return;
        }
        // A result of 0 means this resource has no soundId recorded yet.
        int sid = loadedSoundIds.get(id, 0);
        if (sid == 0) {
            loadSound(id);                       // 未加载：放回队头，60ms 后重试
            g.queue.addFirst(id);
            mainHandler.postDelayed(() -> resumeGroup(g), 60);
            return;
        }
        try {
            // SoundPool.play returns 0 when it cannot start a stream, for example while the sample
            // is still loading.
            int played = soundPool.play(sid, 1f, 1f, 0, 0, 1.0f);
            // 播放失败：放回队头，80ms 后重试(最多25次)
            if (played == 0 && g.retries < 25) {
                g.retries++;
                g.queue.addFirst(id);
                mainHandler.postDelayed(() -> resumeGroupRetry(g), 80);
                return;
            }
            // This runs on success and also on the failure after 25 retries. In the second case
            // streamId becomes 0 and the group moves on after the item's duration, as if the item
            // had played.
            g.retries = 0;
            // Kept so stopAll can stop the sound that is currently playing.
            g.streamId = played;
        } catch (Throwable t) { g.streamId = 0; }
    }

    /**
     * The three entry points (next item, resume after load, resume after retry) all re-enter
     * playNext in the same way.
     */
    private void advanceGroup(PlayGroup g) { playNext(g); }
    private void resumeGroup(PlayGroup g) { playNext(g); }
    private void resumeGroupRetry(PlayGroup g) { playNext(g); }

    /** 加载资源到 SoundPool，记录 soundId。 */
    private void loadSound(int rid) {
        // A load that throws or returns 0 records nothing, so playItem keeps asking for the load
        // every 60 ms.
        if (soundPool == null || rid == 0) return;
        try {
            int sid = soundPool.load(appContext, rid, 1);
            if (sid != 0) loadedSoundIds.put(rid, sid);
        } catch (Throwable ignored) {}
    }

    /** 停止并清空所有播放组。 */
    public void stopAll() {
        // Groups are copied and cleared under the lock, and their sounds are stopped outside it,
        // so runWhenQuiet sees quiet at once. Only the SoundPool stream in flight is stopped,
        // because streamId is never set on the MediaPlayer path.
        java.util.ArrayList<PlayGroup> dying;
        synchronized (queueLock) {
            dying = new java.util.ArrayList<>(groups);
            groups.clear();
        }
        for (PlayGroup g : dying) {
            g.stopped = true;
            if (g.streamId != 0 && soundPool != null) {
                try { soundPool.stop(g.streamId); } catch (Throwable ignored) {}
                g.streamId = 0;
            }
        }
    }

    /** 把一手牌拼出语音id序列。 */
    private List<Integer> buildPlayIds(int seat, List<String> cards) {
        // Set before any addName call, so every clip for this hand uses the seat's voice.
        this.seat = seat;
        List<Integer> ids = new ArrayList<>();
        // Null or no cards yields an empty list, so playPlay queues only the alarm clips, if any.
        if (cards == null || cards.isEmpty()) return ids;
        DoudizhuTouchLogic.Play play = DoudizhuTouchLogic.analyze(cards);
        // An unrecognized hand is spoken card by card, by rank, in the order sortHand leaves it.
        if (play == null) {
            List<String> sorted = new ArrayList<>(cards);
            DoudizhuTouchLogic.sortHand(sorted);
            for (String c : sorted) {
                addName(ids, rankName(DoudizhuTouchLogic.cardValue(c)));
            }
        } else {
            addCardNames(ids, play, cards);
        }
        return ids;
    }

    /** 把一手牌按牌型/牌列映射到语音资源id列表。 */
    private void addCardNames(List<Integer> ids, DoudizhuTouchLogic.Play play, List<String> cards) {
        // Rank value to number of cards: for example, cards 3,3,3,5 give {3:3, 5:1}.
        String type = play.type;
        Map<Integer, Integer> counts = new HashMap<>();
        for (String card : cards) {
            int v = DoudizhuTouchLogic.cardValue(card);
            counts.put(v, counts.getOrDefault(v, 0) + 1);
        }
        if ("rocket".equals(type)) {
            addName(ids, "fire");
            return;
        }
        if ("bomb".equals(type)) {
            // For example, four 7s are spoken as "7" then "bomb".
            addName(ids, rankName(mostFrequentKey(counts)));
            addName(ids, "bomb");
            return;
        }
        if ("single".equals(type)) {
            addName(ids, rankName(mostFrequentKey(counts)));
            return;
        }
        if ("pair".equals(type)) {
            // For example, two 9s give "pair9". A king value goes through pairName and comes out
            // as the plain rank name.
            addName(ids, pairName(mostFrequentKey(counts)));
            return;
        }
        if ("triple".equals(type)) {
            // A bare triple says "three" before the rank, the reverse of the triple-with-kicker
            // order.
            addName(ids, "three");
            addName(ids, rankName(mostFrequentKey(counts)));
            return;
        }
        if ("triple_single".equals(type)) {
            // For example, 8,8,8,4 gives triple 8 and plus [4], spoken "8", "threeWithOne", "4".
            // keyWithCount3 returns -1 when no rank has exactly three cards, and rankName(-1)
            // matches no name.
            int triple = keyWithCount3(counts);
            List<Integer> plus = keysExcept(counts, triple);
            addName(ids, rankName(triple));
            addName(ids, "threeWithOne");
            addSingleOrPairs(ids, counts, plus);
            return;
        }
        if ("triple_pair".equals(type)) {
            int triple = keyWithCount3(counts);
            List<Integer> plus = keysExcept(counts, triple);
            // For example, 8,8,8,5,5 is spoken "8", "plane", "5", with the pair rank read as a
            // single.
            addName(ids, rankName(triple));
            addName(ids, "plane");
            Collections.sort(plus);
            for (int v : plus) {
                addName(ids, rankName(v));
            }
            return;
        }
        if ("straight".equals(type)) {
            // For example, 5 through 9 give "5", "to", "9", "line", taking the lowest and highest
            // ranks from the sorted keys.
            List<Integer> vals = sortedKeys(counts);
            addName(ids, rankName(vals.get(0)));
            addName(ids, "to");
            addName(ids, rankName(vals.get(vals.size() - 1)));
            addName(ids, "line");
            return;
        }
        if ("double_straight".equals(type)) {
            List<Integer> vals = sortedKeys(counts);
            addName(ids, rankName(vals.get(0)));
            addName(ids, "to");
            addName(ids, rankName(vals.get(vals.size() - 1)));
            addName(ids, "linkPair");
            return;
        }
        if ("plane".equals(type) || "plane_single".equals(type) || "plane_pair".equals(type)) {
            // For example, 3,3,3,4,4,4,7,9 with run [3,4] is spoken "3", "to", "4",
            // "planeWithWing", "7", "9". Wings are every rank outside the run, including a triple
            // that is not part of it. A one-triple run speaks no range, and a bare plane adds
            // "linkThree" only for three or more triples.
            List<Integer> run = findTripleRun(play, counts);
            addRange(ids, run);
            if ("plane".equals(type)) {
                if (run.size() >= 3) addName(ids, "linkThree");
                return;
            }
            Set<Integer> runSet = new HashSet<>(run);
            List<Integer> rest = new ArrayList<>();
            for (int v : counts.keySet()) {
                if (!runSet.contains(v)) rest.add(v);
            }
            Collections.sort(rest);
            if ("plane_pair".equals(type)) {
                addName(ids, "planeWithWing");
                for (int v : rest) addName(ids, pairName(v));
            } else {
                addName(ids, "planeWithWing");
                addSingleOrPairs(ids, counts, rest);
            }
            return;
        }
        if ("four_two_single".equals(type) || "four_two_pair".equals(type)) {
            int four = keyWithCount4(counts);
            List<Integer> kicker = new ArrayList<>(counts.keySet());
            // Integer.valueOf makes this a removal by value rather than by index. For example,
            // 6,6,6,6,3,9 as four_two_single is spoken "6", "fourWithPair", "3", "9".
            kicker.remove(Integer.valueOf(four));
            Collections.sort(kicker);
            if ("four_two_pair".equals(type)) {
                addName(ids, rankName(four));
                addName(ids, "fourWithPairTwo");
                for (int v : kicker) addName(ids, pairName(v));
            } else {
                addName(ids, rankName(four));
                addName(ids, "fourWithPair");
                addSingleOrPairs(ids, counts, kicker);
            }
            return;
        }
        // Any other type falls back to reading each card's rank in sorted order.
        List<String> sorted = new ArrayList<>(cards);
        DoudizhuTouchLogic.sortHand(sorted);
        for (String c : sorted) {
            addName(ids, rankName(DoudizhuTouchLogic.cardValue(c)));
        }
    }

    /** 给名字找资源ID：当前座位为男声则先查男声映射，找不到走默认资源。 */
    private void addName(List<Integer> ids, String name) {
        // The male map is consulted only when the current seat is male and the map has been built.
        // A name missing from both maps is skipped without error. For example, a male seat with no
        // "boy_to" file gets the default "to" clip.
        String gender = genderByIndex.get(seat);
        Integer rid = null;
        if (gender != null && gender.contains("男") && resourceIds != null) {
            rid = resourceIds.get(name);
        }
        if (rid == null) rid = idByName.get(name);

        if (rid != null) {
            ids.add(rid);
        }
    }

    /**
     * Values 3 to 17 map to spoken names. Any other value comes back as its digits, for example
     * "1", which matches no registered name, so addName drops it.
     */
    private String rankName(int v) {
        switch (v) {
            case 3: return "3";
            case 4: return "4";
            case 5: return "5";
            case 6: return "6";
            case 7: return "7";
            case 8: return "8";
            case 9: return "9";
            case 10: return "10";
            case 11: return "J";
            case 12: return "Q";
            case 13: return "K";
            case 14: return "A";
            case 15: return "2";
            case 16: return "SmallKing";
            case 17: return "BigKing";
            default: return String.valueOf(v);
        }
    }

    private String pairName(int v) {
        // Values 16 and up have no pair clip, so the plain rank name is returned.
        if (v >= 16) return rankName(v);
        return "pair" + rankName(v);
    }

    private void register(String name, int rawId) {
        if (rawId != 0) {
            idByName.put(name, rawId);
            // 收进预载集
            preloadIds.add(rawId);
        }
    }

    /**
     * A count of 2 or more speaks the pair clip, and anything else speaks the rank. A value
     * missing from counts is treated as a single.
     */
    private void addSingleOrPairs(List<Integer> ids, Map<Integer, Integer> counts, List<Integer> vals) {
        for (int v : vals) {
            int c = counts.getOrDefault(v, 1);
            if (c >= 2) {
                addName(ids, pairName(v));
            } else {
                addName(ids, rankName(v));
            }
        }
    }

    private void addRange(List<Integer> ids, List<Integer> vals) {
        // With fewer than two values nothing is spoken, so a one-value run adds no clips.
        if (vals.size() < 2) return;
        addName(ids, rankName(vals.get(0)));
        addName(ids, "to");
        addName(ids, rankName(vals.get(vals.size() - 1)));
    }

    /**
     * The length comes from play.count, or 1 if that is not positive, and hi is play.rank. The
     * search first takes a consecutive run of exactly that length ending at hi. Failing that, it
     * takes a run of at least two that contains hi, trimmed to its top len values. Otherwise it
     * takes the top len triples. For example, triples [3,4,5,9] with count 2 and rank 5 give
     * [4,5]. Returned sublists are views that callers only read.
     */
    private List<Integer> findTripleRun(DoudizhuTouchLogic.Play play, Map<Integer, Integer> counts) {
        int len = play.count > 0 ? play.count : 1;
        int hi = play.rank;
        List<Integer> triples = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            if (e.getValue() >= 3) triples.add(e.getKey());
        }
        Collections.sort(triples);
        for (List<Integer> run : splitRuns(triples)) {
            if (run.size() == len && run.get(run.size() - 1) == hi) return run;
        }
        for (List<Integer> run : splitRuns(triples)) {
            if (run.contains(hi) && run.size() >= 2) {
                if (run.size() > len) return run.subList(run.size() - len, run.size());
                return run;
            }
        }
        if (triples.size() >= len) return triples.subList(triples.size() - len, triples.size());
        return triples;
    }

    private List<List<Integer>> splitRuns(List<Integer> vals) {
        List<List<Integer>> runs = new ArrayList<>();
        if (vals.isEmpty()) return runs;
        List<Integer> cur = new ArrayList<>();
        cur.add(vals.get(0));
        for (int i = 1; i < vals.size(); i++) {
            // Integer compared with int unboxes, so this is a numeric test. For example, [3,4,5,9]
            // splits into [3,4,5] and [9]; the input must already be sorted.
            if (vals.get(i) == cur.get(cur.size() - 1) + 1) {
                cur.add(vals.get(i));
            } else {
                runs.add(cur);
                cur = new ArrayList<>();
                cur.add(vals.get(i));
            }
        }
        runs.add(cur);
        return runs;
    }

    private List<Integer> sortedKeys(Map<Integer, Integer> counts) {
        List<Integer> vals = new ArrayList<>(counts.keySet());
        Collections.sort(vals);
        return vals;
    }

    private int keyWithCount3(Map<Integer, Integer> counts) {
        // Returns a rank that has exactly three cards, in HashMap iteration order, or -1 when
        // there is none.
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            if (e.getValue() == 3) return e.getKey();
        }
        return -1;
    }

    private int keyWithCount4(Map<Integer, Integer> counts) {
        // Returns a rank that has exactly four cards, or -1 when there is none.
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            if (e.getValue() == 4) return e.getKey();
        }
        return -1;
    }

    private int mostFrequentKey(Map<Integer, Integer> counts) {
        int best = -1;
        int bestCount = -1;
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            // The highest count wins, and a tie goes to the larger rank: {5:1, 9:1} gives 9. An
            // empty map returns -1.
            if (e.getValue() > bestCount || (e.getValue() == bestCount && e.getKey() > best)) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    /**
     * Returns every rank except omit, in ascending order.
     */
    private List<Integer> keysExcept(Map<Integer, Integer> counts, int omit) {
        List<Integer> vals = new ArrayList<>();
        for (int v : counts.keySet()) {
            if (v != omit) vals.add(v);
        }
        Collections.sort(vals);
        return vals;
    }
}
