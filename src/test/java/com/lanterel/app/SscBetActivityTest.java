/*
 * Places a one-star bet through the bet screen and follows it to settlement, checking toasts, the
 * player's bets list, the draws list and the wallet on the server. Its static row and silver
 * helpers read a list screen's row and a player's balance, and other test classes use silver as
 * well.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SscBetActivityTest {

    /**
     * Builds a fresh screen of the given type and waits until its recycler holds more than i
     * items. It lays the recycler out at 1080×8000 so view holders exist, then returns row i's
     * text; each item view must be a TextView.
     */
    static String row(Class<? extends android.app.Activity> type, int i) throws Exception {
        RecyclerView list = Robolectric.buildActivity(type).setup().get().findViewById(R.id.recycler);
        HallsTestServer.await(() -> list.getAdapter().getItemCount() > i);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString();
    }

    /**
     * Balance as the server reports it, read apart from any screen.
     */
    static long silver(String auth) throws Exception {
        return HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("data").get("silver_balance").getAsLong();
    }

    @Test
    public void aBetIsPaidFromTheWalletAndSettledByThePeriodsDraw() throws Exception {
        String auth = HallsTestServer.login();
        // Starts early in a period, so that the bet lands before the close.
        HallsTestServer.await(() -> info(auth).get("remain_close").getAsInt() >= 8);
        SscBetActivity a = Robolectric.buildActivity(SscBetActivity.class).setup().get();
        TextView desc = a.findViewById(R.id.playDescText);
        HallsTestServer.await(() -> desc.getText().toString().startsWith("玩法说明：一星（单注奖金 8 银两）"));
        ((EditText) a.findViewById(R.id.numberInput)).setText("7");
        EditText times = a.findViewById(R.id.multiplierInput);
        // A multiplier of 50000 costs more than the wallet holds, so the first bet must be refused
        // with 银两不足.
        times.setText("50000");
        a.findViewById(R.id.betButton).performClick();
        HallsTestServer.settle(); // in real time: the screen closes the period by the looper's clock, which an await moves on fast
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("银两不足"));

        times.setText("3");
        a.findViewById(R.id.betButton).performClick();
        // The period is read right after the bet, and it should be the one named in the success
        // toast.
        String period = info(auth).get("period_no").getAsString();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("下注成功"));
        assertEquals("下注成功：一星 7 共 6 银两，" + period + " 期开奖自动结算", HallsTestServer.toast(a));
        // 3 multiples cost 6 silver, 2 each, so 10000 becomes 9994.
        assertEquals(9994, silver(auth));
        assertEquals("第 " + period + " 期 · 一星\n    号码 7 × 3 倍 / 6 银两\n    待开奖（本期结束后自动结算）", row(SscMyBetsActivity.class, 0));

        HallsTestServer.await(() -> info(auth).getAsJsonArray("latest").get(0).getAsJsonObject().get("period_no").getAsString().equals(period));
        String drawn = info(auth).getAsJsonArray("latest").get(0).getAsJsonObject().get("draw_num").getAsString();
        // One-star wins when the drawn number ends in the chosen 7; the payout 24 is 8 × 3, so the
        // wallet goes from 9994 to 10018.
        boolean won = drawn.endsWith("7");
        assertEquals(won ? "    中奖：一星 · 派奖 24 银两" : "    未中奖", row(SscMyBetsActivity.class, 0).split("\n")[2]);
        assertEquals(won ? 10018 : 9994, silver(auth));
        // Only the text before the draw time is compared, because the time is not known in
        // advance.
        assertEquals("第 " + period + " 期\n    开奖号码 " + drawn, row(SscWinsActivity.class, 0).split("\n    开奖时间")[0]);
    }

    /**
     * Wraps the checked exception so the call can be used inside await lambdas.
     */
    private static JsonObject info(String auth) {
        try {
            return HallsTestServer.call("GET", "api/ssc/info", auth, "").getAsJsonObject("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
