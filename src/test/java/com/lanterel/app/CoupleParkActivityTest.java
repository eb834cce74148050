package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Couples: a single player opens the relationship page from the park and gets the ways to find a partner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoupleParkActivityTest {

    @Test
    public void singlePlayerOpensTheRelationshipPage() throws Exception {
        ChatActivityTest.login();
        CoupleParkActivity park = Robolectric.buildActivity(CoupleParkActivity.class).setup().get();
        TextView status = park.findViewById(R.id.tvStatus);
        HallsTestServer.await(() -> "你还没有情侣".equals(status.getText().toString()));
        ((View) ChatActivityTest.findText(park.findViewById(R.id.containerParent), "关系设置").getParent()).performClick();
        Intent sub = shadowOf(park).getNextStartedActivity();
        assertEquals("relationship", sub.getStringExtra("mode"));

        CoupleSubActivity page = Robolectric.buildActivity(CoupleSubActivity.class, sub).setup().get();
        View content = page.findViewById(R.id.ll_content);
        HallsTestServer.await(() -> ChatActivityTest.findText(content, "你还没有情侣。") != null);
        assertNotNull(ChatActivityTest.findText(content, "搜索玩家"));
        assertNotNull(ChatActivityTest.findText(content, "收到的申请"));
    }
}
