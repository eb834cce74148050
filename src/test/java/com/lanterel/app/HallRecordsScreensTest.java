package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The record screens of the halls: each loads the player's records and words them. */
@RunWith(RobolectricTestRunner.class)
public class HallRecordsScreensTest {

    private static List<String> rows(RecyclerView list, int count) throws Exception {
        HallsTestServer.await(() -> list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return out;
    }

    private static List<String> rows(ListView list, int count) throws Exception {
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static <T extends Activity> T open(Class<T> type, String coinType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("coin_type", coinType);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void sscBetsShowPendingWonAndLost() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/ssc/bet", auth, "{\"period_no\":\"001\",\"play_type_name\":\"一星\",\"numbers\":\"7\",\"times\":2,\"amount\":4,\"status\":1}");
        HallsTestServer.call("POST", "api/ssc/bet", auth, "{\"period_no\":\"002\",\"play_type_name\":\"一星\",\"numbers\":\"3\",\"times\":1,\"amount\":2,\"status\":1,\"prize\":8,\"prize_name\":\"一星\"}");
        HallsTestServer.call("POST", "api/ssc/bet", auth, "{\"period_no\":\"003\",\"play_type_name\":\"一星\",\"numbers\":\"5\",\"times\":1,\"amount\":2,\"status\":0}");
        List<String> r = rows((RecyclerView) open(SscMyBetsActivity.class, null).findViewById(R.id.recycler), 3);
        assertEquals("第 003 期 · 一星\n    号码 5 × 1 倍 / 2 银两\n    待开奖（本期结束后自动结算）", r.get(0));
        assertTrue(r.get(1), r.get(1).endsWith("    中奖：一星 · 派奖 8 银两"));
        assertTrue(r.get(2), r.get(2).endsWith("    未中奖"));
    }

    @Test
    public void turntableAndCarRaceRecordsShowWinsInTheChosenCoin() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/bethall/turntable/records", auth, "{\"zone_name\":\"熊猫\",\"result_zone_name\":\"熊猫\","
                + "\"bet\":100,\"win\":true,\"payout\":500,\"create_time\":\"2026-12-16 08:00:00.123\"}");
        String turn = rows((ListView) open(TurntableRecordsActivity.class, "gold").findViewById(R.id.listTurntableRecords), 1).get(0);
        assertTrue(turn, turn.startsWith("[转盘·金币] 2026-12-16 08:00:00   押 熊猫 开 熊猫 ") && turn.contains(" 金币，中 +"));

        HallsTestServer.call("POST", "api/car/race_records", auth, "{\"car_name\":\"疾风号\",\"bet\":100,\"win\":false,\"create_time\":\"2026-12-16 08:00:00\"}");
        String race = rows((ListView) open(CarRaceRecordsActivity.class, "silver").findViewById(R.id.recordList), 1).get(0);
        assertTrue(race, race.contains("疾风号") && race.endsWith("，未中"));
    }

    @Test
    public void drawListsAndTowerDaysShowTheServersRows() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/ssc/history", auth, "{\"period_no\":\"20261216001\",\"draw_num\":\"3,7,9,1,5\",\"draw_time\":\"00:10\"}");
        assertEquals("第 20261216001 期\n    开奖号码 3,7,9,1,5\n    开奖时间 00:10",
                rows((RecyclerView) open(SscWinsActivity.class, null).findViewById(R.id.recycler), 1).get(0));

        HallsTestServer.call("POST", "api/tower/build", auth, "{}");
        HallsTestServer.call("POST", "api/tower/build", auth, "{}");
        String day = rows((ListView) open(TowerMyRecordActivity.class, null).findViewById(R.id.lv_tower_my_record), 1).get(0);
        assertTrue(day, day.contains("\n建塔 二 次，消耗 二百 银两"));
    }

    @Test
    public void lotteryDrawsFollowTheChosenLottery() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/lottery/history", auth, "{\"issue\":\"2026147\",\"red\":\"01,02,03,04,05,06\",\"blue\":\"07\",\"open_time\":\"21:15\"}");
        Activity a = open(LotteryWinsActivity.class, null);
        RecyclerView list = a.findViewById(R.id.rv_records);
        assertEquals("双色球 · 第 2026147 期\n    开奖号码 01,02,03,04,05,06 + 07\n    开奖时间 21:15", rows(list, 1).get(0));

        a.findViewById(R.id.tv_subtitle).performClick();
        ListView types = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(types.getChildAt(1), 1, 1);
        assertEquals("当前彩种：七乐彩（点击切换彩种）", ((TextView) a.findViewById(R.id.tv_subtitle)).getText().toString());
        HallsTestServer.await(() -> list.getAdapter().getItemCount() == 1 && rows(list).startsWith("七乐彩 · "));
    }

    private static String rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(0) == null ? ""
                : ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString();
    }
}
