/*
 * Builds the "my" settings screen: a host fragment with a title-bar toolbar that embeds one
 * preference list, showing either the account preferences or the main app preferences depending on
 * a flag kept in the fragment arguments. The inner preference fragment fills item summaries from
 * AppConfig, CheckSource and ZwAccountManager, and keeps them current through a shared-preference
 * listener registered only between onResume and onPause. Taps on items are routed by preference
 * key to activities, number-picker dialogs, confirm dialogs or coroutine calls run in the
 * fragment's lifecycleScope. Login, registration, user-agent and user-info dialogs are built in
 * code from inflated AutoCompleteBinding2 rows stacked in a vertical LinearLayout.
 */
package io.legado.app.ui.main.my

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import io.legado.app.R
import io.legado.app.base.BaseFragment
import app.ui.binding.AutoCompleteBinding2
import app.ui.binding.TitleBarLayoutBinding
import io.legado.app.help.config.AppConfig
import io.legado.app.help.config.ThemeConfig
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.help.source.BookSourceSync
import io.legado.app.lib.dialogs.alert
import io.legado.app.lib.prefs.NameListPreference
import io.legado.app.lib.prefs.fragment.PreferenceFragment
import io.legado.app.model.CheckSource
import io.legado.app.model.ImageProvider
import io.legado.app.receiver.SharedReceiverActivity
import io.legado.app.ui.account.AccountActivity
import io.legado.app.ui.book.read.config.ReadAloudConfigDialog
import io.legado.app.ui.book.source.manage.BookSourceActivity
import io.legado.app.ui.book.toc.rule.TxtTocRuleActivity
import io.legado.app.ui.config.CheckSourceConfig
import io.legado.app.ui.config.ConfigViewModel
import io.legado.app.ui.file.FileManageActivity
import io.legado.app.ui.replace.ReplaceRuleActivity
import io.legado.app.utils.putPrefBoolean
import io.legado.app.utils.putPrefString
import io.legado.app.utils.removePref
import io.legado.app.utils.setEdgeEffectColor
import io.legado.app.utils.toastOnUi
import kotlinx.coroutines.launch
import io.legado.app.ui.widget.number.NumberPickerDialog
import org.json.JSONObject
import splitties.init.appCtx
import io.legado.app.lib.theme.primaryColor
import io.legado.app.utils.viewbindingdelegate.viewBinding

/**
 * The no-argument primary constructor lets the fragment manager re-create this fragment; isAccount
 * is set through the secondary constructor and kept in the arguments, which a re-created fragment
 * gets back.
 */
class MyFragment() : BaseFragment(R.layout.fragment_my_config) {

    /**
     * Reads the flag back from the arguments; when there are no arguments or no such key, the
     * result is false.
     */
    private val isAccount get() = arguments?.getBoolean("isAccount") == true

