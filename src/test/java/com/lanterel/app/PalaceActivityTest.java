package com.lanterel.app;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PalaceActivityTest {

    @Test
    public void aRankIsSoldOnlyToAuthorisedPlayers() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/palace/seed", auth, "{\"rank\":0,\"rank_name\":\"白身（无官职）\",\"silver_balance\":500}");
        PalaceActivity palace = Robolectric.buildActivity(PalaceActivity.class).setup().get();
        ScreenUi.await(palace, "当前身份：白身（无官职）");
        ScreenUi.tap(palace, "购买官职（需要授权用户）");
        assertTrue(ScreenUi.dialogText().contains("购买官职需要授权用户身份"));
    }
}
