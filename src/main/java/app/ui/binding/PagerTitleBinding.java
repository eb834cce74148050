/*
 * Binds a screen with a ConstraintLayout root holding a RecyclerViewAtPager2, a TitleBar and a
 * TextView. bind is the only way to build an instance. It checks pager, title_bar and pager_label
 * in that order, throws naming the first one missing, and casts the root only once all three are
 * found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.recycler.RecyclerViewAtPager2;

public final class PagerTitleBinding implements ViewBinding {
    private final ConstraintLayout rootLayout;
    public final RecyclerViewAtPager2 pager;
    public final TitleBar titleBar;
    public final TextView label;

    private PagerTitleBinding(
        ConstraintLayout rootLayout,
        RecyclerViewAtPager2 pager,
        TitleBar titleBar,
        TextView label
    ) {
        this.rootLayout = rootLayout;
        this.pager = pager;
        this.titleBar = titleBar;
        this.label = label;
    }

    public static PagerTitleBinding bind(View rootView) {
        // id always holds the last looked-up view, so on failure it names the missing one
        int id = io.legado.app.R.id.pager;
        RecyclerViewAtPager2 pager = ViewBindings.findChildViewById(rootView, id);
        // If pager is missing, id still equals pager and the message names it; title_bar and
        // pager_label are then never looked up.
        if (pager != null) {
            id = io.legado.app.R.id.title_bar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar != null) {
                id = io.legado.app.R.id.pager_label;
                TextView label = ViewBindings.findChildViewById(rootView, id);
                if (label != null) {
                    // Casting happens after all lookups, so a root of another type throws
                    // ClassCastException only when every child is present.
                    return new PagerTitleBinding((ConstraintLayout) rootView, pager, titleBar, label);
                }
            }
        }
        // Reached on the first null lookup, so at most one missing id is ever reported per call.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
