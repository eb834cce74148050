/*
 * Runs one voice call at a time for the process as a singleton state machine with the states idle,
 * outgoing, incoming, talking and ended. Invites go out through ApiService. Incoming calls arrive
 * as signals passed to postSignal or from the idle poll. An outgoing call is confirmed either by a
 * call_accepted signal or by the 2-second keepalive poll, and both routes lead to onCallConnected.
 * Connecting starts the media path: a capture thread encodes 20 ms PCM frames with OpusCodec and
 * sends them through RelayUdpCall, while received frames are decoded into a jitter-buffered queue
 * that a playback thread writes to AudioTrack. Every ending path releases media, closes the call
 * UI and resets per-call fields through clearCallState.
 */
package com.lanterel.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.core.content.ContextCompat;

public class CallManager {

    private static final String TAG = "CallManager";
    /**
     * Call states. KeepaliveCallback compares against the literal 3, so STATE_TALKING must keep
     * that value.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_OUTGOING = 1;
    private static final int STATE_INCOMING = 2;

    private static final int STATE_TALKING = 3;
    private static final int STATE_ENDED = 4;
    private static final int DIR_NONE = 0;

    /**
     * Marks a call this device placed (startCall or startMatchedCall), while incoming calls use
     * DIR_NONE. Only an initiator accepts call_accepted signals and sends callCancel instead of a
     * hangup.
     */
    private static final int DIR_INITIATOR = 1;

    private static final int CALL_INCOMING_NOTIF_ID = 20001;

    /**
     * The ongoing id is also used as the request code of that notification's tap PendingIntent.
     */
    private static final int CALL_ONGOING_NOTIF_ID = 20002;

    /**
     * Created lazily by getInstance and kept for the process; peekInstance returns it without
     * creating one.
     */
    private static CallManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * pollIncomingCalls, handleSignal and startCall treat IDLE and ENDED alike as free to begin a
     * new call.
     */
    private int callState = STATE_IDLE;
    private ApiService apiService;
    /**
     * Server id of the current call, where 0 means none. Signal handlers compare each incoming
     * call_id against it so that events for earlier calls are dropped.
     */
    private long callId = 0;
    private int callDirection = DIR_NONE;
    private int peerId = 0;
    private String peerName = "";

    /**
     * Held as Object because the Wi-Fi lock is created and driven through reflection in
     * acquireWifiLock.
     */
    private Object wifiLock;
    private PowerManager.WakeLock cpuWakeLock;
    private String token = "";
    /**
     * The relay port and the token come from the invite or answer reply, or from a call_accepted
     * signal, and are handed to RelayUdpCall in startMedia.
     */
    private int relayPort = 0;
    /**
     * Set when the call reaches TALKING. A value of 0 means not connected, which the duration
     * getter and the fault checks rely on.
     */
    private long callStartTime = 0;

    private CallActivity activity;

    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    private boolean muted = false;

    private static final int ROUTE_EARPIECE = 0;

    /**
     * Speaker is the default route, and clearCallState restores it after every call.
     */
    private int audioRoute = ROUTE_SPEAKER;

    /**
     * Wall-clock deadline 6 s after each route change; until then, silent capture frames do not
     * count toward the silence run. Written on the main thread and read by the capture thread.
     */
    private volatile long routeGraceUntil = 0;

    /**
     * False until the first onAudioDevicesAdded of a call. That first report only suggests
     * Bluetooth, while later ones switch to it. releaseMedia resets it.
     */
    private boolean deviceChanged = false;
    private AudioDeviceCallback deviceCallback;
    private static final int ROUTE_SPEAKER = 1;

    private static final int ROUTE_BLUETOOTH = 2;
    private OpusCodec codec;
    private RelayUdpCall relaySession;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;

    /**
     * True whenever no media is running. startMedia clears it before starting the threads, and
     * releaseMedia sets it first so every loop exits.
     */
    private final AtomicBoolean stopFlag = new AtomicBoolean(true);

    private Thread encodeThread;
    private Thread playThread;
    /**
     * Decoded PCM frames awaiting playback, guarded by queueLock. The relay listener fills it and
     * playLoop drains it.
     */
    private final ArrayDeque<byte[]> playQueue = new ArrayDeque<>();

    private final Object queueLock = new Object();
    /**
     * True while playback is draining. While false, playLoop waits until prebufferCount frames are
     * queued.
     */
    private volatile boolean playReady = false;
    /**
     * Frames to buffer before playback starts or restarts, kept within 6..14 and recomputed from
     * jitter on each received packet.
     */
    private volatile int prebufferCount = 8;

    private volatile int underruns = 0;
    /**
     * recvCount is zeroed by every health report in keepaliveLoop. lastRecvTime marks the last
     * frame that decoded successfully.
     */
    private volatile int recvCount = 0;
    private volatile long lastRecvTime = 0;

    private volatile int decodeErrors = 0;
    /**
     * Latches after the first spoken audio warning, so keepaliveLoop reports at most one per call;
     * startMedia resets it.
     */
    private boolean audioFault = false;
    /**
     * Arrival time of the last packet, whether or not it decoded. It drives the jitter estimate
     * and lets keepaliveLoop tell network loss from decode failure.
     */
    private long lastPacketTime = 0;
    private long jitterMs = 0;

    /**
     * Last nonzero sequence number seen. While it is 0, the first packet cannot open a gap.
     */
    private long lastSeq = 0;
    /**
     * Shared throttle timestamp: onPeerStats logs at most every 10 s, keepaliveLoop reports health
     * every 5 s, and each of them resets it.
     */
    private long lastLossLog = 0;

    /**
     * True only after setMode succeeded. While it is false, applyAudioRoute does nothing and
     * releaseMedia skips restoring the mode.
     */
    private boolean audioModeSet = false;


