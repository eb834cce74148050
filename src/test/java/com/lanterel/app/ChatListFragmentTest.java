package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Friend chat list: the sessions tab shows the chats and opens one; the friends tab lists friends. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    @Test
    public void showsSessionsAndFriends() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User alice = ChatActivityTest.login();
        int sid = HallsTestServer.call("POST", "api/chat/session_create", alice.auth, "{\"target_id\":" + bob.id + "}")
                .getAsJsonObject("data").get("session_id").getAsInt();
        HallsTestServer.call("POST", "api/chat/send", bob.auth, "{\"session_id\":" + sid + ",\"content\":\"在吗\"}");
        HallsTestServer.call("POST", "api/chat/friend_add", bob.auth, "{\"search_key\":\"" + alice.name + "\"}");
        int request = HallsTestServer.call("GET", "api/chat/friend_requests?side=0", alice.auth, "")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt();
        HallsTestServer.call("POST", "api/chat/friend_handle", alice.auth, "{\"request_id\":" + request + ",\"action\":1}");

        ChatListFragment fragment = new ChatListFragment();
        View view = WorldChatFragmentTest.open(fragment);
        RecyclerView list = view.findViewById(R.id.chat_list_view);
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "在吗") != null);
        ((View) ChatActivityTest.findText(list, bob.name).getParent()).performClick();
        Intent chat = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(sid, chat.getIntExtra("session_id", 0));
        assertEquals(bob.id, chat.getIntExtra("target_id", 0));

        view.findViewById(R.id.tab_friends).performClick();
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "在吗") == null
                && ChatActivityTest.findText(list, bob.name) != null);
    }
}
