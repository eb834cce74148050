/*
 * Fetches the account info through ZwAccountManager and passes it to showUserInfo on success. A
 * failed Result or a thrown exception both produce the same error toast, which is skipped when the
 * fragment is no longer attached.
 */
package io.legado.app.ui.main.my

import android.content.Context
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.utils.toast

/**
 * Fetches the current account info and shows it in the fragment.
 */
internal suspend fun MyFragment.MyPreferenceFragment.loadUserInfo(ctx: Context, fragment: MyFragment.MyPreferenceFragment) {
    try {
        val result = ZwAccountManager.getUserInfo(ctx)
        // The info reaches the fragment only on success, so a failure leaves whatever it was
        // already showing.
        result.onSuccess { info ->
            fragment.showUserInfo(info)
        }.onFailure { error ->
            fragment.context?.let { context ->
                context.toast("获取用户信息失败: ${error.localizedMessage}")
            }
        }
    } catch (e: Exception) {
        fragment.context?.let { context ->
            context.toast("获取用户信息失败: ${e.localizedMessage}")
        }
    }
}
