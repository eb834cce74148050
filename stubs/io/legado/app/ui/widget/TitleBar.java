/*
 * Stand-in for the reader host's TitleBar (the reader app is a host program this project builds on
 * and can't have): an app bar holding the Toolbar that screens take as their action bar.
 */
package io.legado.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

public class TitleBar extends AppBarLayout {
    private final Toolbar toolbar;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        toolbar = new Toolbar(context);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
