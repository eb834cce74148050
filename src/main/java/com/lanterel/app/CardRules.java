/*
 * Classifies a list of card strings into a Combo holding a type, a key rank, a length and a
 * multiplier. It also decides whether one combo beats another, lists every legal play in a hand,
 * and turns combos into Chinese text or speech tokens. analyzePattern is the hub: describeCards,
 * enumerateAllPlays and addConsecutiveGroups all build candidate card lists and keep only those it
 * recognizes. Ranks come from rankOf through lookup maps filled once in the static initializer:
 * 3..15 for normal faces, 16 and 17 for the two kings, and 0 for anything it cannot parse.
 */
package com.lanterel.app;

/**
 * 牌型规则（纯算法，无依赖）。
 */
public final class CardRules {

    // ===== 牌型 Combo =====
    public static class Combo {
        /**
         * These fields are public and mutable; multiplier and hasMultiplier are computed only in
         * the constructor, so changing type or length later leaves them stale.
         */
        public String type;       // single, pair, triple, triple_pair, plane_wing, straight, double_straight, triple_straight, bomb, king_fire, king_tianzun
        public int level;         // gameplay key rank: 3..15, 16 small king, 17 big king
        public int length;        // bomb size, or number of ranks in a straight / double straight / triple straight / plane
        public double multiplier; // bombs/kings only, 0 otherwise
        public boolean hasMultiplier;
        public java.util.List<Integer> mainRanks;
        public java.util.List<Integer> kickers;

        /**
         * Used for combos identified by level alone (same-rank groups and kings); mainRanks and
         * kickers become empty lists.
         */
        public Combo(String type, int level, int length) {
            this(type, level, length, null, null);
        }

        public Combo(String type, int level, int length, java.util.List<Integer> mainRanks, java.util.List<Integer> kickers) {
            this.type = type;
            this.level = level;
            this.length = length;
            this.multiplier = multiplierFor(type, length);
            this.hasMultiplier = this.multiplier > 0;
            // Null lists are replaced by empty ones so describePattern and toSpeechParts can loop
            // over kickers without null checks.
            this.mainRanks = mainRanks == null ? new java.util.ArrayList<Integer>() : mainRanks;
            this.kickers = kickers == null ? new java.util.ArrayList<Integer>() : kickers;
        }
    }

    static double multiplierFor(String type, int length) {
        return baseMultiplier(type, length);
    }

    private static double baseMultiplier(String type, int length) {
        // A bomb's multiplier is its card count, so a 4-card bomb is 4 and an 8-card bomb is 8;
        // king_fire at 4.5 ranks between 4- and 5-card bombs, and king_tianzun at 9 beats every
        // bomb.
        if ("bomb".equals(type)) return length;
        if ("king_fire".equals(type)) return 4.5;
        if ("king_tianzun".equals(type)) return 9;
        return 0;
    }

    /** 是否更大（炸弹/王按倍数比较，倍数相同或同类普通牌型比较 level） */
    public static boolean isBetter(Combo current, Combo candidate) {
        // A null candidate never wins, and any candidate beats an empty table (null current).
        if (candidate == null) return false;
        if (current == null) return true;
        // Two bomb/king combos are compared by multiplier first and by level only on a tie: a
        // 5-card bomb of 3s (5) beats a 4-card bomb of 2s (4), while two 5-card bombs fall back to
        // rank.
        if (candidate.multiplier > 0 && current.multiplier > 0) {
            return candidate.multiplier != current.multiplier ? candidate.multiplier > current.multiplier : candidate.level > current.level;
        }
        // Any bomb or king combo beats any plain combo, and no plain combo can beat one.
        if (candidate.multiplier > 0) return true;
        if (current.multiplier > 0) return false;
        // Plain combos only compete within the same type and length: a 6-card straight ending at 8
        // cannot beat a 5-card straight ending at 7, whatever the levels. Pairs of kings are type
        // pair with length 1, so a pair of big kings (17) beats a pair of 2s (15).
        if (!candidate.type.equals(current.type)) return false;
        if (candidate.length != current.length) return false;
        return candidate.level > current.level;
    }

