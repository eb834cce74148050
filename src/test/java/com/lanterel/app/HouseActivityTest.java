/*
 * Walks a fresh account through housing: buying the first house level from the shop, buying and
 * using furniture from the house screen, and buying a bed from the furniture pages. The house
 * screen is rebuilt after purchases, so that it reloads its state from the server. Each step waits
 * on shown text or dialogs through ScreenUi.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseActivityTest {

    @Test
    public void aHouseIsBoughtAndItsFurniturePlacedAndUsedOnceADay() throws Exception {
        HallsTestServer.login();
        HouseActivity house = Robolectric.buildActivity(HouseActivity.class).setup().get();
        ScreenUi.await(house, "当前还没有房屋，点下方的「房屋改造」进入购买页：\n茅草屋（遮风挡雨）");
        ScreenUi.tap(house, "房屋改造");
        HouseShopActivity menu = ScreenUi.next(house, HouseShopActivity.class);
        ScreenUi.tap(menu, "升级房屋（只列房屋档位，任意档直购）");
        HouseShopActivity levels = ScreenUi.next(menu, HouseShopActivity.class);
        // Before buying, the level list words how much silver is still lacking for a dearer level.
        ScreenUi.await(levels, "【银两不足，还差 2万】");
        ScreenUi.tap(levels, "第 1 档 茅草屋");
        ScreenUi.dialogTap("确认购买");
        ScreenUi.awaitDialog("购买成功：入住茅草屋");

        // Rebuilt so that the screen shows the house now owned and its furniture offers.
        house = Robolectric.buildActivity(HouseActivity.class).setup().get();
        ScreenUi.tap(house, "购买 小木凳（300 银两）");
        ScreenUi.dialogTap("确认购买");
        ScreenUi.tap(house, "坐小木凳");
        ScreenUi.awaitDialog("你坐了小木凳，获得 30 银两");
        // Once used, the entry's label carries 今日已完成, and a second use the same day is refused.
        ScreenUi.tap(house, "坐小木凳（今日已完成）");
        ScreenUi.awaitDialog("今天已经坐过小木凳了");
        String shown = ScreenUi.text(house);
        assertTrue(shown, shown.contains("购买 油灯（300 银两）") && shown.contains("购买 木板床（300 银两）"));
        ScreenUi.tap(house, "购买 木板床（300 银两）");
        // Tapping an unowned bed on the house screen only shows its details, so the dialog is
        // cancelled and the bed is bought through the furniture pages instead.
        ScreenUi.awaitDialog("家具：木板床（床）");
        ScreenUi.dialogTap("取消");

        ScreenUi.tap(house, "房屋改造");
        menu = ScreenUi.next(house, HouseShopActivity.class);
        // 10000 less 300 for the stool plus the 30 earned is 9730, so 7730 here means the first
        // house cost 2000.
        ScreenUi.await(menu, "我的银两：7730");
        ScreenUi.tap(menu, "购买家具（点档位进家具页）");
        HouseShopActivity kinds = ScreenUi.next(menu, HouseShopActivity.class);
        ScreenUi.tap(kinds, "第 1 档家具（茅草屋） · 当前居住档");
        HouseShopActivity beds = ScreenUi.next(kinds, HouseShopActivity.class);
        ScreenUi.tap(beds, "木板床（床）");
        ScreenUi.dialogTap("确认购买");
        ScreenUi.awaitDialog("购买成功：木板床已摆进屋里");
        ScreenUi.dialogTap("知道了");
        // Rebuilt so that the bed bought on the shop pages appears with its sleep entry.
        house = Robolectric.buildActivity(HouseActivity.class).setup().get();
        ScreenUi.tap(house, "上床睡觉");
        // The expected reply depends on the local hour: 22:00 to 09:00 counts as sleeping time.
        int hour = LocalTime.now().getHour();
        ScreenUi.awaitDialog(hour >= 22 || hour < 9 ? "已上床，每小时收益 20 银两" : "当前不在睡眠时段（22:00-次日09:00）");
    }
}
