/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.model

import android.graphics.Bitmap
import android.util.LruCache
import io.legado.app.help.config.AppConfig

/** The reader's in-memory picture cache, sized in MB by the bitmapCacheSize setting. */
object ImageProvider {
    val cacheSize: Int
        get() = AppConfig.bitmapCacheSize * 1024 * 1024

    val bitmapLruCache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
}
