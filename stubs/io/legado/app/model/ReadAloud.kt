/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.model

import android.content.Context
import io.legado.app.service.BaseReadAloudService
import io.legado.app.utils.postEvent

/** Starts, pauses and stops reading aloud; here it keeps the service's state. */
object ReadAloud {
    fun prepare(context: Context) {}

    fun prepareCache(context: Context) {}

    fun play(context: Context) {
        BaseReadAloudService.isRun = true
        BaseReadAloudService.pause = false
        postEvent("aloud_state", 1)
    }

    fun pause(context: Context) {
        BaseReadAloudService.pause = true
        postEvent("aloud_state", 3)
    }

    fun resume(context: Context) = play(context)

    fun stop(context: Context) {
        BaseReadAloudService.isRun = false
        BaseReadAloudService.pause = true
        BaseReadAloudService.timerEnd = 0
        postEvent("aloud_state", 0)
    }

    fun previous(context: Context) {}

    fun next(context: Context) {}

    /** Stops reading after the given minutes; 0 turns the timer off. */
    fun setTimer(context: Context, minute: Int) {
        BaseReadAloudService.timerEnd = if (minute > 0) System.currentTimeMillis() + minute * 60_000L else 0
        postEvent("readAloudDs", minute)
    }
}
