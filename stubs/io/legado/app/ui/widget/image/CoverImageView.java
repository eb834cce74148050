/*
 * Stand-in for the reader host's CoverImageView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatImageView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.image;

import android.content.Context;
import android.util.AttributeSet;

public class CoverImageView extends androidx.appcompat.widget.AppCompatImageView {
    public CoverImageView(Context context) {
        super(context);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
