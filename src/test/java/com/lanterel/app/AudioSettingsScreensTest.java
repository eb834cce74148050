/*
 * Opens the profile menu's audio settings screens, taps their rows, and checks the saved Prefs
 * value, the toast, and the visible state. Each test first sets the preference it toggles, so the
 * tap moves it in a known direction. The voice screen's engine start is completed by hand through
 * ShadowTextToSpeech's init listener, with SUCCESS or ERROR standing in for the speech framework's
 * answer.
 */
package com.lanterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The music, read-aloud, voice and broadcast settings screens of the profile menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsScreensTest {

    @Test
    public void bgmRowTurnsBackgroundMusicOffAndReplayThenAsksToTurnItOn() {
        // Starting from on, the row tap has to turn the music off.
        Prefs.setBgMusicEnabled(RuntimeEnvironment.getApplication(), true);
        BgmSettingsActivity activity = Robolectric.buildActivity(BgmSettingsActivity.class).setup().get();
        activity.findViewById(R.id.r_bg_music).performClick();

        assertFalse(Prefs.getBgMusicEnabled(activity));
        assertEquals("已关闭背景音乐", HallsTestServer.toast(activity));
        activity.findViewById(R.id.btn_replay).performClick();
        // Replay is refused while background music is off, so the toast asks for it to be turned
        // on.
        assertEquals("请先开启背景音乐", HallsTestServer.toast(activity));
    }

    @Test
    public void narrateScopeRowStoresAppWideScope() {
        // Scope 0 first, so the tap stores 1, the app-wide scope.
        Prefs.setChatMsgNarrateScope(RuntimeEnvironment.getApplication(), 0);
        NarrateSettingsActivity activity = Robolectric.buildActivity(NarrateSettingsActivity.class).setup().get();
        activity.findViewById(R.id.row_chat_msg_narrate_scope).performClick();

        assertEquals(1, Prefs.getChatMsgNarrateScope(activity));
        assertEquals("已开启App全局朗读：整个App任意界面都朗读聊天消息", HallsTestServer.toast(activity));
    }

    @Test
    public void choosingTheSystemVoiceHidesTheBuiltinControlsAndReportsTheEngineReady() throws Exception {
        VoiceSettingsActivity activity = Robolectric.buildActivity(VoiceSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnChooseEngine).performClick();
        ScreenUi.awaitDialog("默认系统语音（中文）");
        ScreenUi.dialogTap("默认系统语音（中文）");

        // Choosing the system voice stores an empty engine name.
        assertEquals("", Prefs.getTtsEngine(activity));
        assertEquals("默认系统语音（中文）", ((TextView) activity.findViewById(R.id.engineNameText)).getText().toString());
        // The built-in engine's detail controls are hidden for the system voice.
        assertEquals(View.GONE, activity.findViewById(R.id.detailsLayout).getVisibility());
        // The speech framework's part: the new engine reports that it is bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The ready message is shown only after onInit reports SUCCESS.
        ScreenUi.await(activity, "语音引擎已就绪 （系统默认引擎）");
    }

    @Test
    public void withNoSpeechEngineStartingTurningReadingOnIsRefused() throws Exception {
        // Reading starts off, so tapping the enable row tries to turn it on.
        Prefs.setTtsEnabled(RuntimeEnvironment.getApplication(), false);
        VoiceSettingsActivity activity = Robolectric.buildActivity(VoiceSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnChooseEngine).performClick();
        ScreenUi.awaitDialog("默认系统语音（中文）");
        ScreenUi.dialogTap("默认系统语音（中文）");
        // The system engine fails to start, and so does the next installed one tried after it.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        // After both engines fail, the screen tells the user to pick an engine by hand.
        ScreenUi.await(activity, "仍未检测到可用引擎，请点「选择引擎」手动选一个");

        activity.findViewById(R.id.enableRow).performClick();
        assertEquals("仍未检测到可用语音引擎，请先点「选择引擎」手动选一个", HallsTestServer.toast(activity));
        // The refusal leaves both the switch and the stored setting off.
        assertFalse(((Switch) activity.findViewById(R.id.enableSwitch)).isChecked());
        assertFalse(Prefs.getTtsEnabled(activity));
    }

    @Test
    public void gameBroadcastRowTurnsThatGameOffInTheSummary() throws Exception {
        BroadcastVoiceSettingsActivity activity = Robolectric.buildActivity(BroadcastVoiceSettingsActivity.class).setup().get();
        // Taps the row whose text matches, which toggles the ddz game broadcast off.
        ScreenUi.tap(activity, "斗地主广播");

        assertFalse(Prefs.getGameBroadcastEnabled(activity, "ddz"));
        assertEquals("已关闭斗地主广播", HallsTestServer.toast(activity));
        // The summary view is looked up through a generated resource id constant.
        String summary = ((TextView) activity.findViewById(ResourceIds.resourceId2131363668)).getText().toString();
        assertTrue(summary, summary.contains("玩法广播：已关闭 斗地主，其余玩法照常播报"));
    }
}
