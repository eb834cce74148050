/*
 * Drives the shop screens end to end under Robolectric against HallsTestServer, using ScreenUi's
 * text-based taps and waits. Each test starts logged in through logIn, builds a screen, taps by
 * the text it shows and follows the activities it starts with ScreenUi.next. The trading test runs
 * in a fixed order: dig until ore shows, craft it, open a shop and list two items, log in a second
 * player who buys, then switch back to the seller to check revenue and stock.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop hub, the home shop menu and the shops and warehouse they open. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {
    /**
     * Auth of the player logged in before each test; the trading test keeps it as the seller's
     * login.
     */
    private String auth;

    @Before
    public void logIn() throws Exception {
        auth = HallsTestServer.login();
    }

    @Test
    public void hubOpensTheWarehouseAndThePetScreen() throws Exception {
        ShopHubActivity hub = Robolectric.buildActivity(ShopHubActivity.class).setup().get();
        // The hub is tapped twice, and next reads only the activity started by the latest tap, so
        // each next must follow its own tap.
        ScreenUi.tap(hub, "玩家仓库（查看持有的种子 / 道具 / 机器猫 / 守护犬 / 宝物 / 产物）");
        PlayerWarehouseActivity warehouse = ScreenUi.next(hub, PlayerWarehouseActivity.class);
        ScreenUi.await(warehouse, "玩家仓库 · 仓库是空的，收货或加工后会出现在这里");
        ScreenUi.tap(hub, "宠物商店（守护犬 / 机器猫）");
        PetActivity pets = ScreenUi.next(hub, PetActivity.class);
        ScreenUi.await(pets, "守护犬看家护院");
    }

    @Test
    public void homeShopOpensTheSeedAndPetShops() throws Exception {
        HomeShopActivity menu = Robolectric.buildActivity(HomeShopActivity.class).setup().get();
        ScreenUi.tap(menu, "购买花园种子");
        ScreenUi.next(menu, CropShopActivity.class);
        ScreenUi.tap(menu, "购买宠物");
        PetShopActivity pets = ScreenUi.next(menu, PetShopActivity.class);
        ScreenUi.await(pets, "购买宠物：点击即可购买");
    }

    @Test
    public void goodsDugCraftedAndListedInMyShopAreBoughtByASecondPlayer() throws Exception {
        String seller = Prefs.getUsername(RuntimeEnvironment.getApplication());
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        ScreenUi.await(mine, "挖矿次数：今日剩余 二十 次");
        // The loop has no count of its own; each tap waits up to twenty seconds for its text, and
        // settle lets each dig reply land before the next tap.
        while (!ScreenUi.text(mine).contains("灵石 ×")) {
            ScreenUi.tap(mine, "挖矿");
            HallsTestServer.settle();
        }
        Intent work = new Intent(RuntimeEnvironment.getApplication(), CraftActivity.class).putExtra("kind", 2);
        CraftActivity craft = Robolectric.buildActivity(CraftActivity.class, work).setup().get();
        ScreenUi.tap(craft, "进入矿石加工");
        ScreenUi.tap(craft, "开始加工");
        // A quantity of 1 in the craft dialog yields the three powders awaited below.
        ScreenUi.dialogType("1");
        ScreenUi.dialogTap("确定");
        ScreenUi.await(craft, "合成成功：灵石粉 ×3，已放入仓库");

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        ScreenUi.tap(shop, "开设个人店铺（花费 5000 银两）");
        ScreenUi.dialogType("小店");
        ScreenUi.dialogTap("确认开店");
        ScreenUi.awaitDialog("开店成功：「小店」开张了");
        ScreenUi.dialogTap("知道了");
        ScreenUi.tap(shop, "第 1 格：空置，可以上架");
        ScreenUi.dialogTap("灵石粉　库存 3 件　基础价 50（挂店约 55 ~ 75 /件）");
        ScreenUi.dialogType("2");
        ScreenUi.dialogTap("上架");
        ScreenUi.awaitDialog("上架成功：灵石粉 ×2");

        // The seller's auth is kept here because the second login replaces the current player.
        String sellerAuth = auth;
        HallsTestServer.login();
        ShopMarketActivity market = Robolectric.buildActivity(ShopMarketActivity.class).setup().get();
        tapRow(market, R.id.listViewRecords, "小店 · 店主 " + seller + " · 2 件商品");
        tapRow(market, R.id.RecyclerViewShopList, "灵石粉　单价 ");
        // Only 2 are listed, so asking for 3 must fail with the invalid-quantity note before 1
        // succeeds.
        ScreenUi.dialogType("3");
        ScreenUi.dialogTap("购买");
        ScreenUi.await(market, "数量无效");
        tapRow(market, R.id.RecyclerViewShopList, "灵石粉　单价 ");
        ScreenUi.dialogType("1");
        ScreenUi.dialogTap("购买");
        ScreenUi.awaitDialog("购买成功：灵石粉 ×1");
        // With (?s) the pattern spans the dialog's lines; if no spend line matches, paid stays the
        // whole text and the await below fails.
        String paid = ScreenUi.dialogText().replaceAll("(?s).*花费 (\\d+) 银两.*", "$1");

        // Prefs gets the seller's auth from its eighth character on, plus the seller's name, so
        // the rebuilt ShopActivity shows the seller's shop.
        Prefs.save(RuntimeEnvironment.getApplication(), sellerAuth.substring(7), seller);
        shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Revenue must equal the buyer's price, and the slot keeps 1 of the 2 listed.
        ScreenUi.await(shop, "累计营收 " + paid + " 银两，成交 1 笔");
        ScreenUi.await(shop, "第 1 格：灵石粉，剩 1 件");
    }

    @Test
    public void aShopOpenedWithoutANameGetsTheDefaultName() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        ScreenUi.tap(shop, "开设个人店铺（花费 5000 银两）");
        ScreenUi.dialogTap("确认开店");
        // No name was typed, so the shop is expected to take the username followed by the default
        // suffix.
        String name = Prefs.getUsername(RuntimeEnvironment.getApplication()) + "的店铺";
        ScreenUi.awaitDialog("开店成功：「" + name + "」开张了");
        ScreenUi.dialogTap("知道了");
        ScreenUi.await(shop, "我的店铺：" + name);
    }

    /** Taps a row of the street's lists as laid out (its rows read their position from the list). */
    private static void tapRow(Activity screen, int list, String text) throws Exception {
        // ScreenUi reads rows through detached adapter views, and these rows need a real position,
        // so the list is laid out here.
        ScreenUi.await(screen, text);
        RecyclerView rows = screen.findViewById(list);
        HallsTestServer.await(() -> {
            // Each check measures and lays out at 1080×1920, so rows bound since the last check
            // become children; only those children are searched.
            rows.measure(1080, 1920);
            rows.layout(0, 0, 1080, 1920);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // The condition is true only once a matching laid-out row has handled the click.
                if (((TextView) rows.getChildAt(i)).getText().toString().contains(text)) return rows.getChildAt(i).performClick();
            }
            return false;
        });
    }
}
