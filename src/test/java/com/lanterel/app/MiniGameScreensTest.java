/*
 * Each test logs in, opens one screen, taps it by visible text through ScreenUi and checks both
 * the screen's text and the server state or balance. The expected balances assume a login starts
 * at 10000 silver. Amounts on these screens appear as Chinese numerals, so the expected text is
 * built with JsonUtils.toChineseNumber from numbers the server reports. state reads a route's data
 * object, and sent polls it until a key appears.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hall's single mini-game screens: tower, chests, number plate, Jianghu. */
@RunWith(RobolectricTestRunner.class)
public class MiniGameScreensTest {

    static JsonObject state(String route, String auth) throws Exception {
        return HallsTestServer.call("GET", route, auth, "").getAsJsonObject("data");
    }

    /** The area's state once a request of the screen has put key into it. */
    private static JsonObject sent(String route, String auth, String key) throws Exception {
        // The state is read once in each poll and once more after the key appears, so the returned
        // object includes it.
        HallsTestServer.await(() -> {
            try {
                return state(route, auth).has(key);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return state(route, auth);
    }

    @Test
    public void aTowerBuildTakesItsCostAndShowsTheFloorItReached() throws Exception {
        String auth = HallsTestServer.login();
        TowerActivity a = Robolectric.buildActivity(TowerActivity.class).setup().get();
        // Waiting for the balance line, 10000 as a numeral, shows that the screen has loaded
        // before the tap.
        ScreenUi.await(a, "我的银两余额：" + JsonUtils.toChineseNumber(10000));
        ScreenUi.tap(a, "开始筑塔");
        ScreenUi.awaitDialog("本次筑塔将消耗 一百 银两，确定筑塔？");
        ScreenUi.dialogTap("确定筑塔");
        ScreenUi.await(a, "本次消耗：一百 银两");
        // The floor is read from the server after the build, so the text check does not assume a
        // fixed floor.
        int floor = state("api/tower/state", auth).get("my_tower").getAsInt();
        assertTrue(ScreenUi.text(a).contains("当前塔层" + JsonUtils.toChineseNumber(floor) + "层"));
        // One build costs 100, leaving 9900.
        assertEquals(9900, DailyTaskListActivityTest.silver(auth));
        ScreenUi.await(a, "我的塔层：" + JsonUtils.toChineseNumber(floor));
    }

    @Test
    public void aTowerBuildPastTheBalanceIsRefused() throws Exception {
        String auth = HallsTestServer.login();
        // A hundred builds at 100 each spend the whole 10000, so the screen's build cannot be
        // paid.
        for (int i = 0; i < 100; i++) HallsTestServer.call("POST", "api/tower/build", auth, "{}");
        TowerActivity a = Robolectric.buildActivity(TowerActivity.class).setup().get();
        ScreenUi.tap(a, "开始筑塔");
        ScreenUi.dialogTap("确定筑塔");
        ScreenUi.await(a, "银两不足，筑塔需要 100 银两");
        assertEquals(0, DailyTaskListActivityTest.silver(auth));
    }

    @Test
    public void chestsAreFilteredOpenedOneOrInABatchAndRecorded() throws Exception {
        String auth = HallsTestServer.login();
        ChestWarehouseActivity a = Robolectric.buildActivity(ChestWarehouseActivity.class).setup().get();
        // A new account holds three unopened chests.
        ScreenUi.await(a, "现有 3 个盲盒，还有 3 个未开启");
        assertTrue(ScreenUi.text(a).contains("新手银两宝箱，官方赠送，银两 五百，未开启，开箱 银两 四百 到 六百 之间随机（浮动上下百分之20）"));

        ScreenUi.tap(a, "金币宝箱（1 个可开）");
        ScreenUi.await(a, "显示金币宝箱，1 个可开");
        ScreenUi.tap(a, "批量开启金币宝箱");
        ScreenUi.awaitDialog("当前共有 1 个未开启的宝箱盲盒（金币宝箱）");
        // Asks for 9 in the batch dialog although only one gold chest exists; the result reports
        // one opened.
        ScreenUi.dialogType("9");
        ScreenUi.dialogTap("开启");
        ScreenUi.awaitDialog("开启 1 个宝箱盲盒，共获得银两 0、金币 10");
        ScreenUi.dialogTap("好的");
        ScreenUi.await(a, "现有 2 个盲盒");

        ScreenUi.tap(a, "银两宝箱（2 个可开）");
        ScreenUi.tap(a, "1、新手银两宝箱");
        ScreenUi.awaitDialog("面额 银两 五百");
        ScreenUi.dialogTap("开启");
        ScreenUi.await(a, "开启「新手银两宝箱」，获得银两 ");
        // The silver from a chest varies within a range, so the expected text is built from the
        // balance gained over 10000.
        assertTrue(ScreenUi.text(a).contains("开启「新手银两宝箱」，获得银两 " + (DailyTaskListActivityTest.silver(auth) - 10000)));

        ScreenUi.tap(a, "盲盒记录");
        Activity records = ScreenUi.next(a, ChestRecordsActivity.class);
        ScreenUi.await(records, "共开启 2 个宝箱盲盒，第 1/1 页");
        assertTrue(ScreenUi.text(records).contains("1、新手银两宝箱，官方赠送，银两 基准 五百（开箱 四百 到 六百 之间随机），已开启，开出 银两 "
                + JsonUtils.toChineseNumber(DailyTaskListActivityTest.silver(auth) - 10000)));
        assertTrue(ScreenUi.text(records).contains("2、新手金币宝箱，官方赠送，金币 基准 十，已开启，开出 金币 十"));
    }

    @Test
    public void aNumberPlateBetKeepsToTheRoundsLimitsAndIsSettledByTheDraw() throws Exception {
        String auth = HallsTestServer.login();
        JsonObject[] round = new JsonObject[1];
        // Waits for a silver round with at least 6 seconds of betting left, so the screen's bet
        // lands in the round whose previous draw is checked.
        HallsTestServer.await(() -> {
            try {
                round[0] = HallsTestServer.call("GET", "api/game/number_plate_round?coin_type=silver", auth, "").getAsJsonObject("data");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // bet_end is compared with the current time in epoch seconds.
            return round[0].get("bet_end").getAsLong() - System.currentTimeMillis() / 1000 >= 6;
        });
        NumberPlateActivity a = Robolectric.buildActivity(NumberPlateActivity.class).setup().get();
        ScreenUi.await(a, "银两 一万");
        assertTrue(ScreenUi.text(a).contains("上一期开出：" + round[0].getAsJsonObject("last").get("number").getAsInt()));
        assertTrue(ScreenUi.text(a).contains("下注进行中"));

        // Repeat with no earlier bet only prompts and places nothing.
        a.findViewById(R.id.repeatButton).performClick();
        ScreenUi.await(a, "还没有上一局的下注记录，请先点押注项下注");
        EditText amount = a.findViewById(R.id.amountInput);
        // 5 is under the 10 minimum and 20000 is over the 10000 balance; both are refused and take
        // no silver.
        amount.setText("5");
        a.findViewById(R.id.bigButton).performClick();
        ScreenUi.await(a, "单次下注不能低于 10 银两");
        amount.setText("20000");
        a.findViewById(R.id.bigButton).performClick();
        ScreenUi.await(a, "银两不足");

        amount.setText("50");
        a.findViewById(R.id.number7Button).performClick();
        ScreenUi.await(a, "· 数字7 五十 两 （结算中）");
        ScreenUi.await(a, "本期开出 ");
        // The outcome depends on the draw, so both branches are checked. A win returns 450 for the
        // 50 staked, giving 10000 − 50 + 450 = 10400; a loss leaves 9950.
        boolean won = ScreenUi.text(a).contains("本期开出 7");
        ScreenUi.await(a, "· 数字7 五十 两 " + (won ? "中 四百五十 两" : "未中"));
        assertEquals(won ? 10400 : 9950, SscBetActivityTest.silver(auth));
    }

    @Test
    public void jianghuOpensItsFingerGamesWithTheirType() throws Exception {
        HallsTestServer.login();
        JianghuActivity a = Robolectric.buildActivity(JianghuActivity.class).setup().get();
        ScreenUi.tap(a, "老虎杠子鸡");
        // The tap starts GameMenuActivity with type tiger and the game's title as extras.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GameMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tiger 老虎杠子鸡", next.getStringExtra("type") + " " + next.getStringExtra("title"));
    }

    @Test
    public void xiuxianOpensTheSharedWorldMap() throws Exception {
        // Joins sect 1 through the server before the screen opens.
        HallsTestServer.call("POST", "api/xiuxian/join", HallsTestServer.login(), "{\"sect_id\":1}");
        XiuxianActivity x = Robolectric.buildActivity(XiuxianActivity.class).setup().get();
        ScreenUi.tap(x, "共享大地图（采集·斗法）");
        Activity world = ScreenUi.next(x, XiuxianWorldActivity.class);
        assertTrue(ScreenUi.text(world).contains("共享大地图（采集·斗法）"));
    }
}
