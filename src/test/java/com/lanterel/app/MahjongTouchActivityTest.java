/*
 * Opens rooms through the server and starts MahjongTouchActivity on the room id. Its views are
 * read by position under the content root: child 0 is the status text, child 1 holds the hand, and
 * child 3 holds the seat button. The second test fills the table with three AI players, discards
 * by tapping a tile and turns on trusteeship. It waits on the activity's room fields (myTurn,
 * handTiles, gameInfo, phase, selfUserId) rather than on views. Money is checked by summing each
 * player's net and comparing the balance with a 10000 start.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
        // The button first shows 下桌, so the opener starts seated; tapping it must flip the text to
        // 上桌.
        HallsTestServer.await(() -> "下桌".contentEquals(seat.getText()));
        // The status starts with the room number followed by 号房.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(room + "号房"));
        seat.performClick();
        HallsTestServer.await(() -> "上桌".contentEquals(seat.getText()));
    }

    @Test
    public void dealsDiscardsATappedTileAndSettlesTheRoundIntoTheWallet() throws Exception {
        String auth = HallsTestServer.login();
        int room = HallsTestServer.call("POST", "api/game/mahjong_room_open", auth,
                "{\"base_score\":100,\"player_count\":4}").getAsJsonObject("data").get("room_id").getAsInt();
        // Three AI seats join the opener, filling the four-player room before the deal is awaited.
        for (int i = 0; i < 3; i++) HallsTestServer.call("POST", "api/game/mahjong_room_add_ai", auth, "{\"room_id\":" + room + "}");
        MahjongTouchActivity table = Robolectric.buildActivity(MahjongTouchActivity.class,
                new Intent().putExtra("room_id", room)).setup().get();
        // The first seat is dealt fourteen tiles and discards first.
        HallsTestServer.await(() -> table.room.myTurn && table.room.handTiles.size() == 14);
        ViewGroup root = (ViewGroup) ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) root.getChildAt(0)).getText().toString().endsWith("轮到你出牌"));
        // The tile buttons are the children of the first child of root's child 1, in the same
        // order as handTiles.
        ViewGroup hand = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        // handTiles holds tile codes as strings; the first is parsed so it can be matched against
        // the play log's integer tile.
        int tile = Integer.parseInt(table.room.handTiles.get(0));
        hand.getChildAt(0).performClick();
        // The first play_log entry must be this player's discard of that tile; while the log is
        // empty, the wait continues.
        HallsTestServer.await(() -> {
            JsonArray log = table.room.gameInfo.getAsJsonArray("play_log");
            JsonObject first = log.size() > 0 ? log.get(0).getAsJsonObject() : null;
            return first != null && first.get("user_id").getAsInt() == table.room.selfUserId && first.get("tile").getAsInt() == tile;
        });

        // In trusteeship the server plays on to a win or an empty wall, and pays the result.
        HallsTestServer.call("POST", "api/game/mahjong_room_trusteeship", auth, "{\"room_id\":" + room + ",\"trusteeship\":1}");
        HallsTestServer.await(() -> "finished".equals(table.room.phase));
        JsonObject result = table.room.gameInfo.getAsJsonObject("result");
        // Nets are summed as long values; a zero sum means the winnings and losses balance.
        long mine = 0, sum = 0;
        for (JsonElement p : result.getAsJsonArray("players")) {
            long net = p.getAsJsonObject().get("net").getAsLong();
            sum += net;
            if (p.getAsJsonObject().get("user_id").getAsInt() == table.room.selfUserId) mine = net;
        }
        assertEquals(0, sum);
        // The balance is the 10000 start plus this player's net, so a net of -300 leaves 9700.
        assertEquals(10000 + mine, HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("silver_balance").getAsLong());

        // Standing up once the round is over leaves the seat, so the button offers 上桌 again.
        Button seat = (Button) ((ViewGroup) root.getChildAt(3)).getChildAt(0);
        seat.performClick();
        HallsTestServer.await(() -> "上桌".contentEquals(seat.getText()));
    }
}
