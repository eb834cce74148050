package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TradeRecordsActivityTest {

    @Test
    public void listsTheTradesTheServerKeptWithSignedAmounts() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/trade/sell", auth,
                "{\"good_name\":\"丝绸\",\"type_label\":\"卖出\",\"quantity\":3,\"price\":40,\"amount\":120}");
        TradeRecordsActivity activity = Robolectric.buildActivity(TradeRecordsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.tradeRecordsList);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("丝绸", ((TextView) row.findViewById(R.id.txtRecGoodName)).getText().toString());
        assertEquals("数量 3 · 单价 40 · 银两 +120", ((TextView) row.findViewById(R.id.txtRecDetail)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtEmpty).getVisibility());
    }
}
