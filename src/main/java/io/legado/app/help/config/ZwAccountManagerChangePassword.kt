/*
 * Changes the account password by posting the old and new passwords as JSON with the bearer token.
 * It tries each base URL from EndpointUrls.defaultUrls until one returns a body. Only a "success"
 * flag of true in that JSON counts as done; unlike the package purchase, a "code" field is
 * ignored.
 */
package io.legado.app.help.config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

suspend fun ZwAccountManager.changePasswordOnIo(context: Context, oldPassword: String, newPassword: String): Result<String> {
    return withContext(Dispatchers.IO) {
        try {
            val token = getToken(context)
            // Without a token no request is sent.
            if (token.isBlank()) return@withContext Result.failure(Exception("未登录"))
            val json = JSONObject().apply {
                put("old_password", oldPassword)
                put("new_password", newPassword)
            }
            val body = json.toString().toRequestBody("application/json".toMediaType())
            
            var lastResponse: String? = null
            var lastError: Exception? = null
            // Try each base URL until one returns a response body
            for (baseUrl in EndpointUrls.defaultUrls) {
                try {
                    val request = Request.Builder()
                        .url("$baseUrl${EndpointUrls.apiHost}")
                        .addHeader("Authorization", "Bearer $token")
                        .post(body)
                        .build()
                    val response = getClient().newCall(request).execute().body
                    lastResponse = response?.string()
                    if (lastResponse != null) break
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // If no URL gave a body, the last error is thrown and caught below. A generic one is
            // thrown instead when no exception was recorded.
            if (lastResponse == null) throw lastError ?: Exception("网络请求失败")
            
            val responseJson = JSONObject(lastResponse)
            if (responseJson.optBoolean("success", false)) {
                Result.success(responseJson.optString("message", "密码修改成功"))
            } else {
                // "message" wins over "detail"; {"success":false,"detail":"x"} gives a failure
                // whose message is "x".
                val errMsg = responseJson.optString("message", responseJson.optString("detail", "密码修改失败"))
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
