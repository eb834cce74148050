/*
 * Plays looping background music picked by a scene key, with quieter looping layers added for two
 * scenes. Playback is gated by persisted on/off switches, the app's foreground state, a
 * main-entered flag and reader/live suppression. Public methods set volatile flags on the caller's
 * thread, then queue work on one daemon worker thread, so every MediaPlayer and audio-focus call
 * runs in submission order. Most transitions increment a shared generation counter, and a queued
 * task returns early once the counter has moved on, so only the newest queued transition acts.
 * startScene builds the player and layers, stopInternal tears them down, and resumePlayback
 * restarts an existing paused player before it rebuilds one.
 */
package com.lanterel.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Global background-music manager (singleton).
 *
 * Plays one looping track per scene, plus optional ambient layers for some scenes.
 * All player work runs on a single worker thread. Every state transition bumps `gen`;
 * queued tasks compare their captured generation and bail out once a newer transition exists.
 *
 *   readerActive / liveActive : set while a reader or live playback is open
 *   suppressed                = liveActive || readerActive
 */
public class BackgroundMusicManager {

    private static final String TAG = "BGM";

    /**
     * Scene keys are compared with equals in isCardScene, ambientResForScene and resIdForScene;
     * resIdForScene falls back to the main track for any key it does not list.
     */
    public static final String SCENE_MAIN = "main";
    public static final String SCENE_HOME = "home";
    public static final String SCENE_CHAT = "chat";
    public static final String SCENE_CHESS = "chess";
    public static final String SCENE_DAILYTASK = "dailytask";
    public static final String SCENE_TASK = "task";
    public static final String SCENE_ROOM = "room";

    public static final String SCENE_TRADE = "trade";
    public static final String SCENE_BLINDDATE = "blinddate";
    // Card game differentiated BGM
    public static final String SCENE_CARD_LOBBY = "card_lobby";     // 棋牌大厅
    public static final String SCENE_CARD_NORMAL = "card_normal";   // 普通场
    public static final String SCENE_CARD_EXCITING = "card_exciting"; // 刺激场
    public static final String SCENE_BET = "bet";
    public static final String SCENE_ADVENTURE = "adventure";
    public static final String SCENE_WEALTH = "wealth";
    public static final String SCENE_RANK = "rank";
    public static final String SCENE_REDPACKET = "redpacket";
    public static final String SCENE_MAHJONG = "mahjong";
    public static final String SCENE_MAHJONG2 = "mahjong2";
    public static final String SCENE_DDZ = "ddz";
    public static final String SCENE_JIANGHU = "jianghu";
    public static final String SCENE_PALACE = "palace";
    public static final String SCENE_PDK = "pdk";
    public static final String SCENE_SG_MENU = "sg_menu";
    public static final String SCENE_SG_HUNT = "sg_hunt";
    public static final String SCENE_SG_MINING = "sg_mining";
    public static final String SCENE_SG_FRUIT = "sg_fruit";
    public static final String SCENE_SG_RACE = "sg_race";
    public static final String SCENE_SG_FISH = "sg_fish";

    /**
     * Multiplies the clamped main volume; e.g. volume 80 gives 0.8 * 0.35 = 0.28 per channel, and
     * unlike the main track it is not halved for card scenes.
     */
    private static final float AMBIENT_GAIN = 0.35f; // ambient layer relative to main BGM

    /**
     * Created lazily in get(), under the class lock.
     */
    private static BackgroundMusicManager instance;

