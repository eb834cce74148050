/*
 * Sends the old and new password to ZwAccountManager.changePassword and reports the outcome only
 * as a toast. A failure result and a thrown exception both produce the change_password_failed text
 * followed by the error's localized message.
 */
package io.legado.app.ui.main.my

import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.utils.toastOnUi

internal suspend fun MyFragment.MyPreferenceFragment.submitPasswordChange(oldPwd: String, newPwd: String) {
    try {
        ZwAccountManager.changePassword(requireContext(), oldPwd, newPwd)
            .onSuccess {
                // Nothing is reloaded on success; the toast is the only confirmation.
                this@submitPasswordChange.context?.toastOnUi(R.string.change_password_success)
            }
            .onFailure { error ->
                this@submitPasswordChange.context?.toastOnUi(
                    "${getString(R.string.change_password_failed)}: ${error.localizedMessage}"
                )
            }
    } catch (e: Exception) {
        this@submitPasswordChange.context?.toastOnUi(
            "${getString(R.string.change_password_failed)}: ${e.localizedMessage}"
        )
    }
}
