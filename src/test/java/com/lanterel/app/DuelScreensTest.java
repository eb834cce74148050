/*
 * Drives the duel screen, whose single ListView shows menus, player rows, records and rankings in
 * turn, against the test server. Each test logs in the account that acts last, builds the activity
 * and moves through it by tapping list labels. The tap helper waits for each label to load before
 * it clicks, and dialogs are read through the latest shown AlertDialog. Between them the tests
 * check a challenge and its cooldown, talisman purchases limited by count and gold, the duel's
 * entries in the target's records and ranking, and the rules page's server text.
 */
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

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 豪杰切磋: the heroes list leads to a duel, the talisman is bought, the rules page loads. */
@RunWith(RobolectricTestRunner.class)
public class DuelScreensTest {

    /**
     * Polls until some adapter item equals the label, then clicks every matching position,
     * building that row's view because performItemClick takes one; the position also serves as the
     * id.
     */
    private static void tap(ListView list, String label) throws Exception {
        HallsTestServer.await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) if (label.equals(list.getAdapter().getItem(i))) return true;
            return false;
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
    }

    /**
     * Reads the account's username from api/me so that tests can build the row labels the screen
     * shows.
     */
    private static String nameOf(String auth) throws Exception {
        return HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("username").getAsString();
    }

    /** The count field of the buy dialog: custom panel > the screen's container > its field. */
    private static EditText countField(AlertDialog dialog) {
        // androidx.appcompat.R.id.custom is the frame where AlertDialog places the view set on it.
        return (EditText) ((LinearLayout) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    private static String message(AlertDialog dialog) {
        // Reads the standard message view, which holds the text set as the dialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void challengesAHeroFromTheListAndWaitsOutTheCooldown() throws Exception {
        // The rival logs in first and the acting account second; both start with 10000 silver, as
        // the rival's row label shows.
        String rival = nameOf(HallsTestServer.login());
        HallsTestServer.login();
        DuelActivity duel = Robolectric.buildActivity(DuelActivity.class).setup().get();
        ListView list = duel.findViewById(R.id.duel_list);
        tap(list, "豪杰榜");
        tap(list, rival + "　银两 10000");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("向" + rival + "发起豪杰切磋，争夺银两！", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result dialog appears only after the attack request returns, so the test waits until
        // the latest dialog differs from the confirmation.
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != confirm);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // Either way a tenth of the loser's 10000 changes hands; the winning attacker pays a tenth of it in tax.
        boolean won = message(result).equals("切磋成功！从" + rival + "夺取一千，系统扣税一百，实得九百。");
        assertTrue(message(result), won || message(result).equals("切磋失败，被" + rival + "反胜，失去一千。"));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView silver = duel.findViewById(R.id.tv_silver_balance);
        // A win takes 1000 and pays 100 in tax, so 10000 + 900 = 10900, while a loss gives up 1000
        // and leaves 9000; the line must also show no talisman and a cooldown.
        HallsTestServer.await(() -> silver.getText().toString().startsWith("我的银两：" + (won ? 10900 : 9000) + "　无护身符　冷却"));

        // The rival's row now shows the first duel's outcome: 9000 if he lost 1000, or 11000 if he
        // won it, and a second challenge must hit the cooldown.
        tap(list, rival + "　银两 " + (won ? 9000 : 11000));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != again);
        assertTrue(message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("切磋冷却中，还需"));
    }

    @Test
    public void buysTalismansWithGoldOnlyForAPositiveCountWithinTheBalance() throws Exception {
        HallsTestServer.login();
        DuelActivity duel = Robolectric.buildActivity(DuelActivity.class).setup().get();
        ListView list = duel.findViewById(R.id.duel_list);
        tap(list, "我的护身符");
        tap(list, "购买护身符");
        // Item 0 is the talisman status line, which says none is held before any purchase.
        assertEquals("护身符：无（可被他人切磋）", list.getAdapter().getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A count of 0 is turned down with the wrong-count toast.
        countField(dialog).setText("0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请输入正确的个数", HallsTestServer.toast(duel));

        tap(list, "购买护身符");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        countField(dialog).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two talismans at 30 gold each cost 60, after which the status reports the talisman as
        // bought with gold.
        HallsTestServer.await(() -> HallsTestServer.toast(duel).startsWith("购买成功：2个，花费60金币，有效期至 "));
        tap(list, "累计购买：2 个");
        assertEquals("护身符：有效（金币购买）", list.getAdapter().getItem(0));
        assertEquals("单价：30 金币 / 24 小时", list.getAdapter().getItem(4));
        HallsTestServer.await(() -> ((TextView) duel.findViewById(R.id.tv_silver_balance)).getText().toString().contains("护身符有效，剩余"));

        // 40 gold are left: three more cost 90.
        tap(list, "购买护身符");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        countField(dialog).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 40 gold left is a starting 100 less the 60 spent, so a cost of 90 must end in the
        // not-enough-gold toast.
        HallsTestServer.await(() -> "金币不足".equals(HallsTestServer.toast(duel)));
    }

    @Test
    public void theDuelShowsInTheTargetsRecordsAndRankings() throws Exception {
        String attacker = HallsTestServer.login();
        String auth = HallsTestServer.login();
        String me = nameOf(auth);
        // The other account attacks this account's user id straight through the API, so the screen
        // only sees the results.
        JsonObject fought = HallsTestServer.call("POST", "api/duel/attack", attacker, "{\"target_uid\":"
                + HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("id").getAsInt() + "}").getAsJsonObject("data");
        // The server's win flag decides which labels the ranking and the record must show.
        boolean robbed = fought.get("win").getAsInt() == 1;
        DuelActivity duel = Robolectric.buildActivity(DuelActivity.class).setup().get();
        ListView list = duel.findViewById(R.id.duel_list);
        tap(list, "被劫排行");
        // The ranking row counts one duel: when robbed, 0 wins back and a net loss of 一千;
        // otherwise 1 win and a net of -1000 rendered through toChineseNumber.
        tap(list, me + "　被切磋1次　反胜" + (robbed ? 0 : 1) + "次　净亏" + (robbed ? "一千" : JsonUtils.toChineseNumber(-1000)));
        // Back returns from the ranking to the menu, where the records entry can be tapped.
        duel.findViewById(R.id.btn_back).performClick();
        tap(list, "被抢记录");
        HallsTestServer.await(() -> list.getAdapter().getCount() == 1);
        // The single record starts with the attacker's name, the outcome and the 1000 amount,
        // while the trailing time is left unchecked.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith(nameOf(attacker) + "　" + (robbed ? "被抢走" : "反胜成功") + "　一千　"));
        assertEquals("豪杰切磋 · 被抢记录", ((TextView) duel.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void rulesEntryOpensTheRulesPageWithTheServersText() throws Exception {
        HallsTestServer.login();
        DuelActivity duel = Robolectric.buildActivity(DuelActivity.class).setup().get();
        tap(duel.findViewById(R.id.duel_list), "游戏规则");
        // Robolectric records the started intent without launching it, so the intent is replayed
        // into a new DuelRulesActivity.
        Intent next = shadowOf(duel).getNextStartedActivity();
        assertEquals(DuelRulesActivity.class.getName(), next.getComponent().getClassName());
        DuelRulesActivity rules = Robolectric.buildActivity(DuelRulesActivity.class, next).setup().get();
        TextView loaded = rules.findViewById(R.id.tv_rules_content);
        HallsTestServer.await(() -> loaded.getText().toString().startsWith("豪杰榜上的玩家都可切磋"));
        // The loaded text is also set as the view's content description, so both must carry it.
        assertTrue(loaded.getContentDescription().toString().startsWith("豪杰榜上的玩家都可切磋"));
    }
}
