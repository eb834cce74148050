package com.lanterel.app.tts

import android.app.Activity
import android.os.Bundle
import android.util.Log

class CheckVoiceData : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("BuiltinTtsService", "CheckVoiceData: voice data ready")
        // Always reports voice data as installed; nothing is checked.
        setResult(RESULT_OK)
        finish()
    }
}
