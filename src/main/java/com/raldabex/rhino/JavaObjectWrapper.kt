package com.raldabex.rhino

import org.mozilla.javascript.Scriptable

/** Wraps Java objects of one registered class for RhinoWrapFactory. */
fun interface JavaObjectWrapper {
    fun wrap(scope: Scriptable?, javaObject: Any, staticType: Class<*>?): Scriptable?
}
