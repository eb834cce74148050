package com.zw.tts

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Puts the built-in voice models (the ".hdr" headers and their data files, shipped in the assets
 * folder "vocalizer") into the app's files folder, where the engine reads them.
 */
object VoiceModelInstaller {
    private const val TAG = "VoiceModelInstaller"
    private const val ASSET_DIR = "vocalizer"

    fun resolveStorageRoot(context: Context): String = File(context.filesDir, ASSET_DIR).absolutePath

    /** True when the storage root holds at least one voice header after copying what is missing. */
    fun installIfNeeded(context: Context): Boolean {
        val root = File(resolveStorageRoot(context))
        if (!root.isDirectory && !root.mkdirs()) return false
        val names = try { context.assets.list(ASSET_DIR) ?: emptyArray() } catch (t: Throwable) { emptyArray() }
        for (name in names) {
            val target = File(root, name)
            if (target.exists()) continue
            val part = File(root, "$name.part")
            try {
                context.assets.open("$ASSET_DIR/$name").use { input ->
                    part.outputStream().use { input.copyTo(it) }
                }
                if (!part.renameTo(target)) throw java.io.IOException("rename $name failed")
            } catch (t: Throwable) {
                Log.e(TAG, "copy $name failed", t)
                part.delete()
                target.delete()
                return false
            }
        }
        return root.listFiles()?.any { it.name.endsWith(".hdr", ignoreCase = true) } == true
    }

    /** Deletes the installed models; the next installIfNeeded copies them again. */
    fun wipe(context: Context) {
        File(resolveStorageRoot(context)).deleteRecursively()
    }
}
