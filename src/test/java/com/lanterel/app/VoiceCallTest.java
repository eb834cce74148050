/*
 * Checks voice-call signalling between the app and a second user whose chat socket is a Peer. The
 * setup gives the device an Opus encoder and microphone permission, and clears the CallManager and
 * ChatSocketManager singletons, so no state leaks between tests. Calls are started from the menu,
 * the chat screen or the server, and each test waits on the signals the peer's socket records.
 * ring connects the app's socket, retries the invite until the callee is online, and opens the
 * ringing call screen.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Voice calls: ringing, answering, cancelling, refusing and hanging up, signalled through the
 * stand-in's chat socket. No voice flows: the stand-in runs no UDP relay.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    /** The other user's phone: a chat socket of its own that keeps the signals pushed to it. */
    static final class Peer extends WebSocketListener implements AutoCloseable {
        /**
         * Written by OkHttp's reader thread and read by the test thread, so a copy-on-write list
         * lets last iterate while messages arrive.
         */
        private final List<JsonObject> signals = new CopyOnWriteArrayList<>();
        private final WebSocket socket;

        Peer(ChatActivityTest.User user) throws Exception {
            // The server URL's http or https scheme becomes ws or wss. The token is the auth
            // header without its "Bearer " prefix.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(HallsTestServer.get()
                    .replaceFirst("^http", "ws") + "ws/chat-gw?token=" + user.auth.substring("Bearer ".length())).build(), this);
            // The server pushes "connected" once the socket is registered. Until then, the peer
            // would count as offline.
            HallsTestServer.await(() -> last("connected") != null);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Each text frame must be a JSON object with a "type". Any other frame throws on the
            // reader thread.
            signals.add(JsonParser.parseString(text).getAsJsonObject());
        }

        /** The data of the last signal of this type, or null. */
        JsonObject last(String type) {
            JsonObject found = null;
            // Keeps overwriting, so the last matching signal's "data" wins. A signal without
            // "type" throws.
            for (JsonObject s : signals) if (type.equals(s.get("type").getAsString())) found = s.getAsJsonObject("data");
            return found;
        }

        @Override
        public void close() {
            // 1000 is the WebSocket normal-closure code.
            socket.close(1000, "");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** A device with an Opus encoder and microphone access, and the call and chat singletons of a fresh process. */
    @Before
    public void phone() throws Exception {
        // Robolectric lists no codecs by default. An encoder declaring the Opus MIME type is
        // registered for code that looks one up.
        MediaFormat opus = new MediaFormat();
        opus.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_OPUS);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.opus.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(opus).setIsEncoder(true).build())
                .build());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each class must have a static field named "instance". Setting it to null makes the next
        // getInstance build a fresh object.
        for (Class<?> single : new Class<?>[]{CallManager.class, ChatSocketManager.class}) {
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void directCallRingsThePeerUntilCancelled() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        // try-with-resources closes the peer's socket even when an assertion fails.
        try (Peer bobPhone = new Peer(bob)) {
            ChatActivityTest.login();
            BlindDateActivity menu = Robolectric.buildActivity(BlindDateActivity.class).setup().get();
            ScreenUi.tap(menu, "直接呼叫（输入用户名/ID/手机号）");
            BlindDateDirectActivity direct = ScreenUi.next(menu, BlindDateDirectActivity.class);
            ScreenUi.type(direct, "输入用户名、ID 或手机号", bob.name);
            ScreenUi.tap(direct, "发起呼叫");
            // Waits for both the invite at the peer and the direct screen finishing, since each
            // happens asynchronously.
            HallsTestServer.await(() -> bobPhone.last("call_invite") != null && direct.isFinishing());
            // "via" tells which entry point placed the call.
            assertEquals("blinddate", bobPhone.last("call_invite").get("via").getAsString());

            // Takes the CallActivity intent from the application, because the direct screen is
            // gone by now.
            Intent ring = shadowOf(app).getNextStartedActivity();
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, ring).setup().get();
            ScreenUi.await(screen, "正在呼叫" + bob.name + "，等待对方接听");
            // The foreground service keeps the ringing call alive with its notification.
            Intent foreground = shadowOf(app).getNextStartedService();
            // Starting the service with its own intent lets the foreground notification be read
            // from its shadow.
            CallForegroundService service = Robolectric.buildService(CallForegroundService.class, foreground).create().startCommand(0, 1).get();
            assertEquals("正在呼叫 " + bob.name, shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

            ScreenUi.tap(screen, "取消呼叫");
            HallsTestServer.await(() -> bobPhone.last("call_cancelled") != null);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void directCallNeedsATargetWhoIsOnline() throws Exception {
        ChatActivityTest.User offline = ChatActivityTest.login();
        ChatActivityTest.login();
        BlindDateDirectActivity direct = Robolectric.buildActivity(BlindDateDirectActivity.class).setup().get();
        ScreenUi.tap(direct, "发起呼叫");
        // An empty target is rejected with a prompt before any call is placed.
        ScreenUi.await(direct, "请输入对方的用户名、ID 或手机号");
        ScreenUi.type(direct, "输入用户名、ID 或手机号", offline.name);
        ScreenUi.tap(direct, "发起呼叫");
        ScreenUi.await(direct, "呼叫失败：对方不在线");
    }

    @Test
    public void randomMatchRingsAnOnlineUserOfTheOtherSex() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/update/profile_v2", bob.auth, "{\"gender\":\"女\",\"age\":25}");
        try (Peer bobPhone = new Peer(bob)) {
            ChatActivityTest.User me = ChatActivityTest.login();
            HallsTestServer.call("POST", "api/update/profile_v2", me.auth, "{\"gender\":\"男\",\"age\":30}");
            BlindDateActivity menu = Robolectric.buildActivity(BlindDateActivity.class).setup().get();
            ScreenUi.tap(menu, "发起对对碰（随机速配）");
            BlindDateMatchActivity match = ScreenUi.next(menu, BlindDateMatchActivity.class);
            ScreenUi.tap(match, "开始速配");
            HallsTestServer.await(match::isFinishing);
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // Bob is online; other tests' women may be too, and any of them may be picked.
            ScreenUi.await(screen, "（女 ");
            // Any online woman may be chosen. The call text is checked only when the peer got no
            // invite, and otherwise it must name bob.
            assertTrue(ScreenUi.text(screen).contains("正在呼叫" + bob.name + "（女 25岁），等待对方接听")
                    || bobPhone.last("call_invite") == null);
        }
    }

    @Test
    public void conditionMatchNeedsAgesAndSomeoneWhoFits() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        HallsTestServer.call("POST", "api/update/profile_v2", bob.auth, "{\"gender\":\"女\",\"age\":25}");
        try (Peer bobPhone = new Peer(bob)) {
            ChatActivityTest.login();
            BlindDateMatchActivity match = Robolectric.buildActivity(BlindDateMatchActivity.class,
                    new Intent(app, BlindDateMatchActivity.class).putExtra("mode", "condition")).setup().get();
            ScreenUi.tap(match, "发起速配");
            // Missing ages are refused before matching.
            ScreenUi.await(match, "请填写起始和结束年龄");
            ScreenUi.type(match, "起始年龄", "18");
            ScreenUi.type(match, "结束年龄", "20");
            ScreenUi.tap(match, "发起速配");
            // Bob is 25, outside 18 to 20, so no online user fits.
            ScreenUi.await(match, "速配失败：暂时没有符合条件的在线用户");
        }
    }

    @Test
    public void incomingCallRingsAndRefusalReachesTheCaller() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        try (Peer bobPhone = new Peer(bob)) {
            CallActivity screen = ring(bob, me);
            // The ring also started the call service, whose intent carries the caller in its
            // title.
            assertEquals(bob.name + " 来电", shadowOf(app).getNextStartedService().getStringExtra("title"));
            ScreenUi.tap(screen, "拒接");
            HallsTestServer.await(() -> bobPhone.last("call_rejected") != null);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void answeredCallTalksUntilHungUp() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        try (Peer bobPhone = new Peer(bob)) {
            CallActivity screen = ring(bob, me);
            ScreenUi.tap(screen, "接听");
            HallsTestServer.await(() -> bobPhone.last("call_accepted") != null);
            ScreenUi.await(screen, "与" + bob.name + "通话中");
            ScreenUi.tap(screen, "挂断");
            HallsTestServer.await(() -> bobPhone.last("call_hangup") != null);
        }
    }

    @Test
    public void chatCallRingsTheFriendAndEndsWhenRefused() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.login();
        try (Peer bobPhone = new Peer(bob)) {
            // The app's own chat socket must be open for the friend call to go out.
            ChatSocketManager.getInstance(app).connect();
            Intent open = new Intent(app, ChatActivity.class).putExtra("target_id", bob.id).putExtra("title", bob.name);
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
            chat.findViewById(R.id.btn_call).performClick();
            // Both the peer's invite and the chat's next activity must exist before the call
            // screen is built from it.
            HallsTestServer.await(() -> bobPhone.last("call_invite") != null && shadowOf(chat).peekNextStartedActivity() != null);
            CallActivity screen = ScreenUi.next(chat, CallActivity.class);
            ScreenUi.await(screen, "正在呼叫" + bob.name + "，等待对方接听");

            // Bob refuses over HTTP, using the call id from his invite, instead of from his
            // socket.
            HallsTestServer.call("POST", "api/call/answer", bob.auth,
                    "{\"call_id\":" + bobPhone.last("call_invite").get("call_id") + ",\"accept\":false}");
            HallsTestServer.await(screen::isFinishing);
        }
    }

    @Test
    public void answeringWithoutTheMicrophoneEndsTheCall() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User me = ChatActivityTest.login();
        try (Peer bobPhone = new Peer(bob)) {
            CallActivity screen = ring(bob, me);
            // Denied before answering, so answering has to ask for the permission.
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
            ScreenUi.tap(screen, "接听");
            // The user turns the permission request down.
            screen.onRequestPermissionsResult(2003, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
            ScreenUi.await(screen, "需要麦克风权限才能接听语音通话");
            assertTrue(screen.isFinishing());
        }
    }

    /** Connects the app's chat socket, has from call to, and opens the call screen that rings. */
    private CallActivity ring(ChatActivityTest.User from, ChatActivityTest.User to) throws Exception {
        ChatSocketManager.getInstance(app).connect();
        // The app's socket opens on another thread: until then the server answers "对方不在线".
        HallsTestServer.await(() -> invite(from, to).get("code").getAsInt() == 0);
        // The pushed call starts CallActivity asynchronously, so the test waits for its intent.
        HallsTestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ScreenUi.await(screen, from.name + "的来电");
        return screen;
    }

    /**
     * Wraps the call's checked exceptions in an AssertionError so invite can be used inside the
     * await lambda.
     */
    private static JsonObject invite(ChatActivityTest.User from, ChatActivityTest.User to) {
        try {
            return HallsTestServer.call("POST", "api/call/invite", from.auth, "{\"target_id\":" + to.id + "}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
