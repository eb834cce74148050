package com.lanterel.app;

import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cat screens, opened the way the cat home opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CatScreensTest {
    private String auth;

    @Before
    public void logIn() throws Exception {
        auth = HallsTestServer.login();
    }

    /** Seeds the cat (more: extra fields), then opens the cat home and waits for its status. */
    private CatHomeActivity home(String more, String status) throws Exception {
        HallsTestServer.call("POST", "api/cat/seed", auth, "{\"cat\":{\"name\":\"团子\",\"breed\":\"橘猫\","
                + "\"personality\":\"贪吃\",\"age_label\":\"幼年\",\"level\":2,\"mood\":60,\"health\":80,\"clean\":70,"
                + "\"bond\":12,\"is_named\":1" + more + "}}");
        CatHomeActivity home = Robolectric.buildActivity(CatHomeActivity.class).setup().get();
        ScreenUi.await(home, status);
        return home;
    }

    @Test
    public void homeShowsTheCat() throws Exception {
        CatHomeActivity home = home("", "状态：健康　亲密度：12");
        String shown = ScreenUi.text(home);
        assertTrue(shown, shown.contains("橘猫 · 贪吃　|　幼年　Lv.2"));
        assertTrue(shown, shown.contains("你的猫咪「团子」是一只橘猫，性格贪吃，现在幼年（2级）。"));
    }

    @Test
    public void aDeadCatCanBeFollowedByANamedNewOne() throws Exception {
        CatHomeActivity home = home(",\"is_alive\":0", "状态：已离世");
        ScreenUi.tap(home, "领养");
        assertTrue(ScreenUi.dialogText().contains("重新领养新猫咪"));
        ScreenUi.dialogTap("领养");
        ScreenUi.await(home, "请先给猫咪起个名字");
        ScreenUi.dialogType("雪球");
        ScreenUi.dialogTap("领养");
        ScreenUi.await(home, "欢迎新成员加入家庭！");
    }

    @Test
    public void careSendsTheActionAndShowsTheCat() throws Exception {
        CatHomeActivity home = home("", "状态：健康");
        ScreenUi.tap(home, "照顾");
        CatCareActivity care = ScreenUi.next(home, CatCareActivity.class);
        ScreenUi.await(care, "团子　心情60 健康80 清洁70\n今日可外出");
        ScreenUi.tap(care, "喂食");
        ScreenUi.await(care, "心情60（不变）");
    }

    @Test
    public void shopListsItemsWithTheirPrice() throws Exception {
        HallsTestServer.call("POST", "api/cat/shop_item", auth, "{\"name\":\"小鱼干\",\"description\":\"心情+10\",\"price\":20,\"item_id\":3}");
        CatHomeActivity home = home("", "状态：健康");
        ScreenUi.tap(home, "商店");
        CatShopActivity shop = ScreenUi.next(home, CatShopActivity.class);
        ScreenUi.await(shop, "小鱼干\n心情+10\n20 银两");
        ScreenUi.tap(shop, "购买");
        ScreenUi.await(shop, "ok");
    }

    @Test
    public void bagShowsWhatThePlayerHolds() throws Exception {
        HallsTestServer.call("POST", "api/cat/bag_seed", auth, "{\"bag\":[{\"name\":\"铃铛\",\"category\":\"装备\","
                + "\"count\":1,\"is_equip\":true,\"equipped\":1,\"item_id\":5}]}");
        CatHomeActivity home = home("", "状态：健康");
        ScreenUi.tap(home, "背包");
        CatBagActivity bag = ScreenUi.next(home, CatBagActivity.class);
        ScreenUi.await(bag, "铃铛\n类别：装备　数量：1\n卸下");
    }

    @Test
    public void aSickCatIsOfferedTreatment() throws Exception {
        CatHomeActivity home = home(",\"illness_state\":2,\"illness_label\":\"感冒\",\"illness_days\":3", "状态：生病（感冒）");
        ScreenUi.tap(home, "治疗");
        CatTreatActivity treat = ScreenUi.next(home, CatTreatActivity.class);
        ScreenUi.await(treat, "团子 生病了（感冒），已经 3 天。");
        ScreenUi.tap(treat, "治疗");
        ScreenUi.await(treat, "ok");
    }

    @Test
    public void rankMenuOpensABoard() throws Exception {
        HallsTestServer.call("POST", "api/cat/rank_seed", auth, "{\"name\":\"雪球\",\"owners\":[\"阿花\",\"阿草\"],"
                + "\"age_months\":14,\"age_label\":\"成年\",\"health\":90}");
        CatHomeActivity home = home("", "状态：健康");
        ScreenUi.tap(home, "排行");
        CatRankActivity menu = ScreenUi.next(home, CatRankActivity.class);
        ScreenUi.tap(menu, "最健康");
        CatRankActivity board = ScreenUi.next(menu, CatRankActivity.class);
        ScreenUi.await(board, "雪球（阿花 与 阿草 共养）　养了14月(成年)　健康90/100");
    }

    @Test
    public void archiveTellsOfCatsThatPassedAway() throws Exception {
        HallsTestServer.call("POST", "api/cat/archive_seed", auth, "{\"archives\":[{\"name\":\"大黄\",\"breed\":\"中华田园\","
                + "\"age_months\":30,\"ending\":\"寿终正寝\",\"death_cause\":\"年老\",\"total_care\":88,\"death_time\":\"2026-01-02\",\"note\":\"谢谢你\"}]}");
        CatHomeActivity home = home("", "状态：健康");
        ScreenUi.tap(home, "档案");
        CatArchiveActivity archive = ScreenUi.next(home, CatArchiveActivity.class);
        ScreenUi.await(archive, "品种：中华田园　享年：30个月\n结局：寿终正寝（年老）\n陪伴照料 88 次");
        ScreenUi.await(archive, "寄语：谢谢你");
    }

    @Test
    public void helpExplainsTheRules() throws Exception {
        CatHomeActivity home = home("", "状态：健康");
        ScreenUi.tap(home, "帮助");
        CatHelpActivity help = ScreenUi.next(home, CatHelpActivity.class);
        ScreenUi.await(help, "养猫系统 · 玩法说明");
    }
}
