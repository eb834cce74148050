/*
 * Stand-in for the reader host's VisibleWebView (the reader app is a host program this project builds on and
 * can't have): a plain WebView that the view bindings and layouts hold.
 */
package io.legado.app.ui.rss.read;

import android.content.Context;
import android.util.AttributeSet;

public class VisibleWebView extends android.webkit.WebView {
    public VisibleWebView(Context context) {
        super(context);
    }

    public VisibleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
