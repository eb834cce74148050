/*
 * Shows an update's version and log, downloads the package through the system DownloadManager and
 * launches the package installer when it finishes. Tapping the second button runs startDownload,
 * which enqueues the request, switches the views to progress mode, registers a completion receiver
 * and starts a 500 ms progress poller on the main looper. downloadId and downloading are the
 * shared state: whichever of the poller and the receiver sees completion first clears downloading,
 * so the other skips installing again. Cancel removes the queued download, and onDestroyView stops
 * polling and unregisters the receiver.
 */
package io.legado.app.ui.about

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import io.legado.app.R
import io.legado.app.base.BaseDialogFragment
import app.ui.binding.ProgressDialogBinding
import io.legado.app.utils.setLayout
import io.legado.app.utils.toastOnUi
import java.io.File
import io.legado.app.utils.viewbindingdelegate.viewBinding

/**
 * 自定义更新对话框。
 * 通过 arguments 传入版本信息，
 * 使用系统 DownloadManager 下载并安装（无 hash 校验）。
 */
class ZwUpdateDialog : BaseDialogFragment(R.layout.dialog_zw_update) {

    val binding by viewBinding { fragment: Fragment -> ProgressDialogBinding.bind(fragment.requireView()) }
    /**
     * -1 means no download is enqueued; the poller and cancelDownload both test for it.
     */
    private var downloadId: Long = -1L
    /**
     * Gates the poller's rescheduling and makes installation run once. The poller and the receiver
     * both run on the main thread, so the check and reset of this flag do not interleave.
     */
    private var downloading = false
    private var downloadReceiver: BroadcastReceiver? = null
    private val handler = Handler(Looper.getMainLooper())
    private val progressPoller = object : Runnable {
        override fun run() {
            // Returning without posting again ends the loop once the download is cancelled,
            // finished or never started.
            if (!downloading || downloadId == -1L) return
            try {
                val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = dm.query(query)
                if (cursor.moveToFirst()) {
                    val downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    cursor.close()
                    // The size reported before the server sends it is not positive, so the bar and
                    // label keep their values until it is known.
                    if (total > 0) {
                        // Multiplying as Long keeps counts above 21,474,836 bytes from overflowing
                        // Int before the division. For 5,242,880 of 20,971,520 bytes this gives 25
                        // and the label "5.0 MB / 20.0 MB (25%)".
                        val percent = (downloaded.toLong() * 100 / total).toInt()
                        binding.progressBar.progress = percent
                        binding.textOne.text = String.format("%.1f MB / %.1f MB (%d%%)",
                            downloaded / 1024.0 / 1024.0, total / 1024.0 / 1024.0, percent)
                        // The poller only sees success while the total is positive; otherwise the
                        // broadcast receiver handles completion.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false
                            handler.removeCallbacks(this)
                            // 下载完成，自动安装
                            installDownloadedApk(requireContext(), downloadId)
                            dismiss()
                            return
                        }
                    }
                } else {
                    cursor.close()
                }
            } catch (_: Exception) {}
            // A failure in one poll is ignored, and the next poll is still scheduled while
            // downloading stays true.
            if (downloading) handler.postDelayed(this, 500)
        }
    }

    private fun startDownload() {
        // A missing downloadUrl argument returns silently, while a blank one tells the user.
        val url = arguments?.getString("downloadUrl") ?: return
        if (url.isBlank()) {
            toastOnUi(R.string.error_download_url_empty)
            return
        }
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(getString(R.string.download_in_progress))
                setDescription(getString(R.string.wait))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Every download targets this same fixed name in the public Downloads folder.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "zw_reader_update.apk")
                setMimeType("application/vnd.android.package-archive")
            }
            val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns at once; this id ties the poller, the receiver and cancellation to
            // this request.
            downloadId = dm.enqueue(request)
            downloading = true

            // 切换 UI 为下载中
            binding.progressBar.visibility = View.VISIBLE
            binding.textOne.visibility = View.VISIBLE
            // The download button is disabled so that a second tap cannot enqueue another request
            // while this one runs.
            binding.buttonTwo.isEnabled = false
            binding.buttonTwo.text = getString(R.string.download_in_progress)
            binding.buttonOne.text = getString(R.string.cancel_download)

            // 注册完成广播
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    // The broadcast arrives for any DownloadManager download, so only the id saved
                    // above is handled, and only if the poller has not already finished it.
                    if (id == downloadId && downloading) {
                        handler.removeCallbacks(progressPoller)
                        downloading = false
                        // 下载完成，自动安装
                        installDownloadedApk(ctx, downloadId)
                        dismiss()
                    }
                }
            }
            downloadReceiver = receiver
            // On API 33 and later the export flag is passed explicitly; the completion broadcast
            // comes from the system download service, not from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            } else {
                requireContext().registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }

            // 启动进度轮询
            handler.post(progressPoller)
            toastOnUi(R.string.update_start)
        } catch (e: Exception) {
            toastOnUi(getString(R.string.update_download_failed) + ": " + e.localizedMessage)
            // Puts the buttons and progress views back into the idle state after enqueueing or
            // registration fails.
            resetViews()
        }
    }

    private fun cancelDownload() {
        if (downloadId != -1L) {
            try {
                val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Removing a download also cancels it and deletes any partly downloaded file.
                dm.remove(downloadId)
            } catch (_: Exception) {}
            downloadId = -1L
        }
        downloading = false
        handler.removeCallbacks(progressPoller)
    }

    /**
     * First tries the content URI that DownloadManager grants for the finished file. If that is
     * null, it reads COLUMN_LOCAL_URI and wraps the file through the app's FileProvider authority.
     * If the file is absent nothing is launched, and any exception becomes a toast.
     */
    private fun installDownloadedApk(context: Context, downloadId: Long) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // 优先用 getUriForDownloadedFile 拿系统授权的 content:// URI
            val contentUri = dm.getUriForDownloadedFile(downloadId)
            if (contentUri != null) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(contentUri, "application/vnd.android.package-archive")
                    // Read permission lets the installer open the URI; NEW_TASK is needed because
                    // the context may be a non-activity one, such as the receiver's.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return
            }
            // 回退：查询本地路径，用 FileProvider 包装
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = dm.query(query)
            if (cursor.moveToFirst()) {
                val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                cursor.close()
                if (localUri != null) {
                    val file = File(Uri.parse(localUri).path!!)
                    if (file.exists()) {
                        val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(fileUri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    }
                }
            } else {
                cursor.close()
            }
        } catch (e: Exception) {
            context.toastOnUi(context.getString(R.string.install_failed) + ": " + e.localizedMessage)
        }
    }

    /**
     * Restores the idle state: progress hidden, download button enabled again and the first button
     * back to plain cancel.
     */
    private fun resetViews() {
        downloading = false
        binding.progressBar.visibility = View.GONE
        binding.textOne.visibility = View.GONE
        binding.buttonTwo.isEnabled = true
        binding.buttonTwo.text = getString(R.string.download)
        binding.buttonOne.text = getString(R.string.cancel)
    }

    override fun onStart() {
        super.onStart()
        setLayout(0.85f, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Back press or an outside tap can close the dialog even mid-download; the download itself
        // keeps running in DownloadManager.
        isCancelable = true
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments fall back to empty strings, so the version shows empty and a missing
        // log shows the no_log text.
        val newVersion = arguments?.getString("latestVersion") ?: ""
        val updateBody = arguments?.getString("updateLog") ?: ""

        binding.textThree.text = getString(R.string.update_log)
        binding.textFour.text = getString(R.string.update_new_version, newVersion)

        if (updateBody.isBlank()) {
            binding.textTwo.text = getString(R.string.no_log)
        } else {
            binding.textTwo.text = updateBody
        }

        binding.buttonOne.setOnClickListener { onCancelClick(it) }
        binding.buttonTwo.setOnClickListener { onDownloadClick(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(progressPoller)
        // Stops the poller and detaches the receiver without removing a running download, so a
        // completion after this point installs nothing.
        try { downloadReceiver?.let { context?.unregisterReceiver(it) } } catch (_: Exception) {}
    }

    private fun onCancelClick(view: View) {
        // Only an active download is removed; in either case the dialog closes.
        if (downloading) {
            cancelDownload()
        }
        dismiss()
    }

    private fun onDownloadClick(view: View) {
        startDownload()
    }
}
