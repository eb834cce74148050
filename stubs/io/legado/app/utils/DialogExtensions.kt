/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.utils

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Locale

/** Sizes the dialog's window: [widthMix] of the screen width, and [height]. */
fun DialogFragment.setLayout(widthMix: Float, height: Int) {
    val width = (resources.displayMetrics.widthPixels * widthMix).toInt()
    dialog?.window?.setLayout(width, height)
}

fun Fragment.showDialogFragment(dialogFragment: DialogFragment) {
    dialogFragment.show(childFragmentManager, dialogFragment::class.simpleName)
}

object DateFormats {
    val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
}
