/*
 * Stand-in for the reader host's SearchMenu (the reader app is a host program this project builds on and
 * can't have): a plain FrameLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.book.read;

import android.content.Context;
import android.util.AttributeSet;

public class SearchMenu extends android.widget.FrameLayout {
    public SearchMenu(Context context) {
        super(context);
    }

    public SearchMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
