/*
 * Stand-in for the reader host's ThemeEditText (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatEditText that the view bindings and layouts hold.
 */
package io.legado.app.lib.theme.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThemeEditText extends androidx.appcompat.widget.AppCompatEditText {
    public ThemeEditText(Context context) {
        super(context);
    }

    public ThemeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
