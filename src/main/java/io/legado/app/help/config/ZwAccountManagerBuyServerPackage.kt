/*
 * Buys a server package with coins for the logged-in account and returns the server's message. It
 * reads the stored token, gathers three device identifiers from collectDeviceInfo, and posts them
 * as JSON to each base URL in EndpointUrls.defaultUrls in turn, parsing the first response body it
 * gets. Every failure, whether a missing token, network errors or an unparsable reply, comes back
 * as Result.failure rather than a thrown exception.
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

suspend fun ZwAccountManager.buyServerPackageOnIo(context: Context, packageId: Long): Result<String> {
    return withContext(Dispatchers.IO) {
        try {
            val token = getToken(context)
            // A blank token stops here, before any device lookup or network call.
            if (token.isBlank()) return@withContext Result.failure(Exception("未登录"))
            
            val (mbUuid, diskSn, machineGuid) = collectDeviceInfo(context)
            
            val json = JSONObject().apply {
                put("package_id", packageId)
                put("pay_method", "coin")
                put("mb_uuid", mbUuid)
                put("disk_sn", diskSn)
                put("machine_guid", machineGuid)
            }
            val body = json.toString().toRequestBody("application/json".toMediaType())
            
            var lastResponse: String? = null
            var lastError: Exception? = null
            
            // Try each base URL until one returns a response body
            val urls = EndpointUrls.defaultUrls
            // The same body object is posted to each URL. A URL that throws is recorded in
            // lastError and the loop moves on, while the first non-null body ends the loop
            // whatever its HTTP status.
            for (baseUrl in urls) {
                try {
                    val request = Request.Builder()
                        .url("${baseUrl}/api/coin/buy-server-package")
                        .addHeader("Authorization", "Bearer $token")
                        .post(body)
                        .build()
                        
                    val call = getClient().newCall(request)
                    val response = call.execute().body
                    lastResponse = response?.string()
                    if (lastResponse != null) break
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // When no URL gave a body, the last exception is rethrown and the outer catch turns it
            // into a failure.
            if (lastResponse == null) throw lastError ?: Exception("网络请求失败")
            
            val responseJson = JSONObject(lastResponse)
            // Either "code" equal to 0 or "success" true counts as bought; for example {"code":0}
            // with no message yields success "购买成功".
            if (responseJson.optInt("code", -1) == 0 || responseJson.optBoolean("success", false)) {
                Result.success(responseJson.optString("message", "购买成功"))
            } else {
                val errMsg = responseJson.optString("message", responseJson.optString("detail", "购买失败"))
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
