package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for the home-area screens: reads what a screen shows (list rows through their
 * adapters, so no layout pass is needed), taps a button or row by its text, and opens the screen
 * that a tap started.
 */
final class ScreenUi {
    private ScreenUi() {
    }

    /** Every visible text of the activity, list rows included, one per line. */
    static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        taps(activity.getWindow().getDecorView(), null, out, false);
        return out.toString();
    }

    /**
     * Runs the main looper, its clock moving on (so ToastUtil's delayed notes show), until the
     * activity shows text; server replies arrive on other threads meanwhile.
     */
    static void await(Activity activity, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (text(activity).contains(text)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("never showed \"" + text + "\" but:\n" + text(activity));
    }

    /**
     * Waits until text shows and the replies that the screen still awaits have landed, as a user
     * would, then taps the first button or list row that shows it.
     */
    static void tap(Activity activity, String text) throws InterruptedException {
        await(activity, text);
        HallsTestServer.settle();
        await(activity, text);
        first(activity.getWindow().getDecorView(), text).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the input of the activity whose hint is hint. */
    static void type(Activity activity, String hint, String text) {
        List<View> inputs = new ArrayList<>();
        collectInputs(activity.getWindow().getDecorView(), inputs);
        for (View input : inputs) {
            if (hint.equals(String.valueOf(((TextView) input).getHint()))) {
                ((TextView) input).setText(text);
                return;
            }
        }
        throw new AssertionError("no input with hint " + hint);
    }

    /** Runs the main looper until the dialog on top shows text. */
    static void awaitDialog(String text) throws InterruptedException {
        HallsTestServer.await(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(text));
    }

    /** The dialog on top: its texts (title, message, list rows, buttons), one per line. */
    static String dialogText() {
        StringBuilder out = new StringBuilder();
        taps(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null, out, false);
        return out.toString();
    }

    /** Once the replies that the screen still awaits have landed, types text into the first input of the dialog on top. */
    static void dialogType(String text) {
        HallsTestServer.settle();
        List<View> inputs = new ArrayList<>();
        collectInputs(ShadowDialog.getLatestDialog().getWindow().getDecorView(), inputs);
        ((android.widget.EditText) inputs.get(0)).setText(text);
    }

    private static void collectInputs(View v, List<View> out) {
        if (v instanceof android.widget.EditText) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectInputs(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Once the replies that the screen still awaits have landed, taps the button or list row of the dialog on top that shows text. */
    static void dialogTap(String text) {
        HallsTestServer.settle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        for (int which : new int[]{-1, -2, -3}) {
            View button = dialog instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                    : dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : null;
            if (button != null && text.equals(((TextView) button).getText().toString())) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that the last tap started, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Collects the texts under v into out, and a tap for each view whose text contains find. */
    private static List<Runnable> taps(View v, String find, StringBuilder out, boolean exact) {
        List<Runnable> found = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return found;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            out.append(t).append('\n');
            if (find != null && (exact ? t.equals(find) : t.contains(find))) found.add(v::performClick);
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                List<Runnable> inRow = taps(row, find, out, exact);
                int pos = i;
                // A row without listeners of its own is tapped through the list's item listener.
                if (!inRow.isEmpty()) found.add(row.hasOnClickListeners() ? row::performClick
                        : hasListener(row) ? inRow.get(0) : () -> list.performItemClick(row, pos, list.getAdapter().getItemId(pos)));
            }
        } else if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            @SuppressWarnings("unchecked")
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                if (!taps(holder.itemView, find, out, exact).isEmpty()) found.add(holder.itemView::performClick);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                List<Runnable> inChild = taps(g.getChildAt(i), find, out, exact);
                // A tap on a plain text goes to the nearest group that listens for clicks.
                found.addAll(v.hasOnClickListeners() && !inChild.isEmpty() && !hasListener(g.getChildAt(i))
                        ? List.of((Runnable) v::performClick) : inChild);
            }
        }
        return found;
    }

    /** The first view showing exactly text, else the first whose text contains it. */
    private static Runnable first(View root, String text) {
        List<Runnable> taps = taps(root, text, new StringBuilder(), true);
        if (taps.isEmpty()) taps = taps(root, text, new StringBuilder(), false);
        if (taps.isEmpty()) throw new AssertionError("nothing shows " + text);
        return taps.get(0);
    }

    private static boolean hasListener(View v) {
        if (v.hasOnClickListeners()) return true;
        if (!(v instanceof ViewGroup) || v instanceof AdapterView || v instanceof RecyclerView) return false;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) if (hasListener(g.getChildAt(i))) return true;
        return false;
    }
}
