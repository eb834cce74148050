/*
 * Stand-in for the reader host's TextFontWeightConverter (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatTextView that the view bindings and layouts hold.
 */
package io.legado.app.ui.book.read.config;

import android.content.Context;
import android.util.AttributeSet;

public class TextFontWeightConverter extends androidx.appcompat.widget.AppCompatTextView {
    public TextFontWeightConverter(Context context) {
        super(context);
    }

    public TextFontWeightConverter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