    // ===== 牌值排序 =====
    private static final java.util.Map<String, Integer> rankByName = new java.util.HashMap<>();
    private static final java.util.Map<Integer, String> nameByRank = new java.util.HashMap<>();
    private static final char[] SUITS;
    private static final String[] RANK_NAMES;
    static {
        String[] ranks = {"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2"};
        for (int i = 0; i < ranks.length; i++) {
            // A face's rank is its index plus 3, so "3" maps to 3, "A" to 14 and "2" to 15, above
            // A.
            rankByName.put(ranks[i], i + 3);
            nameByRank.put(i + 3, ranks[i]);
        }
        SUITS = new char[]{'♠', '♥', '♦', '♣'};
        RANK_NAMES = new String[]{"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2"};
    }

    /** 解析牌面 → 顺位等级（14=A, 15=2, 16=小王, 17=大王） */
    public static int rankOf(String card) {
        // A null card gets rank 0, the same as any face not found in rankByName.
        if (card == null) return 0;
        if ("小王".equals(card)) return 16;
        if ("大王".equals(card)) return 17;
        // 去花色
        String r = card;
        // Only one leading suit symbol is stripped, so "♥10" becomes "10" and ranks as 10; a face
        // with no suit prefix is looked up as is.
        if (r.length() > 0 && (r.charAt(0) == '♠' || r.charAt(0) == '♥' || r.charAt(0) == '♦' || r.charAt(0) == '♣')) {
            r = r.substring(1);
        }
        Integer v = rankByName.get(r);
        return v == null ? 0 : v;
    }

    /** 牌值转文字 */
    public static String rankText(int rank) {
        // Kings get fixed names; ranks absent from nameByRank, such as 0, are returned as plain
        // digits.
        if (rank == 16) return "小王";
        if (rank == 17) return "大王";
        String n = nameByRank.get(rank);
        if (n == null) return String.valueOf(rank);
        // Only 2, A, J and Q are renamed; K and the numeric faces pass through unchanged.
        switch (n) {
            case "2": return "二";
            case "A": return "尖";
            case "J": return "沟";
            case "Q": return "圈";
            default:  return n;
        }
    }

    /** 牌型可读描述 */
    public static String describePattern(Combo c) {
        if (c == null) return "";
        switch (c.type) {
            case "single": return rankText(c.level);
            case "pair": return "对" + rankText(c.level);
            case "king_fire": return "王炸";
            case "king_tianzun": return "天尊四王";
            case "bomb": return c.length + "张" + rankText(c.level);
            // Sequence types read the first and last entries of mainRanks, which analyzePattern
            // fills in ascending order, giving the lowest and highest rank.
            case "straight": return "顺子" + rankText(c.mainRanks.get(0)) + "到" + rankText(c.mainRanks.get(c.mainRanks.size()-1));
            case "double_straight": return "连对" + rankText(c.mainRanks.get(0)) + "到" + rankText(c.mainRanks.get(c.mainRanks.size()-1));
            case "triple_straight": return "三顺" + rankText(c.mainRanks.get(0)) + "到" + rankText(c.mainRanks.get(c.mainRanks.size()-1));
            case "triple": return "三个" + rankText(c.level);
            // Uses the single triple rank and the single pair rank stored by analyzePattern for
            // this type.
            case "triple_pair": return "三个" + rankText(c.mainRanks.get(0)) + "带一对" + rankText(c.kickers.get(0));
            case "plane_wing": {
                StringBuilder sb = new StringBuilder("飞机");
                sb.append(rankText(c.mainRanks.get(0))).append("到").append(rankText(c.mainRanks.get(c.mainRanks.size()-1))).append("带");
                for (int k : c.kickers) sb.append("一对").append(rankText(k));
                return sb.toString();
            }
            default: return "";
        }
    }

    public static String describeCards(java.util.List<String> cards) {
        // An empty or null play reads as a pass; a list analyzePattern rejects yields an empty
        // string.
        if (cards == null || cards.isEmpty()) return "不出";
        Combo c = analyzePattern(cards);
        if (c == null) return "";
        return describePattern(c);
    }

