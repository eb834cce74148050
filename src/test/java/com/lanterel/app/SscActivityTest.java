/*
 * Checks the lottery hall: its four menu entries load, the status line settles on the server's
 * current period, and each entry starts its page in menu order.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SscActivityTest {

    @Test
    public void theHallShowsThePeriodAndOpensEachPage() throws Exception {
        String auth = HallsTestServer.login();
        SscActivity a = Robolectric.buildActivity(SscActivity.class).setup().get();
        RecyclerView menu = a.findViewById(R.id.ssc_menu_list);
        HallsTestServer.await(() -> menu.getAdapter().getItemCount() == 4);
        TextView status = a.findViewById(R.id.draw_period);
        HallsTestServer.await(() -> status.getText().toString().contains("上一期 "));
        // The period comes from the server after the screen has shown its first status, so the
        // await below allows the screen time to reload.
        String period = HallsTestServer.call("GET", "api/ssc/info", auth, "").getAsJsonObject("data").get("period_no").getAsString();
        // A period that ended after the screen's load is followed by the screen's reload of the next.
        HallsTestServer.await(() -> status.getText().toString().startsWith("当前第 " + period + " 期 · "));

        // RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null. A 3000-pixel height leaves room for all
        // four rows.
        menu.measure(0, 0);
        menu.layout(0, 0, 1080, 3000);
        // The order must match the menu's rows, since index i is tapped and compared with
        // pages[i].
        Class<?>[] pages = {SscBetActivity.class, SscWinsActivity.class, SscMyBetsActivity.class, SscRulesActivity.class};
        for (int i = 0; i < pages.length; i++) {
            menu.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(pages[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                    .getComponent().getClassName());
        }
    }
}
