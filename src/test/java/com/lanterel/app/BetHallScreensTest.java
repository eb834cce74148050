/*
 * Opens the fruit machine, turntable and zodiac screens in single-player or hall mode and places
 * silver bets through their dialogs. Expected texts are rebuilt from the records or round data
 * that HallsTestServer returns, so the checks hold whatever the draw. Hall tests first poll the
 * server until the round is in the phase they need, with enough seconds left, so the app and the
 * server see the same round.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The betting halls opened from the group menu: fruit machine, turntable and the zodiac hall. */
@RunWith(RobolectricTestRunner.class)
public class BetHallScreensTest {

    /**
     * Every screen is opened for silver; the hall flag switches it to the shared hall rounds.
     */
    private static <T extends Activity> T open(Class<T> type, boolean hall) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("coin_type", "silver");
        if (hall) intent.putExtra("hall", true);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps an option and types the amount into the bet dialog that opens; returns the dialog. */
    private static AlertDialog bet(Button option, String amount) {
        option.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is returned so a refused amount can be retyped in it.
        return dialog;
    }

    /** The round line that the hall session puts under the screen's first view. */
    private static String hallStatus(Activity a) {
        // The hall line is the third child of the layout under the content root.
        LinearLayout root = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(2)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fruitMachineTakesOneBetPerGatePaysTheLitLightsAndRecordsTheRound() throws Exception {
        String auth = HallsTestServer.login();
        FruitMachineActivity a = open(FruitMachineActivity.class, false);
        GridLayout grid = a.findViewById(R.id.betGrid);
        // The bet grid is built from the server's reply, so the test waits for all seven gates.
        HallsTestServer.await(() -> grid.getChildCount() == 7);
        assertEquals("七七\n大40 小20", ((Button) grid.getChildAt(5)).getText().toString());
        a.findViewById(R.id.startButton).performClick();
        // Starting with no bet is refused before any request.
        assertEquals("本局总下注至少 10 银两，请先点门按钮输入下注", HallsTestServer.toast(a));

        bet((Button) grid.getChildAt(0), "100");
        assertEquals("你已下注 苹果 一百 银两。", text(a, R.id.statusView));
        grid.getChildAt(0).performClick();
        // A second tap on the same gate is refused: one bet per gate per round.
        assertTrue(HallsTestServer.toast(a).startsWith("苹果 本局已下注 一百 银两。每个门每局只能下注一次"));
        a.findViewById(R.id.startButton).performClick();
        HallsTestServer.await(() -> text(a, R.id.statusView).startsWith("停在"));
        // The newest record gives the round's payout, so the expected text holds for any result.
        JsonObject round = HallsTestServer.call("GET", "api/bethall/fruit/records?coin_type=silver", auth, "")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        // 10000 − 100 staked + payout.
        long silver = 9900 + round.get("payout").getAsLong();
        assertEquals(round.get("message").getAsString() + "\n当前银两：" + JsonUtils.toChineseNumber(silver), text(a, R.id.statusView));
        assertEquals(silver, SscBetActivityTest.silver(auth));

        Object before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.recordsButton).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != before);
        long net = round.get("net").getAsLong();
        // The sign of net picks the win or loss wording, and its absolute value is shown in
        // Chinese numerals.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith(
                "最近 1 条对局\n\n" + round.get("time").getAsString() + "\n  停 第" + round.get("light").getAsInt() + "灯（" + round.get("number").getAsString()
                + "），返还 " + JsonUtils.toChineseNumber(round.get("payout").getAsLong()) + "，净" + (net >= 0 ? "赢 " : "输 ") + JsonUtils.toChineseNumber(Math.abs(net))));
    }

    @Test
    public void fruitHallRefusesBetsWhileTheRoundIsDrawing() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.await(() -> {
            try {
                JsonObject r = HallsTestServer.call("GET", "api/bethall/fruit/round?coin_type=silver", auth, "").getAsJsonObject("data");
                // At least 5 seconds of drawing must remain, so the screen opens while betting is
                // still closed.
                return r.get("phase").getAsString().equals("drawing") && r.get("draw_remaining").getAsInt() >= 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        FruitMachineActivity a = open(FruitMachineActivity.class, true);
        GridLayout grid = a.findViewById(R.id.betGrid);
        HallsTestServer.await(() -> grid.getChildCount() == 7 && hallStatus(a).startsWith("等待开奖"));
        bet((Button) grid.getChildAt(0), "100");
        a.findViewById(R.id.startButton).performClick();
        // The wait is shown as a single digit of seconds.
        assertTrue(HallsTestServer.toast(a), HallsTestServer.toast(a).matches("现在是等待开奖时间约 \\d 秒后统一开奖，开奖后下一期再下注"));
    }

    @Test
    public void turntableKeepsToTheLimitsPaysWhereItStopsAndRecordsTheSpin() throws Exception {
        String auth = HallsTestServer.login();
        TurntableActivity a = open(TurntableActivity.class, false);
        GridLayout grid = a.findViewById(R.id.turntable_result_canvas);
        HallsTestServer.await(() -> grid.getChildCount() == 6);
        assertEquals("绿区\n4倍", ((Button) grid.getChildAt(2)).getText().toString());

        // The sixth button repeats the last bet, and none has been made yet.
        grid.getChildAt(5).performClick();
        assertEquals("还没有上一局的下注记录，请先点区下注", HallsTestServer.toast(a));
        // 200000 is over the 100000 limit and is refused on the client.
        AlertDialog dialog = bet((Button) grid.getChildAt(2), "200000");
        assertEquals("下注金额不能超过 100000 银两", HallsTestServer.toast(a));
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("20000");
        // 20000 passes the limit but is more than the 10000 balance, so the server refuses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> text(a, R.id.xiaojiemian_t4).equals("银两不足"));
        bet((Button) grid.getChildAt(2), "100");
        HallsTestServer.await(() -> text(a, R.id.xiaojiemian_t4).contains("\n当前银两："));

        JsonObject spin = HallsTestServer.call("GET", "api/bethall/turntable/records?coin_type=silver", auth, "")
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
        String landed = spin.get("result_zone_name").getAsString();
        boolean won = landed.equals("绿");
        assertEquals((won ? "恭喜你，转盘停在绿区，你押了绿区，命中，中四百银两" : "很遗憾，转盘停在" + landed + "区，你押了绿区，输了一百银两")
                + "\n当前银两：" + JsonUtils.toChineseNumber(won ? 10300 : 9900), text(a, R.id.xiaojiemian_t4));
        android.widget.ListView list = open(TurntableRecordsActivity.class, false).findViewById(R.id.listTurntableRecords);
        // The records list loads from the server, so the test waits for its adapter and one row.
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        String row = String.valueOf(list.getAdapter().getItem(0));
        assertTrue(row, row.endsWith("   押 绿 开 " + landed + " 一百 银两" + (won ? "，中 +四百" : "，未中")));
    }

    /** The hall's round as the stand-in has it, once its betting time has a few seconds left. */
    private static JsonObject freshRound(String game, String auth) throws Exception {
        // A one-element array lets the polling lambda hand the round out.
        JsonObject[] round = new JsonObject[1];
        HallsTestServer.await(() -> {
            try {
                round[0] = HallsTestServer.call("GET", "api/bethall/" + game + "/round?coin_type=silver", auth, "").getAsJsonObject("data");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // At least 8 seconds of betting must be left, so the bet lands in this round.
            return round[0].get("phase").getAsString().equals("betting") && round[0].get("bet_remaining").getAsInt() >= 8;
        });
        return round[0];
    }

    @Test
    public void turntableHallTakesOneZoneARoundAndPaysItWhenTheRoundIsDrawn() throws Exception {
        String auth = HallsTestServer.login();
        TurntableActivity a = open(TurntableActivity.class, true);
        GridLayout grid = a.findViewById(R.id.turntable_result_canvas);
        // The round number is kept to match the later draw.
        long round = freshRound("turntable", auth).get("round_no").getAsLong();
        HallsTestServer.await(() -> grid.getChildCount() == 6 && hallStatus(a).startsWith("下注时间"));
        bet((Button) grid.getChildAt(1), "100");
        HallsTestServer.await(() -> text(a, R.id.xiaojiemian_t4).equals("下注成功，等待大厅统一开奖"));
        grid.getChildAt(0).performClick();
        // A second zone in the same round is refused.
        assertEquals("本局已押黄区，一局只能压一个区，等下一局再押", HallsTestServer.toast(a));
        // The stake is taken at bet time: 10000 − 100.
        assertEquals(9900, SscBetActivityTest.silver(auth));

        JsonObject[] drawn = new JsonObject[1];
        HallsTestServer.await(() -> {
            try {
                drawn[0] = HallsTestServer.call("GET", "api/bethall/turntable/round?coin_type=silver", auth, "").getAsJsonObject("data");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Polls until this same round carries a result.
            return drawn[0].has("result") && drawn[0].get("round_no").getAsLong() == round;
        });
        // Zone 1 is the yellow zone bet on through grid child 1.
        boolean won = drawn[0].getAsJsonObject("result").get("zone").getAsInt() == 1;
        assertEquals(won, drawn[0].getAsJsonArray("my_bets").get(0).getAsJsonObject().get("win").getAsBoolean());
        // A win returns 300, so 9900 + 300 = 10200.
        assertEquals(won ? 10200 : 9900, SscBetActivityTest.silver(auth));
    }

    @Test
    public void zodiacHallTakesOneZodiacBetPerRound() throws Exception {
        String auth = HallsTestServer.login();
        ZodiacHallActivity a = open(ZodiacHallActivity.class, true);
        GridLayout grid = a.findViewById(R.id.zodiac_grid);
        freshRound("zodiac", auth);
        // Twelve zodiac buttons and the status line make 13 children.
        HallsTestServer.await(() -> grid.getChildCount() == 13 && hallStatus(a).startsWith("下注时间"));
        assertEquals("鼠\n10倍\n8.3%", ((Button) grid.getChildAt(0)).getText().toString());

        bet((Button) grid.getChildAt(0), "50");
        HallsTestServer.await(() -> text(a, R.id.tv_status).equals("下注成功，等待大厅统一开奖"));
        grid.getChildAt(0).performClick();
        assertEquals("本局已压生肖鼠，一局只能压一个生肖，等下一局再压", HallsTestServer.toast(a));
        // The 50 stake is taken at once: 10000 − 50.
        assertEquals(9950, SscBetActivityTest.silver(auth));
    }
}
