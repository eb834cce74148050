/*
 * Extends the Rhino Context with per-context state for a recursion limit and for coroutine
 * cancellation. Errors raised here are Rhino-specific: RhinoRecursionError and
 * RhinoInterruptError.
 */
package com.raldabex.rhino

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory

class RhinoContext(factory: ContextFactory) : Context(factory) {

    var coroutineContext: CoroutineContext? = null

    var depth: Int = 0

    var interrupted: Boolean = false

    /**
     * Allows depths 0 through 9. At depth 10 or more it throws. It only reads depth and never
     * changes it.
     */
    fun checkRecursion() {
        if (depth >= MAX_RECURSION_DEPTH) {
            throw RhinoRecursionError()
        }
    }

    /**
     * If no coroutine context is set, this does nothing. If the job is cancelled, the cancellation
     * is rethrown as RhinoInterruptError with the cause attached.
     */
    fun checkCancelled() {
        try {
            coroutineContext?.ensureActive()
        } catch (e: CancellationException) {
            throw RhinoInterruptError(e)
        }
    }

    private companion object {
        const val MAX_RECURSION_DEPTH = 10
    }
}
