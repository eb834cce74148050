/*
 * Runs one scenario on both the ruins and the secret-realm screens through a helper that takes the
 * screen class, the API area, the content container and the screen's labels. A run is entered from
 * the screen for 500 silver, an answer starting with "A. " is chosen, and the run is ended so that
 * the finds go to the bag. Two more runs made directly through the API use up the day's three
 * entries, so a freshly built screen refuses to enter.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ruins and the secret realm: a run is entered for its cost, a choice made and the finds taken home; entering is refused once the day's entries are used. */
@RunWith(RobolectricTestRunner.class)
public class ExploreScreensTest {

    /**
     * Searches the view tree depth-first and returns the first TextView whose text starts with
     * prefix, or null when none does.
     */
    private static TextView find(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** place: 遗迹 or 秘境, as the screen names it; leave: the button that ends a run and its confirmation. */
    private static void exploring(Class<? extends Activity> screen, String area, int contentId, String place, String leave, String confirm)
            throws Exception {
        HallsTestServer.sameDay(60);
        String auth = HallsTestServer.login();
        // The enter button's label begins with a space, so the prefix includes one.
        String enter = " 进入" + place;
        Activity a = Robolectric.buildActivity(screen).setup().get();
        View content = a.findViewById(contentId);
        // The screen fills its content after start, so the test waits for the enter button to
        // appear.
        HallsTestServer.await(() -> find(content, enter) != null);
        String cost = JsonUtils.toChineseNumber(500);
        assertNotNull(find(content, "今日还可进入 3 次，进入将消耗 " + cost + " 银两。"));
        find(content, enter).performClick();
        assertTrue(ScreenUi.dialogText().contains("确定进入" + place + "？今日剩余 3 次，将消耗 " + cost + " 银两。"));
        ScreenUi.dialogTap("进入");
        ScreenUi.tap(a, "A. ");
        ScreenUi.await(a, "你已做出选择");
        // 9500 is the starting 10000 less the 500 entry cost.
        assertEquals(9500, DailyTaskListActivityTest.silver(auth));
        ScreenUi.tap(a, leave);
        ScreenUi.dialogTap(confirm);
        ScreenUi.awaitDialog("结束探索，收获已转入正式背包");

        // Added to the run above, these two make three entries, the day's limit that the screen
        // showed earlier.
        for (int i = 0; i < 2; i++) {
            HallsTestServer.call("POST", "api/" + area + "/enter", auth, "{}");
            HallsTestServer.call("POST", "api/" + area + "/leave", auth, "{}");
        }
        // A new screen is built so that it loads the used-up count fresh.
        Activity used = Robolectric.buildActivity(screen).setup().get();
        HallsTestServer.await(() -> find(used.findViewById(contentId), enter) != null);
        find(used.findViewById(contentId), enter).performClick();
        assertEquals("今日进入次数已用完", HallsTestServer.toast(used));
    }

    @Test
    public void ruinsRunIsEnteredChosenAndLeftAndRefusedOnceTheDaysEntriesAreUsed() throws Exception {
        exploring(RuinsExploreActivity.class, "ruins", R.id.content_container, "遗迹", " 结束探索，带走收获", "结束并带走");
    }

    @Test
    public void secretRealmRunIsEnteredChosenAndLeftAndRefusedOnceTheDaysEntriesAreUsed() throws Exception {
        exploring(SecretRealmActivity.class, "secret", R.id.content_layout, "秘境", " 主动撤离", "撤离");
    }
}
