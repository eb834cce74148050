/*
 * Ann sends three roses to Bob through the gift helpers; Ann's log opens on the received tab,
 * which is empty, and the sent tab shows the gift. As Bob, the log shows who sent it and that it
 * came from chat, and the warehouse sells two of the three at the 90 recycle price, which raises
 * his balance.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Gift log: a gift sent by one player shows in both players' logs, and the receiver sells it from the warehouse. */
@RunWith(RobolectricTestRunner.class)
public class GiftLogActivityTest {

    @Test
    public void aSentGiftIsLoggedOnBothSidesAndSoldFromTheReceiversWarehouse() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User ann = ChatActivityTest.login();
        AppCompatActivity host = GiftSuppressionTest.host();
        // Row 0 of the gift list is 玫瑰; the quantity sent is 3.
        GiftSuppressionTest.send(host, ann, bob.id, 0, "3");
        HallsTestServer.await(() -> HallsTestServer.toast(host).startsWith("赠送成功"));
        GiftLogActivity sent = Robolectric.buildActivity(GiftLogActivity.class).setup().get();
        ScreenUi.await(sent, "暂无收到的礼物记录");
        ScreenUi.tap(sent, "送出的");
        ScreenUi.await(sent, "送给 " + bob.name + "：玫瑰 ×3");

        ChatActivityTest.use(bob);
        GiftLogActivity log = Robolectric.buildActivity(GiftLogActivity.class).setup().get();
        ScreenUi.await(log, ann.name + " 送我：玫瑰 ×3\n聊天赠送");
        PlayerWarehouseActivity warehouse = Robolectric.buildActivity(PlayerWarehouseActivity.class).setup().get();
        ScreenUi.tap(warehouse, "收到的礼物（1）");
        ScreenUi.tap(warehouse, "玫瑰  ×3   （回收价 90/个）");
        ScreenUi.dialogType("2");
        ScreenUi.dialogTap("出售");
        // Two roses at 90 each bring 180.
        ScreenUi.await(warehouse, "卖出 玫瑰 ×2，获得 180 银两");
        ScreenUi.await(warehouse, "玫瑰  ×1   （回收价 90/个）");
        // Bob's balance is the 10000 start plus the 180 from the sale.
        assertEquals(10180, HallsTestServer.call("GET", "api/silver/balance", bob.auth, "").getAsJsonObject("data").get("balance").getAsInt());
    }
}