    /** 牌型识别（纯函数，无 this） */
    public static Combo analyzePattern(java.util.List<String> cards) {
        if (cards == null || cards.isEmpty()) return null;
        int n = cards.size();
        // Kings (rank 16 and up) are split from other cards because they only form their own
        // king-only combos.
        java.util.List<Integer> kingRanks = new java.util.ArrayList<>();
        java.util.List<Integer> normalRanks = new java.util.ArrayList<>();
        for (String card : cards) {
            int r = rankOf(card);
            if (r >= 16) kingRanks.add(r); else normalRanks.add(r);
        }

        // --- 有王时只能全是王 ---
        if (!kingRanks.isEmpty()) {
            // Any mix of kings and other cards is rejected outright.
            if (kingRanks.size() != n) return null;
            int smallKingCount = 0;
            int bigKingCount = 0;
            for (int r : kingRanks) {
                if (r == 16) smallKingCount++; else bigKingCount++;
            }
            if (n == 1) {
                return new Combo("single", kingRanks.get(0), 1);
            }
            if (n == 2) {
                // Two identical kings form an ordinary pair at level 16 or 17, so isBetter
                // compares them with other pairs by level.
                if (smallKingCount == 2) return new Combo("pair", 16, 1);
                if (bigKingCount == 2) return new Combo("pair", 17, 1);
                return new Combo("king_fire", 17, 1); // 大小王 = 王炸
            }
            // Only exactly two small plus two big kings form king_tianzun; three kings, or four in
            // any other split, return null.
            if (n == 4 && smallKingCount == 2 && bigKingCount == 2) {
                return new Combo("king_tianzun", 17, 1); // 天尊四王
            }
            return null;
        }

        // --- 纯普通牌型识别 ---
        java.util.Map<Integer, Integer> countMap = new java.util.HashMap<>();
        // countMap maps rank to copies and countDist maps copy count to how many ranks have it.
        // For 3,3,3,5,5: countMap {3:3, 5:2}, countDist {3:1, 2:1}.
        for (int r : normalRanks) countMap.put(r, (countMap.getOrDefault(r, 0)) + 1);
        java.util.List<Integer> distinctRanks = new java.util.ArrayList<>(countMap.keySet());
        java.util.Collections.sort(distinctRanks);
        java.util.Map<Integer, Integer> countDist = new java.util.HashMap<>();
        for (int c : countMap.values()) countDist.put(c, (countDist.getOrDefault(c, 0)) + 1);

        // 同点：单张/对子/三张/炸弹
        if (distinctRanks.size() == 1) {
            int rank = distinctRanks.get(0);
            int c = countMap.get(rank);
            if (c == 1) return new Combo("single", rank, 1);
            if (c == 2) return new Combo("pair", rank, 1);
            if (c == 3) return new Combo("triple", rank, 1);
            if (c >= 4 && c <= 8) return new Combo("bomb", rank, c);
            return null;
        }

        // The highest rank serves as the level of a sequence, and the check against 14 keeps 2s
        // out of every sequence.
        int maxRank = distinctRanks.get(distinctRanks.size() - 1);

        // 顺子（至少5张，全不同点，连续，不含2）
        if (n >= 5 && (countDist.size() == 1 && countDist.getOrDefault(1, 0) == n) && maxRank <= 14 && isConsecutive(distinctRanks)) {
            return new Combo("straight", maxRank, n, new java.util.ArrayList<>(distinctRanks), null);
        }

        // 连对（3对起，>=6张，每点刚好2张，连续）
        if (n >= 6 && n % 2 == 0 && countDist.size() == 1
            && countDist.getOrDefault(2, 0) == (n / 2)
            && distinctRanks.size() >= 3 && maxRank <= 14 && isConsecutive(distinctRanks)) {
            return new Combo("double_straight", maxRank, n / 2, new java.util.ArrayList<>(distinctRanks), null);
        }

        // 三顺（2组起，>=6张，每点刚好3张，连续）
        if (n >= 6 && n % 3 == 0 && countDist.size() == 1
            && countDist.getOrDefault(3, 0) == (n / 3)
            && distinctRanks.size() >= 2 && maxRank <= 14 && isConsecutive(distinctRanks)) {
            return new Combo("triple_straight", maxRank, n / 3, new java.util.ArrayList<>(distinctRanks), null);
        }

        // 三带二（正好5张，1个3张+1个2张）
        if (n == 5 && countDist.size() == 2
            && countDist.getOrDefault(3, 0) == 1
            && countDist.getOrDefault(2, 0) == 1) {
            int mr = -1, pr = -1;
            for (int r : distinctRanks) {
                if (countMap.get(r) == 3) mr = r;
                else if (countMap.get(r) == 2) pr = r;
            }
            return new Combo("triple_pair", mr, 1, new java.util.ArrayList<>(java.util.Arrays.asList(mr)),
                    new java.util.ArrayList<>(java.util.Arrays.asList(pr)));
        }

        // 飞机带翅膀（>=2组连续三张，带等量对子）
        java.util.List<Integer> tripleRanks = new java.util.ArrayList<>();
        java.util.List<Integer> pairRanks = new java.util.ArrayList<>();
        boolean hasSingle = false;
        for (int r : distinctRanks) {
            int c = countMap.get(r);
            if (c == 3) tripleRanks.add(r);
            else if (c == 2) pairRanks.add(r);
            else hasSingle = true;
        }
        // Needs two or more consecutive triples, up to A, plus exactly as many pairs of any ranks
        // and nothing else: 333 444 55 99 has n = 10 = 2 × 5, giving level 4, length 2.
        if (tripleRanks.size() >= 2 && !hasSingle && pairRanks.size() == tripleRanks.size()
            && n == tripleRanks.size() * 5
            && tripleRanks.get(tripleRanks.size() - 1) <= 14 && isConsecutive(tripleRanks)) {
            return new Combo("plane_wing", tripleRanks.get(tripleRanks.size() - 1), tripleRanks.size(),
                    tripleRanks, pairRanks);
        }

        // Any other shape, such as four of a kind plus a single, is not a playable combo.
        return null;
    }

