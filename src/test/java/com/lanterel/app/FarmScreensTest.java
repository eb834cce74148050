/*
 * Drives the farm-family screens against the test server; each test starts from a freshly
 * logged-in user with 10000 silver. Tests move between screens by tapping row text, confirming
 * dialogs and taking each started activity with ScreenUi.next. Helpers open the farm's land
 * screen, plant by buying a seed and search for a neighbour to visit, and tests reopen the land
 * screen to see plot changes. Balances are checked against the silver API with worked sums. Tests
 * that bring in more accounts switch back to the first with ChatActivityTest.use before acting as
 * it again.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Farm, orchard, garden and forest: their menus, land, seed and item shops, warehouse and visits. */
@RunWith(RobolectricTestRunner.class)
public class FarmScreensTest {
    /**
     * The account logged in before each test, which the balance checks and neighbour searches
     * refer to.
     */
    private ChatActivityTest.User me;

    @Before
    public void logIn() throws Exception {
        me = ChatActivityTest.login();
    }

    private static LandActivity farmLand() throws Exception {
        // The level line confirms that the farm has loaded before its land menu is tapped.
        FarmActivity farm = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ScreenUi.await(farm, "当前农场等级1级，经验 0，升级所需经验100");
        ScreenUi.tap(farm, "我的土地");
        return ScreenUi.next(farm, LandActivity.class);
    }

    /** Buys the crop's seed for the plot from the seed shop, which plants it. */
    private static void plant(LandActivity land, int slot, String crop) throws Exception {
        // The plot must be idle, and planting goes through the seed shop, which closes once the
        // seed is bought.
        ScreenUi.tap(land, "土地" + slot + "  ·  空闲（点击种植/升级）");
        ScreenUi.dialogTap("种植");
        CropShopActivity shop = ScreenUi.next(land, CropShopActivity.class);
        ScreenUi.await(shop, "正在为 「土地" + slot + "」选择种子 · 点击即可种植");
        ScreenUi.tap(shop, crop);
        HallsTestServer.await(shop::isFinishing);
    }

    /** Searches the players by name and, when one is found, visits the first. */
    static void searchAndVisit(HomeVisitActivity visit, String name) throws Exception {
        ScreenUi.type(visit, "输入玩家昵称搜索全服", name);
        // The search is sent through btn_sell_all, and each settle lets the preceding request
        // finish before the list is read or the visit is shown.
        visit.findViewById(R.id.btn_sell_all).performClick();
        android.widget.ListView list = visit.findViewById(R.id.home_visit_list);
        HallsTestServer.settle();
        // With no match the list stays empty and nothing is visited, which the search for a
        // missing player relies on.
        if (list.getCount() > 0) list.performItemClick(null, 0, 0);
        HallsTestServer.settle();
    }

    @Test
    public void aPlotIsBoughtPlantedHarvestedAndItsCropSold() throws Exception {
        LandActivity land = farmLand();
        // A new user holds two plots, so the next plot bought is land 3 at 500 silver.
        ScreenUi.tap(land, "购买土地（下一块 500 银两）");
        ScreenUi.await(land, "购买成功：土地3，花费 500 银两");
        plant(land, 3, "白菜");
        land = farmLand();
        ScreenUi.await(land, "土地3  ·  白菜  生长中");
        // A cabbage ripens in about 4 seconds, so after the sleep a reopened land screen shows it
        // as ready.
        Thread.sleep(4000);
        land = farmLand();
        ScreenUi.tap(land, "土地3  ·  白菜  可收获（点击收获）");
        ScreenUi.dialogTap("收获");
        ScreenUi.await(land, "收获成功");
        ScreenUi.await(land, "土地3  ·  空闲");

        PlayerWarehouseActivity warehouse = Robolectric.buildActivity(PlayerWarehouseActivity.class).setup().get();
        ScreenUi.tap(warehouse, "家园产物（1）");
        // The harvest yielded 5 cabbages at 5 silver each, so selling 2 earns 10 and leaves 3.
        ScreenUi.tap(warehouse, "白菜  ×5   （回收价 5/个）");
        ScreenUi.dialogType("2");
        ScreenUi.dialogTap("出售");
        ScreenUi.await(warehouse, "出售成功：白菜 ×2，获得 10 银两");
        ScreenUi.await(warehouse, "白菜  ×3");
        // The starting 10000, less 500 for the land and 10 for the seed, plus 10 from the sale,
        // gives 9500.
        assertEquals(10000 - 500 - 10 + 10, HallsTestServer.call("GET", "api/silver/balance", me.auth, "")
                .getAsJsonObject("data").get("balance").getAsInt());
    }

