/*
 * Stand-in for the reader host's ThemeRadioButton (the reader app is a host program this project builds on and
 * can't have): a plain AppCompatRadioButton that the view bindings and layouts hold.
 */
package io.legado.app.lib.theme.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThemeRadioButton extends androidx.appcompat.widget.AppCompatRadioButton {
    public ThemeRadioButton(Context context) {
        super(context);
    }

    public ThemeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
