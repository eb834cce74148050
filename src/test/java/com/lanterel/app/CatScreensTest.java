/*
 * Drives the cat screens under Robolectric after logging in through HallsTestServer. Each test
 * first calls home(), which builds CatHomeActivity, answers the adoption dialog with the name 团子
 * and waits for the welcome text. Tests then tap buttons on the home screen, get the screen it
 * started through ScreenUi.next, and wait for texts on it. Building a fresh CatHomeActivity after
 * a change checks that the change was stored and not just drawn.
 */
package com.lanterel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cat screens, opened the way the cat home opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CatScreensTest {
    /**
     * The logged-in name, which the rank row shows as the owner.
     */
    private String user;

    /**
     * Runs before each test, so every screen has a logged-in account.
     */
    @Before
    public void logIn() throws Exception {
        HallsTestServer.login();
        user = Prefs.getUsername(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Opens the cat home and names the new kitten in the adoption dialog that it shows first. */
    private CatHomeActivity home() throws Exception {
        // setup() runs the activity through its start-up, and that is what shows the adoption
        // dialog.
        CatHomeActivity home = Robolectric.buildActivity(CatHomeActivity.class).setup().get();
        ScreenUi.awaitDialog("领养你的第一只猫咪");
        ScreenUi.dialogType("团子");
        ScreenUi.dialogTap("确定");
        // Waiting here confirms the name was accepted before any test taps further.
        ScreenUi.await(home, "你的猫咪「团子」是一只中华田园");
        return home;
    }

    @Test
    public void theFirstAdoptionAsksForTheNameOnce() throws Exception {
        home();
        // After naming, every dialog ever shown must be closed, so the adoption prompt is not left
        // open or shown twice.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) assertFalse("an adoption dialog is left", shown.isShowing());
    }

    @Test
    public void aCatIsAdoptedAndCaredForOnceADayPerCare() throws Exception {
        CatHomeActivity home = home();
        // A new cat starts at closeness 0.
        ScreenUi.await(home, "状态：健康　亲密度：0");
        ScreenUi.tap(home, "照顾");
        CatCareActivity care = ScreenUi.next(home, CatCareActivity.class);
        ScreenUi.await(care, "团子　心情60 健康80 清洁60\n今日可外出");
        ScreenUi.tap(care, "喂食");
        // One feeding: mood 60+5=65, health 80+6=86, cleanliness stays 60.
        ScreenUi.await(care, "心情+5→65 健康+6→86 清洁60（不变）");
        ScreenUi.tap(care, "喂食");
        // The same care twice on one day is refused.
        ScreenUi.await(care, "今天已经做过这项养护了，明天再来");
        // A freshly built home reads stored state; one care raised closeness from 0 to 1.
        home = Robolectric.buildActivity(CatHomeActivity.class).setup().get();
        ScreenUi.await(home, "状态：健康　亲密度：1");
    }

    @Test
    public void whatTheShopSellsGoesToTheBagAndIsUsedUp() throws Exception {
        CatHomeActivity home = home();
        ScreenUi.tap(home, "商店");
        CatShopActivity shop = ScreenUi.next(home, CatShopActivity.class);
        ScreenUi.await(shop, "小鱼干\n心情+10\n20 银两");
        ScreenUi.tap(shop, "购买");
        ScreenUi.await(shop, "购买成功：小鱼干 ×1，已放进背包");
        // The bag is opened from home, not from the shop, so ScreenUi.next looks on home.
        ScreenUi.tap(home, "背包");
        CatBagActivity bag = ScreenUi.next(home, CatBagActivity.class);
        ScreenUi.tap(bag, "使用");
        ScreenUi.await(bag, "团子享用了小鱼干");
        ScreenUi.await(bag, "背包空空如也");
        home = Robolectric.buildActivity(CatHomeActivity.class).setup().get();
        // The used fish adds 10 to mood: 60+10=70, read back by a new home.
        ScreenUi.await(home, "心情：70/100");
    }

    @Test
    public void aHealthyCatNeedsNoTreatmentAndShowsOnTheRank() throws Exception {
        CatHomeActivity home = home();
        ScreenUi.tap(home, "治疗");
        CatTreatActivity treat = ScreenUi.next(home, CatTreatActivity.class);
        // Health 80 at adoption counts as healthy, so no treatment is offered.
        ScreenUi.await(treat, "团子 现在很健康，无需治疗。");
        ScreenUi.tap(home, "排行");
        CatRankActivity menu = ScreenUi.next(home, CatRankActivity.class);
        // The menu starts a second CatRankActivity that holds the chosen board.
        ScreenUi.tap(menu, "最健康");
        CatRankActivity board = ScreenUi.next(menu, CatRankActivity.class);
        // The row joins the name, the owner, age 0 months (young) and health 80/100.
        ScreenUi.await(board, "团子（主人：" + user + "）　养了0月(幼年)　健康80/100");
        ScreenUi.tap(home, "档案");
        CatArchiveActivity archive = ScreenUi.next(home, CatArchiveActivity.class);
        // No cat has died yet, so the archive is empty.
        ScreenUi.await(archive, "还没有离世的猫咪");
    }

    @Test
    public void helpExplainsTheRules() throws Exception {
        CatHomeActivity home = home();
        ScreenUi.tap(home, "帮助");
        CatHelpActivity help = ScreenUi.next(home, CatHelpActivity.class);
        ScreenUi.await(help, "养猫系统 · 玩法说明");
    }
}
