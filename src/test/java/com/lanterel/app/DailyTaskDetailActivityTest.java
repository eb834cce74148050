package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DailyTaskDetailActivityTest {

    @Test
    public void aReachedTaskClaimsItsRewardAndShowsIt() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/task/list", auth, "{\"silver\":50,\"titles\":[\"任务达人\"]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyTaskDetailActivity.class)
                .putExtra("def_id", 7).putExtra("name", "砸金蛋三次").putExtra("progress", 3).putExtra("target", 3)
                .putExtra("status", 1);
        DailyTaskDetailActivity a = Robolectric.buildActivity(DailyTaskDetailActivity.class, intent).setup().get();
        assertEquals("进度：3 / 3", ((TextView) a.findViewById(R.id.id_tv_progress)).getText().toString());
        Button action = a.findViewById(R.id.idBtnc_daily_task_action);
        assertEquals("领取奖励", action.getText().toString());

        action.performClick();
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("银两  +50\n") && message.endsWith("\n称号  任务达人"));
        assertEquals(7, HallsTestServer.call("GET", "api/task/list", auth, "").getAsJsonObject("data")
                .get("task_def_id").getAsInt());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
