package com.lanterel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.lanterel.app.api.ApiClient;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * What the stand-in pushes when another player acts: the partner hears the couple form and its
 * gifts, every other player hears the gift, a friend's login is announced, and a login on another
 * device or a password reset sends the first device back to 账号下线.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNoticesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowTextToSpeech speech;

    /** A fresh process: no socket, sound or speech singleton of an earlier test, no kick handled yet. */
    @Before
    public void freshProcess() throws Exception {
        ChatSocketManager.getInstance(app).disconnect();
        BroadcastSoundClient.getInstance(app).stop();
        for (Class<?> single : new Class<?>[]{ChatSocketManager.class, BroadcastSoundClient.class, SoundManager.class, BroadcastTts.class, TtsManager.class}) {
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ConnectionEpochs.resetHandling();
    }

    @After
    public void close() {
        ChatSocketManager.getInstance(app).disconnect();
        BroadcastSoundClient.getInstance(app).stop();
    }

    /** The app's speech, ready to be listened to. */
    private void listen() {
        TtsManager.getInstance(app).setEngine("");
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The app's chat socket, as ChatPushService opens it after a login. */
    private void chatSocket(ChatActivityTest.User me) throws Exception {
        Robolectric.buildService(ChatPushService.class).create().startCommand(0, 1);
        HallsTestServer.awaitOnline(me.auth, me.id);
    }

    /** Speech turns the digits of the players' names into words, so the names are matched loosely. */
    private void awaitSpoken(String regex) throws InterruptedException {
        HallsTestServer.await(() -> speech.getSpokenTextList().stream().anyMatch(s -> s.matches(regex)));
    }

    /** Another player's phone: a chat socket of its own, opened until the stand-in shows him online. */
    private static WebSocket phone(ChatActivityTest.User user) throws Exception {
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url(HallsTestServer.get().replaceFirst("^http", "ws")
                + "ws/chat-gw?token=" + user.auth.substring("Bearer ".length())).build(), new WebSocketListener() { });
        HallsTestServer.awaitOnline(user.auth, user.id);
        return ws;
    }

    private static void couple(ChatActivityTest.User from, ChatActivityTest.User to) throws Exception {
        HallsTestServer.call("POST", "api/couple/apply", from.auth, "{\"target_uid\":" + to.id + "}");
        int id = HallsTestServer.call("GET", "api/couple/applications", to.auth, "").getAsJsonObject("data")
                .getAsJsonArray("received").get(0).getAsJsonObject().get("id").getAsInt();
        HallsTestServer.call("POST", "api/couple/respond", to.auth, "{\"application_id\":" + id + ",\"action\":\"accept\"}");
    }

    private static void rose(ChatActivityTest.User from) throws Exception {
        HallsTestServer.call("POST", "api/couple/gift_buy", from.auth, "{\"gift_id\":1,\"count\":1}");
        HallsTestServer.call("POST", "api/couple/gift_send", from.auth, "{\"gift_id\":1,\"count\":1}");
    }

    @Test
    public void thePartnerHearsTheCoupleFormAndItsGift() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User alice = ChatActivityTest.login();
        chatSocket(alice);
        Robolectric.buildActivity(CoupleParkActivity.class).setup(); // the app in front
        listen();
        couple(alice, bob);
        awaitSpoken("hall.* 同意了你的情侣申请，你们已结为情侣");
        rose(bob);
        awaitSpoken("hall.* 送给你 玫瑰花 ×.*");
    }

    /** By a player who chose to hear every gift. */
    @Test
    public void everyOtherPlayerHearsACoupleGift() throws Exception {
        ChatActivityTest.User a = ChatActivityTest.login();
        ChatActivityTest.User b = ChatActivityTest.login();
        couple(a, b);
        chatSocket(ChatActivityTest.login());
        Robolectric.buildActivity(CoupleParkActivity.class).setup();
        Prefs.setGiftBroadcastMode(app, Prefs.GIFT_MODE_ALL); // a new install hears only gifts to itself
        listen();
        rose(a);
        awaitSpoken("hall.* 送给 hall.* 玫瑰花 ×.*");
    }

    /** A friend's login is announced; a stranger's is not. */
    @Test
    public void aFriendComingOnlineIsAnnounced() throws Exception {
        ChatActivityTest.User bob = ChatActivityTest.login();
        ChatActivityTest.User carol = ChatActivityTest.login();
        ChatActivityTest.User alice = ChatActivityTest.login();
        ChatListFragmentTest.befriend(bob, alice);
        chatSocket(alice);
        listen();
        WebSocket stranger = phone(carol);
        WebSocket friend = phone(bob);
        awaitSpoken(bob.name + "上线了");
        assertFalse(speech.getSpokenTextList().contains(carol.name + "上线了"));
        stranger.close(1000, "");
        friend.close(1000, "");
    }

    /**
     * Logged in on the login screen (password and refresh token kept), the home screen in front with
     * its sockets and session checks: a socket's "kicked" is honoured (the app's kick log says HANDLE),
     * not dropped as stale and left to the 409 of a later request.
     */
    @Test
    public void aLoginOnAnotherDeviceShowsAccountOfflineOnTheFirst() throws Exception {
        ChatActivityTest.User alice = ChatActivityTest.login();
        java.io.File kicks = new java.io.File(app.getExternalFilesDir(null), "kaixin_kick.log");
        kicks.delete();
        android.app.Activity login = Robolectric.buildActivity(LoginActivity.class,
                new android.content.Intent(app, LoginActivity.class).putExtra("session_lost", true)).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.et_username)).setText(alice.name);
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText("pw123456");
        login.findViewById(R.id.btn_login).performClick();
        ScreenUi.awaitDialog("我已阅读并同意");
        ScreenUi.dialogTap("我已阅读并同意");
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ScreenUi.await(home.get(), "玩家：" + alice.name);
        HallsTestServer.awaitOnline("Bearer " + Prefs.getToken(app), alice.id);
        HallsTestServer.call("POST", "api/auth/login", "", "{\"username\":\"" + alice.name
                + "\",\"password\":\"pw123456\",\"device_id\":\"另一台手机\"}");
        HallsTestServer.await(() -> Prefs.getToken(app).isEmpty());
        String log = new String(java.nio.file.Files.readAllBytes(kicks.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(log, log.contains("HANDLE "));
        home.pause().stop().destroy();
        WorldWebSocket.getInstance(app).disconnect();
        assertOffline("您的账号已在其他设备登录，您已被挤下线");
    }

    /** The old token is refused on the app's next request (409), which SignInterceptor reads as a kick. */
    @Test
    public void aPasswordResetElsewhereEndsTheOldSession() throws Exception {
        ChatActivityTest.User alice = ChatActivityTest.login();
        String phone = alice.name.substring("hall".length());
        HallsTestServer.call("POST", "api/sms/send", "", "{\"phone\":\"" + phone + "\"}");
        @SuppressWarnings("unchecked")
        String code = ((java.util.function.Function<String, String>) System.getProperties().get("lanterel.server.sms")).apply(phone);
        HallsTestServer.call("POST", "api/auth/reset-password", "", "{\"phone\":\"" + phone
                + "\",\"sms_code\":\"" + code + "\",\"new_password\":\"newpw888\"}");
        Robolectric.buildActivity(DailyCheckinActivity.class).setup();
        HallsTestServer.await(() -> Prefs.getToken(app).isEmpty());
        assertOffline("您的密码已被修改，请用新密码重新登录。");
    }

    /**
     * A 401 that healing can't mend reaches the caller with its body: from a server whose signature
     * check refuses every request, after a silent re-login with the saved password, and once no
     * password is saved.
     */
    @Test
    public void aRefusalThatHealingCannotMendReachesTheCallerWhole() throws Exception {
        ChatActivityTest.login();
        Prefs.savePassword(app, "pw123456");
        HttpServer refusing = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> {
            byte[] body = "{\"message\":\"签名校验失败\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            x.sendResponseHeaders(401, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        refusing.start();
        Request me = new Request.Builder().url("http://127.0.0.1:" + refusing.getAddress().getPort() + "/api/me").build();
        try (Response relogged = ApiClient.okHttpClient().newCall(me).execute()) {
            assertTrue(relogged.body().string().contains("签名校验失败"));
        }
        Prefs.clearPassword(app);
        try (Response unhealed = ApiClient.okHttpClient().newCall(me).execute()) {
            assertTrue(unhealed.body().string().contains("签名校验失败"));
        } finally {
            refusing.stop(0);
        }
    }

    /** The login screen, opened after the kick, says why. */
    private void assertOffline(String why) throws InterruptedException {
        Robolectric.buildActivity(LoginActivity.class).setup();
        ScreenUi.awaitDialog("账号下线");
        assertTrue(ScreenUi.dialogText(), ScreenUi.dialogText().contains(why));
    }
}
