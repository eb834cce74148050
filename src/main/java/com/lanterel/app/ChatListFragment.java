/*
 * Shows the chat screen as three tabs sharing one RecyclerView: sessions (tab 0), friends (tab 1)
 * and a menu with setting switches (tab 2). selectTab records currentTab and starts that tab's
 * load, which swaps in or refills the matching adapter. Every list reply checks isReadyForUpdate
 * and that currentTab still matches, so a late reply for a tab the user has left does not
 * overwrite the list. On resume and refresh, withUserId resolves the user id before any tab loads.
 * Long-press dialogs lead to gift, pin, hide, remark, delete and blacklist actions, and their
 * replies reload the lists.
 */
package com.lanterel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen has three mutually exclusive states: loading bar, list, or empty text. Each tab
 * switch passes through the loading state, then reaches list or empty when its reply arrives.
 */
public class ChatListFragment extends Fragment {
    /**
     * Created in onCreateView. Every request goes through this field, so no method that calls the
     * server may run before the view has been created.
     */
    private ApiService api;
    /**
     * Filled by withUserId from Prefs or from the me endpoint. A value of zero or less means it is
     * still unresolved, and updateRequestBadge skips its request in that case.
     */
    private int userId;

    private TextView tabSessions, tabFriends;
    private FrameLayout tabMenuContainer;
    private TextView tabMenu;
    private TextView requestBadge;
    private RecyclerView listView;
    private ProgressBar loadingBar;
    private TextView emptyText;

    /**
     * Position of the item last opened by a click, or -1 if none has been. refreshCurrentTab uses
     * it to move accessibility focus back to that row.
     */
    private int selectedPosition = -1;
    /**
     * 0 for sessions, 1 for friends, 2 for the menu. Replies compare it against the tab they were
     * loaded for and discard themselves when it no longer matches.
     */
    private int currentTab = 0;
    /**
     * Stays at -1 until the first badge reply arrives, which then sets it to the request count or
     * to 0.
     */
    private int requestCount = -1; // 好友申请数

