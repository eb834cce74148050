/*
 * Reads the Context bound to the current thread as a RhinoContext. requireCurrent throws when
 * there is none or it is another Context type; currentOrNull returns null in those cases.
 */
package com.raldabex.rhino

import org.mozilla.javascript.Context

fun requireCurrent(): RhinoContext {
    return Context.getCurrentContext() as RhinoContext
}

@Suppress("unused")
fun currentOrNull(): RhinoContext? {
    return Context.getCurrentContext() as? RhinoContext
}
