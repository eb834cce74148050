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
    public void aTowerBuildIsConfirmedAndItsResultShown() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/tower/state", auth, "{\"enabled\":true,\"per_build_cost\":100,\"my_tower\":3,"
                + "\"history_max_tower\":5,\"pool\":2000,\"balance\":900,\"date\":\"2026-12-16\","
                + "\"result\":\"up2\",\"after_tower\":5,\"cost\":100}");
        TowerActivity a = Robolectric.buildActivity(TowerActivity.class).setup().get();
        ScreenUi.await(a, "比赛日：2026-12-16（进行中）");
        assertTrue(ScreenUi.text(a).contains("我的塔层：三   历史最高：五"));

        ScreenUi.tap(a, "开始筑塔");
        ScreenUi.awaitDialog("本次筑塔将消耗 一百 银两，确定筑塔？");
        ScreenUi.dialogTap("确定筑塔");
        ScreenUi.await(a, "直升二层，塔层加2，当前塔层五层，本次消耗：一百 银两");
    }

    @Test
    public void aStoppedTowerDisablesBuilding() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/tower/state", auth, "{\"enabled\":false,\"date\":\"2026-12-16\"}");
        TowerActivity a = Robolectric.buildActivity(TowerActivity.class).setup().get();
        ScreenUi.await(a, "（已停止）");
        Button build = a.findViewById(R.id.tower_btn_build);
        assertEquals("活动已停止", build.getText().toString());
        assertFalse(build.isEnabled());
    }

    @Test
    public void chestsAreFilteredAndOpenedOneOrInABatch() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/chest/list", auth, "{\"unopened\":[{\"id\":7,\"name\":\"金宝箱\",\"coin_type\":\"gold\","
                + "\"coin_name\":\"金币\",\"amount\":100},{\"id\":8,\"coin_type\":\"silver\",\"amount\":500,"
                + "\"float_percent\":10,\"range_low\":450,\"range_high\":550}]}");
        ChestWarehouseActivity a = Robolectric.buildActivity(ChestWarehouseActivity.class).setup().get();
        ScreenUi.await(a, "现有 2 个盲盒，还有 2 个未开启");
        assertTrue(ScreenUi.text(a).contains("宝箱盲盒，官方赠送，银两 五百，未开启，开箱 银两 四百五十 到 五百五十 之间随机（浮动上下百分之10）"));

        ScreenUi.tap(a, "金币宝箱（1 个可开）");
        ScreenUi.await(a, "显示金币宝箱，1 个可开");
        assertTrue(ScreenUi.text(a).contains("【已选择】金币宝箱"));
        ScreenUi.tap(a, "批量开启金币宝箱");
        ScreenUi.awaitDialog("当前共有 1 个未开启的宝箱盲盒（金币宝箱）");
        ScreenUi.dialogType("9");
        ScreenUi.dialogTap("开启");
        ScreenUi.awaitDialog("好的");
        JsonObject sent = state("api/chest/list", auth);
        assertEquals("1 gold", sent.get("count").getAsInt() + " " + sent.get("coin_type").getAsString());

        ScreenUi.dialogTap("好的");
        ScreenUi.tap(a, "1、金宝箱");
        ScreenUi.awaitDialog("面额 金币 一百");
        ScreenUi.dialogTap("开启");
        assertEquals(7, sent("api/chest/list", auth, "chest_id").get("chest_id").getAsInt());
    }

    @Test
    public void aNumberPlateBetKeepsToTheRoundsLimitsAndIsSettledByTheDraw() throws Exception {
        String auth = HallsTestServer.login();
        JsonObject[] round = new JsonObject[1];
        HallsTestServer.await(() -> {
            try {
                round[0] = HallsTestServer.call("GET", "api/game/number_plate_round?coin_type=silver", auth, "").getAsJsonObject("data");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return round[0].get("bet_end").getAsLong() - System.currentTimeMillis() / 1000 >= 6;
        });
        NumberPlateActivity a = Robolectric.buildActivity(NumberPlateActivity.class).setup().get();
        ScreenUi.await(a, "银两 一万");
        assertTrue(ScreenUi.text(a).contains("上一期开出：" + round[0].getAsJsonObject("last").get("number").getAsInt()));
        assertTrue(ScreenUi.text(a).contains("下注进行中"));

        a.findViewById(R.id.repeatButton).performClick();
        ScreenUi.await(a, "还没有上一局的下注记录，请先点押注项下注");
        EditText amount = a.findViewById(R.id.amountInput);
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
        boolean won = ScreenUi.text(a).contains("本期开出 7");
        ScreenUi.await(a, "· 数字7 五十 两 " + (won ? "中 四百五十 两" : "未中"));
        assertEquals(won ? 10400 : 9950, SscBetActivityTest.silver(auth));
    }

    @Test
    public void jianghuOpensItsFingerGamesWithTheirType() throws Exception {
        HallsTestServer.login();
        JianghuActivity a = Robolectric.buildActivity(JianghuActivity.class).setup().get();
        ScreenUi.tap(a, "老虎杠子鸡");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GameMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tiger 老虎杠子鸡", next.getStringExtra("type") + " " + next.getStringExtra("title"));
    }

    @Test
    public void xiuxianOpensTheSharedWorldMap() throws Exception {
        HallsTestServer.login();
        XiuxianActivity x = Robolectric.buildActivity(XiuxianActivity.class).setup().get();
        ScreenUi.tap(x, "共享大地图（采集·斗法）");
        Activity world = ScreenUi.next(x, XiuxianWorldActivity.class);
        assertTrue(ScreenUi.text(world).contains("共享大地图（采集·斗法）"));
    }
}
