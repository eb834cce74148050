package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankActivityTest {

    @Test
    public void showsTheRateTheServerKeepsForTheAccount() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/bank/seed", auth,
                "{\"enabled\":true,\"amount\":5000,\"silver_balance\":20000,\"rate\":2,\"is_authorized\":true}");
        BankActivity activity = Robolectric.buildActivity(BankActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.bankStatus);
        HallsTestServer.await(() -> status.getText().toString().startsWith("当前日利率"));
        assertEquals("当前日利率：每天 2%（授权用户）", status.getText().toString());
    }

    @Test
    public void aBankTheServerHasNotOpenedSaysSo() throws Exception {
        HallsTestServer.login();
        BankActivity activity = Robolectric.buildActivity(BankActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.bankStatus);
        HallsTestServer.await(() -> !status.getText().toString().equals("加载中..."));
        assertEquals("银两银行暂未开启", status.getText().toString());
    }
}
