/*
 * Lets a player in a room invite online friends. inviteOnlineFriends checks the game type and room
 * id, fetches candidates from the server and builds parallel id and name lists. It then shows
 * either a system AlertDialog or a RoomMenuHelper list menu. A chosen entry calls sendRoomInvites
 * with every id or a single one, which posts game_type, room_id and friend_ids and reports the
 * outcome. Every message goes to ToastUtil, and in menu mode also to a RoomMenuHelper alert or
 * notice. The selection handlers rely on ids and names staying aligned index by index.
 */
package com.lanterel.app;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 房间邀请好友
 */
public class FriendInviteHelper {

    /**
     * Package-private entry that shows the candidates in a system dialog.
     */
    static void showFriendPicker(Activity activity, String gameType, int roomId,
                                 List<Integer> ids, List<String> names) {
        showPickerDialog(activity, gameType, roomId, ids, names);
    }

    /**
     * Package-private entry that shows the candidates in the room list menu, optionally with a
     * leading return item.
     */
    static void showFriendMenu(Activity activity, String gameType, int roomId,
                               List<Integer> ids, List<String> names, boolean requireDoubleEnter) {
        showFriendMenuList(activity, gameType, roomId, ids, names, requireDoubleEnter);
    }

    /**
     * showInMenu picks the list menu over the dialog and also mirrors messages as menu alerts.
     * requireDoubleEnter adds a leading return item to that menu.
     */
    public static void inviteOnlineFriends(Activity activity, String gameType, int roomId,
                                           boolean showInMenu, boolean requireDoubleEnter) {
        if (activity == null || activity.isFinishing()) return;
        // An empty or null game type, or a room id of zero or below, shows a message without any
        // request.
        if (gameType == null || gameType.isEmpty() || roomId <= 0) {
            String msg = "尚未进入房间，无法邀请好友";
            ToastUtil.showToast(activity, msg);
            if (showInMenu) RoomMenuHelper.showAlert(activity, msg);
            return;
        }
        ApiService api = ApiClient.get().create(ApiService.class);
        // Enqueued asynchronously, and on Android Retrofit delivers these callbacks on the main
        // thread.
        api.roomInviteCandidates(JsonUtils.buildAuthHeader(activity), gameType, roomId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject body = response.body();
                        // A server-reported failure shows the parsed message and ends the flow.
                        if (!JsonUtils.isSuccess(body)) {
                            String msg = JsonUtils.parseErrorMessage(body);
                            ToastUtil.showToast(activity, msg);
                            if (showInMenu) RoomMenuHelper.showAlert(activity, msg);
                            return;
                        }

                        JsonArray arr = JsonUtils.getDataArray(body);
                        List<Integer> ids = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        if (arr != null) {
                            for (int i = 0; i < arr.size(); i++) {
                                JsonObject obj = arr.get(i).getAsJsonObject();
                                int uid = JsonUtils.getInt(obj, "user_id");
                                String name = JsonUtils.getStringField(obj, "name");
                                // Entries whose user_id is not positive are skipped, which keeps
                                // ids and names the same length. A blank name falls back to a
                                // label, so uid 42 shows as 玩家42.
                                if (uid > 0) {
                                    ids.add(uid);
                                    names.add(name.isEmpty() ? ("玩家" + uid) : name);
                                }
                            }
                        }

                        // Covers both a missing array and an array where every entry was filtered
                        // out, so no empty picker appears.
                        if (ids.isEmpty()) {
                            String msg = "当前没有可邀请的好友（需在线且未在游戏中）";
                            ToastUtil.showToast(activity, msg);
                            if (showInMenu) RoomMenuHelper.showAlert(activity, msg);
                            return;
                        }

                        // The activity may have finished while the request was in flight, so
                        // nothing is shown then.
                        if (activity.isFinishing()) return;
                        if (showInMenu) {
                            showFriendMenu(activity, gameType, roomId, ids, names, requireDoubleEnter);
                        } else {
                            showFriendPicker(activity, gameType, roomId, ids, names);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        String msg = "网络错误，请稍后再试";
                        ToastUtil.showToast(activity, msg);
                        if (showInMenu) RoomMenuHelper.showAlert(activity, msg);
                    }
                });
    }

    public static void sendRoomInvites(Activity activity, String gameType, int roomId,
                                       List<Integer> ids, List<String> names, boolean announceInMenu) {
        // Null or empty ids send nothing, and a finishing activity is skipped too.
        if (activity == null || activity.isFinishing() || ids == null || ids.isEmpty()) return;

        ApiService api = ApiClient.get().create(ApiService.class);
        JsonObject body = new JsonObject();
        body.addProperty("game_type", gameType);
        body.addProperty("room_id", roomId);
        JsonArray arr = new JsonArray();
        // The resulting body is, for example, {"game_type":…, "room_id":7, "friend_ids":[3,9]}.
        for (int id : ids) arr.add(id);
        body.add("friend_ids", arr);

        api.roomInviteFriends(JsonUtils.buildAuthHeader(activity), body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject r = response.body();
                        String msg;
                        if (JsonUtils.isSuccess(r)) {
                            // The count is the number of ids sent, not a number reported back by
                            // the server.
                            msg = "已向" + ids.size() + "位好友发出邀请，等待接受。";
                        } else {
                            msg = JsonUtils.parseErrorMessage(r);
                        }
                        ToastUtil.showToast(activity, msg);
                        if (announceInMenu) RoomMenuHelper.showNotice(activity, msg);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        String msg = "网络错误，邀请失败";
                        ToastUtil.showToast(activity, msg);
                        if (announceInMenu) RoomMenuHelper.showNotice(activity, msg);
                    }
                });
    }

    private static void showPickerDialog(Activity activity, String gameType, int roomId,
                                         List<Integer> ids, List<String> names) {
        // Item 0 is "invite all", so the friend at list position k is item k+1.
        List<String> items = new ArrayList<>();
        items.add("邀请所有好友");
        items.addAll(names);
        new AlertDialog.Builder(activity)
                .setTitle("邀请好友（点击邀请）")
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) {
                        sendRoomInvites(activity, gameType, roomId, ids, names, false);
                        return;
                    }
                    // For example, which 3 gives friendIndex 2 and invites only ids.get(2).
                    // Out-of-range indexes are ignored.
                    int friendIndex = which - 1;
                    if (friendIndex < 0 || friendIndex >= ids.size()) return;
                    List<Integer> singleId = new ArrayList<>();
                    singleId.add(ids.get(friendIndex));
                    List<String> singleName = new ArrayList<>();
                    singleName.add(names.get(friendIndex));
                    sendRoomInvites(activity, gameType, roomId, singleId, singleName, false);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void showFriendMenuList(Activity activity, String gameType, int roomId,
                                           List<Integer> ids, List<String> names, boolean requireDoubleEnter) {
        List<String> items = new ArrayList<>();
        // The menu is laid out as [返回, 邀请所有好友, names…] or [邀请所有好友, names…].
        if (requireDoubleEnter) {
            items.add("返回");
            items.add("邀请所有好友");
        } else {
            items.add("邀请所有好友");
        }
        items.addAll(names);

        ListMenuView menuView = RoomMenuHelper.createListMenu(activity, items, new ListMenuView.MenuListener() {
            @Override
            public void onItemClick(int index) {
                // This shifts indexes past the optional return item. For example, with
                // requireDoubleEnter, index 2 gives real 1 and friendIndex 0, the first friend.
                int real = index;
                if (requireDoubleEnter) {
                    if (index == 0) {
                        // The return item closes the menu and confirms with a notice, without
                        // sending anything.
                        RoomMenuHelper.dismissMenu();
                        RoomMenuHelper.showNotice(activity, "已返回。");
                        return;
                    }
                    real = index - 1;
                }
                if (real == 0) {
                    RoomMenuHelper.dismissMenu();
                    sendRoomInvites(activity, gameType, roomId, ids, names, true);
                    return;
                }
                int friendIndex = real - 1;
                if (friendIndex < 0 || friendIndex >= ids.size()) return;
                // The menu is dismissed only after the index is validated, so an invalid index
                // leaves it open.
                RoomMenuHelper.dismissMenu();
                List<Integer> singleId = new ArrayList<>();
                singleId.add(ids.get(friendIndex));
                List<String> singleName = new ArrayList<>();
                singleName.add(names.get(friendIndex));
                sendRoomInvites(activity, gameType, roomId, singleId, singleName, true);
            }

            @Override
            public void onFocusChanged(int index, boolean isFocused) {}
        });
        menuView.updateItems("邀请好友", items, true);
        // The prompt includes the friend count and mentions the return item only when it exists.
        RoomMenuHelper.showMenu(activity, menuView, "邀请好友，共" + ids.size() + "位在线好友。"
                + (requireDoubleEnter ? "第一项返回，" : "")
                + "双击「邀请所有好友」一键全部邀请，或双击某位好友单独邀请。");
    }
}
