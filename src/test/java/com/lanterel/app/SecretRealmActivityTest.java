package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecretRealmActivityTest {

    private static TextView find(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static SecretRealmActivity open(String auth, int remain) throws Exception {
        HallsTestServer.call("POST", "api/secret/info", auth, "{\"global\":{\"remain\":" + remain + ",\"enter_cost_silver\":500}}");
        SecretRealmActivity a = Robolectric.buildActivity(SecretRealmActivity.class).setup().get();
        View content = a.findViewById(R.id.content_layout);
        HallsTestServer.await(() -> find(content, " 进入秘境") != null);
        return a;
    }

    @Test
    public void enteringNamesTheCostAndIsRefusedOnceTheDaysEntriesAreUsed() throws Exception {
        String auth = HallsTestServer.login();
        SecretRealmActivity a = open(auth, 2);
        View content = a.findViewById(R.id.content_layout);
        String cost = JsonUtils.toChineseNumber(500);
        assertNotNull(find(content, "今日还可进入 2 次，进入将消耗 " + cost + " 银两。"));
        find(content, " 进入秘境").performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("确定进入秘境？今日剩余 2 次，将消耗 " + cost + " 银两。", message.getText().toString());

        SecretRealmActivity used = open(auth, 0);
        find(used.findViewById(R.id.content_layout), " 进入秘境").performClick();
        assertEquals("今日进入次数已用完", HallsTestServer.toast(used));
    }
}
