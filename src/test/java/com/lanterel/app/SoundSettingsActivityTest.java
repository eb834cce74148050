/*
 * Two Robolectric tests tap rows on the sound settings screen and let the main looper run for 400
 * ms so the delayed in-page tip appears. They then check the stored preference or the switch
 * state, along with the tip text read from the window's view tree.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundSettingsActivityTest {

    /** The text of ToastUtil's in-page tip (shown 350 ms after the call), the last TextView of the window. */
    private static String tip(View v) {
        // A TextView gives its own text; a group gives the text of the last TextView in a
        // depth-first walk of its children; any other view, or a group without one, gives null.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String last = null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = tip(((ViewGroup) v).getChildAt(i));
                if (t != null) last = t;
            }
        }
        return last;
    }

    @Test
    public void tappingTheSoundRowSilencesEverything() {
        SoundSettingsActivity activity = Robolectric.buildActivity(SoundSettingsActivity.class).setup().get();
        activity.findViewById(R.id.sound_row).performClick();
        // 400 ms covers the 350 ms delay before the tip is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertFalse(Prefs.getSoundEnabled(activity));
        assertEquals("已关闭音效，所有声音静默", tip(activity.getWindow().getDecorView()));
    }

    @Test
    public void worldMessagesCannotBeSwitchedWhileChatSoundIsOff() {
        // Chat sound is stored as off before the screen is built, so the screen is created with
        // that setting in place.
        Prefs.setChatSound(RuntimeEnvironment.getApplication(), false);
        SoundSettingsActivity activity = Robolectric.buildActivity(SoundSettingsActivity.class).setup().get();
        boolean before = ((Switch) activity.findViewById(R.id.world_msg_switch)).isChecked();
        activity.findViewById(R.id.world_msg_row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // The tap must leave the world-message switch as it was, and only the tip should respond.
        assertEquals(before, ((Switch) activity.findViewById(R.id.world_msg_switch)).isChecked());
        assertTrue(tip(activity.getWindow().getDecorView()).contains("请先打开上面的聊天音效"));
    }
}
