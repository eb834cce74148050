/*
 * Drives the auction hall, lot detail and bill screens under Robolectric against HallsTestServer,
 * using ScreenUi to wait for screen text and to tap. Each HallsTestServer.login makes a new
 * account the app's logged-in player and returns its token with a "Bearer " prefix. A test
 * therefore switches players by logging in again or by saving a token back into Prefs. Lots
 * persist across accounts, so one player's bid shows on another player's screen.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuctionScreensTest {

    /** Opens the hall's first lot (the lots are shared by every account) as the logged-in player. */
    private static AuctionDetailActivity openFirstLot() throws Exception {
        AuctionActivity hall = Robolectric.buildActivity(AuctionActivity.class).setup().get();
        ScreenUi.await(hall, "夜明珠");
        ((android.widget.ListView) hall.findViewById(R.id.auction_list_view)).getChildAt(0).performClick();
        AuctionDetailActivity detail = ScreenUi.next(hall, AuctionDetailActivity.class);
        ScreenUi.await(detail, "我要出价（≥ ");
        return detail;
    }

    /** The least bid that the screen asks for now. */
    private static long minBid(Activity detail) {
        // The least bid is read from the button label, so a label ending in "≥ 5000）" gives 5000.
        Matcher m = Pattern.compile("我要出价（≥ (\\d+)）").matcher(ScreenUi.text(detail));
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    private static void bid(long amount) throws InterruptedException {
        // The bid dialog may not be showing yet when this is called, so it is awaited before the
        // amount is typed.
        ScreenUi.awaitDialog("确认出价");
        ScreenUi.dialogType(String.valueOf(amount));
        ScreenUi.dialogTap("确认出价");
    }

    @Test
    public void aSecondPlayersHigherBidLeadsAndReturnsMyDeposit() throws Exception {
        String me = HallsTestServer.login();
        String myName = Prefs.getUsername(RuntimeEnvironment.getApplication());
        AuctionDetailActivity detail = openFirstLot();
        long first = minBid(detail);
        ScreenUi.tap(detail, "我要出价（≥ ");
        // One below the minimum is refused with a toast that names the minimum.
        bid(first - 1);
        assertEquals("出价须 ≥ " + first + " 银两", HallsTestServer.toast(detail));
        // A bid of 20000 is more than the account holds, so its deposit cannot be frozen and an
        // error dialog appears instead of the success toast.
        bid(20000);
        ScreenUi.awaitDialog("银两不足，无法冻结 20000 银两保证金");
        ScreenUi.dialogTap("好的");
        ScreenUi.tap(detail, "我要出价（≥ ");
        bid(first);
        HallsTestServer.await(() -> HallsTestServer.toast(detail).equals("出价成功！保证金已冻结"));
        ScreenUi.await(detail, "你当前领先");
        assertTrue(ScreenUi.text(detail).contains(first + " 银两\n"));
        // The whole bid is frozen as a deposit from a starting balance of 10000, so a first bid of
        // 5000 would leave 5000.
        assertEquals(10000 - first, HallsTestServer.call("GET", "api/me", me, "").getAsJsonObject("data").get("silver_balance").getAsLong());

        // Logging in again switches the app to a new account, the rival.
        HallsTestServer.login();
        String rival = Prefs.getUsername(RuntimeEnvironment.getApplication());
        AuctionDetailActivity other = openFirstLot();
        assertTrue(ScreenUi.text(other).contains("领先：" + myName));
        long second = minBid(other);
        ScreenUi.tap(other, "我要出价（≥ ");
        bid(second);
        HallsTestServer.await(() -> HallsTestServer.toast(other).equals("出价成功！保证金已冻结"));

        // Prefs stores the token without its Bearer prefix, so this makes the first player current
        // again before the hall is rebuilt.
        Prefs.save(RuntimeEnvironment.getApplication(), me.substring("Bearer ".length()), myName);
        AuctionActivity hall = Robolectric.buildActivity(AuctionActivity.class).setup().get();
        ScreenUi.tap(hall, "我的出价");
        ScreenUi.await(hall, "领先：" + rival);
        BillQueryActivity bills = Robolectric.buildActivity(BillQueryActivity.class).setup().get();
        ScreenUi.tap(bills, "银两");
        // Being outbid returns the whole deposit, and the bill shows the amount in Chinese
        // numerals.
        ScreenUi.await(bills, "拍卖被反超，保证金退回：夜明珠\n+" + JsonUtils.toChineseNumber(first) + "\n");
        assertEquals(10000, HallsTestServer.call("GET", "api/me", me, "").getAsJsonObject("data").get("silver_balance").getAsLong());
    }

    @Test
    public void anOpenHallCountsTheBiddersOfTheOtherPlayersBidsAtOnce() throws Exception {
        String first = HallsTestServer.login(), second = HallsTestServer.login();
        String watcher = HallsTestServer.login();
        // The watcher logged in last, so the hall is opened as that player, and its id is what
        // awaitOnline checks.
        int id = HallsTestServer.call("GET", "api/me", watcher, "").getAsJsonObject("user").get("id").getAsInt();
        AuctionActivity hall = Robolectric.buildActivity(AuctionActivity.class).setup().get();
        ScreenUi.await(hall, "汗血宝马");
        HallsTestServer.awaitOnline(watcher, id); // the hall's auction socket connects
        // These are three bids by two accounts, and the hall must count distinct bidders, so it
        // shows 2 rather than 3.
        HallsTestServer.call("POST", "api/auction/bid", first, "{\"auction_id\":2,\"amount\":5500}");
        HallsTestServer.call("POST", "api/auction/bid", second, "{\"auction_id\":2,\"amount\":6000}");
        HallsTestServer.call("POST", "api/auction/bid", first, "{\"auction_id\":2,\"amount\":6500}");
        // The main looper's clock stands still, so the hall's 15 s poll can't be what shows it.
        long end = System.currentTimeMillis() + 10000;
        while (!ScreenUi.text(hall).contains("当前价 6500 银两\n加价 +500\n") && System.currentTimeMillis() < end) {
            // Idling runs whatever has been posted to the main thread, such as screen updates from
            // the socket, and the real sleep gives other threads time to deliver.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // (?s) lets the pattern span lines, and exactly one line of any text sits between the
        // increment and the bidder count.
        assertTrue(ScreenUi.text(hall), ScreenUi.text(hall).matches("(?s).*当前价 6500 银两\n加价 \\+500\n[^\n]*\n2 人出价\n.*"));
    }

    @Test
    public void theHallListsTheLotsAndMyBidsSaysSoWhenNoBidWasMade() throws Exception {
        HallsTestServer.login();
        AuctionActivity hall = Robolectric.buildActivity(AuctionActivity.class).setup().get();
        ScreenUi.await(hall, "汗血宝马");
        assertTrue(ScreenUi.text(hall), ScreenUi.text(hall).contains("加价 +500"));
        ScreenUi.tap(hall, "我的出价");
        // A freshly logged-in account has placed no bids, so the My bids tab shows its empty-state
        // text.
        ScreenUi.await(hall, "你还没有出过价");
    }
}
