package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseActivityTest {

    @Test
    public void withoutAHouseTheFirstLevelIsOffered() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/house/seed", auth, "{\"levels\":[{\"level\":1,\"name\":\"茅草屋\",\"title\":\"遮风挡雨\",\"price_silver\":1000}]}");
        HouseActivity house = Robolectric.buildActivity(HouseActivity.class).setup().get();
        ScreenUi.await(house, "当前还没有房屋，点下方的「房屋改造」进入购买页：\n茅草屋（遮风挡雨）");
        ScreenUi.tap(house, "房屋改造");
        HouseShopActivity shop = ScreenUi.next(house, HouseShopActivity.class);
        ScreenUi.await(shop, "房屋改造");
    }
}
