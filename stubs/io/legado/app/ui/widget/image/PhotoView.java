/*
 * Stand-in for the reader host's PhotoView (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatImageView that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.image;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends androidx.appcompat.widget.AppCompatImageView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
