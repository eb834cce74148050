/*
 * Holds a GitHub release and turns its valid assets into app release entries, failing when the
 * asset list is absent.
 */
package io.legado.app.help.update

import com.google.gson.annotations.SerializedName
import io.legado.app.exception.NoStackTraceException

data class GithubRelease(
    val assets: List<Asset>?,
    val body: String,
    @SerializedName("prerelease") val isPreRelease: Boolean
) {
    fun gitReleaseToAppReleaseInfo(): List<AppReleaseInfo> {
        // Every entry gets this release's prerelease flag and body.
        return assets?.filter { it.isValid() }?.map {
            it.assetToAppReleaseInfo(isPreRelease, body)
        } ?: throw NoStackTraceException("获取新版本出错")
    }
}
