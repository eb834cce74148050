/*
 * Runs a room voice chat. It polls the room's message history every two seconds on a main-looper
 * handler and queues voice messages from other users. Queued voices play one at a time: each file
 * is downloaded into the cache directory on a worker thread, then handed to a MediaPlayer back on
 * the handler. Push-to-talk records the microphone (Opus in OGG on Android Q and later, otherwise
 * AMR-NB), uploads the file, then posts a voice message carrying the returned URL to the room.
 * Recording pauses background music, mutes sounds, clears playback and suspends history loading.
 * The send interval and maximum length come from a config endpoint, cached for five minutes in
 * static fields that all instances share.
 */
package com.lanterel.app;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ClientBuilderConfigurer;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.core.content.ContextCompat;

/**
 * 通用语音房客户端：轮询历史、排队播放语音、按住说话录音上传。
 */
public class GameClient {

    /**
     * Request code for the microphone permission; onPermissionResult returns false for any other
     * code so the host can route the result elsewhere.
     */
    private static final int REQ_RECORD = 2112;
    /**
     * Prefix of the preference key; the constructor appends "global", so the receive toggle is one
     * setting for every room rather than one per room key.
     */
    private static final String PREFS_PREFIX = "roomvoice_recv_";

    public interface UsernameListener {
        void onUsername(String username);
    }

    private final Activity activity;
    private final ApiService apiService;
    private String roomKey;
    private final String authHeader;
    private int userId;
    private final String prefKey;
    private final UsernameListener usernameListener;

    /**
     * Gates startRecording and decides whether the record button is shown; volatile so a write
     * from another thread becomes visible.
     */
    private volatile boolean enabled = true;
    private boolean receiveEnabled = true;
    private boolean recording = false;
    /**
     * True while a recording runs in tap mode (double-tap or startHoldRecording); touch MOVE, UP
     * and CANCEL then leave the recording running.
     */
    private boolean touchHeld = false;
    /**
     * Enables click-to-toggle recording; set when the record button gains accessibility focus or
     * by startHoldRecording, and no method in this class sets it back to false.
     */
    private boolean autoRecord = false;
    private long recordStartTime = 0L;
    /**
     * Time of the last voice the server accepted; 0 means none yet, which disables the
     * send-interval check.
     */
    private long lastVoiceTime = 0L;

    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * The pending max-duration auto-stop, kept so stopRecording can remove it from the handler.
     */
    private Runnable stopRunnable;

    /**
     * Config values are static, so one fetch serves every instance; until a fetch succeeds the
     * defaults are a 30 s interval and a 10 s maximum recording.
     */
    private static final long CONFIG_TTL_MS = 5 * 60 * 1000L;
    private static volatile int intervalSeconds = 30;
    private static volatile int maxDurationSeconds = 10;
    private static volatile long lastConfigFetch = 0L;
    /**
     * Guards the double-checked timestamp update in fetchVoiceConfig so concurrent callers start
     * at most one fetch per TTL window.
     */
    private static final Object lock = new Object();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Id of the newest message seen, sent as after_id once the first history load has finished.
     */
    private int lastId = 0;
    /**
     * False until the first successful history response for the current room; that first batch
     * only seeds seenIds and plays nothing, so old voices are not replayed on entry.
     */
    private boolean historyLoaded = false;
    private boolean polling = false;
    private boolean loadingHistory = false;
    /**
     * Voice items (username and URL) waiting to play, in arrival order.
     */
    private final ArrayDeque<JsonObject> pendingQueue = new ArrayDeque<>();
    /**
     * Ids already handled, so overlapping polls never enqueue the same voice twice; setRoomKey and
     * reset leave this set intact.
     */
    private final Set<Integer> seenIds = new HashSet<>();
    private MediaPlayer mediaPlayer;
    /**
     * True from the moment an item is dequeued until the queue runs dry; download callbacks check
     * it, so a reset in the meantime makes them drop their result.
     */
    private boolean playing = false;
    /**
     * Start time of the last poll; resume compares it with now to detect a stalled polling chain.
     */
    private long lastPollTime = 0L;

