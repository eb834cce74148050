/*
 * Asks the server whether the logged-in account holds a valid package, using a signed GET through
 * trySignedRequest with a fixed query string. It returns the JSON "valid" flag, defaulting to
 * false when that field is absent. A missing token, a request failure and unparsable JSON all
 * return Result.failure.
 */
package io.legado.app.help.config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ZwAccountManager.checkPackageOnIo(context: Context): Result<Boolean> {
    return withContext(Dispatchers.IO) {
        try {
            val token = getToken(context)
            if (token.isBlank()) return@withContext Result.failure(Exception("未登录"))
            
            val res = trySignedRequest(context, "/api/auth/package/check", "GET", "software_key=100010")
            if (res.isFailure) return@withContext Result.failure(res.exceptionOrNull() ?: Exception("网络请求失败"))
            
            val responseString = res.getOrThrow()
            val json = JSONObject(responseString)
            Result.success(json.optBoolean("valid", false))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
