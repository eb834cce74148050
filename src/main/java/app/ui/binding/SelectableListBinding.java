/*
 * Binds a list screen rooted in a LinearLayout that holds a fast-scroll RecyclerView, a
 * SelectActionBar and a TitleBar. inflate calls inflateWithParent with no parent; that builds the
 * selectable_list resource and passes the root to bind, which finds the three children by id and
 * throws a NullPointerException naming the first one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.ui.widget.SelectActionBar;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;

public final class SelectableListBinding implements ViewBinding {
    private final LinearLayout rootLayout;
    public final FastScrollRecyclerView recyclerView;
    public final SelectActionBar actionBar;
    public final TitleBar titleBar;

    private SelectableListBinding(LinearLayout rootLayout, FastScrollRecyclerView recyclerView, SelectActionBar actionBar, TitleBar titleBar) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.actionBar = actionBar;
        this.titleBar = titleBar;
    }

    /**
     * Lookups go recycler_view, select_action_bar, title_bar; if select_action_bar is absent, id
     * still holds it when the throw runs, so the message names it and title_bar is never searched.
     */
    public static SelectableListBinding bind(View view) {
        int id = io.legado.app.R.id.recycler_view;
        FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = io.legado.app.R.id.select_action_bar;
            SelectActionBar actionBar = ViewBindings.findChildViewById(view, id);
            if (actionBar != null) {
                id = io.legado.app.R.id.title_bar;
                TitleBar titleBar = ViewBindings.findChildViewById(view, id);
                if (titleBar != null) {
                    return new SelectableListBinding((LinearLayout) view, recyclerView, actionBar, titleBar);
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static SelectableListBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    public static SelectableListBinding inflateWithParent(LayoutInflater inflater, ViewGroup group, boolean attachToParent) {
        // Inflated detached from group; addView below attaches it only on request, and needs group
        // non-null in that case.
        View view = inflater.inflate(io.legado.app.R.layout.selectable_list, group, false);
        if (attachToParent) {
            group.addView(view);
        }
        return bind(view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
