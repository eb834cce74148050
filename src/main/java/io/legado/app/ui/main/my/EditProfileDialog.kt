/*
 * Fetches the current account's details through ZwAccountManager and, on success, builds an edit
 * dialog with three prefilled text fields stacked in a vertical LinearLayout. The OK button reads
 * and trims the fields, rejects a blank username, and otherwise starts submitProfile on the
 * fragment's lifecycle scope. A failed fetch toasts the error, and the toast is skipped once the
 * fragment has no context.
 */
package io.legado.app.ui.main.my

import android.content.Context
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.ui.binding.AutoCompleteBinding2
import io.legado.app.R
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.lib.dialogs.alert
import io.legado.app.utils.toast
import kotlinx.coroutines.launch

/**
 * Loads the current account info and shows a dialog for editing username, e-mail and phone.
 */
internal suspend fun MyFragment.MyPreferenceFragment.loadEditProfile(ctx: Context, fragment: MyFragment.MyPreferenceFragment) {
    // A failed Result and any exception thrown while fetching the info or building the dialog
    // report through the same toast text.
    try {
        // getUserInfo is suspending, so the dialog is only built after the fetch has returned.
        val result = ZwAccountManager.getUserInfo(ctx)
        result.onSuccess { info ->
            val usernameBinding = AutoCompleteBinding2.inflate(fragment.layoutInflater)
            usernameBinding.autoComplete.hint = fragment.getString(R.string.username)
            // optString falls back to the given empty string when the key is absent, so a missing
            // value leaves the box empty with its hint showing.
            usernameBinding.autoComplete.setText(info.optString("username", ""))

            val emailBinding = AutoCompleteBinding2.inflate(fragment.layoutInflater)
            emailBinding.autoComplete.hint = fragment.getString(R.string.email)
            emailBinding.autoComplete.setText(info.optString("email", ""))

            val phoneBinding = AutoCompleteBinding2.inflate(fragment.layoutInflater)
            phoneBinding.autoComplete.hint = fragment.getString(R.string.phone)
            phoneBinding.autoComplete.setText(info.optString("phone", ""))

            // The roots are added in this order, so the fields run username, e-mail, phone from
            // top to bottom.
            val layout = LinearLayout(fragment.requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(usernameBinding.root)
                addView(emailBinding.root)
                addView(phoneBinding.root)
            }

            fragment.requireActivity().alert(title = fragment.getString(R.string.edit_profile)) {
                customView { layout }
                okButton {
                    // Null text becomes an empty string, and trimming means " bob " is submitted
                    // as "bob" while a spaces-only entry counts as blank.
                    val username = usernameBinding.autoComplete.text?.toString()?.trim().orEmpty()
                    val email = emailBinding.autoComplete.text?.toString()?.trim().orEmpty()
                    val phone = phoneBinding.autoComplete.text?.toString()?.trim().orEmpty()
                    // The username is required; e-mail and phone may be empty
                    if (username.isBlank()) {
                        // context is null once the fragment is detached, and then the toast is
                        // simply not shown.
                        fragment.context?.let { context ->
                            context.toast(R.string.username_empty)
                        }
                        // Returning early from the OK handler means submitProfile is never called
                        // for a blank username.
                        return@okButton
                    }
                    // The click handler is not a suspend function, so the submit runs in a new
                    // coroutine that is cancelled if the fragment's lifecycle ends.
                    fragment.lifecycleScope.launch {
                        fragment.submitProfile(username, email, phone)
                    }
                }
                cancelButton()
            }
        }.onFailure { e ->
            fragment.context?.let { context ->
                context.toast("获取用户信息失败: ${e.localizedMessage}")
            }
        }
    } catch (e: Exception) {
        fragment.context?.let { context ->
            context.toast("获取用户信息失败: ${e.localizedMessage}")
        }
    }
}
