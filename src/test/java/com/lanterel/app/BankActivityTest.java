package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankActivityTest {

    @Test
    public void showsTheRateTheServerKeepsForTheAccount() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/bank/seed", auth,
                "{\"enabled\":true,\"amount\":5000,\"silver_balance\":20000,\"rate\":2,\"is_authorized\":true}");
        BankActivity activity = Robolectric.buildActivity(BankActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.bankStatus);
        HallsTestServer.await(() -> status.getText().toString().startsWith("当前日利率"));
        assertEquals("当前日利率：每天 2%（授权用户）", status.getText().toString());
    }

    @Test
    public void aBankTheServerHasNotOpenedSaysSo() throws Exception {
        HallsTestServer.login();
        BankActivity activity = Robolectric.buildActivity(BankActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.bankStatus);
        HallsTestServer.await(() -> !status.getText().toString().equals("加载中..."));
        assertEquals("银两银行暂未开启", status.getText().toString());
    }

    private static final String GOLD_BANK = "{\"silver_balance\":500,\"gold_balance\":30,"
            + "\"gold_bank\":{\"enabled\":true,\"coins\":50,\"daily_silver_per_coin\":20,\"next_accrual_at\":\"2026-12-17 10:00\"},"
            + "\"loan\":{\"enabled\":true,\"silver_per_gold\":1000,\"interest_pct\":10,\"step_hours\":24,\"max_borrowable_gold\":30";

    private static GoldBankActivity openGoldBank(String seed) throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/bank/seed", auth, seed);
        GoldBankActivity bank = Robolectric.buildActivity(GoldBankActivity.class).setup().get();
        ScreenUi.await(bank, "当前余额：五百 银两，三十 金币");
        return bank;
    }

    @Test
    public void goldBankWorksOutTheDailyInterestAndTheLoanSteps() throws Exception {
        String shown = ScreenUi.text(openGoldBank(GOLD_BANK + "}}"));
        assertTrue(shown, shown.contains("每天利息：一千 银两（每金币每天 二十 银两），直接打进当前余额"));
        assertTrue(shown, shown.contains("阶梯利息：24 小时内还 一千一百 银两，之后每超 24 小时多还 一百 银两（第 2 期 一千二百，第 3 期 一千三百……）"));
        assertTrue(shown, shown.contains("你现在最多可贷 三十 金币（到账 三万 银两，24 小时内需还 三万三千 银两）"));
    }

    @Test
    public void goldBankDepositSendsTheTypedCoins() throws Exception {
        GoldBankActivity bank = openGoldBank(GOLD_BANK + "}}");
        ScreenUi.tap(bank, "存入金币");
        ScreenUi.awaitDialog("当前金币余额 三十 金币（从金币余额转出）");
        ScreenUi.dialogType("10");
        ScreenUi.dialogTap("确定");
        HallsTestServer.await(() -> HallsTestServer.toast(bank).equals("ok"));
        assertEquals(10, HallsTestServer.call("GET", "api/gold/bank_deposit", JsonUtils.buildAuthHeader(bank), "")
                .getAsJsonObject("data").get("coins").getAsInt());
    }

    @Test
    public void goldBankWithdrawOfZeroTakesTheWholeDeposit() throws Exception {
        GoldBankActivity bank = openGoldBank(GOLD_BANK + "}}");
        ScreenUi.tap(bank, "取出金币");
        ScreenUi.awaitDialog("当前存 五十 金币，留空或填 0 表示全部取出");
        ScreenUi.dialogType("0");
        ScreenUi.dialogTap("确定");
        HallsTestServer.await(() -> HallsTestServer.toast(bank).equals("ok"));
        assertEquals(50, HallsTestServer.call("GET", "api/gold/bank_withdraw", JsonUtils.buildAuthHeader(bank), "")
                .getAsJsonObject("data").get("coins").getAsInt());
    }

    @Test
    public void goldBankRefusesALoanAboveTheLimit() throws Exception {
        GoldBankActivity bank = openGoldBank(GOLD_BANK + "}}");
        bank.findViewById(R.id.btn_borrow).performClick();
        ScreenUi.awaitDialog("当前金币 三十，最多可贷 三十 金币。");
        ScreenUi.dialogType("31");
        ScreenUi.dialogTap("确定");
        assertEquals("最多可贷 三十 金币", HallsTestServer.toast(bank));
    }

    @Test
    public void goldBankRepayNeedsTheWholeSumInSilver() throws Exception {
        GoldBankActivity bank = openGoldBank(GOLD_BANK + ",\"active\":{\"gold_coins\":5,\"silver_amount\":5000,\"repay_amount\":5500,\"period\":1}}}");
        ScreenUi.await(bank, "当前贷款：抵押 五 金币，到账 五千 银两");
        assertTrue(ScreenUi.text(bank).contains("现在应还：五千五百 银两（第 1 期，利息 10%）"));
        ScreenUi.tap(bank, "还贷");
        assertEquals("银两余额不足，需还 五千五百 银两，当前余额 五百", HallsTestServer.toast(bank));
    }

    @Test
    public void billQueryListsGoldRecordsAndEachAccountHasItsOwn() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/gold/transactions", auth,
                "{\"description\":\"签到奖励\",\"amount\":100,\"balance_after\":1100,\"create_time\":\"2026-12-16 10:00\"}");
        BillQueryActivity bills = Robolectric.buildActivity(BillQueryActivity.class).setup().get();
        ScreenUi.await(bills, "共 1 条，已显示 1 条");
        assertTrue(ScreenUi.text(bills), ScreenUi.text(bills).contains("签到奖励\n+一百\n2026-12-16 10:00　金币余额 一千一百"));
        ScreenUi.tap(bills, "银行");
        ScreenUi.await(bills, "暂无流水记录");
    }

    @Test
    public void billQueryRefusesADateThatIsNotEightDigits() throws Exception {
        HallsTestServer.login();
        BillQueryActivity bills = Robolectric.buildActivity(BillQueryActivity.class).setup().get();
        ((TextView) bills.findViewById(R.id.startDateInput)).setText("2026-1");
        ScreenUi.tap(bills, "查询");
        assertEquals("日期格式应为 8 位数字（如 20260926）", HallsTestServer.toast(bills));
    }
}
