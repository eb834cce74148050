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
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The broadcast socket that MainActivity starts: a second connection on ws/broadcast-gw (the
 * stand-in relays between them) pushes what the game server would, and the app reminds, speaks or
 * stays silent as its rules say.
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
    private void open() throws Exception {
        String token = HallsTestServer.login().substring("Bearer ".length());
        Robolectric.buildActivity(MainActivity.class).setup();
        server = new OkHttpClient().newWebSocket(new Request.Builder().url(HallsTestServer.get()
                .replaceFirst("^http", "ws") + "ws/broadcast-gw?token=" + token).build(), new WebSocketListener() { });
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
    public void liveReminderRingsNotifiesAndShowsUntilClosedFromTheNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        open();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        pushUntil("{\"type\":\"live_reminder\",\"data\":{\"matchKey\":\"m" + System.nanoTime()
                + "\",\"league\":\"中超\",\"home\":\"上海\",\"away\":\"北京\",\"kickoffAt\":\"19:35\"}}",
                () -> shadowOf(notices).getNotification(1011) != null);

        Notification notice = shadowOf(notices).getNotification(1011);
        String text = "您预约的比赛即将开赛：中超 上海 vs 北京，开赛时间 19:35";
        assertEquals("赛事开赛提醒：中超 上海 vs 北京", notice.extras.getString(Notification.EXTRA_TITLE));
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
