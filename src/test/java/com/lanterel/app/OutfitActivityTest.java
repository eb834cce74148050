package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutfitActivityTest {

    @Test
    public void theShopMarksSuitsThePlayerCannotAfford() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/outfit/seed", auth, "{\"suit_id\":1,\"name\":\"青衫\",\"currency_name\":\"银两\","
                + "\"price\":100,\"duration_days\":7,\"silver\":50,\"gold\":2}");
        OutfitActivity outfit = Robolectric.buildActivity(OutfitActivity.class).setup().get();
        ScreenUi.tap(outfit, "套装商店");
        ScreenUi.await(outfit, "我的银两：50｜金币：2");
        ScreenUi.await(outfit, "青衫｜100银两｜穿戴 7天｜余额不足");
    }
}
