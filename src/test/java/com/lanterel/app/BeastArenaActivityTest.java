package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BeastArenaActivityTest {

    @Test
    public void aBetOutsideTheLimitsOrBalanceIsRefusedAndOneWithinChallenges() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/arena/beasts", auth, "{\"name\":\"赤焰虎\",\"odds\":2.5,\"win_rate\":40,"
                + "\"balance\":300,\"min_bet\":100,\"max_bet\":500,\"remain\":3,\"daily_limit\":10,\"win\":1,\"report\":\"\"}");
        BeastArenaActivity a = Robolectric.buildActivity(BeastArenaActivity.class).setup().get();
        ListView list = a.findViewById(R.id.bet_list_view);
        HallsTestServer.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("当前银两：300 两\u3000·\u3000今日剩余挑战 3/10 次", ((TextView) a.findViewById(R.id.status_text)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("赔率 2.50 倍", ((TextView) row.findViewById(R.id.bet_item_odds)).getText().toString());

        row.findViewById(R.id.bet_item_bet_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        String[][] refused = {{"", "请输入下注金额"}, {"50", "单次下注不能低于 100 银两"},
                {"600", "单次下注不能超过 500 银两"}, {"400", "银两不足：你现有 300 两"}};
        for (String[] c : refused) {
            input.setText(c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(c[1], HallsTestServer.toast(a));
        }
        input.setText("200");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("挑战胜利！", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(200, HallsTestServer.call("GET", "api/arena/beasts", auth, "").getAsJsonObject("data").get("bet").getAsInt());
    }
}
