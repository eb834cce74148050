/*
 * Turns a pushed room invitation into a foreground dialog and, on acceptance, into a game-specific
 * join request followed by launching that game's screen. onInviteReceived parses the push, stores
 * it as the single pending invite and posts showInviteDialog to the main thread; showPendingInvite
 * can replay it later. The dialog buttons lead to acceptInvite or rejectInvite, which both report
 * the choice to the server and clear the pending invite. acceptInvite and joinRoomById feed
 * doJoinRoom. On success it goes through enterRoom and launchGameRoom, and on a password error
 * through fallbackToRoom; both paths end in an Intent that carries the room id.
 */
package com.lanterel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 游戏邀请处理：收到邀请推送后在前台 Activity 弹窗，
 * 同意则调用对应游戏的入房接口并跳转到游戏 Activity；同意/拒绝都会上报给服务端。
 */
public class GameInviteHelper {

    // 当前待处理的邀请：只保留最近一次
private static RoomInvite pendingInvite;
    // 上次已弹窗的邀请键，用于避免同一邀请重复弹窗
private static String lastShownKey;
    /**
     * Bound to the main looper so that invites received on any thread build their dialog on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 点「同意」：上报 accept → 调对应游戏的入房接口 → 成功后跳转对应游戏 Activity。
     */
    public static void acceptInvite(Activity activity, RoomInvite invite) {
        // 上报给服务端（结果不处理）
        sendInviteReply(activity, invite, "accept");

        // Cleared before the join starts, so a later showPendingInvite does not offer this invite
        // again even if the join fails.
        pendingInvite = null;
        // An empty password means the request carries no password field. For jinhua, shidianban
        // and blackjack, a password-required error then falls back to opening the room screen.
        doJoinRoom(activity, invite, "");
    }

