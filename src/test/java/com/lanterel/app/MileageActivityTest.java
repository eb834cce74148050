/*
 * Runs one sprint on MileageActivity and checks the payout against the balance, the refused second
 * sprint and today's record. The content layout holds the summary text as its first child, plus
 * buttons found by the tags run and mine. Dialogs are read and tapped through ScreenUi.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MileageActivityTest {

    @Test
    public void aSprintPaysItsMetresAndTheRestRefusesTheNext() throws Exception {
        String auth = HallsTestServer.login();
        MileageActivity a = Robolectric.buildActivity(MileageActivity.class).setup().get();
        LinearLayout content = a.findViewById(R.id.contentLayout);
        TextView summary = (TextView) content.getChildAt(0);
        HallsTestServer.await(() -> summary.getText().toString().startsWith("今日里程"));
        HallsTestServer.settle(); // onCreate and onResume both load; a late one would undo the sprint's reload
        assertTrue(summary.getText().toString(), summary.getText().toString().startsWith("今日里程：0 米（0 次）\n每次跑 100~1000 米，每米 10 银两"));

        content.findViewWithTag("run").performClick();
        ScreenUi.awaitDialog("冲刺完成");
        // Metres and payout are parsed from the dialog; a 437-metre sprint would read 4370 silver
        // at 10 per metre.
        Matcher m = Pattern.compile("冲刺 (\\d+) 米，获得 (\\d+) 银两").matcher(ScreenUi.dialogText());
        assertTrue(ScreenUi.dialogText(), m.find());
        int metres = Integer.parseInt(m.group(1));
        // The expected balance is 10000 plus metres×10, and 10L makes that value a long.
        assertEquals(10000 + metres * 10L, DailyTaskListActivityTest.silver(auth));
        ScreenUi.dialogTap("好的");
        HallsTestServer.await(() -> summary.getText().toString().startsWith("今日里程：" + metres + " 米（1 次）"));

        // A second sprint straight away is refused with a rest message.
        content.findViewWithTag("run").performClick();
        ScreenUi.awaitDialog("休息中，还需");
        ScreenUi.dialogTap("好的");
        content.findViewWithTag("mine").performClick();
        // LocalDate.toString gives yyyy-MM-dd, so the record line must carry today's date in that
        // form.
        ScreenUi.awaitDialog(LocalDate.now() + "：" + metres + " 米 / 1 次，收入 " + metres * 10 + " 银两");
    }
}
