/*
 * Drives a three-tab chat hub: a session list, a friend list, and a menu of links and privacy
 * switches, all drawn in one RecyclerView whose adapter is swapped as the tab changes. onResume
 * resolves the user id, from Prefs or from the me endpoint, and then reloads the current tab and
 * the friend-request badge; a new-message broadcast also reloads sessions. Tab loads are
 * asynchronous, and each reply is dropped if the activity is closing or another tab is now
 * showing, so a slow reply cannot overwrite another tab's list. Long-press dialogs lead to gifts,
 * pinning, hiding, remarks, deletion and blacklisting; separate callback classes handle several of
 * these replies and call back into loadFriends and loadSessions.
 */
package com.lanterel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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

public class ContactChatActivity extends AppCompatActivity {
    /**
     * One list is shared by all three tabs; the type of its current adapter (SessionAdapter,
     * ContactAdapter or MenuAdapter) shows which tab's rows it holds.
     */
    private RecyclerView listView;
    private TextView emptyText;
    private ProgressBar loadingBar;
    /**
     * Every async reply reads this to decide whether its result still belongs on screen.
     */
    private int currentTab = 0; // 0: 会话, 1: 好友, 2: 选项
    private ApiService apiService;
    /**
     * Set by ensureUserId on each resume and passed to every API call; 0 or below means no id is
     * known, and updateRequestBadge then skips its request.
     */
    private int userId;

    private TextView tabSessions, tabFriends, tabOptions, requestBadge;
    private FrameLayout tabOptionsContainer;
    /**
     * Starts at -1 until the first friend-request count arrives, then holds the latest count or 0.
     */
    private int requestCount = -1;

