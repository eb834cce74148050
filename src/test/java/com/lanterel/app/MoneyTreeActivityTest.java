/*
 * Checks the money tree screen for a fresh account and for wood that the forest adds. The first
 * test reads the starting silver, an empty wood store and the cost of a shake. The second plants
 * pines in four forest plots and harvests them. It then totals the trees that the forest event log
 * says grew, and expects the money tree screen to show that total as stored wood.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyTreeActivityTest {

    @Test
    public void showsTheWoodHeldAndWhatIsStillMissing() throws Exception {
        HallsTestServer.login();
        MoneyTreeActivity tree = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        ScreenUi.await(tree, "我的银两：10000");
        ScreenUi.await(tree, "仓库摇钱树木材：0 根\n摇一次消耗 5 根，可得银两 100 到 900\n还差 5 根才能摇钱");
    }

    @Test
    public void woodThatGrewInTheForestReachesTheTree() throws Exception {
        HallsTestServer.login();
        ForestActivity forest = Robolectric.buildActivity(ForestActivity.class).setup().get();
        for (int slot = 1; slot <= 4; slot++) {
            ScreenUi.tap(forest, "我的林地");
            LandActivity land = ScreenUi.next(forest, LandActivity.class);
            // Plots 1 and 2 are planted as they are; from the third plot on, a new plot is bought
            // before it is tapped.
            if (slot > 2) ScreenUi.tap(land, "购买土地（下一块 ");
            ScreenUi.tap(land, "土地" + slot + "  ·  空闲（点击种植/升级）");
            ScreenUi.dialogTap("种植");
            CropShopActivity shop = ScreenUi.next(land, CropShopActivity.class);
            ScreenUi.tap(shop, "松树");
            HallsTestServer.await(shop::isFinishing);
        }
        // Gives the pines 45 seconds, so that the harvest pass finds each plot marked ready to
        // harvest.
        Thread.sleep(45000);
        for (int slot = 1; slot <= 4; slot++) {
            ScreenUi.tap(forest, "我的林地");
            LandActivity land = ScreenUi.next(forest, LandActivity.class);
            ScreenUi.tap(land, "土地" + slot + "  ·  松树  可收获（点击收获）");
            ScreenUi.dialogTap("收获");
            ScreenUi.await(land, "收获成功");
        }
        ScreenUi.tap(forest, "林场事件记录");
        ScreenUi.awaitDialog("林场事件记录");
        // Each log line 长出 N 棵 adds N to the total, e.g. lines of 2 and 3 give 5, which the money
        // tree's store must then hold.
        java.util.regex.Matcher grew = java.util.regex.Pattern.compile("长出 (\\d+) 棵摇钱树").matcher(ScreenUi.dialogText());
        int wood = 0;
        while (grew.find()) wood += Integer.parseInt(grew.group(1));
        assertTrue(ScreenUi.dialogText(), wood > 0);
        MoneyTreeActivity tree = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        ScreenUi.await(tree, "仓库摇钱树木材：" + wood + " 根");
    }
}
