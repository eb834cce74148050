package com.lanterel.app;

import static org.junit.Assert.assertEquals;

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
        String me = ChatActivityTest.login().auth;
        HallsTestServer.call("POST", "api/visit/records", me, "{\"thief_id\":9,\"thief_name\":\"小偷\",\"crop_name\":\"白菜\",\"time\":\"09:05\"}");
        HallsTestServer.call("POST", "api/visit/records", me, "{\"thief_id\":9,\"thief_name\":\"小偷\",\"crop_name\":\"萝卜\",\"time\":\"08:40\"}");
        VisitRecordActivity screen = Robolectric.buildActivity(VisitRecordActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.small_x1_list);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("小偷\n    最后偷过 09:05（2 次）", list.getAdapter().getItem(0).toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TextView header = screen.findViewById(R.id.small_x1_header_title);
        HallsTestServer.await(() -> "返回 ← 小偷 偷菜记录".equals(header.getText().toString()));
    }
}
