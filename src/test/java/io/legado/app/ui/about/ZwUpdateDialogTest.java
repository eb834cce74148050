package io.legado.app.ui.about;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import io.legado.app.R;
import io.legado.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZwUpdateDialogTest {

    @Test
    public void showsTheNewVersionAndRefusesAnEmptyDownloadUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZwUpdateDialog dialog = new ZwUpdateDialog();
        Bundle args = new Bundle();
        args.putString("latestVersion", "2.0.1");
        args.putString("updateLog", "修复朗读");
        args.putString("downloadUrl", "");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "update");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        TextView version = dialog.requireView().findViewById(R.id.progress_dialog_text_four);
        assertEquals("发现新版本：2.0.1", version.getText().toString());
        TextView log = dialog.requireView().findViewById(R.id.progress_dialog_text_two);
        assertEquals("修复朗读", log.getText().toString());

        dialog.requireView().findViewById(R.id.progress_dialog_button_two).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_download_url_empty), ShadowToast.getTextOfLatestToast());
    }
}
