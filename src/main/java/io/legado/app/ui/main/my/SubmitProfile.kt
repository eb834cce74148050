/*
 * Pushes the edited username, email and phone through ZwAccountManager.updateProfile, then toasts
 * the outcome. A failed result and a thrown exception give the same prefixed failure message.
 */
package io.legado.app.ui.main.my

import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.utils.toastOnUi

internal suspend fun MyFragment.MyPreferenceFragment.submitProfile(username: String, email: String, phone: String) {
    try {
        ZwAccountManager.updateProfile(requireContext(), username, email, phone)
            .onSuccess {
                this@submitProfile.context?.toastOnUi(R.string.update_profile_success)
                // User info is reloaded only after a successful update, so a failure leaves the
                // current display untouched.
                loadUserInfo(requireContext(), this@submitProfile)
            }
            .onFailure { error ->
                this@submitProfile.context?.toastOnUi(
                    "${getString(R.string.update_profile_failed)}: ${error.localizedMessage}"
                )
            }
    } catch (e: Exception) {
        this@submitProfile.context?.toastOnUi(
            "${getString(R.string.update_profile_failed)}: ${e.localizedMessage}"
        )
    }
}
