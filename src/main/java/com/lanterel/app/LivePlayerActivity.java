/*
 * Plays a live stream from the launching Intent's "url" extra with Media3 ExoPlayer, with a
 * portrait layout and a landscape immersive mode. onCreate restores the fullscreen, pause and
 * brightness flags, builds the views and calls startPlayback. startPlayback either reuses a player
 * parked in static fields during a configuration change or builds a new one. Taps toggle playback,
 * and in fullscreen vertical swipes change media volume or window brightness. onStop starts a
 * foreground service when the app leaves while playing, and onDestroy either parks the player for
 * the next instance or stops the service and releases it.
 */
package com.lanterel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Collections;
import java.util.Locale;

/**
 * 赛事直播播放页：Media3 播放直播流，支持横屏全屏、手势调音量/亮度与后台保活。
 */
public class LivePlayerActivity extends AppCompatActivity {

    /** 旋转销毁 Activity 时暂存的播放器（见 onDestroy 的配置变化分支）。 */
    private static ExoPlayer retainedPlayer;
    /**
     * The url the retained player was built for; startPlayback reuses the parked player only when
     * the new instance's url equals this.
     */
    private static String retainedUrl;
    /** 直播保活前台服务是否在运行（避免重复启停）。 */
    private static boolean serviceRunning = false;

    private PlayerView playerView;
    private ExoPlayer player;
    private Button playPauseButton;
    private Button fullscreenButton;
    private TextView statusText;
    private View toolbar;
    private View bottomBar;
    /**
     * Routes raw touches on the player view into tap and scroll callbacks; created in onCreate and
     * used by the view's touch listener.
     */
    private GestureDetector gestureDetector;
    /**
     * Stream address from the "url" extra; copied into retainedUrl when the activity is destroyed
     * for a configuration change.
     */
    private String url;
    /** 当前是否处于横屏全屏（功能标记，外观跟随系统横竖屏）。 */
    private boolean fullscreen = false;
    /** 用户是否手动点了暂停（tab 切回时保持暂停，不自动续播）。 */
    private boolean userPaused = false;
    /** 沉浸模式下系统音量滑动的累计步进。 */
    private float volumeAccumulator = 0f;
    /** 沉浸模式前记录的窗口亮度，退出时恢复。 */
    private float savedBrightness = -1f;

    /**
     * Restored flags are read before anything else, because the landscape request, the window-fit
     * setting and the immersive choice below all depend on fullscreen. A missing or empty url
     * finishes the activity before any player or listener is set up.
     */
    @SuppressLint({"ClickableViewAccessibility", "GestureBackNavigation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is non-null only on recreation, such as after the orientation request
        // in toggleFullscreen, so a first launch always starts in portrait, playing, with
        // brightness following the system.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean("fullscreen", false);
            userPaused = savedInstanceState.getBoolean("userPaused", false);
            savedBrightness = savedInstanceState.getFloat("savedBrightness", -1f);
        }

        url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "缺少播放地址", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The recreated activity repeats the landscape request so the new instance keeps the
        // orientation the user chose.
        if (fullscreen) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // 进入直播：通知背景音乐管理器
        BackgroundMusicManager.get(this).enterLive();
        // 竖屏拟合系统窗口；全屏时 enterImmersiveMode 会隐藏系统栏
        WindowCompat.setDecorFitsSystemWindows(getWindow(), !fullscreen);

        // 刘海屏：允许内容延伸进短边异形区
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutHelper.setCutoutMode(getWindow().getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        // 窗口底色设为纯黑
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_live_player);

        playerView = findViewById(R.id.live_player_view);
        // 保持屏幕常亮
        playerView.setKeepScreenOn(true);
        // 不用自带控制器；始终显示缓冲圈
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);

        toolbar = findViewById(R.id.live_top_bar);
        bottomBar = findViewById(R.id.live_bottom_bar);
        playPauseButton = findViewById(R.id.live_btn_play_pause);
        fullscreenButton = findViewById(R.id.live_btn_fullscreen);
        statusText = findViewById(R.id.live_status_text);

