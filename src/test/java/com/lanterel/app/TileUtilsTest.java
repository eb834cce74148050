/*
 * Checks the mapping of tile codes to names, rank and suit characters and voice clip ids, then two
 * hand helpers. findSequences returns the pairs of hand tiles that would make a run with a given
 * tile, and findQuads returns the codes held four times. describeHand and formatTiles turn hands
 * into Chinese text.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Mahjong tile coding 0-33: names, voice clips, sequences and hand descriptions. */
public class TileUtilsTest {

    @Test
    public void mapsTileCodes() {
        // Code 13 is the fifth tile of the 条 suit, which starts at 9, as the comment below shows.
        assertEquals("五条", TileUtils.tileName(13));
        assertEquals("东风", TileUtils.tileToString(27));
        assertEquals("白板", TileUtils.tileToString(33));
        assertEquals("九", TileUtils.tileRankChar(26));
        assertEquals("筒", TileUtils.tileSuitChar(26));
        assertEquals(R.raw.tile_wan1, TileUtils.getTileValue(0));
        assertEquals(R.raw.tile_tong9, TileUtils.getTileValue(26));
        assertEquals(R.raw.tile_white_dragon, TileUtils.getTileValue(33));
        // Code 34 is past the last tile, so no clip is found and 0 comes back.
        assertEquals(0, TileUtils.getTileValue(34));
    }

    @Test
    public void findsSequencesWithinOneSuit() {
        // 九万 (8) and 一条 (9) are neighbours in code but not in play.
        assertEquals(Collections.emptyList(), TileUtils.findSequences(Arrays.asList("9", "10"), 8));
        // With 8 (九万), only 6 and 7 make a run. 9 and 10 are left out because they sit in the next
        // suit.
        assertEquals(Arrays.asList(Arrays.asList(6, 7)), TileUtils.findSequences(Arrays.asList("6", "7", "9", "10"), 8));
        // For 13, both the gapped pair 12,14 and the run 14,15 count. They are listed in ascending
        // order.
        assertEquals(Arrays.asList(Arrays.asList(12, 14), Arrays.asList(14, 15)),
                TileUtils.findSequences(Arrays.asList("12", "14", "15"), 13));
        // Codes from 27 up are honours, which never form sequences.
        assertEquals(Collections.emptyList(), TileUtils.findSequences(Arrays.asList("28", "29"), 27));
        assertEquals(Arrays.asList(5), TileUtils.findQuads(Arrays.asList("5", "5", "5", "5", "6")));
    }

    @Test
    public void describesHands() {
        // The tiles come out sorted by code (0, 11, 27). The repeated 一万 is merged into "两个".
        assertEquals("两个一万、三条、东风", TileUtils.describeHand(Arrays.asList("27", "0", "11", "0")));
        assertEquals("十二", TileUtils.formatNumber(12));
        assertEquals("三十五", TileUtils.formatNumber(35));
        // Tile 1 is added to the hand 2, 0, and the three tiles are printed sorted with no
        // separator.
        assertEquals("一万二万三万", TileUtils.formatTiles(Arrays.asList(2, 0), 1));
    }
}
