/*
 * Exercises the silver bank, the gold bank and the bill query screen against HallsTestServer.
 * Tests log in, enter amounts through the confirm dialogs, and wait for the toast and the balance
 * text the server's reply produces. Balances start at 10000 silver and 100 gold, so every expected
 * figure follows from those values. The online tests move the app's private last-send time back
 * with reflection and advance the main looper one minute, so the app's online heartbeat reports
 * that many seconds.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BankActivityTest {

    /** Types amount into the dialog that the button opens, confirms, and waits for the toast. */
    private static void amount(Activity screen, int button, String amount, String toast) throws Exception {
        // The button opens an amount dialog, which awaitDialog finds by its confirm label.
        screen.findViewById(button).performClick();
        ScreenUi.awaitDialog("确定");
        ScreenUi.dialogType(amount);
        ScreenUi.dialogTap("确定");
        // The toast comes from the server's reply, so it is polled instead of read once.
        HallsTestServer.await(() -> HallsTestServer.toast(screen).equals(toast));
    }

    @Test
    public void silverGoesIntoTheBankAndOutLessTheFeeAndTheBillsListBoth() throws Exception {
        HallsTestServer.sameDay(60); // the bills list today's moves
        HallsTestServer.login();
        BankActivity bank = Robolectric.buildActivity(BankActivity.class).setup().get();
        ScreenUi.await(bank, "当前日利率：每天 1%（普通用户）");
        // 20000 is more than the 10000 balance, so the deposit is refused.
        amount(bank, R.id.btnDeposit, "20000", "银两余额不足，无法存入");
        amount(bank, R.id.btnDeposit, "3000", "存入成功：3000 银两");
        // 10000 − 3000 leaves 7000 in hand and 3000 stored.
        ScreenUi.await(bank, "当前余额\n7000 银两\n总存储银两\n3000 银两");
        // Withdrawing 1000 at a 1% fee charges 10 and pays 990.
        amount(bank, R.id.btnWithdraw, "1000", "取出成功：到账 990 银两，手续费 10 银两");
        // 7000 + 990 = 7990 in hand; 3000 − 1000 = 2000 stored.
        ScreenUi.await(bank, "当前余额\n7990 银两\n总存储银两\n2000 银两");

        BillQueryActivity bills = Robolectric.buildActivity(BillQueryActivity.class).setup().get();
        ScreenUi.await(bills, "暂无流水记录"); // the first (gold) query's reply, before the tap's query can race it
        ScreenUi.tap(bills, "银行");
        ScreenUi.await(bills, "共 2 条，已显示 2 条");
        // (?s) lets . match newlines; the newest move, the withdrawal, is listed above the
        // deposit.
        assertTrue(ScreenUi.text(bills), ScreenUi.text(bills).matches("(?s).*取出银两\n-一千\n.*银行余额 二千\n存入银两\n\\+三千\n.*银行余额 三千.*"));
        ScreenUi.tap(bills, "银两");
        // The silver filter shows the same moves from the wallet side: the withdrawal credits 990.
        ScreenUi.await(bills, "银两银行取出（手续费 10）\n+九百九十");
        assertTrue(ScreenUi.text(bills).contains("存入银两银行\n-三千"));
    }

    private static GoldBankActivity openGoldBank() throws Exception {
        HallsTestServer.sameDay(60); // the bills list today's moves
        HallsTestServer.login();
        GoldBankActivity bank = Robolectric.buildActivity(GoldBankActivity.class).setup().get();
        // Shared start for the gold tests: once logged in, the screen shows 10000 silver and 100
        // gold.
        ScreenUi.await(bank, "当前余额：一万 银两，一百 金币");
        return bank;
    }

    @Test
    public void goldIsBorrowedAgainstAndRepaidAndTheGoldBillsListBoth() throws Exception {
        GoldBankActivity bank = openGoldBank();
        String shown = ScreenUi.text(bank);
        assertTrue(shown, shown.contains("阶梯利息：24 小时内还 一千一百 银两，之后每超 24 小时多还 一百 银两（第 2 期 一千二百，第 3 期 一千三百……）"));
        // 50 gold at 1000 silver each pays 50000; within 24 hours it costs 50 × 1100 = 55000.
        assertTrue(shown, shown.contains("你现在最多可贷 五十 金币（到账 五万 银两，24 小时内需还 五万五千 银两）"));
        bank.findViewById(R.id.btn_borrow).performClick();
        ScreenUi.awaitDialog("当前金币 一百，最多可贷 五十 金币。");
        ScreenUi.dialogType("51");
        ScreenUi.dialogTap("确定");
        // 51 is over the limit of 50, so the dialog stays open and a new amount can be typed.
        assertEquals("最多可贷 五十 金币", HallsTestServer.toast(bank));
        ScreenUi.dialogType("5");
        ScreenUi.dialogTap("确定");
        // 5 gold pledged pays 5 × 1000 = 5000 silver.
        HallsTestServer.await(() -> HallsTestServer.toast(bank).equals("贷款成功：抵押 5 金币，到账 5000 银两"));
        // 10000 + 5000 = 15000 silver; 100 − 5 = 95 gold.
        ScreenUi.await(bank, "当前余额：一万五千 银两，九十五 金币");
        // First period: 5 × 1100 = 5500, which is 10% interest.
        assertTrue(ScreenUi.text(bank).contains("现在应还：五千五百 银两（第 1 期，利息 10%）"));

        ScreenUi.tap(bank, "还贷");
        ScreenUi.awaitDialog("确认还贷 五千五百 银两（第 1 期）？还清后抵押的 五 金币退回。");
        ScreenUi.dialogTap("确认还贷");
        HallsTestServer.await(() -> HallsTestServer.toast(bank).equals("还贷成功：还 5500 银两，退回 5 金币"));
        // 15000 − 5500 = 9500 silver, and the 5 pledged gold come back to make 100.
        ScreenUi.await(bank, "当前余额：九千五百 银两，一百 金币");

        BillQueryActivity bills = Robolectric.buildActivity(BillQueryActivity.class).setup().get();
        ScreenUi.await(bills, "共 2 条，已显示 2 条");
        // With no filter, the bills list holds only the two gold moves, repayment first.
        assertTrue(ScreenUi.text(bills), ScreenUi.text(bills).matches("(?s).*还清贷款，抵押金币退回\n\\+五\n.*金币余额 一百\n贷款抵押金币\n-五\n.*金币余额 九十五.*"));
    }

    @Test
    public void goldDepositPastTheBalanceIsRefusedAndAWithdrawOfZeroTakesItAll() throws Exception {
        GoldBankActivity bank = openGoldBank();
        // 101 is more than the 100 gold held.
        amount(bank, R.id.btn_deposit, "101", "金币余额不足");
        amount(bank, R.id.btn_deposit, "10", "已存入 10 金币");
        // 10 gold × 20 silver per day = 200 a day.
        ScreenUi.await(bank, "已存入金币\n十 金币\n每天利息：二百 银两（每金币每天 二十 银两）");
        // An amount of 0 withdraws every deposited coin, here all 10.
        amount(bank, R.id.btn_withdraw, "0", "已取出 10 金币");
        ScreenUi.await(bank, "当前余额：一万 银两，一百 金币");
    }

    @Test
    public void repayingNeedsTheWholeSumInSilver() throws Exception {
        GoldBankActivity bank = openGoldBank();
        bank.findViewById(R.id.btn_borrow).performClick();
        ScreenUi.awaitDialog("确定");
        ScreenUi.dialogType("50");
        ScreenUi.dialogTap("确定");
        // Borrowing 50 gold adds 50000 silver: 60000 silver and 50 gold.
        ScreenUi.await(bank, "当前余额：六万 银两，五十 金币");
        BankActivity silver = Robolectric.buildActivity(BankActivity.class).setup().get();
        ScreenUi.await(silver, "当前日利率");
        // Depositing 55000 in the silver bank leaves 5000 in hand, less than the 55000 owed.
        amount(silver, R.id.btnDeposit, "55000", "存入成功：55000 银两");
        GoldBankActivity back = Robolectric.buildActivity(GoldBankActivity.class).setup().get();
        ScreenUi.await(back, "当前余额：五千 银两，五十 金币");
        ScreenUi.tap(back, "还贷");
        String said = HallsTestServer.toast(back);
        // The refusal also warns that the second period's sum, 50 × 1200 = 60000, applies later.
        assertTrue(said, said.startsWith("银两余额不足，需还 五万五千 银两，当前余额 五千。注意：") && said.endsWith(" 起应还额将涨到 六万 银两"));
    }

    /** The app's online heartbeat reaches the stand-in only when the server is set before the app starts. */
    @BeforeClass
    public static void serverBeforeTheApp() throws Exception {
        HallsTestServer.get();
    }

    /** The app has been in the foreground for the seconds given when its next minute's heartbeat goes out. */
    private static void online(int seconds) throws Exception {
        // Lets earlier requests finish before the clock is moved.
        HallsTestServer.settle();
        // The application's private last-send time is reached through reflection.
        java.lang.reflect.Field since = KaixinApplication.class.getDeclaredField("lastOnlineSendMs");
        since.setAccessible(true);
        // seconds * 1000L keeps the product in long arithmetic.
        since.setLong(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - seconds * 1000L);
        // Advancing 60 seconds fires the application's per-minute online heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        HallsTestServer.settle();
    }

    @Test
    public void minutesOnlineArePaidAsOnlineBillsAndTheLeftoverSecondsKept() throws Exception {
        HallsTestServer.sameDay(60); // the bills list today's moves
        HallsTestServer.login();
        BillQueryActivity bills = Robolectric.buildActivity(BillQueryActivity.class).setup().get();
        ScreenUi.await(bills, "暂无流水记录");
        // 150 seconds pays 2 full minutes at 10 silver each, which is 20; the other 30 seconds are
        // kept.
        online(150);
        ScreenUi.tap(bills, "银两");
        ScreenUi.tap(bills, "流水筛选：不含自动");
        ScreenUi.tap(bills, "流水筛选：仅小说");
        // The two filter taps change what the bills list shows before the online entry is checked.
        ScreenUi.await(bills, "在线时长 2 分钟\n+二十");
        // The 30 seconds left over and 40 more make one more minute.
        online(40);
        // Runs the query again so the second online entry is listed.
        ScreenUi.tap(bills, "查询");
        ScreenUi.await(bills, "共 2 条");
        assertTrue(ScreenUi.text(bills), ScreenUi.text(bills).matches("(?s).*在线时长 1 分钟\n\\+十\n.*在线时长 2 分钟\n\\+二十.*"));
    }

    @Test
    public void billQueryRefusesADateThatIsNotEightDigits() throws Exception {
        HallsTestServer.login();
        BillQueryActivity bills = Robolectric.buildActivity(BillQueryActivity.class).setup().get();
        ((TextView) bills.findViewById(R.id.startDateInput)).setText("2026-1");
        ScreenUi.tap(bills, "查询");
        // "2026-1" is not eight digits, so the query is refused before any request.
        assertEquals("日期格式应为 8 位数字（如 20260926）", HallsTestServer.toast(bills));
    }
}
