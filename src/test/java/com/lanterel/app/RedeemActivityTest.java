/*
 * Redeems a code on the redeem screen: confirming with an empty field asks for a code, the first
 * entry pays 2000 silver, and entering the same code again is refused.
 */
package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {

    @Test
    public void aCodeIsNeededThenRedeemed() throws Exception {
        HallsTestServer.login();
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        ScreenUi.tap(redeem, "兑换码");
        ScreenUi.tap(redeem, "确定兑换");
        ScreenUi.await(redeem, "请输入兑换码");
        ScreenUi.type(redeem, "请输入兑换码", "newbie2026");
        ScreenUi.tap(redeem, "确定兑换");
        ScreenUi.await(redeem, "✅ 兑换成功：获得 银两 ×2000");
        // The same code typed a second time meets the already-redeemed refusal.
        ScreenUi.type(redeem, "请输入兑换码", "newbie2026");
        ScreenUi.tap(redeem, "确定兑换");
        ScreenUi.await(redeem, "❌ 该兑换码已经兑换过了");
    }
}
