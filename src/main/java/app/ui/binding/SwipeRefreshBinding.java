/*
 * Binds an already inflated view tree with a ConstraintLayout root to four typed children: a
 * swipe-refresh layout, a pager-aware recycler view, a title bar and an empty-state text view.
 * bind is the only factory here. It looks the children up in order and throws a
 * NullPointerException naming the first id it cannot find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.recycler.RecyclerViewAtPager2;

public final class SwipeRefreshBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final TitleBar titleBar;

    @NonNull
    public final SwipeRefreshLayout refreshLayout;

    @NonNull
    public final RecyclerViewAtPager2 recyclerView;

    /**
     * The parameter order (refreshLayout, recyclerView, titleBar, emptyText) is the order bind
     * finds them in, and the call below must keep it.
     */
    private SwipeRefreshBinding(@NonNull ConstraintLayout root, @NonNull SwipeRefreshLayout refreshLayout,
                                @NonNull RecyclerViewAtPager2 recyclerView, @NonNull TitleBar titleBar,
                                @NonNull TextView emptyText) {
        this.root = root;
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
        this.titleBar = titleBar;
        this.emptyText = emptyText;
    }

    @Override
    @NonNull 
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull 
    public static SwipeRefreshBinding bind(@NonNull View rootView) {
        int id;
        // id is stored before each search, so after a break it names the view that was not found
        // and the later ids are skipped.
        missingId: {
            id = R.id.refreshLayout;
            SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            // The recyclerView field is looked up under R.id.pagerRecyclerView, not an id
            // matching its name.
            id = R.id.pagerRecyclerView;
            RecyclerViewAtPager2 recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            // The titleBar field is looked up under R.id.topBar.
            id = R.id.topBar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar == null) {
                break missingId;
            }

            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout, or this cast throws ClassCastException.
            return new SwipeRefreshBinding((ConstraintLayout) rootView, refreshLayout, recyclerView, titleBar, emptyText);
        }
        // If the view under R.id.topBar is absent, for example, the message names topBar and not
        // titleBar, since it reports the resource id rather than the field.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
