/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class ItemViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

/** A list adapter that makes one view binding per row and fills it from the row's item. */
abstract class RecyclerAdapter<ITEM, VB : ViewBinding>(protected val context: Context) :
    RecyclerView.Adapter<ItemViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    private val items = ArrayList<ITEM>()

    fun setItems(items: List<ITEM>?) {
        this.items.clear()
        items?.let { this.items.addAll(it) }
        notifyDataSetChanged()
    }

    fun clearItems() = setItems(null)

    fun getItem(position: Int): ITEM? = items.getOrNull(position)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = getViewBinding(parent)
        return ItemViewHolder(binding).also { registerListener(it, binding) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        getItem(position)?.let { convert(holder, holder.binding as VB, it, mutableListOf()) }
    }

    protected abstract fun getViewBinding(parent: ViewGroup): VB

    abstract fun convert(holder: ItemViewHolder, binding: VB, item: ITEM, payloads: MutableList<Any>)

    abstract fun registerListener(holder: ItemViewHolder, binding: VB)
}
