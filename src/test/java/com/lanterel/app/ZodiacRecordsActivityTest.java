/*
 * A Robolectric test of the zodiac bet records list. It places two 100 bets through the API, an
 * element bet of 木 in silver and then a zodiac+element bet of 鼠+金 in gold, opens the records
 * screen and waits for two rows. The later bet is expected first. Each row's expected text is
 * built from the draw fields each bet call returned, so the test passes whether the draws win or
 * not.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZodiacRecordsActivityTest {

    @Test
    public void showsEachBetWithWhatWasDrawnAndWon() throws Exception {
        String auth = HallsTestServer.login();
        JsonObject lost = HallsTestServer.call("POST", "api/bethall/zodiac/bet", auth,
                "{\"mode\":\"element\",\"element\":\"木\",\"bet\":100,\"currency\":\"silver\"}").getAsJsonObject("data");
        JsonObject both = HallsTestServer.call("POST", "api/bethall/zodiac/bet", auth,
                "{\"mode\":\"both\",\"zodiac\":\"鼠\",\"element\":\"金\",\"bet\":100,\"currency\":\"gold\"}").getAsJsonObject("data");
        ZodiacRecordsActivity a = Robolectric.buildActivity(ZodiacRecordsActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_records);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 2);
        String first = list.getAdapter().getItem(0).toString();
        String second = list.getAdapter().getItem(1).toString();
        assertTrue(first, first.startsWith("[生肖五行·金币] ") && first.contains("   押 鼠+金 一百 金币 → 开 " + both.get("result_zodiac").getAsString()
                + "+" + both.get("result_element").getAsString() + (both.get("win").getAsBoolean() ? "，中 +" + JsonUtils.toChineseNumber(both.get("payout").getAsLong()) : "，未中")));
        // An element win on 100 silver is expected to show +四百 (400).
        assertTrue(second, second.startsWith("[五行·银两] ") && second.contains("   押 木 一百 银两 → 开 " + lost.get("result_element").getAsString()
                + (lost.get("win").getAsBoolean() ? "，中 +四百" : "，未中")));
    }
}
