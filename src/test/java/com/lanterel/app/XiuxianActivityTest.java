package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XiuxianActivityTest {

    @Test
    public void aSectTaskIsSentAndItsEventShown() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/xiuxian/status", auth, "{\"title\":\"值守完毕\",\"content\":\"宗门贡献增加\"}");
        XiuxianActivity a = Robolectric.buildActivity(XiuxianActivity.class).setup().get();
        HallsTestServer.settle(); // the status that comes later would cover the task's event
        LinearLayout tasks = a.findViewById(R.id.xiuxian_task_panel);
        Button guard = (Button) tasks.getChildAt(0);
        assertEquals("山门值守", guard.getText().toString());

        guard.performClick();
        TextView main = a.findViewById(R.id.xiuxian_main_text);
        HallsTestServer.await(() -> main.getText().toString().startsWith("值守完毕"));
        assertTrue(main.getText().toString(), main.getText().toString().startsWith("值守完毕\n宗门贡献增加\n"));
        assertEquals("guard", HallsTestServer.call("GET", "api/xiuxian/status", auth, "").getAsJsonObject("data")
                .get("task").getAsString());
    }
}
