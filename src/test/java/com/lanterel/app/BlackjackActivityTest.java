/*
 * Robolectric tests that drive BlackjackActivity against HallsTestServer and check the screen's
 * status text, on-screen lines and the server's room JSON. Each test logs in and calls openRoom,
 * which builds the activity, creates a room with a bet of 100 and returns once the table layout is
 * shown. Tests with two users switch the current user with ChatActivityTest.use before acting as
 * that user. joinAs makes that switch itself and then opens a second BlackjackActivity on an
 * existing room through the auto_room_id extra.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Blackjack: opening a room takes the owner to its table, where a round is dealt, played and settled;
 * the owner manages who may be in the room and invites friends. */
@RunWith(RobolectricTestRunner.class)
public class BlackjackActivityTest {

    @Test
    public void opensARoomAndShowsItsTable() throws Exception {
        HallsTestServer.login();
        // openRoom itself asserts that the table is visible and the lobby is gone, so this test
        // needs no assertion of its own.
        openRoom();
    }

    @Test
    public void dealsHitsStandsAndSettlesWithARobot() throws Exception {
        String auth = HallsTestServer.login();
        BlackjackActivity table = openRoom();
        table.findViewById(R.id.invite_bot_button).performClick();
        View hit = table.findViewById(R.id.hit_button), stand = table.findViewById(R.id.stand_button);
        // The hit button is awaited rather than read at once, because the dealt hand reaches the
        // screen only after the invite click has returned.
        HallsTestServer.await(hit::isEnabled);
        TextView status = table.findViewById(R.id.status_text);
        assertTrue(status.getText().toString().startsWith("轮到你了！"));
        hit.performClick();
        HallsTestServer.settle();
        // A hit that reaches 21 or more ends the turn by itself; otherwise the player stands.
        if (stand.isEnabled()) stand.performClick();
        // This status text marks the round as over, with the table waiting again and one player
        // seated.
        HallsTestServer.await(() -> status.getText().toString().startsWith("等待中（已上桌 1 人"));
        // The room list gives this user's my_room_id, and that room's last_result holds the
        // settled hand.
        JsonObject room = HallsTestServer.call("GET", "api/game/blackjack_rooms", auth, "").getAsJsonObject("data");
        JsonObject result = HallsTestServer.call("GET", "api/game/blackjack_room?room_id=" + room.get("my_room_id").getAsInt(), auth, "")
                .getAsJsonObject("data").getAsJsonObject("last_result");
        long net = 0;
        // The player whose user_id is below 100000 is taken as the logged-in user. If no player
        // matches, net stays 0 and the balance is expected unchanged.
        for (JsonElement p : result.getAsJsonArray("players")) {
            if (p.getAsJsonObject().get("user_id").getAsInt() < 100000) net = p.getAsJsonObject().get("net").getAsLong();
        }
        // The balance is checked against a start of 10000 silver, so a lost 100 bet (net -100)
        // must show 当前银两: 9900.
        ScreenUi.await(table, "当前银两: " + (10000 + net));
        ScreenUi.await(table, "1号 " + Prefs.getUsername(RuntimeEnvironment.getApplication()) + "（已上桌参与）");
    }

    /** The turn counts down from the data file's 30 seconds; past it the server stands for the idle player and the hand settles. */
    @Test
    public void anIdlePlayerIsStoodWhenHisTurnRunsOut() throws Exception {
        String auth = HallsTestServer.login();
        BlackjackActivity table = openRoom();
        table.findViewById(R.id.invite_bot_button).performClick();
        TextView status = table.findViewById(R.id.status_text);
        HallsTestServer.await(() -> status.getText().toString().startsWith("轮到你了！决策剩余 "));
        String first = status.getText().toString();
        // Every non-digit is stripped and the remaining digits are joined, so the status must
        // carry no digits other than the seconds; a status whose only digits are 30 parses to 30.
        int left = Integer.parseInt(first.replaceAll("\\D", ""));
        // The range 29 to 30 allows for one second passing between the turn starting and this
        // read.
        assertTrue(first, left >= 29 && left <= 30);
        HallsTestServer.await(() -> !status.getText().toString().equals(first)); // it counts down
        // Any change to the text is awaited first, and then the new number must be below the first
        // one, which proves a countdown rather than some other update.
        assertTrue(status.getText().toString(), Integer.parseInt(status.getText().toString().replaceAll("\\D", "")) < left);
        // With left = 30 this sleeps 31000 ms, one second past the deadline.
        Thread.sleep(left * 1000L + 1000); // the real seconds: the server keeps the wall clock
        HallsTestServer.await(() -> status.getText().toString().startsWith("等待中（已上桌 1 人"));
        int room = HallsTestServer.call("GET", "api/game/blackjack_rooms", auth, "").getAsJsonObject("data").get("my_room_id").getAsInt();
        JsonObject result = HallsTestServer.call("GET", "api/game/blackjack_room?room_id=" + room, auth, "")
                .getAsJsonObject("data").getAsJsonObject("last_result");
        // The first entry in players is checked, and it must be marked as stood.
        assertTrue(result.getAsJsonArray("players").get(0).getAsJsonObject().get("stood").getAsBoolean());
    }

