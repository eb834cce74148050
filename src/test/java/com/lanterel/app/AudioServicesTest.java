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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanterel.app.tts.CheckVoiceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The novel read-aloud and reading receivers, the earn and live playback services, and the TTS data check. */
@RunWith(RobolectricTestRunner.class)
public class AudioServicesTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the reader's broadcast and runs the service that the receiver started, as Android would. */
    private static NovelEarnService aloud(int state) {
        return Robolectric.buildService(NovelEarnService.class, started(state)).create().startCommand(0, 1).get();
    }

    /** Sends the reader's broadcast; returns the intent that NovelAloudReceiver started the earn service with. */
    private static Intent started(int state) {
        app().sendBroadcast(new Intent("com.lanterel.app.action.NOVEL_ALOUD").setPackage(app().getPackageName())
                .putExtra("state", state).putExtra("title", "三体"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NovelEarnService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** How many listening heartbeats the server has had from this user. */
    private static int heartbeats(String auth) {
        try {
            JsonObject state = HallsTestServer.call("GET", "api/novel/state", auth, "").getAsJsonObject("data");
            int n = 0;
            for (JsonElement r : state.getAsJsonArray("records")) if (r.getAsJsonObject().has("played_seconds")) n++;
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readAloudStartRunsTheEarnServiceWhichWarnsWhenFreeListeningRunsOut() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/novel/seed", auth,
                "{\"session_id\":7,\"is_paid\":false,\"free_remaining_seconds\":150}");
        NovelEarnService service = aloud(1);

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在朗读 · 三体", shown.extras.getString(Notification.EXTRA_TEXT));
        HallsTestServer.await(() -> "免费畅听还剩 2 分钟，开通会员可无限畅听".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pausingShowsPausedInTheNotificationAndStoppingEndsTheService() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/novel/seed", auth, "{\"session_id\":9,\"is_paid\":true}");
        ServiceController<NovelEarnService> service = Robolectric.buildService(NovelEarnService.class, started(1)).create().startCommand(0, 1);
        HallsTestServer.await(() -> heartbeats(auth) > 0);

        service.withIntent(started(3)).startCommand(0, 2);
        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4099);
        assertEquals("已暂停 · 三体", shown.extras.getString(Notification.EXTRA_TEXT));
        service.withIntent(started(2)).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void usedUpFreeQuotaOpensTheQuotaNotice() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/novel/seed", auth,
                "{\"session_id\":8,\"free_daily_seconds\":1800,\"free_quota_reached\":true}");
        NovelEarnService service = aloud(1);

        HallsTestServer.await(() -> shadowOf(service).isStoppedBySelf());
        Intent notice = shadowOf(app()).getNextStartedActivity();
        assertEquals(NovelQuotaActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(1800, notice.getIntExtra("daily", 0));
    }

    @Test
    public void readAloudThatTheServerOpensNoSessionForSaysItCouldNotStart() throws Exception {
        HallsTestServer.login();
        NovelEarnService service = aloud(1);

        HallsTestServer.await(() -> "听书服务未能开始（请先登录后再试）".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leavingAChapterAfterReadingItClaimsTheReward() throws Exception {
        String auth = HallsTestServer.login();
        HallsTestServer.call("POST", "api/novel/seed", auth, "{\"awarded\":20}");
        // The reader's chapter broadcasts, which NovelReadReceiver hands to NovelReadTracker.
        Intent read = new Intent("com.lanterel.app.action.NOVEL_READ").setPackage(app().getPackageName())
                .putExtra("title", "三体").putExtra("author", "刘慈欣").putExtra("chapter_index", 3);
        app().sendBroadcast(read);
        shadowOf(Looper.getMainLooper()).idle();
        // The tracker counts wall-clock time and drops chapters read under 3 s.
        Thread.sleep(3100);
        app().sendBroadcast(new Intent(read).putExtra("exit", true));

        HallsTestServer.await(() -> "看小说奖励获得 20 银两".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void livePlaybackNotificationReopensThePlayerWithTheMatch() {
        Intent start = new Intent(app(), LivePlaybackService.class).putExtra("notif_title", "决赛").putExtra("title", "决赛");
        LivePlaybackService service = Robolectric.buildService(LivePlaybackService.class, start).create().startCommand(0, 1).get();

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("决赛", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LivePlayerActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("决赛", reopen.getStringExtra("title"));
    }

    @Test
    public void ttsDataCheckOfTheFrameworkIsAnsweredAsReady() {
        Intent check = new Intent("android.speech.tts.engine.CHECK_TTS_DATA").setPackage(app().getPackageName());
        ResolveInfo found = app().getPackageManager().resolveActivity(check, 0);
        assertEquals(CheckVoiceData.class.getName(), found.activityInfo.name);

        Activity activity = Robolectric.buildActivity(CheckVoiceData.class, check).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
