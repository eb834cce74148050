/*
 * Stand-in for the reader host's SelectActionBar (the reader app is a host program this project builds on and
 * can't have): a plain FrameLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SelectActionBar extends android.widget.FrameLayout {
    public SelectActionBar(Context context) {
        super(context);
    }

    public SelectActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