    /**
     * 入房成功后跳转对应游戏 Activity；未单独处理的游戏交给 openRoomActivity。
     */
    private static void launchGameRoom(Activity activity, RoomInvite invite) {
        // Only reached after a successful join. The room id travels as auto_room_id for
        // guessnumber but as room_id for the card and mahjong screens.
        switch (invite.gameType) {
            case "guessnumber": {
                // 未指定币种时默认 silver
                Intent intentGuess = new Intent(activity, GuessNumberActivity.class);
                // Uses the same silver default as the coin_type sent in doJoinRoom, so the screen
                // opens with the currency the join used.
                String ct = invite.coinType;
                intentGuess.putExtra("coin_type",
                        ct == null || ct.isEmpty() ? "silver" : ct);
                intentGuess.putExtra("auto_room_id", invite.roomId);
                intentGuess.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intentGuess);
                break;
            }
            case "pdk": {
                // 按桌面设置选择列表版或触屏版
                Intent intentPdk = CardDesktopPrefs.isListDesktop(activity)
                        ? new Intent(activity, PaoDeKuaiListActivity.class) : new Intent(activity, PaoDeKuaiTouchActivity.class);
                // The screen receives paodekuai as game_type, not the invite's pdk key.
                intentPdk.putExtra("room_id", invite.roomId);
                intentPdk.putExtra("game_type", "paodekuai");
                intentPdk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intentPdk);
                break;
            }
            case "doudizhu": {
                // 列表桌面 → DoudizhuListActivity；否则 DoudizhuTouchActivity
                Intent intent = CardDesktopPrefs.isListDesktop(activity)
                        ? new Intent(activity, DoudizhuListActivity.class)
                        : new Intent(activity, DoudizhuTouchActivity.class);
                intent.putExtra("room_id", invite.roomId);
                intent.putExtra("game_type", "doudizhu");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                break;
            }
            case "mahjong": {
                // 按桌面设置选择列表版或触屏版
                Intent intentMj = CardDesktopPrefs.isListDesktop(activity)
                        ? new Intent(activity, MahjongListActivity.class) : new Intent(activity, MahjongTouchActivity.class);
                intentMj.putExtra("room_id", invite.roomId);
                intentMj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intentMj);
                break;
            }
            // Covers jinhua, shidianban and blackjack; any other type reaching here starts
            // nothing, because openRoomActivity ignores it.
            default:
                // jinhua / shidianban / blackjack 等带 auto_room_id 打开
                openRoomActivity(activity, invite);
                break;
        }
    }

    /**
     * 拒绝加入：上报 reject。
     */
    public static void rejectInvite(Activity activity, RoomInvite invite) {
        sendInviteReply(activity, invite, "reject");
        pendingInvite = null;
    }

    /**
     * 收到邀请推送：记为待处理邀请，并在主线程对前台 Activity 弹窗（App 不在前台时不弹）。
     */
    public static void onInviteReceived(JsonObject data) {
        // parse rejects a missing payload, a non-positive room id or an empty game type, so such
        // pushes are dropped without touching the pending invite.
        final RoomInvite invite = RoomInvite.parse(data);
        if (invite == null) return;
        // Only the newest invite is kept; an earlier unanswered one is overwritten.
        pendingInvite = invite;
        mainHandler.post(() -> {
            Activity top = KaixinApplication.getCurrentActivity();
            // While the app is in the background nothing is shown, but the invite stays pending
            // for showPendingInvite.
            if (top != null && !top.isFinishing() && KaixinApplication.isAppInForeground) {
                showInviteDialog(top, invite);
            }
        });
    }

    /**
     * 调对应游戏的入房接口，成功后跳转游戏 Activity；
     * 未提供密码而服务端提示需要密码时，直接打开游戏 Activity。
     */
    private static void doJoinRoom(Activity activity, RoomInvite invite, String password) {
        ApiService api = ApiClient.get().create(ApiService.class);
        JsonObject body = new JsonObject();
        body.addProperty("room_id", invite.roomId);
        // Null and empty both omit the field, so the server sees no password at all.
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }
        Call<JsonObject> call;
        switch (invite.gameType) {
            case "jinhua":
                call = api.gameJinhuaRoomJoin(JsonUtils.buildAuthHeader(activity), body);
                break;
            case "shidianban":
                call = api.gameShidianbanRoomJoin(JsonUtils.buildAuthHeader(activity), body);
                break;
            case "blackjack":
                call = api.gameBlackjackRoomJoin(JsonUtils.buildAuthHeader(activity), body);
                break;
            case "guessnumber": {
                // 未指定币种时默认 silver
                String ct = invite.coinType;
                // Only guessnumber sends a currency; a null or empty coinType becomes silver.
                body.addProperty("coin_type", ct == null || ct.isEmpty() ? "silver" : ct);
                call = api.gameGuessnumberRoomJoin(JsonUtils.buildAuthHeader(activity), body);
                break;
            }
            case "pdk":
                call = api.gamePdkRoomJoin(JsonUtils.buildAuthHeader(activity), body);
                break;
            case "doudizhu":
                call = api.gameDoudizhuRoomJoin(JsonUtils.buildAuthHeader(activity), body);
                break;
            case "mahjong":
                call = api.gameMahjongRoomJoin(JsonUtils.buildAuthHeader(activity), body);
                break;
            // monkey and unknown types make no network call; the toast just tells the user that
            // invites are unsupported for them.
            case "monkey":
            default:
                ToastUtil.showToast(activity,
                        "该游戏暂不支持邀请进入");
                return;
        }
        // Null is folded to empty and copied into an effectively final local, so the anonymous
        // callback can test whether a password was supplied.
        final String safePassword = password == null ? "" : password;
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // This body is the response and shadows the request body built above.
                JsonObject body = response.body();
                if (JsonUtils.isSuccess(body)) {
                    ToastUtil.showToast(activity, "已进入" + invite.gameName + "房间");
                    enterRoom(activity, invite);
                } else {
                    // The fallback applies only when no password was sent and the error text
                    // contains 密码, and only for the three games openRoomActivity can open. For
                    // example, a pdk room with a password error just shows the message.
                    String msg = JsonUtils.parseErrorMessage(body);
                    // 未带密码而提示需要密码：openRoomActivity 支持的游戏直接打开游戏 Activity，其余提示错误信息
                    if (msg.contains("密码") && safePassword.isEmpty()
                            && ("jinhua".equals(invite.gameType)
                                || "shidianban".equals(invite.gameType)
                                || "blackjack".equals(invite.gameType))) {
                        fallbackToRoom(activity, invite);
                    } else {
                        ToastUtil.showToast(activity, msg);
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure never falls back to opening the room.
                ToastUtil.showToast(activity, "网络错误，进入房间失败");
            }
        });
    }

    /**
     * 入房成功后跳转：委托到 launchGameRoom 按 gameType 分支。
     */
    static void enterRoom(final Activity activity, final RoomInvite invite) {
        launchGameRoom(activity, invite);
    }

    /** 需要密码时直接打开游戏 Activity */
    static void fallbackToRoom(Activity activity, RoomInvite invite) {
        openRoomActivity(activity, invite);
    }

    /** 打开对应游戏 Activity，带上 auto_room_id + auto_has_password；
     *  仅支持 jinhua / shidianban / blackjack，其余不处理。
     */
    private static void openRoomActivity(Activity activity, RoomInvite invite) {
        // Passes hasPassword so the game screen gets the flag. Invites built by joinRoomById never
        // set it, so for them it is false.
        Intent it;
        switch (invite.gameType) {
            case "jinhua":
                it = new Intent(activity, JinhuaActivity.class);
                it.putExtra("auto_room_id", invite.roomId);
                it.putExtra("auto_has_password", invite.hasPassword);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
                break;
            case "shidianban":
                it = new Intent(activity, ShidianbanActivity.class);
                it.putExtra("auto_room_id", invite.roomId);
                it.putExtra("auto_has_password", invite.hasPassword);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
                break;
            case "blackjack":
                it = new Intent(activity, BlackjackActivity.class);
                it.putExtra("auto_room_id", invite.roomId);
                it.putExtra("auto_has_password", invite.hasPassword);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
                break;
            default:
                break;
        }
    }

    // ──────────────────────────────────────────────────────────────
    //  工具
    // ──────────────────────────────────────────────────────────────

    /** game_type → 中文名；未知类型原样返回 */
    public static String getGameDisplayName(String gameType) {
        // Null is mapped to empty only for the switch, which would throw on a null String. The
        // default returns the original argument, so null gives null and an unlisted type such as
        // poker comes back unchanged.
        String gt = gameType == null ? "" : gameType;
        switch (gt) {
            case "jinhua":     return "金花";
            case "monkey":     return "压大小";
            case "shidianban": return "十点半";
            case "pdk":        return "跑得快";
            case "mahjong":    return "麻将";
            case "guessnumber": return "猜数字";
            case "blackjack":  return "21点";
            case "doudizhu":   return "斗地主";
            default:           return gameType;
        }
    }

    /**
     * 按给定 gameType / roomId 直接构造邀请并调入房接口；参数无效时不做任何事。
     * @param activity    当前 Activity
     * @param gameType    游戏类型
     * @param roomId      房间号，需大于 0
     * @param coinType    币种；为 null 或空时按 silver 处理
     */
    public static void joinRoomById(Activity activity, String gameType, int roomId,
                                     String coinType) {
        // An invalid call is ignored without any toast.
        if (activity == null || activity.isFinishing()
                || gameType == null || roomId <= 0) {
            return;
        }
        // Built by hand rather than through parse, so hasPassword stays false and inviteTime stays
        // 0. No reply is sent and no dialog is shown; the join request goes out directly.
        RoomInvite invite = new RoomInvite();
        invite.gameType = gameType;
        invite.roomId = roomId;
        invite.gameName = getGameDisplayName(gameType);
        invite.fromId = 0;
        invite.fromName = "";
        invite.roomDesc = "";
        invite.coinType = coinType;
        doJoinRoom(activity, invite, "");
    }

    // 向服务端上报"接受/拒绝"：{ game_type, room_id, from_id, action }，
    // action 为 "accept" 或 "reject"；结果与异常都忽略。
    private static void sendInviteReply(Activity activity, RoomInvite invite, String action) {
        // The whole build-and-enqueue is wrapped, so a failure here cannot stop acceptInvite or
        // rejectInvite from clearing the pending invite and, for accept, joining.
        try {
            ApiService api = ApiClient.get().create(ApiService.class);
            JsonObject body = new JsonObject();
            body.addProperty("game_type", invite.gameType);
            body.addProperty("room_id", invite.roomId);
            body.addProperty("from_id", invite.fromId);
            body.addProperty("action", action);
            // The callback ignores both outcomes, and the join in acceptInvite does not wait for
            // this reply.
            api.roomInviteReply(JsonUtils.buildAuthHeader(activity), body).enqueue(new Callback<JsonObject>() {
                @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) { /* 不处理 */ }
                @Override public void onFailure(Call<JsonObject> call, Throwable t) { /* 不处理 */ }
            });
        } catch (Throwable ignore) {
            // 上报失败静默忽略
        }
    }

    // ──────────────────────────────────────────────────────────────
    //  对话框
    // ──────────────────────────────────────────────────────────────

    public static void showInviteDialog(final Activity activity, final RoomInvite invite) {
        if (activity == null || activity.isFinishing()) return;
        if (invite == null) return;
        // 去重：同一邀请只弹一次
        String key = invite.inviteKey();
        // The key is recorded before the dialog shows and is never reset, so repeated pushes or
        // showPendingInvite calls for the same invite are skipped. For example, pdk room 12 from
        // user 7 at time 1000 gives pdk#12#7#1000, while a resend with a new invite_time yields a
        // new key and a new dialog.
        if (key.equals(lastShownKey)) return;
        lastShownKey = key;

        // fromName and roomDesc must be non-null here. An empty sender name shows as 好友, and an
        // empty description drops the comma segment.
        String fromName = invite.fromName.isEmpty() ? "好友" : invite.fromName;
        String gameName = invite.gameName;
        String msg = fromName + " 邀请你加入" + gameName + "房间（#" + invite.roomId
                + (invite.roomDesc.isEmpty() ? "" : "，" + invite.roomDesc) + "）";
        // 弹窗同时播报语音并播放提示音，失败不影响弹窗
        try {
            TtsManager.getInstance(activity).speakNow(fromName + "邀请你加入" + gameName + "房间");
        } catch (Throwable ignore) { /* 播报失败不阻塞 */ }
        try {
            SoundManager.getInstance(activity).playById(EventCodes.INVITE_SOUND_ID);
        } catch (Throwable ignore) { /* 音效失败不阻塞弹窗 */ }

        // The dialog is not cancelable, so the user must press accept or reject, and that choice
        // is what clears pendingInvite.
        new AlertDialog.Builder(activity)
                .setTitle("游戏邀请")
                .setMessage(msg)
                .setPositiveButton("同意邀请前往", (d, w) -> acceptInvite(activity, invite))
                .setNegativeButton("拒绝加入", (d, w) -> rejectInvite(activity, invite))
                .setCancelable(false)
                .show();
    }

    /**
     * 如有待处理邀请且 App 在前台，则补弹邀请对话框。
     */
    public static void showPendingInvite(Activity activity) {
        // An invite that was already shown is not shown again, because showInviteDialog matches it
        // against lastShownKey.
        if (pendingInvite == null) return;
        if (activity == null || activity.isFinishing()) return;
        if (!KaixinApplication.isAppInForeground) return;
        showInviteDialog(activity, pendingInvite);
    }

    // ──────────────────────────────────────────────────────────────
    //  数据结构：邀请推送内容
    // ──────────────────────────────────────────────────────────────

    public static final class RoomInvite {
        public String gameType;       // "jinhua" / "shidianban" / "blackjack" / ...
        public String gameName;       // 游戏名（为空时取 gameType）
        public int    roomId;         // 入房 id
        public String roomDesc;       // 房间描述
        public int    fromId;         // 邀请人 id
        public String fromName;       // 邀请人昵称
        public boolean hasPassword;   // 入房是否要密码
        public long   inviteTime;     // 时间戳
        // 币种，推送解析时不设置；为 null 或空时按 silver 处理
        public String coinType;

        /**
         * Fills every field from the push except coinType. An empty game_name falls back to the
         * game type, e.g. game_type mahjong with room_id 5 and no name yields gameName mahjong.
         */
        static RoomInvite parse(JsonObject data) {
            if (data == null) return null;
            RoomInvite r = new RoomInvite();
            r.gameType  = JsonUtils.getStringField(data, "game_type");
            r.gameName  = JsonUtils.getStringField(data, "game_name");
            r.roomId    = JsonUtils.getInt(data, "room_id");
            r.roomDesc  = JsonUtils.getStringField(data, "room_desc");
            r.fromId    = JsonUtils.getInt(data, "from_id");
            r.fromName  = JsonUtils.getStringField(data, "from_name");
            r.hasPassword = JsonUtils.getBoolean(data, "has_password");
            r.inviteTime  = JsonUtils.getLong(data, "invite_time");
            if (r.roomId <= 0 || r.gameType.isEmpty()) return null;
            if (r.gameName.isEmpty()) r.gameName = r.gameType;
            return r;
        }

        // 用于去重的唯一键：game_type + room_id + from_id + invite_time
        String inviteKey() {
            // inviteTime is part of the key, so a fresh invite to the same room from the same
            // sender counts as new.
            return gameType + "#" + roomId + "#" + fromId + "#" + inviteTime;
        }
    }
}
