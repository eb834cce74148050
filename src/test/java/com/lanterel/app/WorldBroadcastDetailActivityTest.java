/*
 * Checks the broadcast detail screen, which is filled from intent extras. The list screen opens it
 * with a tapped row. The screen formats the time, strips markup from the body, and chooses the
 * sender line from the name, then the type, else hides it.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorldBroadcastDetailActivityTest {

    /**
     * Every opened screen shares the same title and time. Only the sender, its type and the body
     * vary.
     */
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
    public void listOpensTheBroadcast() throws Exception {
        String me = ChatActivityTest.login().auth;
        // Adds one broadcast on the server. The list is then expected to hold three rows in all.
        HallsTestServer.call("POST", "api/world/broadcasts", me, "{\"title\":\"开服公告\",\"content\":\"今晚双倍经验\","
                + "\"create_time\":\"2026-12-16T08:00:00\",\"sender_name\":\"管理员小王\"}");
        WorldBroadcastListActivity list = Robolectric.buildActivity(WorldBroadcastListActivity.class).setup().get();
        android.widget.ListView rows = list.findViewById(R.id.lv_broadcast_list);
        // The adapter may be absent or a plain-text ArrayAdapter before the data arrives. Only a
        // non-text adapter with three rows counts as loaded.
        HallsTestServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3
                && !(rows.getAdapter() instanceof android.widget.ArrayAdapter && rows.getAdapter().getItem(0) instanceof CharSequence));
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("开服公告", ((TextView) row.findViewById(R.id.tv_broadcast_item_title)).getText().toString());
        // A row click starts the detail screen, whose intent is taken from the list's shadow
        // below.
        row.performClick();
        Intent detail = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        WorldBroadcastDetailActivity a = Robolectric.buildActivity(WorldBroadcastDetailActivity.class, detail).setup().get();
        assertEquals("开服公告", ((TextView) a.findViewById(R.id.headline_title)).getText().toString());
        assertEquals("今晚双倍经验", ((TextView) a.findViewById(R.id.content_text)).getText().toString());
    }

    @Test
    public void showsTheBroadcastAndCloses() {
        WorldBroadcastDetailActivity a = open("管理员小王", "admin", "<b>今晚</b>双倍经验");
        assertEquals("开服公告", ((TextView) a.findViewById(R.id.headline_title)).getText().toString());
        // The T between date and time is shown as a space.
        assertEquals("2026-12-16 08:00:00", ((TextView) a.findViewById(R.id.publish_time)).getText().toString());
        assertEquals("发布人：管理员小王", ((TextView) a.findViewById(R.id.sender_name)).getText().toString());
        // The bold tags are removed and only their text is shown.
        assertEquals("今晚双倍经验", ((TextView) a.findViewById(R.id.content_text)).getText().toString());
        a.findViewById(R.id.close_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void senderFallsBackToTypeThenHides() {
        // An empty sender falls back to the type, and an empty body shows the placeholder.
        WorldBroadcastDetailActivity typed = open("", "系统", "");
        assertEquals("发布人：系统", ((TextView) typed.findViewById(R.id.sender_name)).getText().toString());
        assertEquals("（无正文）", ((TextView) typed.findViewById(R.id.content_text)).getText().toString());
        // With no sender and no type, the sender line is hidden.
        WorldBroadcastDetailActivity none = open(null, null, null);
        assertEquals(View.GONE, none.findViewById(R.id.sender_name).getVisibility());
    }
}
