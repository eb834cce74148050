package io.legado.app.help.update

import io.legado.app.help.config.EndpointUrls
import org.json.JSONObject
import rb.a0_2
import rb.z_2
import java.util.concurrent.TimeUnit

internal suspend fun zwAppUpdateCheck(): UpdateInfo {
    val client = z_2.a_2()
        .g(15, TimeUnit.SECONDS)
        .a0(15, TimeUnit.SECONDS)
        .c()
    val baseUrls = EndpointUrls.getDefaultUrls()
    // Holds the failure from the most recent base URL, rethrown if none yields a body.
    var lastError: Exception? = null
    var body: String? = null

    // Try each base URL in turn until one returns a response body
    for (baseUrl in baseUrls) {
        try {
            val url = "${baseUrl}${EndpointUrls.getImageHost()}?software_id=SOFTWARE_ID&current_version=1.1.0"
            val request = a0_2.a_2()
                .u(url)
                .e()
                .b()
            val response = client.a(request).execute()
            if (!response.b0()) {
                lastError = Exception("HTTP ${response.t()}")
                continue
            }
            // A null body moves on to the next base URL.
            body = response.d()?.string() ?: continue
        } catch (e: Exception) {
            lastError = e
            continue
        }
        // Reached only once a body is set, so later base URLs are skipped.
        break
    }
    if (body == null) {
        // With an empty URL list nothing is tried, so the generic error is thrown.
        throw lastError ?: Exception("网络请求失败")
    }
    val json = JSONObject(body)

    // Missing keys fall back to defaults: no update, status 1, file size 0.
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
