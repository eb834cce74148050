/*
 * Binds a layout with a LinearLayout root, a LinearLayout found under title_bar_content and a
 * TitleBar. bind looks up the content layout and then the title bar, and throws naming the first
 * one absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.ui.widget.TitleBar;

public final class TitleBarLayoutBinding implements ViewBinding {
    private final LinearLayout rootLayout;
    public final LinearLayout contentLayout;
    public final TitleBar titleBar;

    private TitleBarLayoutBinding(LinearLayout rootLayout, LinearLayout contentLayout, TitleBar titleBar) {
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.titleBar = titleBar;
    }

    public static TitleBarLayoutBinding bind(View rootView) {
        // id always holds the last looked-up view, so on failure it names the missing one
        int id = io.legado.app.R.id.title_bar_content;
        // Checked first, so if both children are missing the message names title_bar_content.
        LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
        if (contentLayout != null) {
            id = io.legado.app.R.id.title_bar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar != null) {
                // The root is cast only after both lookups succeed. contentLayout comes from an id
                // lookup, whereas rootLayout is the cast root passed to bind.
                return new TitleBarLayoutBinding((LinearLayout) rootView, contentLayout, titleBar);
            }
        }
        // Reached only when one of the two lookups returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the view given to bind, narrowed to LinearLayout.
     */
    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
