/*
 * Tests the ranch screens for a freshly logged-in player. A chick is bought into slot 1, fed only
 * once it is hungry, and harvested into the warehouse. A second player steals an egg, which shows
 * in the owner's steal records, and the guard-dog screen is checked with no dog. The chick's first
 * cycle lasts 4 s, so buyChick() returns a time taken after the purchase and firstCycleDone()
 * sleeps until 4 s past it.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ranch and the screens that its menu opens. */
@RunWith(RobolectricTestRunner.class)
public class RanchScreensTest {
    /**
     * The ranch owner, logged in before each test; the steal test switches back to it with
     * ChatActivityTest.use.
     */
    private ChatActivityTest.User me;

    @Before
    public void logIn() throws Exception {
        me = ChatActivityTest.login();
    }

    private static RanchAnimalsActivity slots() throws Exception {
        RanchActivity ranch = Robolectric.buildActivity(RanchActivity.class).setup().get();
        // Waiting for the level line first makes sure the ranch has loaded before its menu is
        // tapped.
        ScreenUi.await(ranch, "当前牧场等级1级，经验 0，升级所需经验100");
        ScreenUi.tap(ranch, "我的栏位");
        return ScreenUi.next(ranch, RanchAnimalsActivity.class);
    }

    /** Buys a chick for the first empty slot through the animal shop; returns a time after its first 4 s cycle began. */
    private static long buyChick() throws Exception {
        RanchAnimalsActivity slots = slots();
        ScreenUi.tap(slots, "空栏位（1号位）");
        ScreenUi.dialogTap("放入动物（去动物商店）");
        RanchShopActivity shop = ScreenUi.next(slots, RanchShopActivity.class);
        // The label must match the shop row exactly, newline and indent included.
        ScreenUi.tap(shop, "小鸡 · 售价 200 银两（需牧场 1级）\n    产出：1分钟×3（卖 20两/个）\n    喂食 5两 · 打扫 3两");
        ScreenUi.dialogType("1");
        ScreenUi.dialogTap("购买");
        ScreenUi.await(shop, "购买成功，已放入 1 只「小鸡」");
        // Taken only once the purchase is confirmed, so it is no earlier than the start of the
        // first cycle.
        return System.currentTimeMillis();
    }

    /** Waits out the chick's first cycle (4 s from its purchase), so that the next steps fall within its second. */
    private static void firstCycleDone(long bought) throws InterruptedException {
        // Sleeps the rest of the 4 s, clamped at 0: bought at t and now t+1500 ms sleeps 2500 ms,
        // while any time past t+4000 sleeps 0.
        Thread.sleep(Math.max(0, bought + 4000 - System.currentTimeMillis()));
    }

    @Test
    public void anAnimalIsBoughtFedAndCollectedFrom() throws Exception {
        long bought = buyChick();
        RanchAnimalsActivity slots = slots();
        ScreenUi.await(slots, "购买牧场栏位（需牧场 1 级 · 800 银两）");
        ScreenUi.tap(slots, "小鸡（1号位）\n    饥饿 100 · 清洁 100  产出中");
        ScreenUi.dialogTap("投喂（5两）");
        // Right after the purchase hunger is still 100, so feeding is refused.
        ScreenUi.await(slots, "「小鸡」还不饿");
        firstCycleDone(bought);
        ScreenUi.tap(slots, "小鸡（1号位）");
        ScreenUi.dialogTap("投喂（5两）");
        ScreenUi.await(slots, "喂食成功：「小鸡」，花费 5 银两");
        // Feeding refilled hunger to 100, while cleanliness stays at the 50 left after the first
        // cycle.
        ScreenUi.await(slots, "饥饿 100 · 清洁 50");
        ScreenUi.tap(slots, "批量");
        ScreenUi.dialogTap("批量收获（免费）");
        // Three eggs, the ×3 output that the shop row lists for a chick.
        ScreenUi.await(slots, "收获 鸡蛋×3，已放入仓库");
        PlayerWarehouseActivity warehouse = Robolectric.buildActivity(PlayerWarehouseActivity.class).setup().get();
        ScreenUi.tap(warehouse, "家园产物（1）");
        ScreenUi.await(warehouse, "鸡蛋  ×3   （回收价 18/个）");
    }

    @Test
    public void aNeighbourStealsFromARanchAndItIsRecorded() throws Exception {
        long bought = buyChick();
        ChatActivityTest.User thief = ChatActivityTest.login();
        firstCycleDone(bought);
        RanchActivity ranch = Robolectric.buildActivity(RanchActivity.class).setup().get();
        ScreenUi.tap(ranch, "串门（偷取/帮忙）");
        HomeVisitActivity visit = ScreenUi.next(ranch, HomeVisitActivity.class);
        // The visit list shows the owner with one animal, one egg ready and one that can be
        // stolen.
        ScreenUi.await(visit, me.name + "\n等级1 · 1只动物 · 1只可收取 · 可偷1");
        FarmScreensTest.searchAndVisit(visit, me.name);
        ScreenUi.tap(visit, "小鸡  饥饿50 清洁50");
        ScreenUi.dialogTap("偷取产出物×1");
        ScreenUi.await(visit, "偷取成功：偷到「鸡蛋」×1");

        ChatActivityTest.use(me);
        ScreenUi.tap(ranch, "被偷记录");
        RanchStealRecordsActivity records = ScreenUi.next(ranch, RanchStealRecordsActivity.class);
        ScreenUi.await(records, thief.name);
        ScreenUi.tap(records, thief.name);
        ScreenUi.await(records, "偷走了「小鸡」产物 ×1");
    }

    @Test
    public void guardDogsOpenFromTheMenu() throws Exception {
        RanchActivity ranch = Robolectric.buildActivity(RanchActivity.class).setup().get();
        ScreenUi.tap(ranch, "守护犬");
        RanchPetActivity dogs = ScreenUi.next(ranch, RanchPetActivity.class);
        ScreenUi.await(dogs, "你还没有牧场守护犬，去「家园商店 → 购买宠物」购买");
    }
}
