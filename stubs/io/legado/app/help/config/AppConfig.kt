/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.help.config

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import splitties.init.appCtx

/** The reader's settings, kept in the default shared preferences under their setting keys. */
object AppConfig {
    private val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(appCtx)

    var userAgent: String
        get() = prefs.getString("userAgent", null) ?: "Mozilla/5.0 (Linux; Android 14) Mobile"
        set(value) = prefs.edit().putString("userAgent", value).apply()

    var preDownloadNum: Int
        get() = prefs.getInt("preDownloadNum", 10)
        set(value) = prefs.edit().putInt("preDownloadNum", value).apply()

    var threadCount: Int
        get() = prefs.getInt("threadCount", 16)
        set(value) = prefs.edit().putInt("threadCount", value).apply()

    var webPort: Int
        get() = prefs.getInt("webPort", 1122)
        set(value) = prefs.edit().putInt("webPort", value).apply()

    var bitmapCacheSize: Int
        get() = prefs.getInt("bitmapCacheSize", 50)
        set(value) = prefs.edit().putInt("bitmapCacheSize", value).apply()

    var imageRetainNum: Int
        get() = prefs.getInt("imageRetainNum", 0)
        set(value) = prefs.edit().putInt("imageRetainNum", value).apply()
}
