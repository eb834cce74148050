/*
 * Gates cloud restore on a valid subscription reported by ZwAccountManager.checkPackage. A true
 * result opens a confirmation dialog warning that all local data will be overwritten, false shows
 * a purchase-required dialog, and a failed check only toasts a network error.
 */
package io.legado.app.ui.main.my

import android.content.Context
import androidx.lifecycle.lifecycleScope
import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.lib.dialogs.alert
import io.legado.app.utils.toastOnUi
import kotlinx.coroutines.launch

internal suspend fun MyFragment.MyPreferenceFragment.checkCloudRestore(context: Context) {
    ZwAccountManager.checkPackage(context)
        .onSuccess { hasValidSubscription ->
            if (hasValidSubscription) {
                context.alert(
                    title = getString(R.string.restore_from_cloud),
                    message = "确定从云端恢复到本地数据吗？这会覆盖之前所有的本地数据"
                ) {
                    // Dialog callbacks are not coroutines, so the suspend restore is launched in
                    // lifecycleScope, which cancels it if the fragment's lifecycle ends.
                    okButton {
                        // 用户点击"确定"，执行恢复操作
                        lifecycleScope.launch {
                            restoreCloudData(context)
                        }
                    }
                    cancelButton()
                }
            } else {
                context.alert(
                    title = "必须购买套餐",
                    message = "您尚未购买套餐，无法使用云端恢复功能"
                ) {
                    okButton { }
                }
            }
        }
        .onFailure {
            // Uses the fragment's nullable context instead of the parameter, so the toast is
            // skipped once the fragment is detached.
            this@checkCloudRestore.context?.toastOnUi("网络异常，无法验证授权，请联网后重试")
        }
}
