/*
 * Binds LotteryItem entries into a RecyclerView as single text rows, drawing highlighted items in
 * a separate color. attach configures a RecyclerView and installs a new adapter, and
 * onAttachedToRecyclerView applies the same settings, so an adapter installed through setAdapter
 * directly gets them as well. Clicks go to an optional listener with an index and the item. The
 * list is held by reference; setItems swaps it and refreshes all rows.
 */
package com.lanterel.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TextItemAdapter extends RecyclerView.Adapter<TextItemAdapter.ItemViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index, LotteryItem item);
    }

    private final Context context;
    private List<LotteryItem> items;
    private final OnItemClickListener listener;
    /**
     * Parsed once and shared by every instance.
     */
    private static final int highlightColor = Color.parseColor("#FFD700");

    public TextItemAdapter(Context context, List<LotteryItem> items, OnItemClickListener listener) {
        this.context = context;
        // The caller's list is kept, not copied, so later changes to it show only after a notify
        // call on this adapter.
        this.items = items;
        this.listener = listener;
    }

    /**
     * An existing layout manager is kept, and a vertical LinearLayoutManager is added only when
     * there is none.
     */
    public static TextItemAdapter attach(RecyclerView recyclerView, List<LotteryItem> items, OnItemClickListener listener) {
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        recyclerView.setHasFixedSize(false);
        // With no item animator, inserts, removals and updates appear without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        TextItemAdapter adapter = new TextItemAdapter(recyclerView.getContext(), items, listener);
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_text_row_compact, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Because getItemCount returns 0 for a null list, this is only called while items holds at
        // least position + 1 entries.
        LotteryItem item = items.get(position);
        holder.label.setText(item.title);
        holder.label.setTextColor(item.highlighted ? highlightColor : Color.WHITE);
        // These are set on every bind because holders are reused; the content description mirrors
        // the title for screen readers.
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        holder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        holder.itemView.setContentDescription(item.title);
        // The index given to the listener is the holder's current adapter position at click time,
        // so it stays correct after range notifications. After setItems the row has no position
        // until it is rebound, and its bind-time index is still the right one.
        holder.itemView.setOnClickListener(view -> {
            int current = holder.getAdapterPosition();
            dispatchClick(current != RecyclerView.NO_POSITION ? current : position, item, view);
        });
    }

    private void dispatchClick(int index, LotteryItem item, View view) {
        // When no listener was given, clicks are ignored.
        if (listener != null) {
            listener.onItemClick(index, item);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // This repeats attach's setup, so the settings also hold when the adapter is installed
        // without attach.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(null);
        recyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * notifyDataSetChanged rebinds every visible row from the new list.
     */
    public void setItems(List<LotteryItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Caches the title view so each bind avoids another findViewById.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ItemViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textTitle);
        }
    }
}
