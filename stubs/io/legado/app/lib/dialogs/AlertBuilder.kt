/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.lib.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/** Builds an AlertDialog from a block: buttons with handlers, and an optional view. */
class AlertBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    fun okButton(handler: ((DialogInterface) -> Unit)? = null) {
        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> handler?.invoke(dialog) }
    }

    fun negativeButton(text: CharSequence, handler: ((DialogInterface) -> Unit)? = null) {
        builder.setNegativeButton(text) { dialog, _ -> handler?.invoke(dialog) }
    }

    fun cancelButton(handler: ((DialogInterface) -> Unit)? = null) {
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> handler?.invoke(dialog) }
    }

    fun noButton(handler: ((DialogInterface) -> Unit)? = null) {
        builder.setNegativeButton(android.R.string.no) { dialog, _ -> handler?.invoke(dialog) }
    }

    fun customView(view: () -> View) {
        builder.setView(view())
    }

    internal fun title(title: CharSequence?) = apply { builder.setTitle(title) }

    internal fun message(message: CharSequence?) = apply { builder.setMessage(message) }

    internal fun show(): AlertDialog = builder.show()
}

fun Context.alert(
    title: CharSequence? = null,
    message: CharSequence? = null,
    init: (AlertBuilder.() -> Unit)? = null
): AlertDialog = AlertBuilder(this).title(title).message(message).apply { init?.invoke(this) }.show()

fun Context.alert(
    titleResource: Int,
    messageResource: Int? = null,
    init: (AlertBuilder.() -> Unit)? = null
): AlertDialog = alert(getString(titleResource), messageResource?.let { getString(it) }, init)

/** Lets the user pick one of [items]; [onClick] gets the dialog and the chosen index. */
fun Context.selector(
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
): AlertDialog = AlertDialog.Builder(this)
    .setTitle(title)
    .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
    .show()
