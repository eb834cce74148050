/*
 * Exercises the record screens against the test server. Each test logs in a fresh user, seeds or
 * reads records over HTTP, opens the screen and compares its row text. Two overloaded rows helpers
 * read RecyclerView or ListView rows once the adapter holds the expected count. A third rows
 * helper reads just the first recycler row without waiting, and open builds a screen with a
 * coin_type extra.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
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

    /**
     * Waits until the adapter holds exactly count items, then lays the list out 8000 px tall so
     * that each of them gets a view holder. Each item view must be a TextView, or the cast fails.
     */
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

    /**
     * Reads the adapter's items instead of views, so no layout is needed; the null check covers
     * the time before the screen has set its adapter.
     */
    private static List<String> rows(ListView list, int count) throws Exception {
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /**
     * A null coinType still puts the coin_type key into the intent, holding null.
     */
    private static <T extends Activity> T open(Class<T> type, String coinType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("coin_type", coinType);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void towerDaysShowTheBuildsMade() throws Exception {
        String auth = HallsTestServer.login();
        // The new user builds twice, and the reply bodies are not checked.
        HallsTestServer.call("POST", "api/tower/build", auth, "{}");
        HallsTestServer.call("POST", "api/tower/build", auth, "{}");
        // The list must settle at exactly one row: both builds fall on the same day, and the row
        // reads two builds costing 二百, one hundred each.
        String day = rows((ListView) open(TowerMyRecordActivity.class, null).findViewById(R.id.lv_tower_my_record), 1).get(0);
        assertTrue(day, day.contains("\n建塔 二 次，消耗 二百 银两"));
    }

    @Test
    public void lotteryDrawsFollowTheChosenLottery() throws Exception {
        String auth = HallsTestServer.login();
        Activity a = open(LotteryWinsActivity.class, null);
        RecyclerView list = a.findViewById(R.id.rv_records);
        // Waits until the first row is a 双色球 draw, the lottery the screen shows before any choice,
        // before comparing it.
        HallsTestServer.await(() -> rows(list).startsWith("双色球 · "));
        String shown = rows(list);
        boolean drawn = false; // a newer period may have been drawn since the screen loaded
        // The first row must match one of the periods in the server's history for
        // current_type=ssq, with its issue, red and blue numbers laid out as the screen words
        // them.
        for (com.google.gson.JsonElement e : HallsTestServer.call("GET", "api/lottery/history?current_type=ssq", auth, "")
                .getAsJsonObject("data").getAsJsonArray("list")) {
            com.google.gson.JsonObject d = e.getAsJsonObject();
            drawn |= shown.startsWith("双色球 · 第 " + d.get("issue").getAsString() + " 期\n    开奖号码 "
                + d.get("red").getAsString() + " + " + d.get("blue").getAsString() + "\n    开奖时间 ");
        }
        assertTrue(shown, drawn);

        // Tapping the subtitle opens the lottery chooser dialog; item 7 is then clicked through
        // its list view, with position and id both 7.
        a.findViewById(R.id.tv_subtitle).performClick();
        ListView types = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(types.getChildAt(7), 7, 7);
        assertEquals("当前彩种：七星彩（点击切换彩种）", ((TextView) a.findViewById(R.id.tv_subtitle)).getText().toString());
        // After the switch, the first row must be a 七星彩 draw: a period number, then seven single
        // digits joined by commas.
        HallsTestServer.await(() -> rows(list).matches("七星彩 · 第 \\d+ 期\n    开奖号码 \\d(,\\d){6}\n.*"));
    }

    @Test
    public void aHallRoundsBetIsListedWithItsDrawInTheRecords() throws Exception {
        String auth = HallsTestServer.login();
        // Waits until the current zodiac round reports bet_remaining of at least 6, so that the
        // bet below is placed while the round still takes bets.
        HallsTestServer.await(() -> {
            try {
                return HallsTestServer.call("GET", "api/bethall/zodiac/round?coin_type=silver", auth, "")
                    .getAsJsonObject("data").get("bet_remaining").getAsInt() >= 6;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed call is rethrown as
                // an AssertionError.
                throw new AssertionError(e);
            }
        });
        // Opens the zodiac screen with coin_type silver and hall set to true.
        Activity hall = Robolectric.buildActivity(ZodiacHallActivity.class, new Intent(RuntimeEnvironment.getApplication(),
            ZodiacHallActivity.class).putExtra("coin_type", "silver").putExtra("hall", true)).setup().get();
        ScreenUi.tap(hall, "鼠");
        ScreenUi.dialogType("100");
        ScreenUi.dialogTap("确定");
        ScreenUi.await(hall, "等待开奖");
        ScreenUi.tap(hall, "记录");
        ZodiacRecordsActivity records = ScreenUi.next(hall, ZodiacRecordsActivity.class);
        String row = rows((ListView) records.findViewById(R.id.list_records), 1).get(0);
        // Either outcome passes. When 鼠 is drawn, the row shows a win of 一千, ten times the 一百
        // stake. Otherwise it names another sign and 未中. The .{19} part matches the row's
        // nineteen-character time.
        assertTrue(row, row.matches("\\[生肖·银两\\] .{19}   押 鼠 一百 银两 → 开 (鼠，中 \\+一千|[^鼠]，未中)"));
    }

    /**
     * Reads only position 0 and returns an empty string while no view holder exists, so it can be
     * polled inside await without throwing.
     */
    private static String rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(0) == null ? ""
                : ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString();
    }
}
