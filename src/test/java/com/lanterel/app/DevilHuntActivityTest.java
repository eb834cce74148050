/*
 * Tests one devil hunt round against HallsTestServer. The test reads the devil's appearance second
 * from the server, advances the main looper clock to that second and shoots for a kill and its
 * pay. It then shoots at once on the next devil, which misses and ends the round. Finally the
 * day's record and board are checked.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;

/** Devil hunt: a shot on the second kills the devil and pays, a shot off it ends the round; records and board count it. */
@RunWith(RobolectricTestRunner.class)
public class DevilHuntActivityTest {

    @Test
    public void aShotOnTheSecondKillsAndAShotOffItEndsTheRound() throws Exception {
        String auth = HallsTestServer.login();
        DevilHuntActivity a = Robolectric.buildActivity(DevilHuntActivity.class).setup().get();
        ScreenUi.tap(a, "开始打鬼子");
        ScreenUi.await(a, "第 1 个鬼子将在第 "); // the start has reached the server before its state is read
        // The second at which the first devil appears is read from the server, not from the
        // screen.
        int appear = MiniGameScreensTest.state("api/devil/info", auth).getAsJsonObject("state").get("appear_sec").getAsInt();
        ScreenUi.await(a, "第 1 个鬼子将在第 " + appear + " 秒出现");
        // Advancing the main looper clock by exactly appear seconds puts the shot on that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(appear));
        ScreenUi.tap(a, "开枪射击");
        ScreenUi.awaitDialog("打中了！打死第 1 个鬼子，获得 100 银两");
        // The kill pays 100, so the new account's 10000 becomes 10100.
        assertEquals(10100, DailyTaskListActivityTest.silver(auth));
        ScreenUi.dialogTap("好的");

        ScreenUi.tap(a, "继续打鬼子");
        ScreenUi.await(a, "第 2 个鬼子将在第");
        // Shooting at once, before the second devil appears, misses and ends the round.
        ScreenUi.tap(a, "开枪射击");
        ScreenUi.awaitDialog("打偏了：鬼子在第 ");
        assertTrue(ScreenUi.dialogText().contains("本轮结束"));
        // A miss pays nothing, so the balance stays at 10100.
        assertEquals(10100, DailyTaskListActivityTest.silver(auth));
        ScreenUi.dialogTap("好的");

        ScreenUi.tap(a, "我的战绩");
        // The record line is headed by today's date and holds the one kill and its 100 silver.
        ScreenUi.awaitDialog(LocalDate.now() + "：打死 1 个鬼子，得 100 银两");
        ScreenUi.dialogTap("好的");
        ScreenUi.tap(a, "今日排行");
        ScreenUi.await(a, "第1名 ");
        assertTrue(ScreenUi.text(a).contains("：打死 1 个鬼子，得 100 银两"));
    }
}
