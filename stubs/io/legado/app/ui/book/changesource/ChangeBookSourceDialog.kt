/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.ui.book.changesource

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** Lets the user pick another source of the book; shows the book it is for. */
class ChangeBookSourceDialog() : DialogFragment() {

    constructor(name: String, author: String) : this() {
        arguments = Bundle().apply {
            putString("name", name)
            putString("author", author)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle("换源")
            .setMessage(arguments?.getString("name") + " · " + arguments?.getString("author"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
