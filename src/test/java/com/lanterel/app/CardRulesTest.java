/*
 * Tests the static card rules in CardRules: analyzePattern reads a list of card strings into a
 * Combo, describePattern turns a Combo into text, isBetter ranks two Combos, and enumerateAllPlays
 * lists the plays a hand can make. The combo helper feeds card strings into analyzePattern. The
 * tests check how patterns are recognised, how bombs and king plays outrank each other, and that
 * listed plays re-analyse into the expected types.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Four-player card rules: pattern recognition and which play beats which. */
public class CardRulesTest {

    /**
     * Wraps the cards in a list. The result is null whenever analyzePattern rejects the cards, as
     * the assertNull checks show.
     */
    private static CardRules.Combo combo(String... cards) {
        return CardRules.analyzePattern(Arrays.asList(cards));
    }

    @Test
    public void recognisesPatterns() {
        CardRules.Combo straight = combo("♠3", "♥4", "♦5", "♣6", "♠7");
        assertEquals("straight", straight.type);
        // For a straight, level is its top card (7 in 3–7) and length counts its cards (5).
        assertEquals(7, straight.level);
        assertEquals(5, straight.length);
        assertNull("2 cannot be in a straight", combo("♠J", "♥Q", "♦K", "♣A", "♠2"));
        CardRules.Combo fullHouse = combo("♠9", "♥9", "♦9", "♣4", "♠4");
        assertEquals("triple_pair", fullHouse.type);
        assertEquals(9, fullHouse.level);
        // The level is the triple's rank, 9, and the pair's rank, 4, is kept apart as the only
        // kicker.
        assertEquals(Arrays.asList(4), fullHouse.kickers);
        CardRules.Combo plane = combo("♠3", "♥3", "♦3", "♠4", "♥4", "♦4", "♠8", "♥8", "♠9", "♥9");
        assertEquals("plane_wing", plane.type);
        // Length 2 counts the consecutive triples (3 and 4), not the ten cards.
        assertEquals(2, plane.length);
        assertEquals("king_fire", combo("小王", "大王").type);
        assertEquals("king_tianzun", combo("小王", "小王", "大王", "大王").type);
        assertNull("kings never mix with normal cards", combo("大王", "♠3"));
        assertEquals("飞机3到4带一对8一对9", CardRules.describePattern(plane));
    }

    @Test
    public void comparesPlays() {
        CardRules.Combo bombOf2 = combo("♠2", "♥2", "♦2", "♣2");
        CardRules.Combo bigBomb = combo("♠3", "♥3", "♦3", "♣3", "♠3");
        CardRules.Combo kingFire = combo("小王", "大王");
        // isBetter(onTable, answer) is true when answer beats onTable. From these lines the order
        // runs: four 2s < king_fire < five 3s < king_tianzun.
        assertTrue(CardRules.isBetter(bombOf2, kingFire));
        assertTrue(CardRules.isBetter(kingFire, bigBomb));
        assertTrue(CardRules.isBetter(bombOf2, bigBomb));
        assertTrue(CardRules.isBetter(bigBomb, combo("小王", "小王", "大王", "大王")));
        // Any bomb beats a single, but a single never answers a bomb.
        assertTrue(CardRules.isBetter(combo("♠A"), bombOf2));
        assertFalse(CardRules.isBetter(bombOf2, combo("♠A")));
        CardRules.Combo low = combo("♠3", "♥4", "♦5", "♣6", "♠7");
        assertTrue(CardRules.isBetter(low, combo("♠4", "♥5", "♦6", "♣7", "♠8")));
        assertFalse("a longer straight does not answer a shorter one",
                CardRules.isBetter(low, combo("♠4", "♥5", "♦6", "♣7", "♠8", "♠9")));
        // The answer comes second, so 88 cannot beat 99.
        assertFalse(CardRules.isBetter(combo("♠9", "♥9"), combo("♠8", "♥8")));
    }

    @Test
    public void enumeratesStraightsAndKingPlays() {
        List<String> hand = Arrays.asList("♠3", "♥3", "♦4", "♣5", "♠6", "♥7", "小王", "大王");
        java.util.Set<String> types = new java.util.HashSet<>();
        // Each listed play is analysed again. Its type is collected from the pair of 3s, the 3–7
        // straight and the two kings.
        for (List<String> p : CardRules.enumerateAllPlays(hand)) types.add(CardRules.analyzePattern(p).type);
        assertTrue(types.toString(), types.containsAll(Arrays.asList("single", "pair", "straight", "king_fire")));
    }
}
