/*
 * Plays rock-paper-scissors in GamePlayActivity: against the system from the game menu, with a
 * double tap, and in PK mode against a challenger. In PK mode the challenger's token posts the
 * challenge and the moves straight to the API, while the screen belongs to the user who logged in
 * last and plays the other side. Balances follow from a 10000 start: the screen's user loses 100
 * to 9900 and the challenger wins to 10100. The last test holds the main looper in 150 ms steps to
 * show that status polls keep an early move in place.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Rock-paper-scissors against the system, opened from its game menu, and against another player. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayActivityTest {

    @Test
    public void playsOneRoundAgainstTheSystem() throws Exception {
        HallsTestServer.login();
        GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class, new Intent()
                .putExtra("type", "rps").putExtra("title", "石头剪刀布")).setup().get();
        // The system button starts an intent with mode system, and that same intent then builds
        // the play screen.
        menu.findViewById(R.id.btnSystemMode).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals("system", next.getStringExtra("mode"));

        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, next).setup().get();
        RadioGroup choices = play.findViewById(R.id.choice_group);
        // The choice buttons are added after the game loads, so the test waits for all three.
        HallsTestServer.await(() -> choices.getChildCount() == 3);
        ((EditText) play.findViewById(R.id.et_bet)).setText("10");
        // The first choice is 石头, which the status line names.
        choices.getChildAt(0).performClick();
        TextView status = play.findViewById(R.id.tv_status);
        HallsTestServer.await(() -> status.getText().toString().startsWith("你出石头，对方出"));
        String text = status.getText().toString();
        // The bet of 10 is spoken as 十; any of win, loss or draw is accepted.
        assertTrue(text, text.contains("你赢了十银两") || text.contains("你输了十银两") || text.contains("平局"));
    }

    @Test
    public void aSecondTapWhileTheFirstMoveIsUnderwayPlacesNoSecondBet() throws Exception {
        String auth = HallsTestServer.login();
        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, new Intent()
                .putExtra("type", "rps").putExtra("title", "石头剪刀布").putExtra("mode", "system")).setup().get();
        RadioGroup choices = play.findViewById(R.id.choice_group);
        HallsTestServer.await(() -> choices.getChildCount() == 3);
        HallsTestServer.settle();
        ((EditText) play.findViewById(R.id.et_bet)).setText("10");
        // Two quick taps on 剪刀; a finger's tap on a disabled button does nothing.
        for (int i = 0; i < 2; i++) {
            // performClick would also fire on a disabled view, so the check copies a finger's tap;
            // the second pass clicks only if the first left the button enabled.
            if (choices.getChildAt(1).isEnabled()) choices.getChildAt(1).performClick();
        }
        TextView status = play.findViewById(R.id.tv_status);
        HallsTestServer.await(() -> status.getText().toString().startsWith("你出剪刀，对方出"));
        HallsTestServer.settle();
        // A single rps record for this user shows that only one bet reached the server.
        assertEquals(1, HallsTestServer.call("GET", "api/game/records?record_type=rps", auth, "")
                .getAsJsonObject("data").getAsJsonArray("list").size());
    }

    @Test
    public void anotherPlayerTakesUpAChallengeBothGetTheResultAndTheRecordListsIt() throws Exception {
        String challenger = HallsTestServer.login();
        // The challenger's username is needed for the expected match row and record.
        String name = HallsTestServer.call("GET", "api/me", challenger, "").getAsJsonObject("user").get("username").getAsString();
        // This second login is the user that the play screen acts for.
        HallsTestServer.login();
        // The challenge bets 100; its match id lets the challenger's move be posted later.
        int match = HallsTestServer.call("POST", "api/game/pk_challenge", challenger, "{\"game_type\":\"rps\",\"bet\":100}")
                .getAsJsonObject("data").get("match_id").getAsInt();
        Intent pk = new Intent().putExtra("type", "rps").putExtra("title", "石头剪刀布").putExtra("mode", "pk");
        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, pk).setup().get();
        ListView list = play.findViewById(R.id.lv_match_list);
        HallsTestServer.await(() -> list.getCount() == 1);
        // The row joins the challenger's name, the game title and the bet in Chinese numerals with
        // ideographic spaces.
        assertEquals(name + "\u3000石头剪刀布\u3000一百 银两", list.getItemAtPosition(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TextView status = play.findViewById(R.id.tv_status);
        HallsTestServer.await(() -> status.getText().toString().startsWith("已匹配"));

        // The challenger plays 石头 and the screen plays 剪刀, so the challenger wins.
        HallsTestServer.call("POST", "api/game/pk_move", challenger, "{\"match_id\":" + match + ",\"choice\":\"石头\"}");
        // The move buttons show once the match is made.
        ScreenUi.tap(play, "剪刀，点击出招");
        // The result is spoken; the status line goes on to the countdown for 继续PK对战.
        ScreenUi.await(play, "当前银两: 9900");
        assertTrue(ScreenUi.text(play).contains("继续PK对战"));
        assertEquals("win", HallsTestServer.call("GET", "api/game/pk_status?match_id=" + match, challenger, "")
                .getAsJsonObject("data").get("result").getAsString());
        // The challenger ends at 10000 + 100.
        assertEquals(10100, HallsTestServer.call("GET", "api/me", challenger, "").getAsJsonObject("user").get("silver_balance").getAsInt());

        GameRecordsActivity records = Robolectric.buildActivity(GameRecordsActivity.class,
                new Intent().putExtra("type", "rps").putExtra("title", "石头剪刀布")).setup().get();
        ListView rows = records.findViewById(R.id.listRecords);
        // The screen user's record names the challenger as opponent and shows a loss of 100.
        HallsTestServer.await(() -> rows.getCount() == 1 && rows.getItemAtPosition(0).toString()
                .startsWith("石头剪刀布  对战" + name + "负  下注一百  输一百  ("));
    }

    @Test
    public void aMoveMadeBeforeTheOpponentsStaysMadeWhileTheOpponentChooses() throws Exception {
        String challenger = HallsTestServer.login();
        HallsTestServer.login();
        int match = HallsTestServer.call("POST", "api/game/pk_challenge", challenger, "{\"game_type\":\"rps\",\"bet\":100}")
                .getAsJsonObject("data").get("match_id").getAsInt();
        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, new Intent()
                .putExtra("type", "rps").putExtra("title", "石头剪刀布").putExtra("mode", "pk")).setup().get();
        ListView list = play.findViewById(R.id.lv_match_list);
        HallsTestServer.await(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ScreenUi.tap(play, "剪刀，点击出招");
        TextView status = play.findViewById(R.id.tv_status);
        HallsTestServer.await(() -> status.getText().toString().equals("已出招，等待对手出招…"));
        // Three seconds of status polls, the opponent still choosing.
        for (int i = 0; i < 20; i++) {
            // Each pass moves the main looper's clock on 150 ms and then lets server calls finish,
            // so the status polls actually run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            HallsTestServer.settle();
        }
        // The polls left the made move in place while the opponent had not moved.
        assertEquals("已出招，等待对手出招…", status.getText().toString());
        HallsTestServer.call("POST", "api/game/pk_move", challenger, "{\"match_id\":" + match + ",\"choice\":\"石头\"}");
        // Rock beats scissors, so the screen's user drops to 9900.
        ScreenUi.await(play, "当前银两: 9900");
    }
}
