/*
 * Drives the trading screens through their text. openMarket reaches a city's market from the hub,
 * and trade runs the buy or sell dialog. The tests buy, fly and sell, check the records and the
 * city list of a held good, and read the sales ranking. Server-side balances carry over within a
 * test, so the later amounts depend on the earlier steps.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TradeScreensTest {

    /**
     * Waits for both the welcome line and the stock rows, so the market's data has loaded before
     * any tap.
     */
    private static TradeMarketActivity openMarket(String city) throws Exception {
        TradeActivity hub = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ScreenUi.tap(hub, "贸易市场");
        TradeMarketActivity market = ScreenUi.next(hub, TradeMarketActivity.class);
        ScreenUi.await(market, "欢迎来到" + city);
        ScreenUi.await(market, "库存剩余");
        return market;
    }

    /** Taps the good, then buy or sell, types the quantity (unless null) and confirms. */
    private static void trade(TradeMarketActivity market, String good, String side, String quantity) throws Exception {
        ScreenUi.tap(market, good);
        // The dialog shows the holding first, and the buy or sell button must be present before it
        // is tapped.
        ScreenUi.awaitDialog("背包持有 ");
        ScreenUi.dialogTap(side);
        ScreenUi.awaitDialog("可修改）");
        if (quantity != null) ScreenUi.dialogType(quantity);
        ScreenUi.dialogTap(side);
    }

    @Test
    public void hubOpensTheIntroByItsKey() throws Exception {
        TradeActivity hub = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ScreenUi.tap(hub, "玩法介绍");
        TradeIntroActivity intro = ScreenUi.next(hub, TradeIntroActivity.class);
        assertTrue(ScreenUi.text(intro).contains("【九州商贸 · 玩法介绍】"));
    }

    @Test
    public void silkBoughtInChanganSellsDearerInYangzhou() throws Exception {
        HallsTestServer.login();
        TradeMarketActivity market = openMarket("长安");
        String shown = ScreenUi.text(market);
        assertTrue(shown, shown.contains("你的当前银两还剩余 10000"));
        assertTrue(shown, shown.contains("丝绸\n价格 80 银两/匹\n库存剩余100"));
        // 200 exceeds the 100 in stock, so the server refuses and leaves the balance at 10000.
        trade(market, "丝绸", "买入", "200");
        HallsTestServer.await(() -> HallsTestServer.toast(market).equals("市场库存不足，只剩 100匹"));
        trade(market, "丝绸", "买入", "50");
        // 50 × 80 = 4000 silver.
        HallsTestServer.await(() -> HallsTestServer.toast(market).equals("购买成功，花费 4000 银两"));
        ScreenUi.await(market, "库存剩余50 · 你的均价 80");

        ScreenUi.tap(market, "飞往其他贸易城市");
        ScreenUi.dialogTap("扬州");
        ScreenUi.awaitDialog("飞往「扬州」需要 200 银两，确定要飞往这个城市吗？");
        ScreenUi.dialogTap("确定");
        HallsTestServer.await(() -> HallsTestServer.toast(market).equals("已飞往扬州，消耗 200 银两"));
        ScreenUi.await(market, "欢迎来到扬州");
        // 10000 − 4000 for the silk − 200 for the flight = 5800.
        ScreenUi.await(market, "你的当前银两还剩余 5800");
        ScreenUi.await(market, "价格 150 银两/匹"); // the market's reload, before the tap can hit Chang'an's row
        trade(market, "丝绸", "卖出", null);
        HallsTestServer.await(() -> HallsTestServer.toast(market).equals("卖出成功，获得 7500 银两"));
        ScreenUi.await(market, "你的当前银两还剩余 13300");

        TradeRecordsActivity records = Robolectric.buildActivity(TradeRecordsActivity.class).setup().get();
        ListView list = records.findViewById(R.id.tradeRecordsList);
        // Newest first: row 0 is the sale and row 1 is the purchase.
        HallsTestServer.await(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("数量 50 · 单价 80 · 银两 -4000", ((TextView) row.findViewById(R.id.txtRecDetail)).getText().toString());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("数量 50 · 单价 150 · 银两 +7500", ((TextView) row.findViewById(R.id.txtRecDetail)).getText().toString());
    }

    @Test
    public void aSaleNeedsANumberAndTheGoodsInHand() throws Exception {
        HallsTestServer.login();
        TradeMarketActivity market = openMarket("长安");
        // An empty quantity is rejected on the device, so the toast is read at once without
        // waiting for the server.
        trade(market, "茶叶", "卖出", "");
        assertEquals("请输入有效数量", HallsTestServer.toast(market));
        trade(market, "茶叶", "卖出", "5");
        // Nothing has been bought in this test, so the server reports 0 held.
        HallsTestServer.await(() -> HallsTestServer.toast(market).equals("持有数量不足，你只有 0斤"));
    }

    @Test
    public void inventoryOpensTheCitiesOfAGoodAndFliesToOne() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/trade/buy", auth, "{\"good_id\":2,\"quantity\":10}");
        TradeMarketActivity market = openMarket("长安");
        ScreenUi.tap(market, "我的商品");
        TradeInventoryActivity inventory = ScreenUi.next(market, TradeInventoryActivity.class);
        ScreenUi.tap(inventory, "10 斤 · 均价 40");
        TradeGoodCitiesActivity cities = ScreenUi.next(inventory, TradeGoodCitiesActivity.class);
        ScreenUi.await(cities, "共 3 城有货（总 3 城）");
        // Cities are listed by price, highest first: 55, 40, 30.
        assertTrue(ScreenUi.text(cities), ScreenUi.text(cities).matches("(?s).*扬州\n55 银两/斤.*长安\n40 银两/斤.*洛阳\n30 银两/斤.*"));

        ScreenUi.tap(cities, "长安");
        // Tapping the current city only toasts. No flight dialog opens.
        assertEquals("你当前就在「长安」", HallsTestServer.toast(cities));
        ScreenUi.tap(cities, "扬州");
        ScreenUi.awaitDialog("「扬州」的「茶叶」市价 55 银两/斤，可交易量 200。\n确定要飞往该城出售吗？");
        ScreenUi.dialogTap("飞往");
        // The city list closes itself once it hands over to the market of the chosen city.
        HallsTestServer.await(cities::isFinishing);
        ScreenUi.await(ScreenUi.next(cities, TradeMarketActivity.class), "欢迎来到扬州");
    }

    @Test
    public void theBoardRanksTradersByTheirSales() throws Exception {
        String auth = HallsTestServer.login();
        // A buy and a sell of the same 10 units give this user revenue, so the name appears on the
        // sales board.
        HallsTestServer.call("POST", "api/trade/buy", auth, "{\"good_id\":2,\"quantity\":10}");
        HallsTestServer.call("POST", "api/trade/sell", auth, "{\"good_id\":2,\"quantity\":10}");
        TradeActivity hub = Robolectric.buildActivity(TradeActivity.class).setup().get();
        ScreenUi.tap(hub, "贸易排行");
        RankDetailActivity board = ScreenUi.next(hub, RankDetailActivity.class);
        ScreenUi.await(board, "九州商贸营收榜");
        ScreenUi.await(board, Prefs.getUsername(board));
    }
}