    /**
     * Asks for confirmation first. Only the positive button sends the blacklist request, built
     * from the friend's id and type. The reply goes to BlacklistAddCallback, which keeps a
     * reference to this fragment.
     */
    private void showBlockConfirm(int friendId, String friendType, String name) {
        new AlertDialog.Builder(requireContext())
            .setTitle("加入黑名单")
            .setMessage("将「" + name + "」加入黑名单，并自动解除好友关系。确定？")
            .setPositiveButton("确定", (d, w) -> {
                // The body names the blocked party by id and type. The current user is passed
                // separately as userId with type "user".
                JsonObject body = new JsonObject();
                body.addProperty("blocked_id", friendId);
                body.addProperty("blocked_type", friendType);
                api.chatBlacklistAdd(userId, "user", body).enqueue(new BlacklistAddCallback(this));
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * After confirmation, sends the friend's id and type together with the current user. The reply
     * goes to FriendDeleteCallback.
     */
    private void showDeleteFriendConfirm(int friendId, String friendType, String name) {
        new AlertDialog.Builder(requireContext())
            .setTitle("删除好友")
            .setMessage("确定删除好友「" + name + "」？将同时解除好友关系。")
            .setPositiveButton("删除", (d, w) -> {
                api.chatFriendDelete(friendId, friendType, userId, "user").enqueue(new FriendDeleteCallback(this));
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * On confirmation, hideSession does the work, both locally and on the server.
     */
    private void showDeleteSessionConfirm(int sessionId) {
        new AlertDialog.Builder(requireContext())
            .setTitle("删除会话")
            .setMessage("从会话列表移除（本机 + 服务器），聊天记录仍保留，对方不受影响；对方再发消息时窗口会重新出现。")
            .setPositiveButton("删除", (d, w) -> hideSession(sessionId, d, w))
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * True only while the fragment is attached and has a context. Callbacks check this first
     * because requireContext() throws once the fragment is detached.
     */
    private boolean isReadyForUpdate() {
        return isAdded() && getContext() != null;
    }

    // 供同包回调类访问
    static boolean isReadyForUpdate(ChatListFragment fragment) {
        return fragment.isReadyForUpdate();
    }

    /**
     * This static helper and the one below let callback classes in the same package reload a list.
     * The load still discards its reply if the user has moved to another tab.
     */
    static void refreshFriends(ChatListFragment fragment) {
        fragment.loadFriends();
    }

    static void refreshSessions(ChatListFragment fragment) {
        fragment.loadSessions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        // A service proxy is created on each view creation and kept in api for all later calls.
        api = ApiClient.get().create(ApiService.class);

        tabSessions = view.findViewById(R.id.tab_sessions);
        tabFriends = view.findViewById(R.id.tab_friends);
        tabMenuContainer = view.findViewById(R.id.tab_menu);
        tabMenu = view.findViewById(R.id.tab_menu_text);
        requestBadge = view.findViewById(R.id.request_badge);
        listView = view.findViewById(R.id.chat_list_view);
        loadingBar = view.findViewById(R.id.chat_list_loading);
        emptyText = view.findViewById(R.id.chat_list_empty);
        View titleBar = view.findViewById(R.id.chat_title_bar);
        // This layout's own title bar is hidden in this screen.
        titleBar.setVisibility(View.GONE);

        tabSessions.setOnClickListener(v -> onSessionsTabClick(v));
        tabFriends.setOnClickListener(v -> onFriendsTabClick(v));
        tabMenuContainer.setOnClickListener(v -> onMenuTabClick(v));
        // The RecyclerView needs a layout manager before any adapter set by the loads can show
        // rows.
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // 注册接收新私信广播
        ContextCompat.registerReceiver(requireContext(), chatReceiver,
                new IntentFilter("com.lanterel.app.CHAT_MSG"), ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    /**
     * A new private-message broadcast reloads sessions only while the sessions tab shows. The
     * other tabs see the change the next time selectTab loads them.
     */
    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentTab == 0) {
                loadSessions();
            }
        }
    };

    /**
     * On resume, reloads the tab that was showing instead of tab 0, and refreshes the
     * friend-request badge.
     */
    private void reloadOnResume() {
        selectTab(currentTab);
        updateRequestBadge();
    }

    /** 刷新当前 Tab，不跳回私聊首页 */
    public void refresh() {
        // Resolves userId again before reloading, because a refresh can come before onResume has
        // resolved it.
        withUserId(this::refreshCurrentTab);
    }

    /**
     * The list load above is still in flight when focus is requested, so focus goes to whatever
     * row sits at selectedPosition at that moment.
     */
    private void refreshCurrentTab() {
        selectTab(currentTab);
        updateRequestBadge();
        if (selectedPosition >= 0) {
            AccessibilityFocusHelper.focusRecyclerItem(listView, selectedPosition);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions are swallowed. requireContext() throws if the fragment is detached, and
        // unregisterReceiver throws if the receiver is not registered.
        try { requireContext().unregisterReceiver(chatReceiver); } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload waits until the user id is known, since every request sends userId.
        withUserId(this::reloadOnResume);
    }

    /**
     * A stored id above 0 runs the action at once. Without an auth header it shows a login toast
     * and the action never runs. Otherwise it calls me, stores user_id when present, and then runs
     * the action on success or failure alike. That last path can run the action with userId still
     * 0.
     */
    private void withUserId(Runnable action) {
        userId = Prefs.getUserId(requireContext());
        if (userId > 0) {
            action.run();
            return;
        }
        String h = JsonUtils.buildAuthHeader(requireContext());
        // An empty header means no login is stored, so there is no request to make.
        if (h.isEmpty()) {
            ToastUtil.showToast(requireContext(), "请先登录");
            return;
        }
        api.me(h).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                // When detached, the action is dropped as well, because it would touch views.
                if (!isReadyForUpdate()) return;
            JsonObject b = r.body();
            // When the reply lacks a user object, userId keeps the value read from Prefs.
            if (b != null && b.has("user") && b.get("user").isJsonObject()) {
                JsonObject u = b.getAsJsonObject("user");
                userId = JsonUtils.getInt(u, "user_id");
                // Stored so the next withUserId call can skip the network round trip.
                Prefs.setUserId(requireContext(), userId);
            }
            action.run();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                // Runs even on failure, so the tab still loads and shows its own error or empty
                // state.
                action.run();
            }
        });
    }

    // ========== 标签选择 ==========

    private void onSessionsTabClick(View v) { selectTab(0); }

    private void onFriendsTabClick(View v) { selectTab(1); }

    private void onMenuTabClick(View v) { selectTab(2); }

    /**
     * Any value other than 0 or 1 is treated as the menu tab.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        // The selected tab gets white text and the other two get a shared muted color.
        tabSessions.setTextColor(tab == 0 ? 0xFFFFFFFF : 0xFFB0A8C0);
        tabFriends.setTextColor(tab == 1 ? 0xFFFFFFFF : 0xFFB0A8C0);
        tabMenu.setTextColor(tab == 2 ? 0xFFFFFFFF : 0xFFB0A8C0);

        if (tab == 0) loadSessions();
        else if (tab == 1) loadFriends();
        else loadMenu();
    }

    // ========== 会话 ==========

    private void loadSessions() {
        // The spinner shows only while the sessions tab is visible. hideSession, setSessionTop and
        // refreshSessions can call this from another tab, and in that case the reply is discarded
        // at the check below.
        if (currentTab == 0) setLoading(true);
        api.chatSessions(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Drops the reply if the fragment is detached or the user has switched tabs since
                // the request started.
                if (!isReadyForUpdate() || currentTab != 0) return;
                JsonArray items = JsonUtils.getDataArray(response.body());
                if (items.size() == 0) {
                    showEmptyState("还没有会话，去添加好友聊天吧");
                    return;
                }
                // Hidden ids come from local Prefs. A session hidden on this device stays out of
                // the list even before the server hide completes.
                Set<Integer> hidden = Prefs.getHiddenSessions(requireContext());
                List<JsonObject> data = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.get(i).getAsJsonObject();
                    if (hidden.contains(JsonUtils.getInt(item, "id"))) continue;
                    // Only an explicit has_messages false skips the session. If the field is
                    // missing, the session is kept.
                    if (item.has("has_messages") && !item.get("has_messages").getAsBoolean()) continue;
                    data.add(item);
                }
                // Pinned sessions come first: with a.is_top 1 and b.is_top 0, tb - ta is -1, so a
                // sorts before b. Ties compare update_time as strings in reverse, newest first.
                // This matches time order only when both strings use the same fixed-width format.
                Collections.sort(data, (a, b) -> {
                    int ta = JsonUtils.getInt(a, "is_top");
                    int tb = JsonUtils.getInt(b, "is_top");
                    if (ta != tb) return tb - ta;
                    return JsonUtils.getStringField(b, "update_time")
                            .compareTo(JsonUtils.getStringField(a, "update_time"));
                });
                // All items can be filtered out even when the server returned some, so this check
                // repeats the empty case.
                if (data.isEmpty()) {
                    showEmptyState("还没有会话，去添加好友聊天吧");
                    return;
                }
                // An existing SessionAdapter is refilled rather than replaced, which keeps its
                // view holders and listeners in place.
                if (listView.getAdapter() instanceof SessionAdapter) {
                    ((SessionAdapter) listView.getAdapter()).replaceItems(data);
                } else {
                    listView.setAdapter(new SessionAdapter(data));
                }
                showList();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure is shown only if the sessions tab is still the current one.
                if (currentTab != 0) return;
                showEmptyState("加载失败：" + t.getMessage());
            }
        });
    }

    // ========== 好友 ==========

    private void loadFriends() {
        // As in loadSessions, the spinner is shown only when the friends tab is visible, and a
        // reply for another tab is discarded.
        if (currentTab == 1) setLoading(true);
        api.chatFriends(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isReadyForUpdate() || currentTab != 1) return;
                JsonArray items = JsonUtils.getDataArray(response.body());
                if (items.size() == 0) {
                    showEmptyState("还没有好友，点下方“添加好友”开始");
                    return;
                }
                List<JsonObject> data = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    data.add(items.get(i).getAsJsonObject());
                }
                // 按在线状态排序：在线 > 离开 > 离线
                Collections.sort(data, (a, b) -> {
                    // presenceRank gives 0, 1 or 2, and the comparator sorts those ascending.
                    // Collections.sort is stable, so friends with the same rank keep the server's
                    // order.
                    int ra = presenceRank(a);
                    int rb = presenceRank(b);
                    return Integer.compare(ra, rb);
                });
                if (listView.getAdapter() instanceof FriendAdapter) {
                    ((FriendAdapter) listView.getAdapter()).replaceItems(data);
                } else {
                    listView.setAdapter(new FriendAdapter(data));
                }
                showList();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (currentTab != 1) return;
                showEmptyState("加载失败：" + t.getMessage());
            }
        });
    }

    /**
     * Prefers the presence string. When that is empty, it falls back to the is_online flag.
     * Examples: "away" gives 1; no presence with is_online true gives 0; an unrecognised value
     * such as "busy" gives 2. FriendAdapter uses the same fallback, so the sort order and the
     * labels agree.
     */
    private static int presenceRank(JsonObject f) {
        String presence = JsonUtils.getStringField(f, "presence");
        if (presence.isEmpty()) {
            presence = (f.has("is_online") && f.get("is_online").getAsBoolean())
                    ? "online" : "offline";
        }
        if ("online".equals(presence)) return 0;
        if ("away".equals(presence)) return 1;
        return 2;
    }

    // ========== 菜单 ==========

    private void loadMenu() {
        // The rows are built locally, so the list shows at once via showList. The two requests
        // below then fill in the badge and the switch states.
        setLoading(true);
        // 初始化菜单
        List<MenuRow> items = new ArrayList<>();
        // Row order is fixed: 0 to 2 are navigation rows that openItem matches by title, and 3 to
        // 5 are switches. setBadge(1, …) and items.get(3..5) rely on this order.
        items.add(new MenuRow("添加好友", 0));
        items.add(new MenuRow("好友申请", 0));
        items.add(new MenuRow("黑名单", 0));
        // Switches start checked until the settings reply overwrites them.
        items.add(new MenuRow("允许别人添加好友", "friend_add", true));
        items.add(new MenuRow("允许临时会话/陌生人会话", "stranger_chat", true));
        items.add(new MenuRow("新消息语音播报", "new_msg_voice", true));

        if (listView.getAdapter() instanceof MenuAdapter) {
            ((MenuAdapter) listView.getAdapter()).replaceItems(items);
        } else {
            listView.setAdapter(new MenuAdapter(items));
        }
        showList();

        // 加载好友申请数
        api.chatFriendRequests(userId, "user", 0).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isReadyForUpdate()) return;
                JsonArray arr = JsonUtils.getDataArray(response.body());
                // The number of pending friend requests is the size of the returned data array.
                int count = arr.size();
                // A count of 0 leaves row 1 at the 0 it was built with. Nothing is set if another
                // tab's adapter has replaced the menu in the meantime.
                if (count > 0 && listView.getAdapter() instanceof MenuAdapter) {
                    ((MenuAdapter) listView.getAdapter()).setBadge(1, count);
                }
            }
            // A failure leaves the menu as built, with no badge.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });

        // 加载用户设置
        api.getUserChatSettings(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isReadyForUpdate()) return;
                JsonObject body = response.body();
                // Needs a successful body that carries a data object. Otherwise the switches keep
                // their default checked state.
                if (body == null || !JsonUtils.isSuccess(body) || !body.has("data")) return;
                JsonObject data = body.getAsJsonObject("data");
                if (listView.getAdapter() instanceof MenuAdapter) {
                    MenuAdapter adapter = (MenuAdapter) listView.getAdapter();
                    // Guards indexes 3 to 5, which are needed below.
                    if (adapter.items.size() > 5) {
                        // Only the value 1 counts as allowed; any other value, or a missing field,
                        // shows the switch unchecked.
                        adapter.items.get(3).checked = JsonUtils.getInt(data, "allow_friend_add") == 1;
                        adapter.items.get(4).checked = JsonUtils.getInt(data, "allow_stranger_chat") == 1;
                        // The voice setting is read from local Prefs rather than the server,
                        // matching toggleMenuSwitch, which saves it only locally.
                        adapter.items.get(5).checked = Prefs.isNewMsgVoiceEnabled(requireContext());
                        // Rebinds positions 3, 4 and 5 so the switches show the loaded values.
                        adapter.notifyItemRangeChanged(3, 3);
                    }
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    // ========== 点击事件（RecyclerView ViewHolder 内部绑定） ==========

    private void setItemListeners(RecyclerView.ViewHolder holder, int pos) {
        // Listeners are reset on every bind. pos is not captured; each click reads the position
        // from holder.getBindingAdapterPosition() when it happens.
        holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
        // Returns whatever onItemLongClick returns. A true result consumes the long press, so no
        // click follows it.
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));
    }

    private void onItemClick(RecyclerView.ViewHolder holder, View v) {
        // NO_POSITION means the holder is being removed or the adapter has changed since it was
        // bound, so the click is ignored.
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || !isReadyForUpdate()) return;
        openItem(pos);
    }

    private boolean onItemLongClick(RecyclerView.ViewHolder holder, View v) {
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || !isReadyForUpdate()) return false;
        return showItemMenu(pos);
    }

