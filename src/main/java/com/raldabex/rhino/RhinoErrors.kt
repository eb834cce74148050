package com.raldabex.rhino

/** Thrown when scripts nest calls deeper than RhinoContext allows. */
class RhinoRecursionError : Error("script recursion too deep")

/** Thrown when the coroutine that runs a script is cancelled. */
class RhinoInterruptError(cause: Throwable) : Error(cause.message, cause)
