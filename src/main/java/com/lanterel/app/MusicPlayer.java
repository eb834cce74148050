/*
 * Plays one shared playlist of songs, audiobook episodes, live streams and local files through a
 * single MediaPlayer, and keeps the media session, notification, audio focus and sound effects in
 * step with it. Public calls such as playIndex, stop, togglePlay and seekTo update index and a
 * shared generation counter on the caller's thread, then queue the slow work on a single worker
 * thread. The worker resolves a URL or file, configures the player and starts prepareAsync. Every
 * later callback compares the generation it captured with the current one, so work from an older
 * request drops out. Status, progress and notification updates are posted to the main-thread
 * handler, which also runs the once-a-second ticker and the five-second book progress saver.
 */
package com.lanterel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 播放器：音乐与听书复用同一套。
 * 网络下载搜索后台执行，避免阻塞 UI；播放在后台提交 MediaPlayer，完成后通过回调通知界面。
 */
public class MusicPlayer {

    /**
     * Created on the first getInstance call; hasCurrentTrack reads it statically and returns false
     * until then.
     */
    private static MusicPlayer instance;
    // 倍速/音效常量
    public static final float[] SPEEDS = {1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f};
    /**
     * Labels in the same order as the eqPreset values 0 to 3 that setEqPreset accepts and
     * applyEqualizer switches on.
     */
    public static final String[] EQ_PRESETS = {"原声", "流行", "人声", "重低音"};
    /**
     * One thread, so queued tasks (open, toggle, seek, stop, effect and progress reads) run
     * strictly in submission order and never overlap; the daemon flag keeps this thread from
     * holding the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Music-Worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Listener callbacks, notification updates, the ticker, the progress saver and the delayed
     * error handling all run through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The application context is kept rather than the caller's, so this singleton does not pin an
     * activity.
     */
    private final Context appContext;
    /**
     * Example: playIndex(2) captures generation 5, and the user picks another track before the
     * download ends, which moves the counter to 6; the first openTrack then sees 5 != 6, releases
     * its new player and returns without history or status.
     */
    private final AtomicInteger generation = new AtomicInteger(0); // 播放世代，防止旧任务串台
    // 播放列表/音量
    private final List<Track> playlist = new ArrayList<>();
    /**
     * -1 means no current track; written from both the main and worker threads, hence volatile.
     */
    private volatile int index = -1;
    /**
     * Set only after listeners are attached and prepareAsync has been called; readers copy it into
     * a local first because releasePlayer may null it at any time.
     */
    private volatile MediaPlayer mediaPlayer;
    /**
     * Percent 0 to 100, converted to the 0 to 1 range in onPrepared; 100 gives 1.0f on both
     * channels.
     */
    private volatile int volume = 100;
    private volatile PlayerListener listener;

