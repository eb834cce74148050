package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Farm, orchard, garden and forest: their menus, land, seed shop and zone screens. */
@RunWith(RobolectricTestRunner.class)
public class FarmScreensTest {
    private String auth;

    @Before
    public void logIn() throws Exception {
        auth = HallsTestServer.login();
    }

    private void seed(String path, String body) throws Exception {
        HallsTestServer.call("POST", path, auth, body);
    }

    private LandActivity farmLand() throws Exception {
        seed("api/farm/seed", "{\"farm\":{\"level\":3,\"xp\":40,\"xp_next\":100,\"owned\":1,\"base_plots\":2,"
                + "\"plots_per_level\":1,\"next_plot_cost\":500},\"plots\":[{\"slot\":1,\"status\":0}]}");
        FarmActivity farm = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ScreenUi.await(farm, "当前农场等级3级，经验 40，升级所需经验100");
        ScreenUi.tap(farm, "我的土地");
        return ScreenUi.next(farm, LandActivity.class);
    }

    @Test
    public void farmLandShowsPlotsAndTheNextPlotPrice() throws Exception {
        LandActivity land = farmLand();
        ScreenUi.await(land, "土地1  ·  空闲（点击种植/升级）");
        assertTrue(ScreenUi.text(land).contains("购买土地（下一块 500 银两）"));
    }

    @Test
    public void anEmptyPlotIsPlantedFromTheSeedShop() throws Exception {
        seed("api/crop/seed", "{\"id\":7,\"name\":\"白菜\",\"seed_price\":10,\"growth_time\":90,\"level_req\":1}");
        LandActivity land = farmLand();
        ScreenUi.tap(land, "土地1  ·  空闲（点击种植/升级）");
        ScreenUi.dialogTap("种植");
        CropShopActivity shop = ScreenUi.next(land, CropShopActivity.class);
        ScreenUi.await(shop, "正在为 「土地1」选择种子 · 点击即可种植");
        ScreenUi.await(shop, "种子价 10 银两  ·  成熟 1小时30分钟");
        ScreenUi.tap(shop, "白菜");
        HallsTestServer.await(shop::isFinishing);
    }

    @Test
    public void aSeedAboveTheZoneLevelIsRefused() throws Exception {
        seed("api/crop/seed", "{\"id\":8,\"name\":\"西瓜\",\"seed_price\":50,\"level_req\":5}");
        seed("api/farm/seed", "{\"farm\":{\"level\":3}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropShopActivity.class).putExtra("slot", 2);
        CropShopActivity shop = Robolectric.buildActivity(CropShopActivity.class, intent).setup().get();
        ScreenUi.tap(shop, "西瓜");
        ScreenUi.await(shop, "需要农场 5 级才能种「西瓜」（当前 3 级）");
    }

    @Test
    public void orchardMenuOpensItsZoneScreens() throws Exception {
        seed("api/orchard/seed", "{\"orchard\":{\"level\":2,\"xp\":5,\"xp_next\":50}}");
        seed("api/orchard/record", "{\"thief_name\":\"阿狸\",\"crop_name\":\"苹果\",\"amount\":3,\"time\":\"08:00\"}");
        OrchardActivity orchard = Robolectric.buildActivity(OrchardActivity.class).setup().get();
        ScreenUi.await(orchard, "当前果园等级2级，经验 5，升级所需经验50");
        ScreenUi.tap(orchard, "拜访记录");
        ZoneVisitRecordActivity records = ScreenUi.next(orchard, ZoneVisitRecordActivity.class);
        ScreenUi.await(records, "果园·被偷记录");
        ScreenUi.await(records, "阿狸 偷走了 苹果 ×3  ·  08:00");
        ScreenUi.tap(orchard, "串门偷菜");
        ZoneStealActivity steal = ScreenUi.next(orchard, ZoneStealActivity.class);
        ScreenUi.await(steal, "果园·串门偷菜");
        ScreenUi.tap(orchard, "守护精灵");
        ZonePetActivity pet = ScreenUi.next(orchard, ZonePetActivity.class);
        ScreenUi.await(pet, "果园守护精灵");
    }

    @Test
    public void gardenAndForestShowTheirLevels() throws Exception {
        seed("api/garden/seed", "{\"garden\":{\"level\":4,\"xp\":1,\"xp_next\":80}}");
        GardenActivity garden = Robolectric.buildActivity(GardenActivity.class).setup().get();
        ScreenUi.await(garden, "当前花园等级4级，经验 1，升级所需经验80");
        seed("api/forest/seed", "{\"forest\":{\"level\":6,\"xp\":2,\"xp_next\":90}}");
        ForestActivity forest = Robolectric.buildActivity(ForestActivity.class).setup().get();
        ScreenUi.await(forest, "当前林场等级6级，经验 2，升级所需经验90");
        ScreenUi.tap(forest, "我的林地");
        LandActivity land = ScreenUi.next(forest, LandActivity.class);
        ScreenUi.await(land, "我的林场");
        ScreenUi.await(land, "暂无土地");
    }

    @Test
    public void visitingListsNeighboursWithWhatCanBeTaken() throws Exception {
        seed("api/home/seed", "{\"players\":[{\"user_id\":99,\"username\":\"邻居甲\",\"level\":3,\"plots_count\":4,"
                + "\"ready_count\":2,\"steal_amount\":5},{\"user_id\":98,\"username\":\"会员乙\",\"level\":1,\"is_vip\":1,\"steal_amount\":9}]}");
        FarmActivity farm = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ScreenUi.tap(farm, "串门（偷取/帮忙）");
        HomeVisitActivity visit = ScreenUi.next(farm, HomeVisitActivity.class);
        ScreenUi.await(visit, "邻居甲\n等级3 · 4块地 · 2块可收取 · 可偷5");
        ScreenUi.await(visit, "会员乙\n等级1 · 0块地 · 0块可收取 · 会员(不可偷)");
    }
}