    /**
     * Returns the row's JSON for the session or friend adapter. It returns null for the menu
     * adapter, for a missing adapter, or for an out-of-range position.
     */
    private JsonObject getSessionItem(int pos) {
        RecyclerView.Adapter<?> adapter = listView.getAdapter();
        if (adapter instanceof SessionAdapter) {
            return ((SessionAdapter) adapter).getItem(pos);
        } else if (adapter instanceof FriendAdapter) {
            return ((FriendAdapter) adapter).getItem(pos);
        }
        return null;
    }

    /**
     * Branches on currentTab. Sessions open ChatActivity with the session id, unread count and
     * participant. Friends open it with only the target. Menu rows either toggle a switch or start
     * one of three screens.
     */
    private void openItem(int pos) {
        // Recorded before any check, so a later refresh can return focus to this row even when
        // nothing opens.
        selectedPosition = pos;
        RecyclerView.Adapter<?> adapter = listView.getAdapter();
        if (adapter == null) return;

        if (currentTab == 0) {
            JsonObject item = getSessionItem(pos);
            if (item == null) return;
            int sid = JsonUtils.getInt(item, "id");
            String name = JsonUtils.getStringField(item, "name");
            Intent intent = new Intent(requireContext(), ChatActivity.class);
            intent.putExtra("session_id", sid);
            intent.putExtra("title", name);
            intent.putExtra("unread_count", JsonUtils.getInt(item, "unread_count"));
            intent.putExtra("target_id", JsonUtils.getInt(item, "participant_id"));
            String pt = JsonUtils.getStringField(item, "participant_type");
            // A missing or empty participant_type falls back to "user".
            intent.putExtra("target_type", pt == null || pt.isEmpty() ? "user" : pt);
            startActivity(intent);
            return;
        }

        if (currentTab == 1) {
            JsonObject item = getSessionItem(pos);
            if (item == null) return;
            int friendId = JsonUtils.getInt(item, "friend_id");
            String friendType = JsonUtils.getStringField(item, "friend_type");
            String friendName = JsonUtils.getStringField(item, "name");
            Intent intent = new Intent(requireContext(), ChatActivity.class);
            intent.putExtra("target_id", friendId);
            // A missing friend_type defaults to "user". No session_id is passed from this tab.
            intent.putExtra("target_type", friendType.isEmpty() ? "user" : friendType);
            intent.putExtra("title", friendName);
            startActivity(intent);
            return;
        }

        if (adapter instanceof MenuAdapter) {
            MenuRow mi = ((MenuAdapter) adapter).getItem(pos);
            if (mi == null) return;
            // Clicking anywhere on a switch row toggles it too. A null Switch is passed, and
            // refreshItem rebinds the row to show the new state.
            if (mi.isSwitch) {
                toggleMenuSwitch(mi, null);
            } else if ("添加好友".equals(mi.title)) {
                startActivity(new Intent(requireContext(), AddFriendActivity.class));
            } else if ("好友申请".equals(mi.title)) {
                startActivity(new Intent(requireContext(), FriendRequestActivity.class));
            } else if ("黑名单".equals(mi.title)) {
                startActivity(new Intent(requireContext(), BlacklistActivity.class));
            }
        }
    }

