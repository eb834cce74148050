/*
 * Tests the couple screens end to end against HallsTestServer, with accounts created by
 * ChatActivityTest.login and switched with ChatActivityTest.use. page() opens the park as a given
 * user and follows one entry to its CoupleSubActivity. couple() binds a pair through direct API
 * calls, so the tests that need a bound pair skip the application screens. apply() drives the
 * search dialog up to picking a player. Each step then polls for the text a screen renders after
 * the server replies, through ScreenUi.await or awaitDialog.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Couples: the relationship page for a single player, the couple tree's help, and the couple jobs
 * of two players through the stand-in: becoming a couple, interacting, a gift, the tree, the
 * boards and a breakup.
 */
@RunWith(RobolectricTestRunner.class)
public class CoupleParkActivityTest {

    @Test
    public void singlePlayerOpensTheRelationshipPage() throws Exception {
        // A freshly created player has no partner yet.
        ChatActivityTest.login();
        CoupleParkActivity park = Robolectric.buildActivity(CoupleParkActivity.class).setup().get();
        TextView status = park.findViewById(R.id.tvStatus);
        // The status text is filled in after the server reply, so it is polled rather than read at
        // once.
        HallsTestServer.await(() -> "你还没有情侣".equals(status.getText().toString()));
        ((View) ChatActivityTest.findText(park.findViewById(R.id.containerParent), "关系设置").getParent()).performClick();
        Intent sub = shadowOf(park).getNextStartedActivity();
        // The "mode" extra tells CoupleSubActivity which page to build.
        assertEquals("relationship", sub.getStringExtra("mode"));

        CoupleSubActivity page = Robolectric.buildActivity(CoupleSubActivity.class, sub).setup().get();
        View content = page.findViewById(R.id.ll_content);
        // The page content fills in asynchronously, so the no-partner line is polled for.
        HallsTestServer.await(() -> ChatActivityTest.findText(content, "你还没有情侣。") != null);
        assertNotNull(ChatActivityTest.findText(content, "搜索玩家"));
        assertNotNull(ChatActivityTest.findText(content, "收到的申请"));
    }

