/*
 * Logs in through ZwAccountManager, then on success toasts and refreshes the account summary. A
 * failed Result and a thrown exception both toast the failure text followed by the error message.
 */
package io.legado.app.ui.main.my

import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.utils.toast

/**
 * Logs in with the given credentials and reports the outcome with a toast.
 */
internal suspend fun MyFragment.MyPreferenceFragment.loginUser(fragment: MyFragment.MyPreferenceFragment, username: String, password: String) {
    try {
        // requireContext throws if the fragment is detached, and that exception ends up in the
        // catch below.
        val result = ZwAccountManager.login(fragment.requireContext(), username, password)
        result.onSuccess {
            fragment.context?.let { context ->
                context.toast(R.string.login_success)
            }
            // Refreshing only after a successful login means the summary never shows a
            // half-finished sign-in.
            fragment.updateAccountSummary()
        }.onFailure { error ->
            fragment.context?.let { context ->
                context.toast("${fragment.getString(R.string.login_failed)}: ${error.localizedMessage}")
            }
        }
    } catch (e: Exception) {
        fragment.context?.let { context ->
            context.toast("${fragment.getString(R.string.login_failed)}: ${e.localizedMessage}")
        }
    }
}
