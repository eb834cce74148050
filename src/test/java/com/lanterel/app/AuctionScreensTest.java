package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuctionScreensTest {

    private static final String JADE = "{\"id\":3,\"title\":\"玉如意\",\"status\":\"ongoing\",\"current_price\":100,\"start_price\":50,"
            + "\"increment\":10,\"bid_count\":2,\"current_bidder_name\":\"阿福\",\"end_time\":\"2099-01-01 00:00:00\","
            + "\"participant_rule\":\"newbie\",\"participant_rule_text\":\"仅限新人\",\"can_bid\":false}";

    private static AuctionDetailActivity openDetail(String auth, String seed) throws Exception {
        HallsTestServer.call("POST", "api/auction/seed", auth, seed);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuctionDetailActivity.class).putExtra("auction_id", 3);
        return Robolectric.buildActivity(AuctionDetailActivity.class, intent).setup().get();
    }

    @Test
    public void hallListsOngoingBeforeFinishedAndOpensTheTappedOne() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/auction/seed", auth, "{\"ongoing\":[" + JADE + "],\"finished\":[{\"id\":4,\"title\":\"古画\","
                + "\"status\":\"settled\",\"current_price\":900,\"winner_name\":\"小李\",\"end_time\":\"2026-01-01 00:00:00\"}]}");
        AuctionActivity hall = Robolectric.buildActivity(AuctionActivity.class).setup().get();
        ScreenUi.await(hall, "古画");
        String shown = ScreenUi.text(hall);
        assertTrue(shown, shown.indexOf("玉如意") < shown.indexOf("古画"));
        assertTrue(shown, shown.contains("当前价 100 银两\n加价 +10"));
        assertTrue(shown, shown.contains("领先：阿福"));
        assertTrue(shown, shown.contains("参与规则：仅限新人（你不可出价）"));
        assertTrue(shown, shown.contains("已成交"));
        assertTrue(shown, shown.contains("得主：小李"));

        // The row finds its position through the list, so it is tapped as the list laid it out.
        android.widget.ListView list = hall.findViewById(R.id.auction_list_view);
        list.getChildAt(0).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(hall).getNextStartedActivity();
        assertEquals(AuctionDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("auction_id", 0));
    }

    @Test
    public void myBidsTabSaysSoWhenNoBidWasMade() throws Exception {
        HallsTestServer.login();
        AuctionActivity hall = Robolectric.buildActivity(AuctionActivity.class).setup().get();
        ScreenUi.await(hall, "暂无拍卖商品，等待管理员上架～");
        ScreenUi.tap(hall, "我的出价");
        ScreenUi.await(hall, "你还没有出过价");
    }

    @Test
    public void aBidBelowTheNextStepIsRefusedAndOneAboveIsSent() throws Exception {
        String auth = HallsTestServer.login();
        AuctionDetailActivity detail = openDetail(auth, "{\"item\":" + JADE + ",\"my_deposit\":0,"
                + "\"bids\":[{\"user_name\":\"阿福\",\"amount\":100,\"time\":\"10:00\"}]}");
        ScreenUi.await(detail, "阿福 出价 100 银两  ·  10:00");
        ScreenUi.tap(detail, "我要出价（≥ 110）");
        ScreenUi.awaitDialog("你的出价须 ≥ 110 银两");
        ScreenUi.dialogType("105");
        ScreenUi.dialogTap("确认出价");
        assertEquals("出价须 ≥ 110 银两", HallsTestServer.toast(detail));

        ScreenUi.dialogType("120");
        ScreenUi.dialogTap("确认出价");
        HallsTestServer.await(() -> HallsTestServer.toast(detail).equals("出价成功！保证金已冻结"));
        JsonObject bid = HallsTestServer.call("GET", "api/auction/bid", auth, "").getAsJsonObject("data");
        assertEquals(120, bid.get("amount").getAsInt());
    }

    @Test
    public void aUserOutsideTheRuleIsToldWhyInsteadOfBidding() throws Exception {
        String auth = HallsTestServer.login();
        AuctionDetailActivity detail = openDetail(auth, "{\"item\":" + JADE + ",\"can_bid\":false,\"bid_block_reason\":\"仅限VIP出价\"}");
        ScreenUi.tap(detail, "无法出价（不符合参与规则）");
        ScreenUi.awaitDialog("仅限VIP出价");
        assertTrue(ScreenUi.dialogText().contains("无法出价"));
    }
}
