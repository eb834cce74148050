/*
 * Logs in and opens the profile details screen, then checks that it shows the user's name, id and
 * no-auth line. It then picks the second online-status mode and waits for the saved notice and the
 * new button label.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Profile details: shows the logged-in user from the server and saves the online-status mode. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailActivityTest {

    @Test
    public void showsTheUserAndSavesTheStatusMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int id = ChatActivityTest.login().id;
        ProfileDetailActivity screen = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        TextView name = screen.findViewById(R.id.tv_username);
        // Polled, since the name is filled in after setup(); it must equal the username kept in
        // Prefs.
        HallsTestServer.await(() -> Prefs.getUsername(app).equals(name.getText().toString()));
        assertEquals(String.valueOf(id), ((TextView) screen.findViewById(R.id.tv_user_id)).getText().toString());
        // A freshly logged-in user has no authorization yet.
        assertEquals("未开通授权", ((TextView) screen.findViewById(R.id.tv_has_auth)).getText().toString());

        HallsTestServer.settle(); // the status mode's own load, which would undo the choice if it landed after
        screen.findViewById(R.id.btn_status_mode).performClick();
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks position 1, the second mode, passing a row view built by the adapter and id 1.
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        HallsTestServer.await(() -> ChatActivityTest.shown(screen, "已保存：隐身（他人看到离线）"));
        assertEquals("在线状态：隐身（他人看到离线）",
                ((TextView) screen.findViewById(R.id.btn_status_mode)).getText().toString());
    }
}
