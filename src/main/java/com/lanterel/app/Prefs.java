/*
 * Wraps Android SharedPreferences in static getters and setters, each of which reopens a named
 * store and reads or writes one string key. Most values live in "kaixin_prefs", while notice and
 * VIP-reminder tracking use stores of their own. Session data (token, user id, refresh token, sign
 * key) is written by save and the single-key setters and dropped by the clear methods. The login
 * password and the JSON list of switchable accounts pass through CredentialCrypto on the way in
 * and out. Several getters fall back to older keys while a newer key has never been written, and
 * ensureBroadcastDefaults seeds a few defaults once using a marker key.
 */
package com.lanterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds no instance state: each call takes a Context so it can reach the store itself, and key
 * strings are repeated inline in each getter and setter, so renaming a key means changing every
 * method that uses it.
 */
public class Prefs {

    // 礼物弹窗档位（替代原 2 个独立开关 friend_gift_notify + gift_notify）
    // 持久化 key: gift_broadcast_mode
    public static final int GIFT_MODE_ALL   = 0;  // 显示所有礼物广播
    /**
     * These three ints are what gift_broadcast_mode stores and what getGiftBroadcastMode returns,
     * so changing their values would reinterpret modes already written to disk.
     */
    public static final int GIFT_MODE_TO_ME = 1;  // 只显示送给自己的礼物广播
    public static final int GIFT_MODE_OFF   = 2;  // 不显示礼物广播，不显示礼物弹窗