    /**
     * Stores the flag in a fresh Bundle so it goes through the fragment arguments rather than a
     * field.
     */
    constructor(isAccount: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("isAccount", isAccount) }
    }

    /**
     * Binds the inflated fragment_my_config view with the title-bar binding, which gives access to
     * the toolbar and the child container.
     */
    private val binding by viewBinding(TitleBarLayoutBinding::bind)

    /**
     * Installs the toolbar, then places the preference list into pref_fragment_container through
     * the child fragment manager.
     */
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        binding.titleBar.toolbar.let { setSupportToolbar(it) }
        // Reuses a child that is already registered under the "prefFragment" tag, such as one
        // restored by the child fragment manager, so a second preference list is not created; only
        // when none exists is a new one built from the current isAccount.
        val fragment =
            childFragmentManager.findFragmentByTag("prefFragment")
                ?: MyPreferenceFragment(isAccount)
        // Using the same tag for replace keeps the lookup above working the next time this method
        // runs.
        childFragmentManager.beginTransaction().replace(R.id.pref_fragment_container, fragment, "prefFragment")
            .commit()
    }

    /**
     * Preference list that loads pref_account or pref_main and acts on taps by key. It also
     * listens for shared-preference changes to refresh summaries of numeric and text items.
     */
    class MyPreferenceFragment(
        isAccount: Boolean = false
    ) : PreferenceFragment(),
        SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Runs for every construction, including through the default argument, and writes the
         * given flag into a new arguments Bundle.
         */
        init {
            arguments = Bundle().apply { putBoolean("isAccount", isAccount) }
        }

        /** Read from the arguments, which a re-created fragment gets back in place of the default. */
        private val isAccount get() = requireArguments().getBoolean("isAccount")

        /**
         * Scoped to the host activity, so it is the same ConfigViewModel instance any other
         * component of that activity obtains through the activity-scoped provider; it is created
         * lazily on the first clear-cache or clear-WebView action.
         */
        private val viewModel by lazy {
            ViewModelProvider(requireActivity()).get(ConfigViewModel::class.java)
        }

        /**
         * Taken from the application context at construction, so these are usable before the
         * fragment is attached.
         */
        private val packageManager = appCtx.packageManager
        private val componentName = ComponentName(
            appCtx,
            SharedReceiverActivity::class.java.name
        )

        /**
         * In account mode only pref_account is loaded and none of the main-screen setup below
         * runs.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            if (isAccount) {
                addPreferencesFromResource(R.xml.pref_account)
            } else {
                addPreferencesFromResource(R.xml.pref_main)
                // Returning true lets the preference accept and store the new value; applying
                // day/night is posted to the view so it runs after this callback returns and the
                // stored value is in place.
                findPreference<NameListPreference>("themeMode")?.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, _ ->
                        view?.post {
                            ThemeConfig.applyDayNight(requireContext())
                        }
                        true
                    }

                // Writes the real enabled state of SharedReceiverActivity into the "process_text"
                // preference, so the switch matches the component even if that state was changed
                // outside this screen.
                putPrefBoolean(
                    "process_text",
                    isComponentEnabled()
                )
                // Summaries are filled once here; afterwards they are refreshed by
                // onSharedPreferenceChanged, and only while the fragment is resumed.
                updateSummary("userAgent", AppConfig.userAgent)
                updateSummary("preDownloadNum", AppConfig.preDownloadNum.toString())
                updateSummary("threadCount", AppConfig.threadCount.toString())
                updateSummary("webPort", AppConfig.webPort.toString())
                updateSummary("checkSource", CheckSource.summary)
                updateSummary("bitmapCacheSize", AppConfig.bitmapCacheSize.toString())
                updateSummary("imageRetainNum", AppConfig.imageRetainNum.toString())
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Tints the list's overscroll glow with the theme primary color.
            listView.run {
                setEdgeEffectColor(primaryColor)
            }

        }

        /**
         * Registration here pairs with removal in onPause, so changes arrive only while the screen
         * is visible; the account summary is recomputed on every resume because login state is not
         * tracked through this listener.
         */
        override fun onResume() {
            super.onResume()
            preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
            updateAccountSummary()
        }

        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?
        ) {
            // Numeric keys reuse updateSummary, which formats them with their own summary strings;
            // keys not listed are ignored.
            when (key) {
                "imageRetainNum" -> updateSummary(key, AppConfig.imageRetainNum.toString())

                "bitmapCacheSize" -> updateSummary(key, AppConfig.bitmapCacheSize.toString())

                "preDownloadNum" -> updateSummary(key, AppConfig.preDownloadNum.toString())

                "webPort" -> updateSummary(key, AppConfig.webPort.toString())

                "threadCount" -> updateSummary(key, AppConfig.threadCount.toString())

                "userAgent" -> {
                    // Posted to the list view's queue, so the value is read on a later pass rather
                    // than inside this change callback.
                    listView.post {
                        updateSummary("userAgent", AppConfig.userAgent)
                    }
                }

                "checkSource" -> {
                    listView.post {
                        updateSummary("checkSource", CheckSource.summary)
                    }
                }
            }
        }

        /**
         * Unregisters before calling super, mirroring the order used in onResume.
         */
        override fun onPause() {
            preferenceManager.sharedPreferences
                ?.unregisterOnSharedPreferenceChangeListener(this)
            super.onPause()
        }

        /**
         * Every key handled here returns true so the default handling is skipped; unknown keys
         * fall through to the superclass through the early return in the else branch.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            when (preference.key) {
                "myAccount" -> startActivity(Intent(requireContext(), AccountActivity::class.java))
                "cloudBackup" -> handleCloudBackup()
                "cloudRestore" -> handleCloudRestore()
                "bookSourceManage" -> startActivity(Intent(requireContext(), BookSourceActivity::class.java))
                "txtTocRuleManage" -> startActivity(Intent(requireContext(), TxtTocRuleActivity::class.java))
                "replaceManage" -> startActivity(Intent(requireContext(), ReplaceRuleActivity::class.java))
                "fileManage" -> startActivity(Intent(requireContext(), FileManageActivity::class.java))
                "readAloudConfig" -> showReadAloudConfigDialog()
                "webPort" -> {
                    // The picker is limited to ports 1024 through 60000 and starts at the stored
                    // port; the chosen value is written back to AppConfig.webPort.
                    val port: Int = AppConfig.webPort
                    NumberPickerDialog(requireContext()).setTitle(getString(R.string.web_port_title))
                        .setMaxValue(60000).setMinValue(1024).setValue(port).show { value -> AppConfig.webPort = value.toInt() }
                }

                "preDownloadNum" -> {
                    // Allows 0 through 9999, so 0 is a valid choice.
                    val preDownloadNum: Int = AppConfig.preDownloadNum
                    NumberPickerDialog(requireContext()).setTitle(getString(R.string.pre_download)).setMaxValue(9999)
                        .setMinValue(0).setValue(preDownloadNum).show { value -> AppConfig.preDownloadNum = value.toInt() }
                }

                "threadCount" -> {
                    // At least 1 and at most 999, so the count can never be set to 0.
                    val threadCount: Int = AppConfig.threadCount
                    NumberPickerDialog(requireContext()).setTitle(getString(R.string.thread_count)).setMaxValue(999).setMinValue(1)
                        .setValue(threadCount).show { value -> AppConfig.threadCount = value.toInt() }
                }

                "imageRetainNum" -> {
                    // Allows 0 through 999, starting from the current AppConfig value.
                    val imageRetainNum: Int = AppConfig.imageRetainNum
                    NumberPickerDialog(requireContext()).setTitle(getString(R.string.image_retain_number)).setMaxValue(999).setMinValue(0)
                        .setValue(imageRetainNum).show { value -> AppConfig.imageRetainNum = value.toInt() }
                }

                "bitmapCacheSize" -> {
                    val bitmapCacheSize: Int = AppConfig.bitmapCacheSize
                    NumberPickerDialog(requireContext()).setTitle(getString(R.string.bitmap_cache_size))
                        .setMaxValue(1024).setMinValue(1).setValue(bitmapCacheSize).show { value ->
                            AppConfig.bitmapCacheSize = value.toInt()
                            // The bitmap LRU cache is resized right after the new size is stored,
                            // so the change takes effect without a restart.
                            ImageProvider.bitmapLruCache.resize(ImageProvider.cacheSize)
                        }
                }

                "userAgent" -> showUserAgentDialog()

                "cleanCache" -> showClearCacheDialog()

                "clearWebViewData" -> showClearWebViewDataDialog()

                "fetchNetworkBookSource" -> BookSourceSync.syncWithPrompt(requireActivity() as AppCompatActivity, true)

                "checkSource" ->
                    CheckSourceConfig().apply {
                        // Shown with an empty, non-null arguments Bundle.
                        arguments = Bundle()
                    }.show(childFragmentManager, CheckSourceConfig::class.simpleName)

                else -> return super.onPreferenceTreeClick(preference)
            }
            // Reached only by the handled keys.
            return true
        }

        /**
         * Does nothing when the key has no preference in the loaded hierarchy, for example
         * main-screen keys in account mode.
         */
        private fun updateSummary(key: String, value: String?) {
            val pref = findPreference<Preference>(key) ?: return
            // The five numeric keys get a formatted summary string with the value inserted. Other
            // ListPreference items show the entry label for their value, and any other preference
            // shows the raw value.
            when (key) {
                "bitmapCacheSize" -> pref.summary = getString(R.string.bitmap_cache_size_summary, value)
                "imageRetainNum" -> pref.summary = getString(R.string.image_retain_number_summary, value)
                "threadCount" -> pref.summary = getString(R.string.thread_count_summary, value)
                "webPort" -> pref.summary = getString(R.string.web_port_summary, value)
                "preDownloadNum" -> pref.summary = getString(R.string.pre_download_summary, value)
                else -> if (pref is ListPreference) {
                    // 其他ListPreference，改变summary
                    val entries = pref.entries
                    // With entryValues ["a","b"] and entries ["First","Second"], value "b" gives
                    // index 1 and summary "Second"; an unknown value or null gives -1 and the
                    // summary is cleared.
                    val index = pref.findIndexOfValue(value)
                    // Set the summary to reflect the new value.
                    pref.summary = if (index >= 0) entries[index] else null
                } else {
                    pref.summary = value
                }
            }
        }

        /**
         * Returns without change when detached or when no "myAccount" item exists; otherwise shows
         * the logged-in summary with the username, or the not-logged-in text.
         */
        internal fun updateAccountSummary() {
            val ctx = context ?: return
            val pref = findPreference<Preference>("myAccount") ?: return
            pref.summary = if (ZwAccountManager.isLoggedIn(ctx)) {
                getString(R.string.account_logged_in_summary, ZwAccountManager.getUsername(ctx))
            } else {
                getString(R.string.account_not_logged_in)
            }
        }

        /**
         * The cache is cleared only after the OK button is pressed; the no button just dismisses.
         */
        private fun showClearCacheDialog() {
            requireContext().alert(R.string.clear_cache, R.string.clear_confirm_message) {
                okButton {
                    viewModel.clearCache()
                }
                noButton()
            }
        }

        /**
         * Uses the same confirmation message as clearing the cache.
         */
        private fun showClearWebViewDataDialog() {
            requireActivity().alert(R.string.clear_webview_data, R.string.clear_confirm_message) {
                okButton { viewModel.clearWebViewData() }
                noButton()
            }
        }

        /**
         * Stops with a toast when no account is logged in, so the backup check only runs for a
         * logged-in user.
         */
        private fun handleCloudBackup() {
            val ctx = context ?: return
            if (!ZwAccountManager.isLoggedIn(ctx)) {
                context?.toastOnUi("请先在示例中心中登录账号")
                return
            }
            // Runs in the fragment's lifecycleScope, so the coroutine is cancelled when the
            // fragment is destroyed; the fragment itself is passed along together with the
            // context.
            lifecycleScope.launch {
                checkCloudBackup(ctx, this@MyPreferenceFragment)
            }
        }

        /**
         * Same login guard as backup, but only the context is passed to the restore check.
         */
        private fun handleCloudRestore() {
            val ctx = context ?: return
            if (!ZwAccountManager.isLoggedIn(ctx)) {
                context?.toastOnUi("请先在示例中心中登录账号")
                return
            }
            lifecycleScope.launch {
                checkCloudRestore(ctx)
            }
        }

        /**
         * Any state other than explicitly disabled counts as enabled, including the manifest
         * default state.
         */
        private fun isComponentEnabled(): Boolean {
            return packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }

        /**
         * Builds a two-field login form (the password field masks input) with OK, register and
         * cancel buttons; input is trimmed, and a login is started only when both fields are
         * non-blank.
         */
        @SuppressLint("InflateParams")
        internal fun showLoginDialog() {
            val userV = AutoCompleteBinding2.inflate(layoutInflater)
            userV.autoComplete.hint = getString(R.string.username)
            val pwdV = AutoCompleteBinding2.inflate(layoutInflater)
            pwdV.autoComplete.hint = getString(R.string.password)
            pwdV.autoComplete.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            val container = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(userV.root)
                addView(pwdV.root)
            }

            requireActivity().alert(getString(R.string.login), null) {
                customView { container }
                okButton {
                    // A null text gives an empty string, so the blank check below also covers it.
                    val username = userV.autoComplete.text?.toString()?.trim() ?: ""
                    val password = pwdV.autoComplete.text?.toString()?.trim() ?: ""
                    if (username.isNotBlank() && password.isNotBlank()) {
                        lifecycleScope.launch {
                            loginUser(this@MyPreferenceFragment, username, password)
                        }
                    } else {
                        context?.toastOnUi(R.string.login_input_empty)
                    }
                }
                // The negative button is used to switch to the registration form rather than to
                // decline.
                negativeButton(getString(R.string.register)) {
                    showRegisterDialog()
                }
                cancelButton()
            }
        }

        /**
         * Skips showing the dialog when the fragment is not attached to a context.
         */
        private fun showReadAloudConfigDialog() {
            if (context == null) return
            ReadAloudConfigDialog().show(
                childFragmentManager,
                "readAloudConfigDialog"
            )
        }

        /**
         * Five-field registration form; only username and password are required, and phone and
         * email may be passed on empty.
         */
        @SuppressLint("InflateParams")
        private fun showRegisterDialog() {
            val userV = AutoCompleteBinding2.inflate(layoutInflater)
            userV.autoComplete.hint = getString(R.string.username)
            val phoneV = AutoCompleteBinding2.inflate(layoutInflater)
            phoneV.autoComplete.hint = getString(R.string.phone)
            phoneV.autoComplete.inputType = InputType.TYPE_CLASS_PHONE
            val emailV = AutoCompleteBinding2.inflate(layoutInflater)
            emailV.autoComplete.hint = getString(R.string.email)
            emailV.autoComplete.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            val pwdV = AutoCompleteBinding2.inflate(layoutInflater)
            pwdV.autoComplete.hint = getString(R.string.password)
            pwdV.autoComplete.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            val confirmV = AutoCompleteBinding2.inflate(layoutInflater)
            confirmV.autoComplete.hint = getString(R.string.confirm_password)
            confirmV.autoComplete.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            val container = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(userV.root)
                addView(phoneV.root)
                addView(emailV.root)
                addView(pwdV.root)
                addView(confirmV.root)
            }

            requireActivity().alert(getString(R.string.register), null) {
                customView { container }
                okButton {
                    val username = userV.autoComplete.text?.toString()?.trim() ?: ""
                    val phone = phoneV.autoComplete.text?.toString()?.trim() ?: ""
                    val email = emailV.autoComplete.text?.toString()?.trim() ?: ""
                    val password = pwdV.autoComplete.text?.toString()?.trim() ?: ""
                    val confirmPassword = confirmV.autoComplete.text?.toString()?.trim() ?: ""

                    // Checks run in this order and stop at the first failure: blank username or
                    // password, then mismatch with the confirmation, then length.
                    if (username.isBlank() || password.isBlank()) {
                        context?.toastOnUi(R.string.register_input_empty)
                        return@okButton
                    }
                    if (password != confirmPassword) {
                        context?.toastOnUi(R.string.password_mismatch)
                        return@okButton
                    }
                    // Length is counted after trimming, so "  abcde " becomes "abcde" (5
                    // characters) and is rejected.
                    if (password.length < 6) {
                        context?.toastOnUi("密码长度不能少于6位")
                        return@okButton
                    }

                    // Registration runs in the fragment's lifecycleScope with the fragment passed
                    // along.
                    lifecycleScope.launch {
                        registerUser(this@MyPreferenceFragment, username, phone, email, password)
                    }
                }
                cancelButton()
            }
        }

        /**
         * Prefills the field with the current AppConfig.userAgent and saves on OK; the registered
         * change listener then refreshes the summary.
         */
        @SuppressLint("InflateParams")
        private fun showUserAgentDialog() {
            val title = getString(R.string.user_agent)
            val userAgentBinding = AutoCompleteBinding2.inflate(layoutInflater)
            userAgentBinding.autoComplete.hint = getString(R.string.user_agent)
            userAgentBinding.autoComplete.setText(AppConfig.userAgent)
            requireActivity().alert(title, null) {
                customView { userAgentBinding.root }
                okButton {
                    val userAgent = userAgentBinding.autoComplete.text?.toString()
                    // A blank entry removes the stored key instead of saving an empty string.
                    if (userAgent.isNullOrBlank()) {
                        removePref("userAgent")
                    } else {
                        putPrefString("userAgent", userAgent)
                    }
                }
                cancelButton()
            }
        }

        /**
         * Shows the account fields from the given JSON in a scrollable dialog, followed by this
         * device's HWID, which can be tapped to copy. It returns without showing anything when the
         * fragment has no context.
         */
        @SuppressLint("InflateParams")
        internal fun showUserInfo(userInfo: JSONObject) {
            val ctx = context ?: return
            val scrollView = ScrollView(ctx)
            val container = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 24, 48, 16)
            }

            // Missing fields fall back to empty strings, which addRow then shows as "-".
            val userId = userInfo.optString("user_id", "")
            val username = userInfo.optString("username", "")
            val email = userInfo.optString("email", "")
            val phone = userInfo.optString("phone", "")
            val createTime = userInfo.optString("create_time", "")
            // last_login is an optional nested object; when it is absent, both its time and ip
            // become empty.
            val lastLogin = userInfo.optJSONObject("last_login")
            val lastTime = lastLogin?.optString("time", "") ?: ""
            val lastIp = lastLogin?.optString("ip", "") ?: ""

            // Adds a small gray label and a larger value below it, with padding under the value to
            // separate rows.
            fun addRow(label: String, value: String) {
                val labelView = TextView(ctx).apply {
                    text = label
                    textSize = 12f
                    setTextColor(Color.GRAY)
                }
                val valueView = TextView(ctx).apply {
                    text = value.ifBlank { "-" }
                    textSize = 15f
                    setPadding(0, 0, 0, 24)
                }
                container.addView(labelView)
                container.addView(valueView)
            }

            addRow(getString(R.string.user_id), userId)
            addRow(getString(R.string.username), username)
            addRow(getString(R.string.email), email)
            addRow(getString(R.string.phone), phone)
            // Timestamps are shortened by replacing "T" with a space and cutting at the first dot,
            // so "10T11:12.5" becomes "10 11:12"; the last-login row also appends " (ip)" when an
            // IP is present.
            addRow(getString(R.string.create_time), createTime.replace("T", " ").substringBefore("."))
            addRow(
                getString(R.string.last_login),
                "${lastTime.replace("T", " ").substringBefore(".")}" +
                        if (lastIp.isNotBlank()) " ($lastIp)" else ""
            )

            // HWID 序列号（可点击复制）
            try {
                // The whole HWID block is inside the try, so if any step throws, only these two
                // rows are left out and the dialog is still shown; a null HWID is shown as the
                // fallback text instead.
                val hwid = ZwAccountManager.getCurrentHwid(ctx) ?: "获取失败"
                val hwidLabel = TextView(ctx).apply {
                    text = "本机序列号"
                    textSize = 12f
                    setTextColor(Color.GRAY)
                }
                val hwidValue = TextView(ctx).apply {
                    text = hwid
                    textSize = 13f
                    setPadding(0, 0, 0, 24)
                    setTextColor(0xFF1677FF.toInt())
                    isClickable = true
                    // Tapping the value copies the HWID to the clipboard as plain text labelled
                    // "HWID" and shows a toast.
                    setOnClickListener {
                        val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cb.setPrimaryClip(ClipData.newPlainText("HWID", hwid))
                        context?.toastOnUi("序列号已复制，可发送给管理员开通授权")
                    }
                }
                container.addView(hwidLabel)
                container.addView(hwidValue)
            } catch (_: Exception) {
            }

            // The container is wrapped in the ScrollView so long content can scroll inside the
            // dialog.
            scrollView.addView(container)

            requireActivity().alert(getString(R.string.user_info), null) {
                customView { scrollView }
                okButton { }
            }
        }
    }
}
