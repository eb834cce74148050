/*
 * Stand-in for the reader host's ScrollTextView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatTextView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.text;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollTextView extends androidx.appcompat.widget.AppCompatTextView {
    public ScrollTextView(Context context) {
        super(context);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
