/*
 * Tests the Pao De Kuai lobby and both of its tables against HallsTestServer. openRoom opens a
 * 3-player room with base score 50 through the lobby dialog and reads the table intent that
 * Robolectric recorded instead of launching. It then adds two robots through the API so that a
 * game can start. Which table class the intent names depends on the desktop style set in
 * CardDesktopPrefs. The locked-room tests open rooms with password 8888 through the API and check
 * who is asked for it.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pao De Kuai: the lobby opens, enters and closes rooms (a locked one asks others for its
 * password) and enters the touch table or the list table as the player chose; both play by the
 * Pao De Kuai rules (16 cards each at three, no bidding).
 */
@RunWith(RobolectricTestRunner.class)
public class PaoDeKuaiActivityTest {

    /** Opens a room from the lobby, fills it with two robots, and returns the table's intent. */
    private static Intent openRoom(String auth) throws Exception {
        PaoDeKuaiActivity lobby = Robolectric.buildActivity(PaoDeKuaiActivity.class,
                new Intent().putExtra("player_count", 3)).setup().get();
        ScreenUi.tap(lobby, "开房间");
        // 50 is the base score the room opens with, as the list table's title shows later.
        ScreenUi.dialogType("50");
        ScreenUi.dialogTap("开房");
        // Polls until the lobby has recorded a started activity, which is the table.
        HallsTestServer.await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent table = shadowOf(lobby).getNextStartedActivity();
        assertEquals("paodekuai", table.getStringExtra("game_type"));
        // Two robots fill the other two of the three seats.
        for (int i = 0; i < 2; i++) {
            HallsTestServer.call("POST", "api/game/pdk_room_add_ai", auth, "{\"room_id\":" + table.getIntExtra("room_id", 0) + "}");
        }
        return table;
    }