    @Test
    public void fertiliserIsRefusedUntilBoughtAndThenUsedFromTheBag() throws Exception {
        LandActivity land = farmLand();
        plant(land, 1, "萝卜"); // 40 s to ripen: a cabbage's 4 s may pass before the fertiliser is bought
        land = farmLand();
        ScreenUi.tap(land, "土地1  ·  萝卜  生长中");
        // The dialog reports 0 fertiliser in the bag, and choosing it only produces the buy-first
        // message.
        ScreenUi.dialogTap("施肥（背包化肥 ×0，缩短时间+增产）");
        ScreenUi.await(land, "背包没有化肥，请先到道具商店购买");

        ItemShopActivity shop = Robolectric.buildActivity(ItemShopActivity.class).setup().get();
        ScreenUi.tap(shop, "化肥   价格 20  （缩短成熟时间，产量 +1）");
        // 9980 is 10000 less the 20 spent on the radish seed, and 9980 / 20 allows at most 499
        // fertiliser at 20 each.
        assertTrue(ScreenUi.dialogText().contains("当前银两：9980（最多买 499 个）"));
        ScreenUi.dialogType("2");
        ScreenUi.dialogTap("购买");
        ScreenUi.await(shop, "购买成功：化肥 ×2");

        land = farmLand();
        ScreenUi.tap(land, "土地1  ·  萝卜  生长中");
        ScreenUi.dialogTap("施肥（背包化肥 ×2，缩短时间+增产）");
        ScreenUi.await(land, "操作成功");
        ScreenUi.tap(land, "土地1  ·  萝卜  生长中");
        // Once fertilised, the plot's dialog no longer offers fertiliser.
        assertTrue(ScreenUi.dialogText(), !ScreenUi.dialogText().contains("施肥（"));
    }

    @Test
    public void petFoodAndMedicineBoughtInTheItemShopSellBackFromTheWarehouse() throws Exception {
        ItemShopActivity shop = Robolectric.buildActivity(ItemShopActivity.class).setup().get();
        // The shop's three lists load one after the other; a row tapped before the last is in is ignored.
        TextView title = shop.findViewById(R.id.tv_title);
        for (String[] buy : new String[][]{{"普通狗粮", "3", "购买成功：普通狗粮 ×3"}, {"宠物药", "1", "购买成功：宠物药 ×1"}}) {
            HallsTestServer.await(() -> title.getText().toString().startsWith("道具商店 · "));
            ScreenUi.tap(shop, buy[0]);
            ScreenUi.dialogType(buy[1]);
            ScreenUi.dialogTap("购买");
            ScreenUi.await(shop, buy[2]);
        }
        PlayerWarehouseActivity warehouse = Robolectric.buildActivity(PlayerWarehouseActivity.class).setup().get();
        ScreenUi.tap(warehouse, "狗粮（1）");
        ScreenUi.tap(warehouse, "普通狗粮  ×3   （回收价 9/个）");
        ScreenUi.dialogType("2");
        ScreenUi.dialogTap("出售");
        ScreenUi.await(warehouse, "出售成功：普通狗粮 ×2，获得 18 银两");
        ScreenUi.await(warehouse, "普通狗粮  ×1");
        warehouse = Robolectric.buildActivity(PlayerWarehouseActivity.class).setup().get();
        ScreenUi.tap(warehouse, "药品（1）");
        ScreenUi.tap(warehouse, "宠物药  ×1   （回收价 27/个）");
        ScreenUi.dialogTap("出售");
        ScreenUi.await(warehouse, "出售成功：宠物药 ×1，获得 27 银两");
        // Three dog food at 10 each and one medicine at 30 cost 30 apiece; selling back returns 9
        // × 2 = 18 and 27, so the balance is 9985.
        assertEquals(10000 - 30 - 30 + 18 + 27, HallsTestServer.call("GET", "api/silver/balance", me.auth, "")
                .getAsJsonObject("data").get("balance").getAsInt());
    }

