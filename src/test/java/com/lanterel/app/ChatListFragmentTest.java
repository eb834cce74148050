/*
 * Tests ChatListFragment against HallsTestServer. Users are made with ChatActivityTest.login, and
 * the user logged in last is the one the app runs as. Sessions, messages and friendships are set
 * up by calling the API directly for each user. The fragment is opened through
 * WorldChatFragmentTest.open, and await polls until its list reflects the server. Each test checks
 * both what the list shows after taps, long presses and dialog choices and what the server keeps
 * afterwards.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friend chat list: the sessions tab shows the chats and opens one; the friends tab lists friends. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    /** a asks b to be friends over the stand-in, and b accepts. */
    static void befriend(ChatActivityTest.User a, ChatActivityTest.User b) throws Exception {
        // a's request finds b by user name.
        HallsTestServer.call("POST", "api/chat/friend_add", a.auth, "{\"search_key\":\"" + b.name + "\"}");
        // Takes the first entry of b's side=0 request list, which is this request because b has no
        // other.
        int request = HallsTestServer.call("GET", "api/chat/friend_requests?side=0", b.auth, "")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt();
        // Action 1 accepts the request, so both users become friends.
        HallsTestServer.call("POST", "api/chat/friend_handle", b.auth, "{\"request_id\":" + request + ",\"action\":1}");
    }

    @Test
    public void showsSessionsAndFriends() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        // alice logs in last, so the fragment shows alice's sessions.
        ChatActivityTest.User alice = ChatActivityTest.login();
        // alice opens the session, and bob's message makes "在吗" its latest text.
        int sid = HallsTestServer.call("POST", "api/chat/session_create", alice.auth, "{\"target_id\":" + bob.id + "}")
                .getAsJsonObject("data").get("session_id").getAsInt();
        HallsTestServer.call("POST", "api/chat/send", bob.auth, "{\"session_id\":" + sid + ",\"content\":\"在吗\"}");
        // Friendship lets the friends tab list bob.
        befriend(bob, alice);

        ChatListFragment fragment = new ChatListFragment();
        View view = WorldChatFragmentTest.open(fragment);
        RecyclerView list = view.findViewById(R.id.chat_list_view);
        // The list loads asynchronously, so the test polls until the message preview shows.
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "在吗") != null);
        ((View) ChatActivityTest.findText(list, bob.name).getParent()).performClick();
        // Tapping bob's row starts ChatActivity carrying the session id and bob's id.
        Intent chat = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(sid, chat.getIntExtra("session_id", 0));
        assertEquals(bob.id, chat.getIntExtra("target_id", 0));

        TextView friendsTab = view.findViewById(R.id.tab_friends);
        assertTrue(friendsTab.isShown());
        assertEquals("好友", friendsTab.getText().toString());
        // The friends tab swaps the list content; the wait below checks that bob's name shows and
        // the message preview is gone.
        friendsTab.performClick();
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "在吗") == null
                && ChatActivityTest.findText(list, bob.name) != null);
    }

    /** After 修改备注 the friends tab keeps its list, so 加入黑名单 blocks that friend and ends the friendship. */
    @Test
    public void friendIsBlockedAfterARemark() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User alice = ChatActivityTest.login();
        // Friends first, so bob appears on the friends tab.
        befriend(bob, alice);
        int sid = HallsTestServer.call("POST", "api/chat/session_create", alice.auth, "{\"target_id\":" + bob.id + "}")
                .getAsJsonObject("data").get("session_id").getAsInt();
        HallsTestServer.call("POST", "api/chat/send", bob.auth, "{\"session_id\":" + sid + ",\"content\":\"在吗\"}");

        View view = WorldChatFragmentTest.open(new ChatListFragment());
        RecyclerView list = view.findViewById(R.id.chat_list_view);
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "在吗") != null);
        view.findViewById(R.id.tab_friends).performClick();
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "在吗") == null
                && ChatActivityTest.findText(list, bob.name) != null);
        ((View) ChatActivityTest.findText(list, bob.name).getParent()).performLongClick();
        ScreenUi.dialogTap("修改备注");
        ScreenUi.dialogType("老鲍");
        ScreenUi.dialogTap("保存");
        // The saved remark replaces bob's name in the same list, with no reload.
        HallsTestServer.await(() -> ChatActivityTest.findText(list, "老鲍") != null);

        ((View) ChatActivityTest.findText(list, "老鲍").getParent()).performLongClick();
        ScreenUi.dialogTap("加入黑名单");
        // The confirmation text states that blocking also ends the friendship.
        ScreenUi.awaitDialog("并自动解除好友关系");
        ScreenUi.dialogTap("确定");
        TextView empty = view.findViewById(R.id.chat_list_empty);
        // With bob gone, the friends tab shows its empty-state text.
        HallsTestServer.await(() -> empty.isShown() && empty.getText().toString().startsWith("还没有好友"));
        JsonArray blocked = HallsTestServer.call("GET", "api/chat/blacklist", alice.auth, "").getAsJsonArray("data");
        // The server records bob in alice's blacklist.
        assertEquals(bob.id, blocked.get(0).getAsJsonObject().get("blocked_id").getAsInt());
        // The friendship is gone from bob's side as well.
        assertEquals(0, HallsTestServer.call("GET", "api/chat/friends", bob.auth, "").getAsJsonArray("data").size());
    }

    /** 置顶 puts a session first, still after a reload; 删除会话 is kept by the server too. */
    @Test
    public void pinnedSessionStaysFirstAndDeletedOneStaysGone() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User carol = ChatActivityTest.login();
        // alice logs in last and is the app's user.
        ChatActivityTest.User alice = ChatActivityTest.login();
        // sessionWith runs as alice, then bob sends into that session.
        HallsTestServer.call("POST", "api/chat/send", bob.auth, "{\"session_id\":" + ChatActivityTest.sessionWith(alice, bob) + ",\"content\":\"在吗\"}");
        Thread.sleep(1100); // carol's message is the newest, so her session comes first
        HallsTestServer.call("POST", "api/chat/send", carol.auth, "{\"session_id\":" + ChatActivityTest.sessionWith(alice, carol) + ",\"content\":\"打牌\"}");

        ChatListFragment fragment = new ChatListFragment();
        RecyclerView list = WorldChatFragmentTest.open(fragment).findViewById(R.id.chat_list_view);
        ScreenUi.await(fragment.requireActivity(), "在吗");
        // Before pinning, the newer session (carol's) is listed above bob's.
        assertTrue(ScreenUi.text(fragment.requireActivity()).indexOf(carol.name) < ScreenUi.text(fragment.requireActivity()).indexOf(bob.name));
        ChatActivityTest.longPress(list, bob.name);
        ScreenUi.dialogTap("置顶");
        // A pinned row is prefixed with 【置顶】.
        ScreenUi.await(fragment.requireActivity(), "【置顶】" + bob.name);

        // A new fragment loads from the server again, so the pin must have been stored there.
        ChatListFragment reloaded = new ChatListFragment();
        RecyclerView again = WorldChatFragmentTest.open(reloaded).findViewById(R.id.chat_list_view);
        ScreenUi.await(reloaded.requireActivity(), "【置顶】" + bob.name);
        assertTrue(ScreenUi.text(reloaded.requireActivity()).indexOf(bob.name) < ScreenUi.text(reloaded.requireActivity()).indexOf(carol.name));
        ChatActivityTest.longPress(again, carol.name);
        ScreenUi.dialogTap("删除会话");
        // Deleting asks for confirmation, so 删除 is tapped in a second dialog.
        ScreenUi.dialogTap("删除");
        HallsTestServer.await(() -> ChatActivityTest.findText(again, "打牌") == null);
        // settle lets the delete request finish before the server is queried.
        HallsTestServer.settle();
        JsonArray kept = HallsTestServer.call("GET", "api/chat/sessions", alice.auth, "").getAsJsonArray("data");
        // Only the session with bob is left on alice's side.
        assertEquals(1, kept.size());
        assertEquals(bob.id, kept.get(0).getAsJsonObject().get("participant_id").getAsInt());
    }
}
