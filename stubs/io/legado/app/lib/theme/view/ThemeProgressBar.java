/*
 * Stand-in for the reader host's ThemeProgressBar (the reader app is a host program this project builds on and
 * can't have): a plain ProgressBar that the view bindings and layouts hold.
 */
package io.legado.app.lib.theme.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThemeProgressBar extends android.widget.ProgressBar {
    public ThemeProgressBar(Context context) {
        super(context);
    }

    public ThemeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
