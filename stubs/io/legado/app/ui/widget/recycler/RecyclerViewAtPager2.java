/*
 * Stand-in for the reader host's RecyclerViewAtPager2 (the reader app is a host program this project builds on and
 * can't have): a plain RecyclerView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.recycler;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerViewAtPager2 extends androidx.recyclerview.widget.RecyclerView {
    public RecyclerViewAtPager2(Context context) {
        super(context);
    }

    public RecyclerViewAtPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