    /**
     * Returns true in every branch, so the long press counts as handled even on the menu tab,
     * where no dialog appears.
     */
    private boolean showItemMenu(int pos) {
        if (listView.getAdapter() == null) return true;

        if (currentTab == 0) {
            JsonObject item = getSessionItem(pos);
            if (item == null) return true;
            int sid = JsonUtils.getInt(item, "id");
            // Decides both the label of the third dialog entry and the value that setSessionTop
            // will send.
            boolean isTop = JsonUtils.getInt(item, "is_top") == 1;
            int targetId = JsonUtils.getInt(item, "participant_id");
            String targetName = JsonUtils.getStringField(item, "name");

            // The order of these entries is significant: handleSessionAction maps index 0 to gift,
            // 1 to chest, 2 to pin toggle, 3 to delete, and any later index to the profile card.
            new AlertDialog.Builder(requireContext())
                    .setTitle("会话操作")
                    .setItems(
                            new CharSequence[]{
                                    "赠送礼物", "赠送宝箱盲盒",
                                    isTop ? "取消置顶" : "置顶", "删除会话",
                                    "查看资料"
                            },
                            (d, which) -> handleSessionAction(targetId, targetName, sid, isTop, d, which))
                    .setNegativeButton("取消", null).show();
        } else if (currentTab == 1) {
            JsonObject friend = getSessionItem(pos);
            if (friend == null) return true;
            int friendId = JsonUtils.getInt(friend, "friend_id");
            String friendType = JsonUtils.getStringField(friend, "friend_type");
            String friendName = JsonUtils.getStringField(friend, "name");

            // handleFriendAction maps the entries by index 0 to 5, so their order here must stay
            // in step with that method.
            new AlertDialog.Builder(requireContext()).setTitle("好友操作 · " + friendName)
                    .setItems(new CharSequence[]{"赠送礼物", "赠送宝箱盲盒", "修改备注", "删除好友", "加入黑名单", "查看资料"},
                            (d, which) -> handleFriendAction(friendId, friendName, friendType, d, which))
                    .setNegativeButton("取消", null).show();
        }
        return true;
    }

