/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.utils

import androidx.fragment.app.Fragment

object ToastUtils {
    fun showToast(fragment: Fragment, message: String) = fragment.toastOnUi(message)

    fun showToastRes(fragment: Fragment, message: Int) = fragment.toastOnUi(message)
}
