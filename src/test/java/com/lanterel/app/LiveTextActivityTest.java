/*
 * The tests log in, take a finished match from LiveScreensTest.matches and read its events from
 * the server with the same auth, then start LiveTextActivity and compare its title, status line
 * and list against those events. open runs the full lifecycle through setup, while screen returns
 * an unstarted controller so a test can create and destroy without resuming. Membership is granted
 * with LiveScreensTest.member; a bare login is not a member.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Text live: shows a match's events with the score, says so when a match has no text feed, keeps non-members out. */
@RunWith(RobolectricTestRunner.class)
public class LiveTextActivityTest {

    /** The screen as the live list opens it for the stand-in's match m (a finished one: its events no longer move). */
    private static LiveTextActivity open(JsonObject m, String id) {
        return screen(m, id).setup().get();
    }

    /**
     * Copies into intent extras the match fields the activity reads: sport, home, away and both
     * score integers. The id is passed separately so a test can give an empty one.
     */
    private static ActivityController<LiveTextActivity> screen(JsonObject m, String id) {
        JsonObject score = m.getAsJsonObject("score");
        return Robolectric.buildActivity(LiveTextActivity.class, new Intent(RuntimeEnvironment.getApplication(), LiveTextActivity.class)
                .putExtra("sport", m.get("sport").getAsString()).putExtra("id", id)
                .putExtra("home", m.get("home").getAsString()).putExtra("away", m.get("away").getAsString())
                .putExtra("scoreHome", score.get("home").getAsInt()).putExtra("scoreAway", score.get("away").getAsInt()));
    }

    private static JsonObject finished(String auth) throws Exception {
        // Takes the first element whose status is exactly finished. If there is none, it throws
        // AssertionError, which fails the test before any screen opens.
        for (JsonElement e : LiveScreensTest.matches(auth)) if (e.getAsJsonObject().get("status").getAsString().equals("finished")) return e.getAsJsonObject();
        throw new AssertionError("no finished match");
    }

    @Test
    public void showsTheEventsOfAMatch() throws Exception {
        ChatActivityTest.User me = ChatActivityTest.login();
        LiveScreensTest.member(me.id);
        JsonObject m = finished(me.auth), score = m.getAsJsonObject("score");
        String id = m.get("sourceMatchId").getAsString();
        // The events are fetched straight from the server with the same auth, so the screen's
        // count and first row can be checked against them.
        JsonArray events = HallsTestServer.call("GET", "api/guess/live_text?match_id=" + id, me.auth, "").getAsJsonObject("data").getAsJsonArray("events");
        LiveTextActivity screen = open(m, id);
        assertEquals(m.get("home").getAsString() + " vs " + m.get("away").getAsString(), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        TextView status = screen.findViewById(R.id.status);
        // Polled because the screen fills in after loading. With 12 events and a 2:1 score, the
        // status must begin with the count 12 and end with 2:1; a numeric JsonElement prints bare
        // when concatenated.
        HallsTestServer.await(() -> status.getText().toString().startsWith("共 " + events.size() + " 条事件 · 最新在前 · 每 10 秒刷新 · 比分 "
                + score.get("home") + ":" + score.get("away")));
        // Index 0 is the newest event, since the status says newest first. For a finished match,
        // its score text is the final score joined by a hyphen.
        JsonObject last = events.get(0).getAsJsonObject();
        assertEquals(score.get("home") + "-" + score.get("away"), last.get("score").getAsString());
        assertTrue(ChatActivityTest.findText(screen.findViewById(R.id.recyclerView), last.get("text").getAsString()) != null);

        // An empty id takes the no-feed path. The status is read without waiting, so it must
        // already be set when setup returns.
        LiveTextActivity none = open(m, "");
        assertEquals("该比赛暂无文字直播", ((TextView) none.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aNonMemberIsRefusedTheEvents() throws Exception {
        // A plain login with no LiveScreensTest.member call, so this account is not a member.
        String auth = HallsTestServer.login();
        JsonObject m = finished(auth);
        // Left before the refusal comes: its request is cancelled, and no dialog opens on the closed screen.
        screen(m, m.get("sourceMatchId").getAsString()).create().destroy();
        // Lets pending work run out, so a late refusal would have had its chance to open a dialog
        // before the null check.
        HallsTestServer.settle();
        assertNull(ShadowDialog.getLatestDialog());
        // This screen stays open, so the refusal now shows both as a dialog and in the status
        // line.
        LiveTextActivity screen = open(m, m.get("sourceMatchId").getAsString());
        ScreenUi.awaitDialog("非授权会员用户无法观看，请开通授权会员后再来观看精彩赛事。");
        assertEquals("非授权会员用户无法观看", ((TextView) screen.findViewById(R.id.status)).getText().toString());
    }
}
