package com.lanterel.app;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The one-line-per-item menu list of TextItemAdapter under the name that the menu screens use:
 * each LotteryItem title is a row, and a tap hands its index and item to the listener.
 */
public class ListBinder extends TextItemAdapter {

    public ListBinder(Context context, List<LotteryItem> items, OnItemClickListener listener) {
        super(context, items, listener);
    }

    /** Same set-up as TextItemAdapter.attach, returning the ListBinder that it installs. */
    public static ListBinder attach(RecyclerView recyclerView, List<LotteryItem> items, OnItemClickListener listener) {
        ListBinder adapter = new ListBinder(recyclerView.getContext(), items, listener);
        recyclerView.setAdapter(adapter);
        return adapter;
    }
}
