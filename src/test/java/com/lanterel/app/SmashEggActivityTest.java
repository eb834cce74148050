package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmashEggActivityTest {

    @Test
    public void aRandomEggIsSmashedAndItsPrizeShown() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/smash/egg_state", auth, "{\"phase\":\"open\",\"total_eggs\":30,\"remain\":2,"
                + "\"seq\":7,\"hit\":true,\"amount\":100,\"remain_after\":1}");
        SmashEggActivity a = Robolectric.buildActivity(SmashEggActivity.class).setup().get();
        HallsTestServer.await(() -> a.findViewById(R.id.btn_random).isEnabled());

        a.findViewById(R.id.btn_random).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals("金蛋 7，恭喜中奖 " + JsonUtils.toChineseNumber(100) + " 银两！\n你今日剩余次数：1", message);
        assertEquals("random", HallsTestServer.call("GET", "api/smash/egg_state", auth, "").getAsJsonObject("data").get("mode").getAsString());
    }

    @Test
    public void aStoppedEventDisablesSmashing() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/smash/egg_state", auth, "{\"phase\":\"stopped\"}");
        SmashEggActivity a = Robolectric.buildActivity(SmashEggActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tv_smash_status);
        HallsTestServer.await(() -> "砸金蛋活动已停止".equals(status.getText().toString()));
        assertFalse(a.findViewById(R.id.btn_random).isEnabled());
    }

    @Test
    public void myRecordsOpenFromTheEggScreenAndListEachSmash() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/smash/egg", auth, "{\"seq\":3,\"amount\":0,\"time\":\"08:00\"}");
        HallsTestServer.call("POST", "api/smash/egg", auth, "{\"seq\":7,\"amount\":100,\"time\":\"09:00\"}");
        SmashEggActivity eggs = Robolectric.buildActivity(SmashEggActivity.class).setup().get();
        eggs.findViewById(R.id.btn_mine).performClick();
        android.content.Intent open = org.robolectric.Shadows.shadowOf(eggs).getNextStartedActivity();
        assertEquals("mine", open.getStringExtra("mode"));
        SmashEggListActivity list = Robolectric.buildActivity(SmashEggListActivity.class, open).setup().get();
        TextView content = list.findViewById(R.id.tv_content);
        HallsTestServer.await(() -> content.getText().toString().startsWith("7  "));
        assertEquals("7  中 " + JsonUtils.toChineseNumber(100) + " 银两  09:00\n3  空蛋  08:00", content.getText().toString());
    }
}
