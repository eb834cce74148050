/*
 * Walks a fresh account through the outfit screens: making a named suit for 1500 silver, buying a
 * silver-priced suit in the shop, switching back to the made suit, and being refused a gold-priced
 * suit. Each step is checked by the text the screen shows next.
 */
package com.lanterel.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutfitActivityTest {

    @Test
    public void aSuitIsMadeBoughtAndWornInTurnAndGoldItCannotPayIsRefused() throws Exception {
        HallsTestServer.login();
        OutfitActivity outfit = Robolectric.buildActivity(OutfitActivity.class).setup().get();
        ScreenUi.tap(outfit, "制作套装（自己起名，做一套属于自己的衣服）");
        ScreenUi.awaitDialog("花 1500 银两，做好立即穿上，可穿 30 天。\n我的银两：10000");
        // The typed name 竹 影 comes back as 竹影, so the space is not kept.
        ScreenUi.dialogType("竹 影");
        ScreenUi.dialogTap("制作");
        ScreenUi.await(outfit, "我的穿搭：竹影");

        outfit.onBackPressed();
        ScreenUi.tap(outfit, "套装商店");
        // 10000 − 1500 = 8500 silver remain after making the suit.
        ScreenUi.await(outfit, "我的银两：8500｜金币：100");
        ScreenUi.tap(outfit, "青衫｜800银两｜穿戴 7天");
        ScreenUi.dialogTap("购买");
        // Just after it is bought, the 7-day suit shows 6 days 23 hours left.
        ScreenUi.await(outfit, "【穿戴中】青衫｜银两800｜剩 6天23小时｜点击可抛弃");
        ScreenUi.tap(outfit, "竹影｜银两1500｜剩 29天23小时｜点击切换/抛弃");
        ScreenUi.dialogTap("切换穿戴");
        ScreenUi.await(outfit, "我的穿搭：竹影");

        outfit.onBackPressed();
        ScreenUi.tap(outfit, "套装商店");
        ScreenUi.tap(outfit, "金缕玉衣｜500金币｜穿戴 30天｜余额不足");
        ScreenUi.dialogTap("购买");
        ScreenUi.await(outfit, "金币不足");
    }
}
