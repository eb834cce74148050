/*
 * Asks an update endpoint whether a newer version exists, trying each base URL from EndpointUrls
 * in order with 15-second connect and read timeouts. The first successful response body is parsed
 * as JSON into UpdateInfo; if none arrives, the most recently recorded error is rethrown.
 */
package io.legado.app.help.update

import io.legado.app.help.config.EndpointUrls
import org.json.JSONObject
import splitties.init.appCtx
import okhttp3.Request
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal suspend fun zwAppUpdateCheck(): UpdateInfo {
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    val baseUrls = EndpointUrls.defaultUrls
    var lastError: Exception? = null
    var body: String? = null

    // Try each base URL in turn until one returns a response body
    for (baseUrl in baseUrls) {
        try {
            val url = "${baseUrl}${EndpointUrls.imageHost}?software_id=10011&current_version=${appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName}"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                lastError = Exception("HTTP ${response.code}")
                // Closing releases the connection before the next URL is tried.
                response.close()
                continue
            }
            // A null body moves on without recording an error.
            body = response.body?.string() ?: continue
        } catch (e: Exception) {
            lastError = e
            continue
        }
        break
    }
    if (body == null) {
        // An empty URL list, or only null bodies, ends up with the generic failure.
        throw lastError ?: Exception("网络请求失败")
    }
    val json = JSONObject(body)

    // Missing keys yield defaults, such as no update and status 1, instead of throwing.
    val hasUpdate = json.optBoolean("has_update", false)
    val latestVersion = json.optString("latest_version", "")
    val downloadUrl = json.optString("download_url", "")
    val updateLog = json.optString("update_log", "")
    val appName = json.optString("app_name", "")
    val status = json.optInt("status", 1)
    val fileSize = json.optLong("file_size", 0)
    val fileHash = json.optString("file_hash", "")

    return UpdateInfo(hasUpdate, latestVersion, downloadUrl, updateLog, appName, status, fileSize, fileHash)
}
