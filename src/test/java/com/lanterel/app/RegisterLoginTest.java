/*
 * Registers an account on the register screen, reading the SMS code from the game server instead
 * of a phone, then logs out and logs in on the login screen. A wrong password must show an error
 * tip. The right one must then lead, possibly through a first-login disclaimer dialog, to
 * MainActivity with a stored token. The server starts once per class and is reached through a
 * system property that ApiClient reads. Every wait runs the main looper while real time passes for
 * the server's threads.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanterel.app.api.ApiClient;
import com.lanterel.stub.server.GameServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Registers on the register screen and logs in on the login screen against the stand-in game
 * server (stubs), which the app reaches through its one server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginTest {
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server bind any free port; its url then carries the port it chose.
        server = GameServer.start(0);
        // This is set before any activity is built, so the app's client points at this server.
        System.setProperty(ApiClient.SERVER_PROPERTY, server.url());
    }

    /** Runs the main looper (where Retrofit answers and tips show) until the condition holds or 20 s pass. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s. The looper clock is advanced and real time is
        // slept as well, since the server answers on its own threads.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last idle delivers anything posted in the final round before the condition is judged;
        // if it still fails, the assertion fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent started(Activity a) {
        // Peeking leaves the intent in place, so later calls keep seeing the same started
        // activity.
        return shadowOf(a).peekNextStartedActivity();
    }

    /** Whether a TextView under the view shows the text (ToastUtil draws its tips in the window). */
    private static boolean shows(View v, String text) {
        // contentEquals compares the characters of the shown CharSequence directly, without
        // converting it to a String first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String title(Dialog d) {
        // Reads the dialog's title from appcompat's alertTitle view.
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void registeredUserLogsInAndReachesHome() throws Exception {
        Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.username_input, "amy");
        type(reg, R.id.password_input, "abc123");
        type(reg, R.id.confirm_password_input, "abc123");
        type(reg, R.id.phone_input, "13800000000");
        type(reg, R.id.age_input, "30");
        ((RadioButton) reg.findViewById(R.id.gender_female)).setChecked(true);
        reg.findViewById(R.id.send_sms_button).performClick();
        // The server records the code it sent for the number; the test waits until that code
        // exists and then types it.
        waitFor(() -> server.smsCode("13800000000") != null);
        type(reg, R.id.sms_code_input, server.smsCode("13800000000"));
        reg.findViewById(R.id.register_button).performClick();
        // Registration ends in a dialog, which is awaited until it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog registered = ShadowDialog.getLatestDialog();
        assertEquals("注册成功", title(registered));

        // Logged out, the account logs in on the login screen.
        Prefs.clearSession(reg);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_username, "amy");
        type(login, R.id.et_password, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password keeps the login screen in place and shows the error tip somewhere in
        // its window.
        waitFor(() -> shows(login.getWindow().getDecorView(), "用户名或密码错误"));

        type(login, R.id.et_password, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        // Either the home screen is started or a dialog other than the registration one appears;
        // the registration dialog is kept so the two cases can be told apart.
        waitFor(() -> started(login) != null || ShadowDialog.getLatestDialog() != registered);
        if (started(login) == null) {
            // First login of this account: the disclaimer is agreed to.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> started(login) != null);
        }
        Intent next = started(login);
        assertNotNull(next);
        // The started activity must be MainActivity, and a non-empty token must have been saved.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!Prefs.getToken(login).isEmpty());
    }
}
