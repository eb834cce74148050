/*
 * Checks the farm visit record. Two plants by one user and two steals by another must give one
 * summary row with a count of 2. Tapping the row opens that thief's detail list under a back
 * header.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Farm visit records: thefts are summed per thief (latest time, count) and open as a detail list. */
@RunWith(RobolectricTestRunner.class)
public class VisitRecordActivityTest {

    @Test
    public void summarisesThievesAndOpensOne() throws Exception {
        ChatActivityTest.User me = ChatActivityTest.login();
        for (int slot = 1; slot <= 2; slot++) {
            // Each plant first needs a seed of crop 1 bought, so both calls repeat per slot.
            HallsTestServer.call("POST", "api/buy/seed", me.auth, "{\"crop_id\":1,\"quantity\":1}");
            HallsTestServer.call("POST", "api/farm/plant", me.auth, "{\"slot\":" + slot + ",\"crop_id\":1}");
        }
        ChatActivityTest.User thief = ChatActivityTest.login();
        // Four real seconds pass between planting and the thefts, on the server's clock.
        Thread.sleep(4000);
        for (int slot = 0; slot <= 1; slot++) {
            HallsTestServer.call("POST", "api/steal", thief.auth, "{\"victim_id\":" + me.id + ",\"slot\":" + slot + "}");
        }
        // Switches the app back to the victim, whose records are read.
        ChatActivityTest.use(me);
        VisitRecordActivity screen = Robolectric.buildActivity(VisitRecordActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.small_x1_list);
        // Both thefts are by the same thief, so they fold into a single row.
        HallsTestServer.await(() -> list.getAdapter().getCount() == 1);
        String row = list.getAdapter().getItem(0).toString();
        // The row holds the name, the latest steal time and the total count in brackets.
        assertTrue(row, row.startsWith(thief.name + "\n    最后偷过 ") && row.endsWith("（2 次）"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TextView header = screen.findViewById(R.id.small_x1_header_title);
        // The header changes in place when the detail list loads, so the test waits for its text.
        HallsTestServer.await(() -> ("返回 ← " + thief.name + " 偷菜记录").equals(header.getText().toString()));
        ScreenUi.await(screen, "偷走了「白菜」×1");
    }
}
