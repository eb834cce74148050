package com.lanterel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

    private static final String CHESTS = "{\"channels\":[\"qr\"],\"chests\":[{\"product_id\":1,\"name\":\"银两宝箱\",\"price\":\"6\","
            + "\"coin_type\":\"silver\",\"amount\":10000,\"float_percent\":0}],\"quota\":{\"limit\":10,\"used\":2,\"remain\":8";

    private static PayActivity openChests(String seed) throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/pay/products", auth, seed);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("mode", "chest");
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = input(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void order(Activity pay, String quantity) throws InterruptedException {
        input(pay.getWindow().getDecorView()).setText(quantity);
        ScreenUi.tap(pay, "确认下单并生成微信收款码");
    }

    @Test
    public void aChestOrderIsCreatedAndTheBillingStandInLeavesItUnpaid() throws Exception {
        PayActivity pay = openChests(CHESTS + "}}");
        ScreenUi.await(pay, "本月购买上限 10 个，本月已经购买 2 个，还可以购买 8 个");
        assertTrue(ScreenUi.text(pay).contains("银两宝箱，价格 6 元，固定开出银两 一万"));
        order(pay, "9");
        ScreenUi.await(pay, "状态：购买数量不能超过本月剩余可购买数量 8 个");

        order(pay, "1");
        ScreenUi.awaitDialog("状态：订单 ");
        // The next poll, 3 s later, finds the order still unpaid, and the screen keeps waiting.
        ScreenUi.awaitDialog("状态：等待付款（订单 ");
        assertFalse(ScreenUi.text(pay).contains("购买成功"));
    }

    @Test
    public void aFrozenMonthRefusesToOrder() throws Exception {
        PayActivity pay = openChests(CHESTS + ",\"frozen\":true,\"freeze_reason\":\"退款过多\"}}");
        ScreenUi.await(pay, "状态：本月购买已冻结，无法下单。原因：退款过多");
        order(pay, "1");
        HallsTestServer.toast(pay);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rechargeAdminShowsNoEntryToAnAccountWithoutAgentRights() throws Exception {
        HallsTestServer.login();
        RechargeConfirmActivity admin = Robolectric.buildActivity(RechargeConfirmActivity.class).setup().get();
        ScreenUi.await(admin, "未获得充值、授权或宝箱发放权限，无法使用本页功能");
        assertFalse(ScreenUi.text(admin).contains("1. 银两充值"));
    }
}
