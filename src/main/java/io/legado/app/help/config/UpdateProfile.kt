/*
 * Posts username, email and phone as JSON with a bearer token to each default endpoint in turn,
 * stopping at the first one that returns a body. A true "success" flag saves the account locally;
 * otherwise the server's message becomes the failure. Every exception, including JSON parsing,
 * comes back as a failure.
 */
package io.legado.app.help.config

import android.content.Context

import org.json.JSONObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 更新用户信息
 */
internal suspend fun updateProfileOnIo(
    context: Context,
    username: String,
    email: String,
    phone: String,
): Result<JSONObject> {
    return try {
        val token = ZwAccountManager.getToken(context)
        // A blank token stops here, before any network call.
        if (token.isBlank()) return Result.failure(Exception("未登录"))

        val json = JSONObject().apply {
            put("username", username)
            put("email", email)
            put("phone", phone)
        }

        // Built once and reused for every endpoint attempt.
        val requestBody = json.toString().toRequestBody("application/json".toMediaType())

        var lastException: Exception? = null
        var response: String? = null
        // 依次尝试各个地址，直到拿到响应内容
        for (baseUrl in EndpointUrls.defaultUrls) {
            try {
                val request = Request.Builder()
                    .url(baseUrl + EndpointUrls.downloadPath)
                    .header("Authorization", "Bearer $token")
                    .post(requestBody)
                    .build()

                val body = ZwAccountManager.getClient().newCall(request).execute().body
                response = body?.string()
                // The first non-null body wins, whatever its HTTP status; a throw moves on to the
                // next endpoint.
                if (response != null) break
            } catch (e: Exception) {
                lastException = e
            }
        }

        // lastException holds the last thrown error; if none was thrown, the fixed message is
        // used.
        if (response == null) return Result.failure(lastException ?: Exception("网络请求失败"))

        val result = JSONObject(response)

        if (result.optBoolean("success", false)) {
            val user = result.optJSONObject("user")
            if (user != null) {
                // Keeps the stored token and user id, and stores the returned username, or the
                // submitted one if the response lacks it.
                ZwAccountManager.saveAccount(
                    context,
                    token,
                    user.optString("username", username),
                    ZwAccountManager.getUserId(context)
                )
            }
            Result.success(result)
        } else {
            // Falls back from "message" to "detail" to fixed text; {"success":false,"detail":"x"}
            // yields "x".
            Result.failure(Exception(result.optString("message", result.optString("detail", "修改失败"))))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
