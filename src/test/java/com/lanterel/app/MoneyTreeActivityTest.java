package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyTreeActivityTest {

    @Test
    public void showsTheWoodHeldAndWhatIsStillMissing() throws Exception {
        HallsTestServer.login();
        MoneyTreeActivity tree = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        ScreenUi.await(tree, "我的银两：10000");
        ScreenUi.await(tree, "仓库摇钱树木材：0 根\n摇一次消耗 5 根，可得银两 100 到 900\n还差 5 根才能摇钱");
    }
}
