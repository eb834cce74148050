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
        HallsTestServer.call("POST", "api/bethall/zodiac/config", auth, "{\"zodiac\":[{\"zodiac\":\"鼠\"},{\"zodiac\":\"牛\"}],"
                + "\"elements\":[{\"element\":\"金\"}],\"zodiac_multiplier\":10,\"min_bet\":10,\"max_bet\":1000,"
                + "\"result_zodiac\":\"鼠\",\"win\":true,\"payout\":500,\"balance\":1500}");
        ZodiacActivity a = Robolectric.buildActivity(ZodiacActivity.class).setup().get();
        GridLayout grid = a.findViewById(R.id.zodiacBetGrid);
        HallsTestServer.await(() -> grid.getChildCount() == 3);
        assertTrue(((Button) grid.getChildAt(0)).getText().toString().startsWith("鼠"));

        grid.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        input.setText("5000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("下注金额不能超过 1000 银两", HallsTestServer.toast(a));

        input.setText("50");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView result = a.findViewById(R.id.resultText);
        HallsTestServer.await(() -> result.getText().toString().startsWith("恭喜你"));
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("恭喜你，本局开了鼠，你压了鼠，中了"));
        com.google.gson.JsonObject sent = HallsTestServer.call("GET", "api/bethall/zodiac/config", auth, "").getAsJsonObject("data");
        assertEquals("zodiac 鼠 50", sent.get("mode").getAsString() + " " + sent.get("zodiac").getAsString() + " " + sent.get("bet").getAsInt());
    }
}