    // 监听新消息广播
    private final BroadcastReceiver chatMessageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (currentTab == 0) {
                loadSessions();
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_chat);
        apiService = ApiClient.get().create(ApiService.class);
        tabSessions = findViewById(R.id.tab_sessions);
        tabFriends = findViewById(R.id.tab_friends);
        tabOptionsContainer = findViewById(R.id.tab_options_container);
        tabOptions = findViewById(R.id.tab_options);
        requestBadge = findViewById(R.id.request_badge);
        listView = findViewById(R.id.list_view);
        loadingBar = findViewById(R.id.loading_bar);
        emptyText = findViewById(R.id.empty_text);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tabSessions.setOnClickListener(v -> selectTab(0));
        tabFriends.setOnClickListener(v -> selectTab(1));
        tabOptionsContainer.setOnClickListener(v -> selectTab(2));
        listView.setLayoutManager(new LinearLayoutManager(this));
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, chatMessageReceiver,
                new IntentFilter("com.lanterel.app.CHAT_MSG"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch keeps onDestroy from crashing in that case.
        try { unregisterReceiver(chatMessageReceiver); } catch (Exception ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        BackgroundMusicManager.get(this).setScene("chat");
        // The tab reload waits for the user id because every load sends userId to the server.
        ensureUserId(this::refreshCurrentTab);
    }

    /**
     * Runs action once a user id is settled: at once when Prefs holds a positive id, otherwise
     * after the me request returns. With no auth header, action never runs and only a login toast
     * appears. The network reply runs action even when the body has no user object or the call
     * fails, so the tab then loads with the non-positive id read from Prefs.
     */
    private void ensureUserId(Runnable action) {
        userId = Prefs.getUserId(this);
        if (userId > 0) {
            action.run();
            return;
        }
        String auth = JsonUtils.buildAuthHeader(this);
        if (auth.isEmpty()) {
            ToastUtil.showToast(this, "请先登录");
            return;
        }
        apiService.me(auth).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body != null && body.has("user") && body.get("user").isJsonObject()) {
                    // The fetched id is stored in Prefs, so a later resume takes the fast path
                    // when it is positive.
                    userId = JsonUtils.getInt(body.getAsJsonObject("user"), "user_id");
                    Prefs.setUserId(ContactChatActivity.this, userId);
                }
                action.run();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isFinishing() && !isDestroyed()) action.run();
            }
        });
    }

    /**
     * Re-selecting the tab already shown reloads its data; the friend-request badge is refreshed
     * alongside it.
     */
    private void refreshCurrentTab() {
        selectTab(currentTab);
        updateRequestBadge();
    }

    /**
     * currentTab must be set before the load starts, because each load and each reply compares
     * against it. The selected tab's text turns white and the others a muted color. Any value
     * other than 0 or 1 loads the menu.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        tabSessions.setTextColor(tab == 0 ? 0xFFFFFFFF : 0xFFB0A8C0);
        tabFriends.setTextColor(tab == 1 ? 0xFFFFFFFF : 0xFFB0A8C0);
        tabOptions.setTextColor(tab == 2 ? 0xFFFFFFFF : 0xFFB0A8C0);
        if (tab == 0) loadSessions();
        else if (tab == 1) loadFriends();
        else loadMenu();
    }

    void loadSessions() {
        // A load for a tab that does not show leaves the shown list in place; its reply is dropped.
        if (currentTab == 0) showLoading(true);
        apiService.chatSessions(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed() || currentTab != 0) return;
                // An empty data array leads to the empty-state message instead of the list.
                JsonArray data = JsonUtils.getDataArray(resp.body());
                if (data.size() == 0) {
                    showMessage("还没有会话，去添加好友聊天吧");
                    return;
                }
                // Sessions hidden on this device are filtered here as well as on the server. A
                // session hidden a moment ago therefore leaves the list even if the server still
                // returns it.
                Set<Integer> hiddenSessions = Prefs.getHiddenSessions(ContactChatActivity.this);
                List<JsonObject> sessions = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    JsonObject s = data.get(i).getAsJsonObject();
                    int sessionId = JsonUtils.getInt(s, "id");
                    if (hiddenSessions.contains(sessionId)) continue;
                    // A session without a has_messages field counts as having messages; only an
                    // explicit false drops it.
                    boolean hasMessages = !s.has("has_messages") || s.get("has_messages").getAsBoolean();
                    if (!hasMessages) continue;
                    sessions.add(s);
                }
                // 按置顶和更新时间排序
                Collections.sort(sessions, (a, b) -> {
                    int topA = JsonUtils.getInt(a, "is_top");
                    int topB = JsonUtils.getInt(b, "is_top");
                    if (topA != topB) return topB - topA;
                    String timeA = JsonUtils.getStringField(a, "update_time");
                    String timeB = JsonUtils.getStringField(b, "update_time");
                    return timeB.compareTo(timeA);
                });
                // Filtering can remove every entry, so this second emptiness check is needed even
                // though data was not empty.
                if (sessions.isEmpty()) {
                    showMessage("还没有会话，去添加好友聊天吧");
                    return;
                }
                // An existing SessionAdapter is refilled in place; any other adapter type means
                // the list was showing another tab, so a new adapter is installed.
                if (listView.getAdapter() instanceof SessionAdapter) {
                    ((SessionAdapter) listView.getAdapter()).setSessions(sessions);
                } else {
                    listView.setAdapter(new SessionAdapter(sessions));
                }
                showList();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || currentTab != 0) return;
                showMessage("加载失败：" + t.getMessage());
            }
        });
    }

    void loadFriends() {
        // Also called from the callback classes, which may run while another tab is showing; the
        // spinner and the reply then touch nothing.
        if (currentTab == 1) showLoading(true);
        apiService.chatFriends(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed() || currentTab != 1) return;
                JsonArray data = JsonUtils.getDataArray(resp.body());
                if (data.size() == 0) {
                    showMessage("还没有好友，点下方“添加好友”开始");
                    return;
                }
                List<JsonObject> contacts = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    contacts.add(data.get(i).getAsJsonObject());
                }
                // 在线用户优先，其次离线
                Collections.sort(contacts, (a, b) -> {
                    boolean onA = a.has("is_online") && a.get("is_online").getAsBoolean();
                    boolean onB = b.has("is_online") && b.get("is_online").getAsBoolean();
                    return Boolean.compare(onB, onA);
                });
                if (listView.getAdapter() instanceof ContactAdapter) {
                    ((ContactAdapter) listView.getAdapter()).setContacts(contacts);
                } else {
                    listView.setAdapter(new ContactAdapter(contacts));
                }
                showList();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed() || currentTab != 1) return;
                showMessage("加载失败：" + t.getMessage());
            }
        });
    }

    /**
     * Builds the menu rows synchronously, so the menu appears at once. Two requests then patch it:
     * the pending friend-request count for row 1, and the two server-side switches. Row order is
     * fixed, with 0 to 2 as links and 3 to 5 as switches, and both replies rely on these
     * positions. The replies do not check currentTab; they write only while the list still holds a
     * MenuAdapter.
     */
    private void loadMenu() {
        showLoading(true);
        List<MenuRow> menuItems = new ArrayList<>();
        menuItems.add(new MenuRow("添加好友", 0));
        menuItems.add(new MenuRow("好友申请", 0));
        menuItems.add(new MenuRow("黑名单", 0));
        // Switch rows start checked until the settings reply overwrites them.
        menuItems.add(new MenuRow("允许别人添加好友", "friend_add", true));
        menuItems.add(new MenuRow("允许临时会话/陌生人会话", "stranger_chat", true));
        menuItems.add(new MenuRow("新消息语音播报", "new_msg_voice", true));
        if (listView.getAdapter() instanceof MenuAdapter) {
            ((MenuAdapter) listView.getAdapter()).setItems(menuItems);
        } else {
            listView.setAdapter(new MenuAdapter(menuItems));
        }
        showList();

        // 好友申请数量
        apiService.chatFriendRequests(userId, "user", 0).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonArray arr = JsonUtils.getDataArray(resp.body());
                int count = arr.size();
                // A zero count leaves row 1 as built, which already has a badge of 0.
                if (count > 0 && listView.getAdapter() instanceof MenuAdapter) {
                    ((MenuAdapter) listView.getAdapter()).setBadgeCount(1, count);
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { }
        });

        // 加载开关状态
        apiService.getUserChatSettings(userId, "user").enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject body = resp.body();
                if (body != null && JsonUtils.isSuccess(body) && body.has("data")) {
                    JsonObject data = body.getAsJsonObject("data");
                    if (listView.getAdapter() instanceof MenuAdapter) {
                        MenuAdapter adapter = (MenuAdapter) listView.getAdapter();
                        // The size check guards the fixed indexes 3 to 5 below. The voice switch
                        // comes from local Prefs, not from the server reply, and
                        // notifyItemRangeChanged(3, 3) redraws exactly those three rows.
                        if (adapter.items.size() > 5) {
                            adapter.items.get(3).checked = JsonUtils.getInt(data, "allow_friend_add") == 1;
                            adapter.items.get(4).checked = JsonUtils.getInt(data, "allow_stranger_chat") == 1;
                            adapter.items.get(5).checked = Prefs.isNewMsgVoiceEnabled(ContactChatActivity.this);
                            adapter.notifyItemRangeChanged(3, 3);
                        }
                    }
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    /**
     * Only showing the spinner clears the list and the message; passing false hides just the
     * spinner and leaves the other two views as they are.
     */
    private void showLoading(boolean show) {
        loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * showMessage and showList each set all three views, so after either call exactly one of
     * spinner, message or list is visible.
     */
    private void showMessage(String msg) {
        listView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(msg);
    }

    private void showList() {
        listView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Returns the JSON row at pos from the session or contact adapter. It returns null for the
     * menu adapter, for no adapter, or for a position out of range.
     */
    private JsonObject getItemJson(int pos) {
        RecyclerView.Adapter<?> adapter = listView.getAdapter();
        if (adapter instanceof SessionAdapter) return ((SessionAdapter) adapter).getSession(pos);
        if (adapter instanceof ContactAdapter) return ((ContactAdapter) adapter).getContact(pos);
        return null;
    }

    // ---- Adapters (RecyclerView 原生) ----
    static String formatMessageTime(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        if (raw.contains("T")) {
            String[] parts = raw.split("T");
            String date = parts[0].length() >= 5 ? parts[0].substring(5) : parts[0];
            String time = parts[1].length() >= 5 ? parts[1].substring(0, 5) : parts[1];
            return date + " " + time;
        }
        return raw;
    }

    /**
     * Keeps its own copy of the rows, so later changes to the caller's list do not affect it;
     * setSessions replaces all rows and redraws the whole list.
     */
    private class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.VH> {
        final List<JsonObject> items = new ArrayList<>();
        SessionAdapter(List<JsonObject> l) { items.addAll(l); }
        @Override public int getItemCount() { return items.size(); }
        /**
         * A position outside the list gives null instead of throwing.
         */
        JsonObject getSession(int pos) { return pos >= 0 && pos < items.size() ? items.get(pos) : null; }
        void setSessions(List<JsonObject> l) { items.clear(); items.addAll(l); notifyDataSetChanged(); }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(getLayoutInflater().inflate(R.layout.item_chat_session, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            JsonObject s = items.get(pos);
            String name = JsonUtils.getStringField(s, "name");
            // The pin prefix changes only the displayed name; the stored JSON keeps the plain name
            // that openItem and the dialogs read.
            if (JsonUtils.getInt(s, "is_top") == 1) name = "【置顶】" + name;
            h.name.setText(name);
            h.lastMessage.setText(JsonUtils.getStringField(s, "last_message"));
            h.time.setText(formatMessageTime(JsonUtils.getStringField(s, "last_message_time")));
            // The badge is set to GONE explicitly at zero or below, because recycled holders may
            // still show a previous row's badge.
            int unread = JsonUtils.getInt(s, "unread_count");
            if (unread > 0) {
                h.unreadBadge.setVisibility(View.VISIBLE);
                h.unreadBadge.setText(String.valueOf(unread));
            } else {
                h.unreadBadge.setVisibility(View.GONE);
            }
            // Listeners are rebound on each bind; they resolve the holder's position when clicked
            // rather than using this pos.
            setItemListeners(h, pos);
        }
        class VH extends RecyclerView.ViewHolder {
            final TextView name, lastMessage, time, unreadBadge;
            VH(View v) {
                super(v);
                name = v.findViewById(R.id.item_name);
                lastMessage = v.findViewById(R.id.last_message);
                time = v.findViewById(R.id.time);
                unreadBadge = v.findViewById(R.id.unread_badge);
            }
        }
    }

    private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.VH> {
        final List<JsonObject> items = new ArrayList<>();
        ContactAdapter(List<JsonObject> l) { items.addAll(l); }
        @Override public int getItemCount() { return items.size(); }
        JsonObject getContact(int pos) { return pos >= 0 && pos < items.size() ? items.get(pos) : null; }
        void setContacts(List<JsonObject> l) { items.clear(); items.addAll(l); notifyDataSetChanged(); }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(getLayoutInflater().inflate(R.layout.item_contact, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            JsonObject c = items.get(pos);
            h.name.setText(JsonUtils.getStringField(c, "name"));
            // Without a presence string, the is_online flag decides between online and offline.
            // Any presence other than online or away is shown as offline.
            String presence = JsonUtils.getStringField(c, "presence");
            if (presence.isEmpty()) {
                presence = c.has("is_online") && c.get("is_online").getAsBoolean() ? "online" : "offline";
            }
            if ("online".equals(presence)) {
                // The platform string picks the online status text through getOnlineStatus, with a
                // default online label when that returns empty.
                String statusText = JsonUtils.getOnlineStatus(JsonUtils.getStringField(c, "platform"));
                h.status.setText(statusText.isEmpty() ? "在线" : statusText);
                h.statusDot.setBackgroundColor(0xFF4CAF50);
            } else if ("away".equals(presence)) {
                h.status.setText("离开");
                h.statusDot.setBackgroundColor(0xFFFFA726);
            } else {
                h.status.setText("离线");
                h.statusDot.setBackgroundColor(0xFF6B6478);
            }
            setItemListeners(h, pos);
        }
        class VH extends RecyclerView.ViewHolder {
            final TextView name, status; final android.view.View statusDot;
            VH(View v) {
                super(v);
                name = v.findViewById(R.id.item_name);
                status = v.findViewById(R.id.contact_status);
                statusDot = v.findViewById(R.id.status_dot);
            }
        }
    }

    /**
     * Uses two view types taken from each MenuRow's isSwitch flag: 1 for switch rows and 0 for
     * plain rows with an optional count badge.
     */
    private class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<MenuRow> items = new ArrayList<>();
        MenuAdapter(List<MenuRow> l) { items.addAll(l); }
        @Override public int getItemCount() { return items.size(); }
        @Override public int getItemViewType(int pos) { return items.get(pos).isSwitch ? 1 : 0; }
        MenuRow getItem(int pos) { return pos >= 0 && pos < items.size() ? items.get(pos) : null; }
        /**
         * An out-of-range pos is a no-op, so a late reply writing row 1 cannot throw on a shorter
         * list.
         */
        void setBadgeCount(int pos, int count) {
            if (pos >= 0 && pos < items.size()) {
                items.get(pos).badgeCount = count;
                notifyItemChanged(pos);
            }
        }
        void refreshItem(MenuRow updated) {
            // MenuRow does not override equals, so indexOf finds the item only if this exact
            // instance is in the list. Items from before the last setItems are not found.
            int pos = items.indexOf(updated);
            if (pos >= 0) notifyItemChanged(pos);
        }
        void setItems(List<MenuRow> l) { items.clear(); items.addAll(l); notifyDataSetChanged(); }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            final TextView title, badge;
            MenuViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.menu_title);
                badge = v.findViewById(R.id.menu_badge);
            }
        }
        class SwitchViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final Switch toggle;
            SwitchViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.menu_title);
                toggle = v.findViewById(R.id.menu_switch);
            }
        }

        /**
         * Type 1 inflates the switch layout; every other type gets the plain row layout.
         */
        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int type) {
            if (type == 1) return new SwitchViewHolder(getLayoutInflater().inflate(R.layout.item_menu_switch, p, false));
            return new MenuViewHolder(getLayoutInflater().inflate(R.layout.item_menu, p, false));
        }
        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int pos) {
            MenuRow item = items.get(pos);
            if (h instanceof SwitchViewHolder) {
                SwitchViewHolder sh = (SwitchViewHolder) h;
                sh.title.setText(item.title);
                // The switch is always rebound from item.checked, so redrawing after a toggle or a
                // revert shows the model's value.
                sh.toggle.setChecked(item.checked);
            } else {
                MenuViewHolder mh = (MenuViewHolder) h;
                mh.title.setText(item.title);
                if (item.badgeCount > 0) {
                    mh.badge.setVisibility(View.VISIBLE);
                    mh.badge.setText(String.valueOf(item.badgeCount));
                } else {
                    mh.badge.setVisibility(View.GONE);
                }
            }
            setItemListeners(h, pos);
        }
    }

    /**
     * The lambdas capture the holder, not pos, so a click after the rows shift still resolves the
     * holder's current position.
     */
    private void setItemListeners(RecyclerView.ViewHolder h, int pos) {
        h.itemView.setOnClickListener(v -> onItemClick(h, v));
        h.itemView.setOnLongClickListener(v -> onItemLongClick(h, v));
    }

    private void onItemClick(RecyclerView.ViewHolder vh, View v) {
        // getAdapterPosition returns NO_POSITION while the holder is being removed or the data has
        // just been replaced, and the click is ignored then.
        int pos = vh.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) openItem(pos);
    }

    private boolean onItemLongClick(RecyclerView.ViewHolder vh, View v) {
        int pos = vh.getAdapterPosition();
        // Returning false for an unknown position reports the long press as not handled.
        if (pos != RecyclerView.NO_POSITION) return showItemMenu(pos);
        return false;
    }

    /**
     * Chooses the action by currentTab. A session row opens ChatActivity with its session id,
     * unread count and participant, with a missing participant type defaulting to user. A friend
     * row sends only the target and title, so ChatActivity gets no session id from it. A menu row
     * either toggles its switch or, for a link, opens a screen chosen by exact title text.
     */
    private void openItem(int pos) {
        RecyclerView.Adapter<?> adapter = listView.getAdapter();
        if (adapter == null) return;
        if (currentTab == 0) {
            JsonObject s = getItemJson(pos);
            int sessionId = JsonUtils.getInt(s, "id");
            String title = JsonUtils.getStringField(s, "name");
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("session_id", sessionId);
            i.putExtra("title", title);
            i.putExtra("unread_count", JsonUtils.getInt(s, "unread_count"));
            i.putExtra("target_id", JsonUtils.getInt(s, "participant_id"));
            String ptype = JsonUtils.getStringField(s, "participant_type");
            i.putExtra("target_type", ptype != null && !ptype.isEmpty() ? ptype : "user");
            startActivity(i);
        } else if (currentTab == 1) {
            JsonObject c = getItemJson(pos);
            if (c == null) return;
            int targetId = JsonUtils.getInt(c, "friend_id");
            String targetType = JsonUtils.getStringField(c, "friend_type");
            String name = JsonUtils.getStringField(c, "name");
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("target_id", targetId);
            i.putExtra("target_type", targetType.isEmpty() ? "user" : targetType);
            i.putExtra("title", name);
            startActivity(i);
        } else {
            if (adapter instanceof MenuAdapter) {
                MenuRow item = ((MenuAdapter) adapter).getItem(pos);
                if (item == null) return;
                if (item.isSwitch) {
                    toggleMenuItem(item, null);
                } else if ("添加好友".equals(item.title)) {
                    startActivity(new Intent(this, AddFriendActivity.class));
                } else if ("好友申请".equals(item.title)) {
                    startActivity(new Intent(this, FriendRequestActivity.class));
                } else if ("黑名单".equals(item.title)) {
                    startActivity(new Intent(this, BlacklistActivity.class));
                }
            }
        }
    }

    /**
     * Always returns true, so every long press counts as handled, even on the menu tab where no
     * dialog opens. The handlers map the chosen index back to an action, so their branches depend
     * on the order of the option arrays built here.
     */
    private boolean showItemMenu(int pos) {
        RecyclerView.Adapter<?> adapter = listView.getAdapter();
        if (adapter == null) return true;
        if (currentTab == 0) {
            JsonObject s = getItemJson(pos);
            int sessionId = JsonUtils.getInt(s, "id");
            // The pinned state is read once here; it sets both the third option's label and the
            // value sent later by setSessionTop.
            boolean isTop = JsonUtils.getInt(s, "is_top") == 1;
            int targetId = JsonUtils.getInt(s, "participant_id");
            String targetName = JsonUtils.getStringField(s, "name");
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("会话操作")
                    .setItems(new CharSequence[]{
                            "赠送礼物", "赠送宝箱盲盒",
                            isTop ? "取消置顶" : "置顶", "删除会话"
                    }, (dialog, which) -> handleSessionAction(targetId, targetName, sessionId,
                            isTop, dialog, which))
                    .setNegativeButton("取消", null)
                    .show();
        } else if (currentTab == 1) {
            JsonObject c = getItemJson(pos);
            if (c == null) return true;
            int friendId = JsonUtils.getInt(c, "friend_id");
            String friendType = JsonUtils.getStringField(c, "friend_type");
            String friendName = JsonUtils.getStringField(c, "name");
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("好友操作 · " + friendName)
                    .setItems(new CharSequence[]{
                            "赠送礼物", "赠送宝箱盲盒", "修改备注", "删除好友", "加入黑名单"
                    }, (dialog, which) -> handleFriendAction(friendId, friendName, friendType,
                            dialog, which))
                    .setNegativeButton("取消", null)
                    .show();
        }
        return true;
    }

    /**
     * which indexes the session dialog options: 0 gift, 1 chest gift, 2 pin toggle, and anything
     * else delete. Both gift options need a positive participant id; otherwise they stop with a
     * toast.
     */
    private void handleSessionAction(int targetId, String targetName, int sessionId,
                                     boolean isTop, DialogInterface dialog, int which) {
        if (which == 0) {
            if (targetId <= 0) { ToastUtil.showToast(this, "未能识别送礼对象，请重试"); return; }
            GiftSuppression.loadGiftable(this, apiService, JsonUtils.buildAuthHeader(this), "chat",
                    targetId, targetName);
        } else if (which == 1) {
            if (targetId <= 0) { ToastUtil.showToast(this, "未能识别赠送对象，请重试"); return; }
            ChestGiftHelper.startGift(this, apiService, JsonUtils.buildAuthHeader(this), "chat",
                    targetId, targetName);
        } else if (which == 2) {
            // Inverts the snapshot taken when the dialog opened: a pinned session (isTop true)
            // sends is_top 0.
            setSessionTop(sessionId, !isTop);
        } else {
            showDeleteSessionDialog(sessionId);
        }
    }

    /**
     * which indexes the friend dialog options: 0 gift, 1 chest gift, 2 remark, 3 delete, and any
     * higher index blacklist.
     */
    private void handleFriendAction(int friendId, String friendName, String friendType,
                                    DialogInterface dialog, int which) {
        if (which == 0) {
            if (friendId <= 0) { ToastUtil.showToast(this, "未能识别送礼对象，请重试"); return; }
            GiftSuppression.loadGiftable(this, apiService, JsonUtils.buildAuthHeader(this), "chat",
                    friendId, friendName);
        } else if (which == 1) {
            if (friendId <= 0) { ToastUtil.showToast(this, "未能识别赠送对象，请重试"); return; }
            ChestGiftHelper.startGift(this, apiService, JsonUtils.buildAuthHeader(this), "chat",
                    friendId, friendName);
        } else if (which == 2) {
            showRemarkDialog(friendId, friendType, friendName);
        } else if (which == 3) {
            showDeleteFriendDialog(friendId, friendType, friendName);
        } else {
            showBlacklistDialog(friendId, friendType, friendName);
        }
    }

    /**
     * Flips the model first and redraws, so the switch changes before the server answers. The
     * voice switch is only saved to Prefs. The two server switches send just their own field as 1
     * or 0, and an error reply or a network failure flips the item back and redraws it.
     */
    private void toggleMenuItem(MenuRow item, Switch toggle) {
        if (item == null || !item.isSwitch) return;
        item.checked = !item.checked;
        if (toggle != null) toggle.setChecked(item.checked);
        if (listView.getAdapter() instanceof MenuAdapter) {
            ((MenuAdapter) listView.getAdapter()).refreshItem(item);
        }
        JsonObject body = new JsonObject();
        if ("friend_add".equals(item.key)) {
            body.addProperty("allow_friend_add", item.checked ? 1 : 0);
        } else if ("stranger_chat".equals(item.key)) {
            body.addProperty("allow_stranger_chat", item.checked ? 1 : 0);
        } else if ("new_msg_voice".equals(item.key)) {
            Prefs.setNewMsgVoiceEnabled(this, item.checked);
            return;
        } else {
            return;
        }
        apiService.setUserChatSettings(userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonObject b = resp.body();
                if (b == null || !JsonUtils.isSuccess(b)) {
                    ToastUtil.showToast(ContactChatActivity.this, JsonUtils.parseErrorMessage(b));
                    // Flipping again undoes the change made on tap, restoring the value shown
                    // before it.
                    item.checked = !item.checked;
                    if (listView.getAdapter() instanceof MenuAdapter) {
                        ((MenuAdapter) listView.getAdapter()).refreshItem(item);
                    }
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ContactChatActivity.this, "网络错误：" + t.getMessage());
                item.checked = !item.checked;
                if (listView.getAdapter() instanceof MenuAdapter) {
                    ((MenuAdapter) listView.getAdapter()).refreshItem(item);
                }
            }
        });
    }

    /**
     * A mutable row model. The two-argument constructor builds a plain row with a badge count; the
     * three-argument one builds a switch row with a settings key and an initial checked state.
     * badgeCount and checked are changed in place by replies and toggles.
     */
    static class MenuRow {
        String title; int badgeCount; boolean isSwitch; String key; boolean checked;
        MenuRow(String t, int b) { title = t; badgeCount = b; isSwitch = false; }
        MenuRow(String t, String k, boolean c) { title = t; badgeCount = 0; isSwitch = true; key = k; checked = c; }
    }

    /**
     * Skips the request until the user id is known. The pending-request count drives the badge,
     * which is hidden at zero, and also row 1's badge while the menu tab is showing, keeping the
     * two in step. A failed request leaves the badge as it was.
     */
    private void updateRequestBadge() {
        if (userId <= 0) return;
        apiService.chatFriendRequests(userId, "user", 0).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                JsonArray arr = JsonUtils.getDataArray(resp.body());
                int count = arr.size();
                if (count > 0) {
                    requestBadge.setVisibility(View.VISIBLE);
                    requestBadge.setText(String.valueOf(count));
                    requestCount = count;
                } else {
                    requestBadge.setVisibility(View.GONE);
                    requestCount = 0;
                }
                // Unlike the reply in loadMenu, this one also clears row 1's badge when the count
                // drops to 0.
                if (currentTab == 2 && listView.getAdapter() instanceof MenuAdapter) {
                    ((MenuAdapter) listView.getAdapter()).setBadgeCount(1, count);
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    private void showDeleteSessionDialog(int sessionId) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("删除会话")
                .setMessage("从会话列表移除（本机 + 服务器），聊天记录仍保留，对方不受影响；对方再发消息时窗口会重新出现。")
                .setPositiveButton("删除", (d, w) -> hideSession(sessionId, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void hideSession(int sessionId, DialogInterface dialog, int which) {
        // The id is stored locally before the server call, so the reload right after already
        // filters out the session, whether or not the server has processed the hide.
        Prefs.addHiddenSession(this, sessionId);
        apiService.chatSessionHide(sessionId, userId, "user").enqueue(new SessionHideCallback(this));
        loadSessions();
    }

    private void showDeleteFriendDialog(int friendId, String friendType, String friendName) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("删除好友")
                .setMessage("确定删除好友「" + friendName + "」？将同时解除好友关系。")
                .setPositiveButton("删除", (d, w) -> deleteFriend(friendId, friendType, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * FriendDeleteCallback handles the reply and reloads the friend list on success.
     */
    private void deleteFriend(int friendId, String friendType, DialogInterface dialog, int which) {
        apiService.chatFriendDelete(friendId, friendType, userId, "user")
                .enqueue(new FriendDeleteCallback(this));
    }

    private void showBlacklistDialog(int blockedId, String blockedType, String blockedName) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("加入黑名单")
                .setMessage("将「" + blockedName + "」加入黑名单，并自动解除好友关系。确定？")
                .setPositiveButton("确定", (d, w) -> addToBlacklist(blockedId, blockedType, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void addToBlacklist(int blockedId, String blockedType, DialogInterface dialog, int which) {
        JsonObject body = new JsonObject();
        body.addProperty("blocked_id", blockedId);
        body.addProperty("blocked_type", blockedType);
        // BlacklistAddCallback handles the reply and reloads the friend list on success.
        apiService.chatBlacklistAdd(userId, "user", body).enqueue(new BlacklistAddCallback(this));
    }

    private void showRemarkDialog(int friendId, String friendType, String currentName) {
        EditText input = new EditText(this);
        input.setHint("输入备注名（留空=清除备注，显示原昵称）");
        input.setSingleLine(true);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("修改备注 · " + currentName)
                .setView(input)
                .setPositiveButton("保存", (d, w) -> saveRemark(input, friendId, friendType, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void saveRemark(EditText input, int friendId, String friendType,
                            DialogInterface dialog, int which) {
        // Trimmed input may be empty and is sent as is; the hint says an empty remark clears the
        // remark.
        String remark = input.getText().toString().trim();
        JsonObject body = new JsonObject();
        body.addProperty("friend_id", friendId);
        body.addProperty("friend_type", friendType);
        body.addProperty("remark", remark);
        apiService.chatFriendUpdate(userId, "user", body).enqueue(new RemarkUpdateCallback(this));
    }

    /**
     * Reloads sessions only after the server confirms, so the order and pin prefix reflect the
     * saved state. Error replies and network failures show a toast and leave the list unchanged.
     */
    private void setSessionTop(int sessionId, boolean top) {
        JsonObject body = new JsonObject();
        body.addProperty("is_top", top ? 1 : 0);
        apiService.chatSessionSetting(sessionId, userId, "user", body).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                if (isFinishing() || isDestroyed()) return;
                if (JsonUtils.isSuccess(resp.body())) {
                    loadSessions();
                } else {
                    ToastUtil.showToast(ContactChatActivity.this, JsonUtils.parseErrorMessage(resp.body()));
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                ToastUtil.showToast(ContactChatActivity.this, "操作失败：" + t.getMessage());
            }
        });
    }
}
