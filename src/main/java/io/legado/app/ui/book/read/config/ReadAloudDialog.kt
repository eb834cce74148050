/*
 * A read-aloud control panel shown as a bottom-anchored dialog offers play/pause, previous/next, a
 * sleep timer, offline caching, source change, refresh and config, plus three exits: stop,
 * background and read mode. Before dismissing, each click handler records what it intends in
 * instance fields and stamps the shared DismissGuard time. onDismiss then uses those marks to
 * decide whether to stop the service, finish the activity or do nothing. The button icons and the
 * timer label are redrawn from BaseReadAloudService's flags whenever the "aloud_state" or
 * "readAloudDs" events arrive.
 */
package io.legado.app.ui.book.read.config

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import io.legado.app.R
import io.legado.app.base.BaseDialogFragment
import app.ui.binding.ReadMenuStyleBinding
import io.legado.app.lib.dialogs.selector
import io.legado.app.model.CacheBook
import io.legado.app.model.ReadAloud
import io.legado.app.model.ReadBook
import io.legado.app.service.BaseReadAloudService
import io.legado.app.ui.book.changesource.ChangeBookSourceDialog
import io.legado.app.ui.book.read.ReadBookActivity
import io.legado.app.utils.ColorUtils
import io.legado.app.utils.LogUtils
import io.legado.app.utils.ToastUtils
import io.legado.app.utils.observeEvent
import io.legado.app.utils.viewbindingdelegate.viewBinding
import io.legado.app.lib.theme.ThemeColors

class ReadAloudDialog : BaseDialogFragment(R.layout.dialog_read_aloud) {

    /**
     * The host activity implements this interface; getCallback casts the activity to it, so when
     * the activity does not implement it, toggle and close callbacks are skipped without error.
     */
    interface ReadAloudCallback {
        fun onReadAloudClosed()
        fun onReadAloudToggled()
    }

    /**
     * One timestamp is shared by every instance, so a mark from any dialog instance quiets the
     * stop logic of all of them. For example, with a mark at 10000 ms and onDismiss at 12500 ms,
     * the 2500 ms gap is under 3000 ms, so isRecent is true. After reset sets the time to 0,
     * isRecent is false because the gap becomes the whole clock value.
     */
    companion object DismissGuard {
        @Volatile
        var lastActionTime = 0L

        fun reset() {
            lastActionTime = 0L
        }

        fun mark() {
            lastActionTime = System.currentTimeMillis()
        }

        fun isRecent(): Boolean {
            return System.currentTimeMillis() - lastActionTime < 3000L
        }
    }

    private val binding by viewBinding(ReadMenuStyleBinding::bind)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When true, onDismiss returns before any stop or finish logic. It is set for dismissals this
     * class makes itself (config, menu, leftover instances) and through setSystemRemoved.
     */
    @Volatile
    private var isSystemRemoved = false
    /**
     * backgroundMode and readMode choose the onDismiss branch. dismissHandled limits onDismiss's
     * logic to one run. pendingAction holds "stop", "background", "readMode" or is empty.
     */
    private var backgroundMode = false
    private var readMode = false
    private var dismissHandled = false
    private var pendingAction = ""

    private fun getCallback(): ReadAloudCallback? {
        return activity as? ReadAloudCallback
    }

    /**
     * The guard mark and isSystemRemoved are set before dismissing so that onDismiss skips
     * stopping playback. The config dialog is shown on the activity's manager because this
     * fragment is being removed.
     */
    private fun openConfig(view: View) {
        ReadAloud.prepare(requireContext())
        DismissGuard.mark()
        isSystemRemoved = true
        dismissAllowingStateLoss()
        ReadAloudConfigDialog().show(
            requireActivity().supportFragmentManager, "readAloudConfigDialog"
        )
    }

    private fun onPauseClick(view: View) {
        ReadAloud.pause(requireContext())
        // The icon is switched right away rather than waiting for the next state event.
        binding.ivIcon1.setImageResource(R.drawable.ic_play)
        binding.ivIcon1.contentDescription = "播放"
    }

    private fun onRefreshClick(view: View) {
        ReadAloud.prepare(requireContext())
        ReadBook.refreshContent(true)
        ToastUtils.showToast(this@ReadAloudDialog, "刷新成功")
    }

