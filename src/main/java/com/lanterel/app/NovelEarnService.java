/*
 * Runs a foreground service that measures how long read-aloud playback lasts and reports it to a
 * server as listen sessions. A START intent opens a session through listen/start. Once a positive
 * session id arrives, each heartbeat works out the playing time from the millisecond segment
 * fields and posts it to listen/heartbeat. The response callback then schedules the next heartbeat
 * a minute later, through an alarm that re-enters onStartCommand or through a main-looper Handler
 * fallback. Heartbeat responses update quota state, may show a one-time reminder Toast and can end
 * the session, while stopListening clears running and sessionId, sends listen/stop once and stops
 * the service.
 */
package com.lanterel.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 听书赚钱：前台服务 + Alarm 心跳
 */
public class NovelEarnService extends Service {
    private static final String TAG = "NovelEarnService";
    private static final String CHANNEL_ID = "novel_earn_fgs";
    private static final int NOTIFY_ID = 4099;

    private static final String ACTION_HEARTBEAT = "com.lanterel.app.novel.earn.HEARTBEAT";

    public static final String ACTION_START = "com.lanterel.app.novel.earn.START";
    public static final String ACTION_STOP = "com.lanterel.app.novel.earn.STOP";
    public static final String ACTION_PAUSE = "com.lanterel.app.novel.earn.PAUSE";

    /**
     * running is true from startListening until the compareAndSet in stopListening; heartbeats and
     * scheduling are skipped while it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * paused drives the notification text: pausePlayback sets it, resumePlayback clears it, and
     * every heartbeat tick overwrites it with the opposite of the receiver's playing state.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Zero means there is no server session; sendHeartbeat and scheduleHeartbeat return early on
     * zero, so nothing is reported between START and a successful listen/start response.
     */
    private final AtomicInteger sessionId = new AtomicInteger(0);

    // 剩余时长提醒 Toast 防重复标志（单次 session 内只弹一次）
    private final AtomicBoolean reminderShown = new AtomicBoolean(false);

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ApiService apiService;
    private AlarmManager alarmManager;
    private PowerManager.WakeLock wakeLock;

    private PendingIntent heartbeatIntent;
    /**
     * Becomes null when a START intent has no "title" extra; buildNotification treats null the
     * same as empty.
     */
    private String title = "";
    private volatile int todaySilver = 0;
    private volatile int freeRemainingSeconds = 0;
    /**
     * Filled from free_daily_seconds in the listen/start response and passed to the quota screen
     * as the "daily" extra; stays 0 if the server never sends it.
     */
    private volatile int dailyFreeSeconds = 0;
    /**
     * Starts true, so the free-time reminder cannot fire until a heartbeat response reports
     * is_paid as false.
     */
    private volatile boolean isPaid = true;

    /**
     * Wall-clock start of the currently open playing segment, or 0 when no segment is open.
     */
    private volatile long segmentStartMillis = 0L;
    /**
     * Playing time from closed segments that has not been reported yet.
     */
    private volatile long accumulatedMillis = 0L;

