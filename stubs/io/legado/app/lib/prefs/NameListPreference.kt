/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.lib.prefs

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/** A list preference whose summary shows the chosen entry's name. */
class NameListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    init {
        summaryProvider = SimpleSummaryProvider.getInstance()
    }
}
