package io.legado.app.help.config

import org.json.JSONObject
import rb.a0_2
import rb.b0
import rb.x_2

/**
 * 注册
 */
private suspend fun register(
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
            b0.Companion.c(json, x_2.e.a("application/json"))
        }
        // lastException keeps only the latest thrown error; null bodies do not record one.
        var lastException: Exception? = null
        var response: String? = null
        // 依次尝试各默认域名，取首个非空响应体
        for (baseUrl in EndpointUrls.getDefaultUrls()) {
            try {
                response = ZwAccountManager.getClient().a(
                    a0_2.a_2().u("$baseUrl${EndpointUrls.getHelpPath()}")
                        .o(body).b()
                ).execute().d()?.string() ?: continue
            } catch (e: Exception) {
                lastException = e
                continue
            }
            // Reached only once a body was read, so later URLs are skipped.
            break
        }
        // The generic error also covers an empty URL list.
        if (response == null) return Result.failure(lastException ?: Exception("网络请求失败"))
        val json = JSONObject(response)
        // Either code 0 or success true counts as registered; a body with neither is a failure.
        if (json.optInt("code", -1) == 0 || json.optBoolean("success", false)) {
            Result.success(json.optString("message", "注册成功"))
        } else {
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
