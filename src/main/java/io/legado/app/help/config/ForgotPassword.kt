package io.legado.app.help.config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rb.a0_2
import rb.b0
import rb.x_2

internal suspend fun forgotPassword(account: String): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply { put("account", account) }
            val requestBody = b0.Companion.c(body.toString(), x_2.e.a("application/json"))

            var responseBody: String? = null
            var lastError: Exception? = null

            // Try each server in turn until one returns a body
            for (baseUrl in EndpointUrls.instance.defaultUrls) {
                try {
                    val request = a0_2.a_2()
                        .u("$baseUrl/api/auth/forgot-password")
                        .o(requestBody)
                        .b()
                    val response = ZwAccountManager.getClient()
                        .a(request).execute()
                    responseBody = response.d()?.string()
                    // Any non-null body ends the loop, even one reporting an error. Only a thrown
                    // exception moves on to the next server.
                    if (responseBody != null) break
                } catch (e: Exception) {
                    lastError = e
                    continue
                }
            }

            val resp = responseBody
                ?: return@withContext Result.failure(lastError ?: Exception("网络请求失败"))
            val json = JSONObject(resp)
            // A missing "success" counts as failure. The error text prefers "message", then
            // "detail", then a fixed fallback.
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
