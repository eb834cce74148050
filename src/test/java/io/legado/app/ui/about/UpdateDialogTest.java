/*
 * Builds a MainActivity under Robolectric and shows UpdateDialog for a fixed update. It checks
 * that the version becomes the toolbar title and that the Markdown log is shown with its markup
 * stripped and its bold part kept as a span. It then checks that the download menu action shows
 * the start toast.
 */
package io.legado.app.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.legado.app.R;
import io.legado.app.help.update.AppUpdate;
import io.legado.app.ui.main.MainActivity;
import io.noties.markwon.core.spans.StrongEmphasisSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    @Test
    public void rendersTheMarkdownLogAndStartsTheDownload() {
        // setup() drives the activity through create, start and resume, so its fragment manager
        // can host the dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateDialog dialog = new UpdateDialog(new AppUpdate.UpdateInfo(
                "2.0.1", "**修复**朗读", "http://localhost/app.apk", "app.apk"));
        dialog.show(activity.getSupportFragmentManager(), "update");
        // Running pending transactions and then idling the main looper makes show() take effect
        // now, so requireView() below finds the dialog's view.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = dialog.requireView().findViewById(R.id.toolbar);
        assertEquals("2.0.1", toolbar.getTitle().toString());
        TextView text = dialog.requireView().findViewById(R.id.scroll_text);
        // The asterisks are gone from the text because Markwon turned them into a span over the
        // plain characters.
        assertEquals("修复朗读", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        // Offsets 0 to 2 cover exactly the two bolded characters, so one strong-emphasis span must
        // lie there.
        assertEquals(1, spanned.getSpans(0, 2, StrongEmphasisSpan.class).length);

        // performIdentifierAction returns true only when an item with that id was found and
        // handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_download, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.update_start), ShadowToast.getTextOfLatestToast());
    }
}
