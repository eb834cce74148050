package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Dou Dizhu list table (chosen under 我的 · 棋牌桌面选择): call robots, bid from its menu, play a
 * rank group, hand the rest to the server, leave.
 */
@RunWith(RobolectricTestRunner.class)
public class DoudizhuListActivityTest {

    /** The rows of the list menu on top. */
    private static ViewGroup rows(DoudizhuListActivity table) {
        ViewGroup content = table.findViewById(android.R.id.content);
        ViewGroup panel = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        return (ViewGroup) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void callsRobotsBidsPlaysAndLeavesFromTheMenu() throws Exception {
        String auth = HallsTestServer.login();
        CardDesktopPrefs.setDesktopStyle(RuntimeEnvironment.getApplication(), "list");
        DouDizhuActivity lobby = Robolectric.buildActivity(DouDizhuActivity.class,
                new Intent().putExtra("player_count", 3)).setup().get();
        ScreenUi.tap(lobby, "开房间");
        ScreenUi.dialogType("100");
        ScreenUi.dialogTap("开房");
        HallsTestServer.await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(DoudizhuListActivity.class.getName(), intent.getComponent().getClassName());
        DoudizhuListActivity table = Robolectric.buildActivity(DoudizhuListActivity.class, intent).setup().get();
        ScreenUi.tap(table, "呼叫机器人");
        ScreenUi.await(table, "等待玩家加入，当前两人在座");
        ScreenUi.tap(table, "呼叫机器人");
        ScreenUi.tap(table, "叫三分");
        ScreenUi.await(table, "你剩 20 张 · 该你出牌");
        ViewGroup menu = rows(table);
        assertTrue(((TextView) menu.getChildAt(0)).getText().toString().startsWith("你领出"));
        String group = ((TextView) menu.getChildAt(1)).getText().toString();
        menu.getChildAt(1).performClick();
        // A rank with one way to play is sent at once; with several, the single is picked from the list.
        if (((TextView) rows(table).getChildAt(0)).getText().toString().equals("返回")) {
            assertTrue(ScreenUi.text(table).contains("出法：" + group));
            ScreenUi.tap(table, "，共一张");
        }
        ScreenUi.await(table, "你剩 19 张 · 该你出牌");

        // In trusteeship the server plays on for the player; the robots let every lead pass.
        ScreenUi.tap(table, "托管");
        ScreenUi.await(table, "本局结束");
        // The landlord bid three and every farmer passed: each pays 100 x 3 into the landlord's wallet.
        assertEquals(10600, HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("silver_balance").getAsInt());
        assertTrue(ScreenUi.text(table).contains("\n取消托管\n"));

        ScreenUi.tap(table, "退出房间");
        ScreenUi.dialogTap("确定");
        HallsTestServer.await(table::isFinishing);
    }
}
