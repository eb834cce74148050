/*
 * Models a card game with Doudizhu hand types as static helpers. Each card is a string made of a
 * suit symbol and a rank, or one of the two joker strings, and cardValue turns it into a number
 * from 3 to 17 that the other methods compare. analyze turns a chosen set of cards into a Play
 * holding a type, a deciding value and a length, and canBeat compares two Plays. generateAllCombos
 * lists candidate card sets from a hand, each of which analyze can type. The describe, group and
 * hand methods build Chinese spoken text for the same card strings, and shuffleDeal deals two
 * sorted 17-card hands plus three bottom cards; the only shared state is the rank table filled
 * once at class load.
 */
package com.lanterel.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class DoudizhuTouchLogic {
    /**
     * These strings match the literals analyze writes into Play.type, so callers can compare a
     * Play's type against these constants.
     */
    public static final String S_BOMB = "bomb";
    public static final String S_DOUBLE_STRAIGHT = "double_straight";
    public static final String S_FOUR_TWO_PAIR = "four_two_pair";
    public static final String S_FOUR_TWO_SINGLE = "four_two_single";
    public static final String S_PAIR = "pair";
    public static final String S_PLANE = "plane";
    public static final String S_PLANE_PAIR = "plane_pair";
    public static final String S_PLANE_SINGLE = "plane_single";
    public static final String S_ROCKET = "rocket";
    public static final String S_SINGLE = "single";
    public static final String S_STRAIGHT = "straight";
    public static final String S_TRIPLE = "triple";
    public static final String S_TRIPLE_PAIR = "triple_pair";
    public static final String S_TRIPLE_SINGLE = "triple_single";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private DoudizhuTouchLogic() {}

    // --- 常量：牌面点数 ---
    private static final Map<String, Integer> RANK_VAL = new HashMap<>();
    static {
        // Ranks map to 3 for "3" up to 15 for "2", so the 2 outranks the ace (14). Jokers are not
        // in this table; cardValue gives them 16 and 17 directly.
        RANK_VAL.put("3",3); RANK_VAL.put("4",4); RANK_VAL.put("5",5); RANK_VAL.put("6",6);
        RANK_VAL.put("7",7); RANK_VAL.put("8",8); RANK_VAL.put("9",9); RANK_VAL.put("10",10);
        RANK_VAL.put("J",11); RANK_VAL.put("Q",12); RANK_VAL.put("K",13); RANK_VAL.put("A",14);
        RANK_VAL.put("2",15);
    }
    private static final char[] SUITS = {'♠','♥','♦','♣'};
    /**
     * RANKS is in ascending value order, so buildDeck lists each suit from low to high.
     */
    private static final String[] RANKS = {"3","4","5","6","7","8","9","10","J","Q","K","A","2"};

    /**
     * Yields 4 × 13 = 52 suited cards followed by the two jokers, 54 in all, always in the same
     * order; shuffleDeal shuffles a fresh copy.
     */
    public static List<String> buildDeck() {
        List<String> deck = new ArrayList<>();
        for (char suit : SUITS) {
            // Char plus String concatenates into text such as "♠10", so the first character is
            // always the suit and the rest the rank, which every substring(1) in this class relies
            // on.
            for (String rank : RANKS) deck.add(suit + rank);
        }
        deck.add("小王");
        deck.add("大王");
        return deck;
    }
    // --- 显示功能 ---

    public static String cardFaceCn(String card) {
        // Jokers carry no suit and are returned by name.
        if ("小王".equals(card)) return "小王";
        if ("大王".equals(card)) return "大王";
        // For example "♥Q" splits into suit '♥' and rank "Q", giving "红桃" + rankCn("Q") = "红桃圈".
        // An unknown suit character leaves the suit name empty, so only the rank text remains.
        if (card != null && card.length() >= 2) {
            char suit = card.charAt(0);
            String rank = card.substring(1);
            String suitName = "";
            switch (suit) {
                case '♠': suitName = "黑桃"; break;
                case '♣': suitName = "梅花"; break;
                case '♥': suitName = "红桃"; break;
                case '♦': suitName = "方块"; break;
                default: break;
            }
            return suitName + rankCn(rank);
        }
        // Null gives an empty string; a non-null one-character string comes back unchanged.
        if (card == null) return "";
        return card;
    }

    /**
     * Drops the suit and returns rankCn text, for example "♣10" gives "十"; jokers keep their full
     * name.
     */
    public static String cardRankName(String card) {
        if ("大王".equals(card)) return "大王";
        if ("小王".equals(card)) return "小王";
        String rank = card != null && card.length() >= 2 ? card.substring(1) : card;
        return rankCn(rank);
    }

    /**
     * Gives the same text as cardRankName for ordinary cards but has no length check, so card must
     * be non-null and non-empty.
     */
    public static String cardRankOnly(String card) {
        if ("小王".equals(card)) return "小王";
        if ("大王".equals(card)) return "大王";
        String r = card.substring(1);
        return rankCn(r);
    }
    /*查看牌值 */
    public static int cardValue(String card) {
        // Null, too-short or unknown strings get 0, below every real card, so they sort first.
        // Example: "♦A" gives rank "A" and value 14; "小王" gives 16.
        if (card == null) return 0;
        if ("小王".equals(card)) return 16;
        if ("大王".equals(card)) return 17;
        if (card.length() < 2) return 0;
        String rank = card.substring(1);
        Integer value = RANK_VAL.get(rank);
        if (value == null) return 0;
        return value;
    }

    /**
     * Counting form used before a measure word, so 2 becomes "两" as in "两个", while cnNum gives
     * "二". Counts outside 1 to 10 come back as decimal digits.
     */
    public static String cnCount(int count) {
        switch (count) {
            case 1: return "一"; case 2: return "两";
            case 3: return "三"; case 4: return "四";
            case 5: return "五"; case 6: return "六";
            case 7: return "七"; case 8: return "八";
            case 9: return "九"; case 10: return "十";
            default: return String.valueOf(count);
        }
    }

    /**
     * Plain numeral form, covering 0 to 10; anything else is returned as digits.
     */
    public static String cnNum(int number) {
        switch (number) {
            case 0: return "零"; case 1: return "一";
            case 2: return "二"; case 3: return "三";
            case 4: return "四"; case 5: return "五";
            case 6: return "六"; case 7: return "七";
            case 8: return "八"; case 9: return "九";
            case 10: return "十";
            default: return String.valueOf(number);
        }
    }

    /**
     * Only straights get the total appended, for example "顺子，3到7，共5张牌"; every other description
     * starts differently and is returned as is.
     */
    public static String describeCards(List<String> cards) {
        String raw = describeCardsRaw(cards);
        int cnt = cards.size();
        if (raw.startsWith("顺子")) {
            return raw + "，共" + cnt + "张牌";
        }
        return raw;
    }

    public static String describeCardsRaw(List<String> cards) {
        // The checks run in a fixed order and the first match returns: rocket, bomb, single, pair,
        // triple, trio with one, trio with pair, straight, pair run, plane. Anything unmatched
        // falls to handCn, which lists each value with its count. An empty list gives "牌".
        int n = cards.size();
        if (n == 0) return "牌";
        boolean hasSmall = cards.contains("小王");
        boolean hasBig = cards.contains("大王");

        Map<Integer, Integer> cnt = new HashMap<>();
        // cnt maps each card value to its number of copies; vals is the sorted list of distinct
        // values.
        for (String c : cards) cnt.put(cardValue(c), cnt.getOrDefault(cardValue(c), 0) + 1);
        List<Integer> vals = new ArrayList<>(cnt.keySet());
        Collections.sort(vals);

        // 王炸
        if (n == 2 && hasSmall && hasBig) return "王炸";
        // 炸弹
        if (n == 4) for (int v : vals) if (cnt.get(v) == 4) return "炸弹，4个" + rankDesc(rankCharOf(cards, v));
        // 单
        if (n == 1) return "小王".equals(cards.get(0)) ? "小王" : "大王".equals(cards.get(0)) ? "大王" : rankDesc(rankCharOf(cards, cardValue(cards.get(0))));
        // 对
        if (n == 2) for (int v : vals) if (cnt.get(v) == 2) return "对" + rankDesc(rankCharOf(cards, v));
        // 三带
        if (n == 3) for (int v : vals) if (cnt.get(v) == 3) return "三个" + rankDesc(rankCharOf(cards, v));
        // Reached with four cards only when no value has four copies. Example: 7,7,7,K gives trip
        // 7 and single 13, so "三个7带一个K". A joker single is named directly, because rankCharOf
        // would return only the text after its first character.
        if (n == 4) {
            int trip = -1, single = -1;
            for (int v : vals) {
                if (cnt.get(v) == 3) trip = v;
                else if (cnt.get(v) == 1) single = v;
            }
            if (trip > 0 && single > 0) {
                return "三个" + rankDesc(rankCharOf(cards, trip)) + "带一个" + (single == 16 ? "小王" : single == 17 ? "大王" : rankDesc(rankCharOf(cards, single)));
            }
        }
        // Example: 9,9,9,4,4 gives trip 9 and pair 4, so "三个9带一对4". Other five-card sets fall
        // through to the straight check.
        if (n == 5) {
            int trip = -1, pair = -1;
            for (int v : vals) {
                if (cnt.get(v) == 3) trip = v; else if (cnt.get(v) == 2) pair = v;
            }
            if (trip > 0 && pair > 0) return "三个" + rankDesc(rankCharOf(cards, trip)) + "带一对" + rankDesc(rankCharOf(cards, pair));
        }
        // 顺子
        if (n >= 5 && !hasSmall && !hasBig && cnt.values().stream().allMatch(v -> v == 1) && !vals.contains(15)) {
            // A straight needs five or more distinct values, no joker, no 2, and each value
            // exactly one above the previous. Example: 5,6,7,8,9 gives "顺子，5到9". Any gap sets seq
            // false and the set falls through.
            boolean seq = true;
            for (int i = 1; i < vals.size(); i++) if (vals.get(i) != vals.get(i - 1) + 1) seq = false;
            if (seq && vals.get(0) >= 3)
                return "顺子，" + rankDesc(rankCharOf(cards, vals.get(0))) + "到" + rankDesc(rankCharOf(cards, vals.get(vals.size() - 1)));
        }

        // 连对
        if (n >= 6 && !hasSmall && !hasBig && cnt.values().stream().allMatch(v -> v == 2) && !vals.contains(15) && vals.size() >= 3) {
            // A pair run needs every value exactly twice, at least three values, consecutive, and
            // no 2 or joker. Example: 33 44 55 gives "连对，3到5".
            boolean seq = true;
            for (int i = 1; i < vals.size(); i++) if (vals.get(i) != vals.get(i - 1) + 1) seq = false;
            if (seq && vals.get(0) >= 3)
                return "连对，" + rankDesc(rankCharOf(cards, vals.get(0))) + "到" + rankDesc(rankCharOf(cards, vals.get(vals.size() - 1)));
        }

        // 飞机
        if (n >= 6 && !hasSmall && !hasBig) {
            // Only values with exactly three copies count as bodies, so a value with four copies
            // is left among the remaining cards. The bodies must be consecutive and must not
            // include the 2.
            List<Integer> trips = new ArrayList<>();
            for (int v : vals) if (cnt.get(v) == 3) trips.add(v);
            if (trips.size() >= 2) {
                boolean seq = true;
                for (int i = 1; i < trips.size(); i++) if (trips.get(i) != trips.get(i - 1) + 1) seq = false;
                if (seq && !trips.contains(15)) {
                    int t = trips.size();
                    // rest subtracts three from each body value, leaving the wing cards. restCount
                    // totals them, and restSingles and restPairs record whether every remaining
                    // value has one copy or two.
                    Map<Integer, Integer> rest = new HashMap<>(cnt);
                    for (int v : trips) rest.put(v, rest.get(v) - 3);
                    int restCount = 0;
                    boolean restPairs = true, restSingles = true;
                    for (int v : rest.keySet()) {
                        int c = rest.get(v);
                        if (c <= 0) continue;
                        restCount += c;
                        if (c != 1) restSingles = false;
                        if (c != 2) restPairs = false;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append("飞机，");
                    for (int i = 0; i < trips.size(); i++) {
                        if (i > 0) sb.append("，");
                        sb.append("三个").append(rankDesc(rankCharOf(cards, trips.get(i))));
                    }

                    // Wings are accepted only as one single per body or one pair per body.
                    // Example: 333444 plus 8 and J gives t = 2 and restCount = 2 with all singles,
                    // so both singles are named. Wings are named in the map's iteration order, and
                    // any other wing shape falls through to handCn.
                    if (restCount == 0) return sb.toString();
                    if (restCount == t && restSingles) {
                        sb.append("，带");
                        boolean first = true;
                        for (int v : rest.keySet()) {
                            if (rest.get(v) > 0) {
                                if (!first) sb.append("，");
                                sb.append("一个").append(rankDesc(rankCharOf(cards, v)));
                                first = false;
                            }
                        }
                        return sb.toString();
                    }
                    if (restCount == t * 2 && restPairs) {
                        sb.append("，带");
                        boolean first = true;
                        for (int v : rest.keySet()) {
                            if (rest.get(v) == 2) {
                                if (!first) sb.append("，");
                                sb.append("一对").append(rankDesc(rankCharOf(cards, v)));
                                first = false;
                            }
                        }
                        return sb.toString();
                    }
                }
            }
        }

        // 兜底
        return handCn(cards);
    }

    /**
     * Returns the rank text of the first card with that value, for example value 11 gives "J". If
     * no card has the value, the number itself is returned as text. For a joker it gives the text
     * after the first character.
     */
    private static String rankCharOf(List<String> cards, int val) {
        for (String c : cards)
            if (cardValue(c) == val)
                return c.substring(1);
        return String.valueOf(val);
    }

    /**
     * Spoken rank names: 3 to 10 become Chinese numerals, J, Q, A and 2 get the names shown, K
     * stays K, and unknown text passes through unchanged.
     */
    private static String rankCn(String rank) {
        switch (rank) {
            case "3": return "三";
            case "4": return "四";
            case "5": return "五";
            case "6": return "六";
            case "7": return "七";
            case "8": return "八";
            case "9": return "九";
            case "10": return "十";
            case "J": return "沟";
            case "Q": return "圈";
            case "K": return "K";
            case "A": return "尖";
            case "2": return "二";
            default: return rank;
        }
    }

    /**
     * Same as rankCn except that 3 to 10 stay as digits; the describe and hand methods use this
     * form.
     */
    private static String rankDesc(String rank) {
        switch (rank) {
            case "3": return "3";
            case "4": return "4";
            case "5": return "5";
            case "6": return "6";
            case "7": return "7";
            case "8": return "8";
            case "9": return "9";
            case "10": return "10";
            case "J": return "沟";
            case "Q": return "圈";
            case "K": return "K";
            case "A": return "尖";
            case "2": return "二";
            default: return rank;
        }
    }
    /**
     * Assumes all cards share the first card's rank. Example: three 7s give "三个七".
     */
    public static String groupCountCn(List<String> cards) {
        if (cards == null || cards.isEmpty()) return "";
        return cnCount(cards.size()) + "个" + cardRankName(cards.get(0));
    }

    /** 手牌按点数分组，点数从小到大，组内保持手牌顺序 */
    public static List<List<String>> groupByRank(List<String> hand) {
        // Keys are card values, so jokers (16 and 17) each end up in a group of their own. A null
        // hand gives an empty list.
        Map<Integer, List<String>> groups = new java.util.TreeMap<>();
        if (hand != null) {
            for (String c : hand) groups.computeIfAbsent(cardValue(c), k -> new ArrayList<>()).add(c);
        }
        return new ArrayList<>(groups.values());
    }

    private static String suitCn(String card) {
        // Jokers and any string whose first character is not a suit symbol give an empty string.
        if (card == null || card.length() < 1) return "";
        char suit = card.charAt(0);
        switch (suit) {
            case '♠': return "黑桃";
            case '♥': return "红桃";
            case '♦': return "方块";
            case '♣': return "梅花";
            default: return "";
        }
    }

    /* ********************* 同点数多个时读出花色 ********************* */
    public static String groupCn(List<String> cards) {
        if (cards == null || cards.isEmpty()) return "";
        // Example: ♠K and ♥K give "两个K（黑桃、红桃）". The rank comes from the first card and the suits
        // follow list order.
        if (cards.size() == 1) return cardFaceCn(cards.get(0));  // 单张直接读牌面
        String rank = cardRankName(cards.get(0));
        StringBuilder sb = new StringBuilder();
        sb.append(cnCount(cards.size())).append("个").append(rank).append("（");
        for (int i = 0; i < cards.size(); i++) {
            if (i > 0) sb.append("、");
            sb.append(suitCn(cards.get(i)));
        }
        sb.append("）");
        return sb.toString();
    }

    public static String handCn(List<String> hand) {
        // vals keeps one sample card per value, the last one seen, only to get its rank text; the
        // count is recomputed by scanning the whole hand for each value. Example: 3, 3, A and 大王
        // give "两个3，一个尖，一个大王". An empty hand gives "".
        Map<Integer, String> vals = new HashMap<>();
        for (String c : hand)
            vals.put(cardValue(c), c);
        List<Integer> list = new ArrayList<>(vals.keySet());
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (int v : list) {
            int n = 0;
            for (String c : hand)
                if (cardValue(c) == v)
                    n++;
            if (sb.length() > 0)
                sb.append("，");
            String c = vals.get(v);
            String name = "小王".equals(c) ? "小王" : "大王".equals(c) ? "大王" : rankDesc(c.substring(1));
            sb.append(cnCount(n)).append("个").append(name);
        }
        return sb.toString();
    }

    // --- 牌数据结构 ---
    public static class Play {
        /**
         * type is one of the analyze strings. rank is the value canBeat compares: the top value of
         * a run, the main value of a trio or four, or 17 for the rocket. count is the run length
         * (cards in a straight, pairs in a pair run, bodies in a plane) and 1 otherwise. bomb and
         * rocket let canBeat skip the type match.
         */
        public String type;
        public int rank;
        public int count;
        public boolean bomb;
        public boolean rocket;
        public Play(String type, int rank, int count, boolean bomb, boolean rocket) {
            this.type = type;
            this.rank = rank;
            this.count = count;
            this.bomb = bomb;
            this.rocket = rocket;
        }
    }

    // --- 牌型识别 ---
    public static Play analyze(List<String> cards) { return analyze(cards, false); }

    /**
     * The checks run in a fixed order and the first match wins. The method returns null for an
     * empty list or an unrecognised set. pdkMode also accepts a trio with two different singles
     * and pair runs of only two pairs.
     */
    public static Play analyze(List<String> cards, boolean pdkMode) {
        int n = cards.size();
        if (n == 0) return null;
        Map<Integer, Integer> cnt = new HashMap<>();
        for (String c : cards) cnt.put(cardValue(c), cnt.getOrDefault(cardValue(c), 0) + 1);
        List<Integer> vals = new ArrayList<>(cnt.keySet());
        Collections.sort(vals);

        // These flags keep jokers out of straights, pair runs and plain planes.
        boolean hasSmall = cards.contains("小王"), hasBig = cards.contains("大王");

        // 王炸
        if (n == 2 && hasSmall && hasBig)
            return new Play("rocket", 17, 1, false, true);

        // 炸弹
        if (n == 4 && cnt.size() == 1) {
            // The bomb's rank is its value, for example four 9s give rank 9. A single card,
            // including a joker, is typed by its own value, so the big joker (17) beats the small
            // one (16).
            int rank = vals.get(0);
            return new Play("bomb", rank, 1, true, false);
        }

        // 单张
        if (n == 1)
            return new Play("single", vals.get(0), 1, false, false);

        // 对子
        if (n == 2 && cnt.size() == 1)
            return new Play("pair", vals.get(0), 1, false, false);

        // 三张
        if (n == 3 && cnt.size() == 1)
            return new Play("triple", vals.get(0), 1, false, false);

        // 三带
        if (n == 4) {
            // With four cards and no bomb, a value with three copies means the fourth card
            // differs. Example: 8,8,8,3 gives triple_single with rank 8.
            int trip = -1;
            for (int v : vals)
                if (cnt.get(v) == 3)
                    trip = v;
            if (trip > 0)
                return new Play("triple_single", trip, 1, false, false);
        }
        if (n == 5) {
            // singleCount counts values seen once. Without pdkMode, a trio with two singles
            // matches nothing here and falls through.
            int trip = -1, pair = -1;
            int singleCount = 0;
            for (int v : vals) {
                if (cnt.get(v) == 3) trip = v;
                else if (cnt.get(v) == 2) pair = v;
                else if (cnt.get(v) == 1) singleCount++;
            }
            if (trip > 0 && pair > 0)
                return new Play("triple_pair", trip, 1, false, false);
            // In pdk mode a trio with two unmatched singles is typed as triple_pair, so it
            // competes with real trio-with-pair plays on rank alone.
            if (pdkMode && trip > 0 && singleCount == 2)
                return new Play("triple_pair", trip, 1, false, false);
        }

        // 顺子
        if (n >= 5 && !hasSmall && !hasBig && cnt.values().stream().allMatch(v -> v == 1) && !vals.contains(15)) {
            // A straight's rank is its highest value and its count is n. Example: 10 to A gives
            // rank 14 and count 5, so canBeat only compares it with other five-card straights.
            boolean seq = true;
            for (int i = 1; i < vals.size(); i++) {
                if (vals.get(i) != vals.get(i - 1) + 1)
                    seq = false;
            }
            if (seq && vals.get(vals.size() - 1) <= 14)
                return new Play("straight", vals.get(vals.size() - 1), n, false, false);
        }

        // 连对
        int minPairs = pdkMode ? 2 : 3;
        // A pair run needs an even card count of at least 6 (4 in pdkMode), each value exactly
        // twice, consecutive values and no 2 or joker. Example: 55 66 is a double_straight with
        // rank 6 and count 2 in pdkMode, but yields null otherwise.
        int minCount = pdkMode ? 4 : 6;
        if (n >= minCount && n % 2 == 0 && !hasSmall && !hasBig && cnt.values().stream().allMatch(v -> v == 2) && !vals.contains(15)) {
            boolean seq = true;
            for (int i = 1; i < vals.size(); i++) {
                if (vals.get(i) != vals.get(i - 1) + 1)
                    seq = false;
            }
            if (seq && vals.get(vals.size() - 1) <= 14) {
                int pairs = n / 2;
                if (pairs >= minPairs)
                    return new Play("double_straight", vals.get(vals.size() - 1), pairs, false, false);
            }
        }

        // 飞机
        if (n >= 6 && n % 3 == 0 && !hasSmall && !hasBig && cnt.values().stream().allMatch(v -> v == 3) && !vals.contains(15)) {
            // A plain plane's count is its number of bodies. Example: 777888 gives a plane with
            // rank 8 and count 2.
            boolean seq = true;
            for (int i = 1; i < vals.size(); i++) {
                if (vals.get(i) != vals.get(i - 1) + 1)
                    seq = false;
            }
            if (seq && vals.get(vals.size() - 1) <= 14)
                return new Play("plane", vals.get(vals.size() - 1), n / 3, false, false);
        }

        // 四带二
        for (int v : vals) {
            // The two-card case checks only how many extra cards there are, so two cards of one
            // value or both jokers also qualify. Example: 6666 with 9 and 9 gives four_two_single.
            if (cnt.get(v) == 4) {
                int others = n - 4;
                if (others == 2)
                    return new Play("four_two_single", v, 1, false, false);
                // Exactly two values must have two copies, for example 6666 with 33 and 99.
                if (others == 4) {
                    int pairs = 0;
                    for (int c : cnt.values())
                        if (c == 2)
                            pairs++;
                    if (pairs == 2)
                        return new Play("four_two_pair", v, 1, false, false);
                }
            }
        }

        // 复杂飞机（带翅膀）
        Play complexPlane = analyzePlane(cnt, n);
        // analyzePlane covers planes with wings, and planes where a body value has a fourth copy.
        if (complexPlane != null) return complexPlane;

        return null;
    }

    /**
     * Bodies are values with at least three copies, grouped into runs of consecutive values. Each
     * run of two or more whose top is at most the ace is tried in ascending order, and the first
     * that fits returns. Jokers can never have three copies.
     */
    private static Play analyzePlane(Map<Integer, Integer> cnt, int totalCount) {
        List<Integer> triples = new ArrayList<>();
        for (int v : cnt.keySet()) {
            if (cnt.get(v) >= 3) {
                triples.add(v);
            }
        }
        Collections.sort(triples);

        List<List<Integer>> planes = new ArrayList<>();
        List<Integer> currentPlane = new ArrayList<>();
        // Example: triples 3, 4, 5 and 9 form the runs [3,4,5] and [9].
        for (int i = 0; i < triples.size(); i++) {
            if (currentPlane.isEmpty() || triples.get(i) == currentPlane.get(currentPlane.size() - 1) + 1) {
                currentPlane.add(triples.get(i));
            } else {
                planes.add(currentPlane);
                currentPlane = new ArrayList<>();
                currentPlane.add(triples.get(i));
            }
        }
        if (!currentPlane.isEmpty()) {
            planes.add(currentPlane);
        }

        for (List<Integer> plane : planes) {
            // A run that reaches the 2 is skipped as a whole rather than trimmed, so [K,A,2] is
            // never tried as K to A.
            if (plane.size() >= 2 && plane.get(plane.size() - 1) <= 14) {
                int len = plane.size();
                int planeTotal = len * 3;
                if (planeTotal > totalCount) continue;

                // wingsCnt holds the copies left after three per body, so a body with a fourth
                // copy keeps one card as a wing.
                Map<Integer, Integer> wingsCnt = new HashMap<>(cnt);
                for (int p : plane) {
                    wingsCnt.put(p, wingsCnt.get(p) - 3);
                    if (wingsCnt.get(p) <= 0) wingsCnt.remove(p);
                }

                int wings = totalCount - planeTotal;
                if (wings == 0) {
                    return new Play("plane", plane.get(plane.size() - 1), len, false, false);
                }
                // The singles check only rejects leftover values with more than two copies, so a
                // pair among the wings is accepted. Example: 333444 plus 5 and 6 gives
                // plane_single with rank 4 and count 2, and so does 333444 plus 55.
                if (wings == len) {
                    boolean allSingle = true;
                    for (int c : wingsCnt.values()) {
                        if (c > 2) allSingle = false;
                    }
                    if (allSingle) {
                        return new Play("plane_single", plane.get(plane.size() - 1), len, false, false);
                    }
                }
                // Every leftover value must have exactly two copies and there must be len of them.
                // Example: 333444 plus 55 and 77 gives plane_pair with rank 4 and count 2.
                if (wings == len * 2) {
                    int pairs = 0;
                    boolean allPair = true;
                    for (int c : wingsCnt.values()) {
                        if (c == 2) pairs++;
                        else allPair = false;
                    }
                    if (allPair && pairs == len) {
                        return new Play("plane_pair", plane.get(plane.size() - 1), len, false, false);
                    }
                }
            }
        }
        return null;
    }

    // --- 压牌判定 ---
    public static boolean canBeat(Play prev, Play next) {
        // The order matters. A null next never wins, a null prev means leading so anything goes,
        // the rocket beats everything, and bombs come next. Otherwise type and count must match
        // and the rank must be higher. Example: a 3-to-7 straight (rank 7, count 5) is beaten by
        // 4-to-8 (rank 8, count 5) but not by a six-card straight, since the counts differ.
        if (next == null)
            return false;
        if (prev == null)
            return true;
        if (next.rocket)
            return true;
        if (prev.rocket)
            return false;
        // Bombs compare by value, so 5555 beats 4444; a bomb beats any non-bomb.
        if (next.bomb) {
            if (prev.bomb)
                return next.rank > prev.rank;
            return true;
        }
        if (prev.bomb)
            return false;
        if (!next.type.equals(prev.type))
            return false;
        if (next.count != prev.count)
            return false;
        return next.rank > prev.rank;
    }

    // --- 发牌 ---
    public static class Deal {
        /**
         * p1 and p2 are the two hands and bottom holds the three extra cards.
         */
        public List<String> p1;
        public List<String> p2;
        public List<String> bottom;
        public Deal(List<String> p1, List<String> p2, List<String> bottom) {
            this.p1 = p1;
            this.p2 = p2;
            this.bottom = bottom;
        }
    }

    /**
     * The caller's Random drives the shuffle, so a seeded Random gives a repeatable deal. Only the
     * first 37 of the 54 shuffled cards go into these lists; the copies made by new ArrayList do
     * not depend on the deck list afterwards.
     */
    public static Deal shuffleDeal(Random rnd) {
        List<String> deck = buildDeck();
        Collections.shuffle(deck, rnd);
        List<String> p1 = new ArrayList<>(deck.subList(0, 17));
        List<String> p2 = new ArrayList<>(deck.subList(17, 34));
        // The bottom cards are left unsorted.
        List<String> bottom = new ArrayList<>(deck.subList(34, 37));
        sortHand(p1);
        sortHand(p2);
        return new Deal(p1, p2, bottom);
    }

    /**
     * Sorts ascending by value, in place. Collections.sort is stable, so cards of equal value keep
     * their earlier order, and the subtraction cannot overflow because values lie between 0 and
     * 17.
     */
    public static void sortHand(List<String> hand) {
        Collections.sort(hand, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return cardValue(a) - cardValue(b);
            }
        });
    }

    public static List<List<String>> generateAllCombos(List<String> hand) { return generateAllCombos(hand, false); }

    /**
     * Builds candidate card lists by category and leaves the hand unchanged. Each combo uses the
     * first cards of each value in hand order, and the same cards can appear in many combos.
     */
    public static List<List<String>> generateAllCombos(List<String> hand, boolean pdkMode) {
        List<List<String>> combos = new ArrayList<>();
        // valMap maps each value to its cards in hand order; vals holds the values in ascending
        // order.
        Map<Integer, List<String>> valMap = new HashMap<>();
        for (String c : hand) {
            int v = cardValue(c);
            if (!valMap.containsKey(v))
                valMap.put(v, new ArrayList<>());
            valMap.get(v).add(c);
        }
        List<Integer> vals = new ArrayList<>(valMap.keySet());
        Collections.sort(vals);
        // 单张
        for (int v : vals)
            combos.add(new ArrayList<>(valMap.get(v).subList(0, 1)));
        // 对子
        for (int v : vals)
            if (valMap.get(v).size() >= 2)
                combos.add(new ArrayList<>(valMap.get(v).subList(0, 2)));
        // 三张
        for (int v : vals)
            if (valMap.get(v).size() >= 3)
                combos.add(new ArrayList<>(valMap.get(v).subList(0, 3)));
        // 炸弹
        for (int v : vals)
            if (valMap.get(v).size() == 4)
                combos.add(new ArrayList<>(valMap.get(v).subList(0, 4)));
        // 王炸
        if (hand.contains("小王") && hand.contains("大王"))
            combos.add(new ArrayList<>(Arrays.asList("小王", "大王")));
        // 三带一
        for (int v : vals) {
            // Trio with one takes only the lowest other value, and trio with pair the lowest other
            // value that has two cards, so each trio adds at most one of each. Example: 777 with 3
            // and 99 gives 7773 and 77799.
            if (valMap.get(v).size() >= 3) {
                List<String> triple = new ArrayList<>(valMap.get(v).subList(0, 3));
                for (int v2 : vals) {
                    if (v2 == v) continue;
                    List<String> tmp = new ArrayList<>(triple);
                    tmp.add(valMap.get(v2).get(0));
                    combos.add(tmp);
                    break;
                }
                // 三带对
                for (int v2 : vals) {
                    if (v2 == v) continue;
                    if (valMap.get(v2).size() >= 2) {
                        List<String> tmp = new ArrayList<>(triple);
                        tmp.addAll(valMap.get(v2).subList(0, 2));
                        combos.add(tmp);
                        break;
                    }
                }
            }
        }

        // 三带两单 (pdk mode)
        if (pdkMode) {
            for (int v : vals) {
                if (valMap.get(v).size() >= 3) {
                    List<String> triple = new ArrayList<>(valMap.get(v).subList(0, 3));
                    List<Integer> others = new ArrayList<>();
                    // Any other value, jokers included, can be a single, and each gives one card,
                    // so the two singles always differ in value as analyze's pdkMode case
                    // needs. Trio 777 with others 3, 9 and K gives three combos.
                    for (int v2 : vals)
                        if (v2 != v && valMap.get(v2).size() >= 1)
                            others.add(v2);
                    for (int i = 0; i < others.size(); i++) {
                        for (int j = i + 1; j < others.size(); j++) {
                            List<String> tmp = new ArrayList<>(triple);
                            tmp.add(valMap.get(others.get(i)).get(0));
                            tmp.add(valMap.get(others.get(j)).get(0));
                            combos.add(tmp);
                        }
                    }
                }
            }
        }

        // 四带二 (包含炸弹拆成四带二)
        for (int v : vals) {
            // Only values with exactly four cards are used. others takes the first two cards found
            // while scanning the other values in ascending order, so they may form a pair or
            // include jokers. Example: 8888 with 3, 3 and 5 gives 888833.
            if (valMap.get(v).size() == 4) {
                List<String> fourCards = new ArrayList<>(valMap.get(v).subList(0, 4));
                List<String> others = new ArrayList<>();
                for (int v2 : vals) {
                    if (v2 != v) {
                        List<String> valCards = valMap.get(v2);
                        for (String c : valCards) {
                            if (others.size() < 2) others.add(c);
                        }
                    }
                }
                // 四带二 - 带两单
                if (others.size() == 2) {
                    List<String> four = new ArrayList<>(fourCards);
                    four.addAll(others);
                    combos.add(four);
                }
                // 四带二 - 带两对
                List<Integer> pairs = new ArrayList<>();
                // The pair version uses the two lowest other values that have at least two cards.
                for (int v2 : vals) {
                    if (v2 != v && valMap.get(v2).size() >= 2) {
                        pairs.add(v2);
                    }
                }
                if (pairs.size() >= 2) {
                    List<String> four = new ArrayList<>(fourCards);
                    four.addAll(valMap.get(pairs.get(0)).subList(0, 2));
                    four.addAll(valMap.get(pairs.get(1)).subList(0, 2));
                    combos.add(four);
                }
            }
        }
        // 顺子
        List<Integer> seq = new ArrayList<>();
        // Holds every value up to the ace that is in the hand.
        for (int v : vals)
            if (v <= 14 && valMap.get(v).size() >= 1)
                seq.add(v);
        // Lengths run from 5 to 12 because 3 to A spans 12 values, and every window that steps by
        // one yields a straight. Example: values 3 to 8 give 3-7, 4-8 and 3-8.
        for (int l = 5; l <= 12; l++)
            for (int i = 0; i + l - 1 < seq.size(); i++) {
                boolean ok = true;
                for (int j = 1; j < l; j++)
                    if (seq.get(i + j) != seq.get(i + j - 1) + 1)
                        ok = false;
                if (ok && seq.get(i + l - 1) <= 14) {
                    List<String> tmp = new ArrayList<>();
                    for (int j = 0; j < l; j++)
                        tmp.add(valMap.get(seq.get(i + j)).get(0));
                    combos.add(tmp);
                }
            }
        // 连对 (包含炸弹拆成的连对)
        List<Integer> pairSeq = new ArrayList<>();
        for (int v : vals)
            if (v <= 14 && valMap.get(v).size() >= 2)
                pairSeq.add(v);
        // Pair runs use values up to the ace that have two or more cards, starting at three pairs
        // (two in pdkMode). Example: 33 44 55 66 gives 3-5, 4-6 and 3-6 in normal mode.
        int minPairRun = pdkMode ? 2 : 3;
        for (int l = minPairRun; l <= 12; l++)
            for (int i = 0; i + l - 1 < pairSeq.size(); i++) {
                boolean ok = true;
                for (int j = 1; j < l; j++)
                    if (pairSeq.get(i + j) != pairSeq.get(i + j - 1) + 1)
                        ok = false;
                if (ok && pairSeq.get(i + l - 1) <= 14) {
                    List<String> tmp = new ArrayList<>();
                    for (int j = 0; j < l; j++)
                        tmp.addAll(valMap.get(pairSeq.get(i + j)).subList(0, 2));
                    combos.add(tmp);
                }
            }
        // 飞机
        List<Integer> tripSeq = new ArrayList<>();
        for (int v : vals)
            if (v <= 14 && valMap.get(v).size() >= 3)
                tripSeq.add(v);
        // Plane runs of 2 to 6 bodies are tried. Each valid window adds a bare plane, a plane with
        // single wings and a plane with pair wings when enough cards exist.
        for (int l = 2; l <= 6; l++)
            for (int i = 0; i + l - 1 < tripSeq.size(); i++) {
                boolean ok = true;
                for (int j = 1; j < l; j++)
                    if (tripSeq.get(i + j) != tripSeq.get(i + j - 1) + 1)
                        ok = false;
                if (ok && tripSeq.get(i + l - 1) <= 14) {
                    List<String> tmp = new ArrayList<>();
                    Set<Integer> use = new HashSet<>();
                    for (int j = 0; j < l; j++) {
                        int v = tripSeq.get(i + j);
                        use.add(v);
                        tmp.addAll(valMap.get(v).subList(0, 3));
                    }
                    // 飞机本体
                    combos.add(new ArrayList<>(tmp));
                    // 带单翼
                    List<String> wings = new ArrayList<>();
                    // The wing pool takes up to two cards from every value outside the run,
                    // leaving out 2s and jokers. The lowest l are used, so two single wings can be
                    // one pair.
                    for (int v : vals)
                        if (!use.contains(v) && v <= 14)
                            wings.addAll(valMap.get(v).subList(0, Math.min(valMap.get(v).size(), 2)));
                    // 按点数排序
                    wings.sort(new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            return cardValue(a) - cardValue(b);
                        }
                    });
                    // Example: run 333444 with spare 5, 9 and 9 gives a pool of 5, 9, 9 and the
                    // combo 333444 5 9.
                    if (wings.size() >= l) {
                        List<String> tmp2 = new ArrayList<>(tmp);
                        for (int k = 0; k < l; k++)
                            tmp2.add(wings.get(k));
                        combos.add(tmp2);
                    }
                    // 带对翼
                    List<String> wingPairs = new ArrayList<>();
                    int pairCount = 0;
                    // Pair wings are the lowest l values outside the run with at least two cards;
                    // with fewer than l such values, no combo is added.
                    for (int v : vals)
                        if (!use.contains(v) && v <= 14 && valMap.get(v).size() >= 2 && pairCount < l) {
                            wingPairs.addAll(valMap.get(v).subList(0, 2));
                            pairCount++;
                        }
                    if (pairCount == l) {
                        List<String> tmp3 = new ArrayList<>(tmp);
                        tmp3.addAll(wingPairs);
                        combos.add(tmp3);
                    }
                }
            }
        return combos;
    }
}
