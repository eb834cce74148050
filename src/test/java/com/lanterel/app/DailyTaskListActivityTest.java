package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyTaskListActivityTest {

    private static String status(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void anUntakenTaskIsAcceptedAndARunningOneAsksToBeFinished() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/task/daily", auth, "{\"tasks\":[{\"name\":\"砸金蛋\",\"status\":-1,\"task_def_id\":3,"
                + "\"progress\":0,\"target\":3,\"rewards\":{\"text\":\"50银两\"}},{\"name\":\"答题\",\"status\":0,\"task_def_id\":4,"
                + "\"progress\":1,\"target\":3,\"rewards\":{\"text\":\"20银两\"}}]}");
        DailyTaskListActivity a = Robolectric.buildActivity(DailyTaskListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.task_list_view);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("未领取（点击领取任务后开始计进度）  奖励：50银两", status(list, 0));

        View running = list.getAdapter().getView(1, null, list);
        running.findViewById(R.id.btn_claim).performClick();
        assertEquals("任务进行中，请先完成对应玩法（进度 1/3）", HallsTestServer.toast(a));

        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_claim).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("任务已领取"));
        assertEquals("进度 0/3（进行中）  奖励：50银两", status(list, 0));
        assertEquals(3, HallsTestServer.call("GET", "api/task/daily", auth, "").getAsJsonObject("data").get("task_def_id").getAsInt());
    }
}
