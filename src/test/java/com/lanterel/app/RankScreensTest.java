package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    private static void answer(String auth, int question, String selected) throws Exception {
        HallsTestServer.call("POST", "api/quiz/answer", auth, "{\"question_id\":" + question + ",\"selected\":" + selected + "}");
    }

    @Test
    public void aBoardRanksThePlayersByWhatTheyDidAndOpensAPlayer() throws Exception {
        ChatActivityTest.User other = ChatActivityTest.login();
        answer(other.auth, 1, "[1]");
        ChatActivityTest.User me = ChatActivityTest.login();
        answer(me.auth, 1, "[1]");
        answer(me.auth, 2, "[0,2]");
        answer(me.auth, 3, "[0]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class)
                .putExtra("board", "quiz").putExtra("name", "今日答题榜");
        RankDetailActivity a = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.listView);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 2);
        View first = row(list, 0);
        assertEquals("1 " + me.name + " 50 银两", text(first, R.id.tvRank) + " " + text(first, R.id.tvName) + " " + text(first, R.id.tvValue));
        assertEquals("2 " + other.name + " 20 银两", text(row(list, 1), R.id.tvRank) + " " + text(row(list, 1), R.id.tvName)
                + " " + text(row(list, 1), R.id.tvValue));
        assertEquals("你的排名：第 1 名（银两）", text(a.getWindow().getDecorView(), R.id.tvSelfRank));

        row(list, 1).performClick();
        Intent opened = next();
        assertEquals(PlayerRankDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(other.id, opened.getIntExtra("user_id", 0));
    }

    @Test
    public void aPlayersPageShowsTheScoresAndSendsAFriendRequest() throws Exception {
        ChatActivityTest.User target = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/tower/build", target.auth, "{}");
        long wealth = DailyTaskListActivityTest.silver(target.auth);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerRankDetailActivity.class)
                .putExtra("user_id", target.id).putExtra("username", target.name);
        PlayerRankDetailActivity a = Robolectric.buildActivity(PlayerRankDetailActivity.class, intent).setup().get();
        View add = a.findViewById(R.id.btnAddFriend);
        View page = a.getWindow().getDecorView();
        HallsTestServer.await(() -> add.getVisibility() == View.VISIBLE && !text(page, R.id.tvCompositeScore).isEmpty());
        assertEquals(target.name + " " + wealth + " 银两", text(page, R.id.tvName) + " " + text(page, R.id.tvWealth));
        assertTrue(text(page, R.id.tvCompositeRank).startsWith("综合排名第 "));

        add.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("一起玩");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> add.getVisibility() == View.GONE);
        assertEquals("好友申请已发送，等待对方处理", HallsTestServer.toast(a));
    }

    @Test
    public void quizHomeShowsTheQuotaAndOpensTodaysBoard() throws Exception {
        HallsTestServer.login();
        QuizHomeActivity a = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        TextView remaining = a.findViewById(R.id.tv_remaining);
        HallsTestServer.await(() -> remaining.getText().toString().equals("剩余答题次数：3"));
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_quota_hint).getVisibility());

        ScreenUi.tap(a, "今日答题排行");
        Intent opened = next();
        assertEquals("quiz 今日答题排行", opened.getStringExtra("board") + " " + opened.getStringExtra("name"));
    }
}
