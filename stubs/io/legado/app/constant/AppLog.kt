/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.constant

/** The app's recent log lines: time, message and the error if any, newest first. */
object AppLog {
    private val list = ArrayList<Triple<Long, String, Throwable?>>()

    val logs: List<Triple<Long, String, Throwable?>>
        @Synchronized get() = ArrayList(list)

    @Synchronized
    fun put(message: String?, throwable: Throwable? = null) {
        list.add(0, Triple(System.currentTimeMillis(), message ?: throwable.toString(), throwable))
        if (list.size > 100) list.removeAt(list.lastIndex)
    }

    @Synchronized
    fun clear() = list.clear()
}
