/*
 * A Robolectric test of the zodiac bet screen. It waits for the bet grid to fill with 13 buttons,
 * taps the first (鼠), enters amounts in the bet dialog and checks each answer. 200000 is over the
 * 100000 limit and is rejected with a toast; 20000 passes the limit but exceeds the player's 10000
 * silver. A 50-silver bet is then placed, the drawn zodiac is read from the records API, and the
 * result line is rebuilt from it: a win pays 500, leaving 10000 − 50 + 500 = 10450, a loss leaves
 * 9950.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZodiacActivityTest {

    @Test
    public void aZodiacBetWithinTheLimitsIsDrawnAndItsWinShown() throws Exception {
        String auth = HallsTestServer.login();
        ZodiacActivity a = Robolectric.buildActivity(ZodiacActivity.class).setup().get();
        GridLayout grid = a.findViewById(R.id.zodiacBetGrid);
        HallsTestServer.await(() -> grid.getChildCount() == 13);
        assertTrue(((Button) grid.getChildAt(0)).getText().toString().startsWith("鼠"));

        grid.getChildAt(0).performClick();
        // The tap opens a dialog whose custom view holds the amount field as its first child.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        input.setText("200000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("下注金额不能超过 100000 银两", HallsTestServer.toast(a));
        input.setText("20000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView result = a.findViewById(R.id.resultText);
        HallsTestServer.await(() -> result.getText().toString().equals("银两不足"));

        grid.getChildAt(0).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("50");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> result.getText().toString().contains("\n当前银两："));
        // Record 0 is taken as this bet's draw, so the expected line can be built for either
        // outcome.
        String drawn = HallsTestServer.call("GET", "api/bethall/zodiac/records", auth, "").getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject().get("result_zodiac").getAsString();
        boolean won = drawn.equals("鼠");
        assertEquals((won ? "恭喜你，本局开了鼠，你压了鼠，中了五百银两" : "很遗憾，本局开了" + drawn + "，你压了鼠，输了五十银两")
                + "\n当前银两：" + JsonUtils.toChineseNumber(won ? 10450 : 9950), result.getText().toString());
    }
}
