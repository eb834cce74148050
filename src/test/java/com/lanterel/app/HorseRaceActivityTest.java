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

    @Test
    public void aChampionAndRunnerUpBetGoesToTheRace() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/horse/config", auth, "{\"horses\":[{\"name\":\"赤兔\",\"champion_odds\":5,\"top3_odds\":2},"
                + "{\"name\":\"的卢\",\"champion_odds\":6,\"top3_odds\":2}],\"combo_odds\":30}");
        HorseRaceActivity a = Robolectric.buildActivity(HorseRaceActivity.class).setup().get();
        LinearLayout horses = a.findViewById(R.id.horseListLayout);
        HallsTestServer.await(() -> horses.getChildCount() == 3);
        assertEquals("赤兔\n冠军 5 倍   前三名 2 倍", ((TextView) horses.getChildAt(0)).getText().toString());

        horses.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout form = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("押 赤兔 猜冠军，赔率 5 倍：押中返还 5 倍本金，没中不返还", ((TextView) form.getChildAt(3)).getText().toString());
        ((RadioGroup) form.getChildAt(0)).check(2);
        ((EditText) form.getChildAt(4)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> {
            try {
                return HallsTestServer.call("GET", "api/horse/config", auth, "").getAsJsonObject("data").has("guess");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject sent = HallsTestServer.call("GET", "api/horse/config", auth, "").getAsJsonObject("data");
        assertEquals("0 combo 100 1", sent.get("horse").getAsInt() + " " + sent.get("guess").getAsString() + " "
                + sent.get("bet").getAsInt() + " " + sent.get("second_horse").getAsInt());
    }
}
