/*
 * Sends a forgot-password request for an account to each configured server in turn and stops at
 * the first one that returns a response body. That body's JSON success flag decides whether the
 * parsed object or an error built from its message comes back.
 */
package io.legado.app.help.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

internal suspend fun forgotPasswordOnIo(account: String): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply { put("account", account) }
            // The request body is built once and reused for every server tried.
            val requestBody = body.toString().toRequestBody("application/json".toMediaType())

            var responseBody: String? = null
            var lastError: Exception? = null

            // Try each server in turn until one returns a body
            for (baseUrl in EndpointUrls.defaultUrls) {
                try {
                    val request = Request.Builder()
                        .url("$baseUrl/api/auth/forgot-password")
                        .post(requestBody)
                        .build()
                    val response = ZwAccountManager.getClient()
                        .newCall(request).execute()
                    // Any body ends the loop, whatever the HTTP status, so an error reply from the
                    // first server stops the fallback.
                    responseBody = response.body?.string()
                    if (responseBody != null) break
                } catch (e: Exception) {
                    // Only the latest exception is kept for the final failure.
                    lastError = e
                    continue
                }
            }

            val resp = responseBody
                ?: return@withContext Result.failure(lastError ?: Exception("网络请求失败"))
            val json = JSONObject(resp)
            // A missing success flag counts as false; the error text falls back from message to
            // detail to a fixed default.
            if (json.optBoolean("success", false))
                Result.success(json)
            else
                Result.failure(
                    Exception(json.optString("message", json.optString("detail", "发送失败")))
                )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
