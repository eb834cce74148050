package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Screens of the start path and the account area that open without the game server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreScreensTest {

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void gestureHelpShowsTheRulesOfTheGameItIsOpenedFor() {
        Activity a = Robolectric.buildActivity(GestureHelpActivity.class,
                intent(GestureHelpActivity.class).putExtra("game", "mahjong")).setup().get();
        assertEquals("麻将手势帮助", ((TextView) a.findViewById(R.id.help_title)).getText().toString());
        assertTrue(((LinearLayout) a.findViewById(R.id.help_content)).getChildCount() > 0);
        a.findViewById(R.id.action_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noticeDetailShowsTheNoticeItWasHanded() {
        Activity a = Robolectric.buildActivity(NoticeDetailActivity.class,
                intent(NoticeDetailActivity.class).putExtra("title", "停服公告")
                        .putExtra("time", "2026-01-02T08:00:00").putExtra("content", "<b>今晚</b>维护"))
                .setup().get();
        assertEquals("停服公告", ((TextView) a.findViewById(R.id.noticeTitle)).getText().toString());
        assertEquals("2026-01-02 08:00:00", ((TextView) a.findViewById(R.id.noticeTime)).getText().toString());
        assertEquals("今晚维护", ((TextView) a.findViewById(R.id.noticeContent)).getText().toString());
    }

    @Test
    public void disclaimerAgreementIsRememberedPerUserAndDeclineStoresNothing() {
        Activity a = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        final boolean[] agreed = {false};
        DisclaimerManager.showDisclaimer(a, "alice", () -> agreed[0] = true, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agreed[0]);
        assertFalse(DisclaimerManager.isAgreed(a, "alice"));

        DisclaimerManager.showDisclaimer(a, "alice", () -> agreed[0] = true, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agreed[0]);
        assertTrue(DisclaimerManager.isAgreed(a, "alice"));
        assertFalse(DisclaimerManager.isAgreed(a, "bob"));
    }
}
