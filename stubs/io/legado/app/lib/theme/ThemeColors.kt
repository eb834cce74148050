/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.lib.theme

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.legado.app.R

val Context.primaryColor: Int
    get() = ContextCompat.getColor(this, R.color.primary)

val Context.accentColor: Int
    get() = ContextCompat.getColor(this, R.color.accent)

val Fragment.primaryColor: Int
    get() = requireContext().primaryColor

/** The reading page's colours. */
object ThemeColors {
    fun getBackgroundColor(context: Context): Int = ContextCompat.getColor(context, android.R.color.white)

    fun getTextColor(context: Context, isDark: Boolean): Int =
        if (isDark) android.graphics.Color.WHITE else android.graphics.Color.DKGRAY
}
