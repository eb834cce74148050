/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.utils

import android.graphics.Color

object ColorUtils {
    /** True for colours dark enough to need light text. */
    fun isDarkColor(color: Int): Boolean =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5
}

object LogUtils {
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }
}
