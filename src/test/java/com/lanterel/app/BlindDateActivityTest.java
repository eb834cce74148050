package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Voice match menu: opens its screens; the settings screen stays locked for a non-member. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlindDateActivityTest {

    @Test
    public void menuOpensSettingsWhichStayMembersOnly() throws Exception {
        ChatActivityTest.login();
        BlindDateActivity menu = Robolectric.buildActivity(BlindDateActivity.class).setup().get();
        ListView list = findList(menu.findViewById(android.R.id.content));
        list.getAdapter().getView(0, null, list).performClick();
        Intent match = shadowOf(menu).getNextStartedActivity();
        assertEquals(BlindDateMatchActivity.class.getName(), match.getComponent().getClassName());
        assertEquals("random", match.getStringExtra("mode"));

        list.getAdapter().getView(5, null, list).performClick();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        BlindDateSettingsActivity screen = Robolectric.buildActivity(BlindDateSettingsActivity.class, settings).setup().get();
        HallsTestServer.await(() -> ChatActivityTest.findText(screen.findViewById(android.R.id.content), "仅会员可修改") != null);
        Button save = (Button) ChatActivityTest.findText(screen.findViewById(android.R.id.content), "仅会员可修改");
        assertFalse(save.isEnabled());
    }

    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
