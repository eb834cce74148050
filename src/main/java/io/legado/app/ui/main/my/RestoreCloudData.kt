/*
 * Downloads the cloud backup with ZwAccountManager.cloudRestoreDownload, passes the returned zip
 * path to restoreFromFile, then toasts success. A failed download result and any thrown exception
 * both end in the same prefixed failure toast.
 */
package io.legado.app.ui.main.my

import android.content.Context
import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.utils.toastOnUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyFragment.MyPreferenceFragment.restoreCloudData(context: Context) {
    try {
        ZwAccountManager.cloudRestoreDownload(context)
            .onSuccess { zipPath ->
                // 开始恢复流程
                withContext(Dispatchers.IO) {
                    // The success toast waits for this, because withContext suspends until the
                    // IO-dispatcher block returns.
                    restoreFromFile(zipPath, context)
                }
                this@restoreCloudData.context?.toastOnUi(R.string.cloud_restore_success)
            }
            .onFailure { error ->
                this@restoreCloudData.context?.toastOnUi(
                    "${getString(R.string.cloud_restore_failed)}: ${error.localizedMessage}"
                )
            }
    } catch (e: Exception) {
        this@restoreCloudData.context?.toastOnUi(
            "${getString(R.string.cloud_restore_failed)}: ${e.localizedMessage}"
        )
    }
}
