/*
 * Checks the betting path for a listed match. The match list loads two rows from the test server,
 * and a click on the first records an intent for GuessBetActivity. That intent is replayed to
 * build the bet screen, which is then driven through its hint, the multiplier cap, a server-side
 * shortfall and an accepted bet. Finally the wallet is read back over HTTP.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuessBetActivityTest {

    @Test
    public void aMatchFromTheListIsBetOnWithinTheLimitAndItsPayoutShown() throws Exception {
        String auth = HallsTestServer.login();
        // Bets close at kick-off, the end of the stand-in's minute: starts well before it.
        HallsTestServer.await(() -> System.currentTimeMillis() / 1000 % 60 < 40);
        GuessActivity list = Robolectric.buildActivity(GuessActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.text_list_recycler);
        HallsTestServer.await(() -> rows.getAdapter().getItemCount() == 2);
        // The recycler has no window here, so it is measured and laid out by hand; without this
        // findViewHolderForAdapterPosition finds no holder.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the application shadow and built into a screen by hand below.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GuessBetActivity.class.getName(), open.getComponent().getClassName());

        GuessBetActivity bet = Robolectric.buildActivity(GuessBetActivity.class, open).setup().get();
        EditText times = bet.findViewById(R.id.edit_bet_times);
        times.setText("10");
        // Worked figures from the hint: multiplier 10 costs 20 silver, which is 2 per unit, and 20
        // × 1.85 = 37 is the payout.
        assertEquals("倍数 10，费用 20 银两，若中预计派奖 37 银两（赔率 1.85）",
                ((TextView) bet.findViewById(R.id.txt_bet_hint)).getText().toString());
        times.setText("50001");
        bet.findViewById(R.id.btn_submit_bet).performClick();
        // 50001 is one past the stated maximum of 50000, and it is refused with an in-page
        // message.
        assertEquals("倍数最大 50000", HallsTestServer.toast(bet));
        times.setText("20000");
        bet.findViewById(R.id.btn_submit_bet).performClick();
        TextView status = bet.findViewById(R.id.txt_bet_status);
        // 20000 passes the cap but costs 40000 silver against the new account's 10000, so the
        // server's refusal shows in the status line.
        HallsTestServer.await(() -> status.getText().toString().equals("银两不足，本注需 40000 银两"));

        times.setText("10");
        bet.findViewById(R.id.btn_submit_bet).performClick();
        HallsTestServer.await(() -> status.getText().toString().startsWith("下注成功"));
        assertEquals("下注成功：费用 20 银两，锁定赔率 1.85，若中派奖 37 银两。可在「我的注单」查看进度。",
                status.getText().toString());
        // The 10000 starting silver less the 20 paid leaves 9980, which also shows that the two
        // refused bets took nothing.
        assertEquals(9980, SscBetActivityTest.silver(auth));
    }
}
