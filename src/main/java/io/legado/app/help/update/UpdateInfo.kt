package io.legado.app.help.update

/** The update server's answer to an update check. */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val latestVersion: String,
    val downloadUrl: String,
    val updateLog: String,
    val appName: String,
    val status: Int,
    val fileSize: Long,
    val fileHash: String
)
