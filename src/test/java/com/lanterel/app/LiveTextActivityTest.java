package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text live: shows a match's events with the score, and says so when a match has no text feed. */
@RunWith(RobolectricTestRunner.class)
public class LiveTextActivityTest {

    private static Intent match(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), LiveTextActivity.class)
                .putExtra("sport", "football").putExtra("id", id).putExtra("home", "红队").putExtra("away", "蓝队")
                .putExtra("scoreHome", 1).putExtra("scoreAway", 0);
    }

    @Test
    public void showsTheEventsOfAMatch() throws Exception {
        String me = ChatActivityTest.login().auth;
        HallsTestServer.call("POST", "api/guess/live_text", me, "{\"events\":[{\"text\":\"进球！\",\"clock\":\"23'\",\"score\":\"1-0\",\"period\":1},"
                + "{\"text\":\"开球\",\"clock\":\"0'\",\"score\":\"0-0\",\"period\":1}]}");
        LiveTextActivity screen = Robolectric.buildActivity(LiveTextActivity.class, match("m1")).setup().get();
        assertEquals("红队 vs 蓝队", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        TextView status = screen.findViewById(R.id.status);
        HallsTestServer.await(() -> status.getText().toString().startsWith("共 2 条事件 · 最新在前 · 每 10 秒刷新 · 比分 1:0"));
        assertTrue(ChatActivityTest.findText(screen.findViewById(R.id.recyclerView), "进球！") != null);

        LiveTextActivity none = Robolectric.buildActivity(LiveTextActivity.class, match("")).setup().get();
        assertEquals("该比赛暂无文字直播", ((TextView) none.findViewById(R.id.status)).getText().toString());
    }
}
