package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZodiacRecordsActivityTest {

    @Test
    public void showsEachBetWithWhatWasDrawnAndWon() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/bethall/zodiac/records", auth, "{\"mode\":\"element\",\"bet_element\":\"木\","
                + "\"result_element\":\"火\",\"amount\":100,\"win\":false,\"create_time\":\"2026-12-16 08:00:00\"}");
        HallsTestServer.call("POST", "api/bethall/zodiac/records", auth, "{\"mode\":\"both\",\"bet_zodiac\":\"鼠\",\"bet_element\":\"金\","
                + "\"result_zodiac\":\"鼠\",\"result_element\":\"金\",\"amount\":100,\"win\":true,\"payout\":1200,"
                + "\"currency\":\"gold\",\"create_time\":\"2026-12-16 09:00:00\"}");
        ZodiacRecordsActivity a = Robolectric.buildActivity(ZodiacRecordsActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_records);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 2);
        String won = list.getAdapter().getItem(0).toString();
        String lost = list.getAdapter().getItem(1).toString();
        assertTrue(won, won.startsWith("[生肖五行·金币] 2026-12-16 09:00:00   押 鼠+金 ") && won.contains(" 金币 → 开 鼠+金，中 +"));
        assertTrue(lost, lost.startsWith("[五行·银两] 2026-12-16 08:00:00   押 木 ") && lost.endsWith(" 银两 → 开 火，未中"));
    }
}
