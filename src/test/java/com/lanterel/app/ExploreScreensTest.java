package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Ruins and the secret realm: entering names the cost and is refused once the day's entries are used. */
@RunWith(RobolectricTestRunner.class)
public class ExploreScreensTest {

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

    private static Activity open(Class<? extends Activity> screen, String area, int content, String enter, String auth, int remain)
            throws Exception {
        HallsTestServer.call("POST", "api/" + area + "/info", auth, "{\"global\":{\"remain\":" + remain + ",\"enter_cost_silver\":500}}");
        Activity a = Robolectric.buildActivity(screen).setup().get();
        View view = a.findViewById(content);
        HallsTestServer.await(() -> find(view, enter) != null);
        return a;
    }

    /** place: 遗迹 or 秘境, as the screen names it. */
    private static void entering(Class<? extends Activity> screen, String area, int contentId, String place) throws Exception {
        String auth = HallsTestServer.login();
        String enter = " 进入" + place;
        Activity a = open(screen, area, contentId, enter, auth, 2);
        View content = a.findViewById(contentId);
        String cost = JsonUtils.toChineseNumber(500);
        assertNotNull(find(content, "今日还可进入 2 次，进入将消耗 " + cost + " 银两。"));
        find(content, enter).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("确定进入" + place + "？今日剩余 2 次，将消耗 " + cost + " 银两。", message.getText().toString());

        Activity used = open(screen, area, contentId, enter, auth, 0);
        find(used.findViewById(contentId), enter).performClick();
        assertEquals("今日进入次数已用完", HallsTestServer.toast(used));
    }

    @Test
    public void ruinsEnteringNamesTheCostAndIsRefusedOnceTheDaysEntriesAreUsed() throws Exception {
        entering(RuinsExploreActivity.class, "ruins", R.id.content_container, "遗迹");
    }

    @Test
    public void secretRealmEnteringNamesTheCostAndIsRefusedOnceTheDaysEntriesAreUsed() throws Exception {
        entering(SecretRealmActivity.class, "secret", R.id.content_layout, "秘境");
    }
}
