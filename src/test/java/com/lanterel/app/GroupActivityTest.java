/*
 * Drives the silver game world's menu screen through the real main menu. A helper taps the main
 * entry and returns the GroupActivity that tap started. Each test first logs a fresh user into the
 * test server, then taps labels and checks the title or which activity starts next.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The silver game world's menu tree: its groups, its way back, and the betting games that the switch opens. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    /**
     * Builds the main menu, taps its world entry and returns the GroupActivity that the tap
     * recorded as started.
     */
    private static GroupActivity openGameWorld() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "银两游戏世界");
        return ScreenUi.next(main, GroupActivity.class);
    }

    @Test
    public void groupOpensItsGamesAndBackReturnsToTheRoot() throws Exception {
        HallsTestServer.login();
        GroupActivity world = openGameWorld();
        // Waits for a root entry first, so the menu has loaded from the server before the
        // sub-group is tapped.
        ScreenUi.await(world, "金花游戏");
        ScreenUi.tap(world, "下注游戏");
        TextView title = world.findViewById(R.id.title);
        assertEquals("银两游戏世界 > 下注游戏", title.getText().toString());
        ScreenUi.tap(world, "压大小游戏");
        ScreenUi.next(world, MonkeyActivity.class);
        // Back inside a sub-group keeps the same activity but returns it to the root: the title
        // drops its " > 下注游戏" part and the root entries come back.
        world.onBackPressed();
        assertEquals("银两游戏世界", title.getText().toString());
        ScreenUi.await(world, "金花游戏");
    }

    @Test
    public void niuniuAndSangongOpenFromTheRootMenu() throws Exception {
        HallsTestServer.login();
        GroupActivity world = openGameWorld();
        ScreenUi.await(world, "牛牛游戏");
        ScreenUi.tap(world, "牛牛游戏");
        ScreenUi.next(world, NiuniuActivity.class);
        // Taps on the same world activity after the first game was started: Robolectric only
        // records started screens, so the root menu is still shown.
        ScreenUi.tap(world, "三公游戏");
        ScreenUi.next(world, SangongActivity.class);
    }

}
