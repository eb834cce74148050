/*
 * Stand-in for the reader host's NoChildScrollNestedScrollView (the reader app is a host program this project builds on and
 * can't have): a plain NestedScrollView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NoChildScrollNestedScrollView extends androidx.core.widget.NestedScrollView {
    public NoChildScrollNestedScrollView(Context context) {
        super(context);
    }

    public NoChildScrollNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
