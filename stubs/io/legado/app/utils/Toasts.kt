/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Context.toastOnUi(message: CharSequence?) {
    val show = { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
}

fun Context.toastOnUi(message: Int) = toastOnUi(getString(message))

fun Fragment.toastOnUi(message: CharSequence?) = requireContext().toastOnUi(message)

fun Fragment.toastOnUi(message: Int) = requireContext().toastOnUi(message)
