/*
 * Plays the scene games screen the way a screen-reader user does. Menu rows are activated by
 * accessibility clicks, and the games are driven by touches, swipes and long presses sent to the
 * activity while the main looper's clock is advanced. Results are checked against the screen text,
 * the spoken lines held by the TTS shadow, the silver balance read from the server, and private
 * fields read by reflection. Some tests swap the activity's apiService for one whose OkHttp client
 * records each body posted to api/scene/action, so the cuts, quits and elapsed times sent can be
 * inspected. Rounds with random outcomes are retried a bounded number of times until they show the
 * case under test.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanterel.app.api.ApiClient;
import com.lanterel.app.api.ApiService;

import okhttp3.OkHttpClient;
import okio.Buffer;
import retrofit2.Retrofit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The scene games screen: spoken menus, mining, fishing, hunting, racing and fruit cutting against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SceneGameActivityTest {

    /** Activates the menu row that starts with text, as a screen reader's double tap does. */
    static void choose(Activity a, String text) throws InterruptedException {
        // Waits for the text first, so a menu that loads from the server is built before the row
        // is searched for.
        ScreenUi.await(a, text);
        View row = row(a.getWindow().getDecorView(), text);
        if (row == null) throw new AssertionError("no menu row " + text + " in\n" + ScreenUi.text(a));
        // An accessibility click is sent instead of performClick, so the row's screen-reader
        // handling runs; the looper is then idled to apply whatever it posts.
        row.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(View v, String text) {
        // A row is a TextView whose parent sits directly in a ScrollView and whose text starts
        // with the prefix; the search is depth-first, so the first such row in view order wins.
        if (v instanceof TextView && v.getParent() != null && v.getParent().getParent() instanceof ScrollView
                && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger goes down at (x, y0), is held for holdMs and lifts at (x, y1). */
    /** Opens 开心切水果 and starts a round. */
    private static SceneGameActivity fruitRound() throws Exception {
        // Each call builds a fresh screen, so a retried round starts again from the top menu.
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "开心切水果");
        choose(a, "开始切水果");
        ScreenUi.await(a, "开局成功，本局共6个水果，切完就结算。");
        return a;
    }

    private static void touch(Activity a, float x, float y0, float y1, long holdMs) {
        // The same down time goes into both events, so they form one gesture, and the hold runs on
        // the looper clock between them.
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        long up = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick upward swipe from y0 to y1, with one move on the way. */
    private static void swipe(Activity a, float x, float y0, float y1) {
        // Down, move and up carry times 50 and 100 ms apart but are dispatched without idling in
        // between, so the gesture ends before anything it posts runs.
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMineIsProbedWalkedAndItsTreasureDugUpAndPaid() throws Exception {
        String auth = HallsTestServer.login();
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "寻宝挖矿");
        // The mine opens at x4y4 with a hint that treasure lies one cell up.
        ScreenUi.await(a, "x4y4。往上1格有宝贝的动静。");
        choose(a, "进入寻宝挖矿");
        // Dragging from y 300 up to y 150 over 100 ms moves one cell up, to x4y3.
        touch(a, 150, 300, 150, 100);
        ScreenUi.await(a, "x4y3。");
        for (String left : new String[]{"还剩2下就能挖走", "还剩1下就能挖走", "独得20000000银两"}) {
            // Each short tap in place digs once, and the third brings up the treasure.
            touch(a, 150, 200, 200, 50);
            ScreenUi.await(a, left);
        }
        // Three digs at 1000 each plus the treasure: 10000 − 3000 + 20000000 = 20007000.
        assertEquals(10000 - 3 * 1000 + 20000000, DailyTaskListActivityTest.silver(auth));
    }

    /** The round's result as the screen shows it, and the wallet moved by the price it names (or not at all). */
    private static void paidAsShown(Activity a, String auth, String won) throws Exception {
        // Looks for a line such as 钓到了 followed by the catch's name and 卖得 N 银两; when none is
        // found, nothing was sold and the balance must stay at 10000.
        Matcher m = Pattern.compile(won + "\\S+，卖得 (\\d+) 银两").matcher(ScreenUi.text(a));
        assertEquals(10000 + (m.find() ? Long.parseLong(m.group(1)) : 0), DailyTaskListActivityTest.silver(auth));
    }

    @Test
    public void aFishIsCastReeledAndReleasedAndTheBaitCounted() throws Exception {
        String auth = HallsTestServer.login();
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "开心钓鱼");
        choose(a, "开始游戏，当前共有5份鱼饵");
        ScreenUi.await(a, "现有5份鱼饵");

        // A short tap casts, 3100 ms on the looper clock lets a bite come, and a one-second hold
        // reels in.
        touch(a, 150, 200, 200, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        touch(a, 150, 200, 200, 1000);
        // Whatever is caught, one bait of the five is spent.
        ScreenUi.await(a, "现有4份鱼饵");
        paidAsShown(a, auth, "钓到了");
    }

    @Test
    public void aPreyIsAwaitedAimedAtBySwipingAndShot() throws Exception {
        String auth = HallsTestServer.login();
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "开心狩猎");
        choose(a, "开始游戏，当前共有5发子弹");
        ScreenUi.await(a, "现有5发子弹");

        // A short tap starts the wait, 1300 ms lets the prey appear, and an upward swipe shoots.
        touch(a, 150, 200, 200, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        swipe(a, 150, 400, 300);
        ScreenUi.await(a, "现有4发子弹");
        paidAsShown(a, auth, "打中了");
    }

    @Test
    public void fruitsAreCutInTheirBandAndTheRoundPaysWhatWasCut() throws Exception {
        String auth = HallsTestServer.login();
        SceneGameActivity a = fruitRound();
        // Matches a whole screen line naming a band and a fruit, such as 中间西瓜.
        Pattern shown = Pattern.compile("^(左边|中间|右边)(苹果|西瓜|香蕉)$", Pattern.MULTILINE);
        int height = a.getWindow().getDecorView().getHeight();
        String over = "(?s).*(本局切中 |切到炸弹，本局).*";
        // At most 200 steps of 100 ms on the looper clock, stopping once the round's end text
        // shows.
        for (int s = 0; s < 200 && !ScreenUi.text(a).matches(over); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Matcher m = shown.matcher(ScreenUi.text(a));
            // The round's end reports what was left, which settles the round.
            if (m.find()) {
                // Left, middle and right map to bands 0, 1 and 2.
                int band = "左边".equals(m.group(1)) ? 0 : "中间".equals(m.group(1)) ? 1 : 2;
                // The tap lands at the band's vertical centre, height × (2 × band + 1) / 6; for
                // the middle band that is height × 3 / 6, half the height.
                touch(a, 150, height * (band * 2 + 1) / 6f, height * (band * 2 + 1) / 6f, 50);
                // Settling lets the cut's reply arrive before the screen is read again.
                HallsTestServer.settle();
            }
        }
        // The loop's clock runs past the round's end faster than the end's report is answered.
        HallsTestServer.await(() -> ScreenUi.text(a).matches(over));
        // A bomb cut in the same band as a fruit ends the round unpaid.
        Matcher paid = Pattern.compile("本局切中 \\d+/6 个水果，得 (\\d+) 银两").matcher(ScreenUi.text(a));
        assertTrue(ScreenUi.text(a), paid.find() || ScreenUi.text(a).contains("切到炸弹，本局收益清零"));
        // find(0) restarts the matcher, since the find in the assertion above already used the
        // match; the balance is 10000 plus the payout, or plus nothing after a bomb.
        assertEquals(10000 + (paid.find(0) ? Long.parseLong(paid.group(1)) : 0), DailyTaskListActivityTest.silver(auth));
    }

    @Test
    public void theRoundsProgressCountsTheCutsThatTheServerConfirms() throws Exception {
        HallsTestServer.login();
        Pattern shown = Pattern.compile("^(左边|中间|右边)(苹果|西瓜|香蕉)$", Pattern.MULTILINE);
        // A scoring cut shows its running earnings, which the progress lines must repeat.
        Pattern cut = Pattern.compile("切中\\S+，本局收益 (\\d+) 银两");
        // A bomb in the fruit's band may end a round before a fruit is cut: the player starts another.
        for (int round = 0; round < 5; round++) {
            SceneGameActivity a = fruitRound();
            int height = a.getWindow().getDecorView().getHeight();
            for (int s = 0; s < 200 && !ScreenUi.text(a).matches("(?s).*(本局切中 |切到炸弹，本局).*"); s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Matcher m = shown.matcher(ScreenUi.text(a));
                // No fruit is on screen yet, so the clock keeps advancing.
                if (!m.find()) continue;
                int band = "左边".equals(m.group(1)) ? 0 : "中间".equals(m.group(1)) ? 1 : 2;
                touch(a, 150, height * (band * 2 + 1) / 6f, height * (band * 2 + 1) / 6f, 50);
                HallsTestServer.settle();
                Matcher earned = cut.matcher(ScreenUi.text(a));
                // The tap cut nothing that scored, so the loop waits for the next fruit.
                if (!earned.find()) continue;
                // After the first cut, the status line counts 1 of 6 with the same earnings.
                ScreenUi.await(a, "已切中1/6个，当前收益" + earned.group(1) + "银两。");
                touch(a, 150, height / 2f, height / 2f, 700); // a long press opens the round's menu
                // 听进度 in the round's menu speaks the same count and earnings.
                choose(a, "听进度");
                ScreenUi.await(a, "已经切了1个水果，当前收益" + earned.group(1) + "银两");
                return;
            }
        }
        throw new AssertionError("no fruit cut in five rounds");
    }

    @Test
    public void theCutWhoseReplyEndsTheRoundIsCountedInTheProgress() throws Exception {
        HallsTestServer.login();
        // Unlike the screen lines, the status line also announces bombs.
        Pattern next = Pattern.compile("(左边|中间|右边)有个(苹果|西瓜|香蕉|炸弹)");
        Pattern end = Pattern.compile("本局切中 (\\d+)/6 个水果，得 (\\d+) 银两|切到炸弹，本局收益清零");
        // A round that ends on the clock, or on a cut that changes nothing, shows no progress to check: the player starts another.
        for (int round = 0; round < 5; round++) {
            SceneGameActivity a = fruitRound();
            int height = a.getWindow().getDecorView().getHeight();
            TextView status = SceneGameActivity.getStatusView(a);
            String before = "";
            Matcher over = end.matcher("");
            // The matcher is reassigned at each step, so after the loop it holds the end line that
            // stopped it.
            for (int s = 0; s < 300 && !(over = end.matcher(ScreenUi.text(a))).find(); s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Matcher m = next.matcher(status.getText());
                if (!m.find()) continue;
                before = status.getText().toString();
                // A bomb shifts the target one band over, wrapping with % 3: a bomb on the right
                // gives 2 + 1 = 3, and 3 % 3 = 0 taps the left band, while a fruit is tapped in
                // its own band.
                int band = ("左边".equals(m.group(1)) ? 0 : "中间".equals(m.group(1)) ? 1 : 2) + ("炸弹".equals(m.group(2)) ? 1 : 0);
                touch(a, 150, height * (band % 3 * 2 + 1) / 6f, height * (band % 3 * 2 + 1) / 6f, 50);
                HallsTestServer.settle();
            }
            // A bomb ending has no count group, so only zero earnings can be expected; otherwise
            // the end line's count and payout are rebuilt in the status line's wording.
            String progress = over.group(1) == null ? "当前收益0银两" : "已切中" + over.group(1) + "/6个，当前收益" + over.group(2) + "银两";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the status line reads on once a second
            // If the status line already showed this progress before the last tap, that tap
            // changed nothing, so the round shows nothing and another is started.
            if (before.contains(progress)) continue;
            // The status line now shows a count, which must match the ending's.
            if (status.getText().toString().contains("已切中")) {
                ScreenUi.await(a, progress);
                return;
            }
            // A cut fruit leaves the field, so once the last one is cut the status line names no count: the round's own is read.
            if (over.group(1) == null) continue;
            // With the field emptied, the round's sliced count and its private earnedSilver field
            // are compared with the ending instead.
            assertEquals(progress, "已切中" + SceneGameActivity.getSlicedCount(a) + "/6个，当前收益" + field(a, "earnedSilver") + "银两");
            return;
        }
        throw new AssertionError("no round ended on a cut that was counted in five rounds");
    }

    @Test
    public void aCutMadeWhileAReplyIsPendingIsSentOnceTheReplyComes() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = fruitRound();
        int height = a.getWindow().getDecorView().getHeight();
        // Two zero-length taps in the top band, the second coming while the first one's reply is
        // still pending.
        touch(a, 150, height / 6f, height / 6f, 0);
        touch(a, 150, height / 6f, height / 6f, 0);
        // Settling repeatedly until the screen's list of cuts is empty shows that the held cut
        // went out once the reply came.
        HallsTestServer.await(() -> {
            HallsTestServer.settle();
            return SceneGameActivity.getFruitCuts(a).isEmpty();
        });
    }

    /** A quick sideways swipe: a negative dx steers left, a positive one right. */
    private static void steer(Activity a, float dx) {
        // Down at (200, 400) and up 100 ms later shifted by dx, with no move in between.
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 200 + dx, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drives 疾风号 round 环湖公路 below the bends' limits, steering into each bend when 准备… is
     * said, or, outward, twice away from the left bend; returns the result and goes back to the menu.
     */
    private static String raceSteering(SceneGameActivity a, ShadowTextToSpeech tts, boolean outward) throws Exception {
        choose(a, "开始赛车");
        choose(a, "疾风号，极速120码");
        choose(a, "环湖公路，全程二千米");
        ScreenUi.await(a, "比赛开始");
        Pattern speed = Pattern.compile("时速(\\d+)，");
        // Only lines spoken from here on are acted on, so the second race ignores the first race's
        // announcements.
        int heard = tts.getSpokenTextList().size();
        // At most 600 steps of 250 ms, 150 s on the looper clock, until the finish line shows.
        for (int s = 0; s < 600 && !ScreenUi.text(a).contains("冲线用时"); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Waiting for the speaking thread makes this step's announcements visible before they
            // are read.
            spoken();
            for (List<String> said = tts.getSpokenTextList(); heard < said.size(); heard++) {
                // A left bend normally gets one left steer; in outward mode it gets two right
                // steers, which the test expects to slide the car off the road.
                if (said.get(heard).startsWith("准备左转")) for (int i = outward ? 2 : 1; i > 0; i--) steer(a, outward ? 200 : -200);
                if (said.get(heard).startsWith("准备右转")) steer(a, 200);
            }
            Matcher m = speed.matcher(ScreenUi.text(a));
            // Below 50 a one-finger upward swipe raises the speed, which keeps the car moving.
            if (m.find() && Integer.parseInt(m.group(1)) < 50) swipe(a, 150, 400, 300);
        }
        ScreenUi.await(a, "冲线用时");
        Matcher result = Pattern.compile("冲线用时.*银两").matcher(ScreenUi.text(a));
        assertTrue(ScreenUi.text(a), result.find());
        // The back key returns the screen to the race menu so another race can start.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return result.group();
    }

    /**
     * Waits until TtsManager's speaking thread has handed every queued line to the engine, so that
     * a step of the race reacts to what was said in it however busy the machine is.
     */
    private static void spoken() throws Exception {
        // The executor is private, so it is read by reflection; an empty task is then submitted to
        // it and waited on with get.
        Field executor = TtsManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(TtsManager.getInstance(RuntimeEnvironment.getApplication()))).submit(() -> { }).get();
    }

    /** The race's reward, which is the track's 3000 times the multiple. */
    private static long reward(String result) {
        // The result line must show a multiple and a reward; for example, a multiple of 2 must pay
        // 3000 × 2 = 6000.
        Matcher m = Pattern.compile("(\\d+) 倍奖励，得 (\\d+) 银两").matcher(result);
        assertTrue(result, m.find());
        assertEquals(3000 * Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
        return Long.parseLong(m.group(2));
    }

    @Test
    public void bendsAreAnnouncedAndSteeredThroughASlideOffCostsAMultipleAndTheRacesAreRanked() throws Exception {
        HallsTestServer.sameDay(60); // both races on the day's board
        String auth = HallsTestServer.login();
        TtsManager.getInstance(RuntimeEnvironment.getApplication()).setEngine("");
        // After setEngine, the newest TextToSpeech shadow is taken so the spoken lines can be read
        // from it.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init listener is called with SUCCESS by hand, so the manager treats the engine as
        // ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "极速赛车");

        String onTheRoad = raceSteering(a, tts, false);
        // Steering into each bend keeps the car on the road.
        assertTrue(onTheRoad, onTheRoad.contains("冲出赛道 0 次"));
        // Bends are announced ahead with their distance and speed limit.
        assertTrue(tts.getSpokenTextList().toString(), tts.getSpokenTextList().stream().anyMatch(l -> l.matches("前方\\d+米左转，限速100。")));
        assertTrue(tts.getSpokenTextList().contains("准备右转，限速120！"));

        String slid = raceSteering(a, tts, true);
        assertTrue(tts.getSpokenTextList().contains("滑出弯道，冲出赛道，回到中间车道，速度掉下来了！"));
        // Sliding off once lowers the multiple, so this reward is below the first race's.
        assertTrue(slid, slid.contains("冲出赛道 1 次") && reward(slid) < reward(onTheRoad));
        // Both rewards reached the wallet on top of the starting 10000.
        assertEquals(10000 + reward(onTheRoad) + reward(slid), DailyTaskListActivityTest.silver(auth));

        choose(a, "今日排行");
        // The day's board lists two races and their summed reward in the form formatCount gives.
        ScreenUi.await(a, "跑了2局，收益" + JsonUtils.formatCount(reward(onTheRoad) + reward(slid)) + "银两");
    }

    /** Opens 极速赛车 and starts 疾风号 (speed step 16, brake step 22) on 环湖公路; returns once it can be driven. */
    private static SceneGameActivity race() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "极速赛车");
        choose(a, "开始赛车");
        choose(a, "疾风号，极速120码");
        choose(a, "环湖公路，全程二千米");
        ScreenUi.await(a, "比赛开始");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return a;
    }

    private static Object field(Object o, String name) throws Exception {
        // Reads a private field declared on the object's own class by reflection; getDeclaredField
        // does not look in superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** From now on, every body that the screen posts to the scene action route, in order. */
    private static List<JsonObject> actions(SceneGameActivity a) throws Exception {
        // The list is written on OkHttp's threads and read on the test thread, so a copy-on-write
        // list is used.
        List<JsonObject> sent = new CopyOnWriteArrayList<>();
        Retrofit retrofit = ApiClient.get();
        // The interceptor is added to a copy of the app's client taken from the shared Retrofit
        // instance.
        OkHttpClient client = ((OkHttpClient) retrofit.callFactory()).newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("api/scene/action")) {
                Buffer body = new Buffer();
                // The body is copied into a buffer and parsed as JSON, and then the request
                // proceeds unchanged.
                chain.request().body().writeTo(body);
                sent.add(JsonParser.parseString(body.readUtf8()).getAsJsonObject());
            }
            return chain.proceed(chain.request());
        }).build();
        Field api = SceneGameActivity.class.getDeclaredField("apiService");
        api.setAccessible(true);
        // The screen's private apiService is replaced, so only calls made after this method
        // returns are recorded.
        api.set(a, retrofit.newBuilder().client(client).build().create(ApiService.class));
        return sent;
    }

    private static String status(SceneGameActivity a) {
        // Advances 200 ms so the status line is refreshed before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return SceneGameActivity.getStatusView(a).getText().toString();
    }

    @Test
    public void aRaceResumedFromItsMenuDrivesOn() throws Exception {
        SceneGameActivity a = race();
        // Speeds up so that the car covers ground.
        swipe(a, 150, 400, 300);
        touch(a, 150, 400, 400, 700); // a long press pauses the race and opens its menu
        // 返回 closes the menu and resumes the race.
        choose(a, "返回");
        Pattern run = Pattern.compile("已跑(\\d+)米");
        Matcher before = run.matcher(status(a));
        assertTrue(before.find());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Matcher after = run.matcher(status(a));
        assertTrue(after.find());
        // Two more seconds must raise the distance run.
        assertTrue(before.group() + " then " + after.group(), Integer.parseInt(after.group(1)) > Integer.parseInt(before.group(1)));
    }

    @Test
    public void theRaceBoardDrawsTheRoadAheadUpTheScreen() throws Exception {
        SceneGameActivity a = race();
        View board = (View) field(a, "boardView");
        // The board is laid out at 400 × 300 by hand, since it is drawn outside any window.
        board.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
        RectF road = new RectF();
        // Scans the painted paths for the first one drawn in the road's paint colour and takes its
        // bounds, stopping once a non-empty bound is found.
        for (int i = 0; i < drawn.getPathPaintHistoryCount() && road.isEmpty(); i++) {
            if (drawn.getDrawnPathPaint(i).getColor() == 0xFF3E3E46) drawn.getDrawnPath(i).computeBounds(road, true);
        }
        // The first stretch runs from 30 m behind the car to 300 m ahead of it, over most of the board's height.
        assertTrue(road.toString(), road.height() > 150);
    }

    @Test
    public void aRoundOrARaceQuitMidwayReportsTheTimeItRan() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = fruitRound();
        List<JsonObject> sent = actions(a);
        // Waits until the field is in play, then lets another second pass.
        ScreenUi.await(a, "场上");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A 700 ms press opens the round's menu, where the quit is chosen and confirmed.
        touch(a, 150, 400, 400, 700);
        choose(a, "退出");
        choose(a, "确认退出");
        HallsTestServer.settle();
        long ran = sent.get(sent.size() - 1).get("elapsed_ms").getAsLong();
        // The last body posted must be a timeout action whose elapsed_ms lies between 2000
        // inclusive and 20000 exclusive.
        assertTrue(sent.toString(), "timeout".equals(sent.get(sent.size() - 1).get("action").getAsString()) && ran >= 2000 && ran < 20000);

        SceneGameActivity r = race();
        sent = actions(r);
        // The race started within the last second, and runs on for longer than the clock stood at its start.
        long started = SystemClock.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 1000));
        touch(r, 150, 400, 400, 700);
        choose(r, "退出游戏");
        choose(r, "确认退出");
        HallsTestServer.settle();
        // The quit is the first body posted after recording began, and it must be an abort.
        ran = sent.get(0).get("elapsed_ms").getAsLong();
        long since = SystemClock.elapsedRealtime() - started;
        // ran − since is the time the race had already run when started was taken, close to the
        // second that race() idles after the start, which the 300 to 1300 ms bounds allow.
        assertTrue(sent + " after " + since, "abort".equals(sent.get(0).get("action").getAsString()) && ran >= since + 300 && ran <= since + 1300);
    }

    @Test
    public void aRacingGuidePageReadsItselfNotTheFruitGuidesPage() throws Exception {
        HallsTestServer.login();
        TtsManager.getInstance(RuntimeEnvironment.getApplication()).setEngine("");
        // The test engine starts no line, so lines of the earlier tests would count as a jammed engine.
        Field started = TtsManager.class.getDeclaredField("utteranceStartTimes");
        started.setAccessible(true);
        ((java.util.Map<?, ?>) started.get(TtsManager.getInstance(RuntimeEnvironment.getApplication()))).clear();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "极速赛车");
        choose(a, "玩法说明");
        // Choosing a guide entry reads it aloud.
        choose(a, "左右滑打方向");
        spoken();
        List<String> said = tts.getSpokenTextList();
        // The last spoken line must be the racing guide's own entry.
        assertTrue(said.toString(), said.get(said.size() - 1).startsWith("左右滑打方向"));
    }

    @Test
    public void theMineGridShowsWithoutTheRecordsOpenedFirst() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "寻宝挖矿");
        ScreenUi.await(a, "进入寻宝挖矿");
        // The mine's grid is visible as soon as its menu shows, without opening its records first.
        assertEquals(View.VISIBLE, ((View) field(a, "gridView")).getVisibility());
    }

    @Test
    public void theBuyAndRankMenusGoBackToTheGameTheyCameFrom() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "开心狩猎");
        choose(a, "购买子弹");
        ScreenUi.await(a, "买10发子弹");
        choose(a, "返回");
        // Going back from buying bullets lands on the hunting menu, not on fishing's, which would
        // mention bait.
        assertTrue(ScreenUi.text(a), ScreenUi.text(a).contains("购买子弹") && !ScreenUi.text(a).contains("鱼饵"));

        choose(a, "返回");
        choose(a, "开心切水果");
        choose(a, "今日排行");
        ScreenUi.await(a, "切水果今日排行");
        choose(a, "返回");
        // Going back from the fruit board lands on the fruit menu, which offers 试听水果.
        assertTrue(ScreenUi.text(a), ScreenUi.text(a).contains("试听水果"));
    }

    /** A quick vertical swipe of two fingers from y0 to y1. */
    private static void swipe2(Activity a, float y0, float y1) {
        long down = SystemClock.uptimeMillis();
        // Two pointers, ids 0 and 1, at x 150 and 250, both starting at y0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            at[i].x = 150 + 100 * i;
            at[i].y = y0;
        }
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, y0, 0));
        // The second finger goes down 10 ms later: ACTION_POINTER_DOWN with pointer index 1
        // shifted into the action.
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The gesture ends with a single-pointer up at y1, 100 ms after it began, with no move in
        // between.
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 150, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneFingerStepsTheSpeedByTheCarsStepsAndTwoFingersByFiftyAndAHundred() throws Exception {
        SceneGameActivity a = race();
        swipe(a, 150, 400, 300);
        // One finger up adds the car's speed step: 0 + 16 = 16.
        assertTrue(status(a), status(a).startsWith("时速16，"));
        swipe2(a, 400, 300);
        // Two fingers up add 50: 16 + 50 = 66.
        assertTrue(status(a), status(a).startsWith("时速66，"));
        swipe(a, 150, 300, 400);
        // One finger down takes off the brake step: 66 − 22 = 44.
        assertTrue(status(a), status(a).startsWith("时速44，"));
        swipe2(a, 300, 400);
        // Two fingers down take off 100, and 44 − 100 stops at 0 instead of going negative.
        assertTrue(status(a), status(a).startsWith("时速0，"));
    }

    @Test
    public void aCutFruitLeavesPlaySoATapAfterItCutsNothingTwice() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = fruitRound();
        List<JsonObject> sent = actions(a);
        Pattern next = Pattern.compile("(左边|中间|右边)有个(苹果|西瓜|香蕉)");
        int height = a.getWindow().getDecorView().getHeight();
        List<Integer> cut = new ArrayList<>();
        for (int s = 0; s < 300 && cut.isEmpty(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Matcher m = next.matcher(SceneGameActivity.getStatusView(a).getText());
            if (!m.find()) continue;
            // The band's vertical centre, computed as in the other fruit tests.
            float y = height * (("左边".equals(m.group(1)) ? 0 : "中间".equals(m.group(1)) ? 1 : 2) * 2 + 1) / 6f;
            // Two zero-length taps in the same band, one right after the other.
            touch(a, 150, y, y, 0);
            touch(a, 150, y, y, 0);
            HallsTestServer.settle();
            // Collects every non-zero distance among the recorded actions; the loop ends as soon
            // as there is one.
            for (JsonObject b : sent) if (b.get("distance").getAsInt() != 0) cut.add(b.get("distance").getAsInt());
        }
        // No distance may repeat, meaning the second tap did not cut the fruit the first one
        // already cut.
        assertTrue(sent.toString(), !cut.isEmpty() && new HashSet<>(cut).size() == cut.size());
    }

    @Test
    public void aHunterOutOfBulletsIsOfferedBullets() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = Robolectric.buildActivity(SceneGameActivity.class).setup().get();
        choose(a, "开心狩猎");
        // Five rounds of one shot each take the bullets from 5 to 0, and the back key returns to
        // the menu after each round.
        for (int left = 5; left > 0; left--) {
            choose(a, "开始游戏，当前共有" + left + "发子弹");
            ScreenUi.await(a, "现有" + left + "发子弹");
            touch(a, 150, 200, 200, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
            swipe(a, 150, 400, 300);
            ScreenUi.await(a, "现有" + (left - 1) + "发子弹");
            a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        choose(a, "开始游戏，当前共有0发子弹");
        HallsTestServer.settle();
        // With no bullets left, starting a game offers to buy 10 bullets.
        assertTrue(ScreenUi.text(a), ScreenUi.text(a).contains("买10发子弹"));
    }

    /** The screen's sound pool of that name, as the game built it. */
    private static ShadowSoundPool pool(SceneGameActivity a, String name) throws Exception {
        // Reads the private pool field, fails if the game never built it, and returns its shadow
        // so the played sounds can be checked.
        Field f = SceneGameActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        assertTrue(name + " was never built", f.get(a) != null);
        return shadowOf((SoundPool) f.get(a));
    }

    @Test
    public void theRaceSoundsTheEngineAndTheSteeringAndFreesTheirPoolWithTheScreen() throws Exception {
        HallsTestServer.login();
        ActivityController<SceneGameActivity> screen = Robolectric.buildActivity(SceneGameActivity.class).setup();
        SceneGameActivity a = screen.get();
        choose(a, "极速赛车");
        choose(a, "开始赛车");
        choose(a, "疾风号，极速120码");
        choose(a, "环湖公路，全程二千米");
        ScreenUi.await(a, "比赛开始");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the car starts half a second after the intro
        // Speeding up and steering left should play the steer sound and one of the engine tones.
        swipe(a, 150, 400, 300);
        steer(a, -200);
        ShadowSoundPool race = pool(a, "effectPool");
        assertTrue(race.wasResourcePlayed(EventCodes.RACE_STEER));
        boolean engine = false;
        // Any one of the sixteen engine tones counts as the engine loop.
        for (int tone : new int[]{EventCodes.RACE_SOUND_1, EventCodes.RACE_SOUND_2, EventCodes.RACE_SOUND_3, EventCodes.RACE_SOUND_4,
                EventCodes.RACE_SOUND_5, EventCodes.RACE_SOUND_6, EventCodes.RACE_SOUND_7, EventCodes.RACE_SOUND_8, EventCodes.RACE_SOUND_9,
                EventCodes.RACE_SOUND_10, EventCodes.RACE_SOUND_11, EventCodes.RACE_SOUND_12, EventCodes.RACE_SOUND_13,
                EventCodes.RACE_SOUND_14, EventCodes.RACE_SOUND_15, EventCodes.RACE_SOUND_16}) engine |= race.wasResourcePlayed(tone);
        assertTrue("no engine loop", engine);
        // Taking the screen through pause, stop and destroy must leave effectPool null.
        screen.pause().stop().destroy();
        Field f = SceneGameActivity.class.getDeclaredField("effectPool");
        f.setAccessible(true);
        assertNull(f.get(a));
    }

    @Test
    public void aFruitCueSoundsWhenItComes() throws Exception {
        HallsTestServer.login();
        SceneGameActivity a = fruitRound();
        Pattern shown = Pattern.compile("^(左边|中间|右边)(苹果|西瓜|香蕉)$", Pattern.MULTILINE);
        // Advances up to 200 × 100 ms until a fruit line shows.
        for (int s = 0; s < 200 && !shown.matcher(ScreenUi.text(a)).find(); s++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowSoundPool fruits = pool(a, "soundPool");
        // One of the three fruit sounds must have been played for that fruit.
        assertTrue(fruits.wasResourcePlayed(R.raw.fruit_apple) || fruits.wasResourcePlayed(R.raw.fruit_watermelon)
                || fruits.wasResourcePlayed(R.raw.fruit_banana));
    }
}
