/*
 * Writes a backup into a cache folder, creating the folder if needed, and returns the path of the
 * newest .zip there by modification time, or null when there is none.
 */
package io.legado.app.ui.main.my

import io.legado.app.help.storage.Backup
import java.io.File

/**
 * 生成备份压缩包并返回最新的压缩包路径
 *
 * @param ctx 上下文
 * @return 压缩包路径，如果没有找到压缩包返回null
 */
suspend fun latestCloudZipPath(ctx: android.content.Context): String? {
    val dir = File(ctx.cacheDir, "cloud_backup_tmp").also { if (!it.exists()) it.mkdirs() }
    Backup.backupTo(ctx, dir.absolutePath)
    return dir.listFiles()?.filter { it.name.endsWith(".zip") }?.maxByOrNull { it.lastModified() }?.absolutePath
}