    /**
     * Lets the Handler fallback run the same tick as the alarm path.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override public void run() { onHeartbeatTick(); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        apiService = ApiClient.get().create(ApiService.class);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NovelEarn:heartbeat");
        // Not reference-counted, so a single release drops the lock however many times
        // acquireWakeLock ran.
        wakeLock.setReferenceCounted(false);

        Intent alarmIntent = new Intent(this, NovelEarnService.class);
        alarmIntent.setAction(ACTION_HEARTBEAT);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 1 with FLAG_UPDATE_CURRENT gives back the same PendingIntent each time, so
        // a new alarm replaces the pending one instead of stacking; FLAG_IMMUTABLE supplies the
        // explicit mutability flag that newer Android versions require.
        heartbeatIntent = PendingIntent.getService(this, 1, alarmIntent, flags);

        // Enters the foreground as soon as the service is created, with the notification built
        // while paused is still false.
        startForeground(NOTIFY_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a stop request, and the service ends without restart.
        if (intent == null) {
            stopListening();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // Every intent except a heartbeat re-posts the foreground notification first; a heartbeat
        // that arrives after the session has ended only removes the notification and stops the
        // service.
        if (!ACTION_HEARTBEAT.equals(action)) {
            startForeground(NOTIFY_ID, buildNotification());
        } else if (!running.get()) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_HEARTBEAT.equals(action)) {
            onHeartbeatTick();
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(action)) {
            stopListening();
            return START_NOT_STICKY;
        }
        if (ACTION_PAUSE.equals(action)) {
            if (!running.get()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            pausePlayback();
            return START_NOT_STICKY;
        }
        if (ACTION_START.equals(action)) {
            // Set before startListening or the notification refresh so that the new title shows in
            // the notification.
            title = intent.getStringExtra("title");
            if (!running.get()) startListening();
            else {
                // On a running session, START either resumes a paused session or, when it is
                // already playing, refreshes the notification, sends a tick now and re-arms the
                // alarm.
                if (paused.get()) resumePlayback();
                else {
                    updateNotification();
                    onHeartbeatTick();
                    scheduleHeartbeat();
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void pausePlayback() {
        if (!running.get()) return;
        // Closes the open segment into accumulatedMillis, then reports the whole amount as a
        // playing heartbeat and clears it. For example, 40,800 accumulated ms become
        // played_seconds 40, and the 800 ms remainder is lost when the field is zeroed.
        long now = System.currentTimeMillis();
        if (segmentStartMillis > 0) accumulatedMillis += (now - segmentStartMillis);
        segmentStartMillis = 0L;

        paused.set(true);
        updateNotification();

        final int playedSec = (int) (accumulatedMillis / 1000L);
        accumulatedMillis = 0L;
        sendHeartbeat(true, playedSec);
    }

    private void resumePlayback() {
        // If the session has already ended, a new session is opened instead.
        if (!running.get()) { startListening(); return; }
        paused.set(false);

        long now = System.currentTimeMillis();
        // Resuming opens a new segment. Unreported accumulated time is sent on the next playing tick.
        segmentStartMillis = now;

        updateNotification();
        // Removing any queued tick before posting keeps a single pending runnable on the Handler.
        handler.removeCallbacks(heartbeatRunnable);
        handler.post(heartbeatRunnable);
        scheduleHeartbeat();
    }

    private void onHeartbeatTick() {
        // The playing state comes from NovelAloudReceiver.isPlaying(), not from the paused flag,
        // so ticks follow the receiver even after an explicit PAUSE.
        boolean playing = NovelAloudReceiver.isPlaying();

        long now = System.currentTimeMillis();
        int sendSeconds = 0;

        if (playing) {
            if (segmentStartMillis == 0L) segmentStartMillis = now;
            // Reports closed-segment time plus the open segment, then starts a fresh segment at
            // now. For example, accumulatedMillis 2,500 and a segment opened 61,700 ms ago give 2
            // + 61 = 63 seconds, because the two divisions round down separately.
            sendSeconds = (int) (accumulatedMillis / 1000L + (now - segmentStartMillis) / 1000L);
            accumulatedMillis = 0L;
            segmentStartMillis = now;
        } else {
            // When not playing, the open segment is parked in accumulatedMillis and reported with
            // the next playing tick, while this heartbeat carries 0 seconds.
            if (segmentStartMillis > 0L) {
                accumulatedMillis += (now - segmentStartMillis);
                segmentStartMillis = 0L;
            }
            sendSeconds = 0;
        }

        paused.set(!playing);
        sendHeartbeat(playing, sendSeconds);
    }

    private void scheduleHeartbeat() {
        // Scheduling needs both a running service and a server session, so nothing re-arms after
        // stopListening has cleared them.
        if (!running.get() || sessionId.get() == 0) return;
        // Without an alarm, the Handler fallback runs the tick on the main looper after 60
        // seconds, which does not wake the device.
        if (alarmManager == null || heartbeatIntent == null) {
            handler.removeCallbacks(heartbeatRunnable);
            handler.postDelayed(heartbeatRunnable, 60_000L);
            return;
        }

        long triggerAt = System.currentTimeMillis() + 60_000L;

        try {
            // RTC_WAKEUP with setAndAllowWhileIdle can fire during Doze, though the system may
            // delay it; the alarm delivers the heartbeat intent back into onStartCommand.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, heartbeatIntent);
        } catch (Throwable ignored) {
            handler.removeCallbacks(heartbeatRunnable);
            handler.postDelayed(heartbeatRunnable, 60_000L);
        }
    }

    private void cancelHeartbeatAlarm() {
        // Clears both heartbeat paths: the alarm and any queued Handler tick.
        if (alarmManager != null && heartbeatIntent != null) alarmManager.cancel(heartbeatIntent);
        handler.removeCallbacks(heartbeatRunnable);
    }

    private void acquireWakeLock() {
        // The 10-second timeout frees the lock even if no callback ever arrives to release it.
        try { if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(10_000L); } catch (Throwable ignored) {}
    }

    private void releaseWakeLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
    }

    private void sendHeartbeat(boolean playing, int playedSeconds) {
        if (!running.get() || sessionId.get() == 0) return;
        // Each heartbeat holds a partial wake lock until its request finishes. Both callbacks
        // reschedule in finally, so the next heartbeat is armed even when the request fails or
        // parsing the response throws.
        acquireWakeLock();

        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId.get());
        body.addProperty("playing", playing ? 1 : 0);
        body.addProperty("played_seconds", playedSeconds);
        // position is always sent as 0.
        body.addProperty("position", 0);

        String auth = JsonUtils.buildAuthHeader(NovelEarnService.this);
        apiService.novelListenHeartbeat(auth, body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try { applyHeartbeatData(response.body()); } finally {
                    releaseWakeLock();
                    scheduleHeartbeat();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                try {
                    Log.w(TAG, "listen/heartbeat 失败: " + t.getMessage());
                } finally {
                    releaseWakeLock();
                    scheduleHeartbeat();
                }
            }
        });
    }

    /**
     * 解析心跳响应：
     *   - 非会员剩余 1~300 秒：显示「免费畅听还剩 N 分钟」Toast（单次 session 仅一次）
     *   - free_quota_reached：启动额度提示弹窗（NovelQuotaActivity）并停止心跳
     *   - reached_cap：停止心跳
     */
    private void applyHeartbeatData(JsonObject resp) {
        if (resp == null) return;
        // Only a non-null "data" object is read; a missing or JSON-null data leaves all state
        // unchanged, and the session keeps going.
        JsonObject data = (resp.has("data") && !resp.get("data").isJsonNull()) ? resp.getAsJsonObject("data") : null;
        if (data == null) return;

        if (data.has("is_paid")) {
            isPaid = data.get("is_paid").getAsBoolean();
        }
        if (data.has("free_remaining_seconds")) {
            freeRemainingSeconds = data.get("free_remaining_seconds").getAsInt();
        }

        // The reminder fires with 1 to 300 seconds left, once per session. For example, 299
        // seconds gives 4 minutes and 90 gives 1, while 30 also gives 1 because of the Math.max
        // floor.
        if (!isPaid && !reminderShown.get()
                && freeRemainingSeconds > 0
                && freeRemainingSeconds <= 300) {
            reminderShown.set(true);
            final int remainingMinutes = Math.max(1, freeRemainingSeconds / 60);
            // The Toast is shown through the main-looper Handler.
            handler.post(() -> showFreeTimeToast(remainingMinutes));
        }

        if (data.has("today_silver")) {
            todaySilver = data.get("today_silver").getAsInt();
        }
        // Passes the latest daily and remaining values to the quota screen and then ends the
        // session; the return skips the reached_cap check.
        if (data.has("free_quota_reached") && data.get("free_quota_reached").getAsBoolean()) {
            Intent intent = new Intent(this, NovelQuotaActivity.class);
            // NEW_TASK is needed because the activity is started from a Service context rather
            // than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("daily", dailyFreeSeconds);
            intent.putExtra("remaining", freeRemainingSeconds);
            try {
                startActivity(intent);
            } catch (Throwable e) {
                Log.w(TAG, "启动额度提示弹窗失败: " + e.getMessage());
            }
            stopListening();
            return;
        }
        // reached_cap ends the session without showing any screen.
        if (data.has("reached_cap") && data.get("reached_cap").getAsBoolean()) stopListening();
    }

