package com.lanterel.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows a list of plain strings, one text row each. The adapter keeps the caller's list itself,
 * so callers refill it in place and then call notifyDataSetChanged.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, String text);
    }

    private final List<String> items;
    private final OnItemClickListener listener;

    public ItemAdapter(List<String> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /** A list that only shows its rows. */
    public static ItemAdapter attachTo(RecyclerView recyclerView, List<String> items) {
        return attachWithListener(recyclerView, items, null);
    }

    /** Sets a LinearLayoutManager when none is set and installs the adapter; listener may be null. */
    public static ItemAdapter attachWithListener(RecyclerView recyclerView, List<String> items, OnItemClickListener listener) {
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        ItemAdapter adapter = new ItemAdapter(items, listener);
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_row_compact, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        String text = items.get(position);
        holder.label.setText(text);
        holder.itemView.setContentDescription(text);
        holder.itemView.setOnClickListener(listener == null ? null : v -> listener.onItemClick(position, text));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView label;

        RowHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.textTitle);
        }
    }
}
