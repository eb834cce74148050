package com.lanterel.app;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home area's own screens: the home menu, mine, workshop and machine cat. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    private String auth;

    @Before
    public void logIn() throws Exception {
        auth = HallsTestServer.login();
    }

    @Test
    public void homeOpensFromTheMainMenuAndOpensEachAreaOnlyWhenLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "欢乐家园");
        HomeActivity home = ScreenUi.next(main, HomeActivity.class);
        ScreenUi.tap(home, "我的牧场");
        ScreenUi.next(home, RanchActivity.class);
        ScreenUi.tap(home, "玄冶工坊");
        ScreenUi.await(ScreenUi.next(home, GroupActivity.class), "炼丹");
        Prefs.clearSession(home);
        while (org.robolectric.Shadows.shadowOf(home).getNextStartedActivity() != null) continue;
        ScreenUi.tap(home, "我的农场");
        ScreenUi.await(home, "未登录，请先登录");
        org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void mineShowsHowADigCounts() throws Exception {
        HallsTestServer.call("POST", "api/mine/seed", auth, "{\"daily_limit\":10,\"remain_today\":4,\"digs_per_action\":3}");
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        ScreenUi.await(mine, "说明：一铲子挖 3 次，掉落按 3 次折算");
        ScreenUi.await(mine, "今天挖到的宝物");
    }

    @Test
    public void workshopListsTheRecipesOfItsKind() throws Exception {
        HallsTestServer.call("POST", "api/craft/seed", auth, "{\"name\":\"回春丹\",\"silver\":100}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CraftActivity.class).putExtra("kind", 1);
        CraftActivity craft = Robolectric.buildActivity(CraftActivity.class, intent).setup().get();
        ScreenUi.await(craft, "共 1 个炼器配方");
    }

    @Test
    public void machineCatIsClaimedWhenThereIsNone() throws Exception {
        MachineCatActivity cats = Robolectric.buildActivity(MachineCatActivity.class).setup().get();
        ScreenUi.tap(cats, "领取机器猫（免费）  [点击领取]");
        ScreenUi.dialogTap("领取");
        ScreenUi.await(cats, "ok");
    }

    @Test
    public void machineCatSettingsShowTheWorkingSwitch() throws Exception {
        HallsTestServer.call("POST", "api/my/cats", auth, "{\"food_name\":\"机器猫一号\",\"working\":1}");
        MachineCatActivity cats = Robolectric.buildActivity(MachineCatActivity.class).setup().get();
        ScreenUi.await(cats, "机器猫一号  · 自动工作中");
        ScreenUi.await(cats, "机器猫自动工作中（点击暂停）");
        ScreenUi.tap(cats, "设置");
        MachineCatSettingsActivity settings = ScreenUi.next(cats, MachineCatSettingsActivity.class);
        ScreenUi.await(settings, "机器猫 1 台：自动工作中");
    }
}
