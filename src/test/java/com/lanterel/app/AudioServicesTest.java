/*
 * Drives the app's audio paths under Robolectric and checks the results through HallsTestServer's
 * HTTP API. A broadcast to the app's NOVEL_ALOUD receiver is turned into the started-service
 * intent, and that intent is fed to NovelEarnService so it runs as Android would. The tests then
 * read the foreground or posted notification, the latest toast, whether the service stopped
 * itself, and the silver balance. The same pattern covers the NOVEL_READ chapter reward,
 * LivePlaybackService's reopen intent, and CheckVoiceData's answer to the framework's voice data
 * check.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanterel.app.tts.CheckVoiceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The novel read-aloud and reading receivers, the earn and live playback services, and the TTS data check. */
@RunWith(RobolectricTestRunner.class)
public class AudioServicesTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the reader's broadcast and runs the service that the receiver started, as Android would. */
    private static NovelEarnService aloud(int state) {
        // Flags 0 and start id 1; get() returns the service after onStartCommand has run on the
        // receiver's intent.
        return Robolectric.buildService(NovelEarnService.class, started(state)).create().startCommand(0, 1).get();
    }

    /** Sends the reader's broadcast; returns the intent that NovelAloudReceiver started the earn service with. */
    private static Intent started(int state) {
        return started(state, "三体");
    }

    private static Intent started(int state, String title) {
        // setPackage makes the broadcast explicit, so the receiver declared in this package gets
        // it. The tests pass state 1 to play, 3 to pause and 2 to stop.
        app().sendBroadcast(new Intent("com.lanterel.app.action.NOVEL_ALOUD").setPackage(app().getPackageName())
                .putExtra("state", state).putExtra("title", title));
        // The receiver runs on the main looper, so it must be drained before the started-service
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService pops one intent from the queue, so each call to this helper must
        // match exactly one broadcast.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NovelEarnService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Listening that the user did earlier today, reported as the service reports it. */
    private static void listenedBefore(String auth, int seconds) throws Exception {
        // Book id 0 with one heartbeat of the given seconds, then a stop, so that time counts
        // against today's free listening before the service starts.
        JsonObject start = HallsTestServer.call("POST", "api/novel/listen_start", auth, "{\"book_id\":0}");
        String session = start.getAsJsonObject("data").get("session_id").getAsString();
        HallsTestServer.call("POST", "api/novel/listen_heartbeat", auth, "{\"session_id\":" + session + ",\"playing\":1,\"played_seconds\":" + seconds + "}");
        HallsTestServer.call("POST", "api/novel/listen_stop", auth, "{\"session_id\":" + session + "}");
    }

    @Test
    public void readAloudStartRunsTheEarnServiceWhichWarnsWhenFreeListeningRunsOut() throws Exception {
        HallsTestServer.sameDay(30); // the free listening is the day's
        String auth = HallsTestServer.login();
        // Leaves 150 of the 1800 free seconds, which the toast reports as 2 minutes.
        listenedBefore(auth, 1800 - 150);
        NovelEarnService service = aloud(1);

        // The service puts itself in the foreground on start, so the last foreground notification
        // carries the title sent in the broadcast.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在朗读 · 三体", shown.extras.getString(Notification.EXTRA_TEXT));
        HallsTestServer.await(() -> "免费畅听还剩 2 分钟，开通会员可无限畅听".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pausingShowsPausedInTheNotificationAndStoppingEndsTheService() throws Exception {
        HallsTestServer.login();
        ServiceController<NovelEarnService> service = Robolectric.buildService(NovelEarnService.class, started(1)).create().startCommand(0, 1);
        HallsTestServer.settle(); // the session starts, then its first heartbeat
        HallsTestServer.settle();

        // withIntent swaps the intent the controller delivers; start id 2 marks a second command
        // to the same running service.
        service.withIntent(started(3)).startCommand(0, 2);
        // After the first start, the paused state is posted under notification id 4099 rather than
        // through startForeground, so it is read from NotificationManager.
        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4099);
        assertEquals("已暂停 · 三体", shown.extras.getString(Notification.EXTRA_TEXT));
        service.withIntent(started(2)).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void readingAnotherBookAloudWhilePlayingShowsItsTitle() throws Exception {
        HallsTestServer.login();
        ServiceController<NovelEarnService> service = Robolectric.buildService(NovelEarnService.class, started(1)).create().startCommand(0, 1);
        HallsTestServer.settle(); // the session starts, then its first heartbeat
        HallsTestServer.settle();

        // A play command with a new title while already playing only updates the notification
        // text.
        service.withIntent(started(1, "球状闪电")).startCommand(0, 2);
        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4099);
        assertEquals("正在朗读 · 球状闪电", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void listeningIsCountedAndStopsWithTheQuotaNoticeWhenTheFreeTimeIsUsedUp() throws Exception {
        HallsTestServer.sameDay(30); // the free listening is the day's
        String auth = HallsTestServer.login();
        // One free second is left; the toast still reports 1 minute.
        listenedBefore(auth, 1800 - 1);
        NovelEarnService service = aloud(1);
        HallsTestServer.await(() -> "免费畅听还剩 1 分钟，开通会员可无限畅听".equals(ShadowToast.getTextOfLatestToast()));
        // More than one second of wall-clock time must pass, or the next heartbeat would not count
        // the remaining second.
        Thread.sleep(1100);
        // The reader goes on playing: the next beat counts the second that was left.
        service.onStartCommand(started(1), 0, 2);

        HallsTestServer.await(() -> shadowOf(service).isStoppedBySelf());
        Intent notice = shadowOf(app()).getNextStartedActivity();
        assertEquals(NovelQuotaActivity.class.getName(), notice.getComponent().getClassName());
        // The quota screen receives the daily allowance in seconds and shows it as 30 minutes.
        assertEquals(1800, notice.getIntExtra("daily", 0));
        Robolectric.buildActivity(NovelQuotaActivity.class, notice).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("你今天已免费畅听 30 分钟。"));
        // Two silver a full minute of listening.
        assertEquals(10060, HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("silver_balance").getAsInt());
    }

    @Test
    public void readAloudWithoutALoginAsksForALoginAndStops() throws Exception {
        // Makes sure the server is up without logging in.
        HallsTestServer.get();
        // With no saved session, the service's listen start fails and the service stops itself
        // after the toast.
        Prefs.clearSession(app());
        NovelEarnService service = aloud(1);

        HallsTestServer.await(() -> "听书服务未能开始（请先登录后再试）".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leavingAChapterAfterReadingItClaimsTheReward() throws Exception {
        String auth = HallsTestServer.login();
        // The reader's chapter broadcasts, which NovelReadReceiver hands to NovelReadTracker.
        Intent read = new Intent("com.lanterel.app.action.NOVEL_READ").setPackage(app().getPackageName())
                .putExtra("title", "三体").putExtra("author", "刘慈欣").putExtra("chapter_index", 3);
        app().sendBroadcast(read);
        shadowOf(Looper.getMainLooper()).idle();
        // The tracker counts wall-clock time and drops chapters read under 3 s.
        Thread.sleep(3100);
        // new Intent(read) copies the action, package and extras; only exit=true is added, so the
        // tracker sees the same chapter closing.
        app().sendBroadcast(new Intent(read).putExtra("exit", true));

        HallsTestServer.await(() -> "看小说奖励获得 20 银两".equals(ShadowToast.getTextOfLatestToast()));
        // 10000 + the 20-silver chapter reward = 10020.
        assertEquals(10020, HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("silver_balance").getAsInt());
    }

    @Test
    public void livePlaybackNotificationReopensThePlayerWithTheMatch() {
        // The notification shows notif_title, while title is what travels on to the player.
        Intent start = new Intent(app(), LivePlaybackService.class).putExtra("notif_title", "决赛").putExtra("title", "决赛");
        LivePlaybackService service = Robolectric.buildService(LivePlaybackService.class, start).create().startCommand(0, 1).get();

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("决赛", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent exposes the intent wrapped in the notification's PendingIntent, without
        // sending it.
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LivePlayerActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("决赛", reopen.getStringExtra("title"));
    }

    @Test
    public void ttsDataCheckOfTheFrameworkIsAnsweredAsReady() {
        Intent check = new Intent("android.speech.tts.engine.CHECK_TTS_DATA").setPackage(app().getPackageName());
        // Resolving the framework's check action against this package confirms the manifest routes
        // it to CheckVoiceData.
        ResolveInfo found = app().getPackageManager().resolveActivity(check, 0);
        assertEquals(CheckVoiceData.class.getName(), found.activityInfo.name);

        Activity activity = Robolectric.buildActivity(CheckVoiceData.class, check).setup().get();
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(activity).getResultCode());
        // String.valueOf of a one-element ArrayList prints it in brackets, so exactly one voice,
        // zho-CHN, is reported.
        assertEquals("[zho-CHN]", String.valueOf(shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES)));
        // The activity finishes right after setting its result, as the check protocol expects.
        assertTrue(activity.isFinishing());
    }
}
