/*
 * Plays the quiz for a fresh player through a day's three answers, checking the result text,
 * silver and counts after each. It then checks the quiz home: paused and stopped while an answer
 * is given, it shows one fewer answer once it is restarted and resumed.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    @Test
    public void answersAreCheckedPaidAndCountedUntilTheDaysQuotaIsSpent() throws Exception {
        String auth = HallsTestServer.login();
        QuizHomeActivity home = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        ScreenUi.await(home, "剩余答题次数：3");
        ScreenUi.tap(home, "开始答题");
        QuizActivity a = ScreenUi.next(home, QuizActivity.class);
        LinearLayout options = a.findViewById(R.id.ll_options);
        TextView result = a.findViewById(R.id.tv_result);
        ScreenUi.await(a, "一年有几个季节？");
        options.getChildAt(1).performClick();
        HallsTestServer.await(() -> result.getText().length() > 0);
        assertEquals("回答正确！\n正确答案：选项二\n获得银两 +20", result.getText().toString());
        // 10020 is a 10000 starting balance plus the 20 just paid.
        assertEquals(10020, DailyTaskListActivityTest.silver(auth));

        ScreenUi.dialogTap("继续答题");
        ScreenUi.await(a, "下面哪些是水果？");
        // Submitting with nothing chosen only warns: the progress line later counts two answers,
        // not three.
        ScreenUi.tap(a, "提交答案");
        ScreenUi.await(a, "请至少选择一个选项");
        // Choosing only the first option misses the third, so the answer is wrong.
        options.getChildAt(0).performClick();
        ScreenUi.tap(a, "提交答案");
        HallsTestServer.await(() -> result.getText().toString().startsWith("回答错误"));
        assertEquals("回答错误。\n正确答案：选项一、选项三", result.getText().toString());
        // Two answered, one right, 20 silver, and one of the three answers left.
        ScreenUi.await(a, "今日进度  已答 2 / 答对 1 / 得银 20  |  答题次数 1");

        ScreenUi.dialogTap("继续答题");
        ScreenUi.await(a, "一天有多少小时？");
        options.getChildAt(0).performClick();
        ScreenUi.await(a, "已答 3 / 答对 1");
        ScreenUi.awaitDialog("答错了");
        ScreenUi.dialogTap("继续答题");
        ScreenUi.await(a, "答题次数不足");
        // Wrong answers pay nothing, so the balance stays at 10020.
        assertEquals(10020, DailyTaskListActivityTest.silver(auth));
        // A new home screen loads the count again: 0, with the no-quota hint shown.
        QuizHomeActivity again = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        ScreenUi.await(again, "剩余答题次数：0");
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_no_quota_hint).getVisibility());
    }

    @Test
    public void theHomeCountDropsOnReturnFromAnAnswer() throws Exception {
        HallsTestServer.login();
        ActivityController<QuizHomeActivity> home = Robolectric.buildActivity(QuizHomeActivity.class).setup();
        ScreenUi.await(home.get(), "剩余答题次数：3");
        ScreenUi.tap(home.get(), "开始答题");
        QuizActivity a = ScreenUi.next(home.get(), QuizActivity.class);
        // Pausing and stopping the home screen lets the later restart().resume() replay a return
        // to it.
        home.pause().stop();
        ScreenUi.await(a, "一年有几个季节？");
        ((LinearLayout) a.findViewById(R.id.ll_options)).getChildAt(1).performClick();
        ScreenUi.awaitDialog("答对了");
        ScreenUi.dialogTap("退出");
        // 3 minus the one answer just given leaves 2.
        home.restart().resume();
        ScreenUi.await(home.get(), "剩余答题次数：2");
    }
}
