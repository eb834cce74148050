package io.legado.app.help.config

import org.json.JSONObject
import rb.a0_2
import rb.b0
import rb.x_2

/**
 * 重置密码（验证码方式）
 */
private suspend fun resetPassword(
    email: String,
    code: String,
    newPassword: String
): Result<String> {
    return try {
        // Unlike login and register, no software_key is sent.
        val body = JSONObject().apply {
            put("email", email)
            put("code", code)
            put("new_password", newPassword)
        }.toString().let { json ->
            b0.Companion.c(json, x_2.e.a("application/json"))
        }
        // Only thrown errors are kept; a null body skips to the next URL silently.
        var lastException: Exception? = null
        var response: String? = null
        // 依次尝试各默认域名，取首个非空响应体
        for (baseUrl in EndpointUrls.getDefaultUrls()) {
            try {
                response = ZwAccountManager.getClient().a(
                    a0_2.a_2().u("$baseUrl/api/auth/reset-password")
                        .o(body).b()
                ).execute().d()?.string() ?: continue
            } catch (e: Exception) {
                lastException = e
                continue
            }
            // Reached only after a non-null body was read.
            break
        }
        // An empty URL list also ends here with the generic error.
        if (response == null) return Result.failure(lastException ?: Exception("网络请求失败"))
        val json = JSONObject(response)
        // Only an explicit success true counts; the "code" field is not checked here.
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
