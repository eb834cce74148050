/*
 * Checks the palace screen's daily tasks, its exam and its paid events for a fresh account. The
 * first test shows that visiting 徐茂公 is blocked until 面圣请安 is done, and that both tasks then read
 * as done for the day. It also shows that answering one exam question and stopping leaves two of
 * three exam tries. The second test joins an event that pays 300 silver and is refused one that
 * costs 50000.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PalaceActivityTest {

    @Test
    public void facingTheEmperorOpensTheVisitsAndTheExamAsksTheDataFilesQuestions() throws Exception {
        HallsTestServer.sameDay(60);
        HallsTestServer.login();
        PalaceActivity palace = Robolectric.buildActivity(PalaceActivity.class).setup().get();
        ScreenUi.await(palace, "当前身份：白身（无官职）");
        ScreenUi.tap(palace, "问安徐茂公（先面圣）");
        ScreenUi.awaitDialog("请先面圣请安，再去拜访徐茂公");
        ScreenUi.dialogTap("好的");
        ScreenUi.tap(palace, "面圣请安");
        ScreenUi.awaitDialog("银两");
        // The reward amount and the emperor's mood vary, so only their form is matched.
        assertTrue(ScreenUi.dialogText(), ScreenUi.dialogText().matches("(?s).*皇上今日(龙颜大悦|心情平和|略有不快)，赏你 \\d+ 银两.*"));
        ScreenUi.dialogTap("好的");
        ScreenUi.await(palace, "面圣请安（今日已完成）");
        ScreenUi.tap(palace, "问安徐茂公");
        ScreenUi.awaitDialog("徐茂公与你相谈甚欢");
        ScreenUi.dialogTap("好的");
        ScreenUi.await(palace, "问安徐茂公（今日已完成）");

        ScreenUi.tap(palace, "贡院答题（剩 3 次）");
        ScreenUi.awaitDialog("第1题（共3题）");
        ScreenUi.dialogTap("选项一：");
        ScreenUi.awaitDialog("贡院判卷");
        ScreenUi.dialogTap("继续答题");
        ScreenUi.awaitDialog("第2题（共3题）");
        // Stopping after the first question still uses up one try, so the button drops from 3 to
        // 2.
        ScreenUi.dialogTap("先不答（进度保留，下次接着答）");
        ScreenUi.await(palace, "贡院答题（剩 2 次）");

        ScreenUi.tap(palace, "购买官职（需要授权用户）");
        assertTrue(ScreenUi.dialogText().contains("购买官职需要授权用户身份"));
    }

    @Test
    public void anEventPaysIntoTheWalletOnceAndOneBeyondTheWalletIsRefused() throws Exception {
        String me = HallsTestServer.login();
        PalaceActivity palace = Robolectric.buildActivity(PalaceActivity.class).setup().get();
        ScreenUi.tap(palace, "参与事件 · 护送贡品");
        ScreenUi.awaitDialog("护送西域贡品进京，事成赏银 300 两。");
        ScreenUi.dialogTap("确认参与");
        ScreenUi.awaitDialog("参与「护送贡品」：获赏 300 银两");
        ScreenUi.dialogTap("好的");
        // The joined event leaves the screen's list, so it cannot be joined a second time.
        HallsTestServer.await(() -> !ScreenUi.text(palace).contains("护送贡品"));

        ScreenUi.tap(palace, "参与事件 · 重修大明宫");
        ScreenUi.dialogTap("确认参与");
        ScreenUi.awaitDialog("银两不足，参与「重修大明宫」需要 50000 银两");
        // 10000 + 300 = 10300 shows that the first event paid once and the refused one took
        // nothing.
        assertEquals(10300, HallsTestServer.call("GET", "api/silver/balance", me, "").getAsJsonObject("data").get("balance").getAsInt());
    }
}
