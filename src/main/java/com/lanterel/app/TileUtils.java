/*
 * Converts mahjong tile codes 0-33, held as ints or as decimal strings, into Chinese names and raw
 * resource ids, and answers questions about a hand. Those questions are which two tiles complete a
 * sequence with a given tile and which tiles appear at least four times. Index tables map each
 * code to a name or resource, and strings go through parseTile, which gives -1 on failure;
 * isValidTile filters the result before counting. describeHand sorts a copy of the hand and groups
 * equal runs, using formatNumber for the counts.
 */
package com.lanterel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 麻将牌工具。
 *
 * 约定：麻将牌编码使用 0-33（万 0-8 / 条 9-17 / 筒 18-26 / 风箭 27-33）。
 */
public class TileUtils {

    /**
     * The index is the tile code, and the 34 entries cover 0-33. Honour tiles use their short
     * names, such as "东".
     */
    private static final String[] tileNames = {
        "一万", "二万", "三万", "四万", "五万", "六万", "七万", "八万", "九万",
        "一条", "二条", "三条", "四条", "五条", "六条", "七条", "八条", "九条",
        "一筒", "二筒", "三筒", "四筒", "五筒", "六筒", "七筒", "八筒", "九筒",
        "东", "南", "西", "北", "中", "发", "白"
    };

    /**
     * Runs parallel to tileNames, so both arrays must keep the same order.
     */
    private static final int[] tileValues = {
        R.raw.tile_wan1, R.raw.tile_wan2, R.raw.tile_wan3, R.raw.tile_wan4, R.raw.tile_wan5, R.raw.tile_wan6, R.raw.tile_wan7, R.raw.tile_wan8, R.raw.tile_wan9,
        R.raw.tile_tiao1, R.raw.tile_tiao2, R.raw.tile_tiao3, R.raw.tile_tiao4, R.raw.tile_tiao5, R.raw.tile_tiao6, R.raw.tile_tiao7, R.raw.tile_tiao8, R.raw.tile_tiao9,
        R.raw.tile_tong1, R.raw.tile_tong2, R.raw.tile_tong3, R.raw.tile_tong4, R.raw.tile_tong5, R.raw.tile_tong6, R.raw.tile_tong7, R.raw.tile_tong8, R.raw.tile_tong9,
        R.raw.tile_east, R.raw.tile_south, R.raw.tile_west, R.raw.tile_north, R.raw.tile_red_dragon, R.raw.tile_green_dragon, R.raw.tile_white_dragon
    };

    /**
     * Indexed by tile - 27 and gives full honour names, such as 27 to "东风".
     */
    private static final String[] honourNames = {"东风", "南风", "西风", "北风", "红中", "发财", "白板"};
    /**
     * Indexed by value 0 to 10, as used by toChineseNumber.
     */
    private static final String[] numberNames = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    public static boolean isValidTile(int t) {
        return t >= 0 && t <= 33;
    }

    public static int getTileValue(int tile) {
        // An invalid code gives 0 instead of throwing.
        return isValidTile(tile) ? tileValues[tile] : 0;
    }

    public static int[] getTileValues() {
        // Returns the internal array rather than a copy, so a write into it changes what
        // getTileValue returns.
        return tileValues;
    }

    /** 取得牌面中文：0-26 数牌、27-33 字牌 */
    public static String tileName(int tile) {
        // Unlike tileToString, honours keep their short names here: 27 gives "东". An invalid code
        // is echoed as digits.
        return isValidTile(tile) ? tileNames[tile] : String.valueOf(tile);
    }

    /** 牌面名称，字牌用全称（如 "东风"） */
    public static String tileToString(int tile) {
        if (!isValidTile(tile)) return String.valueOf(tile);
        if (tile >= 27) return honourNames[tile - 27];
        return tileNames[tile];
    }

    /** 取数牌的点数字（如 "一"），字牌返回全名 */
    public static String tileRankChar(int tile) {
        if (!isValidTile(tile)) return "";
        String name = tileNames[tile];
        // For numbered tiles the first character is the rank, so 4 gives "五". Honours return the
        // whole name, so 31 gives "中".
        return tile < 27 ? name.substring(0, 1) : name;
    }

    /** 仅取花色（万 / 条 / 筒） */
    public static String tileSuitChar(int tile) {
        if (!isValidTile(tile) || tile >= 27) return "";
        // Drops the rank character, so 13 ("五条") gives "条".
        return tileNames[tile].substring(1);
    }

