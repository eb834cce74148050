/*
 * Binds the fast_scroll_list layout, which has a LinearLayout root and three children. inflate
 * delegates to inflateAndAttach with no parent. inflateAndAttach inflates the layout and passes
 * the root to bind, which looks up the list, the selection action bar and the title bar in that
 * order. It returns a binding only when all three are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.SelectActionBar;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;

public final class FastScrollListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    @NonNull
    public final FastScrollRecyclerView list;

    /**
     * Holds the view whose ID is select_action_bar.
     */
    @NonNull
    public final SelectActionBar actionBar;

    @NonNull
    public final TitleBar titleBar;

    private FastScrollListBinding(
            @NonNull final LinearLayout root,
            @NonNull final FastScrollRecyclerView list,
            @NonNull final SelectActionBar actionBar,
            @NonNull final TitleBar titleBar) {
        this.root = root;
        this.list = list;
        this.actionBar = actionBar;
        this.titleBar = titleBar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static FastScrollListBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        // Passes false because the parent is null, and true would throw at addView.
        return inflateAndAttach(layoutInflater, null, false);
    }

    @NonNull
    public static FastScrollListBinding inflateAndAttach(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // parent only shapes the root's layout params here. Attaching, if asked for, happens on
        // the next line.
        View view = layoutInflater.inflate(R.layout.fast_scroll_list, parent, false);
        // attachToParent true requires a non-null parent, or addView throws NullPointerException.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static FastScrollListBinding bind(@NonNull final View rootView) {
        int id;
        // Lookups run list, select_action_bar, title_bar. The first null jumps past the return to
        // the throw with id still set. For example, when only title_bar is absent, the message
        // names title_bar.
        missingId: {
            id = R.id.list;
            FastScrollRecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.select_action_bar;
            SelectActionBar actionBar = ViewBindings.findChildViewById(rootView, id);
            if (actionBar == null) {
                break missingId;
            }

            id = R.id.title_bar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar == null) {
                break missingId;
            }

            // Reached only after all three lookups succeed. A root that is not a LinearLayout
            // throws ClassCastException.
            return new FastScrollListBinding((LinearLayout) rootView, list, actionBar, titleBar);
        }
        // id holds the first ID that was not found.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
