/*
 * Stand-in for the reader host's ReadView (the reader app is a host program this project builds on and
 * can't have): a plain FrameLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.book.read.page;

import android.content.Context;
import android.util.AttributeSet;

public class ReadView extends android.widget.FrameLayout {
    public ReadView(Context context) {
        super(context);
    }

    public ReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
