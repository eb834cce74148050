package io.legado.app.help.config

import rb.a0_2

/** 向当前域名发起请求，返回响应体 */
private suspend fun tryRequest(
    path: String,
    requestBuilder: a0_2.a_2.() -> Unit
): Result<String> {
    // Only the current base URL is tried, with no fallback list.
    val baseUrl = ZwAccountManager.getBaseUrl()
    var lastException: Exception? = null
    try {
        val body = a0_2.a_2()
            .u("$baseUrl$path")
            .apply(requestBuilder)
            .b()
            .let { ZwAccountManager.getClient().a(it).execute().d() }
            ?.string()
        // A null body falls through to the generic failure.
        if (body != null) return Result.success(body)
    } catch (e: Exception) {
        lastException = e
    }
    return Result.failure(lastException ?: Exception("网络请求失败"))
}