    /**
     * Set only when pauseBgm did not throw, so resumeBgm never resumes music that this class did
     * not pause.
     */
    private boolean bgmPaused = false;
    /**
     * Plays one ring plus a vibration, then reschedules itself while the state stays OUTGOING
     * (every 1.3 s) or INCOMING (every 3 s). Any other state simply ends the chain.
     */
    private final Runnable ringTask = new Runnable() {
        @Override
        public void run() {
            if (callState == STATE_OUTGOING) {

                SoundManager.getInstance(appContext).playCallRing(R.raw.call_ringback);
                vibrate(300);
                mainHandler.postDelayed(this, 1300);
            } else if (callState == STATE_INCOMING) {

                SoundManager.getInstance(appContext).playCallRing(R.raw.call_ringtone);
                vibrate(600);
                mainHandler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Posted 60 s after ringing starts. An unanswered outgoing call is cancelled on the server,
     * and an unanswered incoming one is answered with accept=false. The state becomes ENDED first,
     * so the ring chain and other handlers see the call as over.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (callState == STATE_OUTGOING) {
                long cancelCallId = callId;
                callState = STATE_ENDED;
                cancelPendingTasks();
                dismissCallUi();
                speak("等待一分钟对方未接听，已自动取消呼叫");
                if (cancelCallId != 0 && callDirection == DIR_INITIATOR && apiService != null) {
                    JsonObject body = new JsonObject();
                    body.addProperty("call_id", cancelCallId);
                    apiService.callCancel(body).enqueue(newNoopCallback());
                }
                clearCallState();
            } else if (callState == STATE_INCOMING) {

                long rejectCallId = callId;
                callState = STATE_ENDED;
                cancelPendingTasks();
                dismissCallUi();
                cancelIncomingNotification();
                speak("来电一分钟未接听，已自动结束");
                if (rejectCallId != 0 && apiService != null) {
                    JsonObject body = new JsonObject();
                    body.addProperty("call_id", rejectCallId);
                    body.addProperty("accept", false);
                    apiService.callAnswer(body).enqueue(newNoopCallback());
                }
                clearCallState();
            }
        }
    };

    /**
     * Non-null only for invites whose via is blinddate. The overlay and resumeIncomingUi reuse it,
     * and otherwise build a generic text from peerName.
     */
    private String inviteText = null;
    /**
     * Prevents double scheduling. keepaliveTask clears it when it stops itself.
     */
    private boolean keepaliveScheduled = false;
    /**
     * Outgoing-call poll every 2 s. A data.status of active means the callee answered, with the
     * same effect as a call_accepted signal, and alive=false means the call is gone. Failed
     * requests are ignored and the next poll retries.
     */
    private final Runnable keepaliveTask = new Runnable() {
        @Override
        public void run() {
            if (!keepaliveScheduled || callState != STATE_OUTGOING || callId == 0) {
                keepaliveScheduled = false;
                return;
            }
            try {
                JsonObject body = new JsonObject();
                body.addProperty("call_id", callId);
                apiService.callKeepalive(body)
                        .enqueue(new Callback<JsonObject>() {

                            // Runs on the main thread and rechecks the state, because the call may
                            // have connected or ended while the request was in flight.
                            private void handleKeepaliveResult(boolean active, boolean dead) {
                                if (callState != STATE_OUTGOING || callId == 0) return;
                                if (active) {
                                    stopKeepalive();
                                    onCallConnected();
                                } else if (dead) {
                                    stopKeepalive();
                                    terminateCall("对方已取消或未接听，呼叫结束");
                                }
                            }

                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                JsonObject data = null;
                                JsonObject rb = response.body();
                                if (rb != null && rb.has("data") && rb.get("data").isJsonObject()) {
                                    data = rb.getAsJsonObject("data");
                                }
                                // A missing alive field counts as alive; only an explicit false
                                // ends the call.
                                boolean dead = data != null && data.has("alive")
                                        && !data.get("alive").getAsBoolean();
                                boolean active = data != null && "active".equals(readStringValue(data, "status"));
                                mainHandler.post(() -> handleKeepaliveResult(active, dead));
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                            }
                        });
            } catch (Exception ignored) {
            }
            // Rescheduled even after an exception; only the guard at the top ends the chain.
            keepaliveHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Shared by keepaliveTask and idleCheckTask. stopKeepalive removes only keepaliveTask, so the
     * idle poll keeps running.
     */
    private final Handler keepaliveHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes startWatchdog idempotent. Nothing here ever removes the idle poll once it has started.
     */
    private boolean watchdogScheduled = false;
    /**
     * call_id of the last invite taken from polling. It stops repeated polls from ringing again
     * for the same call and lets handleSignal drop a later push of that call.
     */
    private long lastInviteId = 0;
    /**
     * Self-rescheduling incoming-call poll. If the power state cannot be read, screenOff stays
     * false, so polling continues at the 5 s interval.
     */
    private final Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            long interval = 5000;
            boolean screenOff = false;
            try {

                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null && !pm.isInteractive()) screenOff = true;
            } catch (Exception ignored) {
            }
            // with the screen off, poll less often and skip this round
            if (screenOff) {
                interval = 30000;
            } else {
                try {
                    pollIncomingCalls();
                } catch (Exception ignored) {
                }
            }
            keepaliveHandler.postDelayed(this, interval);
        }
    };

    /**
     * apiService stays null if creation throws. Paths that check for null then skip their server
     * request.
     */
    private CallManager(Context context) {
        appContext = context.getApplicationContext();
        try {
            apiService = ApiClient.get().create(ApiService.class);
        } catch (Exception e) {
            Log.e(TAG, "ApiService 创建失败: " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The context passed on
     * later calls is ignored.
     */
    public static synchronized CallManager getInstance(Context context) {
        if (instance == null) instance = new CallManager(context);
        return instance;
    }

    public static synchronized CallManager peekInstance() {
        return instance;
    }

    /**
     * Returns def when obj is null, when the key is missing or JSON null, or when getAsInt throws.
     * For example, a value of "abc" returns def.
     */
    private static int readIntValue(JsonObject obj, String key, int def) {
        try {
            if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return def;
            return obj.get(key).getAsInt();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Same rules as readIntValue, applied to long values such as call ids.
     */
    private static long readLongValue(JsonObject obj, String key, long def) {
        try {
            if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return def;
            return obj.get(key).getAsLong();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Returns an empty string for missing, null or unconvertible values, so callers test isEmpty
     * instead of null.
     */
    private static String readStringValue(JsonObject obj, String key) {
        try {
            if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return "";
            return obj.get(key).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prefers the parsed success body. Otherwise it parses the raw error body as a JSON object,
     * and returns null if there is none or parsing fails.
     */
    private static JsonObject parseErrorBody(Response<JsonObject> response) {
        JsonObject direct = response.body();
        if (direct != null) return direct;
        try {
            if (response.errorBody() != null) {
                String json = response.errorBody().string();
                if (json != null && !json.isEmpty()) {
                    return JsonParser.parseString(json).getAsJsonObject();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Uses the server's detail text when present, else "HTTP <code>"; for example, a 502 reply
     * without a body gives "HTTP 502".
     */
    private static String errorDetail(JsonObject errorBody, int code) {
        if (errorBody != null && errorBody.has("detail") && !errorBody.get("detail").isJsonNull()) {
            return errorBody.get("detail").getAsString();
        }
        return "HTTP " + code;
    }

    /**
     * Maps server details to spoken messages by substring, and the first match wins. The
     * HTTP-prefixed fallback from errorDetail becomes a generic connection-failure message, and
     * any other detail is spoken unchanged.
     */
    private static String describeCallError(String detail) {
        if (detail == null || detail.isEmpty()) return "呼叫失败";
        if (detail.contains("不在线")) return "对方不在线，无法发起语音通话";
        if (detail.contains("正在通话")) return "对方正在通话中，请稍后再试";
        if (detail.contains("通话不存在") || detail.contains("已结束")) return "通话已结束，对方可能已取消";
        if (detail.contains("对方不存在")) return "对方账号不存在";

        if (detail.startsWith("HTTP")) return "连接失败，请稍后再试";
        return detail;
    }

    /**
     * Used for cancel, hangup and decline requests whose outcome does not change local state.
     */
    private Callback<JsonObject> newNoopCallback() {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        };
    }

    /**
     * Every user-facing status here is spoken, and TTS exceptions are swallowed so they never
     * interrupt call control.
     */
    private void speak(String text) {
        try {
            TtsEngineManager.getInstance(appContext).speakNow(text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses a one-shot effect on API 26+ and the duration overload below that. Missing vibration
     * hardware makes this a no-op.
     */
    private void vibrate(long millis) {
        try {
            Vibrator v = getVibrator();
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(millis);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only cancels a cached vibrator; if vibrate never ran, there is nothing to cancel.
     */
    private void cancelVibration() {
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {
        }
    }

    private Vibrator vibrator;

    /**
     * Resolves and caches the system vibrator, using the VibratorManager default on API 31+. A
     * failed lookup is not cached, so the next call retries.
     */
    private Vibrator getVibrator() {
        if (vibrator != null) return vibrator;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
        } catch (Exception e) {
            vibrator = null;
        }
        return vibrator;
    }

    /**
     * Removes pending copies first, so a second call never stacks two ring chains or two timeouts.
     * The first ring plays immediately rather than after a delay.
     */
    private void startRingAndTimeout() {
        mainHandler.removeCallbacks(ringTask);
        mainHandler.removeCallbacks(timeoutTask);
        ringTask.run();
        mainHandler.postDelayed(timeoutTask, 60_000);
    }

    /**
     * Stops ringing, the no-answer timeout and vibration, and leaves media and server state alone.
     */
    private void cancelPendingTasks() {
        mainHandler.removeCallbacks(ringTask);
        mainHandler.removeCallbacks(timeoutTask);
        cancelVibration();
    }

    /**
     * Resets per-call fields once the call has ended. It also stops keepalive polling and the
     * foreground service, removes the ongoing notification and redraws any attached CallActivity.
     */
    private void clearCallState() {
        callId = 0;
        callDirection = DIR_NONE;
        token = "";
        callStartTime = 0;
        muted = false;
        stopKeepalive();
        audioRoute = ROUTE_SPEAKER;
        inviteText = null;
        CallForegroundService.stop(appContext);
        cancelOngoingNotification();
        requestUiRefresh();
    }

    /**
     * The activity is copied to a local, so the posted finishCall targets the instance present now
     * even if it detaches before the post runs.
     */
    private void dismissCallUi() {
        cancelIncomingNotification();
        if (notifier != null) notifier.dismiss();
        CallActivity current = activity;
        if (current != null) {
            mainHandler.post(() -> current.finishCall());
        }
    }

    /**
     * Returns false when CallForegroundService refuses to start, which onCallConnected uses to
     * warn about microphone limits in the background.
     */
    private boolean startCallForeground(String title, String text) {
        boolean ok = CallForegroundService.start(appContext, title, text);
        if (!ok) {

            Log.w(TAG, "通话麦克风前台服务启动被拒（App 不在前台），后台采集可能静音");
        }
        return ok;
    }

    private void startKeepalive() {
        if (keepaliveScheduled) return;
        keepaliveScheduled = true;
        // The first poll runs 2 s after ringing starts.
        keepaliveHandler.postDelayed(keepaliveTask, 2000);
    }

    private void stopKeepalive() {
        keepaliveScheduled = false;
        keepaliveHandler.removeCallbacks(keepaliveTask);
    }

    private static String getRelayHost() {
        try {
            String u = com.lanterel.app.api.ApiClient.url("https://203.0.113.10:18888/");
            String h = u.substring(u.indexOf("://") + 3);
            int s = h.indexOf('/');
            if (s >= 0) h = h.substring(0, s);
            int colon = h.indexOf(':');
            if (colon >= 0) h = h.substring(0, colon);
            return h;
        } catch (Exception e) {
            return com.lanterel.app.api.ApiClient.url("203.0.113.10:18888");
        }
    }

    /**
     * Single entry into TALKING, reached from the keepalive poll, from a call_accepted signal or
     * from a successful answer; the early return makes a second trigger harmless. Ringing and the
     * incoming notification stop and the call timer starts before media comes up.
     */
    private void onCallConnected() {
        if (callState == STATE_TALKING) return;
        callState = STATE_TALKING;
        callStartTime = System.currentTimeMillis();
        cancelPendingTasks();
        cancelIncomingNotification();
        pauseBgm();
        speak("已接通");
        // The background hint is spoken only when the foreground service failed and the app is
        // also not in the foreground.
        if (!startCallForeground("语音通话进行中", "正在与" + peerName + "通话，点按返回")
                && !isAppForeground()) {
            speak("后台接听时麦克风可能受限，请打开开心乐园界面以保证通话声音正常");
        }
        startMedia();
        refreshCallUi();
        // Replaces the overlay's incoming buttons with in-call controls if the overlay is still on
        // screen.
        if (notifier != null && notifier.isVisible()) {
            notifier.showCallControls();
        }
    }

    /**
     * Builds the media path in order: audio mode and route, device listener, codec, microphone,
     * playback track, relay session, then locks and threads. Failures from the codec onward go
     * through terminateCall, whose releaseMedia frees whatever was already created.
     */
    private void startMedia() {
        if (!OpusCodec.isOpusSupported()) {
            // Both startCall and handleSignal check this earlier; reaching it here cancels the
            // call instead.
            cancelCall();
            return;
        }

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        requestAudioFocus();
        try {
            // Must come before applyAudioRoute, which returns early until audioModeSet is true.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioModeSet = true;
            if (hasBluetoothRoute()) {
                audioRoute = ROUTE_BLUETOOTH;
                speak("蓝牙耳机已连接，通话从蓝牙耳机出声");
            }
            applyAudioRoute();
        } catch (Exception e) {
            Log.w(TAG, "setMode: " + e.getMessage());
        }
        registerDeviceCallback();

        codec = new OpusCodec();
        if (!codec.initDefault()) {
            terminateCall("语音引擎启动失败");
            return;
        }
        // Clears receive statistics so that jitter, gap detection and the fault checks do not
        // carry over from the previous call.
        lastSeq = 0;
        lastPacketTime = 0;
        lastRecvTime = 0;
        decodeErrors = 0;
        audioFault = false;
        jitterMs = 0;
        prebufferCount = 8;
        underruns = 0;
        lastLossLog = 0;

        // The capture buffer is four times the platform minimum but at least 8192 bytes, which is
        // more than four 1920-byte frames.
        int inMin = AudioRecord.getMinBufferSize(48000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    48000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(inMin * 4, 8192));
        } catch (Exception e) {
            Log.e(TAG, "AudioRecord 创建失败: " + e.getMessage());
        }
        // The recorder can be constructed without throwing yet still be uninitialized, so its
        // state is checked as well.
        if (audioRecord == null
                || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            terminateCall("无法打开麦克风");
            return;
        }

        int outMin = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFormat fmt = new AudioFormat.Builder()
                    .setSampleRate(48000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            // 15360 bytes of 16-bit mono at 48 kHz is 7680 samples, which is 160 ms or eight 20 ms
            // frames.
            int outBuf = Math.max(outMin, 15360);
            audioTrack = new AudioTrack(attrs, fmt, outBuf,
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (Exception e) {
            Log.e(TAG, "AudioTrack 创建失败: " + e.getMessage());
            terminateCall("无法打开扬声器");
            return;
        }

        String relayHost = getRelayHost();
        // Joins the relay with the call id, the local user id and the token obtained from
        // signaling.
        relaySession = new RelayUdpCall(relayHost, relayPort, callId,
                Prefs.getUserId(appContext), token);
        relaySession.setListener(new RelayUdpCall.CallEventListener() {
            @Override
            public void onVoiceFrame(byte[] frame, int seq) {
                // Called for each received packet. All queue and statistics changes happen under
                // queueLock because playLoop reads them concurrently.
                long now = System.currentTimeMillis();
                synchronized (queueLock) {
                    if (lastPacketTime > 0) {
                        // smoothed deviation from the 20 ms frame spacing sets the prebuffer depth
                        long delta = Math.abs(now - lastPacketTime - 20);
                        // Example: previous jitter 40 ms and a gap of 80 ms give delta 60, then
                        // jitter (280+60)/8 = 42 and prebuffer 42/15+6 = 8 frames (160 ms). The
                        // clamp below keeps the prebuffer within 6..14.
                        jitterMs = (jitterMs * 7 + delta) / 8;
                        int jt = (int) (jitterMs / 15) + 6;
                        if (jt < 6) jt = 6;
                        if (jt > 14) jt = 14;
                        prebufferCount = jt;
                    }
                    lastPacketTime = now;
                    // Example: lastSeq 10 followed by seq 14 means 11..13 were lost, so three
                    // concealment frames are queued ahead of frame 14. Packets with seq at or
                    // below lastSeq+1 add none.
                    if (lastSeq != 0 && seq > lastSeq + 1) {

                        if (codec != null) {
                            // conceal up to five lost frames
                            int missing = (int) Math.min(seq - lastSeq - 1, 5);
                            for (int i = 0; i < missing; i++) {
                                byte[] plc = codec.decodeLost();
                                if (plc == null) break;
                                playQueue.addLast(plc);
                            }
                        }
                    }
                    // A sequence number of 0 leaves lastSeq unchanged.
                    if (seq > 0) lastSeq = seq;
                    byte[] pcm = (codec != null) ? codec.decode(frame) : null;
                    // A failed decode drops the frame without updating lastRecvTime, which is how
                    // keepaliveLoop tells a decode problem apart from a network gap.
                    if (pcm == null || pcm.length == 0) {
                        decodeErrors++;
                        Log.w(TAG, "解码失败 seq=" + seq + " len=" + frame.length
                                + " 累计=" + decodeErrors);

                        return;
                    }
                    lastRecvTime = now;
                    recvCount++;

                    playQueue.addLast(pcm);

                    // Bounds latency: past 16 queued frames (320 ms), the oldest are dropped down
                    // to 8 and playback is forced ready.
                    if (playQueue.size() > 16) {
                        while (playQueue.size() > 8) {
                            playQueue.pollFirst();
                        }
                        playReady = true;
                    }
                    // Wakes playLoop if it is waiting for the prebuffer to fill.
                    queueLock.notifyAll();
                }
            }

            @Override
            public void onRelayReady() {

            }

            // Adapts the encoder to the loss the peer reports: 8% gives 32000 bps and 13% FEC, 2%
            // gives 40000 bps and no FEC, and 40% gives 24000 bps with FEC capped at 30%. The
            // jitterMs parameter shadows the field, so the log shows the peer's figure.
            @Override
            public void onPeerStats(int lossPct, int jitterMs) {

                if (codec == null || !codec.isNativeActive()) return;
                int bitrate = lossPct > 10 ? 24000
                        : (lossPct > 5 ? 32000 : 40000);
                int fec = lossPct > 3 ? Math.min(lossPct + 5, 30) : 0;
                codec.setBitrate(bitrate);
                codec.setFec(fec);
                long now = System.currentTimeMillis();
                if (now - lastLossLog > 10000) {
                    lastLossLog = now;
                    Log.i(TAG, "对端网络 loss=" + lossPct + "% jitter=" + jitterMs
                            + "ms → 码率" + bitrate + " FEC=" + fec + "%");
                }
            }

            @Override
            public void onPeerHangup() {
                // Teardown touches handlers and UI, so it is posted to the main looper.
                mainHandler.post(() -> endCall("对方已挂断"));
            }
        });

        // stopFlag must be cleared before the threads start, or their loops exit at once.
        // Recording starts here, so recordLoop's wait normally finds the RECORDING state.
        stopFlag.set(false);
        audioRecord.startRecording();
        audioTrack.play();
        relaySession.start();

        acquireWifiLock();
        acquireWakeLock();

        // 1920 bytes is 960 16-bit samples, which is 20 ms at 48 kHz; this is the frame the
        // encoder receives and the spacing the jitter math assumes.
        final byte[] frame = new byte[1920];
        encodeThread = new Thread(() -> recordLoop(frame), "CallEnc");
        playThread = new Thread(() -> playLoop(), "CallPlay");

        // The in-call keepalive is its own thread on a 5 s cycle, separate from the main-thread
        // poll used while ringing.
        keepaliveThread = new Thread(() -> keepaliveLoop(), "CallKa");
        encodeThread.start();
        playThread.start();
        keepaliveThread.start();
        Log.i(TAG, "媒体链路已启动 call=" + callId + " relay=" + relayHost + ":" + relayPort);
    }

    private Thread keepaliveThread;

    /**
     * Every 5 s during media, logs playback health, checks for one-way audio once the call is over
     * 10 s old, and sends a server keepalive. myCallId is captured at start. fails is a
     * one-element array, so every KeepaliveCallback from this loop shares one consecutive-failure
     * count.
     */
    private void keepaliveLoop() {
        long myCallId = callId;
        int[] fails = {0};
        while (!stopFlag.get()) {
            try {

                long now = System.currentTimeMillis();

                if (callStartTime > 0 && now - lastLossLog > 5_000) {
                    lastLossLog = now;
                    int q;
                    synchronized (queueLock) {
                        q = playQueue.size();
                    }
                    int rrecv = recvCount;
                    // recvCount is zeroed on each report, so recv5s counts frames decoded since
                    // the previous report.
                    recvCount = 0;
                    Log.i(TAG, "播放健康 q=" + q + " prebuf=" + prebufferCount
                            + " underruns=" + underruns + " recv5s=" + rrecv
                            + " jitter=" + jitterMs + "ms");
                }

                // If packets arrived within 3 s but nothing decoded within 5 s, the warning blames
                // local decoding when there were more than 20 decode errors and otherwise the
                // peer's audio. No packets for 3 s after earlier ones means the network dropped. A
                // call that never received a packet matches neither case.
                if (!audioFault && callStartTime > 0 && now - callStartTime > 10_000) {
                    boolean packetsArriving = lastPacketTime > 0 && now - lastPacketTime < 3000;
                    boolean decodingOk = lastRecvTime > 0 && now - lastRecvTime < 5000;
                    if (packetsArriving && !decodingOk) {
                        audioFault = true;
                        if (decodeErrors > 20) {
                            speak("本机语音解码异常，建议更新版本后重新拨打");
                        } else {
                            speak("对方声音接收异常，可能对方处于静音或耳机模式，建议对方检查后重拨");
                        }
                    } else if (!packetsArriving && lastPacketTime > 0) {
                        audioFault = true;
                        speak("对方网络信号差，声音已中断，建议稍后重拨");
                    }
                }
                // Sent whether or not a fault was found. KeepaliveCallback ends the call after six
                // straight failures or on alive=false.
                JsonObject body = new JsonObject();
                body.addProperty("call_id", myCallId);
                apiService.callKeepalive(body)
                        .enqueue(new KeepaliveCallback(this, fails, myCallId));
            } catch (Exception ignored) {
            }
            // An interrupt ends the loop; otherwise stopFlag is rechecked after each 5 s sleep.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Capture thread: waits for the recorder to reach RECORDING, then assembles whole 20 ms
     * frames, tracks failed and silent reads, and encodes and sends each frame while unmuted.
     */
    private void recordLoop(byte[] frame) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Polls every 50 ms. If recording has not begun within 2 s, the microphone is treated as
        // taken and the call ends on the main thread.
        long waitStart = System.currentTimeMillis();
        while (!stopFlag.get()) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) break;
            if (System.currentTimeMillis() - waitStart > 2000) {
                Log.e(TAG, "麦克风 2s 内未进入录音态（疑似被占用）");
                mainHandler.post(this::onMicBusy);
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }

        int off = 0;
        int zeroRun = 0;
        int readFailRun = 0;
        while (!stopFlag.get()) {
            try {
                // Reads may return partial data, so off accumulates until the 1920-byte frame is
                // full; only complete frames are processed.
                int n = audioRecord.read(frame, off, frame.length - off);
                if (n <= 0) {

                    // Counts consecutive failed reads and speaks only on exactly the 50th, so the
                    // warning is not repeated until a good read resets the run.
                    if (++readFailRun == 50) {
                        Log.w(TAG, "麦克风连续读取失败 read=" + n);
                        speak("麦克风读取异常，建议挂断后重新拨打");
                    }
                    continue;
                }
                readFailRun = 0;
                off += n;
                if (off < frame.length) continue;

                // Inexpensive silence probe that checks 16 bytes spaced 40 apart, at offsets 0 to
                // 600, instead of the whole frame.
                boolean allZero = true;
                for (int i = 0; i < 16; i++) {
                    if (frame[i * 40] != 0) {
                        allZero = false;
                        break;
                    }
                }
                // Silence counts only while unmuted and outside the route-change grace period. At
                // 25 frames per second, 25 × 30 = 750 frames is 15 s, which triggers a single log.
                if (allZero && !muted && System.currentTimeMillis() >= routeGraceUntil) {
                    if (++zeroRun == 25 * 30) {
                        Log.w(TAG, "麦克风连续 15s 全零静音（安静环境属正常，不播报）");
                    }
                } else {
                    zeroRun = 0;
                }

                // Muted frames are still read from the recorder but never encoded or sent.
                if (!muted) {
                    byte[] pkt = codec.encode(frame);
                    if (pkt != null) {
                        // reset before sending so a failed send still drops the frame
                        off = 0;
                        relaySession.sendVoice(pkt);
                    }
                }
                // The buffer is reused for the next frame whatever the encode result was.
                off = 0;
                readFailRun = 0;

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs on the main looper, posted from recordLoop.
     */
    private void onMicBusy() {
        terminateCall("麦克风被其他应用占用，无法开始录音");
    }

    /**
     * Playback thread: waits under queueLock until enough frames are queued, takes one, then
     * writes it to AudioTrack outside the lock so a blocking write does not hold up the receive
     * path.
     */
    private void playLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (!stopFlag.get()) {
            byte[] pcm;
            synchronized (queueLock) {
                // An empty queue while playback was running counts as an underrun, and playback
                // then rebuffers up to prebufferCount before resuming.
                if (playQueue.isEmpty()) {

                    if (playReady) underruns++;
                    playReady = false;
                }

                while (!playReady && !stopFlag.get() && playQueue.size() < prebufferCount) {
                    try {
                        // The timed wait means a stopFlag change is noticed within 100 ms even
                        // without a notify.
                        queueLock.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // After a stop the queue can be empty; continue sends control back to the stopFlag
                // check.
                if (playQueue.isEmpty()) continue;
                pcm = playQueue.pollFirst();
                playReady = true;
            }
            try {
                if (audioTrack != null) audioTrack.write(pcm, 0, pcm.length);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Package-private accessors that KeepaliveCallback uses to read the call id and state, to end
     * the call and to reach the main handler.
     */
    static Handler getMainHandler(CallManager m) {
        return m.mainHandler;
    }

    static void endCallFor(CallManager m, String tip) {
        m.endCall(tip);
    }

    static int getCallState(CallManager m) {
        return m.callState;
    }

    static long getCallId(CallManager m) {
        return m.callId;
    }

    private void pauseBgm() {
        try {
            // bgmPaused is set only if this call does not throw.
            BackgroundMusicManager.get(appContext).pauseBgm();
            bgmPaused = true;
        } catch (Exception ignored) {
        }
    }

    private void resumeBgm() {
        if (!bgmPaused) return;
        bgmPaused = false;
        try {
            BackgroundMusicManager.get(appContext).resumeBgm();
        } catch (Exception ignored) {
        }
    }

    /**
     * Route cycle for the switch button: earpiece → speaker → Bluetooth, only when present →
     * earpiece. Without Bluetooth the cycle alternates between speaker and earpiece.
     */
    private int nextAudioRoute() {
        if (audioRoute == ROUTE_EARPIECE) return ROUTE_SPEAKER;
        if (audioRoute == ROUTE_SPEAKER && hasBluetoothRoute()) return ROUTE_BLUETOOTH;
        return ROUTE_EARPIECE;
    }

    /**
     * Any value other than Bluetooth or earpiece gets the speaker label.
     */
    private static String routeLabel(int route) {
        if (route == ROUTE_BLUETOOTH) return "蓝牙耳机";
        if (route == ROUTE_EARPIECE) return "听筒";
        return "扬声器";
    }

    /**
     * True if any listed device is Bluetooth SCO or A2DP. The device listener passes only the
     * devices that were added or removed.
     */
    private static boolean scanBluetoothDevices(AudioDeviceInfo[] devices) {
        if (devices == null) return false;
        for (AudioDeviceInfo d : devices) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies audioRoute to the platform: the speakerphone flag first, then the communication
     * device on API 31+ or Bluetooth SCO start and stop below that. A Bluetooth choice with no
     * Bluetooth output falls back to speaker first.
     */
    private void applyAudioRoute() {
        if (audioManager == null || !audioModeSet) return;
        // Opens the 6 s grace so recordLoop's silence probe ignores the switch gap.
        routeGraceUntil = System.currentTimeMillis() + 6000;

        if (audioRoute == ROUTE_BLUETOOTH && !hasBluetoothRoute()) audioRoute = ROUTE_SPEAKER;
        try {
            audioManager.setSpeakerphoneOn(audioRoute == ROUTE_SPEAKER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                setCommunicationDevice(audioRoute);
            } else {
                if (audioRoute == ROUTE_BLUETOOTH) {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                } else {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "applyAudioRoute: " + e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private void setCommunicationDevice(int route) {
        try {
            int wantType = route == ROUTE_BLUETOOTH ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    : (route == ROUTE_EARPIECE ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            AudioDeviceInfo target = null;
            for (AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices()) {
                if (d.getType() == wantType) {
                    target = d;
                    break;
                }
            }
            if ((target == null || !audioManager.setCommunicationDevice(target))
                    && route == ROUTE_BLUETOOTH) {

                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }
        } catch (Exception e) {
            Log.w(TAG, "setCommDeviceFor: " + e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private void requestAudioFocus() {
        try {
            if (audioFocusRequest == null) {
                AudioAttributes attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attr)
                        .build();
            }
            audioManager.requestAudioFocus(audioFocusRequest);
        } catch (Exception ignored) {
            try {
                if (audioManager != null)
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN);
            } catch (Exception ignored2) {
            }
        }
    }

    @SuppressLint("NewApi")
    private void abandonAudioFocus() {
        try {
            if (audioManager != null && audioFocusRequest != null)
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers at most one device listener, with its callbacks on the main looper. If
     * registration fails the field is cleared, so a later call tries again.
     */
    private void registerDeviceCallback() {
        if (deviceCallback != null) return;
        try {
            deviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    // the first report after registering lists devices already present
                    boolean firstPlugThisCall = !deviceChanged;
                    deviceChanged = true;
                    // A Bluetooth device added mid-call switches audio automatically, while one
                    // reported at registration is only announced and the user must switch by hand.
                    if (scanBluetoothDevices(addedDevices)
                            && callState == STATE_TALKING) {
                        if (!firstPlugThisCall) {

                            if (audioRoute != ROUTE_BLUETOOTH) {
                                audioRoute = ROUTE_BLUETOOTH;
                                applyAudioRoute();
                                speak("蓝牙耳机已连接，已切换到蓝牙耳机");
                                requestUiRefresh();
                            }
                        } else if (audioRoute != ROUTE_BLUETOOTH) {
                            speak("检测到蓝牙耳机，如需使用可点切换蓝牙耳机按钮");
                            requestUiRefresh();
                        }
                    }
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    if (scanBluetoothDevices(removedDevices)) {

                        // Falls back to speaker only when no Bluetooth output remains.
                        if (audioRoute == ROUTE_BLUETOOTH && !hasBluetoothRoute()) {
                            audioRoute = ROUTE_SPEAKER;
                            applyAudioRoute();
                            speak("蓝牙耳机已断开，已切换到扬声器");
                            requestUiRefresh();
                        }
                    }
                }
            };
            audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
        } catch (Exception e) {
            deviceCallback = null;
            Log.w(TAG, "registerDeviceCallback: " + e.getMessage());
        }
    }

    private void unregisterDeviceCallback() {
        if (deviceCallback == null) return;
        try {
            if (audioManager != null)
                audioManager.unregisterAudioDeviceCallback(deviceCallback);
        } catch (Exception ignored) {
        }
        deviceCallback = null;
    }

    /**
     * Tears down in dependency order: raise stopFlag, stop the relay and audio so blocked reads
     * and writes return, join the threads briefly, then release the native objects and clear the
     * queue. It then restores normal audio mode, unregisters the device listener, drops both locks
     * and resumes music. Each step checks for null, so it also runs when media never started.
     */
    private void releaseMedia() {
        stopFlag.set(true);
        try {
            if (relaySession != null) relaySession.stop(true);
        } catch (Exception ignored) {
        }
        relaySession = null;
        try {
            if (audioRecord != null) audioRecord.stop();
        } catch (Exception ignored) {
        }
        try {
            if (audioTrack != null) audioTrack.stop();
        } catch (Exception ignored) {
        }
        joinQuietly(encodeThread, 500);
        joinQuietly(playThread, 500);
        joinQuietly(keepaliveThread, 200);
        try {
            if (audioRecord != null) audioRecord.release();
        } catch (Exception ignored) {
        }
        audioRecord = null;
        try {
            if (audioTrack != null) audioTrack.release();
        } catch (Exception ignored) {
        }
        audioTrack = null;
        try {
            if (codec != null) codec.release();
        } catch (Exception ignored) {
        }
        codec = null;
        // notifyAll wakes a playLoop still in queueLock.wait so it sees stopFlag.
        synchronized (queueLock) {
            playQueue.clear();
            playReady = false;
            queueLock.notifyAll();
        }
        encodeThread = null;
        playThread = null;

        keepaliveThread = null;
        abandonAudioFocus();
        try {
            if (audioManager != null && audioModeSet) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (Exception ignored) {
        }
        unregisterDeviceCallback();
        // Resetting deviceChanged lets the next call treat its first device report as the initial
        // one.
        deviceChanged = false;
        audioModeSet = false;
        releaseWifiLock();

        releaseWakeLock();
        resumeBgm();
    }

    /**
     * Creates the lock through reflection with a mode chosen by API level. It is not
     * reference-counted, so the single release in releaseWifiLock drops it.
     */
    private void acquireWifiLock() {
        try {
            WifiManager wm = (WifiManager) appContext.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            int mode;
            if (Build.VERSION.SDK_INT >= 29) mode = 3;
            else mode = 1;
            java.lang.reflect.Method createM = wm.getClass()
                    .getMethod("createWifiLock", int.class, String.class);
            Object l = createM.invoke(wm, mode, "KaixinCall");
            l.getClass().getMethod("setReferenceCounted", boolean.class).invoke(l, false);
            l.getClass().getMethod("acquire").invoke(l);
            wifiLock = l;
        } catch (Throwable t) {
            Log.w(TAG, "WifiLock: " + t.getMessage());
        }
    }

    private void releaseWifiLock() {
        try {
            Object l = wifiLock;
            // Releases only while the lock reports itself held, and forgets it either way.
            if (l != null && (Boolean) l.getClass().getMethod("isHeld").invoke(l)) {
                l.getClass().getMethod("release").invoke(l);
            }
        } catch (Throwable ignored) {
        }
        wifiLock = null;
    }

    private void acquireWakeLock() {
        try {
            if (cpuWakeLock != null) return;
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kaixin:CallCpu");
            wl.setReferenceCounted(false);

            // 125 × 60 × 1000 ms is a 125-minute timeout, after which the system drops the lock
            // even if releaseWakeLock never runs.
            wl.acquire(125 * 60 * 1000L);
            cpuWakeLock = wl;
            Log.i(TAG, "CPU WakeLock 已持有");
        } catch (Throwable t) {
            Log.w(TAG, "CPU WakeLock: " + t.getMessage());
        }
    }

    private void releaseWakeLock() {
        try {
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) cpuWakeLock.release();
        } catch (Throwable ignored) {
        }
        cpuWakeLock = null;
    }

    /**
     * Low-importance ongoing-call notification, shown when the call screen is hidden. It is
     * skipped while CallForegroundService is running.
     */
    private void showOngoingNotification() {

        if (CallForegroundService.isRunning()) return;
        try {
            NotificationManager nm = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent i = new Intent(appContext, CallActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(appContext, 20002, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("call_ongoing",
                        "通话进行中", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(appContext, "call_ongoing");
            } else {
                b = new Notification.Builder(appContext).setPriority(Notification.PRIORITY_LOW);
            }
            b.setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle("语音通话进行中")
                    .setContentText("正在与" + peerName + "通话，点按返回")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setOngoing(true)
                    .setContentIntent(pi);
            nm.notify(CALL_ONGOING_NOTIF_ID, b.build());
        } catch (Exception e) {
            Log.e(TAG, "通话中通知失败: " + e.getMessage());
        }
    }

    public void cancelOngoingNotification() {

        // Like the show path, this does nothing while the foreground service runs.
        if (CallForegroundService.isRunning()) return;
        try {
            NotificationManager nm = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CALL_ONGOING_NOTIF_ID);
        } catch (Exception ignored) {
        }
    }

    /**
     * Incoming-call notification on a silent high-importance channel, since ringTask plays the
     * ring. On API 29+ it also carries a full-screen intent to CallActivity.
     */
    private void showIncomingNotification() {
        try {
            NotificationManager nm = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent i = new Intent(appContext, CallActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(appContext, CALL_INCOMING_NOTIF_ID, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("call_incoming",
                        "语音通话来电", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(appContext, "call_incoming");
            } else {
                b = new Notification.Builder(appContext).setPriority(Notification.PRIORITY_MAX);
            }
            b.setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle(peerName + " 向你发起语音通话")
                    .setContentText("点按接听")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b.setFullScreenIntent(pi, true);
            }
            nm.notify(CALL_INCOMING_NOTIF_ID, b.build());
        } catch (Exception e) {
            Log.e(TAG, "来电通知失败: " + e.getMessage());
        }
    }

    public void cancelIncomingNotification() {
        try {
            NotificationManager nm = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CALL_INCOMING_NOTIF_ID);
        } catch (Exception ignored) {
        }
    }

    /**
     * Waits at most ms for the thread; an interrupt is swallowed and teardown continues.
     */
    private static void joinQuietly(Thread t, long ms) {
        if (t == null) return;
        try {
            t.join(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Ends a call that the peer or the server finished, so no request is sent. A connected call
     * announces its duration, for example 125 s as 2 minutes 5 seconds; otherwise mainTip is
     * spoken.
     */
    private void endCall(String mainTip) {
        cancelPendingTasks();
        releaseMedia();
        dismissCallUi();
        int previous = callState;
        callState = STATE_ENDED;
        if (previous == STATE_TALKING) {

            long durationSec = 0;
            if (callStartTime > 0) {
                durationSec = (System.currentTimeMillis() - callStartTime) / 1000;
            }
            speak(String.format("通话结束，用时%d分%d秒",
                    durationSec / 60, durationSec % 60));
        } else {

            speak(mainTip);
        }
        clearCallState();
    }

    /**
     * Local teardown for errors and dead calls. A hangup is sent only when there is a call id and
     * the call was ringing in or talking, so a failed outgoing invite sends nothing. previous is
     * read before anything changes.
     */
    public void terminateCall(String tip) {
        int previous = callState;
        cancelPendingTasks();
        releaseMedia();
        dismissCallUi();
        callState = STATE_ENDED;
        if (callId != 0 && (previous == STATE_INCOMING || previous == STATE_TALKING) && apiService != null) {
            JsonObject body = new JsonObject();
            body.addProperty("call_id", callId);
            apiService.callHangup(body).enqueue(newNoopCallback());
        }
        speak(tip);
        clearCallState();
    }

    /**
     * Skipped while a call is active, and rechecked in the reply because the state may change
     * during the request. A new ringing call is turned into a call_invite signal marked _from_poll
     * and handled like a push.
     */
    private void pollIncomingCalls() {
        if (apiService == null) return;
        if (callState != STATE_IDLE && callState != STATE_ENDED) return;
        apiService.callIncoming()
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                        if (callState != STATE_IDLE && callState != STATE_ENDED) return;
                        JsonObject data = null;
                        JsonObject body = r.body();
                        if (body != null && body.has("data") && body.get("data").isJsonObject()) {
                            data = body.getAsJsonObject("data");
                        }
                        if (r.code() != 200 || data == null || !data.has("ringing")
                                || !data.get("ringing").getAsBoolean()) {
                            return;
                        }
                        JsonObject sess = null;
                        if (data.has("call") && data.get("call").isJsonObject()) {
                            sess = data.getAsJsonObject("call");
                        }
                        if (sess == null) return;
                        long cid = readLongValue(sess, "call_id", 0);
                        // Repeated polls that still report the same call_id do not ring again.
                        if (cid == 0 || cid == lastInviteId) return;
                        lastInviteId = cid;
                        JsonObject inv = new JsonObject();
                        inv.addProperty("call_id", cid);
                        inv.addProperty("from_id", readIntValue(sess, "caller_id", 0));
                        inv.addProperty("from_name", readStringValue(sess, "caller_name"));
                        inv.addProperty("relay_port", readIntValue(sess, "relay_port", 0));
                        inv.addProperty("via", readStringValue(sess, "via"));
                        inv.addProperty("_from_poll", true);
                        postSignal("call_invite", inv);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
    }

    /**
     * The flag makes repeat calls no-ops, so the poll chain starts at most once, first running
     * after 5 s.
     */
    public synchronized void startWatchdog() {
        if (watchdogScheduled) return;
        watchdogScheduled = true;
        keepaliveHandler.postDelayed(idleCheckTask, 5000);
    }

    /**
     * Accepts signals from any thread. Handling always happens on the main looper, with a null
     * payload replaced by an empty object.
     */
    public void postSignal(String type, JsonObject data) {
        mainHandler.post(() -> dispatchSignal(type, data));
    }

    private void dispatchSignal(String type, JsonObject data) {
        handleSignal(type, data == null ? new JsonObject() : data);
    }

    /**
     * Dispatches server call events by type. Apart from call_invite, each event is ignored unless
     * its call_id equals the current callId.
     */
    private void handleSignal(String type, JsonObject data) {
        long cid = readLongValue(data, "call_id", 0);
        switch (type) {
            case "call_invite":

                // The same call is already ringing here, so the repeat is ignored.
                if (callState == STATE_INCOMING && cid != 0 && cid == callId) break;

                // a pushed invite already picked up by polling and since ended is ignored
                boolean fromPoll = data.has("_from_poll") && data.get("_from_poll").isJsonPrimitive()
                        && data.get("_from_poll").getAsBoolean();
                if (!fromPoll && cid != 0 && cid == lastInviteId
                        && (callState == STATE_IDLE || callState == STATE_ENDED)) {
                    break;
                }

                // Busy: the new call is declined on the server without disturbing the current one.
                if (callState != STATE_IDLE && callState != STATE_ENDED) {
                    JsonObject r = new JsonObject();
                    r.addProperty("call_id", cid);
                    r.addProperty("accept", false);
                    if (apiService != null) apiService.callAnswer(r).enqueue(newNoopCallback());
                    break;
                }

                // Without Opus support this device cannot take the call, so it is declined
                // immediately.
                if (!OpusCodec.isOpusSupported()) {
                    JsonObject reject = new JsonObject();
                    reject.addProperty("call_id", cid);
                    reject.addProperty("accept", false);
                    if (apiService != null)
                        apiService.callAnswer(reject).enqueue(newNoopCallback());
                    break;
                }
                callDirection = DIR_NONE;
                callId = cid;
                peerId = readIntValue(data, "from_id", 0);
                peerName = readStringValue(data, "from_name");
                if (peerName.isEmpty()) peerName = "用户" + peerId;
                callState = STATE_INCOMING;

                if ("blinddate".equals(readStringValue(data, "via"))) {
                    inviteText = peerName + "邀对对碰请你语音通话";
                    speak(inviteText + "。接听请按接听按钮");
                } else {
                    inviteText = null;
                    speak(peerName + "向你发起语音通话。接听请按接听按钮");
                }
                // In the foreground the call screen opens directly. In the background the overlay
                // is used when permitted; otherwise the activity is launched and the user is told
                // about the overlay permission.
                boolean showInApp = isAppForeground();
                if (showInApp) {
                    startCallForeground(peerName + " 来电", "点按接听语音通话");
                }
                if (showInApp) {

                    showCallActivity(null);
                } else if (CallOverlay.hasOverlayPermission(appContext)) {

                    String overlayText = (inviteText != null) ? inviteText
                            : (peerName + "向你发起语音通话");
                    getNotifier().showIncomingCall(overlayText,
                            () -> tryAcceptCall(), this::rejectCall);
                } else {

                    showCallActivity(null);
                    speak("如需在别的页面接听，请在系统设置中允许本应用显示悬浮窗");
                }

                startRingAndTimeout();
                showIncomingNotification();
                break;
            case "call_accepted":
                // Only the caller waiting on this exact call may connect, and the signal's token
                // and port replace those from the invite reply.
                if (callDirection != DIR_INITIATOR || cid != callId || callState != STATE_OUTGOING)
                    break;
                token = readStringValue(data, "token");
                relayPort = readIntValue(data, "relay_port", 0);
                onCallConnected();
                break;
            case "call_rejected":
                if (cid != callId) break;
                endCall("对方拒绝了你的语音通话");
                break;
            case "call_answered_elsewhere":

                // Relevant only while still ringing here; once talking, this event is ignored.
                if (cid != callId || callState != STATE_INCOMING) break;
                endCall("已在其他设备接听");
                break;
            case "call_cancelled":
                if (cid != callId) break;
                endCall("对方已取消呼叫");
                break;
            case "call_hangup":
                if (cid != callId) break;
                endCall("对方已挂断");
                break;
            default:
                break;
        }
    }

    private void requestUiRefresh() {
        mainHandler.post(this::refreshCallUi);
    }

    private void refreshCallUi() {
        if (activity != null) activity.refreshUi();
    }

    private CallOverlay notifier;

    /**
     * Foreground means importance at IMPORTANCE_FOREGROUND or numerically lower. On error it
     * assumes foreground.
     */
    private boolean isAppForeground() {
        try {
            android.app.ActivityManager.RunningAppProcessInfo info =
                    new android.app.ActivityManager.RunningAppProcessInfo();
            android.app.ActivityManager.getMyMemoryState(info);
            return info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception e) {
            return true;
        }
    }

    private CallOverlay getNotifier() {
        // Created only when needed, so notifier stays null until an overlay is first shown.
        if (notifier == null) notifier = new CallOverlay(appContext, mainHandler);
        return notifier;
    }

    /**
     * An attached activity is just refreshed. Otherwise CallActivity is launched as a new task,
     * single-top and reordered to the front. Returns false only if startActivity throws.
     */
    private boolean showCallActivity(Context ctx) {
        if (activity != null) {
            refreshCallUi();
            return true;
        }
        if (ctx == null) {
            ctx = appContext;
        }
        try {
            Intent i = new Intent(ctx, CallActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "来电页启动失败: " + e.getMessage());
            return false;
        }
    }

    public void attachActivity(CallActivity activity) {
        this.activity = activity;
        mainHandler.post(this::refreshCallUi);
    }

    public void detachActivity(CallActivity activity) {
        // Only the instance currently attached can detach, so an older activity closing after a
        // newer one attached does not clear it.
        if (this.activity == activity) this.activity = null;
    }

    /**
     * Brings back the incoming-call screen while a call still rings. A successful launch dismisses
     * a showing overlay, and a failed launch re-shows that overlay.
     */
    public void resumeIncomingUi(Context ctx) {
        if (callState != STATE_INCOMING) return;
        if (activity != null) {
            refreshCallUi();
            return;
        }

        boolean overlayShowing = notifier != null && notifier.isVisible();
        boolean ok = showCallActivity(ctx);
        if (ok) {
            if (overlayShowing) notifier.dismiss();
        } else if (overlayShowing && notifier != null) {

            String t = inviteText != null ? inviteText : (peerName + "向你发起语音通话");
            notifier.showIncomingCall(t, () -> tryAcceptCall(), this::rejectCall);
        }
    }

    /**
     * Checks busy state, Opus support and microphone permission, and enters OUTGOING at once so a
     * second request is refused. It then sends the invite: success starts the UI, ringing, timeout
     * and keepalive polling, and any error ends the call with a spoken reason.
     */
    public void startCall(Context ctx, int targetUserId, String targetName) {
        if (callState != STATE_IDLE && callState != STATE_ENDED) {
            speak("正在通话中，请先挂断当前通话");
            return;
        }
        if (!OpusCodec.isOpusSupported()) {

            speak("本机不支持语音通话，需要较新的安卓系统");
            return;
        }
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            speak("缺少麦克风权限，无法发起语音通话");
            return;
        }
        callDirection = DIR_INITIATOR;
        peerId = targetUserId;
        peerName = (targetName == null || targetName.isEmpty()) ? "用户" + targetUserId : targetName;
        callState = STATE_OUTGOING;
        speak("正在发起呼叫");
        JsonObject b = new JsonObject();
        b.addProperty("target_id", targetUserId);
        apiService.callInvite(b).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                JsonObject data = null;
                JsonObject body = r.body();
                if (body != null && body.has("data") && body.get("data").isJsonObject()) {
                    data = body.getAsJsonObject("data");
                }
                if (r.code() == 200 && data != null && data.has("call_id")) {
                    // Stored before the post, so signals carrying this call id match even before
                    // the UI block runs.
                    callId = data.get("call_id").getAsLong();
                    token = readStringValue(data, "token");
                    relayPort = readIntValue(data, "relay_port", 0);
                    mainHandler.post(() -> {
                        // The user may have cancelled while the invite was in flight, in which
                        // case the reply is ignored.
                        if (callState != STATE_OUTGOING) return;
                        showCallActivity(ctx);
                        startCallForeground("正在呼叫 " + peerName,
                                "等待对方接听，切到后台呼叫也不断");
                        speak("正在呼叫" + peerName + "，等待对方接听");
                        startRingAndTimeout();
                        startKeepalive();
                    });
                } else {
                    String detail = errorDetail(parseErrorBody(r), r.code());
                    mainHandler.post(() -> {
                        if (callState != STATE_OUTGOING) return;
                        terminateCall(describeCallError(detail));
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mainHandler.post(() -> {
                    if (callState != STATE_OUTGOING) return;
                    terminateCall("呼叫失败：网络异常");
                });
            }
        });
    }


    /**
     * Caller side of a call the server already created, so no invite is sent. The peer id is
     * unknown and stays 0.
     */
    public void startMatchedCall(long callId, String token, int relayPort, String peerName) {
        if (callState != STATE_IDLE && callState != STATE_ENDED) {
            speak("正在通话中，请先挂断当前通话");
            return;
        }
        callDirection = DIR_INITIATOR;
        peerId = 0;
        this.peerName = (peerName == null || peerName.isEmpty()) ? "对方" : peerName;
        this.callId = callId;
        this.token = token;
        this.relayPort = relayPort;
        callState = STATE_OUTGOING;
        startCallForeground("正在呼叫 " + this.peerName, "等待对方接听，切到后台呼叫也不断");
        showCallActivity(null);
        speak("已为你速配到" + this.peerName + "，正在呼叫，等待对方接听");
        startRingAndTimeout();
        startKeepalive();
    }

    public void acceptCall() {
        if (callState != STATE_INCOMING || callId == 0) return;
        // Ringing and the timeout stop before the answer request. The state stays INCOMING until
        // the reply, so a matching cancel signal can still end the call.
        cancelPendingTasks();
        speak("正在接通");
        JsonObject b = new JsonObject();
        b.addProperty("call_id", callId);
        b.addProperty("accept", true);
        final long answerCallId = callId;
        apiService.callAnswer(b).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                JsonObject data = null;
                JsonObject body = r.body();
                if (body != null && body.has("data") && body.get("data").isJsonObject()) {
                    data = body.getAsJsonObject("data");
                }
                // A good answer must carry a token. A 200 reply without one gives "HTTP 200" and
                // is spoken as the generic connection failure.
                if (r.code() == 200 && data != null && data.has("token")) {
                    String newToken = readStringValue(data, "token");
                    int newPort = readIntValue(data, "relay_port", 0);
                    mainHandler.post(() -> {
                        // The call may have ended while the answer was in flight.
                        if (callState != STATE_INCOMING || callId != answerCallId) return;
                        token = newToken;
                        relayPort = newPort;
                        onCallConnected();
                    });
                } else {
                    String detail = errorDetail(parseErrorBody(r), r.code());
                    mainHandler.post(() -> terminateCall(describeCallError(detail)));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mainHandler.post(() -> terminateCall("接听失败：网络异常"));
            }
        });
    }

    public void rejectCall() {
        if (callState != STATE_INCOMING) return;
        long cid = callId;
        // The state becomes ENDED before the decline is sent, so queued ring and timeout runs do
        // nothing.
        callState = STATE_ENDED;
        cancelPendingTasks();
        dismissCallUi();
        speak("已拒接");
        JsonObject b = new JsonObject();
        b.addProperty("call_id", cid);
        b.addProperty("accept", false);
        apiService.callAnswer(b).enqueue(newNoopCallback());
        clearCallState();
    }

    /**
     * User hang-up from any state. A still-ringing call placed here sends callCancel, any other
     * state sends callHangup, and no request goes out without a call id.
     */
    public void cancelCall() {
        long cid = callId;
        int wasState = callState;
        callState = STATE_ENDED;
        cancelPendingTasks();
        releaseMedia();
        dismissCallUi();
        if (wasState == STATE_TALKING) {

            long durationSec = 0;
            if (callStartTime > 0) {
                durationSec = (System.currentTimeMillis() - callStartTime) / 1000;
            }
            speak(String.format("通话结束，用时%d分%d秒",
                    durationSec / 60, durationSec % 60));
        } else {

            speak("已取消呼叫");
        }
        if (cid != 0) {
            JsonObject body = new JsonObject();
            body.addProperty("call_id", cid);
            if (wasState == STATE_OUTGOING && callDirection == DIR_INITIATOR) {
                apiService.callCancel(body).enqueue(newNoopCallback());
            } else {
                apiService.callHangup(body).enqueue(newNoopCallback());
            }
        }
        clearCallState();
    }

    public void toggleMute() {
        // Takes effect on the next captured frame, because recordLoop checks muted for every
        // frame.
        muted = !muted;
        speak(muted ? "已静音" : "已取消静音");
        refreshCallUi();
        if (notifier != null) notifier.refreshCallControls();
    }

    public void switchAudioRoute() {
        // Before startMedia, applyAudioRoute returns early, so the new route is only stored until
        // media setup applies it.
        audioRoute = nextAudioRoute();
        applyAudioRoute();
        speak("已切换到" + getRouteName());
        requestUiRefresh();
        if (notifier != null) notifier.refreshCallControls();
    }

    public String getRouteLabel() {
        // Names the route the switch button would move to next, not the current route.
        return routeLabel(nextAudioRoute());
    }

    public String getRouteName() {
        return routeLabel(audioRoute);
    }

    public boolean hasBluetoothRoute() {
        // Checks the current outputs. It is false before startMedia sets audioManager.
        if (audioManager == null) return false;
        try {
            AudioDeviceInfo[] devs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : devs) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean isEarpieceRoute() {
        return audioRoute == ROUTE_EARPIECE;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * The call keeps running with its screen closed: the ongoing notification offers a way back,
     * and the closing activity is finished.
     */
    public void onUiHidden(CallActivity closingActivity) {
        showOngoingNotification();
        speak("已收起通话界面，通话继续，可从通知栏点按返回通话");

        if (closingActivity != null) {
            mainHandler.post(() -> closingActivity.finishCall());
        }
    }

    public long getCallDurationSeconds() {
        // Returns 0 unless the call is talking.
        if (callState != STATE_TALKING || callStartTime <= 0) return 0;
        return (System.currentTimeMillis() - callStartTime) / 1000;
    }

    public int currentCallState() {
        return callState;
    }

    public String peerDisplayName() {
        return peerName;
    }

    public String getInviteText() {
        return inviteText;
    }

    /**
     * Overlay accept path, which rechecks microphone permission before answering.
     */
    private void tryAcceptCall() {
        if (callState != STATE_INCOMING) return;
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            speak("缺少麦克风权限，请打开开心乐园授权麦克风后重新拨打");
            return;
        }
        acceptCall();
    }
}
