/*
 * Downloads a cloud backup file into the app cache and returns its local path on success. The
 * token is checked first, then a signed request fetches the backup list, and its first entry's
 * filename picks the file to fetch with a second signed request. The bytes go to a cleared cache
 * subdirectory, and every failure, thrown or reported, comes back as a failed Result.
 */
package io.legado.app.help.config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

internal suspend fun cloudRestoreDownloadOnIo(context: Context): Result<String> =
    withContext(Dispatchers.IO) {
        try {
            val token = ZwAccountManager.getToken(context)
            // A blank token fails at once, so no network request is made without a login.
            if (token.isBlank()) return@withContext Result.failure(Exception("未登录"))

            val listResp = ZwAccountManager.trySignedRequest(context, EndpointUrls.loginPath, "GET")
            if (listResp.isFailure) return@withContext Result.failure(
                listResp.exceptionOrNull() ?: Exception("网络请求失败")
            )

            // Malformed JSON throws here and is turned into a failure by the outer catch.
            val json = JSONObject(listResp.getOrThrow())
            val arr = json.optJSONArray("data")
                ?: return@withContext Result.failure(Exception("暂无云端备份"))
            if (arr.length() == 0) return@withContext Result.failure(Exception("暂无云端备份"))

            // The first entry is the backup that gets restored
            val filename = arr.getJSONObject(0).getString("filename")
            // The server filename is appended to the path as it stands, so it also decides the
            // local file name below.
            val downloadPath = EndpointUrls.socketPath + filename
            val bytesResp = ZwAccountManager.trySignedRequestBytes(context, downloadPath, "GET")
            if (bytesResp.isFailure) return@withContext Result.failure(
                bytesResp.exceptionOrNull() ?: Exception("下载备份失败")
            )

            val body = bytesResp.getOrThrow()
            val restoreDir = File(context.cacheDir, "cloud_restore")
            // Clearing the directory first leaves only this download in it after a restore.
            restoreDir.deleteRecursively()
            restoreDir.mkdirs()

            val tmpFile = File(restoreDir, filename)
            // The trailing separator stops a sibling such as cloud_restore2 from passing the
            // prefix test; a filename like ../x resolves to cacheDir/x and is rejected before any
            // write.
            val restoreRoot = restoreDir.canonicalPath + File.separator
            if (!tmpFile.canonicalPath.startsWith(restoreRoot)) {
                return@withContext Result.failure(Exception("备份文件名无效"))
            }
            // use closes both streams even if the copy throws.
            body.byteStream().use { input ->
                FileOutputStream(tmpFile).use { output ->
                    input.copyTo(output)
                }
            }

            Result.success(tmpFile.absolutePath)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
