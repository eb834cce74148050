package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StockScreensTest {

    private static final String SILK = "{\"id\":7,\"name\":\"丝绸\",\"code\":\"600001\",\"price\":1250,\"pct\":250,"
            + "\"hold\":100,\"avg_cost\":1000,\"profit\":250,\"sellable\":100,\"status\":\"filled\",\"status_text\":\"成交\"";

    private static StockDetailActivity openDetail(String auth, String seed) throws Exception {
        HallsTestServer.call("POST", "api/stock/seed", auth, seed);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class).putExtra("stock_id", 7);
        StockDetailActivity detail = Robolectric.buildActivity(StockDetailActivity.class, intent).setup().get();
        ScreenUi.await(detail, "现价：12.50两　涨 2.5%");
        return detail;
    }

    @Test
    public void menuCountsTheHoldingsAndAHoldingOpensItsDetail() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/stock/seed", auth, SILK + "}");
        StockActivity exchange = Robolectric.buildActivity(StockActivity.class).setup().get();
        ScreenUi.await(exchange, "我的挂单（待成交0单）");
        ScreenUi.tap(exchange, "我的持仓（共1只）");
        ScreenUi.await(exchange, "丝绸（代码600001）　现价12.50两　涨 2.5%\n持仓100股　成本10两　浮盈亏250两　可卖100股");
        ScreenUi.tap(exchange, "丝绸（代码600001）");
        int id = HallsTestServer.call("GET", "api/stock/positions", auth, "").getAsJsonObject("data")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsInt();
        assertEquals(id, ScreenUi.next(exchange, StockDetailActivity.class).getIntent().getIntExtra("stock_id", 0));
    }

    @Test
    public void aFilledOrderIsNotOfferedForCancelling() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/stock/seed", auth, SILK + ",\"side_text\":\"买入\",\"quantity\":100}");
        StockActivity exchange = Robolectric.buildActivity(StockActivity.class).setup().get();
        ScreenUi.tap(exchange, "我的挂单");
        ScreenUi.tap(exchange, "买入 丝绸（600001） 100股 委托价12.50两　成交");
        assertEquals("该挂单已成交，不用撤销", HallsTestServer.toast(exchange));
    }

    @Test
    public void detailBuysTheTypedSharesAfterRefusingZero() throws Exception {
        String auth = HallsTestServer.login();
        StockDetailActivity detail = openDetail(auth, SILK + "}");
        assertTrue(ScreenUi.text(detail).contains("我的持仓：100股　成本10两　浮盈亏250两　可卖100股"));
        ScreenUi.tap(detail, "立即购买（现价12.50两/股）");
        ScreenUi.awaitDialog("买入 丝绸（代码600001）\n现价 12.50 两/股");
        ScreenUi.dialogType("0");
        ScreenUi.dialogTap("买入");
        assertEquals("股数必须大于 0", HallsTestServer.toast(detail));

        ScreenUi.tap(detail, "立即购买（现价12.50两/股）");
        ScreenUi.dialogType("200");
        ScreenUi.dialogTap("买入");
        HallsTestServer.await(() -> HallsTestServer.toast(detail).startsWith("买入成功："));
        assertEquals(200, HallsTestServer.call("GET", "api/stock/buy", auth, "").getAsJsonObject("data").get("quantity").getAsInt());
    }

    @Test
    public void aSearchWithoutHitsNamesTheKeyword() throws Exception {
        HallsTestServer.login();
        StockActivity exchange = Robolectric.buildActivity(StockActivity.class).setup().get();
        ScreenUi.tap(exchange, "搜索股票（代码/名称/拼音首字母）");
        ScreenUi.dialogType("gzmt");
        ScreenUi.dialogTap("搜索");
        ScreenUi.await(exchange, "（没有找到「gzmt」相关的股票）");
    }

    @Test
    public void anEntrustedOrderSendsThePriceInCents() throws Exception {
        String auth = HallsTestServer.login();
        StockDetailActivity detail = openDetail(auth, SILK + "}");
        ScreenUi.tap(detail, "挂单买入（到价自动买）");
        ScreenUi.awaitDialog("市价跌到委托价就自动成交，现在市价 12.50 两");
        ScreenUi.dialogType("12.3");
        ScreenUi.dialogTap("下一步");
        ScreenUi.awaitDialog("委托价 12.30 两/股");
        ScreenUi.dialogType("100");
        ScreenUi.dialogTap("挂单买入");
        HallsTestServer.await(() -> HallsTestServer.toast(detail).equals("挂单立即成交了（市价已满足委托价）（状态：成交）"));
        com.google.gson.JsonObject order = HallsTestServer.call("GET", "api/stock/order", auth, "").getAsJsonObject("data");
        assertEquals(1230, order.get("price").getAsInt());
        assertEquals("buy", order.get("side").getAsString());
    }

    @Test
    public void aStockAtItsLimitRefusesTheTradeThatCannotFill() throws Exception {
        String auth = HallsTestServer.login();
        StockDetailActivity up = openDetail(auth, SILK + ",\"at_limit\":1}");
        ScreenUi.tap(up, "立即购买");
        assertEquals("丝绸已涨停封板，买不进，等开板再买", HallsTestServer.toast(up));

        StockDetailActivity none = openDetail(auth, SILK + ",\"at_limit\":0,\"sellable\":0}");
        ScreenUi.tap(none, "立即卖出（无可卖持仓）");
        assertEquals("当前没有可卖持仓", HallsTestServer.toast(none));
    }

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_game_text)).getText().toString();
    }

    @Test
    public void historyShowsEachDayWithItsChangeFromThePreviousClose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockHistoryActivity.class)
                .putExtra("stock_name", "丝绸")
                .putExtra("dailies_json", "[{\"day\":\"1日\",\"open\":1000,\"close\":1000,\"high\":1200,\"low\":900,\"avg\":1050},"
                        + "{\"day\":\"2日\",\"open\":1000,\"close\":950,\"high\":1000,\"low\":950,\"avg\":975}]");
        StockHistoryActivity activity = Robolectric.buildActivity(StockHistoryActivity.class, intent).setup().get();

        assertEquals("丝绸 历史走势", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        ListView list = activity.findViewById(R.id.stock_history_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1日　开10　收10　高12　低9　均10.50", row(list, 0));
        assertEquals("2日　开10　收9.50　高10　低9.50　均9.75　跌5.00%", row(list, 1));
    }

    @Test
    public void ticksGetAHeaderAndAnEmptyDayAPlaceholder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockTicksActivity.class)
                .putExtra("stock_name", "茶叶").putExtra("day_tag", "今日")
                .putExtra("ticks_json", "[{\"time\":\"09:30\",\"price\":1250}]");
        ListView list = Robolectric.buildActivity(StockTicksActivity.class, intent).setup().get()
                .findViewById(R.id.stock_ticks_list);
        assertEquals("茶叶 今日全天分时，共1点", row(list, 0));
        assertEquals(2, list.getAdapter().getCount());

        Intent empty = new Intent(RuntimeEnvironment.getApplication(), StockTicksActivity.class);
        ListView none = Robolectric.buildActivity(StockTicksActivity.class, empty).setup().get()
                .findViewById(R.id.stock_ticks_list);
        assertEquals("（暂无分时数据，开盘后才有行情）", row(none, 0));
    }
}
