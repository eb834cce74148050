/*
 * Stand-in for the reader host's WebtoonFrame (the reader app is a host program this project builds on and
 * can't have): a plain FrameLayout that the view bindings and layouts hold.
 */
package io.legado.app.ui.book.manga.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

public class WebtoonFrame extends android.widget.FrameLayout {
    public WebtoonFrame(Context context) {
        super(context);
    }

    public WebtoonFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
