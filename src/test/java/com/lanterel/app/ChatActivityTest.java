package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

    /** Whether v or a view inside it shows a text that contains text. */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The spoken descriptions of a list's rows, one per line. */
    static String descriptions(androidx.recyclerview.widget.RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (View row : rows(list)) describe(row, out);
        return out.toString();
    }

    /** Each row of a list, bound as the adapter binds it. */
    private static java.util.List<View> rows(androidx.recyclerview.widget.RecyclerView list) {
        java.util.List<View> rows = new java.util.ArrayList<>();
        @SuppressWarnings("unchecked")
        androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> adapter =
                (androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            rows.add(h.itemView);
        }
        return rows;
    }

    private static void describe(View v, StringBuilder out) {
        if (v.getContentDescription() != null) out.append(v.getContentDescription()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
    }

    /** Long-presses the row of a list (laid out as on a phone) that shows text. */
    static void longPress(androidx.recyclerview.widget.RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.getChildAt(i).performLongClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Opens the chat with target as the logged-in user and waits until it shows text. */
    static ChatActivity chatWith(User target, String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("target_id", target.id).putExtra("title", target.name);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ScreenUi.await(chat, text);
        return chat;
    }

    static int sessionWith(User me, User target) throws Exception {
        return HallsTestServer.call("POST", "api/chat/session_create", me.auth, "{\"target_id\":" + target.id + "}")
                .getAsJsonObject("data").get("session_id").getAsInt();
    }

    /** 拍一拍 on the friend's message: one pat line with the patter's own pat text, on both screens. */
    @Test
    public void patShowsOnBothScreens() throws Exception {
        User bob = login();
        HallsTestServer.call("GET", "api/world/pat_text?text=%E5%B0%8F%E6%89%8B", bob.auth, ""); // 小手: bob's, not shown
        User alice = login();
        HallsTestServer.call("GET", "api/world/pat_text?text=%E5%B0%8F%E8%84%91%E8%A2%8B", alice.auth, ""); // 小脑袋
        HallsTestServer.call("POST", "api/chat/send", bob.auth, "{\"session_id\":" + sessionWith(alice, bob) + ",\"content\":\"在吗\"}");
        ChatActivity mine = chatWith(bob, "在吗");
        longPress(mine.findViewById(R.id.recycler_messages), "在吗");
        ScreenUi.dialogTap("拍一拍");
        String pat = alice.name + " 拍了拍 " + bob.name + " 的小脑袋";
        ScreenUi.await(mine, "已拍一拍 " + bob.name);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6)); // a poll comes and goes
        HallsTestServer.settle();
        assertEquals(1, ScreenUi.text(mine).split(pat, -1).length - 1);

        use(bob);
        chatWith(alice, pat);
    }

    /** 撤回 is offered on my message within 2 minutes; the recalled message is gone on both phones. */
    @Test
    public void recalledMessageIsGoneForBoth() throws Exception {
        User bob = login();
        User alice = login();
        HallsTestServer.call("POST", "api/chat/send", bob.auth, "{\"session_id\":" + sessionWith(alice, bob) + ",\"content\":\"在吗\"}");
        HallsTestServer.call("POST", "api/chat/send", alice.auth, "{\"session_id\":" + sessionWith(alice, bob) + ",\"content\":\"发错了\"}");
        ChatActivity mine = chatWith(bob, "发错了");
        longPress(mine.findViewById(R.id.recycler_messages), "发错了");
        ScreenUi.dialogTap("撤回");
        ScreenUi.await(mine, "已撤回");
        assertFalse(ScreenUi.text(mine).contains("发错了"));

        use(bob);
        ChatActivity theirs = chatWith(alice, "在吗");
        assertFalse(ScreenUi.text(theirs).contains("发错了"));
        // Each row says its time (read from the message's create_time).
        assertTrue(descriptions(theirs.findViewById(R.id.recycler_messages)).matches("(?s).*在吗，\\d+点\\d\\d分.*"));
    }

    /** A clip with bytes of every value, as a recording would hold. */
    static final byte[] CLIP = new byte[512];
    static {
        for (int i = 0; i < CLIP.length; i++) CLIP[i] = (byte) i;
    }

    /**
     * 按住说话 on button for a second. Robolectric has no microphone, so the clip is written into the
     * file that the screen records into (its field).
     */
    static void holdToTalk(View button, Object screen, String field) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        java.lang.reflect.Field file = screen.getClass().getDeclaredField(field);
        file.setAccessible(true);
        java.nio.file.Files.write(((java.io.File) file.get(screen)).toPath(), CLIP);
        Thread.sleep(900);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1000, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the text of a list row that shows text (a voice message plays from its text). */
    static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (View row : rows(list)) {
            TextView t = findText(row, text);
            if (t != null) {
                t.performClick();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Waits until the app's cache holds a second copy of the clip: the other player's download. */
    static void awaitDownload() throws InterruptedException {
        HallsTestServer.await(() -> {
            int copies = 0;
            for (java.io.File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
                try {
                    if (java.util.Arrays.equals(CLIP, java.nio.file.Files.readAllBytes(f.toPath()))) copies++;
                } catch (java.io.IOException ignored) {
                }
            }
            return copies >= 2;
        });
    }

    /** A voice message recorded in the chat reaches the friend, whose screen downloads the same clip to play. */
    @Test
    public void voiceMessageReachesTheFriend() throws Exception {
        User bob = login();
        User alice = login();
        HallsTestServer.call("POST", "api/chat/send", bob.auth, "{\"session_id\":" + sessionWith(alice, bob) + ",\"content\":\"在吗\"}");
        Prefs.setVoiceInputMode(RuntimeEnvironment.getApplication(), true);
        ChatActivity mine = chatWith(bob, "在吗");
        holdToTalk(mine.findViewById(R.id.btn_voice), mine, "voiceFile");
        int sid = sessionWith(bob, alice);
        HallsTestServer.await(() -> messages(bob.auth, sid).size() == 2);

        use(bob);
        ChatActivity theirs = chatWith(alice, "🎤 语音 1″");
        tapRow(theirs.findViewById(R.id.recycler_messages), "🎤 语音 1″");
        awaitDownload();
        // The session list labels it as the chat does.
        View sessions = WorldChatFragmentTest.open(new ChatListFragment());
        HallsTestServer.await(() -> findText(sessions, "[语音]") != null);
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
