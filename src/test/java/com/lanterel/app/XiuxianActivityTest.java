package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XiuxianActivityTest {

    @Test
    public void aNewPlayerComesFromTheAdventureMenuJoinsASectAndItsTaskPaysContribution() throws Exception {
        HallsTestServer.login();
        Intent world = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("title", "银两游戏世界").putExtra("tree", true);
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, world).setup().get();
        ScreenUi.tap(g, "冒险游戏");
        ScreenUi.tap(g, "修仙");
        XiuxianActivity a = ScreenUi.next(g, XiuxianActivity.class);
        ScreenUi.tap(a, "正道·青云门（剑修为主）");
        ScreenUi.await(a, "境界：炼气　灵力 0　行动点 10/10　灵石 0　银两 1.0万　青云门·外门弟子");
        HallsTestServer.settle();
        LinearLayout tasks = a.findViewById(R.id.xiuxian_task_panel);
        Button guard = (Button) tasks.getChildAt(0);
        assertEquals("山门值守", guard.getText().toString());

        guard.performClick();
        TextView main = a.findViewById(R.id.xiuxian_main_text);
        HallsTestServer.await(() -> main.getText().toString().startsWith("宗门任务完成"));
        Matcher m = Pattern.compile("变化：宗门贡献 \\+(\\d+)").matcher(main.getText().toString());
        assertTrue(main.getText().toString(), m.find());
        assertTrue(main.getText().toString().contains("剩余行动点：9"));
        ScreenUi.await(a, "行动点 9/10");
    }
}
