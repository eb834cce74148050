/*
 * Offline text-to-speech engine service that answers the platform's language and voice queries and
 * streams synthesized speech from a shared engine holder. onCreate warms the holder on one
 * background thread. The query methods only read its readiness flag and cached voice list, so
 * until it is ready they report no voices and accept only Chinese. Synthesis instead fetches the
 * engine and voices through ensureVoices, picks the saved speaker or the first voice, and starts
 * the callback at that voice's sample rate. It then feeds the callback low-byte-first PCM in
 * chunks no larger than the callback's buffer.
 */
package com.lanterel.app.tts

import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import android.speech.tts.Voice
import android.util.Log
import com.lanterel.app.Prefs
import com.zw.tts.TtsEngineHolder
import com.zw.tts.UnifiedVoice
import com.zw.tts.VocalizerCompatEngine
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.collections.ArrayList
import kotlin.collections.HashSet

/**
 * 内置离线语音合成服务。
 */
class BuiltinTtsService : TextToSpeechService() {

    companion object {
        private const val TAG = "BuiltinTtsService"
    }

    /**
     * A single thread, so the warm-up call in onCreate never runs twice at once from this service.
     */
    private val initExecutor = Executors.newSingleThreadExecutor()

    private fun buildSystemVoice(uv: UnifiedVoice): Voice? {
        val locale = try {
            // At most three parts are taken and missing ones default, e.g. "zh-CN" gives
            // Locale("zh","CN",""), while "en" gives Locale("en","CN","") because the country
            // falls back to CN.
            val localeParts = uv.locale.split("-", limit = 3)
            Locale(
                localeParts.getOrElse(0) { "zh" },
                localeParts.getOrElse(1) { "CN" },
                localeParts.getOrElse(2) { "" },
            )
        } catch (_: Throwable) {
            Locale.SIMPLIFIED_CHINESE
        }
        // Every voice carries the same single feature tag and is reported as needing no network.
        val features = HashSet<String>().apply { add("embeddedTts") }
        return try {
            // A voice that throws here is left out of the list.
            Voice(uv.internalName, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, /* networkConnectionRequired= */ false, features)
        } catch (t: Throwable) {
            Log.e(TAG, "buildSystemVoice failed for ${uv.internalName}", t)
            null
        }
    }

    /**
     * Unlike the query methods, this goes through getVoices itself rather than the readiness flag;
     * a null result means synthesis cannot proceed.
     */
    private fun ensureVoices(): Pair<VocalizerCompatEngine, List<UnifiedVoice>>? {
        return TtsEngineHolder.getVoices(applicationContext)
    }

    // ── 生命周期 ──

    override fun onCreate() {
        super.onCreate()
        // 后台线程提前初始化引擎
        initExecutor.execute {
            try {
                TtsEngineHolder.getVoices(applicationContext)
                Log.i(TAG, "preinit done, ready=${TtsEngineHolder.isReady}")
            } catch (t: Throwable) {
                Log.e(TAG, "bg preinit failed", t)
            }
        }
    }

    override fun onDestroy() {
        // shutdown stops new tasks but does not interrupt a warm-up already running.
        initExecutor.shutdown()
        super.onDestroy()
    }

    // ── 语言/音色查询 ──

    override fun onGetLanguage(): Array<String> {
        // Prefers the first voice whose locale starts with "zh", then any first voice; with no
        // usable locale the answer is zh/CN with an empty variant.
        val voices = if (TtsEngineHolder.isReady) TtsEngineHolder.cachedVoices else null
        val primary = voices?.firstOrNull { it.locale.lowercase(Locale.ROOT).startsWith("zh") }
            ?: voices?.firstOrNull()
        val locale = primary?.locale?.takeIf { it.isNotBlank() } ?: "zh-CN"
        val parts = locale.split("-", limit = 3)
        return arrayOf(
            parts.getOrNull(0) ?: "zh",
            parts.getOrNull(1) ?: "CN",
            parts.getOrNull(2) ?: "",
        )
    }