    /**
     * Dispatches on the chosen index. The gift and chest entries need a positive participant id
     * and show a toast otherwise. Index 4, the last entry, falls through to the profile card.
     */
    private void handleSessionAction(int targetId, String targetName, int sid, boolean isTop,
                                     DialogInterface d, int w) {
        if (w == 0) {
            if (targetId <= 0) {
                ToastUtil.showToast(requireContext(), "未能识别送礼对象，请重试");
                return;
            }
            GiftSuppression.loadGiftable(requireContext(), api, JsonUtils.buildAuthHeader(requireContext()),
                    "chat", targetId, targetName);
            return;
        }
        if (w == 1) {
            if (targetId <= 0) {
                ToastUtil.showToast(requireContext(), "未能识别赠送对象，请重试");
                return;
            }
            ChestGiftHelper.startGift(requireContext(), api, JsonUtils.buildAuthHeader(requireContext()),
                    "chat", targetId, targetName);
            return;
        }
        if (w == 2) {
            // Sends the opposite of the current pin state. On success, setSessionTop reloads the
            // list.
            setSessionTop(sid, !isTop);
            return;
        }
        if (w == 3) {
            showDeleteSessionConfirm(sid);
            return;
        }
        // Casts the host activity to AppCompatActivity, so it throws if the fragment is hosted by
        // any other activity type.
        PlayerCardDialog.showPlayerCard((AppCompatActivity) requireActivity(), targetId, targetName);
    }

    /**
     * Index 0 is gift, 1 chest, 2 remark, 3 delete, 4 blacklist; anything else shows the profile
     * card.
     */
    private void handleFriendAction(int friendId, String friendName, String friendType,
                                    DialogInterface d, int w) {
        if (w == 0) {
            if (friendId <= 0) {
                ToastUtil.showToast(requireContext(), "未能识别送礼对象，请重试");
                return;
            }
            GiftSuppression.loadGiftable(requireContext(), api, JsonUtils.buildAuthHeader(requireContext()),
                    "chat", friendId, friendName);
            return;
        }
        if (w == 1) {
            if (friendId <= 0) {
                ToastUtil.showToast(requireContext(), "未能识别赠送对象，请重试");
                return;
            }
            ChestGiftHelper.startGift(requireContext(), api, JsonUtils.buildAuthHeader(requireContext()),
                    "chat", friendId, friendName);
            return;
        }
        if (w == 2) {
            showRemarkDialog(friendId, friendType, friendName);
            return;
        }
        if (w == 3) {
            showDeleteFriendConfirm(friendId, friendType, friendName);
            return;
        }
        if (w == 4) {
            showBlockConfirm(friendId, friendType, friendName);
            return;
        }
        // Reached for index 5, "查看资料", the last dialog entry.
        PlayerCardDialog.showPlayerCard((AppCompatActivity) requireActivity(), friendId, friendName);
    }