    /**
     * Writes token, username and the current device id in one batch, so getSessionDeviceId
     * reflects the device that created this session. It does not touch user_id, refresh_token or
     * the sign key, which have their own setters. A null token or username goes straight to
     * putString, which Android treats as removing that key, so the getter then returns its empty
     * default.
     */
    public static void save(Context ctx, String token, String username) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("token", token)
                .putString("username", username)
                .putString("session_device_id", DeviceIds.getDeviceId(ctx))
                .apply();
    }

    /**
     * Returns an empty string rather than null when no token is stored, including after
     * clearSession, so callers can test isEmpty().
     */
    public static String getToken(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getString("token", "");
    }

    public static String getUsername(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getString("username", "");
    }

    /**
     * Stays empty until save or saveSessionDeviceId has run.
     */
    public static String getSessionDeviceId(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getString("session_device_id", "");
    }

    /**
     * Overwrites the device id independently of save; null is stored as an empty string, which
     * reads the same as never set.
     */
    public static void saveSessionDeviceId(Context ctx, String deviceId) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("session_device_id", deviceId == null ? "" : deviceId)
                .apply();
    }

    public static void saveUsername(Context ctx, String username) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("username", username == null ? "" : username)
                .apply();
    }

    /**
     * Removes the five session keys in one batch but keeps username and login_pwd_enc, then sets
     * explicit_logout to true in a separate write. clearSessionKeepPassword removes the same keys
     * without setting that flag.
     */
    public static void clearSession(Context ctx) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("token")
                .remove("user_id")
                .remove("refresh_token")
                .remove("sign_key")
                .remove("sign_key_expires")
                .apply();
        setExplicitLogout(ctx, true);
    }

    /**
     * Same removal as clearSession but leaves explicit_logout as it was. Username and the
     * encrypted password survive, so hasCredentials can still be true afterwards.
     */
    public static void clearSessionKeepPassword(Context ctx) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("token")
                .remove("user_id")
                .remove("refresh_token")
                .remove("sign_key")
                .remove("sign_key_expires")
                .apply();
    }

    /**
     * Drops only the sign key and its expiry; getSignKey then returns an empty string and
     * getSignKeyExpiresAt returns 0.
     */
    public static void clearSignKey(Context ctx) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("sign_key")
                .remove("sign_key_expires")
                .apply();
    }

    /**
     * Generic accessor for any boolean key in the main store. SharedPreferences throws
     * ClassCastException if the key already holds a value of another type.
     */
    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * False until clearSession or setExplicitLogout(true) runs; clear() or
     * setExplicitLogout(false) turn it back to false.
     */
    public static boolean isExplicitLogout(Context ctx) {
        return getBoolean(ctx, "explicit_logout", false);
    }

    public static void setExplicitLogout(Context ctx, boolean explicitLogout) {
        setBoolean(ctx, "explicit_logout", explicitLogout);
    }

    /**
     * Removes only the encrypted password; the username stays, so hasCredentials turns false while
     * getUsername still returns a value.
     */
    public static void clearPassword(Context ctx) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("login_pwd_enc")
                .apply();
    }

    /**
     * Needs both a non-empty username and a non-empty password, and the password check runs
     * decryption on every call.
     */
    public static boolean hasCredentials(Context ctx) {
        return !getUsername(ctx).isEmpty() && !getPassword(ctx).isEmpty();
    }

    /**
     * Null becomes an empty string before encryption, and only the ciphertext is stored under
     * login_pwd_enc.
     */
    public static void savePassword(Context ctx, String password) {
        String encrypted = CredentialCrypto.encrypt(ctx, password == null ? "" : password);
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("login_pwd_enc", encrypted)
                .apply();
    }

    /**
     * Reads the stored ciphertext, which is empty when none was saved, and returns whatever
     * CredentialCrypto.decrypt produces for it; hasCredentials and hasRememberedPassword test that
     * result with isEmpty().
     */
    public static String getPassword(Context ctx) {
        String encrypted = ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getString("login_pwd_enc", "");
        return CredentialCrypto.decrypt(ctx, encrypted);
    }

    public static boolean hasRememberedPassword(Context ctx) {
        return !getPassword(ctx).isEmpty();
    }

    /**
     * Null is stored as an empty string, which hasRefreshToken treats the same as no token.
     */
    public static void saveRefreshToken(Context ctx, String refreshToken) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("refresh_token", refreshToken == null ? "" : refreshToken)
                .apply();
    }

    public static void clearRefreshToken(Context ctx) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("refresh_token")
                .apply();
    }

    public static String getRefreshToken(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getString("refresh_token", "");
    }

    /**
     * True only for a non-empty stored value, so an empty string written by saveRefreshToken(null)
     * counts as absent.
     */
    public static boolean hasRefreshToken(Context ctx) {
        return !getRefreshToken(ctx).isEmpty();
    }

    /**
     * Stores the key and its expiry in one batch so a reader never sees one updated without the
     * other. expiresAt is kept exactly as given, in whatever unit the caller uses.
     */
    public static void saveSignKey(Context ctx, String signKey, long expiresAt) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("sign_key", signKey == null ? "" : signKey)
                .putLong("sign_key_expires", expiresAt)
                .apply();
    }

    public static String getSignKey(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getString("sign_key", "");
    }

    /**
     * Returns 0 when no expiry has been stored or after clearSignKey.
     */
    public static long getSignKeyExpiresAt(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getLong("sign_key_expires", 0);
    }

    /**
     * A flag separate from the token. Of the clearing methods, only clear() removes is_authorized,
     * so it can stay true after clearSession.
     */
    public static boolean isAuthorized(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getBoolean("is_authorized", false);
    }

    public static void setAuthorized(Context ctx, boolean val) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_authorized", val)
                .apply();
    }

    /**
     * Wipes every key in kaixin_prefs, settings and the switch-account list included, and also the
     * bc_defaults_v2 marker, so ensureBroadcastDefaults will run again. The notice_daily_sp,
     * notice_popup_sp and vip_remind_sp stores are separate files and are left untouched.
     */
    public static void clear(Context ctx) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Returns 0 when unset or after a session clear.
     */
    public static int getUserId(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                .getInt("user_id", 0);
    }

    public static void setUserId(Context ctx, int id) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("user_id", id).apply();
    }

    /**
     * Defaults to on when never set.
     */
    public static boolean getScreenBroadcastEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("screen_broadcast", true);
    }

    public static void setScreenBroadcastEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("screen_broadcast", enabled).apply();
    }

    /**
     * Builds one key per game type by prefixing bc_game_: a gameType of "dice" reads bc_game_dice.
     * Any type not yet stored defaults to enabled, and a null gameType yields the key
     * bc_game_null.
     */
    public static boolean getGameBroadcastEnabled(Context ctx, String gameType) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("bc_game_" + gameType, true);
    }

    public static void setGameBroadcastEnabled(Context ctx, String gameType, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("bc_game_" + gameType, enabled).apply();
    }

    /**
     * Default is true, but ensureBroadcastDefaults writes false for a store that held no token
     * when it first ran.
     */
    public static boolean getWorldMsgSound(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("world_msg_sound", true);
    }

    public static void setWorldMsgSound(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("world_msg_sound", enabled).apply();
    }

    public static boolean getBackgroundBroadcastEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("background_broadcast", true);
    }

    public static void setBackgroundBroadcastEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("background_broadcast", enabled).apply();
    }

    /**
     * The bc_defaults_v2 marker makes every later call return at once, so the body runs once per
     * store until clear() removes the marker.
     */
    public static void ensureBroadcastDefaults(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE);
        if (sp.contains("bc_defaults_v2")) return;
        // 只执行一次：未登录时写入默认值（礼物广播只显示送给自己的，关闭世界消息铃声）；已登录则只打标记。
        boolean loggedIn = sp.contains("token");
        SharedPreferences.Editor ed = sp.edit();
        // The presence of the token key is treated as an existing user, whose gift mode and world
        // message sound are left alone. Writing gift_broadcast_mode here also makes
        // getGiftBroadcastMode skip its legacy-key fallback from then on.
        if (!loggedIn) {
            ed.putInt("gift_broadcast_mode", GIFT_MODE_TO_ME);
            ed.putBoolean("world_msg_sound", false);
        }
        // The marker goes into the same apply as the defaults, so the defaults are never written
        // without it.
        ed.putBoolean("bc_defaults_v2", true).apply();
    }

    /**
     * Defaults to 80; the setter stores any int without clamping.
     */
    public static int getSoundVolume(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("sound_volume", 80);
    }

    public static void setSoundVolume(Context ctx, int vol) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("sound_volume", vol).apply();
    }

    /**
     * Acts as the master switch that getBetSfxAudible combines with the bet-specific switch.
     */
    public static boolean getSoundEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("sound_enabled", true);
    }

    public static void setSoundEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("sound_enabled", enabled).apply();
    }

    public static boolean getBetSound(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("bet_sound_enabled", true);
    }

    public static void setBetSound(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("bet_sound_enabled", enabled).apply();
    }

    /**
     * True only when both the master sound switch and the bet sound switch are on; with neither
     * set, both default to true.
     */
    public static boolean getBetSfxAudible(Context ctx) {
        return getSoundEnabled(ctx) && getBetSound(ctx);
    }

    public static boolean getTableSound(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("table_sound_enabled", true);
    }

    public static void setTableSound(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("table_sound_enabled", enabled).apply();
    }

    // 红包开关：未设置过时沿用旧 key room_reminder_enabled
    public static boolean getRedPacketEnabled(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE);
        // Once setRedPacketEnabled has written red_packet, the legacy room_reminder_enabled value
        // is ignored even if it changes later. With neither key present the result is true.
        if (sp.contains("red_packet")) return sp.getBoolean("red_packet", true);
        return sp.getBoolean("room_reminder_enabled", true);
    }

    public static void setRedPacketEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("red_packet", enabled).apply();
    }

    public static boolean getRedPacketSound(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("redpacket_sound_enabled", true);
    }

    public static void setRedPacketSound(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("redpacket_sound_enabled", enabled).apply();
    }

    // 卡片背景音乐开关：默认开
    public static boolean getCardBgmEnabled(Context ctx) {
        // Defaults to on; stored independently of the other sound switches.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("card_bgm_enabled", true);
    }

    public static void setCardBgmEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("card_bgm_enabled", enabled).apply();
    }
    
    public static boolean getChatSound(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("chat_sound_enabled", true);
    }

    public static void setChatSound(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("chat_sound_enabled", enabled).apply();
    }

    // ===== 新消息语音播报开关（默认开）=====
    public static boolean isNewMsgVoiceEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("new_msg_voice", true);
    }
    public static void setNewMsgVoiceEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("new_msg_voice", enabled).apply();
    }

    // ===== 振动：每事件独立开关（与声音开关独立，互不影响）=================
    // 除 vibe_msg_receive 默认关外，其余默认开。
    public static boolean getVibe(Context ctx, String key) {
        try {
            // The catch returns the per-key default if the read fails, for instance a
            // ClassCastException when the key holds a non-boolean value, so this lookup does not
            // pass the exception on.
            return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
                    .getBoolean(key, defaultVibe(key));
        } catch (Throwable t) { return defaultVibe(key); }
    }
    /**
     * Writes to the caller-supplied key directly, so the same key string must be passed to getVibe
     * to read it back.
     */
    public static void setVibe(Context ctx, String key, boolean on) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean(key, on).apply();
    }
    /**
     * Only the exact string vibe_msg_receive yields false. Every other key, including unknown or
     * null ones, yields true because equals(null) is false.
     */
    public static boolean defaultVibe(String key) {
        return !"vibe_msg_receive".equals(key);
    }

    // ===== 好友上下线语音播报（默认开）+ 音效开关（默认开）================
    public static boolean getFriendOnlineNarrate(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("friend_online_narrate", true);
    }
    public static void setFriendOnlineNarrate(Context ctx, boolean on) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("friend_online_narrate", on).apply();
    }
    public static boolean getFriendOnlineSound(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("friend_online_sound", true);
    }
    public static void setFriendOnlineSound(Context ctx, boolean on) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("friend_online_sound", on).apply();
    }
    
    /**
     * Defaults to false when never set.
     */
    public static boolean getVoiceInputMode(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).getBoolean("chat_voice_input_mode",false);
    }

    public static void setVoiceInputMode(Context ctx, boolean isVoice) {
        ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putBoolean("chat_voice_input_mode",isVoice).apply();
    }

    /**
     * Defaults to false until setBatteryPrompted(true) is called, after which it persists until
     * changed or cleared.
     */
    public static boolean isBatteryPrompted(Context ctx){
        return ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).getBoolean("chat_battery_prompted",false);
    }

    public static void setBatteryPrompted(Context ctx, boolean isPrompted){
        ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putBoolean("chat_battery_prompted",isPrompted).apply();
    }

