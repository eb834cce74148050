/*
 * Uploads a local zip as a cloud backup after checking the token and that the file exists. It
 * hands trySignedRequest a builder that wraps the file in a multipart form, posted to
 * EndpointUrls.cdnHost. The JSON reply's "success" flag decides the result, and every error ends
 * as Result.failure.
 */
package io.legado.app.help.config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import java.io.File

suspend fun ZwAccountManager.cloudBackupOnIo(context: Context, zipFilePath: String): Result<String> {
    return withContext(Dispatchers.IO) {
        try {
            val token = getToken(context)
            if (token.isBlank()) return@withContext Result.failure(Exception("未登录"))
            val file = File(zipFilePath)
            if (!file.exists()) return@withContext Result.failure(Exception("备份文件不存在"))

            val cdnUrl = EndpointUrls.cdnHost

            // The multipart body is built lazily by the request helper
            val res = trySignedRequest(context, cdnUrl, "POST") {
                // readBytes loads the whole zip into memory. The part is always named
                // "backup.zip", whatever the local file is called.
                val fileBytes = file.readBytes()
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "backup.zip", fileBytes.toRequestBody("application/zip".toMediaType())).build()
            }
            if (res.isFailure) return@withContext Result.failure(res.exceptionOrNull() ?: Exception("网络请求失败"))

            val responseString = res.getOrThrow()
            val json = JSONObject(responseString)
            if (json.optBoolean("success", false)) {
                Result.success(json.optString("message", "云端备份成功"))
            } else {
                // Here "detail" takes precedence over "message", the reverse of the password
                // change.
                val errorMsg = json.optString("detail", json.optString("message", "备份失败"))
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
