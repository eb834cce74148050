package com.lanterel.app;

import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ranch and the screens that its menu opens. */
@RunWith(RobolectricTestRunner.class)
public class RanchScreensTest {
    private String auth;

    @Before
    public void logIn() throws Exception {
        auth = HallsTestServer.login();
    }

    private RanchActivity ranch(String state) throws Exception {
        HallsTestServer.call("POST", "api/ranch/seed", auth, state);
        RanchActivity ranch = Robolectric.buildActivity(RanchActivity.class).setup().get();
        ScreenUi.await(ranch, "当前牧场等级");
        return ranch;
    }

    @Test
    public void slotsShowTheAnimalsAndAnEmptySlotLeadsToTheShop() throws Exception {
        RanchActivity ranch = ranch("{\"ranch_level\":2,\"xp\":10,\"xp_next\":60,\"slots_owned\":2,\"slots_max\":4,"
                + "\"next_slot_level\":3,\"next_slot_price\":800,\"animals\":[{\"slot\":0,\"name\":\"小羊\",\"hunger\":80,\"clean\":60}]}");
        ScreenUi.await(ranch, "当前牧场等级2级，经验 10，升级所需经验60");
        ScreenUi.tap(ranch, "我的栏位");
        RanchAnimalsActivity slots = ScreenUi.next(ranch, RanchAnimalsActivity.class);
        ScreenUi.await(slots, "购买牧场栏位（需牧场 3 级 · 800 银两）");
        assertTrue(ScreenUi.text(slots).contains("小羊（1号位）\n    饥饿 80 · 清洁 60"));
        ScreenUi.tap(slots, "（2号位）");
        ScreenUi.dialogTap("放入动物（去动物商店）");
        ScreenUi.next(slots, RanchShopActivity.class);
    }

    @Test
    public void shopListsAnimalsWithTheirCosts() throws Exception {
        ranch("{\"slots_owned\":2,\"animals\":[{\"id\":4,\"name\":\"奶牛\",\"buy_price\":300,\"level_req\":1,"
                + "\"produce_minutes\":60,\"produce_amount\":2,\"produce_price\":50,\"feed_cost\":5,\"clean_cost\":3}]}");
        RanchShopActivity shop = Robolectric.buildActivity(RanchShopActivity.class).setup().get();
        ScreenUi.await(shop, "奶牛 · 售价 300 银两（需牧场 1级）\n    产出：60分钟×2（卖 50两/个）\n    喂食 5两 · 打扫 3两");
    }

    @Test
    public void stealRecordsAndGuardDogsOpenFromTheMenu() throws Exception {
        RanchActivity ranch = ranch("{\"records\":[]}");
        ScreenUi.tap(ranch, "被偷记录");
        RanchStealRecordsActivity records = ScreenUi.next(ranch, RanchStealRecordsActivity.class);
        ScreenUi.await(records, "被偷记录（点击查看被偷明细）");
        ScreenUi.tap(ranch, "守护犬");
        RanchPetActivity dogs = ScreenUi.next(ranch, RanchPetActivity.class);
        ScreenUi.await(dogs, "你还没有牧场守护犬，去「家园商店 → 购买宠物」购买");
    }
}
