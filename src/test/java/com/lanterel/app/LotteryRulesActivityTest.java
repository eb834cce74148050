/*
 * Opens LotteryRulesActivity, whose one list shows either the game names or a chosen game's rule
 * lines. Tapping a game swaps in its rules and title, back restores the list, and a second back
 * finishes the screen. row lays out the list before reading a row, because the view holders only
 * exist after layout.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LotteryRulesActivityTest {

    private static String row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString();
    }

    @Test
    public void tappingAGameShowsItsRulesAndBackReturnsToTheList() {
        ActivityController<LotteryRulesActivity> c = Robolectric.buildActivity(LotteryRulesActivity.class).setup();
        LotteryRulesActivity activity = c.get();
        RecyclerView list = activity.findViewById(R.id.list);
        TextView title = activity.findViewById(R.id.title);
        // The first game's name is captured, so the checks do not depend on which game is listed
        // first.
        String game = row(list, 0);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("游戏规则 · " + game, title.getText().toString());
        // In the rules view, the first line is the game name in 【】 brackets.
        assertTrue(row(list, 0).startsWith("【" + game + "】"));

        // A rule line is not a game: tapping it changes nothing.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("游戏规则 · " + game, title.getText().toString());

        activity.findViewById(R.id.backBtn).performClick();
        assertEquals("游戏规则", title.getText().toString());
        assertEquals(game, row(list, 0));
        // The first back only leaves the rules; the screen closes only when back is pressed on the
        // list.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
