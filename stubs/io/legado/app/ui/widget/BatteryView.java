/*
 * Stand-in for the reader host's BatteryView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatTextView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class BatteryView extends androidx.appcompat.widget.AppCompatTextView {
    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
