/*
 * Lazily builds a single process-wide VocalizerCompatEngine. The steps are: install voice models
 * if needed, initialize the engine at the resolved storage root, then pick the first discovered
 * voice as the default. The fields are volatile so lock-free fast paths can return a finished
 * engine. Setup itself runs under one lock, so only one thread initializes. A failure is
 * remembered: later calls return null without retrying until reset clears the state.
 */
package com.zw.tts

import android.content.Context
import android.util.Log

object TtsEngineHolder {
    private const val TAG = "TtsEngineHolder"

    /**
     * engine, voice and voices are written only under the lock. initDone and initOk are written
     * last, so the ready getters never see the flags set before these fields are filled.
     */
    @Volatile private var engine: VocalizerCompatEngine? = null
    @Volatile private var voice: UnifiedVoice? = null
    @Volatile private var voices: List<UnifiedVoice>? = null
    @Volatile private var initDone = false
    @Volatile private var initOk = false
    private val lock = Any()

    val cachedEngine: VocalizerCompatEngine?
        get() = if (initDone && initOk) engine else null
    
    val cachedVoices: List<UnifiedVoice>?
        get() = if (initDone && initOk) voices else null
    
    val isReady: Boolean get() = initDone && initOk

    /**
     * Double-checked: the unlocked read covers the common ready case, and the recheck inside the
     * lock stops two threads from both initializing.
     */
    fun getEngine(context: Context): Pair<VocalizerCompatEngine, UnifiedVoice>? {
        val cachedEngine = engine
        val cachedVoice = voice
        if (initDone && initOk && cachedEngine != null && cachedVoice != null) {
            return cachedEngine to cachedVoice
        }

        synchronized(lock) {
            val existingEngine = engine
            val existingVoice = voice
            if (initDone && initOk && existingEngine != null && existingVoice != null) {
                return existingEngine to existingVoice
            }
            
            // After a recorded failure this returns null at once rather than reinstalling.
            if (initDone && !initOk) return null

            // The application context is passed to the installer and the engine, so the engine
            // does not hold the caller's context.
            val appContext = context.applicationContext

            try {
                if (!VoiceModelInstaller.installIfNeeded(appContext)) {
                    Log.e(TAG, "installIfNeeded failed")
                    initDone = true
                    initOk = false
                    return null
                }

                val root = VoiceModelInstaller.resolveStorageRoot(appContext)
                val e = VocalizerCompatEngine(appContext)

                if (!e.initialize(root)) {
                    Log.e(TAG, "initialize failed, root=$root")
                    initDone = true
                    initOk = false
                    return null
                }

                // The first voice in discovery order becomes the default returned with the engine.
                val v = e.getVoices().firstOrNull()
                if (v == null) {
                    Log.e(TAG, "no voices discovered")
                    initDone = true
                    initOk = false
                    return null
                }

                engine = e
                voice = v
                // Stores a separate list built from the engine's voice list at this point.
                voices = e.getVoices().toList()
                initDone = true
                initOk = true

                Log.i(TAG, "Engine ready: ${v.displayName}, sampleRate=${v.sampleRate}")
                return e to v

            } catch (t: Throwable) {
                Log.e(TAG, "init exception", t)
                initDone = true
                initOk = false
                return null
            }
        }
    }

    /**
     * Returns null when no engine could be initialized or the voice list is empty.
     */
    fun getVoices(context: Context): Pair<VocalizerCompatEngine, List<UnifiedVoice>>? {
        val cachedEngine = engine
        val cachedVoices = voices
        if (initDone && initOk && cachedEngine != null && cachedVoices != null && cachedVoices.isNotEmpty()) {
            return cachedEngine to cachedVoices
        }

        synchronized(lock) {
            val existingEngine = engine
            val existingVoices = voices
            if (initDone && initOk && existingEngine != null && existingVoices != null && existingVoices.isNotEmpty()) {
                return existingEngine to existingVoices
            }
            
            if (initDone && !initOk) return null

            // Calling getEngine while holding the lock works because synchronized is reentrant.
            // Afterwards the fields show whether it succeeded.
            getEngine(context)
            return engine?.let { e ->
                voices?.takeIf { it.isNotEmpty() }?.let { v -> e to v }
            }
        }
    }

    /**
     * Any exception from shutdown is swallowed so the state is still cleared. Clearing both flags
     * makes the next getEngine run the full install and initialize again.
     */
    fun reset() {
        synchronized(lock) {
            runCatching { engine?.shutdown() }
            engine = null
            voice = null
            voices = null
            initDone = false
            initOk = false
        }
    }
}
