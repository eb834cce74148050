/*
 * Sets the card desktop style before the lobby is built, then creates a room through the lobby's
 * create dialog with base score 100. It waits for the lobby to start a table and checks which
 * activity that is and that it carries a room id.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mahjong lobby: a new room opens the touch table, or the list table when the list desktop is set. */
@RunWith(RobolectricTestRunner.class)
public class MahjongActivityTest {

    @Test
    public void opensARoomOnTheChosenDesktop() throws Exception {
        HallsTestServer.login();
        // Set before the lobby is built, so the style is already in place when the room opens.
        CardDesktopPrefs.setDesktopStyle(org.robolectric.RuntimeEnvironment.getApplication(), "list");
        MahjongActivity lobby = Robolectric.buildActivity(MahjongActivity.class,
                new Intent().putExtra("player_count", 4)).setup().get();
        lobby.findViewById(R.id.btn_mahjong_create).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_base_score)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait covers the create request. peek leaves the intent queued, and the following get
        // takes it.
        HallsTestServer.await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent table = shadowOf(lobby).getNextStartedActivity();
        assertEquals(MahjongListActivity.class.getName(), table.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing room_id also fails this check.
        assertTrue(table.getIntExtra("room_id", 0) > 0);
    }
}
