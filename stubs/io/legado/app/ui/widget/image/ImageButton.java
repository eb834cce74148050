/*
 * Stand-in for the reader host's ImageButton (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatImageButton that the view bindings and layouts hold.
 */
package io.legado.app.ui.widget.image;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButton extends androidx.appcompat.widget.AppCompatImageButton {
    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
