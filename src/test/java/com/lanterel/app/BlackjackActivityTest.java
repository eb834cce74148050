package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Blackjack: opening a room takes the owner to its table, where a round is dealt, played and settled. */
@RunWith(RobolectricTestRunner.class)
public class BlackjackActivityTest {

    @Test
    public void opensARoomAndShowsItsTable() throws Exception {
        HallsTestServer.login();
        openRoom();
    }

    @Test
    public void dealsHitsStandsAndSettlesWithARobot() throws Exception {
        String auth = HallsTestServer.login();
        BlackjackActivity table = openRoom();
        table.findViewById(R.id.invite_bot_button).performClick();
        View hit = table.findViewById(R.id.hit_button), stand = table.findViewById(R.id.stand_button);
        HallsTestServer.await(hit::isEnabled);
        TextView status = table.findViewById(R.id.status_text);
        assertTrue(status.getText().toString().startsWith("轮到你了！"));
        hit.performClick();
        HallsTestServer.settle();
        // A hit that reaches 21 or more ends the turn by itself; otherwise the player stands.
        if (stand.isEnabled()) stand.performClick();
        HallsTestServer.await(() -> status.getText().toString().startsWith("等待中（已上桌 1 人"));
        JsonObject room = HallsTestServer.call("GET", "api/game/blackjack_rooms", auth, "").getAsJsonObject("data");
        JsonObject result = HallsTestServer.call("GET", "api/game/blackjack_room?room_id=" + room.get("my_room_id").getAsInt(), auth, "")
                .getAsJsonObject("data").getAsJsonObject("last_result");
        long net = 0;
        for (JsonElement p : result.getAsJsonArray("players")) {
            if (p.getAsJsonObject().get("user_id").getAsInt() < 100000) net = p.getAsJsonObject().get("net").getAsLong();
        }
        ScreenUi.await(table, "当前银两: " + (10000 + net));
    }

    private static BlackjackActivity openRoom() throws Exception {
        BlackjackActivity lobby = Robolectric.buildActivity(BlackjackActivity.class).setup().get();
        HallsTestServer.settle(); // the bet range comes from the server
        lobby.findViewById(R.id.create_room_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bet_input)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View table = lobby.findViewById(R.id.table_layout);
        HallsTestServer.await(() -> table.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lobby.findViewById(R.id.lobby_layout).getVisibility());
        return lobby;
    }
}
