/*
 * Drives the pay screen under Robolectric in chest and gold modes, and the recharge admin screen,
 * for a freshly logged-in player. It checks the quantity limits, that a placed order stays unpaid,
 * and what the server's pay page says about it. open() logs in and builds PayActivity with a
 * "mode" extra. order() types a quantity into the screen's first EditText and taps a button by its
 * label. page() fetches a URL's body, so the pay address is checked over HTTP outside the app.
 */
package com.lanterel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

    /**
     * Login comes before setup(), which runs the activity through create, start and resume, so the
     * screen starts with a session.
     */
    private static PayActivity open(String mode) throws Exception {
        HallsTestServer.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null; the loop
     * condition also ends at once for a view that is not a ViewGroup.
     */
    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = input(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void order(Activity pay, String quantity, String button) throws InterruptedException {
        // With no EditText on the screen input() returns null and this line throws a
        // NullPointerException.
        input(pay.getWindow().getDecorView()).setText(quantity);
        ScreenUi.tap(pay, button);
    }

    @Test
    public void aChestOrderIsCreatedAndTheBillingStandInLeavesItUnpaid() throws Exception {
        PayActivity pay = open("chest");
        ScreenUi.await(pay, "本月购买上限 10 个，本月已经购买 0 个，还可以购买 10 个");
        assertTrue(ScreenUi.text(pay).contains("银两宝箱，价格 6 元，固定开出银两 一万"));
        ScreenUi.tap(pay, "微信支付");
        // 11 is one more than the 10 still allowed this month, so the screen refuses it with the
        // limit message.
        order(pay, "11", "确认下单并生成微信收款码");
        ScreenUi.await(pay, "状态：购买数量不能超过本月剩余可购买数量 10 个");

        order(pay, "1", "确认下单并生成微信收款码");
        ScreenUi.awaitDialog("状态：订单 ");
        // The next poll, 3 s later, finds the order still unpaid, and the screen keeps waiting.
        ScreenUi.awaitDialog("状态：等待付款（订单 ");
        assertFalse(ScreenUi.text(pay).contains("购买成功"));
        // 复制网址 copies the full address of the pay page, which a browser opens without the app.
        ScreenUi.dialogTap("复制网址");
        String copied = ((android.content.ClipboardManager) pay.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied address is the assertion message, so a failure shows it.
        assertTrue(copied, copied.startsWith(HallsTestServer.get() + "pay/page/P"));
        assertTrue(page(copied), page(copied).contains("尚未支付：本环境没有支付服务，无法付款"));
    }

    private static String page(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anAlipayOrderOpensItsPayPageWhichSaysItIsUnpaid() throws Exception {
        PayActivity pay = open("gold");
        ScreenUi.await(pay, "充值比例：1 元 = 100 金币");
        // 0 lies below the 1 to 500 range, so the screen shows the range message instead of
        // ordering.
        order(pay, "0", "确认下单并打开支付宝付款");
        ScreenUi.await(pay, "状态：金币购买金额必须是 1 到 500 之间的整数（元），1元=100金币");
        order(pay, "6", "确认下单并打开支付宝付款");
        // Polls until the screen records an activity start; peek leaves the recorded intent in
        // place.
        HallsTestServer.await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        WebViewActivity page = ScreenUi.next(pay, WebViewActivity.class);
        String path = page.getIntent().getStringExtra("path");
        assertTrue(path, path.startsWith(HallsTestServer.get() + "pay/page/"));
        assertTrue(page(path), page(path).contains("尚未支付：本环境没有支付服务，无法付款"));
        ScreenUi.await(pay, "状态：等待付款（订单 ");
    }

    @Test
    public void rechargeAdminShowsNoEntryToAnAccountWithoutAgentRights() throws Exception {
        HallsTestServer.login();
        RechargeConfirmActivity admin = Robolectric.buildActivity(RechargeConfirmActivity.class).setup().get();
        ScreenUi.await(admin, "未获得充值、授权或宝箱发放权限，无法使用本页功能");
        // An account without these rights does not see the first section.
        assertFalse(ScreenUi.text(admin).contains("1. 银两充值"));
    }
}
