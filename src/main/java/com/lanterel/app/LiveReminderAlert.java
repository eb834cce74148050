/*
 * Raises a match-start reminder from a JSON payload by looping a bundled sound, posting a
 * high-priority ongoing notification with a close action, and showing a dialog on the current
 * screen. All state is static and shared: the player, wake lock, dialog and its host Activity, the
 * last message, and a dedup key with its timestamp. show and clearReminder hand their work to the
 * main-thread handler. A reminder ends through clearReminder, which is reached from the dialog's
 * dismiss listener, the close action's receiver or a five-minute timer, and stops the music,
 * cancels the notification and closes the dialog.
 */
package com.lanterel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Button;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;

import androidx.core.content.ContextCompat;

/**
 * 开赛提醒：播放应用内自带提醒音乐 + 弹窗 + 通知栏。
 */
public final class LiveReminderAlert {
    /**
     * The channel is created once with no sound or vibration, because the app plays its own music;
     * Android keeps an existing channel's settings, so changing them needs a new id.
     */
    private static final String CHANNEL_ID = "live_reminder";
    /**
     * Serves as the notification id and as the request code of both PendingIntents, so a new
     * reminder replaces the previous notification and intents instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1011;
    private static final String ACTION_CLOSE = "com.lanterel.app.LIVE_REMINDER_CLOSE";
    /**
     * Music runs for at most five minutes; the wake lock timeout adds one minute to this.
     */
    private static final long STOP_MUSIC_MS = 5L * 60L * 1000L;
    /**
     * A reminder for the same non-empty matchKey inside this window is dropped: with the first at
     * t=0, a repeat at t=599999 ms is ignored and one at t=600000 ms is shown, since 600000 is not
     * below 600000.
     */
    private static final long DEDUP_WINDOW = 10L * 60L * 1000L;

    /**
     * Callbacks and delayed tasks posted here run on the main looper, so the static fields they
     * touch change only on that thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires when the five-minute limit is reached and ends the whole reminder, not just the music.
     */
    private static final Runnable stopMusicTask = () -> {
        clearReminder();
    };

    private static MediaPlayer player;
    private static PowerManager.WakeLock wakeLock;
    private static AlertDialog dialog;
    private static Activity dialogActivity;
    private static String matchKey;
    private static String summary;
    private static String message;
    /**
     * lastMatchKey and lastNotifyTime serve only deduplication and survive clearReminder, unlike
     * the player and dialog.
     */
    private static String lastMatchKey;
    private static long lastNotifyTime;

