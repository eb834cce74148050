/*
 * Shows the stored crash log entries in a list dialog, each row pairing a formatted timestamp with
 * a message. On creation the toolbar gets its menu and the adapter is filled from AppLog.logs.
 * Tapping a row opens that entry's stack trace in a TextDialog, and the clear menu item empties
 * both AppLog and the adapter.
 */
package io.legado.app.ui.about

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import io.legado.app.R
import io.legado.app.base.BaseDialogFragment
import io.legado.app.base.adapter.ItemViewHolder
import io.legado.app.base.adapter.RecyclerAdapter
import app.ui.binding.RefreshListBinding
import app.ui.binding.DoubleTextBinding
import io.legado.app.ui.widget.dialog.TextDialog
import io.legado.app.utils.DateFormats
import io.legado.app.utils.setLayout
import io.legado.app.utils.showDialogFragment
import java.util.Date
import io.legado.app.constant.AppLog
import io.legado.app.lib.theme.primaryColor
import io.legado.app.utils.viewbindingdelegate.viewBinding

class ExceptionLogDialog : BaseDialogFragment(R.layout.dialog_recycler_view), Toolbar.OnMenuItemClickListener {

    private val binding by viewBinding { fragment: Fragment -> RefreshListBinding.bind(fragment.requireView()) }
    /**
     * Lazy because requireContext() only works once the fragment is attached; its first use is in
     * onFragmentCreated.
     */
    private val adapter by lazy { LogAdapter(requireContext()) }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setBackgroundColor(primaryColor)
        binding.toolbar.setTitle(R.string.crash_log)
        binding.toolbar.inflateMenu(R.menu.exception)
        binding.toolbar.setOnMenuItemClickListener(this)

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        adapter.setItems(AppLog.logs)
    }

    /**
     * Returns true for every item, including ids other than menu_clear, so every click counts as
     * handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_clear -> {
                // Clears the backing store as well as the visible list; clearing only the adapter
                // would bring the entries back the next time the dialog opens.
                AppLog.clear()
                adapter.clearItems()
            }
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        // Sized in onStart, once the dialog window exists, with width factor 0.9 and wrapped
        // height.
        setLayout(0.9f, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    inner class LogAdapter(
        context: Context
    ) : RecyclerAdapter<Triple<Long, String, Throwable?>, DoubleTextBinding>(context) {

        override fun getViewBinding(parent: ViewGroup): DoubleTextBinding {
            return DoubleTextBinding.inflate(inflater, parent, false)
        }

        override fun convert(
            holder: ItemViewHolder,
            binding: DoubleTextBinding,
            item: Triple<Long, String, Throwable?>,
            payloads: MutableList<Any>
        ) = binding.run {
            // item.first is treated as epoch milliseconds and item.second as the message line.
            textViewTwo.text = DateFormats.timeFormat.format(Date(item.first))
            textViewOne.text = item.second
        }

        override fun registerListener(holder: ItemViewHolder, binding: DoubleTextBinding) {
            binding.root.setOnClickListener {
                // The position is read at click time through layoutPosition, so a recycled holder
                // resolves to its current row; entries without a Throwable open nothing.
                getItem(holder.layoutPosition)?.third?.let {
                    this@ExceptionLogDialog.showDialogFragment(TextDialog("Log", it.stackTraceToString()))
                }
            }
        }
    }

}
