/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.service

/** The read-aloud service's state, as the read-aloud controls see it. */
abstract class BaseReadAloudService {
    companion object {
        @Volatile
        var isRun = false

        @Volatile
        var pause = true

        @Volatile
        var isBackgroundRequested = false

        @Volatile
        var backgroundDeadline = 0L

        internal var timerEnd = 0L

        /** Minutes left on the sleep timer, 0 when it is off. */
        fun timerMinutes(): Int {
            val left = timerEnd - System.currentTimeMillis()
            return if (left > 0) ((left + 59_999) / 60_000).toInt() else 0
        }
    }
}
