/*
 * Decides how Java objects and classes are exposed to Rhino scripts. A per-class wrapper
 * registered in a map is tried first, then Rhino's default wrapping. Classes that JavaWrapSupport
 * does not mark as wrapped are exposed as a bare package object instead.
 */
package com.raldabex.rhino

import java.util.HashMap
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJavaPackage
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.WrapFactory

/**
 * 可按 Java 类注册自定义包装工厂的 WrapFactory
 */
object RhinoWrapFactory : WrapFactory() {

    private val factories = HashMap<Class<*>, JavaObjectWrapper>()

    /**
     * Looks up the object's exact runtime class, so a wrapper registered for a superclass or
     * interface is not used. Returns null when no wrapper matches, which lets the caller fall back
     * to the default.
     */
    private fun wrapByFactory(scope: Scriptable?, javaObject: Any, staticType: Class<*>?): Scriptable? {
        val wrapper = factories[javaObject::class.java]

        return wrapper?.wrap(scope, javaObject, staticType)
    }

    /**
     * The first registration for a class wins, and later ones for the same class are ignored. The
     * map is a plain HashMap with no synchronization.
     */
    fun registerFactory(clazz: Class<*>, factory: JavaObjectWrapper) {
        if (!factories.containsKey(clazz)) {
            factories[clazz] = factory
        }
    }

    /**
     * Unwrappable objects yield null. Otherwise a registered wrapper's result is used, or Rhino's
     * default if that is null.
     */
    override fun wrapAsJavaObject(cx: Context, scope: Scriptable?, javaObject: Any, staticType: Class<*>?): Scriptable? {
        if (!JavaWrapSupport.isWrappable(javaObject)) {
            return null
        }

        return wrapByFactory(scope, javaObject, staticType) ?: super.wrapAsJavaObject(cx, scope, javaObject, staticType)
    }

    /**
     * A class not marked as wrapped becomes a NativeJavaPackage named after the class, with its
     * prototype and parent taken from scope.
     */
    override fun wrapJavaClass(cx: Context, scope: Scriptable, javaClass: Class<*>): Scriptable? {
        if (!JavaWrapSupport.isWrapped(javaClass)) {
            return NativeJavaPackage(javaClass.name, null).apply {
                ScriptRuntime.setObjectProtoAndParent(this, scope)
            }
        }

        return JavaWrapSupport.wrapClass(scope, javaClass)
    }


}
