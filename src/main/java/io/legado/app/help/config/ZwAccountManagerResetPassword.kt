/*
 * Resets a password from an email and a code, posting to the fixed path /api/auth/reset-password
 * on each default base URL until one returns a body. Only a true success flag counts as success,
 * and the result is the server's message string.
 */
package io.legado.app.help.config

import org.json.JSONObject
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * 重置密码（验证码方式）
 */
internal suspend fun resetPasswordOnIo(
    email: String,
    code: String,
    newPassword: String
): Result<String> {
    return try {
        val body = JSONObject().apply {
            put("email", email)
            put("code", code)
            put("new_password", newPassword)
        }.toString().let { json ->
            json.toRequestBody("application/json".toMediaType())
        }
        var lastException: Exception? = null
        var response: String? = null
        // 依次尝试各默认域名，取首个非空响应体
        for (baseUrl in EndpointUrls.defaultUrls) {
            try {
                // Unlike login and register, no software_key is sent in this body.
                response = ZwAccountManager.getClient().newCall(
                    Request.Builder().url("$baseUrl/api/auth/reset-password")
                        .post(body).build()
                ).execute().body?.string() ?: continue
            } catch (e: Exception) {
                lastException = e
                continue
            }
            break
        }
        // When no URL gave a body, the failure is the last caught exception, or a generic network
        // error.
        if (response == null) return Result.failure(lastException ?: Exception("网络请求失败"))
        val json = JSONObject(response)
        // A reply that lacks success, such as {"code":0}, is treated as a failure here.
        if (json.optBoolean("success", false)) {
            Result.success(json.optString("message", "密码重置成功"))
        } else {
            Result.failure(
                Exception(
                    json.optString(
                        "message",
                        json.optString("detail", "重置失败")
                    )
                )
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
