/*
 * Sends one request signed by ZwAccountManager to the base URL plus path, and returns the response
 * body unread or a failure holding the caught exception.
 */
package io.legado.app.help.config

import android.content.Context

import okhttp3.ResponseBody

internal suspend fun trySignedRequestBytesOnIo(
    context: Context,
    path: String,
    method: String,
): Result<ResponseBody> {
    val baseUrl = ZwAccountManager.getBaseUrl()
    var lastException: Exception? = null

    try {
        val url = baseUrl + path

        val request = ZwAccountManager.buildSignedRequest(context, url, method, null)

        val response = ZwAccountManager.getClient().newCall(request).execute()
        val body = response.body

        // A null body with no exception still fails, using the default message below.
        if (body != null) {
            return Result.success(body)
        }
    } catch (e: Exception) {
        lastException = e
    }

    return Result.failure(lastException ?: Exception("下载备份失败"))
}