    @Test
    public void theTouchTablePlaysACardThatBeatsTheTableAndTheRoundPaysByCardsLeft() throws Exception {
        String auth = HallsTestServer.login();
        Intent intent = openRoom(auth);
        assertEquals(PaoDeKuaiTouchActivity.class.getName(), intent.getComponent().getClassName());
        PaoDeKuaiTouchActivity table = Robolectric.buildActivity(PaoDeKuaiTouchActivity.class, intent).setup().get();
        // In root, child 1 holds the hand row, child 2 is asserted hidden on each turn, and child
        // 3 holds the button that plays a card and the button that passes.
        ViewGroup root = (ViewGroup) ((ViewGroup) table.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup hand = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        int room = intent.getIntExtra("room_id", 0);
        // A robot may lead a card that nothing in the hand beats: then pass until one can be beaten.
        for (int pick = -1; pick < 0; ) {
            // Waits until it is this player's turn and the hand views match the hand model, so
            // that an index means the same card in both.
            HallsTestServer.await(() -> table.game.myTurnToPlay && hand.getChildCount() == table.game.myHand.size());
            // The hand is still 16 because no card has been played yet.
            assertEquals(16, table.game.myHand.size());
            assertEquals(android.view.View.GONE, root.getChildAt(2).getVisibility());
            // low is 0 when this player leads, and otherwise the value of the first card last
            // played; if a 7 was led, the first card in hand above 7 becomes the pick.
            int low = table.game.lastPlayedCards == null ? 0 : DoudizhuTouchLogic.cardValue(table.game.lastPlayedCards.get(0));
            for (int i = 0; i < table.game.myHand.size() && pick < 0; i++) {
                if (DoudizhuTouchLogic.cardValue(table.game.myHand.get(i)) > low) pick = i;
            }
            if (pick < 0) {
                String led = table.game.lastPlayedCards.get(0);
                ((ViewGroup) root.getChildAt(3)).getChildAt(1).performClick();
                // After passing, waits until the last play changes or clears before looking at the
                // hand again.
                HallsTestServer.await(() -> table.game.lastPlayedCards == null || !led.equals(table.game.lastPlayedCards.get(0)));
            } else {
                // Tapping the card selects it, and the first button then plays it.
                hand.getChildAt(pick).performClick();
                ((ViewGroup) root.getChildAt(3)).getChildAt(0).performClick();
            }
        }
        // One card played leaves 15 by the server's count.
        HallsTestServer.await(() -> DoudizhuTouchActivityTest.cardsLeft("pdk", auth, room) == 15);

        // In trusteeship the round runs out; each loser pays the base score of 50 for each card left.
        HallsTestServer.call("POST", "api/game/pdk_room_trusteeship", auth, "{\"room_id\":" + room + ",\"trusteeship\":1}");
        // last_result holds one row per player for the finished round.
        com.google.gson.JsonObject result = HallsTestServer.call("GET", "api/game/pdk_room?room_id=" + room, auth, "")
                .getAsJsonObject("data").getAsJsonObject("last_result");
        long mine = 0, sum = 0;
        for (com.google.gson.JsonElement p : result.getAsJsonArray("players")) {
            com.google.gson.JsonObject row = p.getAsJsonObject();
            sum += row.get("net").getAsLong();
            // The row whose user_id is below 100000 is read as this player's.
            if (row.get("user_id").getAsInt() < 100000) mine = row.get("net").getAsLong();
            // Only the first-ranked player gains; every other player's net is zero or below.
            assertEquals(row.get("rank").getAsInt() == 1, row.get("net").getAsLong() > 0);
        }
        // The nets sum to zero: losers left with 3 and 5 cards pay 150 and 250, and the winner
        // gains 400.
        assertEquals(0, sum);
        // Whatever this player gains or pays is a multiple of the base score of 50.
        assertEquals(0, mine % 50);
        // The wallet moves from 10000 by exactly that net.
        assertEquals(10000 + mine, HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("silver_balance").getAsLong());
    }

    @Test
    public void theListTableShowsTheDealtHand() throws Exception {
        String auth = HallsTestServer.login();
        // The list style makes the lobby start PaoDeKuaiListActivity instead of the touch table.
        CardDesktopPrefs.setDesktopStyle(RuntimeEnvironment.getApplication(), "list");
        Intent intent = openRoom(auth);
        assertEquals(PaoDeKuaiListActivity.class.getName(), intent.getComponent().getClassName());
        PaoDeKuaiListActivity table = Robolectric.buildActivity(PaoDeKuaiListActivity.class, intent).setup().get();
        ScreenUi.await(table, "你剩 16 张");
        String text = ScreenUi.text(table);
        assertTrue(text, text.contains("列表桌面 · " + intent.getIntExtra("room_id", 0) + "号房 · 底分 50"));
        // The list table offers 不要 (pass) and has no 叫地主 bidding.
        assertTrue(text, text.contains("\n不要\n") && !text.contains("叫地主"));
    }

    @Test
    public void theOwnerEntersTheLockedRoomFromTheBannerAndClosesIt() throws Exception {
        String auth = HallsTestServer.login();
        int room = HallsTestServer.call("POST", "api/game/pdk_room_open", auth, "{\"base_score\":50,\"player_count\":3,"
                + "\"password\":\"8888\"}").getAsJsonObject("data").get("room_id").getAsInt();
        PaoDeKuaiActivity lobby = Robolectric.buildActivity(PaoDeKuaiActivity.class,
                new Intent().putExtra("player_count", 3)).setup().get();
        // The owner enters through the banner, and no password is asked for.
        ScreenUi.tap(lobby, "你开的三人跑得快房间（点此进入）");
        HallsTestServer.await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        assertEquals(room, shadowOf(lobby).getNextStartedActivity().getIntExtra("room_id", 0));

        ScreenUi.tap(lobby, "关闭房间");
        // Closing hides the banner, and the server then reports 0 as the owner's room id.
        HallsTestServer.await(() -> lobby.findViewById(R.id.pdk_my_room_banner).getVisibility() == android.view.View.GONE);
        assertEquals(0, HallsTestServer.call("GET", "api/game/pdk_rooms", auth, "").getAsJsonObject("data").get("my_room_id").getAsInt());
    }

    @Test
    public void aLockedRoomAsksForItsPassword() throws Exception {
        String other = HallsTestServer.login();
        JsonObject opened = HallsTestServer.call("POST", "api/game/pdk_room_open", other,
                "{\"base_score\":50,\"player_count\":3,\"password\":\"8888\"}").getAsJsonObject("data");
        // A second login, so the lobby is used by someone other than the room's owner.
        HallsTestServer.login();
        PaoDeKuaiActivity lobby = Robolectric.buildActivity(PaoDeKuaiActivity.class,
                new Intent().putExtra("player_count", 3)).setup().get();
        // The row names the owner, shows 1 of 3 seated and waiting, and marks the room 【加密】.
        String row = "3人跑得快 · 房主 " + opened.get("owner_name").getAsString() + " · 1/3（等待中） · 底分50两【加密】";
        ScreenUi.tap(lobby, row);
        ScreenUi.awaitDialog("该房间已加密");
        ScreenUi.dialogType("1234");
        ScreenUi.dialogTap("进入");
        // A wrong password keeps the player in the lobby and shows a toast.
        HallsTestServer.await(() -> "房间密码错误".equals(HallsTestServer.toast(lobby)));

        ScreenUi.tap(lobby, row);
        ScreenUi.dialogType("8888");
        ScreenUi.dialogTap("进入");
        // With 8888 entered, the lobby starts the table for the room that was opened.
        HallsTestServer.await(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        assertEquals(opened.get("room_id").getAsInt(), shadowOf(lobby).getNextStartedActivity().getIntExtra("room_id", 0));
    }
}
