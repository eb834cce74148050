/*
 * Drives the Dou Dizhu lobby screen against the test server. A second account first opens a
 * three-seat room through the API, then the lobby is started for three seats and waits for its
 * room list to fill. A room is then opened twice through the create dialog: first with a base
 * score of 5, which the screen turns down with a minimum-score toast, then with 100, which starts
 * the touch table. The table's room id must exceed the other account's room, so the table belongs
 * to a newly opened room rather than the existing one.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Dou Dizhu lobby: lists the stand-in's rooms, opens a room and enters its table. */
@RunWith(RobolectricTestRunner.class)
public class DouDizhuActivityTest {

    @Test
    public void opensARoomAndEntersTheTable() throws Exception {
        String other = HallsTestServer.login();
        JsonObject opened = HallsTestServer.call("POST", "api/game/doudizhu_room_open", other,
                "{\"base_score\":50,\"player_count\":3,\"coin_type\":\"silver\"}");
        int otherRoom = opened.getAsJsonObject("data").get("room_id").getAsInt();
        HallsTestServer.login();
        DouDizhuActivity lobby = Robolectric.buildActivity(DouDizhuActivity.class,
                new Intent().putExtra("player_count", 3)).setup().get();
        LinearLayout list = lobby.findViewById(R.id.roomListContainer);
        // The room list loads after the activity starts, so the test polls until at least one row,
        // the other account's room, is shown before it uses the create button.
        HallsTestServer.await(() -> list.getChildCount() > 0);

        lobby.findViewById(R.id.createRoomButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.baseScoreEt)).setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused attempt leaves the dialog closed, so the create button is tapped again and
        // the latest dialog is fetched afresh for the valid score.
        assertTrue(HallsTestServer.toast(lobby).startsWith("底分不能低于"));

        lobby.findViewById(R.id.createRoomButton).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.baseScoreEt)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The table is started only after the open request returns, so the test polls the shadow
        // for a started intent before it takes it.
        HallsTestServer.await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent table = shadowOf(lobby).getNextStartedActivity();
        assertEquals(DoudizhuTouchActivity.class.getName(), table.getComponent().getClassName());
        assertTrue(table.getIntExtra("room_id", 0) > otherRoom);
    }
}
