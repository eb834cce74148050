/*
 * Queries each configured server for this device's software status, posting a hardware id and a
 * fixed software id as form fields. The first server that returns a body is used, and its data
 * object is mapped into a SoftwareStatus. A reply with no data object yields a default
 * SoftwareStatus rather than a failure. Only a failure to get any body, or a parse error, produces
 * a failed Result.
 */
package io.legado.app.help.config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import okhttp3.Request
import okhttp3.FormBody

internal suspend fun getSoftwareStatusOnIo(context: Context): Result<ZwAccountManager.SoftwareStatus> =
    withContext(Dispatchers.IO) {
        try {
            val ids = ZwAccountManager.getCurrentHwid(context)
            // A null id is sent as an empty string rather than omitting the field.
            val hardwareId = ids ?: ""
            val softwareId = "10011"

            val formBody = FormBody.Builder().apply {
                add("hardware_id", hardwareId)
                add("software_id", softwareId)
            }.build()

            var bodyStr: String? = null
            var lastError: Exception? = null

            // Try each server in turn until one returns a body
            for (baseUrl in EndpointUrls.defaultUrls) {
                try {
                    val request = Request.Builder()
                        .url("$baseUrl/software/status")
                        .post(formBody)
                        .build()
                    val resp = ZwAccountManager.getClient()
                        .newCall(request).execute()
                    bodyStr = resp.body?.string()
                    // The first body wins regardless of HTTP status, and later servers are not
                    // tried.
                    if (bodyStr != null) break
                } catch (e: Exception) {
                    lastError = e
                    continue
                }
            }

            // If no server returned a body, the last exception or a default error is reported.
            val body = bodyStr
                ?: return@withContext Result.failure(
                    lastError ?: Exception("网络请求失败")
                )

            val ok = JSONObject(body)
            val dataObj = ok.optJSONObject("data")
                ?: return@withContext Result.success(
                    ZwAccountManager.SoftwareStatus()
                )

            val status = dataObj.optString("status", "")
            // Only the exact value 1 sets the flag, so a value of 2 or a missing key both give
            // false.
            val requireLogin = dataObj.optInt("require_login", 0) == 1
            val requirePackage = dataObj.optInt("require_package", 0) == 1
            val message = dataObj.optString("message", "")

            Result.success(
                ZwAccountManager.SoftwareStatus(
                    status = status,
                    requireLogin = requireLogin,
                    requirePackage = requirePackage,
                    message = message
                )
            )
        } catch (e: Exception) {
            // Exceptions from parsing or the id lookup end up here as failures.
            Result.failure(e)
        }
    }
