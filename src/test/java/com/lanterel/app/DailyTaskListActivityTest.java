/*
 * Tests the daily task list: progress counts only actions done after a task is taken, and claiming
 * pays the reward once. The silver and openChest helpers call the server directly and are also
 * used from other test classes. open() builds a new list screen each time, so every check reads
 * state reloaded from the server.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyTaskListActivityTest {

    /**
     * Builds a fresh row view for index i and returns its status text.
     */
    private static String status(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_status)).getText().toString();
    }

    /**
     * Reads the account's silver from the data of api/me.
     */
    static long silver(String auth) throws Exception {
        return HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("data").get("silver_balance").getAsLong();
    }

    /** Opens the account's first unopened chest, as the warehouse screen would. */
    static void openChest(String auth) throws Exception {
        // Takes the first unopened chest; this fails when the account has none.
        int id = HallsTestServer.call("GET", "api/chest/list", auth, "").getAsJsonObject("data").getAsJsonArray("unopened")
                .get(0).getAsJsonObject().get("id").getAsInt();
        HallsTestServer.call("POST", "api/chest/open", auth, "{\"chest_id\":" + id + "}");
    }

    /**
     * Builds a new list screen and waits until the adapter holds the expected number of rows.
     */
    private static ListView open(int rows) throws Exception {
        DailyTaskListActivity a = Robolectric.buildActivity(DailyTaskListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.task_list_view);
        HallsTestServer.await(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void aTakenTaskCountsWhatThePlayerDidAfterwardsAndPaysItsReward() throws Exception {
        String auth = HallsTestServer.login();
        openChest(auth); // before the task is taken: not counted
        ListView list = open(4);
        // Task 3 starts untaken, with a reward of 30 silver.
        assertEquals("未领取（点击领取任务后开始计进度）  奖励：30银两", status(list, 3));
        DailyTaskListActivity a = (DailyTaskListActivity) list.getContext();
        // Clicking the row's button takes the task; a second click before any progress reports
        // 0/1.
        list.getAdapter().getView(3, null, list).findViewById(R.id.btn_claim).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("任务已领取"));
        list.getAdapter().getView(3, null, list).findViewById(R.id.btn_claim).performClick();
        assertEquals("任务进行中，请先完成对应玩法（进度 0/1）", HallsTestServer.toast(a));

        // A chest opened after taking the task counts, which brings the progress to 1/1.
        openChest(auth);
        ListView again = open(4);
        assertEquals("进度 1/1（已达成，待领取）  奖励：30银两", status(again, 3));
        long before = silver(auth);
        // Claiming a reached task shows a dialog with +30 and credits exactly 30 silver.
        again.getAdapter().getView(3, null, again).findViewById(R.id.btn_claim).performClick();
        ScreenUi.awaitDialog("银两  +30");
        assertEquals(before + 30, silver(auth));
        assertTrue(status(again, 3).startsWith("已完成"));
        // A newly opened list still shows the task as completed.
        assertEquals("已完成  奖励：30银两", status(open(4), 3));
    }
}
