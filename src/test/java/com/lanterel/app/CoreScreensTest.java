/*
 * Robolectric tests that drive screens in-process against HallsTestServer: gesture help, notice
 * detail, the disclaimer, the news path, main screen panes, the reader entry, the web page, world
 * broadcasts and received gifts. Most tests log in first and build each screen with
 * Robolectric.buildActivity. They follow taps to the next started activity through ScreenUi. They
 * then read server state back through HallsTestServer.call to check what the screen sent. Results
 * that arrive asynchronously are polled with HallsTestServer.await or ScreenUi.await rather than
 * asserted at once.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Screens of the start path, the notices, the news and the web page. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    /**
     * Builds an explicit intent on the Robolectric application context, so callers can chain
     * extras before handing it to buildActivity.
     */
    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void gestureHelpShowsTheRulesOfTheGameItIsOpenedFor() {
        // The "game" extra selects which rules are shown; for "mahjong" the title must read
        // 麻将手势帮助.
        Activity a = Robolectric.buildActivity(GestureHelpActivity.class,
                intent(GestureHelpActivity.class).putExtra("game", "mahjong")).setup().get();
        assertEquals("麻将手势帮助", ((TextView) a.findViewById(R.id.help_title)).getText().toString());
        // Only checks that at least one help entry was added, not what the entries say.
        assertTrue(((LinearLayout) a.findViewById(R.id.help_content)).getChildCount() > 0);
        a.findViewById(R.id.action_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noticeDetailShowsTheNoticeItWasHanded() {
        // All three notice fields arrive as extras, and the content carries HTML markup.
        Activity a = Robolectric.buildActivity(NoticeDetailActivity.class,
                intent(NoticeDetailActivity.class).putExtra("title", "停服公告")
                        .putExtra("time", "2026-01-02T08:00:00").putExtra("content", "<b>今晚</b>维护"))
                .setup().get();
        assertEquals("停服公告", ((TextView) a.findViewById(R.id.noticeTitle)).getText().toString());
        // The ISO time extra is displayed with its 'T' separator turned into a space and the
        // seconds kept.
        assertEquals("2026-01-02 08:00:00", ((TextView) a.findViewById(R.id.noticeTime)).getText().toString());
        // Tags are dropped in display, so "<b>今晚</b>维护" reads as 今晚维护.
        assertEquals("今晚维护", ((TextView) a.findViewById(R.id.noticeContent)).getText().toString());
    }

    @Test
    public void disclaimerAgreementIsRememberedPerUserAndDeclineStoresNothing() {
        // The disclaimer activity only serves as the host context for the dialog under test.
        Activity a = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] agreed = {false};
        DisclaimerManager.showDisclaimer(a, "alice", () -> agreed[0] = true, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the button click posted before the flags are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agreed[0]);
        // Declining leaves no stored agreement for that user.
        assertFalse(DisclaimerManager.isAgreed(a, "alice"));

        // The same dialog is shown again and accepted this time with the positive button.
        DisclaimerManager.showDisclaimer(a, "alice", () -> agreed[0] = true, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agreed[0]);
        assertTrue(DisclaimerManager.isAgreed(a, "alice"));
        // Agreement is stored per user name, so a different name still reads as not agreed.
        assertFalse(DisclaimerManager.isAgreed(a, "bob"));
    }

    /**
     * Publishes one article in category "国内" with a fixed publish time. The JSON is assembled by
     * concatenation, so arguments must contain no quote or backslash characters.
     */
    private static void publish(String auth, String source, int category, String title, String content) throws Exception {
        HallsTestServer.call("POST", "newsapi/api/rs/resources", auth, "{\"source\":\"" + source + "\",\"category_id\":"
                + category + ",\"category\":{\"name\":\"国内\"},\"title\":\"" + title + "\",\"content\":\"" + content
                + "\",\"publish_time\":\"2026-03-01T09:30:00\"}");
    }

    @Test
    public void newsOpensFromTheSquareAndLeadsFromSiteToCategoryToArticle() throws Exception {
        String auth = HallsTestServer.login();
        // The nanoTime suffix makes the site name unique, so the site's count label covers only
        // the articles this test publishes.
        String site = "新闻网" + System.nanoTime();
        publish(auth, site, 7, "春耕开始", "<p>各地<b>春耕</b>忙</p>");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "休闲广场");
        GroupActivity square = ScreenUi.next(main, GroupActivity.class);
        ScreenUi.tap(square, "新闻阅读");
        NewsActivity news = ScreenUi.next(square, NewsActivity.class);
        // Site and category labels carry their article counts, so the taps must match "（1条）"
        // exactly.
        ScreenUi.tap(news, site + "（1条）");
        ScreenUi.tap(news, "国内（1条）");
        // After a category is chosen, the title joins site and category with " · ".
        assertEquals(site + " · 国内", ((TextView) news.findViewById(R.id.titleText)).getText().toString());
        ScreenUi.tap(news, "春耕开始");
        // The detail screen is built from the intent the list started, and its controller is kept
        // so the screen can be paused later.
        org.robolectric.android.controller.ActivityController<NewsDetailActivity> reading =
                Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(news).getNextStartedActivity()).setup();
        NewsDetailActivity detail = reading.get();
        ScreenUi.await(detail, "各地春耕忙");
        // Newlines are removed and non-breaking spaces turned into plain spaces, so body, source,
        // category and formatted time compare as a single line.
        assertEquals("各地春耕忙来源：" + site + "  分类：国内  2026-03-01 09:30:00",
                ((TextView) detail.findViewById(R.id.contentText)).getText().toString().replace("\n", "").replace('\u00a0', ' '));
        Thread.sleep(3000); // the screen counts reading time on the wall clock
        // Pausing the reading screen is expected to report the read; the test then polls the claim
        // until it has a news_id.
        reading.pause();
        HallsTestServer.await(() -> claimOf(auth).has("news_id"));
        // A total of 1 shows the single reading was recorded once.
        assertEquals("春耕开始 1", claimOf(auth).get("title").getAsString() + " " + claimOf(auth).get("total").getAsInt());
    }

    /**
     * Fetches the current read claim and wraps checked exceptions in AssertionError, so it can be
     * used inside await lambdas.
     */
    private static com.google.gson.JsonObject claimOf(String auth) {
        try {
            return HallsTestServer.call("GET", "api/news/read_claim", auth, "").getAsJsonObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newsPagesThroughACategoryAndStepsBackALevel() throws Exception {
        String auth = HallsTestServer.login();
        String site = "新闻网" + System.nanoTime();
        // With 31 articles, page 2 must contain 第1条 but not 第2条. In newest-first order that holds
        // only for a page size of 30, so page 2 carries just the oldest article.
        for (int i = 1; i <= 31; i++) publish(auth, site, 3, "第" + i + "条", "");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ScreenUi.tap(news, site + "（31条）");
        ScreenUi.tap(news, "国内（31条）");
        // The next-page label names the page it leads to; once there, the button offers 上一页（第1页）.
        ScreenUi.tap(news, "下一页（第2页）");
        ScreenUi.await(news, "上一页（第1页）");
        assertTrue(ScreenUi.text(news).contains("第1条"));
        assertFalse(ScreenUi.text(news).contains("第2条"));
        // Back from a category's article list steps up to the category level instead of closing
        // the screen.
        news.onBackPressed();
        ScreenUi.await(news, "国内（31条）");
        assertFalse(news.isFinishing());
    }

    @Test
    public void mainScreenRecreatedAfterARotationKeepsOneListPerPane() throws Exception {
        HallsTestServer.login();
        // recreate() goes through a configuration change, and each pane must still hold exactly
        // one child, meaning no list is added twice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        for (int pane : new int[] {R.id.chatPane, R.id.worldPane, R.id.minePane}) {
            assertEquals(1, ((android.view.ViewGroup) main.findViewById(pane)).getChildCount());
        }
    }

    @Test
    public void readerOpensFromTheSquareWithTheGameAccount() throws Exception {
        HallsTestServer.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenUi.tap(main, "休闲广场");
        GroupActivity square = ScreenUi.next(main, GroupActivity.class);
        ScreenUi.tap(square, "开心追书");
        // The reader's screen belongs to another package and must show the username that the app
        // has logged in with.
        ScreenUi.await(ScreenUi.next(square, io.legado.app.ui.main.MainActivity.class), "已登录：" + Prefs.getUsername(main));
    }

    @Test
    public void webPageOpensAServerPageWithTheTokenAndAnOutsidePageAsItIs() throws Exception {
        HallsTestServer.login();
        Activity a = Robolectric.buildActivity(WebViewActivity.class, intent(WebViewActivity.class)
                .putExtra("title", "玩法说明").putExtra("path", "guide/rules.html")).setup().get();
        assertEquals("玩法说明", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        // A relative path is resolved against the server base address, with the session token
        // appended as a query parameter.
        assertEquals(HallsTestServer.get() + "guide/rules.html?token=" + Prefs.getToken(a),
                shadowOf((android.webkit.WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
        Activity pay = Robolectric.buildActivity(WebViewActivity.class, intent(WebViewActivity.class)
                .putExtra("title", "支付宝付款").putExtra("path", "https://pay.example/order/9")).setup().get();
        // An absolute https address is loaded unchanged, with no token added.
        assertEquals("https://pay.example/order/9", shadowOf((android.webkit.WebView) pay.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** A world broadcast published after login is queued by the main screen's next pull, once: the pull's cursor passes it. */
    @Test
    public void broadcastPublishedAfterLoginIsQueued() throws Exception {
        String auth = HallsTestServer.login();
        Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The id of the first broadcast the server lists is the value the main screen's mark must
        // reach after its first pull; the list must not be empty.
        long known = HallsTestServer.call("GET", "api/world/broadcasts", auth, "").getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsLong();
        // Waiting for the mark to settle on that id ensures the broadcast posted next lies beyond
        // the pull's cursor.
        HallsTestServer.await(() -> Prefs.hasBroadcastMark(app) && Prefs.getBroadcastLastId(app) == known);
        long id = HallsTestServer.call("POST", "api/world/broadcasts", auth, "{\"title\":\"开服活动\",\"content\":\"今晚八点开服活动\"}")
                .getAsJsonObject("data").get("id").getAsLong();
        Robolectric.buildActivity(MainActivity.class).setup(); // the main screen's next pull
        // The mark advancing to the new id shows that the new pull queued that broadcast.
        HallsTestServer.await(() -> Prefs.getBroadcastLastId(app) == id);
    }

    /** A gift another player sent waits for the receiver's main screen, whose pull announces it once and acknowledges it. */
    @Test
    public void aGiftReceivedIsAnnouncedOnceByTheMainScreen() throws Exception {
        // Two accounts: giver sends the gift, and auth is the receiver whose pending list is
        // checked.
        String giver = HallsTestServer.login();
        String auth = HallsTestServer.login();
        int me = HallsTestServer.call("GET", "api/me", auth, "").getAsJsonObject("user").get("user_id").getAsInt();
        // Sends two of catalog gift 1 to the receiver's user id.
        HallsTestServer.call("POST", "api/gift/send", giver, "{\"catalog_gift_id\":1,\"target_ref\":" + me + ",\"count\":2}");
        // Before any main screen is opened, the receiver's pending list already holds the
        // announcement.
        assertTrue(HallsTestServer.call("GET", "api/pending/audio_list", auth, "").toString().contains("送给你 玫瑰 ×2"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The pending list becoming empty shows that the main screen acknowledged the announcement
        // after its pull.
        HallsTestServer.await(() -> {
            try {
                return HallsTestServer.call("GET", "api/pending/audio_list", auth, "").getAsJsonArray("data").size() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
