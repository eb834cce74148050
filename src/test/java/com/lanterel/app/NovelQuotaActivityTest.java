/*
 * Opens NovelQuotaActivity with a daily allowance and a remaining time, both in seconds, and
 * checks the dialog it shows. With daily 7200 and remaining 1800, the time used is 7200 − 1800 =
 * 5400 seconds, which the message must read as 1 小时30 分钟.
 */
package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NovelQuotaActivityTest {

    @Test
    public void showsTimeUsedFromTheExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovelQuotaActivity.class)
                .putExtra("daily", 7200).putExtra("remaining", 1800);
        Robolectric.buildActivity(NovelQuotaActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("1 小时30 分钟"));
    }
}