    /**
     * Keeps the CPU awake so playback and the stop timer go on with the screen off; the lock is
     * not reference-counted, so one release frees it however often acquire ran, and the timed
     * acquire lapses by itself after six minutes. Errors are swallowed and the reminder runs
     * without the lock.
     */
    private static void acquireWakeLock(Context appContext) {
        try {
            PowerManager powerManager;
            if (wakeLock == null) {
                powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    return;
                }
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "Kaixin:LiveReminder");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(STOP_MUSIC_MS + 60_000L);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 仅关闭提醒弹窗，不影响提醒音乐和通知栏。*/
    private static void dismissDialog() {
        // The fields are cleared and the listener removed before dismiss, so closing the dialog
        // this way skips the listener's clearReminder and leaves the music and notification
        // running.
        AlertDialog d = dialog;
        dialog = null;
        dialogActivity = null;
        if (d != null) {
            d.setOnDismissListener(null);
            try {
                d.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 弹出提醒：提醒音乐 + 弹窗 + 通知（切到主线程执行）。 */
    public static void show(Context context, JsonObject data) {
        if (context == null || data == null) {
            return;
        }
        // Only the application context goes into the posted task, so the queue holds no Activity;
        // the dialog host is looked up later.
        handler.post(() -> showReminder(context.getApplicationContext(), data));
    }

    /** 提醒音乐是否正在播放。*/
    public static boolean isMusicPlaying() {
        try {
            // isPlaying throws IllegalStateException on a released or errored player, and that
            // case reports false.
            return player != null && player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /** 若提醒弹窗挂在该 Activity 上则关闭它（不影响提醒音乐和通知栏）。*/
    public static void dismissDialogFor(Activity liveActivity) {
        // Compared by identity, so a dialog hosted by another Activity is left alone.
        if (dialog != null && dialogActivity == liveActivity) {
            dismissDialog();
        }
    }

    /** 提醒仍在进行且当前没有弹窗时，在该 Activity 上重新弹出提醒窗口。*/
    public static void resumeReminder(Activity liveActivity) {
        if (liveActivity == null || message == null) {
            return;
        }
        // Reshows only while a player object exists and no dialog is open; after clearReminder or
        // a playback error the player is null and nothing is shown.
        if (!(isMusicPlaying() || player != null) || dialog != null) {
            return;
        }
        showDialog(liveActivity);
    }

    /** 发出系统通知：提醒文案 + "关闭"按钮，点击通知打开 MainActivity。*/
    private static void postNotification(Context context, String msg) {
        try {
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "赛事开赛提醒（无提示音）", NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("预约的比赛即将开赛时的提醒（提醒音乐由开心乐园自己播放）");
                    ch.setSound(null, null);
                    ch.enableVibration(false);
                    ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                    ch.setShowBadge(true);
                    mgr.createNotificationChannel(ch);
                }
            }
            // From Android 13 on, posting needs the runtime permission; without it this returns
            // quietly and the music and dialog still go ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openPending = PendingIntent.getActivity(
                    context, NOTIFICATION_ID, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The explicit class makes the broadcast reach CloseReceiver; Android 12 and later
            // require a mutability flag on every PendingIntent.
            PendingIntent closePending = PendingIntent.getBroadcast(
                    context, NOTIFICATION_ID, new Intent(ACTION_CLOSE).setClass(context, CloseReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = summary != null && !summary.isEmpty() ? summary : "您预约的比赛即将开赛";
            mgr.notify(
                    NOTIFICATION_ID,
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setContentTitle("赛事开赛提醒：" + title)
                            .setContentText(msg)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(openPending)
                            .addAction(0, "关闭", closePending)
                            .setOngoing(true)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("event")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .build());
        } catch (Throwable e) {
            Log.e("LiveReminderAlert", "postNotification failed", e);
        }
    }

    private static void showReminder(Context context, JsonObject data) {
        try {
            String key = getString(data, "matchKey");
            // Missing fields become empty strings: league NBA, home A and away B give NBA A vs B,
            // and with none set the trimmed summary is just vs.
            String matchSummary = getString(data, "league") + " "
                    + getString(data, "home") + " vs " + getString(data, "away");
            String msg = getString(data, "text");
            // Without a text field the message is built from the summary, with the kickoff time
            // added only when kickoffAt is non-empty.
            if (msg.isEmpty()) {
                msg = "您预约的比赛即将开赛：" + matchSummary.trim()
                        + (getString(data, "kickoffAt").isEmpty()
                        ? ""
                        : "，开赛时间 " + getString(data, "kickoffAt"));
            }
            long now = System.currentTimeMillis();
            // Payloads without a matchKey are never deduplicated and leave the dedup state
            // unchanged.
            if (!key.isEmpty() && key.equals(lastMatchKey) && now - lastNotifyTime < DEDUP_WINDOW) {
                Log.i("LiveReminderAlert", "同一场比赛 10 分钟内已提醒过，忽略: " + key);
                return;
            }
            if (!key.isEmpty()) {
                lastMatchKey = key;
                lastNotifyTime = now;
            }
            matchKey = key;
            summary = matchSummary.trim();
            message = msg;
            Log.i("LiveReminderAlert", "赛事开赛提醒: " + msg);

            // startMusic and postNotification each catch their own errors, so a failed sound or
            // notification still lets the dialog appear.
            startMusic(context);
            postNotification(context, msg);
            // The dialog needs a live Activity; without one the reminder stays as music plus
            // notification and resumeReminder can show the dialog later.
            Activity current = KaixinApplication.getCurrentActivity();
            if (current != null && !current.isFinishing()) {
                showDialog(current);
            }
        } catch (Throwable e) {
            Log.e("LiveReminderAlert", "show failed", e);
        }
    }

    /** 在指定 Activity 上弹出提醒窗口（关闭弹窗时同时停止提醒音乐）。*/
    private static void showDialog(Activity activity) {
        if (message == null || activity == null || activity.isFinishing()) {
            return;
        }
        // Any previous dialog is closed through dismissDialog, which removes its listener, so
        // replacing a dialog does not end the reminder.
        dismissDialog();
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("赛事开赛提醒")
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("关闭", (di, which) -> di.dismiss())
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            // Any user dismissal, by the button or by back since the dialog is cancelable, ends
            // the whole reminder; the identity check keeps the fields when they already point at a
            // newer dialog.
            alertDialog.setOnDismissListener(di -> {
                if (dialog == di) {
                    dialog = null;
                    dialogActivity = null;
                }
                clearReminder();
            });
            alertDialog.show();
            Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setContentDescription("关闭弹窗");
            // Stored only after show succeeds, so a failed show leaves no stale dialog reference.
            dialog = alertDialog;
            dialogActivity = activity;
        } catch (Throwable e) {
            Log.e("LiveReminderAlert", "showDialog failed", e);
        }
    }

    /** 播放应用内自带提醒音乐（R.raw.reminder_sound），循环播放，最多 5 分钟 */
    private static void startMusic(Context context) {
        // Releasing first restarts the sound and the five-minute timer when a new reminder arrives
        // while one is playing.
        releasePlayer();
        try {
            // create returns an already prepared player, or null on failure. The attributes are
            // given to create, since they take effect only when set before prepare.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            MediaPlayer mp = MediaPlayer.create(context, R.raw.reminder_sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(), am.generateAudioSessionId());
            if (mp == null) {
                Log.e("LiveReminderAlert", "MediaPlayer.create returned null");
                return;
            }
            mp.setLooping(true);
            mp.setVolume(1f, 1f);
            mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // Returning true marks the error handled, so no completion callback follows; the field
            // is cleared only if it still holds this player.
            mp.setOnErrorListener((media, what, extra) -> {
                Log.e("LiveReminderAlert", "reminder music error what=" + what + " extra=" + extra);
                if (player == media) {
                    player = null;
                }
                media.release();
                return true;
            });
            // Assigned before start so the error callback's identity check can match it.
            player = mp;
            mp.start();
            acquireWakeLock(context);
            // The earlier timer is removed so only one stop is pending, counted from this start.
            handler.removeCallbacks(stopMusicTask);
            handler.postDelayed(stopMusicTask, STOP_MUSIC_MS);
        } catch (Throwable e) {
            Log.e("LiveReminderAlert", "startMusic failed", e);
        }
    }

    /** 停止提醒音乐，取消通知栏提醒并关闭弹窗（切到主线程执行）。 */
    public static void clearReminder() {
        // Posted to the main thread so the timer, receiver and dialog listener can all call it;
        // message and summary are kept, but the null player stops resumeReminder from reshowing.
        handler.post(() -> {
            releasePlayer();
            matchKey = null;
            Context appContext = KaixinApplication.getAppContext();
            if (appContext != null) {
                try {
                    NotificationManager mgr = (NotificationManager)
                            appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mgr != null) {
                        mgr.cancel(NOTIFICATION_ID);
                    }
                } catch (Throwable ignored) {
                }
            }
            dismissDialog();
        });
    }

    private static void releasePlayer() {
        // Removing the stop task means a manual clear leaves no timer to run clearReminder again
        // later.
        handler.removeCallbacks(stopMusicTask);
        if (player != null) {
            // stop and release are guarded separately, so release still runs when stop throws on a
            // player in an error or unprepared state.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ignored) {
            }
            // Set to null so the next acquireWakeLock builds a fresh lock.
            wakeLock = null;
        }
    }

    /**
     * Returns the trimmed value of a primitive field, and an empty string for a missing key, JSON
     * null, object or array; a number comes back as its text, so 1700 gives 1700.
     */
    private static String getString(JsonObject obj, String key) {
        try {
            if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
                return obj.get(key).getAsString().trim();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** 通知栏"关闭"按钮的点击回调，关闭提醒（音乐 + 通知 + 弹窗）。*/
    public static final class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the close action ends the reminder; other intents are ignored.
            if (ACTION_CLOSE.equals(intent.getAction())) {
                clearReminder();
            }
        }
    }
}
