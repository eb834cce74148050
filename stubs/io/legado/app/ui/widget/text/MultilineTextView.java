/*
 * Stand-in for the reader host's MultilineTextView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatTextView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.text;

import android.content.Context;
import android.util.AttributeSet;

public class MultilineTextView extends androidx.appcompat.widget.AppCompatTextView {
    public MultilineTextView(Context context) {
        super(context);
    }

    public MultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
