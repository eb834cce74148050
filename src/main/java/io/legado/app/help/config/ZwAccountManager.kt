/*
 * Builds and sends signed account requests for a server API, and keeps the session data that the
 * requests carry. A single OkHttp client serves every call. buildSignedRequest first calls
 * ensureSignKey to refresh the signing key when needed. It then signs the method, URL path,
 * timestamp, nonce and body text with HMAC-SHA256 and adds the device id and bearer token read
 * from "kaixin_prefs". Each public suspend entry point switches to Dispatchers.IO and passes its
 * arguments to the matching OnIo function.
 */
package io.legado.app.help.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.telephony.TelephonyManager
import com.lanterel.app.Constants
import com.lanterel.app.api.SignKey
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okio.Buffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.OkHttpClient

object ZwAccountManager {

    /**
     * One shared client, so all requests reuse its connection pool. Connect times out after 8 s,
     * read after 15 s and write after 30 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    fun getClient(): OkHttpClient = client

    /**
     * The result is whatever ApiClient.url returns for the resolved base, which is built without a
     * trailing slash.
     */
    fun getBaseUrl(): String {
        return com.lanterel.app.api.ApiClient.url(try {
            val f = Constants::class.java.getField("BASE_URL")
            (f.get(null) as? String)?.takeIf { it.isNotBlank() }?.removeSuffix("/") ?: "https://server.example"
        } catch (_: Throwable) { "https://server.example" })
    }

