/*
 * Holds the app's fixed server addresses and the names under which settings are stored, so code
 * that reads and writes a setting can share one key string. Every field is a public static final
 * String and the class keeps no state. The keys fall into groups for login data, sound and music,
 * broadcast toggles, text-to-speech, message alerts and per-game vibration switches.
 */
package com.lanterel.app;

public final class Constants {
    /**
     * The private constructor, together with the final class, means no instance can ever be
     * created; the constants are reached only through the class name.
     */
    private Constants() {}

    // Base API URL
    public static final String BASE_URL = "https://203.0.113.10:18888/";
    /**
     * This is BASE_URL without its scheme and trailing slash, but the two are separate literals,
     * so changing the server address means editing both to keep them in step.
     */
    public static final String BASE_URL_HOST = "203.0.113.10:18888";
    // Default update source.
    public static final String UPDATE_BASE_URL = "https://portal.example/";
    // Landing page site.
    public static final String LANDING_PAGE_URL = "https://portal.example/";
    // News API base URL.
    public static final String NEWS_BASE_URL = "https://portal.example/newsapi/";

    // Preferences
    public static final String PREF_NAME = "kaixin_prefs";
    /**
     * Each string here is a key name, not the stored data itself; renaming a string means values
     * saved earlier under the old name are no longer found.
     */
    public static final String TOKEN_KEY = "token";
    public static final String USER_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String PASSWORD_ENC_KEY = "login_pwd_enc";
    public static final String USER_ID_KEY = "user_id";
    public static final String IS_AUTHORIZED_KEY = "is_authorized";
    public static final String EXPLICIT_LOGOUT_KEY = "explicit_logout";
    public static final String AUTO_LOGIN_KEY = "auto_login";
    public static final String REMEMBER_PWD_KEY = "remember_pwd";
    public static final String REFRESH_TOKEN_KEY = "refresh_token";

    /**
     * The key and its expiry sit under two separate names, so each must be read and written by its
     * own key.
     */
    public static final String SIGN_KEY_PREF = "sign_key";
    public static final String SIGN_KEY_EXPIRES_PREF = "sign_key_expires";

    // Software key for API
    public static final String SOFTWARE_KEY = "100010";

    // Audio
    public static final String SOUND_ENABLED_KEY = "sound_enabled";
    public static final String SOUND_VOLUME_KEY = "sound_volume";
    public static final String LAST_SEEN_NOTICE_KEY = "last_seen_notice";

    // Audio: switches
    public static final String CHAT_SOUND_KEY = "chat_sound_enabled";
    public static final String TABLE_SOUND_KEY = "table_sound_enabled";
    public static final String REDPACKET_SOUND_KEY = "redpacket_sound_enabled";
    public static final String BET_SOUND_KEY = "bet_sound_enabled";

    // BGM (background music)
    public static final String BG_MUSIC_ENABLED_KEY = "bg_music_enabled";
    public static final String BG_MUSIC_VOLUME_KEY = "bg_music_volume";
    public static final String CARD_BGM_ENABLED_KEY = "card_bgm_enabled";

    // Broadcast preferences
    public static final String BACKGROUND_BROADCAST_ENABLED_KEY = "background_broadcast";
    /**
     * The stored strings do not always mirror the constant names (WIN_BROADCAST_ENABLED_KEY maps
     * to "win_broadcast_notify"), so inspect stored data by the string value, not by the
     * constant's name.
     */
    public static final String GIFT_NOTIFY_ENABLED_KEY = "gift_notify";
    public static final String RED_PACKET_ENABLED_KEY = "red_packet";
    public static final String WIN_BROADCAST_ENABLED_KEY = "win_broadcast_notify";
    public static final String COUPLE_NOTIFY_ENABLED_KEY = "couple_notify";
    public static final String FRIEND_GIFT_NOTIFY_ENABLED_KEY = "friend_gift_notify";
    public static final String SCREEN_BROADCAST_ENABLED_KEY = "screen_broadcast";
    public static final String MINING_BROADCAST_ENABLED_KEY = "mining_broadcast";
    /**
     * Changing this string turns it into a different key, so any mark already stored under the old
     * string stops being seen.
     */
    public static final String BC_DEFAULTS_MARK_KEY = "bc_defaults_v2";
    /**
     * This is only a prefix ending in an underscore, not a full key; a complete key needs more
     * text appended to it.
     */
    public static final String GAME_BROADCAST_ENABLED_PREFIX = "bc_game_";

    // TTS (text-to-speech) preferences
    public static final String TTS_ENABLED_KEY = "tts_enabled";
    public static final String TTS_RATE_KEY = "tts_rate";
    public static final String TTS_PITCH_KEY = "tts_pitch";
    public static final String TTS_VOICE_KEY = "tts_voice";
    public static final String TTS_VOLUME_KEY = "tts_volume";
    public static final String TTS_ENGINE_KEY = "tts_engine";
    public static final String TTS_SPEAKER_KEY = "tts_speaker";
    public static final String CHAT_MSG_NARRATE_KEY = "chat_msg_narrate";
    public static final String CHAT_MSG_NARRATE_WINDOW_KEY = "chat_msg_narrate_window";
    public static final String CHAT_MSG_NARRATE_GLOBAL_KEY = "chat_msg_narrate_global";
    public static final String CHAT_MSG_NARRATE_SCOPE_KEY = "chat_msg_narrate_scope";
    public static final String WORLD_MSG_SOUND_KEY = "world_msg_sound";
    public static final String FRIEND_MSG_SOUND_KEY = "friend_msg_sound";
    public static final String FRIEND_ONLINE_SOUND_KEY = "friend_online_sound";
    public static final String FRIEND_ONLINE_NARRATE_KEY = "friend_online_narrate";

    // New-message alerts
    public static final String NEW_MSG_VOICE_KEY = "new_msg_voice";
    public static final String VIBE_MSG_RECEIVE_KEY = "vibe_msg_receive";
    public static final String VIBE_MSG_FRIEND_KEY = "vibe_msg_friend";
    public static final String VIBE_MSG_WORLD_KEY = "vibe_msg_world";

    // Per-game haptics
    public static final String VIBE_GAME_TURN_KEY = "vibe_game_turn";
    public static final String VIBE_GAME_RESULT_KEY = "vibe_game_result";
    public static final String VIBE_GAME_FOCUS_KEY = "vibe_game_focus";
    public static final String VIBE_GAME_TOUCH_KEY = "vibe_game_touch";
    public static final String VIBE_GAME_DENY_KEY = "vibe_game_deny";
    public static final String VIBE_GAME_ACTION_KEY = "vibe_game_action";

    public static final String GIFT_BROADCAST_MODE_KEY = "gift_broadcast_mode";
    public static final String WORLD_CHAT_READ_ALOUD_KEY = "world_chat_read_aloud";

    /**
     * Unlike the surrounding constants it carries no KEY or PREF suffix, so it reads as a value
     * for an engine setting rather than as a preference key name.
     */
    public static final String TTS_ENGINE_BUILTIN = "__builtin_nuance__";
}
