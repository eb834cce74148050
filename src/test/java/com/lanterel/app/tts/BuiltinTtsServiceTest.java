/*
 * Robolectric tests of the built-in text-to-speech service and its sample-text activity. Recorder
 * logs each callback the service makes as a tag in a string, so a test compares the whole sequence
 * at once. With no voice models installed, non-blank text must yield only an error and blank text
 * only done. Before the engine is ready, Chinese is reported available and English unsupported.
 * GetSampleText must return a greeting in the language given either by the sampleTextLocale extra
 * or by the language extra.
 */
package com.lanterel.app.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuiltinTtsServiceTest {

    /** Records what the service reports back to the TTS framework. */
    private static final class Recorder implements SynthesisCallback {
        /**
         * One tag per callback in call order, for example "start;audio;done;"; both error
         * overloads append the same tag.
         */
        final StringBuilder calls = new StringBuilder();
        public int getMaxBufferSize() { return 4096; }
        public int start(int sampleRateInHz, int audioFormat, int channelCount) { calls.append("start;"); return 0; }
        public int audioAvailable(byte[] buffer, int offset, int length) { calls.append("audio;"); return 0; }
        public int done() { calls.append("done;"); return 0; }
        public void error() { calls.append("error;"); }
        public void error(int errorCode) { calls.append("error;"); }
        public boolean hasStarted() { return calls.indexOf("start;") >= 0; }
        /**
         * Finished means done or an error was reported, matching how the framework treats either
         * as the end of a request.
         */
        public boolean hasFinished() { return calls.indexOf("done;") >= 0 || calls.indexOf("error;") >= 0; }
    }

    @Test
    public void withoutInstalledVoiceModelsSynthesisReportsAnErrorAndEmptyTextFinishes() {
        BuiltinTtsService service = Robolectric.setupService(BuiltinTtsService.class);

        Recorder speech = new Recorder();
        service.onSynthesizeText(new SynthesisRequest("你好", new Bundle()), speech);
        // Only the error tag is expected, so the service must not call start before failing.
        assertEquals("error;", speech.calls.toString());

        Recorder blank = new Recorder();
        service.onSynthesizeText(new SynthesisRequest("   ", new Bundle()), blank);
        // Whitespace-only text is finished at once without starting audio.
        assertEquals("done;", blank.calls.toString());
    }

    @Test
    public void beforeTheEngineIsReadyOnlyChineseIsOffered() {
        BuiltinTtsService service = Robolectric.setupService(BuiltinTtsService.class);
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("zho", "CHN", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("eng", "USA", ""));
    }

    @Test
    public void sampleTextFollowsTheRequestedLocale() {
        Activity zh = Robolectric.buildActivity(GetSampleText.class,
                new Intent().putExtra("sampleTextLocale", "zho")).setup().get();
        ShadowActivity shadow = shadowOf(zh);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getStringExtra("sampleText").startsWith("您好"));

        Activity en = Robolectric.buildActivity(GetSampleText.class,
                new Intent().putExtra("sampleTextLocale", "eng")).setup().get();
        assertTrue(shadowOf(en).getResultIntent().getStringExtra("sampleText").startsWith("Hello"));
    }

    @Test
    public void sampleTextReadsTheLanguageThatTheSettingsSend() {
        Activity en = Robolectric.buildActivity(GetSampleText.class, new Intent().putExtra("language", "en")).setup().get();
        assertTrue(shadowOf(en).getResultIntent().getStringExtra("sampleText").startsWith("Hello"));
    }
}