    private Button recordButton;
    private Button toggleButton;
    private android.view.View.OnTouchListener touchListener;
    private MessageListener statusListener;

    public interface MessageListener {
        void onMessage(String message);
    }

    public GameClient(Activity activity, ApiService apiService, String authHeader, String roomKey,
                      int userId, UsernameListener usernameListener) {
        this.activity = activity;
        this.apiService = apiService;
        this.authHeader = authHeader;
        this.userId = userId;
        this.usernameListener = usernameListener;
        this.prefKey = PREFS_PREFIX + "global";
        // Receiving defaults to on when no preference has been stored.
        this.receiveEnabled = Prefs.getBoolean(activity, prefKey, true);
        this.roomKey = roomKey;
    }

    public void setTouchListener(android.view.View.OnTouchListener listener) {
        this.touchListener = listener;
    }

    public void setStatusListener(MessageListener listener) {
        this.statusListener = listener;
    }

    public void setRoomKey(String roomKey) {
        // Null-safe equality check; setting the same key again leaves history state and playback
        // untouched.
        if (roomKey == null ? this.roomKey == null : roomKey.equals(this.roomKey)) {
            return;
        }
        this.roomKey = roomKey;
        // Back to after_id 0 and first-load mode, so the new room's existing voices are recorded
        // as seen and not played.
        this.lastId = 0;
        this.historyLoaded = false;
        reset();
    }

    public void setUserIdValue(int userId) {
        this.userId = userId;
    }

    public void setReceiveEnabled(boolean receive) {
        this.receiveEnabled = receive;
        // Persisted straight away so the choice survives a new instance, which reads it in its
        // constructor.
        Prefs.setBoolean(activity, prefKey, receive);
        refreshReceiveText();
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
        updateButtonVisibility();
    }

    /**
     * Starts the poll loop after 500 ms, or restarts it if it seems stuck. Example: polling is on,
     * the last poll was 10 s ago and no history request is in flight, so 10000 > 8000 and the
     * runnable is reposted with no delay.
     */
    public void resume() {
        fetchVoiceConfig();
        if (!polling) {
            polling = true;
            mainHandler.postDelayed(pollRunnable, 500);
        } else if (System.currentTimeMillis() - lastPollTime > 8000 && !loadingHistory) {
            // Removing first keeps a single self-reposting chain instead of two polling at once.
            mainHandler.removeCallbacks(pollRunnable);
            mainHandler.postDelayed(pollRunnable, 0);
        }
    }