    /**
     * The session is recorded as hidden locally before the server call, and the list reloads at
     * once without waiting for the reply. The local set already filters the session out of that
     * reload.
     */
    private void hideSession(int sid, DialogInterface d, int w) {
        Prefs.addHiddenSession(requireContext(), sid);
        api.chatSessionHide(sid, userId, "user").enqueue(new SessionHideCallback(this));
        loadSessions();
    }

    private void showRemarkDialog(int friendId, String friendType, String friendName) {
        // The dialog uses a bare single-line EditText; whatever is typed is read only when Save is
        // pressed.
        EditText input = new EditText(requireContext());
        input.setHint("输入备注名（留空=清除备注，显示原昵称）");
        input.setSingleLine(true);
        new AlertDialog.Builder(requireContext())
            .setTitle("修改备注 · " + friendName)
            .setView(input)
            .setPositiveButton("保存", (d, w) -> saveRemark(input, friendId, friendType, d, w))
            .setNegativeButton("取消", null)
            .show();
    }

    private void saveRemark(EditText input, int friendId, String friendType,
                            DialogInterface d, int w) {
        // Trimmed text is sent as it is. A blank box sends an empty remark, which the hint tells
        // the user clears the remark.
        String newRemark = input.getText().toString().trim();
        JsonObject body = new JsonObject();
        body.addProperty("friend_id", friendId);
        body.addProperty("friend_type", friendType);
        body.addProperty("remark", newRemark);
        // RemarkSaveCallback shows the result and, on success, reloads the current tab.
        api.chatFriendUpdate(userId, "user", body).enqueue(new RemarkSaveCallback(this));
    }

    // ========== 会话 ==========

    static String formatTime(String t) {
        // Returns an empty string for null or empty input. A value shaped YYYY-MM-DDTHH:MM:SS
        // becomes MM-DD HH:MM: the date drops its first five characters and the time keeps its
        // first five. Text without a T is returned unchanged.
        if (t == null || t.isEmpty()) return "";
        if (t.contains("T")) {
            String[] p = t.split("T");
            String date = p[0].length() >= 5 ? p[0].substring(5) : p[0];
            String time = p[1].length() >= 5 ? p[1].substring(0, 5) : p[1];
            t = date + " " + time;
        }
        return t;
    }

