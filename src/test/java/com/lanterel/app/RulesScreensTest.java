/*
 * Checks two rule screens by their texts. The tower's rules always begin with the daily settlement
 * line and gain a 【每日争霸奖励】 section only when a non-blank rank_prize extra is passed. The SSC page
 * lists a payout and closes on its back button.
 */
package com.lanterel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule pages of the tower and of the SSC lottery: fixed texts, the tower's with a prize part. */
@RunWith(RobolectricTestRunner.class)
public class RulesScreensTest {

    /**
     * Starts TowerRulesActivity with the given rank_prize extra and returns the rules text it
     * shows.
     */
    private static String towerRules(String rankPrize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TowerRulesActivity.class)
                .putExtra("rank_prize", rankPrize);
        Activity activity = Robolectric.buildActivity(TowerRulesActivity.class, intent).setup().get();
        return ((TextView) activity.findViewById(R.id.tv_rules)).getText().toString();
    }

    @Test
    public void towerRulesAddTheDailyPrizeOnlyWhenOneIsGiven() {
        String withPrize = towerRules("第一名 5000 银两");
        assertTrue(withPrize.startsWith("每日零点结算"));
        assertTrue(withPrize.endsWith("【每日争霸奖励】\n第一名 5000 银两"));
        // A prize made only of spaces counts as none, so no prize section is added.
        String blank = towerRules("  ");
        assertTrue(blank.startsWith("每日零点结算"));
        assertFalse(blank.contains("【每日争霸奖励】"));
    }

    @Test
    public void sscRulesShowThePayoutsAndBackCloses() {
        Activity activity = Robolectric.buildActivity(SscRulesActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.tv_empty)).getText().toString().contains("五星直选（5位顺序全中）：奖金 100000"));
        activity.findViewById(R.id.btn_back).performClick();
        // Back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
