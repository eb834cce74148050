package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dice game (压大小): a bet at the system table, joining a banker's room, and opening one as banker. */
@RunWith(RobolectricTestRunner.class)
public class MonkeyActivityTest {

    private static String text(MonkeyActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String betEnd() {
        return String.valueOf(System.currentTimeMillis() / 1000 + 120);
    }

    /** What the stand-in kept of the posted bets. */
    private static JsonObject sent(String auth) {
        try {
            return HallsTestServer.call("GET", "api/game/monkey_bet", auth, "").getAsJsonObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theSystemTableKeepsToTheLimitAndSettlesTheBetByTheDie() throws Exception {
        String auth = HallsTestServer.login();
        // Starts early in a round, so that the bet lands before betting ends.
        HallsTestServer.await(() -> {
            try {
                JsonObject r = HallsTestServer.call("GET", "api/game/monkey_round?game_mode=one&coin_type=silver", auth, "").getAsJsonObject("data");
                return r.get("bet_end").getAsLong() - System.currentTimeMillis() / 1000 >= 6;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        a.findViewById(R.id.six_point_card).performClick();
        assertEquals("六点下注", text(a, R.id.title_text));
        HallsTestServer.await(() -> text(a, R.id.bet_countdown_text).startsWith("下注时间"));

        View big = ((LinearLayout) ((ViewGroup) a.findViewById(R.id.dice_button_container)).getChildAt(0)).getChildAt(0);
        EditText amount = a.findViewById(R.id.amount_input);
        amount.setText("5");
        big.performClick();
        assertEquals("单次下注不能低于 10 银两", HallsTestServer.toast(a));
        amount.setText("20000");
        big.performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("银两不足"));
        amount.setText("100");
        big.performClick();
        HallsTestServer.await(() -> text(a, R.id.my_bets_text).equals("我的押注：\n· 押大 一百两 （结算中）\n"));
        HallsTestServer.await(() -> text(a, R.id.bet_countdown_text).startsWith("本期开点 "));
        boolean won = text(a, R.id.bet_countdown_text).endsWith("（大）");
        HallsTestServer.await(() -> text(a, R.id.my_bets_text).equals("我的押注：\n· 押大 一百两 " + (won ? "中 二百 两" : "未中") + "\n"));
        assertEquals(won ? 10100 : 9900, SscBetActivityTest.silver(auth));
    }

    @Test
    public void aBankersRoomIsListedAndJoined() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/game/monkey_rooms", auth, "{\"rooms\":[{\"room_id\":3,\"banker_name\":\"庄甲\",\"max_bet\":50000,"
                + "\"players\":2,\"phase\":\"betting\",\"mode\":\"manual\"}],\"round_no\":1,\"phase\":\"betting\",\"bet_end\":" + betEnd()
                + ",\"room\":{\"room_id\":3,\"status\":\"open\",\"banker_name\":\"庄甲\",\"max_bet\":50000,\"mode\":\"manual\"}}");
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        a.findViewById(R.id.room_card).performClick();
        ListView rooms = a.findViewById(R.id.room_list_view);
        HallsTestServer.await(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1);
        View row = rooms.getAdapter().getView(0, null, rooms);
        assertEquals("最高赔付 5万 两 ｜ 2 人在玩 ｜ 下注中", ((TextView) row.findViewById(R.id.room_info_text)).getText().toString());

        rooms.performItemClick(row, 0, 0);
        assertEquals("与庄家对战", text(a, R.id.title_text));
        HallsTestServer.await(() -> text(a, R.id.banker_info_text).startsWith("庄家："));
        assertEquals("庄家：庄甲 ｜ 最高赔付 50000 两 ｜ 自设点", text(a, R.id.banker_info_text));
    }

    @Test
    public void aBankerOpensARoomWithinTheRoundCapAndSetsThePoint() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/game/monkey_settings", auth, "{\"max_rounds_cap\":50,\"room_id\":9,\"round_no\":4,"
                + "\"phase\":\"betting\",\"bet_end\":" + betEnd() + ",\"round_set\":0,\"room\":{\"room_id\":9,\"status\":\"open\"}}");
        MonkeyActivity a = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        a.findViewById(R.id.banker_card).performClick();
        assertEquals("你当前没有开放房间", text(a, R.id.banker_status_text));

        a.findViewById(R.id.open_room_button).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.max_bet_input)).setText("20000");
        ((EditText) dialog.findViewById(R.id.max_rounds_input)).setText("80");
        ((RadioGroup) dialog.findViewById(R.id.mode_group)).check(R.id.mode_manual);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("超过服务器上限，已按上限 50 轮开房", HallsTestServer.toast(a));
        HallsTestServer.await(() -> text(a, R.id.pick_status_text).startsWith("请设置本期点数"));
        assertEquals("坐庄设点数", text(a, R.id.title_text));
        assertTrue(a.findViewById(R.id.btn_num3).isShown());
        JsonObject opened = HallsTestServer.call("GET", "api/game/monkey_room_open", auth, "").getAsJsonObject("data");
        assertEquals("20000 manual 50", opened.get("max_bet").getAsLong() + " " + opened.get("mode").getAsString() + " " + opened.get("max_rounds").getAsInt());

        a.findViewById(R.id.btn_num3).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("你成功下注了 3 点"));
        assertEquals(3, HallsTestServer.call("GET", "api/game/monkey_room_set_dice", auth, "").getAsJsonObject("data").get("dice").getAsInt());
    }
}
