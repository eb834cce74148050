/*
 * Fetches the list of server packages for the logged-in user and maps each JSON entry to a
 * ServerPackage. Servers are tried in order until one returns a body. The result is a Pair rather
 * than a Result: true with the list only when the reply's code is 0, otherwise false with an empty
 * list. No error detail reaches the caller.
 */
package io.legado.app.help.config

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.Request

internal suspend fun getServerPackages(
    context: Context
): Pair<Boolean, List<ZwAccountManager.ServerPackage>> = withContext(Dispatchers.IO) {
    try {
        val token = ZwAccountManager.getToken(context)
        // Without a token, no server is contacted.
        if (token.isBlank()) return@withContext false to emptyList()

        var responseBody: String? = null
        // Try each server in turn until one returns a body
        for (baseUrl in EndpointUrls.defaultUrls) {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/api/coin/server-packages")
                    .addHeader("Authorization", "Bearer $token")
                    .get()
                    .build()
                val response = ZwAccountManager.getClient().newCall(request).execute()
                responseBody = response.body?.string()
                if (responseBody != null) break
            } catch (_: Exception) {
                // Exceptions are dropped, so an unreachable server is just skipped.
                continue
            }
        }

        if (responseBody == null) return@withContext false to emptyList()

        val json = JSONObject(responseBody)
        // A missing code defaults to -1 and so counts as failure.
        if (json.optInt("code", -1) == 0) {
            // A successful reply without a data array still returns true, with an empty list.
            val arr = json.optJSONArray("data") ?: JSONArray()
            val list = mutableListOf<ZwAccountManager.ServerPackage>()
            for (i in 0 until arr.length()) {
                // A non-object element throws, and the catch below discards the whole list, not
                // only that entry.
                val o = arr.getJSONObject(i)
                list.add(
                    ZwAccountManager.ServerPackage(
                        packageId = o.optLong("package_id"),
                        name = o.optString("name"),
                        description = o.optString("description").takeIf { it.isNotEmpty() },
                        price = o.optDouble("price", 0.0),
                        coinPrice = o.optInt("coin_price", 0),
                        durationDays = o.optInt("duration_days", 0)
                    )
                )
            }
            return@withContext true to list
        }
        false to emptyList()
    } catch (_: Exception) {
        false to emptyList()
    }
}
