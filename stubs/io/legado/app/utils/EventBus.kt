/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** In-process events by tag: the read-aloud state tells the screens when it changes. */
private val events = HashMap<String, MutableLiveData<Any>>()

private fun event(tag: String) = synchronized(events) { events.getOrPut(tag) { MutableLiveData() } }

fun postEvent(tag: String, value: Any) = event(tag).postValue(value)

@Suppress("UNCHECKED_CAST")
fun <EVENT> Fragment.observeEvent(vararg tags: String, observer: (EVENT) -> Unit) {
    tags.forEach { tag -> event(tag).observe(this, Observer { observer(it as EVENT) }) }
}
