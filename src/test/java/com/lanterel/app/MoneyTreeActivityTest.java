package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyTreeActivityTest {

    @Test
    public void showsTheWoodHeldAndWhatIsStillMissing() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/moneytree/seed", auth, "{\"fruit\":{\"crop_name\":\"摇钱树木材\",\"cost\":5,\"have\":2,"
                + "\"reward_min\":100,\"reward_max\":900},\"silver_balance\":42}");
        MoneyTreeActivity tree = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        ScreenUi.await(tree, "我的银两：42");
        ScreenUi.await(tree, "仓库摇钱树木材：2 根\n摇一次消耗 5 根，可得银两 100 到 900\n还差 3 根才能摇钱");
    }
}
