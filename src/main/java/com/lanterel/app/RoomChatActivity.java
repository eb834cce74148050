/*
 * Runs one room chat channel: it fetches the channel's history from the server, shows it in a
 * list, and polls for newer messages every 3 seconds while the screen is resumed. Each poll asks
 * only for ids above lastMessageId and appends them to the shared messages list that the inner
 * adapter draws. Text is posted directly. Voice is recorded to a cache file, uploaded, then posted
 * as a voice message that carries the returned URL. Voice playback downloads each file on a worker
 * thread and tracks each message in the downloadingIds and failedIds sets. A long press opens a
 * menu whose moderation items depend on the can_manage flag that each history response carries,
 * and a settings dialog syncs the bet broadcast preferences with the server.
 */
package com.lanterel.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.lanterel.app.api.ClientBuilderConfigurer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomChatActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; every chat, upload, friend and preference request goes through
     * this service.
     */
    private ApiService apiService;
    /**
     * Auth header built once in onCreate and passed with every zoneGet and zonePost call.
     */
    private String authToken;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private EditText inputField;
    private Button sendButton;
    private ImageButton toggleModeButton;
    private Button holdToTalkButton;

    /**
     * Taken from the "channel" intent extra and used in every api/roomchat/<channel>/... path; a
     * null or empty value makes onCreate finish the activity.
     */
    private String channelId = "";
    private String title = "";
    /**
     * Logged-in user id from Prefs; a value of 0 or less is treated as not logged in, and every
     * own-message check also requires it to be positive.
     */
    private int userId = 0;

    /**
     * Backing list for the adapter, in arrival order. It only grows by appending, except on a full
     * reload or a revision change, when it is cleared.
     */
    private final List<JsonObject> messages = new ArrayList<>();
    /**
     * Highest message id appended so far; sent as after_id on polls, and any incoming message with
     * an id at or below it is skipped.
     */
    private int lastMessageId = 0;
    /**
     * Gates spoken announcements of new messages: onResume clears it, and the first response that
     * reaches the append step sets it again, so the batch that arrives first after resuming is
     * added silently.
     */
    private boolean autoPlay = false;
    /**
     * Drops an incremental load while another request is in flight; a reset load ignores this
     * guard.
     */
    private boolean loadingHistory = false;
    /**
     * Only while this is true does pollTask reschedule itself, so the loop ends once onPause
     * clears it.
     */
    private boolean resumed = false;
    /**
     * Server history revision; -1 means no response has been seen yet, and any later change of
     * value triggers a full reload.
     */
    private int revision = -1;
    /**
     * Server chat_open flag; when false, the text and voice inputs are disabled and their hints
     * say chat is closed.
     */
    private boolean chatOpen = true;
    /**
     * Refreshed from manage.can_manage on every history response; it adds moderation entries to
     * the long-press menu and enables the menu on bet rows.
     */
    private boolean canManage = false;

    /**
     * Persisted via Prefs; true hides the text input and shows the hold-to-talk button.
     */
    private boolean voiceMode = false;
    private boolean recording = false;
    /**
     * Set on each touch-down that starts a recording attempt, from whether TalkBack is active. In
     * this mode, taps start and stop recording instead of press and release.
     */
    private boolean handsFree = false;
    /**
     * Start time used by stopRecording to compute the duration; a recording shorter than 800 ms is
     * discarded.
     */
    private long recordStartTime = 0L;
    /**
     * Becomes true once the hold button gains accessibility focus during a recording, so the focus
     * checks stop a recording only after focus has actually been on the button.
     */
    private boolean accessibilityFocused = false;
    /**
     * Time of the previous touch-down; two downs within 500 ms count as a double tap.
     * stopRecording resets it to 0.
     */
    private long lastTapTime = 0L;
    /**
     * Carries the recording timers and focus checks; stopRecording clears every callback posted to
     * it, so unrelated work posted here would be cancelled too.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Starts recording after a short delay unless a second tap arrives first
    private final Runnable stopRecordingTask = () -> beginRecording();
    /**
     * Non-null only from a successful start until releaseRecorder.
     */
    private MediaRecorder recorder;
    /**
     * Cache file of the current or last recording; stopRecording either deletes it or hands it to
     * uploadVoice.
     */
    private File recordFile;
    /**
     * The single active MediaPlayer; starting a new playback releases the previous one first.
     */
    private MediaPlayer player;
    /**
     * Ids whose voice file is downloading or playing; the adapter shows the playing label for each
     * id in this set.
     */
    private final Set<Integer> downloadingIds = new HashSet<>();
    /**
     * Ids whose download result must be thrown away; onVoiceDownloaded removes the mark and skips
     * playback when it finds one.
     */
    private final Set<Integer> failedIds = new HashSet<>();
    /**
     * Set on each play tap to whether the tapped message was still unplayed; on completion, a true
     * value continues with the next unplayed voice message.
     */
    private boolean autoPlayNext = false;
    /**
     * In-memory copy of the played ids stored in Prefs, loaded lazily on the first isVoicePlayed
     * call.
     */
    private final Set<Integer> playedVoiceIds = new HashSet<>();
    private boolean playedLoaded = false;

    /**
     * A handler separate from mainHandler, so the callback clearing in stopRecording does not
     * cancel polling.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Performs an incremental history load every 3000 ms; once resumed is false it neither loads
     * nor reposts itself.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                loadHistory(false);
                pollHandler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Local copies of the server bet broadcast preferences; they stay false until loadReadingPrefs
     * or saveBetSetting sets them.
     */
    private boolean sendOwnBet = false;
    private boolean recvOtherBet = false;
    /**
     * Views in the currently shown settings dialog, kept so that an asynchronous preference load
     * can update their labels.
     */
    private TextView sendOwnBetView = null;
    private TextView recvOtherBetView = null;

    /**
     * A constant key, so the played marks are shared by every channel opened in this activity.
     */
    private String getPlayedPrefsKey() {
        return "room";
    }

    /**
     * Loads the stored set on the first call, then answers from memory; ids of 0 or less are never
     * reported as played.
     */
    private boolean isVoicePlayed(int messageId) {
        if (messageId <= 0) return false;
        if (!playedLoaded) {
            playedLoaded = true;
            playedVoiceIds.clear();
            playedVoiceIds.addAll(Prefs.getPlayedVoiceIds(this, getPlayedPrefsKey()));
        }
        return playedVoiceIds.contains(messageId);
    }

    /**
     * Calls isVoicePlayed first, which also triggers the lazy load, so the id added here cannot be
     * wiped by a later load that clears the set. Duplicates and non-positive ids are ignored.
     */
    private void markVoicePlayed(int messageId) {
        if (messageId <= 0 || isVoicePlayed(messageId)) return;
        playedVoiceIds.add(messageId);
        Prefs.addPlayedVoiceId(this, getPlayedPrefsKey(), messageId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_chat);

        channelId = getIntent().getStringExtra("channel");
        title = getIntent().getStringExtra("title");
        // A missing channel shows a toast and finishes; the return stops setup from building paths
        // with a null id.
        if (channelId == null || channelId.isEmpty()) {
            ToastUtil.showToast(this, "聊天频道无效");
            finish();
            return;
        }
        if (title == null || title.isEmpty()) {
            title = "房间聊天";
        }

        apiService = ApiClient.get().create(ApiService.class);
        authToken = JsonUtils.buildAuthHeader(this);
        userId = Prefs.getUserId(this);

        ((TextView) findViewById(R.id.chatTitle)).setText(title);
        findViewById(R.id.chatBack).setOnClickListener(this::onBackClicked);

        // Layout parts that this screen does not use are hidden when the layout contains them.
        View legacyHeader = findViewById(R.id.zoneNavBar);
        if (legacyHeader != null) legacyHeader.setVisibility(View.GONE);
        View legacyFooter = findViewById(R.id.chatFooter);
        if (legacyFooter != null) legacyFooter.setVisibility(View.GONE);
        // The zoneBack button is shown and opens the reading settings dialog instead of navigating
        // back.
        Button chatBack = findViewById(R.id.zoneBack);
        if (chatBack != null) {
            chatBack.setVisibility(View.VISIBLE);
            chatBack.setOnClickListener(this::onToggleInputClicked);
        }

        recyclerView = findViewById(R.id.chatRecycler);
        // Stacking from the end keeps short histories anchored to the bottom, next to the input.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);

        inputField = findViewById(R.id.chatInput);
        sendButton = findViewById(R.id.chatSendButton);
        sendButton.setOnClickListener(v -> sendTextMessage());
        inputField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputField.setOnEditorActionListener(this::onEditorAction);

        toggleModeButton = findViewById(R.id.chatToggleModeButton);
        holdToTalkButton = findViewById(R.id.chatHoldToTalkButton);
        // Voice input exists only when the layout has both buttons; otherwise voiceMode stays
        // false and only text input is used.
        if (toggleModeButton != null && holdToTalkButton != null) {
            toggleModeButton.setVisibility(View.VISIBLE);
            holdToTalkButton.setVisibility(View.VISIBLE);
            toggleModeButton.setOnClickListener(v -> {
                voiceMode = !voiceMode;
                Prefs.setVoiceInputMode(RoomChatActivity.this, voiceMode);
                applyVoiceMode();
            });
            holdToTalkButton.setOnTouchListener((v, event) -> onVoiceTouch(event));
            setupAccessibility();
            // The saved mode is applied after the listeners are attached; applyVoiceMode also
            // calls refreshInputMode.
            voiceMode = Prefs.getVoiceInputMode(this);
            applyVoiceMode();
        } else {
            voiceMode = false;
        }
        // Needed for the branch without voice buttons, where applyVoiceMode never runs.
        refreshInputMode();

        // The first load is a reset with revision still -1, so its response only records the
        // revision.
        loadHistory(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A static flag on ChatLauncher, set while this screen is in front and cleared again in
        // onDestroy.
        ChatLauncher.chatOpened = true;
        autoPlay = false;
        // The first poll runs 3 s after resuming; pollTask then reposts itself.
        pollHandler.postDelayed(pollTask, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag before removing the callback also stops a pollTask that is already
        // queued from posting itself again.
        resumed = false;
        pollHandler.removeCallbacks(pollTask);
        // A recording in progress is discarded rather than sent when the screen leaves the
        // foreground.
        if (recording) stopRecording(true);
        stopAllPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatLauncher.chatOpened = false;
        // Same cleanup as onPause, for the case where the activity is destroyed while still
        // recording or playing.
        if (recording) stopRecording(true);
        stopAllPlayback();
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onToggleInputClicked(View view) {
        showReadingSettings();
    }

    /**
     * Trims the input and rejects an empty result with a toast. The send button stays disabled
     * until the request returns, which blocks double sends, and a successful send clears the input
     * and runs an incremental load so the new message appears.
     */
    private void sendTextMessage() {
        String content = inputField.getText() == null ? "" : inputField.getText().toString().trim();
        if (content.isEmpty()) {
            ToastUtil.showToast(this, "消息不能为空");
            return;
        }
        sendButton.setEnabled(false);
        vibrateShort();
        JsonObject params = new JsonObject();
        params.addProperty("content", content);
        apiService.zonePost("api/roomchat/" + channelId + "/send", authToken, params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Callbacks that arrive after the activity is finishing are ignored, so no views
                // are touched after teardown.
                if (isFinishing() || isDestroyed()) return;
                sendButton.setEnabled(true);
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(RoomChatActivity.this,
                            body == null ? "发送失败，请稍后再试" : JsonUtils.getStringField(body, "message"));
                    return;
                }
                inputField.setText("");
                loadHistory(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                sendButton.setEnabled(true);
                ToastUtil.showToast(RoomChatActivity.this, "发送失败，请检查网络");
            }
        });
    }

    /**
     * Swaps the visible input widgets and the toggle icon and content description, then reapplies
     * the chatOpen state to whichever input is now shown.
     */
    private void applyVoiceMode() {
        if (voiceMode) {
            inputField.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            holdToTalkButton.setVisibility(View.VISIBLE);
            toggleModeButton.setImageResource(android.R.drawable.ic_menu_edit);
            toggleModeButton.setContentDescription("切换到文字输入");
        } else {
            inputField.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            holdToTalkButton.setVisibility(View.GONE);
            toggleModeButton.setImageResource(android.R.drawable.ic_btn_speak_now);
            toggleModeButton.setContentDescription("切换到语音输入");
        }
        refreshInputMode();
    }

    private void refreshInputMode() {
        // In voice mode, only the hold button reflects chatOpen and the text widgets are left as
        // they are. The visibility check makes the code fall through to the text branch if the
        // button is hidden.
        if (voiceMode && holdToTalkButton != null && holdToTalkButton.getVisibility() == View.VISIBLE) {
            holdToTalkButton.setEnabled(chatOpen);
            holdToTalkButton.setText(chatOpen ? "按住 说话" : "聊天已关闭");
            holdToTalkButton.setContentDescription(chatOpen
                    ? "按住说话按钮，按住后说话，松开发送语音消息"
                    : "房间聊天已关闭，暂时不能发言，仅显示消息与下注播报");
            return;
        }
        inputField.setEnabled(chatOpen);
        sendButton.setEnabled(chatOpen);
        inputField.setHint(chatOpen ? "说点什么…" : "房间聊天已关闭，仅显示下注播报");
        inputField.setContentDescription(chatOpen ? "发言输入框，输入后点发送" : "房间聊天已关闭，暂时不能发言，仅显示消息与下注播报");
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles both the IME send action and a hardware Enter key down; returning true consumes
        // the event so the field does not insert a newline.
        if (actionId == EditorInfo.IME_ACTION_SEND ||
                (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            sendTextMessage();
            return true;
        }
        return false;
    }

    /**
     * In press-and-hold mode, down starts recording, up sends, moving outside the button discards
     * and cancel discards. In hands-free mode, a down posts a delayed start after 280 ms, and a
     * second down within 500 ms starts at once. While recording, a down ends and sends unless it
     * comes within 500 ms of the last tap. Example: downs at 0 and 200 ms start recording, a down
     * at 600 ms is swallowed (400 ms after the last), and a down at 3000 ms sends.
     */
    private boolean onVoiceTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                long now = System.currentTimeMillis();
                boolean doubleTap = lastTapTime > 0 && (now - lastTapTime) <= 500;
                // Any touch-down during a recording ends it and sends it, except a quick repeat
                // tap in hands-free mode, which is consumed without effect.
                if (recording) {
                    if (handsFree && doubleTap) {
                        lastTapTime = now;
                        return true;
                    }
                    stopRecording(false);
                    return true;
                }
                if (!chatOpen) {
                    ToastUtil.showToast(this, "房间聊天已关闭，暂时无法发言");
                    return true;
                }
                // With a screen reader active, a double tap starts recording and a later tap stops it
                handsFree = JsonUtils.isTalkBackActive(this);
                // Stored before the branch so the next down can measure the double-tap gap from
                // this one.
                lastTapTime = now;
                if (!handsFree) {
                    beginRecording();
                    return true;
                }
                if (doubleTap) {
                    mainHandler.removeCallbacks(stopRecordingTask);
                    beginRecording();
                } else {
                    mainHandler.postDelayed(stopRecordingTask, 280);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Removing the pending delayed start here means the hands-free single-tap start
                // fires only if the press lasts at least 280 ms.
                mainHandler.removeCallbacks(stopRecordingTask);
                // A hands-free recording is stopped by a later tap, not by this lift.
                if (recording && !handsFree) stopRecording(false);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Compares raw screen coordinates with the button's global visible rect; sliding
                // out cancels only in press-and-hold mode.
                if (recording && !handsFree) {
                    Rect bounds = new Rect();
                    holdToTalkButton.getGlobalVisibleRect(bounds);
                    if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                        stopRecording(true);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                mainHandler.removeCallbacks(stopRecordingTask);
                // A cancelled gesture discards a press-and-hold recording but sends a hands-free
                // one.
                if (recording) stopRecording(!handsFree);
                return true;
        }
        return false;
    }

    private void setupAccessibility() {
        // Tracks accessibility focus on the hold button. When focus is cleared during a hands-free
        // recording, it checks again 300 ms later and sends the recording if focus has really
        // moved away.
        holdToTalkButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    accessibilityFocused = true;
                } else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
                        && recording && handsFree) {
                    mainHandler.postDelayed(this::checkFocus, 300);
                }
            }

            private void checkFocus() {
                // The delay lets focus settle before deciding. stopRecording clears mainHandler,
                // so a pending check from an earlier recording never runs.
                if (recording && accessibilityFocused && !holdToTalkButton.isAccessibilityFocused()) {
                    stopRecording(false);
                }
            }
        });
    }

    private void beginRecording() {
        // Playback is stopped before recording so the microphone does not pick up a voice message
        // that is playing.
        if (recording) return;
        stopAllPlayback();
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Recording does not start now. onRequestPermissionsResult calls beginRecording again
            // when request 2103 comes back granted in hands-free mode.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2103);
            return;
        }
        // The focus flag is reset for each recording, so only focus gained during this recording
        // counts.
        accessibilityFocused = false;
        scheduleFocusCheck();
        // Opus is tried on API 29 and up; if it fails to start, the method falls back to AMR-NB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && startOpusRecording()) {
            return;
        }
        startAacRecording();
    }

    /**
     * Records 16 kHz mono Opus at 16 kbit/s into an OGG cache file. The recorder is built in a
     * local variable and stored in the field only after start succeeds, and any failure releases
     * it and returns false so beginRecording can fall back. A timeout posted for 60 s ends the
     * recording.
     */
    private boolean startOpusRecording() {
        MediaRecorder next = null;
        try {
            recordFile = new File(getCacheDir(), "rvoice_" + System.currentTimeMillis() + ".opus");
            next = new MediaRecorder();
            next.setAudioSource(MediaRecorder.AudioSource.MIC);
            next.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            next.setAudioSamplingRate(16000);
            next.setAudioChannels(1);
            next.setAudioEncodingBitRate(16000);
            next.setOutputFile(recordFile.getAbsolutePath());
            next.prepare();
            next.start();
            recorder = next;
            recording = true;
            BackgroundMusicManager.get(RoomChatActivity.this).pauseBgm();
            recordStartTime = System.currentTimeMillis();
            updateHoldButtonText();
            vibrateShort();
            mainHandler.postDelayed(this::onOpusRecordTimeout, 60_000);
            return true;
        } catch (Exception ignored) {
            if (next != null && next != recorder) { try { next.release(); } catch (Exception e) {} }
            releaseRecorder();
            return false;
        }
    }

    /**
     * Limits an Opus recording to 60 s; stopRecording clears mainHandler, so this timeout cannot
     * fire on a later recording.
     */
    private void onOpusRecordTimeout() {
        if (recording) stopRecording(false);
    }

    /**
     * Records AMR-NB into an .amr cache file with the same 60 s limit. On failure it shows the
     * error and releases the recorder, and recording stays false.
     */
    private void startAacRecording() {
        try {
            recordFile = new File(getCacheDir(), "rvoice_" + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            BackgroundMusicManager.get(RoomChatActivity.this).pauseBgm();
            recordStartTime = System.currentTimeMillis();
            updateHoldButtonText();
            vibrateShort();
            mainHandler.postDelayed(this::onAacRecordTimeout, 60_000);
        } catch (Exception e) {
            ToastUtil.showToast(this, "录音失败：" + e.getMessage());
            releaseRecorder();
        }
    }

    /**
     * Limits an AMR-NB recording to 60 s.
     */
    private void onAacRecordTimeout() {
        if (recording) stopRecording(false);
    }

    /**
     * Hands-free only: every second while recording, sends the recording once the button has had
     * accessibility focus and no longer has it. The check repeats until recording ends or
     * stopRecording clears mainHandler.
     */
    private void scheduleFocusCheck() {
        if (!handsFree) return;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!recording) return;
                if (accessibilityFocused && !holdToTalkButton.isAccessibilityFocused()) {
                    stopRecording(false);
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void stopRecording(boolean discard) {
        // The flags are cleared first, so re-entrant calls from timers or focus checks return at
        // the guard.
        if (!recording) return;
        boolean isHandsFree = handsFree;
        recording = false;
        handsFree = false;
        lastTapTime = 0L;
        accessibilityFocused = false;
        BackgroundMusicManager.get(RoomChatActivity.this).resumeBgm();
        // Clears every pending timeout, focus check and delayed start on mainHandler in one step.
        mainHandler.removeCallbacksAndMessages(null);
        long duration = System.currentTimeMillis() - recordStartTime;
        // A hands-free recording never changed the label, so it is restored only for
        // press-and-hold.
        if (!isHandsFree) holdToTalkButton.setText("按住 说话");
        try {
            // MediaRecorder.stop throws when no audio was captured; the failure is ignored and the
            // file is handled by the length and discard check below.
            if (recorder != null) recorder.stop();
        } catch (Exception ignored) {}
        releaseRecorder();
        // Example: a press of 650 ms deletes the file and shows the too-short toast, while a 2400
        // ms recording is uploaded with duration 2400. Discarded and hands-free short recordings
        // are deleted without a toast.
        if (discard || duration < 800) {
            if (recordFile != null && recordFile.exists()) recordFile.delete();
            if (!discard && !isHandsFree) {
                ToastUtil.showToast(this, "录音太短");
            }
            return;
        }
        uploadVoice(recordFile, (int) duration);
    }

    private void updateHoldButtonText() {
        // In hands-free mode the label is left unchanged, so it never shows the release-to-send
        // text.
        if (handsFree) return;
        holdToTalkButton.setText("松开 发送（上滑取消）");
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
    }

    /**
     * Requires a positive userId, then uploads the file as multipart field "file" with an
     * octet-stream type. Success needs a non-empty data.url, which is passed on to
     * sendVoiceMessage. Every failure path deletes the local file.
     */
    private void uploadVoice(File file, int durationMs) {
        if (userId <= 0) {
            ToastUtil.showToast(this, "请先登录");
            if (file.exists()) file.delete();
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        apiService.chatUpload(
                userId,
                "user",
                "voice",
                part
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(RoomChatActivity.this, "语音上传失败");
                    if (file.exists()) file.delete();
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                String voiceUrl = JsonUtils.getStringField(data, "url");
                if (voiceUrl.isEmpty()) {
                    ToastUtil.showToast(RoomChatActivity.this, "语音上传失败");
                    if (file.exists()) file.delete();
                    return;
                }
                sendVoiceMessage(voiceUrl, durationMs);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RoomChatActivity.this, "语音上传失败：" + t.getMessage());
                if (file.exists()) file.delete();
            }
        });
    }

    private void sendVoiceMessage(String url, int durationMs) {
        JsonObject extra = new JsonObject();
        extra.addProperty("url", url);
        // The duration is sent in whole seconds, rounded down with a minimum of 1: 2400 ms becomes
        // 2 and 900 ms becomes 1.
        extra.addProperty("duration", Math.max(1, durationMs / 1000));
        JsonObject params = new JsonObject();
        params.addProperty("content", "");
        params.addProperty("message_type", "voice");
        // extra is sent as a serialized JSON string, which parseExtra later parses back for url
        // and duration.
        params.addProperty("extra", extra.toString());
        apiService.zonePost("api/roomchat/" + channelId + "/send", authToken, params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(RoomChatActivity.this,
                            body == null ? "发送失败，请稍后再试" : JsonUtils.getStringField(body, "message"));
                    return;
                }
                loadHistory(false);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RoomChatActivity.this, "发送失败：" + t.getMessage());
            }
        });
    }

    /**
     * Writes the on or off state into both the visible text and the content description, so screen
     * readers announce the current state.
     */
    private void updateToggleText(TextView btn, String label, boolean on) {
        String state = on ? "已开启" : "已关闭";
        btn.setText(label + "：" + state);
        btn.setContentDescription(label + "，当前" + state + "，双击切换");
    }

    private String guessAudioExtension(String url) {
        if (url == null) return ".dat";
        int q = url.split("\\?")[0].lastIndexOf('.');
        if (q > 0) {
            String ext = url.split("\\?")[0].substring(q).toLowerCase();
            if (ext.equals(".wav") || ext.equals(".opus") || ext.equals(".ogg") || ext.equals(".amr") || ext.equals(".mp3")) return ext;
        }
        return ".dat";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, an empty result or a denial all fall through to the
        // permission-needed toast.
        if (requestCode == 2103 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only a hands-free recording starts now; in press-and-hold mode the finger has lifted.
            if (handsFree) beginRecording();
            else ToastUtil.showToast(this, "已获得录音权限，请重新按住说话");
        } else {
            ToastUtil.showToast(this, "需要录音权限才能发送语音");
        }
    }

    /**
     * Requests messages after lastMessageId, or from 0 when reset is true. When the revision
     * changes, it clears everything and starts a reset load. It updates chatOpen and canManage,
     * appends only ids above lastMessageId while recording each one in PresenceTracker, announces
     * them when autoPlay allows, and refreshes and scrolls the list.
     */
    private void loadHistory(boolean reset) {
        // Only incremental polls are dropped while a request is in flight; a reset always goes
        // out.
        if (loadingHistory && !reset) return;
        loadingHistory = true;
        int afterId = reset ? 0 : lastMessageId;
        apiService.zoneGet("api/roomchat/" + channelId + "/history?after_id=" + afterId, authToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                // Cleared before any early return, so a bad response does not block later polls.
                loadingHistory = false;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    return;
                }
                JsonObject data = JsonUtils.getDataObject(body);
                if (data == null || !data.has("list") || !data.get("list").isJsonArray()) {
                    return;
                }
                int rev = JsonUtils.getInt(data, "rev");
                // A missing or null chat_open counts as open.
                boolean open = !data.has("chat_open") || data.get("chat_open").isJsonNull() || data.get("chat_open").getAsBoolean();
                JsonObject manage = data.has("manage") && data.get("manage").isJsonObject() ? data.getAsJsonObject("manage") : null;
                boolean manageOn = manage != null && manage.has("can_manage") && !manage.get("can_manage").isJsonNull()
                        && manage.get("can_manage").getAsBoolean();
                // A changed revision means the history was rewritten on the server: reload from scratch
                if (revision != -1 && rev != revision) {
                    revision = rev;
                    messages.clear();
                    lastMessageId = 0;
                    adapter.notifyDataSetChanged();
                    loadHistory(true);
                    return;
                }
                revision = rev;
                if (chatOpen != open) {
                    chatOpen = open;
                    refreshInputMode();
                }
                canManage = manageOn;
                List<JsonObject> newMessages = new ArrayList<>();
                JsonArray arr = data.getAsJsonArray("list");
                for (JsonElement e : arr) {
                    if (e.isJsonObject()) newMessages.add(e.getAsJsonObject());
                }
                // An empty incremental response returns before autoPlay is touched, so
                // announcements stay off until a response with messages arrives.
                if (newMessages.isEmpty() && !reset) return;
                boolean appended = false;
                for (JsonObject m : newMessages) {
                    int id = JsonUtils.getInt(m, "id");
                    // Guards against duplicates and out-of-order ids; on a reset, the list must
                    // already be cleared for old ids to be added again.
                    if (id <= lastMessageId) continue;
                    messages.add(m);
                    lastMessageId = id;
                    PresenceTracker.recordLastId(channelId, id);
                    if (!reset && autoPlay) {
                        announceNewMessage(m);
                    }
                    appended = true;
                }
                // Turns announcements on after the first batch, so only messages arriving in later
                // polls are spoken.
                if (reset || !autoPlay) autoPlay = true;
                if (appended || reset) {
                    adapter.notifyDataSetChanged();
                    if (!messages.isEmpty()) {
                        // Jumps to the newest message whenever something was appended or reloaded.
                        recyclerView.scrollToPosition(messages.size() - 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A failed load only clears the flag; the next pollTask run tries again.
                loadingHistory = false;
            }
        });
    }

    private void announceNewMessage(JsonObject message) {
        // PresenceTracker decides how, and whether, the message is spoken.
        PresenceTracker.speakNewMessage(this, message);
    }

    /**
     * Asks for confirmation before posting the recall; ids of 0 or less do nothing.
     */
    private void confirmRecall(int messageId) {
        if (messageId <= 0) return;
        new AlertDialog.Builder(this)
                .setTitle("撤回消息")
                .setMessage("确认撤回这条消息吗？撤回后所有人（包括你）都将看不到它，且 2 分钟后无法撤回。")
                .setPositiveButton("撤回", (d, which) -> postChatAction("recall", buildParam("message_id", messageId), "已撤回"))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The user's own messages are recalled through the confirmation dialog.
     */
    private void recallMessageById(int messageId) {
        confirmRecall(messageId);
    }

    /**
     * The moderator recall of another user's message posts immediately, without a confirmation
     * dialog.
     */
    private void recallById(int messageId) {
        postChatAction("recall", buildParam("message_id", messageId), "已撤回");
    }

    /**
     * Posts user_id and minutes = 10 to the mute action.
     */
    private void muteUser10Min(int targetUserId) {
        postChatAction("mute", buildPairParams("user_id", targetUserId, "minutes", 10), "已禁言 10 分钟");
    }

    /**
     * Posts user_id and minutes = 60 to the mute action.
     */
    private void muteUser1Hour(int targetUserId) {
        postChatAction("mute", buildPairParams("user_id", targetUserId, "minutes", 60), "已禁言 1 小时");
    }

    private void unmuteUser(int targetUserId) {
        postChatAction("unmute", buildParam("user_id", targetUserId), "已解除禁言");
    }

    /**
     * Sends the new open state as a boolean under the key "open".
     */
    private void setChatOpenRemote(boolean open) {
        postChatAction("set_open", buildParam("open", open),
                open ? "房间聊天已开启" : "房间聊天已关闭，仅保留播报");
    }

    /**
     * Integers and booleans keep their JSON types; any other value is sent as its String.valueOf
     * text, so null becomes "null".
     */
    private static JsonObject buildParam(String key, Object value) {
        JsonObject params = new JsonObject();
        if (value instanceof Integer) {
            params.addProperty(key, (Integer) value);
        } else if (value instanceof Boolean) {
            params.addProperty(key, (Boolean) value);
        } else {
            params.addProperty(key, String.valueOf(value));
        }
        return params;
    }

    private static JsonObject buildPairParams(String keyA, int valueA, String keyB, int valueB) {
        JsonObject params = new JsonObject();
        params.addProperty(keyA, valueA);
        params.addProperty(keyB, valueB);
        return params;
    }

    /**
     * Posts to api/roomchat/<channel>/<action>. On success it shows the given message, or the
     * server's message when none is given, then reloads the whole history so recalls and state
     * changes show up.
     */
    private void postChatAction(String action, JsonObject params, String successMessage) {
        apiService.zonePost("api/roomchat/" + channelId + "/" + action, authToken, params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (!response.isSuccessful() || body == null || !JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(RoomChatActivity.this,
                            body == null ? "操作失败" : JsonUtils.getStringField(body, "message"));
                    return;
                }
                ToastUtil.showToast(RoomChatActivity.this,
                        successMessage != null ? successMessage : JsonUtils.getStringField(body, "message"));
                reloadMessages();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RoomChatActivity.this, "操作失败，请检查网络");
            }
        });
    }

    private void reloadMessages() {
        // The list is cleared and lastMessageId reset before the reset load; otherwise the id
        // check in loadHistory would skip every returned message.
        messages.clear();
        lastMessageId = 0;
        adapter.notifyDataSetChanged();
        loadHistory(true);
    }

    /**
     * Builds parallel lists of labels and actions, which must be added in pairs so each clicked
     * index runs the matching action. Bet and system rows get no user items. Own messages offer
     * recall. Other messages offer mention, copy and add friend. Managers also get recall, mute
     * and the room open or close toggle.
     */
    private void showMessageMenu(JsonObject message) {
        int messageId = JsonUtils.getInt(message, "id");
        int senderId = JsonUtils.getInt(message, "user_id");
        String msgType = JsonUtils.getStringField(message, "msg_type");
        boolean isBet = "bet".equals(msgType);
        boolean isSys = "sys".equals(msgType);
        boolean isOwn = JsonUtils.getInt(message, "user_id") == userId && userId > 0;
        List<String> options = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (!isBet && !isSys) {
            if (isOwn) {
                options.add("撤回此消息");
                actions.add(() -> recallMessageById(messageId));
            } else {
                if (senderId > 0 && senderId != userId) {
                    options.add("@" + JsonUtils.getStringField(message, "username"));
                    actions.add(() -> mentionSender(message));
                }
                options.add("复制");
                actions.add(() -> copyMessageText(message));
                if (senderId > 0 && senderId != userId) {
                    options.add("加为好友");
                    actions.add(() -> showFriendAdd(senderId, message));
                }
            }
        }
        if (canManage) {
            if (!isBet && !isSys && !isOwn) {
                options.add("撤回此消息");
                actions.add(() -> recallById(messageId));
            }
            if (senderId > 0 && !isOwn) {
                options.add("禁言此人 10 分钟");
                actions.add(() -> muteUser10Min(senderId));
                options.add("禁言此人 1 小时");
                actions.add(() -> muteUser1Hour(senderId));
                options.add("取消此人禁言");
                actions.add(() -> unmuteUser(senderId));
            }
            // The target state is fixed when the menu is built, so the toggle sends the opposite
            // of chatOpen at that moment.
            final boolean targetOpen = !chatOpen;
            options.add(chatOpen ? "关闭本房间发言" : "开启本房间发言");
            actions.add(() -> setChatOpenRemote(targetOpen));
        }
        // With nothing to offer, no dialog is shown.
        if (options.isEmpty()) return;
        String title = isBet ? "上注播报" : (isSys ? "系统播报" : (isOwn ? "我" : JsonUtils.getStringField(message, "username")));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(options.toArray(new String[0]), (d, which) -> {
                    d.dismiss();
                    // The bounds check keeps an out-of-range index from reaching the actions list.
                    if (which >= 0 && which < actions.size()) {
                        actions.get(which).run();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void copyMessageText(JsonObject message) {
        // A message with empty content, as voice messages are sent, gets the nothing-to-copy
        // toast.
        copyToClipboard(JsonUtils.getStringField(message, "content"));
    }

    private void mentionSender(JsonObject message) {
        mentionUser(JsonUtils.getStringField(message, "username"));
    }

    private void showFriendAdd(int targetUserId, JsonObject message) {
        String username = JsonUtils.getStringField(message, "username");
        showAddFriendDialog(targetUserId, username);
    }

    private void copyToClipboard(String content) {
        if (content == null || content.isEmpty()) {
            ToastUtil.showToast(this, "这条消息没有可复制的内容");
            return;
        }
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            ToastUtil.showToast(this, "复制失败");
            return;
        }
        manager.setPrimaryClip(ClipData.newPlainText("msg", content));
        ToastUtil.showToast(this, "已复制");
    }

    private void mentionUser(String username) {
        // An empty or null username is replaced by a fixed fallback name; the insertion runs 160
        // ms later through the input field's message queue.
        String name = username == null || username.isEmpty() ? "玩家" : username;
        inputField.postDelayed(() -> insertMention(name), 160);
    }

    private void insertMention(String username) {
        // performClick switches to text mode through the normal toggle, which also saves the mode
        // to Prefs.
        if (voiceMode) {
            toggleModeButton.performClick();
        }
        String insert = "@" + username + " ";
        int start = inputField.getSelectionStart();
        int end = inputField.getSelectionEnd();
        // With no selection, the getters return -1 and the mention is appended at the end.
        // Example: with the text "hi" and no cursor, start and end become 2, and the cursor ends
        // after "hi@name ".
        if (start < 0) start = inputField.length();
        if (end < 0) end = start;
        inputField.getEditableText().replace(start, end, insert);
        inputField.setSelection(start + insert.length());
        inputField.requestFocus();
        showKeyboard();
    }

    /**
     * Asks for the soft keyboard now, then checks again after 380 ms in ensureKeyboardShown.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        inputField.requestFocus();
        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        inputField.postDelayed(() -> ensureKeyboardShown(imm), 380);
    }

    private void ensureKeyboardShown(InputMethodManager imm) {
        if (isFinishing() || isDestroyed()) return;
        // Requests the keyboard again only if the input method is not yet active for the field.
        if (!imm.isActive(inputField)) {
            inputField.requestFocus();
            imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Rejects a user who is not logged in and a target id that is not positive or equals the
     * user's own id, before showing the confirmation dialog.
     */
    private void showAddFriendDialog(int targetId, String username) {
        if (userId <= 0) {
            ToastUtil.showToast(this, "请先登录");
            return;
        }
        if (targetId <= 0 || targetId == userId) {
            ToastUtil.showToast(this, "无法添加自己为好友");
            return;
        }
        String name = username == null || username.isEmpty() ? "ID " + targetId : username;
        new AlertDialog.Builder(this)
                .setTitle("加为好友")
                .setMessage("向 " + name + " 发送好友申请？")
                .setPositiveButton("发送", (d, which) -> sendFriendRequest(targetId))
                .setNegativeButton("取消", null)
                .show();
    }

    private void sendFriendRequest(int targetId) {
        JsonObject params = new JsonObject();
        // The target is sent as its numeric id in string form under search_key.
        params.addProperty("search_key", String.valueOf(targetId));
        apiService.chatFriendAdd(userId, "user", params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                ToastUtil.showToast(RoomChatActivity.this,
                        JsonUtils.isSuccess(body) ? "好友申请已发送" : JsonUtils.parseErrorMessage(body));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RoomChatActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * Shows three toggles. The TTS toggle is stored locally in Prefs, and the two bet toggles are
     * stored on the server. The bet toggles first show the cached flags, then loadReadingPrefs
     * refreshes them from the server. Each click sends the opposite of the flag's value at click
     * time.
     */
    private void showReadingSettings() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView bookBtn = createReadAloudView("消息朗读", Prefs.getRoomChatTts(this));
        sendOwnBetView = createReadAloudView("发送自己下注", sendOwnBet);
        recvOtherBetView = createReadAloudView("接收其他玩家下注", recvOtherBet);
        panel.addView(bookBtn);
        panel.addView(sendOwnBetView);
        panel.addView(recvOtherBetView);

        TextView desc = new TextView(this);
        desc.setText("说明：后两个开关默认关闭。开启「发送自己下注」后，你的下注播报其他玩家才看得到；开启「接收其他玩家下注」后，你才能看到别人的下注播报。");
        desc.setTextSize(13);
        desc.setTextColor(0xFFB9B3C9);
        desc.setPadding(40, 10, 40, 30);
        panel.addView(desc);

        new AlertDialog.Builder(this)
                .setTitle("朗读设置")
                .setView(panel)
                .setNegativeButton("关闭", null)
                .show();

        bookBtn.setOnClickListener(v -> {
            boolean newVal = !Prefs.getRoomChatTts(this);
            Prefs.saveRoomChatTts(this, newVal);
            updateToggleText(bookBtn, "消息朗读", newVal);
            ToastUtil.showToast(this, newVal ? "消息朗读已开启" : "消息朗读已关闭");
        });
        sendOwnBetView.setOnClickListener(v -> saveBetSetting(sendOwnBetView, "发送自己下注", "send_own_bet", !sendOwnBet));
        recvOtherBetView.setOnClickListener(v -> saveBetSetting(recvOtherBetView, "接收其他玩家下注", "recv_other_bet", !recvOtherBet));
        loadReadingPrefs();
    }

    /**
     * Builds a focusable, clickable text row whose label and content description both carry the on
     * or off state.
     */
    private TextView createReadAloudView(String label, boolean on) {
        TextView btn = new TextView(this);
        btn.setTextSize(17);
        btn.setTextColor(0xFFFFFFFF);
        btn.setPadding(40, 40, 40, 40);
        btn.setFocusable(true);
        btn.setClickable(true);
        updateToggleText(btn, label, on);
        return btn;
    }

    /**
     * Server values of 1 mean on and anything else means off; failures leave the cached flags and
     * labels unchanged.
     */
    private void loadReadingPrefs() {
        apiService.zoneGet("api/roomchat/prefs", authToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (!response.isSuccessful() || response.body() == null
                        || !JsonUtils.isSuccess(response.body())) return;
                JsonObject data = JsonUtils.getDataObject(response.body());
                if (data == null) return;
                sendOwnBet = JsonUtils.getInt(data, "send_own_bet") == 1;
                recvOtherBet = JsonUtils.getInt(data, "recv_other_bet") == 1;
                // The views may belong to a dialog that is already closed; updating them then has
                // no visible effect.
                if (sendOwnBetView != null) updateToggleText(sendOwnBetView, "发送自己下注", sendOwnBet);
                if (recvOtherBetView != null) updateToggleText(recvOtherBetView, "接收其他玩家下注", recvOtherBet);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
            }
        });
    }

    /**
     * The local flag and label change only after the server confirms; the field name decides which
     * flag is updated.
     */
    private void saveBetSetting(TextView btn, String label, String field, boolean newVal) {
        JsonObject params = new JsonObject();
        params.addProperty(field, newVal);
        apiService.zonePost("api/roomchat/prefs", authToken, params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && JsonUtils.isSuccess(response.body())) {
                    if ("send_own_bet".equals(field)) sendOwnBet = newVal;
                    else recvOtherBet = newVal;
                    updateToggleText(btn, label, newVal);
                    ToastUtil.showToast(RoomChatActivity.this, label + (newVal ? "已开启" : "已关闭"));
                } else {
                    ToastUtil.showToast(RoomChatActivity.this, "设置失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(RoomChatActivity.this, "网络异常，设置未保存");
            }
        });
    }

    /**
     * Prepares the file asynchronously and pauses the background music when playback starts.
     * Completion and error both clear the message's playing state, refresh its row and resume the
     * music. Completion also marks the message played and, when autoPlayNext is set, continues
     * with the next unplayed voice message.
     */
    private void playVoiceFile(File file, int messageId) {
        try {
            if (player != null) {
                player.release();
                player = null;
                // Only this message stays marked as playing; other pending downloads are discarded.
                failedIds.addAll(downloadingIds);
                failedIds.remove(messageId);
                downloadingIds.retainAll(Collections.singleton(messageId));
                adapter.notifyDataSetChanged();
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(mp -> {
                BackgroundMusicManager.get(RoomChatActivity.this).pauseBgm();
                mp.start();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                failedIds.remove(messageId);
                downloadingIds.remove(messageId);
                int idx = indexOfMessage(messageId);
                if (idx >= 0) adapter.notifyItemChanged(idx);
                ToastUtil.showToast(this, "语音播放失败");
                mp.release();
                if (player == mp) player = null;
                BackgroundMusicManager.get(RoomChatActivity.this).resumeBgm();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.setOnCompletionListener(mp -> {
                failedIds.remove(messageId);
                downloadingIds.remove(messageId);
                markVoicePlayed(messageId);
                int idx = indexOfMessage(messageId);
                if (idx >= 0) adapter.notifyItemChanged(idx);
                mp.release();
                if (player == mp) player = null;
                BackgroundMusicManager.get(RoomChatActivity.this).resumeBgm();
                // The index is looked up again by id because the list may have grown while the
                // message was playing.
                int completedIdx = indexOfMessage(messageId);
                if (completedIdx >= 0 && autoPlayNext) {
                    playNextVoice(completedIdx);
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            failedIds.remove(messageId);
            downloadingIds.remove(messageId);
            int idx = indexOfMessage(messageId);
            if (idx >= 0) adapter.notifyItemChanged(idx);
            ToastUtil.showToast(this, "播放失败：" + e.getMessage());
        }
    }

    /**
     * Marks all pending downloads as failed so their results are dropped, releases the player, and
     * refreshes the list and resumes the music only when something was actually stopped.
     */
    private void stopAllPlayback() {
        boolean changed = player != null || !downloadingIds.isEmpty();
        if (!downloadingIds.isEmpty()) {
            failedIds.addAll(downloadingIds);
            downloadingIds.clear();
        }
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (changed) {
            adapter.notifyDataSetChanged();
            BackgroundMusicManager.get(RoomChatActivity.this).resumeBgm();
        }
    }

    /**
     * Parses the extra field, which is stored as a JSON string; a missing, empty or malformed
     * value, or one that is not an object, gives null.
     */
    private JsonObject parseExtra(JsonObject message) {
        try {
            String extra = JsonUtils.getStringField(message, "extra");
            if (extra == null || extra.isEmpty()) return null;
            return JsonParser.parseString(extra).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Linear scan by id; a non-positive or unknown id gives -1.
     */
    private int indexOfMessage(int messageId) {
        if (messageId <= 0) return -1;
        for (int i = 0; i < messages.size(); i++) {
            if (JsonUtils.getInt(messages.get(i), "id") == messageId) return i;
        }
        return -1;
    }

    /**
     * Walks forward from the finished message and plays the first voice message that is not the
     * user's own, is not yet played and has a non-empty url. It stops after starting one.
     */
    private void playNextVoice(int fromIdx) {
        for (int i = fromIdx + 1; i < messages.size(); i++) {
            JsonObject next = messages.get(i);
            if (!"voice".equals(JsonUtils.getStringField(next, "msg_type"))) continue;
            int nextUserId = JsonUtils.getInt(next, "user_id");
            if (nextUserId == userId && userId > 0) continue;
            if (isVoicePlayed(JsonUtils.getInt(next, "id"))) continue;
            JsonObject nextExtra = parseExtra(next);
            String url = nextExtra != null ? JsonUtils.getStringField(nextExtra, "url") : "";
            if (!url.isEmpty()) {
                togglePlayVoice(url, i);
                return;
            }
        }
    }

    private void togglePlayVoice(String url, int pos) {
        // Rejects positions outside the list and messages without a positive id before touching
        // any state.
        if (pos < 0 || pos >= messages.size()) return;
        int messageId = JsonUtils.getInt(messages.get(pos), "id");
        if (messageId <= 0) return;
        if (url == null || url.isEmpty()) {
            ToastUtil.showToast(this, "语音地址无效");
            return;
        }
        // Tapping a message that is already loading or playing cancels it
        if (downloadingIds.contains(messageId)) {
            // Marking the id as failed makes the download still in flight drop its result in
            // onVoiceDownloaded.
            failedIds.add(messageId);
            if (player != null) {
                player.release();
                player = null;
            }
            downloadingIds.remove(messageId);
            int idx = indexOfMessage(messageId);
            if (idx >= 0) adapter.notifyItemChanged(idx);
            BackgroundMusicManager.get(RoomChatActivity.this).resumeBgm();
            return;
        }
        // A relative url is joined to the ApiClient base with its leading slash removed. Example:
        // "/uploads/a.opus" becomes base + "uploads/a.opus", while a url starting with "http" is
        // used as it is.
        String playUrl = url.startsWith("http") ? url : ApiClient.url("https://203.0.113.10:18888/") + (url.startsWith("/") ? url.substring(1) : url);
        failedIds.remove(messageId);
        downloadingIds.add(messageId);
        int idx = indexOfMessage(messageId);
        if (idx >= 0) adapter.notifyItemChanged(idx);
        // Each download gets a new timestamped cache file whose extension comes from
        // guessAudioExtension.
        File tmp = new File(getCacheDir(), "rvoice_" + System.currentTimeMillis() + guessAudioExtension(url));
        // The download blocks, so it runs on a new thread; its results come back through
        // runOnUiThread.
        new Thread(() -> downloadVoice(playUrl, tmp, messageId)).start();
    }

    /**
     * Builds a client per download with the shared builder configuration and 10 s connect and 15 s
     * read timeouts. A non-success status or a missing body throws, and the body is streamed to
     * the file in 8 KB chunks. Success and failure are both posted to the UI thread.
     */
    private void downloadVoice(String url, File file, int messageId) {
        try {
            OkHttpClient client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).build();
            okhttp3.Response response = client.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            response.close();
            runOnUiThread(() -> onVoiceDownloaded(messageId, file));
        } catch (Exception e) {
            runOnUiThread(() -> onVoiceDownloadFailed(messageId, e));
        }
    }

    private void onVoiceDownloaded(int messageId, File file) {
        // A cancel mark removes itself and skips playback; the id already left downloadingIds when
        // it was cancelled.
        if (failedIds.remove(messageId)) return;
        playVoiceFile(file, messageId);
    }

    /**
     * Clears both marks so the row shows its normal label again, then reports the error text.
     */
    private void onVoiceDownloadFailed(int messageId, Exception error) {
        failedIds.remove(messageId);
        downloadingIds.remove(messageId);
        int idx = indexOfMessage(messageId);
        if (idx >= 0) adapter.notifyItemChanged(idx);
        ToastUtil.showToast(this, "语音下载失败：" + error.getMessage());
    }

    /**
     * Vibrates for 30 ms, using VibrationEffect on API 26 and up; a missing vibrator or any
     * exception is ignored.
     */
    private void vibrateShort() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(30);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the shared messages list by position; each row's behaviour depends on msg_type,
     * ownership and the playback sets.
     */
    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            final LinearLayout root;
            final TextView nameView;
            final TextView bodyView;

            ViewHolder(View itemView) {
                super(itemView);
                // The row layout's root must be a LinearLayout, since binding sets its gravity.
                root = (LinearLayout) itemView;
                nameView = itemView.findViewById(R.id.itemName);
                bodyView = itemView.findViewById(R.id.itemBody);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
            return new ViewHolder(row);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JsonObject message = messages.get(position);
            String name = JsonUtils.getStringField(message, "username");
            String content = JsonUtils.getStringField(message, "content");
            String msgType = JsonUtils.getStringField(message, "msg_type");
            boolean isBet = "bet".equals(msgType);
            boolean isSys = "sys".equals(msgType);
            boolean isVoice = "voice".equals(msgType);
            boolean own = JsonUtils.getInt(message, "user_id") == userId && userId > 0;
            JsonObject extra = parseExtra(message);
            int duration = extra != null ? JsonUtils.getIntOrDefault(extra, "duration", 0) : 0;
            // The played marker is shown only on other users' voice messages.
            boolean voicePlayed = isVoice && !own && isVoicePlayed(JsonUtils.getInt(message, "id"));
            String voiceUrl = isVoice && extra != null ? JsonUtils.getStringField(extra, "url") : "";

            holder.nameView.setVisibility(View.VISIBLE);
            if (isBet) {
                holder.nameView.setText("上注播报");
                holder.bodyView.setText(content);
            } else if (isSys) {
                holder.nameView.setText("系统播报");
                holder.bodyView.setText(content);
            } else if (isVoice) {
                holder.nameView.setText(own ? "我" : name);
                // The playing label covers both the download and the playback, because the id
                // stays in downloadingIds until playback ends.
                holder.bodyView.setText(downloadingIds.contains(JsonUtils.getInt(message, "id")) ? "播放中…" : "语音 " + duration + "秒" + (voicePlayed ? "（已听）" : ""));
            } else {
                holder.nameView.setText(own ? "我" : name);
                holder.bodyView.setText(content);
            }

            // Bet and system rows are left-aligned with no background set; own messages are
            // right-aligned, and other users' messages are left-aligned with a different colour.
            if (isBet || isSys) {
                holder.root.setGravity(Gravity.START);
            } else if (own) {
                holder.root.setGravity(Gravity.END);
                holder.bodyView.setBackgroundColor(0xFF6750A4);
            } else {
                holder.root.setGravity(Gravity.START);
                holder.bodyView.setBackgroundColor(0xFF2E2940);
            }

            String bubbleDesc;
            if (isBet) {
                bubbleDesc = "上注播报，" + content;
            } else if (isSys) {
                bubbleDesc = "系统播报，" + content;
            } else if (isVoice) {
                bubbleDesc = (own ? "我发的语音消息" : name + "的语音消息") + "，"
                        + duration + "秒" + (voicePlayed ? "，已听" : "") + "，双击播放";
            } else {
                bubbleDesc = (own ? "我说 " : name + "说 ") + content;
            }
            String time = JsonUtils.formatClockTime(JsonUtils.getStringField(message, "create_time"));
            if (!time.isEmpty()) {
                bubbleDesc += "，" + time;
            }
            // The whole row carries one combined description and its inner views are hidden from
            // accessibility, so a screen reader reads each message once.
            holder.root.setContentDescription(bubbleDesc);
            holder.nameView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.bodyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // Bet rows open the menu only for managers; returning false lets the long press go
            // unhandled.
            boolean showMenu = canManage || !isBet;
            View.OnLongClickListener menuListener = v -> {
                if (!showMenu) return false;
                showMessageMenu(message);
                return true;
            };
            holder.root.setOnLongClickListener(menuListener);
            holder.bodyView.setLongClickable(true);
            holder.bodyView.setOnLongClickListener(menuListener);
            holder.nameView.setLongClickable(true);
            holder.nameView.setOnLongClickListener(menuListener);

            if (isVoice) {
                View.OnClickListener playListener = v -> {
                    // Captured at bind time: tapping an unplayed message starts chained playback,
                    // while replaying a played one plays only that message.
                    autoPlayNext = !voicePlayed;
                    // The position is looked up by id when the row is clicked, not taken from the
                    // bound position.
                    togglePlayVoice(voiceUrl, indexOfMessage(JsonUtils.getInt(message, "id")));
                };
                holder.bodyView.setClickable(true);
                holder.bodyView.setOnClickListener(playListener);
                holder.root.setOnClickListener(playListener);
            } else {
                // Recycled rows clear the voice click listeners, so a text row never starts
                // playback.
                holder.bodyView.setClickable(false);
                holder.bodyView.setOnClickListener(null);
                holder.root.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
