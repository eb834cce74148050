/*
 * Stand-in for the reader host's WebtoonRecyclerView (the reader app is a host program this project builds on and
 * can't have): a plain RecyclerView that the view bindings and layouts hold.
 */
package io.legado.app.ui.book.manga.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

public class WebtoonRecyclerView extends androidx.recyclerview.widget.RecyclerView {
    public WebtoonRecyclerView(Context context) {
        super(context);
    }

    public WebtoonRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
