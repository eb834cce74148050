/*
 * Sends one request to the current base URL, and the caller's lambda adds the method, headers or
 * body to the builder. Unlike the login loop, it does not fall back to other URLs.
 */
package io.legado.app.help.config

import okhttp3.Request

/** 向当前域名发起请求，返回响应体 */
internal suspend fun tryRequestOnIo(
    path: String,
    requestBuilder: Request.Builder.() -> Unit
): Result<String> {
    val baseUrl = ZwAccountManager.getBaseUrl()
    var lastException: Exception? = null
    try {
        val body = Request.Builder()
            .url("$baseUrl$path")
            .apply(requestBuilder)
            .build()
            .let { ZwAccountManager.getClient().newCall(it).execute().body }
            ?.string()
        // A null body falls through to the generic failure.
        if (body != null) return Result.success(body)
    } catch (e: Exception) {
        lastException = e
    }
    return Result.failure(lastException ?: Exception("网络请求失败"))
}
