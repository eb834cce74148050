/*
 * Checks the red-packet flow end to end. The send dialog refuses a floor too high for the total, a
 * duration over thirty minutes, and a total the wallet cannot cover. A valid packet is then
 * published and listed on the records screen. A second login opens the square, grabs a share, and
 * sees it both in the dialog and in its wallet. Balances are read back from the server's profile
 * route, so steps that depend on a server reply wait through HallsTestServer.await instead of
 * asserting at once.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Red packets: the send dialog checks its fields, publishes a valid packet, it shows in my records and another player grabs a share. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketActivityTest {

    @Test
    public void sendDialogRejectsTooHighAFloorThenPublishes() throws Exception {
        // The first login is the sender, whose balance is read back later through its auth.
        ChatActivityTest.User alice = ChatActivityTest.login();
        RedPacketActivity screen = Robolectric.buildActivity(RedPacketActivity.class).setup().get();
        screen.findViewById(R.id.btnSend).performClick();
        // The click posts the dialog to the main looper, so the looper is run before the latest
        // dialog is fetched.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The hint and the two mode labels pin the dialog's layout before its fields are filled.
        assertEquals("总金额（银两）", ((EditText) dialog.findViewById(R.id.editTotalAmount)).getHint().toString());
        assertEquals("拼手气红包", ((RadioButton) dialog.findViewById(R.id.modeSplit)).getText().toString());
        assertEquals("均分红包", ((RadioButton) dialog.findViewById(R.id.modeEqual)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTotalAmount)).setText("100");
        ((EditText) dialog.findViewById(R.id.editTotalCount)).setText("10");
        ((RadioButton) dialog.findViewById(R.id.modeSplit)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editMinPerShare)).setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Split mode with a floor of 20 and 10 shares needs 20 × 10 = 200, more than the total of
        // 100, so the tip names both numbers and the dialog stays open for a retry.
        assertTrue(ChatActivityTest.shown(screen, "单份下限 20 × 份数 10 超过总金额，请提高金额或降低份数"));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.editMinPerShare)).setText("10");
        ((EditText) dialog.findViewById(R.id.editDuration)).setText("31");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the floor at 10 (10 × 10 = 100, no more than the total), the next check to fail is
        // the 31-minute duration against the 30-minute cap.
        assertTrue(ChatActivityTest.shown(screen, "红包有效时间最多 30 分钟"));

        ((EditText) dialog.findViewById(R.id.editDuration)).setText("");
        ((EditText) dialog.findViewById(R.id.editTotalAmount)).setText("20000");
        // An empty duration and a total of 20000 pass the field checks, so the request goes out
        // and the refusal comes back from the server, hence the await.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> ChatActivityTest.shown(screen, "银两不足"));

        // The send dialog is opened anew and every field is filled again, so this publish relies
        // on nothing left over from the refused attempts.
        screen.findViewById(R.id.btnSend).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTotalAmount)).setText("100");
        ((EditText) dialog.findViewById(R.id.editTotalCount)).setText("10");
        ((RadioButton) dialog.findViewById(R.id.modeSplit)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editMinPerShare)).setText("10");
        ((EditText) dialog.findViewById(R.id.editBlessing)).setText("新年快乐");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid form closes the dialog at once; the success tip shows only after the server
        // answers.
        assertFalse(dialog.isShowing());
        HallsTestServer.await(() -> ChatActivityTest.shown(screen, "红包已发布！"));

        screen.findViewById(R.id.btnRecords).performClick();
        // The records button only records an intent for the next activity, so the test takes that
        // intent and builds the records screen from it.
        android.content.Intent records = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        RedPacketRecordsActivity mine = Robolectric.buildActivity(RedPacketRecordsActivity.class, records).setup().get();
        android.widget.ListView sent = mine.findViewById(R.id.listRecords);
        // The list fills asynchronously, so the test waits for an adapter holding exactly the one
        // packet just sent.
        HallsTestServer.await(() -> sent.getAdapter() != null && sent.getAdapter().getCount() == 1);
        // 9900 is the sender's 10000 minus the packet's total of 100.
        assertEquals(9900, silver(alice));

        // Another player grabs a share of ten into the wallet.
        ChatActivityTest.User bob = ChatActivityTest.login();
        RedPacketActivity square = Robolectric.buildActivity(RedPacketActivity.class).setup().get();
        // The second player finds the packet on the square by its blessing text and opens its
        // detail dialog.
        ScreenUi.tap(square, "新年快乐");
        ScreenUi.awaitDialog("剩余");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGrab).performClick();
        // A floor of 10 times 10 shares equals the total of 100, so every split share must be
        // exactly 10 and the grab shows 10.
        ScreenUi.awaitDialog("抢到 10 银两！");
        assertTrue(ScreenUi.dialogText().contains(bob.name + "（你）：10 银两"));
        // The grabber's wallet goes from 10000 to 10010.
        assertEquals(10010, silver(bob));
    }

    /**
     * Reads silver_balance from the data object of api/me, sent with that user's auth, so it
     * reflects the server's ledger rather than the screen.
     */
    private static long silver(ChatActivityTest.User u) throws Exception {
        return HallsTestServer.call("GET", "api/me", u.auth, "").getAsJsonObject("data").get("silver_balance").getAsLong();
    }
}
