/*
 * Robolectric tests drive the egg-smashing screen against HallsTestServer. Each test logs in,
 * waits for the screen's state reply, taps a button and checks the dialog, toast or list that
 * follows. The first test also reads the server's own records so that its expected text fits
 * whichever egg was drawn. It follows one random smash through the wallet, a refused repeat of the
 * same number and the records list. The second test checks that an over-long egg number is refused
 * with a toast.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmashEggActivityTest {

    /**
     * Reads the message text of the most recently shown dialog; with no dialog shown yet,
     * getLatestDialog gives null and this throws.
     */
    private static String dialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aRandomEggIsSmashedPaidAndCannotBeSmashedTwice() throws Exception {
        String auth = HallsTestServer.login();
        SmashEggActivity a = Robolectric.buildActivity(SmashEggActivity.class).setup().get();
        // The buttons start enabled: the state's reply is what writes the result line.
        HallsTestServer.await(() -> a.findViewById(R.id.btn_random).isEnabled() && ((TextView) a.findViewById(R.id.tv_smash_result)).length() > 0);
        assertEquals("金蛋总数：30 个\n你今日还可砸：3 次", ((TextView) a.findViewById(R.id.tv_smash_result)).getText().toString());

        a.findViewById(R.id.btn_random).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The smash is random, so its seq and amount come from the first entry of the player's
        // records on the server; amount 0 selects the 空蛋 wording and any positive amount the prize
        // wording with the Chinese numeral.
        JsonObject egg = HallsTestServer.call("GET", "api/smash/egg_my_records", auth, "").getAsJsonArray("data").get(0).getAsJsonObject();
        long amount = egg.get("amount").getAsLong();
        int seq = egg.get("seq").getAsInt();
        assertEquals("金蛋 " + seq + (amount > 0 ? "，恭喜中奖 " + JsonUtils.toChineseNumber(amount) + " 银两！" : "，很遗憾是个空蛋")
                + "\n你今日剩余次数：2", dialog());
        // The wallet must rise by exactly the prize: an empty egg leaves 10000, a prize of 50
        // gives 10050.
        assertEquals(10000 + amount, SscBetActivityTest.silver(auth));

        a.findViewById(R.id.btn_seq).performClick();
        // Retyping the seq of the egg just smashed must be refused with the already-smashed
        // message.
        ScreenUi.dialogType(String.valueOf(seq));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenUi.awaitDialog("金蛋 " + seq + " 已经被砸开了，换一个吧");

        a.findViewById(R.id.btn_mine).performClick();
        // The records button only starts an intent, so the test builds the list screen itself from
        // that intent.
        android.content.Intent open = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        TextView content = Robolectric.buildActivity(SmashEggListActivity.class, open).setup().get().findViewById(R.id.tv_content);
        // The row begins with the seq and two spaces only once the records have loaded.
        HallsTestServer.await(() -> content.getText().toString().startsWith(seq + "  "));
        assertEquals(seq + "  " + (amount > 0 ? "中 " + JsonUtils.toChineseNumber(amount) + " 银两" : "空蛋") + "  " + egg.get("time").getAsString(),
                content.getText().toString());
    }

    @Test
    public void anEggNumberTooLongForTheListIsRefusedWithoutClosingTheScreen() throws Exception {
        HallsTestServer.login();
        SmashEggActivity a = Robolectric.buildActivity(SmashEggActivity.class).setup().get();
        HallsTestServer.await(() -> ((TextView) a.findViewById(R.id.tv_smash_result)).length() > 0);
        a.findViewById(R.id.btn_seq).performClick();
        // Eleven digits are typed; the test expects the 编号无效 toast on the same activity.
        ScreenUi.dialogType("12345678901");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("编号无效", HallsTestServer.toast(a));
    }
}
