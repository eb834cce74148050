/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.ui.widget.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** Shows a title and a long text. */
class TextDialog() : DialogFragment() {

    constructor(title: String, content: String?) : this() {
        arguments = Bundle().apply {
            putString("title", title)
            putString("content", content)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString("title"))
            .setMessage(arguments?.getString("content"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
