/*
 * Exercises the talent stage screen and its server endpoints. The first test publishes works and
 * checks the two-work limit, the cost, and the author's share of a reward, then browses the works
 * and returns to the menu. The second test fills the publish form through its dialog and checks
 * that a link with a port survives key-by-key entry and opens whole.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TalentStageActivityTest {

    /**
     * Lays the list out again on each call, so holders exist for rows that have just changed after
     * the adapter switches content.
     */
    private static String row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString();
    }

    @Test
    public void aPublishedWorkIsSharedLikedAndRewardedAndBackReturnsToTheMenu() throws Exception {
        String author = HallsTestServer.login();
        String name = HallsTestServer.call("GET", "api/me", author, "").getAsJsonObject("data").get("username").getAsString();
        String work = "{\"title\":\"古筝独奏\",\"intro\":\"高山流水\",\"url\":\"https://example.org/a\"}";
        int id = HallsTestServer.call("POST", "api/talent/publish", author, work).getAsJsonObject("data").get("id").getAsInt();
        HallsTestServer.call("POST", "api/talent/publish", author, work);
        // The third publish is refused, because only two works may be listed at once per player.
        assertEquals("一人最多同时上架 2 个作品", HallsTestServer.call("POST", "api/talent/publish", author, work).get("message").getAsString());
        // Two accepted publishes together took 2000, leaving 8000.
        assertEquals(8000, SscBetActivityTest.silver(author));
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/talent/like", auth, "{\"work_id\":" + id + "}");
        // The second player rewards 100 silver; the author receives 90, which brings 8000 to 8090
        // and matches 银两打赏：90 on the row.
        HallsTestServer.call("POST", "api/talent/reward", auth, "{\"work_id\":" + id + ",\"currency\":\"silver\",\"amount\":100}");
        assertEquals(8090, SscBetActivityTest.silver(author));
        TalentStageActivity a = Robolectric.buildActivity(TalentStageActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rvLottery);
        // The menu holds six entries once the adapter is set; the first browses works and the
        // second publishes.
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals("浏览舞台节目", row(list, 0));

        // Browsing replaces the menu rows with works, so row 0 becomes the first work.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        HallsTestServer.await(() -> row(list, 0).startsWith("古筝独奏"));
        assertTrue(row(list, 0), row(list, 0).startsWith("古筝独奏｜登台人：" + name + "\n简介：高山流水\n金币打赏：0｜银两打赏：90｜点赞：1"));
        assertEquals("共 " + list.getAdapter().getItemCount() + " 个节目（实时排序：金币→银两→点赞）", ((TextView) a.findViewById(R.id.tvLotteryStatus)).getText().toString());

        // Back must restore the six-entry menu in the same list rather than leave the screen.
        a.onBackPressed();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("浏览舞台节目", row(list, 0));
    }

    @Test
    public void aLinkWithAPortTypedKeyByKeyIsPublishedWhole() throws Exception {
        HallsTestServer.login();
        TalentStageActivity a = Robolectric.buildActivity(TalentStageActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rvLottery);
        HallsTestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals("发布登台才艺", row(list, 1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ScreenUi.awaitDialog("登台投稿");
        // The dialog's custom view wraps the form; child 0 is the title field and child 2 the link
        // field.
        ViewGroup form = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("琵琶弹唱");
        // Appending one character at a time reproduces typing, and the port must not be dropped
        // along the way.
        for (char c : "https://example.org:8080/a".toCharArray()) ((EditText) form.getChildAt(2)).append(String.valueOf(c));
        ScreenUi.dialogTap("提交");
        HallsTestServer.settle();

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        HallsTestServer.await(() -> row(list, 0).contains("点赞："));
        int mine = 0;
        while (!row(list, mine).startsWith("琵琶弹唱")) mine++;
        list.findViewHolderForAdapterPosition(mine).itemView.performClick();
        ScreenUi.dialogTap("查看才艺内容");
        // Viewing the content starts an activity whose data is the full link, including its port.
        assertEquals("https://example.org:8080/a", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
