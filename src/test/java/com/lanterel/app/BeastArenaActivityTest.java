/*
 * Loads BeastArenaActivity's bet list, checks the limits its bet dialog enforces, then places one
 * real bet. The test accepts either fight outcome and checks the balance and the list status
 * against that outcome.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BeastArenaActivityTest {

    @Test
    public void aBetOutsideTheLimitsIsRefusedAndOneWithinFightsAndIsPaid() throws Exception {
        String auth = HallsTestServer.login();
        BeastArenaActivity a = Robolectric.buildActivity(BeastArenaActivity.class).setup().get();
        ListView list = a.findViewById(R.id.bet_list_view);
        // The list fills when the server replies, so the test waits for its three rows.
        HallsTestServer.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("当前银两：10000 两\u3000·\u3000今日剩余挑战 10/10 次", ((TextView) a.findViewById(R.id.status_text)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("赔率 2.50 倍", ((TextView) row.findViewById(R.id.bet_item_odds)).getText().toString());

        row.findViewById(R.id.bet_item_bet_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds the amount field as its first child.
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Pairs of input and expected toast: empty, below the 100 minimum, and above the 5000
        // maximum.
        String[][] refused = {{"", "请输入下注金额"}, {"50", "单次下注不能低于 100 银两"},
                {"6000", "单次下注不能超过 5000 银两"}};
        for (String[] c : refused) {
            input.setText(c[0]);
            // Each refusal leaves the dialog open, so the same button is pressed again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(c[1], HallsTestServer.toast(a));
        }
        input.setText("200");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fight report is a new AlertDialog, distinct from the bet dialog.
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String report = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        boolean won = report.equals("你击败了赤焰虎，赢得 500 银两！");
        assertTrue(report, won || report.equals("你被赤焰虎击败，输掉 200 银两"));
        // A win at 2.5 × 200 pays 500: 10000 − 200 + 500 = 10300. A loss gives 10000 − 200 = 9800.
        assertEquals(won ? 10300 : 9800, SscBetActivityTest.silver(auth));
        // The fight's reply reloads the list, which shows "加载中..." on this line until it lands.
        String status = "当前银两：" + (won ? 10300 : 9800) + " 两\u3000·\u3000今日剩余挑战 9/10 次";
        // After the fight, the status shows 9 of 10 challenges left.
        HallsTestServer.await(() -> status.equals(((TextView) a.findViewById(R.id.status_text)).getText().toString()));
    }
}
