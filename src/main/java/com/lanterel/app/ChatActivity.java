/*
 * Drives one chat conversation: it finds or creates the session, loads an initial page of
 * messages, then keeps the list current from socket callbacks and a 3-second poll. Both of those
 * paths go through mergeIncomingMessage, which skips ids that are already listed or deleted and
 * inserts by ascending id. Outgoing text and voice first appear as negative-id placeholders; the
 * server echo replaces them and a send failure removes them. Voice input records to a cache file
 * (Opus on Android 10+, else a WAV written by a background thread), uploads it and sends a voice
 * message. Tapping a voice bubble downloads and plays it, optionally chaining unheard ones, and
 * downloads report back through runOnUiThread.
 */
package com.lanterel.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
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

/**
 * 聊天界面：收发文字与语音消息，支持引用、拍一拍、撤回、删除与语音通话入口。
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Request code for the microphone prompt raised by startVoiceRecording. Both features ask for
     * the same permission, so onRequestPermissionsResult uses this code to tell a recording grant
     * apart from a call grant.
     */
    private static final int REQ_RECORD = 2001;
    /**
     * Request code for the microphone prompt raised by startCall. Its result either starts the
     * remembered call or, after a permanent denial, opens the app settings page.
     */
    private static final int REQ_CALL = 2002;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private EditText inputEdit;
    private Button sendButton;
    private View quoteBar;
    private TextView quoteText;
    private TextView titleView;
    private TextView unreadView;
    private ApiService apiService;
    private MessageAdapter adapter;

    /** 当前登录用户 ID。 */
    private int userId;
    /** 会话 ID。 */
    private int sessionId;
    /** 当前窗口对方用户 ID（音视频通话对象）；0 表示未知。 */
    private int targetId;
    /** 对方类型，创建会话时使用。 */
    private String targetType = "user";
    /** 是否贴近底部。 */
    private boolean autoScroll = true;
    /** 当前引用消息。 */
    private JsonObject quoteObject = null;
    /** 消息列表。 */
    private final List<JsonObject> messages = new ArrayList<>();
    /**
     * Highest positive message id seen so far. pollNewMessages sends it as the lower bound of each
     * incremental request. insertMessage and recalcMaxMessageId only ever raise it and never lower
     * it.
     */
    private int maxMessageId = 0;
    /**
     * Used only for the polling loop. startPolling clears it before posting, so a reload never
     * leaves two loops running, and onDestroy clears it to end polling.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 本地乐观插入的临时消息 ID（负数），服务器确认后移除。 */
    private final Set<Integer> pendingIds = new HashSet<>();
    /**
     * Callee id remembered while the microphone prompt for a call is showing; 0 means no call is
     * waiting. It is reset after every call-permission result, granted or not.
     */
    private int pendingCallTargetId = 0;
    /**
     * Holds the callee's display name, taken from the title text. It is passed to CallManager
     * together with pendingCallTargetId once the grant arrives.
     */
    private String pendingCallMessage = "";

    /** 文字/语音输入切换按钮。 */
    private ImageButton toggleButton;
    /** 按住说话按钮。 */
    private Button voiceButton;
    /**
     * True shows the hold-to-talk button instead of the text box. It is restored from Prefs in
     * onCreate and written back on every toggle.
     */
    private boolean voiceInputMode = false;

    /** 已听过的语音消息 ID（按会话键从偏好中加载）。 */
    private final Set<Integer> playedVoiceIds = new HashSet<>();
    /**
     * Conversation key whose played ids currently fill playedVoiceIds. isVoicePlayed reloads the
     * set from Prefs whenever currentConversationKey returns something different, for example
     * after resolveParticipant fills in targetId.
     */
    private String playedKey = "";

    /**
     * Unread count passed in by the opener. loadMessages turns it into firstUnreadIndex and the
     * unread badge.
     */
    private int unreadCount = 0;
    /**
     * Index of the first unread message in the loaded list, or -1 when there is nothing to jump
     * to. jumpToUnread checks it again against the current list size.
     */
    private int firstUnreadIndex = -1;

    /**
     * Recorder for the WAV fallback path. The writer thread reads from it, and releaseRecorders
     * frees it after stopRecording.
     */
    private AudioRecord audioRecord;
    private MediaRecorder mediaRecorder;
    /**
     * Chooses which recorder stopRecording stops. It becomes true only after startOpusRecording
     * has fully started.
     */
    private boolean usingMediaRecorder;
    /**
     * Background thread that drains audioRecord into the WAV file; stopRecording waits up to 500
     * ms for it to finish.
     */
    private Thread recordThread;
    /**
     * Cache file for the recording in progress. It is deleted when the recording is cancelled or
     * too short, and uploaded otherwise.
     */
    private File voiceFile;
    /**
     * Wall-clock start of the current recording. stopRecording subtracts it to get the duration,
     * which decides the 800 ms cut-off and the seconds value sent with the message.
     */
    private long recordStartMillis = 0L;
    /** 是否正在录音。 */
    private boolean recording = false;
    /**
     * Tap-to-start, tap-to-stop mode, chosen on each fresh ACTION_DOWN when TalkBack is active. In
     * this mode, lifting the finger or sliding off the button does not end the recording.
     */
    private boolean voiceLocked = false;
    /**
     * Set once the voice button has gained accessibility focus during the current recording. The
     * focus watchers stop a locked recording only after this is true, so a recording that began
     * without focus is not ended at once.
     */
    private boolean accessibilityActive = false;
    /**
     * Time of the last ACTION_DOWN on the voice button, used for the 500 ms double-tap test.
     * stopRecording resets it to 0, so the next press can never count as a double tap.
     */
    private long lastTouchMillis = 0L;
    /**
     * Carries the delayed locked-mode start, the 60-second limit and the focus checks.
     * stopRecording clears all of them at once with removeCallbacksAndMessages.
     */
    private final Handler recordHandler = new Handler(Looper.getMainLooper());

    /**
     * Delayed start, run 280 ms after a single tap in locked mode. The recording check stops it
     * from starting a second time when a double tap has already begun recording.
     */
    private final Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                startVoiceRecording();
            }
        }
    };

    /** 当前正在下载/播放的语音消息 ID。 */
    private final Set<Integer> downloadingIds = new HashSet<>();
    /** 已被用户取消播放或下载的语音 ID。 */
    private final Set<Integer> cancelledVoiceIds = new HashSet<>();
    /**
     * Only one voice plays at a time. A new playback, a cancel tap, stopPlayback or onDestroy
     * releases this player first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set on each tap of a voice bubble. It is true when that voice was still unheard, and then
     * the completion listener goes on to playNextVoice.
     */
    private boolean autoPlayVoice = false;

    /** 按住说话按钮的触摸事件。 */
    private boolean onVoiceTouch(View v, MotionEvent event) {
        // Forwards every touch on the hold-to-talk button to handleVoiceTouch. Its return value
        // tells the framework whether the event was consumed.
        return handleVoiceTouch(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Retrofit service used for every JSON call on this screen. Voice downloads for playback
        // use a separate OkHttp client instead.
        apiService = ApiClient.get().create(ApiService.class);
        // Registers this screen as the socket manager's session listener, and onDestroy clears it
        // again. Messages for other sessions are dropped in onRealtimeMessage.
        ChatSocketManager.getInstance(this).setSessionListener(this::onRealtimeMessage);

        recyclerView = findViewById(R.id.recycler_messages);
        inputEdit = findViewById(R.id.edit_input);
        sendButton = findViewById(R.id.btn_send);
        quoteBar = findViewById(R.id.quote_bar);
        quoteText = findViewById(R.id.quote_text);
        View cancelQuoteButton = findViewById(R.id.btn_cancel_quote);
        if (cancelQuoteButton != null) {
            cancelQuoteButton.setOnClickListener(v -> cancelQuote(v));
        }
        titleView = findViewById(R.id.text_chat_title);
        unreadView = findViewById(R.id.text_unread);
        unreadView.setOnClickListener(v -> onUnreadClick(v));

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, insert, remove and change notifications are applied without
        // animation. This includes the frequent notifyItemChanged calls for voice playback state.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Recomputed on every scroll. Later layout changes and new messages then pin the
                // list to the bottom only while the user is already at the last item.
                autoScroll = isAtBottom(adapter == null ? 0 : adapter.getItemCount());
            }
        });

        // Height changes of the list, such as the keyboard opening, go to onLayoutChanged. It
        // keeps the last message visible when autoScroll is set.
        recyclerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                onLayoutChanged(v, l, t, r, b, ol, ot, or, ob));

        // A session id of 0 means no session exists yet. loadSessionThenMessages then creates one
        // if a target id is known.
        sessionId = getIntent().getIntExtra("session_id", 0);
        targetId = getIntent().getIntExtra("target_id", 0);
        String tt = getIntent().getStringExtra("target_type");
        // A missing or empty target type falls back to user. The value is sent when creating a
        // session.
        targetType = (tt == null || tt.isEmpty()) ? "user" : tt;
        unreadCount = getIntent().getIntExtra("unread_count", 0);
        titleView.setText(getIntent().getStringExtra("title"));

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackClick(v));
        sendButton.setOnClickListener(v -> sendTextMessage());

        // 已知对方账号时，为标题栏显示“通话”入口。
        View btnCall = findViewById(R.id.btn_call);
        // The call entry is shown only when the peer id is already known, but its listener is
        // always set. resolveParticipant may reveal the button later, and startCall refuses while
        // targetId is still 0.
        if (btnCall != null) {
            if (targetId > 0) {
                btnCall.setVisibility(View.VISIBLE);
            }
            btnCall.setOnClickListener(v -> startCall(v));
        }

        // 输入框：回车直接发送。
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // 语音视图初始化。
        toggleButton = findViewById(R.id.btn_toggle_input);
        voiceButton = findViewById(R.id.btn_voice);
        toggleButton.setOnClickListener(v -> onToggleInputMode(v));
        voiceButton.setOnTouchListener((v, event) -> onVoiceTouch(v, event));
        setupAccessibilityDelegate();

        // 读取上次偏好。
        voiceInputMode = Prefs.getVoiceInputMode(this);
        // Must run after the text box, send button, toggle and voice button are all looked up,
        // because it switches their visibility.
        refreshInputMode();

        // The adapter is attached before any load starts, because every network callback below
        // notifies it directly.
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);

        userId = Prefs.getUserId(this);
        // With a stored user id the conversation loads at once. Otherwise ensureUserId asks the
        // server first and loads afterwards, even if that request fails.
        if (userId > 0) {
            loadSessionThenMessages();
        } else {
            ensureUserId(() -> loadSessionThenMessages());
        }
    }

    /**
     * Sends on the IME send action or on the key-down of Enter. Key-up is not matched, so one
     * press sends once. Returning true consumes the event.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            sendTextMessage();
            return true;
        }
        return false;
    }

    /**
     * Flips and persists the input mode before redrawing, so the choice carries over to the next
     * time the screen opens.
     */
    private void onToggleInputMode(View v) {
        voiceInputMode = !voiceInputMode;
        Prefs.setVoiceInputMode(this, voiceInputMode);
        refreshInputMode();
    }

    /** 按当前 voiceInputMode 切换文字/语音输入视图，并控制发送按钮显隐。 */
    private void refreshInputMode() {
        // Voice mode hides both the text box and the send button. The toggle icon and its content
        // description always describe the mode the button switches to.
        if (voiceInputMode) {
            inputEdit.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.VISIBLE);
            toggleButton.setImageResource(android.R.drawable.ic_menu_edit);
            toggleButton.setContentDescription("切换到文字输入");
        } else {
            inputEdit.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.GONE);
            toggleButton.setImageResource(android.R.drawable.ic_btn_speak_now);
            toggleButton.setContentDescription("切换到语音输入");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this session active for the socket manager. When the session is not known yet,
        // loadMessages sets it once the first load succeeds.
        if (sessionId > 0) {
            ChatSocketManager.setActiveSessionId(sessionId);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the poll and every pending recording callback before releasing players and
        // recorders, so no posted task runs against a released object.
        mainHandler.removeCallbacksAndMessages(null);
        recordHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        releaseRecorders();
        // Clears the active session and the session listener, so socket messages are no longer
        // routed to this finished screen.
        ChatSocketManager.setActiveSessionId(-1);
        ChatSocketManager.getInstance(this).setSessionListener(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets -1 so that no session counts as active while the screen is in the background;
        // onResume sets it again.
        ChatSocketManager.setActiveSessionId(-1);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Only a change in height matters. Example: the keyboard opens and the list shrinks from 1800
     * to 1100 pixels; the heights differ, so with autoScroll set the list scrolls to its last
     * item. A pure width change does nothing.
     */
    private void onLayoutChanged(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        if (!autoScroll) return;
        int h = b - t;
        int oh = ob - ot;
        if (h != oh) scrollToBottom();
    }

    /** 启动时通过会话列表查 participant_id，解决 targetId=0 时不能通话的问题。 */
    private void resolveParticipant() {
        // Runs only when the peer is unknown and both a session and the user are known; in any
        // other case there is nothing to look up.
        if (targetId > 0 || sessionId <= 0 || userId <= 0) return;
        // Fetches the user's whole session list and scans it for the open session's id to read its
        // participant.
        apiService.chatSessions(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Every callback in this class first checks that the screen is still alive,
                // because the network answer can arrive after the activity has finished.
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (body == null || !JsonUtils.isSuccess(body) || !body.has("data")
                        || !body.get("data").isJsonArray()) return;
                for (int i = 0; i < body.getAsJsonArray("data").size(); i++) {
                    JsonObject s = body.getAsJsonArray("data").get(i).getAsJsonObject();
                    if (JsonUtils.getInt(s, "id") == sessionId) {
                        int pid = JsonUtils.getInt(s, "participant_id");
                        // targetId is tested again because this answer arrives later. Only a
                        // positive participant id fills it, and the call button is shown at the
                        // same moment.
                        if (pid > 0 && targetId <= 0) {
                            targetId = pid;
                            String pt = JsonUtils.getStringField(s, "participant_type");
                            targetType = (pt == null || pt.isEmpty()) ? "user" : pt;
                            View btnCall = findViewById(R.id.btn_call);
                            if (btnCall != null) btnCall.setVisibility(View.VISIBLE);
                        }
                        // Stops at the first entry with this session id, whether or not that entry
                        // carried a participant.
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 静默
            }
        });
    }

    private void loadSessionThenMessages() {
        // resolveParticipant only starts a request, so the checks below still see the targetId
        // from the intent. A peer found later does not trigger session creation.
        resolveParticipant();
        // With no session but a known peer, the server creates the session first. With neither,
        // loadMessages returns without loading.
        if (sessionId <= 0 && targetId > 0) {
            // 没有会话时先创建，服务端返回 session_id。
            JsonObject body = new JsonObject();
            body.addProperty("user_id", userId);
            body.addProperty("user_type", "user");
            body.addProperty("target_id", targetId);
            body.addProperty("target_type", targetType);
            apiService.chatSessionCreate(userId, "user", body).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    JsonObject resp = response.body();
                    JsonObject data = JsonUtils.getDataObject(resp);
                    // If the reply carries no positive session_id, sessionId stays non-positive
                    // and loadMessages returns without a request.
                    sessionId = JsonUtils.getInt(data, "session_id");
                    if (sessionId > 0) {
                        // Removes this session id from the hidden-session record kept in Prefs.
                        // The same happens below when opening an existing session.
                        Prefs.removeHiddenSession(ChatActivity.this, sessionId);
                    }
                    loadMessages();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    ToastUtil.showToast(ChatActivity.this, "创建会话失败：" + t.getMessage());
                }
            });
            return;
        }
        if (sessionId > 0) {
            Prefs.removeHiddenSession(this, sessionId);
        }
        loadMessages();
    }

    private void loadMessages() {
        if (sessionId <= 0) return;
        // First load: asks for messages after id 0 with a limit of 50. Later messages arrive only
        // through the poll, which uses maxMessageId instead.
        apiService.chatMessages(sessionId, userId, "user", 0, 50).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                JsonArray items = JsonUtils.getDataArray(body);
                // 过滤本地已删除的消息。
                Set<Integer> deleted = Prefs.getDeletedMsgs(ChatActivity.this, sessionId);
                // The list is replaced outright and pendingIds is emptied with it, so any
                // placeholder shown before this answer disappears.
                messages.clear();
                pendingIds.clear();
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.get(i).getAsJsonObject();
                    // Messages deleted on this device are skipped by id, using the per-session set
                    // kept in Prefs.
                    if (deleted.contains(JsonUtils.getInt(item, "id"))) continue;
                    messages.add(item);
                }
                // Sorted by id so that findInsertPosition can rely on ascending order for every
                // later insert.
                sortMessages();
                adapter.notifyDataSetChanged();
                recalcMaxMessageId();

                // 未读计数与“首条未读”跳转。
                if (unreadCount > 0 && messages.size() > 0) {
                    // The unread block is taken to be the tail of the list. Example: 50 loaded
                    // messages and 8 unread give index 42; 80 unread with 50 loaded is clamped to
                    // index 0.
                    int startIdx = Math.max(0, messages.size() - unreadCount);
                    firstUnreadIndex = startIdx;
                    showUnreadCount(unreadCount);
                } else {
                    firstUnreadIndex = -1;
                }

                if (!messages.isEmpty()) {
                    scrollToBottom();
                }
                // Marking read, setting the active session and starting the poll all happen only
                // after the first load has succeeded.
                markRead();
                ChatSocketManager.setActiveSessionId(sessionId);
                startPolling();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ChatActivity.this, "加载消息失败：" + t.getMessage());
            }
        });
    }

    /** 每 3 秒增量拉取一次新消息，作为实时推送之外的兜底。 */
    private void startPolling() {
        // Removes every callback on mainHandler first, so calling this again after a reload
        // restarts a single loop instead of adding a second one.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollNewMessages();
                // The next tick is scheduled as soon as the request is queued, not when it
                // answers, so ticks stay 3 seconds apart whatever the server latency.
                mainHandler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    private void pollNewMessages() {
        if (sessionId <= 0) return;
        // Asks only for messages after maxMessageId, up to 50 per tick.
        apiService.chatMessages(sessionId, userId, "user", maxMessageId, 50).clone().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonArray items = JsonUtils.getDataArray(response.body());
                // The count before merging is kept so isAtBottom is judged against the list the
                // user was looking at. Example: with 20 messages and row 19 visible, new arrivals
                // keep the view pinned to the end.
                int startSize = messages.size();
                boolean added = false;
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.get(i).getAsJsonObject();
                    // Each item goes through the same merge as socket messages, so an id the
                    // socket has already delivered is skipped here.
                    if (mergeIncomingMessage(item)) {
                        added = true;
                    }
                }
                if (added) {
                    boolean wasAtBottom = isAtBottom(startSize);
                    recalcMaxMessageId();
                    if (wasAtBottom) {
                        scrollToBottom();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 轮询静默失败，不影响体验。
            }
        });
    }

    /**
     * 把服务器消息合并进列表：已有相同 id 跳过；自己发出的消息到达时移除对应的乐观占位。
     * 返回是否实际插入。
     */
    private boolean mergeIncomingMessage(JsonObject item) {
        // Ids of 0 or below are never merged; placeholders are the only negative ids in the list.
        int id = JsonUtils.getInt(item, "id");
        if (id <= 0) return false;
        if (containsMessageId(id)) return false;
        // Reads the deleted set from Prefs again for each message, so a deletion made on this
        // device is never brought back.
        if (Prefs.getDeletedMsgs(this, sessionId).contains(id)) return false;

        // 乐观消息确认：优先找内容与类型一致的占位，找不到则取任一仍在列表中的占位。
        boolean fromSelf = JsonUtils.getInt(item, "sender_id") == userId
                && "user".equals(JsonUtils.getStringField(item, "sender_type"));
        // Index in messages of the placeholder removed for this echo, or -1 when none was removed.
        // It decides which adapter notifications follow.
        int removedPending = -1;
        if (fromSelf && !pendingIds.isEmpty()) {
            String srvContent = JsonUtils.getStringField(item, "content");
            String srvType = JsonUtils.getStringField(item, "message_type");
            Integer match = null;
            // First pass: find a placeholder whose content and type equal the server copy.
            // pendingIds is a HashSet, so among several equal placeholders the one picked depends
            // on set order.
            for (Integer pid : pendingIds) {
                for (int k = 0; k < messages.size(); k++) {
                    JsonObject pm = messages.get(k);
                    if (JsonUtils.getInt(pm, "id") == pid
                            && JsonUtils.getStringField(pm, "content").equals(srvContent)
                            && JsonUtils.getStringField(pm, "message_type").equals(srvType)) {
                        match = pid;
                        removedPending = k;
                        break;
                    }
                }
                if (match != null) break;
            }
            // Second pass, used when nothing matched exactly, for instance when the server changed
            // the content: any pending id still present in the list is taken.
            if (match == null) {
                for (Integer pid : pendingIds) {
                    for (int k = 0; k < messages.size(); k++) {
                        if (JsonUtils.getInt(messages.get(k), "id") == pid) {
                            match = pid;
                            removedPending = k;
                            break;
                        }
                    }
                    if (match != null) break;
                }
            }
            if (match != null) {
                // A pending id is dropped only once its row is actually removed. Pending ids with
                // no row stay in the set until a reload or a send failure clears it.
                if (removedPending >= 0) {
                    messages.remove(removedPending);
                    pendingIds.remove(match);
                }
            }
        }

        // insertMessage repeats the id and deletion checks and places the item by ascending id,
        // ahead of any remaining placeholders.
        int insertIdx = insertMessage(item);
        if (insertIdx < 0) {
            // 插入失败但已移除了占位，通知列表移除占位。
            if (removedPending >= 0) {
                adapter.notifyItemRemoved(removedPending);
            }
            return false;
        }
        // Picks the notifications from the two indexes. Example: a placeholder sat at index 12 as
        // the last row and the server id is the highest. After removal 12 rows remain, the real
        // message lands at 12, and one notifyItemChanged(12) swaps it in place.
        if (removedPending < 0) {
            adapter.notifyItemInserted(insertIdx);
        } else if (removedPending == insertIdx) {
            adapter.notifyItemChanged(insertIdx);
        } else {
            adapter.notifyItemRemoved(removedPending);
            adapter.notifyItemInserted(insertIdx);
        }
        recalcMaxMessageId();
        return true;
    }

    /** 实时消息回调：只处理当前会话的消息，切到主线程处理。 */
    private void onRealtimeMessage(int conversationId, JsonObject msg) {
        // Drops messages for any other conversation, and all messages while the session id is
        // still unknown.
        if (conversationId != sessionId || sessionId <= 0) {
            return;
        }
        // The socket callback is not assumed to run on the UI thread. The merge touches the list
        // and the adapter, so it is posted there.
        runOnUiThread(() -> narrateIncoming(msg));
    }

    /** 实时消息到达：去重插入、贴底滚动，并按消息类型播报一句简短介绍。 */
    private void narrateIncoming(JsonObject item) {
        int msgId = JsonUtils.getInt(item, "id");
        if (msgId <= 0) return;
        int startSize = messages.size();
        // Only a message that was actually inserted goes on to scrolling and speech. A socket
        // message the poll already delivered is therefore never announced.
        if (!mergeIncomingMessage(item)) return;
        if (isAtBottom(startSize)) scrollToBottom();

        // 仅播报对方消息；自己发的不播。
        boolean fromSelf = JsonUtils.getInt(item, "sender_id") == userId
                && "user".equals(JsonUtils.getStringField(item, "sender_type"));
        // Uses the same sender test as the bubbles: both the id and the user type must match.
        if (fromSelf) return;
        // 受“聊天窗口内播报”与 TTS 开关控制。
        if (!Prefs.shouldNarrateChatInWindow(this)) return;
        // Both the in-window narration preference and the global TTS switch must be on.
        if (!Prefs.getTtsEnabled(this)) return;

        String senderName = JsonUtils.getStringField(item, "sender_name");
        // An empty sender name falls back to a generic speaker phrase.
        String who = senderName.isEmpty() ? "对方说" : (senderName + "说");
        String msgType = JsonUtils.getStringField(item, "message_type");
        String content = JsonUtils.getStringField(item, "content");

        // 带引用时一并播报被引用者与引用内容。
        String qn = "";
        String qt = "";
        // A malformed extra only loses the quote part of the announcement; the message itself is
        // still spoken.
        try {
            JsonObject extra = parseExtra(item);
            if (extra != null && extra.has("quote") && extra.get("quote").isJsonObject()) {
                JsonObject quote = extra.getAsJsonObject("quote");
                qn = JsonUtils.getStringField(quote, "name");
                qt = JsonUtils.getStringField(quote, "text");
            }
        } catch (Exception ignored) {
        }
        // The quote is appended only when both its name and its text are present, as a trailing
        // phrase after the main sentence.
        String quotePart = (!qn.isEmpty() && !qt.isEmpty()) ? "，引用" + qn + "：" + qt : "";

        String toSpeak;
        // Voice messages are announced by type only, because their content field is empty. Other
        // types speak the content after the speaker phrase.
        if ("voice".equals(msgType)) {
            toSpeak = who + "，发来一段语音" + quotePart;
        } else {
            toSpeak = who + " " + content + quotePart;
        }
        TtsManager.getInstance(this).speakQueued(toSpeak);
    }

    /**
     * 插入单条消息到列表，按 id 升序放到正确位置。
     * 返回插入位置，已存在、已删除或 id 无效时返回 -1。
     */
    private int insertMessage(JsonObject item) {
        // Keeps the list free of duplicate and deleted ids. It also raises maxMessageId to the
        // inserted id, so the next poll starts past it.
        int id = JsonUtils.getInt(item, "id");
        if (id <= 0) return -1;
        if (containsMessageId(id)) return -1;
        if (Prefs.getDeletedMsgs(this, sessionId).contains(id)) return -1;
        // findInsertPosition relies on the list already being in ascending order, which
        // sortMessages and this method both maintain.
        int insertAt = findInsertPosition(id);
        messages.add(insertAt, item);
        if (id > maxMessageId) maxMessageId = id;
        return insertAt;
    }

    /** 把消息数组按 id 升序排列；无 id 的放末尾。 */
    private void sortMessages() {
        // Placeholders and id-less items (id 0 or below) go last, and List.sort is stable, so they
        // keep their relative order. Example: ids [-5, 12, 7] become [7, 12, -5].
        messages.sort((a, b) -> {
            int ai = JsonUtils.getInt(a, "id");
            int bi = JsonUtils.getInt(b, "id");
            boolean aInvalid = ai <= 0;
            boolean bInvalid = bi <= 0;
            if (aInvalid && bInvalid) return 0;
            if (aInvalid) return 1;
            if (bInvalid) return -1;
            return Integer.compare(ai, bi);
        });
    }

    /** 在有序消息列表中找到 id 应插入的位置（保持升序）。 */
    private int findInsertPosition(int id) {
        // Linear scan for the first row that is a placeholder or has a larger id. Example: with
        // ids [3, 7, -99], id 5 goes to index 1 and id 9 to index 2, ahead of the placeholder.
        // With no such row the item is appended.
        for (int i = 0; i < messages.size(); i++) {
            int cur = JsonUtils.getInt(messages.get(i), "id");
            if (cur <= 0 || cur > id) {
                return i;
            }
        }
        return messages.size();
    }

    /** 长按消息弹出菜单：引用/拍一拍/礼物/宝箱盲盒/撤回/删除/查看资料。 */
    private void showMessageMenu(int position) {
        // The position comes from the long-pressed holder. Rows without a positive id, such as
        // placeholders, get no menu.
        if (position < 0 || position >= messages.size()) return;
        JsonObject message = messages.get(position);
        int mid = JsonUtils.getInt(message, "id");
        if (mid <= 0) return;
        boolean fromSelf = JsonUtils.getInt(message, "sender_id") == userId
                && "user".equals(JsonUtils.getStringField(message, "sender_type"));
        // Recall is offered only for the user's own messages whose server time parses; sentAt 0
        // disables it. Example: a message sent 90 seconds ago gives 90000 ms, within the 120000 ms
        // limit; one sent 3 minutes ago does not qualify.
        long sentAt = parseServerTime(JsonUtils.getStringField(message, "create_time"));
        // 自己发出且不超过两分钟的消息可撤回。
        boolean canRecall = fromSelf && sentAt > 0L && System.currentTimeMillis() - sentAt <= 120000L;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("消息操作");
        // Gift, blind box and profile go to the conversation peer and the title name, not to the
        // message sender. Pat uses the sender instead.
        int peerId = targetId;
        String peerName = titleView.getText() != null ? titleView.getText().toString() : "";
        int senderId = JsonUtils.getInt(message, "sender_id");
        String senderName = JsonUtils.getStringField(message, "sender_name");
        boolean canPat = !fromSelf && senderId > 0;
        // Labels and actions are filled in lockstep, so the index the dialog reports picks the
        // matching action whichever optional entries were left out.
        List<CharSequence> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("引用");
        // The row is found again by id when the entry is chosen, because the list may have changed
        // while the dialog was open.
        actions.add(() -> quoteAt(indexOfMessage(mid)));
        if (canPat) {
            labels.add("拍一拍");
            actions.add(() -> patFromMenu(senderId, senderName));
        }
        labels.add("赠送礼物");
        actions.add(() -> sendGift(peerId, peerName));
        labels.add("赠送宝箱盲盒");
        actions.add(() -> sendBlindBox(peerId, peerName));
        if (canRecall) {
            labels.add("撤回");
            actions.add(() -> recallFromMenu(position, mid));
        }
        labels.add("删除");
        actions.add(() -> deleteFromMenu(position, mid));
        labels.add("查看资料");
        actions.add(() -> viewProfile(peerId, peerName));
        builder.setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
            if (which >= 0 && which < actions.size()) {
                actions.get(which).run();
            }
        });
        builder.setNegativeButton("取消", null).show();
    }

    /** 解析服务器时间（按 UTC），失败返回 0。 */
    private long parseServerTime(String time) {
        // Accepts either a space or a T between date and time, and a trailing Z, then reads the
        // result as UTC. Anything unparsable gives 0, which callers treat as an unknown time.
        long millis = 0L;
        if (time != null && !time.isEmpty()) {
            try {
                String normalized = time.trim().replace('T', ' ');
                String trimmed = normalized.endsWith("Z")
                        ? normalized.substring(0, normalized.length() - 1) : normalized;
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse(trimmed);
                if (date != null) {
                    millis = date.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return millis;
    }

    private void quoteAt(int position) {
        if (position < 0 || position >= messages.size()) return;
        quoteMessage(messages.get(position));
    }

    private void quoteMessage(JsonObject message) {
        if (message == null) return;
        // The quote records the message id, the sender name and a text form, with voice replaced
        // by a fixed voice label. It stays in quoteObject until the next send or cancelQuote
        // clears it.
        JsonObject quote = new JsonObject();
        quote.addProperty("id", JsonUtils.getInt(message, "id"));
        String name = JsonUtils.getStringField(message, "sender_name");
        String type = JsonUtils.getStringField(message, "message_type");
        String text = "voice".equals(type) ? "[语音]" : JsonUtils.getStringField(message, "content");
        quote.addProperty("name", name);
        quote.addProperty("text", text);
        quoteObject = quote;
        refreshQuoteBar();
        ToastUtil.showToast(this, "引用模式：将回复 " + (name.isEmpty() ? "对方" : name) + " 的消息");
    }

    private void patFromMenu(int pid, String pname) {
        sendPat(pid, pname);
    }

    private void sendGift(int pid, String pname) {
        // A peer id of 0 means the peer is still unknown, so gifting is refused with a retry hint.
        if (pid <= 0) {
            ToastUtil.showToast(this, "未能识别送礼对象，请重试");
            return;
        }
        GiftSuppression.loadGiftable(this, apiService, JsonUtils.buildAuthHeader(this), "chat", pid, pname);
    }

    private void sendBlindBox(int pid, String pname) {
        if (pid <= 0) {
            ToastUtil.showToast(this, "未能识别赠送对象，请重试");
            return;
        }
        ChestGiftHelper.startGift(this, apiService, JsonUtils.buildAuthHeader(this), "chat", pid, pname);
    }

    private void viewProfile(int pid, String pname) {
        PlayerCardDialog.showPlayerCard(this, pid, pname);
    }

    private void recallFromMenu(int position, int mid) {
        recallMessage(position, mid);
    }

    private void deleteFromMenu(int position, int mid) {
        deleteMessage(position, mid);
    }

    /**
     * Keeps the extension only when it is one of five audio types; everything else becomes .dat.
     * Anything after ? is dropped first. Examples: a path ending in v.OPUS?t=1 gives .opus, v.m4a
     * gives .dat, and a URL whose only dot is in the host name gives .dat.
     */
    private String extensionOf(String url) {
        if (url == null) return ".dat";
        String[] parts = url.split("\\?");
        int dot = parts[0].lastIndexOf('.');
        if (dot > 0) {
            String ext = parts[0].substring(dot).toLowerCase();
            if (ext.equals(".wav") || ext.equals(".opus") || ext.equals(".ogg")
                    || ext.equals(".amr") || ext.equals(".mp3")) {
                return ext;
            }
        }
        return ".dat";
    }

    /**
     * The list counts as at the bottom when the last visible row is the final item of total.
     * Example: total 20 with row 19 visible gives true. With no laid-out row it keeps the previous
     * autoScroll answer, and with no layout manager it answers true.
     */
    private boolean isAtBottom(int total) {
        if (layoutManager == null) return true;
        int last = layoutManager.findLastVisibleItemPosition();
        if (last == RecyclerView.NO_POSITION) return autoScroll;
        return last >= total - 1;
    }

    private void scrollToBottom() {
        if (recyclerView == null || adapter == null) return;
        // Posted so that the adapter change just notified is laid out before the scroll runs.
        recyclerView.post(() -> scrollToEnd());
    }

    private void scrollToEnd() {
        if (adapter == null) return;
        int count = adapter.getItemCount();
        if (count <= 0) return;
        recyclerView.scrollToPosition(count - 1);
        // A second check 120 ms later scrolls again if rows laid out after the first jump pushed
        // the end out of view.
        recyclerView.postDelayed(() -> scrollToLastIfNeeded(), 120);
    }

    private void scrollToLastIfNeeded() {
        if (layoutManager == null || adapter == null) return;
        int count = adapter.getItemCount();
        if (count <= 0) return;
        int last = layoutManager.findLastVisibleItemPosition();
        if (last != RecyclerView.NO_POSITION && last < count - 1) {
            recyclerView.scrollToPosition(count - 1);
        }
    }

    /**
     * The extra field is a JSON string stored inside the message. Null comes back when it is
     * missing, empty, malformed or not an object, and callers treat null as no extra.
     */
    private JsonObject parseExtra(JsonObject m) {
        try {
            String extra = JsonUtils.getStringField(m, "extra");
            if (extra == null || extra.isEmpty()) return null;
            return JsonParser.parseString(extra).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Linear search by id. Ids of 0 or below always give -1, so placeholders cannot be located
     * this way.
     */
    private int indexOfMessage(int id) {
        if (id <= 0) return -1;
        for (int i = 0; i < messages.size(); i++) {
            if (JsonUtils.getInt(messages.get(i), "id") == id) {
                return i;
            }
        }
        return -1;
    }

    private boolean containsMessageId(int id) {
        if (id <= 0) return false;
        for (JsonObject item : messages) {
            if (JsonUtils.getInt(item, "id") == id) return true;
        }
        return false;
    }

    /**
     * Only raises maxMessageId and never lowers it, so removing rows cannot move the poll boundary
     * backwards.
     */
    private void recalcMaxMessageId() {
        for (JsonObject item : messages) {
            int id = JsonUtils.getInt(item, "id");
            if (id > maxMessageId) maxMessageId = id;
        }
    }

    private void deleteMessage(int position, int id) {
        // The id is recorded in Prefs before the row is removed, so later loads, polls and socket
        // messages skip it. Nothing is sent to the server, and the row is located by id.
        Prefs.addDeletedMsg(this, sessionId, id);
        int idx = indexOfMessage(id);
        if (idx >= 0) {
            messages.remove(idx);
            adapter.notifyItemRemoved(idx);
            recalcMaxMessageId();
        }
        ToastUtil.showToast(this, "已删除");
    }

    private void recallMessage(int position, int id) {
        // Asks the server to recall the message. On success the row, if still present, is removed
        // by id, and the confirmation toast is shown either way.
        apiService.chatRecall(id, userId, "user").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (JsonUtils.isSuccess(body)) {
                    int pos = indexOfMessage(id);
                    if (pos < 0) {
                        ToastUtil.showToast(ChatActivity.this, "已撤回");
                        return;
                    }
                    messages.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    recalcMaxMessageId();
                    ToastUtil.showToast(ChatActivity.this, "已撤回");
                } else {
                    ToastUtil.showToast(ChatActivity.this, "撤回失败：" + JsonUtils.parseErrorMessage(body));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ChatActivity.this, "撤回失败：" + t.getMessage());
            }
        });
    }

    /** 标记当前会话已读。 */
    private void markRead() {
        // Both outcomes are ignored. It is sent after the first load and again when the user jumps
        // to the unread block.
        if (sessionId <= 0) return;
        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId);
        apiService.chatMarkRead(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 标记已读请求，非关键路径。
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 标记已读失败不弹窗，避免干扰聊天主流程。
            }
        });
    }

    /** 构建稳定的会话键（已知对方时按对方 ID，否则按会话 ID）。 */
    private String currentConversationKey() {
        // Example: targetId 42 gives peer_42; with no peer and session 7 it gives sess_7. The key
        // changes when resolveParticipant later fills in targetId.
        if (targetId > 0) return "peer_" + targetId;
        return "sess_" + sessionId;
    }

    /**
     * Loads the played set for the current key on first use, and reloads it whenever the key
     * changes.
     */
    private boolean isVoicePlayed(int id) {
        if (id <= 0) return false;
        String key = currentConversationKey();
        if (!key.equals(playedKey)) {
            playedKey = key;
            playedVoiceIds.clear();
            playedVoiceIds.addAll(Prefs.getPlayedVoiceIds(this, key));
        }
        return playedVoiceIds.contains(id);
    }

    private void markVoicePlayed(int id) {
        // Skips ids already marked; otherwise updates both the in-memory set and Prefs under the
        // current key.
        if (id <= 0 || isVoicePlayed(id)) return;
        playedVoiceIds.add(id);
        Prefs.addPlayedVoiceId(this, currentConversationKey(), id);
    }

    private void showUnreadCount(int count) {
        if (unreadView == null) return;
        unreadView.setText(count + "条未读");
        unreadView.setVisibility(View.VISIBLE);
    }

    private void cancelQuote(View v) {
        quoteObject = null;
        refreshQuoteBar();
        ToastUtil.showToast(this, "已取消引用");
    }

    private void refreshQuoteBar() {
        if (quoteBar == null) return;
        if (quoteObject == null) {
            quoteBar.setVisibility(View.GONE);
            return;
        }
        String name = JsonUtils.getStringField(quoteObject, "name");
        String text = JsonUtils.getStringField(quoteObject, "text");
        // Quotes longer than 30 characters are cut: a 45-character text shows its first 30
        // characters followed by an ellipsis.
        if (text.length() > 30) text = text.substring(0, 30) + "…";
        quoteText.setText("引用 " + (name.isEmpty() ? "对方" : name) + "：" + text);
        quoteBar.setVisibility(View.VISIBLE);
    }

    private void onUnreadClick(View v) {
        jumpToUnread();
    }

    private void jumpToUnread() {
        // The bounds are checked again because the list may have shrunk since loadMessages
        // computed the index.
        if (firstUnreadIndex < 0 || firstUnreadIndex >= messages.size()) return;
        recyclerView.scrollToPosition(firstUnreadIndex);
        if (unreadView != null) unreadView.setVisibility(View.GONE);
        markRead();
    }

    private void ensureUserId(Runnable next) {
        String auth = JsonUtils.buildAuthHeader(this);
        // Without an auth header there is nothing to ask, so loading continues with the current
        // userId.
        if (auth.isEmpty()) {
            next.run();
            return;
        }
        apiService.me(auth).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                // Only a reply containing a user object updates the stored user id. The next step
                // runs in every outcome, including a failed request, except when the screen is
                // already finishing.
                if (body != null && body.has("user") && body.get("user").isJsonObject()) {
                    userId = JsonUtils.getInt(body.getAsJsonObject("user"), "user_id");
                    Prefs.setUserId(ChatActivity.this, userId);
                }
                next.run();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                next.run();
            }
        });
    }

    private void sendTextMessage() {
        String text = inputEdit.getText().toString().trim();
        // Text is trimmed first. Whitespace-only input sends nothing and leaves the box untouched.
        if (text.isEmpty()) return;
        // Sending needs a session id. Until loading has created or found one, the text stays in
        // the box.
        if (sessionId <= 0) {
            ToastUtil.showToast(this, "会话未就绪");
            return;
        }
        // 用户主动发言，隐藏未读提示。
        if (unreadView != null) unreadView.setVisibility(View.GONE);
        vibrate();
        SoundManager.getInstance(this).playById(EventCodes.SEND_MESSAGE);

        // 本地乐观占位，再后台发送。
        addPendingMessage("text", text, null);

        // The placeholder was added before this body is built and carries no extra, so it shows no
        // quote until the server copy replaces it.
        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId);
        body.addProperty("message_type", "text");
        body.addProperty("content", text);
        // With a quote set, its id goes into reply_to_id and a copy of the quote is wrapped under
        // a quote key and sent as a JSON string in extra. The quote is then cleared so it applies
        // to this message only.
        if (quoteObject != null) {
            body.addProperty("reply_to_id", JsonUtils.getInt(quoteObject, "id"));
            JsonObject nested = new JsonObject();
            nested.add("quote", quoteObject.deepCopy());
            body.addProperty("extra", nested.toString());
            quoteObject = null;
            refreshQuoteBar();
        }
        inputEdit.setText("");

        apiService.chatSend(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (JsonUtils.isSuccess(resp)) {
                    JsonObject sent = JsonUtils.getDataObject(resp);
                    // Merging the server copy removes the matching placeholder. If the poll or
                    // socket already delivered this id, the merge finds it and changes nothing.
                    if (sent != null && sent.has("id")) {
                        // 用真实消息替换乐观占位，避免与轮询结果重复。
                        mergeIncomingMessage(sent);
                    }
                } else {
                    // 发送失败：移除乐观占位并提示。
                    removePendingOnFailure();
                    // removePendingOnFailure drops every pending placeholder, not only the one for
                    // this message.
                    ToastUtil.showToast(ChatActivity.this, JsonUtils.parseErrorMessage(resp));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                removePendingOnFailure();
                ToastUtil.showToast(ChatActivity.this, "发送失败：" + t.getMessage());
            }
        });
    }

    /** 添加本地乐观消息占位，返回其临时负数 id。 */
    private int addPendingMessage(String msgType, String content, JsonObject extra) {
        // The temporary id is the negated low 31 bits of the current time, which is always 0 or
        // negative; 0 and ids already pending are stepped down by one. Example: masked time
        // 1234567 gives -1234567, and a second send in the same millisecond gets -1234568.
        int tempId = -(int) (System.currentTimeMillis() & 0x7FFFFFFF);
        // 保证不与已存在临时 id 冲突。
        while (tempId == 0 || pendingIds.contains(tempId)) tempId--;
        // The placeholder carries the same fields a server message has, so the adapter, merge and
        // sort treat it like any other row.
        JsonObject local = new JsonObject();
        local.addProperty("id", tempId);
        local.addProperty("session_id", sessionId);
        local.addProperty("sender_id", userId);
        local.addProperty("sender_type", "user");
        local.addProperty("sender_name", "我");
        local.addProperty("message_type", msgType);
        local.addProperty("content", content == null ? "" : content);
        if (extra != null) local.addProperty("extra", extra.toString());
        local.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        pendingIds.add(tempId);
        // Appended at the end rather than placed by id. sortMessages and findInsertPosition keep
        // negative ids at the tail.
        messages.add(local);
        adapter.notifyItemInserted(messages.size() - 1);
        scrollToBottom();
        return tempId;
    }

    /** 发送失败时移除本地乐观占位。 */
    private void removePendingOnFailure() {
        if (pendingIds.isEmpty()) return;
        int removed = 0;
        // Walks backwards so that removing a row does not shift the indexes still to be visited.
        // Every pending id is then forgotten.
        for (int i = messages.size() - 1; i >= 0; i--) {
            int id = JsonUtils.getInt(messages.get(i), "id");
            if (pendingIds.contains(id)) {
                messages.remove(i);
                adapter.notifyItemRemoved(i);
                removed++;
            }
        }
        pendingIds.clear();
        if (removed > 0) recalcMaxMessageId();
    }

    private void startCall(View v) {
        int calleeId = targetId;
        String calleeName = titleView.getText() == null ? "" : titleView.getText().toString();
        if (calleeId <= 0) {
            ToastUtil.showToast(this, "无法发起通话：未识别到对方账号");
            return;
        }
        // 发起语音通话前先申请麦克风权限；未授权时在 onRequestPermissionsResult 中授权后再发起。
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, the callee is remembered and the request raised; the call is
            // then placed from onRequestPermissionsResult.
            pendingCallTargetId = calleeId;
            pendingCallMessage = calleeName;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, REQ_CALL);
            return;
        }
        CallManager.getInstance(this).startCall(this, calleeId, calleeName);
    }

    /** 振动反馈；异常或设备不支持时静默跳过。 */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // VibrationEffect exists from API 26; older devices use the duration-only call.
                // Both vibrate for 30 ms.
                vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(30);
            }
        } catch (Exception ignored) {
        }
    }

    private void sendPat(int pid, String pname) {
        if (userId <= 0) {
            ToastUtil.showToast(this, "请先登录");
            return;
        }
        // A pid of 0 and the user's own id are both refused with the same message.
        if (pid <= 0 || pid == userId) {
            ToastUtil.showToast(this, "不能拍自己");
            return;
        }
        if (sessionId <= 0) {
            ToastUtil.showToast(this, "会话未就绪");
            return;
        }
        // Falls back to the numeric id when no name was given; it is used only in the success
        // toast.
        String display = (pname == null || pname.isEmpty()) ? ("ID " + pid) : pname;
        // 请求前先播放拍一拍音效。
        SoundManager.getInstance(this).playById(EventCodes.PAT);

        // Because the sound plays before the request, it plays even when the pat then fails.
        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId);
        body.addProperty("target_id", pid);
        apiService.chatPat(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (JsonUtils.isSuccess(resp)) {
                    ToastUtil.showToast(ChatActivity.this, "已拍一拍 " + display);
                    JsonObject created = JsonUtils.getDataObject(resp);
                    // The pat message created by the server is merged like any other, so a later
                    // poll finds it already present.
                    if (created != null && created.has("id")) {
                        // 把服务器生成的拍一拍消息插入列表。
                        mergeIncomingMessage(created);
                    }
                } else {
                    ToastUtil.showToast(ChatActivity.this, JsonUtils.parseErrorMessage(resp));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ChatActivity.this, "网络错误：" + t.getMessage());
            }
        });
    }

    // ============ 语音输入 ============

    private boolean handleVoiceTouch(MotionEvent event) {
        // Hold mode (TalkBack off): pressing starts, lifting sends, and sliding off the button
        // discards. Locked mode (TalkBack on): a single tap starts recording after 280 ms, two
        // taps within 500 ms start it at once, and a later tap ends and sends it.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                long now = System.currentTimeMillis();
                boolean doubleTap = lastTouchMillis > 0 && (now - lastTouchMillis) <= 500;
                // Trace in locked mode: taps at 0 and 200 ms start recording at 200 ms. A tap at
                // 600 ms is within 500 ms of the last one and is swallowed, and a tap at 3000 ms
                // stops and sends. Any press while recording in hold mode also stops and sends.
                if (recording) {
                    // 锁定模式下的双击只记录时间，不结束录音。
                    if (voiceLocked && doubleTap) {
                        lastTouchMillis = now;
                        return true;
                    }
                    stopRecording(false);
                    return true;
                }
                // TalkBack 开启时进入锁定模式：双击立即开始录音，否则延迟 280ms 开始；
                // 未开启时立即开始录音。
                voiceLocked = JsonUtils.isTalkBackActive(this);
                // The mode is fixed here for the whole recording. lastTouchMillis is updated so
                // that the next tap can be measured against this one.
                lastTouchMillis = now;
                if (!voiceLocked) {
                    startVoiceRecording();
                } else if (doubleTap) {
                    recordHandler.removeCallbacks(pressRunnable);
                    startVoiceRecording();
                } else {
                    recordHandler.postDelayed(pressRunnable, 280);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // 非锁定模式下手指移出按钮即取消发送。
                if (recording && !voiceLocked) {
                    // Hold mode only: the finger's raw position is tested against the button's
                    // visible rectangle, and leaving it discards the recording.
                    Rect bounds = new Rect();
                    voiceButton.getGlobalVisibleRect(bounds);
                    int rawX = (int) event.getRawX();
                    int rawY = (int) event.getRawY();
                    if (!bounds.contains(rawX, rawY)) {
                        stopRecording(true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting does nothing in locked mode; only a later tap, a focus loss or the time
                // limit ends that recording. In hold mode it also removes any pending delayed
                // start.
                if (!voiceLocked) {
                    recordHandler.removeCallbacks(pressRunnable);
                    if (recording) {
                        stopRecording(false);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards a hold-mode recording but sends a locked one.
                recordHandler.removeCallbacks(pressRunnable);
                if (recording) {
                    stopRecording(!voiceLocked);
                }
                return true;
        }
        // Any other action is not consumed.
        return false;
    }

    /** 非锁定模式下提示如何发送与取消。 */
    private void showPressToSendHint() {
        // The hint is shown only in hold mode. Locked mode leaves the label unchanged, and
        // stopRecording likewise resets it only in hold mode.
        if (voiceLocked) return;
        voiceButton.setText("松开 发送（上滑取消）");
    }

    /** 跟踪按钮的无障碍焦点：锁定模式录音中焦点移走时结束录音并发送。 */
    private void setupAccessibilityDelegate() {
        voiceButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            private void checkAccessibilityFocus() {
                // Runs 300 ms after focus left. If focus has come back to the button by then,
                // recording continues.
                if (recording && accessibilityActive && !voiceButton.isAccessibilityFocused()) {
                    stopRecording(false);
                }
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                // Gaining focus arms the watchers for this recording. Losing focus during a locked
                // recording schedules the delayed check.
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    accessibilityActive = true;
                } else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                    if (recording && voiceLocked) {
                        // 等 300ms，焦点未回到按钮时才结束录音。
                        recordHandler.postDelayed(() -> checkAccessibilityFocus(),
                                300);
                    }
                }
            }
        });
    }

    /**
     * 锁定模式下每秒检查一次 TalkBack 焦点是否仍在语音按钮上；
     * 焦点已移走时结束录音并发送。
     */
    private void startProtectionWatch() {
        // Hold-mode recordings get no watch. The first tick comes 1000 ms after the start request,
        // then one each second. The loop ends on its own once recording is false, including when
        // starting failed.
        if (!voiceLocked) return;
        recordHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!recording) return;
                if (accessibilityActive && !voiceButton.isAccessibilityFocused()) {
                    stopRecording(false);
                    return;
                }
                recordHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void releaseRecorders() {
        // Each release sits in its own try, so a failure in one recorder still frees the other.
        // The fields are reset so the next recording picks its path afresh; the writer thread is
        // only dropped here and ends when recording turns false.
        try {
            if (audioRecord != null) audioRecord.release();
        } catch (Exception ignored) {
        }
        audioRecord = null;
        try {
            if (mediaRecorder != null) mediaRecorder.release();
        } catch (Exception ignored) {
        }
        mediaRecorder = null;
        recordThread = null;
        usingMediaRecorder = false;
    }

    /**
     * 开始录音：先停止正在播放的语音；Android 10+ 优先用 MediaRecorder 录 OGG_OPUS，
     * 不可用时回退到 AudioRecord + WAV。
     */
    private void startVoiceRecording() {
        if (recording) return;
        stopPlayback();
        // Without the permission this only asks and returns. onRequestPermissionsResult restarts
        // recording by itself only in locked mode.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, REQ_RECORD);
            return;
        }
        // Cleared before the focus watch starts, so focus must be seen again during this recording
        // before the watch can end it.
        accessibilityActive = false;
        startProtectionWatch();
        usingMediaRecorder = false;
        // API 29 is the lowest level that takes the Opus path. If anything there throws,
        // startOpusRecording releases the recorder and the WAV path runs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && startOpusRecording()) {
            return;
        }
        // 回退到 AudioRecord + WAV。
        startVoiceRecordingFallback();
    }

    /** 用 MediaRecorder 录制 OGG_OPUS 文件；失败返回 false。 */
    private boolean startOpusRecording() {
        try {
            voiceFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".opus");
            MediaRecorder recorder = new MediaRecorder();
            mediaRecorder = recorder;
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            // Records 16 kHz mono Opus at 16 kbit/s.
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(16000);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            // MediaRecorder requires this order: source, format, encoder, settings and output
            // file, then prepare, then start.
            recorder.prepare();
            recorder.start();
            mediaRecorder = recorder;
            usingMediaRecorder = true;
            recording = true;
            // 录音期间暂停背景音乐。
            BackgroundMusicManager.get(this).pauseBgm();
            recordStartMillis = System.currentTimeMillis();
            showPressToSendHint();
            vibrate();
            // 60 秒后自动停止并发送。
            recordHandler.postDelayed(this::onOpusRecordTimeout, 60_000);
            // Returning true tells startVoiceRecording not to fall back to WAV.
            return true;
        } catch (Exception e) {
            releaseRecorders();
            return false;
        }
    }

    /**
     * Fires after 60 seconds and sends what was recorded. The recording check makes it do nothing
     * if the user already stopped.
     */
    private void onOpusRecordTimeout() {
        if (recording) stopRecording(false);
    }

    /** 回退路径：AudioRecord + WAV。 */
    private void startVoiceRecordingFallback() {
        try {
            voiceFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".wav");
            // Records 8 kHz mono 16-bit PCM. The buffer holds at least 2 seconds: 8000 × 1 × 2
            // bytes × 2 = 32000 bytes, or the platform minimum if that is larger.
            int sampleRate = 8000;
            int channels = 1;
            int bits = 16;
            int minBuf = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 缓冲至少容纳 2 秒数据。
            int bufSize = Math.max(minBuf, sampleRate * channels * (bits / 8) * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            // A recorder that fails to initialise is released at once, and recording never starts.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                releaseRecorders();
                ToastUtil.showToast(this, "录音初始化失败");
                return;
            }
            audioRecord.startRecording();
            recording = true;
            // 录音期间暂停背景音乐。
            BackgroundMusicManager.get(this).pauseBgm();
            recordStartMillis = System.currentTimeMillis();
            showPressToSendHint();
            vibrate();

            final File outFile = voiceFile;
            final int bs = bufSize;
            // Reading runs off the UI thread. The file and buffer size are captured as finals for
            // the lambda.
            recordThread = new Thread(() -> writeRecordingLoop(outFile, bs), "voice-rec");
            recordThread.start();

            // 60 秒后自动停止并发送。
            recordHandler.postDelayed(this::onRecordTimeout, 60_000);
        } catch (Exception e) {
            ToastUtil.showToast(this, "录音失败：" + e.getMessage());
            releaseRecorders();
        }
    }

    private void onRecordTimeout() {
        if (recording) stopRecording(false);
    }

    /**
     * Writes a 44-byte header with length 0, appends PCM while recording stays true, then seeks
     * back and rewrites the header with the real length. Example: 3 seconds at 8 kHz 16-bit mono
     * is 48000 data bytes in a 48044-byte file.
     */
    private void writeRecordingLoop(File outFile, int bufSize) {
        try (RandomAccessFile raf = new RandomAccessFile(outFile, "rw")) {
            int sampleRate = 8000;
            int channels = 1;
            int bits = 16;
            writeWavHeader(raf, sampleRate, channels, bits, 0); // 占位头，结束时回填长度。
            byte[] buffer = new byte[bufSize];
            while (recording) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                // A read of 0 or a negative error code ends the loop early.
                if (n <= 0) break;
                raf.write(buffer, 0, n);
            }
            long dataLen = raf.length() - 44;
            raf.seek(0);
            writeWavHeader(raf, sampleRate, channels, bits, dataLen);
            raf.close();
        } catch (Exception ignored) {
            // On a write error, recording is stopped from the UI thread. That sends whatever was
            // recorded unless it is under 800 ms.
            runOnUiThread(() -> {
                if (recording && !isDestroyed()) stopRecording(false);
            });
        }
    }

    /** 结束录音并发送（cancel=true 时丢弃）；不足 800ms 的录音丢弃。 */
    private void stopRecording(boolean cancel) {
        if (!recording) return;
        boolean locked = voiceLocked;  // 暂存锁定标志，reset 前读取用于 toast 判断
        // Clearing recording first lets the writer loop exit and makes any repeated call return at
        // the top.
        recording = false;
        voiceLocked = false;
        lastTouchMillis = 0L;
        accessibilityActive = false;
        // 录音结束恢复背景音乐。
        BackgroundMusicManager.get(this).resumeBgm();
        // Cancels the 60-second limit, any pending locked start and the focus checks.
        recordHandler.removeCallbacksAndMessages(null);
        long dur = System.currentTimeMillis() - recordStartMillis;
        if (!locked) {
            voiceButton.setText("按住 说话");
        }
        try {
            // Stops whichever recorder was started. Errors are ignored because the recorder is
            // released just below in every case.
            if (usingMediaRecorder && mediaRecorder != null) {
                mediaRecorder.stop();
            } else {
                if (audioRecord != null) audioRecord.stop();
                Thread t = recordThread;
                if (t != null) {
                    try {
                        // Gives the writer thread up to 500 ms to finish and rewrite the WAV
                        // header before the recorder is released and the file uploaded.
                        t.join(500);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        releaseRecorders();

        // Example: a 650 ms recording is deleted. The too-short toast appears only in hold mode
        // and never after a deliberate cancel.
        if (cancel || dur < 800) {
            if (voiceFile != null && voiceFile.exists()) voiceFile.delete();
            // 非锁定模式下录音过短时提示；主动取消不提示。
            if (!cancel && !locked) {
                ToastUtil.showToast(this, "录音太短");
            }
            return;
        }
        uploadVoice(voiceFile, (int) dur);
    }

    /** 写 WAV 头。 */
    private void writeWavHeader(RandomAccessFile raf, int sampleRate, int channels,
                                int bitsPerSample, long dataLen) throws IOException {
        // RandomAccessFile writes big-endian while WAV fields are little-endian, so every number
        // is byte-reversed. For 8000 Hz mono 16-bit: byteRate is 16000, block align is 2, and the
        // fields add up to 44 bytes.
        int bytesPerSample = bitsPerSample / 8;
        int byteRate = sampleRate * channels * bytesPerSample;
        // The RIFF size counts everything after its own 8-byte preamble: the remaining 36 header
        // bytes plus the data.
        int totalLen = (int) (dataLen + 36);
        raf.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        raf.writeInt(Integer.reverseBytes(totalLen));
        raf.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        raf.write("fmt ".getBytes(StandardCharsets.US_ASCII));
        raf.writeInt(Integer.reverseBytes(16)); // fmt chunk size
        raf.writeShort(Short.reverseBytes((short) 1)); // PCM
        raf.writeShort(Short.reverseBytes((short) channels));
        raf.writeInt(Integer.reverseBytes(sampleRate));
        raf.writeInt(Integer.reverseBytes(byteRate));
        raf.writeShort(Short.reverseBytes((short) (bytesPerSample * channels)));
        raf.writeShort(Short.reverseBytes((short) bitsPerSample));
        raf.write("data".getBytes(StandardCharsets.US_ASCII));
        raf.writeInt(Integer.reverseBytes((int) dataLen));
    }

    /** 上传录音文件，成功后以语音消息发送。 */
    private void uploadVoice(File file, int durationMs) {
        if (sessionId <= 0) {
            ToastUtil.showToast(this, "会话未就绪");
            // The recording is deleted when it cannot be sent for lack of a session.
            if (file.exists()) file.delete();
            return;
        }
        // Uploaded as a multipart part named file, under its cache file name. The third argument
        // marks the upload as voice.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        apiService.chatUpload(userId, "user", "voice", part).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = response.body();
                if (JsonUtils.isSuccess(body)) {
                    // Only a successful reply with a non-empty url leads to the send; every other
                    // outcome deletes the local file.
                    String url = JsonUtils.getStringField(JsonUtils.getDataObject(body), "url");
                    if (!url.isEmpty()) {
                        sendVoiceMessage(url, durationMs);
                        return;
                    }
                }
                ToastUtil.showToast(ChatActivity.this, "语音上传失败");
                if (file.exists()) file.delete();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ChatActivity.this, "语音上传失败：" + t.getMessage());
                if (file.exists()) file.delete();
            }
        });
    }

    private void sendVoiceMessage(String url, int durationMs) {
        JsonObject extra = new JsonObject();
        extra.addProperty("url", url);
        // Duration in whole seconds, at least 1. Example: 2500 ms gives 2, and 900 ms gives 1.
        extra.addProperty("duration", Math.max(1, durationMs / 1000));
        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId);
        body.addProperty("message_type", "voice");
        body.addProperty("content", "");
        // Unlike text messages, the quote goes straight into this extra next to url and duration.
        // It is added before the placeholder is built, so the placeholder already shows the quote
        // and duration.
        if (quoteObject != null) {
            body.addProperty("reply_to_id", JsonUtils.getInt(quoteObject, "id"));
            extra.add("quote", quoteObject.deepCopy());
            quoteObject = null;
            refreshQuoteBar();
        }
        body.addProperty("extra", extra.toString());
        addPendingMessage("voice", "", extra);
        apiService.chatSend(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject resp = response.body();
                if (JsonUtils.isSuccess(resp)) {
                    JsonObject sent = JsonUtils.getDataObject(resp);
                    if (sent != null && sent.has("id")) {
                        mergeIncomingMessage(sent);
                    }
                } else {
                    removePendingOnFailure();
                    ToastUtil.showToast(ChatActivity.this, JsonUtils.parseErrorMessage(resp));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                removePendingOnFailure();
                ToastUtil.showToast(ChatActivity.this, "发送失败：" + t.getMessage());
            }
        });
    }

    /** 点击语音消息：切换播放/取消。 */
    private void toggleVoicePlayback(String url, int position) {
        // The position comes from indexOfMessage, so -1 (message gone) is ignored. Rows without a
        // positive id cannot be played.
        if (position < 0 || position >= messages.size()) return;
        int id = JsonUtils.getInt(messages.get(position), "id");
        if (id <= 0) return;
        if (url == null || url.isEmpty()) {
            ToastUtil.showToast(this, "语音地址无效");
            return;
        }
        // 如果正在下载或播放，取消。
        if (downloadingIds.contains(id)) {
            // A second tap while an id is downloading or playing cancels it. The id is marked
            // cancelled so a download finishing later is not played, any current player is
            // released, and background music resumes.
            cancelledVoiceIds.add(id);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            downloadingIds.remove(id);
            int pos = indexOfMessage(id);
            if (pos >= 0) adapter.notifyItemChanged(pos);
            BackgroundMusicManager.get(this).resumeBgm();
            return;
        }
        // 开始下载并播放。
        final String fullUrl = url.startsWith("http") ? url : ApiClient.url("https://203.0.113.10:18888/") + (url.startsWith("/") ? url.substring(1) : url);
        // The URL built above keeps absolute http URLs as they are; other paths are joined to the
        // base from ApiClient.url with one leading slash dropped. Clearing an earlier cancel mark
        // lets this id play after a previous cancel.
        cancelledVoiceIds.remove(id);
        downloadingIds.add(id);
        // The id is added first so the bubble redraws with the playing label while the download
        // runs.
        int pos = indexOfMessage(id);
        if (pos >= 0) adapter.notifyItemChanged(pos);
        // Each download gets a new cache file, named by the current time plus the audio extension
        // taken from the URL.
        File cacheFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + extensionOf(url));
        // The download blocks, so it runs on its own thread; its outcome comes back through
        // runOnUiThread.
        new Thread(() -> downloadVoice(fullUrl, cacheFile, id)).start();
    }

    private void downloadVoice(String url, File cacheFile, int id) {
        try {
            // A client with 10 s connect and 15 s read timeouts is built for each download through
            // ClientBuilderConfigurer.
            okhttp3.Response resp = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .build()
                    .newCall(new Request.Builder().url(url).build())
                    .execute();
            // A non-success status or a missing body becomes an IOException, so it takes the same
            // failure path as a network error.
            if (!resp.isSuccessful() || resp.body() == null) {
                resp.close();
                throw new IOException("HTTP " + resp.code());
            }
            try (InputStream is = resp.body().byteStream();
                 FileOutputStream fos = new FileOutputStream(cacheFile)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                }
            }
            resp.close();
            runOnUiThread(() -> onVoiceDownloaded(id, cacheFile));
        } catch (Exception e) {
            runOnUiThread(() -> onVoiceDownloadFailed(id, e));
        }
    }

    /** 下载完成：已被取消则不播放，否则开始播放。 */
    private void onVoiceDownloaded(int id, File cacheFile) {
        // remove returns true when the id was cancelled while downloading; the file is then left
        // unplayed.
        if (cancelledVoiceIds.remove(id)) {
            return;
        }
        playVoiceFile(cacheFile, id);
    }

    private void onVoiceDownloadFailed(int id, Exception e) {
        // Clears the id from both sets so the bubble returns to its idle label.
        cancelledVoiceIds.remove(id);
        downloadingIds.remove(id);
        int pos = indexOfMessage(id);
        if (pos >= 0) adapter.notifyItemChanged(pos);
        ToastUtil.showToast(ChatActivity.this, "语音下载失败：" + e.getMessage());
    }

    private void playVoiceFile(File file, int id) {
        try {
            // When a player already exists it is released first, and the whole list is redrawn to
            // clear other playing labels.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                // Only this message stays marked as playing; other pending downloads are discarded.
                cancelledVoiceIds.addAll(downloadingIds);
                cancelledVoiceIds.remove(id);
                downloadingIds.retainAll(Collections.singleton(id));
                adapter.notifyDataSetChanged();
            }
            mediaPlayer = new MediaPlayer();
            // Plays on the music stream.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // Background music is paused only once the file is prepared, right before playback
            // starts.
            mediaPlayer.setOnPreparedListener(mp -> {
                // 准备完成后暂停背景音乐。
                BackgroundMusicManager.get(this).pauseBgm();
                mp.start();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                downloadingIds.remove(id);
                cancelledVoiceIds.remove(id);
                int pos = indexOfMessage(id);
                if (pos >= 0) adapter.notifyItemChanged(pos);
                ToastUtil.showToast(this, "语音播放失败");
                mp.release();
                if (mediaPlayer == mp) {
                    mediaPlayer = null;
                }
                // 播放出错时恢复背景音乐。
                BackgroundMusicManager.get(this).resumeBgm();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                cancelledVoiceIds.remove(id);
                downloadingIds.remove(id);
                // Only a voice played to the end is marked heard, both in memory and in Prefs.
                markVoicePlayed(id);
                int pos = indexOfMessage(id);
                if (pos >= 0) adapter.notifyItemChanged(pos);
                mp.release();
                if (mediaPlayer == mp) {
                    mediaPlayer = null;
                }
                // 播放完成后恢复背景音乐。
                BackgroundMusicManager.get(this).resumeBgm();
                // 开启连播时继续播放下一条未听语音。
                int curPos = indexOfMessage(id);
                // Chaining happens only when the tapped voice was unheard. The position is looked
                // up again because the list may have changed during playback.
                if (curPos >= 0 && autoPlayVoice) {
                    playNextVoice(curPos);
                }
            });
            // Prepares asynchronously so the UI thread is not blocked; playback starts in the
            // prepared listener.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure before prepareAsync, such as a bad data source, resets the bubble and
            // reports the error.
            cancelledVoiceIds.remove(id);
            downloadingIds.remove(id);
            int pos = indexOfMessage(id);
            if (pos >= 0) adapter.notifyItemChanged(pos);
            ToastUtil.showToast(this, "播放失败：" + e.getMessage());
        }
    }

    private void stopPlayback() {
        // Remembers whether anything was active, so the full redraw and the music resume happen
        // only when playback or a download was actually interrupted.
        boolean had = mediaPlayer != null || !downloadingIds.isEmpty();
        if (!downloadingIds.isEmpty()) {
            // Downloads in flight are marked cancelled, so their results are discarded when they
            // finish.
            cancelledVoiceIds.addAll(downloadingIds);
            downloadingIds.clear();
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
        // 有播放被中断时刷新列表并恢复背景音乐。
        if (had) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            BackgroundMusicManager.get(this).resumeBgm();
        }
    }

    /** 从指定位置往后找下一条尚未播放的语音并自动播放。 */
    private void playNextVoice(int fromIndex) {
        // Scans forward from the finished voice for the first voice message that is unplayed and
        // has a url, and hands it to toggleVoicePlayback.
        for (int i = fromIndex + 1; i < messages.size(); i++) {
            JsonObject m = messages.get(i);
            if (!"voice".equals(JsonUtils.getStringField(m, "message_type"))) continue;
            int id = JsonUtils.getInt(m, "id");
            if (isVoicePlayed(id)) continue;
            JsonObject extra = parseExtra(m);
            String url = "";
            if (extra != null) {
                url = JsonUtils.getStringField(extra, "url");
            }
            if (url.isEmpty()) continue;
            toggleVoicePlayback(url, i);
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant for REQ_RECORD starts recording straight away only in locked mode, where a
            // later tap stops it. In hold mode the touch that asked for it has usually ended by
            // then, so the user presses the button again to record.
            if (voiceLocked) startVoiceRecording();
            else ToastUtil.showToast(this, "已获得录音权限，请重新按住说话");
        } else if (requestCode == REQ_RECORD) {
            // A refused recording permission only shows a hint; nothing is retried.
            ToastUtil.showToast(this, "需要录音权限才能发送语音");
        } else if (requestCode == REQ_CALL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 授权后直接发起语音通话。
                if (pendingCallTargetId > 0) {
                    CallManager.getInstance(this).startCall(this, pendingCallTargetId, pendingCallMessage);
                }
            } else {
                // 用户拒绝麦克风权限：无法再弹窗时引导去应用权限页开启。
                if (pendingCallTargetId > 0) {
                    // After a denial, false here means the system will no longer show the dialog,
                    // so the app details page is opened instead.
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.RECORD_AUDIO");
                    if (!rationale) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            ToastUtil.showToast(this, "麦克风权限被拒绝，请在应用信息-权限里开启后重新拨打");
                        } catch (Exception e) {
                            ToastUtil.showToast(this, "需要麦克风权限才能进行语音通话");
                        }
                    } else {
                        ToastUtil.showToast(this, "需要麦克风权限才能进行语音通话");
                    }
                }
            }
            // The remembered call is cleared after every call-permission result, so a later grant
            // never starts an old call.
            pendingCallTargetId = 0;
            pendingCallMessage = "";
        }
    }

    /**
     * Binds each JsonObject in messages to one row. It reads the activity's userId, downloadingIds
     * and played set directly, so changes to those only show after a notify call.
     */
    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {
        private final LayoutInflater inflater = getLayoutInflater();

        MessageAdapter() {
            // Stable ids let RecyclerView match rows by message id across notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        @NonNull
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_chat_message, parent, false);
            return new MessageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            if (position < 0 || position >= messages.size()) return;
            JsonObject m = messages.get(position);
            if (m == null) return;

            TextView content = holder.contentText;
            LinearLayout bubble = holder.bubble;
            String messageType = JsonUtils.getStringField(m, "message_type");

            // 判断发送者是否自己（以当前用户 ID + user 类型匹配）。
            boolean fromSelf = JsonUtils.getInt(m, "sender_id") == userId
                    && "user".equals(JsonUtils.getStringField(m, "sender_type"));
            // A row counts as the user's own only when both the sender id and the user type match.
            // Own rows align to the end and use a different background colour from the others.
            if (fromSelf) {
                bubble.setGravity(Gravity.END);
                content.setBackgroundColor(0xFF6750A4);
            } else {
                bubble.setGravity(Gravity.START);
                content.setBackgroundColor(0xFF2E2940);
            }

            JsonObject extra = parseExtra(m);
            // A missing extra or duration shows as 0 seconds.
            int durationSec = extra != null ? JsonUtils.getIntOrDefault(extra, "duration", 0) : 0;
            // 引用信息取自 extra.quote，展示为“引用X：文字”。
            JsonObject amExtra = extra;
            JsonObject amQuote = null;
            if (amExtra != null && amExtra.has("quote") && amExtra.get("quote").isJsonObject()) {
                amQuote = amExtra.getAsJsonObject("quote");
            }
            String quoteNameAm = amQuote != null ? JsonUtils.getStringField(amQuote, "name") : "";
            String quoteTextAm = amQuote != null ? JsonUtils.getStringField(amQuote, "text") : "";
            String quotePrefix = "";
            String quoteTTS = "";
            // The quote is shown only when both name and text are present: on a new line with the
            // text cut to 30 characters plus an ellipsis, with a matching phrase for the spoken
            // description.
            if (!quoteNameAm.isEmpty() && !quoteTextAm.isEmpty()) {
                String qt = quoteTextAm;
                if (qt.length() > 30) qt = qt.substring(0, 30) + "…";
                quotePrefix = "\n引用 " + quoteNameAm + "：" + qt;
                quoteTTS = "，引用" + quoteNameAm + "：" + qt;
            }

            // 对方发来的语音已听过时追加“（已听）”。
            boolean heard = "voice".equals(messageType) && !fromSelf
                    && isVoicePlayed(JsonUtils.getInt(m, "id"));
            // Heard marks apply only to voices from others, looked up through the per-conversation
            // played set.
            if ("voice".equals(messageType)) {
                String voiceUrl = extra != null ? JsonUtils.getStringField(extra, "url") : "";
                int msgId = JsonUtils.getInt(m, "id");
                // While the id is in downloadingIds, the bubble shows the playing label instead of
                // the duration, so every change to that set is followed by a notify.
                boolean isDownloading = downloadingIds.contains(msgId);
                content.setText(isDownloading
                        ? "🎤 播放中…"
                        : "🎤 语音 " + durationSec + "″" + (heard ? "（已听）" : "") + quotePrefix);
                final String url = voiceUrl;
                final int mid = msgId;
                // The same listener goes on the text and on the whole row, so a tap on either
                // plays or cancels the voice.
                View.OnClickListener clickListener = v -> onVoiceItemClick(mid, url, v);
                content.setClickable(true);
                content.setOnClickListener(clickListener);
                holder.itemView.setOnClickListener(clickListener);
            } else {
                String text = JsonUtils.getStringField(m, "content");
                content.setText(text + quotePrefix);
                final String link = LinkUtils.extractUrl(text);
                if (link != null) {
                    View.OnClickListener linkClickListener = v -> LinkUtils.openUrl(v.getContext(), link);
                    content.setClickable(true);
                    content.setOnClickListener(linkClickListener);
                    holder.itemView.setOnClickListener(linkClickListener);
                } else {
                    // Rows are recycled, so a row without a link clears any listeners an earlier
                    // voice or link row set.
                    content.setClickable(false);
                    content.setOnClickListener(null);
                    holder.itemView.setOnClickListener(null);
                }
            }

            // 无障碍：拼描述说发送者+内容；语音消息补说时长+已听状态，末尾附时间。
            String senderName = JsonUtils.getStringField(m, "sender_name");
            // The spoken description joins the speaker with the content, or with the voice length
            // and heard state. The quote phrase follows, then the formatted time when one is
            // available.
            String speaker = fromSelf ? "我说" : (senderName.isEmpty() ? "对方说" : (senderName + "说"));
            String a11y;
            if ("voice".equals(messageType)) {
                a11y = speaker + "，语音消息" + durationSec + "秒" + (heard ? "，已听" : "") + quoteTTS;
            } else {
                a11y = speaker + "，" + JsonUtils.getStringField(m, "content") + quoteTTS;
            }
            String clock = JsonUtils.formatClockTime(JsonUtils.getStringField(m, "create_time"));
            if (!clock.isEmpty()) a11y += "，" + clock;
            bubble.setContentDescription(a11y);
            holder.nameText.setText(fromSelf ? "我" : (senderName.isEmpty() ? "对方" : senderName));
            // 名字与内容由气泡的整体描述朗读，单独的文本不再被无障碍服务读取。
            holder.nameText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Both inner texts are hidden from accessibility, so the bubble's description is read
            // once rather than as three separate pieces.
            content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // 长按整个消息 item（含文字区）都弹出操作菜单。
            View.OnLongClickListener longClickListener = v -> onMessageLongClick(holder, v);
            // The long-press listener is installed on both the row and the text view, so either
            // one opens the menu.
            holder.itemView.setOnLongClickListener(longClickListener);
            content.setLongClickable(true);
            content.setOnLongClickListener(longClickListener);
        }

        private boolean onMessageLongClick(MessageHolder holder, View v) {
            // The position is read at press time. NO_POSITION, for a row being removed or not yet
            // laid out, opens nothing, and the press is consumed either way.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                showMessageMenu(pos);
            }
            return true;
        }

        /** 点开未听过的语音时，播完后自动连播后续未听语音。 */
        private void onVoiceItemClick(int mid, String voiceUrl, View v) {
            // Each tap resets autoPlayVoice: tapping an unheard voice turns chaining on and
            // tapping a heard one turns it off. The position is looked up by id at tap time.
            autoPlayVoice = !isVoicePlayed(mid);
            int pos = indexOfMessage(mid);
            toggleVoicePlayback(voiceUrl, pos);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public long getItemId(int position) {
            // Message ids are used directly, including negative placeholder ids. An id of 0 maps
            // to -1000000 minus the position, so row 3 gives -1000003, which stays distinct from
            // positive server ids.
            if (position < 0 || position >= messages.size()) return RecyclerView.NO_ID;
            JsonObject m = messages.get(position);
            long id = m == null ? 0 : JsonUtils.getInt(m, "id");
            return id != 0 ? id : -1000000L - position;
        }

        class MessageHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            final TextView nameText;
            final TextView contentText;
            final LinearLayout bubble;

            MessageHolder(@NonNull View itemView) {
                super(itemView);
                contentText = itemView.findViewById(R.id.text_content);
                nameText = itemView.findViewById(R.id.text_name);
                bubble = itemView.findViewById(R.id.layout_bubble);
            }
        }
    }
}
