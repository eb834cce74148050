/*
 * Checks what a newly registered account sees from the main screen: its wallet line, the entries
 * opened from the market group and the mine tab, and the latest world broadcast, which is posted
 * over HTTP.
 */
package com.lanterel.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new account's wallet on the home screen, and the entries that the stand-in's switches open. */
@RunWith(RobolectricTestRunner.class)
public class HomeWalletTest {

    @Test
    public void newAccountSeesItsWalletAndTheSwitchedEntries() throws Exception {
        HallsTestServer.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh account starts with 10000 silver and 100 gold.
        ScreenUi.await(main, "银两 10000，金币 100");
        ScreenUi.tap(main, "商业市场");
        ScreenUi.await(ScreenUi.next(main, GroupActivity.class), "金币银行");
        // The mine tab is switched by clicking its nav view, and its entries are checked on the
        // same main activity.
        main.findViewById(R.id.mineNav).performClick();
        ScreenUi.await(main, "购买授权会员");
        ScreenUi.await(main, "兑换中心");
    }

    @Test
    public void theHomeRowReadsTheLatestWorldBroadcast() throws Exception {
        // nanoTime makes the title unique, so the home row must show this test's broadcast and not
        // one posted earlier on the shared server.
        String title = "广播" + System.nanoTime();
        HallsTestServer.call("POST", "api/world/broadcasts", HallsTestServer.login(), "{\"title\":\"" + title + "\",\"content\":\"今晚双倍经验\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.await(main, "世界广播：" + title);
    }
}