        TextView titleText = findViewById(R.id.live_title);
        String title = getIntent().getStringExtra("title");
        // Falls back to the default heading when the "title" extra is missing or empty.
        titleText.setText(title == null || title.isEmpty() ? "赛事直播" : title);

        playPauseButton.setOnClickListener(v -> togglePlayPause());
        fullscreenButton.setOnClickListener(v -> toggleFullscreen());
        findViewById(R.id.live_btn_back).setOnClickListener(v -> finish());

        // 视频区域手势：点击=播放/暂停；横屏沉浸模式下上下滑动调音量（左半）/亮度（右半）
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event makes the touch listener return true for ACTION_DOWN, so
            // later move and up events still reach the detector.
            @Override public boolean onDown(MotionEvent e) { return true; }
            // Unlike a plain tap, this fires only once a double tap is ruled out, so one quick tap
            // toggles exactly once.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // 单击：不管是竖屏还是全屏，要么暂停要么播放
                togglePlayPause();
                return true;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Swipes do nothing in portrait. e1 can be null, and a zero width means the view
                // has not been laid out, so there is no midpoint to split on.
                if (!fullscreen || e1 == null || playerView.getWidth() == 0) return false;
                // The side is chosen from where the swipe started (e1), not where the finger is
                // now. For example, on a 2000 px wide view a swipe starting at x=600 keeps
                // changing volume even after it crosses the middle.
                if (e1.getX() < playerView.getWidth() / 2f) adjustVolume(dy);
                else adjustBrightness(dy);
                return true;
            }
        });
        // The listener returns the detector's result, so consumed taps and swipes are not passed
        // on to PlayerView.
        playerView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // If the player cannot be built, the activity stays open with an error line; player stays
        // null, so taps and onStart/onStop do nothing with it.
        try {
            startPlayback(url);
        } catch (Exception e) {
            statusText.setText("播放器初始化失败：" + e.getClass().getSimpleName());
            statusText.setVisibility(View.VISIBLE);
        }

        // 首次进入为竖屏外观；若是重建时已处于全屏则直接还原横屏外观
        if (fullscreen) {
            // On recreation the landscape look is applied at once instead of waiting for the
            // delayed updateFullscreenUi.
            fullscreenButton.setText("退出全屏");
            toolbar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            enterImmersiveMode();
        } else {
            exitImmersiveMode();
        }
        applyResizeMode();

        // 窗口布局变化后保证播放器填满窗口
        getWindow().getDecorView().addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or2, ob) -> fixPlayerLayout());
    }

    /** 按视频比例完整显示（FIT）。 */
    private void applyResizeMode() {
        // FIT keeps the whole frame visible and letterboxes any leftover space; requestLayout
        // makes the new mode take effect on the next pass.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.requestLayout();
    }

    /**
     * The branch depends on isPlaying, not playWhenReady. While buffering, isPlaying is false, so
     * a tap calls play() and clears userPaused instead of pausing.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            userPaused = true;   // 手动点暂停 → 标记，tab 切回时保持暂停
            stopPlaybackService(); // 暂停就不在后台保活了
        } else {
            player.play();
            userPaused = false;
        }
    }

    /**
     * The flag flips at once, but the visible state changes 400 ms later in updateFullscreenUi. If
     * the orientation request recreates the activity, the new flag travels through
     * onSaveInstanceState, and the old instance's delayed update is skipped by its isDestroyed
     * check.
     */
    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        if (fullscreen) {
            // 进入全屏：先记录当前亮度
            savedBrightness = getWindow().getAttributes().screenBrightness;
            // A negative window brightness means follow the system; it is kept as that so exiting
            // fullscreen returns to following the system.
            if (!(savedBrightness >= 0)) savedBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            // Brightness is captured before rotating so exitImmersiveMode can restore it later.
            // Swipe changes made in fullscreen do not touch savedBrightness.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // 等系统完成横竖屏过渡后再刷新外观（避免过渡中误判）
        playerView.postDelayed(() -> updateFullscreenUi(), 400);
    }

    /** 按【真实 Activity 方向】刷新全屏外观；生命周期已结束时跳过。 */
    private void updateFullscreenUi() {
        // The posted runnable can outlive the activity, and touching the window or views after
        // destroy is skipped.
        if (isFinishing() || isDestroyed()) return;
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // If the device did not actually turn, for example the configuration is still portrait
        // while fullscreen is true, the flag is cleared and the portrait look is applied, so the
        // UI matches the real orientation.
        if (landscape != fullscreen) {
            // 方向与全屏标记不一致：回退到非全屏外观
            fullscreen = false;
            fullscreenButton.setText("全屏");
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            exitImmersiveMode();
            applyResizeMode();
            return;
        }
        fullscreenButton.setText(fullscreen ? "退出全屏" : "全屏");
        toolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        if (fullscreen) enterImmersiveMode(); else exitImmersiveMode();
        applyResizeMode();
    }

    /**
     * 横屏沉浸模式：隐藏系统栏（边缘滑动临时呼出）、关闭拟合系统窗口，
     * 并设置起始窗口亮度供手势调节。
     */
    private void enterImmersiveMode() {
        // Transient bars let an edge swipe show the system bars briefly without leaving immersive
        // mode.
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // screenBrightness<0 表示跟随系统，此时以系统亮度作为起始值
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The test also rejects NaN, not only negative values, so the window never
        // receives a non-numeric brightness.
        lp.screenBrightness = savedBrightness >= 0 ? savedBrightness : readSystemBrightness();
        getWindow().setAttributes(lp);
        // Clearing the accumulator stops leftover drag from an earlier session from causing an
        // immediate volume step.
        volumeAccumulator = 0f;

        // 系统栏变化后布局会调整 → 立即及稍后各修正一次播放器布局
        playerView.post(() -> fixPlayerLayout());
        // The bars animate away after hide(), so the layout is corrected once on the next frame
        // and again after 600 ms, once the window size has settled.
        playerView.postDelayed(() -> fixPlayerLayout(), 600);
    }

    /** 滑动距离累积调节亮度（±800px = 0%↔100%）。 */
    private void adjustBrightness(float dy) {
        // Works on the window's current override, so successive swipes build on each other.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float cur = lp.screenBrightness;
        if (cur < 0) cur = readSystemBrightness();   // 当前跟系统走 → 以系统亮度为起点
        // Scroll dy is the previous y minus the current y, so an upward swipe is positive and
        // brightens. Example: at 0.50, a 40 px upward step gives 0.55, and 800 px covers the whole
        // range.
        float next = cur + dy / 800f;
        // The lower bound is 0.02 rather than 0, and the upper bound is 1, the largest window
        // brightness.
        if (next < 0.02f) next = 0.02f;
        if (next > 1f) next = 1f;
        lp.screenBrightness = next;
        // savedBrightness keeps the pre-fullscreen value so exitImmersiveMode can restore it.
        getWindow().setAttributes(lp);
    }

    /** 读当前系统亮度（0~255 → 0~1）。 */
    private float readSystemBrightness() {
        // The system setting is read on a 0–255 scale, so 51 maps to 0.2 and 255 maps to 1. Larger
        // values are capped at 1, and a failed read or a negative value falls back to 0.5.
        try {
            int v = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            if (v >= 0) return Math.min(1f, v / 255f);
        } catch (Exception ignored) {}
        return 0.5f;
    }

    /** 滑动累计步进调节媒体音量：每 40px 调 1 格。 */
    private void adjustVolume(float dy) {
        // Swipe distance adds up across scroll events. Example: three 15 px upward steps reach 45,
        // which raises one volume step and leaves 5 toward the next.
        volumeAccumulator += dy;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Returning here keeps the distance accumulated, so it is counted once an AudioManager is
        // available.
        if (am == null) return;
        while (volumeAccumulator >= 40f) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            volumeAccumulator -= 40f;
        }
        while (volumeAccumulator <= -40f) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            volumeAccumulator += 40f;
        }
    }

    /** 竖屏恢复系统栏显示 + 拟合系统窗口。 */
    private void exitImmersiveMode() {
        // Also runs on a first portrait launch, when savedBrightness is -1, so the window
        // brightness override is reset to follow the system.
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.show(WindowInsetsCompat.Type.systemBars());
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 恢复进入全屏前记录的亮度（-1=跟随系统）
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = savedBrightness >= 0 ? savedBrightness
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    // ── 直播保活前台服务

    private void startPlaybackService() {
        // The flag is static, so a recreated instance will not start a second copy of the service.
        if (serviceRunning) return;
        try {
            Intent svc = new Intent(this, LivePlaybackService.class);
            // 通知栏显示赛事名
            String name = getIntent().getStringExtra("title");
            // putExtras then copies every launch extra, so a "notif_title" key in the launching
            // Intent would replace the value set here.
            svc.putExtra("notif_title", name);
            svc.putExtras(getIntent()); // 透传 Intent 附加数据
            // From Android O a background start must go through startForegroundService, and the
            // platform then expects the service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
            // The flag is set only after a successful start, so a swallowed failure leaves it
            // false and the next onStop tries again.
            serviceRunning = true;
        } catch (Exception ignored) {}
    }

    private void stopPlaybackService() {
        // The flag is cleared before stopService, so even a failed stop lets a later start go
        // through.
        if (!serviceRunning) return;
        serviceRunning = false;
        try { stopService(new Intent(this, LivePlaybackService.class)); } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        // 全屏时返回键先退出全屏
        if (fullscreen) {
            // In fullscreen, Back rotates to portrait instead of leaving; a second Back then
            // finishes.
            toggleFullscreen();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the restored values fall back to
        // their defaults.
        outState.putBoolean("fullscreen", fullscreen);
        outState.putBoolean("userPaused", userPaused);
        outState.putFloat("savedBrightness", savedBrightness);
    }

    /**
     * Also runs right after onCreate, where playWhenReady is already set, so this play() matters
     * mainly when returning from the background after onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // tab 切回：若用户未手动暂停则继续播放
        if (player != null && !userPaused) player.play();
    }

    @Override
    protected void onStop() {
        // 切到别的 App / 锁屏：用户已暂停则停止保活服务，否则启动前台服务保活
        if (!isFinishing() && !isChangingConfigurations()) {
            // Skipped when finishing or rotating: onDestroy handles the service when finishing,
            // and a rotation is not a real move to the background.
            if (userPaused) {
                stopPlaybackService();
            } else if (player != null) {
                startPlaybackService();
            }
        }
        super.onStop();
    }

    /**
     * 全屏时确保播放器填满整个窗口：沿父链清除 padding / translation / margin，
     * 尺寸与窗口不一致时把播放器父容器强制设为窗口尺寸。
     */
    private void fixPlayerLayout() {
        // Called on every decor layout change, on track changes and after entering immersive mode,
        // so it must be repeatable. After the parent is resized, the next call finds matching
        // sizes and only resets padding and margins again.
        if (!fullscreen || isFinishing() || isDestroyed() || playerView == null) return;
        View decor = getWindow().getDecorView();
        int totalW = decor.getWidth();
        int totalH = decor.getHeight();
        if (totalW == 0 || totalH == 0 || !(playerView.getParent() instanceof View)) return;

        // 沿父链重置各级容器的 padding/translation/margin，并允许子视图越界绘制
        View parent = (View) playerView.getParent();
        View v = parent;
        // The walk stops at the decor view, so the window root keeps its own padding and layout
        // params.
        while (v != null && v != decor) {
            v.setPadding(0, 0, 0, 0);
            v.setTranslationX(0f);
            v.setTranslationY(0f);
            // Turning off clipping on each parent lets an enlarged child draw past its parent's
            // old bounds.
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).setClipChildren(false);
            }
            ViewGroup.LayoutParams plp = v.getLayoutParams();
            if (plp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) plp).setMargins(0, 0, 0, 0);
            }
            v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
        }

        // 播放器尺寸与窗口不一致 → 强制把父容器设为窗口尺寸，左上对齐
        if (playerView.getWidth() != totalW || playerView.getHeight() != totalH) {
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            lp.width = totalW;
            lp.height = totalH;
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).gravity = Gravity.TOP | Gravity.START;
            }
            parent.setLayoutParams(lp);
            playerView.requestLayout();
        }
    }

    private void startPlayback(String liveUrl) {
        // 旋转重入：同一地址的播放器已静态暂存 → 直接取回重挂，不重建
        if (retainedPlayer != null && liveUrl.equals(retainedUrl)) {
            player = retainedPlayer;
            retainedPlayer = null;
            retainedUrl = null;
            player.addListener(playerListener);
            playerView.setPlayer(player);
            playPauseButton.setText(player.isPlaying() ? "暂停" : "继续");
            return;
        }

        // Every request sends a fixed Referer header and user agent. Connecting allows 10 s and
        // reading 15 s, and redirects may switch between http and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(Collections.singletonMap("Referer", "https://media.example/"))
                .setUserAgent("Mozilla/5.0 KaixinLive")
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true);

        // 缓冲：min 5s / max 15s，起播 1s，重新缓冲后 2s
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(5_000, 15_000, 1_000, 2_000)
                .build();

        // The HTTP factory is passed through DefaultMediaSourceFactory, so it serves whatever
        // source type the media item resolves to.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .setLoadControl(loadControl)
                .build();
        player.addListener(playerListener); // 注册播放事件监听（见 playerListener）

        MediaItem mediaItem = buildMediaItem(liveUrl);
        player.setMediaItem(mediaItem);
        playerView.setPlayer(player);
        // Playback starts unless userPaused was restored as true, so a recreation without a
        // retained player opens paused if the user had paused.
        player.prepare();
        // 按暂停意图起播：userPaused 默认 false → 首次进来播放
        player.setPlayWhenReady(!userPaused);
        player.setVolume(1f);
    }

    /**
     * 构建播放项：路径以 .m3u8 结尾时显式指定 HLS MIME。
     */
    private static MediaItem buildMediaItem(@NonNull String liveUrl) {
        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(liveUrl));
        // Only the path is checked, so a query string does not hide the extension:
        // "/live/a.m3u8?token=x" has the path "/live/a.m3u8" and is marked HLS, while other paths
        // get no MIME type.
        String path = Uri.parse(liveUrl).getPath();
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
            b.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        return b.build();
    }

    /**
     * One instance shared by every player this activity attaches; it is added in startPlayback and
     * removed in onDestroy so a parked player holds no reference to the old activity.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
            // 自定义文案区分加载 / 正常播放 / 播放结束；仅非 READY 时显示
            if (state == Player.STATE_BUFFERING) statusText.setText("缓冲中…");
            else if (state == Player.STATE_READY) statusText.setVisibility(View.GONE);
            else if (state == Player.STATE_ENDED) statusText.setText("播放结束");
            // Any state other than READY shows the status line; IDLE sets no text of its own, so
            // whatever text was there before stays.
            if (state != Player.STATE_READY) statusText.setVisibility(View.VISIBLE);
        }
        // No retry is attempted; the message stays until a later state change to READY hides it.
        @Override public void onPlayerError(@NonNull PlaybackException error) {
            // 播放出错：提示用户重新进入
            statusText.setText("直播流中断（签名可能过期），请退出后重新进入");
            statusText.setVisibility(View.VISIBLE);
        }
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            // 反映真实播放状态：自动/外部恢复时按钮也跟随变
            playPauseButton.setText(isPlaying ? "暂停" : "继续");
        }
        // A track change often comes with a new video size, so the layout is corrected on the next
        // frame.
        @Override public void onTracksChanged(@NonNull Tracks tracks) {
            // 播放信息变化后修正播放器布局
            playerView.post(() -> fixPlayerLayout());
        }
    };

    @Override protected void onDestroy() {
        // On a configuration change the player keeps running and is parked in static fields for
        // the next instance's startPlayback. In both branches PlayerView is then detached from the
        // player.
        if (isChangingConfigurations()) {
            // 配置变化（如横竖屏）→ 暂存播放器，不停不释放，新 Activity 取回重挂
            if (player != null) player.removeListener(playerListener);
            retainedPlayer = player;
            retainedUrl = url;
            player = null;
        } else {
            // 真正退出直播 → 移除监听、释放
            stopPlaybackService();
            BackgroundMusicManager.get(this).exitLive();
            if (player != null) {
                player.removeListener(playerListener);
                player.release();
                player = null;
            }
        }
        // 防 PlayerView 持有已释放播放器
        if (playerView != null) playerView.setPlayer(null);
        super.onDestroy();
    }

}
