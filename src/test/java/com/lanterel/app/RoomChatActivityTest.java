/*
 * Opens room chat the way a hall does, through ChatLauncher, and builds RoomChatActivity from the
 * intent that call starts. The tests cover sending a line and refusing an empty one, a voice clip
 * heard in the room, recalling one's own line, and a 压大小 banker who mutes, unmutes, closes the
 * room and recalls a line. Each ChatActivityTest.login starts a new player, so screens built after
 * it show that player's view, while screens built earlier keep updating. Helpers open a channel
 * and say a line, and waits go through HallsTestServer and ScreenUi.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Room chat: a hall opens it through ChatLauncher; the screen refuses an empty line and sends text. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatActivityTest {

    @Test
    public void openedFromAHallAndSends() throws Exception {
        ChatActivityTest.User me = ChatActivityTest.login();
        Activity hall = Robolectric.buildActivity(Activity.class).setup().get();
        ChatLauncher.openRoomChat(hall, "bethall_fruit", "水果机大厅·房间聊天");
        // The launcher flags that it opened a chat.
        assertTrue(ChatLauncher.chatOpened);
        Intent opened = shadowOf(hall).getNextStartedActivity();
        // The started intent targets RoomChatActivity; the same intent is reused below to build
        // screens for other players.
        assertEquals(RoomChatActivity.class.getName(), opened.getComponent().getClassName());

        RoomChatActivity room = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        assertEquals("水果机大厅·房间聊天", ((TextView) room.findViewById(R.id.chatTitle)).getText().toString());
        EditText input = room.findViewById(R.id.chatInput);
        // The text input and the send button are on screen before anything is sent.
        assertTrue(input.isShown() && room.findViewById(R.id.chatSendButton).isShown());
        room.findViewById(R.id.chatSendButton).performClick();
        // An empty input is refused on the screen with a tip.
        assertTrue(ChatActivityTest.shown(room, "消息不能为空"));
        input.setText("庄家今天手气好");
        room.findViewById(R.id.chatSendButton).performClick();
        // The field empties once the send is accepted, which the test takes as the send's reply.
        HallsTestServer.await(() -> input.getText().length() == 0);
        // The sender's own lines are labelled 我, followed by a newline and the text.
        ScreenUi.await(room, "我\n庄家今天手气好");

        // Another player in the room sees it under my name.
        ChatActivityTest.login();
        // Built from the same intent under the new login, this screen shows the line under the
        // sender's name instead of 我.
        RoomChatActivity other = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        ScreenUi.await(other, me.name + "\n庄家今天手气好");
    }

    /** A voice message recorded in room chat reaches another player in the room, whose screen downloads the same clip. */
    @Test
    public void voiceReachesTheRoom() throws Exception {
        ChatActivityTest.login();
        // Voice input is switched on before the screen is built, so the hold-to-talk button is
        // there to press.
        Prefs.setVoiceInputMode(RuntimeEnvironment.getApplication(), true);
        Activity hall = Robolectric.buildActivity(Activity.class).setup().get();
        ChatLauncher.openRoomChat(hall, "bethall_fruit", "水果机大厅·房间聊天");
        Intent opened = shadowOf(hall).getNextStartedActivity();
        RoomChatActivity room = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        // Holding the button records a clip, which the sender's screen lists with its one-second
        // length.
        ChatActivityTest.holdToTalk(room.findViewById(R.id.chatHoldToTalkButton), room, "recordFile");
        ScreenUi.await(room, "我\n语音 1秒");

        ChatActivityTest.login();
        RoomChatActivity other = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        ScreenUi.await(other, "语音 1秒");
        // Tapping the voice row on the other screen starts the clip's download, which
        // awaitDownload waits for.
        ChatActivityTest.tapRow(other.findViewById(R.id.chatRecycler), "语音 1秒");
        ChatActivityTest.awaitDownload();
    }

    /**
     * Builds a blank hall activity, lets ChatLauncher start room chat from it, and builds the chat
     * screen from that intent.
     */
    private static RoomChatActivity open(String channel, String title) {
        Activity hall = Robolectric.buildActivity(Activity.class).setup().get();
        ChatLauncher.openRoomChat(hall, channel, title);
        return Robolectric.buildActivity(RoomChatActivity.class, shadowOf(hall).getNextStartedActivity()).setup().get();
    }

    private static void say(RoomChatActivity room, String line) throws Exception {
        EditText input = room.findViewById(R.id.chatInput);
        input.setText(line);
        room.findViewById(R.id.chatSendButton).performClick();
        // Returns once the input clears or, for a muted player, once the mute tip shows, so the
        // same helper serves both cases.
        HallsTestServer.await(() -> input.getText().length() == 0 || ChatActivityTest.shown(room, "你已被禁言，还剩 10 分钟"));
    }

    /** 撤回 of my own line (confirmed) takes it away from my screen and from another player's open one. */
    @Test
    public void recalledLineIsGoneForBoth() throws Exception {
        ChatActivityTest.login();
        // The first player's screen is opened before the second login, so it stays as the other
        // reader of the channel.
        RoomChatActivity theirs = open("bethall_turntable", "大转盘大厅·房间聊天");
        ChatActivityTest.login();
        RoomChatActivity mine = open("bethall_turntable", "大转盘大厅·房间聊天");
        say(mine, "发错了");
        ScreenUi.await(theirs, "发错了");
        ScreenUi.await(mine, "发错了"); // my screen's history brings it after the send's reply
        // Long-pressing one's own line opens its menu; recall is picked there and then confirmed
        // in a second dialog.
        ChatActivityTest.longPress(mine.findViewById(R.id.chatRecycler), "发错了");
        ScreenUi.dialogTap("撤回此消息");
        ScreenUi.dialogTap("撤回");
        ScreenUi.await(mine, "已撤回");
        // Only the recall notice remains on the sender's screen.
        assertFalse(ScreenUi.text(mine).contains("发错了"));
        HallsTestServer.await(() -> !ScreenUi.text(theirs).contains("发错了")); // its next poll sees the history's rev move
    }

    /** A 压大小 banker manages his room's chat: mutes a player, lets him speak again, closes the room and recalls his line. */
    @Test
    public void bankerManagesHisRoom() throws Exception {
        ChatActivityTest.User banker = ChatActivityTest.login();
        // The banker opens a room through the room route; the returned room_id names the chat
        // channel monkey_room_ followed by the id.
        int id = HallsTestServer.call("POST", "api/game/monkey_room_open", banker.auth,
                "{\"max_bet\":5000,\"mode\":\"system\",\"max_rounds\":10,\"coin_type\":\"silver\"}").getAsJsonObject("data").get("room_id").getAsInt();
        ChatActivityTest.login();
        RoomChatActivity player = open("monkey_room_" + id, "压大小·房间聊天");
        say(player, "庄家好");
        // The test switches back to the banker before opening his screen, which has a different
        // title but the same channel.
        ChatActivityTest.use(banker);
        RoomChatActivity mine = open("monkey_room_" + id, "压大小·我的房间聊天");
        ScreenUi.await(mine, "庄家好");
        // Pending replies are settled so the history holding 庄家好 is in place before that line is
        // long-pressed.
        HallsTestServer.settle();
        ChatActivityTest.longPress(mine.findViewById(R.id.chatRecycler), "庄家好");
        // Muting is offered on another player's line in the banker's menu.
        ScreenUi.dialogTap("禁言此人 10 分钟");
        ScreenUi.await(mine, "已禁言 10 分钟");
        say(player, "我又来了");
        // The muted player's send is refused with the time left.
        ScreenUi.await(player, "你已被禁言，还剩 10 分钟");

        HallsTestServer.settle(); // each action's reply reloads my history
        ChatActivityTest.longPress(mine.findViewById(R.id.chatRecycler), "庄家好");
        ScreenUi.dialogTap("取消此人禁言");
        ScreenUi.await(mine, "已解除禁言");
        say(player, "谢谢庄家");
        // After unmuting, the player's new line reaches the banker.
        ScreenUi.await(mine, "谢谢庄家");
        ChatActivityTest.longPress(mine.findViewById(R.id.chatRecycler), "庄家好");
        ScreenUi.dialogTap("关闭本房间发言");
        ScreenUi.await(mine, "房间聊天已关闭，仅保留播报");
        // Closing the room's chat disables the player's input once the player's screen sees the
        // change.
        HallsTestServer.await(() -> !player.findViewById(R.id.chatInput).isEnabled());
        HallsTestServer.settle();
        ChatActivityTest.longPress(mine.findViewById(R.id.chatRecycler), "庄家好");
        ScreenUi.dialogTap("撤回此消息");
        ScreenUi.await(mine, "已撤回");
        // The recall reaches the player's screen: 庄家好 disappears while the later 谢谢庄家 stays.
        HallsTestServer.await(() -> !ScreenUi.text(player).contains("庄家好") && ScreenUi.text(player).contains("谢谢庄家"));
    }
}
