/*
 * Describes one voice across engine types; all fields join equals, and only internalName can be
 * reassigned.
 */
package com.zw.tts

data class UnifiedVoice(
    val displayName: String,
    var internalName: String,
    val engineType: EngineType,
    val engineIndex: Int = -1,
    val locale: String = "",
    val language: VoiceLanguage = VoiceLanguage.UNKNOWN,
    
    val sampleRate: Int = 16000,
    val modelPath: String? = null,
    val modelKey: String? = null,
    val embeddedVoiceName: String? = null,
    
    val ssmlVoiceName: String? = null
)
