/*
 * Stand-in for the reader host's CodeView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatMultiAutoCompleteTextView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.code;

import android.content.Context;
import android.util.AttributeSet;

public class CodeView extends androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView {
    public CodeView(Context context) {
        super(context);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