    private static String bombName(int length) {
        // Maps bomb size to a speech token; size 4 and any size outside 5..8 fall to the default
        // token.
        switch (length) {
            case 5: return "paohong";
            case 6: return "huojian";
            case 7: return "daodan";
            case 8: return "tianzha";
            default: return "qiangbi";
        }
    }

    // ===== 顺位比较（纯函数，无 this） =====
    public static void sortByRank(java.util.List<String> cards) {
        // Sorts in place by ascending rank, so unparsed cards (rank 0) come first and the kings
        // last; subtraction cannot overflow because ranks stay within 0..17.
        java.util.Collections.sort(cards, (a, b) -> rankOf(a) - rankOf(b));
    }

    // ===== 枚举所有可出组合 =====
    public static java.util.List<java.util.List<String>> enumerateAllPlays(java.util.List<String> hand) {
        // Returns new lists of card strings taken from the hand; each candidate is kept only if
        // analyzePattern accepts it, so the list never holds an invalid shape.
        java.util.List<java.util.List<String>> plays = new java.util.ArrayList<>();
        if (hand == null || hand.isEmpty()) return plays;

        // Groups cards by rank while keeping hand order within each group; distinctRanks is then
        // sorted ascending so the sequence searches below can walk upward.
        java.util.Map<Integer, java.util.List<String>> rankGroup = new java.util.HashMap<>();
        java.util.List<Integer> distinctRanks = new java.util.ArrayList<>();
        for (String card : hand) {
            int r = rankOf(card);
            if (!rankGroup.containsKey(r)) {
                rankGroup.put(r, new java.util.ArrayList<String>());
                distinctRanks.add(r);
            }
            rankGroup.get(r).add(card);
        }
        java.util.Collections.sort(distinctRanks);

        // 1-8 同点重复 = 单张/对子/三张/炸弹
        for (int rank : distinctRanks) {
            java.util.List<String> group = rankGroup.get(rank);
            for (int count = 1; count <= Math.min(group.size(), 8); count++) {
                java.util.List<String> play = new java.util.ArrayList<>(group.subList(0, count));
                if (analyzePattern(play) != null) plays.add(play);
            }
        }

        // 双王 / 天尊四王
        java.util.List<String> smallKings = new java.util.ArrayList<>();
        java.util.List<String> bigKings = new java.util.ArrayList<>();
        for (String card : hand) {
            int r = rankOf(card);
            if (r == 16) smallKings.add(card);
            else if (r == 17) bigKings.add(card);
        }
        if (!smallKings.isEmpty() && !bigKings.isEmpty()) {
            java.util.List<String> play = new java.util.ArrayList<>();
            play.add(smallKings.get(0)); play.add(bigKings.get(0));
            if (analyzePattern(play) != null) plays.add(play);
        }
        if (smallKings.size() >= 2 && bigKings.size() >= 2) {
            java.util.List<String> play = new java.util.ArrayList<>();
            play.add(smallKings.get(0)); play.add(smallKings.get(1));
            play.add(bigKings.get(0)); play.add(bigKings.get(1));
            if (analyzePattern(play) != null) plays.add(play);
        }

        // 顺子 / 连对 / 三顺
        addConsecutiveGroups(plays, rankGroup, distinctRanks, 1, 5);
        addConsecutiveGroups(plays, rankGroup, distinctRanks, 2, 3);
        addConsecutiveGroups(plays, rankGroup, distinctRanks, 3, 2);

        // 三带二
        for (int mainRank : distinctRanks) {
            if (rankGroup.get(mainRank).size() < 3) continue;
            for (int pairRank : distinctRanks) {
                if (pairRank == mainRank) continue;
                if (rankGroup.get(pairRank).size() < 2) continue;
                java.util.List<String> play = new java.util.ArrayList<>(rankGroup.get(mainRank).subList(0, 3));
                play.add(rankGroup.get(pairRank).get(0));
                play.add(rankGroup.get(pairRank).get(1));
                if (analyzePattern(play) != null) plays.add(play);
            }
        }

        // 飞机带翅膀
        java.util.List<Integer> availTriples = new java.util.ArrayList<>();
        for (int rank : distinctRanks) {
            if (rankGroup.get(rank).size() >= 3 && rank <= 14) availTriples.add(rank);
        }
        // From each start, the run of triples grows while ranks stay consecutive; every run of two
        // or more yields one plane, so triples 3,4,5 give planes 3-4, 3-4-5 and 4-5.
        for (int startIdx = 0; startIdx < availTriples.size(); startIdx++) {
            java.util.List<Integer> trips = new java.util.ArrayList<>();
            for (int i = startIdx; i < availTriples.size(); i++) {
                int rank = availTriples.get(i);
                if (trips.isEmpty() || rank == trips.get(trips.size() - 1) + 1) {
                    trips.add(rank);
                    if (trips.size() >= 2) {
                        java.util.List<String> play = new java.util.ArrayList<>();
                        for (int tr : trips) play.addAll(rankGroup.get(tr).subList(0, 3));
                        java.util.List<String> wings = new java.util.ArrayList<>();
                        // Wings are taken greedily from the lowest ranks outside the run that hold
                        // two or more cards, two cards each, until there is one pair per triple;
                        // only this one wing choice is tried per run.
                        for (int wingRank : distinctRanks) {
                            if (trips.contains(wingRank)) continue;
                            if (rankGroup.get(wingRank).size() >= 2 && wings.size() < trips.size() * 2) {
                                wings.add(rankGroup.get(wingRank).get(0));
                                wings.add(rankGroup.get(wingRank).get(1));
                            }
                        }
                        // If too few pair ranks remain, that run yields no plane.
                        if (wings.size() == trips.size() * 2) {
                            play.addAll(wings);
                            if (analyzePattern(play) != null) plays.add(play);
                        }
                    }
                } else break;
            }
        }

        return plays;
    }

