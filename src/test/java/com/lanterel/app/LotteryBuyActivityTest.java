/*
 * Drives LotteryBuyActivity, opened for organiser cwl, and LotteryActivity against the server,
 * checking bet limits, price text and the silver balance after a purchase. Each buy test first
 * waits for a period with at least 10 seconds left, opens the screen and waits for four options.
 * It then uses form to tap an option and get the dialog's form layout, whose children it reaches
 * by index. confirm presses the latest dialog's positive button. The balances assume a login
 * starts at 10000 silver, so a 14-silver purchase leaves 9986.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LotteryBuyActivityTest {

    @Test
    public void singleTicketsKeepToTheBetLimitAndCompoundTicketsPayForTheirCombinations() throws Exception {
        String auth = HallsTestServer.login();
        awaitOpenPeriod(auth, "ssq");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LotteryBuyActivity.class).putExtra("org", "cwl");
        LotteryBuyActivity a = Robolectric.buildActivity(LotteryBuyActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.optionsList);
        HallsTestServer.await(() -> list.getAdapter().getItemCount() == 4);

        // Option 0 is the ticket the success toast later names 双色球. Child 1 takes the front
        // numbers as two-digit pairs, child 2 the back numbers, child 4 the count, and child 5
        // shows the price.
        LinearLayout form = form(list, 0);
        ((EditText) form.getChildAt(1)).setText("010203040506");
        ((EditText) form.getChildAt(2)).setText("07");
        ((EditText) form.getChildAt(4)).setText("101");
        // 101 bets at 2 silver each gives the 202 shown. The price line updates as the fields
        // change, before any confirm.
        assertEquals("单价 2 银两一注 × 101 注 = 202 银两（下注后不可撤销）", ((TextView) form.getChildAt(5)).getText().toString());
        confirm();
        // The toast is read without waiting, so this limit is enforced before any server reply.
        assertEquals("注数需在 1～100 之间", HallsTestServer.toast(a));

        // Each form call taps the option again and returns the form of the newer dialog.
        form = form(list, 0);
        ((EditText) form.getChildAt(1)).setText("01020304050607080910111213141516");
        ((EditText) form.getChildAt(2)).setText("01,02,03,04,05,06,07,08");
        // Sixteen front and eight back numbers give C(16,6)×8 = 8008×8 = 64064 combinations, which
        // is 128128 silver at 2 each, far past the 10000 balance. The refusal comes back
        // asynchronously, so it is awaited.
        confirm();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("银两不足"));

        form = form(list, 0);
        ((EditText) form.getChildAt(1)).setText("01020304050607");
        ((EditText) form.getChildAt(2)).setText("08");
        // Seven front numbers and one back number give C(7,6)×1 = 7 combinations at 2 silver each,
        // 14 in all.
        assertEquals("复式共 7 注 × 2 银两 = 14 银两（复式注数由号码组合自动决定，下方注数框不生效；下注后不可撤销）",
                ((TextView) form.getChildAt(5)).getText().toString());
        confirm();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("购买成功"));
        // awaitOpenPeriod's 10-second margin keeps the period read here the same one the bet went
        // into.
        String issue = HallsTestServer.call("GET", "api/lottery/current?code=ssq", auth, "").getAsJsonObject("data").get("target_date").getAsString();
        assertEquals("购买成功：双色球 7 注共 14 银两，" + issue + " 期开奖后自动结算", HallsTestServer.toast(a));
        // 10000 less the 14 spent.
        assertEquals(9986, SscBetActivityTest.silver(auth));
    }

    @Test
    public void theLotteryCentreOpensTheBuyScreenForTheChosenOrganiser() throws Exception {
        HallsTestServer.login();
        LotteryActivity a = Robolectric.buildActivity(LotteryActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rv_list);
        // Measuring and laying out the list creates its view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(7, list.getAdapter().getItemCount());
        // Position 3 must open the buy screen with org set to sporttery.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // getNextStartedActivity removes the intent from the queue, so the later call sees only
        // what the second tap started.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Joins the class name and the extra into one string, so a single assert reports both.
        assertEquals(LotteryBuyActivity.class.getName() + " sporttery", opened.getComponent().getClassName() + " " + opened.getStringExtra("org"));
        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertEquals(LotteryRulesActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void happy8TakesAsManyNumbersAsItsPlay() throws Exception {
        String auth = HallsTestServer.login();
        awaitOpenPeriod(auth, "kl8");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LotteryBuyActivity.class).putExtra("org", "cwl");
        LotteryBuyActivity a = Robolectric.buildActivity(LotteryBuyActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.optionsList);
        HallsTestServer.await(() -> list.getAdapter().getItemCount() == 4);

        // Option 3 is the 快乐8 form. Its default play takes one number, so the two numbers in 0102
        // are refused.
        LinearLayout form = form(list, 3);
        ((EditText) form.getChildAt(2)).setText("0102");
        confirm();
        HallsTestServer.await(() -> HallsTestServer.toast(a).equals("选一需选 1 个号码"));

        // Keeps a reference to this dialog because the play picker opened next becomes the latest
        // dialog, which would then make confirm press the wrong button.
        LinearLayout form3 = form(list, 3);
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        form3.getChildAt(1).performClick();
        ScreenUi.dialogTap("选三");
        // The play button's text now names the chosen play.
        assertEquals("玩法：选三（点击切换）", ((TextView) form3.getChildAt(1)).getText().toString());
        // Child 3 fills the number field. The wait ends when the field holds six digits, three
        // two-digit numbers for the 选三 play.
        form3.getChildAt(3).performClick();
        HallsTestServer.await(() -> ((EditText) form3.getChildAt(2)).getText().toString().matches("\\d{6}"));
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("购买成功"));
        String issue = HallsTestServer.call("GET", "api/lottery/current?code=kl8", auth, "").getAsJsonObject("data").get("target_date").getAsString();
        assertEquals("购买成功：快乐8 1 注共 2 银两，" + issue + " 期开奖后自动结算", HallsTestServer.toast(a));
        // One bet at 2 silver leaves 9998.
        assertEquals(9998, SscBetActivityTest.silver(auth));
    }

    /** Waits for the start of a period, so that the screen's bets land before its close. */
    private static void awaitOpenPeriod(String auth, String code) throws Exception {
        // Polls the current period until remain_seconds is at least 10. A checked exception from
        // call is rethrown unchecked because the lambda cannot throw it.
        HallsTestServer.await(() -> {
            try {
                return HallsTestServer.call("GET", "api/lottery/current?code=" + code, auth, "")
                        .getAsJsonObject("data").get("remain_seconds").getAsInt() >= 10;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Taps the option at the given position and returns the LinearLayout that is the first child
     * of the dialog's AppCompat custom frame.
     */
    private static LinearLayout form(RecyclerView list, int position) throws Exception {
        // Remembers the latest dialog, so the wait can tell when the tap has opened a new one even
        // if it appears after the click returns.
        Object before = ShadowDialog.getLatestDialog();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return (LinearLayout) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * Presses the positive button of whichever dialog is latest, so call it only while the buy
     * dialog is on top.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
