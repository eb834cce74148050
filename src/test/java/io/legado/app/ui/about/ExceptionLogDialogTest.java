/*
 * A Robolectric test that the exception log dialog lists AppLog's entries and clears them. The log
 * is cleared and given one entry before the main activity starts, and the dialog is shown on it.
 * Pending fragment transactions are run and the main looper idled so the dialog's view exists. The
 * list is measured and laid out because RecyclerView creates no child views before layout. The
 * toolbar's clear action must then empty both the adapter and AppLog itself.
 */
package io.legado.app.ui.about;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.legado.app.R;
import io.legado.app.constant.AppLog;
import io.legado.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExceptionLogDialogTest {

    @Test
    public void listsTheLogAndClearsIt() {
        AppLog.INSTANCE.clear();
        AppLog.INSTANCE.put("读取书源失败", new IllegalStateException("boom"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ExceptionLogDialog dialog = new ExceptionLogDialog();
        dialog.show(activity.getSupportFragmentManager(), "log");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        RecyclerView list = dialog.requireView().findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.text_first);
        assertEquals("读取书源失败", first.getText().toString());

        Toolbar toolbar = dialog.requireView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_clear, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, AppLog.INSTANCE.getLogs().size());
    }
}
