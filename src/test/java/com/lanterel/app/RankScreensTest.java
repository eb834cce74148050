/*
 * Tests the rank screens: favouriting and opening a board, boards ranking players by what they did
 * through direct API calls, a player's page with its friend request, and the quiz home's link to
 * its board. row() builds a row view through the adapter, text() reads a TextView, and next()
 * takes the next activity start from the application's shadow. board() opens a board, waits for
 * the own-rank bar and matches each row's "rank name value" text against patterns; ranks() checks
 * the order and the own-rank line on top of it.
 */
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

    /**
     * Builds a row through the adapter with no view to recycle, rather than reading the ListView's
     * laid-out children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk the starts in
     * order, giving null when none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aLongPressFavouritesABoardAndATapOpensIt() throws Exception {
        HallsTestServer.login();
        RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        // Row 4 is 今日对局榜; once favourited it moves to row 0 and carries the 已收藏 mark.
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
        // With no favourite left, 综合排行榜 is row 0 again.
        assertEquals("综合排行榜", text(row(list, 0), R.id.nameView));
    }

    private static void answer(String auth, int question, String selected) throws Exception {
        // selected is a JSON array literal of option indexes, such as "[0,2]".
        HallsTestServer.call("POST", "api/quiz/answer", auth, "{\"question_id\":" + question + ",\"selected\":" + selected + "}");
    }

    @Test
    public void aBoardRanksThePlayersByWhatTheyDidAndOpensAPlayer() throws Exception {
        ChatActivityTest.User other = ChatActivityTest.login();
        answer(other.auth, 1, "[1]");
        ChatActivityTest.User me = ChatActivityTest.login();
        // These three answers put me at 50 silver on the quiz board, against other's 20 from one
        // answer, so me ranks first.
        answer(me.auth, 1, "[1]");
        answer(me.auth, 2, "[0,2]");
        answer(me.auth, 3, "[0]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class)
                .putExtra("board", "quiz").putExtra("name", "今日答题榜");
        RankDetailActivity a = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.listView);
        // Polled, since the rows fill in after setup(); both players must be listed.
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

    /**
     * Opens the board as the logged-in player sees it and returns each row that matches one of the
     * patterns (rank, name line and value: "rank name value"), null for none, then the own rank line.
     */
    private static String[] board(String kind, String... rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class).putExtra("board", kind).putExtra("name", kind);
        RankDetailActivity a = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        // Waits for the own-rank bar to show before any row is read.
        HallsTestServer.await(() -> a.findViewById(R.id.selfRankBar).getVisibility() == View.VISIBLE);
        ListView list = a.findViewById(R.id.listView);
        // One slot per pattern, plus a last one for the own-rank line; a pattern that matches no
        // row stays null.
        String[] found = new String[rows.length + 1];
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = row(list, i);
            String shown = text(r, R.id.tvRank) + " " + text(r, R.id.tvName) + " " + text(r, R.id.tvValue);
            // matches() needs the whole text to match, and the "\d+ " prefix skips the rank, so "1
            // name 1000 银两" matches the pattern "name 1000 银两". If several rows match one pattern,
            // the last one wins.
            for (int n = 0; n < rows.length; n++) if (shown.matches("\\d+ " + rows[n])) found[n] = shown;
        }
        found[rows.length] = text(a.getWindow().getDecorView(), R.id.tvSelfRank);
        return found;
    }

    private static int rank(String row) {
        // The rank is the text before the first space, so "2 name 500 银两" gives 2.
        return Integer.parseInt(row.split(" ")[0]);
    }

    /** The board lists first above second (or second not at all, when null), and the own rank line is first's. */
    private static void ranks(String kind, String label, String first, String second) throws Exception {
        // b holds one or two matched rows and then the own-rank line, which is always last.
        String[] b = second == null ? board(kind, first) : board(kind, first, second);
        String all = kind + ": " + String.join(" / ", b);
        // && binds tighter than ||, so with no second the check is only that first was found.
        assertTrue(all, b[0] != null && (second == null || b[1] != null && rank(b[0]) < rank(b[1])));
        // The own-rank line must carry first's rank, e.g. "你的排名：第 1 名（银两）" on the bank board.
        assertEquals(all, "你的排名：第 " + rank(b[0]) + " 名（" + label + "）", b[b.length - 1]);
    }

    @Test
    public void theBoardsRankThePlayersByWhatEachBoardCounts() throws Exception {
        HallsTestServer.sameDay(60); // the day's rounds
        ChatActivityTest.User other = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/outfit/buy", me.auth, "{\"suit_id\":1}");
        // Me's suit is bought over a second before other's, so me's worn time leads on the outfit
        // board.
        long worn = System.currentTimeMillis();
        HallsTestServer.call("POST", "api/update/profile_v2", me.auth, "{\"gender\":\"女\"}");
        HallsTestServer.call("POST", "api/update/profile_v2", other.auth, "{\"gender\":\"男\"}");
        HallsTestServer.call("POST", "api/house/upgrade", me.auth, "{\"level\":2}");
        HallsTestServer.call("POST", "api/house/upgrade", other.auth, "{\"level\":1}");
        HallsTestServer.call("POST", "api/bank/deposit", me.auth, "{\"amount\":1000}");
        HallsTestServer.call("POST", "api/bank/deposit", other.auth, "{\"amount\":500}");
        // Me sends 3 gifts and other sends 1, so gift_send ranks me first and gift_recv ranks
        // other first.
        HallsTestServer.call("POST", "api/gift/send", me.auth, "{\"catalog_gift_id\":1,\"target_ref\":" + other.id + ",\"count\":3}");
        HallsTestServer.call("POST", "api/gift/send", other.auth, "{\"catalog_gift_id\":1,\"target_ref\":" + me.id + ",\"count\":1}");
        // Two rounds for me and one for other give the 2 局 and 1 局 on the games board.
        for (String auth : new String[]{me.auth, me.auth, other.auth}) HallsTestServer.call("POST", "api/game/rps", auth, "{\"choice\":\"布\",\"bet\":10}");
        // Binding me as other's referrer gives me the 1 人 on the referrer board.
        assertEquals("绑定成功，推荐人：" + me.name, HallsTestServer.call("POST", "api/bind/referrer", other.auth, "{\"referrer\":\"" + me.name + "\"}").get("message").getAsString());
        HallsTestServer.await(() -> System.currentTimeMillis() > worn + 1000);
        HallsTestServer.call("POST", "api/outfit/buy", other.auth, "{\"suit_id\":1}");

        ranks("bank", "银两", me.name + " 1000 银两", other.name + " 500 银两");
        ranks("games", "局", me.name + " 2 局", other.name + " 1 局");
        ranks("gift_send", "件", me.name + " 3 件", other.name + " 1 件");
        // Checked apart from ranks(), since the own-rank line here belongs to me, who is second.
        String[] received = board("gift_recv", other.name + " 3 件", me.name + " 1 件");
        assertTrue(String.join(" / ", received), rank(received[0]) < rank(received[1]));
        ranks("house", "档", me.name + "｜青砖瓦房 2 档", other.name + "｜茅草屋 1 档");
        // The optional (｜\S+)? allows one more ｜ segment between the name and the suit name.
        ranks("outfit", "本周穿戴", me.name + "(｜\\S+)?｜青衫 \\d+秒 本周穿戴", other.name + "(｜\\S+)?｜青衫 \\d+秒 本周穿戴");
        ranks("referrer", "人", me.name + " 1 人", null);
        ranks("female", "分", me.name + " \\d+ 分", null);
        // Other set 男, so he is missing from the female board and listed on the male one.
        assertTrue(board("female", other.name + " .*")[0] == null);
        assertTrue(board("male", other.name + " \\d+ 分")[0] != null);
    }

    @Test
    public void aPlayersPageShowsTheScoresAndSendsAFriendRequest() throws Exception {
        ChatActivityTest.User target = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/tower/build", target.auth, "{}");
        // Read after the tower build, so the page must show the balance that remains after it.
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
        // The quiz home opens the board with key "quiz", titled as its button.
        assertEquals("quiz 今日答题排行", opened.getStringExtra("board") + " " + opened.getStringExtra("name"));
    }
}
