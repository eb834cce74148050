package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SscBetActivityTest {

    @Test
    public void betsWithinTheMultiplierLimitAtTheShownCost() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/ssc/info", auth, "{\"period_no\":\"20261216001\",\"remain_close\":300,"
                + "\"remain_draw\":360,\"unit_price\":2,\"max_times\":100,\"amount\":6,"
                + "\"play_types\":[{\"code\":\"yx\",\"name\":\"一星\",\"desc\":\"买个位\",\"prize\":8}]}");
        SscBetActivity a = Robolectric.buildActivity(SscBetActivity.class).setup().get();
        TextView desc = a.findViewById(R.id.playDescText);
        HallsTestServer.await(() -> desc.getText().toString().startsWith("玩法说明：一星（单注奖金 8 银两）"));
        EditText number = a.findViewById(R.id.numberInput);
        EditText times = a.findViewById(R.id.multiplierInput);
        number.setText("7");

        times.setText("101");
        a.findViewById(R.id.betButton).performClick();
        assertEquals("倍数需在 1～100 之间", HallsTestServer.toast(a));

        times.setText("3");
        assertEquals("单价 2 × 1 注 × 3 倍 = 6 银两（下注后不可撤销）",
                ((TextView) a.findViewById(R.id.costText)).getText().toString());
        a.findViewById(R.id.betButton).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(a).startsWith("下注成功"));
        assertEquals("下注成功：一星 7 共 6 银两，20261216001 期开奖自动结算", HallsTestServer.toast(a));
        com.google.gson.JsonObject sent = HallsTestServer.call("GET", "api/ssc/info", auth, "")
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("yx 7 3", sent.get("play_type").getAsString() + " " + sent.get("numbers").getAsString()
                + " " + sent.get("times").getAsLong());
    }
}
