package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MileageActivityTest {

    @Test
    public void showsTodaysRunsAndSprints() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/mileage/info", auth, "{\"today_distance\":1200,\"today_runs\":2,"
                + "\"range_text\":\"每次冲刺 700~1300 米\",\"per_m_text\":\"每米 10 银两\",\"cd_text\":\"体力充沛\"}");
        MileageActivity a = Robolectric.buildActivity(MileageActivity.class).setup().get();
        LinearLayout content = a.findViewById(R.id.contentLayout);
        TextView summary = (TextView) content.getChildAt(0);
        HallsTestServer.await(() -> summary.getText().toString().startsWith("今日里程"));
        assertEquals("今日里程：1200 米（2 次）\n每次冲刺 700~1300 米，每米 10 银两\n体力充沛\n", summary.getText().toString());

        View run = content.findViewWithTag("run");
        run.performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("冲刺完成", title.getText().toString());
    }
}
