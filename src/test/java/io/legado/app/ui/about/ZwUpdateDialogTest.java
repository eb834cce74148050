/*
 * Drives ZwUpdateDialog, which reads the version, log and download URL from its argument bundle,
 * along two paths. In the first, an empty URL must end in an error toast. In the second,
 * DownloadTable replaces the shadow of DownloadManager, so every query the dialog's poll makes
 * returns one full-size row. The test flips that row's status between runs of the main looper. The
 * static status field is the only state shared between the test and the shadow.
 */
package io.legado.app.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.widget.TextView;

import io.legado.app.R;
import io.legado.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZwUpdateDialogTest {

    @Test
    public void showsTheNewVersionAndRefusesAnEmptyDownloadUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZwUpdateDialog dialog = new ZwUpdateDialog();
        Bundle args = new Bundle();
        args.putString("latestVersion", "2.0.1");
        args.putString("updateLog", "修复朗读");
        // An empty string, not a missing key, is the case under test, and the download button must
        // refuse it with a toast.
        args.putString("downloadUrl", "");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "update");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        TextView version = dialog.requireView().findViewById(R.id.progress_dialog_text_four);
        // The dialog puts its own label in front of the version, so the whole text is compared.
        assertEquals("发现新版本：2.0.1", version.getText().toString());
        TextView log = dialog.requireView().findViewById(R.id.progress_dialog_text_two);
        assertEquals("修复朗读", log.getText().toString());

        dialog.requireView().findViewById(R.id.progress_dialog_button_two).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_download_url_empty), ShadowToast.getTextOfLatestToast());
    }

    /** The system's download table, as the dialog's poll reads it: all 2 KB there, with the status of the test. */
    @Implements(DownloadManager.class)
    public static class DownloadTable extends ShadowDownloadManager {
        /**
         * It is static so the test can change what the shadow reports without a handle on the
         * instance Robolectric creates. The value outlives a test, hence the reset before use.
         */
        static int status = DownloadManager.STATUS_RUNNING;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS});
            // Downloaded bytes always equal the total here, so only the status column tells a
            // running download from a finished one.
            cursor.addRow(new Object[]{2048, 2048, status});
            return cursor;
        }
    }

    @Test
    @Config(shadows = DownloadTable.class)
    public void installsOnlyOnceTheDownloadManagerMarksTheDownloadSuccessful() {
        // Set before the activity is built, since the field keeps whatever an earlier test left in
        // it.
        DownloadTable.status = DownloadManager.STATUS_RUNNING;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZwUpdateDialog dialog = new ZwUpdateDialog();
        Bundle args = new Bundle();
        args.putString("latestVersion", "2.0.1");
        args.putString("downloadUrl", "http://127.0.0.1/update.apk");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "update");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        dialog.requireView().findViewById(R.id.progress_dialog_button_two).performClick();

        // Advances the looper clock by one second so the dialog's poll runs while the row still
        // reads running.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(dialog.isAdded());
        // No activity started yet: a complete byte count alone must not trigger the install.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // After the flip, the next poll must dismiss the dialog and start the ACTION_VIEW intent.
        DownloadTable.status = DownloadManager.STATUS_SUCCESSFUL;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // isAdded is false once the dialog has been dismissed and removed from the fragment
        // manager.
        assertFalse(dialog.isAdded());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}