// 专属 key 拼接工具 (防 key 冲突)
    private static String delMsgsKey(int sessionId) {
        // Gives each session its own key: session 42 maps to chat_del_msgs_42, so deleted-message
        // sets for different sessions do not share storage.
        return "chat_del_msgs_" + sessionId;
    }

    // ===== 本地隐藏会话 (Hidden Sessions) =====

    public static Set<Integer> getHiddenSessions(Context ctx) {
        android.content.SharedPreferences sp = ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE);
        // Values are stored as comma-separated ids with a trailing comma, such as "3,7,". split
        // drops the trailing empty piece, giving {3, 7}, and pieces that fail to parse are
        // skipped, so a corrupt value yields a smaller set instead of an exception.
        String stored = sp.getString("chat_hidden_sessions","");
        // Each call builds a fresh mutable set, which addHiddenSession and removeHiddenSession
        // change and then write back.
        Set<Integer> set = new HashSet();
        if(stored!=null && !stored.isEmpty()){
            for(String s : stored.split(",")){
                try { set.add(Integer.parseInt(s.trim())); } catch(Exception ignored){}
            }
        }
        return set;
    }

    public static void addHiddenSession(Context ctx,int sessionId) {
        // Rebuilds the whole string from the set each time, so the stored order follows HashSet
        // iteration rather than insertion. Adding an id already present rewrites the same
        // contents.
        Set<Integer> set = getHiddenSessions(ctx);
        set.add(sessionId);
        StringBuilder sb = new StringBuilder();
        for(int id : set){
            sb.append(id).append(",");
        }
        ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putString("chat_hidden_sessions",sb.toString()).apply();
    }

    public static void removeHiddenSession(Context ctx,int sessionId) {
        Set<Integer> set = getHiddenSessions(ctx);
        // The cast to Integer selects remove(Object) rather than remove(int index), and the store
        // is rewritten only when the id was present. Removing the last id writes an empty string,
        // which getHiddenSessions reads as an empty set.
        if(set.remove((Integer)sessionId)){
            StringBuilder sb = new StringBuilder();
            for(int id : set)
                sb.append(id).append(",");
            ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putString("chat_hidden_sessions",sb.toString()).apply();
        }
    }

    // ===== 本地删除的消息记录 (Deleted Messages) =====

    public static Set<Integer> getDeletedMsgs(Context ctx,int sessionId) {
        // Uses the same comma-separated format and lenient parsing as getHiddenSessions, under the
        // per-session key from delMsgsKey.
        String key = delMsgsKey(sessionId);
        android.content.SharedPreferences sp = ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE);
        String stored = sp.getString(key,"");
        Set<Integer> set = new HashSet();
        if(stored!=null && !stored.isEmpty()){
            for(String s : stored.split(","))
                try { set.add(Integer.parseInt(s.trim())); } catch(Exception ignored){}
        }
        return set;
    }

    /**
     * Each call rewrites the full list for that session, so the stored string grows with every
     * distinct id added.
     */
    public static void addDeletedMsg(Context ctx,int sessionId,int msgId) {
        Set<Integer> set = getDeletedMsgs(ctx,sessionId);
        set.add(msgId);
        StringBuilder sb = new StringBuilder();
        for(int id : set)
            sb.append(id).append(",");
        ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putString(delMsgsKey(sessionId),sb.toString()).apply();
    }

    // ---- Chat Msg Narrate ----
    public static final int CHAT_SCOPE_WINDOW_ONLY = 0;
    /**
     * These are the values stored under chat_msg_narrate_scope; getChatMsgNarrateScope also maps
     * the legacy boolean onto them.
     */
    public static final int CHAT_SCOPE_GLOBAL = 1;
    public static boolean getChatMsgNarrate(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).getBoolean("chat_msg_narrate",true);
    }

    public static void setChatMsgNarrate(Context ctx,boolean v) {
        ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putBoolean("chat_msg_narrate",v).apply();
    }

    public static int getChatMsgNarrateScope(Context ctx) {
        android.content.SharedPreferences sp = ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE);
        // Prefers the int scope key once it has been written. Before that, the legacy
        // chat_msg_narrate_global boolean decides: true gives CHAT_SCOPE_GLOBAL, and false or
        // absent gives CHAT_SCOPE_WINDOW_ONLY.
        if (sp.contains("chat_msg_narrate_scope"))
            return sp.getInt("chat_msg_narrate_scope",CHAT_SCOPE_WINDOW_ONLY);
        return sp.getBoolean("chat_msg_narrate_global",false)?
                CHAT_SCOPE_GLOBAL : CHAT_SCOPE_WINDOW_ONLY;
    }

    /**
     * Stores the scope unchecked; a value other than the two constants makes
     * shouldNarrateChatGlobal return false.
     */
    public static void setChatMsgNarrateScope(Context ctx,int scope) {
        ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putInt("chat_msg_narrate_scope",scope).apply();
    }

    /**
     * In-window narration depends only on the master switch, so it happens under either scope.
     */
    public static boolean shouldNarrateChatInWindow(Context ctx) {
        return getChatMsgNarrate(ctx);
    }

    /**
     * Needs both the master switch on and the scope equal to CHAT_SCOPE_GLOBAL. With nothing
     * stored (switch on, no scope keys) the result is false.
     */
    public static boolean shouldNarrateChatGlobal(Context ctx) {
        return getChatMsgNarrate(ctx) && getChatMsgNarrateScope(ctx)==CHAT_SCOPE_GLOBAL;
    }

    // 未设置档位时由旧的两个开关推算：friend_gift_notify 关 → OFF；否则 gift_notify 开 → ALL，关 → TO_ME
    public static int getGiftBroadcastMode(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE);
        if (sp.contains("gift_broadcast_mode")) return sp.getInt("gift_broadcast_mode", GIFT_MODE_ALL);
        boolean friendGiftNotify = sp.getBoolean("friend_gift_notify", true);
        boolean giftNotify = sp.getBoolean("gift_notify", true);
        // friend_gift_notify being false wins regardless of gift_notify and gives OFF. Both keys
        // absent gives ALL, because each defaults to true.
        if (!friendGiftNotify) return GIFT_MODE_OFF;
        return giftNotify ? GIFT_MODE_ALL : GIFT_MODE_TO_ME;
    }

    /**
     * True only for GIFT_MODE_ALL, so TO_ME and OFF both report as off here.
     */
    public static boolean getGiftNotifyEnabled(Context ctx) {
        return getGiftBroadcastMode(ctx) == GIFT_MODE_ALL;
    }

    /**
     * Once any mode is written here, getGiftBroadcastMode stops reading the legacy keys; the value
     * is not range-checked.
     */
    public static void setGiftBroadcastMode(Context ctx, int mode) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("gift_broadcast_mode", mode).apply();
    }

    // 旧名保留：档位不是 GIFT_MODE_OFF 即返回 true
    public static boolean getFriendGiftNotifyEnabled(Context ctx) {
        // TO_ME and ALL both count as enabled here.
        return getGiftBroadcastMode(ctx) != GIFT_MODE_OFF;
    }

    // 已播放过的语音 id，按 scope 分别持久化
    public static java.util.Set<Integer> getPlayedVoiceIds(Context ctx, String scope) {
        java.util.Set<Integer> set = new java.util.HashSet<>();
        // A null or empty scope returns an empty set without reading storage. addPlayedVoiceId
        // rejects the same scopes, so this class stores nothing under the bare voice_played_
        // prefix.
        if (scope == null || scope.isEmpty()) return set;
        java.util.Set<String> raw = ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getStringSet("voice_played_" + scope, null);
        // Copies the strings into a new Integer set, so callers may modify the result; entries
        // that fail to parse are skipped.
        if (raw != null) for (String s : raw) { try { set.add(Integer.parseInt(s)); } catch (Exception ignored) {} }
        return set;
    }
    // 上限的删除策略：超过 800 条时剪去最旧的(按 voiceId 升序)，保留最新 800 条。
    private static final int VOICE_PLAYED_MAX = 800;
    public static void addPlayedVoiceId(Context ctx, String scope, int id) {
        // Ids of zero or below are ignored, like empty scopes.
        if (scope == null || scope.isEmpty() || id <= 0) return;
        java.util.Set<Integer> set = getPlayedVoiceIds(ctx, scope);
        if (!set.add(id)) return;            // 已存在 → 无磁盘写(幂等快路径)
        // With ids 1..800 stored, adding 801 gives 801 entries; after sorting, the loop starts at
        // index 1 and keeps 2..801, dropping 1. Adding 1 again at that point passes the add check,
        // is pruned straight back out, and the unchanged set is still written.
        if (set.size() > VOICE_PLAYED_MAX) { // 新 id 加入后超限：剪到刚好 MAX(删最旧)
            java.util.List<Integer> all = new java.util.ArrayList<>(set);
            java.util.Collections.sort(all); set.clear();
            for (int i = all.size() - VOICE_PLAYED_MAX; i < all.size(); i++) set.add(all.get(i));
        }
        java.util.Set<String> strs = new java.util.HashSet<>();
        for (int v : set) strs.add(String.valueOf(v));
        // The whole set replaces the previous string set for this scope in a single apply.
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putStringSet("voice_played_" + scope, new java.util.HashSet<>(strs)).apply();
    }

    // ===== 多账号快速切换 =====
    // 已登录过的账号列表编码为 JSON，最近登录的在前，最多保留 SWITCH_ACCOUNTS_MAX 个。
    // 密码用 CredentialCrypto 加密存储。
    private static final String SWITCH_ACCOUNTS_KEY = "switch_accounts_json";
    /**
     * This cap counts the account being added.
     */
    private static final int SWITCH_ACCOUNTS_MAX = 5;

    public static void addSwitchAccount(Context ctx, String username, String password) {
        // Blank usernames and empty passwords are rejected outright; the username is trimmed, but
        // the password is kept exactly as given.
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) return;
        String u = username.trim();
        String encPwd;
        // Encrypts once up front as a check: if encryption throws or yields an empty string, the
        // method returns before reading or rewriting the list. The result is not reused, because
        // every entry is encrypted again below.
        try { encPwd = CredentialCrypto.encrypt(ctx, password); } catch (Exception e) { return; }
        if (encPwd == null || encPwd.isEmpty()) return;
        // 解码为明文 [u,p] 便于去重/合并，最后统一重新加密写回
        java.util.List<String[]> plain = new java.util.ArrayList<>();
        // The new account goes first, so the list stays ordered most recent first.
        plain.add(new String[]{u, password});
        try {
            java.util.List<String[]> cur = getSwitchAccounts(ctx);
            // Existing entries follow in stored order, skipping any with the same username and
            // stopping once five are collected. Stored [a,b,c,d,e] plus a new f gives [f,a,b,c,d];
            // re-adding c gives [c,a,b,d,e] with c's new password.
            for (String[] it : cur) { if (plain.size() >= SWITCH_ACCOUNTS_MAX) break; if (!it[0].equals(u)) plain.add(it); }
        } catch (Exception ignored) {}
        // If any encrypt or JSON call throws, the exception is swallowed. The earlier stored list
        // stays unchanged because the write is the last step.
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (String[] it : plain) {
                org.json.JSONObject o = new org.json.JSONObject();
                // Each password is encrypted afresh, including those just decrypted through
                // getSwitchAccounts.
                o.put("u", it[0]); o.put("p", CredentialCrypto.encrypt(ctx, it[1]));
                arr.put(o);
            }
            ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putString(SWITCH_ACCOUNTS_KEY, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** 返回 List of [username, plainPassword]，解密失败的项跳过 */
    public static java.util.List<String[]> getSwitchAccounts(Context ctx) {
        // Returns plaintext passwords. Entries with an empty username or an empty decrypted
        // password are left out, so addSwitchAccount does not carry them over when it next
        // rewrites the list.
        java.util.List<String[]> list = new java.util.ArrayList<>();
        String json = ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getString(SWITCH_ACCOUNTS_KEY, "");
        if (json == null || json.isEmpty()) return list;
        // Parsing stops at the first element that throws and returns the entries gathered so far;
        // a string that is not a JSON array yields an empty list.
        try {
            org.json.JSONArray arr = new org.json.JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                String u = o.optString("u", "");
                String p = CredentialCrypto.decrypt(ctx, o.optString("p", ""));
                if (!u.isEmpty() && !p.isEmpty()) list.add(new String[]{u, p});
            }
        } catch (Exception ignored) {}
        return list;
    }

    // ===== 聊天背景音乐全局设置 =====
    // 默认开，音量默认 5
    public static int getBgMusicVolume(Context ctx) {
        // The setter stores any int as given, with no clamping.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("bg_music_volume", 5);
    }
    public static void setBgMusicVolume(Context ctx, int v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("bg_music_volume", v).apply();
    }
    public static boolean getBgMusicEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("bg_music_enabled", true);
    }
    public static void setBgMusicEnabled(Context ctx, boolean v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("bg_music_enabled", v).apply();
    }

    // ===== 公告"每日仅一次"：记录某公告已展示的日期 =====
    private static final String NOTICE_DAILY_PREFERENCE = "notice_daily_sp";

    /**
     * True only when the stored string for this notice id equals date exactly, so any other
     * string, such as the next day's, counts as not shown. date must be non-null, or equals is
     * called on null and throws.
     */
    public static boolean getNoticeDailyShown(Context ctx, int id, String date) {
        return date.equals(ctx.getSharedPreferences(NOTICE_DAILY_PREFERENCE, Context.MODE_PRIVATE).getString("nd_" + id, ""));
    }
    /**
     * Keeps one date per notice id, so only the most recent shown date is remembered.
     */
    public static void setNoticeDailyShown(Context ctx, int id, String date) {
        ctx.getSharedPreferences(NOTICE_DAILY_PREFERENCE, Context.MODE_PRIVATE).edit().putString("nd_" + id, date).apply();
    }

    // ===== 公告强制弹窗：逐条记录已弹出过的公告 id =====
    private static final String NOTICE_POPUP_PREFERENCE = "notice_popup_sp";

    /**
     * The init flag and the per-id seen flags share the notice_popup_sp file, which clear() on the
     * main store leaves intact.
     */
    public static boolean isNoticePopupInit(Context ctx) {
        return ctx.getSharedPreferences(NOTICE_POPUP_PREFERENCE, Context.MODE_PRIVATE).getBoolean("init", false);
    }
    public static void setNoticePopupInit(Context ctx) {
        ctx.getSharedPreferences(NOTICE_POPUP_PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean("init", true).apply();
    }

    /**
     * Each notice id gets its own np_ key (id 12 is np_12), and ids never marked read as false.
     */
    public static boolean getNoticePopupSeen(Context ctx, int id) {
        return ctx.getSharedPreferences(NOTICE_POPUP_PREFERENCE, Context.MODE_PRIVATE).getBoolean("np_" + id, false);
    }

    public static void setNoticePopupSeen(Context ctx, int id) {
        ctx.getSharedPreferences(NOTICE_POPUP_PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean("np_" + id, true).apply();
    }

    // ===== 公告已读 id =====
    public static int getLastSeenNoticeId(Context ctx) {
        // Returns 0 while nothing has been marked read.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("last_seen_notice", 0);
    }

    public static void setLastSeenNoticeId(Context ctx, int noticeId) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("last_seen_notice", noticeId).apply();
    }

    public static boolean getMiningBroadcastEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("mining_broadcast", true);
    }

    public static void setMiningBroadcastEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("mining_broadcast", enabled).apply();
    }

    /**
     * Defaults to on; the setter for this key is saveRoomChatTts.
     */
    public static boolean getRoomChatTts(Context ctx){
        return ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).getBoolean("room_chat_tts",true);
    }

    public static void saveRoomChatTts(Context ctx,boolean enabled){
        ctx.getSharedPreferences("kaixin_prefs",Context.MODE_PRIVATE).edit().putBoolean("room_chat_tts",enabled).apply();
    }

    // ---- TTS 系统朗读播报设置 ----
    public static boolean getTtsEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("tts_enabled", true);
    }
    public static void setTtsEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("tts_enabled", enabled).apply();
    }
    /**
     * Global TTS defaults are 50 for volume, 80 for rate and 50 for pitch, stored as plain ints
     * with no range checks.
     */
    public static int getTtsVolume(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("tts_volume", 50);
    }
    public static void setTtsVolume(Context ctx, int volume) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("tts_volume", volume).apply();
    }
    public static int getTtsRate(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("tts_rate", 80);
    }
    public static void setTtsRate(Context ctx, int rate) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("tts_rate", rate).apply();
    }
    public static int getTtsPitch(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("tts_pitch", 50);
    }
    public static void setTtsPitch(Context ctx, int pitch) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("tts_pitch", pitch).apply();
    }
    public static String getTtsSpeaker(Context ctx) {
        // The fallback names for speaker and engine apply only while the key is absent. Setting
        // null stores an empty string, which is then returned instead of the fallback.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getString("tts_speaker", "chinesemandarintingting");
    }
    public static void setTtsSpeaker(Context ctx, String speaker) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putString("tts_speaker", speaker == null ? "" : speaker).apply();
    }
    public static String getTtsEngine(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getString("tts_engine", "__builtin_nuance__");
    }
    public static void setTtsEngine(Context ctx, String engine) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putString("tts_engine", engine == null ? "" : engine).apply();
    }
    public static String getTtsVoice(Context ctx) {
        // Empty by default, unlike the speaker and engine, which have non-empty fallbacks.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getString("tts_voice", "");
    }
    public static void setTtsVoice(Context ctx, String voice) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putString("tts_voice", voice == null ? "" : voice).apply();
    }

    // ===== 世界广播专属 TTS：与全局 TTS 设置分开存储 =====
    public static String getBroadcastTtsVoice(Context ctx) {
        // These use broadcast_ keys, so changing them leaves the global TTS values untouched.
        // Their defaults differ too: volume 100, speed 200, pitch 100.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getString("broadcast_tts_voice", "zh-CN-XiaoxiaoNeural");
    }
    public static void setBroadcastTtsVoice(Context ctx, String voice) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putString("broadcast_tts_voice", voice == null ? "" : voice).apply();
    }
    public static boolean getBroadcastTtsEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("broadcast_tts_enabled", true);
    }
    public static void setBroadcastTtsEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("broadcast_tts_enabled", enabled).apply();
    }
    public static int getBroadcastTtsVolume(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("broadcast_tts_volume", 100);
    }
    public static void setBroadcastTtsVolume(Context ctx, int v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("broadcast_tts_volume", v).apply();
    }
    public static int getBroadcastTtsSpeed(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("broadcast_tts_speed", 200);
    }
    public static void setBroadcastTtsSpeed(Context ctx, int v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("broadcast_tts_speed", v).apply();
    }
    public static int getBroadcastTtsPitch(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("broadcast_tts_pitch", 100);
    }
    public static void setBroadcastTtsPitch(Context ctx, int v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("broadcast_tts_pitch", v).apply();
    }

    // 世界聊天消息朗读开关（默认开）
    public static boolean getWorldChatReadAloud(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("world_chat_read_aloud", true);
    }
    public static void setWorldChatReadAloud(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("world_chat_read_aloud", enabled).apply();
    }

    // 情侣模式通知开关（默认开）
    public static boolean getCoupleNotifyEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("couple_notify", true);
    }
    public static void setCoupleNotifyEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("couple_notify", enabled).apply();
    }

    // ===== 中奖广播开关 =====
    public static boolean getWinBroadcastEnabled(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("win_broadcast_notify", true);
    }

    public static void setWinBroadcastEnabled(Context ctx, boolean v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("win_broadcast_notify", v).apply();
    }

    public static boolean getFriendMsgSound(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getBoolean("friend_msg_sound", true);
    }

    public static void setFriendMsgSound(Context ctx, boolean v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("friend_msg_sound", v).apply();
    }

    // 上次记录的未读数（未记录时为 -1）
    public static int getChatLastMsgUnread(Context ctx) {
        // The -1 default lets callers tell "never recorded" apart from a recorded count of zero.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("chat_last_msg_unread", -1);
    }

    public static void setChatLastMsgUnread(Context ctx, int v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("chat_last_msg_unread", v).apply();
    }

    public static int getChatLastFriendUnread(Context ctx) {
        // Uses the same -1 "never recorded" default as the message unread count.
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getInt("chat_last_friend_unread", -1);
    }

    public static void setChatLastFriendUnread(Context ctx, int v) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putInt("chat_last_friend_unread", v).apply();
    }

    /**
     * Stored as a long so ids beyond the int range are kept; 0 is returned before any id has been
     * saved.
     */
    public static void setBroadcastLastId(Context ctx, long lastId) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putLong("world_broadcast_last_id", lastId).apply();
    }

    public static long getBroadcastLastId(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).getLong("world_broadcast_last_id", 0L);
    }

    public static void markBroadcastInit(Context ctx) {
        ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit().putBoolean("world_broadcast_has_mark", true).apply();
    }

    /**
     * Checks only that the key exists, so it turns true after markBroadcastInit and stays true
     * until clear() removes the key; the stored value itself is never read.
     */
    public static boolean hasBroadcastMark(Context ctx) {
        return ctx.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).contains("world_broadcast_has_mark");
    }

    // ===== VIP 每日提醒按日去重：存「当天日期串」 =====
    private static final String VIP_REMIND_PREFERENCE = "vip_remind_sp";
    /**
     * Returns the last date string saved by setVipRemindShownDate, or an empty string; comparing
     * it to today is left to the caller. vip_remind_sp is separate from the main store, so clear()
     * does not reset it.
     */
    public static String getVipRemindShownDate(Context ctx) { return ctx.getSharedPreferences(VIP_REMIND_PREFERENCE, Context.MODE_PRIVATE).getString("date", ""); }
    public static void setVipRemindShownDate(Context ctx, String date) { ctx.getSharedPreferences(VIP_REMIND_PREFERENCE, Context.MODE_PRIVATE).edit().putString("date", date).apply(); }
}
