/*
 * Runs a world chat screen: it loads the latest 50 messages, then keeps the list current from two
 * sources, WorldWebSocket pushes (onChatMessage and onChatRecalled) and a poll every 30 seconds.
 * Both sources are deduplicated against maxMessageId and the ids already in the list. Incoming
 * messages from other users drive sounds, read-aloud and an unread counter, which is cleared once
 * the user scrolls back to the bottom. Long-pressing a message opens a recall dialog for the
 * user's own messages or an action menu for others, and the admin items in that menu depend on
 * flags set by fetchAdminInfo. Voice clips are recorded with MediaRecorder, uploaded, and then
 * sent as chat messages; playback downloads each clip to the cache directory on a worker thread
 * first, and the loadingVoiceIds and failedVoiceIds sets coordinate cancelling that download.
 */
package com.lanterel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ClientBuilderConfigurer;
import com.lanterel.app.api.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements WorldChatListener so the shared WorldWebSocket can deliver pushed messages and
 * recalls. onCreateView registers this fragment as the listener, and onDestroy clears it.
 */
public class WorldChatFragment extends Fragment implements WorldWebSocket.WorldChatListener {
    private static final Pattern MENTION_PATTERN = Pattern.compile("@([^\\s@,，。!！?？:：;；、]+)");

    /**
     * Static copy of chatVisible that other code can read without a fragment reference. volatile
     * makes writes from the UI thread visible to other threads. onShown sets it, and
     * onHiddenChanged and onDestroy clear it.
     */
    public static volatile boolean isChatVisible = false;

    /**
     * Callback for the host's unread indicator. onShown reports 0, and notifyUnreadListener
     * reports the running count while the chat is hidden.
     */
    public interface UnreadListener {
        void onUnreadChanged(int unreadCount);
    }

    /**
     * Kept from onCreateView because the adapter's onCreateViewHolder inflates rows with it.
     */
    private LayoutInflater inflater;
    ApiService apiService;
    /**
     * Backing list for the adapter, in the order messages were appended. The adapter reads this
     * list directly, so every change must be made on the UI thread and followed by a matching
     * notify call.
     */
    private final List<com.google.gson.JsonObject> messages = new ArrayList<>();

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private WorldChatAdapter adapter;
    private EditText inputEdit;
    private Button sendButton;
    private TextView unreadView;
    private View quoteBar;
    private TextView quoteText;
    private ImageButton voiceToggleButton;
    private Button voiceButton;
    private TextView titleView;

    private UnreadListener unreadListener;
    /**
     * Highest message id seen so far. Pushed and polled messages at or below it are ignored.
     * updateMaxIdFromList only ever raises it, so removing the newest message does not lower it.
     */
    private int maxMessageId = 0;
    /**
     * Main-thread handler used only for the polling heartbeat. startHeartbeat clears everything
     * queued on it before it schedules the next run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True between onShown and onHiddenChanged. While it is true, incoming messages play the
     * in-chat sounds and are not reported to the UnreadListener.
     */
    private boolean chatVisible = false;
    private int unreadCount = 0;
    /**
     * Id of the first message counted in the current unread run. It is set when unreadCount goes
     * from 0 to 1, and scrollToFirstUnread jumps to it.
     */
    private int firstUnreadId = 0;
    /**
     * Mirrors the world-chat read-aloud preference. It is reloaded in onCreateView and onResume
     * and gates speech while the chat is visible.
     */
    private boolean readAloud = true;
    /**
     * True while the list's last item is visible. The scroll listener keeps it current, and it
     * decides both automatic scrolling and whether new messages count as unread.
     */
    private boolean autoScroll = true;
    /**
     * Time of the last pop sound played while the chat was hidden. It throttles pops so a burst of
     * messages does not play one sound per message.
     */
    private long lastPopTime = 0L;
    /**
     * Stays false until the first history request finishes, whether it succeeds or fails. Until
     * then onIncomingMessage ignores every message.
     */
    private boolean historyLoaded = false;
    /**
     * Deep copy of the message being replied to, or null. The send methods read its id as the
     * reply id and then clear it.
     */
    private com.google.gson.JsonObject quoteMessage = null;

    private MediaRecorder recorder;
    private MediaPlayer player;
    private File recordFile;
    private boolean voiceMode = false;
    /**
     * Ids of voice messages that are downloading or playing. The adapter shows these as playing,
     * and a second tap on one of them cancels it.
     */
    private final java.util.Set<Integer> loadingVoiceIds = new java.util.HashSet<>();
    /**
     * Ids whose playback was cancelled while the download was still running. onVoiceDownloaded
     * removes the id from this set and, if it was present, drops the finished file instead of
     * playing it.
     */
    private final java.util.Set<Integer> failedVoiceIds = new java.util.HashSet<>();
    /**
     * Set on each tap. When it is true, finishing a clip starts the next unheard voice message
     * from another user.
     */
    private boolean autoPlayNext = false;

    /**
     * True from a successful MediaRecorder.start until stopRecording runs. Most touch and
     * accessibility logic branches on it.
     */
    private boolean recording = false;
    /**
     * True when the current gesture began while a screen reader was active. It switches
     * handleVoiceTouch to the tap-based style.
     */
    private boolean screenReaderGesture = false;
    private boolean focusSeenWhileRecording = false;
    /**
     * Time of the previous ACTION_DOWN on the voice button, used to detect a second tap within 500
     * ms. stopRecording resets it to 0.
     */
    private long lastTouchTime = 0L;
    /**
     * Posted 280 ms after a screen-reader down. It starts recording unless an up or cancel removes
     * it first, or recording has already begun.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!recording) startRecording();
        }
    };
    private long recordStartTime = 0L;
    /**
     * Separate from handler so that stopRecording can clear every recording timer with
     * removeCallbacksAndMessages(null) without stopping the chat poll.
     */
    private final Handler recordHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onChatMessage(com.google.gson.JsonObject message) {
        int chatId = JsonUtils.getInt(message, "id");
        if (chatId <= 0) return;
        Activity activity = getActivity();
        if (activity == null) return;
        // Nothing is delivered if the fragment has no activity.
        activity.runOnUiThread(() -> onNewMessage(chatId, message));
    }

