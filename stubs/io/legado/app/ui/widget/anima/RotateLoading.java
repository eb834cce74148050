/*
 * Stand-in for the reader host's RotateLoading (the reader app is a host program this project builds on and
 * can't have): a plain View that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.anima;

import android.content.Context;
import android.util.AttributeSet;

public class RotateLoading extends android.view.View {
    public RotateLoading(Context context) {
        super(context);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
