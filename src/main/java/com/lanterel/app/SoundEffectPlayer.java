/*
 * Plays one raw sound through a MediaPlayer with game-usage audio attributes and the user's volume
 * setting, then runs the caller's callback once. Completion, a playback error, a failed create or
 * start, and a 12-second main-thread timeout all route into a single finishing Runnable that
 * releases the player and runs the callback.
 */
package com.lanterel.app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * 音效播放工具类：用 MediaPlayer 播放 raw 资源，播完、出错或 12 秒超时后回调一次。
 */
public final class SoundEffectPlayer {

    /**
     * Carries the timeout, so the timeout path runs onComplete on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** 主线程 Handler 访问器。 */
    static Handler getHandler() { return handler; }

    /**
     * 播放音效，结束后回调 onComplete.run()。
     *
     * 12 秒兜底：即使播放既未完成也未报错，回调仍会执行。
     *
     * @param ctx 用于创建 MediaPlayer 和读取音量设置
     * @param rawResId raw 资源 id
     * @param onComplete 结束回调，可为 null
     */
    public static void playSound(Activity ctx, int rawResId, Runnable onComplete) {
        // 播放完成 / 出错 / 12 秒超时，任一先触发都只收尾一次
        final boolean[] isFired = { false };
        // One-element arrays let the lambdas and the Runnable update state that must be captured
        // as effectively final.
        final MediaPlayer[] playerHolder = { null };

        final Runnable finishRunnable = new Runnable() {
            @Override public void run() {
                // The first trigger wins; later ones, such as the timeout after a normal
                // completion, return here.
                if (isFired[0]) return;
                isFired[0] = true;
                // Cancels the pending timeout after an early finish.
                handler.removeCallbacks(this);
                MediaPlayer mp = playerHolder[0];
                if (mp != null) {
                    // Listeners are cleared before release, and each step is guarded so that one
                    // failure still lets release and onComplete run.
                    try { mp.setOnCompletionListener(null); } catch (Throwable ignore) {}
                    try { mp.setOnErrorListener(null); } catch (Throwable ignore) {}
                    try { mp.release(); } catch (Throwable ignore) {}
                    playerHolder[0] = null;
                }
                if (onComplete != null) onComplete.run();
            }
        };
        // 12 秒兜底
        handler.postDelayed(finishRunnable, 12000);

        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            MediaPlayer mp = MediaPlayer.create(ctx, rawResId, attrs, am.generateAudioSessionId());
            // With a null player, onComplete runs synchronously before playSound returns.
            if (mp == null) {
                // create 返回 null → 立即收尾
                finishRunnable.run();
                return;
            }
            playerHolder[0] = mp;
            // 音量设置 0-100 → 0.0-1.0
            float volume = Math.max(0f, Math.min(1f, Prefs.getSoundVolume(ctx) / 100f));
            try { mp.setVolume(volume, volume); } catch (Exception ignore) {}

            // 播放完成 → 收尾
            mp.setOnCompletionListener(_mp -> finishRunnable.run());
            // 播放出错 → 同样收尾
            mp.setOnErrorListener((_mp, what, extra) -> {
                finishRunnable.run();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mp.start();
        } catch (Exception e) {
            // 创建或启动失败 → 收尾
            finishRunnable.run();
        }
    }
}
