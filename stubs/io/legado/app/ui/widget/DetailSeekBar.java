/*
 * Stand-in for the reader host's DetailSeekBar (the reader app is a host program this project builds on and
 * can't have): a plain LinearLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DetailSeekBar extends android.widget.LinearLayout {
    public DetailSeekBar(Context context) {
        super(context);
    }

    public DetailSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
