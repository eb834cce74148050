/*
 * Stand-in for the reader host's ThemeSwitch (the reader app is a host program this project builds on and
 * can't have): a plain SwitchCompat that the view bindings and layouts hold.
 */
package io.legado.app.lib.theme.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThemeSwitch extends androidx.appcompat.widget.SwitchCompat {
    public ThemeSwitch(Context context) {
        super(context);
    }

    public ThemeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