    private void showFreeTimeToast(int minutes) {
        Toast.makeText(this,
                "免费畅听还剩 " + minutes + " 分钟，开通会员可无限畅听",
                Toast.LENGTH_LONG).show();
    }

    private void startListening() {
        // running is set before the request, so START intents that arrive in the meantime take the
        // running branch, while heartbeats stay blocked until sessionId is set.
        running.set(true);
        paused.set(false);

        long now = System.currentTimeMillis();
        // Playing time is counted from START, so the first tick after the session id arrives
        // includes the time spent waiting for listen/start.
        segmentStartMillis = now;
        accumulatedMillis = 0L;

        startForeground(NOTIFY_ID, buildNotification());

        JsonObject body = new JsonObject();
        body.addProperty("book_id", 0);
        body.addProperty("device_id", com.lanterel.app.DeviceIds.getDeviceId(this));

        String auth = JsonUtils.buildAuthHeader(NovelEarnService.this);
        apiService.novelListenStart(auth, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject resp = response.body();
                int sid = 0;
                if (resp != null) {
                    JsonObject data = (resp.has("data") && !resp.get("data").isJsonNull())
                            ? resp.getAsJsonObject("data") : null;
                    if (data != null) {
                        if (data.has("session_id")) sid = data.get("session_id").getAsInt();
                        if (data.has("free_daily_seconds")) {
                            dailyFreeSeconds = data.get("free_daily_seconds").getAsInt();
                        }
                    }
                }

                // Only a positive session_id starts heartbeats. The first tick goes out at once
                // and the alarm is armed here; a later arming from that tick's callback replaces
                // this one through the shared PendingIntent.
                if (sid > 0) {
                    sessionId.set(sid);
                    // 新一轮 session 重置防刷标志
                    reminderShown.set(false);
                    onHeartbeatTick();
                    scheduleHeartbeat();
                } else {
                    Log.w(TAG, "listen/start 未返回 session_id（可能未登录或网络异常）");
                    handler.post(() -> Toast.makeText(NovelEarnService.this,
                            "听书服务未能开始（请先登录后再试）",
                            Toast.LENGTH_LONG).show());
                    stopListening();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.w(TAG, "listen/start 失败: " + t.getMessage());
                handler.post(() -> Toast.makeText(NovelEarnService.this,
                        "听书服务连接失败，请稍后重试",
                        Toast.LENGTH_LONG).show());
                stopListening();
            }
        });
    }

    private void stopListening() {
        // The paused flag and the notification are cleared on every call, even when the session
        // has already ended.
        paused.set(false);
        stopForeground(true);

        // compareAndSet lets only the first call after a session send listen/stop; repeated calls
        // only cancel the heartbeat and stop the service.
        if (!running.compareAndSet(true, false)) {
            cancelHeartbeatAlarm();
            stopSelf();
            return;
        }

        cancelHeartbeatAlarm();

        handler.removeCallbacks(heartbeatRunnable);

        // getAndSet clears the id atomically, so heartbeat callbacks still in flight see 0 and
        // neither report nor reschedule; an id of zero means listen/start never succeeded, and
        // nothing is sent.
        int sid = sessionId.getAndSet(0);
        if (sid > 0) {
            JsonObject body = new JsonObject();
            body.addProperty("session_id", sid);
            String auth = JsonUtils.buildAuthHeader(NovelEarnService.this);
            apiService.novelListenStop(auth, body).enqueue(new Callback<JsonObject>() {
                // The outcome of listen/stop does not change local state, which has already been
                // cleared.
                @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {}
                @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
            });
        }

        stopSelf();
    }

    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Re-posting under NOTIFY_ID replaces the foreground notification in place.
        if (nm != null) nm.notify(NOTIFY_ID, buildNotification());
    }

    private Notification buildNotification() {
        // The channel is checked on every build but created only when it is missing.
        createNotificationChannel();

        boolean isPaused = paused.get();
        String statusText;

        // The text joins the state with the title, for example "已暂停 · " plus the title, or shows
        // just the state when the title is null or empty.
        if (title == null || title.isEmpty()) statusText = isPaused ? "已暂停" : "正在朗读";
        else statusText = (isPaused ? "已暂停 · " : "正在朗读 · ") + title;

        String content = statusText;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("听书服务")
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSilent(false);

        return builder.build();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O onward; older versions rely on the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "听书服务",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setShowBadge(false);
                // Low importance with no sound, lights or vibration keeps the channel quiet; these
                // settings are applied only when the channel is first created.
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(channel);
            }
        }
    }
}
