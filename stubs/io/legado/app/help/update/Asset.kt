/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.help.update

import com.google.gson.annotations.SerializedName

/** One file of a release. */
data class Asset(
    val name: String,
    @SerializedName("browser_download_url") val downloadUrl: String,
    @SerializedName("content_type") val contentType: String,
    val state: String
) {
    /** An uploaded APK. */
    fun isValid(): Boolean =
        state == "uploaded" && contentType == "application/vnd.android.package-archive"

    fun assetToAppReleaseInfo(preRelease: Boolean, note: String): AppReleaseInfo =
        AppReleaseInfo(if (preRelease) AppVariant.BETA_RELEASE else AppVariant.OFFICIAL, note, name, downloadUrl)
}

data class AppReleaseInfo(
    val appVariant: AppVariant,
    val note: String,
    val name: String,
    val downloadUrl: String
)
