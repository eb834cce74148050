/*
 * Opens AccountActivity twice, first with no saved login and then after writing a token, name and
 * id to the "kaixin_prefs" preferences. The first view of innerContainer must ask to log in in the
 * first case, and the first three views must show the account in the second.
 */
package io.legado.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.legado.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Test
    public void showsTheGameAccountOrAsksToLogIn() {
        Context app = RuntimeEnvironment.getApplication();
        AccountActivity out = Robolectric.buildActivity(AccountActivity.class).setup().get();
        LinearLayout content = out.findViewById(R.id.innerContainer);
        // With no token saved, the first child is a text holding the not-logged-in notice.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("未登录"));

        app.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE).edit()
                .putString("token", "token-1").putString("username", "小明").putInt("user_id", 42).commit();
        AccountActivity in = Robolectric.buildActivity(AccountActivity.class).setup().get();
        content = in.findViewById(R.id.innerContainer);
        // The first child holds only the first character of the username.
        assertEquals("小", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("小明", ((TextView) content.getChildAt(1)).getText().toString());
        assertEquals("ID: 42", ((TextView) content.getChildAt(2)).getText().toString());
    }
}