    private static void addConsecutiveGroups(java.util.List<java.util.List<String>> plays,
            java.util.Map<Integer, java.util.List<String>> rankGroup,
            java.util.List<Integer> distinctRanks, int perRank, int minLen) {
        // For each starting rank, the run grows upward and stops at the first rank above A, the
        // first rank with fewer than perRank cards, or the first gap. Every prefix of minLen or
        // more ranks is emitted using the first perRank cards of each rank, so singles 3..8 with
        // minLen 5 give 3-7 and 3-8 from start 3 and 4-8 from start 4.
        for (int startIdx = 0; startIdx < distinctRanks.size(); startIdx++) {
            // distinctRanks is sorted, so once a start exceeds 14 only 2s and kings remain and no
            // run can begin.
            if (distinctRanks.get(startIdx) > 14) break;
            java.util.List<Integer> consec = new java.util.ArrayList<>();
            for (int i = startIdx; i < distinctRanks.size(); i++) {
                int rank = distinctRanks.get(i);
                if (rank > 14) break;
                if (rankGroup.get(rank).size() < perRank) break;
                if (!consec.isEmpty() && rank != consec.get(consec.size() - 1) + 1) break;
                consec.add(rank);
                if (consec.size() >= minLen) {
                    java.util.List<String> play = new java.util.ArrayList<>();
                    for (int r : consec) play.addAll(rankGroup.get(r).subList(0, perRank));
                    if (analyzePattern(play) != null) plays.add(play);
                }
            }
        }
    }

