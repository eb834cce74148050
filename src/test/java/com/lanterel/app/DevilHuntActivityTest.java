package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Devil hunt: a round is started and shot at, and a closed hunt offers only its guide. */
@RunWith(RobolectricTestRunner.class)
public class DevilHuntActivityTest {

    @Test
    public void aDevilRoundStartsAndTheShotIsSentWithItsTime() throws Exception {
        String auth = HallsTestServer.login();
        // The wait for the start reply counts toward the round, so the ghost comes late enough to see the count.
        HallsTestServer.call("POST", "api/devil/info", auth, "{\"appear_sec\":30,\"tolerance\":5,\"today_wins\":2,"
                + "\"today_earned\":50000,\"daily_left\":150000000,\"full_clears\":1}");
        DevilHuntActivity a = Robolectric.buildActivity(DevilHuntActivity.class).setup().get();
        ScreenUi.await(a, "今天打死 2 个鬼子，已得 5万 银两（今日还剩 1.5亿）");

        ScreenUi.tap(a, "开始打鬼子");
        ScreenUi.await(a, "第 1 个鬼子将在第 30 秒出现（允许误差正负 5 秒）");
        assertEquals("打鬼子·第 1 个鬼子", ((android.widget.TextView) a.findViewById(R.id.title)).getText().toString());
        ScreenUi.tap(a, "开枪射击");
        ScreenUi.awaitDialog("好的");
        ScreenUi.await(a, "开始打鬼子");
        assertTrue(MiniGameScreensTest.state("api/devil/info", auth).has("elapsed_ms"));
    }

    @Test
    public void aClosedDevilHuntOffersOnlyTheGuide() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/devil/info", auth, "{\"enabled\":false}");
        DevilHuntActivity a = Robolectric.buildActivity(DevilHuntActivity.class).setup().get();
        ScreenUi.await(a, "打鬼子暂未开放，敬请期待。");
        assertFalse(ScreenUi.text(a).contains("开始打鬼子"));
        ScreenUi.tap(a, "玩法说明");
        ScreenUi.await(a, "4. 一共 15 个鬼子，打死一个点「继续打鬼子」打下一个。");
    }
}
