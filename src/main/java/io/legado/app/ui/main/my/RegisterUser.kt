/*
 * Registers an account through ZwAccountManager, then on success toasts and opens the login
 * dialog. A failed Result and a thrown exception both toast the failure text followed by the error
 * message.
 */
package io.legado.app.ui.main.my

import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.utils.toast

/**
 * Registers a new account and reports the outcome with a toast.
 */
internal suspend fun MyFragment.MyPreferenceFragment.registerUser(fragment: MyFragment.MyPreferenceFragment, username: String, phone: String, email: String, password: String) {
    try {
        // The arguments go in the order username, phone, email, password, which differs from the
        // order in this function's own parameter list.
        val result = ZwAccountManager.register(fragment.requireContext(), username, phone, email, password)
        result.onSuccess {
            fragment.context?.let { context ->
                context.toast(R.string.register_success)
            }
            // Registering does not refresh the account summary here; the user is sent straight to
            // the login dialog instead.
            fragment.showLoginDialog()
        }.onFailure { error ->
            fragment.context?.let { context ->
                context.toast("${fragment.getString(R.string.register_failed)}: ${error.localizedMessage}")
            }
        }
    } catch (e: Exception) {
        fragment.context?.let { context ->
            context.toast("${fragment.getString(R.string.register_failed)}: ${e.localizedMessage}")
        }
    }
}