    // ===== 语音分词 =====
    public static java.util.List<String> toSpeechParts(Combo combo) {
        // Builds speech tokens: rank names from rankName or pairName, plus fixed words per type;
        // an unknown type or null combo gives an empty list.
        java.util.List<String> p = new java.util.ArrayList<>();
        if (combo == null) return p;
        switch (combo.type) {
            case "single": p.add(rankName(combo.level)); break;
            case "pair": p.add(pairName(combo.level)); break;
            case "triple": p.add("three"); p.add(rankName(combo.level)); break;
            // A triple with pair speaks the triple's rank, the word "plane", then the pair's rank.
            case "triple_pair": {
                p.add(rankName(combo.mainRanks.get(0)));
                p.add("plane");
                for (int k : combo.kickers) p.add(rankName(k));
                break;
            }
            case "plane_wing": {
                p.add(rankName(combo.mainRanks.get(0)));
                p.add("to");
                p.add(rankName(combo.mainRanks.get(combo.mainRanks.size() - 1)));
                p.add("planeWithWing");
                for (int k : combo.kickers) p.add(pairName(k));
                break;
            }
            case "straight": p.add(rankName(combo.mainRanks.get(0))); p.add("to"); p.add(rankName(combo.mainRanks.get(combo.mainRanks.size() - 1))); p.add("line"); break;
            case "double_straight": p.add(rankName(combo.mainRanks.get(0))); p.add("to"); p.add(rankName(combo.mainRanks.get(combo.mainRanks.size() - 1))); p.add("linkPair"); break;
            case "triple_straight": p.add(rankName(combo.mainRanks.get(0))); p.add("to"); p.add(rankName(combo.mainRanks.get(combo.mainRanks.size() - 1))); p.add("linkThree"); break;
            // A bomb speaks its rank and then the token bombName picks for its size.
            case "bomb":
                p.add(rankName(combo.level));
                p.add(bombName(combo.length));
                break;
            case "king_fire":
                p.add("fire");
                break;
            case "king_tianzun":
                p.add("tianzun");
                break;
        }
        return p;
    }

    // ===== 辅助 =====
    private static boolean isConsecutive(java.util.List<Integer> sorted) {
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i) - sorted.get(i - 1) != 1) return false;
        }
        return true;
    }

    /**
     * Kings get fixed English tokens, known ranks their face text such as "A", and unknown ranks
     * plain digits.
     */
    public static String rankName(int rank) {
        if (rank == 16) return "SmallKing";
        if (rank == 17) return "BigKing";
        String n = nameByRank.get(rank);
        if (n == null) return String.valueOf(rank);
        return n;
    }

    /**
     * Prefixes "pair" to the rank token, e.g. 14 gives "pairA"; kings use their own tokens.
     */
    public static String pairName(int rank) {
        if (rank == 16) return "pairSmallKing";
        if (rank == 17) return "pairBigKing";
        return "pair" + rankName(rank);
    }
}
