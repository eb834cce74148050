package com.lanterel.app;

import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shop hub, the home shop menu and the shops and warehouse they open. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {
    private String auth;

    @Before
    public void logIn() throws Exception {
        auth = HallsTestServer.login();
    }

    @Test
    public void hubOpensTheWarehouseAndThePetScreen() throws Exception {
        ShopHubActivity hub = Robolectric.buildActivity(ShopHubActivity.class).setup().get();
        ScreenUi.tap(hub, "玩家仓库（查看持有的种子 / 道具 / 机器猫 / 守护犬 / 宝物 / 产物）");
        PlayerWarehouseActivity warehouse = ScreenUi.next(hub, PlayerWarehouseActivity.class);
        ScreenUi.await(warehouse, "玩家仓库 · 仓库是空的，收货或加工后会出现在这里");
        ScreenUi.tap(hub, "宠物商店（守护犬 / 机器猫）");
        PetActivity pets = ScreenUi.next(hub, PetActivity.class);
        ScreenUi.await(pets, "守护犬看家护院");
    }

    @Test
    public void homeShopOpensTheSeedAndPetShops() throws Exception {
        HomeShopActivity menu = Robolectric.buildActivity(HomeShopActivity.class).setup().get();
        ScreenUi.tap(menu, "购买花园种子");
        ScreenUi.next(menu, CropShopActivity.class);
        ScreenUi.tap(menu, "购买宠物");
        PetShopActivity pets = ScreenUi.next(menu, PetShopActivity.class);
        ScreenUi.await(pets, "购买宠物：点击即可购买");
    }

    @Test
    public void myShopIsOpenedUnderTheNameGiven() throws Exception {
        HallsTestServer.call("POST", "api/shop/seed", auth, "{\"open_cost_text\":\"5000\"}");
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        ScreenUi.await(shop, "你还没有店铺。开店费用 5000 银两");
        ScreenUi.tap(shop, "开设个人店铺（花费 5000 银两）");
        ScreenUi.dialogType("小店");
        ScreenUi.dialogTap("确认开店");
        ScreenUi.awaitDialog("开店成功");
    }

    @Test
    public void tradeStreetListsThePlayersShops() throws Exception {
        HallsTestServer.call("POST", "api/shop/seed", auth, "{\"shops\":[{\"shop_id\":3,\"text\":\"老王杂货 · 3 件商品\"}]}");
        ShopMarketActivity market = Robolectric.buildActivity(ShopMarketActivity.class).setup().get();
        ScreenUi.await(market, "玩家商贸街共有 1 家店铺。点店名进去看货下单。");
        ScreenUi.await(market, "老王杂货 · 3 件商品");
    }
}
