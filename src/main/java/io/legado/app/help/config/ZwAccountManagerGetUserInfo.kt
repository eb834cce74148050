/*
 * Fetches the signed-in account's info. It checks for a stored token, sends a signed GET with no
 * query or body through trySignedRequestOnIo, and accepts the whole reply only when its success
 * flag is true.
 */
package io.legado.app.help.config

import android.content.Context
import org.json.JSONObject

internal suspend fun getUserInfoOnIo(context: Context): Result<JSONObject> {
    return try {
        val token =
            ZwAccountManager.getToken(context)
        // A blank token fails at once, before any network call.
        if (token.isBlank()) return Result.failure(Exception("未登录"))
        val result =
            trySignedRequestOnIo(EndpointUrls.feedbackPath, null, null, context, "GET")
        result.exceptionOrNull()?.let { return Result.failure(it) }
        val json = JSONObject(result.getOrThrow())
        // A missing success field counts as false; the failure message tries message first, then
        // detail.
        if (json.optBoolean("success", false)) {
            Result.success(json)
        } else {
            Result.failure(
                Exception(
                    json.optString(
                        "message",
                        json.optString("detail", "获取用户信息失败")
                    )
                )
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
