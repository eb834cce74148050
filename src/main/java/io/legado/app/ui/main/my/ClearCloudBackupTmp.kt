/*
 * Deletes the temporary cloud backup folder with all its contents, returning whether removal
 * succeeded.
 */
package io.legado.app.ui.main.my

import java.io.File

fun clearCloudBackupTmp(ctx: android.content.Context): Boolean {
    return File(ctx.cacheDir, "cloud_backup_tmp").deleteRecursively()
}
