/*
 * Checks the home area's screens against the test server. Each test starts from a freshly
 * logged-in user made in the @Before step. Screens are built with Robolectric and driven through
 * ScreenUi taps and waits on shown text, while two of the tests clear the session to check the
 * logged-out paths.
 */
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
    @Before
    public void logIn() throws Exception {
        HallsTestServer.login();
    }

    @Test
    public void homeOpensFromTheMainMenuAndOpensEachAreaOnlyWhenLoggedIn() throws Exception {
        // The areas are tapped on the same home activity throughout, because Robolectric records
        // the screens it starts instead of switching to them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "欢乐家园");
        HomeActivity home = ScreenUi.next(main, HomeActivity.class);
        ScreenUi.tap(home, "我的牧场");
        ScreenUi.next(home, RanchActivity.class);
        ScreenUi.tap(home, "玄冶工坊");
        ScreenUi.await(ScreenUi.next(home, GroupActivity.class), "炼丹");
        // Clears the stored session, then drains the activities recorded so far, so the null check
        // below sees only what the next tap starts.
        Prefs.clearSession(home);
        while (org.robolectric.Shadows.shadowOf(home).getNextStartedActivity() != null) continue;
        ScreenUi.tap(home, "我的农场");
        // With no session, the farm entry shows the login prompt and starts no screen.
        ScreenUi.await(home, "未登录，请先登录");
        org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aDigCountsAgainstTheDailyLimit() throws Exception {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        ScreenUi.await(mine, "说明：一铲子挖 3 次，掉落按 3 次折算");
        ScreenUi.tap(mine, "挖矿");
        // One dig takes the fresh user's count for the day to 十九, that is twenty less one.
        ScreenUi.await(mine, "挖矿次数：今日剩余 十九 次");
    }

    @Test
    public void mineOpenedAfterTheSessionIsGoneClosesWithoutACrash() throws Exception {
        // Clears the session before the screen is created, so MineActivity finishes itself in
        // onCreate; destroy must then run without throwing.
        Prefs.clearSession(RuntimeEnvironment.getApplication());
        // Finished in onCreate, the screen goes straight to onDestroy, as Android does.
        org.robolectric.android.controller.ActivityController<MineActivity> mine =
                Robolectric.buildActivity(MineActivity.class).create();
        org.junit.Assert.assertTrue(mine.get().isFinishing());
        mine.destroy();
    }

    @Test
    public void workshopListsTheRecipesOfItsKindAndWantsTheirMaterials() throws Exception {
        // kind 1 selects the forging (炼器) recipes, of which the server lists one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CraftActivity.class).putExtra("kind", 1);
        CraftActivity craft = Robolectric.buildActivity(CraftActivity.class, intent).setup().get();
        ScreenUi.await(craft, "共 1 个炼器配方");
        ScreenUi.tap(craft, "开始炼器");
        // The fresh user holds no 玄铁, so starting the recipe names the three it needs.
        ScreenUi.await(craft, "材料或银两不足：玄铁(需3/有0)");
    }

    @Test
    public void machineCatIsClaimedButWorksOnlyForAuthorisedMembers() throws Exception {
        MachineCatActivity cats = Robolectric.buildActivity(MachineCatActivity.class).setup().get();
        // Claiming the free cat goes through a confirm dialog, after which the cat shows as
        // paused.
        ScreenUi.tap(cats, "领取机器猫（免费）  [点击领取]");
        ScreenUi.dialogTap("领取");
        ScreenUi.await(cats, "机器猫  · 已暂停");
        ScreenUi.tap(cats, "机器猫未开启（点击开启）");
        // Switching the cat on is refused because the new user is not an authorised member.
        ScreenUi.await(cats, "机器猫为授权会员专属，开通授权后才能开启");
        ScreenUi.tap(cats, "设置");
        MachineCatSettingsActivity settings = ScreenUi.next(cats, MachineCatSettingsActivity.class);
        ScreenUi.await(settings, "机器猫 1 台：已暂停");
    }
}
