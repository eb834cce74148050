/*
 * Stand-in for the reader host's SmoothCheckBox (the reader app is a host program this project builds on and
 * can't have): a plain View that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.checkbox;

import android.content.Context;
import android.util.AttributeSet;

public class SmoothCheckBox extends android.view.View {
    public SmoothCheckBox(Context context) {
        super(context);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
