/*
 * Robolectric tests that drive the 修仙 screen through its buttons against HallsTestServer, then
 * check the server's status data or the player's silver against what the screen reported. Most
 * tests start from joined(), which logs in a fresh player, joins 青云门 and stores the login token in
 * the static auth field that status() and the silver checks read. Screen replies arrive
 * asynchronously, so each tap is followed by an await on the expected text, and settle is called
 * before panels are read. Tests that need a second player call other() before joined(), so the
 * screen's user is the later login.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XiuxianActivityTest {

    @Test
    public void aNewPlayerComesFromTheAdventureMenuJoinsASectAndItsTaskPaysContribution() throws Exception {
        // Logs in a fresh player, then opens the world group as a tree and goes through 冒险游戏 and
        // 修仙, so the 修仙 screen is reached by the menu path rather than built directly.
        HallsTestServer.login();
        Intent world = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("title", "银两游戏世界").putExtra("tree", true);
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, world).setup().get();
        ScreenUi.tap(g, "冒险游戏");
        ScreenUi.tap(g, "修仙");
        XiuxianActivity a = ScreenUi.next(g, XiuxianActivity.class);
        ScreenUi.tap(a, "正道·青云门（剑修为主）");
        // A new player's header after joining: 炼气, 10 of 10 action points, no stones and 1.0万
        // (10000) silver.
        ScreenUi.await(a, "境界：炼气　灵力 0　行动点 10/10　灵石 0　银两 1.0万　青云门·外门弟子");
        // Settling first lets the task panel fill before its first child is read.
        HallsTestServer.settle();
        LinearLayout tasks = a.findViewById(R.id.xiuxian_task_panel);
        Button guard = (Button) tasks.getChildAt(0);
        assertEquals("山门值守", guard.getText().toString());

        guard.performClick();
        TextView main = a.findViewById(R.id.xiuxian_main_text);
        // The task's result text replaces the main text; the regex only requires some contribution
        // gain with digits, since its size is not fixed here.
        HallsTestServer.await(() -> main.getText().toString().startsWith("宗门任务完成"));
        assertTrue(main.getText().toString(), main.getText().toString().contains("你完成了宗门任务「山门值守」"));
        Matcher m = Pattern.compile("变化：宗门贡献 \\+(\\d+)").matcher(main.getText().toString());
        assertTrue(main.getText().toString(), m.find());
        // One task costs one action point, 10 → 9, shown both in the result and, after its reload,
        // in the header.
        assertTrue(main.getText().toString().contains("剩余行动点：9"));
        ScreenUi.await(a, "行动点 9/10");
    }

    /** A new player who has joined 青云门, on the 修仙 screen's main menu. */
    private static XiuxianActivity joined() throws Exception {
        HallsTestServer.sameDay(60); // daily limits, sign-in and action points
        // Kept in the static field so status() and the silver checks query this player.
        auth = HallsTestServer.login();
        XiuxianActivity a = Robolectric.buildActivity(XiuxianActivity.class).setup().get();
        ScreenUi.tap(a, "正道·青云门（剑修为主）");
        ScreenUi.await(a, "行动点 10/10");
        HallsTestServer.settle();
        return a;
    }

    /**
     * Login token of the player from the latest joined(); status() reads it, and it is null until
     * joined() has run.
     */
    private static String auth;

    private static JsonObject status() throws Exception {
        // Only the data object is returned; the tests read spirit_stone, action_points and power
        // from it.
        return HallsTestServer.call("GET", "api/xiuxian/status", auth, "").getAsJsonObject("data");
    }

    private static String main(XiuxianActivity a) {
        return ((TextView) a.findViewById(R.id.xiuxian_main_text)).getText().toString();
    }

    /** The gain the result shows for name (0 if none). */
    private static long gain(XiuxianActivity a, String name) {
        // The name goes into the regex unquoted, which works for the plain words used here. With
        // the text "变化：灵石 +12" and name 灵石 the result is 12; only the first match counts, and a
        // result with no such gain gives 0, so a lost fight still matches a server total of 0.
        Matcher m = Pattern.compile(name + " \\+(\\d+)").matcher(main(a));
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    @Test
    public void aBeastIsFoughtRoundByRoundUntilOneFallsAndAWinPaysStones() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "山野历练妖兽战");
        ScreenUi.await(a, "拦住了你的去路");
        View panel = a.findViewById(R.id.xiuxian_battle_panel);
        // Each round is one tap; a hidden battle panel means the fight is over, and the cap of 40
        // rounds keeps the loop finite.
        for (int i = 0; i < 40 && panel.getVisibility() == View.VISIBLE; i++) {
            ScreenUi.tap(a, "1 功法强攻");
            HallsTestServer.settle();
        }
        String shown = main(a);
        // Either outcome passes; the stones on the server must equal the shown gain, which is 0
        // after a loss.
        assertTrue(shown, shown.startsWith("你击败了") || shown.startsWith("你败给了"));
        assertEquals(gain(a, "灵石"), status().get("spirit_stone").getAsLong());
        // Starting the fight took one action point, 10 → 9.
        assertEquals(9, status().get("action_points").getAsInt());
    }

    @Test
    public void aBattleLeftForTheMenuIsNotBroughtBackWhenTheScreenIsRebuilt() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "山野历练妖兽战");
        ScreenUi.await(a, "拦住了你的去路");
        // Leaves the battle, then saves and rebuilds the activity from that state, so the rebuilt
        // screen must come back to the menu and not to the left battle.
        ScreenUi.tap(a, "退出战斗（返回主菜单）");
        Bundle saved = new Bundle();
        a.onSaveInstanceState(saved);
        XiuxianActivity b = Robolectric.buildActivity(XiuxianActivity.class).setup(saved).get();
        // The spent point still shows on the rebuilt screen.
        ScreenUi.await(b, "行动点 9/10");
        HallsTestServer.settle();
        assertEquals(View.VISIBLE, b.findViewById(R.id.xiuxian_menu_panel).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.xiuxian_battle_panel).getVisibility());
    }

    @Test
    public void theSecretRealmIsWalkedToItsEndAndItsStonesKept() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "上古秘境试炼");
        LinearLayout options = a.findViewById(R.id.xiuxian_dyn_panel);
        // At most four steps, each first waiting for its progress text 进度 i/4 and then tapping the
        // option at index 1; the loop ends early if the option panel hides.
        for (int i = 0; i < 4 && options.getVisibility() == View.VISIBLE; i++) {
            ScreenUi.await(a, "进度 " + i + "/4");
            options.getChildAt(1).performClick();
            HallsTestServer.settle();
        }
        ScreenUi.await(a, "秘境");
        assertEquals(gain(a, "灵石"), status().get("spirit_stone").getAsLong());
    }

    @Test
    public void anEncounterWaitsForAChoiceThenSettlesIt() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "大世界随机奇遇");
        // A closing 】 in the text marks that the encounter has been shown.
        ScreenUi.await(a, "】");
        LinearLayout options = a.findViewById(R.id.xiuxian_dyn_panel);
        // The option's label is captured first so the result line that quotes it can be awaited.
        String second = ((Button) options.getChildAt(2)).getText().toString();
        options.getChildAt(2).performClick();
        ScreenUi.await(a, "你选择了「" + second + "」");
        assertEquals(gain(a, "灵石"), status().get("spirit_stone").getAsLong());
    }

    @Test
    public void signingInPaysTheFirstDayOnceAndAPoorTribulationIsRefused() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "每日签到（连续领奖）");
        ScreenUi.tap(a, "立即签到领奖");
        ScreenUi.await(a, "连续签到 1 天（周期 7 天）　今日已签");
        // The first day's sign-in pays 5 power and 2 stones.
        assertEquals("5 2", status().get("power").getAsInt() + " " + status().get("spirit_stone").getAsInt());
        // The sign-in button is gone once today is signed, so the reward cannot be claimed twice.
        assertTrue(ScreenUi.text(a), !ScreenUi.text(a).contains("立即签到领奖"));

        ScreenUi.tap(a, "返回主菜单");
        ScreenUi.tap(a, "天劫渡劫突破");
        // The tribulation needs 100 power against the 5 just gained, so it is refused, and silver
        // staying at 10000 shows the 2000-silver option charged nothing.
        ScreenUi.tap(a, "2 丹药护体，稳扎稳打（2000银两）");
        ScreenUi.await(a, "灵力不足：渡筑基劫需灵力 100，你现有 5");
        assertEquals(10000, DailyTaskListActivityTest.silver(auth));
    }

    @Test
    public void thePowerBoardRanksTheCultivatorsBySpiritPower() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "打坐修炼");
        // The meditation gain is read from the result; the board line for this player must show
        // that same number as 战力, since the player started at 0 power.
        ScreenUi.await(a, "变化：灵力 +");
        long power = gain(a, "灵力");
        ScreenUi.tap(a, "仙魔榜（个人/门派/宗门战）");
        ScreenUi.tap(a, "个人榜（按战力 / 境界 / 贡献 …）");
        ScreenUi.tap(a, "战力榜");
        String me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("data").get("username").getAsString();
        ScreenUi.await(a, ". " + me + "（青云门·炼气（外门弟子））　战力 " + power);
    }

    @Test
    public void theReputeSectWarAndSaintBoardsListWhatTheCultivatorsEarned() throws Exception {
        // The other player does two guard tasks, a world gather and a tournament before the screen
        // player joins, so it leads the repute boards.
        HallsTestServer.sameDay(60);
        String o = other();
        String oName = HallsTestServer.call("GET", "api/me", o, "").getAsJsonObject("data").get("username").getAsString();
        for (int i = 0; i < 2; i++) HallsTestServer.call("POST", "api/xiuxian/sect_task", o, "{\"task\":\"guard\"}");
        HallsTestServer.call("POST", "api/xiuxian/world_gather", o, "{}");
        HallsTestServer.call("POST", "api/xiuxian/tournament", o, "{}");
        XiuxianActivity a = joined();
        String me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("data").get("username").getAsString();
        ScreenUi.tap(a, "门派专属任务");
        ScreenUi.tap(a, "山门值守");
        // One guard task gives the screen player 5 sect repute, less than the other's two tasks.
        ScreenUi.await(a, "门派声望 +5");
        ScreenUi.tap(a, "仙魔榜（个人/门派/宗门战）");
        ScreenUi.tap(a, "个人榜（按战力 / 境界 / 贡献 …）");
        ScreenUi.tap(a, "宗门声望榜");
        ScreenUi.await(a, "个人宗门声望榜（共 ");
        String board = main(a);
        int mine = board.indexOf(". " + me + "（青云门·炼气（外门弟子））"), theirs = board.indexOf(". " + oName + "（合欢宗·炼气（外门弟子））");
        // A smaller index means a higher place, so the other player must be listed and listed
        // above this one.
        assertTrue(board, theirs >= 0 && mine > theirs);

        ScreenUi.tap(a, "返回榜单选择");
        ScreenUi.tap(a, "个人榜（按战力 / 境界 / 贡献 …）");
        ScreenUi.tap(a, "世界声望榜");
        ScreenUi.await(a, "个人世界声望榜（共 ");
        ScreenUi.await(a, ". " + oName + "（合欢宗·炼气（外门弟子））");
        // The screen player earned no world repute, so only the other player is listed.
        assertTrue(main(a), !main(a).contains(me));
        ScreenUi.tap(a, "返回榜单选择");
        ScreenUi.tap(a, "宗门战榜");
        ScreenUi.await(a, "宗门战榜（共 2 名）");
        // Exactly two sects are on the war board; the first score must be at least the second and
        // above zero.
        Matcher war = Pattern.compile("1\\. (\\S+)（\\S+）　宗门战积分 (\\d+)\n2\\. \\S+（\\S+）　宗门战积分 (\\d+)").matcher(main(a));
        assertTrue(main(a), war.find() && Long.parseLong(war.group(2)) >= Long.parseLong(war.group(3)) && Long.parseLong(war.group(2)) > 0);
        ScreenUi.tap(a, "返回榜单选择");
        ScreenUi.tap(a, "圣人榜（已飞升）");
        ScreenUi.await(a, "圣人榜（已飞升）（共 ");
        // No one has ascended, so the saint board lists neither this player nor anyone still at
        // 炼气.
        assertTrue(main(a), !main(a).contains(me) && !main(a).contains("炼气"));
    }

    /** Another player who has joined 合欢宗 (through the stand-in; the screen's user logs in after). */
    private static String other() throws Exception {
        String o = HallsTestServer.login();
        // Sect 2 is the one the boards show as 合欢宗.
        HallsTestServer.call("POST", "api/xiuxian/join", o, "{\"sect_id\":2}");
        return o;
    }

    @Test
    public void theShopsSellForSilverAndStonesWhatIsBoughtIsUsedAndAPoorPurchaseIsRefused() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "灵玉阁（银两购物）");
        ScreenUi.tap(a, "灵玉　化作灵石");
        // The jade gives 15 stones.
        ScreenUi.await(a, "购得灵玉，灵石 +15");
        ScreenUi.await(a, "今日还可购 4/5 件"); // the shop's reload, before the next purchase can race it
        ScreenUi.tap(a, "聚灵丹　服下灵力");
        ScreenUi.await(a, "今日还可购 3/5 件");
        ScreenUi.tap(a, "返回主菜单");
        ScreenUi.tap(a, "法宝阁（灵石购置）");
        ScreenUi.tap(a, "破障珠（持有 0）");
        ScreenUi.await(a, "破障珠（持有 1）");
        ScreenUi.tap(a, "返回主菜单");
        ScreenUi.tap(a, "功法阁（灵石修习）");
        ScreenUi.tap(a, "青云剑诀（0/3阶）");
        ScreenUi.await(a, "灵石不足：青云剑诀需 20 灵石，你只有 0 灵石");
        // Jade cost 1500 silver and the pill 800, so 10000 − 800 − 1500 = 7700 remains.
        assertEquals(10000 - 800 - 1500, DailyTaskListActivityTest.silver(auth));
        // Power 28 comes from the pill; the 15 stones from the jade were spent on the 破障珠, which
        // is why the 20-stone technique was refused with 0 stones.
        assertEquals("28 0", status().get("power").getAsInt() + " " + status().get("spirit_stone").getAsInt());
    }

    @Test
    public void theCodexUnlocksWhatIsOwnedAndPaysItsRewardOnce() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "灵玉阁（银两购物）");
        ScreenUi.tap(a, "灵玉　化作灵石");
        ScreenUi.await(a, "购得灵玉");
        ScreenUi.tap(a, "返回主菜单");
        ScreenUi.tap(a, "修仙图鉴收集");
        // The jade unlocks one entry of six, shown as 16% (1/6 rounded down), with one reward to
        // claim.
        ScreenUi.await(a, "图鉴收集 1/6（16%）　可领奖励 1 项");
        ScreenUi.tap(a, "领取全部图鉴奖励（1项）");
        ScreenUi.await(a, "领取 1 项图鉴奖励，获得：灵石 +5");
        ScreenUi.await(a, "可领奖励 0 项");
        // 15 stones from the jade plus the 5-stone reward make 20; the claimable count falling to
        // 0 shows the reward is paid once.
        assertEquals(20, status().get("spirit_stone").getAsInt());
    }

    @Test
    public void theTournamentRanksAmongTheCultivatorsAndItsPointsShowInTheSeason() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "全仙魔门派大比");
        ScreenUi.await(a, "大比名次：第");
        // The first tournament gives the same number to the season and weekly totals, so both must
        // equal this gain.
        long points = gain(a, "赛季积分");
        assertEquals(gain(a, "灵石"), status().get("spirit_stone").getAsLong());
        ScreenUi.tap(a, "赛季·周榜·宗门战");
        ScreenUi.await(a, "我的赛季积分 " + points + "　我的周积分 " + points);
        assertTrue(main(a), points >= 10 && main(a).contains("青云门"));
    }

    @Test
    public void aDualInvitationIsMailedToThePartnerWhoSettlesItAndBothGainPower() throws Exception {
        String o = other();
        String name = HallsTestServer.call("GET", "api/me", o, "").getAsJsonObject("data").get("username").getAsString();
        XiuxianActivity a = joined();
        String me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("data").get("username").getAsString();
        // The other player invites the screen player by username; the returned id is what the
        // mailbox shows and the settle dialog asks for.
        int id = HallsTestServer.call("POST", "api/xiuxian/dual_invite", o, "{\"partner\":\"" + me + "\"}").getAsJsonObject("data").get("dual_id").getAsInt();
        ScreenUi.tap(a, "离线收益邮箱");
        ScreenUi.await(a, name + "邀你双修，双修ID " + id + "（未领取）");
        ScreenUi.tap(a, "返回主菜单");
        ScreenUi.tap(a, "双修结缘");
        ScreenUi.tap(a, "结算进行中的双修");
        ScreenUi.awaitDialog("结算双修");
        ScreenUi.dialogType(String.valueOf(id));
        ScreenUi.dialogTap("确定");
        ScreenUi.await(a, "双修圆满，你与" + name + "各得灵力 +");
        long power = status().get("power").getAsLong();
        // The screen player started with 0 power, so its power now equals the gain in the message.
        assertTrue(main(a), main(a).contains("+" + power) && power >= 10);
        // Settling the same id again is refused with an already-settled message.
        ScreenUi.tap(a, "结算进行中的双修");
        ScreenUi.awaitDialog("结算双修");
        ScreenUi.dialogType(String.valueOf(id));
        ScreenUi.dialogTap("确定");
        ScreenUi.await(a, "这场双修已经结算");
    }

    @Test
    public void aLotIsBoughtOutForSilverAndTheSellerIsMailedTheSilver() throws Exception {
        String o = other();
        // The seller first buys jade for its 15 stones (1500 silver), then lists all 15 with a
        // 1000 minimum bid and a 1200 buyout.
        HallsTestServer.call("POST", "api/xiuxian/lingyu_buy", o, "{\"item_key\":\"jade\"}");
        HallsTestServer.call("POST", "api/xiuxian/auction_create", o, "{\"item_type\":\"stone\",\"qty\":15,\"min_bid\":1000,\"buyout\":1200}");
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "灵石拍卖行");
        ScreenUi.tap(a, "：15 灵石　一口价 1200　当前最高 0");
        ScreenUi.tap(a, "一口价 1200 灵石直购");
        ScreenUi.await(a, "一口价购得 15 灵石，已付 1200 灵石");
        // The buyout takes 1200 silver from the buyer's 10000, leaving 8800.
        assertEquals(8800, DailyTaskListActivityTest.silver(auth));
        assertEquals(15, status().get("spirit_stone").getAsInt());
        // The seller is paid by mail; collecting everything yields one item, bringing its silver
        // to 10000 − 1500 + 1200 = 9700.
        JsonObject mail = HallsTestServer.call("POST", "api/xiuxian/mail_collect", o, "{\"all\":true}").getAsJsonObject("data");
        assertEquals(1, mail.get("count").getAsInt());
        assertEquals(10000 - 1500 + 1200, DailyTaskListActivityTest.silver(o));
    }

    @Test
    public void aSectTaskTakenFromItsPageKeepsItsResultOnScreen() throws Exception {
        XiuxianActivity a = joined();
        ScreenUi.tap(a, "门派专属任务");
        ScreenUi.tap(a, "山门值守");
        ScreenUi.await(a, "行动点 9/10");
        // After settling, the page's reload must not overwrite the task result in the main text.
        HallsTestServer.settle();
        assertTrue(main(a), main(a).startsWith("宗门任务完成"));
    }
}
