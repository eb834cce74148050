package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The broadcast socket that MainActivity starts: the stand-in rings a booked match at kick-off and
 * announces another player's room, PK challenge, red packet and moves in the mine on it; a second
 * connection on ws/broadcast-gw (the stand-in relays between them) pushes the rest, and the app
 * reminds, speaks, shows a banner or stays silent as its rules say.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastSoundClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebSocket server;

    /** A fresh process: the broadcast client and the sound singletons hold no earlier test's app. */
    @Before
    public void freshProcess() throws Exception {
        java.lang.reflect.Field client = BroadcastSoundClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        if (client.get(null) != null) ((BroadcastSoundClient) client.get(null)).stop();
        for (Class<?> single : new Class<?>[]{BroadcastSoundClient.class, SoundManager.class, BroadcastTts.class, TtsManager.class}) {
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void close() {
        if (server != null) server.close(1000, "");
        BroadcastSoundClient.getInstance(app).stop();
    }

    /** Logs in, opens the home screen (which starts the client) and joins its broadcast path. */
    private MainActivity open() throws Exception {
        String token = HallsTestServer.login().substring("Bearer ".length());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = new OkHttpClient().newWebSocket(new Request.Builder().url(HallsTestServer.get()
                .replaceFirst("^http", "ws") + "ws/broadcast-gw?token=" + token).build(), new WebSocketListener() { });
        return main;
    }

    /** Waits until the app's broadcast socket is open, then lets speech run on the device's engine. */
    private ShadowTextToSpeech listen() throws Exception {
        HallsTestServer.await(() -> ShadowLog.getLogsForTag("BroadcastSound").stream().anyMatch(l -> l.msg.contains("已连接")));
        TtsManager.getInstance(app).setEngine("");
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return speech;
    }

    /** Waits until something spoken holds text. */
    private static void heard(ShadowTextToSpeech speech, String text) throws InterruptedException {
        HallsTestServer.await(() -> speech.getSpokenTextList().stream().anyMatch(t -> t.contains(text)));
    }

    /** Waits for the banner that shows text, taps its 立即前往 and answers the screen that it opens. */
    private static Intent join(MainActivity main, String text) throws InterruptedException {
        ScreenUi.await(main, text);
        while (shadowOf(main).getNextStartedActivity() != null) { } // what the home screen started
        ScreenUi.tap(main, "立即前往");
        HallsTestServer.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Pushes the message until its effect shows: the app's socket may still be opening. */
    private void pushUntil(String message, BooleanSupplier seen) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!seen.getAsBoolean()) {
            assertTrue("no effect of " + message, System.currentTimeMillis() < end);
            server.send(message);
            for (int i = 0; i < 10 && !seen.getAsBoolean(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(30);
            }
        }
    }

    @Test
    public void aMatchBookedOnTheLivePageRingsAtKickOffUntilClosedFromTheNotificationAndIsListedAsReminded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ChatActivityTest.User me = ChatActivityTest.login();
        LiveScreensTest.member(me.id);
        HallsTestServer.call("POST", "api/update/profile_v2", me.auth, "{\"email\":\"fan@example.com\"}");
        // Kick-off is the end of the stand-in's minute: books a quarter of a minute before it.
        while (System.currentTimeMillis() / 1000 % 60 < 44 || System.currentTimeMillis() / 1000 % 60 > 48) Thread.sleep(200);
        LiveActivity live = LiveScreensTest.openLive();
        JsonObject match = null;
        for (JsonElement e : LiveScreensTest.matches(me.auth)) {
            if (match == null && e.getAsJsonObject().get("status").getAsString().equals("pending")) match = e.getAsJsonObject();
        }
        String kickoff = match.get("kickoffAt").getAsString();
        ScreenUi.tap(live, LiveActivity.formatKickoff(kickoff));
        ScreenUi.dialogTap("预约");
        HallsTestServer.await(() -> "预约成功，开赛提醒将发到 fan@example.com".equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        HallsTestServer.await(() -> shadowOf(notices).getNotification(1011) != null);

        Notification notice = shadowOf(notices).getNotification(1011);
        String text = "您预约的比赛开赛了：英超 红狮 vs 蓝鹰，开赛时间 " + kickoff;
        assertEquals("赛事开赛提醒：英超 红狮 vs 蓝鹰", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        assertTrue(LiveReminderAlert.isMusicPlaying());

        // The notification's "关闭" goes to CloseReceiver, which ends music, notification and dialog.
        assertEquals("关闭", notice.actions[0].title.toString());
        notice.actions[0].actionIntent.send();
        HallsTestServer.await(() -> shadowOf(notices).getNotification(1011) == null);
        assertFalse(dialog.isShowing());
        assertFalse(LiveReminderAlert.isMusicPlaying());
        ScreenUi.tap(live, "我的提醒");
        ScreenUi.awaitDialog("[已提醒] " + kickoff + "  英超 红狮 vs 蓝鹰");
    }

    @Test
    public void anotherPlayersRoomPkChallengeAndRedPacketAreSpokenWithABannerThatJoinsThem() throws Exception {
        String other = HallsTestServer.login();
        MainActivity main = open();
        ShadowTextToSpeech speech = listen();

        int room = HallsTestServer.call("POST", "api/game/doudizhu_room_open", other, "{\"base_score\":100,\"player_count\":3}")
                .getAsJsonObject("data").get("room_id").getAsInt();
        Intent table = join(main, "在斗地主发起了房间（" + room + "号房），快来一起玩！");
        assertEquals(DoudizhuTouchActivity.class.getName(), table.getComponent().getClassName());
        assertEquals(room, table.getIntExtra("room_id", 0));
        heard(speech, "在斗地主发起了房间");

        int match = HallsTestServer.call("POST", "api/game/pk_challenge", other, "{\"game_type\":\"tiger\",\"bet\":100}")
                .getAsJsonObject("data").get("match_id").getAsInt();
        Intent pk = join(main, "在老虎杠子鸡发起了挑战，对赌100银两，快来迎战！");
        assertEquals("tiger", pk.getStringExtra("type"));
        assertEquals(match, pk.getIntExtra("auto_join_match_id", 0));
        heard(speech, "在老虎杠子鸡发起了挑战，对赌一百银两");

        HallsTestServer.call("POST", "api/redpacket/send", other, "{\"total_amount\":1000,\"total_count\":3,\"mode\":2}");
        assertEquals(RedPacketActivity.class.getName(), join(main, "发的1000银两红包，共3份，快去抢！").getComponent().getClassName());
        heard(speech, "发的一千银两红包，共三份，快去抢！");
    }

    @Test
    public void anotherPlayersDigIsSpokenInTheMine() throws Exception {
        String other = HallsTestServer.login();
        open();
        ShadowTextToSpeech speech = listen();
        SceneGameActivity scene = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        SceneGameActivityTest.choose(scene, "寻宝挖矿");
        SceneGameActivityTest.choose(scene, "进入寻宝挖矿");
        HallsTestServer.call("POST", "api/mining/move", other, "{\"direction\":\"up\"}");
        for (int i = 0; i < 3; i++) HallsTestServer.call("POST", "api/mining/dig", other, "{}");
        heard(speech, "在x四y三挖走了金元宝，独得二千万银两！");
    }

    @Test
    public void giftsSpeakOnlyWhenTheModeAndTheCooldownAllow() throws Exception {
        open();
        TtsManager.getInstance(app).setEngine("");
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // "Only gifts to me": the all-server gift broadcast is muted, gifts to me still speak.
        Prefs.setGiftBroadcastMode(app, Prefs.GIFT_MODE_TO_ME);
        // Just after sending a gift oneself, a gift push without "self" is the echo of it.
        GiftSuppression.lastGiftCooldownUntil = System.currentTimeMillis() + 600000L;

        pushUntil("{\"type\":\"couple_gift_to_you\",\"self\":false,\"content\":\"甲送你一朵玫瑰\"}",
                () -> speech.getSpokenTextList().contains("甲送你一朵玫瑰"));
        server.send("{\"type\":\"couple_gift_to_you\",\"content\":\"乙送你一朵玫瑰\"}");
        server.send("{\"type\":\"couple_gift_to_you\",\"self\":true,\"content\":\"丙送你一朵玫瑰\"}");
        server.send("{\"type\":\"couple_gift_broadcast\",\"content\":\"丁送戊一朵玫瑰\"}");
        server.send("{\"type\":\"couple_gift_to_you\",\"self\":false,\"content\":\"己送你一朵玫瑰\"}");
        HallsTestServer.await(() -> speech.getSpokenTextList().contains("己送你一朵玫瑰"));
        for (String muted : new String[]{"乙送你一朵玫瑰", "丙送你一朵玫瑰", "丁送戊一朵玫瑰"}) {
            assertFalse(muted, speech.getSpokenTextList().contains(muted));
        }
    }
}
