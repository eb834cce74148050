package com.lanterel.app.tts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import com.zw.tts.TtsEngineHolder
import java.util.Locale

class CheckVoiceData : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("BuiltinTtsService", "CheckVoiceData: voice data ready")
        // Always reports voice data as installed; nothing is checked. Voices are listed in ISO
        // 3-letter form ("zho-CHN"); before the engine is ready only Chinese, as the service answers.
        val tags = TtsEngineHolder.cachedVoices?.map { it.locale }?.takeIf { it.isNotEmpty() } ?: listOf("zh-CN")
        val available = ArrayList<String>()
        for (tag in tags) {
            val code = runCatching {
                Locale.forLanguageTag(tag).run { listOf(isO3Language, isO3Country) }
                    .filter { it.isNotEmpty() }.joinToString("-")
            }.getOrDefault("")
            if (code.isNotEmpty() && code !in available) available.add(code)
        }
        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, Intent()
            .putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available)
            .putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, ArrayList()))
        finish()
    }
}
