package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishPondActivityTest {

    @Test
    public void statusCountsTheFishReadyToCatch() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/fishpond/seed", auth, "{\"state\":{\"temp\":20,\"waterQuality\":2,\"fishCount\":3,"
                + "\"capacity\":12,\"level\":2,\"exp\":30,\"expNeed\":90,\"fishList\":[{\"mature\":true},{\"mature\":false},{\"mature\":true}]}}");
        FishPondActivity pond = Robolectric.buildActivity(FishPondActivity.class).setup().get();
        ScreenUi.await(pond, "水温 20℃\n水质 2/3\n喂养鱼 3/12 条\n可捞取 2\n鱼塘等级 2 级\n经验 30/90");
    }
}
