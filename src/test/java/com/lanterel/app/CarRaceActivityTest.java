/*
 * A Robolectric test that bets on cars in CarRaceActivity and then checks the records screen and
 * the server balance against the drawn results. bet taps a car tile, types the amount into the
 * dialog and confirms it. The tile at index 5 repeats the previous bet.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CarRaceActivityTest {

    /**
     * Taps the tile at index car, types amount into the first child of the dialog's custom view,
     * confirms, and lets the server reply settle.
     */
    private static void bet(CarRaceActivity a, int car, String amount) throws Exception {
        ((GridLayout) a.findViewById(R.id.gl_car_list)).getChildAt(car).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.settle();
    }

    @Test
    public void aBetOnACarIsDrawnPaidAndRecordedAndTheSameBetCanBeRepeated() throws Exception {
        String auth = HallsTestServer.login();
        CarRaceActivity a = Robolectric.buildActivity(CarRaceActivity.class).setup().get();
        GridLayout grid = a.findViewById(R.id.gl_car_list);
        // Six tiles: five cars plus the repeat tile at index 5.
        HallsTestServer.await(() -> grid.getChildCount() == 6);
        assertEquals("共 5 辆车等概率开奖，押中 1赔5（返 6 倍，含本金）", ((TextView) a.findViewById(R.id.tv_car_summary)).getText().toString());
        grid.getChildAt(5).performClick();
        // Repeating before any bet has been placed gives this toast.
        assertEquals("还没有上一局的下注记录，请先点车下注", HallsTestServer.toast(a));

        TextView result = a.findViewById(R.id.tv_car_result);
        // 20000 is more than the 10000 starting silver, so the bet fails with 银两不足.
        bet(a, 1, "20000");
        HallsTestServer.await(() -> result.getText().toString().equals("银两不足"));
        bet(a, 1, "100");
        HallsTestServer.await(() -> result.getText().toString().contains("\n当前银两："));
        // The repeat tile places the same 100 bet on the same car a second time.
        grid.getChildAt(5).performClick();
        HallsTestServer.settle();

        ListView list = Robolectric.buildActivity(CarRaceRecordsActivity.class).setup().get().findViewById(R.id.recordList);
        // Only two records are expected, because the refused 20000 bet is not recorded.
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        JsonArray records = HallsTestServer.call("GET", "api/car/race_records", auth, "").getAsJsonObject("data").getAsJsonArray("list");
        long silver = 10000;
        for (int i = 0; i < 2; i++) {
            JsonObject r = records.get(i).getAsJsonObject();
            boolean won = r.get("car_name").equals(r.get("winning_car_name"));
            // At 1 to 5, a won 100 bet returns 600, a net gain of 500, and a lost one costs 100.
            // One win and one loss give 10000 + 500 - 100 = 10400.
            silver += won ? 500 : -100;
            String row = String.valueOf(list.getAdapter().getItem(i));
            // Tile 1 is the car 闪电号, and each row ends with the win amount or 未中.
            assertTrue(row, row.endsWith("押 闪电号 一百 银两" + (won ? "，中 +六百" : "，未中")));
        }
        assertEquals(silver, SscBetActivityTest.silver(auth));
    }
}
