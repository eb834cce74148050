/*
 * Stand-in for the reader host's AccentBgTextView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatTextView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.text;

import android.content.Context;
import android.util.AttributeSet;

public class AccentBgTextView extends androidx.appcompat.widget.AppCompatTextView {
    public AccentBgTextView(Context context) {
        super(context);
    }

    public AccentBgTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
