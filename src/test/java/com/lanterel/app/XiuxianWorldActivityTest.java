/*
 * A Robolectric test of the shared map screen with two players on it. enter() logs in a fresh
 * player, stores its username in the static name field, joins the given sect on the 修仙 screen and
 * opens the map, where every player starts at 青云山脚. Because each enter() overwrites name, the test
 * copies the first player's name into bName before the second player enters.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XiuxianWorldActivityTest {

    /**
     * Username of the player from the latest enter().
     */
    private static String name;

    /** A new player who joins the sect on the 修仙 screen and opens the shared map from its menu. */
    private static XiuxianWorldActivity enter(String sect) throws Exception {
        String auth = HallsTestServer.login();
        name = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("data").get("username").getAsString();
        XiuxianActivity x = Robolectric.buildActivity(XiuxianActivity.class).setup().get();
        ScreenUi.tap(x, sect);
        ScreenUi.tap(x, "共享大地图（采集·斗法）");
        XiuxianWorldActivity w = ScreenUi.next(x, XiuxianWorldActivity.class);
        ScreenUi.await(w, "当前位置：青云山脚");
        return w;
    }

    private static String main(XiuxianWorldActivity w) {
        return ((TextView) w.findViewById(R.id.xiuxian_world_text)).getText().toString();
    }

    @Test
    public void twoPlayersMeetOneGathersMovesAndDuelsTheOtherUntilNoActionPointIsLeft() throws Exception {
        HallsTestServer.sameDay(60); // the action points are the day's
        XiuxianWorldActivity b = enter("魔道·合欢宗（双修为主）");
        String bName = name;
        XiuxianWorldActivity a = enter("正道·青云门（剑修为主）");
        // Player a sees b on the same spot at 炼气 with 0 power; b needs a refresh to see a, who
        // arrived later.
        ScreenUi.await(a, "此地修士：" + bName + "（炼气　灵力 0）");
        ScreenUi.tap(b, "刷新此地");
        ScreenUi.await(b, "此地修士：" + name);

        ScreenUi.tap(a, "在此采集灵石");
        ScreenUi.await(a, "剩余行动点：9");
        // Gathering stones yields 1 to 4, read from the result and then checked in the header.
        Matcher m = Pattern.compile("变化：灵石 \\+([1-4])").matcher(main(a));
        assertTrue(main(a), m.find());
        ScreenUi.await(a, "灵石 " + m.group(1) + "　行动点 9");

        ScreenUi.tap(b, "前往灵泉谷");
        ScreenUi.await(b, "当前位置：灵泉谷");
        ScreenUi.tap(a, "前往灵泉谷");
        ScreenUi.await(a, "当前位置：灵泉谷");
        ScreenUi.tap(a, "与" + bName);
        ScreenUi.await(a, "的斗法分");
        // Both outcomes of the duel are accepted: a win shows stones and 10 world fame, a loss
        // shows what the other side gained; either way the duel is the second action, leaving 8
        // points.
        assertTrue(main(a), main(a).matches("(?s)(斗法获胜，你击败了" + bName + "\n.*变化：灵石 \\+\\d+\n变化：大世界名望 \\+10|斗法落败，你败给了" + bName
                + "，对方得灵石 \\d+\n.*)\n剩余行动点：8"));
        ScreenUi.await(a, "行动点 8");

        // Each gather spends one point, counting down from 7 to 0; after that a further gather is
        // refused for the day.
        for (int left = 7; left >= 0; left--) {
            ScreenUi.tap(a, "在此采集灵力");
            ScreenUi.await(a, "剩余行动点：" + left);
            ScreenUi.await(a, "行动点 " + left); // the header's reload, before the next tap can race it
        }
        ScreenUi.tap(a, "在此采集灵力");
        ScreenUi.await(a, "今日行动点已用完，明日再来");
    }
}
