package com.lanterel.app

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import io.legado.app.help.update.zwAppUpdateCheck
import io.legado.app.ui.about.ZwUpdateDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 状态栏着色（登录页等），以及「我的 → 检查更新」。
 */
object StatusBarHelper {

    private const val STATUS_BAR_COLOR = 0xFF1565C0.toInt()

    /** 状态栏着色。 */
    @JvmStatic
    fun apply(activity: Activity?) {
        activity ?: return
        activity.window.statusBarColor = STATUS_BAR_COLOR
    }

    /** 向更新服务器查询新版本：有新版本时弹出更新对话框，否则提示已是最新版本；失败时提示原因。 */
    @JvmStatic
    fun checkForUpdate(activity: FragmentActivity) {
        ToastUtil.showToast(activity, "正在检查更新…")
        activity.lifecycleScope.launch {
            val info = try {
                withContext(Dispatchers.IO) { zwAppUpdateCheck() }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                ToastUtil.showToast(activity, "检查更新失败：" + e.localizedMessage)
                return@launch
            }
            if (!info.hasUpdate) {
                ToastUtil.showToast(activity, "已是最新版本")
                return@launch
            }
            ZwUpdateDialog().apply {
                arguments = Bundle().apply {
                    putString("latestVersion", info.latestVersion)
                    putString("updateLog", info.updateLog)
                    putString("downloadUrl", info.downloadUrl)
                }
            }.show(activity.supportFragmentManager, "update")
        }
    }
}
