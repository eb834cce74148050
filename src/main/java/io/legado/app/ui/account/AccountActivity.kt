/*
 * Builds the personal-center screen entirely in code, choosing between a logged-in and a
 * logged-out layout according to ZwAccountManager. Each refresh clears the content layout, then
 * fills it with text views and rounded cards whose colours depend on the current night mode. The
 * logged-in layout keeps three text views in fields. loadListenSummary then fetches today's
 * listening summary on the IO dispatcher and writes the results into those views on the main
 * thread. The whole view tree is rebuilt on creation and again on every resume.
 */
package io.legado.app.ui.account

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.binding.ContainerBinding
import io.legado.app.base.VMBaseActivity
import io.legado.app.constant.Theme
import io.legado.app.help.config.ZwAccountManager
import io.legado.app.ui.main.MainViewModel
import io.legado.app.utils.DpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 个人中心：显示主游戏账号信息与今日听书统计。
 */
class AccountActivity : VMBaseActivity<ContainerBinding, MainViewModel>(
    false,
    theme = Theme.Auto
) {

    override val binding by lazy { ContainerBinding.inflate(layoutInflater) }
    private val mainViewModel by viewModels<MainViewModel>()

    /**
     * These fields are assigned only by showLoggedInView and are reassigned on each logged-in
     * rebuild. loadListenSummary does nothing while any of them is still null.
     */
    private var timeTv: TextView? = null
    private var silverTv: TextView? = null
    private var typeTv: TextView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        title = getString(io.legado.app.R.string.personal_center)
        // Builds the first view tree. The activity then goes through onResume, which rebuilds it
        // once more, so on first launch the tree is built twice and the summary is fetched twice.
        refreshContent()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume makes a login, logout or account switch made while this
        // screen was in the background show up when the user returns to it.
        refreshContent()
    }

    private fun getAccentColor(): Int {
        return getColor(io.legado.app.R.color.accent)
    }

    private fun getContentBackgroundColor(): Int {
        return if (isDarkMode()) {
            Color.parseColor("#1E1E1E")
        } else {
            Color.WHITE
        }
    }

    private fun getCardColor(): Int {
        return if (isDarkMode()) {
            Color.parseColor("#2D2D2D")
        } else {
            Color.parseColor("#F5F5F5")
        }
    }

    private fun getPrimaryTextColor(): Int {
        return if (isDarkMode()) {
            Color.parseColor("#E0E0E0")
        } else {
            Color.DKGRAY
        }
    }

    private fun getSecondaryTextColor(): Int {
        return if (isDarkMode()) {
            Color.parseColor("#9E9E9E")
        } else {
            Color.GRAY
        }
    }

    /**
     * Masks uiMode down to its night bits, so only an explicit night setting counts as dark; an
     * undefined night mode or "no" is treated as light.
     */
    private fun isDarkMode(): Boolean {
        return (resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    private fun refreshContent() {
        val container = binding.container.apply {
            setBackgroundColor(getContentBackgroundColor())
            // Clearing the old children is what keeps repeated refreshes from stacking a second
            // copy of every view under the first.
            removeAllViews()
        }
        if (ZwAccountManager.isLoggedIn(this)) {
            showLoggedInView(container)
        } else {
            showLoggedOutView(container)
        }
    }

    private fun showLoggedInView(container: android.widget.LinearLayout) {
        val username = ZwAccountManager.getUsername(this)
        val uid = ZwAccountManager.getUserId(this)

        // 用户头像 - 纯色圆形 + 字母
        val avatarSize = DpUtils.dpToPx(80)
        val avatar = TextView(this).apply {
            // take(1) on an empty username gives "", and ifBlank turns that into "U"; a username
            // that starts with a space also falls back to "U".
            text = (username.take(1).ifBlank { "U" })
            textSize = 32f
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(getAccentColor())
                shape = GradientDrawable.OVAL
            }
        }
        // Width and height are the same 80 dp value, so the OVAL background is drawn as a circle.
        container.addView(avatar, android.widget.LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        })

        // 用户名
        val nameTv = TextView(this).apply {
            text = username
            textSize = 20f
            setTextColor(getPrimaryTextColor())
            gravity = android.view.Gravity.CENTER
        }
        // createLayoutParams(12) gives a full-width, wrap-content-height row with a 12 dp top
        // margin.
        container.addView(nameTv, createLayoutParams(12))

        // UID显示
        val uidTv = TextView(this).apply {
            text = "ID: $uid"
            textSize = 13f
            setTextColor(getSecondaryTextColor())
            gravity = android.view.Gravity.CENTER
        }
        container.addView(uidTv, createLayoutParams(4))

        // 账号状态说明（与主游戏保持一致）
        val statusCard = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(
                DpUtils.dpToPx(24),
                DpUtils.dpToPx(20),
                DpUtils.dpToPx(24),
                DpUtils.dpToPx(20)
            )
            background = GradientDrawable().apply {
                setColor(getCardColor())
                cornerRadius = 12f
            }
        }
        // The status card and the listening card below share the same padding, card colour and
        // 12-pixel corner radius.
        container.addView(statusCard, createLayoutParams(24))

        statusCard.addView(TextView(this).apply {
            text = "账号状态"
            textSize = 15f
            setTextColor(getPrimaryTextColor())
            setTypeface(null, android.graphics.Typeface.BOLD)
        })

        statusCard.addView(TextView(this).apply {
            text = "本页账号与主游戏（开心游戏）保持一致：主游戏登录后此处自动登录，" +
                "主游戏退出或切换账号时此处同步跟随。\n\n" +
                "云端备份与恢复功能仅对购买了主游戏授权的用户开放。"
            textSize = 14f
            setTextColor(getSecondaryTextColor())
            setPadding(0, DpUtils.dpToPx(8), 0, 0)
        })

        // 今日听书
        val listenCard = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(
                DpUtils.dpToPx(24),
                DpUtils.dpToPx(20),
                DpUtils.dpToPx(24),
                DpUtils.dpToPx(20)
            )
            background = GradientDrawable().apply {
                setColor(getCardColor())
                cornerRadius = 12f
            }
        }
        container.addView(listenCard, createLayoutParams(16))

        listenCard.addView(TextView(this).apply {
            text = "今日听书"
            textSize = 15f
            setTextColor(getPrimaryTextColor())
            setTypeface(null, android.graphics.Typeface.BOLD)
        })

        // The time view starts with a loading text, while the silver and type views below start
        // empty until the summary arrives.
        timeTv = TextView(this).apply {
            text = "加载中…"
            textSize = 14f
            setTextColor(getSecondaryTextColor())
            setPadding(0, DpUtils.dpToPx(8), 0, 0)
        }
        listenCard.addView(timeTv)

        silverTv = TextView(this).apply {
            text = ""
            textSize = 14f
            setTextColor(getSecondaryTextColor())
            setPadding(0, DpUtils.dpToPx(4), 0, 0)
        }
        listenCard.addView(silverTv)

        typeTv = TextView(this).apply {
            text = ""
            textSize = 12f
            setTextColor(getSecondaryTextColor())
            setPadding(0, DpUtils.dpToPx(4), 0, 0)
        }
        listenCard.addView(typeTv)

        // This call must come after all three fields are assigned; otherwise loadListenSummary
        // finds a null field and returns without loading anything.
        loadListenSummary()
    }

    private fun loadListenSummary() {
        // The views are captured into locals so the coroutine updates exactly these views, even if
        // a later refresh replaces the fields with new ones.
        val tv = timeTv ?: return
        val sv = silverTv ?: return
        val ttv = typeTv ?: return
        // Launched in lifecycleScope, so the job is cancelled when the activity is destroyed and
        // no longer touches its views.
        lifecycleScope.launch {
            val summary = withContext(Dispatchers.IO) {
                // Any exception thrown by the fetch is turned into null, which the code below
                // shows as the "unavailable" state.
                try {
                    ZwAccountManager.fetchNovelSummary(this@AccountActivity)
                } catch (e: Exception) {
                    null
                }
            }
            // On a null summary all three lines are reset, so no values from an earlier load are
            // left on screen.
            if (summary == null) {
                tv.text = "今日听书时长：—（暂不可用）"
                sv.text = ""
                ttv.text = ""
                return@launch
            }
            tv.text = "今日听书时长：${formatDuration(summary.todaySeconds)}"
            // A paid user sees the silver earned today; a free user sees the free listening time
            // left instead, and that line is formatted with formatDuration.
            if (summary.isPaid) {
                ttv.text = "付费会员 · 听书赚银两"
                sv.text = "今日累计获得银两：${summary.todaySilver}"
            } else {
                ttv.text = "免费用户 · 听书不赠银两"
                sv.text = "今日免费剩余：${formatDuration(summary.freeRemainingSeconds)}"
            }
        }
    }

    private fun showLoggedOutView(container: android.widget.LinearLayout) {
        val hint = TextView(this).apply {
            text = "未登录主游戏账号"
            textSize = 20f
            setTextColor(getPrimaryTextColor())
            gravity = android.view.Gravity.CENTER
        }
        container.addView(hint, createLayoutParams(60))

        val desc = TextView(this).apply {
            text = "小说阅读跟随主游戏（开心游戏）登录。请先在开心游戏中登录账号后，" +
                "再使用云端备份等功能。"
            textSize = 14f
            setTextColor(getSecondaryTextColor())
            gravity = android.view.Gravity.CENTER
            setPadding(
                DpUtils.dpToPx(32),
                DpUtils.dpToPx(12),
                DpUtils.dpToPx(32),
                0
            )
        }
        container.addView(desc, createLayoutParams(12))
    }

    /**
     * A height of zero or less, including the default, gives WRAP_CONTENT; a positive height is
     * converted from dp. For example, (24) gives MATCH_PARENT by WRAP_CONTENT with dpToPx(24) as
     * the top margin.
     */
    private fun createLayoutParams(top: Int, height: Int = 0): android.widget.LinearLayout.LayoutParams {
        return android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            if (height > 0) DpUtils.dpToPx(height) else android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = DpUtils.dpToPx(top)
        }
    }

    private fun formatDuration(seconds: Int): String {
        // Negative inputs are clamped to 0, and leftover seconds are dropped. For example, 3725
        // gives hours 1 and minutes 125 / 60 = 2, so the output is "1小时2分"; 59 gives hours 0, so
        // only "0分" is shown.
        val total = seconds.coerceAtLeast(0)
        val hours = total / 3600
        val minutes = total % 3600 / 60
        return if (hours > 0) {
            "${hours}小时${minutes}分"
        } else {
            "${minutes}分"
        }
    }

}
