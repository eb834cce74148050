package io.legado.app.help.config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rb.a0_2
import rb.b0
import rb.x_2

suspend fun ZwAccountManager.changePassword(context: Context, oldPassword: String, newPassword: String): Result<String> {
    return withContext(Dispatchers.IO) {
        try {
            val token = getToken(context)
            if (token.isBlank()) return@withContext Result.failure(Exception("未登录"))
            val json = JSONObject().apply {
                put("old_password", oldPassword)
                put("new_password", newPassword)
            }
            val body = b0.Companion.c(json.toString(), x_2.e.a("application/json"))
            
            var lastResponse: String? = null
            var lastError: Exception? = null
            // Try each base URL until one returns a response body
            for (baseUrl in EndpointUrls.getDefaultUrls()) {
                try {
                    val request = a0_2.a_2()
                        .u("$baseUrl${EndpointUrls.getApiHost()}")
                        .a("Authorization", "Bearer $token")
                        .o(body)
                        .b()
                    val call = getClient().a(request)
                    val response = call.execute().d()
                    lastResponse = response?.string()
                    // Any non-null body stops the loop, error replies included; only exceptions or
                    // a missing body try the next URL.
                    if (lastResponse != null) break
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // The last attempt's exception is rethrown when no body came back, and the outer catch
            // returns it as a failure.
            if (lastResponse == null) throw lastError ?: Exception("网络请求失败")
            
            val responseJson = JSONObject(lastResponse)
            // Only the success flag is checked here; a code field alone does not count.
            if (responseJson.optBoolean("success", false)) {
                Result.success(responseJson.optString("message", "密码修改成功"))
            } else {
                // For errors, message is preferred, then detail, then the default text.
                val errMsg = responseJson.optString("message", responseJson.optString("detail", "密码修改失败"))
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
