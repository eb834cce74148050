package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatHelpActivityTest {

    @Test
    public void showsTheRulesAndGoesBack() {
        CatHelpActivity activity = Robolectric.buildActivity(CatHelpActivity.class).setup().get();
        TextView help = activity.findViewById(R.id.tv_cat_help);
        assertTrue(help.getText().toString().contains("养猫系统 · 玩法说明"));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