    override fun onIsLanguageAvailable(lang: String, country: String, variant: String): Int {
        val l = lang.lowercase(Locale.ROOT)
        // Before readiness only a "zh..." language is accepted, and the country is not checked.
        if (!TtsEngineHolder.isReady) {
            // 未就绪时仅对中文返回 LANG_COUNTRY_AVAILABLE
            return if (l.startsWith("zh")) TextToSpeech.LANG_COUNTRY_AVAILABLE else TextToSpeech.LANG_NOT_SUPPORTED
        }
        val voices = TtsEngineHolder.cachedVoices
        // A ready holder with no cached voices rejects every language.
        if (voices.isNullOrEmpty()) return TextToSpeech.LANG_NOT_SUPPORTED
        val matched = voices.any { matches(it.locale, l) }
        // Only the language decides a match; the country just picks the level, e.g. voice "zh-CN"
        // with lang "zho" and country "" gives LANG_AVAILABLE, and with country "CHN" gives
        // LANG_COUNTRY_AVAILABLE.
        return if (!matched) TextToSpeech.LANG_NOT_SUPPORTED
        else if (country.isEmpty()) TextToSpeech.LANG_AVAILABLE
        else TextToSpeech.LANG_COUNTRY_AVAILABLE
    }

    /** A voice locale such as "zh-CN" matches a prefix of it ("zh") and its three-letter language ("zho"). */
    private fun matches(voiceLocale: String, l: String) = voiceLocale.lowercase(Locale.ROOT).startsWith(l) ||
        runCatching { Locale(voiceLocale.split("-")[0]).isO3Language }.getOrNull() == l

    /**
     * Loading does no work of its own; it reports the same availability as the check.
     */
    override fun onLoadLanguage(lang: String, country: String, variant: String): Int {
        return onIsLanguageAvailable(lang, country, variant)
    }

    override fun onGetDefaultVoiceNameFor(lang: String, country: String, variant: String): String {
        val voices = (if (TtsEngineHolder.isReady) TtsEngineHolder.cachedVoices else null) ?: return ""
        val l = lang.lowercase(Locale.ROOT)
        // An empty language falls back to the first Chinese voice instead of running matches with
        // an empty prefix.
        val match = if (l.isEmpty()) voices.firstOrNull { it.locale.lowercase(Locale.ROOT).startsWith("zh") }
        else voices.firstOrNull { matches(it.locale, l) }
        // Falls back to the first voice, and to "" when not ready or the list is empty.
        return (match ?: voices.firstOrNull())?.internalName ?: ""
    }

    override fun onIsValidVoiceName(name: String): Int {
        // A known name still gives ERROR until the holder reports ready.
        val voices = (if (TtsEngineHolder.isReady) TtsEngineHolder.cachedVoices else null) ?: return TextToSpeech.ERROR
        return if (voices.any { it.internalName == name }) TextToSpeech.SUCCESS else TextToSpeech.ERROR
    }

    override fun onLoadVoice(name: String): Int {
        val voices = (if (TtsEngineHolder.isReady) TtsEngineHolder.cachedVoices else null) ?: return TextToSpeech.ERROR
        val voice = voices.firstOrNull { it.internalName == name } ?: return TextToSpeech.ERROR
        // A voice is loaded by checking its locale's language, e.g. "zh-CN" becomes
        // ("zh","CN",""), which yields LANG_COUNTRY_AVAILABLE once a Chinese voice is cached.
        val parts = voice.locale.split("-", limit = 3)
        return onLoadLanguage(parts.getOrElse(0) { "zh" }, parts.getOrElse(1) { "CN" }, parts.getOrElse(2) { "" })
    }

    // ── 音色列表 ──

    override fun onGetVoices(): List<Voice> {
        // An empty cached list is handled the same as not ready, so callers get an empty voice
        // list.
        val voices = (if (TtsEngineHolder.isReady) TtsEngineHolder.cachedVoices else null)
            ?.takeIf { it.isNotEmpty() } ?: run {
            Log.i(TAG, "onGetVoices: not ready yet, returning empty")
            return ArrayList()
        }
        val result = mutableListOf<Voice>()
        for (uv in voices) {
            // Voices whose platform Voice cannot be built are skipped, so the result can be
            // shorter than the cache.
            buildSystemVoice(uv)?.let { result.add(it) }
        }
        Log.i(TAG, "onGetVoices: ${result.size} voices")
        return result
    }