    /**
     * Holds the application context rather than the context passed to get().
     */
    private final Context ctx;
    /**
     * Focus callbacks only queue work on the executor, so the player and layers are still touched
     * only from the worker thread.
     */
    private final AudioManager.OnAudioFocusChangeListener afListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // All three loss kinds are handled the same way: the main player and ambient
                // layers are paused, not released, so a later gain can restart them from their
                // position.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Only pause; the player is kept so it can resume on focus gain.
                    executor.submit(() -> {
                        MediaPlayer mp = player;
                        if (mp != null && mp.isPlaying()) {
                            try { mp.pause(); } catch (Exception ignored) {}
                        }
                        pauseAmbient();
                    });
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Gain bumps gen before queuing, which cancels earlier queued transitions; the
                    // task then rechecks suppression, main-entered, foreground and the scene's
                    // switch, resolving the scene as currentScene, then pendingScene, then main.
                    int genAtGain = gen.incrementAndGet();
                    executor.submit(() -> {
                        if (genAtGain != gen.get()) return; // superseded by a newer transition
                        if (suppressed()) return;
                        if (!mainEntered || !foreground) return;
                        String scene = currentScene != null ? currentScene
                                : (pendingScene != null ? pendingScene : SCENE_MAIN);
                        if (!effectiveEnabled(scene)) return;
                        // resumePlayback is called only when nothing is playing, so regaining
                        // focus during active playback does not restart the track.
                        if (player == null || !player.isPlaying()) {
                            resumePlayback(scene, genAtGain);
                        }
                    });
                    break;
            }
        }
    };
    /**
     * Looked up on the first requestAudioFocus; abandonAudioFocus does nothing while it is still
     * null.
     */
    private AudioManager audioManager;
    /**
     * Typed as Object and cast where used; on API 26 and above it is built once and reused, so
     * abandonAudioFocus releases the same request that was made.
     */
    private Object audioFocusRequest;

    /**
     * Main player of the current scene, or null when stopped or after an error; volatile because
     * the focus listener and queued tasks read it.
     */
    private volatile MediaPlayer player;
    /**
     * Scene whose track is loaded, or just the last scene recorded while disabled or before main
     * is entered; null before any scene is set and after release.
     */
    private volatile String currentScene;
    /**
     * Last requested scene, used as the fallback whenever currentScene is null.
     */
    private volatile String pendingScene;

    // Persisted switches and volume.
    private volatile boolean enabled;
    private volatile boolean cardEnabled;
    private volatile int volume;

    // Playback only happens while in foreground and after markMainEntered(); pauseForLogin() resets it.
    private volatile boolean foreground = true;
    private volatile boolean mainEntered = false;

    // BGM explicitly paused and waiting for explicit resumeBgm().
    private volatile boolean bgmPausedByUs = false;

    // Generation counter: every transition increments this. Pending executor tasks check their
    // captured generation and bail out if it has advanced.
    private final AtomicInteger gen = new AtomicInteger(0);

    // Ambient layers played alongside player.
    private volatile MediaPlayer[] ambient = new MediaPlayer[0];

    // BGM stays paused while either flag is set.
    private volatile boolean readerActive = false;
    private volatile boolean liveActive = false;

    // Single thread so all play/pause work runs in submit() order.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BGM-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Loads the persisted switches and volume once; later changes go through the setters, which
     * update both the field and Prefs.
     */
    private BackgroundMusicManager(Context context) {
        this.ctx = context.getApplicationContext();
        this.enabled = Prefs.getBgMusicEnabled(ctx);
        this.cardEnabled = Prefs.getCardBgmEnabled(ctx);
        this.volume = Prefs.getBgMusicVolume(ctx);
    }

    // ── Ambient (stacked sound-effect layers) ────────────────────────────────
    private int[] ambientResForScene(String scene) {
        if (SCENE_SG_FISH.equals(scene))
            return new int[]{ R.raw.ambient_fish_1, R.raw.ambient_fish_2 };
        if (SCENE_SG_HUNT.equals(scene))
            return new int[]{ R.raw.ambient_hunt };
        return null;
    }

    private void applyAmbientVolume() {
        float g = Math.max(0f, Math.min(1f, volume / 100f)) * AMBIENT_GAIN;
        for (MediaPlayer a : ambient) {
            if (a != null) try { a.setVolume(g, g); } catch (Exception ignored) {}
        }
    }

    /**
     * The decision is made when the task runs on the worker, so turning a switch off stops
     * everything and turning it on resumes or rebuilds playback for the resolved scene.
     */
    private void applyEffectiveState() {
        // Bump gen and enqueue a decision task that reads player state at execution time.
        final int g = gen.incrementAndGet();
        executor.submit(() -> {
            if (g != gen.get()) return;
            String scene = currentScene != null ? currentScene
                    : (pendingScene != null ? pendingScene : SCENE_MAIN);
            boolean shouldPlay = effectiveEnabled(scene) && mainEntered && foreground && !suppressed();
            if (shouldPlay) {
                ensurePlaying(g);
            } else {
                stopInternal();
            }
        });
    }

    /**
     * synchronized so concurrent first calls create one instance; the context passed to any later
     * call is ignored.
     */
    public static synchronized BackgroundMusicManager get(Context context) {
        if (instance == null) instance = new BackgroundMusicManager(context);
        return instance;
    }

    /** True if either Live module OR Reader module has suppressed BGM. */
    private boolean suppressed() {
        return readerActive || liveActive;
    }

    /** Called when Live playback starts. */
    public void enterLive() {
        // Repeated enter calls return here; the queued pause keeps the player so exitLive can
        // restart it instead of reloading the track.
        if (liveActive) return;
        liveActive = true;
        final int g = gen.incrementAndGet();
        executor.submit(() -> {
            if (g != gen.get()) return;
            pauseOnly();
        });
    }

    /** Called when a reader opens; pauses BGM until exitReader(). */
    public void enterReader() {
        // The queued pause carries no generation check, so it always runs; playback comes back
        // only through exitReader or another transition.
        readerActive = true;
        executor.submit(this::pauseOnly);
    }

    /** Single point of BGM-master-switch check for enabled scenes. */
    private boolean effectiveEnabled(String scene) {
        // Card scenes depend only on cardEnabled and all others only on enabled; e.g. "ddz" still
        // plays with enabled=false and cardEnabled=true.
        return isCardScene(scene) ? cardEnabled : enabled;
    }

    /** Called when Live playback stops. */
    public void exitLive() {
        if (!liveActive) return;
        liveActive = false;
        // Restarts only in the foreground; ensurePlaying still checks the remaining flags, so
        // closing live while a reader is open stays silent.
        if (foreground) {
            final int g = gen.incrementAndGet();
            executor.submit(() -> {
                if (g != gen.get()) return;
                ensurePlaying(g);
            });
        }
    }

    /** Called when the reader closes. */
    public void exitReader() {
        // Same restart path as exitLive, but the flag is cleared without first checking that a
        // reader was active.
        readerActive = false;
        if (foreground) {
            final int g = gen.incrementAndGet();
            executor.submit(() -> {
                if (g != gen.get()) return;
                ensurePlaying(g);
            });
        }
    }

    public void markMainEntered() {
        // Only sets the flag; nothing plays until a later setScene, playSceneFresh, replay or
        // foreground event queues work.
        mainEntered = true;
    }

    public void onAppForeground() {
        foreground = true;
        // These checks only avoid queuing a task; ensurePlaying repeats them on the worker with
        // the values current at that time.
        if (mainEntered && !suppressed()) {
            final int g = gen.incrementAndGet();
            executor.submit(() -> {
                if (g != gen.get()) return;
                ensurePlaying(g);
            });
        }
    }

    public void onAppBackground() {
        // Pauses rather than stops, so returning to the foreground resumes from the same position;
        // audio focus is given up while in the background.
        foreground = false;
        executor.submit(() -> {
            MediaPlayer mp = player;
            if (mp != null && mp.isPlaying()) {
                try { mp.pause(); } catch (Exception ignored) {}
            }
            pauseAmbient();
            abandonAudioFocus();
        });
    }

    /** Pause BGM — must call resumeBgm() to restore. */
    public void pauseBgm() {
        // Only a player that is actually playing sets bgmPausedByUs; if nothing is playing,
        // resumeBgm later has nothing to undo.
        executor.submit(() -> {
            MediaPlayer mp = player;
            if (mp != null && mp.isPlaying()) {
                try { mp.pause(); bgmPausedByUs = true; } catch (Exception ignored) {}
            }
        });
    }

    public void resumeBgm() {
        executor.submit(() -> {
            // Returns with bgmPausedByUs still set while suppressed or while MusicPlayer is
            // playing, so a later call can still resume; in the background the flag is cleared
            // without restarting.
            if (!bgmPausedByUs) return;
            if (suppressed()) return;
            if (MusicPlayer.hasCurrentTrack() && MusicPlayer.getInstance(ctx).isPlaying()) return;
            bgmPausedByUs = false;
            if (foreground) {
                MediaPlayer mp = player;
                if (mp != null && !mp.isPlaying()) {
                    try { mp.start(); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Unlike setScene, this always goes through startScene and rebuilds the player even for the
     * same scene, so the track restarts from the beginning; the scene fields are updated even when
     * playback is not allowed.
     */
    public void playSceneFresh(String scene) {
        if (scene == null) scene = SCENE_MAIN;
        pendingScene = scene;
        currentScene = scene;
        if (effectiveEnabled(scene) && mainEntered && foreground && !suppressed()) {
            final int g = gen.incrementAndGet();
            final String s = scene;
            executor.submit(() -> startScene(s, g));
        }
    }

    public void replay() {
        String sc = currentScene != null ? currentScene
                : (pendingScene != null ? pendingScene : SCENE_MAIN);
        // Foreground and suppression are not checked here; ensurePlaying checks them, and it
        // resumes an existing player instead of restarting it.
        if (effectiveEnabled(sc) && mainEntered) {
            final int g = gen.incrementAndGet();
            executor.submit(() -> ensurePlaying(g));
        }
    }

    public void pauseForLogin() {
        // With mainEntered false, every later ensurePlaying and setScene skips playback until
        // markMainEntered is called again.
        mainEntered = false;
        executor.submit(() -> stopInternal());
    }

    public void release() {
        final int g = gen.incrementAndGet();
        executor.submit(() -> {
            if (g != gen.get()) return;
            stopInternal();
            currentScene = null;
            pendingScene = null;
        });
        // shutdown lets already queued tasks, including the teardown above, run to completion.
        executor.shutdown();
    }

    // ── Setters ───────────────────────────────────────────────────────────────
    public void setEnabled(boolean e) {
        enabled = e;
        Prefs.setBgMusicEnabled(ctx, e);
        applyEffectiveState();
    }

    public void setCardEnabled(boolean e) {
        cardEnabled = e;
        Prefs.setCardBgmEnabled(ctx, e);
        applyEffectiveState();
    }

    public void setVolume(int v) {
        // Clamped before saving, e.g. 150 stores 100 and -5 stores 0; the new gain reaches the
        // live player and layers on the worker.
        volume = Math.max(0, Math.min(100, v));
        Prefs.setBgMusicVolume(ctx, volume);
        executor.submit(() -> {
            MediaPlayer mp = player;
            if (mp != null) applyVolume(mp);
            applyAmbientVolume();
        });
    }

    public void setScene(String scene) {
        if (scene == null) scene = SCENE_MAIN;
        // Records the request, then stops music for a disabled scene, only remembers the scene
        // before main is entered, or queues doSetScene.
        pendingScene = scene;

        if (!effectiveEnabled(scene)) {
            // Scene disabled: stop the current track if it belonged to another, enabled scene.
            boolean shouldPause = currentScene != null && !currentScene.equals(scene)
                    && effectiveEnabled(currentScene);
            currentScene = scene;
            if (shouldPause) {
                final int g = gen.incrementAndGet();
                executor.submit(() -> {
                    if (g != gen.get()) return;
                    stopInternal();
                });
            }
            return;
        }

        if (!mainEntered) {
            // Main not entered yet — just remember the scene.
            currentScene = scene;
            return;
        }

        // currentScene is not set on this path; doSetScene compares and sets it on the worker so
        // it can tell whether the scene changed.
        final int g = gen.incrementAndGet();
        final String s = scene;
        executor.submit(() -> doSetScene(s, g));
    }

    // ── Private helpers (executor-thread only) ────────────────────────────────
    private void startAmbient(String scene, boolean start) {
        // Existing layers are always released first; a layer whose create returns null stays null
        // in the array, and an exception keeps the layers built before it.
        stopAmbient();
        int[] resIds = ambientResForScene(scene);
        if (resIds == null) return;
        MediaPlayer[] created = new MediaPlayer[resIds.length];
        try {
            for (int i = 0; i < resIds.length; i++) {
                MediaPlayer a = MediaPlayer.create(ctx, resIds[i]);
                if (a != null) {
                    a.setLooping(true);
                    created[i] = a;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "ambient create failed", e);
        }
        ambient = created;
        // Volume is applied before any start, so layers never begin at full gain.
        applyAmbientVolume();
        if (start) startAllAmbient();
    }

    private void startAllAmbient() {
        for (MediaPlayer a : ambient) {
            if (a != null) try { a.start(); } catch (Exception ignored) {}
        }
    }

    private void pauseAmbient() {
        for (MediaPlayer a : ambient) {
            if (a != null) try {
                if (a.isPlaying()) a.pause();
            } catch (Exception ignored) {}
        }
    }

    private void pauseOnly() {
        // Keeps both the main player and the layers, so resumePlayback can restart them without
        // reloading.
        MediaPlayer mp = player;
        if (mp != null && mp.isPlaying()) {
            try { mp.pause(); } catch (Exception ignored) {}
        }
        pauseAmbient();
    }

    private void resumeAmbient() {
        for (MediaPlayer a : ambient) {
            if (a != null) try {
                if (!a.isPlaying()) a.start();
            } catch (Exception ignored) {}
        }
    }

    private void stopAmbient() {
        MediaPlayer[] old = ambient;
        // The empty array is swapped in before the old players are released, so the field never
        // holds released players.
        ambient = new MediaPlayer[0];
        for (MediaPlayer a : old) {
            if (a != null) {
                try { if (a.isPlaying()) a.stop(); } catch (Exception ignored) {}
                try { a.release(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Starts or resumes playback if the current state allows it. Gen-guarded.
     */
    private void ensurePlaying(int g) {
        // The flags are rechecked on the worker because they may have changed after the task was
        // queued.
        if (g != gen.get()) return;
        String scene = currentScene != null ? currentScene
                : (pendingScene != null ? pendingScene : SCENE_MAIN);
        if (suppressed() || !effectiveEnabled(scene) || !mainEntered || !foreground) {
            Log.d(TAG, "ensurePlaying skipped: reader=" + suppressed()
                    + " enabled=" + enabled + " cardEnabled=" + cardEnabled + " scene=" + scene
                    + " mainEntered=" + mainEntered + " fg=" + foreground);
            return;
        }
        MediaPlayer mp = player;
        if (mp == null || !mp.isPlaying()) {
            Log.d(TAG, "ensurePlaying scene=" + scene
                    + " player=" + (mp == null ? "null" : "paused"));
            resumePlayback(scene, g);
        }
    }

    private void resumePlayback(String scene, int g) {
        // Preference order: if already playing, keep it and make sure the layers run; if paused,
        // start it; if null or the start throws, rebuild through startScene.
        if (g != gen.get()) return;
        // BGM never starts while MusicPlayer is playing; the existing player is left
        // paused.
        if (MusicPlayer.hasCurrentTrack() && MusicPlayer.getInstance(ctx).isPlaying()) return;
        requestAudioFocus();
        MediaPlayer mp = player;
        if (mp != null && mp.isPlaying()) {
            // Already playing — just ensure ambient layers are running.
            resumeAmbient();
            return;
        }
        if (mp != null) {
            try {
                mp.start();
                resumeAmbient();
                return;
            } catch (Exception e) {
                Log.w(TAG, "resume start failed, recreating player", e);
            }
        }
        startScene(scene, g);
    }

    private void startScene(String scene, int g) {
        // Returns before stopInternal(), so when MusicPlayer is playing the current player
        // and ambient layers are left as they are.
        if (MusicPlayer.hasCurrentTrack() && MusicPlayer.getInstance(ctx).isPlaying()) return;
        // Stops first so the old player, layers and focus are released before the new track is
        // created; stopInternal abandons focus, so it is requested again below.
        stopInternal();
        MediaPlayer mp = null;
        try {
            int resId = resIdForScene(scene);
            mp = MediaPlayer.create(ctx, resId);
            if (mp == null) {
                Log.e(TAG, "MediaPlayer.create returned null for scene=" + scene);
                return;
            }
            mp.setLooping(true);
            // Volume is set before start, with card scenes at half gain.
            applyVolume(mp, scene);
            final MediaPlayer safeMp = mp;
            // Releases the failed player and clears the field only if it is still current, so a
            // newer player is not dropped; returning true marks the error as handled.
            mp.setOnErrorListener((m, what, extra) -> {
                Log.e(TAG, "error what=" + what + " extra=" + extra);
                m.release();
                if (player == safeMp) player = null;
                return true;
            });
            player = mp;
            requestAudioFocus();
            // In the background the player and layers are still created but not started; a later
            // resumePlayback starts them.
            if (foreground) mp.start();
            // Stacked ambient layers, started only when in foreground.
            startAmbient(scene, foreground);
        } catch (Exception e) {
            Log.e(TAG, "startScene failed", e);
            if (mp != null) mp.release();
        }
    }

    /** Tear down player + ambients + focus. MUST be called on the executor thread. */
    private void stopInternal() {
        // Releases the layers, then the main player, then audio focus; clearing player makes the
        // next resume rebuild the track.
        stopAmbient();
        MediaPlayer mp = player;
        if (mp != null) {
            try { if (mp.isPlaying()) mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            player = null;
        }
        abandonAudioFocus();
    }

    private void doSetScene(String scene, int g) {
        if (g != gen.get()) return;
        // While suppressed it only pauses and leaves currentScene unchanged.
        if (suppressed()) { pauseOnly(); return; }
        // A different scene rebuilds the player; the same scene is only resumed, and only in the
        // foreground, so re-entering a screen does not restart its track.
        if (!scene.equals(currentScene)) {
            currentScene = scene;
            startScene(scene, g);
        } else if (foreground) {
            resumePlayback(scene, g);
        }
    }

    private static boolean isCardScene(String scene) {
        // These eight keys use cardEnabled and half the main gain.
        return SCENE_ROOM.equals(scene) || SCENE_DDZ.equals(scene)
                || SCENE_PDK.equals(scene) || SCENE_MAHJONG.equals(scene)
                || SCENE_CARD_LOBBY.equals(scene) || SCENE_CARD_NORMAL.equals(scene)
                || SCENE_CARD_EXCITING.equals(scene) || SCENE_MAHJONG2.equals(scene);
    }

    private int resIdForScene(String scene) {
        // Fruit and race share one track; main, null and any unknown key use the main track.
        switch (scene != null ? scene : SCENE_MAIN) {
            case SCENE_HOME: return R.raw.bgm_home;
            case SCENE_CHAT: return R.raw.bgm_chat;
            case SCENE_CHESS: return R.raw.bgm_chess;
            case SCENE_DAILYTASK: return R.raw.bgm_daily_task;
            case SCENE_TASK: return R.raw.bgm_task;
            case SCENE_ROOM: return R.raw.bgm_room;

            case SCENE_TRADE: return R.raw.bgm_trade;
            case SCENE_BLINDDATE: return R.raw.bgm_blind_date;
            case SCENE_CARD_LOBBY: return R.raw.bgm_card_lobby;
            case SCENE_CARD_NORMAL: return R.raw.bgm_card_normal;
            case SCENE_CARD_EXCITING: return R.raw.bgm_card_exciting;
            case SCENE_BET: return R.raw.bgm_bet;
            case SCENE_ADVENTURE: return R.raw.bgm_adventure;
            case SCENE_WEALTH: return R.raw.bgm_wealth;
            case SCENE_RANK: return R.raw.bgm_rank;
            case SCENE_REDPACKET: return R.raw.bgm_red_packet;
            case SCENE_MAHJONG: return R.raw.bgm_mahjong;
            case SCENE_MAHJONG2: return R.raw.bgm_mahjong_2;
            case SCENE_DDZ: return R.raw.bgm_ddz;
            case SCENE_JIANGHU: return R.raw.bgm_jianghu;
            case SCENE_PALACE: return R.raw.bgm_palace;
            case SCENE_PDK: return R.raw.bgm_pdk;
            case SCENE_SG_HUNT:   return R.raw.bgm_sg_hunt;
            case SCENE_SG_MINING: return R.raw.bgm_sg_mining;
            case SCENE_SG_FRUIT:
            case SCENE_SG_RACE:   return R.raw.bgm_sg_fruit;
            case SCENE_SG_FISH:   return R.raw.bgm_sg_fish;
            case SCENE_SG_MENU:   return R.raw.bgm_sg_menu;
            case SCENE_MAIN:
            default: return R.raw.bgm_main;
        }
    }

    private void applyVolume(MediaPlayer mp) {
        applyVolume(mp, currentScene);
    }

    private void applyVolume(MediaPlayer mp, String scene) {
        if (mp == null) return;
        // e.g. volume 60 gives 0.6 per channel, or 0.3 in a card scene; the one-argument overload
        // uses currentScene.
        float gain = Math.max(0f, Math.min(1f, volume / 100f));
        if (isCardScene(scene)) gain *= 0.5f;
        try { mp.setVolume(gain, gain); } catch (Exception ignored) {}
    }

    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) return;
        // API 26 and above use the reusable AudioFocusRequest; older versions use the stream-based
        // call with the same listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                audioFocusRequest = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(afListener)
                        .build();
            }
            audioManager.requestAudioFocus((android.media.AudioFocusRequest) audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(afListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null) return;
        // Uses the request object when one was built on API 26 and above, otherwise the
        // listener-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest((android.media.AudioFocusRequest) audioFocusRequest);
            return;
        }
        audioManager.abandonAudioFocus(afListener);
    }
}
