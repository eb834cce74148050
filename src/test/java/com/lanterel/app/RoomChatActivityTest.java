package com.lanterel.app;

import static org.junit.Assert.assertEquals;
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
        assertTrue(ChatLauncher.chatOpened);
        Intent opened = shadowOf(hall).getNextStartedActivity();
        assertEquals(RoomChatActivity.class.getName(), opened.getComponent().getClassName());

        RoomChatActivity room = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        assertEquals("水果机大厅·房间聊天", ((TextView) room.findViewById(R.id.chatTitle)).getText().toString());
        EditText input = room.findViewById(R.id.chatInput);
        assertTrue(input.isShown() && room.findViewById(R.id.chatSendButton).isShown());
        room.findViewById(R.id.chatSendButton).performClick();
        assertTrue(ChatActivityTest.shown(room, "消息不能为空"));
        input.setText("庄家今天手气好");
        room.findViewById(R.id.chatSendButton).performClick();
        HallsTestServer.await(() -> input.getText().length() == 0);
        ScreenUi.await(room, "我\n庄家今天手气好");

        // Another player in the room sees it under my name.
        ChatActivityTest.login();
        RoomChatActivity other = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        ScreenUi.await(other, me.name + "\n庄家今天手气好");
    }

    /** A voice message recorded in room chat reaches another player in the room, whose screen downloads the same clip. */
    @Test
    public void voiceReachesTheRoom() throws Exception {
        ChatActivityTest.login();
        Prefs.setVoiceInputMode(RuntimeEnvironment.getApplication(), true);
        Activity hall = Robolectric.buildActivity(Activity.class).setup().get();
        ChatLauncher.openRoomChat(hall, "bethall_fruit", "水果机大厅·房间聊天");
        Intent opened = shadowOf(hall).getNextStartedActivity();
        RoomChatActivity room = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        ChatActivityTest.holdToTalk(room.findViewById(R.id.chatHoldToTalkButton), room, "recordFile");
        ScreenUi.await(room, "我\n语音 1秒");

        ChatActivityTest.login();
        RoomChatActivity other = Robolectric.buildActivity(RoomChatActivity.class, opened).setup().get();
        ScreenUi.await(other, "语音 1秒");
        ChatActivityTest.tapRow(other.findViewById(R.id.chatRecycler), "语音 1秒");
        ChatActivityTest.awaitDownload();
    }
}
