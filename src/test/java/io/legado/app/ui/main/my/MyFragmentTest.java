package io.legado.app.ui.main.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanterel.stub.server.GameServer;

import io.legado.app.R;
import io.legado.app.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
        System.setProperty("lanterel.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void cloudBackupAsksForAPackageFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit()
                .putString("token", "token-1").putString("username", "小明").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyFragment my = (MyFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        PreferenceFragmentCompat prefs =
                (PreferenceFragmentCompat) my.getChildFragmentManager().findFragmentByTag("prefFragment");
        Preference account = prefs.findPreference("myAccount");
        assertEquals("已登录：小明", account.getSummary().toString());

        prefs.findPreference("cloudBackup").performClick();
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("您尚未购买套餐，无法使用云端备份功能", message.getText().toString());
    }
}
