package com.raldabex.rhino

import org.mozilla.javascript.NativeJavaClass
import org.mozilla.javascript.Scriptable

/**
 * Decides which Java objects and classes scripts may reach: class loading, processes and
 * reflection stay hidden.
 */
object JavaWrapSupport {

    private val hidden = listOf(
        ClassLoader::class.java, Runtime::class.java, ProcessBuilder::class.java,
        Process::class.java, java.lang.reflect.AccessibleObject::class.java
    )

    fun isWrappable(javaObject: Any): Boolean = isWrapped(javaObject.javaClass)

    fun isWrapped(clazz: Class<*>): Boolean = hidden.none { it.isAssignableFrom(clazz) }

    fun wrapClass(scope: Scriptable, clazz: Class<*>): Scriptable = NativeJavaClass(scope, clazz)
}
