/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.ui.widget.number

import android.content.Context
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog

/** Asks for a number between a minimum and a maximum. */
class NumberPickerDialog(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private val numberPicker = NumberPicker(context)

    init {
        builder.setView(numberPicker)
    }

    fun setTitle(title: String) = apply { builder.setTitle(title) }

    fun setMaxValue(value: Int) = apply { numberPicker.maxValue = value }

    fun setMinValue(value: Int) = apply { numberPicker.minValue = value }

    fun setValue(value: Int) = apply { numberPicker.value = value }

    fun show(callBack: ((Int) -> Unit)?) {
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            numberPicker.clearFocus()
            callBack?.invoke(numberPicker.value)
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }
}
