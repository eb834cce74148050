/*
 * Stand-in for the reader host's TextInputLayout (the reader app is a host program this project builds on and
 * can't have): a plain TextInputLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.text;

import android.content.Context;
import android.util.AttributeSet;

public class TextInputLayout extends com.google.android.material.textfield.TextInputLayout {
    public TextInputLayout(Context context) {
        super(context);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