    /** The owner blacklists a watcher, who is put out of the room and refused until let out again. */
    @Test
    public void theOwnerBlacklistsAPlayerWhoseJoinIsRefusedUntilReleased() throws Exception {
        ChatActivityTest.User guest = ChatActivityTest.login();
        // host logs in last, and the room that openRoom creates is then looked up with host.auth.
        ChatActivityTest.User host = ChatActivityTest.login();
        BlackjackActivity table = openRoom();
        int room = HallsTestServer.call("GET", "api/game/blackjack_rooms", host.auth, "").getAsJsonObject("data").get("my_room_id").getAsInt();
        BlackjackActivity watcher = joinAs(guest, room);
        HallsTestServer.await(() -> watcher.findViewById(R.id.table_layout).getVisibility() == View.VISIBLE);
        // joinAs left guest as the current user, so the owner's actions need host switched back
        // in.
        ChatActivityTest.use(host);
        ScreenUi.await(table, guest.name + "（旁观）");
        // The share button opens the dialog where 加入黑名单 is picked and then confirmed with 确定.
        table.findViewById(R.id.share_button).performClick();
        ScreenUi.dialogTap("加入黑名单");
        ScreenUi.dialogTap("确定");
        ScreenUi.await(table, "已踢出并拉黑：" + guest.name);
        // The removed guest's screen falls back to its lobby.
        HallsTestServer.await(() -> watcher.findViewById(R.id.lobby_layout).getVisibility() == View.VISIBLE);

        // Speech is switched to the device engine and its init listener is fired with SUCCESS, so
        // spoken text is recorded. The refusal is checked through that recorded speech.
        TtsManager.getInstance(RuntimeEnvironment.getApplication()).setEngine("");
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        joinAs(guest, room);
        HallsTestServer.await(() -> speech.getSpokenTextList().contains("你已被房主加入黑名单，无法进入该房间"));

        ChatActivityTest.use(host);
        // The chat button opens the blacklist management dialog, where tapping a name and then 放出
        // releases that user.
        table.findViewById(R.id.chat_button).performClick();
        ScreenUi.awaitDialog("管理黑名单（点击放出）");
        ScreenUi.dialogTap(guest.name);
        ScreenUi.dialogTap("放出");
        ScreenUi.await(table, "已放出黑名单");
        BlackjackActivity back = joinAs(guest, room);
        // Once the guest is released, the same join reaches the table again.
        HallsTestServer.await(() -> back.findViewById(R.id.table_layout).getVisibility() == View.VISIBLE);
    }

    /** A friend takes up the owner's invite and joins the room; then no friend is left to invite. */
    @Test
    public void anInvitedFriendAcceptsAndJoins() throws Exception {
        ChatActivityTest.User friend = ChatActivityTest.login();
        ChatActivityTest.User host = ChatActivityTest.login();
        ChatListFragmentTest.befriend(host, friend);
        ChatActivityTest.use(friend);
        // The static ChatSocketManager instance is cleared by reflection, so the push service
        // started next opens a socket as friend and does not reuse one left over from earlier.
        java.lang.reflect.Field single = ChatSocketManager.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        Robolectric.buildService(ChatPushService.class).create().startCommand(0, 1);
        // This polls up to 200 times at 100 ms, about 20 seconds, until the friend is listed as a
        // candidate. If that never happens the loop just ends, and the dialog waits that follow
        // fail instead.
        for (int i = 0; i < 200 && HallsTestServer.call("GET", "api/room/invite_candidates?game_type=blackjack&room_id=0", host.auth, "")
                .getAsJsonArray("data").size() == 0; i++) Thread.sleep(100); // until the friend is online
        ChatActivityTest.use(host);
        BlackjackActivity table = openRoom();
        table.findViewById(R.id.friend_invite_button).performClick();
        ScreenUi.awaitDialog(friend.name);
        ScreenUi.dialogTap(friend.name);
        ScreenUi.await(table, "已向1位好友发出邀请，等待接受。");
        // The invite dialog is awaited first, and the user is switched to friend only before
        // tapping its accept button.
        ScreenUi.awaitDialog(host.name + " 邀请你加入21点房间");
        ChatActivityTest.use(friend);
        ScreenUi.dialogTap("同意邀请前往");
        ScreenUi.await(table, "已进入21点房间");
        // The activity started from table is the room screen that the accepted invite opened for
        // the friend.
        BlackjackActivity joined = ScreenUi.next(table, BlackjackActivity.class);
        HallsTestServer.await(() -> joined.findViewById(R.id.table_layout).getVisibility() == View.VISIBLE);
        ChatActivityTest.use(host);
        table.findViewById(R.id.friend_invite_button).performClick();
        // With the only friend now in the game, a second invite finds no candidate.
        ScreenUi.await(table, "当前没有可邀请的好友（需在线且未在游戏中）");
    }

    /**
     * Switches to user u and opens BlackjackActivity straight into the given room through the
     * auto_room_id extra.
     */
    private static BlackjackActivity joinAs(ChatActivityTest.User u, int room) {
        ChatActivityTest.use(u);
        return Robolectric.buildActivity(BlackjackActivity.class, new Intent().putExtra("auto_room_id", room)).setup().get();
    }

    /**
     * Runs as the current user and leaves the returned activity showing its table, with the lobby
     * layout gone.
     */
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
