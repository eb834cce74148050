/*
 * Stand-in for the reader host's ContentTextView (the reader app is a host program this project builds on and
 * can't have): a plain View that the view bindings and layouts hold.
 */
package io.legado.app.ui.book.read.page;

import android.content.Context;
import android.util.AttributeSet;

public class ContentTextView extends android.view.View {
    public ContentTextView(Context context) {
        super(context);
    }

    public ContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
