/*
 * Tests that opening row 1 of the daily task list leads to its detail page, where taking the task
 * finishes the page with RESULT_OK and marks the task as taken on the server.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyTaskDetailActivityTest {

    @Test
    public void aTaskOpenedFromTheListIsTakenFromItsPage() throws Exception {
        HallsTestServer.sameDay(30); // the tasks are the day's
        String auth = HallsTestServer.login();
        DailyTaskListActivity list = Robolectric.buildActivity(DailyTaskListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.task_list_view);
        // The list is expected to show four tasks once loaded.
        HallsTestServer.await(() -> rows.getAdapter().getCount() == 4);
        // getView builds the row afresh, and clicking it opens the detail of task 1.
        rows.getAdapter().getView(1, null, rows).performClick();
        DailyTaskDetailActivity a = ScreenUi.next(list, DailyTaskDetailActivity.class);
        // An untaken task shows zero progress toward its target of 3.
        assertEquals("进度：0 / 3", ((TextView) a.findViewById(R.id.id_tv_progress)).getText().toString());
        Button action = a.findViewById(R.id.idBtnc_daily_task_action);
        assertEquals("领取任务", action.getText().toString());

        action.performClick();
        // Taking the task closes the page; its result code reports success to the list.
        HallsTestServer.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The server's entry at index 1 of the daily tasks then has status 0.
        assertTrue(HallsTestServer.call("GET", "api/task/daily", auth, "").getAsJsonObject("data").getAsJsonArray("tasks")
                .get(1).getAsJsonObject().get("status").getAsInt() == 0);
    }
}
