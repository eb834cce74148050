/*
 * Runs MainActivity against a GameServer that is started before and closed after each test. The
 * server's URL reaches the app through the "lanterel.server" system property. The tests drive the
 * preference list inside MyFragment: cloud backup and restore are refused, the book-source sync
 * downloads then reports nothing new, and a user-added source survives a sync. The account page
 * also keeps its preferences across re-creation, and the user agent stores what is typed. Replies
 * arrive on another thread, so awaitMessage and awaitToast sleep and idle the main looper in turns
 * for up to 20 seconds.
 */
package io.legado.app.ui.main.my;

import static io.legado.app.data.AppDatabaseKt.getAppDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanterel.stub.server.GameServer;

import io.legado.app.R;
import io.legado.app.data.BookSourceDao;
import io.legado.app.data.entities.BookSource;
import io.legado.app.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The reader's "my" page as the group menu opens it: account, cloud, book sources, user agent. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {
    /**
     * Replaced for every test, so no server state carries from one test to the next.
     */
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // The URL is read back from the server and set before any activity is built, so every app
        // call in the test goes to it.
        server = GameServer.start(0);
        System.setProperty("lanterel.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** The preference list of the page, with a game account logged in. */
    private static PreferenceFragmentCompat prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes the login synchronously before the activity starts, so the page is built
        // in its logged-in form.
        app.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit()
                .putString("token", "token-1").putString("username", "小明").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyFragment my = (MyFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The preference list is a child of MyFragment, found by the tag "prefFragment" in its
        // child fragment manager.
        return (PreferenceFragmentCompat) my.getChildFragmentManager().findFragmentByTag("prefFragment");
    }

    /** The message of the first alert that shows one (the server answers on another thread). */
    private static String awaitMessage() throws InterruptedException {
        // Up to 400 rounds of 50 ms, giving up after about 20 seconds.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // Only a showing AlertDialog counts, since an older dialog stays the latest until
            // another one is shown.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                // A message starting with "正在" is a progress note shown while the request runs, so
                // polling goes on until the answer replaces it.
                if (message != null && !message.getText().toString().startsWith("正在")) return message.getText().toString();
            }
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void cloudBackupAsksForAPackageFirst() throws Exception {
        PreferenceFragmentCompat prefs = prefs();
        Preference account = prefs.findPreference("myAccount");
        // The summary shows the username written into the preferences by prefs().
        assertEquals("已登录：小明", account.getSummary().toString());

        prefs.findPreference("cloudBackup").performClick();
        // The refusal arrives as an alert message and is read once it is no longer a progress
        // note.
        assertEquals("您尚未购买套餐，无法使用云端备份功能", awaitMessage());
    }

    @Test
    public void cloudRestoreAsksForAPackageFirst() throws Exception {
        prefs().findPreference("cloudRestore").performClick();
        assertEquals("您尚未购买套餐，无法使用云端恢复功能", awaitMessage());
    }

    /** The latest toast, once it reads text (or after 20 s, as the other awaits of the suite). */
    private static String awaitToast(String text) throws InterruptedException {
        // Stops as soon as the expected text is the latest toast. Otherwise it returns whatever is
        // latest when time runs out, so a failed assertEquals shows what appeared.
        for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void bookSourceSyncDownloadsTheServersSourcesThenSaysTheyAreLatest() throws Exception {
        PreferenceFragmentCompat prefs = prefs();
        prefs.findPreference("fetchNetworkBookSource").performClick();
        // The prompt states the count of sources the server lists, and its positive button starts
        // the download.
        assertTrue(awaitMessage().startsWith("是否从服务器下载书源（共 3 个小说网站源）？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trailing space is part of the toast text as the app builds it.
        assertEquals("已下载：新增3 ", awaitToast("已下载：新增3 "));
        // The database must now hold exactly the three downloaded sources.
        assertEquals(3, getAppDb().getBookSourceDao().getAll().size());
        prefs.findPreference("fetchNetworkBookSource").performClick();
        // A second sync right after the first finds nothing new and says so in a toast.
        assertEquals("书源已是最新", awaitToast("书源已是最新"));
    }

    @Test
    public void bookSourceSyncKeepsASourceTheUserAddedThatTheServerDoesNotList() throws Exception {
        BookSourceDao dao = getAppDb().getBookSourceDao();
        // The table is emptied first so the count below is exact.
        dao.delete(dao.getAll().toArray(new BookSource[0]));
        // The server's list does not include this source's URL.
        dao.insert(new BookSource("https://my-own.example/", "我的书源", null, 0));
        try {
            prefs().findPreference("fetchNetworkBookSource").performClick();
            // Waits for the confirmation prompt, whose text this test does not check.
            awaitMessage();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("已下载：新增3 ", awaitToast("已下载：新增3 "));
            // Three new sources plus the one added above: the sync adds sources and keeps those
            // the server does not list.
            assertEquals(4, dao.getAll().size());
        } finally {
            // Cleaning up in finally means a failed assertion still leaves no rows behind.
            dao.delete(dao.getAll().toArray(new BookSource[0]));
        }
    }

    /** The account page keeps showing the account settings when the screen is re-created, as on a rotation. */
    @Test
    public void theAccountPageStaysTheAccountPageWhenReCreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // MyFragment(true) builds the account page, and commitNow places it in main_container
        // before the re-creation.
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new MyFragment(true)).commitNow();
        // recreate() destroys and rebuilds the activity, so the account choice has to come back
        // from saved state rather than from the constructor.
        controller.recreate();
        MyFragment my = (MyFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) my.getChildFragmentManager().findFragmentByTag("prefFragment");
        assertNotNull(prefs.findPreference("cloudBackup"));
        // bookSourceManage belongs only to the full page, so its absence shows the account page
        // was kept.
        assertNull(prefs.findPreference("bookSourceManage"));
    }

    /**
     * Opens the user-agent dialog, sets the typed text and confirms. Idling applies the change
     * before the caller reads the summary.
     */
    private static void typeUserAgent(PreferenceFragmentCompat prefs, String typed) {
        prefs.findPreference("userAgent").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.auto_complete)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void userAgentIsSavedFromItsDialogAndABlankOneRestoresTheDefault() {
        PreferenceFragmentCompat prefs = prefs();
        // The summary before any edit is the default user agent, kept to compare against after the
        // blank entry.
        String standard = prefs.findPreference("userAgent").getSummary().toString();
        typeUserAgent(prefs, "MyReader/2.0");
        assertEquals("MyReader/2.0", prefs.findPreference("userAgent").getSummary().toString());
        // A single space counts as blank and must bring back the default.
        typeUserAgent(prefs, " ");
        assertEquals(standard, prefs.findPreference("userAgent").getSummary().toString());
    }
}
