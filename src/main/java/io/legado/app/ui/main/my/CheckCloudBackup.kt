/*
 * Checks whether the account has a package, then asks the user to confirm a cloud backup that
 * overwrites the earlier one. Confirming starts runCloudBackup on the fragment's lifecycleScope.
 * Without a package, only a notice is shown, and a failed check shows a network error.
 */
package io.legado.app.ui.main.my

import androidx.lifecycle.lifecycleScope
import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.lib.dialogs.alert
import io.legado.app.utils.showError
import kotlinx.coroutines.launch

/**
 * 检查云端备份状态并进行相应处理
 *
 * @param ctx 上下文
 * @param fragment MyPreferenceFragment实例
 */
suspend fun checkCloudBackup(ctx: android.content.Context, fragment: MyFragment.MyPreferenceFragment) {
    val brought = ZwAccountManager.checkPackage(ctx)
    // A success carrying false means there is no package, while a failure means the check itself
    // could not finish.
    brought.fold(
        onSuccess = {
            if (it) {
                ctx.alert(
                    fragment.getString(R.string.cloud_backup),
                    "是否备份到云端，这会覆盖之前的备份数据"
                ) {
                    okButton { startCloudBackup(fragment, ctx, it) }
                    cancelButton()
                }
            } else {
                ctx.alert("必须购买套餐", "您尚未购买套餐，无法使用云端备份功能") {
                    okButton { ignoreDialogOk(it) }
                }
            }
        },
        onFailure = { fragment.context?.let { showError(it, "网络异常，无法验证授权，请联网后重试") } }
    )
}

/**
 * 开始云端备份
 *
 * @param fragment MyPreferenceFragment实例
 * @param ctx 上下文
 * @param di DialogInterface实例，可能在函数内部未使用
 */
private fun startCloudBackup(fragment: MyFragment.MyPreferenceFragment, ctx: android.content.Context, di: android.content.DialogInterface) {
    // The backup coroutine is cancelled if the fragment's lifecycle is destroyed.
    fragment.lifecycleScope.launch { runCloudBackup(fragment, ctx) }
}

/**
 * 忽略对话框OK按钮点击事件
 *
 * @param di DialogInterface实例
 */
private fun ignoreDialogOk(di: android.content.DialogInterface) {
    // 不做任何事
}
