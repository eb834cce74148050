package com.lanterel.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Mahjong touch table: loads its room from the stand-in and takes the player off and on the table. */
@RunWith(RobolectricTestRunner.class)
public class MahjongTouchActivityTest {

    @Test
    public void showsTheRoomAndStandsUp() throws Exception {
        String auth = HallsTestServer.login();
        int room = HallsTestServer.call("POST", "api/game/mahjong_room_open", auth,
                "{\"base_score\":100,\"player_count\":4}").getAsJsonObject("data").get("room_id").getAsInt();
        MahjongTouchActivity table = Robolectric.buildActivity(MahjongTouchActivity.class,
                new Intent().putExtra("room_id", room)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(0);
        Button seat = (Button) ((ViewGroup) root.getChildAt(3)).getChildAt(0);
        HallsTestServer.await(() -> "下桌".contentEquals(seat.getText()));
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(room + "号房"));
        seat.performClick();
        HallsTestServer.await(() -> "上桌".contentEquals(seat.getText()));
    }
}
