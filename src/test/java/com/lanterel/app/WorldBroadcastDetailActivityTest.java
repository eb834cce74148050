package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorldBroadcastDetailActivityTest {

    private static WorldBroadcastDetailActivity open(String sender, String senderType, String content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorldBroadcastDetailActivity.class)
                .putExtra("title", "开服公告")
                .putExtra("time", "2026-12-16T08:00:00")
                .putExtra("content", content)
                .putExtra("sender", sender)
                .putExtra("senderType", senderType);
        return Robolectric.buildActivity(WorldBroadcastDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheBroadcastAndCloses() {
        WorldBroadcastDetailActivity a = open("管理员小王", "admin", "<b>今晚</b>双倍经验");
        assertEquals("开服公告", ((TextView) a.findViewById(R.id.headline_title)).getText().toString());
        assertEquals("2026-12-16 08:00:00", ((TextView) a.findViewById(R.id.publish_time)).getText().toString());
        assertEquals("发布人：管理员小王", ((TextView) a.findViewById(R.id.sender_name)).getText().toString());
        assertEquals("今晚双倍经验", ((TextView) a.findViewById(R.id.content_text)).getText().toString());
        a.findViewById(R.id.close_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void senderFallsBackToTypeThenHides() {
        WorldBroadcastDetailActivity typed = open("", "系统", "");
        assertEquals("发布人：系统", ((TextView) typed.findViewById(R.id.sender_name)).getText().toString());
        assertEquals("（无正文）", ((TextView) typed.findViewById(R.id.content_text)).getText().toString());
        WorldBroadcastDetailActivity none = open(null, null, null);
        assertEquals(View.GONE, none.findViewById(R.id.sender_name).getVisibility());
    }
}
