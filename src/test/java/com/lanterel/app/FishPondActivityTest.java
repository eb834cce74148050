package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishPondActivityTest {

    private static FishPondActivity page(FishPondActivity from, String button) throws Exception {
        ScreenUi.tap(from, button);
        return ScreenUi.next(from, FishPondActivity.class);
    }

    @Test
    public void fryAreStockedCaughtWhenMatureAndSoldAndWaterNeedsTheTool() throws Exception {
        HallsTestServer.login();
        FishPondActivity pond = Robolectric.buildActivity(FishPondActivity.class).setup().get();
        ScreenUi.await(pond, "水温 24℃\n水质 3/3\n喂养鱼 0/10 条\n可捞取 0\n鱼塘等级 1 级\n经验 0/60");
        FishPondActivity care = page(pond, "鱼塘养护");
        ScreenUi.tap(care, "换水（恢复水质为优，消耗1换水工具）");
        ScreenUi.awaitDialog("水质已是最优，无需换水");

        FishPondActivity fry = page(page(pond, "鱼塘商店"), "购买鱼苗");
        ScreenUi.tap(fry, "鲤鱼　成本 30　成熟 0分　卖 60");
        ScreenUi.dialogType("2");
        ScreenUi.dialogTap("确定");
        ScreenUi.awaitDialog("放入「鲤鱼」鱼苗 ×2");
        Thread.sleep(4000);

        care = page(pond, "鱼塘养护");
        ScreenUi.tap(care, "捞成熟鱼（放入背包，可统一卖钱或拿去烧烤）");
        ScreenUi.awaitDialog("捞到 2 条成熟的鱼，已放入背包");
        ScreenUi.tap(care, "换水（恢复水质为优，消耗1换水工具）");
        ScreenUi.awaitDialog("没有换水工具，请先到「鱼塘商店 → 购买道具」购买");

        FishPondActivity bag = page(pond, "背包");
        ScreenUi.tap(bag, "卖出全部背包活鱼（按卖价×加成）");
        ScreenUi.awaitDialog("卖出 2 条活鱼，获得 120 银两");
        ScreenUi.await(Robolectric.buildActivity(FishPondActivity.class).setup().get(), "水质 2/3\n喂养鱼 0/10 条\n可捞取 0\n鱼塘等级 1 级\n经验 20/60");
    }
}
