/*
 * Places four bets of different kinds straight through the server, then opens
 * LotteryMyBetsActivity and checks that the list shows all of them. The bets are two lottery
 * tickets, an ssc bet and a football guess. The test then picks categories from the header dialog
 * and checks that each keeps only its own rows. rows lays out the list and reads each row's text;
 * pick opens the category dialog and clicks an item by index.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LotteryMyBetsActivityTest {

    /**
     * Reads every row as the whole item view's text, so each item view must be a TextView.
     */
    private static List<String> rows(LotteryMyBetsActivity a) {
        RecyclerView list = a.findViewById(R.id.cart_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return out;
    }

    /**
     * The category index is the item's position in the dialog; here 1, 2 and 3 give the 双色球, 大乐透
     * and 时时彩 rows.
     */
    private static void pick(LotteryMyBetsActivity a, int category) {
        a.findViewById(R.id.header_right_text).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The child view, position and id all take the category value.
        options.performItemClick(options.getChildAt(category), category, category);
    }

    /** A bet through the stand-in, tried again when it falls in the few closed seconds before a draw. */
    private static void bet(String auth, String path, String body) throws Exception {
        HallsTestServer.await(() -> {
            try {
                // A refused bet only returns success false, so the await keeps retrying it.
                return HallsTestServer.call("POST", path, auth, body).get("success").getAsBoolean();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void allBetsShowTogetherAndEachCategoryFiltersThem() throws Exception {
        String auth = HallsTestServer.login();
        bet(auth, "api/lottery/bet", "{\"lottery_code\":\"ssq\",\"play_type\":\"single\",\"numbers\":\"01,02,03,04,05,06|07\",\"bets_count\":1}");
        bet(auth, "api/lottery/bet", "{\"lottery_code\":\"dlt\",\"play_type\":\"single\",\"numbers\":\"01,02,03,04,05|01,02\",\"bets_count\":1}");
        bet(auth, "api/ssc/bet", "{\"play_type\":\"yx\",\"numbers\":\"7\",\"times\":1}");
        // The guess needs a real match id, so it uses the first football match listed.
        int match = HallsTestServer.call("GET", "api/guess/matches?sport=football", auth, "").getAsJsonObject("data")
                .getAsJsonArray("matches").get(0).getAsJsonObject().get("id").getAsInt();
        bet(auth, "api/guess/bet", "{\"match_id\":" + match + ",\"play_type\":\"had\",\"pick\":\"w\",\"times\":1}");
        LotteryMyBetsActivity a = Robolectric.buildActivity(LotteryMyBetsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.cart_recyclerview);
        // All four bets show before any category is picked.
        HallsTestServer.await(() -> list.getAdapter().getItemCount() == 4);

        pick(a, 2);
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0), rows(a).get(0).startsWith("大乐透 · "));
        pick(a, 3);
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0), rows(a).get(0).matches("时时彩 · 第 \\d+ 期 · 一星(.|\n)*"));
        pick(a, 1);
        assertTrue(rows(a).get(0), rows(a).get(0).startsWith("双色球 · "));
    }
}
