/*
 * Maps free chat text to a game key by searching for the Chinese game names, with the two arrays
 * paired by index. In both passes the first match in array order wins.
 */
package com.lanterel.app;

/**
 * 从聊天内容中识别游戏名称。
 */
public final class GameTextParser {

    /** 游戏 key */
    public static final String[] GAME_KEYS = {
            "guess", "jinhua", "bj21", "sdb", "ddz",
            "pdk", "mahjong", "niuniu", "sangong", "rps",
            "tiger", "ya"
    };

    /** 游戏中文名（与 GAME_KEYS 一一对应） */
    public static final String[] GAME_NAMES = {
            "猜数字", "金花", "21点", "十点半", "斗地主",
            "跑得快", "麻将", "牛牛", "三公", "石头剪刀布",
            "老虎杠子鸡", "压大小"
    };

    /**
     * 从文本中识别游戏并返回 key；若无法识别返回 null。
     */
    public static String detectGameKey(String text) {
        if (text == null || text.isEmpty()) return null;
        // 优先匹配带「在XX发起」的固定格式，游戏名明确
        for (int i = 0; i < GAME_NAMES.length; i++) {
            // Example: text containing 在斗地主发起 returns ddz before the looser search runs.
            if (text.contains("在" + GAME_NAMES[i] + "发起")) return GAME_KEYS[i];
        }
        // 只在「房间有人开了」或「有人开房间」之前的部分里识别
        int cut = text.indexOf("房间有人开了");
        if (cut < 0) cut = text.indexOf("有人开房间");
        // Example: 麻将房间有人开了，来玩牛牛 is cut to 麻将 and returns mahjong, ignoring the later 牛牛.
        String segment = cut >= 0 ? text.substring(0, cut) : text;
        for (int i = 0; i < GAME_NAMES.length; i++) {
            if (segment.contains(GAME_NAMES[i])) return GAME_KEYS[i];
        }
        return null;
    }

    /** 游戏 key 转中文名；若无匹配则原样返回。 */
    public static String keyToName(String gameKey) {
        for (int i = 0; i < GAME_KEYS.length; i++) {
            if (GAME_KEYS[i].equals(gameKey)) return GAME_NAMES[i];
        }
        // Unknown keys fall through, so the caller gets its input back, null included.
        return gameKey;
    }
}
