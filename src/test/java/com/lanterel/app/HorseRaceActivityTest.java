/*
 * Plays horse race bets through the screen. The form helper clicks the first horse row and returns
 * the dialog's custom form layout, and confirm presses the latest dialog's positive button. The
 * test first bets beyond the balance, then bets 100 on a champion and runner-up pair. It checks
 * the outcome and balance against the race record read over HTTP.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HorseRaceActivityTest {

    /**
     * The form is read by child index: 0 is the bet type radio group, 3 the explanation line and 4
     * the stake field.
     */
    private static LinearLayout form(HorseRaceActivity a) {
        ((LinearLayout) a.findViewById(R.id.horseListLayout)).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aChampionAndRunnerUpBetIsRunPaidAndRecorded() throws Exception {
        String auth = HallsTestServer.login();
        HorseRaceActivity a = Robolectric.buildActivity(HorseRaceActivity.class).setup().get();
        LinearLayout horses = a.findViewById(R.id.horseListLayout);
        // Nine horse rows must be shown before any of them is read.
        HallsTestServer.await(() -> horses.getChildCount() == 9);
        assertEquals("赤兔\n冠军 7 倍   前三名 2 倍", ((TextView) horses.getChildAt(0)).getText().toString());

        LinearLayout form = form(a);
        assertEquals("押 赤兔 猜冠军，赔率 7 倍：押中返还 7 倍本金，没中不返还", ((TextView) form.getChildAt(3)).getText().toString());
        ((EditText) form.getChildAt(4)).setText("20000");
        // 20000 exceeds the fresh user's 10000 silver, so the status line must show 银两不足.
        confirm();
        TextView status = a.findViewById(R.id.statusText);
        HallsTestServer.await(() -> status.getText().toString().equals("银两不足"));

        form = form(a);
        ((RadioGroup) form.getChildAt(0)).check(2);
        ((EditText) form.getChildAt(4)).setText("100");
        confirm();
        HallsTestServer.await(() -> status.getText().toString().startsWith("比赛结束"));
        JsonObject race = HallsTestServer.call("GET", "api/horse/records", auth, "").getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("combo 赤兔 的卢", race.get("guess").getAsString() + " " + race.get("horse_name").getAsString() + " " + race.get("second_horse_name").getAsString());
        // A combo counts as won only when the first horse places first and the second places
        // second.
        boolean won = race.get("place").getAsInt() == 1 && race.get("second_place").getAsInt() == 2;
        assertEquals(won, race.get("win").getAsBoolean());
        // Worked balances: 10000 − 100 = 9900 on a loss; a win returns 5000, fifty times the
        // stake, giving 14900.
        assertEquals(won ? 14900 : 9900, SscBetActivityTest.silver(auth));
        // The status line ends with the balance in Chinese numerals, as JsonUtils.toChineseNumber
        // words it.
        assertEquals(race.get("message").getAsString() + "\n当前银两：" + JsonUtils.toChineseNumber(won ? 14900 : 9900), status.getText().toString());
    }
}