    @Test
    public void treeHelpOpensFromTheGuidesAndReadsASectionAloud() throws Exception {
        ChatActivityTest.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "玩法说明");
        GuideActivity guides = ScreenUi.next(main, GuideActivity.class);
        ScreenUi.tap(guides, "同心树玩法说明");
        CoupleTreeHelpActivity help = ScreenUi.next(guides, CoupleTreeHelpActivity.class);
        assertEquals("同心树 · 玩法说明", ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
        // Tapping a section heading asks for that heading to be read aloud.
        ScreenUi.tap(help, "三、倒计时规则");
        // The speech framework's part: the engine reports that it is bound, then speaks what waited.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // After the engine reports success, the section that was waiting becomes the last text
        // spoken.
        HallsTestServer.await(() -> "三、倒计时规则".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }

    /** Opens 情侣乐园 as the user and taps one of its entries. */
    private static CoupleSubActivity page(ChatActivityTest.User user, String entry) throws Exception {
        // Switches the app's session to this user before the park screen is built.
        ChatActivityTest.use(user);
        CoupleParkActivity park = Robolectric.buildActivity(CoupleParkActivity.class).setup().get();
        ScreenUi.tap(park, entry);
        return ScreenUi.next(park, CoupleSubActivity.class);
    }

    /** Two new players that one applied to and the other accepted (the stand-in's own routes). */
    private static ChatActivityTest.User[] couple() throws Exception {
        ChatActivityTest.User a = ChatActivityTest.login();
        ChatActivityTest.User b = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/couple/apply", a.auth, "{\"target_uid\":" + b.id + "}");
        JsonObject got = HallsTestServer.call("GET", "api/couple/applications", b.auth, "").getAsJsonObject("data");
        // Takes the first received application; the fresh player b has only a's.
        int id = got.getAsJsonArray("received").get(0).getAsJsonObject().get("id").getAsInt();
        // Accepting binds the two players as a couple.
        HallsTestServer.call("POST", "api/couple/respond", b.auth, "{\"application_id\":" + id + ",\"action\":\"accept\"}");
        return new ChatActivityTest.User[]{a, b};
    }

    private static void apply(CoupleSubActivity page, String name) throws Exception {
        // Typing a name and confirming leads to a pick list; tapping the name there leaves the
        // caller at the step after picking.
        ScreenUi.tap(page, "搜索玩家");
        ScreenUi.dialogType(name);
        ScreenUi.dialogTap("确定");
        ScreenUi.awaitDialog("选择要发起情侣申请的玩家");
        ScreenUi.dialogTap(name);
    }

    @Test
    public void aPlayerAppliesAndTheOtherAcceptsWhileRefusedApplicationsSayWhy() throws Exception {
        ChatActivityTest.User b = ChatActivityTest.login();
        // a applies and b receives, so b logs in first only to exist as the target.
        ChatActivityTest.User a = ChatActivityTest.login();
        CoupleSubActivity mine = page(a, "关系设置");
        apply(mine, b.name);
        ScreenUi.dialogTap("发起申请");
        ScreenUi.await(mine, "已向 " + b.name + " 发起情侣申请，等待对方同意");
        // A second application to the same player is refused while the first is still pending.
        apply(mine, b.name);
        ScreenUi.dialogTap("发起申请");
        ScreenUi.await(mine, "你已向 " + b.name + " 发起过申请，请等待对方处理");
        // Applying to oneself is refused with its own message.
        apply(mine, a.name);
        ScreenUi.dialogTap("发起申请");
        ScreenUi.await(mine, "不能向自己发起情侣申请");

        CoupleSubActivity theirs = page(b, "关系设置");
        ScreenUi.tap(theirs, "收到的申请");
        // Each received application shows the sender's name, id and the status 待处理.
        ScreenUi.awaitDialog("来自 " + a.name + "（ID " + a.id + "）：待处理");
        ScreenUi.dialogTap(a.name);
        ScreenUi.dialogTap("同意");
        // Accepting is confirmed first, and the partner line then shows a's name and id.
        ScreenUi.await(theirs, "你与 " + a.name + " 已结为情侣");
        ScreenUi.await(theirs, "伴侣：" + a.name + "（ID " + a.id + "）");

        // A third new player tries to apply to b, who is already bound.
        CoupleSubActivity third = page(ChatActivityTest.login(), "关系设置");
        apply(third, b.name);
        // No 发起申请 tap follows here: the refusal appears right after the bound player is picked.
        ScreenUi.await(third, "该玩家已绑定情侣，无法申请");
    }

    @Test
    public void anInteractionDoneByBothPaysTheTaskOnce() throws Exception {
        ChatActivityTest.User[] two = couple();
        CoupleSubActivity first = page(two[0], "情侣任务");
        // The first partner's tap only records their half; no reward is paid yet.
        ScreenUi.tap(first, "拥抱");
        ScreenUi.await(first, "你完成了「拥抱」，等伴侣也完成就能得到奖励"); // landed before the partner's
        CoupleSubActivity tasks = page(two[1], "情侣任务");
        ScreenUi.tap(tasks, "拥抱");
        // The reward is paid when the second partner completes the same interaction.
        ScreenUi.await(tasks, "情侣任务「拥抱」完成：亲密+10 浪漫+2 甜蜜+5");
        ScreenUi.await(tasks, "我:✓ 伴侣:✓");
        ScreenUi.tap(tasks, "拥抱");
        // A repeat on the same day is refused.
        ScreenUi.await(tasks, "今日「拥抱」已完成，明天再来");
        CoupleParkActivity park = Robolectric.buildActivity(CoupleParkActivity.class).setup().get();
        // Intimacy 10 on the park matches the single +10 payment, so the task paid only once.
        ScreenUi.await(park, "亲密值：10");
    }

    @Test
    public void aGiftBoughtFromTheWalletReachesThePartnersBackpackAndSells() throws Exception {
        ChatActivityTest.User[] two = couple();
        long before = DailyTaskListActivityTest.silver(two[0].auth);
        CoupleSubActivity shop = page(two[0], "礼物商城");
        ScreenUi.tap(shop, "玫瑰花");
        ScreenUi.dialogTap("赠送");
        ScreenUi.await(shop, "已将 玫瑰花 ×1 赠送给 " + two[1].name);
        // Giving one rose costs the giver 100 silver.
        assertEquals(before - 100, DailyTaskListActivityTest.silver(two[0].auth));

        long had = DailyTaskListActivityTest.silver(two[1].auth);
        CoupleSubActivity bag = page(two[1], "情侣背包");
        // The backpack row shows the count, the total sale value and the unit price.
        ScreenUi.tap(bag, "玫瑰花 ×1  可卖 40银两（单个40银两）");
        ScreenUi.dialogTap("卖出礼物（可卖40银两）");
        ScreenUi.await(bag, "卖出成功：玫瑰花 ×1，获得 40银两");
        ScreenUi.await(bag, "背包空空如也");
        // Selling one rose credits 40 silver to the receiver.
        assertEquals(had + 40, DailyTaskListActivityTest.silver(two[1].auth));
    }

    /** With two of a gift in the backpack, the sell button offers what one sale pays. */
    @Test
    public void theSellButtonOffersOneGiftsPrice() throws Exception {
        ChatActivityTest.User[] two = couple();
        CoupleSubActivity shop = page(two[0], "礼物商城");
        for (int i = 1; i <= 2; i++) {
            ScreenUi.tap(shop, "玫瑰花");
            ScreenUi.dialogTap("赠送");
            HallsTestServer.settle();
        }
        long had = DailyTaskListActivityTest.silver(two[1].auth);
        CoupleSubActivity bag = page(two[1], "情侣背包");
        // Two roses show a total sale value of 80, yet the sell button offers 40, the price of a
        // single sale.
        ScreenUi.tap(bag, "玫瑰花 ×2  可卖 80银两（单个40银两）");
        ScreenUi.dialogTap("卖出礼物（可卖40银两）");
        // After one sale one rose remains, and the receiver gains 40, not 80.
        ScreenUi.await(bag, "玫瑰花 ×1  可卖 40银两（单个40银两）");
        assertEquals(had + 40, DailyTaskListActivityTest.silver(two[1].auth));
    }

    @Test
    public void theTreeGrowsAStageOnceThePartnerWatersWhatThePlanterSowed() throws Exception {
        ChatActivityTest.User[] two = couple();
        CoupleSubActivity tree = page(two[0], "同心树");
        // Sowing costs 500 silver and starts the tree at the seed stage.
        ScreenUi.tap(tree, "播种（消耗 500 银两）");
        ScreenUi.await(tree, "当前阶段：种子");
        // The planter's page does not offer 浇水 as a line of its own; watering falls to the
        // partner.
        assertFalse(ScreenUi.text(tree).contains("\n浇水\n"));
        CoupleSubActivity theirs = page(two[1], "同心树");
        ScreenUi.tap(theirs, "浇水");
        // Watering by the partner grows the tree one stage, to 幼苗.
        ScreenUi.await(theirs, "浇水完成，同心树长成了「幼苗」");
        ScreenUi.await(theirs, "当前阶段：幼苗");
        // The sprout's two tasks go one to each: who weeded is not offered the bugs.
        ScreenUi.tap(theirs, "除草");
        ScreenUi.await(theirs, "除草：已完成（" + two[1].name + "）");
        // Once b has weeded, 除虫 no longer appears as an entry on b's page.
        assertFalse(ScreenUi.text(theirs).contains("\n除虫\n"));
    }

    @Test
    public void theCoupleShowsOnTheCoupleBoards() throws Exception {
        ChatActivityTest.User[] two = couple();
        // Couple boards name a pair as the two names joined by " ♥ ".
        String pair = two[0].name + " ♥ " + two[1].name;
        CoupleSubActivity board = page(two[0], "情侣排行");
        ScreenUi.tap(board, "亲密榜");
        // The ". " prefix is what follows the rank number on the board line.
        ScreenUi.await(board, ". " + pair + "  Lv.1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "玩家风云榜");
        RankActivity ranks = ScreenUi.next(main, RankActivity.class);
        ScreenUi.tap(ranks, "情侣排行榜");
        RankDetailActivity detail = ScreenUi.next(ranks, RankDetailActivity.class);
        ScreenUi.await(detail, pair);
        // The board also shows the viewer's own rank line.
        ScreenUi.await(detail, "你的排名：第 ");
        ListView list = detail.findViewById(R.id.listView);
        // The last dialog is remembered, so a newly opened one can be told apart from it.
        Object before = ShadowDialog.getLatestDialog();
        // A couple row opens its data once the couples' board (asked beside the rank list) is in.
        HallsTestServer.await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are rebuilt from the adapter on each poll, and the one whose name matches
                // the pair is clicked until a new dialog opens.
                View row = list.getAdapter().getView(i, null, list);
                if (pair.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) row.performClick();
            }
            return ShadowDialog.getLatestDialog() != before;
        });
        // The dialog shows the pair, level 1 and intimacy 0, since this pair has done no tasks.
        ScreenUi.awaitDialog(pair + "\n\n情侣等级：Lv.1\n亲密值：0");
    }

    @Test
    public void aBreakupIsCancelledByItsAskerOrConfirmedByThePartner() throws Exception {
        ChatActivityTest.User[] two = couple();
        CoupleSubActivity mine = page(two[0], "关系设置");
        // A mutual breakup waits for the partner's consent.
        ScreenUi.tap(mine, "协议分手（需对方同意）");
        ScreenUi.dialogTap("协议分手");
        ScreenUi.await(mine, "已发起协议分手，等待 " + two[1].name + " 同意");
        // The asker can withdraw a pending breakup.
        ScreenUi.tap(mine, "取消分手");
        ScreenUi.dialogTap("取消分手");
        ScreenUi.await(mine, "已取消分手，继续这段感情");
        // A one-sided breakup is then started on the same page.
        ScreenUi.tap(mine, "单方分手（7天冷静期）");
        ScreenUi.dialogTap("单方分手");
        ScreenUi.await(mine, "⚠ 已发起单方分手");

        CoupleSubActivity theirs = page(two[1], "关系设置");
        // When the partner agrees, the relationship ends at once and b's page returns to the
        // no-partner state.
        ScreenUi.tap(theirs, "同意解除");
        ScreenUi.dialogTap("同意解除");
        ScreenUi.await(theirs, "已与 " + two[0].name + " 解除情侣关系");
        ScreenUi.await(theirs, "你还没有情侣。");
    }
}
