package com.zw.tts

import android.content.Context
import es.cylatro.vocalizertts.voices.VocalizerEngine
import es.cylatro.vocalizertts.voices.VocalizerVoice
import java.util.Locale

/**
 * Presents the Vocalizer engine (es.cylatro.vocalizertts) as UnifiedVoice voices and streams the
 * PCM that it synthesizes to a caller's chunk handler.
 */
class VocalizerCompatEngine(private val context: Context) {
    private var engine: VocalizerEngine? = null
    private var voices: List<UnifiedVoice> = emptyList()
    private val nativeVoices = HashMap<String, VocalizerVoice>()

    /** Receives the samples of the text being spoken; null between two synthesizeStreaming calls. */
    @Volatile private var sink: ((ShortArray) -> Boolean)? = null
    @Volatile private var chunks = 0

    fun initialize(root: String): Boolean {
        val e = VocalizerEngine(root) { samples -> onSamples(samples) }
        e.loadVoiceFiles()
        if (!e.isInitialized) return false
        engine = e
        val list = ArrayList<UnifiedVoice>()
        e.voices?.forEachIndexed { i, v ->
            val internal = (v.language + v.voiceName).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
            nativeVoices[internal] = v
            list.add(UnifiedVoice(
                displayName = v.voiceName,
                internalName = internal,
                engineType = EngineType.VOCALIZER,
                engineIndex = i,
                locale = localeOf(v.languageTLW),
                sampleRate = if (v.sampleRate > 0) v.sampleRate else 16000,
                modelPath = v.installationPath,
            ))
        }
        voices = list
        return true
    }

    fun getVoices(): List<UnifiedVoice> = voices

    private fun onSamples(samples: ShortArray): Boolean {
        val s = sink ?: return false
        chunks++
        return s(samples)
    }

    /**
     * Speaks text with the voice; rate, pitch and volume are the app's 0..100 settings (50 is
     * normal) and speed multiplies the rate. Returns true when at least one chunk was delivered.
     */
    @Synchronized
    fun synthesizeStreaming(text: String, voice: UnifiedVoice, rate: Int, pitch: Int, volume: Int,
                            speed: Float, onChunk: (ShortArray) -> Boolean): Boolean {
        val e = engine ?: return false
        val v = nativeVoices[voice.internalName] ?: return false
        if (!e.selectVoice(v)) return false
        e.setSpeechRate((rate * 2 * speed).toInt().coerceIn(50, 400))
        e.setSpeechPitch((pitch * 2).coerceIn(50, 200))
        e.setSpeechVolume(volume.coerceIn(0, 100))
        chunks = 0
        sink = onChunk
        try {
            e.speak(text)
        } finally {
            sink = null
        }
        return chunks > 0
    }

    fun stop() {
        engine?.stop()
    }

    fun shutdown() {
        engine?.release()
        engine = null
        voices = emptyList()
        nativeVoices.clear()
    }

    private fun localeOf(tlw: String): String = when (tlw.uppercase(Locale.ROOT)) {
        "MNC" -> "zh-CN"
        "MNT" -> "zh-TW"
        "CAH" -> "zh-HK"
        "ENU" -> "en-US"
        "ENG" -> "en-GB"
        else -> ""
    }
}
