/*
 * Stand-in for the reader host's ReaderInfoBarView (the reader app is a host program this project builds on and
 * can't have): a plain FrameLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ReaderInfoBarView extends android.widget.FrameLayout {
    public ReaderInfoBarView(Context context) {
        super(context);
    }

    public ReaderInfoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
