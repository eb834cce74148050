/*
 * Exercises the Dou Dizhu touch table against the test server and reaches directly into the
 * activity's parsed game state and card selection. One test fills a three-seat room with two
 * robots, bids from the bid row and plays the first card of the enlarged hand. The other seats a
 * second human who bids three, becomes landlord and leads his highest card, so the player's lowest
 * card is refused. cardsLeft reads the hand size from the server, so each test can compare what
 * the server holds with what the screen shows.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Dou Dizhu touch table against the stand-in: bid for landlord, then play a selected card. */
@RunWith(RobolectricTestRunner.class)
public class DoudizhuTouchActivityTest {

    @Test
    public void bidsAndPlaysASelectedCard() throws Exception {
        String auth = HallsTestServer.login();
        int room = HallsTestServer.call("POST", "api/game/doudizhu_room_open", auth,
                "{\"base_score\":100,\"player_count\":3}").getAsJsonObject("data").get("room_id").getAsInt();
        // Two robots plus the player fill the three seats, which lets dealing and bidding begin.
        for (int i = 0; i < 2; i++) {
            HallsTestServer.call("POST", "api/game/doudizhu_room_add_ai", auth, "{\"room_id\":" + room + "}");
        }
        DoudizhuTouchActivity table = Robolectric.buildActivity(DoudizhuTouchActivity.class, new Intent()
                .putExtra("room_id", room).putExtra("player_count", 3)).setup().get();
        // The test polls the activity's game state until the bidding turn reaches the player.
        HallsTestServer.await(() -> table.game.myTurnToBid);

        // Children of the content root are addressed by position: index 1 wraps the hand, index 2
        // is the bid row and index 3 holds the play buttons.
        ViewGroup root = (ViewGroup) ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bidRow = (ViewGroup) root.getChildAt(2);
        // The fourth bid button makes the player landlord here, as the wait for a 20-card hand
        // shows: the 17 cards dealt plus the 3 bottom cards.
        bidRow.getChildAt(3).performClick();
        HallsTestServer.await(() -> table.game.myTurnToPlay && table.game.myHand.size() == 20);

        ViewGroup hand = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        // Tapping the first card view adds it to the selection, and the first button of row 3
        // sends that selection.
        hand.getChildAt(0).performClick();
        ((ViewGroup) root.getChildAt(3)).getChildAt(0).performClick();
        // The test polls the server's count rather than the screen's, then checks that the screen
        // agrees and cleared the selection after the play went through.
        HallsTestServer.await(() -> cardsLeft("doudizhu", auth, room) == 19);
        assertEquals(19, table.game.myHand.size());
        assertTrue(table.selected.isEmpty());
    }

    @Test
    public void refusesACardThatDoesNotBeatTheTable() throws Exception {
        String other = HallsTestServer.login();
        String auth = HallsTestServer.login();
        int room = HallsTestServer.call("POST", "api/game/doudizhu_room_open", auth,
                "{\"base_score\":100,\"player_count\":3}").getAsJsonObject("data").get("room_id").getAsInt();
        HallsTestServer.call("POST", "api/game/doudizhu_room_seat", other, "{\"room_id\":" + room + "}");
        HallsTestServer.call("POST", "api/game/doudizhu_room_add_ai", auth, "{\"room_id\":" + room + "}");
        DoudizhuTouchActivity table = Robolectric.buildActivity(DoudizhuTouchActivity.class, new Intent()
                .putExtra("room_id", room).putExtra("player_count", 3)).setup().get();
        HallsTestServer.await(() -> table.game.myTurnToBid);
        ViewGroup root = (ViewGroup) ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(2)).getChildAt(0).performClick();
        // settle lets the table's own bid request finish before the other account bids through the
        // API.
        HallsTestServer.settle();
        // The other player bids three, becomes the landlord and leads his highest card; the robot passes.
        HallsTestServer.call("POST", "api/game/doudizhu_bid", other, "{\"room_id\":" + room + ",\"bid\":3}");
        // Only the caller's own entry in players carries a cards array, so this scan over the
        // other account's view finds that landlord's highest card by cardValue.
        String high = null;
        for (JsonElement p : HallsTestServer.call("GET", "api/game/doudizhu_room?room_id=" + room, other, "")
                .getAsJsonObject("data").getAsJsonObject("game").getAsJsonArray("players")) {
            if (!p.getAsJsonObject().has("cards")) continue;
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("cards")) {
                if (high == null || DoudizhuTouchLogic.cardValue(c.getAsString()) > DoudizhuTouchLogic.cardValue(high)) high = c.getAsString();
            }
        }
        HallsTestServer.call("POST", "api/game/doudizhu_play", other, "{\"room_id\":" + room + ",\"cards\":[\"" + high + "\"]}");
        HallsTestServer.await(() -> table.game.myTurnToPlay);

        // The player's lowest card by cardValue cannot beat the highest card led, so playSelected
        // must refuse it locally.
        String low = table.game.myHand.get(0);
        for (String c : table.game.myHand) if (DoudizhuTouchLogic.cardValue(c) < DoudizhuTouchLogic.cardValue(low)) low = c;
        table.selected.add(low);
        table.playSelected();
        assertTrue(ScreenUi.text(table).contains("所选的牌压不过"));
        // The refused card never reaches the server, so the farmer still holds the 17 cards that
        // were dealt.
        HallsTestServer.settle();
        assertEquals(17, cardsLeft("doudizhu", auth, room));
    }

    /** The cards left in the player's hand at a Dou Dizhu ("doudizhu") or Pao De Kuai ("pdk") table. */
    static int cardsLeft(String table, String auth, int room) {
        // Any failed call or missing field falls through to -1, which never equals a real count,
        // so awaits keep polling instead of failing.
        try {
            JsonObject game = HallsTestServer.call("GET", "api/game/" + table + "_room?room_id=" + room, auth, "")
                    .getAsJsonObject("data").getAsJsonObject("game");
            for (JsonElement p : game.getAsJsonArray("players")) {
                // The first player entry that carries cards is the caller's own, and its
                // card_count is returned.
                if (p.getAsJsonObject().has("cards")) return p.getAsJsonObject().get("card_count").getAsInt();
            }
        } catch (Exception ignored) {
        }
        return -1;
    }
}
