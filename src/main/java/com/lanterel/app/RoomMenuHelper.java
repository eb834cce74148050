/*
 * Builds the room-side player menus: a long-press menu on a player name, host-only kick and ban
 * confirmations, a room user list and a blacklist manager. Each screen comes either as an
 * AlertDialog or as an accessible ListMenuView that speaks its items through TtsManager. List
 * menus go through createListMenu and showMenu, which keep one active menu and set menuOpen;
 * dialogs go through trackDialog, which sets menuOpen and clears it only when the most recent
 * dialog closes. Server actions are sent with Retrofit as JSON bodies carrying game_type, room_id
 * and target_user_id, and results are shown as toasts and, in list-menu flows, also spoken.
 * buildPlayerList turns several room JSON shapes into the user_id/name array that these screens
 * read.
 */
package com.lanterel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomMenuHelper {
    // 手指按下时置 true，抬起/取消时置 false
    public static volatile boolean touchHeld = false;

    // 列表菜单或对话框是否正在显示
    public static volatile boolean menuOpen = false;

    // 给 ViewGroup 打标记，防止菜单按钮被重复添加
    private static final java.util.WeakHashMap<android.view.ViewGroup, String> groupTags =
            new java.util.WeakHashMap<>();

    /**
     * Returns true only when the group already carries this same tag and still has children, so a
     * group whose children were cleared counts as untagged and can get the button again. Any other
     * call records the tag and returns false; for example, a first call with "menu" stores it and
     * returns false, and a second call with "menu" on the non-empty group returns true. A null
     * group returns false and stores nothing.
     */
    public static boolean isAlreadyTagged(android.view.ViewGroup group, String tag) {
        if (group == null) return false;
        if (tag.equals(groupTags.get(group)) && group.getChildCount() > 0) return true;
        groupTags.put(group, tag);
        return false;
    }

    // 当前显示的列表菜单
    private static ListMenuView activeMenu = null;

    /** 关闭当前列表菜单 */
    public static void dismissMenu() {
        // The field is cleared and menuOpen reset before m.dismiss() runs, so a call back into
        // this helper during dismissal finds no active menu and does not dismiss it twice. With no
        // active menu the flag is still reset, which also clears a menuOpen left set by a tracked
        // dialog.
        if (activeMenu != null) {
            ListMenuView m = activeMenu;
            activeMenu = null;
            menuOpen = false;
            m.dismiss();
        } else {
            menuOpen = false;
        }
    }

    /** 显示列表菜单：替换当前菜单，并（可选）播报提示语 */
    public static void showMenu(Activity activity, ListMenuView menu, String prompt) {
        // Dismissing first keeps a single active list menu, and menuOpen is set before the new
        // menu is attached so isInteracting already reports true while it appears.
        dismissMenu();
        activeMenu = menu;
        menuOpen = true;
        menu.attachToContent();
        // A null or empty prompt attaches the menu silently; otherwise the prompt goes through
        // speakNow rather than the queue.
        if (prompt != null && !prompt.isEmpty()) {
            showAlert(activity, prompt);
        }
    }

    /** 构造统一的列表菜单，音效 + 朗读 + 振动反馈由此注入 */
    public static ListMenuView createListMenu(Activity activity, List<String> items, ListMenuView.MenuListener listener) {
        // Every menu uses the legacy and compact display modes and a wrapping listener that adds
        // sound and vibration before forwarding to the caller's listener. Sound errors are
        // swallowed so a failing SoundManager cannot stop the click or focus from reaching
        // listener.
        ListMenuView menu = new ListMenuView(activity);
        menu.setLegacyUi(true);
        menu.setCompact(true);
        menu.setListener(new ListMenuView.MenuListener() {
            @Override public void onItemClick(int position) {
                // Feedback runs before listener.onItemClick, so the click sound starts even when
                // the caller's handler replaces this menu with another one.
                try { SoundManager.getInstance(activity).playDraw(); } catch (Throwable ignored) {}
                Haptics.vibrateGameAction(activity);
                listener.onItemClick(position);
            }

            @Override public void onFocusChanged(int position, boolean fromSwipe) {
                try {
                    SoundManager sm = SoundManager.getInstance(activity);
                    // Focus reached by swiping plays a different sound from focus reached any
                    // other way.
                    if (fromSwipe) {
                        sm.playBetSuccess();
                    } else {
                        sm.playSpin();
                    }
                } catch (Throwable ignored) {}
                Haptics.vibrateGameFocus(activity);
                // 焦点音效后立即朗读项名文本
                if (position >= 0 && position < items.size()) {
                    // The bounds check skips speech for positions such as -1; items is the same
                    // list the caller passed, so labels callers append before creating the menu,
                    // such as 取消返回, are spoken too.
                    showAlert(activity, items.get(position));
                }
                // The caller's focus handler still runs after speech, even for positions outside
                // items.
                listener.onFocusChanged(position, fromSwipe);
            }
        });
        return menu;
    }

    // 长按玩家名弹出操作菜单
    // targetGameType/targetRoomId/roomHostUserId 为该小游戏的房主管理上下文：
    // 房主在自己的房间里对其他玩家可"请离房间/加入黑名单/管理黑名单"，对自己/非房主不显示。
    public static void bindLongPressMenu(Activity activity, View view, String playerName, int playerUserId,
                                         String targetGameType, int targetRoomId, int roomHostUserId) {
        // Nothing is bound when activity or view is null, when the trimmed name is empty, or when
        // playerUserId is positive and equals the logged-in user's id, so no one gets a menu on
        // their own name. A playerUserId of zero or less still gets the menu. The host context is
        // passed unchanged to showPlayerMenu, which decides whether host items appear.
        if (activity == null || view == null) return;
        String displayName = playerName == null ? "" : playerName.trim();
        if (displayName.isEmpty()) return;
        final int userId = Prefs.getUserId(activity);
        if (playerUserId > 0 && playerUserId == userId) return;
        final String name = displayName;

        // 手指落下标记交互中，抬起/取消清除
        view.setOnTouchListener((v, ev) -> {
            // This listener replaces any touch listener already set on the view; returning false
            // leaves the event unconsumed, so the view still detects the long press.
            int action = ev.getActionMasked();
            if (action == android.view.MotionEvent.ACTION_DOWN) touchHeld = true;
            else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) touchHeld = false;
            return false;
        });

        // Returning true consumes the long press, so no ordinary click follows it.
        view.setOnLongClickListener(v -> {
            showPlayerMenu(activity, name, playerUserId, targetGameType, targetRoomId, roomHostUserId);
            return true;
        });
    }

    public static boolean isInteracting() {
        // Either flag counts: a finger held on a bound view, or an open list menu or tracked
        // dialog.
        return touchHeld || menuOpen;
    }

    // 长按玩家名后的操作对话框：标题为玩家名。
    // 房主管理项（请离房间/加入黑名单/管理黑名单）仅当"自己就是当前房间房主"时显示。
    private static void showPlayerMenu(Activity activity, String playerName, int playerUserId,
                                        String gameType, int roomId, int hostUserId) {
        // An own user id of zero or less is treated as not logged in and only shows a toast.
        int myUserId = Prefs.getUserId(activity);
        if (myUserId <= 0) {
            ToastUtil.showToast(activity, "请先登录");
            return;
        }
        // 项名 + 与之一一对应的动作编号（0添加好友 1请离房间 2加入黑名单 3管理黑名单 4查看资料）
        List<String> items = new ArrayList<>();
        // items and actions stay parallel, so a dialog index maps to an action code whichever
        // optional items were added. For a non-host the items are 添加好友 and 查看资料 with actions 0 and
        // 4, so index 1 runs action 4; for the host, index 1 is action 1 and index 4 is action 4.
        List<Integer> actions = new ArrayList<>();
        items.add("添加好友"); actions.add(0);
        if (isSelfTarget(activity, gameType, roomId, hostUserId)) {
            items.add("请离房间"); actions.add(1);
            items.add("加入黑名单"); actions.add(2);
            items.add("管理黑名单"); actions.add(3);
        }
        items.add("查看资料"); actions.add(4);
        // The codes are copied into a final int array for use inside the click lambda.
        final int[] actionArr = new int[actions.size()];
        for (int i = 0; i < actions.size(); i++) actionArr[i] = actions.get(i);
        AlertDialog menu = new AlertDialog.Builder(activity)
                .setTitle(playerName)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    int action = actionArr[which];
                    switch (action) {
                        case 0: // 添加好友
                            // Both the friend dialog and the player card need an
                            // AppCompatActivity; other activities get a toast instead.
                            if (activity instanceof AppCompatActivity) {
                                FriendRequests.showAddFriendDialog((AppCompatActivity) activity, playerName);
                            } else {
                                ToastUtil.showToast(activity, "请在玩家名片中添加好友");
                            }
                            break;
                        case 1: // 请离房间
                            confirmRoomAction(activity, playerName, playerUserId, "kick", gameType, roomId);
                            break;
                        case 2: // 加入黑名单：踢出房间并拉黑
                            confirmRoomAction(activity, playerName, playerUserId, "ban", gameType, roomId);
                            break;
                        case 3: // 管理黑名单
                            openBlacklistManagerQuietly(activity, gameType, roomId);
                            break;
                        case 4: // 查看资料
                            if (activity instanceof AppCompatActivity) {
                                PlayerCardDialog.showPlayerCard(
                                        (AppCompatActivity) activity, playerUserId, playerName);
                            } else {
                                ToastUtil.showToast(activity, playerName + "（ID:" + playerUserId + "）");
                            }
                            break;
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        // Tracking sets menuOpen. When a choice at once opens another tracked dialog, that newer
        // dialog becomes the tracked one before this list dismisses itself, so menuOpen stays
        // true.
        trackDialog(menu);
    }

    // —— 房主管理 ——

    // 判断自己是否为当前进入的房间的房主——只有这时才显示房间管理功能。
    private static boolean isSelfTarget(Activity activity, String gameType, int roomId, int hostUserId) {
        // Every condition must hold: a non-empty game type, a positive room id, a positive host id
        // and a positive own id equal to the host id. For example, hostUserId 0 returns false even
        // when the own id is also 0, because both must be positive.
        int myUserId = Prefs.getUserId(activity);
        return gameType != null && !gameType.isEmpty() && roomId > 0 &&
                hostUserId > 0 &&
                myUserId > 0 &&
                hostUserId == myUserId;
    }

    // 二次确认后把请离/拉黑动作发给服务端。
    private static void confirmRoomAction(Activity activity, String playerName, int playerUserId, String action, String gameType, int roomId) {
        // Any action other than "ban" is worded as a kick here, while the action string itself is
        // forwarded unchanged to the server.
        boolean isBan = "ban".equals(action);
        String title = isBan ? "加入黑名单" : "请离房间";
        String message = isBan
                ? "将「" + playerName + "」踢出房间并加入黑名单？\n加入后 TA 无法再进入你开的本类房间。"
                : "将「" + playerName + "」请离本房间？";
        // Confirming sends the request with no spoken result, so only the toast from
        // sendRoomAction reports it; cancelling just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (d, w) -> sendRoomActionSilently(activity, playerName, playerUserId, action, gameType, roomId))
                .setNegativeButton("取消", null)
                .show();
        trackDialog(dialog);
    }

    /** 发送房间管理动作，不播报结果 */
    private static void sendRoomActionSilently(Activity activity, String playerName, int playerUserId, String action, String gameType, int roomId) {
        sendRoomAction(activity, playerName, playerUserId, action, gameType, roomId, false);
    }

    /** 发送房间管理动作：ban=踢人+拉黑，其他=请离本房间；announce=true 时播报结果。 */
    private static void sendRoomAction(Activity activity, String playerName, int playerUserId, String action, String gameType, int roomId, boolean announce) {
        // Builds a JSON body with game_type, room_id, target_user_id and action, sends it with the
        // auth header from JsonUtils, and handles the reply asynchronously. On success the message
        // names the player, worded by whether action is "ban"; otherwise the server's error text
        // from JsonUtils.parseErrorMessage is used.
        ApiService api = ApiClient.get().create(ApiService.class);
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("game_type", gameType);
        body.addProperty("room_id", roomId);
        body.addProperty("target_user_id", playerUserId);
        body.addProperty("action", action);
        api.roomManage(JsonUtils.buildAuthHeader(activity), body).enqueue(new retrofit2.Callback<com.google.gson.JsonObject>() {
            @Override public void onResponse(retrofit2.Call<com.google.gson.JsonObject> call, retrofit2.Response<com.google.gson.JsonObject> response) {
                // The reply can arrive after the screen has closed, so nothing is shown for a
                // null, finishing or destroyed activity.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                // Retrofit gives a null body for non-2xx replies, and that null is handed to
                // JsonUtils.isSuccess and parseErrorMessage like any other result.
                com.google.gson.JsonObject result = response.body();
                String message;
                if (JsonUtils.isSuccess(result)) {
                    message = ("ban".equals(action) ? "已踢出并拉黑：" : "已请离：") + playerName;
                } else {
                    message = JsonUtils.parseErrorMessage(result);
                }
                ToastUtil.showToast(activity, message);
                // The toast always appears; speech is added only by list-menu flows that pass
                // announce=true.
                if (announce) showNotice(activity, message);
            }
            @Override public void onFailure(retrofit2.Call<com.google.gson.JsonObject> call, Throwable t) {
                // Transport failures show the exception message in the toast but speak a generic
                // sentence.
                ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
                if (announce) showNotice(activity, "网络错误，请稍后再试");
            }
        });
    }

    /**
     * line is a dialog label built by openBlacklistManager; removing the "  › 放出" suffix leaves
     * the name and optional time, so "玩家7  › 放出" becomes "玩家7". Only tapping 放出 posts game_type,
     * room_id and target_user_id to the blacklist-removal endpoint, and the reply goes to
     * ReleaseCallback.
     */
    private static void confirmReleaseFromBlacklist(Activity activity, String line, int userId, String gameType, int roomId) {
        AlertDialog confirm = new AlertDialog.Builder(activity)
                .setTitle("放出黑名单")
                .setMessage("将「" + line.replace("  › 放出", "") + "」放出黑名单？\n放出后 TA 可重新进入你开的房间。")
                .setPositiveButton("放出", (d, w) -> {
                    ApiService api = ApiClient.get().create(ApiService.class);
                    com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                    body.addProperty("game_type", gameType);
                    body.addProperty("room_id", roomId);
                    body.addProperty("target_user_id", userId);
                    api.roomBlacklistRemove(JsonUtils.buildAuthHeader(activity), body).enqueue(new ReleaseCallback(activity));
                })
                .setNegativeButton("取消", null)
                .show();
        trackDialog(confirm);
    }

    // 将 JsonArray 转为字符串，null 时返回空串
    public static String arrayToString(com.google.gson.JsonArray arr) {
        // Uses Gson's JSON text of the array, so a null array and an empty array differ: "" versus
        // "[]".
        if (arr == null) return "";
        return arr.toString();
    }

    // 由 players / names / members 构造统一房间成员 JsonArray。
    public static com.google.gson.JsonArray buildPlayerList(com.google.gson.JsonObject room) {
        // Names are gathered first from players (name, falling back to nickname) and then from the
        // names object keyed by id text, so a names entry overrides a players entry for the same
        // id. Only members decides who appears and in what order: members [3, {"user_id":5}] with
        // names {"3":"甲"} yields [{user_id:3,name:甲},{user_id:5,name:玩家5}]. A room without members
        // returns an empty array even when players is present.
        com.google.gson.JsonArray result = new com.google.gson.JsonArray();
        if (room == null) return result;
        java.util.Map<Integer, String> namesById = new java.util.HashMap<>();

        if (room.has("players") && room.get("players").isJsonArray()) {
            for (com.google.gson.JsonElement pe : room.getAsJsonArray("players")) {
                if (!pe.isJsonObject()) continue;
                com.google.gson.JsonObject p = pe.getAsJsonObject();
                int uid = JsonUtils.getInt(p, "user_id");
                // Entries without a positive user_id cannot be matched to members and are skipped.
                if (uid <= 0) continue;
                String n = JsonUtils.getStringField(p, "name");
                if (n.isEmpty()) n = JsonUtils.getStringField(p, "nickname");
                if (!n.isEmpty()) namesById.put(uid, n);
            }
        }
        if (room.has("names") && room.get("names").isJsonObject()) {
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : room.getAsJsonObject("names").entrySet()) {
                try {
                    // Keys that are not integers are ignored through the NumberFormatException
                    // catch.
                    int uid = Integer.parseInt(e.getKey());
                    String n = e.getValue() == null || e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
                    if (uid > 0 && n != null && !n.isEmpty()) namesById.put(uid, n);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        com.google.gson.JsonArray members = room.has("members") && room.get("members").isJsonArray()
                ? room.getAsJsonArray("members")
                : new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement me : members) {
            int uid = 0;
            // Members may be bare ids or objects with user_id; anything unreadable leaves uid at 0
            // and is skipped.
            if (me.isJsonPrimitive()) {
                try { uid = me.getAsInt(); } catch (Exception ignored) { }
            } else if (me.isJsonObject()) {
                uid = JsonUtils.getInt(me.getAsJsonObject(), "user_id");
            }
            if (uid <= 0) continue;
            // A repeated id in members produces a repeated entry, since each member is added as it
            // comes.
            com.google.gson.JsonObject p = new com.google.gson.JsonObject();
            p.addProperty("user_id", uid);
            String n = namesById.get(uid);
            // A missing or empty name falls back to 玩家 followed by the id.
            p.addProperty("name", n == null || n.isEmpty() ? "玩家" + uid : n);
            result.add(p);
        }
        return result;
    }

    // 排队播报
    public static void showNotice(Activity activity, String text) {
        // Uses the queued call, and any Throwable from TTS is swallowed so speech problems never
        // reach the caller.
        try {
            TtsManager.getInstance(activity).speakQueued(text);
        } catch (Throwable ignored) {
        }
    }

    // 立即播报
    public static void showAlert(Activity activity, String text) {
        // Uses speakNow instead of the queue used by showNotice; errors are swallowed the same
        // way.
        try {
            TtsManager.getInstance(activity).speakNow(text);
        } catch (Throwable ignored) {
        }
    }

    // 以对话框形式显示房间用户列表
    public static void showRoomUserListQuietly(Activity activity, String gameType, int roomId,
                                               com.google.gson.JsonArray players) {
        // Always takes the dialog form.
        showRoomUserList(activity, gameType, roomId, players, false);
    }

    /** 显示房间用户列表：useListMenu 为 true 时弹出列表菜单，否则弹出对话框 */
    public static void showRoomUserList(Activity activity, String gameType, int roomId,
                                        com.google.gson.JsonArray players, boolean useListMenu) {
        // Checks run in order: no activity, no room, empty players, then no other users. Each
        // failure shows a toast, and the same text is spoken only in list-menu mode.
        // buildUserChoices leaves out the caller's own id, so a room holding only the caller ends
        // at the third message.
        if (activity == null) return;
        if (gameType == null || gameType.isEmpty() || roomId <= 0) {
            ToastUtil.showToast(activity, "尚未进入房间，无法管理");
            if (useListMenu) showAlert(activity, "尚未进入房间，无法管理");
            return;
        }
        if (players == null || players.size() == 0) {
            ToastUtil.showToast(activity, "当前房间没有用户");
            if (useListMenu) showAlert(activity, "当前房间没有用户");
            return;
        }
        UserChoices choices = buildUserChoices(activity, players);
        if (choices.names.isEmpty()) {
            ToastUtil.showToast(activity, "房间里没有可管理的其他用户");
            if (useListMenu) showAlert(activity, "房间里没有可管理的其他用户");
            return;
        }

        // In dialog mode the tapped index w picks the name and id from the same position in the
        // two parallel lists.
        if (!useListMenu) {
            AlertDialog legacyMenu = new AlertDialog.Builder(activity)
                    .setTitle("房间管理（点击用户）")
                    .setItems(choices.names.toArray(new String[0]), (d, w) -> {
                        showUserActions(activity, choices.names.get(w), choices.userIds.get(w), gameType, roomId);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            trackDialog(legacyMenu);
            return;
        }

        // List mode passes the raw players array on, and showRoomUserMenu builds the choices again
        // itself.
        showRoomUserMenu(activity, gameType, roomId, players);
    }

    /**
     * The names copy gets an extra 取消返回 entry while userIds does not, so any index at or past
     * userIds.size() is the cancel item. With two users, names has three entries and index 2
     * dismisses the menu and speaks a notice. The prompt counts userIds, so it reports two users,
     * not three items.
     */
    private static void showRoomUserMenu(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players) {
        UserChoices choices = buildUserChoices(activity, players);
        final List<String> names = new ArrayList<>(choices.names);
        final List<Integer> userIds = choices.userIds;

        names.add("取消返回");

        ListMenuView menu = createListMenu(activity, names, new ListMenuView.MenuListener() {
            @Override public void onItemClick(int index) {
                if (index >= userIds.size()) {
                    dismissMenu();
                    showNotice(activity, "已取消，返回。");
                    return;
                }
                // players is passed along so the next menu's back item can rebuild this list.
                showKickOrBlockMenuDirect(activity, gameType, roomId, players, names.get(index), userIds.get(index));
            }
            @Override public void onFocusChanged(int index, boolean fromSwipe) {}
        });
        // updateItems gets the same names list that createListMenu reads for speech, so shown and
        // spoken labels match.
        menu.updateItems("房间管理", names, true);
        showMenu(activity, menu, "房间管理，共" + userIds.size() + "位用户。拖动或滑动浏览，双击选择，最后一项取消返回。");
    }

    // 逐行列出房间里的其他玩家，每行可踢出或拉黑（均先询问确认）
    public static void showPlayerManageDialog(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players) {
        // Builds one row per other player, with a name and two buttons that each open
        // confirmRoomAction, so every kick or ban is confirmed in a dialog and sent without
        // speech. Unlike buildUserChoices, the id is also read from a uid field when user_id is
        // missing. Rows are built before the hasOthers check, and when it fails no dialog is
        // shown.
        if (activity == null) return;
        if (gameType == null || gameType.isEmpty() || roomId <= 0) {
            ToastUtil.showToast(activity, "尚未进入房间，无法管理玩家");
            return;
        }
        if (players == null || players.size() == 0) {
            ToastUtil.showToast(activity, "当前房间没有玩家");
            return;
        }
        int myUserId = Prefs.getUserId(activity);
        android.widget.ScrollView sv = new android.widget.ScrollView(activity);
        android.widget.LinearLayout list = new android.widget.LinearLayout(activity);
        list.setOrientation(android.widget.LinearLayout.VERTICAL);
        list.setPadding(16, 8, 16, 8);
        boolean hasOthers = false;
        for (int i = 0; i < players.size(); i++) {
            com.google.gson.JsonObject p = players.get(i).getAsJsonObject();
            int uid = JsonUtils.getInt(p, "user_id");
            if (uid <= 0) uid = JsonUtils.getInt(p, "uid");
            // Entries without an id and the caller's own entry are skipped; with myUserId 9,
            // players 9 and 12 produce one row, for 12.
            if (uid <= 0 || uid == myUserId) continue;
            hasOthers = true;
            String name = JsonUtils.getStringField(p, "name");
            if (name.isEmpty()) name = JsonUtils.getStringField(p, "nickname");
            if (name.isEmpty()) name = "玩家" + uid;
            final String pname = name;
            final int puid = uid;
            android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, 6, 0, 6);
            android.widget.TextView nameView = new android.widget.TextView(activity);
            nameView.setText(pname);
            nameView.setTextColor(0xFFFFFFFF);
            nameView.setTextSize(15);
            // Width 0 with weight 1 lets the name take the space left after the two buttons.
            row.addView(nameView, new android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // "踢出房间"按钮：点击进入二次确认弹窗后再请离本房间。
            android.widget.Button kickBtn = new android.widget.Button(activity);
            kickBtn.setText("踢出房间");
            kickBtn.setTextSize(13);
            kickBtn.setMinHeight(40);
            kickBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF5B8C5A));
            kickBtn.setTextColor(0xFFFFFFFF);
            kickBtn.setOnClickListener(v -> confirmRoomAction(activity, pname, puid, "kick", gameType, roomId));
            // "加入黑名单"按钮：二次确认后拉黑
            android.widget.Button banBtn = new android.widget.Button(activity);
            banBtn.setText("加入黑名单");
            banBtn.setTextSize(13);
            banBtn.setMinHeight(40);
            banBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF8A3B3B));
            banBtn.setTextColor(0xFFFFFFFF);
            banBtn.setOnClickListener(v -> confirmRoomAction(activity, pname, puid, "ban", gameType, roomId));
            row.addView(kickBtn);
            row.addView(banBtn);
            list.addView(row);
        }
        if (!hasOthers) {
            ToastUtil.showToast(activity, "房间里没有可管理的其他玩家");
            return;
        }
        sv.addView(list);
        // Shown through showTrackedDialog so menuOpen follows this dialog.
        showTrackedDialog(new AlertDialog.Builder(activity)
                .setTitle("玩家管理（踢人 / 拉黑）")
                .setView(sv)
                .setNegativeButton("关闭", null));
    }

    /**
     * Index 0 is a kick and any other index, here only 1, is a ban; both go through the confirm
     * dialog.
     */
    private static void showUserActions(Activity activity, String name, int userId, String gameType, int roomId) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(name)
                .setItems(new CharSequence[]{"踢出房间", "加入黑名单"}, (d, w) -> {
                    if (w == 0) confirmRoomAction(activity, name, userId, "kick", gameType, roomId);
                    else confirmRoomAction(activity, name, userId, "ban", gameType, roomId);
                })
                .setNegativeButton("取消", null)
                .show();
        trackDialog(dialog);
    }

    /**
     * Index 0 dismisses the menu and removes the user with a spoken result; any other index
     * reopens the blacklist list menu from the same blacklist array, which arrives here as
     * players.
     */
    private static void showReleaseMenu(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players, String name, int userId) {
        List<String> menuItems = new ArrayList<>();
        menuItems.add("放出");
        menuItems.add("取消返回");

        ListMenuView menu = createListMenu(activity, menuItems, new ListMenuView.MenuListener() {
            @Override public void onItemClick(int index) {
                if (index == 0) {
                    dismissMenu();
                    removeFromBlacklistDirect(activity, name, userId, gameType, roomId, true);
                    return;
                }
                showBlacklistRemoveMenuDirect(activity, gameType, roomId, players);
            }
            @Override public void onFocusChanged(int index, boolean fromSwipe) {}
        });
        menu.updateItems("放出黑名单", menuItems, true);
        showMenu(activity, menu, "将「" + name + "」放出黑名单？放出后可重新进入你开的房间。双击「放出」执行。");
    }

    // 单个用户的列表菜单：踢出房间 / 加入黑名单 / 取消返回
    private static void showKickOrBlockMenu(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players, String name, int userId) {
        // Indexes 0 and 1 open the list-style confirm with "kick" and "ban"; index 2, the back
        // item, rebuilds the room user menu from players instead of dismissing. Each step replaces
        // the previous menu through showMenu and no stack is kept, so going back means building
        // the earlier menu again.
        List<String> items = new ArrayList<>(Arrays.asList("踢出房间", "加入黑名单", "取消返回"));
        ListMenuView menu = createListMenu(activity, items, new ListMenuView.MenuListener() {
            @Override public void onItemClick(int index) {
                if (index == 0) {
                    confirmKickOrBanDirect(activity, gameType, roomId, players, name, userId, "kick");
                    return;
                }
                if (index == 1) {
                    confirmKickOrBanDirect(activity, gameType, roomId, players, name, userId, "ban");
                    return;
                }
                showRoomUserMenuDirect(activity, gameType, roomId, players);
            }
            @Override public void onFocusChanged(int index, boolean fromSwipe) {}
        });
        menu.updateItems(name, items, true);
        showMenu(activity, menu, name + "。双击「踢出房间」或「加入黑名单」，最后一项取消返回。");
    }

    public static void openBlacklistManagerQuietly(Activity activity, String gameType, int roomId) {
        // Always takes the dialog form.
        openBlacklistManager(activity, gameType, roomId, false);
    }

    /**
     * 拉取当前房间的黑名单；useListMenu 为 true 时以列表菜单显示，否则以对话框显示，点击可放出。
     */
    public static void openBlacklistManager(Activity activity, String gameType, int roomId, boolean useListMenu) {
        // Validation happens before any request. The blacklist is then fetched asynchronously, and
        // the reply leads to an error message, an empty-list message, the list menu or the dialog.
        // Toasts appear in both modes; speech only when useListMenu is true.
        if (activity == null) return;
        if (gameType == null || gameType.isEmpty() || roomId <= 0) {
            ToastUtil.showToast(activity, "尚未进入房间，无法管理黑名单");
            if (useListMenu) showAlert(activity, "尚未进入房间，无法管理黑名单");
            return;
        }
        ApiService api = ApiClient.get().create(ApiService.class);
        api.roomBlacklist(JsonUtils.buildAuthHeader(activity), gameType, roomId).enqueue(new retrofit2.Callback<com.google.gson.JsonObject>() {
            @Override public void onResponse(retrofit2.Call<com.google.gson.JsonObject> call, retrofit2.Response<com.google.gson.JsonObject> response) {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                com.google.gson.JsonObject result = response.body();
                if (!JsonUtils.isSuccess(result)) {
                    ToastUtil.showToast(activity, JsonUtils.parseErrorMessage(result));
                    if (useListMenu) showNotice(activity, JsonUtils.parseErrorMessage(result));
                    return;
                }
                com.google.gson.JsonArray arr = JsonUtils.getDataArray(result);
                if (arr == null || arr.size() == 0) {
                    ToastUtil.showToast(activity, "黑名单为空");
                    if (useListMenu) showAlert(activity, "黑名单为空");
                    return;
                }
                if (useListMenu) {
                    showBlacklistRemoveMenuDirect(activity, gameType, roomId, arr);
                    return;
                }
                // In dialog mode labels and ids are kept in parallel arrays. Each label is the
                // name (or 玩家 plus the id), an optional creation time in brackets and the "  › 放出"
                // suffix that confirmReleaseFromBlacklist strips again; an entry with user_id 7
                // and no name or time becomes "玩家7  › 放出".
                String[] items = new String[arr.size()];
                int[] userIds = new int[arr.size()];
                for (int i = 0; i < arr.size(); i++) {
                    com.google.gson.JsonObject entry = arr.get(i).getAsJsonObject();
                    userIds[i] = JsonUtils.getInt(entry, "user_id");
                    String name = JsonUtils.getStringField(entry, "name");
                    String time = JsonUtils.getStringField(entry, "create_time");
                    items[i] = (name.isEmpty() ? "玩家" + userIds[i] : name) + (time.isEmpty() ? "" : "（" + time + "）") + "  › 放出";
                }
                AlertDialog blacklistDlg = new AlertDialog.Builder(activity)
                        .setTitle("管理黑名单（点击放出）")
                        .setItems(items, (d, w) -> {
                            // The tapped index w selects both the label and the matching id.
                            confirmReleaseFromBlacklist(activity, items[w], userIds[w], gameType, roomId);
                        })
                        .setNegativeButton("关闭", null)
                        .show();
                trackDialog(blacklistDlg);
            }
            @Override public void onFailure(retrofit2.Call<com.google.gson.JsonObject> call, Throwable t) {
                ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
                if (useListMenu) showNotice(activity, "网络错误，请稍后再试");
            }
        });
    }

    /**
     * Two parallel lists: the name at index i belongs to the id at index i.
     */
    private static final class UserChoices {
        final List<String> names = new ArrayList<>();
        final List<Integer> userIds = new ArrayList<>();
    }

    /**
     * Skips entries without a positive user_id and the caller's own id, and names the rest by
     * name, then nickname, then 玩家 plus the id. Each player element is read as a JSON object.
     */
    private static UserChoices buildUserChoices(Activity activity, com.google.gson.JsonArray players) {
        UserChoices choices = new UserChoices();
        int myUserId = Prefs.getUserId(activity);
        for (int i = 0; i < players.size(); i++) {
            com.google.gson.JsonObject p = players.get(i).getAsJsonObject();
            int uid = JsonUtils.getInt(p, "user_id");
            if (uid <= 0 || uid == myUserId) continue;
            String name = JsonUtils.getStringField(p, "name");
            if (name.isEmpty()) name = JsonUtils.getStringField(p, "nickname");
            if (name.isEmpty()) name = "玩家" + uid;
            choices.names.add(name);
            choices.userIds.add(uid);
        }
        return choices;
    }

    /**
     * Forwards to the blacklist release confirm dialog.
     */
    static void showReleaseDialog(Activity activity, String line, int userId, String gameType, int roomId) {
        confirmReleaseFromBlacklist(activity, line, userId, gameType, roomId);
    }

    /**
     * The package-private Direct methods from here on only forward to private methods, and the
     * list-menu listeners above go through them when moving between menus.
     */
    static void sendRoomActionDirect(Activity activity, String playerName, int playerUserId, String action, String gameType, int roomId, boolean announce) {
        sendRoomAction(activity, playerName, playerUserId, action, gameType, roomId, announce);
    }

    // 放出黑名单：通知服务端移除；announce=true 时播报结果
    private static void removeFromBlacklist(Activity activity, String name, int userId, String gameType, int roomId, boolean announce) {
        // Same request pattern as sendRoomAction but with no action field and sent to the
        // blacklist-removal endpoint; name is neither sent nor used in the messages. The reply is
        // dropped if the activity is gone; otherwise a toast and, with announce, speech report the
        // result.
        ApiService api = ApiClient.get().create(ApiService.class);
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("game_type", gameType);
        body.addProperty("room_id", roomId);
        body.addProperty("target_user_id", userId);
        api.roomBlacklistRemove(JsonUtils.buildAuthHeader(activity), body).enqueue(new retrofit2.Callback<com.google.gson.JsonObject>() {
            @Override public void onResponse(retrofit2.Call<com.google.gson.JsonObject> call, retrofit2.Response<com.google.gson.JsonObject> response) {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                com.google.gson.JsonObject result = response.body();
                String message;
                if (JsonUtils.isSuccess(result)) {
                    message = "已放出黑名单";
                } else {
                    message = JsonUtils.parseErrorMessage(result);
                }
                ToastUtil.showToast(activity, message);
                if (announce) showNotice(activity, message);
            }
            @Override public void onFailure(retrofit2.Call<com.google.gson.JsonObject> call, Throwable t) {
                ToastUtil.showToast(activity, "网络错误：" + t.getMessage());
                if (announce) showNotice(activity, "网络错误，请稍后再试");
            }
        });
    }

    static void removeFromBlacklistDirect(Activity activity, String name, int userId, String gameType, int roomId, boolean announce) {
        removeFromBlacklist(activity, name, userId, gameType, roomId, announce);
    }

    static void showKickOrBlockMenuDirect(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players, String name, int userId) {
        showKickOrBlockMenu(activity, gameType, roomId, players, name, userId);
    }

    static void showBlacklistRemoveMenuDirect(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players) {
        showBlacklistRemoveMenu(activity, gameType, roomId, players);
    }

    static void confirmKickOrBanDirect(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players, String name, int userId, String action) {
        confirmKickOrBan(activity, gameType, roomId, players, name, userId, action);
    }

    static AlertDialog showTrackedDialogDirect(AlertDialog.Builder builder) {
        return showTrackedDialog(builder);
    }

    static void showRoomUserMenuDirect(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players) {
        showRoomUserMenu(activity, gameType, roomId, players);
    }

    static void showReleaseMenuDirect(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players, String name, int userId) {
        showReleaseMenu(activity, gameType, roomId, players, name, userId);
    }

    // 以列表菜单显示黑名单
    private static void showBlacklistRemoveMenu(Activity activity, String gameType, int roomId, com.google.gson.JsonArray blacklist) {
        // Each label is the name (or 玩家 plus the id) and, when create_time is present, a comma
        // clause ending with 拉黑; a time longer than 10 characters keeps only its first 10. A final
        // 取消返回 item has no id, so any index at or past userIds.size() cancels; with three
        // blacklisted users, index 3 is cancel. The whole label, time clause included, is passed
        // to showReleaseMenu as the name.
        final List<String> items = new ArrayList<>();
        final List<Integer> userIds = new ArrayList<>();
        for (int i = 0; i < blacklist.size(); i++) {
            com.google.gson.JsonObject entry = blacklist.get(i).getAsJsonObject();
            int userId = JsonUtils.getInt(entry, "user_id");
            String name = JsonUtils.getStringField(entry, "name");
            if (name.isEmpty()) name = "玩家" + userId;
            String time = JsonUtils.getStringField(entry, "create_time");
            if (time.length() > 10) time = time.substring(0, 10);
            items.add(name + (time.isEmpty() ? "" : "，" + time + "拉黑"));
            userIds.add(userId);
        }
        items.add("取消返回");

        ListMenuView menu = createListMenu(activity, items, new ListMenuView.MenuListener() {
            @Override public void onItemClick(int index) {
                if (index >= userIds.size()) {
                    dismissMenu();
                    showNotice(activity, "已取消，返回。");
                    return;
                }
                showReleaseMenuDirect(activity, gameType, roomId, blacklist, items.get(index), userIds.get(index));
            }
            @Override public void onFocusChanged(int index, boolean fromSwipe) {}
        });
        menu.updateItems("管理黑名单", items, true);
        showMenu(activity, menu, "管理黑名单，共" + userIds.size() + "人。拖动或滑动浏览，双击选择放出，最后一项取消返回。");
    }

    // 踢出/拉黑二次确认：确认执行，取消返回上一级
    private static void confirmKickOrBan(Activity activity, String gameType, int roomId, com.google.gson.JsonArray players, String name, int userId, String action) {
        // List-menu counterpart of confirmRoomAction: index 0 dismisses the menu and sends the
        // action with announce=true so the result is spoken, while any other index returns to the
        // per-user kick or ban menu instead of closing.
        boolean isBan = "ban".equals(action);
        String title = isBan ? "加入黑名单" : "请离房间";
        String msg = isBan
                ? "将「" + name + "」踢出房间并加入黑名单？加入后无法再进入你开的本类房间。"
                : "将「" + name + "」请离本房间？";

        List<String> items = new ArrayList<>(java.util.Arrays.asList("确认", "取消返回"));
        ListMenuView menu = createListMenu(activity, items, new ListMenuView.MenuListener() {
            @Override public void onItemClick(int index) {
                if (index == 0) {
                    dismissMenu();
                    sendRoomActionDirect(activity, name, userId, action, gameType, roomId, true);
                    return;
                }
                showKickOrBlockMenuDirect(activity, gameType, roomId, players, name, userId);
            }
            @Override public void onFocusChanged(int index, boolean fromSwipe) {}
        });
        menu.updateItems(title, items, true);
        // The spoken prompt joins the title, the question and the instructions into one sentence.
        showMenu(activity, menu, title + "。" + msg + "双击「确认」执行，双击「取消返回」返回。");
    }

    // 显示并跟踪对话框生命周期
    private static AlertDialog showTrackedDialog(AlertDialog.Builder builder) {
        // The builder's show() creates and displays the dialog before tracking, so the returned
        // dialog is already visible.
        AlertDialog dialog = builder.show();
        trackDialog(dialog);
        return dialog;
    }

    // 最近显示的对话框；只有它关闭时才清除 menuOpen
    private static java.lang.ref.WeakReference<AlertDialog> trackedDialog = new java.lang.ref.WeakReference<>(null);

    /**
     * Each call makes the given dialog the tracked one and sets menuOpen; the weak reference does
     * not keep a closed dialog alive. Its dismiss listener clears menuOpen only if the same dialog
     * is still tracked, so closing an older dialog leaves the flag set while a newer one is up.
     * For example, an item list's click opens a confirm dialog that gets tracked first; the list
     * then dismisses itself after the click handler returns, finds the confirm tracked and leaves
     * menuOpen true.
     */
    private static void trackDialog(AlertDialog dialog) {
        trackedDialog = new java.lang.ref.WeakReference<>(dialog);
        menuOpen = true;
        dialog.setOnDismissListener(d -> {
            if (trackedDialog.get() == d) menuOpen = false;
        });
    }
}
