package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TradeScreensTest {

    private static final String SILK = "{\"good_id\":1,\"name\":\"丝绸\",\"unit\":\"匹\",\"price\":40,\"quantity\":100,\"avg_cost\":35,"
            + "\"current_city_name\":\"长安\",\"balance\":5000,\"travel_cost\":50";

    /** The last trade request the server kept for the account. */
    private static JsonObject lastTrade(String auth) throws Exception {
        return HallsTestServer.call("GET", "api/trade/records", auth, "").getAsJsonObject("data")
                .getAsJsonArray("records").get(0).getAsJsonObject();
    }

    private static TradeMarketActivity openMarket() throws Exception {
        TradeActivity hub = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ScreenUi.tap(hub, "贸易市场");
        TradeMarketActivity market = ScreenUi.next(hub, TradeMarketActivity.class);
        ScreenUi.await(market, "欢迎来到长安");
        return market;
    }

    @Test
    public void hubOpensTheIntroByItsKey() throws Exception {
        TradeActivity hub = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ScreenUi.tap(hub, "玩法介绍");
        TradeIntroActivity intro = ScreenUi.next(hub, TradeIntroActivity.class);
        assertTrue(ScreenUi.text(intro).contains("【九州商贸 · 玩法介绍】"));
    }

    @Test
    public void marketBuysTheWholeStockByDefault() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/trade/seed", auth, SILK + "}");
        TradeMarketActivity market = openMarket();
        ScreenUi.await(market, "库存剩余");
        String shown = ScreenUi.text(market);
        assertTrue(shown, shown.contains("你的当前银两还剩余 5000"));
        assertTrue(shown, shown.contains("价格 40 银两/匹\n库存剩余100 · 你的均价 35"));

        ScreenUi.tap(market, "丝绸");
        ScreenUi.awaitDialog("单价 40/匹 · 市场库存 100 · 背包持有 ");
        ScreenUi.dialogTap("买入");
        ScreenUi.awaitDialog("市场库存 100（默认按全部库存买入，可修改）");
        ScreenUi.dialogTap("买入");
        HallsTestServer.await(() -> HallsTestServer.toast(market).startsWith("购买成功，花费"));
        assertEquals(100, lastTrade(auth).get("quantity").getAsInt());
    }

    @Test
    public void aQuantityThatIsNoNumberIsRefused() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/trade/seed", auth, SILK + "}");
        TradeMarketActivity market = openMarket();
        ScreenUi.tap(market, "丝绸");
        ScreenUi.dialogTap("卖出");
        ScreenUi.awaitDialog("匹（默认按持有数量卖出，可修改）");
        ScreenUi.dialogType("");
        ScreenUi.dialogTap("卖出");
        assertEquals("请输入有效数量", HallsTestServer.toast(market));
    }

    @Test
    public void followTheMarketModeCapsASaleAtTheRoundsQuota() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/trade/seed", auth, SILK + ",\"sell_mode\":1,\"sell_quota_remaining\":30,\"sell_quota_cap\":60}");
        TradeMarketActivity market = openMarket();
        ScreenUi.tap(market, "丝绸");
        ScreenUi.dialogTap("卖出");
        ScreenUi.awaitDialog("本轮最多还可卖出 30匹，市场本轮总量 60匹");
        ScreenUi.dialogType("50");
        ScreenUi.dialogTap("卖出");
        HallsTestServer.await(() -> {
            try {
                return lastTrade(auth).has("good_id") && lastTrade(auth).get("quantity").getAsInt() == 30;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void travelAsksWithTheCostThenFlies() throws Exception {
        String auth = HallsTestServer.login();
        TradeMarketActivity none = Robolectric.buildActivity(TradeMarketActivity.class).setup().get();
        ScreenUi.tap(none, "飞往其他贸易城市");
        assertEquals("暂无其他城池", HallsTestServer.toast(none));

        HallsTestServer.call("POST", "api/trade/seed", auth, SILK + ",\"cities\":[{\"id\":2,\"name\":\"洛阳\"}]}");
        TradeMarketActivity market = openMarket();
        ScreenUi.tap(market, "飞往其他贸易城市");
        ScreenUi.dialogTap("洛阳");
        ScreenUi.awaitDialog("飞往「洛阳」需要 50 银两，确定要飞往这个城市吗？");
        ScreenUi.dialogTap("确定");
        HallsTestServer.await(() -> HallsTestServer.toast(market).startsWith("已飞往"));
        assertEquals(2, lastTrade(auth).get("city_id").getAsInt());
    }

    @Test
    public void inventoryOpensTheCitiesOfAGoodAndFliesToOne() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/trade/seed", auth, SILK + ",\"listed_cities\":2,\"total_cities\":5,\"cities\":["
                + "{\"city_id\":1,\"city_name\":\"长安\",\"price\":40,\"unit\":\"匹\",\"quantity\":100,\"is_current\":true},"
                + "{\"city_id\":3,\"city_name\":\"临安\",\"price\":60,\"unit\":\"匹\",\"quantity\":80}]}");
        TradeMarketActivity market = openMarket();
        ScreenUi.tap(market, "我的商品");
        TradeInventoryActivity inventory = ScreenUi.next(market, TradeInventoryActivity.class);
        ScreenUi.tap(inventory, "100 匹 · 均价 35");
        TradeGoodCitiesActivity cities = ScreenUi.next(inventory, TradeGoodCitiesActivity.class);
        ScreenUi.await(cities, "共 2 城有货（总 5 城）");
        assertTrue(ScreenUi.text(cities).contains("丝绸 · 各城市行情"));

        ScreenUi.tap(cities, "长安");
        assertEquals("你当前就在「长安」", HallsTestServer.toast(cities));
        ScreenUi.tap(cities, "临安");
        ScreenUi.awaitDialog("「临安」的「丝绸」市价 60 银两/匹，可交易量 80。\n确定要飞往该城出售吗？");
        ScreenUi.dialogTap("飞往");
        HallsTestServer.await(cities::isFinishing);
        assertEquals(3, lastTrade(auth).get("city_id").getAsInt());
        ScreenUi.next(cities, TradeMarketActivity.class);
    }
}
