/*
 * Builds GameModeSelectActivity with the extras a group menu passes, then follows each row. The
 * solo row starts a screen with no hall flag. The hall row starts TurntableActivity with hall set,
 * and that screen's records list the server's draws. describeResult is checked for how the zodiac
 * and fruit halls word a result. With gold coins, solo play is hidden, and a class name that does
 * not exist ends in a toast and a closed chooser. The play screen's records button lists results
 * with amounts in Chinese numerals.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The mode chooser that a group menu opens for the hall games, the hall's draw records, and the
 * duel records of a game's play screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameModeSelectActivityTest {

    /** The extras that GroupActivity.openGameMode gives the chooser. */
    private static Intent chooser(String coinType, String soloClass) {
        // The solo and hall rows get the same class, and solo_hidden is true only when the coin
        // type is gold.
        return new Intent().putExtra("game_name", "欢乐大转盘").putExtra("solo_class", soloClass)
                .putExtra("hall_class", soloClass).putExtra("coin_type", coinType)
                .putExtra("solo_hidden", "gold".equals(coinType));
    }

    @Test
    public void theHallRowOpensTheHallWhoseRecordsShowTheDraws() throws Exception {
        String auth = HallsTestServer.login();
        GameModeSelectActivity modes = Robolectric.buildActivity(GameModeSelectActivity.class,
                chooser("silver", TurntableActivity.class.getName())).setup().get();
        ScreenUi.tap(modes, "个人与系统对战（即时开奖）");
        // The solo row's intent has no hall extra, which separates instant play from the hall.
        assertFalse(shadowOf(modes).getNextStartedActivity().hasExtra("hall"));

        ScreenUi.tap(modes, "房间大厅对战（系统统一时间开奖）");
        TurntableActivity hall = ScreenUi.next(modes, TurntableActivity.class);
        assertTrue(hall.getIntent().getBooleanExtra("hall", false));
        com.google.gson.JsonObject last;
        HallRecordsActivity records;
        // The last draw is read before and after the records screen loads, and the loop repeats
        // until both reads match, so the expected round is the one the screen shows.
        do { // the screen's load falls between two equal answers of the stand-in (a round is drawn every 20 s)
            last = lastDraw(auth);
            ScreenUi.tap(hall, "系统开奖记录");
            records = ScreenUi.next(hall, HallRecordsActivity.class);
            ScreenUi.await(records, "：开出");
        } while (!last.equals(lastDraw(auth)));
        String text = ScreenUi.text(records);
        // The zone index picks the colour by position; for example, zone 2 gives 绿, so the line
        // ends 开出绿区.
        assertTrue(text, text.contains("欢乐大转盘 · 系统开奖记录\n第" + last.get("round_no").getAsLong() + "期（" + last.get("time").getAsString()
                + "）：开出" + new String[]{"红", "黄", "绿", "蓝", "紫"}[last.getAsJsonObject("result").get("zone").getAsInt()] + "区\n"));
    }

    private static com.google.gson.JsonObject lastDraw(String auth) throws Exception {
        return HallsTestServer.call("GET", "api/bethall/turntable/round?coin_type=silver", auth, "")
                .getAsJsonObject("data").getAsJsonArray("history").get(0).getAsJsonObject();
    }

    @Test
    public void eachHallWordsItsDrawInItsOwnTerms() {
        // Zodiac results give the element after 五行 and the sign after 生肖; fruit light 5 is named
        // 苹果 with its light number, while lights 9 and 25 show only the number.
        assertEquals("五行金生肖鼠", HallRecordsActivity.describeResult("zodiac",
                JsonParser.parseString("{\"element\":\"金\",\"zodiac\":\"鼠\"}").getAsJsonObject()));
        assertEquals("苹果（第5灯）", HallRecordsActivity.describeResult("fruit", JsonParser.parseString("{\"light\":5}").getAsJsonObject()));
        assertEquals("第9灯", HallRecordsActivity.describeResult("fruit", JsonParser.parseString("{\"light\":9}").getAsJsonObject()));
        assertEquals("第25灯", HallRecordsActivity.describeResult("fruit", JsonParser.parseString("{\"light\":25}").getAsJsonObject()));
    }

    @Test
    public void goldHidesSoloPlayAndAnUnknownScreenClosesTheChooser() throws Exception {
        HallsTestServer.login();
        GameModeSelectActivity modes = Robolectric.buildActivity(GameModeSelectActivity.class,
                chooser("gold", "com.lanterel.app.NoSuchHall")).setup().get();
        String text = ScreenUi.text(modes);
        assertFalse(text, text.contains("个人与系统对战"));
        ScreenUi.tap(modes, "房间大厅对战（系统统一时间开奖）");
        // A failed open shows a toast and also finishes the chooser.
        assertEquals("页面打开失败，请稍后再试", HallsTestServer.toast(modes));
        assertTrue(modes.isFinishing());
    }

    @Test
    public void thePlayScreensRecordsButtonListsTheRecordsInWords() throws Exception {
        HallsTestServer.login();
        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, new Intent()
                .putExtra("type", "rps").putExtra("title", "石头剪刀布").putExtra("mode", "system")).setup().get();
        android.widget.RadioGroup choices = play.findViewById(R.id.choice_group);
        HallsTestServer.await(() -> choices.getChildCount() == 3);
        ((android.widget.EditText) play.findViewById(R.id.et_bet)).setText("300");
        choices.getChildAt(0).performClick();
        ScreenUi.await(play, "你出石头，对方出");
        play.findViewById(R.id.btn_records).performClick();
        GameRecordsActivity records = ScreenUi.next(play, GameRecordsActivity.class);
        ScreenUi.await(records, "石头剪刀布  对战系统");
        // One row follows the header; a win shows +三百, a loss 输三百 and a draw +零, then a timestamp
        // in brackets that starts with a four-digit year.
        assertTrue(ScreenUi.text(records), ScreenUi.text(records).matches("(?s).*石头剪刀布 记录\n石头剪刀布  对战系统(胜  下注三百  \\+三百|负  下注三百  输三百|平  下注三百  \\+零)  \\(\\d{4}-.*"));
    }
}
