package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rank boards from the home menu, a board's rows, a player's page and the quiz's way to its board. */
@RunWith(RobolectricTestRunner.class)
public class RankScreensTest {

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aLongPressFavouritesABoardAndATapOpensIt() throws Exception {
        HallsTestServer.login();
        RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        row(list, 4).performLongClick();
        assertEquals("已收藏：今日对局榜", HallsTestServer.toast(a));
        View first = row(list, 0);
        assertEquals("已收藏 今日对局榜", text(first, R.id.favView) + " " + text(first, R.id.nameView));

        first.performClick();
        Intent opened = next();
        assertEquals(RankDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("games 今日对局榜", opened.getStringExtra("board") + " " + opened.getStringExtra("name"));
        row(list, 0).performLongClick();
        assertEquals("已取消收藏：今日对局榜", HallsTestServer.toast(a));
        assertEquals("综合排行榜", text(row(list, 0), R.id.nameView));
    }

    @Test
    public void aBoardListsItsRowsAndTheOwnRankAndOpensAPlayer() throws Exception {
        // The stand-in stamps each posted row with the poster's id and name.
        ChatActivityTest.User me = ChatActivityTest.login();
        String auth = me.auth;
        HallsTestServer.call("POST", "api/rank/list", auth, "{\"rank\":2,\"value\":800,\"value_text\":\"八百\"}");
        HallsTestServer.call("POST", "api/rank/list", auth, "{\"rank\":1,\"title\":\"状元\",\"value\":1200,"
                + "\"value_label\":\"银两\",\"self_rank\":2,\"has_more\":0}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class)
                .putExtra("board", "wealth").putExtra("name", "财富榜");
        RankDetailActivity a = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.listView);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 2);
        View first = row(list, 0);
        assertEquals("1 " + me.name + "｜状元 1200 银两", text(first, R.id.tvRank) + " " + text(first, R.id.tvName) + " " + text(first, R.id.tvValue));
        assertEquals("八百 银两", text(row(list, 1), R.id.tvValue));
        assertEquals("你的排名：第 2 名（银两）", text(a.getWindow().getDecorView(), R.id.tvSelfRank));

        first.performClick();
        Intent opened = next();
        assertEquals(PlayerRankDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(me.id, opened.getIntExtra("user_id", 0));
    }

    @Test
    public void aCoupleRowShowsTheCouplesDataInsteadOfAPlayer() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/rank/list", auth, "{\"rank\":1,\"couple_id\":4,\"value\":99}");
        HallsTestServer.call("POST", "api/couple/leaderboard", auth, "{\"couple_id\":4,\"uid_a\":{\"username\":\"阿甲\"},"
                + "\"uid_b\":{\"username\":\"阿乙\"},\"couple_level\":3,\"intimacy_val\":520,\"romance_val\":66,\"sweet_val\":88}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class).putExtra("board", "couple");
        RankDetailActivity a = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.listView);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 1);
        Object before = ShadowDialog.getLatestDialog();
        HallsTestServer.await(() -> {
            row(list, 0).performClick();
            return ShadowDialog.getLatestDialog() != before;
        });
        assertEquals("阿甲 ♥ 阿乙\n\n情侣等级：Lv.3\n亲密值：520\n浪漫值：66\n甜蜜值：88",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, next());
    }

    @Test
    public void aPlayersPageShowsTheScoresAndSendsAFriendRequest() throws Exception {
        ChatActivityTest.User target = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/rank/player", me.auth, "{\"username\":\"" + target.name + "\",\"composite_score\":88,"
                + "\"composite_rank\":0,\"wealth\":5000,\"tower\":12}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerRankDetailActivity.class)
                .putExtra("user_id", target.id).putExtra("username", target.name);
        PlayerRankDetailActivity a = Robolectric.buildActivity(PlayerRankDetailActivity.class, intent).setup().get();
        View add = a.findViewById(R.id.btnAddFriend);
        View page = a.getWindow().getDecorView();
        HallsTestServer.await(() -> add.getVisibility() == View.VISIBLE && !text(page, R.id.tvCompositeScore).isEmpty());
        assertEquals("综合分 88 综合排名 未上榜 5000 银两 12 层", text(page, R.id.tvCompositeScore) + " "
                + text(page, R.id.tvCompositeRank) + " " + text(page, R.id.tvWealth) + " " + text(page, R.id.tvTower));

        add.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("一起玩");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> add.getVisibility() == View.GONE);
        assertEquals("好友申请已发送，等待对方处理", HallsTestServer.toast(a));
    }

    @Test
    public void quizHomeShowsAnEmptyQuotaAndOpensTodaysBoard() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/quiz/summary", auth, "{\"quiz_count\":0}");
        QuizHomeActivity a = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        TextView remaining = a.findViewById(R.id.tv_remaining);
        HallsTestServer.await(() -> remaining.getText().toString().equals("剩余答题次数：0"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_quota_hint).getVisibility());

        a.findViewById(R.id.btn_daily_answer_rank_home).performClick();
        Intent opened = next();
        assertEquals("quiz 今日答题排行", opened.getStringExtra("board") + " " + opened.getStringExtra("name"));
    }
}
