/*
 * Runs the fish pond screen under Robolectric against the logged-in test server, tapping buttons
 * by their labels and waiting for dialog or screen text. Each page is opened by tapping a button
 * on the first pond activity and taking the FishPondActivity that the tap starts, so that first
 * instance is the hub for every page. The tests cover stocking fry, catching them, selling from
 * the bag, the water-change tool, the grill chain from live fish to supper, and kitchen portion
 * counts. A four-second real sleep always separates stocking from catching or cooking.
 */
package com.lanterel.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishPondActivityTest {

    /**
     * Taps button on from and returns the FishPondActivity that ScreenUi.next reports for that
     * tap, so every sub-page is a separate instance of the same activity class.
     */
    private static FishPondActivity page(FishPondActivity from, String button) throws Exception {
        ScreenUi.tap(from, button);
        return ScreenUi.next(from, FishPondActivity.class);
    }

    @Test
    public void fryAreStockedCaughtWhenMatureAndSoldAndWaterNeedsTheTool() throws Exception {
        HallsTestServer.login();
        FishPondActivity pond = Robolectric.buildActivity(FishPondActivity.class).setup().get();
        // A fresh account shows water quality 3/3, 0 of 10 fish, level 1 and 0/60 experience;
        // waiting on this text also waits for the first load to finish.
        ScreenUi.await(pond, "水温 24℃\n水质 3/3\n喂养鱼 0/10 条\n可捞取 0\n鱼塘等级 1 级\n经验 0/60");
        FishPondActivity care = page(pond, "鱼塘养护");
        // With quality already 3/3 and no tool owned, the full-quality answer comes first, so the
        // missing tool is not reported here.
        ScreenUi.tap(care, "换水（恢复水质为优，消耗1换水工具）");
        ScreenUi.awaitDialog("水质已是最优，无需换水");

        FishPondActivity fry = page(page(pond, "鱼塘商店"), "购买鱼苗");
        // Carp cost 30, mature after 0 minutes and sell for 60; the quantity dialog that follows
        // takes 2.
        ScreenUi.tap(fry, "鲤鱼　成本 30　成熟 0分　卖 60");
        ScreenUi.dialogType("2");
        ScreenUi.dialogTap("确定");
        ScreenUi.awaitDialog("放入「鲤鱼」鱼苗 ×2");
        Thread.sleep(4000);

        care = page(pond, "鱼塘养护");
        ScreenUi.tap(care, "捞成熟鱼（放入背包，可统一卖钱或拿去烧烤）");
        ScreenUi.awaitDialog("捞到 2 条成熟的鱼，已放入背包");
        // After stocking and catching, quality is no longer full, so this time the missing tool is
        // reported.
        ScreenUi.tap(care, "换水（恢复水质为优，消耗1换水工具）");
        ScreenUi.awaitDialog("没有换水工具，请先到「鱼塘商店 → 购买道具」购买");

        FishPondActivity bag = page(pond, "背包");
        ScreenUi.tap(bag, "卖出全部背包活鱼（按卖价×加成）");
        // Two fish bring 180, which is 90 each against a listed sell price of 60, so the bag's
        // bonus is ×1.5 here.
        ScreenUi.awaitDialog("卖出 2 条活鱼，获得 180 银两");
        // A newly built pond shows the saved state: quality fell to 2/3, no fish are left and the
        // round earned 20 experience.
        ScreenUi.await(Robolectric.buildActivity(FishPondActivity.class).setup().get(), "水质 2/3\n喂养鱼 0/10 条\n可捞取 0\n鱼塘等级 1 级\n经验 20/60");
    }

    /**
     * Taps an item, types the count into its dialog, confirms, and waits for the expected result
     * message.
     */
    private static void buy(FishPondActivity shop, String button, String count, String said) throws Exception {
        ScreenUi.tap(shop, button);
        ScreenUi.dialogType(count);
        ScreenUi.dialogTap("确定");
        ScreenUi.awaitDialog(said);
    }

    @Test
    public void grillChainNeedsBambooEndsInSupperAndKitchenCooksCaughtFishWithBoughtSpice() throws Exception {
        HallsTestServer.login();
        FishPondActivity pond = Robolectric.buildActivity(FishPondActivity.class).setup().get();
        ScreenUi.await(pond, "经验 0/60");
        FishPondActivity prop = page(page(pond, "鱼塘商店"), "购买道具");
        // The grill costs 120 and stays unlocked; slicing fish needs it.
        ScreenUi.tap(prop, "购买烧烤炉（120 银两，永久解锁烧烤）");
        ScreenUi.awaitDialog("购买成功：烧烤炉，烧烤已解锁");
        buy(prop, "购买新鲜活鱼（80 银两", "1", "购买成功：新鲜活鱼 ×1");
        buy(prop, "购买冰镇啤酒（30 银两", "1", "购买成功：冰镇啤酒 ×1");

        FishPondActivity grill = page(pond, "烧烤");
        ScreenUi.tap(grill, "切鱼片（消耗1活鱼，需烤炉）");
        ScreenUi.awaitDialog("切好 1 份生鱼片（共 1 份）");
        // Slicing needs only the grill and a fish, but skewering also needs bamboo skewers, so it
        // is refused until some are bought.
        ScreenUi.tap(grill, "穿竹签（消耗1生鱼片+1竹签）");
        ScreenUi.awaitDialog("没有竹签，请先到「鱼塘商店 → 购买道具」购买");
        // One pack costs 15 and holds 10 skewers.
        buy(prop, "购买竹签（15 银两", "1", "购买成功：竹签 1 包，共 10 根");
        ScreenUi.tap(grill, "穿竹签（消耗1生鱼片+1竹签）");
        ScreenUi.awaitDialog("穿好 1 串生鱼串（共 1 串）");
        ScreenUi.tap(grill, "烤鱼串（消耗1生鱼串）");
        ScreenUi.awaitDialog("烤好 1 串烤鱼串（共 1 串）");
        ScreenUi.tap(grill, "享用夜宵");
        // Supper uses the grilled skewer with the beer, pays 250 and reports water quality 3/3.
        ScreenUi.awaitDialog("烤鱼串配冰镇啤酒，获得 250 银两，水质 3/3");

        buy(page(page(pond, "鱼塘商店"), "购买鱼苗"), "鲤鱼", "1", "放入「鲤鱼」鱼苗 ×1");
        Thread.sleep(4000);
        // One-tap cooking buys any missing spice itself; the confirm dialog has to be accepted
        // before anything is made.
        ScreenUi.tap(page(pond, "厨房"), "一键制作并自动购买缺的调料");
        ScreenUi.dialogTap("确定");
        ScreenUi.awaitDialog("一键制作：红烧鲤鱼 ×1，已放入背包");
        FishPondActivity bag = page(pond, "背包");
        ScreenUi.tap(bag, "卖出全部菜肴（所有种类一起卖）");
        ScreenUi.awaitDialog("卖出 1 份菜，获得 150 银两");
        // Starting from the 10000 silver a fresh login holds in these tests, spending
        // 120+80+30+15+30 and earning 250+150 leaves 10125, so the spices bought automatically
        // cost 28.
        ScreenUi.await(page(pond, "背包"), "银两 10097");
    }

    @Test
    public void theKitchenCountsEveryPortionThatFishAndSpiceAllow() throws Exception {
        HallsTestServer.login();
        FishPondActivity pond = Robolectric.buildActivity(FishPondActivity.class).setup().get();
        ScreenUi.await(pond, "经验 0/60");
        buy(page(page(pond, "鱼塘商店"), "购买鱼苗"), "鲤鱼", "2", "放入「鲤鱼」鱼苗 ×2");
        FishPondActivity spice = page(page(pond, "鱼塘商店"), "购买调料");
        // Two of each of the five spices; the full-width space after the name limits the tap to
        // the spice's own row.
        for (String name : new String[]{"酱油", "姜", "葱", "糖", "盐"}) buy(spice, name + "　", "2", "购买成功：" + name + " ×2");
        Thread.sleep(4000);
        ScreenUi.tap(page(pond, "鱼塘养护"), "捞成熟鱼（放入背包，可统一卖钱或拿去烧烤）");
        ScreenUi.awaitDialog("捞到 2 条成熟的鱼，已放入背包");
        // Two carp and two of every spice allow two portions.
        ScreenUi.await(page(pond, "厨房"), "鲤鱼×2　可做2份");
    }
}
