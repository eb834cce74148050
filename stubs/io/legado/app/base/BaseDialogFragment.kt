/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment(layoutID: Int) : DialogFragment(layoutID) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFragmentCreated(view, savedInstanceState)
        observeLiveBus()
    }

    abstract fun onFragmentCreated(view: View, savedInstanceState: Bundle?)

    /** Where a dialog subscribes to the events it shows. */
    open fun observeLiveBus() {}
}