    /**
     * Sends is_top as 1 or 0. On success it reloads sessions so the new order shows; otherwise it
     * shows the server's error message.
     */
    private void setSessionTop(int sid, boolean top) {
        JsonObject body = new JsonObject();
        body.addProperty("is_top", top ? 1 : 0);
        api.chatSessionSetting(sid, userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if (!isReadyForUpdate()) return;
                if (JsonUtils.isSuccess(r.body())) {
                    loadSessions();
                } else {
                    ToastUtil.showToast(requireContext(), JsonUtils.parseErrorMessage(r.body()));
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isReadyForUpdate()) return;
                ToastUtil.showToast(requireContext(), "操作失败：" + t.getMessage());
            }
        });
    }

    /**
     * Updates the row at once, before the request. The two server-backed keys are sent to the
     * server and reverted if it fails. The voice key is saved only to Prefs, and any other key is
     * not saved at all.
     */
    private void toggleMenuSwitch(MenuRow mi, Switch sw) {
        if (mi == null || !mi.isSwitch) return;
        mi.checked = !mi.checked;
        // When the Switch was tapped itself, it has already flipped. setChecked keeps it matched
        // to mi.checked.
        if (sw != null) sw.setChecked(mi.checked);
        if (listView.getAdapter() instanceof MenuAdapter) {
            ((MenuAdapter) listView.getAdapter()).refreshItem(mi);
        }

        JsonObject body = new JsonObject();
        if ("friend_add".equals(mi.key)) {
            body.addProperty("allow_friend_add", mi.checked ? 1 : 0);
        } else if ("stranger_chat".equals(mi.key)) {
            body.addProperty("allow_stranger_chat", mi.checked ? 1 : 0);
        } else if ("new_msg_voice".equals(mi.key)) {
            // Saved locally and ends here, with no server request and no revert path.
            Prefs.setNewMsgVoiceEnabled(requireContext(), mi.checked);
            return;
        } else {
            return;
        }
        api.setUserChatSettings(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if (!isReadyForUpdate()) return;
                JsonObject b = r.body();
                // Both a null body and an unsuccessful result show the error and flip the row
                // back.
                if (b == null || !JsonUtils.isSuccess(b)) {
                    ToastUtil.showToast(requireContext(), JsonUtils.parseErrorMessage(b));
                    // mi is the object captured when the toggle happened. If the menu list has
                    // been rebuilt since then, refreshItem finds nothing to rebind.
                    mi.checked = !mi.checked;
                    if (listView.getAdapter() instanceof MenuAdapter) {
                        ((MenuAdapter) listView.getAdapter()).refreshItem(mi);
                    }
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isReadyForUpdate()) return;
                ToastUtil.showToast(requireContext(), "网络错误：" + t.getMessage());
                mi.checked = !mi.checked;
                if (listView.getAdapter() instanceof MenuAdapter) {
                    ((MenuAdapter) listView.getAdapter()).refreshItem(mi);
                }
            }
        });
    }

    // ========== 辅助 ==========

    private void updateRequestBadge() {
        // Skipped while userId is unresolved, so the badge keeps its last state.
        if (userId <= 0) return;
        api.chatFriendRequests(userId, "user", 0).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> r) {
                if (!isReadyForUpdate()) return;
                // The badge count is the size of the data array, the same measure loadMenu uses.
                int count = JsonUtils.getDataArray(r.body()).size();
                if (count > 0) {
                    requestBadge.setVisibility(View.VISIBLE);
                    requestBadge.setText(String.valueOf(count));
                    requestCount = count;
                } else {
                    requestBadge.setVisibility(View.GONE);
                    requestCount = 0;
                }
                // The menu row badge is updated only while the menu tab shows. A count of 0 clears
                // it there as well.
                if (currentTab == 2 && listView.getAdapter() instanceof MenuAdapter) {
                    ((MenuAdapter) listView.getAdapter()).setBadge(1, count);
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    // ========== 通用UI ==========

    private void showEmptyState(String text) {
        // Each of these helpers leaves exactly one of list, spinner and empty text visible.
        listView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(text);
    }

    private void showList() {
        listView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * setLoading(false) hides only the spinner and leaves the list and empty text as they are.
     */
    private void setLoading(boolean loading) {
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
    }

    // ========== RecyclerView Adapters ==========

    private class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {
        /**
         * Holds its own list, filled from the caller's. Adding to or clearing the caller's list
         * afterwards does not change the rows.
         */
        final List<JsonObject> sessions = new ArrayList<>();

        SessionAdapter(List<JsonObject> items) {
            sessions.addAll(items);
        }

        /**
         * Replaces every row and rebinds all of them, since no finer change set is worked out.
         */
        void replaceItems(List<JsonObject> items) {
            sessions.clear();
            sessions.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Returns null instead of throwing for a stale or out-of-range position.
         */
        JsonObject getItem(int pos) {
            return pos >= 0 && pos < sessions.size() ? sessions.get(pos) : null;
        }

        @Override public int getItemCount() { return sessions.size(); }

        @Override public void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
            // Pinned sessions get a prefix before the name, and the time string is shortened by
            // formatTime.
            JsonObject item = sessions.get(position);
            String name = JsonUtils.getStringField(item, "name");
            boolean isTop = JsonUtils.getInt(item, "is_top") == 1;
            if (isTop) name = "【置顶】" + name;

            holder.nameView.setText(name);
            holder.lastMessageView.setText(JsonUtils.getStringField(item, "last_message"));
            holder.timeView.setText(formatTime(JsonUtils.getStringField(item, "last_message_time")));

            int unread = JsonUtils.getInt(item, "unread_count");
            if (unread > 0) {
                holder.unreadView.setVisibility(View.VISIBLE);
                holder.unreadView.setText(String.valueOf(unread));
            } else {
                // Holders are recycled, so the unread badge must be hidden explicitly when the
                // count is 0 or less.
                holder.unreadView.setVisibility(View.GONE);
            }
            // Listeners are reattached on each bind and read the current adapter position when a
            // click happens.
            setItemListeners(holder, position);
        }

        @NonNull @Override public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching it, as RecyclerView adds the view
            // itself.
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_chat_session, parent, false);
            return new SessionViewHolder(v);
        }

        /**
         * Looks up the row's views once per holder, and binding reuses them.
         */
        class SessionViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView, lastMessageView, timeView, unreadView;
            SessionViewHolder(View v) {
                super(v);
                nameView = v.findViewById(R.id.item_name);
                lastMessageView = v.findViewById(R.id.session_last_message);
                timeView = v.findViewById(R.id.session_time);
                unreadView = v.findViewById(R.id.session_unread);
            }
        }
    }

    private class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendViewHolder> {
        /**
         * Holds its own ordered copy; loadFriends sorts by presence before passing the list in.
         */
        final List<JsonObject> friends = new ArrayList<>();

        FriendAdapter(List<JsonObject> items) {
            friends.addAll(items);
        }

        void replaceItems(List<JsonObject> items) {
            friends.clear();
            friends.addAll(items);
            notifyDataSetChanged();
        }

        JsonObject getItem(int pos) {
            return pos >= 0 && pos < friends.size() ? friends.get(pos) : null;
        }

        @Override public int getItemCount() { return friends.size(); }

        @Override public void onBindViewHolder(@NonNull FriendViewHolder holder, int position) {
            // Repeats the presence fallback used by presenceRank, so a friend's label matches the
            // position it was sorted into.
            JsonObject f = friends.get(position);
            holder.nameView.setText(JsonUtils.getStringField(f, "name"));
            String presence = JsonUtils.getStringField(f, "presence");
            if (presence.isEmpty()) {
                presence = (f.has("is_online") && f.get("is_online").getAsBoolean())
                        ? "online" : "offline";
            }
            if ("online".equals(presence)) {
                // The label is derived from the platform field by JsonUtils.getOnlineStatus.
                String tag = JsonUtils.getOnlineStatus(JsonUtils.getStringField(f, "platform"));
                // Online friends show the platform tag when JsonUtils returns one, otherwise a
                // generic online label.
                holder.statusView.setText(tag.isEmpty() ? "在线" : tag);
                // Online, away and offline each get their own status-dot color.
                holder.statusDot.setBackgroundColor(0xFF4CAF50);
            } else if ("away".equals(presence)) {
                holder.statusView.setText("离开");
                holder.statusDot.setBackgroundColor(0xFFFFA726);
            } else {
                holder.statusView.setText("离线");
                holder.statusDot.setBackgroundColor(0xFF6B6478);
            }
            setItemListeners(holder, position);
        }

        @NonNull @Override public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_chat_friend, parent, false);
            return new FriendViewHolder(v);
        }

        class FriendViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView, statusView;
            final View statusDot;
            FriendViewHolder(View v) {
                super(v);
                nameView = v.findViewById(R.id.item_name);
                statusView = v.findViewById(R.id.friend_status);
                statusDot = v.findViewById(R.id.friend_status_dot);
            }
        }
    }

    /**
     * Uses two view types: plain rows with an optional badge, and rows holding a Switch. Each
     * row's type is taken from MenuRow.isSwitch.
     */
    private class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<MenuRow> items = new ArrayList<>();

        MenuAdapter(List<MenuRow> list) {
            items.addAll(list);
        }

        void replaceItems(List<MenuRow> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        MenuRow getItem(int pos) {
            return pos >= 0 && pos < items.size() ? items.get(pos) : null;
        }

        /**
         * Out-of-range positions are ignored. Only that row is rebound.
         */
        void setBadge(int pos, int count) {
            if (pos >= 0 && pos < items.size()) {
                items.get(pos).badgeCount = count;
                notifyItemChanged(pos);
            }
        }

        void refreshItem(MenuRow mi) {
            // MenuRow does not override equals, so indexOf matches by identity. An item from a
            // replaced list is not found, and nothing is refreshed.
            int idx = items.indexOf(mi);
            if (idx >= 0) notifyItemChanged(idx);
        }

        @Override public int getItemCount() { return items.size(); }

        @Override public int getItemViewType(int position) {
            // 1 selects the switch layout and 0 the plain layout in onCreateViewHolder.
            return items.get(position).isSwitch ? 1 : 0;
        }

        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View v = LayoutInflater.from(requireContext())
                        .inflate(R.layout.item_chat_menu_switch, parent, false);
                return new SwitchViewHolder(v);
            }
            View v = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_chat_menu, parent, false);
            return new MenuViewHolder(v);
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MenuRow mi = items.get(position);
            if (holder instanceof SwitchViewHolder) {
                SwitchViewHolder sh = (SwitchViewHolder) holder;
                sh.titleView.setText(mi.title);
                sh.switchView.setChecked(mi.checked);
                // The listener is replaced on every bind, so it always toggles the MenuRow
                // currently bound to this holder.
                sh.switchView.setOnClickListener(v -> toggleMenuSwitch(mi, sh.switchView));
            } else {
                MenuViewHolder mh = (MenuViewHolder) holder;
                mh.titleView.setText(mi.title);
                // Badges show only for a positive count; 0 hides them on recycled holders.
                if (mi.badgeCount > 0) {
                    mh.badgeView.setVisibility(View.VISIBLE);
                    mh.badgeView.setText(String.valueOf(mi.badgeCount));
                } else {
                    mh.badgeView.setVisibility(View.GONE);
                }
            }
            // The whole row also gets the item click and long-click listeners, so tapping outside
            // the Switch toggles it through openItem.
            setItemListeners(holder, position);
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView, badgeView;
            MenuViewHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.menu_title);
                badgeView = v.findViewById(R.id.menu_badge);
            }
        }

        class SwitchViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final Switch switchView;
            SwitchViewHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.menu_title);
                switchView = v.findViewById(R.id.menu_switch);
            }
        }
    }

    /**
     * A plain navigation row, made by the first constructor, has no key and isSwitch false. A
     * switch row, made by the second, carries the key that toggleMenuSwitch uses to choose where
     * to save.
     */
    static class MenuRow {
        String title, key;
        int badgeCount;
        boolean isSwitch, checked;

        MenuRow(String title, int badgeCount) {
            this.title = title;
            this.badgeCount = badgeCount;
        }

        /**
         * Marks the row as a switch; the badge stays 0.
         */
        MenuRow(String title, String key, boolean checked) {
            this.title = title;
            this.isSwitch = true;
            this.key = key;
            this.checked = checked;
        }
    }

}
