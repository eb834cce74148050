/*
 * Presents the release notes for a new version as rendered Markdown and lets the user start the
 * download from a toolbar action. The update details travel through the fragment arguments and are
 * read back in onFragmentCreated. The download action hands the stored url and file name to
 * Download.start.
 */
package io.legado.app.ui.about

import io.noties.markwon.image.glide.GlideImagesPlugin
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.legado.app.R
import io.legado.app.base.BaseDialogFragment
import app.ui.binding.ScrollTextToolbarBinding
import io.legado.app.help.update.AppUpdate
import io.legado.app.model.Download
import io.legado.app.utils.setLayout
import io.legado.app.utils.toastOnUi
import io.legado.app.lib.theme.primaryColor
import io.legado.app.utils.viewbindingdelegate.viewBinding

class UpdateDialog() : BaseDialogFragment(R.layout.dialog_update) {

    /**
     * Values go into arguments rather than fields, so a fragment re-created through the
     * no-argument constructor still finds them.
     */
    constructor(updateInfo: AppUpdate.UpdateInfo) : this() {
        arguments = Bundle().apply {
            putString("newVersion", updateInfo.version)
            putString("updateBody", updateInfo.updateLog)
            putString("url", updateInfo.downloadUrl)
            putString("name", updateInfo.fileName)
        }
    }

    val binding by viewBinding { fragment: Fragment -> ScrollTextToolbarBinding.bind(fragment.requireView()) }

    override fun onStart() {
        super.onStart()
        setLayout(0.9f, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setBackgroundColor(primaryColor)
        binding.toolbar.setTitle(arguments?.getString("newVersion"))
        val updateBody = arguments?.getString("updateBody")
        // Without release notes there is nothing to show, so the dialog closes before the menu is
        // set up.
        if (updateBody == null) {
            toastOnUi("没有数据")
            dismiss()
            return
        }
        // Rendering is posted to the text view's queue, so it runs after the current creation
        // pass.
        binding.text.post {
            renderMarkdown(updateBody)
        }
        binding.toolbar.inflateMenu(R.menu.download)
        binding.toolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.action_download) {
                val downloadUrl = arguments?.getString("url")
                val fileName = arguments?.getString("name")
                // Both values must be present; if either is missing, the tap does nothing but is
                // still consumed.
                if (downloadUrl != null && fileName != null) {
                    Download.start(requireContext(), downloadUrl, fileName)
                    toastOnUi(R.string.update_start)
                }
            }
            true
        }
    }

    // 渲染更新内容
    private fun renderMarkdown(text: String) {
        // Builds a fresh Markwon instance on each call, with image loading through Glide, inline
        // HTML and table support, then renders into binding.text.
        io.noties.markwon.Markwon.builder(requireContext())
            .usePlugin(GlideImagesPlugin.create(requireContext()))
            .usePlugin(io.noties.markwon.html.HtmlPlugin.create())
            .usePlugin(io.noties.markwon.ext.tables.TablePlugin.create(requireContext()))
            .build()
            .setMarkdown(binding.text,text)
    }

}
