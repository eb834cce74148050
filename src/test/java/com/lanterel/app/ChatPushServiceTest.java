package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chat push: a message pushed over the chat socket is handed on to the chat list and notified. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushServiceTest {

    @Test
    public void pushedMessageIsBroadcastAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatActivityTest.User alice = ChatActivityTest.login();
        ChatActivityTest.User bob = ChatActivityTest.login();
        int sid = HallsTestServer.call("POST", "api/chat/session_create", alice.auth, "{\"target_id\":" + bob.id + "}")
                .getAsJsonObject("data").get("session_id").getAsInt();
        // The socket manager is a process-wide singleton; earlier tests' instances hold an older
        // Application, so this test starts from a fresh one as a fresh process would.
        connect();
        HallsTestServer.call("POST", "api/chat/send", alice.auth, "{\"session_id\":" + sid + ",\"content\":\"下班了吗\"}");
        HallsTestServer.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lanterel.app.CHAT_MSG".equals(i.getAction())));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        HallsTestServer.await(() -> shadowOf(nm).getNotification(20004) != null);
        assertEquals(alice.name + "：下班了吗",
                shadowOf(nm).getNotification(20004).extras.getCharSequence("android.text").toString());
    }

    private static void connect() throws Exception {
        java.lang.reflect.Field single = ChatSocketManager.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        Robolectric.buildService(ChatPushService.class).create().startCommand(0, 1);
        // Until the socket is open: the stand-in shows the logged-in user online.
        Application app = RuntimeEnvironment.getApplication();
        HallsTestServer.awaitOnline("Bearer " + Prefs.getToken(app), Prefs.getUserId(app));
    }

    /** A friend's room invite is pushed to me and asks me on the screen in front. */
    @Test
    public void roomInviteReachesTheFriend() throws Exception {
        ChatActivityTest.User alice = ChatActivityTest.login();
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatListFragmentTest.befriend(alice, bob);
        connect();
        ChatActivityTest.use(alice);
        androidx.appcompat.app.AppCompatActivity screen = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        screen.setTheme(R.style.AppTheme);
        FriendInviteHelper.inviteOnlineFriends(screen, "blackjack", 3, false, false);
        ScreenUi.awaitDialog(bob.name);
        ScreenUi.dialogTap(bob.name);
        ScreenUi.awaitDialog(alice.name + " 邀请你加入21点房间（#3）");
    }
}
