/*
 * Tests the daily check-in screen: a logged-in account is paid once per day, and without a session
 * the screen closes with a toast.
 */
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
    public void checkInPaysTheDaysRewardOnceADay() throws Exception {
        HallsTestServer.sameDay(60);
        String auth = HallsTestServer.login();
        DailyCheckinActivity a = Robolectric.buildActivity(DailyCheckinActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tv_checkin_status);
        Button button = a.findViewById(R.id.btn_checkin);
        // The button becomes enabled only after the screen has loaded the account's state, so the
        // test waits for it.
        HallsTestServer.await(() -> button.isEnabled());
        // A new account starts with 10000 silver and no check-ins.
        assertEquals("连续签到：0 天\n累计签到：0 天\n当前银两：10000\n今日尚未签到", status.getText().toString());

        button.performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("签到成功"));
        // The first check-in pays 100 silver for a streak of 1.
        assertEquals("签到成功！获得 100 银两（连续 1 天）", HallsTestServer.toast(a));
        HallsTestServer.await(() -> status.getText().toString().endsWith("今日已签到"));
        // The streak and total both become 1, and the balance is 10000 + 100 = 10100, which the
        // server confirms.
        assertEquals("连续签到：1 天\n累计签到：1 天\n当前银两：10100\n今日已签到", status.getText().toString());
        assertEquals("今日已签到", button.getText().toString());
        assertEquals(10100, HallsTestServer.call("GET", "api/silver/balance", auth, "")
                .getAsJsonObject("data").get("balance").getAsLong());

        // A second tap on the same day is refused, and the balance stays at 10100.
        button.performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("今日已签到，"));
        assertEquals(10100, HallsTestServer.call("GET", "api/silver/balance", auth, "")
                .getAsJsonObject("data").get("balance").getAsLong());
    }

    @Test
    public void withoutLoginTheScreenCloses() throws Exception {
        // Only the server address is obtained; with no login there is no session.
        HallsTestServer.get();
        DailyCheckinActivity a = Robolectric.buildActivity(DailyCheckinActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("未登录，请先登录", HallsTestServer.toast(a));
    }
}
