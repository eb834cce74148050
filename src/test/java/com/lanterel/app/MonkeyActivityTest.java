/*
 * Tests log in through HallsTestServer, read and change server state with its call requests, and
 * poll with its await until the screen or a wallet reaches the expected text or number. Bets are
 * placed only after awaitBetting sees at least six seconds left in the round. bigBetSettles holds
 * the 100-silver bet on 大 and its settlement checks, shared by the system-table test and the room
 * test. Wallet figures rest on each login starting at 10000 silver, which the tests assert.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The dice game (压大小): a bet at the system table, a bet in a banker's room, joining one from its banner, and opening one as banker. */
@RunWith(RobolectricTestRunner.class)
public class MonkeyActivityTest {

    /**
     * Reads the current text of a TextView by id; callers poll it through await because the screen
     * changes as server replies arrive.
     */
    private static String text(MonkeyActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the start of a round (the rooms share the system tables' clock), so that a bet lands before betting ends. */
    private static void awaitBetting(String auth) throws InterruptedException {
        // bet_end is in epoch seconds, so it is compared with the current time in whole seconds;
        // with bet_end 1000 the poll passes at 994 and keeps waiting at 995.
        HallsTestServer.await(() -> {
            try {
                JsonObject r = HallsTestServer.call("GET", "api/game/monkey_round?game_mode=one&coin_type=silver", auth, "").getAsJsonObject("data");
                return r.get("bet_end").getAsLong() - System.currentTimeMillis() / 1000 >= 6;
            } catch (Exception e) {
                // Turns the checked exception from call into an AssertionError, so the lambda
                // compiles and a broken request fails the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theSystemTableKeepsToTheLimitAndSettlesTheBetByTheDie() throws Exception {
        String auth = HallsTestServer.login();
        awaitBetting(auth);
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        // The six-point card switches the screen to the system table, titled 六点下注.
        a.findViewById(R.id.six_point_card).performClick();
        assertEquals("六点下注", text(a, R.id.title_text));
        HallsTestServer.await(() -> text(a, R.id.bet_countdown_text).startsWith("下注时间"));

        // The first button in the first row of dice_button_container is the 大 bet, as the 押大 row
        // that bigBetSettles expects shows.
        View big = ((LinearLayout) ((ViewGroup) a.findViewById(R.id.dice_button_container)).getChildAt(0)).getChildAt(0);
        EditText amount = a.findViewById(R.id.amount_input);
        amount.setText("5");
        big.performClick();
        // The toast for a stake of 5, below the minimum, is asserted right after the click, while
        // the 银两不足 reply for 20000 has to be awaited.
        assertEquals("单次下注不能低于 10 银两", HallsTestServer.toast(a));
        amount.setText("20000");
        big.performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("银两不足"));
        // The balance is still 10000 here because both earlier bets were refused, which
        // bigBetSettles needs for its 10100 or 9900 check.
        boolean won = bigBetSettles(a, big, auth);
        // Once the round is over, 记录 lists it with what the system won or lost on it.
        HallsTestServer.await(() -> text(a, R.id.bet_countdown_text).startsWith("下注时间"));
        a.findViewById(R.id.history_button).performClick();
        ScreenUi.awaitDialog("六点开奖记录");
        // The history row gives the system's side: if the player's 大 won, the system 输 (lost) 一百;
        // otherwise it 赢 (won) 一百.
        assertTrue(ScreenUi.dialogText(), ScreenUi.dialogText().contains("\n系统开点 · 系统" + (won ? "输" : "赢") + " 一百 两\n"));
    }

    @Test
    public void aPlayerSeesABankersRoomAndTheBankerPaysOrKeepsTheStake() throws Exception {
        String banker = HallsTestServer.login();
        // The banker's room is opened straight through the API with a 5000 stake, which leaves the
        // banker with 5000 in the wallet.
        HallsTestServer.call("POST", "api/game/monkey_room_open", banker, "{\"max_bet\":5000,\"mode\":\"system\",\"max_rounds\":10,\"coin_type\":\"silver\"}");
        String bankerName = HallsTestServer.call("GET", "api/me", banker, "").getAsJsonObject("data").get("username").getAsString();
        String auth = HallsTestServer.login();
        awaitBetting(auth);
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        a.findViewById(R.id.room_card).performClick();
        // The room list row names the banker and the room's mode, and tapping it joins the room.
        ScreenUi.tap(a, "庄家：" + bankerName + "（系统）");
        HallsTestServer.await(() -> text(a, R.id.banker_info_text).startsWith("庄家："));
        assertEquals("庄家：" + bankerName + " ｜ 最高赔付 5000 两 ｜ 系统", text(a, R.id.banker_info_text));
        HallsTestServer.await(() -> text(a, R.id.bet_countdown_text).startsWith("下注时间"));

        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.dice_button_container)).getChildAt(1);
        EditText amount = a.findViewById(R.id.amount_input);
        // A 1001 stake on the first button of the second row is refused, and the reply quotes the
        // 5000 the banker can still pay this round.
        amount.setText("1001");
        row.getChildAt(0).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("庄家可赔付额度不足，本局最多还能赔 5000 银两"));
        View big = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.dice_button_container)).getChildAt(0)).getChildAt(0);
        // The player's 100 on 大 either comes out of the banker's stake or is added to it.
        boolean won = bigBetSettles(a, big, auth);
        a.findViewById(R.id.members_button).performClick();
        // The member dialog counts the banker and this player, so its title reads 2 people.
        ScreenUi.awaitDialog("当前房间共2人");
        String me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("data").get("username").getAsString();
        String members = ScreenUi.dialogText();
        assertTrue(members, members.contains(". " + bankerName + "（庄家）\n") && members.contains(". " + me + "\n"));
        ScreenUi.dialogTap("关闭");
        // Closing refunds what is left of the stake: 5000 − 100 = 4900 after the player wins, 5000
        // + 100 = 5100 after a loss. The banker's wallet then ends at 5000 + 4900 = 9900 or 5000 +
        // 5100 = 10100.
        assertEquals("房间已关闭，退还 " + (won ? 4900 : 5100) + " 银两", HallsTestServer.call("GET", "api/game/monkey_room_close", banker, "").get("message").getAsString());
        assertEquals(won ? 9900 : 10100, SscBetActivityTest.silver(banker));
    }

    @Test
    public void aBankerOpensARoomWithTheStakeSetsThePointAndGetsWhatIsLeftBack() throws Exception {
        String auth = HallsTestServer.login();
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        a.findViewById(R.id.banker_card).performClick();
        assertEquals("你当前没有开放房间", text(a, R.id.banker_status_text));
        // A 500 stake is under the 1000 minimum, so no room is opened.
        openRoom(a, "500", "10");
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("最高赔付不能低于 1000 银两"));
        // A 20000 stake is more than the account's 10000, so this is refused too; the 5000
        // asserted later shows that neither attempt charged anything.
        openRoom(a, "20000", "10");
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("银两不足，坐庄需要 20000 银两"));
        openRoom(a, "5000", "400");
        // Asking for 400 rounds opens the room capped at 300 rounds, and the 5000 stake is taken
        // from the wallet.
        assertEquals("超过服务器上限，已按上限 300 轮开房", HallsTestServer.toast(a));
        String player = HallsTestServer.login();
        // Manual mode makes the banker pick the round's point; the regex accepts 6 to 19 seconds
        // left in which to pick it.
        HallsTestServer.await(() -> text(a, R.id.pick_status_text).matches("请设置本期点数（剩 ([6-9]|1\\d) 秒）"));
        assertEquals("坐庄设点数", text(a, R.id.title_text));
        assertEquals(5000, SscBetActivityTest.silver(auth));

        // btn_num3 sets this round's point to 3.
        a.findViewById(R.id.btn_num3).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("你成功下注了 3 点"));
        String room = HallsTestServer.call("GET", "api/game/monkey_rooms?coin_type=silver", auth, "").getAsJsonObject("data").get("my_room_id").getAsString();
        // The second player bets 100 on p3 and 100 on 大 straight through the API, in the banker's
        // room.
        for (String choice : new String[]{"p3", "big"}) {
            HallsTestServer.call("POST", "api/game/monkey_bet", player, "{\"choice\":\"" + choice + "\",\"bet\":100,\"room_id\":" + room + "}");
        }
        // The player ends at 10400, a net gain of 400 that is paid from the banker's stake.
        HallsTestServer.await(() -> {
            try {
                return SscBetActivityTest.silver(player) == 10400;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        a.findViewById(R.id.exit_button).performClick();
        ScreenUi.dialogTap("确定退出");
        // The refund is the stake less that payout, 5000 − 400 = 4600, so the wallet returns to
        // 5000 + 4600 = 9600.
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("房间已关闭，退还 4600 银两"));
        assertEquals("坐庄", text(a, R.id.title_text));
        assertEquals(9600, SscBetActivityTest.silver(auth));
    }

    @Test
    public void theBannersJoinEntersTheBankersRoom() throws Exception {
        String banker = HallsTestServer.login();
        int room = HallsTestServer.call("POST", "api/game/monkey_room_open", banker, "{\"max_bet\":3000,\"mode\":\"system\",\"max_rounds\":10,\"coin_type\":\"silver\"}")
                .getAsJsonObject("data").get("room_id").getAsInt();
        String bankerName = HallsTestServer.call("GET", "api/me", banker, "").getAsJsonObject("data").get("username").getAsString();
        HallsTestServer.login();
        // What the banner's 立即前往 starts (InvitePopup.openTarget).
        Intent banner = new Intent(RuntimeEnvironment.getApplication(), MonkeyActivity.class).putExtra("coin_type", "silver").putExtra("auto_room_id", room);
        // auto_room_id makes the screen join that room by itself, with no tap on the room list.
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class, banner).setup().get();
        HallsTestServer.settle(); // the system table's first round, before the join 600 ms on (a later one leaves the room)
        HallsTestServer.await(() -> text(a, R.id.banker_info_text).startsWith("庄家："));
        assertEquals("与庄家对战", text(a, R.id.title_text));
        assertEquals("庄家：" + bankerName + " ｜ 最高赔付 3000 两 ｜ 系统", text(a, R.id.banker_info_text));
        assertTrue(a.findViewById(R.id.dice_button_container).isShown());
        // The joining player sees the betting buttons but not the room chat button or the member
        // button.
        assertFalse(a.findViewById(R.id.room_chat_button).isShown() || a.findViewById(R.id.banker_members_button).isShown());
    }

    @Test
    public void theBankerReachesHisRoomChatFromHisScreen() throws Exception {
        String auth = HallsTestServer.login();
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        a.findViewById(R.id.banker_card).performClick();
        ScreenUi.tap(a, "房间聊天");
        // While no room is open, the chat button only answers with a toast.
        assertEquals("当前没有正在营业的房间", HallsTestServer.toast(a));
        openRoom(a, "2000", "10");
        HallsTestServer.await(() -> text(a, R.id.title_text).equals("坐庄设点数"));
        String room = HallsTestServer.call("GET", "api/game/monkey_rooms?coin_type=silver", auth, "").getAsJsonObject("data").get("my_room_id").getAsString();
        ScreenUi.tap(a, "房间聊天");
        // Robolectric records a started activity instead of launching it, so the intent is read
        // back and its channel is checked as monkey_room_ plus the room id.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals("monkey_room_" + room, chat.getStringExtra("channel"));
        // Building RoomChatActivity from that intent checks the title that the channel gives it.
        RoomChatActivity opened = Robolectric.buildActivity(RoomChatActivity.class, chat).setup().get();
        assertEquals("压大小·我的房间聊天", ((TextView) opened.findViewById(R.id.chatTitle)).getText().toString());
    }

    /**
     * Clicks the open-room button, fills the stake and round count in the dialog it shows, picks
     * manual mode (which later makes the banker screen ask for each round's point) and confirms.
     */
    private static void openRoom(MonkeyActivity a, String stake, String rounds) throws Exception {
        // The dialog shown before the click is kept, so the wait below ends only on a new dialog
        // and not on one left from an earlier openRoom call.
        Object before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.open_room_button).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.max_bet_input)).setText(stake);
        ((EditText) dialog.findViewById(R.id.max_rounds_input)).setText(rounds);
        ((RadioGroup) dialog.findViewById(R.id.mode_group)).check(R.id.mode_manual);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Bets 100 on 大, waits for the round's draw and checks the bet's row and the wallet; returns whether 大 won. */
    private static boolean bigBetSettles(MonkeyActivity a, View big, String auth) throws Exception {
        ((EditText) a.findViewById(R.id.amount_input)).setText("100");
        big.performClick();
        // （结算中） marks the bet as placed but not yet settled.
        HallsTestServer.await(() -> text(a, R.id.my_bets_text).equals("我的押注：\n· 押大 一百两 （结算中）\n"));
        HallsTestServer.await(() -> text(a, R.id.bet_countdown_text).startsWith("本期开点 "));
        // The draw line ends in （大） when the die came up big, and this decides every expected
        // figure below.
        boolean won = text(a, R.id.bet_countdown_text).endsWith("（大）");
        // A win shows 中 二百 两, the 100 stake back plus 100 won; a loss shows 未中.
        HallsTestServer.await(() -> text(a, R.id.my_bets_text).equals("我的押注：\n· 押大 一百两 " + (won ? "中 二百 两" : "未中") + "\n"));
        // From 10000 the wallet ends at 10000 − 100 + 200 = 10100 after a win, or 9900 after a
        // loss.
        assertEquals(won ? 10100 : 9900, SscBetActivityTest.silver(auth));
        return won;
    }
}