    @Test
    public void aGuardDogIsBoughtFedCuredAndReleased() throws Exception {
        HomeShopActivity menu = Robolectric.buildActivity(HomeShopActivity.class).setup().get();
        ScreenUi.tap(menu, "购买宠物");
        PetShopActivity shop = ScreenUi.next(menu, PetShopActivity.class);
        // The same purchase is tried twice: the first buys 旺财 for 300, and the second is refused
        // because a guardian is already held.
        for (String said : new String[]{"购买成功：「旺财」开始看家护院", "已有守护者「旺财」，请先弃养"}) {
            ScreenUi.tap(shop, "旺财  300 银两 · 需农场 1 级 · 防偷 30%  [点击购买]");
            ScreenUi.dialogTap("购买");
            ScreenUi.await(shop, said);
        }
        // Food and medicine go through the API so that the pet screen holds one of each to use.
        HallsTestServer.call("POST", "api/buy/pet_food", me.auth, "{\"food_id\":1,\"quantity\":1}");
        HallsTestServer.call("POST", "api/buy/pet_medicine", me.auth, "{\"medicine_id\":1,\"quantity\":1}");
        PetActivity pets = Robolectric.buildActivity(PetActivity.class).setup().get();
        // The new dog is hungry and sick, and feeding alone leaves it sick with 6% defence until
        // the medicine cures it.
        ScreenUi.tap(pets, "旺财  [又饿又病");
        ScreenUi.dialogTap("喂食（保持饱腹·恢复防御）");
        ScreenUi.dialogTap("普通狗粮  ×1 · 饱腹 60 分钟");
        ScreenUi.await(pets, "喂食成功：「旺财」饱腹 60 分钟");
        ScreenUi.tap(pets, "旺财  [生病中，防御只剩 6%");
        ScreenUi.dialogTap("治疗（治愈生病·恢复防御）");
        ScreenUi.dialogTap("宠物药  ×1");
        ScreenUi.await(pets, "治疗成功：「旺财」恢复健康");
        // Once healthy the dog guards at 30% defence, with 59 of the food's 60 minutes of
        // protection left.
        ScreenUi.tap(pets, "旺财  [正在看门，防御 30% · 保护剩 59分钟]");
        ScreenUi.dialogTap("弃养（放弃当前宠物，才能买新的）");
        ScreenUi.dialogTap("确定弃养");
        ScreenUi.await(pets, "还没有守护犬");
    }

    @Test
    public void aSeedAboveTheZoneLevelIsRefused() throws Exception {
        // The seed shop is opened directly for slot 2; 西瓜 needs farm level 3, but the new user is
        // at level 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropShopActivity.class).putExtra("slot", 2);
        CropShopActivity shop = Robolectric.buildActivity(CropShopActivity.class, intent).setup().get();
        // The price line shows that the seed list has loaded before 西瓜 is tapped.
        ScreenUi.await(shop, "种子价 50 银两  ·  成熟 2分钟");
        ScreenUi.tap(shop, "西瓜");
        ScreenUi.await(shop, "需要农场 3 级才能种「西瓜」（当前 1 级）");
    }

    @Test
    public void orchardMenuOpensItsZoneScreens() throws Exception {
        OrchardActivity orchard = Robolectric.buildActivity(OrchardActivity.class).setup().get();
        ScreenUi.await(orchard, "当前果园等级1级，经验 0，升级所需经验100");
        ScreenUi.tap(orchard, "拜访记录");
        ZoneVisitRecordActivity records = ScreenUi.next(orchard, ZoneVisitRecordActivity.class);
        ScreenUi.await(records, "果园·被偷记录");
        ScreenUi.await(records, "还没有人来偷过你的果园");
        ScreenUi.tap(orchard, "串门偷菜");
        ZoneStealActivity steal = ScreenUi.next(orchard, ZoneStealActivity.class);
        ScreenUi.await(steal, "果园·串门偷菜");
        ScreenUi.tap(orchard, "守护精灵");
        ZonePetActivity pet = ScreenUi.next(orchard, ZonePetActivity.class);
        ScreenUi.await(pet, "果园守护精灵");
    }

    @Test
    public void gardenAndForestShowTheirLevelsAndLands() throws Exception {
        GardenActivity garden = Robolectric.buildActivity(GardenActivity.class).setup().get();
        ScreenUi.await(garden, "当前花园等级1级，经验 0，升级所需经验100");
        ScreenUi.tap(garden, "蜂箱（授粉增产）");
        ScreenUi.awaitDialog("尚未购买蜂箱，售价 300 银两");
        ForestActivity forest = Robolectric.buildActivity(ForestActivity.class).setup().get();
        ScreenUi.tap(forest, "我的林地");
        LandActivity land = ScreenUi.next(forest, LandActivity.class);
        ScreenUi.await(land, "我的林场");
        ScreenUi.await(land, "土地2  ·  空闲（点击种植/升级）");
    }

