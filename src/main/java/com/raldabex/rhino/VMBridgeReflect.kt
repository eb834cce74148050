/*
 * Uses reflection to reach Rhino's VMBridge singleton and its thread-local context holder, both
 * read from private static fields. Each is resolved lazily on first access and cached. Resolving
 * contextLocal first resolves the bridge. If an initializer throws, the value is not cached and
 * the lookup runs again on the next access.
 */
package com.raldabex.rhino

import org.mozilla.javascript.VMBridge

object VMBridgeReflect {

    private val vmBridge: VMBridge by lazy {
        lookupVMBridge()
    }

    private val contextLocalField: ThreadLocal<Any> by lazy {
        lookupContextLocal()
    }


    /**
     * Reads the static field contextLocal declared on the bridge's runtime class, not on VMBridge
     * itself.
     */
    private fun lookupContextLocal(): ThreadLocal<Any> {
        val bridge = getVMBridge()
        val privateContextLocal = bridge.javaClass.getDeclaredField("contextLocal").apply {
            isAccessible = true
        }

        @Suppress("UNCHECKED_CAST")
        return privateContextLocal.get(null) as ThreadLocal<Any>
    }

    /**
     * Reads the private static field instance of VMBridge; get(null) works only because the field
     * is static.
     */
    private fun lookupVMBridge(): VMBridge {
        val vmInstanceField = VMBridge::class.java.getDeclaredField("instance").apply {
            isAccessible = true
        }

        return vmInstanceField.get(null) as VMBridge
    }


    fun getContextLocal(): ThreadLocal<Any> = contextLocalField

    fun getVMBridge(): VMBridge = vmBridge

}
