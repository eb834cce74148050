/*
 * Stand-in for the reader host's ArcView (the reader app is a host program this project builds on and
 * can't have): a plain View that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.image;

import android.content.Context;
import android.util.AttributeSet;

public class ArcView extends android.view.View {
    public ArcView(Context context) {
        super(context);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
