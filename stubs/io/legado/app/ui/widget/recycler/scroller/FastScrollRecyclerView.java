/*
 * Stand-in for the reader host's FastScrollRecyclerView (the reader app is a host program this project builds on and
 * can't have): a plain RecyclerView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.recycler.scroller;

import android.content.Context;
import android.util.AttributeSet;

public class FastScrollRecyclerView extends androidx.recyclerview.widget.RecyclerView {
    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
