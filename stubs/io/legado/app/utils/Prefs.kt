/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.utils

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.EdgeEffect
import android.widget.Toast

private val Fragment.prefs get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

fun Fragment.putPrefBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

fun Fragment.putPrefString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

fun Fragment.removePref(key: String) = prefs.edit().remove(key).apply()

/** Tints the list's overscroll glow. */
fun RecyclerView.setEdgeEffectColor(color: Int) {
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int) =
            EdgeEffect(view.context).apply { this.color = color }
    }
}

fun Context.toast(message: CharSequence?) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun showError(context: Context, message: String) = context.toastOnUi(message)

fun showSuccess(context: Context, message: Int) = context.toastOnUi(message)
