package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    @Test
    public void answersTheServedQuestionAndShowsTheResult() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/quiz/next", auth, "{\"question\":{\"id\":4,\"type\":\"single\","
                + "\"question\":\"一年有几个季节？\",\"options\":[\"三个\",\"四个\"],\"reward\":5},"
                + "\"correct\":true,\"correct_answer\":[1],\"reward\":5}");
        QuizActivity a = Robolectric.buildActivity(QuizActivity.class).setup().get();
        LinearLayout options = a.findViewById(R.id.ll_options);
        HallsTestServer.await(() -> options.getChildCount() == 2);
        assertEquals("一年有几个季节？", ((TextView) a.findViewById(R.id.tv_question)).getText().toString());
        assertEquals("选项二：四个", ((TextView) options.getChildAt(1)).getText().toString());

        options.getChildAt(1).performClick();
        TextView result = a.findViewById(R.id.tv_result);
        HallsTestServer.await(() -> result.getText().length() > 0);
        assertEquals("回答正确！\n正确答案：选项二\n获得银两 +5", result.getText().toString());
        assertEquals("[1]", HallsTestServer.call("GET", "api/quiz/next", auth, "").getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject().get("selected").toString());
    }
}
