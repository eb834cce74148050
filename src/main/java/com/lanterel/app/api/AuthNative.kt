package com.lanterel.app.api

/**
 * Native 层篡改检测 (libauthcheck.so)
 */
object AuthNative {
    /**
     * Runs once, on first access to this object; a load failure throws from here, outside
     * runCatching.
     */
    init {
        System.loadLibrary("authcheck")
    }

    /**
     * 返回 native 层的检测标志; 调用失败时返回 0
     */
    fun tamperFlags(debuggable: Boolean): Int {
        // Any Throwable from the native call becomes 0.
        return runCatching {
            nativeTamperFlags(debuggable)
        }.getOrDefault(0)
    }

    /**
     * license 验证
     *
     * @return native 层的验证结果; 调用失败时返回 false
     */
    fun verifyLicense(token: String, sig: String): Boolean {
        // Any Throwable from the native call reads as not verified.
        return runCatching {
            nativeVerifyLicense(token, sig)
        }.getOrDefault(false)
    }

    @JvmStatic
    external fun nativeTamperFlags(debuggable: Boolean): Int

    @JvmStatic
    external fun nativeVerifyLicense(token: String, sig: String): Boolean
}
