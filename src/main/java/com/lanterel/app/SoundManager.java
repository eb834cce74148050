/*
 * Plays the app's sound effects, message tones, turn cues, call rings, looping wait music and a
 * queued broadcast sequence, all from one process-wide instance built on the application context.
 * Most entry points pass through a chain of gates before creating a MediaPlayer: the mute flag,
 * the master sound switch in Prefs, a per-category switch chosen by isSoundAllowed from the
 * current screen and the resource's category, and BroadcastGate. Each kind of sound owns its own
 * player field, so a new sound of one kind stops and releases the previous one of that kind
 * without touching the others. Broadcasts go through a bounded queue that plays a cue and then
 * speech through BroadcastTts. The queue advances on callbacks or on a main-thread timeout, and a
 * sequence counter decides which of these counts. A small SoundPool holds preloaded short effects
 * for playFast.
 */
package com.lanterel.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class SoundManager {

    /**
     * Created on first use by getInstance and then reused for every later call.
     */
    private static SoundManager instance;
    /** 事件音效（raw 资源）：倒计时滴答、开局、胜、负 */
    public static final int EVT_TICK = R.raw.countdown_tick;
    public static final int EVT_START_SOUND = R.raw.deal_start;
    public static final int EVT_WIN_SOUND = R.raw.cue_win;
    public static final int EVT_LOSE_SOUND = R.raw.cue_lose;
    /**
     * Set by setMuted. In the shown code only playById reads it, so it silences playById,
     * playByName and the fixed-cue wrappers, but not playRaw, playFast, turn cues, broadcasts, the
     * wait loop or completion playback.
     */
    private static volatile boolean muted = false;

    /** 牌桌类界面:在这些界面里音效按"房间音效"开关判定(scene 1) */
    private static final HashSet<String> tableActivities = new HashSet<>(Arrays.asList(
        "MahjongActivity", "MahjongTouchActivity", "DouDizhuActivity",
        "DoudizhuTouchActivity", "PaoDeKuaiActivity", "PaoDeKuaiTouchActivity",
        "JinhuaActivity", "BlackjackActivity", "ShidianbanActivity",
        "NiuniuActivity", "SangongActivity"));
    /** 下注类界面:在这些界面里音效按"实时下注"开关判定(scene 2) */
    private static final HashSet<String> betActivities = new HashSet<>(Arrays.asList(
        "GamePlayActivity", "NumberPlateActivity", "ZodiacActivity",
        "ZodiacHallActivity",
        "CarRaceActivity", "TurntableActivity", "FruitMachineActivity",
        "GuessNumberActivity", "SmashEggActivity", "HorseRaceActivity",
        "BeastArenaActivity", "MonkeyActivity"));
    /** 资源名以这些前缀开头的音效归为牌桌类(CAT 1) */
    private static final String[] tableSoundPrefixes = {
        "mj", "ddz", "pdk", "boy_", "girl_", "four_boy_", "four_girl_"};
    /**
     * Exact resource names that count as table sounds (category 1) alongside the prefix list;
     * categoryOf checks this set only after the red packet, message and game sets.
     */
    private static final HashSet<String> actionResNames = new HashSet<>(Arrays.asList(
        "chupai", "maichu", "ting", "gncp", "gncp1"));
    /**
     * Exact names that categoryOf maps to category 2, governed by the bet-sound switch when the
     * current screen is neither a table nor a bet screen.
     */
    private static final HashSet<String> gameSoundNames = new HashSet<>(Arrays.asList(
        "dice_shake", "number_game", "shuziyx", "zodiac_win", "zodiac_lose",
        "turntable", "turntable_lose", "car_race", "horse_race", "horse_race_lose",
        "sgj", "sgj_lose", "smash_win", "smash_lose",
        "arena_applause", "arena_win", "arena_lose", "arena_tour_win", "arena_tour_lose"));
    /**
     * Names mapped to category 3; playById sends these to playMessage instead of the one-shot
     * player.
     */
    private static final HashSet<String> chatSoundNames = new HashSet<>(Arrays.asList("sjxx", "at_me", "pat"));
    /**
     * Names mapped to category 4, which also play on the message player.
     */
    private static final HashSet<String> friendSoundNames = new HashSet<>(Arrays.asList("new_message", "friend_apply"));

    /**
     * Screen kind written by setScreen: 0 for any other screen, 1 for table screens, 2 for bet
     * screens. It is static and volatile because every instance call that runs isSoundAllowed
     * reads it.
     */
    private static volatile int scene = 0;

    /**
     * Decides only the per-category switch; the master switch and BroadcastGate are checked by
     * callers. Red packet and message categories are tested first, so their own switches apply on
     * every screen; after that the screen kind overrides the sound's category. Example: dice_shake
     * (category 2) played while scene is 1 follows the table switch, while on a neutral screen it
     * follows the bet switch. Uncategorised sounds on neutral screens are always allowed.
     */
    private boolean isSoundAllowed(int resId) {
        int cat = categoryOf(resId);
        // 红包音效:独立开关
        if (cat == 5) return Prefs.getRedPacketSound(context);
        // 消息类:聊天总开关与对应的消息开关同时开启才播放
        if (cat == 3) return Prefs.getChatSound(context) && Prefs.getWorldMsgSound(context);
        if (cat == 4) return Prefs.getChatSound(context) && Prefs.getFriendMsgSound(context);
        // 场景优先:牌桌界面按"房间音效",下注界面按"实时下注";其它界面按音效分类
        if (scene == 1) return Prefs.getTableSound(context);
        if (scene == 2) return Prefs.getBetSound(context);
        if (cat == 1) return Prefs.getTableSound(context);
        if (cat == 2) return Prefs.getBetSound(context);
        return true;
    }

    /** 进入/离开某个 Activity 时上报界面,用于决定音效分类开关挡哪一组 */
    public static void setScreen(String activitySimpleName) {
        // A null name, or one in neither set, resets the scene to 0, so reporting any non-game
        // screen clears the game scene.
        int s = 0;
        if (activitySimpleName != null) {
            if (tableActivities.contains(activitySimpleName)) s = 1;
            else if (betActivities.contains(activitySimpleName)) s = 2;
        }
        scene = s;
    }

    /** 当前是否处于牌桌或下注界面 */
    public static boolean isInGame() {
        return scene == 1 || scene == 2;
    }

    /** 资源分类缓存:1=牌桌类,2=下注游戏类,3=世界消息类,4=好友消息类,5=红包,0=其它 */
    private final HashMap<Integer, Integer> categoryCache = new HashMap<>();

    /**
     * Maps a raw resource ID to a category by its entry name and caches the result per ID,
     * including 0, so the name lookup runs once per ID. Exact-name sets are tried before the
     * prefix check, so a name in gameSoundNames stays category 2 even if it began with a table
     * prefix. Example: boy_pass is in no set but starts with boy_, giving 1.
     */
    private int categoryOf(int resId) {
        Integer cached = categoryCache.get(resId);
        if (cached != null) return cached;
        int cat = 0;
        String name = null;
        // getResourceEntryName throws for an ID that does not exist; the Throwable is swallowed,
        // so such IDs fall through to category 0 and are cached as 0.
        try { name = context.getResources().getResourceEntryName(resId); } catch (Throwable ignore) {}
        if (name != null) {
            if ("open_redpacket".equals(name)) cat = 5;
            else if (chatSoundNames.contains(name)) cat = 3;
            else if (friendSoundNames.contains(name)) cat = 4;
            else if (gameSoundNames.contains(name)) cat = 2;
            else if (actionResNames.contains(name) || startsWithAny(name, tableSoundPrefixes)) cat = 1;
        }
        categoryCache.put(resId, cat);
        return cat;
    }

    /**
     * Linear scan in array order; an empty prefix array gives false.
     */
    private static boolean startsWithAny(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Application context taken in the constructor, so the long-lived singleton does not hold on
     * to an Activity.
     */
    private final Context context;
    private SoundPool soundPool;
    /**
     * One player per sound kind: oneShotPlayer for playOneShot, pkWaitPlayer for the looping wait
     * sound, cuePlayer for turn cues, broadcastPlayer for the queued cue now playing, and
     * messagePlayer for message tones. Each field points at the player currently sounding and is
     * cleared when that player completes, errors or is replaced.
     */
    private MediaPlayer oneShotPlayer, pkWaitPlayer, cuePlayer, broadcastPlayer, messagePlayer;
    /** 广播队列项:提示音资源 + 朗读文本 + 提示音结束后的回调 */
    private static final class QueueItem {
        /**
         * A resId of 0 means the item has no cue, a null or empty text means no speech, and onDone
         * may be null.
         */
        final int resId;
        final String text;
        final Runnable onDone;
        QueueItem(int resId, String text, Runnable onDone) {
            this.resId = resId; this.text = text; this.onDone = onDone;
        }
    }
    /**
     * Pending broadcasts, guarded by synchronizing on the deque itself; the item now playing has
     * already been polled out and is not counted.
     */
    private final ArrayDeque<QueueItem> queue = new ArrayDeque<>();
    /**
     * Set inside the queue lock when a chain of items starts and cleared when playNext finds the
     * queue empty or cancelQueue runs. While it is true, enqueueBroadcast only appends.
     */
    private boolean playing = false;
    /** 每条广播的超时保护:回调缺失时强制推进队列,超时按文本长度估算 */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bumped when an item starts, and again when it finishes, times out or the queue is cancelled.
     * Callbacks carry the value they started with and are ignored once it no longer matches, so a
     * late speech callback and a timeout cannot both advance the queue.
     */
    private int sequence = 0;
    /**
     * Pending timeout Runnable on the main-thread handler, kept so cancelTimeout can remove it.
     */
    private Runnable timeoutTask;
    /**
     * Item whose onDone has not run yet; runCurrentOnDone clears it before running the callback,
     * so each item's callback runs at most once.
     */
    private QueueItem currentItem;
    /**
     * Extra slack added to every estimated broadcast duration.
     */
    private static final long DRAIN_MS = 3000;
    /**
     * Key and time of the last accepted debounced gift broadcast, guarded by synchronized(this).
     */
    private String lastKey = "";
    private long lastKeyTime = 0;

    // ====== SoundPool ======
    private final Object poolLock = new Object();
    private boolean poolReady = false;
    /**
     * Filled by loadSound when load returns a nonzero ID; playFast treats a missing entry as a
     * sound that has not been loaded yet.
     */
    private final SparseIntArray loadedIds = new SparseIntArray(); // resId → soundId
    private final SparseIntArray loadedStatus = new SparseIntArray(); // soundId → 1=loaded OK

    private SoundManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) instance = new SoundManager(context);
        return instance;
    }

    public static void setMuted(boolean value) { muted = value; }

    // ========== 无等待播放 ==========

    /** 按资源 ID 播放，总是立即播放，不等待 */
    public void playById(int resId) {
        // A zero ID means no sound. Muting stops everything on this path, message tones included.
        if (resId == 0 || muted) return;
        // 消息类(CAT 3/4)走消息专用通道 playMessage,只看各自的消息开关,不看总开关与广播闸
        if (isChatCategory(resId)) {
            if (isSoundAllowed(resId)) playMessage(resId, 1.0f);
            // Returns even when the message switch is off, so a message sound never falls through
            // to the one-shot player.
            return;
        }
        // Remaining gates in order: master switch, scene or category switch, then BroadcastGate;
        // failing any of them drops the sound without logging.
        if (!Prefs.getSoundEnabled(context)) return;
        if (!isSoundAllowed(resId)) return;
        if (!BroadcastGate.shouldBroadcast(context)) return;
        playOneShot(resId, 1.0f);
    }

    /** 按资源 ID 播放，不做分类开关判定，只看总开关与广播闸 */
    public void playRaw(int resId) {
        // Skips isSoundAllowed and the mute flag, so only the master switch and BroadcastGate can
        // stop it.
        if (resId == 0 || !Prefs.getSoundEnabled(context)) return;
        if (!BroadcastGate.shouldBroadcast(context)) return;
        playOneShot(resId, 1.0f);
    }

    /** 按 raw 资源名播放，走 playById 的判定 */
    public void playByName(String name) {
        // The master switch is tested here before the lookup, so even a message sound played by
        // name needs it, unlike the same sound passed by ID to playById.
        if (name == null || name.isEmpty() || !Prefs.getSoundEnabled(context)) return;
        // getIdentifier returns 0 when no raw resource has that name.
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) {
            Log.w("SoundManager", "playByName: 未找到 raw 资源 name=" + name);
            return;
        }
        playById(resId);
    }

    /** 消息类音效(CAT 3 世界消息/CAT 4 好友消息) */
    private boolean isChatCategory(int resId) {
        int cat = categoryOf(resId);
        return cat == 3 || cat == 4;
    }

    /** 消息音效——独立 MediaPlayer，新消息会替换上一条消息音效 */
    private void playMessage(int musicResId, float volume) {
        // Replaces any message tone still playing: the old player is stopped and released before
        // the new one is created with USAGE_MEDIA. The volume is the stored percentage times the
        // volume argument, clamped to 0..1; a stored 80 with 1.0 gives 0.8, and a stored 120 gives
        // 1.0.
        try {
            if (messagePlayer != null) {
                // stop and release are wrapped separately, so a player in a bad state is still
                // released and the field still cleared.
                try { messagePlayer.stop(); } catch (Exception ignored) {}
                try { messagePlayer.release(); } catch (Exception ignored) {}
                messagePlayer = null;
            }
            MediaPlayer m = create(musicResId, AudioAttributes.USAGE_MEDIA);
            if (m == null) {
                Log.e("SoundManager", "playMessageOneShot: MediaPlayer.create returned null for resId=" + musicResId);
                return;
            }
            // Both listeners release the finished player but clear the field only if it still
            // points to that player, so a newer tone started in the meantime is left alone.
            m.setOnCompletionListener(mp -> onMessageDone(mp));
            m.setOnErrorListener((mp, what, extra) -> onMessageError(mp, what, extra));
            float v = Math.max(0f, Math.min(1f, Prefs.getSoundVolume(context) / 100f * volume));
            try { m.setVolume(v, v); } catch (Exception ignored) {}
            messagePlayer = m;
            m.start();
        } catch (Exception e) {
            Log.e("SoundManager", "play message sound failed", e);
        }
    }

    private void onMessageDone(MediaPlayer mp) { if (messagePlayer == mp) messagePlayer = null; mp.release(); }
    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private boolean onMessageError(MediaPlayer mp, int what, int extra) {
        Log.e("SoundManager", "playMessageOneShot error what=" + what + " extra=" + extra);
        if (messagePlayer == mp) messagePlayer = null;
        mp.release();
        return true;
    }

    /**
     * 单发短音效走独立 MediaPlayer，新音效会替换上一条；音量走持久化 Prefs.getSoundVolume。
     * 广播队列用自己的 broadcastPlayer，不占此处
     */
    private void playOneShot(int musicResId, float volume) {
        // Same replace-then-create pattern as playMessage but with USAGE_GAME and its own field,
        // so a game effect cuts off the previous game effect and leaves a message tone playing.
        try {
            if (oneShotPlayer != null) {
                try { oneShotPlayer.stop(); } catch (Exception ignored) {}
                try { oneShotPlayer.release(); } catch (Exception ignored) {}
                oneShotPlayer = null;
            }
            MediaPlayer m = create(musicResId, AudioAttributes.USAGE_GAME);
            if (m == null) {
                Log.e("SoundManager", "playOneShot: MediaPlayer.create returned null for resId=" + musicResId);
                return;
            }
            m.setOnCompletionListener(mp -> onOneShotDone(mp));
            m.setOnErrorListener((mp, what, extra) -> onOneShotError(mp, what, extra));
            // volume=1.0 时直接用全局音量;小于 1 时按相对系数缩放
            if (volume >= 1.0f) {
                applyVolume(m);
            } else {
                // Example: a volume argument of 0.5 with a stored volume of 60 gives 0.3.
                float v = Math.max(0f, Math.min(1f, Prefs.getSoundVolume(context) / 100f * volume));
                try { m.setVolume(v, v); } catch (Exception ignored) {}
            }
            oneShotPlayer = m;
            m.start();
        } catch (Exception e) {
            Log.e("SoundManager", "play sound failed", e);
        }
    }

    private void onOneShotDone(MediaPlayer mp) { if (oneShotPlayer == mp) oneShotPlayer = null; mp.release(); }
    private boolean onOneShotError(MediaPlayer mp, int what, int extra) {
        Log.e("SoundManager", "playOneShot error what=" + what + " extra=" + extra);
        if (oneShotPlayer == mp) oneShotPlayer = null;
        mp.release();
        return true;
    }

    // ---- 普通音效（无等待，经 playById 按分类开关判定） ----
    public void playLoseCue() { playById(R.raw.cue_lose); }
    /**
     * Each wrapper passes a fixed raw resource to playById, so all of them obey the mute flag,
     * master switch, scene or category switch and BroadcastGate. A wrapper whose resource name is
     * in a category set, such as arena_lose, follows that category's switch on neutral screens.
     */
    public void playWinCue() { playById(R.raw.cue_win); }
    public void playBigWin() { playById(R.raw.cue_big); }
    public void playJackpot() { playById(R.raw.cue_sevenup); }
    public void playDealStart() { playById(R.raw.deal_start); }
    public void playBetPlaced() { playById(R.raw.bet_placed); }
    public void playChipStack() { playById(R.raw.chip_stack); }
    public void playCountdown() { playById(R.raw.countdown); }
    public void playWinTick() { playById(R.raw.win_tick); }
    public void playCoinDrop() { playById(R.raw.coin_drop); }
    public void playCountdownTick() { playById(R.raw.countdown_tick); }
    public void playReveal() { playById(R.raw.reveal); }
    public void playShuffle() { playById(R.raw.shuffle); }
    public void playRoundEnd() { playById(R.raw.round_end); }
    public void playSettle() { playById(R.raw.settle); }
    public void playNotice() { playById(R.raw.notice); }
    public void playGameCoin() { playById(R.raw.clang); }
    public void playAlert() { playById(R.raw.alert); }
    public void playClick() { playById(R.raw.click); }
    public void playTap() { playById(R.raw.tap); }
    public void playSwap() { playById(R.raw.swap); }
    public void playDing() { playById(R.raw.ding); }
    public void playBuzz() { playById(R.raw.buzz); }
    public void playArenaLose() { playById(R.raw.arena_lose); }
    public void playFanfare() { playById(R.raw.rpg_levelup); }
    public void playArenaTourLose() { playById(R.raw.arena_tour_lose); }
    public void playChime() { playById(R.raw.chime); }
    public void playArenaTourWin() { playById(R.raw.arena_tour_win); }
    public void playDraw() { playById(R.raw.draw); }
    public void playArenaWin() { playById(R.raw.arena_win); }
    public void playThud() { playById(R.raw.thud); }
    public void playTwinkle() { playById(R.raw.twinkle); }
    public void playRing() { playById(R.raw.ring); }
    public void playWhoosh() { playById(R.raw.whoosh); }
    public void playPop() { playById(R.raw.pop); }
    public void playSparkle() { playById(R.raw.sparkle); }
    public void playCheer() { playById(R.raw.cheer); }
    public void playCrowd() { playById(R.raw.crowd); }
    public void playSlide() { playById(R.raw.slide); }
    public void playRise() { playById(R.raw.rise); }
    public void playSpin() { playById(R.raw.spin); }
    public void playPulse() { playById(R.raw.pulse); }
    public void playBell() { playById(R.raw.bell); }
    public void playTick() { playById(R.raw.tick); }
    public void playSwipe() { playById(R.raw.swipe); }
    public void playStart() { playById(R.raw.start); }
    public void playHighlight() { playById(R.raw.highlight); }

    /** 轮到某玩家出牌的提示音，独立播放器，新提示替换上一条 */
    public void playTurnCue(int musicResId) {
        // Gates match playById except for the mute flag and the message routing; a new cue stops
        // and replaces the previous one on cuePlayer.
        if (musicResId == 0 || !Prefs.getSoundEnabled(context) || !isSoundAllowed(musicResId)) return;
        if (!BroadcastGate.shouldBroadcast(context)) return;
        try {
            if (cuePlayer != null) {
                try { cuePlayer.stop(); } catch (Exception ignored) {}
                try { cuePlayer.release(); } catch (Exception ignored) {}
                cuePlayer = null;
            }
            android.media.MediaPlayer p = create(musicResId, AudioAttributes.USAGE_GAME);
            if (p == null) {
                android.util.Log.e("SoundManager", "playTurnCue: MediaPlayer.create returned null for resId=" + musicResId);
                return;
            }
            p.setOnCompletionListener(mp -> onTurnCueDone(mp));
            p.setOnErrorListener((mp, what, extra) -> onCueError(mp, what, extra));
            applyVolume(p);
            cuePlayer = p;
            p.start();
        } catch (Exception e) { android.util.Log.e("SoundManager", "playTurnCue failed", e); }
    }

    private void onTurnCueDone(MediaPlayer mp) { if (cuePlayer == mp) cuePlayer = null; mp.release(); }
    private boolean onCueError(MediaPlayer mp, int what, int extra) {
        Log.e("SoundManager", "playTurnCue error what=" + what + " extra=" + extra);
        if (cuePlayer == mp) cuePlayer = null;
        mp.release();
        return true;
    }

    /** 来电铃声：不看任何开关，固定满音量 */
    public void playCallRing(int musicResId) {
        // Call rings are not stored in a field. Each call plays on its own player, earlier rings
        // keep going, and stopSelfOnly cannot stop them. Release happens only in the listeners.
        if (musicResId == 0) return;
        try {
            android.media.MediaPlayer p = create(musicResId, AudioAttributes.USAGE_GAME);
            if (p == null) {
                android.util.Log.e("SoundManager", "playCallRing: MediaPlayer.create returned null for resId=" + musicResId);
                return;
            }
            p.setOnCompletionListener(mp -> mp.release());
            p.setOnErrorListener((mp, what, extra) -> {
                android.util.Log.e("SoundManager", "playCallRing error what=" + what + " extra=" + extra);
                mp.release();
                return true;
            });
            try {
                p.setVolume(1.0f, 1.0f);
            } catch (Exception ignored) {}
            p.start();
        } catch (Exception e) { android.util.Log.e("SoundManager", "playCallRing failed", e); }
    }

    // ---- 好友上线提示音（受 Prefs.getFriendOnlineSound 管控）----
    public void playFriendOnline() {
        // Needs the master switch and the friend-online switch, then plays on the message player.
        // It therefore replaces a chat tone still playing, and neither mute nor BroadcastGate
        // applies.
        if (!Prefs.getSoundEnabled(context) || !Prefs.getFriendOnlineSound(context)) return;
        playMessage(R.raw.friend_online, 1.0f);
    }
    /**
     * Queues the world cue through the broadcast queue, so cb runs after the cue finishes, fails
     * or is dropped, or immediately when the gate is closed.
     */
    public void playQueuedRing(Runnable cb) { playQueuedCue(R.raw.advanced, cb); }

    /** 广播提示音：只受广播闸管控，每次独立 MediaPlayer，播完自行释放 */
    public void playBroadcast(int musicResId) {
        // Neither mute, the master switch nor any category switch applies here. Each call gets its
        // own player with no field, so overlapping broadcasts sound together instead of replacing
        // each other.
        if (musicResId == 0 || !BroadcastGate.shouldBroadcast(context)) return;
        try {
            android.media.MediaPlayer p = create(musicResId, AudioAttributes.USAGE_GAME);
            if (p == null) {
                android.util.Log.e("SoundManager", "playBroadcast: MediaPlayer.create returned null for resId=" + musicResId);
                return;
            }
            p.setOnCompletionListener(mp -> mp.release());
            p.setOnErrorListener((mp, what, extra) -> {
                android.util.Log.e("SoundManager", "playBroadcast error what=" + what + " extra=" + extra);
                mp.release();
                return true;
            });
            applyVolume(p);
            p.start();
        } catch (Exception e) { android.util.Log.e("SoundManager", "playBroadcast sound failed", e); }
    }
    public void playWorldBroadcast() { playBroadcast(R.raw.advanced); }

    /** 按 raw 资源名播放广播提示音 */
    public void playBroadcastByName(String name) {
        if (name == null || name.isEmpty()) return;
        // An unknown name yields ID 0, which playBroadcast ignores.
        playBroadcast(context.getResources().getIdentifier(name, "raw", context.getPackageName()));
    }

    /** 按广播类型播放：世界广播/拍卖/求婚/礼物共用世界广播提示音，其它类型按同名 raw 资源 */
    public void playBroadcastKind(String type) {
        // Four types share the world cue. Any other string is looked up as a raw resource name and
        // is dropped without sound if none exists, since getIdentifier then gives 0.
        if (type == null) return;
        switch (type) {
            case "world_broadcast":
                playWorldBroadcast();
                return;
            case "auction":
                playWorldBroadcast();
                return;
            case "propose":
                playWorldBroadcast();
                return;
            case "gift":
                playWorldBroadcast();
                return;
            default:
                playBroadcast(context.getResources().getIdentifier(type, "raw", context.getPackageName()));
                return;
        }
    }

    // ====== SoundPool — 预加载的短音效 ======

    private static final int[] preloadIds = {
        R.raw.system_notice,
        R.raw.new_record,
        R.raw.applause,
        R.raw.old_coin,
        R.raw.beep,
    };

    /**
     * Creates the pool once, with at most 8 streams, and starts loading every preload resource.
     * Loading finishes asynchronously through onSoundLoaded. If building throws, soundPool is left
     * null, playFast returns, and a later call tries again.
     */
    private void initSoundPool() {
        if (soundPool != null) return;
        try {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            // Set before any load is started, so completions of the preloads are not missed.
            soundPool.setOnLoadCompleteListener(this::onSoundLoaded);
            for (int id : preloadIds) loadSound(id);
        } catch (Throwable ignored) { soundPool = null; }
    }

    private void loadSound(int resId) {
        if (soundPool == null) return;
        // A zero ID is not stored, so the next playFast for this resource tries to load it again.
        try { int sid = soundPool.load(context, resId, 1); if (sid != 0) loadedIds.put(resId, sid); }
        catch (Throwable ignored) {}
    }

    /**
     * Status 0 means the load succeeded; only then is the sound ID marked playable. A failed load
     * stays recorded in loadedIds without a status, so playFast finds the ID but does not play it.
     */
    private void onSoundLoaded(SoundPool pool, int sampleId, int status) {
        if (status == 0) {
            synchronized (poolLock) {
                loadedStatus.put(sampleId, 1);
                poolReady = true;
            }
        }
    }

    /** 快速播放（SoundPool）；尚未加载的音效先加载，本次不播放 */
    private void playFast(int resId) {
        // Each resource moves through three steps. The first call only starts the load and
        // returns. Calls made before onSoundLoaded reports success play nothing. Later calls play
        // at the stored volume on both channels, with no loop and at normal rate. Preloaded
        // resources skip the first step once initSoundPool has run.
        if (!Prefs.getSoundEnabled(context)) return;
        if (!isSoundAllowed(resId)) return;
        if (!BroadcastGate.shouldBroadcast(context)) return;
        initSoundPool();
        if (soundPool == null) return;
        int soundId;
        boolean ready;
        // The ID and its status are read under poolLock because onSoundLoaded writes the status
        // under the same lock.
        synchronized (poolLock) {
            soundId = loadedIds.get(resId, 0);
            ready = soundId != 0 && loadedStatus.get(soundId, 0) == 1;
        }
        if (soundId == 0) { loadSound(resId); return; }
        if (ready) {
            try { soundPool.play(soundId, currentVolume(), currentVolume(), 0, 0, 1.0f); }
            catch (Throwable ignored) {}
        }
    }

    // ---- SoundPool 音效 ----
    public void playSystemNotice() { playFast(R.raw.system_notice); }
    /**
     * These wrappers use the preloaded resources, so once loading has finished they play on their
     * first call.
     */
    public void playBetSuccess() { playFast(R.raw.new_record); }
    public void playApplause() { playFast(R.raw.applause); }
    public void playCoinCollect() { playFast(R.raw.old_coin); }
    public void playBeep() { playFast(R.raw.beep); }
    /**
     * Lets callers create the pool and start the preloads ahead of the first playFast; with the
     * master switch off nothing is created here.
     */
    public void initSoundPoolIfEnabled() {
        if (!Prefs.getSoundEnabled(context)) return;
        initSoundPool();
    }

    // ========== 带完成回调的播放 ==========

    private MediaPlayer tablePlayer;
    /**
     * Callback belonging to the player in tablePlayer, kept so that stopping or replacing that
     * player still runs it; the completion and error listeners clear it first so it is not run a
     * second time.
     */
    private Runnable tableOnDone;

    /**
     * Stops and releases the current completion player, then runs its pending callback. Both
     * fields are cleared before the callback runs, so a callback that starts a new completion
     * sound is not undone by this call.
     */
    private void stopTablePlayer() {
        if (tablePlayer != null) {
            try { if (tablePlayer.isPlaying()) tablePlayer.stop(); } catch (Exception ignored) {}
            try { tablePlayer.release(); } catch (Exception ignored) {}
            tablePlayer = null;
            Runnable r = tableOnDone;
            tableOnDone = null;
            if (r != null) r.run();
        }
    }

    /**
     * A prepared player, or null. The attributes (USAGE_GAME for effects, USAGE_MEDIA for message
     * and broadcast cues, CONTENT_TYPE_SONIFICATION) go to create, since they take effect only when
     * set before prepare.
     */
    private MediaPlayer create(int musicResId, int usage) {
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return MediaPlayer.create(context, musicResId, aa, am.generateAudioSessionId());
    }

    /**
     * Stored volume as a fraction clamped to 0..1: 75 gives 0.75, a negative value gives 0.
     */
    private float currentVolume() { return Math.max(0f, Math.min(1f, Prefs.getSoundVolume(context) / 100f)); }

    /** 应用用户设置的总音量 */
    private void applyVolume(MediaPlayer player) {
        if (player == null) return;
        // Same clamp as currentVolume; a setVolume failure is ignored so the caller can still
        // start the player.
        float v = Math.max(0f, Math.min(1f, Prefs.getSoundVolume(context) / 100f));
        try { player.setVolume(v, v); } catch (Exception ignored) {}
    }

    /** 广播队列中的提示音，结束或失败时都执行 onDone */
    private void playCue(int musicResId, Runnable onDone) {
        // onDone runs on every outcome: right away when creation returns null or throws, otherwise
        // from the completion or error listener.
        try {
            MediaPlayer player = create(musicResId, AudioAttributes.USAGE_MEDIA);
            if (player == null) {
                Log.e("SoundManager", "广播音效 create 失败 resId=" + musicResId);
                runSafely(onDone);
                return;
            }
            // Stored before start so stopBroadcast, called from a timeout or cancelQueue, can stop
            // this cue.
            broadcastPlayer = player;
            player.setOnCompletionListener(p -> onBroadcastDone(onDone, p));
            player.setOnErrorListener((p, what, extra) -> onBroadcastError(onDone, p, what, extra));
            applyVolume(player);
            player.start();
        } catch (Exception e) {
            Log.e("SoundManager", "广播音效播放失败", e);
            runSafely(onDone);
        }
    }

    private void onBroadcastDone(Runnable onDone, MediaPlayer p) {
        if (broadcastPlayer == p) broadcastPlayer = null;
        p.release();
        runSafely(onDone);
    }

    /**
     * Returning true suppresses the completion callback, so onDone is not run a second time.
     */
    private boolean onBroadcastError(Runnable onDone, MediaPlayer p, int what, int extra) {
        Log.e("SoundManager", "广播音效错误 what=" + what + " extra=" + extra);
        if (broadcastPlayer == p) broadcastPlayer = null;
        p.release();
        runSafely(onDone);
        return true;
    }

    /** 礼物广播入队：sound 为 raw 资源名，text 为朗读文案；受广播闸管控 */
    public void playGiftBroadcast(String soundName, String text) {
        // A null text becomes empty so the checks and the log below can use it directly.
        if (text == null) text = "";
        if (!BroadcastGate.shouldBroadcast(context)) {
            Log.i("SoundManager", "礼物广播被静音闸拦下(锁屏或后台广播开关关闭): " + text);
            return;
        }
        int resId;
        // A missing or unknown sound name gives ID 0, and the broadcast still goes ahead as speech
        // only if there is text. Example: an unknown sound with the text thanks queues a text-only
        // item, while an unknown sound with empty text is dropped.
        if (soundName != null && !soundName.isEmpty()) {
            resId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (resId == 0) {
                Log.w("SoundManager", "礼物广播音效资源缺失: " + soundName);
            }
        } else {
            resId = 0;
        }
        if (resId == 0 && text.isEmpty()) {
            Log.w("SoundManager", "礼物广播既无可用音效也无文案，跳过");
            return;
        }
        // The logged size assumes the item is added to the current queue; if the queue is full,
        // the oldest item is dropped first and the real size stays 8.
        Log.i("SoundManager", "礼物广播入队: sound=" + soundName + " res=" + resId
                + " 队列=" + (queue.size() + 1)
                + (!text.isEmpty() ? " 文案=" + text : ""));
        enqueueBroadcast(resId, text, null);
    }

    /** 同 playGiftBroadcast，但 3 秒内相同的音效+文案只入队一次 */
    public void playGiftBroadcastDebounced(String soundName, String text) {
        // The key joins both parts with a separator, treating null as empty; when both parts are
        // empty the key is just the separator and the call returns. A repeat of the same key
        // within 3000 ms is dropped, and the time only moves on accepted calls. Repeats every
        // second are therefore dropped at 1 s and 2 s and accepted again at 3 s.
        String key = (soundName == null ? "" : soundName) + "|" + (text == null ? "" : text);
        if (key.equals("|")) return;
        // Synchronized on this so two threads with the same key cannot both pass the check.
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (key.equals(lastKey) && now - lastKeyTime < 3000L) return;
            lastKey = key;
            lastKeyTime = now;
        }
        // Runs outside the lock. A call recorded here can still be stopped by the gate inside, and
        // it still counts toward the debounce window.
        playGiftBroadcast(soundName, text);
    }

    /** 提示音排入广播队列，依次播放 */
    public void playQueuedCue(int musicResId, Runnable onDone) {
        // Both early exits run onDone right away, so the caller's continuation still happens when
        // nothing is queued.
        if (musicResId == 0) {
            runSafely(onDone);
            return;
        }
        if (!BroadcastGate.shouldBroadcast(context)) {
            runSafely(onDone);
            return;
        }
        enqueueBroadcast(musicResId, null, onDone);
    }

    /** 入队，最多保留 8 条，满时丢弃最旧一条（仍执行其回调）；空闲时开始播放 */
    private void enqueueBroadcast(int resId, String text, Runnable onDone) {
        // Drops the oldest items while 8 are queued and runs each dropped callback so its caller
        // is still notified; with 8 queued, one is dropped and the new item brings it back to 8.
        // The playing flag is tested and set inside the lock, so of two concurrent enqueues on an
        // idle queue only one calls playNext.
        synchronized (queue) {
            while (queue.size() >= 8) {
                QueueItem dropped = queue.pollFirst();
                if (dropped != null) {
                    Log.w("SoundManager", "广播队列已满(8)，丢弃最旧一条: "
                            + (dropped.text == null ? "" : dropped.text));
                    runSafely(dropped.onDone);
                }
            }
            queue.addLast(new QueueItem(resId, text, onDone));
            if (playing) return;
            playing = true;
        }
        // Called after the lock is released; playNext takes the lock itself to poll.
        playNext();
    }

    /**
     * Runs one item. It claims a new sequence number, arms a timeout sized by estimateDuration,
     * and plays the cue if there is one. The item's onDone runs once the cue ends, then the text
     * is spoken, and only the speech callback or the timeout moves on to the next item. An empty
     * queue clears playing and any timeout, ending the chain.
     */
    private void playNext() {
        QueueItem next;
        synchronized (queue) {
            next = queue.pollFirst();
            if (next == null) { playing = false; cancelTimeout(); return; }
        }
        final int seq = ++sequence;
        final QueueItem item = next;
        currentItem = item;
        scheduleTimeout(seq, estimateDuration(item));
        final Runnable advance = () -> onStepDone(seq);
        final Runnable runTts = () -> playQueued(item, advance);
        // The currentItem check keeps onDone from running twice if the timeout or cancelQueue has
        // already run it.
        final Runnable afterCue = () -> { if (currentItem == item) runCurrentOnDone(); runTts.run(); };
        // With no cue, the item's callback and the speech start at once.
        if (item.resId == 0) afterCue.run();
        else playCue(item.resId, afterCue);
    }

    private void onStepDone(int seq) {
        advanceIfCurrent(seq);
    }

    /**
     * Only the callback carrying the current sequence advances. Bumping the sequence first makes a
     * second callback for the same item, or its timeout, do nothing.
     */
    private void advanceIfCurrent(int seq) {
        if (seq != sequence) return;
        sequence++;
        cancelTimeout();
        playNext();
    }

    /** 总超时 = 提示音(有则 12s) + 朗读(无文本 2s，否则每字 260ms，限 15s~90s) + 缓冲 */
    private long estimateDuration(QueueItem item) {
        // Example: a cue plus 100 characters gives 12000 + 26000 + 3000 = 41000 ms; 10 characters
        // clamp up to 15000, giving 30000 ms with a cue; 500 characters clamp down to 90000; no
        // cue and no text gives 2000 + 3000 = 5000 ms.
        long cue = item.resId == 0 ? 0L : 12000L;
        int len = item.text == null ? 0 : item.text.length();
        long tts = len == 0 ? 2000L : Math.max(15000L, Math.min(90000L, len * 260L));
        return cue + tts + DRAIN_MS;
    }

    private void playQueued(QueueItem item, Runnable onDone) {
        // Items without text advance at once. Otherwise BroadcastTts gets the advance callback,
        // and if speak throws the queue advances directly instead of waiting for the timeout.
        if (item.text == null || item.text.isEmpty()) { onDone.run(); return; }
        try {
            BroadcastTts.getInstance(context).speak(item.text, onDone);
        } catch (Exception e) {
            Log.e("SoundManager", "广播朗读失败", e);
            onDone.run();
        }
    }

    /**
     * Catches Throwable so a failing caller callback cannot interrupt the queue or player cleanup
     * that follows it.
     */
    private static void runSafely(Runnable onDone) {
        if (onDone == null) return;
        try { onDone.run(); } catch (Throwable ignored) {}
    }

    private void runCurrentOnDone() {
        QueueItem it = currentItem;
        currentItem = null;
        if (it != null) runSafely(it.onDone);
    }

    /**
     * Clears the field before stopping and does not run the cue's onDone; callers handle the
     * current item through runCurrentOnDone.
     */
    private void stopBroadcast() {
        MediaPlayer p = broadcastPlayer;
        broadcastPlayer = null;
        if (p != null) {
            try { p.stop(); } catch (Exception ignored) {}
            try { p.release(); } catch (Exception ignored) {}
        }
    }

    /** 清空广播队列（执行各项回调）并停止当前广播 */
    private void cancelQueue() {
        // The copy lets the drained callbacks run outside the lock. The current item's onDone
        // still runs once through runCurrentOnDone after its cue is stopped.
        java.util.ArrayList<QueueItem> drained;
        synchronized (queue) { drained = new java.util.ArrayList<>(queue); queue.clear(); }
        for (QueueItem it : drained) runSafely(it.onDone);
        cancelTimeout();
        sequence++;          // 使当前项的超时/完成回调失效
        stopBroadcast();
        runCurrentOnDone();
        playing = false;
    }

    /** 停止带回调的音效、广播队列与出牌提示音 */
    public void stopSelfOnly() {
        // Stops in order: the completion sound with its callback, then the queue with all pending
        // callbacks, then the turn cue. Message tones, one-shot effects, the looping wait sound
        // and playBroadcast players are not touched here.
        stopTablePlayer();
        cancelQueue();
        if (cuePlayer != null) {
            try { cuePlayer.stop(); } catch (Exception ignored) {}
            try { cuePlayer.release(); } catch (Exception ignored) {}
            cuePlayer = null;
        }
    }

    /**
     * Only one timeout is pending at a time. The Runnable captures seq, so a timeout for an item
     * that has already advanced does nothing.
     */
    private void scheduleTimeout(int seq, long delay) {
        cancelTimeout();
        timeoutTask = () -> onTimeout(seq, delay);
        handler.postDelayed(timeoutTask, delay);
    }

    /**
     * Runs on the main thread through handler and forces the queue on. It claims the sequence so
     * late callbacks are ignored, stops a cue still playing, runs the item's onDone if the cue
     * never finished, and starts the next item.
     */
    private void onTimeout(int seq, long delay) {
        if (seq != sequence) return;
        Log.w("SoundManager", "广播任务超时(" + delay + "ms)未回调，强制推进队列");
        sequence++;
        stopBroadcast();
        runCurrentOnDone();
        playNext();
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    // ---- 带完成回调的音效 ----

    public void playArenaApplause(Runnable onDone) { playWithCompletion(R.raw.arena_applause, onDone); }
    /**
     * All of these go through playWithCompletion, so onDone runs whether or not the sound plays.
     */
    public void playTableStart(Runnable onDone) { playWithCompletion(R.raw.table_start, onDone); }
    public void playGuozhanStart(Runnable onDone) { playWithCompletion(R.raw.guozhan_start, onDone); }
    public void playBetStart(Runnable done) { playWithCompletion(R.raw.qdmj_start, done); }
    public void playWin(Runnable done) { playWithCompletion(R.raw.qdmj_win, done); }
    public void playLose(Runnable done) { playWithCompletion(R.raw.qdmj_lose, done); }
    public void playBet(Runnable done) { playWithCompletion(R.raw.qdmj_bet, done); }

    /** 合成音效：kind 为合成种类(0 炼丹、1 炼器、2 加工)，播完执行 onDone */
    public void playCraftSound(int kind, Runnable onDone) {
        int[] cues = {R.raw.craft_pill, R.raw.craft_forge, R.raw.craft_process};
        // An out-of-range kind such as 3 or -1 maps to 0, which makes playWithCompletion run
        // onDone at once without sound.
        playWithCompletion(kind >= 0 && kind < cues.length ? cues[kind] : 0, onDone);
    }

    /** result: 1=胜利，2=失败，其它=默认音效 */
    public void playGuozhanResult(int result, Runnable onDone) {
        playWithCompletion(result == 1 ? R.raw.guozhan_win : result == 2 ? R.raw.guozhan_lose : R.raw.guozhan_exec, onDone);
    }

    /**
     * 播放音效并在结束时执行 onDone；无法播放(开关关闭、被拦下或出错)时立即执行 onDone
     */
    public void playWithCompletion(int musicResId, Runnable onDone) {
        // Each refusal runs onDone synchronously on the calling thread before returning, so
        // callers must allow their continuation to run inside this call.
        if (!Prefs.getSoundEnabled(context) || musicResId == 0) {
            if (onDone != null) onDone.run();
            return;
        }
        if (!isSoundAllowed(musicResId)) {
            if (onDone != null) onDone.run();
            return;
        }
        if (!BroadcastGate.shouldBroadcast(context)) {
            if (onDone != null) onDone.run();
            return;
        }
        // A player that is replaced here is released and its pending onDone is run.
        stopTablePlayer();
        try {
            MediaPlayer player = create(musicResId, AudioAttributes.USAGE_GAME);
            if (player != null) {
                // Player and callback are stored before start, so a later call or stopSelfOnly can
                // stop this sound and still run onDone.
                tablePlayer = player;
                tableOnDone = onDone;
                // The listeners capture this player, so a completion that arrives after a
                // replacement does not clear the newer player's fields.
                player.setOnCompletionListener(mp -> onTableDone(player, onDone, mp));
                player.setOnErrorListener((mp, what, extra) -> onTableError(player, onDone, mp, what, extra));
                applyVolume(player);
                player.start();
            } else {
                Log.e("SoundManager", "MediaPlayer.create returned null for resId=" + musicResId);
                if (onDone != null) onDone.run();
            }
        } catch (Exception e) {
            android.util.Log.e("SoundManager", "playWithCompletion failed", e);
            if (onDone != null) onDone.run();
        }
    }

    /**
     * Clears the fields before running onDone, so stopTablePlayer cannot run the same callback
     * again.
     */
    private void onTableDone(MediaPlayer player, Runnable onDone, MediaPlayer mp) {
        if (tablePlayer == player) { tablePlayer = null; tableOnDone = null; }
        mp.release();
        if (onDone != null) onDone.run();
    }

    /**
     * Returning true keeps MediaPlayer from also firing completion, so onDone runs once.
     */
    private boolean onTableError(MediaPlayer player, Runnable onDone, MediaPlayer mp, int what, int extra) {
        android.util.Log.e("SoundManager", "playWithCompletion error what=" + what + " extra=" + extra);
        if (tablePlayer == player) { tablePlayer = null; tableOnDone = null; }
        mp.release();
        if (onDone != null) onDone.run();
        return true;
    }

    // ---- 等待音效（循环播放） ----

    public void playCoinSlots() {
        // Starts over on every call: a loop already running is stopped first, so two calls never
        // stack. This player is made by MediaPlayer.create without attributes. Mute, category
        // switches and BroadcastGate do not apply, and it runs until stopCoinSlots or an error.
        if (!Prefs.getSoundEnabled(context)) return;
        stopCoinSlots();
        try {
            MediaPlayer player = MediaPlayer.create(context, R.raw.coinslots);
            // The field is set before the null check, so a failed create leaves it null.
            pkWaitPlayer = player;
            if (player == null) {
                Log.e("SoundManager", "MediaPlayer.create returned null for pk_wait");
                return;
            }
            player.setLooping(true);
            pkWaitPlayer.setOnErrorListener((mp, what, extra) -> onCoinSlotsError(mp, what, extra));
            applyVolume(pkWaitPlayer);
            pkWaitPlayer.start();
        } catch (Exception e) { Log.e("SoundManager", "play pk_wait failed", e); }
    }

    /**
     * Delegates to stopCoinSlots so the field is cleared along with the release.
     */
    private boolean onCoinSlotsError(MediaPlayer mp, int what, int extra) {
        Log.e("SoundManager", "pk_wait error what=" + what + " extra=" + extra);
        stopCoinSlots();
        return true;
    }

    /**
     * Does nothing when no loop is active; stop is tried only while playing, and release runs even
     * if stop threw.
     */
    public void stopCoinSlots() {
        if (pkWaitPlayer != null) {
            try { if (pkWaitPlayer.isPlaying()) pkWaitPlayer.stop(); } catch (Exception ignored) {}
            try { pkWaitPlayer.release(); } catch (Exception ignored) {}
            pkWaitPlayer = null;
        }
    }
}
