package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanterel.app.api.SignKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Friend chat: one user's message reaches the other through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** A user of the stand-in: its Authorization header, name and id. */
    static final class User {
        String auth;
        String name;
        int id;
    }

    /** Registers a new user and makes it the app's logged-in user. */
    static User login() throws Exception {
        User u = new User();
        u.auth = HallsTestServer.login();
        Application app = RuntimeEnvironment.getApplication();
        u.name = Prefs.getUsername(app);
        u.id = HallsTestServer.call("GET", "api/me", u.auth, "").getAsJsonObject("data").get("user_id").getAsInt();
        SignKey.init(app);
        use(u);
        return u;
    }

    /** Switches the app's login (token, name, id) to u, as LoginActivity leaves it. */
    static void use(User u) {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.save(app, u.auth.substring("Bearer ".length()), u.name);
        Prefs.setUserId(app, u.id);
    }

    /** ToastUtil draws its message into the screen itself. */
    static boolean shown(android.app.Activity a, String text) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        return findText(a.getWindow().getDecorView(), text) != null;
    }

    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void messageReachesTheFriend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User bob = login();
        login();

        Intent intent = new Intent(app, ChatActivity.class).putExtra("target_id", bob.id).putExtra("title", "Bob");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.text_chat_title)).getText().toString());
        HallsTestServer.await(() -> sessions(bob.auth).size() > 0);

        ((EditText) chat.findViewById(R.id.edit_input)).setText("晚上一起打牌吗");
        View list = chat.findViewById(R.id.recycler_messages);
        // Until the screen's own session_create reply arrives, sending says "会话未就绪" and keeps the text.
        HallsTestServer.await(() -> {
            if (((EditText) chat.findViewById(R.id.edit_input)).length() > 0) chat.findViewById(R.id.btn_send).performClick();
            return ((androidx.recyclerview.widget.RecyclerView) list).getAdapter().getItemCount() > 0;
        });

        int sessionId = sessions(bob.auth).get(0).getAsJsonObject().get("id").getAsInt();
        HallsTestServer.await(() -> messages(bob.auth, sessionId).size() > 0);
        JsonArray got = messages(bob.auth, sessionId);
        JsonObject last = got.get(got.size() - 1).getAsJsonObject();
        assertEquals("晚上一起打牌吗", last.get("content").getAsString());
        assertNotNull(last.get("sender_name"));
        // The stand-in's copy of my message takes the place of the one shown while sending.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        HallsTestServer.settle();
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) list).getAdapter().getItemCount());
    }

    /** 联系在线客服 lists the data file's staff and opens a chat session with the one tapped. */
    @Test
    public void adminIsReached() throws Exception {
        User me = login();
        ContactAdminActivity screen = Robolectric.buildActivity(ContactAdminActivity.class).setup().get();
        ScreenUi.tap(screen, "客服小蓝（在线）");
        HallsTestServer.await(screen::isFinishing);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        while (chat.getComponent() == null) chat = shadowOf(screen).getNextStartedActivity(); // a permission request
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("客服小蓝", chat.getStringExtra("title"));
        JsonObject session = sessions(me.auth).get(0).getAsJsonObject();
        assertEquals(chat.getIntExtra("session_id", 0), session.get("id").getAsInt());
        assertEquals("客服小蓝", session.get("name").getAsString());
    }

    private static JsonArray messages(String auth, int sessionId) {
        try {
            return HallsTestServer.call("GET", "api/chat/messages?session_id=" + sessionId, auth, "").getAsJsonArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonArray sessions(String auth) {
        try {
            return HallsTestServer.call("GET", "api/chat/sessions", auth, "").getAsJsonArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