    @Override
    public void onChatRecalled(int messageId) {
        if (messageId <= 0) return;
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> onDeleteMessage(messageId));
    }

    public void setUnreadListener(UnreadListener listener) {
        this.unreadListener = listener;
    }

    /**
     * Called by the host when the chat becomes visible. It reports zero to the listener straight
     * away but keeps unreadCount, so the in-list badge still shows until the user scrolls to the
     * bottom or taps it.
     */
    public void onShown() {
        chatVisible = true;
        isChatVisible = true;
        if (unreadListener != null) unreadListener.onUnreadChanged(0);
        refreshUnreadBadge();
        // The scroll is skipped when the user had scrolled up, so their reading position is kept.
        if (autoScroll) scrollToBottomIfNeeded();
    }

    /**
     * This method takes no argument, so it does not override Fragment.onHiddenChanged(boolean);
     * the host has to call it. After it runs, new messages are counted and reported as unread.
     */
    public void onHiddenChanged() {
        chatVisible = false;
        isChatVisible = false;
    }

    /**
     * The current user's id, read from Prefs or fetched by fetchMyUserId. A value of 0 means
     * unknown, which makes isMine false for every message and blocks uploads, pats and friend
     * requests.
     */
    private int userId = 0;
    /**
     * Permission flags, all false until fetchAdminInfo succeeds. showMessageMenu reads them each
     * time it builds a menu, so a menu opened before the response arrives has no privileged items.
     */
    private boolean isAdmin = false;
    private boolean canGrantMembership = false;
    private boolean canRecharge = false;
    private boolean canGiveChest = false;
    /**
     * Lets isVoicePlayed load the played-voice ids from Prefs only once, the first time a context
     * is available.
     */
    private boolean playedLoaded = false;
    /**
     * In-memory copy of the voice message ids already listened to. markVoicePlayed also writes
     * each new id to Prefs under getChatKey.
     */
    private final java.util.Set<Integer> playedVoiceIds = new java.util.HashSet<>();

    /**
     * Menu action codes. More codes are declared after onMessageMenuSelected. Dispatch compares
     * codes one by one, so each value must be unique across both groups.
     */
    private static final int MENU_MENTION = 1;
    private static final int MENU_GIVE_ITEM = 2;
    private static final int MENU_COPY = 3;
    private static final int MENU_ADD_FRIEND = 4;
    private static final int MENU_GIVE_CHEST = 5;
    private static final int MENU_RECHARGE_GOLD = 20;

    /**
     * Key under which Prefs stores this chat's played-voice ids.
     */
    private String getChatKey() { return "world"; }

    /**
     * Builds parallel lists of labels and action codes so the dialog's index selects an action.
     * The moderation, recharge, chest-grant and membership items appear only when the matching
     * flag is set and the sender is a known other user. For example, an admin with recharge rights
     * viewing user 7 sees 7 common items, 5 moderation items, 2 recharge items and the profile
     * item: 15 entries in all.
     */
    private void showMessageMenu(int position, com.google.gson.JsonObject item, View anchor) {
        if (!isUiReady()) return;

        // This local userId is the message sender and shadows the field. this.userId below refers
        // to the current user.
        int userId = JsonUtils.getInt(item, "user_id");
        String name = JsonUtils.getStringField(item, "username");
        int id = JsonUtils.getInt(item, "id");

        List<String> labels = new ArrayList<>();
        List<Integer> actions = new ArrayList<>();

        labels.add("@对方"); actions.add(MENU_MENTION);
        labels.add("拍一拍"); actions.add(MENU_PAT);
        labels.add("引用"); actions.add(QUOTE_ACTION_MARKER);
        labels.add("赠送礼物"); actions.add(MENU_GIVE_ITEM);
        labels.add("赠送宝箱盲盒"); actions.add(MENU_GIVE_CHEST);
        labels.add("复制"); actions.add(MENU_COPY);
        labels.add("加为好友"); actions.add(MENU_ADD_FRIEND);
        if (isAdmin && userId > 0 && userId != this.userId) {
            labels.add("撤回该消息"); actions.add(MSG_RECALL_MARKER);
            labels.add("禁言"); actions.add(MENU_MUTE_MARKER);
            labels.add("封禁账号"); actions.add(MENU_BAN_MARKER);
            labels.add("封禁IP"); actions.add(MENU_IPBAN_MARKER);
            labels.add("查看用户状态"); actions.add(MENU_STATUS_MARKER);
        }
        if (canRecharge && userId > 0 && userId != this.userId) {
            labels.add("充值银两"); actions.add(MENU_RECHARGE_SILVER);
            labels.add("充值金币"); actions.add(MENU_RECHARGE_GOLD);
        }
        if (canGiveChest && userId > 0 && userId != this.userId) {
            labels.add("发放宝箱盲盒"); actions.add(MENU_GRANT_CHEST);
        }
        if (canGrantMembership && userId > 0 && userId != this.userId) {
            labels.add("授权会员"); actions.add(MENU_PACKAGE_MARKER);
        }
        labels.add("查看资料"); actions.add(MENU_PLAYER_CARD_MARKER);

        // If the username is empty, the title falls back to a fixed prefix followed by the numeric
        // id, for example the prefix plus 42.
        String title = name.isEmpty() ? "用户" + userId : name;
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(labels.toArray(new String[0]), (dialog, which) ->
                        onMessageMenuSelected(actions, item, userId, name, position, id, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Runs the chosen action using values captured when the menu was built. Of these values, only
     * the recall branch uses position and the message id.
     */
    private void onMessageMenuSelected(List<Integer> actions, com.google.gson.JsonObject item, int userId, String name, int position, int id, DialogInterface dialog, int which) {
        // Each label in showMessageMenu has its action code at the same index, so which maps
        // straight to a code.
        int action = actions.get(which);
        if (action == MENU_MENTION) {
            String mentionName = JsonUtils.getStringField(item, "username");
            // The dialog is dismissed before mentionUser, which inserts the mention after a short
            // delay and opens the keyboard.
            dialog.dismiss();
            mentionUser(mentionName);
        } else if (action == MENU_PAT) {
            patUser(userId, name);
        } else if (action == MENU_GIVE_ITEM) {
            int targetId = JsonUtils.getInt(item, "user_id");
            // Refuses unknown senders and the current user, so a gift always has another real user
            // as its target.
            if (targetId <= 0 || targetId == this.userId) {
                ToastUtil.showToast(requireContext(), "无法向该用户赠送");
                return;
            }
            GiftSuppression.loadGiftable(requireContext(), apiService, JsonUtils.buildAuthHeader(requireContext()), "world", targetId, JsonUtils.getStringField(item, "username"));
        } else if (action == QUOTE_ACTION_MARKER) {
            quoteMessage(item);
        } else if (action == MENU_PLAYER_CARD_MARKER) {
            PlayerCardDialog.showPlayerCard((AppCompatActivity) requireActivity(), userId, name);
        } else if (action == MENU_GIVE_CHEST) {
            int targetId = JsonUtils.getInt(item, "user_id");
            // Same target check as the gift branch, applied before the chest flow starts.
            if (targetId <= 0 || targetId == this.userId) {
                ToastUtil.showToast(requireContext(), "无法向该用户赠送");
                return;
            }
            ChestGiftHelper.startGift(requireContext(), apiService, JsonUtils.buildAuthHeader(requireContext()), "world", targetId, JsonUtils.getStringField(item, "username"));
        } else if (action == MENU_COPY) {
            String content = JsonUtils.getStringField(item, "content");
            copyText(content);
        } else if (action == MENU_ADD_FRIEND) {
            // showAddFriendDialog runs its own login and self checks.
            int friendUserId = JsonUtils.getInt(item, "user_id");
            showAddFriendDialog(friendUserId, JsonUtils.getStringField(item, "username"));
        } else if (action == MSG_RECALL_MARKER) {
            // Admin recall goes through a confirmation dialog. The own-message recall path is
            // showRecallConfirm.
            showRecallDialog(position, id, name);
        } else if (action == MENU_MUTE_MARKER) {
            showMuteDialog(userId, name, 0);
        }
else if (action == MENU_BAN_MARKER) {
            // The ban call object is created here but is sent only if the user confirms in
            // showConfirmDialog. Cancelling leaves it unsent.
            showConfirmDialog("封禁账号", "确认封禁 " + (name.isEmpty() ? "用户" + userId : name) + " 的账号吗？对方将立即被踢下线且无法登录。",
                    apiService.worldAdminBanAccount(userId, "世界聊天违规"));
        } else if (action == MENU_IPBAN_MARKER) {
            // Same deferred-call pattern as the account ban, with the IP-ban endpoint.
            showConfirmDialog("封禁IP", "确认封禁 " + (name.isEmpty() ? "用户" + userId : name) + " 最近登录的 IP 吗？该网络下的账号将无法登录。",
                    apiService.worldAdminBanIp(userId, "世界聊天违规"));
        } else if (action == MENU_STATUS_MARKER) {
            showUserStatus(userId, name);
        } else if (action == MENU_PACKAGE_MARKER) {
            showPackageGrant(userId, name);
} else if (action == MENU_GRANT_CHEST) {
            showChestPicker(userId, name);
        } else if (action == MENU_RECHARGE_GOLD) {
            // Both recharge branches pass a currency code and its display name, so
            // showRechargeDialog and submitRecharge can share one flow.
            showRechargeDialog(userId, name.isEmpty() ? "用户" + userId : name, "gold", "金币");
        } else if (action == MENU_RECHARGE_SILVER) {
            showRechargeDialog(userId, name.isEmpty() ? "用户" + userId : name, "silver", "银两");
        }
    }

    /**
     * Second group of action codes. Their values need only be unique among all the codes, because
     * dispatch never compares them by order or range.
     */
    private static final int MENU_MUTE_MARKER = 11;
    private static final int MENU_BAN_MARKER = 15;
    private static final int MENU_IPBAN_MARKER = 17;
    private static final int MENU_STATUS_MARKER = 18;
    private static final int MENU_PACKAGE_MARKER = 19;

    private static final int MENU_GRANT_CHEST = 22;
    private static final int MENU_RECHARGE_SILVER = 21;
    private static final int MSG_RECALL_MARKER = 10;
    private static final int MENU_PAT = 6;
    private static final int QUOTE_ACTION_MARKER = 31;
    private static final int MENU_PLAYER_CARD_MARKER = 30;

    /**
     * Sets the four permission flags from the response's data object; each flag is true only when
     * its field equals 1. A failed call, or a response without a data object, leaves the flags as
     * they were, which is all false on a new fragment.
     */
    private void fetchAdminInfo() {
        apiService.worldAdminInfo().enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                com.google.gson.JsonObject body = response.body();
                if (body != null && body.has("data") && body.get("data").isJsonObject()) {
                    com.google.gson.JsonObject data = body.getAsJsonObject("data");
                    isAdmin = JsonUtils.getInt(data, "chat_admin") == 1;
                    canGrantMembership = JsonUtils.getInt(data, "package_auth") == 1;
                    canRecharge = JsonUtils.getInt(data, "recharge_auth") == 1;
                    canGiveChest = JsonUtils.getInt(data, "chest_grant") == 1;
                }
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Fetches chest templates, lists them, and passes the chosen template to showGiveItemDialog.
     * Each label shows the name, coin name and amount, followed by either the float range or a
     * no-float note.
     */
    private void showChestPicker(int targetId, String targetName) {
        if (!isUiReady()) return;
        apiService.worldAdminChestTemplates().enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                // The callback can arrive after the fragment is detached. Without this check,
                // requireContext would throw.
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                // A missing body or a data field that is not an array counts as failure, and the
                // toast shows the server's error text.
                if (body == null || !body.has("data") || !body.get("data").isJsonArray()) {
                    ToastUtil.showToast(requireContext(), "获取宝箱模板失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                com.google.gson.JsonArray array = body.getAsJsonArray("data");
                if (array.size() == 0) {
                    ToastUtil.showToast(requireContext(), "当前没有可发放的宝箱盲盒模板");
                    return;
                }
                List<com.google.gson.JsonObject> templates = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // The templates list stays index-aligned with labels, so templates.get(which)
                // returns the tapped template.
                for (int i = 0; i < array.size(); i++) {
                    com.google.gson.JsonObject t = array.get(i).getAsJsonObject();
                    templates.add(t);
                    StringBuilder label = new StringBuilder();
                    label.append(JsonUtils.getStringField(t, "name")).append("，")
                            .append(JsonUtils.getStringField(t, "coin_name")).append(" ")
                            .append(JsonUtils.getLong(t, "amount"));
                    int floatPercent = JsonUtils.getInt(t, "float_percent");
                    // Shows a float range only for a positive percent. For example, 10 with
                    // range_low 90 and range_high 110 appends "±10%，90 ~ 110"; 0 or a negative
                    // value appends the no-float note.
                    if (floatPercent > 0) {
                        label.append("（开箱浮动 ±").append(floatPercent).append("%，")
                                .append(JsonUtils.getLong(t, "range_low")).append(" ~ ")
                                .append(JsonUtils.getLong(t, "range_high")).append("）");
                    } else {
                        label.append("（不浮动）");
                    }
                    labels.add(label.toString());
                }
                // Computed once so the dialog title and the later confirmation show the same name.
                String displayName = targetName.isEmpty() ? "用户" + targetId : targetName;
                new AlertDialog.Builder(requireContext())
                        .setTitle("给 " + displayName + " 发放宝箱盲盒")
                        .setItems(labels.toArray(new String[0]), (dialog, which) ->
                                showGiveItemDialog(targetId, displayName, templates.get(which)))
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "获取宝箱模板失败：" + t.getMessage());
            }
        });
    }

    /**
     * Opens a number-only input preset to 1. The value is parsed and clamped to 1–1000 only when
     * the positive button is pressed, in showSendItemConfirm.
     */
    private void showGiveItemDialog(int targetId, String targetName, com.google.gson.JsonObject template) {
        if (!isUiReady()) return;
        int templateId = JsonUtils.getInt(template, "id");
        String templateName = JsonUtils.getStringField(template, "name");
        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("1");
        input.setHint("1~1000");
        input.setContentDescription("发放数量输入框");
        input.setTextSize(15f);
        new AlertDialog.Builder(requireContext())
                .setTitle("发放数量")
                .setMessage("给 " + targetName + " 发放「" + templateName + "」，请输入数量（1~1000）。")
                .setView(input)
                .setPositiveButton("确认发放", (dialog, which) ->
                        showSendItemConfirm(input, targetName, templateName, targetId, templateId, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Lists membership packages. Tapping one sends the grant request at once, with no second
     * confirmation, and the result is shown as a toast.
     */
    private void showPackageGrant(int targetId, String targetName) {
        if (!isUiReady()) return;
        apiService.worldAdminPackages().enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                if (body == null || !body.has("data") || !body.get("data").isJsonArray()) {
                    ToastUtil.showToast(requireContext(), "获取会员套餐失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                com.google.gson.JsonArray array = body.getAsJsonArray("data");
                if (array.size() == 0) {
                    ToastUtil.showToast(requireContext(), "当前没有可授权的会员套餐");
                    return;
                }
                List<String> labels = new ArrayList<>();
                List<Integer> ids = new ArrayList<>();
                // ids stays index-aligned with labels, so ids.get(which) is the tapped package.
                for (int i = 0; i < array.size(); i++) {
                    com.google.gson.JsonObject p = array.get(i).getAsJsonObject();
                    labels.add(JsonUtils.getStringField(p, "title"));
                    ids.add(JsonUtils.getInt(p, "id"));
                }
                String displayName = targetName.isEmpty() ? "用户" + targetId : targetName;
                new AlertDialog.Builder(requireContext())
                        .setTitle("授权会员套餐")
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                            int packageId = ids.get(which);
                            apiService.worldAdminGrantPackage(targetId, packageId)
                                    .enqueue(new Callback<com.google.gson.JsonObject>() {
                                        @Override
                                        public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                                            if (!isUiReady()) return;
                                            com.google.gson.JsonObject body = response.body();
                                            ToastUtil.showToast(requireContext(), JsonUtils.isSuccess(body)
                                                    ? "已为 " + displayName + " 授权会员" : JsonUtils.parseErrorMessage(body));
                                        }
                                        @Override
                                        public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                                            if (!isUiReady()) return;
                                            ToastUtil.showToast(requireContext(), "授权失败：" + t.getMessage());
                                        }
                                    });
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "获取会员套餐失败：" + t.getMessage());
            }
        });
    }

    /**
     * Queries one user's moderation status and shows it as multi-line text in a dialog. The query
     * never changes any state.
     */
    private void showUserStatus(int targetId, String targetName) {
        if (!isUiReady()) return;
        apiService.worldAdminTarget(targetId).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                if (body == null || !body.has("data") || !body.get("data").isJsonObject()) {
                    ToastUtil.showToast(requireContext(), "查询失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                com.google.gson.JsonObject t = body.getAsJsonObject("data");
                StringBuilder msg = new StringBuilder();
                msg.append("用户：").append(JsonUtils.getStringField(t, "username"));
                msg.append("（ID:").append(targetId).append("）\n");
                msg.append("账号状态：").append(JsonUtils.getStringField(t, "status_text")).append("\n");
                // A missing or non-primitive muted field is treated as not muted.
                if (t.get("muted") != null && t.get("muted").isJsonPrimitive() && t.get("muted").getAsBoolean()) {
                    msg.append("禁言状态：已禁言");
                    // One special mute_until value shows a permanent marker; any other value is
                    // shown as the end time.
                    if ("永久".equals(JsonUtils.getStringField(t, "mute_until"))) {
                        msg.append("（永久）");
                    } else {
                        msg.append("，至 ").append(JsonUtils.getStringField(t, "mute_until"));
                    }
                    msg.append("\n");
                } else {
                    msg.append("禁言状态：未禁言\n");
                }
                msg.append("设备：").append(JsonUtils.getStringField(t, "device_status_text"));
                String deviceId = JsonUtils.getStringField(t, "device_id");
                // Shows at most the first 12 characters of the device id followed by an ellipsis.
                // For example, a 20-character id shows characters 0–11, and a 5-character id is
                // shown whole.
                if (!deviceId.isEmpty()) msg.append("（").append(deviceId.substring(0, Math.min(12, deviceId.length()))).append("…）");
                msg.append("\n");
                // An empty last_ip falls back to a placeholder word.
                msg.append("最近登录IP：").append(JsonUtils.getStringField(t, "last_ip").isEmpty() ? "未知" : JsonUtils.getStringField(t, "last_ip"));
                new AlertDialog.Builder(requireContext())
                        .setTitle("用户状态")
                        .setMessage(msg.toString())
                        .setPositiveButton("知道了", null)
                        .show();
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "查询失败：" + t.getMessage());
            }
        });
    }

    /**
     * Builds the label from minutes using whole units with integer division. For example, 0 gives
     * the permanent label, 45 gives 45 minutes, 90 gives 1 hour, and 2880 gives 2 days. The menu
     * in this class only passes 0.
     */
    private void showMuteDialog(int targetId, String targetName, int minutes) {
        String label;
        if (minutes == 0) label = "永久禁言";
        else label = "禁言 " + (minutes >= 1440 ? (minutes / 1440) + " 天"
                : (minutes >= 60 ? (minutes / 60) + " 小时" : minutes + " 分钟"));
        showConfirmDialog(label,
                "确认对 " + (targetName.isEmpty() ? "用户" + targetId : targetName) + " 执行" + label + "吗？",
                apiService.worldAdminMute(targetId, minutes, "世界聊天违规"));
    }

    /**
     * Receives a call that has not been sent yet and enqueues it only from the positive button,
     * through onConfirmCall. If the UI is not ready, no dialog is shown and the call is never
     * sent.
     */
    private void showConfirmDialog(String title, String message, Call<com.google.gson.JsonObject> call) {
        if (!isUiReady()) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确认", (dialog, which) -> onConfirmCall(call, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Admin recall through worldAdminRecall. onConfirmCall only shows a toast, so the local list
     * changes only when onChatRecalled delivers the recall.
     */
    private void showRecallDialog(int position, int messageId, String targetName) {
        String who = targetName.isEmpty() ? "该用户" : targetName;
        showConfirmDialog("撤回消息",
                "确认以管理员身份撤回 " + who + " 的这条消息吗？撤回后所有人都看不到。",
                apiService.worldAdminRecall(messageId));
    }

    /**
     * Recall of the user's own message. Unlike the admin path, a success response removes the
     * message locally at once.
     */
    private void recallMessage(int messageId) {
        apiService.worldChatRecall(messageId).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                if (!JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(requireContext(), "撤回失败：" + JsonUtils.parseErrorMessage(body));
                    return;
                }
                removeMessage(messageId);
                ToastUtil.showToast(requireContext(), "已撤回");
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "撤回失败：" + t.getMessage());
            }
        });
    }

    /**
     * Requires a known current user; with userId 0, no message counts as the user's own, even if a
     * sender id is 0.
     */
    private boolean isMine(com.google.gson.JsonObject item) {
        int senderId = JsonUtils.getInt(item, "user_id");
        return userId > 0 && senderId == userId;
    }

    /**
     * Renders messages. Stable ids let RecyclerView keep rows matched to messages across
     * notifyDataSetChanged calls.
     */
    private class WorldChatAdapter extends RecyclerView.Adapter<WorldChatAdapter.ChatViewHolder> {
        WorldChatAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public long getItemId(int position) {
            com.google.gson.JsonObject item = messages.get(position);
            long id = item == null ? 0 : JsonUtils.getInt(item, "id");
            return id > 0 ? id : position;
        }

        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position) {
            com.google.gson.JsonObject item = messages.get(position);
            TextView contentView = holder.contentView;
            LinearLayout bubbleLayout = holder.bubbleLayout;
            boolean isMine = isMine(item);
            String messageType = JsonUtils.getStringField(item, "message_type");
            com.google.gson.JsonObject extra = parseExtra(item);
            int duration = extra != null ? JsonUtils.getIntOrDefault(extra, "duration", 0) : 0;
            // The heard marker applies only to other users' voice messages, and isVoicePlayed may
            // load the stored ids on first use.
            boolean played = "voice".equals(messageType) && !isMine
                    && isVoicePlayed(JsonUtils.getInt(item, "id"));
            String quoteName = JsonUtils.getStringField(item, "quote_name");
            String quoteSnippet = JsonUtils.getStringField(item, "quote_text");
            String quoteLine = "";
            String quoteTtsLine = "";
            // A quote is shown only when both the name and the snippet are present. Snippets
            // longer than 30 characters are cut to 30 plus an ellipsis; for example, a
            // 45-character quote keeps its first 30.
            if (!quoteName.isEmpty() && !quoteSnippet.isEmpty()) {
                if (quoteSnippet.length() > 30) quoteSnippet = quoteSnippet.substring(0, 30) + "…";
                quoteLine = "\n引用 " + quoteName + "：" + quoteSnippet;
                quoteTtsLine = "，引用" + quoteName + "：" + quoteSnippet;
            }
            if ("voice".equals(messageType)) {
                String url = extra != null ? JsonUtils.getStringField(extra, "url") : "";
                int msgId = JsonUtils.getInt(item, "id");
                // A clip in loadingVoiceIds shows the playing text in place of its duration, until
                // a download, error or completion path removes the id and calls notifyItemChanged.
                boolean loading = loadingVoiceIds.contains(msgId);
                contentView.setText(loading
                        ? "🎤 播放中…"
                        : "🎤 语音 " + duration + "″" + (played ? "（已听）" : "") + quoteLine);
                // The same play listener goes on both the text and the whole row, so a tap
                // anywhere on the row plays the clip.
                View.OnClickListener play = v -> onVoiceClick(msgId, url, v);
                contentView.setClickable(true);
                contentView.setOnClickListener(play);
                holder.itemView.setOnClickListener(play);
            } else {
                String content = JsonUtils.getStringField(item, "content");
                contentView.setText(content + quoteLine);
                // Only the first URL found by LinkUtils.extractUrl opens on tap; text without a
                // URL clears the listeners below.
                String link = LinkUtils.extractUrl(content);
                if (link != null) {
                    View.OnClickListener openLink = v -> LinkUtils.openUrl(v.getContext(), link);
                    contentView.setClickable(true);
                    contentView.setOnClickListener(openLink);
                    holder.itemView.setOnClickListener(openLink);
                } else {
                    contentView.setClickable(false);
                    contentView.setOnClickListener(null);
                    holder.itemView.setOnClickListener(null);
                }
            }
            // The user's own bubbles are right-aligned in one color, and other users' bubbles are
            // left-aligned in another.
            if (isMine) {
                bubbleLayout.setGravity(Gravity.END);
                contentView.setBackgroundColor(0xFF6750A4);
            } else {
                bubbleLayout.setGravity(Gravity.START);
                contentView.setBackgroundColor(0xFF2E2940);
            }
            String username = JsonUtils.getStringField(item, "username");
            String outfit = JsonUtils.getStringField(item, "outfit");
            String outfitSuffix = outfit.isEmpty() ? "" : "，" + outfit;
            // The visible name adds the outfit after a comma. For example, user "Ann" with outfit
            // "X" shows "Ann，X", and the spoken form joins them directly before the speech verb.
            String name = isMine ? "我" + outfitSuffix : (username.isEmpty() ? "对方" : username) + outfitSuffix;
            String speaker = isMine ? "我" + outfit + "说" : (username.isEmpty() ? "对方说" : username + outfit + "说");
            // Voice messages are announced by duration and heard state, and text messages by their
            // content. Either form then gets the quote text.
            String spoken = "voice".equals(messageType)
                    ? speaker + "，" + "语音消息" + duration + "秒"
                    + (played ? "，已听" : "") + quoteTtsLine
                    : speaker + "，" + JsonUtils.getStringField(item, "content") + quoteTtsLine;
            String timeRaw = JsonUtils.getStringField(item, "create_time");
            String timeText = JsonUtils.formatClockTime(timeRaw);
            // The whole description sits on the bubble, and the name and text views are hidden
            // from accessibility so a screen reader reads each message once, with the clock time
            // when one is available.
            bubbleLayout.setContentDescription(timeText.isEmpty() ? spoken : spoken + "，" + timeText);
            holder.nameView.setText(name);
            holder.nameView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            contentView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Long-press is set on both the row and the text, because the clickable text would
            // otherwise take the gesture.
            View.OnLongClickListener longPress = v -> onItemLongClick(holder, v);
            holder.itemView.setOnLongClickListener(longPress);
            contentView.setLongClickable(true);
            contentView.setOnLongClickListener(longPress);
        }

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_world_message, parent, false);
            return new ChatViewHolder(view);
        }

        /**
         * autoPlayNext is true only when the tapped clip is unheard. Tapping an unheard clip
         * therefore goes on through later unheard clips, while replaying a heard clip stops after
         * it.
         */
        private void onVoiceClick(int msgId, String url, View v) {
            autoPlayNext = !isVoicePlayed(msgId);
            playVoice(url, indexOfMessageId(msgId));
        }

        /**
         * Reads the holder's current adapter position, not the position from the last bind, so
         * messages inserted since then cannot redirect the action. Returning true consumes the
         * long press even when the holder is unbound.
         */
        private boolean onItemLongClick(ChatViewHolder holder, View v) {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return true;
            com.google.gson.JsonObject itemData = messages.get(pos);
            if (isMine(itemData)) {
                showRecallConfirm(pos, JsonUtils.getInt(itemData, "id"));
            } else {
                showMessageMenu(pos, itemData, v);
            }
            return true;
        }

        final class ChatViewHolder extends RecyclerView.ViewHolder {
            final TextView contentView;
            final TextView nameView;
            final LinearLayout bubbleLayout;
            ChatViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.text_world_message);
                nameView = itemView.findViewById(R.id.text_world_name);
                bubbleLayout = itemView.findViewById(R.id.layout_world_bubble);
            }
        }
    }

    // Tapping the voice message that is currently loading/playing stops it instead.
    private void playVoice(String url, int position) {
        // The clip is found through the message at the given position, so a stale position that is
        // out of range, or a message without an id, does nothing.
        Context ctx = getContext();
        if (ctx == null || position < 0 || position >= messages.size()) return;
        int voiceId = JsonUtils.getInt(messages.get(position), "id");
        if (voiceId <= 0) return;
        if (url == null || url.isEmpty()) {
            ToastUtil.showToast(ctx, "语音地址无效");
            return;
        }
        // Second tap while the clip is downloading or playing. The id is marked failed so a
        // download still running is dropped when it finishes; then the player is released, the row
        // is redrawn and background music resumes.
        if (loadingVoiceIds.contains(voiceId)) {
            failedVoiceIds.add(voiceId);
            if (player != null) {
                player.release();
                player = null;
            }
            loadingVoiceIds.remove(voiceId);
            int errIdx = indexOfMessageId(voiceId);
            if (errIdx >= 0 && adapter != null) adapter.notifyItemChanged(errIdx);
            BackgroundMusicManager.get(requireContext()).resumeBgm();
            return;
        }
        // A relative URL is joined to the base string from ApiClient.url after dropping one
        // leading slash. For example, "/voice/a.opus" becomes the base plus "voice/a.opus", while
        // an http or https URL is used as it is.
        String fullUrl = url.startsWith("http") ? url
                : ApiClient.url("https://203.0.113.10:18888/") + (url.startsWith("/") ? url.substring(1) : url);
        // Any other clip that is loading or playing is cancelled first.
        stopPlayback();
        // Clears an old cancellation mark for this id, so this new attempt is not dropped when its
        // download finishes.
        failedVoiceIds.remove(voiceId);
        loadingVoiceIds.add(voiceId);
        int idx = indexOfMessageId(voiceId);
        if (idx >= 0 && adapter != null) adapter.notifyItemChanged(idx);

        // The timestamp makes each file name unique, and voiceFileSuffix keeps a known audio
        // extension so MediaPlayer can detect the format.
        File tempFile = new File(requireContext().getCacheDir(),
                "voice_" + System.currentTimeMillis() + voiceFileSuffix(url));
        // execute() in downloadVoice blocks, so it runs on a new plain thread instead of the main
        // thread.
        new Thread(() -> downloadVoice(fullUrl, tempFile, voiceId, ctx)).start();
    }

    /**
     * Runs on the worker thread. It builds a client with 10-second connect and 15-second read
     * timeouts, copies the body to destFile in 8 KB chunks, and posts the outcome to the UI
     * thread. If the fragment has no activity by then, the outcome is not delivered.
     */
    private void downloadVoice(String url, File destFile, int voiceId, Context ctx) {
        try {
            OkHttpClient client = ClientBuilderConfigurer.configure(new OkHttpClient.Builder())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            okhttp3.Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx status or a missing body becomes an IOException, so the catch below sends
            // it down the same error path as network failures.
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream is = response.body().byteStream();
                 FileOutputStream fos = new FileOutputStream(destFile)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            }
            response.close();
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(() -> onVoiceDownloaded(voiceId, destFile));
        } catch (Exception e) {
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(() -> onVoiceDownloadError(voiceId, ctx, e));
        }
    }

    private void onVoiceDownloaded(int voiceId, File file) {
        // Playback was cancelled while the file was downloading.
        if (failedVoiceIds.remove(voiceId)) return;
        // Getting here means the id is still in loadingVoiceIds, which playVoiceFile keeps until
        // completion or error.
        playVoiceFile(file, voiceId);
    }

    /**
     * Clears both markers so the row goes back to its normal label, then reports the download
     * error text.
     */
    private void onVoiceDownloadError(int voiceId, Context ctx, Exception e) {
        failedVoiceIds.remove(voiceId);
        loadingVoiceIds.remove(voiceId);
        int idx = indexOfMessageId(voiceId);
        if (idx >= 0 && adapter != null) adapter.notifyItemChanged(idx);
        ToastUtil.showToast(ctx, "语音下载失败：" + e.getMessage());
    }

    /**
     * prepareAsync keeps preparation off the main thread, and playback starts only from the
     * prepared callback. The listeners capture voiceId, so each callback updates the row of the
     * clip it belongs to.
     */
    private void playVoiceFile(File file, int voiceId) {
        Context ctx = getContext();
        try {
            // Releases any previous player before creating a new one, so at most one MediaPlayer
            // is held in the player field.
            if (player != null) { player.release(); player = null; }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(mp -> startPlayback(mp));
            player.setOnErrorListener((mp, what, extra) -> onVoiceError(voiceId, ctx, mp, what, extra));
            player.setOnCompletionListener(mp -> onVoiceCompleted(voiceId, mp));
            player.prepareAsync();
        } catch (Exception e) {
            failedVoiceIds.remove(voiceId);
            loadingVoiceIds.remove(voiceId);
            int idx = indexOfMessageId(voiceId);
            if (idx >= 0 && adapter != null) adapter.notifyItemChanged(idx);
            if (ctx != null) ToastUtil.showToast(ctx, "播放失败：" + e.getMessage());
        }
    }

    /**
     * Background music is paused only once the clip is ready, so it is not interrupted for a clip
     * that fails to prepare.
     */
    private void startPlayback(MediaPlayer mp) {
        BackgroundMusicManager.get(requireContext()).pauseBgm();
        mp.start();
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so the completion listener is not
     * called as well. Without it, the clip would be marked as heard.
     */
    private boolean onVoiceError(int voiceId, Context ctx, MediaPlayer mp, int what, int extra) {
        failedVoiceIds.remove(voiceId);
        loadingVoiceIds.remove(voiceId);
        int idx = indexOfMessageId(voiceId);
        if (idx >= 0 && adapter != null) adapter.notifyItemChanged(idx);
        if (ctx != null) ToastUtil.showToast(ctx, "语音播放失败");
        mp.release();
        // The field is cleared only if it still holds this player, because a newer clip may have
        // replaced it.
        if (player == mp) player = null;
        BackgroundMusicManager.get(requireContext()).resumeBgm();
        return true;
    }

    /**
     * Marks the clip as heard and resets its row. It then looks up the position again, because
     * messages may have been added or removed during playback.
     */
    private void onVoiceCompleted(int voiceId, MediaPlayer mp) {
        failedVoiceIds.remove(voiceId);
        loadingVoiceIds.remove(voiceId);
        markVoicePlayed(voiceId);
        int idx = indexOfMessageId(voiceId);
        if (idx >= 0 && adapter != null) adapter.notifyItemChanged(idx);
        mp.release();
        if (player == mp) player = null;
        BackgroundMusicManager.get(requireContext()).resumeBgm();
        int nextPos = indexOfMessageId(voiceId);
        // Moves on only if the clip is still in the list and the tap that started the chain was on
        // an unheard clip.
        if (nextPos >= 0 && autoPlayNext) playNextVoice(nextPos);
    }

    /**
     * Scans forward from the finished clip and plays the first later voice message that is from
     * another user, unheard, and has a URL. For example, finishing position 3 checks 4, 5 and
     * onward, stopping at the first match.
     */
    private void playNextVoice(int fromPosition) {
        for (int i = fromPosition + 1; i < messages.size(); i++) {
            com.google.gson.JsonObject next = messages.get(i);
            if (!"voice".equals(JsonUtils.getStringField(next, "message_type"))) continue;
            if (isMine(next)) continue;
            if (isVoicePlayed(JsonUtils.getInt(next, "id"))) continue;
            com.google.gson.JsonObject nextExtra = parseExtra(next);
            String nextUrl = nextExtra != null ? JsonUtils.getStringField(nextExtra, "url") : "";
            if (nextUrl.isEmpty()) continue;
            playVoice(nextUrl, i); break;
        }
    }

    /**
     * Loads the stored ids on first use. Without a context it returns false and leaves
     * playedLoaded unset, so a later call can still load them. Ids of 0 or below are never treated
     * as heard.
     */
    private boolean isVoicePlayed(int msgId) {
        if (msgId <= 0) return false;
        if (!playedLoaded) {
            Context ctx = getContext();
            if (ctx == null) return false;
            playedLoaded = true;
            playedVoiceIds.clear();
            playedVoiceIds.addAll(Prefs.getPlayedVoiceIds(ctx, getChatKey()));
        }
        return playedVoiceIds.contains(msgId);
    }

    /**
     * Writes to memory and to Prefs only once per id, since an id that is already heard returns
     * early.
     */
    private void markVoicePlayed(int msgId) {
        if (msgId <= 0 || isVoicePlayed(msgId)) return;
        Context ctx = getContext();
        if (ctx == null) return;
        playedVoiceIds.add(msgId);
        Prefs.addPlayedVoiceId(ctx, getChatKey(), msgId);
    }

    /**
     * Linear search, returning -1 for a missing or non-positive id. Callers check for -1 before
     * using the index.
     */
    private int indexOfMessageId(int messageId) {
        if (messageId <= 0) return -1;
        for (int i = 0; i < messages.size(); i++) {
            if (JsonUtils.getInt(messages.get(i), "id") == messageId) return i;
        }
        return -1;
    }

    /**
     * Removes the query string, then keeps the extension only if it is one of five known audio
     * types. For example, "a/b.OGG?x=1" gives ".ogg", "a/b.m4a" gives ".dat", and null gives
     * ".dat".
     */
    private String voiceFileSuffix(String url) {
        if (url == null) return ".dat";
        String clean = url.split("\\?")[0];
        int dot = clean.lastIndexOf('.');
        if (dot > 0) {
            String ext = clean.substring(dot).toLowerCase();
            if (ext.equals(".wav") || ext.equals(".opus") || ext.equals(".ogg")
                    || ext.equals(".amr") || ext.equals(".mp3")) {
                return ext;
            }
        }
        return ".dat";
    }

    /**
     * Requires a logged-in user and another user as target. The pat sound plays locally before the
     * server answers, and the result is shown as a toast.
     */
    private void patUser(int targetId, String targetName) {
        if (!isUiReady()) return;
        int myId = userId;
        if (myId <= 0) {
            ToastUtil.showToast(requireContext(), "请先登录");
            return;
        }
        if (targetId <= 0 || targetId == myId) {
            ToastUtil.showToast(requireContext(), "不能拍自己");
            return;
        }
        String displayName = (targetName != null && !targetName.isEmpty()) ? targetName : "ID " + targetId;
        SoundManager.getInstance(requireContext()).playById(EventCodes.PAT_SOUND);
        apiService.worldPat(targetId).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                if (JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(requireContext(), "已拍一拍 " + displayName);
                } else {
                    ToastUtil.showToast(requireContext(), JsonUtils.parseErrorMessage(body));
                }
            }

            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "网络错误：" + t.getMessage());
            }
        });
    }

    /**
     * True when another user's message carries an extra JSON object whose pat_to equals the
     * current user's id. Malformed JSON, or a pat_to that is not numeric, makes getAsInt or the
     * parse throw, which returns false.
     */
    private boolean isPatToMe(com.google.gson.JsonObject item) {
        if (userId <= 0) return false;
        int senderId = JsonUtils.getInt(item, "user_id");
        if (senderId == userId) return false;
        String extraStr = JsonUtils.getStringField(item, "extra");
        if (extraStr == null || extraStr.isEmpty()) return false;
        try {
            com.google.gson.JsonObject extraObj = JsonParser.parseString(extraStr).getAsJsonObject();
            return extraObj.has("pat_to")
                    && extraObj.get("pat_to").isJsonPrimitive()
                    && extraObj.get("pat_to").getAsInt() == userId;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isMentioningMe(com.google.gson.JsonObject item) {
        String myName = Prefs.getUsername(requireContext());
        if (myName == null || myName.trim().isEmpty()) return false;
        String messageType = JsonUtils.getStringField(item, "message_type");
        // An empty type is replaced by the text type before the comparison.
        if (!"text".equals(messageType == null || messageType.isEmpty() ? "text" : messageType)) return false;
        String content = JsonUtils.getStringField(item, "content");
        if (content == null || content.isEmpty()) return false;
        String target = myName.trim();
        Matcher matcher = MENTION_PATTERN.matcher(content);
        while (matcher.find()) {
            if (target.equals(matcher.group(1))) return true;
        }
        return false;
    }

    private void onIncomingMessage(com.google.gson.JsonObject item) {
        // Nothing is announced until the first history load has finished (historyLoaded), so the
        // backlog is never treated as new. Own messages never make a sound or count as unread.
        if (!isUiReady() || !historyLoaded) return;
        // The user's own messages come back through the push or poll after sending, and are
        // ignored here.
        int senderId = JsonUtils.getInt(item, "user_id");
        if (userId > 0 && senderId == userId) return;
        // A message is not counted as unread when the chat is visible and scrolled to the bottom,
        // since the user can already see it.
        boolean suppressUnread = chatVisible && autoScroll;
        boolean mentionMe = isMentioningMe(item);
        boolean patToMe = isPatToMe(item);
        if (chatVisible) {
            if (Prefs.getWorldMsgSound(requireContext())) {
                // When the sound preference is on, pat takes priority over mention, and mention
                // over the plain pop.
                if (patToMe) SoundManager.getInstance(requireContext()).playById(EventCodes.PAT_SOUND);
                else if (mentionMe) SoundManager.getInstance(requireContext()).playById(EventCodes.MENTION_SOUND);
                else SoundManager.getInstance(requireContext()).playPop();
            }
            if (readAloud && Prefs.getTtsEnabled(requireContext())) speakMessage(item);
        } else {
            if (Prefs.getWorldMsgSound(requireContext())) {
                if (patToMe) SoundManager.getInstance(requireContext()).playById(EventCodes.PAT_SOUND);
                else if (mentionMe) SoundManager.getInstance(requireContext()).playById(EventCodes.MENTION_SOUND);
                else {
                    // The plain pop is throttled while hidden: at least 1200 ms apart in the
                    // foreground and 3000 ms in the background. For example, in the foreground,
                    // messages at 0, 500 and 1300 ms pop at 0 and 1300.
                    long now = System.currentTimeMillis();
                    long interval = KaixinApplication.isAppInForeground ? 1200 : 3000;
                    if (now - lastPopTime >= interval) {
                        lastPopTime = now;
                        SoundManager.getInstance(requireContext()).playPop();
                    }
                }
            }
            // While hidden, messages are read aloud only with the app in the foreground,
            // read-aloud and TTS enabled, and the narrate scope set to 1.
            if (KaixinApplication.isAppInForeground
                    && Prefs.getWorldChatReadAloud(requireContext())
                    && Prefs.getChatMsgNarrateScope(requireContext()) == 1
                    && Prefs.getTtsEnabled(requireContext())) {
                speakMessage(item);
            }
        }
        if (!suppressUnread) {
            // Records the first unread id only at the start of a run, so scrollToFirstUnread goes
            // to the oldest unseen message.
            if (unreadCount == 0) firstUnreadId = JsonUtils.getInt(item, "id");
            unreadCount++;
            refreshUnreadBadge();
            // The host listener is told only while hidden. When visible, the in-list badge alone
            // shows the count.
            if (!chatVisible) notifyUnreadListener();
        }
    }

    /**
     * Builds the spoken line from speaker, content and an untruncated quote. Unlike the row
     * description, a missing name uses a placeholder followed by the outfit.
     */
    private void speakMessage(com.google.gson.JsonObject item) {
        String username = JsonUtils.getStringField(item, "username");
        String outfit = JsonUtils.getStringField(item, "outfit");
        String speaker = username.isEmpty() ? "对方" + outfit + "说" : username + outfit + "说";
        String content = JsonUtils.getStringField(item, "content");
        String quoteName = JsonUtils.getStringField(item, "quote_name");
        String quoteSnippet = JsonUtils.getStringField(item, "quote_text");
        String quoteTtsLine = "";
        if (!quoteName.isEmpty() && !quoteSnippet.isEmpty()) {
            quoteTtsLine = "，引用" + quoteName + "：" + quoteSnippet;
        }
        Activity activity = getActivity();
        if (activity == null) return;
        final String finalQuoteTtsLine = quoteTtsLine;
        activity.runOnUiThread(() -> speakText(speaker, content, finalQuoteTtsLine));
    }

    /**
     * Speech is queued, not interrupting, so several messages in a row are read in order.
     */
    private void speakText(String speaker, String content, String quoteTtsLine) {
        if (!isUiReady()) return;
        TtsManager.getInstance(requireContext()).speakQueued(speaker + " " + content + quoteTtsLine);
    }

    private void notifyUnreadListener() {
        if (unreadListener != null) unreadListener.onUnreadChanged(unreadCount);
    }

    /**
     * Shows either the text input and send button or the hold-to-talk button, and switches the
     * toggle icon and its accessibility label to match.
     */
    private void updateInputMode() {
        Context ctx = getContext();
        if (ctx == null) return;
        if (voiceMode) {
            inputEdit.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.VISIBLE);
            voiceToggleButton.setImageResource(android.R.drawable.ic_menu_edit);
            voiceToggleButton.setContentDescription("切换到文字输入");
        } else {
            inputEdit.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.GONE);
            voiceToggleButton.setImageResource(android.R.drawable.ic_btn_speak_now);
            voiceToggleButton.setContentDescription("切换到语音输入");
        }
    }

    /**
     * The mode is saved in Prefs so onCreateView restores it next time.
     */
    private void toggleVoiceMode() {
        voiceMode = !voiceMode;
        Prefs.setVoiceInputMode(requireContext(), voiceMode);
        updateInputMode();
    }

    // With a screen reader, recording stops once the voice button loses accessibility focus.
    private void setupAccessibility() {
        // Overrides sendAccessibilityEvent to watch focus events on voiceButton. super runs first
        // so normal accessibility dispatch is unchanged.
        voiceButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            private void checkFocusLoss() {
                if (recording && focusSeenWhileRecording && !voiceButton.isAccessibilityFocused()) {
                    stopRecording(false);
                }
            }
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                if (eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    // focusSeenWhileRecording means the button has received accessibility focus since
                    // recording began.
                    focusSeenWhileRecording = true;
                } else if (eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                    if (recording && screenReaderGesture) {
                        // Waits 300 ms before checking, so focus that returns to the button within
                        // that time does not stop the recording.
                        recordHandler.postDelayed(this::checkFocusLoss, 300);
                    }
                }
            }
        });
    }

    /**
     * The label is left alone in screen-reader mode. stopRecording likewise restores it only when
     * wasScreenReaderGesture is false.
     */
    private void showReleaseHint() { if (screenReaderGesture) return; voiceButton.setText("松开 发送（上滑取消）"); }

    /**
     * There are two input styles. Without a screen reader, a press starts recording at once,
     * sliding off the button cancels, and lifting sends. With a screen reader (screenReaderGesture true),
     * recording needs a 280 ms hold or a quick second down. Once recording has started, any down
     * that is not such a quick follow-up stops and sends.
     */
    private boolean handleVoiceTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                long now = System.currentTimeMillis();
                // A second down within 500 ms of the previous one counts as a double tap. For
                // example, downs at 1000 and 1400 ms give true, while 1000 and 1600 ms give false.
                boolean inDoubleTap = lastTouchTime > 0 && (now - lastTouchTime) <= 500;
                if (recording) {
                    // In screen-reader mode, the second half of a double tap is absorbed while
                    // recording, so the tap that may have started recording does not end it at
                    // once.
                    if (screenReaderGesture && inDoubleTap) { lastTouchTime = now; return true; }
                    stopRecording(false); return true;
                }
                // screenReaderGesture records which style this gesture uses. Only stopRecording clears
                // it.
                screenReaderGesture = JsonUtils.isTalkBackActive(requireContext());
                lastTouchTime = now;
                if (!screenReaderGesture) { startRecording(); return true; }
                // A quick second down starts recording at once and cancels the pending 280 ms hold
                // timer. A single down only arms that timer.
                if (inDoubleTap) { recordHandler.removeCallbacks(longPressRunnable); startRecording(); }
                else { recordHandler.postDelayed(longPressRunnable, 280); }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // In normal mode, sliding outside the button cancels the recording. Raw screen
                // coordinates are compared with the button's on-screen rectangle.
                if (recording && !screenReaderGesture) {
                    Rect rect = new Rect();
                    voiceButton.getGlobalVisibleRect(rect);
                    if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) stopRecording(true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                recordHandler.removeCallbacks(longPressRunnable);
                // A cancelled gesture discards the recording in normal mode but sends it in
                // screen-reader mode.
                if (recording) stopRecording(!screenReaderGesture);
                return true;
            case MotionEvent.ACTION_UP:
                recordHandler.removeCallbacks(longPressRunnable);
                // In screen-reader mode a later down stops the recording, not this lift.
                if (recording && !screenReaderGesture) stopRecording(false);
                return true;
            default: return false;
        }
    }

    /**
     * Stops any voice playback first. Without the record-audio permission it only requests it, and
     * onRequestPermissionsResult decides whether to retry.
     */
    private void startRecording() {
        if (recording) return;
        stopPlayback();
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 2002 is matched in onRequestPermissionsResult, which calls
            // startRecording again when permission is granted in screen-reader mode.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2002);
            return;
        }
        // focusSeenWhileRecording is re-armed only by an accessibility-focus event after this point. Focus
        // loss is therefore checked only once the screen reader has focused the button during this
        // recording.
        focusSeenWhileRecording = false;
        scheduleAccessibilityCheck();
        // Ogg/Opus recording is tried on Android 10 and later. If it fails there, or on older
        // versions, AMR-NB is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (startRecordingOpus()) return;
        }
        startRecordingAmr();
    }

    /**
     * Cancels both playing and downloading clips. Loading ids move to failedVoiceIds so finished
     * downloads are dropped, every row is redrawn because several may change, and background music
     * resumes only if something was playing.
     */
    private void stopPlayback() {
        boolean wasPlaying = player != null || !loadingVoiceIds.isEmpty();
        if (!loadingVoiceIds.isEmpty()) {
            failedVoiceIds.addAll(loadingVoiceIds);
            loadingVoiceIds.clear();
        }
        if (player != null) {
            try { player.release(); } catch (Exception ignored) { }
            player = null;
        }
        if (wasPlaying) {
            if (adapter != null) adapter.notifyDataSetChanged();
            if (isUiReady()) BackgroundMusicManager.get(requireContext()).resumeBgm();
        }
    }

    /**
     * Only in screen-reader mode, it checks every second while recording, stopping and sending
     * once the button has had focus and then lost it.
     */
    private void scheduleAccessibilityCheck() {
        if (!screenReaderGesture) return;
        recordHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check ends when recording has stopped. stopRecording also clears
                // recordHandler, which removes it.
                if (!recording) return;
                if (focusSeenWhileRecording && !voiceButton.isAccessibilityFocused()) { stopRecording(false); return; }
                recordHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * MediaRecorder must be configured in this order: source, format, encoder and file, then
     * prepare and start. recording is set only after start succeeds, and recording stops after 60
     * seconds.
     */
    private void startRecordingAmr() {
        try {
            recordFile = new File(requireContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            BackgroundMusicManager.get(requireContext()).pauseBgm();
            recordStartTime = System.currentTimeMillis();
            showReleaseHint();
            vibrate();
            recordHandler.postDelayed(this::autoStopRecording, 60_000);
        } catch (Exception e) {
            // On any setup failure the user sees the error, and the recorder is released so the
            // next attempt starts clean.
            ToastUtil.showToast(requireContext(), "录音失败：" + e.getMessage());
            releaseRecorder();
        }
    }

    /**
     * Records 16 kHz mono Opus at 16 kbps in an Ogg container. It returns false on any failure so
     * startRecording can fall back to AMR.
     */
    private boolean startRecordingOpus() {
        MediaRecorder mr = null;
        try {
            recordFile = new File(requireContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".opus");
            mr = new MediaRecorder();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            mr.setAudioSamplingRate(16000);
            mr.setAudioChannels(1);
            mr.setAudioEncodingBitRate(16000);
            mr.setOutputFile(recordFile.getAbsolutePath());
            mr.prepare();
            mr.start();
            // The recorder is published to the field only after start succeeds, so a failed
            // attempt never leaves a half-configured recorder there.
            recorder = mr;
            recording = true;
            BackgroundMusicManager.get(requireContext()).pauseBgm();
            recordStartTime = System.currentTimeMillis();
            showReleaseHint();
            vibrate();
            recordHandler.postDelayed(this::autoStopOpusRecording, 60_000);
            return true;
        } catch (Exception e) {
            // Releases the local recorder if it never reached the field. releaseRecorder then
            // handles a recorder that had been stored there earlier.
            if (mr != null && mr != recorder) { try { mr.release(); } catch (Exception ignored) { } }
            releaseRecorder();
            return false;
        }
    }

    /**
     * Timer target for the 60-second limit. It sends the clip only if recording is still running.
     */
    private void autoStopRecording() { if (recording) stopRecording(false); }

    private void autoStopOpusRecording() { if (recording) stopRecording(false); }

    /**
     * Resets all gesture and recording state before touching the recorder, so a second call
     * returns at the guard. Clips shorter than 800 ms are deleted; for example, a 650 ms hold in
     * normal mode shows the too-short toast, while 3400 ms is uploaded with durationMs 3400.
     */
    private void stopRecording(boolean cancel) {
        if (!recording) return;
        boolean wasScreenReaderGesture = screenReaderGesture;
        recording = false;
        screenReaderGesture = false;
        lastTouchTime = 0;
        focusSeenWhileRecording = false;
        BackgroundMusicManager.get(requireContext()).resumeBgm();
        // Clears the long-press timer, the focus checks and the 60-second auto-stop together.
        recordHandler.removeCallbacksAndMessages(null);
        long elapsed = System.currentTimeMillis() - recordStartTime;
        // Only normal mode changes the label, which is why showReleaseHint also skips
        // screen-reader mode.
        if (!wasScreenReaderGesture) voiceButton.setText("按住 说话");
        // MediaRecorder.stop throws when no audio was captured; the exception is ignored and the
        // file is handled by the checks below.
        try { if (recorder != null) recorder.stop(); } catch (Exception ignored) { }
        releaseRecorder();
        if (cancel || elapsed < 800) {
            if (recordFile != null && recordFile.exists()) recordFile.delete();
            if (!cancel && !wasScreenReaderGesture) ToastUtil.showToast(requireContext(), "录音太短");
            return;
        }
        uploadVoice(recordFile, (int) elapsed);
    }

    private void releaseRecorder() {
        if (recorder != null) { try { recorder.release(); } catch (Exception ignored) { } recorder = null; }
    }

    /**
     * Needs a logged-in user, otherwise the clip is deleted. It uploads the file as multipart
     * field "file" and, if the response has a URL, sends a voice message pointing to it; any
     * failure deletes the local clip.
     */
    private void uploadVoice(File file, int durationMs) {
        if (userId <= 0) {
            ToastUtil.showToast(requireContext(), "请先登录");
            if (file.exists()) file.delete();
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        apiService.chatUpload(userId, "user", "voice", part).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                if (JsonUtils.isSuccess(body)) {
                    com.google.gson.JsonObject data = JsonUtils.getDataObject(body);
                    String url = JsonUtils.getStringField(data, "url");
                    if (!url.isEmpty()) { sendVoiceMessage(url, durationMs); return; }
                }
                ToastUtil.showToast(requireContext(), "语音上传失败");
                if (file.exists()) file.delete();
            }
            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "语音上传失败：" + t.getMessage());
                if (file.exists()) file.delete();
            }
        });
    }

    /**
     * Sends the voice URL and whole-second duration as the extra JSON, at least 1 second. For
     * example, 3400 ms becomes 3 and 900 ms becomes 1. Any active quote is used as the reply and
     * then cleared.
     */
    private void sendVoiceMessage(String url, int durationMs) {
        com.google.gson.JsonObject extra = new com.google.gson.JsonObject();
        extra.addProperty("url", url);
        extra.addProperty("duration", Math.max(1, durationMs / 1000));
        int replyId = 0;
        if (quoteMessage != null) {
            replyId = JsonUtils.getInt(quoteMessage, "id");
            quoteMessage = null; refreshQuote();
        }
        apiService.worldChatSend("", "voice", extra.toString(), replyId)
                .enqueue(new Callback<com.google.gson.JsonObject>() {
                    @Override
                    public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                        if (!isUiReady()) return;
                        com.google.gson.JsonObject body = response.body();
                        if (!JsonUtils.isSuccess(body)) { ToastUtil.showToast(requireContext(), JsonUtils.parseErrorMessage(body)); return; }
                        com.google.gson.JsonObject data = JsonUtils.getDataObject(body);
                        if (data != null && data.has("id")) {
                            int chatId = JsonUtils.getInt(data, "id");
                            // The pushed copy of this message may have arrived first, so the
                            // echoed message is added only if its id is not already in the list.
                            if (chatId > 0 && !containsMessageId(chatId)) {
                                messages.add(data);
                                adapter.notifyItemInserted(messages.size() - 1);
                                updateMaxIdFromList(); scrollToBottomIfNeeded();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                        if (!isUiReady()) return;
                        ToastUtil.showToast(requireContext(), "发送失败：" + t.getMessage());
                    }
                });
    }

    /**
     * A missing name falls back to a placeholder. The insertion runs 160 ms later on the input
     * view's queue, not at once.
     */
    private void mentionUser(String username) {
        if (!isUiReady()) return;
        String mention = (username == null || username.isEmpty()) ? "玩家" : username;
        inputEdit.postDelayed(() -> insertMention(mention), 160);
    }

    private void insertMention(String username) {
        if (!isUiReady()) return;
        if (voiceMode) {
            voiceMode = false;
            updateInputMode();
        }
        String mention = "@" + username + " ";
        int start = inputEdit.getSelectionStart();
        int end = inputEdit.getSelectionEnd();
        if (start < 0) start = inputEdit.length();
        int replaceEnd = end < 0 ? start : end;
        inputEdit.getEditableText().replace(start, replaceEnd, mention);
        inputEdit.setSelection(start + mention.length());
        inputEdit.requestFocus();
        showKeyboard(inputEdit);
    }

    /**
     * Keeps a deep copy, so the pending quote is independent of the list entry. A null item clears
     * the quote without a toast.
     */
    private void quoteMessage(com.google.gson.JsonObject item) {
        quoteMessage = item == null ? null : item.deepCopy();
        refreshQuote();
        if (quoteMessage == null) return;
        String name = JsonUtils.getStringField(quoteMessage, "username");
        ToastUtil.showToast(requireContext(), "引用模式：将回复 " + (name.isEmpty() ? "对方" : name) + " 的消息");
    }

    /**
     * Voice messages show a placeholder snippet. Text is cut to 30 characters plus an ellipsis, as
     * in the row display.
     */
    private void refreshQuote() {
        if (quoteBar == null) return;
        if (quoteMessage == null) { quoteBar.setVisibility(View.GONE); return; }
        String name = JsonUtils.getStringField(quoteMessage, "username");
        String messageType = JsonUtils.getStringField(quoteMessage, "message_type");
        String snippet = "voice".equals(messageType) ? "[语音]" : JsonUtils.getStringField(quoteMessage, "content");
        if (snippet.length() > 30) snippet = snippet.substring(0, 30) + "…";
        quoteText.setText("引用 " + (name.isEmpty() ? "对方" : name) + "：" + snippet);
        quoteBar.setVisibility(View.VISIBLE);
    }

    /**
     * Empty text is rejected with a toast; otherwise the text goes to the clipboard as plain text.
     */
    private void copyText(String text) {
        if (!isUiReady()) return;
        if (text == null || text.isEmpty()) { ToastUtil.showToast(requireContext(), "内容为空"); return; }
        android.content.ClipboardManager cm = (android.content.ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(android.content.ClipData.newPlainText("world_msg", text));
            ToastUtil.showToast(requireContext(), "已复制");
        }
    }

    /**
     * The friend-add endpoint is given the target's numeric id as a string in search_key.
     */
    private void sendFriendRequest(int targetId) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("search_key", String.valueOf(targetId));
        apiService.chatFriendAdd(userId, "user", body)
                .enqueue(new Callback<com.google.gson.JsonObject>() {
                    @Override
                    public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                        if (!isUiReady()) return;
                        com.google.gson.JsonObject b = response.body();
                        ToastUtil.showToast(requireContext(), JsonUtils.isSuccess(b) ? "好友申请已发送" : JsonUtils.parseErrorMessage(b));
                    }
                    @Override
                    public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                        if (!isUiReady()) return;
                        ToastUtil.showToast(requireContext(), "网络错误：" + t.getMessage());
                    }
                });
    }

    /**
     * Fetches the admin flags and the history at the same time; neither waits for the other.
     */
    private void loadInitialData() {
        fetchAdminInfo();
        loadChatHistory();
    }

    /**
     * Replaces the whole list with the latest 50 messages, or with none if data is missing.
     */
    private void loadChatHistory() {
        apiService.worldChatHistory(50).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonArray dataArray = JsonUtils.getDataArray(response.body());
                messages.clear();
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.size(); i++) {
                        messages.add(dataArray.get(i).getAsJsonObject());
                    }
                }
                adapter.notifyDataSetChanged();
                updateMaxIdFromList();
                if (!messages.isEmpty()) scrollToBottomIfNeeded();
                // Setting historyLoaded here lets onIncomingMessage react now that the backlog is in
                // the list. Polling starts only after a successful load.
                historyLoaded = true; startHeartbeat();
            }
            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                // On failure historyLoaded is still set, so later pushes are processed, but the
                // heartbeat poll is not started.
                historyLoaded = true;
                ToastUtil.showToast(requireContext(), "加载世界聊天失败：" + t.getMessage());
            }
        });
    }

    /**
     * Requests the latest 50 again and appends, in response order, each message whose id is above
     * maxMessageId and not already listed. wasAtBottom is measured before the additions, so the
     * list follows the new messages only if the user was already at the bottom.
     */
    private void pollNewMessages() {
        apiService.worldChatHistory(50).clone()
                .enqueue(new Callback<com.google.gson.JsonObject>() {
                    @Override
                    public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                        if (!isUiReady()) return;
                        com.google.gson.JsonArray dataArray = JsonUtils.getDataArray(response.body());
                        if (dataArray == null) return;
                        int beforeSize = messages.size();
                        boolean wasAtBottom = isAtBottom(beforeSize);
                        boolean added = false;
                        for (int i = 0; i < dataArray.size(); i++) {
                            com.google.gson.JsonObject item = dataArray.get(i).getAsJsonObject();
                            int chatId = JsonUtils.getInt(item, "id");
                            if (chatId > maxMessageId && !containsMessageId(chatId)) {
                                messages.add(item);
                                adapter.notifyItemInserted(messages.size() - 1);
                                added = true;
                                onIncomingMessage(item);
                            }
                        }
                        if (added) {
                            // maxMessageId is raised only after the loop, so every item in this
                            // batch is compared with the value from before the poll.
                            updateMaxIdFromList();
                            if (wasAtBottom) scrollToBottomIfNeeded();
                        }
                    }
                    @Override
                    public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) { }
                });
    }

    /**
     * Drops ids at or below maxMessageId and duplicates, so a message that also arrives by poll or
     * send echo is shown once. The bottom check is made before insertion.
     */
    private void onNewMessage(int chatId, com.google.gson.JsonObject item) {
        if (!isUiReady() || chatId <= maxMessageId || containsMessageId(chatId)) return;
        boolean wasAtBottom = isAtBottom(messages.size());
        messages.add(item);
        adapter.notifyItemInserted(messages.size() - 1);
        updateMaxIdFromList();
        if (wasAtBottom) scrollToBottomIfNeeded();
        onIncomingMessage(item);
    }

    private void onDeleteMessage(int messageId) {
        if (!isUiReady()) return;
        removeMessage(messageId);
    }

    /**
     * Trimmed empty input is ignored. The input is cleared and any quote used before the request
     * goes out, and the server's echo is appended if its id is new.
     */
    private void sendTextMessage() {
        String content = inputEdit.getText().toString().trim();
        if (content.isEmpty()) return;
        vibrate();
        SoundManager.getInstance(requireContext()).playById(EventCodes.SEND_SOUND);
        inputEdit.setText("");
        int replyId = 0;
        if (quoteMessage != null) {
            replyId = JsonUtils.getInt(quoteMessage, "id");
            quoteMessage = null; refreshQuote();
        }
        apiService.worldChatSend(content, "text", "", replyId)
                .enqueue(new Callback<com.google.gson.JsonObject>() {
                    @Override
                    public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                        if (!isUiReady()) return;
                        com.google.gson.JsonObject body = response.body();
                        if (!JsonUtils.isSuccess(body)) {
                            ToastUtil.showToast(requireContext(), JsonUtils.parseErrorMessage(body));
                            return;
                        }
                        com.google.gson.JsonObject data = JsonUtils.getDataObject(body);
                        if (data != null && data.has("id")) {
                            int chatId = JsonUtils.getInt(data, "id");
                            if (chatId > 0 && !containsMessageId(chatId)) {
                                messages.add(data);
                                adapter.notifyItemInserted(messages.size() - 1);
                                updateMaxIdFromList(); scrollToBottomIfNeeded();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                        if (!isUiReady()) return;
                        ToastUtil.showToast(requireContext(), "发送失败：" + t.getMessage());
                    }
                });
    }

    /**
     * Scrolls to the first position whose id is at least firstUnreadId, then clears the unread
     * state in every case.
     */
    private void scrollToFirstUnread() {
        if (firstUnreadId > 0) {
            for (int i = 0; i < messages.size(); i++) {
                if (JsonUtils.getInt(messages.get(i), "id") >= firstUnreadId) {
                    recyclerView.scrollToPosition(i); break;
                }
            }
        }
        resetUnread();
    }

    /**
     * The listener is told only while visible, so a reset while hidden keeps the host's last
     * count.
     */
    private void resetUnread() {
        unreadCount = 0; firstUnreadId = 0; refreshUnreadBadge();
        if (chatVisible) notifyUnreadListener();
    }

    private void refreshUnreadBadge() {
        if (unreadView == null) return;
        if (unreadCount > 0) {
            unreadView.setText(unreadCount + "条未读"); unreadView.setVisibility(View.VISIBLE);
        } else {
            unreadView.setVisibility(View.GONE);
        }
    }

    /**
     * With no layout manager this returns true. If nothing has been laid out yet, it keeps the
     * last known autoScroll. For example, with 20 items, a last visible position of 19 is the
     * bottom and 17 is not.
     */
    private boolean isAtBottom(int totalCount) {
        if (layoutManager == null) return true;
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible == RecyclerView.NO_POSITION) return autoScroll;
        return lastVisible >= totalCount - 1;
    }

    private void scrollToBottomIfNeeded() {
        if (recyclerView == null || adapter == null) return;
        // Posted so the scroll runs after RecyclerView has laid out the rows just inserted.
        recyclerView.post(this::scrollToBottom);
    }

    /**
     * First jump to the last item, followed by a second check 120 ms later.
     */
    private void scrollToBottom() {
        if (adapter == null) return;
        int count = adapter.getItemCount();
        if (count <= 0) return;
        recyclerView.scrollToPosition(count - 1);
        recyclerView.postDelayed(this::scrollToLastItem, 120);
    }

    // Second pass in case item layout changed after the first scroll.
    private void scrollToLastItem() {
        if (layoutManager == null || adapter == null) return;
        int count = adapter.getItemCount();
        if (count <= 0) return;
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible < count - 1) {
            recyclerView.scrollToPosition(count - 1);
        }
    }

    /**
     * Asks for the soft keyboard, then tries once more after 380 ms if the input method is not yet
     * bound to the field.
     */
    private void showKeyboard(EditText edit) {
        if (edit == null || !isUiReady()) return;
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        edit.requestFocus();
        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        edit.postDelayed(() -> ensureInputFocus(imm, edit), 380);
    }

    private void ensureInputFocus(InputMethodManager imm, EditText edit) {
        if (!isUiReady()) return;
        if (!imm.isActive(edit)) {
            edit.requestFocus();
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Polls first after 3 seconds, then every 30 seconds. Clearing the handler first means calling
     * this again does not stack a second loop.
     */
    private void startHeartbeat() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollNewMessages();
                handler.postDelayed(this, 30_000);
            }
        }, 3_000);
    }

    /**
     * A 30 ms pulse, using VibrationEffect on Android 8 and later. Any failure is ignored.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(30);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses the extra string into an object; an empty string, malformed JSON or a non-object
     * value returns null.
     */
    private com.google.gson.JsonObject parseExtra(com.google.gson.JsonObject item) {
        try {
            String extraStr = JsonUtils.getStringField(item, "extra");
            if (extraStr == null || extraStr.isEmpty()) return null;
            return JsonParser.parseString(extraStr).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Raises maxMessageId to the largest id in the list; it never lowers it.
     */
    private void updateMaxIdFromList() {
        for (com.google.gson.JsonObject item : messages) {
            int id = JsonUtils.getInt(item, "id");
            if (id > maxMessageId) maxMessageId = id;
        }
    }

    /**
     * Non-positive ids are never reported as present, which keeps id-less messages from matching
     * each other.
     */
    private boolean containsMessageId(int messageId) {
        if (messageId <= 0) return false;
        for (com.google.gson.JsonObject item : messages) {
            if (JsonUtils.getInt(item, "id") == messageId) return true;
        }
        return false;
    }

    /**
     * Removes the first message with this id. The adapter is refreshed even when nothing matched.
     */
    private void removeMessage(int messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (JsonUtils.getInt(messages.get(i), "id") == messageId) {
                messages.remove(i); break;
            }
        }
        adapter.notifyDataSetChanged();
        updateMaxIdFromList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) readAloud = Prefs.getWorldChatReadAloud(requireContext());
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_world_chat, container, false);
        apiService = ApiClient.get().create(ApiService.class);
        WorldWebSocket.getInstance(requireContext()).setChatListener(this);
        recyclerView = view.findViewById(R.id.recycler_world);
        inputEdit = view.findViewById(R.id.edit_world_input);
        sendButton = view.findViewById(R.id.button_world_send);
        titleView = view.findViewById(R.id.text_world_title);
        titleView.setText("世界聊天");
        quoteBar = view.findViewById(R.id.layout_world_quote_bar);
        quoteText = view.findViewById(R.id.text_world_quote);
        View quoteCancel = view.findViewById(R.id.button_world_quote_cancel);
        if (quoteCancel != null) quoteCancel.setOnClickListener(this::onQuoteCancelClick);
        unreadView = view.findViewById(R.id.text_world_unread);
        if (unreadView != null) {
            unreadView.setVisibility(View.GONE);
            unreadView.setOnClickListener(this::onUnreadClick);
        }
        readAloud = Prefs.getWorldChatReadAloud(requireContext());
        View micGiftButton = view.findViewById(R.id.button_world_mic_gift);
        if (micGiftButton != null) micGiftButton.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(requireContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Without an item animator, inserted rows appear immediately, so the scroll-to-bottom
        // passes measure final positions.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
                boolean atBottom = isAtBottom(messages.size());
                // Acts only when the at-bottom state changes; reaching the bottom clears any
                // unread count.
                if (atBottom == autoScroll) return;
                autoScroll = atBottom;
                if (autoScroll && unreadCount > 0) resetUnread();
            }
        });
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        sendButton.setOnClickListener(this::onSendClick);
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        voiceToggleButton = view.findViewById(R.id.button_world_voice_toggle);
        voiceButton = view.findViewById(R.id.button_world_voice);
        voiceToggleButton.setOnClickListener(this::onVoiceToggleClick);
        voiceButton.setOnTouchListener((v, event) -> onVoiceTouch(v, event));
        setupAccessibility();
        voiceMode = Prefs.getVoiceInputMode(requireContext());
        updateInputMode();
        adapter = new WorldChatAdapter();
        recyclerView.setAdapter(adapter);
        userId = Prefs.getUserId(requireContext());
        if (userId > 0) {
            loadInitialData();
        } else {
            fetchMyUserId(this::loadInitialData);
        }
        return view;
    }

    private void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // When the list height changes, for example when the keyboard opens, the last message
        // stays in view if the user was at the bottom.
        if (autoScroll && (bottom - top) != (oldBottom - oldTop)) scrollToBottomIfNeeded();
    }

    private void onSendClick(View view) { sendTextMessage(); }

    /**
     * Sends on the IME send action, or on an Enter key-down from a hardware keyboard. Other
     * actions return false so the default handling still runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            sendTextMessage();
            return true;
        }
        return false;
    }

    /**
     * Without an auth header it continues with userId 0. onDone runs after success, failure or a
     * response without a user, so loading always goes ahead.
     */
    private void fetchMyUserId(Runnable onDone) {
        String authHeader = JsonUtils.buildAuthHeader(requireContext());
        if (authHeader.isEmpty()) { onDone.run(); return; }
        apiService.me(authHeader).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                com.google.gson.JsonObject body = response.body();
                if (body != null && body.has("user") && body.get("user").isJsonObject()) {
                    userId = JsonUtils.getInt(body.getAsJsonObject("user"), "user_id");
                    Context ctx = getContext();
                    if (ctx != null) Prefs.setUserId(ctx, userId);
                }
                onDone.run();
            }
            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                onDone.run();
            }
        });
    }

    /**
     * Every callback that may arrive after detach checks this before using requireContext.
     */
    private boolean isUiReady() { return isAdded() && getContext() != null; }

    /**
     * Null-safe check for callers that hold a fragment reference.
     */
    static boolean isAlive(WorldChatFragment f) { return f != null && f.isUiReady(); }

    @Override
    public void onDestroy() {
        chatVisible = false;
        isChatVisible = false;
        handler.removeCallbacksAndMessages(null);
        recordHandler.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        releaseRecorder();
        try {
            WorldWebSocket.getInstance(requireContext()).setChatListener(null);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request 2002 restarts recording, and only in screen-reader mode, since
        // in normal mode the finger has lifted. Any other result shows the permission toast.
        if (requestCode == 2002 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (screenReaderGesture) startRecording();
            else ToastUtil.showToast(requireContext(), "已获得录音权限，请重新按住说话");
            return;
        }
        // A denial, or a result for another request code, shows the permission toast.
        ToastUtil.showToast(requireContext(), "需要录音权限才能发送语音");
    }

    /**
     * Sends the grant and reports the server's answer. The dialog arguments are not used.
     */
    private void grantChest(int targetId, int templateId, int quantity,
                            DialogInterface dialog, int which) {
        apiService.worldAdminGrantChest(targetId, templateId, quantity).enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                ToastUtil.showToast(requireContext(), JsonUtils.isSuccess(body) ? "宝箱盲盒已发放"
                        : JsonUtils.parseErrorMessage(body));
            }
            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "发放失败：" + t.getMessage());
            }
        });
    }

    private void onRecallConfirm(int messageId, DialogInterface dialog, int which) {
        recallMessage(messageId);
    }

    /**
     * Recall of the user's own message, after a confirmation. Non-positive ids are refused,
     * because the request is keyed by id.
     */
    private void showRecallConfirm(int position, int messageId) {
        if (messageId <= 0 || !isUiReady()) return;
        new AlertDialog.Builder(requireContext())
                .setTitle("撤回消息")
                .setMessage("确认撤回这条世界消息吗？撤回后所有人（包括你）都将看不到它，且 2 分钟后无法撤回。")
                .setPositiveButton("撤回", (dialog, which) -> onRecallConfirm(messageId, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends the deferred call and shows either a generic success toast or the server's error text.
     */
    private void onConfirmCall(Call<com.google.gson.JsonObject> call, DialogInterface dialog, int which) {
        call.enqueue(new Callback<com.google.gson.JsonObject>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> c, Response<com.google.gson.JsonObject> response) {
                if (!isUiReady()) return;
                com.google.gson.JsonObject body = response.body();
                ToastUtil.showToast(requireContext(), JsonUtils.isSuccess(body) ? "操作成功" : JsonUtils.parseErrorMessage(body));
            }
            @Override
            public void onFailure(Call<com.google.gson.JsonObject> c, Throwable t) {
                if (!isUiReady()) return;
                ToastUtil.showToast(requireContext(), "操作失败：" + t.getMessage());
            }
        });
    }

    private void onQuoteCancelClick(View view) {
        quoteMessage = null; refreshQuote();
        ToastUtil.showToast(requireContext(), "已取消引用");
    }

    private void onUnreadClick(View view) { scrollToFirstUnread(); }

    private void onAddFriendConfirm(int targetId, DialogInterface dialog, int which) {
        sendFriendRequest(targetId);
    }

    private void onVoiceToggleClick(View view) { toggleVoiceMode(); }

    private boolean onVoiceTouch(View view, MotionEvent event) { return handleVoiceTouch(event); }

    /**
     * Parses the quantity and clamps it to 1–1000. For example, "0" becomes 1, "5000" becomes
     * 1000, and "abc" or empty falls back to 1. The grant is sent only after this second
     * confirmation.
     */
    private void showSendItemConfirm(EditText input, String displayName, String itemName,
                                     int targetId, int templateId, DialogInterface dialog, int which) {
        if (!isUiReady()) return;
        int quantity = 1;
        try { quantity = Integer.parseInt(input.getText().toString().trim()); } catch (Exception ignored) { }
        if (quantity < 1) quantity = 1;
        if (quantity > 1000) quantity = 1000;
        final int finalQuantity = quantity;
        new AlertDialog.Builder(requireContext())
                .setTitle("确认发放")
                .setMessage("确认给 " + displayName + " 发放「" + itemName + "」共 " + quantity
                        + " 个吗？发放后对方在家园宝物仓库领取。")
                .setPositiveButton("确认", (confirmDialog, confirmWhich) -> grantChest(targetId, templateId, finalQuantity, confirmDialog, confirmWhich))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Opens a number-only input for the amount. submitRecharge parses it only when the positive
     * button is pressed.
     */
    private void showRechargeDialog(int targetId, String displayName, String currency, String currencyName) {
        if (!isUiReady()) return;
        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("输入" + currencyName + "金额（数字）");
        input.setContentDescription(currencyName + "金额输入框");
        input.setTextSize(15f);
        new AlertDialog.Builder(requireContext())
                .setTitle("给 " + displayName + " 充值" + currencyName)
                .setView(input)
                .setMessage("充值立即到账，请核对玩家无误。")
                .setPositiveButton("确认充值", (dialog, which) -> submitRecharge(input, targetId, currency, displayName, currencyName, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Parses the amount as a long and rejects anything not above 0, including text that does not
     * parse. The dialog has already closed, so the user must reopen it to try again.
     */
    private void submitRecharge(EditText input, int targetId, String currency,
                                String displayName, String currencyName,
                                DialogInterface dialog, int which) {
        if (!isUiReady()) return;
        long amount = 0;
        try { amount = Long.parseLong(input.getText().toString().trim()); } catch (Exception ignored) { }
        if (amount <= 0) { ToastUtil.showToast(requireContext(), "请输入有效的充值金额"); return; }
        final long finalAmount = amount;
        apiService.rechargeAgentDirect(targetId, currency, amount)
                .enqueue(new Callback<com.google.gson.JsonObject>() {
                    @Override
                    public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                        if (!isUiReady()) return;
                        com.google.gson.JsonObject body = response.body();
                        ToastUtil.showToast(requireContext(), JsonUtils.isSuccess(body)
                                ? "已为 " + displayName + " 充值" + currencyName + " " + finalAmount : JsonUtils.parseErrorMessage(body));
                    }
                    @Override
                    public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                        if (!isUiReady()) return;
                        ToastUtil.showToast(requireContext(), "充值失败：" + t.getMessage());
                    }
                });
    }

    /**
     * Requires a logged-in user and another known user before asking for confirmation. The request
     * itself is sent by sendFriendRequest.
     */
    private void showAddFriendDialog(int friendUserId, String username) {
        if (!isUiReady()) return;
        int myId = this.userId;
        if (myId <= 0) {
            ToastUtil.showToast(requireContext(), "请先登录");
            return;
        }
        if (friendUserId <= 0 || friendUserId == myId) {
            ToastUtil.showToast(requireContext(), "无法添加自己为好友");
            return;
        }
        String displayName = username.isEmpty() ? "ID " + friendUserId : username;
        new AlertDialog.Builder(requireContext())
                .setTitle("加为好友")
                .setMessage("向 " + displayName + " 发送好友申请？")
                .setPositiveButton("发送", (dialog, which) -> onAddFriendConfirm(friendUserId, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }
}
