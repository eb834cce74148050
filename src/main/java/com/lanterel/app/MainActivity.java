/*
 * Runs the app's main screen: a home tab with a menu of feature entries, a user header with name,
 * online count and balances, and a bottom bar that switches among four panes with unread badges.
 * onCreate builds the views, menu and fragments, registers the chat-message receiver and starts
 * sockets and services. When a token exists, onResume refreshes the header, notices, badges,
 * broadcast title and gold switch and arms the 60-second poll; without one it resolves the session
 * and may open LoginActivity. Retrofit callbacks first check that the activity is still alive,
 * then update shared fields such as silverBalance, goldWorldEnabled and menuItems. Pushed
 * broadcasts and pending broadcasts share one persisted last-id cursor, so each id is played at
 * most once.
 */
package com.lanterel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate; fetchGoldSwitch also creates it if it is still null, and getApiService
     * hands it to PendingAudioCallback for the acknowledgement request.
     */
    private ApiService apiService;
    private RecyclerView recyclerView;
    private TextItemAdapter menuAdapter;
    private int lastMenuIndex = -1; // 记录上次点击菜单进入子页面时的菜单项位置，返回时用于恢复焦点

    private TextView silverBalanceText;
    private TextView noticeEntry;
    private TextView playerNameText;
    private View profileEntry;
    /**
     * selectTab keeps exactly one of these visible: index 0 is homePane, 1 chatPane (world chat
     * fragment), 2 worldPane (chat list fragment) and 3 minePane.
     */
    private View homePane, chatPane, worldPane, minePane;
    private TextView unreadBadge;
    private TextView worldBadge;
    private View homeNav, worldChatNav, friendChatNav, mineNav;
    private WorldChatFragment chatFragment;
    private ChatListFragment contactsFragment;
    private ProfileMenuFragment profileFragment;
    /**
     * Visible tab index from 0 to 3; the poll refreshes silver only on 0, and onResume and
     * selectTab pick the "chat" music scene for 1 and 2.
     */
    private int currentTab = 0;
    /**
     * Stays -1 until the first unread response, so the first count loaded after start never
     * triggers the new-message voice prompt.
     */
    private int lastUnreadCount = -1;

    /** 全局在线人数 */
    private long onlineCount = 0;
    /** 当前银两余额；Long.MIN_VALUE=未加载 */
    private long silverBalance = Long.MIN_VALUE;
    /**
     * -1 means unknown; a /me reply only overwrites it with a non-negative value, and
     * updateSilverText adds gold only when it is >= 0 and the gold world switch is on.
     */
    private long goldBalance = -1;
    /**
     * Backoff step used by scheduleUserRetry; reset to 0 on a successful /me reply, on each
     * throttled refresh, on resume and on a tap of the balance text.
     */
    private int silverRetryCount = 0;
    /**
     * Guards updateUserHeader against overlapping /me requests; cleared by both callbacks and by
     * resetAndReload.
     */
    private boolean userLoading = false;
    /**
     * Set only by fetchGoldSwitch; controls the gold part of the balance text and whether the gold
     * world menu row exists.
     */
    private boolean goldWorldEnabled = false;
    /**
     * Set only by fetchGoldSwitch; read when the market entry is opened to decide whether its gold
     * bank label and action are sent.
     */
    private boolean goldBankEnabled = false;

    // 主界面菜单数据（保存引用以便动态增删金币游戏世界入口）
    private List<LotteryItem> menuItems = null;
    /**
     * Same object as the first element of menuItems; loadWorldBroadcastTitle rewrites its title in
     * place and then calls notifyDataSetChanged.
     */
    private LotteryItem worldBroadcastItem;

    // 会话管理
    private volatile boolean loginRedirecting = false;
    /**
     * False until the first resume with a token, which always checks auth and loads notices; later
     * resumes wait for authCheckTime to be 3 minutes old.
     */
    private boolean sessionStarted = false;
    private long authCheckTime = 0;
    /**
     * Time of the last once-a-minute pending-broadcast fetch started from onResume; 0 makes the
     * first resume fetch at once.
     */
    private long lastRefreshCheckTime = 0;

    // 主界面是否处于前台
    public static boolean resumed = false;
    // 默认语音引擎提醒每个进程只显示一次
    private static boolean voiceWarningShown;

    /**
     * 60 秒轮询：
     * 1. 底部导航「好友聊天」角标（私聊未读 + 好友申请）；
     * 2. 主界面 tab 时刷新银两余额。
     */
    private static final int POLL_INTERVAL_MS = 60000;
    /**
     * Registered in onCreate for the CHAT_MSG action as not exported and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver chatMsgReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            loadUnreadCounts(); // 收到新消息广播，立即刷新角标（POLL_INTERVAL_MS 兜底）
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread; it also paces sequential broadcast playback in scheduleNextBroadcast.
     */
    private final Handler pollHandler = new Handler();
    /**
     * Callback of the once-a-minute ensureSessionAsync in onResume; status is ignored, so pending
     * broadcasts are fetched whatever it returns.
     */
    private void onBroadcastTick(int status) {
        // 会话确认后拉取待播广播
        loadPendingBroadcasts();
    }
    /**
     * Highest notice_id among notices that pass the target filter; compared with the persisted
     * last-seen id to decide whether noticeEntry shows.
     */
    private int latestNoticeId = 0;
    private int readNoticeId = -1;

    /**
     * Set when updateUserHeader is called while a request is running; only the success path issues
     * the extra request, and onFailure drops it.
     */
    private boolean pendingRefresh = false;
    /**
     * Reposts itself every 60 s; onResume posts it and onPause removes it, so it only runs while
     * the screen is in the foreground.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            loadUnreadCounts();
            if (currentTab == 0) pollSilverBalance();
            pollHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    // 会话定期刷新
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Started from onCreate and removed in onDestroy, not in onPause, so the five-minute session
     * check, renewal near expiry and user-id sync also run while the screen is in the background.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            AuthManager.ensureSessionAsync(MainActivity.this, null);
            AuthManager.renewSessionIfNearExpiry(MainActivity.this);
            AuthManager.syncUserIdFromToken(MainActivity.this);
            refreshHandler.postDelayed(this, 300000); // 每5分钟
        }
    };

    // 6 小时一次的应用状态同步
    private final Handler periodicHandler = new Handler(Looper.getMainLooper());
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, which fits comfortably in an int.
     */
    private static final int SYNC_INTERVAL_MS = 6 * 60 * 60 * 1000;
    /**
     * Skips the sync once the activity is finishing or destroyed but still reposts itself; onPause
     * removes it and onResume reposts it with the full delay.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed()) AppSync.syncState(MainActivity.this);
            periodicHandler.postDelayed(this, SYNC_INTERVAL_MS);
        }
    };

    /**
     * Package-level accessor so PendingAudioCallback can send its acknowledgement through this
     * activity's Retrofit service.
     */
    static ApiService getApiService(MainActivity activity) {
        return activity.apiService;
    }

    /**
     * Sends a TYPE_VIEW_FOCUSED accessibility event from the menu row the user last opened so a
     * screen reader focuses it again after returning. If that row has no laid-out ViewHolder,
     * findViewHolderForAdapterPosition returns null and nothing happens.
     */
    private void restoreMenuFocus(int position) {
        if (isFinishing() || isDestroyed()) return;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    // 点击银两栏：重置重试计数并重新加载
    private void onUserHeaderClick(View view) {
        // Clears the backoff and loading guard, so a tap works after the "加载失败，点击重试" text appears.
        resetAndReload();
    }
    /**
     * Runs on the UI thread after a session is confirmed: refreshes the header through the
     * throttle, then connects the world and chat sockets, starts the broadcast sound client and
     * the push service.
     */
    private void onLoginRefresh(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        refreshUserThrottled(); // 会话恢复 → 查询个人信息，刷新"玩家：xxx"显示
        WorldWebSocket.getInstance(activity).connect();
        ChatSocketManager.getInstance(activity).connect();
        BroadcastSoundClient.getInstance(activity).start();
        startChatPushService();
    }

    /**
     * Result of the forced session resolution started in onResume. Status 1 or 2 means the session
     * is gone, so the task is cleared and LoginActivity starts with session_lost=true; any other
     * status is treated as a live session.
     */
    private void onSessionCheck(MainActivity activity, int status) {
        // Cleared first so a later onResume can start another check whatever this result is.
        loginRedirecting = false;
        // status 为 1 或 2 时会话已失效 → 跳登录
        if (status == 2 || status == 1) {
            runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this activity and anything under it, so
                    // Back cannot return to the main screen after login is required.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("session_lost", true);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        } else {
            runOnUiThread(() -> onLoginRefresh(activity));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Prefs.ensureBroadcastDefaults(this);

        // 连按两次返回才退出应用
        final long[] lastBackPress = {0};
        // lastBackPress is a one-element array so the callback can update it. Presses at t=0 and
        // t=1500 ms exit; presses at t=0 and t=2500 ms only show the toast again and restart the
        // 2-second window.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                long now = System.currentTimeMillis();
                if (now - lastBackPress[0] < 2000) {
                    finish();
                } else {
                    lastBackPress[0] = now;
                    ToastUtil.showToast(MainActivity.this, "再按一次退出程序");
                }
            }
        });

        // 会话生命周期监听
        AuthManager.setSessionListener(new StartupCallback(this));

        // 启动周期性会话刷新
        refreshHandler.postDelayed(refreshRunnable, 300000); // 5分钟后首次执行

        TtsEngineManager.getInstance(this);
        // 内置语音被设为系统默认引擎时提醒一次
        if (!voiceWarningShown && TtsEngineManager.isDefaultSynthesizer(this)) {
            // voiceWarningShown is static, so the toast appears at most once per process even if
            // the activity is recreated.
            voiceWarningShown = true;
            ToastUtil.showToast(this, "提醒：开心内置语音被设为了系统默认文字转语音输出引擎，可能导致系统设置页卡顿或无法进入。建议改回默认：语音设置、选择引擎、默认系统语音。");
        }
        // 预热广播 TTS
        BroadcastTts.getInstance(this).preconnect();

        // 初始化网络
        apiService = ApiClient.get().create(ApiService.class);

        // These starts are repeated from onResume and onLoginRefresh, so the singletons are
        // expected to accept repeated connect and start calls.
        BroadcastSoundClient.getInstance(this).start();
        WorldWebSocket.getInstance(this).connect();

        // WS 推送的广播
        WorldWebSocket.getInstance(this).setBroadcastListener(obj -> handlePushBroadcast(obj));

        // One sync runs immediately; syncRunnable then repeats every SYNC_INTERVAL_MS.
        AppSync.syncState(this);
        periodicHandler.postDelayed(syncRunnable, SYNC_INTERVAL_MS);

        // 初始化UI组件
        recyclerView = findViewById(R.id.mainRecyclerId);
        noticeEntry = findViewById(R.id.noticeEntry);
        playerNameText = findViewById(R.id.playerNameText);
        silverBalanceText = findViewById(R.id.silverBalanceText);
        silverBalanceText.setClickable(true);
        View.OnClickListener onUserHeaderClick = v -> onUserHeaderClick(v);
        silverBalanceText.setOnClickListener(onUserHeaderClick);
        profileEntry = findViewById(R.id.profileEntry);

        // 先从本地缓存显示用户名，再异步获取最新信息
        String cachedUsername = Prefs.getUsername(this);
        // Shows the cached name at once, before the /me request below replaces the whole header
        // text.
        if (cachedUsername != null && !cachedUsername.isEmpty()) {
            playerNameText.setText("玩家：" + cachedUsername);
        } else {
            playerNameText.setText("未登录");
        }
        // 点击个人信息区切换到「我的」页
        profileEntry.setOnClickListener(v -> selectTab(3));
        // First header refresh; the calls from selectTab(0) and the first onResume normally fall
        // inside the 1.2 s throttle and return without a request.
        refreshUserThrottled();

        // 世界广播放在第一项，标题动态设置为“世界广播：<title>”
        worldBroadcastItem = new LotteryItem("世界广播", "world-broadcast");
        // List order is screen order; group_card must stay in the list for the gold world row to
        // be inserted right after it, otherwise it is appended at the end.
        List<LotteryItem> items = new ArrayList<>();
        items.add(worldBroadcastItem);
        items.add(new LotteryItem("玩家风云榜", "rank"));
        items.add(new LotteryItem("每日任务", "dailytask"));
        items.add(new LotteryItem("欢乐家园", "home"));
        items.add(new LotteryItem("大唐皇宫", "palace"));
        items.add(new LotteryItem("银两游戏世界", "group_card"));
        items.add(new LotteryItem("语音对对碰", "blinddate"));
        items.add(new LotteryItem("休闲广场", "group_wealth"));
        items.add(new LotteryItem("江湖挑战", "jianghu"));
        items.add(new LotteryItem("商业市场", "group_market"));
        items.add(new LotteryItem("红包广场", "redpacket"));
        items.add(new LotteryItem("玩法说明", "guides"));
        // Kept so updateGroupCoinEntry can insert or remove the group_coin row in the list given
        // to the adapter, followed by the matching notify call.
        menuItems = items;
        menuAdapter = TextItemAdapter.attach(recyclerView, items, (pos, item) -> onMenuItemClick(pos, item));

        // 获取金币开关（决定是否显示金币游戏世界入口）
        fetchGoldSwitch();

        // Opening the notice list records the latest notice id as seen and hides this entry.
        noticeEntry.setOnClickListener(v -> openNoticeList());

        // 底部导航 + 4 个 Pane
        homePane    = findViewById(R.id.homePane);
        chatPane    = findViewById(R.id.chatPane);
        worldPane   = findViewById(R.id.worldPane);
        minePane    = findViewById(R.id.minePane);
        unreadBadge = findViewById(R.id.unreadBadge);
        worldBadge  = findViewById(R.id.worldBadge);
        homeNav     = findViewById(R.id.homeNav);
        worldChatNav= findViewById(R.id.worldChatNav);
        friendChatNav= findViewById(R.id.friendChatNav);
        mineNav     = findViewById(R.id.mineNav);

        homeNav.setOnClickListener(v -> onHomeNavClick(v));
        worldChatNav.setOnClickListener(v -> selectTab(1));
        friendChatNav.setOnClickListener(v -> onFriendChatNavClick(v));
        mineNav.setOnClickListener(v -> selectTab(3));

        chatFragment     = new WorldChatFragment();
        // The world chat fragment reports its unread count here to drive worldBadge.
        chatFragment.setUnreadListener(c -> updateWorldChatBadge(c));
        contactsFragment = new ChatListFragment();
        profileFragment  = new ProfileMenuFragment();
        // One commit attaches all three fragments; tab changes later only toggle pane visibility,
        // so the fragments are not replaced when the user switches tabs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chatPane, chatFragment)
                .replace(R.id.worldPane, contactsFragment)
                .replace(R.id.minePane, profileFragment)
                .commit();
        // Runs after the fragments are created because selectTab calls
        // chatFragment.onHiddenChanged for every tab other than 1.
        selectTab(0);

        // 私聊新消息广播：收到时刷新角标
        ContextCompat.registerReceiver(this, chatMsgReceiver, new IntentFilter("com.lanterel.app.CHAT_MSG"), ContextCompat.RECEIVER_NOT_EXPORTED);

        startChatPushService();

        // Android 13+ 通知权限
        requestNotificationPermission();

        // 引导免除电池优化
        requestBatteryExemption();
    }

    /**
     * Stops the session refresh loop, unregisters the chat receiver and detaches this activity's
     * listeners from the WebSocket singleton. Each step catches its own exception so the next
     * still runs, for example when unregisterReceiver throws because the receiver is not
     * registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshHandler.removeCallbacks(refreshRunnable);
        try {
            unregisterReceiver(chatMsgReceiver);
        } catch (Exception ignored) {}
        try {
            WorldWebSocket.getInstance(this).setBroadcastListener(null);
        } catch (Exception ignored) {}
        try {
            WorldWebSocket.getInstance(this).setChatListener(null);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops both loops while the activity is in the background. onResume posts both again.
        pollHandler.removeCallbacks(pollRunnable);
        periodicHandler.removeCallbacks(syncRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static flag read outside this class; true only between onResume and onPause.
        resumed = true;
        // Removing before posting keeps a single sync chain and restarts its full 6-hour wait on
        // each resume.
        periodicHandler.removeCallbacks(syncRunnable);
        periodicHandler.postDelayed(syncRunnable, SYNC_INTERVAL_MS);
        String token = Prefs.getToken(this);
        // A stored token takes the full refresh path; otherwise the branch below decides between
        // going to login and resolving the session first.
        if (token != null && !token.isEmpty()) {
            BackgroundMusicManager.get(this).markMainEntered();
            BackgroundMusicManager manager = BackgroundMusicManager.get(this);
            manager.setScene((currentTab == 1 || currentTab == 2) ? "chat" : "main");
            String username = Prefs.getUsername(this);
            if (username != null && !username.isEmpty()) {
                playerNameText.setText("玩家：" + username);
            }
            // Resets the backoff so a failure during this resume starts again at the first retry
            // step.
            silverRetryCount = 0;
            refreshUserThrottled();
            // 授权状态与公告：首次进入时查询，之后至少间隔 3 分钟
            if (!sessionStarted) {
                sessionStarted = true;
                authCheckTime = System.currentTimeMillis();
                checkAuthAndLoadNotices();
            } else if (System.currentTimeMillis() - authCheckTime >= 180000L) {
                authCheckTime = System.currentTimeMillis();
                checkAuthAndLoadNotices();
            }
            // Loads badges at once instead of waiting for the first 60-second poll tick.
            loadUnreadCounts();
            WorldWebSocket.getInstance(this).connect();
            loadWorldBroadcastTitle(true);
            BroadcastSoundClient.getInstance(this).start();
            startChatPushService();
            ChatSocketManager.getInstance(this).connect();
            // Paired with removeCallbacks in onPause, so one poll chain runs per foreground
            // period.
            pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
            GameInviteHelper.showPendingInvite(this);
            fetchGoldSwitch();
            // Copied to a final local for the lambda; the 350 ms delay gives the list time to lay
            // out the row, and restoreMenuFocus does nothing if it still isn't there.
            final int menuIndex = lastMenuIndex;
            if (menuIndex >= 0) {
                recyclerView.postDelayed(() -> restoreMenuFocus(menuIndex), 350L);
            }
            // selectTab is not called on resume, so the world chat fragment is told directly that
            // it is visible again.
            if (currentTab == 1 && chatFragment != null) {
                chatFragment.onShown();
            }
            AuthManager.ensureSessionAsync(this, null);
            AppSync.syncState(this);
            AuthManager.syncUserIdFromToken(this);
            // 待播广播至少间隔 1 分钟拉取一次
            if (System.currentTimeMillis() - lastRefreshCheckTime >= 60000L) {
                lastRefreshCheckTime = System.currentTimeMillis();
                // Broadcasts load only through this callback, after ensureSessionAsync reports
                // back.
                AuthManager.ensureSessionAsync(this, status -> onBroadcastTick(status));
            }
        } else {
            // With no stored password and no refresh token there is nothing to restore a session
            // with, so the user goes to login without a network call.
            boolean noPassword = Prefs.getPassword(this).isEmpty();
            boolean hasRefreshToken = Prefs.hasRefreshToken(this);
            if (noPassword && !hasRefreshToken) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("session_lost", true);
                startActivity(intent);
                finish();
                return;
            }
            // Only one forced session resolution at a time; onSessionCheck clears the flag when it
            // finishes.
            if (!loginRedirecting) {
                loginRedirecting = true;
                AuthManager.resolveSessionStatusAsyncForced(this, status -> onSessionCheck(this, status), true);
            }
        }
    }

    // 弹一次"免除电池优化"引导（已豁免/已提示过则跳过）
    private void requestBatteryExemption() {
        // The prompted flag is written before the dialog shows, so a dismissed dialog or a
        // recreated activity never shows it again.
        if (Prefs.isBatteryPrompted(this)) return;
        if (isBatteryUnrestricted()) {
            Prefs.setBatteryPrompted(this, true);
            return;
        }
        Prefs.setBatteryPrompted(this, true);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("保持消息实时接收")
                .setMessage("为保证消息/好友申请能实时推送且通知栏常驻不被系统回收，建议把本应用设为「不受电池优化限制」。是否前往设置？")
                .setPositiveButton("去设置", this::openBatterySettings)
                .setNegativeButton("暂不", null)
                .show();
    }

    /**
     * Opens the screen that asks to exempt this package from battery optimization; if starting it
     * throws, the general settings screen opens instead, and a second failure is ignored.
     */
    private void openBatterySettings(DialogInterface d, int w) {
        try {
            Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try { startActivity(new Intent("android.settings.SETTINGS")); } catch (Exception ignored) {}
        }
    }

    /** 应用是否已免除电池优化 */
    private boolean isBatteryUnrestricted() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) { return false; }
    }

    private void refreshUserInfo(String username) {
        updateUserHeader(username);
    }
    /**
     * Runs on the UI thread after ensureSessionAsync; the session status is ignored and the header
     * request always follows.
     */
    private void refreshUserOnUiThread(String username, int status) { runOnUiThread(() -> refreshUserInfo(username)); }


    /**
     * Target of the backoff retries; calls updateUserHeader directly, bypassing both the 1.2 s
     * throttle and the session check in loadUserInfo.
     */
    private void retryUserInfo(String username) { updateUserHeader(username); }

    /**
     * 拉取 /me 后刷新用户栏：未登录时提示"未登录"，否则展示玩家、在线人数与银两。
     *
     * <p>userLoading=true 期间不重入，只记下 pendingRefresh，本次返回后再补一次。
     */
    private void updateUserHeader(String username) {
        // A call during a running request only sets pendingRefresh, so at most one /me request is
        // in flight from this method.
        if (userLoading) {
            pendingRefresh = true;
            return;
        }
        String authHeader = JsonUtils.buildAuthHeader(this);

        // With no auth header the header shows a not-logged-in state and no request is made; the
        // backoff count is reset so a later login starts retries afresh.
        if (authHeader.isEmpty()) {
            String nameText = (username != null && !username.isEmpty()) ? ("玩家：" + username) : "未登录";
            playerNameText.setText(nameText + "，在线：未登录");
            silverBalanceText.setText("银两：未登录");
            silverRetryCount = 0;
            return;
        }

        // Set just before enqueue; both callbacks clear it unless the activity is already
        // finishing or destroyed.
        userLoading = true;
        apiService.me(authHeader).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (isFinishing() || isDestroyed()) return;
                userLoading = false;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = response.body();
                    if (JsonUtils.isSuccess(body)) {
                        // A successful reply ends the backoff chain.
                        silverRetryCount = 0;
                        // 有 user 字段优先取，否则回退 data
                        JsonObject user = (body.has("user") && body.get("user").isJsonObject())
                                ? body.getAsJsonObject("user")
                                : JsonUtils.getData(body);

                        // 回包缺用户名时回退到本地用户名
                        String name = (user != null) ? JsonUtils.getStringField(user, "username") : "";
                        // If the reply has no username, the local name passed in is used instead.
                        if ((name == null || name.isEmpty()) && username != null && !username.isEmpty()) name = username;
                        // -1 marks "not read yet"; updateSilverText runs only when a user object
                        // exists.
                        long balance = -1L;
                        if (user != null) {
                            balance = JsonUtils.getLongOrDefault(user, "silver_balance", -1L);
                            // A missing or negative silver_balance falls back to body.balance,
                            // which defaults to 0; e.g. a user without silver_balance and a body
                            // with balance 120 shows 银两 120.
                            if (balance < 0) balance = JsonUtils.getLongOrDefault(body, "balance", 0L);
                            // Stored in the field so appendOnlineCount below adds "在线 N 人" to both
                            // the visible text and the content description.
                            onlineCount = JsonUtils.getLongOrDefault(user, "online_count", 0);
                            long newGoldBalance = JsonUtils.getLongOrDefault(user, "gold_balance", -1);
                            if (newGoldBalance >= 0) goldBalance = newGoldBalance;
                            updateSilverText(balance);
                        }
                        String newNameText = (name != null && !name.isEmpty()) ? ("玩家：" + name) : "未登录";
                        // Gets the same pieces as newNameText; one becomes the visible text and
                        // the other the content description.
                        String plainNamePart = newNameText;
                        // 装扮显示于用户名后
                        String outfitText = user != null ? JsonUtils.getStringField(user, "outfit") : "";
                        if (outfitText != null && !outfitText.isEmpty()) {
                            newNameText = newNameText + "｜" + outfitText;
                            plainNamePart = plainNamePart + "｜" + outfitText;
                        }
                        // -1 means unknown expiry and keeps both the expiry suffix and the
                        // reminder dialog off.
                        long expireInDays = -1;
                        // 仅 has_auth>0 时显示授权信息并计算会员剩余天数
                        if (user != null && JsonUtils.getIntOrDefault(user, "has_auth", 0) > 0) {
                            String expireTime = JsonUtils.getStringField(user, "vip_expire_time");
                            // Only the first 10 characters, the yyyy-MM-dd part, are parsed;
                            // shorter or empty values leave expireInDays at -1.
                            if (!expireTime.isEmpty() && expireTime.length() >= 10) {
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                                    Date expireDate = sdf.parse(expireTime.substring(0, 10));
                                    // Today is formatted and parsed back to drop the time of day,
                                    // so both dates are at midnight and the difference is whole
                                    // days.
                                    Date today = sdf.parse(sdf.format(new Date()));
                                    // Integer division by 86,400,000 ms; e.g. expiry two days
                                    // ahead gives 172,800,000 / 86,400,000 = 2. A past date gives
                                    // a negative value and no reminder.
                                    expireInDays = (expireDate.getTime() - today.getTime()) / (1000 * 60 * 60 * 24);
                                } catch (Exception ignored) {}
                            }
                            String pkgName = JsonUtils.getStringField(user, "auth_package_name");
                            // 到期前 3 天（含当日）在用户栏末尾提示
                            String appendPart;
                            // The authorised label shows the package name when there is one,
                            // otherwise the generic 已授权.
                            if (pkgName != null && !pkgName.isEmpty()) {
                                newNameText = newNameText + "（" + pkgName + "）";
                                plainNamePart = plainNamePart + "（" + pkgName + "）";
                            }
                            else {newNameText = newNameText + "（已授权）";
                                plainNamePart = plainNamePart + "（已授权）";
                            }
                            // Days 0 to 3 add the suffix; e.g. 0 gives 会员今天到期 and 2 gives 会员2天后到期,
                            // while 4 or -1 add nothing.
                            if (expireInDays >= 0 && expireInDays <= 3) {
                                appendPart = expireInDays == 0 ? "，会员今天到期" : "，会员" + expireInDays + "天后到期";
                                newNameText = newNameText + appendPart;
                                plainNamePart = plainNamePart + appendPart;
                            }
                        }
                        playerNameText.setText(appendOnlineCount(newNameText));
                        playerNameText.setContentDescription(appendOnlineCount(plainNamePart));

                        // Same range as the suffix; showVipExpiryDialog itself limits the dialog
                        // to once per day.
                        if (expireInDays >= 0 && expireInDays <= 3) {
                            showVipExpiryDialog(expireInDays);
                        }
                    } else {
                        // A reply that fails the success check is retried like a network error.
                        scheduleUserRetry(username);
                    }
                } else {
                    scheduleUserRetry(username);
                }
                // 请求期间有新的刷新请求：立刻再取一次
                if (pendingRefresh) {
                    // Success path only; onFailure clears pendingRefresh, so there the scheduled
                    // retry covers any refresh requested meanwhile.
                    pendingRefresh = false;
                    updateUserHeader(username);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                userLoading = false;
                // Any queued refresh is dropped here because scheduleUserRetry already arranges
                // the next attempt.
                pendingRefresh = false;
                scheduleUserRetry(username);
            }
        });
    }

    /**
     * 弹出会员到期提醒（3天内到期）。通过 Prefs.vipRemindShownDate 记录当天已提醒的日期，同一天只弹一次。
     *
     * @param daysLeft 距到期天数；0=今天到期
     */
    private void showVipExpiryDialog(long daysLeft) {
        // Today's date as a string is the key; it is compared with the stored value so the dialog
        // appears at most once per calendar day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        if (today.equals(Prefs.getVipRemindShownDate(this))) return;
        // Stored before the dialog is built, so today's reminder counts as shown even if the
        // dialog is dismissed at once.
        Prefs.setVipRemindShownDate(this, today);

        String msg;
        if (daysLeft == 0) {
            msg = "您的会员今天到期！为了不影响您的使用，请尽快续费。";
        } else {
            msg = "您的会员还有 " + daysLeft + " 天到期，为了不影响您的使用，请尽快续费。";
        }
        new AlertDialog.Builder(this)
                .setTitle("会员到期提醒")
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Shows one pane, sets the music scene and notifies fragments; every call, including for the
     * current tab, repeats these steps.
     */
    private void selectTab(int pos) {
        currentTab = pos;
        // 聊天相关 tab → "chat" 背景音乐，其余 → "main"
        BackgroundMusicManager.get(this).setScene((pos == 1 || pos == 2) ? "chat" : "main");
        // Panes are hidden with GONE, not detached, so each fragment keeps its state between tab
        // switches.
        homePane.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
        chatPane.setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
        worldPane.setVisibility(pos == 2 ? View.VISIBLE : View.GONE);
        minePane.setVisibility(pos == 3 ? View.VISIBLE : View.GONE);

        // 世界聊天 pane 的显示/隐藏通知
        if (pos == 1) { if (chatFragment != null) chatFragment.onShown(); }
        else         { if (chatFragment != null) chatFragment.onHiddenChanged(); }

        // 切到好友聊天 pane 时刷新联系人列表
        if (pos == 2 && contactsFragment != null) contactsFragment.refresh();

        // 切到主界面 tab 时刷新用户信息（带 1.2s 节流）
        if (pos == 0) { refreshUserThrottled(); }
    }
    /** 更新世界聊天底部导航角标（>=100 显示 99+，<=0 隐藏） */
    private void updateWorldChatBadge(int unread) {
        // e.g. 5 shows "5", 150 shows "99+", and 0 or a negative value hides the badge.
        if (worldBadge == null) return;
        if (unread > 0) {
            worldBadge.setText(unread >= 100 ? "99+" : String.valueOf(unread));
            worldBadge.setVisibility(View.VISIBLE);
        } else worldBadge.setVisibility(View.GONE);
        // The content description carries the same count so screen readers announce it on the nav
        // button.
        if (worldChatNav != null) worldChatNav.setContentDescription(unread > 0 ? ("世界聊天，" + (unread >= 100 ? "99+" : unread) + " 条未读") : "世界聊天");
    }

    /** 拉取好友聊天未读数（私聊未读 + 好友申请）并刷新角标 */
    private void loadUnreadCounts() {
        // Without a positive user id there is nothing to query, so the badge is hidden and no
        // request is made.
        int userId = Prefs.getUserId(this);
        if (userId <= 0) {
            if (unreadBadge != null) unreadBadge.setVisibility(View.GONE);
            return;
        }
        apiService.chatUnread(userId, "user").enqueue(new Callback<JsonObject>() {
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = r.body();
                if (body == null || !JsonUtils.isSuccess(body)) return;
                JsonObject data = JsonUtils.getData(body);
                if (data == null) return;
                // The badge counts private-message unread and friend-request unread together.
                int sum = JsonUtils.getInt(data, "message_unread")
                        + JsonUtils.getInt(data, "friend_request_unread");
                if (unreadBadge != null) {
                    if (sum > 0) {
                        unreadBadge.setText(String.valueOf(sum));
                        unreadBadge.setVisibility(View.VISIBLE);
                    } else {
                        unreadBadge.setVisibility(View.GONE);
                    }
                }
                // 未读数增加且开关开启时语音播报
                if (lastUnreadCount >= 0 && sum > lastUnreadCount && sum > 0
                        && Prefs.isNewMsgVoiceEnabled(MainActivity.this)) {
                    // Speaks only when the sum rose since the last reply: 2 then 5 announces 5
                    // messages, while 5 then 3 or 5 then 5 stays silent.
                    TtsEngineManager.getInstance(MainActivity.this).speakQueued("你有 " + sum + " 条新消息");
                }
                // Updated on every successful reply, including a drop to 0, so the next rise is
                // measured from here.
                lastUnreadCount = sum;
                if (friendChatNav != null) friendChatNav.setContentDescription(sum > 0 ? ("好友聊天，" + sum + " 条未读") : "好友聊天");
            }
            // On failure the badge keeps its last value until the next poll or broadcast.
            public void onFailure(Call<JsonObject> c, Throwable t) { }
        });
    }

    private void pollSilverBalance() {
        // Until a balance has been shown this poll does nothing, so the initial, not-logged-in or
        // load-failed text stays.
        if (silverBalance == Long.MIN_VALUE) return; // 尚未加载过
        String auth = JsonUtils.buildAuthHeader(this);
        if (auth.isEmpty()) return;
        apiService.silverBalance(auth).enqueue(new Callback<JsonObject>() {
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed() || !r.isSuccessful() || r.body() == null) return;
                JsonObject data = JsonUtils.getData(r.body());
                // Reads data.balance; a missing or negative value leaves the displayed text
                // unchanged.
                long bal = JsonUtils.getLongOrDefault(data, "balance", -1);
                if (bal >= 0) updateSilverText(bal);
            }
            public void onFailure(Call<JsonObject> c, Throwable t) { /* 失败下次再试 */ }
        });
    }

    /** 节流刷新用户信息：1.2s 内只执行第一次 */
    private void refreshUserThrottled() {
        // e.g. calls at t=0, 800 and 1300 ms: the first and third run (1300 >= 1200), the second
        // returns.
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < 1200) return;
        lastRefreshTime = now;
        // 重置退避计数
        silverRetryCount = 0;
        loadUserInfo(Prefs.getUsername(this));
    }

    /** 最近一次节流刷新的时间 */
    private long lastRefreshTime = 0;

    /**
     * 确认会话后在 UI 线程刷新用户信息。
     */
    private void loadUserInfo(String username) {
        // Goes through ensureSessionAsync before the /me request, unlike retryUserInfo which calls
        // updateUserHeader directly.
        AuthManager.ensureSessionAsync(this, status -> refreshUserOnUiThread(username, status));
    }

    /** Android 13+ 通知权限请求 */
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }
    /** 重置重试计数与加载状态后重新加载用户信息 */
    private void resetAndReload() {
        // Clearing userLoading lets the tap start a request even if the guard is still set from an
        // earlier one.
        silverRetryCount = 0;
        userLoading = false;
        loadUserInfo(Prefs.getUsername(this));
    }

    /**
     * 用户栏刷新失败时按 1.5s/3s/6s/12s 退避重试，仍失败则提示点击重试。
     */
    private void scheduleUserRetry(String username) {
        // Incremented before the check: failures 1 to 4 post retries at 1500 << (n-1) ms, and the
        // fifth consecutive failure shows the tap-to-retry text instead.
        silverRetryCount++;
        if (silverRetryCount <= 4) {
            long delay = 1500L * (1L << (silverRetryCount - 1)); // 1.5s,3s,6s,12s
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> retryUserInfo(username), delay);
        } else {
            silverBalanceText.setText("银两：加载失败，点击重试");
        }
    }

    /**
     * Redraws the last known balance after the gold switch changes, adding or removing the gold
     * part; nothing is drawn before any balance has arrived.
     */
    private void applySavedSilverBalance() {
        long balance = silverBalance;
        if (balance != Long.MIN_VALUE) updateSilverText(balance);
    }

    /**
     * Also records the balance for applySavedSilverBalance and for pollSilverBalance's "loaded"
     * check; e.g. silver 500, gold 20 with gold world on gives "银两 500，金币 20".
     */
    private void updateSilverText(long balance) {
        silverBalance = balance;
        StringBuilder sb = new StringBuilder("银两 ").append(balance);
        // 金币开关开启且已知金币余额时一并显示
        if (goldWorldEnabled && goldBalance >= 0) {
            sb.append("，金币 ").append(goldBalance);
        }
        String newText = sb.toString();
        CharSequence silverCurrentText = silverBalanceText.getText();
        // setText is skipped when the text is unchanged.
        if (silverCurrentText == null || !newText.contentEquals(silverCurrentText)) {
            silverBalanceText.setText(newText);
        }
    }
    /** 拼接"在线 N 人"到用户栏末尾 */
    private String appendOnlineCount(String nameText) {
        return nameText + "，在线 " + onlineCount + " 人";
    }

    /**
     * Records the row for focus restore on return, then maps the item key to a target activity and
     * extras; any key without its own branch opens WebViewActivity with the item's title and its
     * key as path.
     */
    private void onMenuItemClick(int pos, LotteryItem item) {
        lastMenuIndex = pos;
        Intent intent;
        // Returns after starting the list, skipping the shared startActivity at the end.
        if ("world-broadcast".equals(item.key)) {
            intent = new Intent(this, WorldBroadcastListActivity.class);
            startActivity(intent);
            return;
        }
        if ("group_card".equals(item.key)) {
            intent = new Intent(this, GroupActivity.class);
            intent.putExtra("title", "银两游戏世界");
            intent.putExtra("tree", true);
        } else if ("group_coin".equals(item.key)) {
            intent = new Intent(this, GroupActivity.class);
            intent.putExtra("title", "金币游戏世界");
            intent.putExtra("coin_type", "gold");
            intent.putExtra("tree", true);
        } else if ("group_market".equals(item.key)) {
            // 金币银行入口仅在金币银行开关开启时显示
            intent = new Intent(this, GroupActivity.class);
            intent.putExtra("title", "商业市场");
            // Labels and action codes are parallel arrays filtered together, so skipping 金币银行 when
            // goldBankEnabled is false drops its code as well and keeps every remaining pair
            // aligned, five entries instead of six.
            java.util.ArrayList<String> ml = new java.util.ArrayList<>();
            java.util.ArrayList<Integer> ma = new java.util.ArrayList<>();
            String[] marketLabels = {"九州商贸", "玩家商贸街", "股票交易所", "银两银行", "金币银行", "拍卖商行"};
            int[] marketActions = {37, 40, 41, 31, 61, 8};
            for (int i = 0; i < marketLabels.length; i++) {
                if ("金币银行".equals(marketLabels[i]) && !goldBankEnabled) continue;
                ml.add(marketLabels[i]);
                ma.add(marketActions[i]);
            }
            intent.putExtra("labels", ml.toArray(new String[0]));
            // The filtered Integer list is unboxed into an int[] for putExtra.
            int[] ac = new int[ma.size()];
            for (int i = 0; i < ac.length; i++) ac[i] = ma.get(i);
            intent.putExtra("actions", ac);
        } else if ("group_wealth".equals(item.key)) {
            intent = new Intent(this, GroupActivity.class);
            intent.putExtra("title", "休闲广场");
            // The label and action arrays both have 12 entries and are matched by index.
            intent.putExtra("labels", new String[]{"音乐世界", "听书世界", "广播世界", "新闻阅读", "开心追书", "才艺大舞台",
                    "昊天塔争霸赛", "砸金蛋游戏", "趣味答题", "我爱猜歌名", "彩票销售中心", "赛事直播"});
            intent.putExtra("actions", new int[]{47, 48, 49, 46, 36, 38, 7, 6, 16, 50, 10, 60});
        } else if ("home".equals(item.key)) {
            intent = new Intent(this, HomeActivity.class);
        } else if ("palace".equals(item.key)) {
            intent = new Intent(this, PalaceActivity.class);
        } else if ("mileage".equals(item.key)) {
            intent = new Intent(this, MileageActivity.class);
        } else if ("devil".equals(item.key)) {
            intent = new Intent(this, DevilHuntActivity.class);
        } else if ("rank".equals(item.key)) {
            intent = new Intent(this, RankActivity.class);
        } else if ("farm".equals(item.key)) {
            intent = new Intent(this, FarmActivity.class);
        } else if ("ranch".equals(item.key)) {
            intent = new Intent(this, RanchActivity.class);
        } else if ("redpacket".equals(item.key)) {
            intent = new Intent(this, RedPacketActivity.class);
        } else if ("blinddate".equals(item.key)) {
            intent = new Intent(this, BlindDateActivity.class);
        } else if ("trade".equals(item.key)) {
            intent = new Intent(this, TradeActivity.class);
        } else if ("stock".equals(item.key)) {
            intent = new Intent(this, StockActivity.class);
        } else if ("trade_market".equals(item.key)) {
            intent = new Intent(this, ShopMarketActivity.class);
        } else if ("jianghu".equals(item.key)) {
            intent = new Intent(this, JianghuActivity.class);
        } else if ("live".equals(item.key)) {
            intent = new Intent(this, LiveActivity.class);
        } else if ("dailytask".equals(item.key)) {
            intent = new Intent(this, DailyTaskListActivity.class);
            intent.putExtra("title", "每日任务");
        } else if ("guides".equals(item.key)) {
            intent = new Intent(this, GuideActivity.class);
        } else {
            // 其余入口走 WebView
            intent = new Intent(this, WebViewActivity.class);
            // The row's current title is passed, so for the first row any broadcast title suffix
            // would be included.
            intent.putExtra("title", item.title);
            intent.putExtra("path", item.key);
        }
        startActivity(intent);
    }

    /** pos0 主界面按钮 */
    private void onHomeNavClick(View v) {
        selectTab(0);
    }

    /** pos2 好友聊天按钮 */
    private void onFriendChatNavClick(View v) {
        selectTab(2);
    }

    /** 查询 goldSwitch（gold_world/gold_bank）决定金币游戏世界/金币银行显示；默认不显示。 */
    private void fetchGoldSwitch() {
        // Any result other than a successful reply sets both flags to false, so the gold world row
        // and gold bank entry stay hidden by default.
        try {
            // Creates the service if it is still null when called.
            if (apiService == null) apiService = ApiClient.get().create(ApiService.class);
            apiService.goldSwitch().enqueue(new Callback<JsonObject>() {
                public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                    if (isFinishing() || isDestroyed()) return;
                    boolean goldWorld = false; boolean goldBank = false;
                    JsonObject body = r.body();
                    if (body != null && JsonUtils.isSuccess(body)) {
                        JsonObject data = JsonUtils.getData(body);
                        // A flag is on if it is true either at the top level of the body or inside
                        // data.
                        goldWorld = JsonUtils.getBooleanOrDefault(body, "gold_world", false)
                                || JsonUtils.getBooleanOrDefault(data, "gold_world", false);
                        goldBank = JsonUtils.getBooleanOrDefault(body, "gold_bank", false)
                                || JsonUtils.getBooleanOrDefault(data, "gold_bank", false);
                    }
                    // goldWorldEnabled is set before applySavedSilverBalance so the redrawn text
                    // uses the new value.
                    goldWorldEnabled = goldWorld;
                    applySavedSilverBalance();
                    goldBankEnabled = goldBank;
                    updateGroupCoinEntry(goldWorld);
                }
                public void onFailure(Call<JsonObject> c, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    goldWorldEnabled = false;
                    applySavedSilverBalance();
                    goldBankEnabled = false;
                    updateGroupCoinEntry(false);
                }
            });
        } catch (Exception e) {
            goldWorldEnabled = false;
            applySavedSilverBalance();
            goldBankEnabled = false;
            updateGroupCoinEntry(false);
        }
    }

    /** 按开关在银两游戏世界后插入或移除金币游戏世界菜单项 */
    private void updateGroupCoinEntry(boolean show) {
        // Does nothing until onCreate has built the menu and adapter.
        if (menuItems == null || menuAdapter == null) return;
        int coinIndex = -1;
        for (int i = 0; i < menuItems.size(); i++) {
            if ("group_coin".equals(menuItems.get(i).key)) {
                coinIndex = i;
                break;
            }
        }
        // Returns when the menu already matches the flag, so the call from every onResume never
        // duplicates or removes the row twice.
        if (show == (coinIndex >= 0)) return;
        if (show) {
            int cardIndex = -1;
            for (int i = 0; i < menuItems.size(); i++) {
                if ("group_card".equals(menuItems.get(i).key)) {
                    cardIndex = i;
                    break;
                }
            }
            // e.g. group_card at index 5 puts the gold row at 6 and shifts the later rows down by
            // one.
            int insertAt = cardIndex >= 0 ? cardIndex + 1 : menuItems.size();
            menuItems.add(insertAt, new LotteryItem("金币游戏世界", "group_coin"));
            menuAdapter.notifyItemInserted(insertAt);
            return;
        }
        if (coinIndex >= 0) {
            // Removes the row at the index found above and tells the adapter exactly which row
            // went.
            menuItems.remove(coinIndex);
            menuAdapter.notifyItemRemoved(coinIndex);
        }
    }

    /** 拉取世界广播最新标题，更新第一项菜单文字 */
    private void loadWorldBroadcastTitle(boolean refresh) {
        // A successful reply with a title sets the first row to 世界广播：<title>, or plain 世界广播 if the
        // title is empty; any other reply resets it to plain 世界广播, and a failure leaves it
        // unchanged.
        apiService.worldBroadcastLatest().enqueue(new Callback<JsonObject>() {
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = r.body();
                JsonObject data = (body != null && JsonUtils.isSuccess(body)) ? JsonUtils.getData(body) : null;
                if (data != null && data.isJsonObject() && data.has("title")) {
                    String title = JsonUtils.getStringField(data, "title");
                    worldBroadcastItem.title = "世界广播" + (title.isEmpty() ? "" : "：" + title);
                    menuAdapter.notifyDataSetChanged();
                    return;
                }
                worldBroadcastItem.title = "世界广播";
                menuAdapter.notifyDataSetChanged();
            }
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
            }
        });
    }

    /** 查询授权状态后按权限加载公告 */
    private void checkAuthAndLoadNotices() {
        // has_auth is read from data, then from data.user when data's own value is 0 or missing;
        // any value above 0 counts as authorised.
        apiService.me("Bearer " + Prefs.getToken(this)).enqueue(new Callback<JsonObject>() {
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject data = JsonUtils.getData(r.body());
                boolean hasAuth = false;
                if (data != null && data.isJsonObject()) {
                    int auth = JsonUtils.getIntOrDefault(data, "has_auth", 0);
                    if (auth == 0 && data.has("user") && data.get("user").isJsonObject()) {
                        auth = JsonUtils.getIntOrDefault(data.getAsJsonObject("user"), "has_auth", 0);
                    }
                    if (auth > 0) hasAuth = true;
                }
                loadNotices(hasAuth);
            }
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // A failed check still loads notices, treated as unauthorised.
                loadNotices(false);
            }
        });
    }

    /** 拉取全部公告，按类型筛选（type1=仅弹一次、type2=每日一次），按权限过滤目标公告。 */
    private void loadNotices(boolean hasAuth) {
        apiService.notices().enqueue(new Callback<JsonObject>() {
            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonArray notices = JsonUtils.getDataArray(r.body());
                if (notices == null) return;
                final List<JsonObject> popupList = new ArrayList<>();
                // Date key for the once-per-day rule of type 2 notices.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                // On the very first load, type 1 notices are only marked seen and never shown;
                // type 2 notices still follow the daily rule.
                boolean noticePopupFirst = !Prefs.isNoticePopupInit(MainActivity.this); // 首次只记已读不弹窗
                if (noticePopupFirst) Prefs.setNoticePopupInit(MainActivity.this);
                for (int i = 0; i < notices.size(); i++) {
                    JsonObject n = notices.get(i).getAsJsonObject();
                    // A missing target_type defaults to 1, which neither filter below excludes.
                    int targetType = JsonUtils.getIntOrDefault(n, "target_type", 1);
                    // target_type 2 仅授权用户可见，3 仅未授权用户可见
                    if (targetType == 2 && !hasAuth) continue;
                    if (targetType == 3 && hasAuth) continue;
                    int type = JsonUtils.getIntOrDefault(n, "notice_type", 1);
                    int id = JsonUtils.getIntOrDefault(n, "notice_id", 0);
                    // Every notice that passes the filter counts toward latestNoticeId, whatever
                    // its notice_type.
                    latestNoticeId = Math.max(latestNoticeId, id);
                    // Type 1 pops up once ever, type 2 once per day; other types only affect the
                    // notice entry's visibility.
                    if (type == 1) {
                        if (noticePopupFirst) {
                            Prefs.setNoticePopupSeen(MainActivity.this, id); // 首次只记已读
                        } else if (!Prefs.getNoticePopupSeen(MainActivity.this, id)) {
                            popupList.add(n);
                            // Marked seen when queued, before the dialog shows.
                            Prefs.setNoticePopupSeen(MainActivity.this, id);   // 仅显示一次
                        }
                    } else if (type == 2) {
                        if (!Prefs.getNoticeDailyShown(MainActivity.this, id, today)) {
                            popupList.add(n);
                            Prefs.setNoticeDailyShown(MainActivity.this, id, today);  // 每天只弹一次
                        }
                    }
                }
                // Shows the notice entry when a newer notice exists than the one last opened;
                // nothing here hides it.
                if (latestNoticeId > Prefs.getLastSeenNoticeId(MainActivity.this)) noticeEntry.setVisibility(View.VISIBLE);
                // Starts the chain at index 0; an empty list returns at once.
                showNoticePopup(popupList, 0);
            }
            public void onFailure(Call<JsonObject> c, Throwable t) { }
        });
    }

    /** 逐个链式弹出公告窗，每个关闭后弹下一个。 */
    private void showNoticePopup(List<JsonObject> notices, int idx) {
        // Each dialog's close callback shows the next one, so notices appear one at a time in list
        // order.
        if (notices == null || idx >= notices.size()) return;
        JsonObject n = notices.get(idx);
        new NoticeDialog(this, n, () -> showNoticePopup(notices, idx + 1)).show();
    }

    /** 拉取待播广播；首次只记录游标不播放，之后依次播放，完成后再拉取待播音频。 */
    private void loadPendingBroadcasts() {
        String token = Prefs.getToken(this);
        if (token == null || token.isEmpty()) return;
        // Both values are read before the request so the callback uses the cursor state from when
        // the fetch started.
        final boolean cursorReady = Prefs.hasBroadcastMark(this);
        final long lastId = Prefs.getBroadcastLastId(this);
        // Asks for broadcasts after the persisted last id.
        apiService.broadcastPending(lastId).enqueue(new Callback<JsonObject>() {
            // On the first fetch, with no mark stored, only the highest id is saved as the cursor
            // and nothing plays; e.g. ids 7, 9, 8 with cursor 0 store 9. Pending audio is loaded
            // afterwards in every case.
            private void handleBroadcasts(JsonArray array, boolean initialized, long cursor) {
                if (array != null && array.size() > 0) {
                    if (!initialized) {
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject item = array.get(i).getAsJsonObject();
                            if (item.has("id") && !item.get("id").isJsonNull()) {
                                // The cursor parameter is reused as the running maximum of ids in
                                // the array.
                                cursor = Math.max(cursor, item.get("id").getAsLong());
                            }
                        }
                        Prefs.setBroadcastLastId(MainActivity.this, cursor);
                        Prefs.markBroadcastInit(MainActivity.this);
                    } else {
                        // Playback continues through posted callbacks, so loadPendingAudio below
                        // runs right away rather than after the last broadcast.
                        showBroadcastAt(array, 0);
                    }
                }
                loadPendingAudio();
            }

            public void onResponse(Call<JsonObject> c, Response<JsonObject> r) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = r.body();
                final JsonArray array = body != null && JsonUtils.isSuccess(body) && JsonUtils.getData(body) != null
                        && JsonUtils.getData(body).isJsonArray() ? JsonUtils.getData(body).getAsJsonArray() : null;
                // The array is computed on the callback thread and handled on the UI thread.
                runOnUiThread(() -> handleBroadcasts(array, cursorReady, lastId));
            }

            public void onFailure(Call<JsonObject> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Pending audio is still fetched when the broadcast request fails.
                loadPendingAudio();
            }
        });
    }

    /** 拉取待播音频（礼物提示等）。 */
    private void loadPendingAudio() {
        apiService.pendingAudioList().enqueue(new PendingAudioCallback(this));
    }

    /**
     * WS 推送的广播：按 id 去重；有 sound_key 时先播音效再读 content，否则直接读 content。
     * 中奖类广播受开关控制。
     */
    private void handlePushBroadcast(JsonObject item) {
        long id = item.has("id") && !item.get("id").isJsonNull() ? item.get("id").getAsLong() : 0L;
        if (id > 0) {
            // Setting the mark here means a later pending fetch plays broadcasts instead of only
            // recording a cursor.
            if (!Prefs.hasBroadcastMark(this)) Prefs.markBroadcastInit(this);
            // e.g. with a stored cursor of 12, ids 12 and 10 are dropped while 13 is stored and
            // played; a missing or zero id skips both the check and the cursor update.
            if (id <= Prefs.getBroadcastLastId(this)) return; // 去重
            Prefs.setBroadcastLastId(this, id);
        }
        String text = JsonUtils.getStringField(item, "content");
        String soundKey = JsonUtils.getStringField(item, "sound_key");
        // The win filter runs after the cursor update, so a muted win broadcast still advances the
        // cursor and will not come back from the pending list.
        if ("win".equals(JsonUtils.getStringField(item, "category")) && !Prefs.getWinBroadcastEnabled(this)) return;
        if (soundKey != null && !soundKey.isEmpty()) {
            // The ring plays first and the text is spoken in its completion callback; speakText
            // ignores null or empty text.
            SoundManager.getInstance(this).playQueuedRing(() -> speakText(text));
            return;
        }
        if (text != null && !text.isEmpty()) {
            BroadcastTts.getInstance(this).speak(text);
        }
    }

    private void speakText(String text) {
        if (text == null || text.isEmpty()) return;
        BroadcastTts.getInstance(this).speak(text);
    }

    private void speakBroadcastText(String text) {
        // No empty check here because showBroadcastAt only calls it with non-empty text.
        BroadcastTts.getInstance(this).speak(text);
    }

    private void showNextBroadcast(JsonArray arr, int i) {
        showBroadcastAt(arr, i + 1);
    }

    /** 按文字长度估算播放时长（上限 30s）后播放下一条 */
    private void scheduleNextBroadcast(String text, JsonArray arr, int i) {
        // e.g. 20 characters give 20 * 350 + 1500 = 8500 ms; 100 characters give 36,500, capped at
        // 30,000; null text waits 1500 ms.
        long delay = (text == null ? 0 : text.length()) * 350L + 1500L;
        // Uses pollHandler, but onPause only removes pollRunnable, so these queued steps keep
        // running in the background.
        pollHandler.postDelayed(() -> showNextBroadcast(arr, i), Math.min(delay, 30000L));
    }

    /** 顺序播放待播广播，已播过的 id 跳过。 */
    private void showBroadcastAt(JsonArray arr, int i) {
        // Walks the array one index at a time; each step either skips a played id at once or plays
        // and schedules the next step after the estimated delay.
        if (i >= arr.size()) return;
        JsonObject b = arr.get(i).getAsJsonObject();
        long bid = b.has("id") && !b.get("id").isJsonNull() ? b.get("id").getAsLong() : 0;
        if (bid > 0) {
            // Already-played ids are skipped immediately, with no delay.
            if (bid <= Prefs.getBroadcastLastId(this)) { showBroadcastAt(arr, i + 1); return; } // 已播跳过
            // The cursor advances before playback starts, so a later fetch or push with this id is
            // dropped.
            Prefs.setBroadcastLastId(this, bid);
        }
        String text = JsonUtils.getStringField(b, "content");
        String soundId = JsonUtils.getStringField(b, "sound_key");
        Runnable advance = () -> scheduleNextBroadcast(text, arr, i);
        if (text != null && !text.isEmpty()) {
            if (soundId != null && !soundId.isEmpty()) {
                // The ring and speech are queued and advance is scheduled right away, so the delay
                // to the next item counts from now, not from the end of the ring.
                SoundManager.getInstance(this).playQueuedRing(() -> speakBroadcastText(text));
                advance.run();
            } else {
                BroadcastTts.getInstance(this).speak(text);
                advance.run();
            }
        } else {
            if (soundId != null && !soundId.isEmpty()) {
                // With no text but a sound key, only the sound plays; an item with neither still
                // advances after the 1500 ms minimum.
                SoundManager.getInstance(this).playBroadcastByName(soundId);
            }
            advance.run();
        }
    }

    private void startChatPushService() {
        // Starts only with a stored token; from Android O it is started as a foreground service,
        // and any exception while starting is swallowed.
        if (Prefs.getToken(this).isEmpty()) return;
        try {
            Intent intent = new Intent(this, ChatPushService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception ignored) {}
    }

    private void openNoticeList() {
        // Persists the newest id so loadNotices keeps the entry hidden until a newer notice
        // arrives.
        if(latestNoticeId > 0) Prefs.setLastSeenNoticeId(this, latestNoticeId);
        readNoticeId = latestNoticeId;
        hideNoticeBadge();
        menuAdapter.notifyDataSetChanged();
        startActivity(new Intent(this, NoticeListActivity.class));
    }

    /** 隐藏公告入口。 */
    private void hideNoticeBadge() {
        if(noticeEntry == null) return;
        noticeEntry.setVisibility(View.GONE);
    }

    /** 公告弹窗：关闭后执行一次回调。 */
    private class NoticeDialog {
        private final AlertDialog dialog;

        NoticeDialog(AppCompatActivity activity, JsonObject notice, Runnable onClosed) {
            String title = JsonUtils.getStringField(notice, "title");
            // Falls back to 最新通知 when the notice has no title.
            String shownTitle = (title == null || title.isEmpty()) ? "最新通知" : title;
            String content = JsonUtils.getStringField(notice, "content");
            dialog = new AlertDialog.Builder(activity).setTitle(shownTitle).setMessage(content)
                    .setPositiveButton("关闭", null).create();
            // Tapping outside does not close the dialog; it closes through the button or Back.
            dialog.setCanceledOnTouchOutside(false);
            // The one-element array lets the dismiss listener run onClosed only once even if the
            // dismiss listener fires again.
            final boolean[] handled = {false};
            dialog.setOnDismissListener(di -> {
                if (!handled[0]) {
                    handled[0] = true;
                    if (onClosed != null) {
                        onClosed.run();
                    }
                }
            });
        }

        void show() {
            dialog.show();
        }
    }
}
