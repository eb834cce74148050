/*
 * Sends one signed request to the current base URL. It builds the optional body, lets
 * buildSignedRequest assemble the request for the given method, and returns the body text or a
 * failure.
 */
package io.legado.app.help.config

import android.content.Context
import okhttp3.RequestBody

/** 向当前域名发起带签名的请求，返回响应体 */
internal suspend fun trySignedRequestOnIo(
    path: String,
    query: String?,
    buildBody: (suspend () -> RequestBody?)?,
    context: Context,
    method: String
): Result<String> {
    val baseUrl = ZwAccountManager.getBaseUrl()
    var lastException: Exception? = null
    try {
        // The query is appended after a ? only when it is non-null: path /p with query a=1 gives
        // baseUrl/p?a=1.
        val url = "$baseUrl$path${query?.let { "?$query" } ?: ""}"
        val bodyObj = buildBody?.invoke()
        val request = ZwAccountManager.buildSignedRequest(context, url, method, bodyObj)
        val response = ZwAccountManager.getClient().newCall(request).execute().body?.string()
        if (response != null) return Result.success(response)
    } catch (e: Exception) {
        lastException = e
    }
    return Result.failure(lastException ?: Exception("网络请求失败"))
}
