/*
 * Tests the match live screens against the test server: the list opened through the home menu, its
 * search, the gate for non-members, each match's state and score, reminder bookings, and the
 * player's message on a lost stream. Helpers make an account a member by adding its id to the
 * server class's MEMBERS set through reflection. Other helpers read the server's live matches over
 * HTTP, open the list the way the menus do, and book a reminder on a row while waiting for the
 * reply toast.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Set;

/** Match live: the guess hall's matches with their state and score, the members-only gate, reminders, the player. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {

    /** 授权会员 is bought and nothing gets paid at the stand-in: only a test makes an account one. */
    @SuppressWarnings("unchecked")
    static void member(int userId) throws Exception {
        // Looks the server class up by name and adds the numeric user id to its private static
        // MEMBERS set.
        Field members = Class.forName("com.lanterel.stub.server.Halls").getDeclaredField("MEMBERS");
        members.setAccessible(true);
        ((Set<Integer>) members.get(null)).add(userId);
    }

    /** The matches that the stand-in's live page lists now. */
    static JsonArray matches(String auth) throws Exception {
        return HallsTestServer.call("GET", "api/guess/live", auth, "").getAsJsonObject("data").getAsJsonArray("matches");
    }

    /** Opens the match list the way the program does: home menu, then 休闲广场, then 赛事直播. */
    static LiveActivity openLive() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "休闲广场");
        GroupActivity square = ScreenUi.next(main, GroupActivity.class);
        ScreenUi.tap(square, "赛事直播");
        return ScreenUi.next(square, LiveActivity.class);
    }

    private static void book(LiveActivity live, String row, String reply) throws Exception {
        ScreenUi.tap(live, row);
        ScreenUi.dialogTap("预约");
        // String.valueOf turns a missing toast into "null", so the wait keeps going until the
        // expected reply shows.
        HallsTestServer.await(() -> reply.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void listSearchesTheGuessHallsMatchesAndKeepsNonMembersOut() throws Exception {
        HallsTestServer.login();
        LiveActivity live = openLive();
        // A fresh non-member sees 9 matches and none with a watchable stream.
        ScreenUi.await(live, "全部赛事 · 共 9 场 · 0 场可看直播");
        ((TextView) live.findViewById(R.id.liveSearchInput)).setText("红狮蓝鹰");
        // The search text is echoed in the summary and narrows the list to the 3 matches of this
        // pairing.
        ScreenUi.await(live, "全部赛事 · 搜“红狮蓝鹰” · 共 3 场 · 0 场可看直播");
        ScreenUi.tap(live, "红狮 vs 蓝鹰");
        // Tapping a match as a non-member shows the members-only dialog.
        ScreenUi.awaitDialog("非授权会员用户无法观看，请开通授权会员后再来观看精彩赛事。");
    }

    @Test
    public void aMemberSeesEachMatchsStateAndScoreAndBooksAReminderOnceBeforeKickOff() throws Exception {
        ChatActivityTest.User me = ChatActivityTest.login();
        member(me.id);
        // The email saved here is the address that the booking replies name.
        HallsTestServer.call("POST", "api/update/profile_v2", me.auth, "{\"email\":\"fan@example.com\"}");
        // Bookings close at kick-off, the end of the stand-in's minute: starts well before it.
        while (System.currentTimeMillis() / 1000 % 60 >= 30) Thread.sleep(200);
        JsonArray shown;
        LiveActivity live;
        do { // the screen's loads fall between two equal answers of the stand-in
            shown = matches(me.auth);
            live = openLive();
            // settle waits for the screen's calls and for any calls their replies start, so the
            // text is complete before it is compared.
            HallsTestServer.settle();
        } while (!shown.equals(matches(me.auth)));
        String text = ScreenUi.text(live), pending = null;
        for (JsonElement e : shown) {
            JsonObject m = e.getAsJsonObject(), score = m.getAsJsonObject("score");
            // Kick-off is formatted with the screen's own formatKickoff, so the expected text
            // follows its format.
            String status = m.get("status").getAsString(), time = LiveActivity.formatKickoff(m.get("kickoffAt").getAsString());
            String teams = m.get("home").getAsString() + " vs " + m.get("away").getAsString() + "\n";
            // The first pending match is kept for the booking steps; its row is later tapped by
            // its kick-off text.
            if (status.equals("pending") && pending == null) pending = time;
            boolean on = status.equals("live");
            // Expected row shape: a live match adds a 比赛中 line before the teams, shows the home :
            // away score and ends with 文字直播. Other matches show - as the score and end with 已完场 or
            // 无线路.
            assertTrue(text, text.contains((on ? "比赛中\n" : "") + teams + (on ? score.get("home") + " : " + score.get("away") : "-")
                    + "\n" + time + "\n" + (on ? "文字直播" : status.equals("finished") ? "已完场" : "无线路")));
        }
        ScreenUi.tap(live, "红狮 vs 蓝鹰"); // finished: no booking is offered
        HallsTestServer.await(() -> "该比赛暂无直播线路".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The first booking's reply names the saved email and the row gains 已预约; the second
        // booking of the same match is refused.
        book(live, pending, "预约成功，开赛提醒将发到 fan@example.com");
        ScreenUi.await(live, "无线路 · 已预约");
        book(live, pending, "已预约过这场比赛");

        ScreenUi.tap(live, "我的提醒");
        ScreenUi.awaitDialog("我的预约（提醒到 fan@example.com）");
        // Opens the pending reminder in the list and cancels it, after which the list is empty.
        ScreenUi.dialogTap("[待提醒] ");
        ScreenUi.dialogTap("取消预约");
        ScreenUi.awaitDialog("暂无预约。");
    }

    @Test
    public void thePlayerReportsALostStream() throws Exception {
        HallsTestServer.login();
        // The url names a path under the test server that is expected to serve no stream, so the
        // player reports it as broken.
        Intent line = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("title", "NBA 飓风 vs 雷鸣 · 线路1").putExtra("url", HallsTestServer.get() + "live/none.flv");
        LivePlayerActivity player = Robolectric.buildActivity(LivePlayerActivity.class, line).setup().get();
        assertEquals("NBA 飓风 vs 雷鸣 · 线路1", ((TextView) player.findViewById(R.id.live_title)).getText().toString());
        // The lost-stream message is read from the screen, not from a toast.
        ScreenUi.await(player, "直播流中断（签名可能过期），请退出后重新进入");
    }
}
