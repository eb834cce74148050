package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyCheckinActivityTest {

    @Test
    public void showsTheStatusFromTheServerAndChecksIn() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/checkin/status", auth,
                "{\"consecutive_days\":3,\"total_checkins\":10,\"balance\":500,\"reward_silver\":20}");
        DailyCheckinActivity a = Robolectric.buildActivity(DailyCheckinActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tv_checkin_status);
        Button button = a.findViewById(R.id.btn_checkin);
        HallsTestServer.await(() -> button.isEnabled());
        assertEquals("连续签到：3 天\n累计签到：10 天\n当前银两：500\n今日尚未签到", status.getText().toString());
        assertEquals("立即签到", button.getText().toString());

        button.performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("签到成功"));
        assertEquals("签到成功！获得 20 银两（连续 3 天）", HallsTestServer.toast(a));
    }

    @Test
    public void withoutLoginTheScreenCloses() throws Exception {
        HallsTestServer.get();
        DailyCheckinActivity a = Robolectric.buildActivity(DailyCheckinActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("未登录，请先登录", HallsTestServer.toast(a));
    }
}
