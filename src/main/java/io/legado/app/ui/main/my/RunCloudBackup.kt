/*
 * Builds the backup zip on the IO dispatcher, uploads it through ZwAccountManager.cloudBackup,
 * reports success or the failure message, then clears the temporary folder. Any exception stops
 * the run and is shown as a failure.
 */
package io.legado.app.ui.main.my

import android.content.Context
import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.utils.showError
import io.legado.app.utils.showSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 执行云端备份
 *
 * @param fragment MyPreferenceFragment实例
 * @param ctx 上下文
 */
suspend fun runCloudBackup(fragment: MyFragment.MyPreferenceFragment, ctx: Context) {
    try {
        val zipPath = withContext(Dispatchers.IO) { latestCloudZipPath(ctx) }
        if (zipPath == null) {
            // Messages are skipped when the fragment no longer has a context.
            fragment.context?.let { showError(it, fragment.getString(R.string.cloud_backup_failed) + ": 备份文件生成失败") }
            // Returning here skips the upload and the cleanup step.
            return
        }
        val result = ZwAccountManager.cloudBackup(ctx, zipPath)
        result.onSuccess { fragment.context?.let { showSuccess(it, R.string.cloud_backup_succeeded) } }
        result.exceptionOrNull()?.let { e -> fragment.context?.let { showError(it, fragment.getString(R.string.cloud_backup_failed) + ": " + e.localizedMessage) } }
        // Cleanup runs after either upload outcome, but not when an exception jumps to the catch
        // block.
        withContext(Dispatchers.IO) { clearCloudBackupTmp(ctx) }
    } catch (e: Exception) {
        fragment.context?.let { showError(it, fragment.getString(R.string.cloud_backup_failed) + ": " + e.localizedMessage) }
    }
}
