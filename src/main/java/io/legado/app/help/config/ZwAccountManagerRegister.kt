/*
 * Registers a new account by posting username, phone, email and password as JSON. It tries the
 * default base URLs in the same first-non-null-body loop as login, but against helpPath. On
 * success it returns only the server's message text, not the JSON.
 */
package io.legado.app.help.config

import org.json.JSONObject
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * 注册
 */
internal suspend fun registerOnIo(
    username: String,
    phone: String,
    email: String,
    password: String
): Result<String> {
    return try {
        val body = JSONObject().apply {
            put("username", username)
            put("phone", phone)
            put("email", email)
            put("password", password)
            put("software_key", "SOFTWARE_KEY_PLACEHOLDER")
        }.toString().let { json ->
            json.toRequestBody("application/json".toMediaType())
        }
        var lastException: Exception? = null
        var response: String? = null
        // 依次尝试各默认域名，取首个非空响应体
        for (baseUrl in EndpointUrls.defaultUrls) {
            // Exceptions are remembered and skipped, and a null body also skips to the next URL.
            try {
                response = ZwAccountManager.getClient().newCall(
                    Request.Builder().url("$baseUrl${EndpointUrls.helpPath}")
                        .post(body).build()
                ).execute().body?.string() ?: continue
            } catch (e: Exception) {
                lastException = e
                continue
            }
            break
        }
        if (response == null) return Result.failure(lastException ?: Exception("网络请求失败"))
        val json = JSONObject(response)
        // Either code 0 or success true is enough: {"code":0} succeeds without a success field,
        // and {"code":1,"success":true} also succeeds.
        if (json.optInt("code", -1) == 0 || json.optBoolean("success", false)) {
            Result.success(json.optString("message", "注册成功"))
        } else {
            // The message field is tried first, then detail, then the fixed text.
            Result.failure(
                Exception(
                    json.optString(
                        "message",
                        json.optString("detail", "注册失败")
                    )
                )
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
