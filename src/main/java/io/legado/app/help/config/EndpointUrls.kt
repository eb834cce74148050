/*
 * Holds network addresses and paths as byte arrays and turns them into strings only when a
 * property is first read. Each public property checks its own volatile cache field; on a miss it
 * gets a key from fetchKey, runs xorDecode over its array with that key, and stores the result, so
 * later reads return the stored string without touching the key. fetchKey first tries a static
 * getUrlKey method found by reflection and otherwise uses the key that fallbackKey builds from
 * encodedFallbackKey. baseUrl and secureBaseUrl also put a scheme prefix in front, read as plain
 * ASCII, and defaultUrls joins those two. No call order is needed: any property may be read first.
 */
package io.legado.app.help.config

import kotlin.text.Charsets

/**
 * Because this is a Kotlin object, its cache fields are shared by every caller in the process, and
 * nothing in it ever resets them to null.
 */
object EndpointUrls {

    /**
     * The scheme arrays are turned into text directly as US_ASCII with no key applied. baseUrl
     * reads encodedScheme this way and secureBaseUrl reads encodedSecureScheme this way, each as
     * the prefix of its address.
     */
    private val encodedSecureScheme = byteArrayOf(104, 116, 116, 112, 115, 58, 47, 47)

    private val encodedScheme = byteArrayOf(104, 116, 116, 112, 58, 47, 47)

    private val encodedWssScheme = byteArrayOf(119, 115, 115, 58, 47, 47)

    private val encodedWsScheme = byteArrayOf(119, 115, 58, 47, 47)

    /**
     * secureBaseUrl XORs this array with the key and appends the result after the secure scheme.
     * Its 8 bytes pair with key bytes 0 through 7, so any key of 8 bytes or more decodes it
     * without wrapping.
     */
    private val encodedSecureBasePath = byteArrayOf(32, 0, 0, 29, 102, 123, 17, 2)

    /**
     * baseUrl reads this array. With a 12-byte key, such as the one fallbackKey returns, its 16
     * bytes wrap around: byte 12 is paired with key byte 0 again and byte 15 with key byte 3.
     */
    private val encodedBasePath = byteArrayOf(111, 78, 23, 21, 110, 101, 92, 88, 17, 101, 5, 75, 96, 66, 9, 20)

