package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Match live: the list from the server, its search, the members-only gate and the player. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {

    private static final String MATCHES = "\"matches\":["
            + "{\"id\":\"m1\",\"league\":\"NBA\",\"leagueId\":\"nba\",\"sport\":\"basketball\",\"home\":\"湖人\",\"away\":\"勇士\","
            + "\"searchText\":\"nba 湖人 勇士\",\"status\":\"live\",\"kickoffAt\":\"2026-05-01T10:00:00\","
            + "\"lines\":[{\"label\":\"线路1\",\"title\":\"高清\",\"streamUrl\":\"%s\"}]},"
            + "{\"id\":\"m2\",\"league\":\"英超\",\"leagueId\":\"epl\",\"sport\":\"football\",\"home\":\"阿森纳\",\"away\":\"切尔西\","
            + "\"searchText\":\"英超 阿森纳 切尔西\",\"status\":\"pending\",\"kickoffAt\":\"2026-05-02T03:00:00\"}],"
            + "\"leagues\":[{\"id\":\"nba\",\"name\":\"NBA\",\"sport\":\"basketball\",\"count\":1},"
            + "{\"id\":\"epl\",\"name\":\"英超\",\"sport\":\"football\",\"count\":1}]";

    /** Opens the match list the way the program does: home menu, then 休闲广场, then 赛事直播. */
    private static LiveActivity openLive(boolean member) throws Exception {
        String auth = HallsTestServer.login();
        // Membership is the server's to grant; only a test sets it.
        HallsTestServer.call("POST", "api/guess/live", auth, "{\"authorized\":" + member + ","
                + String.format(MATCHES, HallsTestServer.get() + "live/none.flv") + "}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "休闲广场");
        GroupActivity square = ScreenUi.next(main, GroupActivity.class);
        ScreenUi.tap(square, "赛事直播");
        return ScreenUi.next(square, LiveActivity.class);
    }

    @Test
    public void listSearchesMatchesAndKeepsNonMembersOut() throws Exception {
        LiveActivity live = openLive(false);
        ScreenUi.await(live, "全部赛事 · 共 2 场 · 1 场可看直播");
        ((TextView) live.findViewById(R.id.liveSearchInput)).setText("湖人勇士");
        ScreenUi.await(live, "全部赛事 · 搜“湖人勇士” · 共 1 场 · 1 场可看直播");
        ScreenUi.tap(live, "湖人 vs 勇士");
        ScreenUi.awaitDialog("非授权会员用户无法观看，请开通授权会员后再来观看精彩赛事。");
    }

    @Test
    public void memberOpensTheStreamWhoseLossThePlayerReports() throws Exception {
        LiveActivity live = openLive(true);
        ScreenUi.tap(live, "湖人 vs 勇士");
        LivePlayerActivity player = ScreenUi.next(live, LivePlayerActivity.class);
        assertEquals("NBA 湖人 vs 勇士 · 线路1", ((TextView) player.findViewById(R.id.live_title)).getText().toString());
        ScreenUi.await(player, "直播流中断（签名可能过期），请退出后重新进入");
    }
}
