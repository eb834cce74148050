package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 豪杰切磋: the heroes list leads to a duel, the talisman is bought, the rules page loads. */
@RunWith(RobolectricTestRunner.class)
public class DuelScreensTest {

    private static void tap(ListView list, String label) throws Exception {
        HallsTestServer.await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) if (label.equals(list.getAdapter().getItem(i))) return true;
            return false;
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
    }

    /** Seeds the stand-in's duel store for the player (it lists what he posted under his own name) and opens the page. */
    private static DuelActivity openSeeded(String auth, String route, String seed) throws Exception {
        HallsTestServer.call("POST", "api/duel/" + route, auth, seed);
        return Robolectric.buildActivity(DuelActivity.class).setup().get();
    }

    private static String nameOf(String auth) throws Exception {
        return HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("username").getAsString();
    }

    /** The count field of the buy dialog: custom panel > the screen's container > its field. */
    private static EditText countField(AlertDialog dialog) {
        return (EditText) ((LinearLayout) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void challengesAHeroFromTheListAndShowsTheOutcome() throws Exception {
        String auth = HallsTestServer.login();
        String me = nameOf(auth);
        DuelActivity duel = openSeeded(auth, "heroes", "{\"silver\":800,"
                + "\"win\":1,\"loser_name\":\"rival\",\"amount\":500,\"tax\":50,\"gain\":450}");
        ListView list = duel.findViewById(R.id.duel_list);
        tap(list, "豪杰榜");
        tap(list, me + "　银两 800");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("向" + me + "发起豪杰切磋，争夺银两！", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals("切磋成功！从rival夺取五百，系统扣税五十，实得四百五十。", message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals("我的银两：800　无护身符　可切磋", ((TextView) duel.findViewById(R.id.tv_silver_balance)).getText().toString());
    }

    @Test
    public void buysTalismansOnlyForAPositiveCount() throws Exception {
        HallsTestServer.login();
        DuelActivity duel = Robolectric.buildActivity(DuelActivity.class).setup().get();
        ListView list = duel.findViewById(R.id.duel_list);
        tap(list, "我的护身符");
        tap(list, "购买护身符");
        assertEquals("护身符：无（可被他人切磋）", list.getAdapter().getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        countField(dialog).setText("0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请输入正确的个数", HallsTestServer.toast(duel));

        tap(list, "购买护身符");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        countField(dialog).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> HallsTestServer.toast(duel).startsWith("购买成功：2个"));
    }

    @Test
    public void activeTalismanShowsItsRemainingTimeAndOffersNoPurchase() throws Exception {
        String auth = HallsTestServer.login();
        DuelActivity duel = openSeeded(auth, "talisman", "{\"active\":1,\"source\":\"gold\",\"expire_at\":\"2026-12-20 10:00\","
                + "\"remain_seconds\":3725,\"total_bought\":3,\"price_gold\":30,\"hours_each\":24,\"need_buy\":0,"
                + "\"silver\":5,\"cooldown_seconds\":90,\"talisman\":{\"active\":1,\"remain_seconds\":3600}}");
        ListView list = duel.findViewById(R.id.duel_list);
        tap(list, "我的护身符");
        HallsTestServer.await(() -> list.getAdapter().getCount() == 5 && "单价：30 金币 / 24 小时".equals(list.getAdapter().getItem(4)));
        assertEquals("护身符：有效（金币购买）", list.getAdapter().getItem(0));
        assertEquals("到期时间：2026-12-20 10:00", list.getAdapter().getItem(1));
        assertEquals("剩余时长：1小时2分", list.getAdapter().getItem(2));
        assertEquals("我的银两：5　护身符有效，剩余1小时　冷却1分", ((TextView) duel.findViewById(R.id.tv_silver_balance)).getText().toString());
    }

    @Test
    public void rankingsAndRobberyRecordsWordTheServersRows() throws Exception {
        String auth = HallsTestServer.login();
        String me = nameOf(auth);
        DuelActivity duel = openSeeded(auth, "records", "{\"win\":3,\"lose\":1,\"net\":1200,\"total\":4,\"counter_win\":2,"
                + "\"net_loss\":500,\"success\":0,\"attacker_name\":\"刺客\",\"amount\":300,\"create_time\":\"2026-12-16 10:00\"}");
        ListView list = duel.findViewById(R.id.duel_list);
        tap(list, "切磋排行");
        tap(list, me + "　成功3次　失手1次　净赚一千二百");
        assertEquals(me + "　成功3次　失手1次　净赚一千二百", HallsTestServer.toast(duel));
        duel.findViewById(R.id.btn_back).performClick();
        tap(list, "被劫排行");
        tap(list, me + "　被切磋4次　反胜2次　净亏五百");
        duel.findViewById(R.id.btn_back).performClick();
        tap(list, "被抢记录");
        tap(list, "刺客　反胜成功　三百　2026-12-16 10:00");
        assertEquals("豪杰切磋 · 被抢记录", ((TextView) duel.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void rulesEntryOpensTheRulesPageWithTheServersText() throws Exception {
        String auth = HallsTestServer.login();
        DuelActivity duel = Robolectric.buildActivity(DuelActivity.class).setup().get();
        tap(duel.findViewById(R.id.duel_list), "游戏规则");
        Intent next = shadowOf(duel).getNextStartedActivity();
        assertEquals(DuelRulesActivity.class.getName(), next.getComponent().getClassName());

        DuelRulesActivity empty = Robolectric.buildActivity(DuelRulesActivity.class, next).setup().get();
        TextView content = empty.findViewById(R.id.tv_rules_content);
        HallsTestServer.await(() -> !"加载中...".contentEquals(content.getText()));
        assertEquals("（暂无规则内容）", content.getText().toString());

        HallsTestServer.call("POST", "api/duel/rules", auth, "{\"rules\":\"每次切磋胜者夺取对方一成银两。\"}");
        DuelRulesActivity rules = Robolectric.buildActivity(DuelRulesActivity.class, next).setup().get();
        TextView loaded = rules.findViewById(R.id.tv_rules_content);
        HallsTestServer.await(() -> "每次切磋胜者夺取对方一成银两。".contentEquals(loaded.getText()));
        assertTrue(loaded.getContentDescription().toString().startsWith("每次切磋"));
    }
}
