/*
 * Exercises ReadAloudDialog inside a ReadBookActivity. The timer item opens a list of durations,
 * and a second tap clears the chosen one. Cancelling the dialog stops reading and finishes the
 * activity. Tapping the play control updates its icon at once. Each test sets the shared ReadAloud
 * playback state before showing the dialog, because the dialog's initial icons follow that state.
 */
package io.legado.app.ui.book.read.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.legado.app.R;
import io.legado.app.model.ReadAloud;
import io.legado.app.service.BaseReadAloudService;
import io.legado.app.ui.book.read.ReadBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudDialogTest {

    @Test
    public void setsAndClearsTheSleepTimer() {
        ReadBookActivity activity = Robolectric.buildActivity(ReadBookActivity.class).setup().get();
        // Stops playback an earlier test in the same process may have left running, so the dialog
        // opens idle.
        ReadAloud.INSTANCE.stop(activity);
        ReadAloudDialog dialog = new ReadAloudDialog();
        dialog.show(activity.getSupportFragmentManager(), "readAloud");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        TextView note = dialog.requireView().findViewById(R.id.tvNote);
        // With no timer set, the note shows the plain timer label.
        assertEquals(activity.getString(R.string.read_aloud_timer), note.getText().toString());

        dialog.requireView().findViewById(R.id.layoutItem8).performClick();
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = selector.getListView();
        // Entry 1 of the selector is the 30-minute duration, so clicking it sets a timer.
        assertEquals("30分钟", items.getAdapter().getItem(1).toString());
        // performItemClick invokes the list's item listener for position 1, as a tap would.
        items.performItemClick(items.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        // While a timer runs, the note offers to turn it off.
        assertEquals("关闭定时", note.getText().toString());

        // A second tap while a timer is set clears it without a selector and brings back the
        // label.
        dialog.requireView().findViewById(R.id.layoutItem8).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.read_aloud_timer), note.getText().toString());
    }

    @Test
    public void closingThePanelStopsReadingAndLeavesTheBook() {
        ReadBookActivity activity = Robolectric.buildActivity(ReadBookActivity.class).setup().get();
        // Reset before the dialog is shown, so this test starts from the guard's initial state.
        ReadAloudDialog.DismissGuard.reset();
        ReadAloud.INSTANCE.play(activity);
        ReadAloudDialog dialog = new ReadAloudDialog();
        dialog.show(activity.getSupportFragmentManager(), "readAloud");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        // cancel() takes the back-press or outside-touch route, not a button inside the panel.
        dialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        // isRun is read from the service's companion, and false means the cancel stopped reading.
        assertFalse(BaseReadAloudService.Companion.isRun());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausingShowsThePlayButton() {
        ReadBookActivity activity = Robolectric.buildActivity(ReadBookActivity.class).setup().get();
        ReadAloud.INSTANCE.play(activity);
        ReadAloudDialog dialog = new ReadAloudDialog();
        dialog.show(activity.getSupportFragmentManager(), "readAloud");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        // The icon read is ivIcon1, while the tap below goes to tvDate, which is the view that
        // toggles play and pause.
        View toggle = dialog.requireView().findViewById(R.id.ivIcon1);
        assertEquals("暂停", toggle.getContentDescription().toString());

        // Read before the service's state event is delivered: the tap itself sets the icon.
        dialog.requireView().findViewById(R.id.tvDate).performClick();
        assertEquals("播放", toggle.getContentDescription().toString());
    }
}
