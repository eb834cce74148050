package io.legado.app.help.config

import android.content.Context
import org.json.JSONObject
import rb.a0_2
import rb.b0
import rb.x_2

/**
 * 登录
 */
private suspend fun login(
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
            b0.Companion.c(json, x_2.e.a("application/json"))
        }
        // Only exceptions are recorded here; a null body moves on to the next URL without
        // replacing lastException.
        var lastException: Exception? = null
        var response: String? = null
        // 依次尝试各默认域名，取首个非空响应体
        for (baseUrl in EndpointUrls.getDefaultUrls()) {
            try {
                response = ZwAccountManager.getClient().a(
                    a0_2.a_2().u("$baseUrl${EndpointUrls.getUpdatePath()}")
                        .o(body).b()
                ).execute().d()?.string() ?: continue
            } catch (e: Exception) {
                lastException = e
                continue
            }
            // Reached only after a non-null body was read, so the remaining URLs are not tried.
            break
        }
        // If the URL list is empty or every URL gave a null body, the generic error is returned.
        if (response == null) return Result.failure(lastException ?: Exception("网络请求失败"))
        val json = JSONObject(response)
        // Success depends only on "access_token"; a missing user object falls back to the entered
        // username and user id 0.
        if (json.has("access_token")) {
            val token = json.getString("access_token")
            val userJson = json.optJSONObject("user") ?: JSONObject()
            val name = userJson.optString("username", username)
            val userId = userJson.optInt("user_id", 0)
            // The account is saved and then the session stored, both before success is returned.
            ZwAccountManager.saveAccount(context, token, name, userId)
            ZwAccountManager.callStoreSession(context, token, name, userId)
            Result.success(json)
        } else {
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
