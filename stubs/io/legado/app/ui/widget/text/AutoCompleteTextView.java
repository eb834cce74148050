/*
 * Stand-in for the reader host's AutoCompleteTextView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatAutoCompleteTextView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.text;

import android.content.Context;
import android.util.AttributeSet;

public class AutoCompleteTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    public AutoCompleteTextView(Context context) {
        super(context);
    }

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
