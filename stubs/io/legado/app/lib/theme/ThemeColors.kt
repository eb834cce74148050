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