    // ── 停止 ──

    override fun onStop() {
        try {
            // Only an engine the holder has already cached is stopped; with none cached this does
            // nothing.
            TtsEngineHolder.cachedEngine?.stop()
        } catch (t: Throwable) {
            Log.e(TAG, "onStop failed", t)
        }
    }

    // ── 合成 ──

    override fun onSynthesizeText(request: SynthesisRequest, callback: SynthesisCallback) {
        // Prefers charSequenceText over the plain text field; text that is only whitespace
        // finishes with done() and never calls start().
        val text = (request.charSequenceText?.toString() ?: request.text ?: "").trim()
        if (text.isEmpty()) {
            Log.d(TAG, "onSynthesizeText: empty text, done")
            callback.done()
            return
        }

        val (engine, voices) = ensureVoices() ?: run {
            Log.e(TAG, "onSynthesizeText: engine not available (getVoices=null), error")
            callback.error()
            return
        }

        val defaultSpeaker = Prefs.getTtsSpeaker(this)
        // The saved speaker is matched by internalName; a missing or stale name falls back to the
        // first voice, so null here means the list is empty.
        val voice = (if (!defaultSpeaker.isNullOrEmpty()) voices.firstOrNull { it.internalName == defaultSpeaker } else null)
            ?: voices.firstOrNull()
        if (voice == null) {
            Log.e(TAG, "onSynthesizeText: no voice selected, error")
            callback.error()
            return
        }

        val sampleRate = voice.sampleRate
        try {
            // start must come before any audioAvailable; output is mono 16-bit at the chosen
            // voice's own rate, and a failed start ends the request with error().
            callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1)
        } catch (t: Throwable) {
            Log.e(TAG, "callback.start failed (sampleRate=$sampleRate)", t)
            callback.error()
            return
        }

        // Preferences are read on every request, so changes apply to the next utterance.
        val rate = Prefs.getTtsRate(this)
        val pitch = Prefs.getTtsPitch(this)
        val volume = Prefs.getTtsVolume(this)

        Log.i(TAG, "onSynthesizeText: voice=${voice.internalName} sr=$sampleRate rate=$rate pitch=$pitch vol=$volume textLen=${text.length}")

        val ok = try {
            engine.synthesizeStreaming(text, voice, rate, pitch, volume, 1.0f) { shorts ->
                val bytes = shortsToBytes(shorts)
                // A buffer size of zero or less falls back to 4096 bytes per call.
                val maxChunk = if (callback.maxBufferSize > 0) callback.maxBufferSize else 4096
                var offset = 0
                while (offset < bytes.size) {
                    // Each block is split to fit, e.g. 10000 bytes with a 4096 limit go out as
                    // 4096, 4096 and 1808.
                    val len = if (maxChunk < bytes.size - offset) maxChunk else bytes.size - offset
                    try {
                        callback.audioAvailable(bytes, offset, len)
                    } catch (_: Throwable) {
                        // A failing audioAvailable drops the rest of this block only; later blocks
                        // are still delivered.
                        break
                    }
                    offset += len
                }
                true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "synthesizeStreaming exception", t)
            false
        }

        // done() is sent only when synthesizeStreaming returned true without throwing; every other
        // outcome sends error().
        if (ok) {
            Log.i(TAG, "onSynthesizeText: done")
            callback.done()
        } else {
            Log.e(TAG, "onSynthesizeText: synthesizeStreaming returned false (0 chunks?), error")
            callback.error()
        }
    }

    /**
     * Writes each sample low byte first, e.g. -2 (0xFFFE) becomes 0xFE then 0xFF, giving twice as
     * many bytes as samples.
     */
    private fun shortsToBytes(shorts: ShortArray): ByteArray {
        val bytes = ByteArray(shorts.size * 2)
        for (i in shorts.indices) {
            val s = shorts[i].toInt()
            bytes[i * 2] = (s and 0xFF).toByte()
            bytes[i * 2 + 1] = (s shr 8 and 0xFF).toByte()
        }
        return bytes
    }
}
