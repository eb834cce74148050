/*
 * Stand-in for the reader host's ReadMenu (the reader app is a host program this project builds on and
 * can't have): a plain FrameLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.book.read;

import android.content.Context;
import android.util.AttributeSet;

public class ReadMenu extends android.widget.FrameLayout {
    public ReadMenu(Context context) {
        super(context);
    }

    public ReadMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