    private fun onCacheClick(view: View) {
        // Returns with no dialog when no book is loaded.
        val book = ReadBook.book ?: return
        AlertDialog.Builder(requireContext())
            .setTitle("离线缓存")
            .setMessage("即将缓存《${book.name}》的全部章节内容，这可能需要较长时间，请耐心等待。是否继续？")
            .setPositiveButton("开始缓存") { _, _ ->
                ReadAloud.prepareCache(requireContext())
                // Passes start 0 and end totalChapterNum - 1, so a 120-chapter book gives 0 and
                // 119.
                CacheBook.start(requireContext(), book, 0, book.totalChapterNum - 1)
                ToastUtils.showToastRes(this@ReadAloudDialog, R.string.cache_started)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun onTimerClick(view: View) {
        val currentTimer = BaseReadAloudService.timerMinutes()
        // Works as a toggle: a running timer is cleared by setting 0, and the picker is not shown.
        if (currentTimer > 0) {
            ReadAloud.setTimer(requireContext(), 0)
            ToastUtils.showToast(this@ReadAloudDialog, "定时已关闭")
            return
        }
        val minuteOptions = intArrayOf(10, 30, 60, 90, 120)
        // For example, 90 gives hours 1 and mins 30, so "1小时30分钟"; 60 gives "1小时"; 30 has hours 0,
        // so it falls to "30分钟".
        val labels = minuteOptions.map { minutes ->
            val hours = minutes / 60
            val mins = minutes % 60
            when {
                hours > 0 && mins > 0 -> "${hours}小时${mins}分钟"
                hours > 0 -> "${hours}小时"
                else -> "${minutes}分钟"
            }
        }
        // Nothing is shown when context is null. which indexes minuteOptions because labels keeps
        // the same order.
        context?.selector("设定定时", labels) { _, which ->
            ReadAloud.setTimer(requireContext(), minuteOptions[which])
        }
    }

    private fun onChangeSourceClick(view: View) {
        ReadAloud.prepare(requireContext())
        // The guard is marked before the book check, so it is stamped even when no book is loaded.
        // This dialog stays open under the source dialog.
        DismissGuard.mark()
        val book = ReadBook.book ?: return
        ChangeBookSourceDialog(book.name, book.author).show(
            activity?.supportFragmentManager!!, "changeBookSourceDialog"
        )
    }

    private fun onResumeClick(view: View) {
        ReadAloud.play(requireContext())
        binding.ivIcon1.setImageResource(R.drawable.ic_pause)
        binding.ivIcon1.contentDescription = "暂停"
    }

    private fun onStopClick(view: View) {
        // The flags are set before dismissAllowingStateLoss so that the onDismiss it triggers
        // returns at the dismissHandled check and does not stop the service a second time. The
        // background flag is cleared so that nothing treats this exit as background play.
        dismissHandled = true
        pendingAction = "stop"
        DismissGuard.mark()
        BaseReadAloudService.isBackgroundRequested = false
        (activity as? ReadBookActivity)?.setAloudActive(false)
        ReadAloud.stop(requireContext())
        // Flushes queued fragment transactions before dismissing, then the activity is finished.
        activity?.supportFragmentManager?.executePendingTransactions()
        dismissAllowingStateLoss()
        activity?.finish()
    }

    private fun onBackgroundClick(view: View) {
        // Playback stays alive: the flags, the 5-second deadline and the activity's aloud state
        // are set before anything is dismissed.
        dismissHandled = true
        backgroundMode = true
        pendingAction = "background"
        DismissGuard.mark()
        // 设置 5 秒保护窗口
        BaseReadAloudService.backgroundDeadline = System.currentTimeMillis() + 5_000L
        // 设置后台旗标
        BaseReadAloudService.isBackgroundRequested = true
        (activity as? ReadBookActivity)?.setAloudActive(true)
        val isRun = BaseReadAloudService.isRun
        val pause = BaseReadAloudService.pause
        LogUtils.d("ReadAloudDialog", "后台朗读点击: isRun=$isRun pause=$pause")
        // 如果朗读未运行或朗读已暂停，调用朗读逻辑
        if (!isRun) {
            LogUtils.d("ReadAloudDialog", "后台朗读: isRun=false, 调用 ReadBook.readAloud()")
            ReadBook.readAloud()
        } else if (pause) {
            LogUtils.d("ReadAloudDialog", "后台朗读: pause=true, 调用 ReadAloud.resume()")
            ReadAloud.resume(requireContext())
        } else {
            LogUtils.d("ReadAloudDialog", "后台朗读: isRun=true pause=false, 直接 finish")
        }
        // When detached, returns after starting playback without dismissing or finishing.
        val activity = activity ?: return
        val fragmentManager = activity.supportFragmentManager
        fragmentManager.executePendingTransactions()
        // Other instances are marked system-removed so their onDismiss does not stop the service.
        // This instance is excluded here and dismissed last; its own onDismiss returns because
        // dismissHandled is already true.
        fragmentManager.fragments
            .filterIsInstance<ReadAloudDialog>()
            .filter { it !== this }
            .forEach {
                LogUtils.d(
                    "ReadAloudDialog",
                    "后台朗读: 清理残留 dialog fragment ${System.identityHashCode(it)}"
                )
                it.isSystemRemoved = true
                it.dismissAllowingStateLoss()
            }
        // Flushing between steps applies each dismissal before the next step and before finish.
        fragmentManager.executePendingTransactions()
        dismissAllowingStateLoss()
        fragmentManager.executePendingTransactions()
        activity.finish()
    }

    private fun onReadModeClick(view: View) {
        // Unlike background, this exit stops playback and switches the activity into read mode.
        dismissHandled = true
        readMode = true
        pendingAction = "readMode"
        DismissGuard.mark()
        // 设置 5 秒保护窗口
        BaseReadAloudService.backgroundDeadline = System.currentTimeMillis() + 5_000L
        // 设置阅读模式旗标
        (activity as? ReadBookActivity)?.setReadModeActive(true)
        LogUtils.d(
            "ReadAloudDialog",
            "阅读模式点击: isRun=${BaseReadAloudService.isRun} pause=${BaseReadAloudService.pause}"
        )
        ReadAloud.stop(requireContext())
        // When the activity is not a ReadBookActivity, returns after stop with the dialog still
        // showing.
        val readBookActivity = activity as? ReadBookActivity ?: return
        readBookActivity.supportFragmentManager.executePendingTransactions()
        dismiss()
        readBookActivity.supportFragmentManager.executePendingTransactions()
        val fragmentManager = readBookActivity.supportFragmentManager
        // This sweep has no self filter, so this instance is included too while it is still listed
        // in the manager.
        fragmentManager.fragments
            .filterIsInstance<ReadAloudDialog>()
            .forEach {
                LogUtils.d(
                    "ReadAloudDialog",
                    "阅读模式: 清理残留 dialog fragment ${System.identityHashCode(it)}"
                )
                it.isSystemRemoved = true
                it.dismissAllowingStateLoss()
            }
        fragmentManager.executePendingTransactions()
        // Posted to the main looper so that a second sweep and resetReadAloud run after the
        // current message finishes.
        handler.post {
            cleanupFragments(fragmentManager, readBookActivity)
        }
    }

    /** post runnable：延迟执行的 fragment 清理 + resetReadAloud */
    private fun cleanupFragments(
        fragmentManager: FragmentManager,
        readBookActivity: ReadBookActivity
    ) {
        // Catches any ReadAloudDialog still registered after the synchronous sweep. resetReadAloud
        // runs only after these removals are flushed.
        fragmentManager.fragments
            .filterIsInstance<ReadAloudDialog>()
            .forEach {
                LogUtils.d(
                    "ReadAloudDialog",
                    "阅读模式 post: 清理残留 dialog fragment ${System.identityHashCode(it)}"
                )
                it.isSystemRemoved = true
                it.dismissAllowingStateLoss()
            }
        fragmentManager.executePendingTransactions()
        readBookActivity.resetReadAloud()
    }

    private fun onToggleClick(view: View) {
        // The flags are read before the callback, so the icon decision uses the state from before
        // the toggle. Only the paused case sets the pause icon here; other cases are left to
        // updateToggleButton, which runs on the observed events.
        val pause = BaseReadAloudService.pause
        val isRun = BaseReadAloudService.isRun
        getCallback()?.onReadAloudToggled()
        if (isRun && pause) {
            binding.ivIcon1.setImageResource(R.drawable.ic_pause)
            binding.ivIcon1.contentDescription = "暂停"
        }
    }

    private fun updateToggleButton() {
        val paused = BaseReadAloudService.pause
        // Only the pause flag is checked, not isRun, so a stopped service with pause false still
        // shows the pause icon.
        if (!paused) {
            binding.ivIcon1.setImageResource(R.drawable.ic_pause)
            binding.ivIcon1.contentDescription = "暂停"
        } else {
            binding.ivIcon1.setImageResource(R.drawable.ic_play)
            binding.ivIcon1.contentDescription = "播放"
        }
    }

    private fun onPreviousClick(view: View) {
        ReadAloud.previous(requireContext())
    }

    private fun onNextClick(view: View) {
        ReadAloud.next(requireContext())
    }

    private fun onMenuClick(view: View) {
        // Dismissed the same way as openConfig, so onDismiss skips the stop; the activity is told
        // afterwards.
        ReadAloud.prepare(requireContext())
        DismissGuard.mark()
        isSystemRemoved = true
        dismissAllowingStateLoss()
        getCallback()?.onReadAloudClosed()
    }

    fun setSystemRemoved(removed: Boolean) {
        // Lets outside code make this instance's onDismiss return at once.
        isSystemRemoved = removed
    }

    private fun updateButtons() {
        updateToggleButton()
        // The foreground color is recomputed from the theme background so that the toggle icon
        // keeps its tint after an image swap.
        val bgColor = ThemeColors.getBackgroundColor(requireContext())
        val isDark = ColorUtils.isDarkColor(bgColor)
        val fgColor = ThemeColors.getTextColor(requireContext(), isDark)
        binding.ivIcon1.setColorFilter(fgColor)
        updateTimerButton()
    }

    private fun updateTimerButton() {
        // The label reads as a close action while a timer runs, matching onTimerClick's toggle.
        // All four views get the same description for accessibility.
        if (BaseReadAloudService.timerMinutes() > 0) {
            binding.tvNote.text = "关闭定时"
            binding.layoutItem8.contentDescription = "关闭定时"
            binding.ivIcon7.contentDescription = "关闭定时"
            binding.tvNote.contentDescription = "关闭定时"
        } else {
            binding.tvNote.text = getString(R.string.read_aloud_timer)
            binding.layoutItem8.contentDescription = getString(R.string.read_aloud_timer)
            binding.ivIcon7.contentDescription = getString(R.string.read_aloud_timer)
            binding.tvNote.contentDescription = getString(R.string.read_aloud_timer)
        }
    }

    override fun observeLiveBus() {
        // Both events trigger a full refresh; their Int payloads are ignored.
        observeEvent<Int>("aloud_state") { updateButtons() }
        observeEvent<Int>("readAloudDs") { updateButtons() }
    }

    override fun onStart() {
        super.onStart()
        // Window changes go in onStart because the dialog window exists by then. They give no dim,
        // a transparent background, no padding, and full width at the bottom.
        dialog?.window?.let { window ->
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setBackgroundDrawableResource(R.color.transparent)
            window.decorView.setPadding(0, 0, 0, 0)
            val layoutParams = window.attributes
            layoutParams.dimAmount = 0.0f
            layoutParams.gravity = Gravity.BOTTOM
            window.attributes = layoutParams
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Tapping outside does not dismiss, but back still cancels, and that reaches onDismiss
        // with no pending action, which is the close flow.
        dialog?.setCanceledOnTouchOutside(false)
        isCancelable = true
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        // A dark background gets the text color for dark themes, and the same tint goes on every
        // icon and label.
        val bgColor = ThemeColors.getBackgroundColor(requireContext())
        val isDark = ColorUtils.isDarkColor(bgColor)
        val fgColor = ThemeColors.getTextColor(requireContext(), isDark)
        binding.layoutItem9.setBackgroundColor(bgColor)
        binding.tvDate.setTextColor(fgColor)
        binding.tvCount.setTextColor(fgColor)
        binding.ivIcon2.setColorFilter(fgColor)
        binding.ivIcon1.setColorFilter(fgColor)
        binding.ivCover.setColorFilter(fgColor)
        binding.ivIcon6.setColorFilter(fgColor)
        binding.ivMore.setColorFilter(fgColor)
        binding.tvAuthor.setTextColor(fgColor)
        binding.ivIcon4.setColorFilter(fgColor)
        binding.tvSource.setTextColor(fgColor)
        binding.ivSearch.setColorFilter(fgColor)
        binding.tvSubtitle.setTextColor(fgColor)
        binding.ivIcon7.setColorFilter(fgColor)
        binding.tvNote.setTextColor(fgColor)
        binding.ivShare.setColorFilter(fgColor)
        binding.tvStatus.setTextColor(fgColor)
        binding.ivIcon5.setColorFilter(fgColor)
        binding.tvTag.setTextColor(fgColor)
        binding.ivBack.setColorFilter(fgColor)
        binding.tvTitle.setTextColor(fgColor)
        binding.ivIcon3.setColorFilter(fgColor)
        binding.tvSize.setTextColor(fgColor)
        updateButtons()
        // The view names do not reflect their roles. tvDate pauses, tvCount resumes, ivIcon6
        // stops, ivCover moves to the next item, and the layoutItem views open the remaining
        // actions.
        binding.layoutItem7.setOnClickListener { openConfig(it) }
        binding.tvDate.setOnClickListener { onPauseClick(it) }
        binding.tvCount.setOnClickListener { onResumeClick(it) }
        binding.ivIcon6.setOnClickListener { onStopClick(it) }
        binding.layoutItem6.setOnClickListener { onBackgroundClick(it) }
        binding.layoutItem4.setOnClickListener { onReadModeClick(it) }
        binding.ivIcon1.setOnClickListener { onToggleClick(it) }
        binding.ivIcon2.setOnClickListener { onPreviousClick(it) }
        binding.ivCover.setOnClickListener { onNextClick(it) }
        binding.layoutItem3.setOnClickListener { onMenuClick(it) }
        binding.layoutItem2.setOnClickListener { onRefreshClick(it) }
        binding.layoutItem1.setOnClickListener { onCacheClick(it) }
        binding.layoutItem8.setOnClickListener { onTimerClick(it) }
        binding.layoutItem5.setOnClickListener { onChangeSourceClick(it) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The identity hash tells apart log lines from several live instances.
        val id = System.identityHashCode(this)
        LogUtils.d(
            "ReadAloudDialog",
            "onDismiss[$id]: isSystemRemoved=$isSystemRemoved dismissHandled=$dismissHandled " +
                    "backgroundMode=$backgroundMode readMode=$readMode pendingAction=$pendingAction"
        )
        // 系统移除的 dialog fragment 不处理 stop 逻辑
        // 如果刚刚有主动操作（<3s），跳过停止逻辑
        if (isSystemRemoved) return
        // Within 3 s of any instance's mark, an instance that has not claimed its own dismissal
        // skips all stop logic.
        if (DismissGuard.isRecent() && !dismissHandled) {
            LogUtils.d("ReadAloudDialog", "onDismiss[$id]: 最近有主动操作，跳过停止逻辑")
            return
        }
        if (dismissHandled) return
        // Claimed here so that repeated onDismiss calls do nothing.
        dismissHandled = true
        when {
            backgroundMode -> {
                // 后台朗读：只 finish activity
                activity?.finish()
            }

            readMode -> {
                (activity as? ReadBookActivity)?.resetReadAloud()
            }

            else -> {
                // Clears pendingAction after acting so that a later pass will not repeat it.
                when (pendingAction) {
                    "background" -> {
                        LogUtils.d(
                            "ReadAloudDialog",
                            "onDismiss[$id] ELSE: pendingAction=background, 跳过 stop, 直接 finish"
                        )
                        activity?.finish()
                        pendingAction = ""
                        return
                    }

                    "readMode" -> {
                        // onReadModeClick 已经显式 stop + resetReadAloud，不应停止 service
                        LogUtils.d(
                            "ReadAloudDialog",
                            "onDismiss[$id] ELSE: pendingAction=readMode, 跳过 stop 和 finish"
                        )
                        pendingAction = ""
                        return
                    }

                    "stop" -> {
                        LogUtils.d(
                            "ReadAloudDialog",
                            "onDismiss[$id] ELSE: pendingAction=stop, 已由按钮处理"
                        )
                        pendingAction = ""
                        return
                    }
                }
                // 无 pendingAction → 关闭流程
                LogUtils.d(
                    "ReadAloudDialog",
                    "onDismiss[$id] ELSE: 无 pendingAction, bgReq=${BaseReadAloudService.isBackgroundRequested}"
                )
                // A background request still pending from earlier keeps playback running, and only
                // the activity is finished.
                if (BaseReadAloudService.isBackgroundRequested) {
                    // 后台旗标仍在：不要 stop，只 finish
                    LogUtils.d("ReadAloudDialog", "onDismiss[$id] ELSE: bgReq=true, 跳过 stop")
                } else {
                    LogUtils.d("ReadAloudDialog", "onDismiss[$id] ELSE: 停止 service")
                    // Clears the background request and the activity's aloud state before
                    // stopping, the same order onStopClick uses.
                    BaseReadAloudService.isBackgroundRequested = false
                    (activity as? ReadBookActivity)?.setAloudActive(false)
                    ReadAloud.stop(requireContext())
                }
                // Both branches finish the activity after the decision about the service.
                activity?.finish()
                pendingAction = ""
            }
        }
    }

}