    private fun getKaixinPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("kaixin_prefs", Context.MODE_PRIVATE)
    }

    private fun getSessionDeviceId(context: Context): String {
        return getKaixinPrefs(context).getString("session_device_id", "") ?: ""
    }

    private fun getSignKey(context: Context): String {
        return getKaixinPrefs(context).getString("sign_key", "") ?: ""
    }

    /**
     * Returns lowercase hex, 64 characters for the 32-byte digest, because "%02x" formats each
     * signed byte as two unsigned hex digits (-1 becomes "ff"). An empty key or any crypto
     * exception yields "", so the X-Sign header is then empty.
     */
    private fun hmacSha256(key: String, data: String): String {
        if (key.isEmpty()) return ""
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256")
            mac.init(secretKey)
            val bytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))
            bytes.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) { "" }
    }

    // ===== 硬件信息收集 =====

    @SuppressLint("HardwareIds")
    internal fun collectDeviceInfo(context: Context): Triple<String, String, String> {
        // Any failure in this block, including a missing TelephonyManager, leaves imei null rather
        // than throwing.
        val imei = try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val raw = when {
                // On API 26 and up, IMEI is tried first and MEID is the fallback. Each access has
                // its own try, so a SecurityException on one still lets the other run.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                    try { tm?.imei } catch (_: Exception) { null }
                        ?: try { tm?.meid } catch (_: Exception) { null }
                else -> {
                    @Suppress("DEPRECATION")
                    try { tm?.deviceId } catch (_: Exception) { null }
                }
            }
            // All-zero and sequential placeholder identifiers count as absent, the same as null or
            // empty.
            if (raw.isNullOrEmpty() || raw == "000000000000000" || raw == "012345678901234") null else raw
        } catch (_: Exception) { null }

        val serial = try {
            val s = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    @Suppress("DEPRECATION")
                    Build.getSerial()
                } catch (_: SecurityException) {
                    null
                }
            } else {
                @Suppress("DEPRECATION")
                Build.SERIAL
            }
            // "unknown" and "UNKNOWN_SERIAL" are treated as having no serial.
            if (s.isNullOrEmpty() || s == "unknown" || s == "UNKNOWN_SERIAL") null else s
        } catch (_: Exception) { null }

        // Seven Build fields joined with "/", e.g. "Google/Pixel/oriole/…". This part is always
        // present, unlike the IMEI and serial parts.
        val buildInfo = "${Build.MANUFACTURER}/${Build.MODEL}/${Build.DEVICE}" +
                "/${Build.PRODUCT}/${Build.HARDWARE}/${Build.BOARD}/${Build.BRAND}"

        // Absent values become "IMEI:N/A" and "SN:N/A", so the Triple always holds three non-empty
        // prefixed strings.
        return Triple(
            imei?.let { "IMEI:$it" } ?: "IMEI:N/A",
            serial?.let { "SN:$it" } ?: "SN:N/A",
            "BUILD:$buildInfo"
        )
    }

    /**
     * A new key is requested when the stored key is blank or expires within 60 seconds. With
     * nowSec=1000 and expires=1060, 1060 > 1060 is false, so a refresh is attempted.
     */
    private fun ensureSignKey(context: Context) {
        val signKey = getSignKey(context)
        val expires = getKaixinPrefs(context).getLong("sign_key_expires", 0L)
        val nowSec = System.currentTimeMillis() / 1000

        if (signKey.isNotBlank() && expires > nowSec + 60) return

        // 签名密钥无效或即将过期，重新获取
        try {
            // issueSignKeyResult is invoked with a null receiver. Any failure is swallowed, and
            // signing then continues with whatever key is stored.
            val signOkClass = SignKey::class.java
            signOkClass.getMethod("issueSignKeyResult", Context::class.java).invoke(null, context)
        } catch (_: Throwable) {
        }
    }

    /**
     * signature = HMACSHA256(signKey, method + "|" + path + "|" + timestamp + "|" + nonce + "|" + bodyText)
     */
    internal fun buildSignedRequest(
        context: Context,
        fullUrl: String,
        method: String,
        body: RequestBody?
    ): Request {
        // 确保签名密钥有效
        ensureSignKey(context)

        val ts = (System.currentTimeMillis() / 1000).toString()
        // The UUID gives 32 hex characters after the dashes are removed, and the hex of
        // System.nanoTime() is appended to it.
        val nonce = UUID.randomUUID().toString().replace("-", "") + java.lang.Long.toHexString(System.nanoTime())
        var bodyText = ""
        if (body != null) {
            val ct = body.contentType()?.toString() ?: ""
            // Multipart bodies are left out of the signature, so bodyText stays "". Other bodies
            // are written to a Buffer and read as UTF-8. A write failure also leaves "".
            if (!ct.lowercase(Locale.ROOT).contains("multipart/form-data")) {
                try {
                    val buffer = Buffer()
                    body.writeTo(buffer)
                    bodyText = buffer.readUtf8()
                } catch (_: Exception) {
                }
            }
        }

        // 提取 path 用于签名
        val pathForSign = fullUrl.substringBefore('?').let { urlOnly ->
            val schemeEnd = urlOnly.indexOf("://")
            val pathStart = if (schemeEnd >= 0) urlOnly.indexOf('/', schemeEnd + 3) else 0
            if (pathStart >= 0) urlOnly.substring(pathStart).ifEmpty { "/" }
            else urlOnly
        }
        // The body text is the last field, so an empty body still ends the string with "|".
        val signBase = "$method|$pathForSign|$ts|$nonce|$bodyText"
        // The key is read again after ensureSignKey, so a refreshed key is used.
        val signature = hmacSha256(getSignKey(context), signBase)

        val builder = Request.Builder()
            .url(fullUrl)
            .addHeader("X-Timestamp", ts)
            .addHeader("X-Nonce", nonce)
            .addHeader("X-Sign", signature)

        // The X-Device-Id and Authorization headers are added only when non-blank, so an anonymous
        // request carries only the timestamp, nonce and signature.
        val sessionDeviceId = getSessionDeviceId(context)
        if (sessionDeviceId.isNotBlank()) {
            builder.addHeader("X-Device-Id", sessionDeviceId)
        }

        val token = getToken(context)
        if (token.isNotBlank()) {
            builder.addHeader("Authorization", "Bearer $token")
        }

        // For GET, the body is not attached even when one is given. It may still have been
        // included in the signature above.
        if (method.equals("GET", ignoreCase = true)) {
            builder.get()
        } else {
            builder.method(method, body)
        }

        return builder.build()
    }

    private suspend fun tryRequest(
        context: Context,
        path: String,
        requestBuilder: (Request.Builder) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO and delegates to tryRequestOnIo with the path and builder
        // callback.
        tryRequestOnIo(path, requestBuilder)
    }

    // ===== 签名请求 =====
    suspend fun trySignedRequest(
        context: Context,
        path: String,
        method: String,
        query: String? = null,
        buildBody: (suspend () -> RequestBody)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // Passes the caller's method, optional query string and lazy body builder to
        // trySignedRequestOnIo.
        trySignedRequestOnIo(path, query, buildBody, context, method)
    }

    suspend fun updateProfile(
        context: Context,
        username: String,
        email: String,
        phone: String
    ): Result<JSONObject> = withContext(Dispatchers.IO) { updateProfileOnIo(context, username, email, phone) }

    suspend fun changePassword(context: Context, oldPassword: String, newPassword: String): Result<String> =
        withContext(Dispatchers.IO) { changePasswordOnIo(context, oldPassword, newPassword) }

    internal suspend fun trySignedRequestBytes(context: Context, path: String, method: String): Result<ResponseBody> =
        withContext(Dispatchers.IO) { trySignedRequestBytesOnIo(context, path, method) }

    /**
     * Writes token, username and user_id, and sets is_logged_in=true, in "zw_app_prefs". apply()
     * commits asynchronously.
     */
    internal fun storeSession(context: Context, token: String, username: String, userId: Int) {
        context.getSharedPreferences("zw_app_prefs", Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("username", username)
            .putInt("user_id", userId)
            .putBoolean("is_logged_in", true)
            .apply()
    }

    suspend fun checkPackage(context: Context): Result<Boolean> =
        withContext(Dispatchers.IO) { checkPackageOnIo(context) }

    suspend fun getSoftwareStatus(context: Context): Result<SoftwareStatus> =
        withContext(Dispatchers.IO) { getSoftwareStatusOnIo(context) }

    suspend fun login(context: Context, username: String, password: String): Result<JSONObject> =
        withContext(Dispatchers.IO) { loginOnIo(username, context, password) }

    suspend fun register(
        context: Context,
        username: String,
        phone: String,
        email: String,
        password: String
    ): Result<String> = withContext(Dispatchers.IO) { registerOnIo(username, phone, email, password) }

    suspend fun getUserInfo(context: Context): Result<JSONObject> =
        withContext(Dispatchers.IO) { getUserInfoOnIo(context) }

    suspend fun buyServerPackage(context: Context, packageId: Long): Result<String> =
        withContext(Dispatchers.IO) { buyServerPackageOnIo(context, packageId) }

    // ===== 云备份/恢复 =====
    suspend fun cloudBackup(
        context: Context,
        zipFilePath: String
    ): Result<String> = withContext(Dispatchers.IO) { cloudBackupOnIo(context, zipFilePath) }

    suspend fun cloudRestoreDownload(context: Context): Result<String> =
        withContext(Dispatchers.IO) { cloudRestoreDownloadOnIo(context) }

    /**
     * 获取小说阅读时长和银票汇总
     */
    suspend fun fetchNovelSummary(context: Context): NovelSummary? {
        // Any exception, including a failed Result from getOrThrow or invalid JSON, yields null.
        return try {
            val resp = trySignedRequest(context, "/api/novel/summary", "GET").getOrThrow()
            // A missing "code" reads as -1, so only an explicit 0 is accepted.
            val code = JSONObject(resp).optInt("code", -1)
            if (code == 0) {
                // A successful response without a "data" object also yields null. Missing fields
                // inside data default to 0 or false.
                val data = JSONObject(resp).optJSONObject("data") ?: return null
                NovelSummary(
                    todaySeconds = data.optInt("today_seconds", 0),
                    todaySilver = data.optInt("today_silver", 0),
                    isPaid = data.optBoolean("is_paid", false),
                    freeDailySeconds = data.optInt("free_daily_seconds", 0),
                    freeRemainingSeconds = data.optInt("free_remaining_seconds", 0)
                )
            } else null
        } catch (_: Exception) { null }
    }

    data class NovelSummary(
        val todaySeconds: Int,
        val todaySilver: Int,
        val isPaid: Boolean,
        val freeDailySeconds: Int,
        val freeRemainingSeconds: Int
    )

    data class ServerPackage(
        val packageId: Long,
        val name: String,
        val description: String?,
        val price: Double,
        val coinPrice: Int,
        val durationDays: Int
    )

    /**
     * Every field has a default, so SoftwareStatus() describes an empty status.
     */
    data class SoftwareStatus(
        val status: String = "",
        val requireLogin: Boolean = false,
        val requirePackage: Boolean = false,
        val message: String = ""
    )

    suspend fun forgotPassword(context: Context, account: String): Result<JSONObject> =
        withContext(Dispatchers.IO) { forgotPasswordOnIo(account) }

    suspend fun resetPassword(context: Context, email: String, code: String, newPassword: String): Result<String> =
        withContext(Dispatchers.IO) { resetPasswordOnIo(email, code, newPassword) }

    // 通过反射读取 HardwareBinder 当前的硬件 ID，不可用时返回 null
    fun getCurrentHwid(context: Context): String? {
        return try {
            // INSTANCE is the static field of a Kotlin object, so the method is called on that
            // instance. A missing class or method, any exception, or a non-String result gives
            // null.
            val binderClass = Class.forName("com.zw.tts.HardwareBinder")
            val instance = binderClass.getField("INSTANCE").get(null)
            binderClass.getMethod("getCurrentHwid", Context::class.java).invoke(instance, context) as? String
        } catch (_: Exception) { null }
    }

    fun isLoggedIn(context: Context): Boolean {
        // True only when the token stored in "kaixin_prefs" is non-blank.
        return getToken(context).isNotBlank()
    }

    fun getToken(context: Context): String {
        return getKaixinPrefs(context).getString("token", "") ?: ""
    }

    fun getUsername(context: Context): String {
        return getKaixinPrefs(context).getString("username", "") ?: ""
    }

    fun getUserId(context: Context): Int {
        // Returns 0 when no id has been saved.
        return getKaixinPrefs(context).getInt("user_id", 0)
    }

    /**
     * This writes to "kaixin_prefs", which getToken, getUsername and getUserId read.
     */
    fun saveAccount(context: Context, token: String, username: String, userId: Int) {
        getKaixinPrefs(context).edit()
            .putString("token", token)
            .putString("username", username)
            .putInt("user_id", userId)
            .apply()
    }
}
