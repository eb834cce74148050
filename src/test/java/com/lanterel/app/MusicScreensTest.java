/*
 * Exercises the audio screens of the leisure square under Robolectric: local music scanning and
 * playback with its notification, radio listening records, the sleep timer, audio book records and
 * the song-guessing game. Some screens are reached through openFromLeisureSquare, the way the
 * group menu opens them. Others are built directly after their stored records are seeded with
 * RadioHistory, AudioHistory and AudioProgressStore. Tests that need the server log in first
 * through HallsTestServer and poll with its await, while the sleep timer test moves the main
 * looper forward by hand.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The music world, radio and audio book screens of the group menu. */
@RunWith(RobolectricTestRunner.class)
public class MusicScreensTest {

    /**
     * Shortcut to the Robolectric application, used for the content resolver, notification,
     * service and permission shadows.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps label in the leisure square group menu that MainActivity opens (it wants a logged-in user). */
    private static <T extends Activity> T openFromLeisureSquare(String label, Class<T> type) throws Exception {
        // Each label pairs with the action code at the same index of actions, so the two arrays
        // must keep the same length and order.
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("title", "休闲广场")
                .putExtra("labels", new String[]{"音乐世界", "听书世界", "广播世界", "我爱猜歌名"})
                .putExtra("actions", new int[]{47, 48, 49, 50})).setup().get();
        ScreenUi.tap(group, label);
        return ScreenUi.next(group, type);
    }

    @Test
    public void scannedLocalSongPlaysInTheForegroundAndThePauseActionOfItsNotificationPausesIt() throws Exception {
        // A song on the phone, as the media store lists it.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, "qingtian.mp3");
        row.put(MediaStore.Audio.Media.TITLE, "晴天");
        row.put(MediaStore.Audio.Media.DURATION, 269000);
        row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Inserting into the external audio table yields a row whose stored file path is read back
        // below.
        Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        // The path stored for the row is read so that a real file can be put there for the scan to
        // find.
        try (Cursor c = app().getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        new File(path).getParentFile().mkdirs();
        // ShadowMediaPlayer does not read these bytes; the MediaInfo below gives it a 269000 ms
        // length and no preparation delay for that path.
        Files.write(new File(path).toPath(), new byte[2048]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(269000, 0));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);

        HallsTestServer.login();
        MusicWorldActivity activity = openFromLeisureSquare("音乐世界", MusicWorldActivity.class);
        ScreenUi.tap(activity, "本地音乐");
        ScreenUi.tap(activity, "扫描本机音乐");
        // The scan reports one new song and one in the library, which is the row inserted above.
        ScreenUi.await(activity, "扫描完成：新收入 1 首，曲库共 1 首");
        ScreenUi.tap(activity, "晴天");
        HallsTestServer.await(() -> "正在播放 晴天".equals(((TextView) activity.findViewById(R.id.statusText)).getText().toString()));

        // Waits for a notification under PlaybackService's id, which appears once playback moves
        // to the foreground service.
        HallsTestServer.await(() -> shadowOf(app().getSystemService(NotificationManager.class)).getNotification(PlaybackService.NOTIFICATION_ID) != null);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given a start command before its foreground notification is
        // read.
        PlaybackService service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("晴天", shown.extras.getString(Notification.EXTRA_TITLE));

        // The notification's pause button goes to MediaControlReceiver.
        shown.actions[1].actionIntent.send();
        HallsTestServer.await(() -> "已暂停".equals(((TextView) activity.findViewById(R.id.statusText)).getText().toString()));
        assertFalse(MusicPlayer.getInstance(activity).isPlaying());
    }

    @Test
    public void radioRecordsMarkReplaysAndALongPressDeletesOne() throws Exception {
        // Seeds one listening record before the screen opens; the list then shows it marked （回听）.
        RadioHistory.saveItem(app(), "经典音乐广播", "qingting", false, "programs", "", Collections.singletonList("http://127.0.0.1/r.m3u8"));
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        ScreenUi.tap(activity, "收听记录");
        ScreenUi.await(activity, "经典音乐广播（回听）");

        ListView list = activity.findViewById(R.id.radio_list_view);
        // The long-press listener is called directly for position 0, the only saved record, as a
        // real long press on that row would do.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ScreenUi.awaitDialog("把「经典音乐广播」从收听记录里删掉？");
        ScreenUi.dialogTap("删除");
        // After the delete, the list falls back to its empty message, and the stored records are
        // empty as well.
        ScreenUi.await(activity, "收听记录还是空的：播过的电台和回听节目都会记在这里");
        assertTrue(RadioHistory.loadItems(activity).isEmpty());
    }

    /** Taps a screen's sleep timer button and confirms the minutes in its dialog. */
    private static void setSleepTimer(View button, String minutes) throws InterruptedException {
        // The dialog asks how many minutes until playback stops, and minutes is typed into it as
        // text.
        button.performClick();
        ScreenUi.awaitDialog("多少分钟后停止播放？");
        ScreenUi.dialogType(minutes);
        ScreenUi.dialogTap("确定");
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        setSleepTimer(activity.findViewById(R.id.radio_sleep_btn), "1");
        // A one-minute timer is confirmed at once by a toast.
        assertEquals("将在 1 分钟后停止播放", ShadowToast.getTextOfLatestToast());

        // Moving the main looper 61 seconds forward runs the timer's one-minute callback without
        // any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("定时时间到，已停止播放", ShadowToast.getTextOfLatestToast());
        HallsTestServer.await(() -> "已停止".equals(((TextView) activity.findViewById(R.id.radio_now_playing_view)).getText().toString()));
    }

    @Test
    public void sleepTimerRefusesZeroMinutes() throws Exception {
        AudioBookActivity activity = Robolectric.buildActivity(AudioBookActivity.class).setup().get();
        // On the audio book screen, audio_more opens the same sleep timer dialog.
        setSleepTimer(activity.findViewById(R.id.audio_more), "0");
        assertEquals("请输入有效的分钟数", ShadowToast.getTextOfLatestToast());
        // Zero minutes is refused with a toast and starts no timer.
        assertFalse(SleepTimer.isTimerRunning());
    }

    @Test
    public void audioBookRecordsShowEachBookOnceWithTheEpisodeLastHeard() throws Exception {
        // Two history entries for book A1 are stored, and then a saved progress on episode 5 of
        // the same book.
        AudioHistory.addToHistory(app(), "ximalaya", "喜马拉雅", "A1", "三体", "F3", "第3集");
        AudioHistory.addToHistory(app(), "ximalaya", "喜马拉雅", "A1", "三体", "F4", "第4集");
        AudioProgressStore.saveProgress(app(), "ximalaya", "A1", "F5", "第5集", -1);
        AudioBookActivity activity = Robolectric.buildActivity(AudioBookActivity.class).setup().get();
        ScreenUi.tap(activity, "收听记录");

        // The record shows the book and takes 上次 from the saved progress, episode 5, rather than
        // from the later history entry, episode 4.
        ScreenUi.await(activity, "三体（喜马拉雅），上次：第5集");
        String shown = ScreenUi.text(activity);
        // indexOf equals lastIndexOf only when the label appears once, so a book listed twice
        // fails here.
        assertEquals(shown, shown.indexOf("三体（喜马拉雅）"), shown.lastIndexOf("三体（喜马拉雅）"));
    }

    @Test
    public void guessSongRoundsAreJudgedAndARightAnswerIsPaidUntilTheDaysRoundsAreUsed() throws Exception {
        HallsTestServer.login();
        GuessSongActivity activity = openFromLeisureSquare("我爱猜歌名", GuessSongActivity.class);
        // A fresh day shows 0 of 10 rounds, a 50-silver prize and the 10000 starting balance.
        ScreenUi.await(activity, "今日已猜 0/10 局  答对奖 50 银两  银两余额 10000");
        ScreenUi.tap(activity, "开始猜歌名");
        // The song is drawn at random: the first option is picked until it is right or the day's ten rounds are used.
        for (int round = 1; round <= 10; round++) {
            // The dialog from before the tap is kept, so the wait accepts only the answer dialog
            // that this round opens.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            ScreenUi.await(activity, "选项一：");
            ScreenUi.tap(activity, "选项一：");
            HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
            String said = ScreenUi.dialogText();
            if (said.startsWith("答对了")) {
                assertTrue(said, said.contains("回答正确！\n正确答案："));
                // A right answer pays 50, so 10000 + 50 = 10050, and the round count shows how
                // many rounds it took.
                assertTrue(said, said.contains("获得银两 +50  当前余额 10050"));
                ScreenUi.await(activity, "今日已猜 " + round + "/10 局  答对奖 50 银两  银两余额 10050");
                return;
            }
            // A wrong answer costs nothing, so the balance stays at 10000 through every miss.
            assertTrue(said, said.contains("回答错误。\n正确答案：") && said.contains("不扣银两，再接再厉"));
            ScreenUi.dialogTap("继续猜歌");
        }
        // After ten misses the screen says the day's rounds are used up, and the count stands at
        // 10/10.
        ScreenUi.await(activity, "今日猜歌次数已用完，明天再来");
        ScreenUi.await(activity, "今日已猜 10/10 局  答对奖 50 银两  银两余额 10000");
    }

    @Test
    public void guessSongWithoutLoginAsksToLogInAndCloses() {
        // This test never logs in, so the screen asks for a login and finishes itself.
        GuessSongActivity activity = Robolectric.buildActivity(GuessSongActivity.class).setup().get();
        assertEquals("未登录，请先登录", HallsTestServer.toast(activity));
        assertTrue(activity.isFinishing());
    }
}
