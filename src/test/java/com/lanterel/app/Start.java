/*
 * Calls GameServer.start(0) and sets ApiClient.SERVER_PROPERTY to the server's url so the app
 * talks to it. It then resolves the launcher activity and builds each screen in turn, up to four
 * hops, moving on while a screen finishes and starts another. Finally it prints the visible text
 * of a showing dialog, then of the screen beneath it, and closes the server.
 */
package com.lanterel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanterel.app.api.ApiClient;
import com.lanterel.stub.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start command (README): runs the app the way its host, Robolectric, does. Robolectric
 * creates KaixinApplication through the manifest; this launches the manifest's launcher activity,
 * follows the screens it hands on to at once, and prints what the screen shows, top to bottom.
 * The stand-in game server (stubs/) runs in-process on 127.0.0.1 and the app's server setting
 * points at it. Run with {@code mvn -q test -Pstart}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(0);
        System.setProperty(ApiClient.SERVER_PROPERTY, server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Only the first matching launcher is used; get(0) throws if the manifest declares none.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        Intent intent = main.setClassName(app, launchers.get(0).activityInfo.name);
        Activity activity = null;
        // The hop count caps the chain at four screens, and a null intent or component ends it
        // early.
        for (int hop = 0; hop < 4 && intent != null && intent.getComponent() != null; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling runs work the screen has posted, so a forwarding screen has started its next
            // activity before the check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // A screen that stays open is the one the user sees, even if it also started another,
            // so the chain stops there.
            if (next == null || !activity.isFinishing()) break;
            intent = next;
        }
        StringBuilder out = new StringBuilder("== " + app.getClass().getName() + " / "
                + activity.getClass().getName() + " ==\n");
        // A showing dialog sits on top, so it is printed first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dump(dialog.getWindow().getDecorView(), out);
            out.append("-- under the dialog --\n");
        }
        dump(activity.getWindow().getDecorView(), out);
        System.out.println(out);
        server.close();
    }

    /**
     * Skips any view that is not VISIBLE along with its whole subtree. EditText prints as field, a
     * clickable TextView as button and any other TextView as text, falling back to the hint when
     * the text is empty. A clickable non-text view prints its content description as a button, and
     * children follow in child order.
     */
    private static void dump(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v.isClickable() ? "button" : "text";
            if (t.getText().length() > 0) out.append(kind).append(": ").append(t.getText()).append('\n');
            else if (t.getHint() != null) out.append(kind).append(" (hint): ").append(t.getHint()).append('\n');
        } else if (v.getContentDescription() != null && v.isClickable()) {
            out.append("button: ").append(v.getContentDescription()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out);
        }
    }
}