    public void pause() {
        polling = false;
        // Clearing the flag also stops a run that is already queued, since pollRunnable checks it
        // first.
        mainHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Drops queued voices, stops the current one and restores background music; clearing playing
     * makes in-flight download results be ignored.
     */
    public void reset() {
        pendingQueue.clear();
        playing = false;
        releasePlayer();
        BackgroundMusicManager.get(activity).resumeBgm();
    }

    public boolean toggleReceive() {
        setReceiveEnabled(!receiveEnabled);
        return receiveEnabled;
    }

    public void bindButtons(Button recordButton, Button toggleButton) {
        this.recordButton = recordButton;
        this.toggleButton = toggleButton;
        if (recordButton != null) {
            recordButton.setText("按住说话");
            recordButton.setContentDescription("按住说话，松开发送到房间。读屏用户双击开始录音，再双击发送。");
            bindTouchListeners();
        }
        if (toggleButton != null) {
            refreshReceiveText();
            // Returning false lets the click still fire; the press only announces the current
            // state to the status listener.
            toggleButton.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    notifyStatus(receiveEnabled ? "接收语音：开" : "接收语音：关");
                }
                return false;
            });
            toggleButton.setOnClickListener(v -> {
                setReceiveEnabled(!receiveEnabled);
                showToast(receiveEnabled ? "已开启接收语音" : "已关闭接收语音");
                // Switching receive stops any recording in progress and sends it, and switching
                // receive off also stops current playback.
                if (recording) stopRecording(false);
                if (!receiveEnabled) reset();
            });
        }
        updateButtonVisibility();
    }

    /**
     * Stops the recorder directly rather than through stopRecording, so nothing is uploaded, then
     * unmutes sounds and clears playback.
     */
    public void release() {
        pause();
        if (recording) {
            recording = false;
            try {
                if (recorder != null) recorder.stop();
            } catch (Exception ignored) {
            }
            releaseRecorder();
        }
        SoundManager.setMuted(false);
        reset();
    }

    public boolean isReceiveEnabled() {
        return receiveEnabled;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Called by the host after a permission prompt; a grant resumes the recording the user tried
     * to start.
     */
    public boolean onPermissionResult(int requestCode, boolean granted) {
        if (requestCode != REQ_RECORD) return false;
        if (granted && !recording) {
            startRecording();
        }
        return true;
    }

    public void cancelRecording() {
        if (recording) stopRecording(true);
    }

    public void finishRecording() {
        if (recording) stopRecording(false);
    }

    /**
     * Starts in tap mode so lifting the finger does not end it; it ends via a click,
     * finishRecording, loss of accessibility focus or the max-duration timer.
     */
    public void startHoldRecording() {
        autoRecord = true;
        touchHeld = true;
        startRecording();
    }

    private void bindTouchListeners() {
        recordButton.setOnTouchListener((v, event) -> onRecordTouch(v, event));
        recordButton.setOnClickListener(v -> onRecordClick(v));
        recordButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            // 读屏焦点离开按钮后，结束双击模式下的录音并发送
            private void checkFocus() {
                if (recording && autoRecord && !recordButton.isAccessibilityFocused()) {
                    stopRecording(false);
                }
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    // Focusing the button with a screen reader switches it to double-tap mode,
                    // where clicks start and stop recording.
                    autoRecord = true;
                } else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                    if (recording && touchHeld) {
                        // Waits 300 ms and rechecks focus, so focus that returns quickly does not
                        // end the recording.
                        mainHandler.postDelayed(this::checkFocus, 300);
                    }
                }
            }
        });
    }

    /**
     * Handles press-and-hold recording; every case except the default consumes the event.
     */
    private boolean onRecordTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                notifyStatus("按住说话");
                // A tap-mode recording is already running, so the press must not start another.
                if (touchHeld) return true;
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchListener != null) {
                    touchListener.onTouch(v, event);
                }
                // Dragging the finger outside the button's visible bounds cancels and discards a
                // press-and-hold recording.
                if (recording && !touchHeld) {
                    Rect rect = new Rect();
                    recordButton.getGlobalVisibleRect(rect);
                    if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        stopRecording(true);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recording && !touchHeld) stopRecording(true);
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting the finger ends a press-and-hold recording and sends it; tap-mode
                // recordings ignore it.
                if (recording && !touchHeld) stopRecording(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Clicks only matter in double-tap mode, where each one toggles recording on or off.
     */
    private void onRecordClick(View v) {
        if (!autoRecord) return;
        if (!recording) {
            touchHeld = true;
            startRecording();
        } else {
            stopRecording(false);
        }
    }

    /**
     * Checks run in order: already recording, seated (enabled), send interval, then playback is
     * cleared, permission checked, and the Opus recorder tried before AMR. Example cooldown:
     * interval 30 s, last send 12.4 s ago, so (30000 - 12400) / 1000 + 1 = 17 + 1 = 18 seconds to
     * wait.
     */
    private void startRecording() {
        if (recording) return;
        if (!enabled) {
            showToast("上桌后才能发语音");
            return;
        }
        long now = System.currentTimeMillis();
        if (lastVoiceTime > 0 && (now - lastVoiceTime) < getIntervalMillis()) {
            long remain = (getIntervalMillis() - (now - lastVoiceTime)) / 1000 + 1;
            showToast("刚才已发过一条语音，每 " + intervalSeconds + " 秒只能发一条，请 " + remain + " 秒后再按住说话");
            return;
        }
        // Stops incoming playback before the microphone opens.
        reset();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns without recording; onPermissionResult restarts it once the user grants
            // access.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD);
            return;
        }
        vibrate();
        // The OGG container and Opus encoder require API 29, so older devices go straight to AMR,
        // and a failed Opus setup falls back to it too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && startOpusRecording()) {
            return;
        }
        startAmrRecording();
    }

    private void startAmrRecording() {
        try {
            voiceFile = new File(activity.getCacheDir(), "gvoice_" + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            BackgroundMusicManager.get(activity).pauseBgm();
            SoundManager.setMuted(true);
            recordStartTime = System.currentTimeMillis();
            if (recordButton != null) recordButton.setText("松开 发送");
            // Recording stops by itself when the timer fires; with the default 10 s that is 10000
            // ms after start.
            stopRunnable = this::onAmrMaxDuration;
            mainHandler.postDelayed(stopRunnable, maxDurationMillis());
        } catch (Exception e) {
            // On failure the recording flags are never set, so the client stays idle.
            showToast("录音失败：" + e.getMessage());
            releaseRecorder();
        }
    }

    /**
     * Returns true only once recording has actually started; until then the recorder stays local.
     * On failure it is moved into the field just so releaseRecorder frees it, and false makes the
     * caller fall back to AMR, which replaces voiceFile.
     */
    private boolean startOpusRecording() {
        MediaRecorder r = null;
        try {
            voiceFile = new File(activity.getCacheDir(), "gvoice_" + System.currentTimeMillis() + ".opus");
            r = new MediaRecorder();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            r.setAudioSamplingRate(16000);
            r.setAudioChannels(1);
            r.setAudioEncodingBitRate(16000);
            r.setOutputFile(voiceFile.getAbsolutePath());
            r.prepare();
            r.start();
            recorder = r;
            recording = true;
            BackgroundMusicManager.get(activity).pauseBgm();
            SoundManager.setMuted(true);
            recordStartTime = System.currentTimeMillis();
            if (recordButton != null) recordButton.setText("松开 发送");
            stopRunnable = this::onOpusMaxDuration;
            mainHandler.postDelayed(stopRunnable, maxDurationMillis());
            return true;
        } catch (Exception ignored) {
            if (r != null) recorder = r;
            releaseRecorder();
            return false;
        }
    }

    /**
     * Hitting the maximum length sends the recording rather than discarding it.
     */
    private void onAmrMaxDuration() {
        if (recording) stopRecording(false);
    }

    private void onOpusMaxDuration() {
        if (recording) stopRecording(false);
    }

    /**
     * cancel true discards the audio; otherwise recordings under 800 ms are deleted with a hint.
     * Example: released after 650 ms, so the file is deleted and nothing is uploaded.
     */
    private void stopRecording(boolean cancel) {
        if (!recording) return;
        recording = false;
        touchHeld = false;
        // Removing the timer keeps a stale auto-stop from ending a later recording.
        if (stopRunnable != null) {
            mainHandler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }
        // Elapsed time is measured before stopping the recorder and becomes the duration sent with
        // the voice.
        long elapsed = System.currentTimeMillis() - recordStartTime;
        if (recordButton != null) recordButton.setText("按住说话");
        try {
            // stop can throw, for example when almost nothing was captured; the exception is
            // ignored and release still runs.
            if (recorder != null) recorder.stop();
        } catch (Exception ignored) {
        }
        releaseRecorder();
        BackgroundMusicManager.get(activity).resumeBgm();
        SoundManager.setMuted(false);
        if (cancel || elapsed < 800) {
            if (voiceFile != null && voiceFile.exists()) voiceFile.delete();
            if (!cancel) showToast("按的时间太短，请按住说话，说完再松开");
            return;
        }
        uploadVoice(voiceFile, (int) elapsed);
    }

    /**
     * Skips the request while the cached config is under five minutes old. The timestamp is set
     * before the request goes out, so a failed fetch also waits the full TTL.
     */
    private void fetchVoiceConfig() {
        if (System.currentTimeMillis() - lastConfigFetch < CONFIG_TTL_MS) return;
        synchronized (lock) {
            // Second check inside the lock so only the first of several racing callers claims the
            // fetch.
            if (System.currentTimeMillis() - lastConfigFetch < CONFIG_TTL_MS) return;
            lastConfigFetch = System.currentTimeMillis();
        }
        apiService.zoneGet("api/roomchat/voice-config", authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null) return;
                if (!JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getDataObject(body);
                if (data == null) return;
                int iv = JsonUtils.getInt(data, "interval");
                int md = JsonUtils.getInt(data, "max_duration");
                // Values below 3 are ignored and earlier ones kept; larger values are capped.
                // Example: interval 5000 becomes 3600, max_duration 200 becomes 120, interval 2
                // leaves the previous value.
                if (iv >= 3) intervalSeconds = Math.min(iv, 3600);
                if (md >= 3) maxDurationSeconds = Math.min(md, 120);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Uploads the recording as multipart field "file"; on success it deletes the local file and
     * posts the returned URL as a room message. The file is deleted on every failure path as well.
     */
    private void uploadVoice(File file, int durationMs) {
        if (userId <= 0) {
            // The id may not be known yet at construction, so the stored user id is tried first.
            int fallback = Prefs.getUserId(activity);
            if (fallback > 0) userId = fallback;
        }
        if (userId <= 0) {
            showToast("还没获取到你的账号信息，请等几秒再按住说话");
            if (file.exists()) file.delete();
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        apiService.chatUpload(userId, "user", "voice", part).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    showToast("语音上传失败");
                    if (file.exists()) file.delete();
                    return;
                }
                String url = JsonUtils.getStringField(JsonUtils.getDataObject(body), "url");
                if (url.isEmpty()) {
                    showToast("语音上传失败");
                    if (file.exists()) file.delete();
                    return;
                }
                if (file.exists()) file.delete();
                sendVoice(url, durationMs);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showToast("语音上传失败：" + t.getMessage());
                if (file.exists()) file.delete();
            }
        });
    }

    /**
     * Posts an empty-content message of type voice whose extra is a JSON object serialized as a
     * string. Duration is whole seconds and at least 1: 800 ms gives 1, 9500 ms gives 9.
     */
    private void sendVoice(String url, int durationMs) {
        JsonObject extra = new JsonObject();
        extra.addProperty("url", url);
        extra.addProperty("duration", Math.max(1, durationMs / 1000));
        JsonObject body = new JsonObject();
        body.addProperty("content", "");
        body.addProperty("message_type", "voice");
        body.addProperty("extra", extra.toString());
        apiService.zonePost("api/roomchat/" + roomKey + "/send", authHeader, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    String msg = body == null ? "发送失败，请稍后再试" : JsonUtils.getStringField(body, "message");
                    showToast(msg);
                    return;
                }
                // The cooldown starts only once the server has accepted the message, so a failed
                // send can be retried at once.
                lastVoiceTime = System.currentTimeMillis();
                SoundManager.getInstance(activity).playBroadcastKind(EventCodes.CHAT_MESSAGE);
                // Fetches history right away instead of waiting for the next poll.
                loadHistory();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showToast("发送失败：" + t.getMessage());
            }
        });
    }

    /**
     * Reposts itself every 2 s while polling stays true; pause both clears the flag and removes
     * the pending run.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            lastPollTime = System.currentTimeMillis();
            loadHistory();
            mainHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Requests messages newer than lastId (or from 0 on a first load) and enqueues playable voices
     * from others. It is skipped while a request is in flight or a recording is running.
     */
    private void loadHistory() {
        if (loadingHistory || recording) return;
        loadingHistory = true;
        String after = historyLoaded ? String.valueOf(lastId) : "0";
        // Captured so a response arriving after a room change is discarded rather than applied to
        // the new room.
        final String requestRoomKey = roomKey;
        apiService.zoneGet("api/roomchat/" + roomKey + "/history?after_id=" + after, authHeader)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Cleared before any early return so one bad response cannot block later
                        // polls.
                        loadingHistory = false;
                        if (!Objects.equals(requestRoomKey, roomKey)) return;
                        JsonObject body = response.body();
                        if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) return;
                        JsonObject data = JsonUtils.getDataObject(body);
                        if (data == null) return;
                        JsonArray list = data.has("list") && data.get("list").isJsonArray()
                                ? data.getAsJsonArray("list") : new JsonArray();
                        // Captured before historyLoaded is set, so the whole batch knows whether
                        // it is the seeding load.
                        boolean firstLoadDone = historyLoaded;
                        historyLoaded = true;
                        if (list.size() > 0) {
                            JsonObject last = list.get(list.size() - 1).getAsJsonObject();
                            // The last element's id becomes the cursor, so the list is expected in
                            // ascending id order.
                            lastId = JsonUtils.getInt(last, "id");
                        }
                        for (JsonElement el : list) {
                            JsonObject item = el.getAsJsonObject();
                            String msgType = JsonUtils.getStringField(item, "msg_type");
                            if (!"voice".equals(msgType)) continue;
                            int senderId = JsonUtils.getInt(item, "user_id");
                            int msgId = JsonUtils.getInt(item, "id");
                            // Ids are recorded even during the first load or when receiving is
                            // off, so those voices are never played later.
                            if (msgId <= 0 || !seenIds.add(msgId)) continue;
                            if (!firstLoadDone) continue;
                            if (userId <= 0) {
                                int fb = Prefs.getUserId(activity);
                                if (fb > 0) userId = fb;
                            }
                            // The user's own voices are not played back.
                            if (senderId == userId && userId > 0) continue;
                            // With receiving off, voices are dropped rather than queued for later.
                            if (userId <= 0 || !receiveEnabled) continue;
                            JsonObject extraObj = parseExtra(item);
                            String url = extraObj != null ? JsonUtils.getStringField(extraObj, "url") : "";
                            if (url.isEmpty()) continue;
                            enqueueVoice(JsonUtils.getStringField(item, "username"), url);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        loadingHistory = false;
                    }
                });
    }

    /**
     * extra arrives as a JSON string; a missing, empty or unparsable value yields null and the
     * caller skips the item.
     */
    private JsonObject parseExtra(JsonObject item) {
        try {
            String extra = JsonUtils.getStringField(item, "extra");
            if (extra != null && !extra.isEmpty()) {
                return JsonParser.parseString(extra).getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void enqueueVoice(String username, String url) {
        JsonObject item = new JsonObject();
        item.addProperty("username", username == null ? "" : username);
        item.addProperty("url", url);
        pendingQueue.add(item);
        // Starts playback only when idle; otherwise the completion chain picks the item up later.
        if (!playing) playNextVoice();
    }

    /**
     * Takes the next item, reports its sender, and downloads it on a new thread; the download
     * posts back to onDownloaded or onDownloadFailed. An empty queue leaves playing false.
     */
    private void playNextVoice() {
        if (pendingQueue.isEmpty()) {
            playing = false;
            return;
        }
        JsonObject item = pendingQueue.poll();
        playing = true;
        if (usernameListener != null) {
            String uname = JsonUtils.getStringField(item, "username");
            if (!uname.isEmpty()) usernameListener.onUsername(uname);
        }
        String url = JsonUtils.getStringField(item, "url");
        // Relative URLs are resolved against the API base with one leading slash removed. Example:
        // "/files/a.opus" becomes the base URL followed by "files/a.opus".
        String finalUrl = url.startsWith("http") ? url
                : ApiClient.url("https://203.0.113.10:18888/") + (url.startsWith("/") ? url.substring(1) : url);
        // A timestamped cache name with the guessed extension keeps each download in its own file.
        File dest = new File(activity.getCacheDir(), "gvoice_play_" + System.currentTimeMillis() + guessExtension(url));
        new Thread(() -> downloadFile(finalUrl, dest)).start();
    }

    /**
     * Runs off the main thread with a fresh client (10 s connect, 20 s read timeout) and posts the
     * outcome to the main handler. An unsuccessful response is closed and turned into an
     * IOException so it takes the failure path.
     */
    private void downloadFile(String url, File dest) {
        try {
            OkHttpClient client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).build();
            okhttp3.Response response = client.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            response.close();
            mainHandler.post(() -> onDownloaded(dest));
        } catch (Exception e) {
            mainHandler.post(() -> onDownloadFailed(url, e));
        }
    }

    private void onDownloaded(File file) {
        // A reset during the download cleared playing, so the result is ignored.
        if (!playing) return;
        playVoiceFile(file);
    }

    private void onDownloadFailed(String url, Exception e) {
        if (!playing) return;
        Log.w("RoomVoice", "room voice download failed: " + url + " -> " + e);
        showToast("收到语音但下载失败：" + e.getMessage());
        // Skips a failed download and moves on to the next queued voice.
        playNextVoice();
    }

    /**
     * Prepares the file asynchronously and plays it. Each outcome (completion, error, or a 6 s
     * prepare timeout) releases the player, deletes the file, resumes background music and
     * advances the queue. The settled flag stops the timeout once prepare or error has happened.
     */
    private void playVoiceFile(File file) {
        try {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(file.getAbsolutePath());
            final MediaPlayer preparing = mediaPlayer;
            final boolean[] settled = {false};
            mainHandler.postDelayed(() -> {
                // The identity check ignores the timeout if this player was already replaced or
                // released.
                if (mediaPlayer == preparing && !settled[0]) {
                    Log.w("RoomVoice", "room voice prepare timeout: " + file.getName());
                    showToast("语音播放超时，跳过");
                    releasePlayer();
                    file.delete();
                    BackgroundMusicManager.get(activity).resumeBgm();
                    playNextVoice();
                }
            }, 6000);
            mediaPlayer.setOnPreparedListener(mp -> {
                settled[0] = true;
                // Background music pauses only once the voice is ready to start.
                BackgroundMusicManager.get(activity).pauseBgm();
                mp.start();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.w("RoomVoice", "room voice play error what=" + what + " extra=" + extra);
                showToast("语音播放失败（机型解码不支持）");
                settled[0] = true;
                releasePlayer();
                file.delete();
                BackgroundMusicManager.get(activity).resumeBgm();
                playNextVoice();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance the queue twice.
                return true;
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                releasePlayer();
                file.delete();
                BackgroundMusicManager.get(activity).resumeBgm();
                playNextVoice();
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A bad data source skips the item without leaving the queue stuck.
            Log.w("RoomVoice", "room voice setDataSource failed", e);
            releasePlayer();
            playNextVoice();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
    }

    private void updateButtonVisibility() {
        if (recordButton != null) {
            recordButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshReceiveText() {
        if (toggleButton == null) return;
        String text = receiveEnabled ? "接收语音：开" : "接收语音：关";
        toggleButton.setText(text);
        toggleButton.setContentDescription(text + "。双击切换。");
    }

    private void notifyStatus(String msg) {
        if (statusListener != null) statusListener.onMessage(msg);
    }

    /**
     * Sends the message to the status listener as well as showing it, so the text also reaches the
     * listener.
     */
    private void showToast(String msg) {
        if (statusListener != null) statusListener.onMessage(msg);
        ToastUtil.showToast(activity, msg);
    }

    /**
     * A 60 ms buzz when recording starts; the VibrationEffect API is used from Android O, and any
     * failure is ignored.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(60);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the query string and keeps a known audio extension in lowercase; anything else becomes
     * ".dat". Example: "a/b.OGG?x=1" gives ".ogg", while "x.com/file" finds ".com/file", which is
     * not listed, so ".dat".
     */
    private String guessExtension(String url) {
        if (url == null) return ".dat";
        String clean = url.split("\\?")[0];
        int dot = clean.lastIndexOf('.');
        if (dot > 0) {
            String ext = clean.substring(dot).toLowerCase();
            if (ext.equals(".wav") || ext.equals(".opus") || ext.equals(".ogg")
                    || ext.equals(".amr") || ext.equals(".mp3")) return ext;
        }
        return ".dat";
    }

    /**
     * Widened to long before multiplying; 30 s gives 30000 ms.
     */
    private static long getIntervalMillis() { return (long) intervalSeconds * 1000L; }

    /**
     * The maximum is capped at 120 s, so at most 120000 ms and well inside int range.
     */
    private static int maxDurationMillis() { return maxDurationSeconds * 1000; }
}