    private MusicPlayer(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first callers share one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized MusicPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new MusicPlayer(context);
        }
        return instance;
    }

    /**
     * The list is replaced under its own lock before playback starts; if startIndex is out of
     * range the list is still replaced, but playIndex returns early and index keeps its old value.
     */
    public void setPlaylist(List<Track> tracks, int startIndex) {
        synchronized (playlist) {
            playlist.clear();
            playlist.addAll(tracks);
        }
        playIndex(startIndex);
    }

    /**
     * Stops at the first track instead of wrapping; index is read once, so a concurrent change
     * cannot split the check from the play call.
     */
    public boolean playPrevious() {
        List<Track> snapshot = snapshotPlaylist();
        int n = index - 1;
        if (n < 0) {
            // 不回环到末尾
            return false;
        }
        playIndex(n);
        return true;
    }

    /**
     * Returns false at the end of the list whatever loopMode is; wrapping to the first track
     * happens only in onTrackCompleted.
     */
    public boolean playNext() {
        List<Track> snapshot = snapshotPlaylist();
        int n = index + 1;
        if (n >= snapshot.size()) {
            return false;
        }
        playIndex(n);
        return true;
    }

    /**
     * index and the generation change before any work is queued, so an earlier task still on the
     * worker becomes stale at once.
     */
    public void playIndex(int i) {
        List<Track> snapshot = snapshotPlaylist();
        if (i < 0 || i >= snapshot.size()) return;
        index = i;
        final Track track = snapshot.get(i);
        final int gen = generation.incrementAndGet();
        // 播放音乐时暂停背景音乐
        BackgroundMusicManager.get(appContext).pauseBgm();
        // Posting the title with playing false shows a loading state until onPrepared posts the
        // playing state.
        postPlayStatus(track.title, false);
        worker.submit(() -> startTrack(track, gen));
    }

    private void startTrack(Track t, int gen) {
        playTrack(t, gen);
    }

    private void playTrack(Track t, int gen) {
        openTrack(t, gen, false);
    }

    /**
     * Runs on the worker. The old player is released first, so only one MediaPlayer exists at a
     * time; retryBook true makes a book episode download to a file instead of using the cache or
     * streaming.
     */
    private void openTrack(Track t, int gen, boolean retryBook) {
        releasePlayer();
        MediaPlayer player = null;
        try {
            String playUrl;
            String source = t.source;
            String songId = t.id;
            // Kind precedence is localPath, then streamUrl, then isBook, then ordinary song; the
            // data-source branches below repeat the same order, so both chains must stay aligned.
            if (t.localPath != null) {
                playUrl = null; // 本地文件不需要url
            } else if (t.streamUrl != null) {
                playUrl = null; // 直接使用流地址
            } else if (t.isBook) {
                playUrl = AudioApi.resolvePlayUrl(source, songId);
            } else {
                try {
                    playUrl = MusicApi.getPlayUrl(source, songId);
                } catch (Exception inner) {
                    // A null message becomes empty so the contains check below cannot throw.
                    String msg = inner.getMessage() == null ? "" : inner.getMessage();
                    // For this one source and a busy message, the code switches to the other
                    // source and finds a song id by title; t.source stays unchanged, so history
                    // still records the source the track came from, and any failure here reaches
                    // the outer catch.
                    if (t.source.equals("kugou") && msg.contains("酷狗正忙")) {
                        postPlayStatus("酷狗正忙，用小酷音乐播放同名歌曲…", false);
                        source = "kuwo";
                        songId = MusicApi.searchSongId(t.title);
                        playUrl = MusicApi.getPlayUrl(source, songId);
                    } else {
                        throw inner;
                    }
                }
            }
            // The player is created only after URL resolution, so a resolution failure leaves
            // nothing for the catch to release.
            player = new MediaPlayer();
            if (t.localPath != null) {
                player.setDataSource(t.localPath);
            } else if (t.streamUrl != null) {
                // Streams are opened with a browser-style User-Agent header.
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Mozilla/5.0");
                player.setDataSource(appContext, Uri.parse(t.streamUrl), headers);
            } else if (t.isBook) {
                // First attempt: a cached file if one exists, otherwise stream playUrl directly.
                // The retry skips the cache and downloads the file.
                File cached = retryBook ? null : AudioApi.findCachedAudio(appContext, source, songId);
                if (cached != null) {
                    player.setDataSource(cached.getAbsolutePath());
                } else if (!retryBook) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-Agent", "Mozilla/5.0");
                    player.setDataSource(appContext, Uri.parse(playUrl), headers);
                } else {
                    File file = AudioApi.downloadAudio(appContext, source, songId, playUrl);
                    player.setDataSource(file.getAbsolutePath());
                }
            } else {
                // Ordinary songs are always downloaded to a file before playing, never streamed.
                File file = MusicApi.downloadSong(appContext, source, songId, playUrl);
                player.setDataSource(file.getAbsolutePath());
            }
            // Checked after the slow resolve and download; if a newer request has arrived, this
            // player is dropped before history, listeners or status are touched.
            if (gen != generation.get()) { player.release(); return; }
            // 记录播放历史
            if (!t.isBook && t.streamUrl == null && t.localPath == null) {
                // History covers only ordinary songs, not books, streams or local files.
                SongHistory.addHistory(appContext, t.source, t.id, t.title);
            }
            // 听书记录历史
            if (t.isBook && t.bookId != null && !t.bookId.isEmpty()) {
                // Written before preparation, so an episode that later fails to prepare is still
                // recorded in progress and history.
                AudioProgressStore.saveProgress(appContext, t.source, t.bookId, t.id, t.title, -1);
                AudioHistory.addToHistory(appContext, t.source, "", t.bookId, t.author, t.id, t.title);
            }
            // Created per openTrack call, so only the first error from this particular player is
            // handled.
            AtomicBoolean playerErrored = new AtomicBoolean(false);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setOnCompletionListener(mp -> {
                if (gen != generation.get()) return;
                onTrackCompleted();
            });
            // Returning true marks the error as handled; returning false would make MediaPlayer
            // also call the completion listener and advance the playlist.
            player.setOnErrorListener((mp, what, extra) -> {
                if (gen != generation.get()) return true;
                // 只处理第一次报错
                if (!playerErrored.compareAndSet(false, true)) return true;
                MusicApi.reportDebug("mp_err", what + "/" + extra);
                // Streams get 5 seconds and other sources 1.2 seconds before handleError checks
                // whether playback recovered on its own.
                int delay = t.streamUrl != null ? 5000 : 1200;
                mainHandler.postDelayed(() -> handleError(gen, mp, t, retryBook, what, extra), delay);
                return true;
            });
            // The worker thread has no Looper, so MediaPlayer delivers these callbacks on the main
            // thread.
            player.setOnPreparedListener(mp -> onPrepared(gen, t, mp));
            player.prepareAsync();
            // Published last, so other tasks never see a player without its listeners.
            mediaPlayer = player;
        } catch (Exception inner) {
            // After a stale failure, only the local player is released. A current failure clears
            // the index and the player, resumes background music, returns audio focus and removes
            // the notification.
            if (player != null) player.release();
            if (gen != generation.get()) return;
            String msg;
            if (inner.getMessage() != null && !inner.getMessage().isEmpty()) {
                msg = inner.getMessage();
            } else {
                // Radio and book tracks get their own messages; other sources get the fallback
                // passed in.
                msg = failureMessage(t.source, t.isBook, "这首歌暂时放不了，请换一首");
            }
            errorMessage = msg;
            // 听书播放失败上报
            if (t.isBook) MusicApi.reportDebug("audio_play_err", t.source + " " + msg);
            // Bumping the generation makes any callback still queued for this request a no-op.
            generation.incrementAndGet();
            index = -1;
            // 失败也要把被 pause 的背景音乐恢复回来
            BackgroundMusicManager.get(appContext).resumeBgm();
            postStatus(msg);
            releasePlayer();
            abandonAudioFocus();
            stopForeground();
        }
    }

    /**
     * Used only by handleError for the single book retry; the retry downloads the episode to a
     * file.
     */
    private void retryTrack(Track t, int gen) {
        openTrack(t, gen, true);
    }

    /**
     * The stale check comes first, so a late prepare never starts audio or takes focus. Speed is
     * applied only to books, while EQ effects apply to every kind of track.
     */
    private void onPrepared(int gen, Track t, MediaPlayer mp) {
        if (gen != generation.get()) return;
        requestAudioFocus();
        float volumeLevel = volume / 100f;
        try {
            mp.setVolume(volumeLevel, volumeLevel);
        } catch (Exception ignore) {
        }
        mp.start();
        if (t.isBook) applySpeed(mp);
        attachEffects(mp);
        String tip = "正在播放 " + t.title;
        // 断点续播
        if (t.isBook && t.bookId != null && !t.bookId.isEmpty() && t.id != null) {
            AudioProgressStore.AudioProgress prog = AudioProgressStore.getProgress(appContext, t.source, t.bookId);
            // Resume rule: the saved fileId must be this episode and the saved position at least
            // 15 s. Example: with duration 600000 ms, a saved position of 590 s fails 590000 <
            // 585000 and starts from zero; 120 s seeks to 120000 ms.
            if (prog != null && t.id.equals(prog.fileId) && prog.pos >= 15) {
                try {
                    int dur = mp.getDuration();
                    if (dur <= 0 || prog.pos * 1000 < dur - 15000) {
                        mp.seekTo(prog.pos * 1000);
                        tip = "已跳回上次位置 " + formatTime(prog.pos) + "：" + t.title;
                    }
                } catch (Exception ignore) {
                }
            }
        }
        // Started after the possible seek, so the first save already reflects the resumed
        // position.
        startProgressSaver(t);
        postPlayStatus(tip, true);
    }

    /**
     * Runs on the main thread from the completion listener. Repeat-one (2) replays the same index
     * with a new generation; otherwise the next index is chosen.
     */
    private void onTrackCompleted() {
        List<Track> snapshot = snapshotPlaylist();
        if (loopMode == 2 && index >= 0 && index < snapshot.size()) {
            Track t = snapshot.get(index);
            int gen = generation.incrementAndGet();
            postPlayStatus("单曲循环 " + t.title, false);
            worker.submit(() -> replayTrack(t, gen));
            return;
        }
        int n = index + 1;
        // Example: three tracks, index 2. Loop mode 1 makes n 3 and wraps it to 0; mode 0 leaves n
        // at 3, which takes the end-of-list branch.
        if (n >= snapshot.size() && loopMode == 1 && !snapshot.isEmpty()) n = 0;
        if (n < snapshot.size()) {
            Track next = snapshot.get(n);
            int gen = generation.incrementAndGet();
            index = n;
            postPlayStatus(next.title, false);
            worker.submit(() -> playListTrack(next, gen));
        } else {
            // index becomes -1 before the status is posted, so updateStatus finds no current track
            // and removes the notification and service.
            generation.incrementAndGet();
            index = -1;
            releasePlayer();
            abandonAudioFocus();
            BackgroundMusicManager.get(appContext).resumeBgm();
            postPlayStatus("列表播完了", false);
        }
    }

    private void replayTrack(Track t, int gen) {
        playTrack(t, gen);
    }

    private void playListTrack(Track t, int gen) {
        playTrack(t, gen);
    }

    /**
     * Runs on the worker with the generation handleError captured; since handleError did not bump
     * it, this still matches unless a newer request came in meanwhile.
     */
    private void onPlaybackFailed(int gen) {
        if (gen != generation.get()) return;
        generation.incrementAndGet();
        index = -1;
        releasePlayer();
        abandonAudioFocus();
        stopForeground();
    }

    /**
     * Runs on the main thread after the delay. If the same player is still current and playing or
     * has advanced past 0 ms, the error is treated as recovered and ignored.
     */
    private void handleError(int gen, MediaPlayer source, Track t, boolean retryBook, int what, int extra) {
        if (gen != generation.get()) return;
        try {
            // A released player can throw here; the exception is swallowed and handling falls
            // through to retry or failure.
            if (mediaPlayer == source && (source.isPlaying() || source.getCurrentPosition() > 0)) return;
        } catch (Exception ignore) {
        }
        // A book gets exactly one retry, under a fresh generation, through the download path; a
        // failed retry falls through to the failure message.
        if (t.isBook && !retryBook) {
            MusicApi.reportDebug("audio_stream_err", t.source + " mp" + what + "/" + extra);
            int retryGen = generation.incrementAndGet();
            worker.submit(() -> retryTrack(t, retryGen));
            return;
        }
        // Cleared on the main thread before the status post, so the notification update finds no
        // track and removes the foreground notification.
        index = -1;
        // 听书失败也要把被 pause 的背景音乐恢复回来
        BackgroundMusicManager.get(appContext).resumeBgm();
        postStatus(failureMessage(t.source, t.isBook, "这首歌播放失败，请换一首"));
        worker.submit(() -> onPlaybackFailed(gen));
    }

    // MediaSession 上下文
    private MediaSession mediaSession;
    /**
     * The latest status line shown as the notification content text.
     */
    private String statusText = "";
    /**
     * Main thread only. With no current track it removes the notification and stops the service;
     * otherwise it refreshes the session and notification and starts or stops the ticker to match
     * playing.
     */
    private void updateStatus(String status, boolean playing) {
        try {
            Track t = getCurrentTrack();
            if (t == null) {
                stopForeground();
                return;
            }
            statusText = status;
            ongoing = playing;
            updateMediaSession(playing);
            showNotification(t);
            if (playing) startTicker();
            else cancelTicker();
        } catch (Exception ignored) {
        }
    }

    // 锁屏/通知栏的小进度条，播放中每秒跑一次
    private Runnable tickRunnable;
    /**
     * Whether the notification shows the playing state; the ticker stops itself when this is
     * false.
     */
    private boolean ongoing = false;
    /**
     * Each showNotification call takes the next number. A progress reply whose number is no longer
     * current is dropped, and stopForeground also bumps it so late replies cannot re-post a
     * removed notification.
     */
    private int notificationSeq = 0;
    /**
     * Created lazily on first use. Play and pause both map to togglePlay, which decides from the
     * player's real state, not from the button pressed.
     */
    private MediaSession getMediaSession() {
        if (mediaSession == null) {
            mediaSession = new MediaSession(appContext, "kaixin_media");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    togglePlay();
                }

                @Override
                public void onPause() {
                    togglePlay();
                }

                @Override
                public void onSkipToNext() {
                    playNext();
                }

                @Override
                public void onSkipToPrevious() {
                    playPrevious();
                }

                @Override
                public void onStop() {
                    stop();
                }
            });
        }
        return mediaSession;
    }

    /**
     * Progress is read on the worker and the session is updated on the main thread. Duration is
     * set only when known; a live stream or missing player reports 0 and leaves it out.
     */
    private void updateMediaSession(boolean playing) {
        queryProgress((pos, dur) -> {
            try {
                Track t = getCurrentTrack();
                if (t == null) return;
                MediaSession session = getMediaSession();
                session.setActive(true);
                MediaMetadata.Builder meta = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, getSectionName(t));
                // Seconds from queryProgress are scaled back to milliseconds for the metadata and
                // playback state.
                if (dur > 0) {
                    meta.putLong(MediaMetadata.METADATA_KEY_DURATION, dur * 1000L);
                }
                session.setMetadata(meta.build());
                long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP;
                session.setPlaybackState(new PlaybackState.Builder()
                        .setActions(actions)
                        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                pos * 1000L, playing ? 1f : 0f)
                        .build());
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Whole values drop the decimals: 2.0f gives "2倍速" and 2.5f gives "2.5倍速"; the 0.01 tolerance
     * absorbs float error.
     */
    public static String formatSpeed(float s) {
        if (Math.abs(s - Math.round(s)) < 0.01f) return Math.round(s) + "倍速";
        return s + "倍速";
    }

    /**
     * 播放中每秒刷新一次通知进度。
     */
    private void startTicker() {
        // At most one ticker runs; repeated calls while playing are no-ops.
        if (tickRunnable != null) return;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Clearing the field when stopping lets a later startTicker create a new runnable.
                if (!ongoing || getCurrentTrack() == null) {
                    tickRunnable = null;
                    return;
                }
                showNotification(getCurrentTrack());
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.postDelayed(tickRunnable, 1000);
    }

    private void cancelTicker() {
        if (tickRunnable != null) {
            mainHandler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }

    /**
     * The sequence number is captured now, so when several refreshes overlap only the newest reply
     * builds a notification.
     */
    private void showNotification(Track t) {
        final int seq = ++notificationSeq;
        queryProgress((pos, dur) -> {
            if (seq != notificationSeq) return;
            Notification n = buildNotification(t, statusText, ongoing, pos, dur);
            if (n != null) PlaybackService.start(appContext, n);
        });
    }

    /** 锁屏通知用 MediaStyle，紧凑视图显示上一曲/播放暂停/下一曲三键。 */
    private Notification buildNotification(Track t, String status, boolean playing, int pos, int dur) {
        // Returns null when the notification service is missing, and showNotification then skips
        // starting the service. The channel is created only once, on API 26 and up.
        android.app.NotificationManager nm = (android.app.NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return null;
        if (Build.VERSION.SDK_INT >= 26) {
            if (nm.getNotificationChannel("media_playback") == null) {
                NotificationChannel ch = new NotificationChannel("media_playback", "媒体播放控制", android.app.NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        // Example: pos 65 and dur 200 give "1分05秒 / 3分20秒"; a duration of 0 shows the live label
        // instead.
        String sub = dur > 0 ? formatTime(pos) + " / " + formatTime(dur) : "直播中";
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(appContext, "media_playback");
        } else {
            b = new Notification.Builder(appContext);
            b.setPriority(Notification.PRIORITY_LOW);
        }
        b.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(t.title)
                .setContentText(status)
                .setSubText(sub)
                .setContentIntent(buildContentIntent(t))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // A determinate progress bar only appears when the duration is known.
        if (dur > 0) b.setProgress(dur, pos, false);
        // Action order matters: the compact view below shows indices 0 to 2 (previous, toggle,
        // next), so exit appears only in the expanded view.
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(appContext, android.R.drawable.ic_media_previous), "上一曲", buildActionIntent("com.lanterel.app.media.PREV")).build())
                .addAction(new Notification.Action.Builder(Icon.createWithResource(appContext, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play), playing ? "暂停" : "继续", buildActionIntent("com.lanterel.app.media.TOGGLE")).build())
                .addAction(new Notification.Action.Builder(Icon.createWithResource(appContext, android.R.drawable.ic_media_next), "下一曲", buildActionIntent("com.lanterel.app.media.NEXT")).build())
                .addAction(new Notification.Action.Builder(Icon.createWithResource(appContext, android.R.drawable.ic_menu_close_clear_cancel), "退出", buildActionIntent("com.lanterel.app.media.STOP")).build());

        b.setStyle(new Notification.MediaStyle()
                .setMediaSession(getMediaSession().getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));

        Notification n = b.build();
        nm.notify(20001, n);
        return n;
    }

    /**
     * Each action string gets its own request code from its hash, and the receiver handles the
     * broadcast.
     */
    private PendingIntent buildActionIntent(String action) {
        Intent i = new Intent(appContext, MediaControlReceiver.class);
        i.setAction(action);
        return PendingIntent.getBroadcast(appContext, action.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the screen that matches the track kind; SINGLE_TOP reuses that activity if it is
     * already on top.
     */
    private PendingIntent buildContentIntent(Track t) {
        Class<?> cls = getActivityClass(t);
        Intent i = new Intent(appContext, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(appContext, t.title.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 从通知点击跳回当前正在播放的列表对应的界面 */
    private static Class<?> getActivityClass(Track t) {
        // Radio is checked before isBook, so a radio-source track always opens the radio screen;
        // getSectionName below uses the same order.
        if ("radio".equals(t.source)) return RadioActivity.class;
        if (t.isBook) return AudioBookActivity.class;
        return MusicWorldActivity.class;
    }

    private static String getSectionName(Track t) {
        if ("radio".equals(t.source)) return "广播世界";
        if (t.isBook) return "听书世界";
        return "音乐世界";
    }

    /**
     * Tears down everything visible: the ticker, pending notification replies, the foreground
     * service, notification 20001 and the session's active flag. Any exception is swallowed.
     */
    private void stopForeground() {
        try {
            cancelTicker();
            notificationSeq++;
            ongoing = false;
            PlaybackService.stop(appContext);
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(20001);
            if (mediaSession != null) mediaSession.setActive(false);
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        // Captured before index is cleared; the queued save runs after index is -1 and would
        // otherwise find no track.
        final Track current = getCurrentTrack();
        generation.incrementAndGet();
        index = -1;
        worker.submit(() -> {
            // 退出前保存进度
            saveProgress(current);
            releasePlayer();
            abandonAudioFocus();
            // 停止播放时恢复背景音乐
            BackgroundMusicManager.get(appContext).resumeBgm();
        });
        postPlayStatus("已停止", false);
    }

    private void saveProgress() {
        saveProgress(getCurrentTrack());
    }

    /**
     * Saves only books that are still playing, at a positive position with a non-empty bookId.
     * Milliseconds are truncated to seconds, so 125400 ms is stored as 125.
     */
    private void saveProgress(Track t) {
        try {
            MediaPlayer mp = mediaPlayer;
            if (mp != null && t != null && t.isBook && mp.isPlaying()) {
                int pos = mp.getCurrentPosition();
                if (pos > 0 && t.bookId != null && !t.bookId.isEmpty()) {
                    AudioProgressStore.saveProgressDetailed(appContext, t.source, t.bookId, t.id, t.title, -1, pos / 1000);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /** 供通知栏等外部控制：切换播放/暂停（异步执行） */
    public void togglePlay() {
        // Queued behind any pending open, so a toggle right after playIndex acts on the new player
        // or finds none.
        worker.submit(this::togglePlayback);
    }

    /** 由 worker 线程调用：播放↔暂停切换，完成后回主线程通知 UI */
    private void togglePlayback() {
        // The player is null until openTrack reaches prepareAsync, or after a stop or failure; in
        // those cases only a status message is posted.
        MediaPlayer mp = mediaPlayer;
        if (mp == null) {
            postPlayStatus("当前没有在播放的曲子", false);
            return;
        }
        try {
            if (mp.isPlaying()) {
                saveProgress();
                mp.pause();
                postPlayStatus("已暂停", false);
            } else {
                mp.start();
                postPlayStatus("继续播放", true);
            }
        } catch (Exception e) {
            postStatus("操作失败，请重试");
        }
    }

    /**
     * An IllegalStateException from a released player counts as not playing.
     */
    public boolean isPlaying() {
        MediaPlayer mp = mediaPlayer;
        try {
            return mp != null && mp.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasCurrentTrack() {
        return instance != null && instance.index >= 0;
    }

    /** 取播放列表的快照拷贝 */
    private List<Track> snapshotPlaylist() {
        // Callers work on a copy, so a concurrent setPlaylist cannot change the list while they
        // index into it.
        synchronized (playlist) {
            return new ArrayList<>(playlist);
        }
    }

    /**
     * index is read once, so the bounds check and the get use the same value.
     */
    public Track getCurrentTrack() {
        List<Track> snapshot = snapshotPlaylist();
        int i = index;
        if (i >= 0 && i < snapshot.size()) {
            return snapshot.get(i);
        }
        return null;
    }

    /**
     * The progress saver and the effects are released first because they belong to this player.
     * The field is cleared before stop and release, so other threads see null instead of a dying
     * player.
     */
    private void releasePlayer() {
        cancelProgressSaver();
        releaseEffects();
        MediaPlayer mp = mediaPlayer;
        // stop and release each have their own try, because stop can throw on a player that never
        // prepared and release must still run.
        mediaPlayer = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (Exception ignore) {
            }
            try {
                mp.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Radio wins over book, and fallback is used only for ordinary tracks.
     */
    private static String failureMessage(String source, boolean isBook, String fallback) {
        if ("radio".equals(source)) {
            return "广播无法播放，请换一个台";
        }
        if (isBook) {
            return "书籍无法播放，请换一集";
        }
        return fallback;
    }

    private volatile String errorMessage;

    /**
     * An immutable track description. The three remote constructors chain to the full one with
     * localPath null, and its kind fields decide how openTrack loads it.
     */
    public static class Track {
        public final String source;
        public final String id;
        public final String title;
        public final boolean isBook;
        public final String bookId;
        public final String author;
        public final String streamUrl;  // 直接流地址（广播用）
        public final String localPath;  // 本地文件路径（本地音乐用）

        public Track(String source, String id, String title) {
            this(source, id, title, false, null, null);
        }

        public Track(String source, String id, String title, boolean isBook, String bookId, String author) {
            this(source, id, title, isBook, bookId, author, null);
        }

        public Track(String source, String id, String title, boolean isBook, String bookId, String author, String streamUrl) {
            this.source = source;
            this.id = id;
            this.title = title;
            this.isBook = isBook;
            this.bookId = bookId;
            this.author = author;
            this.streamUrl = streamUrl;
            this.localPath = null;
        }

        /**
         * A local file: the source is "local", the path also serves as id, and openTrack plays the
         * path directly with no lookup or history.
         */
        public Track(String title, String localPath) {
            this.source = "local";
            this.id = localPath;
            this.title = title;
            this.isBook = false;
            this.bookId = null;
            this.author = null;
            this.streamUrl = null;
            this.localPath = localPath;
        }
    }

    /** 循环模式：0=顺序播放 1=列表循环 2=单曲循环 */
    private volatile int loopMode = 0;
    /** 倍速值(1~4) */
    private volatile float speed = 1.0f;
    /** EQ 预设：0=原声 1=流行 2=人声 3=重低音 */
    private volatile int eqPreset = 0;
    /**
     * Both effects are bound to the current player's audio session id; releasePlayer frees them
     * before the player itself.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;

    /** 系统音频焦点 */
    private Object focusRequest;
    /**
     * One listener instance, so abandonAudioFocus on older APIs passes the same object that was
     * registered.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;
    /**
     * Fetched on the first focus request; until then abandonAudioFocus does nothing.
     */
    private AudioManager audioManager;
    /** 循环模式切换 */
    public int cycleLoopMode() { loopMode = (loopMode + 1) % 3; return loopMode; }
    /** 切换倍速：写 MediaPlayer PlaybackParams + 持久化 */
    public void setSpeed(float s) {
        // Clamped to 1 to 4, so setSpeed(5) stores 4.0; the value is saved, then applied on the
        // worker only if the current track is a book.
        if (s < 1.0f) s = 1.0f;
        if (s > 4.0f) s = 4.0f;
        speed = s;
        try { appContext.getSharedPreferences("audio_book", Context.MODE_PRIVATE).edit().putFloat("speed", s).apply(); } catch (Exception ignore) {}
        worker.submit(this::applySpeedAsync);
    }
    private void applySpeedAsync() { MediaPlayer mp = mediaPlayer; Track t = getCurrentTrack(); if (mp != null && t != null && t.isBook) applySpeed(mp); }
    /**
     * Skips the write when the player is already within 0.01 of the target; exceptions, such as an
     * unsupported rate, leave the speed unchanged.
     */
    private void applySpeed(MediaPlayer mp) {
        try {
            PlaybackParams pp = mp.getPlaybackParams();
            if (Math.abs(pp.getSpeed() - speed) < 0.01f) return;
            pp.setSpeed(speed);
            mp.setPlaybackParams(pp);
        } catch (Exception ignore) {}
    }
    /** 切换 EQ 预设 */
    public void setEqPreset(int p) {
        // Out-of-range values fall back to 0, the unprocessed preset, before being stored.
        if (p < 0 || p > 3) p = 0;
        eqPreset = p;
        try { appContext.getSharedPreferences("audio_eq", Context.MODE_PRIVATE).edit().putInt("eq", p).apply(); } catch (Exception ignore) {}
        worker.submit(this::applyEqAsync);
    }
    /**
     * Reattaches effects to the live player, or just frees them when there is none.
     */
    private void applyEqAsync() { MediaPlayer mp = mediaPlayer; if (mp != null) attachEffects(mp); else releaseEffects(); }
    /**
     * Old effects are always released first; preset 0 leaves none attached, and a failure part-way
     * releases whatever was created.
     */
    private void attachEffects(MediaPlayer mp) {
        releaseEffects();
        if (eqPreset <= 0) return;
        try {
            int sessionId = mp.getAudioSessionId();
            equalizer = new Equalizer(0, sessionId);
            bassBoost = new BassBoost(0, sessionId);
            applyEqualizer();
        } catch (Exception e) {
            releaseEffects();
        }
    }
    /**
     * Center frequencies come in milliHertz and gains are in millibels. A boost is capped at the
     * device maximum and a cut at the minimum; bands outside a preset's ranges get 0.
     */
    private void applyEqualizer() {
        Equalizer eq = equalizer; BassBoost bb = bassBoost;
        if (eq == null) return;
        try {
            short[] range = eq.getBandLevelRange();
            short lo = range[0], hi = range[1];
            short bands = eq.getNumberOfBands();
            for (short b = 0; b < bands; b++) {
                // Example: a band centered at 60000 mHz is 60 Hz; under preset 3 it is below 300
                // and gets min(hi, 550), which is 550 when hi is 1500.
                float freqHz = eq.getCenterFreq(b) / 1000.0f;
                short gain = 0;
                switch (eqPreset) {
                    case 1: // 流行
                        if (freqHz < 250) gain = (short) Math.min(hi, 350);
                        else if (freqHz > 4000) gain = (short) Math.min(hi, 250);
                        break;
                    case 2: // 人声：中频增益
                        if (freqHz < 250) gain = (short) Math.max(lo, -250);
                        else if (freqHz >= 1000 && freqHz <= 5000) gain = (short) Math.min(hi, 300);
                        else if (freqHz > 5000) gain = (short) Math.min(hi, 100);
                        break;
                    case 3: // 重低音
                        if (freqHz < 300) gain = (short) Math.min(hi, 550);
                        else if (freqHz > 4000) gain = (short) Math.max(lo, -150);
                        break;
                }
                eq.setBandLevel(b, gain);
            }
            eq.setEnabled(true);
            if (bb != null) {
                // Bass boost is 800 for preset 3 and 300 for preset 1; it stays disabled for
                // presets 0 and 2.
                bb.setStrength((short) (eqPreset == 3 ? 800 : (eqPreset == 1 ? 300 : 0)));
                bb.setEnabled(eqPreset == 1 || eqPreset == 3);
            }
        } catch (Exception ignore) {}
    }
    /**
     * Each effect is disabled and released in its own try blocks, so a failure on one still frees
     * the other, and the fields are nulled so repeat calls are no-ops.
     */
    private void releaseEffects() {
        Equalizer eq = equalizer;
        if (eq != null) { try { eq.setEnabled(false); } catch (Exception ignore) {} try { eq.release(); } catch (Exception ignore) {} equalizer = null; }
        BassBoost bb = bassBoost;
        if (bb != null) { try { bb.setEnabled(false); } catch (Exception ignore) {} try { bb.release(); } catch (Exception ignore) {} bassBoost = null; }
    }
    /** 拿当前播放进度(秒)：回调在主线程执行 */
    public interface ProgressListener { void onProgress(int posSec, int durSec); }

    /** 查询当前播放进度 */
    public void queryProgress(ProgressListener l) {
        // Runs on the worker, so it reads the player that pending opens leave behind. Milliseconds
        // become whole seconds, and the callback gets 0/0 with no player or on a read error.
        worker.submit(() -> {
            int pos = 0, dur = 0;
            MediaPlayer mp = mediaPlayer;
            if (mp != null) {
                try { pos = mp.getCurrentPosition() / 1000; dur = mp.getDuration() / 1000; } catch (Exception ignore) {}
            }
            int fp = pos, fd = dur;
            mainHandler.post(() -> l.onProgress(fp, fd));
        });
    }
    /**
     * Negative input becomes 0; 125 gives "2分05秒".
     */
    public static String formatTime(int sec) {
        if (sec < 0) sec = 0;
        return String.format("%d分%02d秒", sec / 60, sec % 60);
    }
    /**
     * Any value other than 1 or 2 is named as sequential play, the same as onTrackCompleted treats
     * it.
     */
    public static String loopModeName(int m) {
        switch (m) { case 1: return "列表循环"; case 2: return "单曲循环"; default: return "顺序播放"; }
    }
    /** 跳转到指定秒数 */
    public void seekTo(int sec) {
        worker.submit(() -> {
            MediaPlayer mp = mediaPlayer;
            if (mp == null) return;
            try {
                // The cap is at least 1 s so an unknown duration still clamps: with duration 0 a
                // seek to 90 s goes to 1 s, and with 300000 ms a seek to 400 s goes to 300000 ms.
                int max = Math.max(1, mp.getDuration() / 1000);
                mp.seekTo(Math.max(0, Math.min(max, sec)) * 1000);
            } catch (Exception ignore) {}
        });
    }
    /**
     * 断点续播：每 5 秒把当前时间写入 AudioProgressStore（仅听书）。
     */
    private Runnable progressSaver;
    /**
     * Any earlier saver is cancelled first. Only books with a bookId are saved, on the main
     * handler every 5 s, and only while playing at a positive position.
     */
    private void startProgressSaver(Track t) {
        cancelProgressSaver();
        if (!t.isBook || t.bookId == null || t.bookId.isEmpty()) return;
        progressSaver = new Runnable() {
            @Override public void run() {
                MediaPlayer mp = mediaPlayer;
                if (mp == null) return;
                try {
                    if (mp.isPlaying()) {
                        int pos = mp.getCurrentPosition();
                        if (pos > 0) AudioProgressStore.saveProgressDetailed(appContext, t.source, t.bookId, t.id, t.title, -1, pos / 1000);
                    }
                } catch (Exception ignore) {}
                progressSaver = this;
                mainHandler.postDelayed(this, 5000);
            }
        };
        mainHandler.postDelayed(progressSaver, 5000);
    }
    /**
     * The field is cleared before the pending post is removed.
     */
    private void cancelProgressSaver() {
        Runnable r = progressSaver;
        progressSaver = null;
        if (r != null) mainHandler.removeCallbacks(r);
    }

    /**
     * The AudioManager is looked up lazily. On API 26 and up, one AudioFocusRequest is built and
     * reused, because abandoning focus needs that same object.
     */
    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
            }
            audioManager.requestAudioFocus((AudioFocusRequest) focusRequest);
        } else {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Does nothing if focus was never requested, since both the manager and the request are
     * created by requestAudioFocus.
     */
    private void abandonAudioFocus() {
        AudioManager am = audioManager;
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest != null) am.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
        } else {
            am.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Every kind of loss, including transient duck requests, pauses on the worker; gaining focus
     * is ignored, so playback never resumes by itself.
     */
    private void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS:
                worker.submit(this::pauseOnFocusLoss);
                break;
        }
    }

    /**
     * Updates the notification directly without telling the listener, and does not save book
     * progress.
     */
    private void pauseOnFocusLoss() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return;
        try {
            if (mp.isPlaying()) {
                mp.pause();
                mainHandler.post(() -> updateStatus("已暂停", false));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Every listener call goes through the main handler, so UI code never runs on the worker.
     */
    private void postStatus(String msg) {
        mainHandler.post(() -> notifyStatus(msg));
    }

    private void postPlayStatus(String status, boolean playing) {
        mainHandler.post(() -> notifyPlayStatus(status, playing));
    }

    private void notifyStatus(String msg) {
        PlayerListener l = listener;
        if (l != null) l.onStatus(msg);
    }

    /**
     * The listener hears first, then the session and notification are refreshed from the same
     * status.
     */
    private void notifyPlayStatus(String status, boolean playing) {
        PlayerListener l = listener;
        if (l != null) l.onPlayStatus(status, playing);
        updateStatus(status, playing);
    }

    /**
     * A single listener: setting a new one replaces the old, and null is allowed because each
     * notify checks for it.
     */
    public void setListener(PlayerListener l) {
        listener = l;
    }

    public int getLoopMode() { return loopMode; }
    public float getSpeed() { return speed; }
    public int getEqPreset() { return eqPreset; }

    /** 外部调用，恢复持久化的倍速 */
    public void loadSpeed() {
        // A stored value outside 1 to 4 resets to 1.0.
        try { speed = appContext.getSharedPreferences("audio_book", Context.MODE_PRIVATE).getFloat("speed", 1.0f); } catch (Exception ignore) {}
        if (speed < 1.0f || speed > 4.0f) speed = 1.0f;
    }
    public void loadEqPreset() {
        // An invalid stored preset becomes 0; this only sets the field, and effects change when a
        // player is next prepared or setEqPreset runs.
        try { int p = appContext.getSharedPreferences("audio_eq", Context.MODE_PRIVATE).getInt("eq", 0); eqPreset = (p >= 0 && p <= 3) ? p : 0; } catch (Exception ignore){}
    }
    public void loadLoopMode(String key, int defaultMode) {
        // The key is chosen by the caller, so each screen can keep its own mode; values are not
        // range-checked here, and cycleLoopMode wraps them back with modulo 3.
        try { loopMode = appContext.getSharedPreferences("player_loop", Context.MODE_PRIVATE).getInt(key, defaultMode); } catch (Exception ignore) {}
    }
    public void saveLoopMode(String key) {
        try { appContext.getSharedPreferences("player_loop", Context.MODE_PRIVATE).edit().putInt(key, loopMode).apply(); } catch (Exception ignore) {}
    }

    /**
     * onStatus carries one-off messages such as errors; onPlayStatus carries state changes along
     * with the playing flag. Both are called on the main thread.
     */
    public interface PlayerListener {
        void onStatus(String msg);
        void onPlayStatus(String status, boolean playing);
    }
}
