package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CarRaceActivityTest {

    @Test
    public void aBetOnACarIsDrawnAndTheSameBetCanBeRepeated() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/car/race_config", auth, "{\"cars\":[\"疾风号\",\"闪电侠\"],\"odds\":5,\"min_bet\":10,"
                + "\"max_bet\":1000,\"car_name\":\"闪电侠\",\"winning_car_name\":\"闪电侠\",\"win\":true,\"payout\":600,\"balance\":1500}");
        CarRaceActivity a = Robolectric.buildActivity(CarRaceActivity.class).setup().get();
        GridLayout grid = a.findViewById(R.id.gl_car_list);
        HallsTestServer.await(() -> grid.getChildCount() == 3);
        assertEquals("共 2 辆车等概率开奖，押中 1赔5（返 6 倍，含本金）", ((TextView) a.findViewById(R.id.tv_car_summary)).getText().toString());

        grid.getChildAt(2).performClick();
        assertEquals("还没有上一局的下注记录，请先点车下注", HallsTestServer.toast(a));

        grid.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView result = a.findViewById(R.id.tv_car_result);
        HallsTestServer.await(() -> result.getText().toString().contains("\n当前银两："));

        grid.getChildAt(2).performClick();
        HallsTestServer.await(() -> {
            try {
                return HallsTestServer.call("GET", "api/car/race_config", auth, "").getAsJsonObject("data").get("total").getAsInt() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonArray bets = HallsTestServer.call("GET", "api/car/race_config", auth, "").getAsJsonObject("data").getAsJsonArray("list");
        for (int i = 0; i < 2; i++) {
            assertEquals(1, bets.get(i).getAsJsonObject().get("car").getAsInt());
            assertEquals(100, bets.get(i).getAsJsonObject().get("bet").getAsInt());
        }
    }
}