    /** 解析牌编码，失败返回 -1 */
    public static int parseTile(String s) {
        try {
            // null, blanks or a non-number make parseInt throw, and the result is -1. In-range but
            // invalid numbers such as "40" come back as is, so callers check isValidTile.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 统一牌组排序 */
    public static void sortTiles(List<String> tiles) {
        // Sorts in place by code. Unparseable strings compare as -1 and move to the front, and
        // because the sort is stable, equal codes keep their order.
        Collections.sort(tiles, (a, b) -> Integer.compare(parseTile(a), parseTile(b)));
    }

    /** 找出手牌中能与指定数牌组成顺子的两张牌组合 */
    public static List<List<Integer>> findSequences(List<String> tiles, int tile) {
        List<List<Integer>> result = new ArrayList<>();
        // Only numbered tiles can form sequences, so honours and invalid codes give an empty list.
        if (tile < 0 || tile >= 27) return result;
        // The rank within a suit, 0-8. The rank checks below keep neighbours in the same suit:
        // tile 9 (一条) has rank 0, so tile 8 (九万) is never used as its lower neighbour.
        int rank = tile % 9;
        // 统计各牌出现次数
        int[] counts = new int[34];
        // A null hand counts nothing, so the result is empty.
        if (tiles != null) {
            for (String s : tiles) {
                int v = parseTile(s);
                // Unparseable or out-of-range entries are skipped and do not count.
                if (isValidTile(v)) counts[v]++;
            }
        }
        // 顺子需同一花色：a-2,a-1 / a-1,a+1 / a+1,a+2
        // a-2,a-1
        if (rank >= 2 && counts[tile - 2] > 0 && counts[tile - 1] > 0) {
            List<Integer> l = new ArrayList<>();
            l.add(tile - 2);
            l.add(tile - 1);
            result.add(l);
        }
        // a-1,a+1
        if (rank >= 1 && rank <= 7 && counts[tile - 1] > 0 && counts[tile + 1] > 0) {
            List<Integer> l = new ArrayList<>();
            l.add(tile - 1);
            l.add(tile + 1);
            result.add(l);
        }
        // a+1,a+2
        if (rank <= 6 && counts[tile + 1] > 0 && counts[tile + 2] > 0) {
            List<Integer> l = new ArrayList<>();
            l.add(tile + 1);
            l.add(tile + 2);
            result.add(l);
        }
        // Gives at most three pairs, each in ascending order. Extra copies of a tile add no pairs:
        // for tile 4 with 3, 5 and 6 in hand, the result is [3,5] then [5,6].
        return result;
    }

    public static List<Integer> findQuads(List<String> tiles) {
        List<Integer> quads = new ArrayList<>();
        int[] counts = new int[34];
        if (tiles != null) {
            for (String s : tiles) {
                int v = parseTile(s);
                if (isValidTile(v)) counts[v]++;
            }
        }
        for (int i = 0; i < 34; i++) {
            // Counts above four, possible with malformed input, are included too. Results come in
            // ascending code order.
            if (counts[i] >= 4) quads.add(i);
        }
        return quads;
    }

    /** 把某牌并入列表后排序，拼接成牌名字符串 */
    public static String formatTiles(List<Integer> base, int last) {
        List<Integer> all = new ArrayList<>();
        if (base != null) all.addAll(base);
        // last is added even if invalid, and tileToString prints it as digits. Base [27,3] with
        // last 1 sorts to [1,3,27] and gives "二万四万东风".
        all.add(last);
        Collections.sort(all);
        StringBuilder sb = new StringBuilder();
        for (int v : all) sb.append(tileToString(v));
        return sb.toString();
    }

    /** 非负整数转中文数字，100 及以上直接返回阿拉伯数字 */
    private static String toChineseNumber(int n) {
        // Negative input is clamped, so it prints as "零".
        if (n < 0) n = 0;
        if (n <= 10) return numberNames[n];
        // For 11 to 19, n - 10 is 1 to 9, so 15 gives "十五".
        if (n < 20) return "十" + toChineseNumber(n - 10);
        if (n < 100) {
            int tens = n / 10;
            int ones = n % 10;
            // 35 gives "三十五". For 20 the ones digit is dropped, giving "二十".
            return toChineseNumber(tens) + "十" + (ones == 0 ? "" : toChineseNumber(ones));
        }
        return String.valueOf(n);
    }

    /** 按牌分组描述手牌，如 "两个一万、三条" */
    public static String describeHand(List<String> tiles) {
        if (tiles == null || tiles.isEmpty()) return "";
        // Sorting a copy leaves the caller's list order unchanged.
        List<String> copy = new ArrayList<>(tiles);
        sortTiles(copy);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < copy.size()) {
            int v = parseTile(copy.get(i));
            int cnt = 1;
            while (i + cnt < copy.size() && parseTile(copy.get(i + cnt)) == v) cnt++;
            if (sb.length() > 0) sb.append("、");
            if (cnt > 1) {
                // ["3","0","0"] sorts to 0,0,3 and gives "两个一万、四万".
                sb.append(formatNumber(cnt)).append("个").append(tileToString(v));
            } else {
                sb.append(tileToString(v));
            }
            i += cnt;
        }
        return sb.toString();
    }

    /** 以首张牌名描述整组，如 "三个一万" */
    public static String describeGroup(List<String> group) {
        if (group == null || group.isEmpty()) return "";
        // Only the first tile is named and the count is the group size, so ["0","0","0"] gives
        // "三个一万". A mixed group is still described by its first tile.
        int v = parseTile(group.get(0));
        String first = tileToString(v);
        return group.size() > 1
            ? formatNumber(group.size()) + "个" + first
            : first;
    }

    public static String formatNumber(int n) {
        // Only an exact 2 becomes "两". Larger numbers use "二" through toChineseNumber, so 22 gives
        // "二十二".
        return n == 2 ? "两" : toChineseNumber(n);
    }

    public static String formatCountWithUnit(int count) {
        // 2 gives "两张" and 3 gives "三张".
        return formatNumber(count) + "张";
    }

    public static String translateAction(String type) {
        if (type == null) return "";
        switch (type) {
            case "chow": return "吃";
            case "peng": return "碰";
            case "gang": return "杠";
            case "hu": return "胡";
            case "zimo": return "自摸";
            case "ting": return "听";
            case "angang": return "暗杠";
            case "buhua": return "补花";
            case "pass": return "过";
            // Unknown action types are returned unchanged, and null is already handled above the
            // switch.
            default: return type == null ? "" : type;
        }
    }
}
