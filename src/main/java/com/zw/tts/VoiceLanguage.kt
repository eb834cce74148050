package com.zw.tts

/**
 * Language family of a UnifiedVoice.
 */
enum class VoiceLanguage {
    UNKNOWN
}
