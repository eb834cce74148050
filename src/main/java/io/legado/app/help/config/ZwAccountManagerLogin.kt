/*
 * Logs in by posting the credentials as JSON to each default base URL in turn, keeping the first
 * non-null response body. When the reply has access_token, its token, name and user id are passed
 * to both saveAccount and storeSession; any other reply becomes a failure carrying the server's
 * text.
 */
package io.legado.app.help.config

import android.content.Context
import org.json.JSONObject
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * 登录
 */
internal suspend fun loginOnIo(
    username: String,
    context: Context,
    password: String
): Result<JSONObject> {
    return try {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("software_key", "SOFTWARE_KEY_PLACEHOLDER")
        }.toString().let { json ->
            json.toRequestBody("application/json".toMediaType())
        }
        var lastException: Exception? = null
        var response: String? = null
        // 依次尝试各默认域名，取首个非空响应体
        for (baseUrl in EndpointUrls.defaultUrls) {
            try {
                // A null body moves on to the next URL. Any body, whatever its HTTP status,
                // reaches the break and stops the loop.
                response = ZwAccountManager.getClient().newCall(
                    Request.Builder().url("$baseUrl${EndpointUrls.updatePath}")
                        .post(body).build()
                ).execute().body?.string() ?: continue
            } catch (e: Exception) {
                lastException = e
                continue
            }
            break
        }
        // If no URL gave a body, the last caught exception is returned, or a generic one if every
        // body was null.
        if (response == null) return Result.failure(lastException ?: Exception("网络请求失败"))
        // A body that is not JSON throws here and becomes a failure through the outer catch.
        val json = JSONObject(response)
        if (json.has("access_token")) {
            val token = json.getString("access_token")
            val userJson = json.optJSONObject("user") ?: JSONObject()
            // Missing fields fall back to the typed username and user id 0.
            val name = userJson.optString("username", username)
            val userId = userJson.optInt("user_id", 0)
            ZwAccountManager.saveAccount(context, token, name, userId)
            ZwAccountManager.storeSession(context, token, name, userId)
            Result.success(json)
        } else {
            // Unlike register and reset, detail is preferred over message here.
            Result.failure(
                Exception(
                    json.optString(
                        "detail",
                        json.optString("message", "登录失败")
                    )
                )
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
