/*
 * Activity that replies with RESULT_OK and a fixed demo sentence in the sampleText extra, then
 * finishes at once without showing any screen. The sentence is Chinese when the requested locale
 * starts with zh or chi, and English otherwise.
 */
package com.lanterel.app.tts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

class GetSampleText : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language extra is read first, then sampleTextLocale; if both are missing it defaults to Chinese.
        val locale = intent?.getStringExtra("language") ?: intent?.getStringExtra("sampleTextLocale") ?: "zh"
        val sampleText = when {
            // Case is ignored, so "ZH-cn" or "CHI" get Chinese, and "zho" matches through its "zh"
            // prefix.
            locale.startsWith("zh", ignoreCase = true) || locale.startsWith("chi", ignoreCase = true) ->
                "您好，这是流明内置离线语音的试听效果，希望您听得清楚。"
            else -> "Hello, this is the Lumen built-in offline voice."
        }
        Log.i("BuiltinTtsService", "GetSampleText: locale=$locale")
        val result = Intent().apply {
            putExtra("sampleText", sampleText)
        }
        setResult(RESULT_OK, result)
        finish()
    }
}
