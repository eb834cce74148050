/*
 * Drives the stock exchange screens as a player would, tapping rows by their text through ScreenUi
 * and reading toasts through HallsTestServer. The tests cover buying and selling from a detail
 * screen, the holdings and delivery-note menus, limit orders and their cancelling, search and the
 * daily history. The last two tests build the history and ticks screens directly from JSON extras
 * to check their formatting.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StockScreensTest {

    /** Opens 九州银号 from the exchange's list of all stocks, as a player would. */
    private static StockDetailActivity openDetail() throws Exception {
        // Reaches the detail the same way a player does: the all-stocks list, then the stock's
        // row, then the started detail screen, once its price has loaded.
        StockActivity exchange = Robolectric.buildActivity(StockActivity.class).setup().get();
        ScreenUi.tap(exchange, "所有股票");
        ScreenUi.await(exchange, "共3只　点股票看详情");
        ScreenUi.tap(exchange, "九州银号（代码600001）");
        StockDetailActivity detail = ScreenUi.next(exchange, StockDetailActivity.class);
        ScreenUi.await(detail, "现价：");
        return detail;
    }

    /**
     * Waits until the latest toast matches the whole pattern, then matches once more so the
     * returned Matcher's groups can be read.
     */
    private static Matcher toast(Activity screen, String pattern) throws InterruptedException {
        Pattern p = Pattern.compile(pattern);
        HallsTestServer.await(() -> p.matcher(HallsTestServer.toast(screen)).matches());
        Matcher m = p.matcher(HallsTestServer.toast(screen));
        assertTrue(m.matches());
        return m;
    }

    /**
     * The button's text is used both to wait for the quantity dialog and to confirm it.
     */
    private static void order(Activity screen, String row, String quantity, String button) throws InterruptedException {
        ScreenUi.tap(screen, row);
        ScreenUi.awaitDialog(button);
        ScreenUi.dialogType(quantity);
        ScreenUi.dialogTap(button);
    }

    @Test
    public void sharesAreBoughtAndSoldAndTheHoldingAndBalanceFollow() throws Exception {
        HallsTestServer.login();
        StockDetailActivity detail = openDetail();
        // The player holds nothing yet, so selling is refused by toast.
        ScreenUi.tap(detail, "立即卖出（无可卖持仓）");
        assertEquals("当前没有可卖持仓", HallsTestServer.toast(detail));
        order(detail, "立即购买", "0", "买入");
        assertEquals("股数必须大于 0", HallsTestServer.toast(detail));
        // 100000 shares cost more than the wallet, and the toast names the needed amount.
        order(detail, "立即购买", "100000", "买入");
        toast(detail, "银两不足，买入需 \\d+ 银两");

        order(detail, "立即购买", "100", "买入");
        Matcher bought = toast(detail, "买入成功：100股 × [\\d.]+两，合计(\\d+)两（含手续费），余额(\\d+)两");
        // Group 1 is the total cost and group 2 the balance left; they must add up to the starting
        // 10000, for example 1050 spent leaves 8950.
        long balance = Long.parseLong(bought.group(2));
        assertEquals(10000, Long.parseLong(bought.group(1)) + balance);
        ScreenUi.await(detail, "我的持仓：100股");

        order(detail, "立即卖出（可卖100股）", "40", "卖出");
        Matcher sold = toast(detail, "卖出成功：40股，实得(\\d+)两，本次盈亏-?\\d+两，余额(\\d+)两");
        // The balance after the sale must equal the balance after the buy plus the proceeds.
        assertEquals(balance + Long.parseLong(sold.group(1)), Long.parseLong(sold.group(2)));
        ScreenUi.await(detail, "我的持仓：60股");
    }

    @Test
    public void theMenuCountsTheHoldingAndTheDeliveryNotesListTheTrades() throws Exception {
        String auth = HallsTestServer.login();
        // Stock 2 is bought through the API before the screen opens, so the holdings menu shows
        // one stock.
        HallsTestServer.call("POST", "api/stock/buy", auth, "{\"stock_id\":2,\"quantity\":100}");
        StockActivity exchange = Robolectric.buildActivity(StockActivity.class).setup().get();
        ScreenUi.tap(exchange, "我的持仓（共1只）");
        ScreenUi.await(exchange, "长安丝绸（代码600002）");
        assertTrue(ScreenUi.text(exchange), ScreenUi.text(exchange).contains("\n持仓100股　成本"));
        ScreenUi.tap(exchange, "长安丝绸（代码600002）");
        // Tapping the holding must start the detail screen with stock_id 2.
        assertEquals(2, ScreenUi.next(exchange, StockDetailActivity.class).getIntent().getIntExtra("stock_id", 0));
        // Back returns to the exchange menu, where the delivery notes are reached.
        exchange.onBackPressed();
        ScreenUi.tap(exchange, "交割单（最近100笔）");
        ScreenUi.await(exchange, "（买-/卖+，共1笔）");
        assertTrue(ScreenUi.text(exchange), ScreenUi.text(exchange).contains("  买入长安丝绸 100股 单价"));
    }

    @Test
    public void anOrderAtThePriceFillsAtOnceAndOneBelowWaitsUntilCancelled() throws Exception {
        HallsTestServer.login();
        StockDetailActivity detail = openDetail();
        ScreenUi.tap(detail, "挂单买入（到价自动买）");
        ScreenUi.awaitDialog("市价跌到委托价就自动成交，现在市价 ");
        // A limit of 99 is expected to be met by the current market, so the order fills at once.
        ScreenUi.dialogType("99");
        ScreenUi.dialogTap("下一步");
        ScreenUi.awaitDialog("委托价 99 两/股");
        ScreenUi.dialogType("10");
        ScreenUi.dialogTap("挂单买入");
        HallsTestServer.await(() -> HallsTestServer.toast(detail).equals("挂单立即成交了（市价已满足委托价）（状态：成交）"));
        ScreenUi.await(detail, "我的持仓：10股");

        ScreenUi.tap(detail, "挂单买入（到价自动买）");
        ScreenUi.awaitDialog("现在市价 ");
        // A limit of 1 is expected to stay under the market, so the order waits.
        ScreenUi.dialogType("1");
        ScreenUi.dialogTap("下一步");
        ScreenUi.awaitDialog("委托价 1 两/股");
        ScreenUi.dialogType("100");
        ScreenUi.dialogTap("挂单买入");
        HallsTestServer.await(() -> HallsTestServer.toast(detail).endsWith("（状态：待成交）"));

        StockActivity exchange = Robolectric.buildActivity(StockActivity.class).setup().get();
        ScreenUi.tap(exchange, "我的挂单（待成交1单）");
        ScreenUi.tap(exchange, "挂单买入 九州银号（600001） 100股 委托价1两　待成交");
        ScreenUi.dialogTap("撤销");
        HallsTestServer.await(() -> HallsTestServer.toast(exchange).equals("挂单已撤销"));
        // Tapping the now-cancelled order is refused with 不用撤销, and so is tapping the filled one
        // below.
        ScreenUi.tap(exchange, "100股 委托价1两　撤销");
        assertEquals("该挂单已撤销，不用撤销", HallsTestServer.toast(exchange));
        ScreenUi.tap(exchange, "10股 委托价99两　成交 成交价");
        assertEquals("该挂单已成交，不用撤销", HallsTestServer.toast(exchange));
    }

    @Test
    public void searchFindsByPinyinInitialsAndNamesAKeywordWithoutHits() throws Exception {
        HallsTestServer.login();
        StockActivity exchange = Robolectric.buildActivity(StockActivity.class).setup().get();
        ScreenUi.tap(exchange, "搜索股票（代码/名称/拼音首字母）");
        ScreenUi.dialogType("yzyy");
        ScreenUi.dialogTap("搜索");
        ScreenUi.await(exchange, "共1只　点股票看详情\n扬州盐业（代码000003）");
        exchange.onBackPressed();
        ScreenUi.tap(exchange, "搜索股票（代码/名称/拼音首字母）");
        ScreenUi.dialogType("gzmt");
        ScreenUi.dialogTap("搜索");
        ScreenUi.await(exchange, "（没有找到「gzmt」相关的股票）");
    }

    @Test
    public void theDetailOpensTheDaysHistory() throws Exception {
        HallsTestServer.login();
        StockDetailActivity detail = openDetail();
        // Five days, and one more for each midnight that the stand-in's clock has passed since it started.
        Matcher days = Pattern.compile("历史详情（共([5-9])天，点击进入查看走势）").matcher(ScreenUi.text(detail));
        assertTrue(ScreenUi.text(detail), days.find());
        ScreenUi.tap(detail, days.group());
        StockHistoryActivity history = ScreenUi.next(detail, StockHistoryActivity.class);
        assertEquals(Integer.parseInt(days.group(1)), ((ListView) history.findViewById(R.id.stock_history_list)).getAdapter().getCount());
    }

    /**
     * Builds the adapter's view for position i without a recycled view and reads its text row.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_game_text)).getText().toString();
    }

    @Test
    public void historyShowsEachDayWithItsChangeFromThePreviousClose() {
        // Prices arrive in hundredths: close 950 shows as 9.50 and avg 1050 as 10.50. Day 2's
        // change is taken from day 1's close, 1000 to 950, giving 跌5.00%. Day 1 has no previous
        // close, so it shows no change.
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
        // One tick gives two rows: a header and the tick itself.
        assertEquals("茶叶 今日全天分时，共1点", row(list, 0));
        assertEquals(2, list.getAdapter().getCount());

        // With no extras at all the list still holds one placeholder row.
        Intent empty = new Intent(RuntimeEnvironment.getApplication(), StockTicksActivity.class);
        ListView none = Robolectric.buildActivity(StockTicksActivity.class, empty).setup().get()
                .findViewById(R.id.stock_ticks_list);
        assertEquals("（暂无分时数据，开盘后才有行情）", row(none, 0));
    }
}
