/*
 * Stand-in for the reader host's DynamicFrameLayout (the reader app is a host program this project builds on and
 * can't have): a plain FrameLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.dynamiclayout;

import android.content.Context;
import android.util.AttributeSet;

public class DynamicFrameLayout extends android.widget.FrameLayout {
    public DynamicFrameLayout(Context context) {
        super(context);
    }

    public DynamicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
