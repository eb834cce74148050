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
        room.findViewById(R.id.chatSendButton).performClick();
        assertTrue(ChatActivityTest.shown(room, "消息不能为空"));
        EditText input = room.findViewById(R.id.chatInput);
        input.setText("庄家今天手气好");
        room.findViewById(R.id.chatSendButton).performClick();
        HallsTestServer.await(() -> input.getText().length() == 0);
        assertTrue(HallsTestServer.call("GET", "api/roomchat/bethall_fruit/history?after_id=0", me.auth, "").toString()
                .contains("庄家今天手气好"));
    }
}
