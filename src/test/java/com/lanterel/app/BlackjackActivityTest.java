package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Blackjack lobby: opening a room takes the owner to its table. */
@RunWith(RobolectricTestRunner.class)
public class BlackjackActivityTest {

    @Test
    public void opensARoomAndShowsItsTable() throws Exception {
        HallsTestServer.login();
        BlackjackActivity lobby = Robolectric.buildActivity(BlackjackActivity.class).setup().get();
        HallsTestServer.settle(); // the bet range comes from the server
        lobby.findViewById(R.id.create_room_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bet_input)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View table = lobby.findViewById(R.id.table_layout);
        HallsTestServer.await(() -> table.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lobby.findViewById(R.id.lobby_layout).getVisibility());
    }
}
