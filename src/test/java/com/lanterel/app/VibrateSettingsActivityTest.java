/*
 * Checks the vibration settings screen. Tapping a row flips that preference, shows a delayed
 * in-page tip and rewrites the summary line. tip reads the tip by walking the window's view tree.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibrateSettingsActivityTest {

    /** The text of ToastUtil's in-page tip (shown 350 ms after the call), the last TextView of the window. */
    private static String tip(View v) {
        // A lone TextView yields its own text, even if that text is empty.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String last = null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Depth-first order means the TextView visited last wins. The test assumes the tip
                // is added last to the window.
                String t = tip(g.getChildAt(i));
                if (t != null) last = t;
            }
        }
        return last;
    }

    @Test
    public void tappingARowTurnsThatVibrationOffAndSaysSo() {
        VibrateSettingsActivity activity = Robolectric.buildActivity(VibrateSettingsActivity.class).setup().get();
        activity.findViewById(R.id.small_w1_touch_row).performClick();
        // 400 ms of main-looper time covers the tip's 350 ms delay. Less than that, and tip would
        // read some other TextView.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));

        assertFalse(Prefs.getVibe(activity, "vibe_game_touch"));
        assertEquals("已关闭摸牌震动", tip(activity.getWindow().getDecorView()));
        String summary = ((TextView) activity.findViewById(R.id.small_w1_summary)).getText().toString();
        assertTrue(summary, summary.contains("棋牌桌面震动：已关闭 摸牌"));
    }

    @Test
    public void friendMessagesOnWhileTheReceiveSwitchIsOffWarnsThatNothingVibrates() {
        // Friend-message vibration starts off, so the tap turns it on while the receive switch
        // stays off.
        Prefs.setVibe(RuntimeEnvironment.getApplication(), "vibe_msg_friend", false);
        VibrateSettingsActivity activity = Robolectric.buildActivity(VibrateSettingsActivity.class).setup().get();
        activity.findViewById(R.id.small_w1_msg_friend_row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));

        assertTrue(Prefs.getVibe(activity, "vibe_msg_friend"));
        assertTrue(tip(activity.getWindow().getDecorView()).contains("「接收消息震动」总开关是关的"));
        String summary = ((TextView) activity.findViewById(R.id.small_w1_summary)).getText().toString();
        assertTrue(summary, summary.contains("总开关已关闭"));
    }
}