    @Test
    public void aNeighbourFindsARipePlotStealsFromItAndBothSeeIt() throws Exception {
        // The owner plants cabbage on plot 1, then a second login makes the thief the acting
        // account until use(me).
        plant(farmLand(), 1, "白菜");
        ChatActivityTest.User thief = ChatActivityTest.login();
        Thread.sleep(4000);
        FarmActivity farm = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ScreenUi.tap(farm, "串门（偷取/帮忙）");
        HomeVisitActivity visit = ScreenUi.next(farm, HomeVisitActivity.class);
        // The owner's row shows level 1, two plots, one plot ready to collect and one allowed
        // steal.
        ScreenUi.await(visit, me.name + "\n等级1 · 2块地 · 1块可收取 · 可偷1");
        searchAndVisit(visit, "无此玩家");
        // Searching a name that no player has leaves the owner out of the list.
        assertTrue(!ScreenUi.text(visit).contains(me.name));
        searchAndVisit(visit, me.name);
        ScreenUi.tap(visit, "白菜  1号地 已成熟");
        ScreenUi.dialogTap("偷取");
        ScreenUi.await(visit, "偷取成功：从 " + me.name + " 的地里偷到「白菜」×1");
        ScreenUi.tap(visit, "白菜  1号地 已成熟");
        // The one allowed steal is used up, so a second tap on the plot offers nothing.
        ScreenUi.await(visit, "该地块已无可做操作");

        ChatActivityTest.use(me);
        VisitRecordActivity records = Robolectric.buildActivity(VisitRecordActivity.class).setup().get();
        ScreenUi.await(records, thief.name);
        ScreenUi.tap(records, thief.name + "\n    最后偷过");
        ScreenUi.await(records, "偷走了「白菜」×1");
        LandActivity land = farmLand();
        ScreenUi.tap(land, "土地1  ·  白菜  可收获（点击收获）");
        ScreenUi.dialogTap("收获");
        ScreenUi.await(land, "收获成功");
        PlayerWarehouseActivity warehouse = Robolectric.buildActivity(PlayerWarehouseActivity.class).setup().get();
        ScreenUi.tap(warehouse, "家园产物（1）");
        // The thief took 1 of the 5 cabbages, so the owner harvests 4.
        ScreenUi.await(warehouse, "白菜  ×4");
    }

    @Test
    public void aTouchOnTheNeighbourRowVisitsAndItsButtonAddsAFriend() throws Exception {
        ChatActivityTest.User visitor = ChatActivityTest.login();
        // visible() attaches the window so that the list rows are measured and laid out for the
        // touch below.
        HomeVisitActivity visit = Robolectric.buildActivity(HomeVisitActivity.class).setup().visible().get();
        ScreenUi.type(visit, "输入玩家昵称搜索全服", me.name);
        ScreenUi.tap(visit, "搜索"); // after the neighbours' reply, which would otherwise replace the search's
        ScreenUi.await(visit, "加好友");
        android.widget.ListView list = visit.findViewById(R.id.home_visit_list);
        // The search reply must be the only row before coordinates are taken from child 0.
        HallsTestServer.await(() -> list.getChildCount() == 1);
        android.view.View label = list.getChildAt(0).findViewById(R.id.neighbor_label);
        // The touch point is the centre of the row's neighbor_label in list coordinates: the row's
        // top plus the label's offset within the row.
        float x = label.getLeft() + label.getWidth() / 2f, y = list.getChildAt(0).getTop() + label.getTop() + label.getHeight() / 2f;
        // A raw down and up pair goes through the ListView's own touch handling rather than
        // performItemClick.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        ScreenUi.await(visit, "加「" + me.name + "」为好友");
        ScreenUi.await(visit, "返回邻居列表");
    }

    @Test
    public void theGardenListsWhoGotRosesWithTheirAffinity() throws Exception {
        // Two recipients log in, then use(me) makes the first account the sender again.
        ChatActivityTest.User bob = ChatActivityTest.login(), carl = ChatActivityTest.login();
        ChatActivityTest.use(me);
        // Gifts are sent from the host screen of GiftSuppressionTest, and the toasts that confirm
        // them are read from it.
        androidx.appcompat.app.AppCompatActivity chat = GiftSuppressionTest.host();
        GardenActivity garden = Robolectric.buildActivity(GardenActivity.class).setup().get();
        ScreenUi.tap(garden, "鲜花好感");
        ScreenUi.awaitDialog("还没有送过鲜花，赠送鲜花可增加好感");
        GiftSuppressionTest.send(chat, me, bob.id, 0, "3");
        HallsTestServer.await(() -> HallsTestServer.toast(chat).startsWith("赠送成功：玫瑰 ×3"));
        GiftSuppressionTest.send(chat, me, carl.id, 0, "1");
        HallsTestServer.await(() -> HallsTestServer.toast(chat).startsWith("赠送成功：玫瑰 ×1"));
        ScreenUi.tap(garden, "鲜花好感");
        // Each rose adds 10 affinity, so carl's one rose gives 10 and bob's three give 30; the
        // list shows carl first here.
        ScreenUi.awaitDialog("1. 对 " + carl.name + " 的好感 10\n2. 对 " + bob.name + " 的好感 30");
    }
}
