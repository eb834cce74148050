/*
 * Stand-in for the reader host's ThemeCheckBox (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatCheckBox that the view bindings and layouts hold.
 */
package io.legado.app.lib.theme.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThemeCheckBox extends androidx.appcompat.widget.AppCompatCheckBox {
    public ThemeCheckBox(Context context) {
        super(context);
    }

    public ThemeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
