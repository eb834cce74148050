/*
 * Unit-tests the pure rules in DoudizhuTouchLogic without any screen or server. analyze classifies
 * a card list as a Play, or null when no type fits, and its flag selects Pao De Kuai rules.
 * canBeat compares the play on the table with a candidate, while shuffleDeal and groupByRank cover
 * dealing and sorting a hand into rank groups.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Dou Dizhu / Pao De Kuai rules: play types, beating, dealing and the hand's rank groups. */
public class DoudizhuTouchLogicTest {

    /**
     * Passes the rule flag first so that each case reads as a rule set followed by its cards.
     */
    private static DoudizhuTouchLogic.Play play(boolean pdk, String... cards) {
        return DoudizhuTouchLogic.analyze(Arrays.asList(cards), pdk);
    }

    @Test
    public void recognisesPlays() {
        assertEquals(DoudizhuTouchLogic.S_ROCKET, play(false, "小王", "大王").type);
        assertTrue(play(false, "♠7", "♥7", "♦7", "♣7").bomb);
        assertEquals(DoudizhuTouchLogic.S_TRIPLE_SINGLE, play(false, "♠7", "♥7", "♦7", "♣3").type);
        assertEquals(DoudizhuTouchLogic.S_FOUR_TWO_SINGLE, play(false, "♠7", "♥7", "♦7", "♣7", "♠3", "♥9").type);
        assertEquals(DoudizhuTouchLogic.S_PLANE_PAIR,
                play(false, "♠3", "♥3", "♦3", "♠4", "♥4", "♦4", "♠5", "♥5", "♠6", "♥6").type);
        DoudizhuTouchLogic.Play straight = play(false, "♠10", "♥J", "♦Q", "♣K", "♠A");
        assertEquals(DoudizhuTouchLogic.S_STRAIGHT, straight.type);
        // A straight reports its top card as its rank, so 10 to A gives 14, which places the ace
        // above K at 13.
        assertEquals(14, straight.rank);
        // A run ending in 2 is not a straight, so 2 cannot stand at the top of one.
        assertNull(play(false, "♠J", "♥Q", "♦K", "♣A", "♠2"));
        // Two pairs in a row are a double straight only under Pao De Kuai rules.
        assertNull(play(false, "♠3", "♥3", "♠4", "♥4"));
        assertEquals(DoudizhuTouchLogic.S_DOUBLE_STRAIGHT, play(true, "♠3", "♥3", "♠4", "♥4").type);
    }

    @Test
    public void decidesWhatBeatsWhat() {
        DoudizhuTouchLogic.Play pair9 = play(false, "♠9", "♥9");
        assertTrue(DoudizhuTouchLogic.canBeat(pair9, play(false, "♠10", "♥10")));
        assertFalse(DoudizhuTouchLogic.canBeat(pair9, play(false, "♠8", "♥8")));
        // A single 2 cannot answer a pair because the types differ, while the bomb of four 3s
        // beats the pair and a rocket beats even four 2s.
        assertFalse(DoudizhuTouchLogic.canBeat(pair9, play(false, "♠2")));
        assertTrue(DoudizhuTouchLogic.canBeat(pair9, play(false, "♠3", "♥3", "♦3", "♣3")));
        // Between two bombs the rank decides, so four 3s lose to four 4s.
        assertFalse(DoudizhuTouchLogic.canBeat(play(false, "♠4", "♥4", "♦4", "♣4"), play(false, "♠3", "♥3", "♦3", "♣3")));
        assertTrue(DoudizhuTouchLogic.canBeat(play(false, "♠2", "♥2", "♦2", "♣2"), play(false, "小王", "大王")));
        // A null table play stands for a free lead, which any valid play beats.
        assertTrue(DoudizhuTouchLogic.canBeat(null, pair9));
    }

    @Test
    public void dealsAndGroupsHands() {
        DoudizhuTouchLogic.Deal deal = DoudizhuTouchLogic.shuffleDeal(new java.util.Random(7));
        // The seeded Random makes the deal repeatable; the two hands plus the 3 bottom cards total
        // 37.
        assertEquals(37, deal.p1.size() + deal.p2.size() + deal.bottom.size());
        assertEquals(3, deal.bottom.size());
        // The groups come out by rank whatever the input order, 3 before 2 and the jokers last
        // with the small one first, and groupCountCn names the first group by its count and rank
        // in Chinese.
        List<List<String>> groups = DoudizhuTouchLogic.groupByRank(Arrays.asList("大王", "♠3", "♠2", "♥3", "小王"));
        assertEquals(Arrays.asList(Arrays.asList("♠3", "♥3"), Arrays.asList("♠2"),
                Arrays.asList("小王"), Arrays.asList("大王")), groups);
        assertEquals("两个三", DoudizhuTouchLogic.groupCountCn(groups.get(0)));
    }
}