    private val encodedDownloadPath = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 70, 9, 62, 22, 77, 65, 0, 37, 0, 3, 69, 34, 95, 28)

    /**
     * apiHost decodes this array. Like every array below it, byte i is paired with key byte i
     * modulo the key length.
     */
    private val encodedApiHost = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 80, 17, 59, 25, 94, 65, 0, 37, 19, 31, 80, 60, 92, 11, 62)

    private val encodedHelpPath = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 70, 10, 63, 5, 22, 77, 49, 51, 29)

    private val encodedUpdatePath = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 95, 22, 61, 30, 87)

    private val encodedDefaultUrlsA = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 65, 28, 61, 30, 74, 80, 58, 39)

    private val encodedFeedbackPath = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 94, 28)

    private val encodedImageHost = byteArrayOf(117, 22, 73, 77, 112, 35, 67, 67, 64, 35, 86, 26, 49, 90, 76, 84, 59, 52, 6, 9)

    private val encodedCdnHost = byteArrayOf(117, 22, 73, 77, 112, 54, 30, 3, 86, 47, 28, 27, 59, 20, 82, 81, 47)

    private val encodedLoginPath = byteArrayOf(117, 22, 73, 77, 112, 54, 30, 3, 86, 47, 28, 21, 51, 4, 77)

    private val encodedSocketPath = byteArrayOf(117, 22, 73, 77, 112, 54, 30, 3, 86, 47, 28, 29, 53, 0, 87, 72, 48, 52, 22, 67)

    private val encodedDeviceHeader = byteArrayOf(117, 22, 73, 77, 112, 55, 29, 3, 72, 20, 64, 22, 47, 5, 90, 65, 112, 35, 23, 30, 80, 34, 92, 23)

    private val encodedDeviceHeaderB = byteArrayOf(117, 22, 73, 77, 112, 55, 29, 3, 72, 20, 64, 22, 47, 5, 90, 65, 112, 49, 29, 27, 77, 39, 92, 24, 62, 40, 88, 72, 51)

    private val encodedCookieKeyA = byteArrayOf(117, 22, 73, 77, 112, 56, 29, 14, 74, 39, 86, 86, 61, 5, 86, 81, 47, 38)

    private val encodedCookieKeyB = byteArrayOf(117, 22, 73, 77, 112, 56, 29, 14, 74, 39, 86, 86, 59, 7, 73, 87)

    private val encodedCookieKeyC = byteArrayOf(117, 22, 73, 77, 112, 56, 29, 14, 74, 39, 86, 86, 59, 7, 73, 11)

    private val encodedTokenPath = byteArrayOf(117, 22, 73, 77, 112, 35, 67, 67, 66, 34, 28, 16, 52, 3, 92, 86, 47, 39, 23, 24)

    private val encodedTokenKeyA = byteArrayOf(117, 22, 73, 77, 112, 56, 29, 14, 74, 39, 86, 86, 59, 2, 93, 77, 48, 120, 21, 30, 76, 62, 67, 10)

    private val encodedTokenKeyB = byteArrayOf(117, 22, 73, 77, 112, 56, 29, 14, 74, 39, 86, 86, 59, 2, 93, 77, 48, 120, 30, 5, 80, 63)

    private val encodedTokenKeyC = byteArrayOf(117, 22, 73, 77, 112, 56, 29, 14, 74, 39, 86, 86, 59, 2, 93, 77, 48, 122)

    private val encodedAccountPath = byteArrayOf(117, 22, 73, 77, 112, 63, 29, 14, 12, 59, 92, 10, 46, 4)

    private val encodedAccountKey = byteArrayOf(117, 22, 73, 77, 112, 63, 29, 14, 12, 59, 92, 10, 46, 88)

    private val encodedMailPath = byteArrayOf(117, 22, 73, 77, 112, 33, 0, 13, 71, 46, 28, 21, 51, 4, 77)

    private val encodedMailKey = byteArrayOf(117, 22, 73, 77, 112, 33, 0, 13, 71, 46, 28, 29, 63, 3, 88, 77, 51, 122)

    private val encodedAccountKeyB = byteArrayOf(117, 22, 73, 77, 112, 63, 29, 14, 12, 59, 92, 10, 46, 88, 90, 86, 58, 52, 6, 9)

    private val encodedRatePath = byteArrayOf(117, 22, 73, 77, 112, 33, 0, 13, 71, 46, 28, 26, 40, 18, 88, 80, 58)

    private val encodedShareKey = byteArrayOf(117, 22, 73, 77, 112, 39, 1, 67, 66, 37, 93, 22, 47, 25, 90, 65, 50, 48, 28, 24, 80)

    private val encodedShareUrl = byteArrayOf(117, 22, 73, 77, 112, 35, 67, 67, 77, 36, 71, 16, 60, 30, 90, 69, 43, 60, 29, 2, 80)

    private val encodedBookPath = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 80, 22, 51, 25, 22, 71, 55, 48, 17, 7, 74, 37)

    private val encodedBookPathB = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 24, 75, 100, 80, 22, 51, 25, 22, 71, 55, 48, 17, 7, 74, 37, 28, 10, 46, 22, 77, 81, 44)

    private val encodedChapterKey = byteArrayOf(117, 22, 73, 77, 112, 33, 0, 13, 71, 46, 28, 20, 35, 90, 80, 80, 58, 56, 1)

    private val encodedChapterPath = byteArrayOf(117, 22, 73, 77, 112, 33, 0, 13, 71, 46, 28, 12, 42, 19, 88, 80, 58, 122)

    private val encodedChapterPathB = byteArrayOf(117, 22, 73, 77, 112, 33, 0, 13, 71, 46, 28, 29, 63, 27, 92, 80, 58, 122)

    private val encodedTagPath = byteArrayOf(117, 22, 73, 77, 112, 33, 0, 13, 71, 46, 28, 13, 53, 7, 22)

    private val encodedSearchPath = byteArrayOf(117, 22, 73, 77, 112, 63, 29, 14, 12, 38, 74, 84, 42, 24, 74, 80, 44)

    private val encodedSearchKey = byteArrayOf(117, 22, 73, 77, 112, 63, 29, 14, 12, 59, 92, 10, 46, 88, 76, 84, 59, 52, 6, 9, 12)

    private val encodedSearchKeyB = byteArrayOf(117, 22, 73, 77, 112, 63, 29, 14, 12, 59, 92, 10, 46, 88, 93, 65, 51, 48, 6, 9, 12)

    private val encodedRssKey = byteArrayOf(117, 22, 73, 77, 112, 63, 29, 14, 12, 59, 92, 10, 46, 88, 77, 75, 47, 122)

    private val encodedRssPath = byteArrayOf(117, 22, 73, 77, 112, 35, 67, 67, 80, 36, 85, 13, 45, 22, 75, 65, 112, 32, 2, 8, 66, 63, 86)

    private val encodedRssPathB = byteArrayOf(117, 22, 73, 77, 112, 35, 67, 67, 80, 36, 85, 13, 45, 22, 75, 65, 112, 32, 2, 8, 66, 63, 86, 84, 54, 24, 94)

    private val encodedTtsPath = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 64, 28, 41, 4, 80, 75, 49, 38)

    private val encodedTtsPathB = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 64, 28, 41, 4, 80, 75, 49, 122, 17, 30, 70, 42, 71, 28)

    private val encodedThemePath = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 94, 28, 41, 4, 88, 67, 58, 38)

    private val encodedThemePathB = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 82, 26, 49, 88, 93, 65, 51, 60, 4, 9, 81, 46, 87)

    private val encodedBackupPath = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 70, 9, 54, 24, 88, 64)

    private val encodedRestorePath = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 64, 28, 52, 19)

    private val encodedSyncPath = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 65, 28, 57, 22, 85, 72)

    private val encodedSyncPathB = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 94, 28, 41, 4, 88, 67, 58, 122)

    private val encodedExportPath = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 64, 28, 41, 4, 80, 75, 49)

    private val encodedImportPath = byteArrayOf(117, 22, 73, 77, 112, 54, 26, 13, 87, 100, 92, 23, 54, 30, 87, 65, 114, 52, 22, 1, 74, 37, 64)

    private val encodedFontPath = byteArrayOf(117, 22, 73, 77, 112, 38, 26, 3, 83, 100, 64, 13, 59, 3, 76, 87)

    private val encodedWebdavPath = byteArrayOf(117, 22, 73, 77, 112, 56, 29, 14, 74, 39, 86, 86, 41, 3, 88, 80, 42, 38)

    private val encodedWebdavKey = byteArrayOf(117, 22, 73, 77, 112, 52, 7, 8, 74, 36, 28, 10, 46, 22, 77, 81, 44)

    private val encodedProxyPath = byteArrayOf(117, 22, 73, 77, 112, 38, 26, 3, 83, 100, 84, 11, 53, 2, 73, 87)

    private val encodedProxyKey = byteArrayOf(117, 22, 73, 77, 112, 38, 26, 3, 83, 100, 67, 11, 53, 19, 76, 71, 43, 38)

    private val encodedProxyKeyB = byteArrayOf(117, 22, 73, 77, 112, 38, 26, 3, 83, 100, 67, 11, 53, 19, 76, 71, 43, 122)

    private val encodedPrefixSuffix = byteArrayOf(111, 78, 23, 21, 110, 101, 92, 88, 17, 101, 5, 75, 96, 79, 9, 28, 103)

    private val encodedRemotePath = byteArrayOf(117, 22, 73, 77, 112, 39, 1, 67, 80, 36, 70, 11, 57, 18, 74)

    private val encodedRemoteKey = byteArrayOf(117, 22, 73, 77, 112, 39, 1, 67, 64, 42, 71, 28, 61, 24, 75, 77, 58, 38)

    private val encodedCacheBlob = byteArrayOf(117, 22, 73, 77, 112, 52, 22, 1, 74, 37, 28, 23, 63, 0, 74, 9, 61, 44, 95, 15, 66, 63, 86, 30, 53, 5, 64)

    private val encodedDeepLinkPath = byteArrayOf(117, 22, 73, 77, 112, 39, 1, 67, 81, 46, 64, 22, 47, 5, 90, 65, 44)

    private val encodedDeepLinkKey = byteArrayOf(117, 22, 73, 77, 112, 39, 1, 67, 81, 46, 64, 22, 47, 5, 90, 65, 44, 122)

    // Placeholder for the encoded fallback XOR key.
    private val encodedFallbackKey = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    // Decodes the built-in key used when the native key is unavailable.
    private fun fallbackKey(): String = String(
        ByteArray(encodedFallbackKey.size) { index ->
            (encodedFallbackKey[index].toInt() xor (55 + index * 13)).toByte()
        },
        Charsets.US_ASCII
    )

    // Prefers the key from the native security class, falling back to the built-in one.
    private fun fetchKey(): String {
        // Any exception from the lookup or the call ends in the catch and returns the built-in
        // key. That covers a missing class, a missing method, and an exception thrown inside
        // getUrlKey, which reflection wraps.
        return try {
            // The class is looked up by its name at run time, so this file builds and runs whether
            // or not that class is present.
            val cls = Class.forName("com.sgr.zwtts.NativeSecurity")
            // invoke(null) passes no receiver, so getUrlKey must be a public static method. A null
            // result, a non-String result, or an empty string also falls back to the built-in key,
            // which keeps the key non-empty for the modulo in xorDecode.
            val getUrlKey = cls.getMethod("getUrlKey")
            (getUrlKey.invoke(null) as? String)?.takeIf { it.isNotEmpty() } ?: fallbackKey()
        } catch (_: Exception) {
            fallbackKey()
        }
    }

    @Volatile
    private var cachedBaseUrl: String? = null

    @Volatile
    private var cachedSecureBaseUrl: String? = null

    // XORs the data with the repeating key bytes.
    private fun xorDecode(data: ByteArray, key: String): String {
        // k must have at least one byte, because i % k.size below throws ArithmeticException when
        // k.size is zero. fetchKey only returns a non-empty key.
        val k = key.toByteArray(Charsets.US_ASCII)
        // Example: with a 12-byte key, data byte 14 is XORed with key byte 14 % 12 = 2. The bytes
        // are read back as US_ASCII, so any resulting byte above 127 becomes the replacement
        // character rather than failing.
        return String(
            ByteArray(data.size) { i ->
                (data[i].toInt() xor k[i % k.size].toInt()).toByte()
            },
            Charsets.US_ASCII
        )
    }

    /**
     * Each cache field below follows the cachedBaseUrl pattern: it stays null until its own
     * property is first read, and it is filled by that property alone.
     */
    @Volatile
    private var cachedApiHost: String? = null

    @Volatile
    private var cachedImageHost: String? = null

    @Volatile
    private var cachedCdnHost: String? = null

    @Volatile
    private var cachedSocketPath: String? = null

    @Volatile
    private var cachedLoginPath: String? = null

    @Volatile
    private var cachedUpdatePath: String? = null

    @Volatile
    private var cachedFeedbackPath: String? = null

    @Volatile
    private var cachedHelpPath: String? = null

    @Volatile
    private var cachedDownloadPath: String? = null

    val baseUrl: String
        get() {
            // Once a value is cached, fetchKey is not called again, so any later change in what
            // getUrlKey returns does not affect this property.
            cachedBaseUrl?.let { return it }
            // The key itself is never cached. Each property's first read repeats the reflection
            // lookup, or the fallback decode, on its own.
            val key = fetchKey()
            // Only the part after the scheme goes through xorDecode. The prefix comes out the same
            // whichever key fetchKey returned.
            val host = String(encodedScheme, Charsets.US_ASCII) + xorDecode(encodedBasePath, key)
            cachedBaseUrl = host
            return host
        }

    /**
     * Unlike baseUrl, this string comes entirely from xorDecode, with no scheme prefix added.
     */
    val apiHost: String
        get() {
            cachedApiHost?.let { return it }
            val key = fetchKey()
            val host = xorDecode(encodedApiHost, key)
            cachedApiHost = host
            return host
        }

    /**
     * imageHost and cdnHost below repeat apiHost's steps, each with its own array and its own
     * cache field.
     */
    val imageHost: String
        get() {
            cachedImageHost?.let { return it }
            val key = fetchKey()
            val host = xorDecode(encodedImageHost, key)
            cachedImageHost = host
            return host
        }

    val cdnHost: String
        get() {
            cachedCdnHost?.let { return it }
            val key = fetchKey()
            val host = xorDecode(encodedCdnHost, key)
            cachedCdnHost = host
            return host
        }

    /**
     * The path getters from here on return only what xorDecode yields; callers join them with a
     * host themselves.
     */
    val socketPath: String
        get() {
            cachedSocketPath?.let { return it }
            val key = fetchKey()
            val path = xorDecode(encodedSocketPath, key)
            cachedSocketPath = path
            return path
        }

    val loginPath: String
        get() {
            cachedLoginPath?.let { return it }
            val key = fetchKey()
            val path = xorDecode(encodedLoginPath, key)
            cachedLoginPath = path
            return path
        }

    val updatePath: String
        get() {
            cachedUpdatePath?.let { return it }
            val key = fetchKey()
            val path = xorDecode(encodedUpdatePath, key)
            cachedUpdatePath = path
            return path
        }

    val feedbackPath: String
        get() {
            cachedFeedbackPath?.let { return it }
            val key = fetchKey()
            val path = xorDecode(encodedFeedbackPath, key)
            cachedFeedbackPath = path
            return path
        }

    val helpPath: String
        get() {
            cachedHelpPath?.let { return it }
            val key = fetchKey()
            // This getter decodes encodedDefaultUrlsA with the shared key and caches the result in
            // cachedHelpPath.
            val path = xorDecode(encodedDefaultUrlsA, key)
            cachedHelpPath = path
            return path
        }

    val secureBaseUrl: String
        get() {
            cachedSecureBaseUrl?.let { return it }
            val key = fetchKey()
            // Built in two parts, like baseUrl, but from the secure scheme array and
            // encodedSecureBasePath, and kept in its own cache field.
            val host = String(encodedSecureScheme, Charsets.US_ASCII) + xorDecode(encodedSecureBasePath, key)
            cachedSecureBaseUrl = host
            return host
        }

    /**
     * Every read builds a new two-element list with the secure address first. Reading it also
     * fills cachedSecureBaseUrl and cachedBaseUrl if either is still null.
     */
    val defaultUrls: List<String> get() = listOf(secureBaseUrl, baseUrl)

    /**
     * This getter follows the same cache-then-decode steps as the other paths, using
     * encodedDownloadPath and cachedDownloadPath.
     */
    val downloadPath: String
        get() {
            cachedDownloadPath?.let { return it }
            val key = fetchKey()
            val path = xorDecode(encodedDownloadPath, key)
            cachedDownloadPath = path
            return path
        }
}
