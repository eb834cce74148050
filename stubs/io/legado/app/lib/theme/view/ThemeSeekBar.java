/*
 * Stand-in for the reader host's ThemeSeekBar (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatSeekBar that the view bindings and layouts hold.
 */
package io.legado.app.lib.theme.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThemeSeekBar extends androidx.appcompat.widget.AppCompatSeekBar {
    public ThemeSeekBar(Context context) {
        super(context);
    }

    public ThemeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
