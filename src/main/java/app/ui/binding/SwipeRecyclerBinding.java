/*
 * Binds a FrameLayout layout that holds a SwipeRefreshLayout, a FastScrollRecyclerView and a
 * message text view to typed fields. Instances come only from bind on an already inflated root.
 * bind resolves the three children in a fixed order, throws naming the first absent id, and casts
 * the root to FrameLayout only after all of them are found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;

public final class SwipeRecyclerBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final SwipeRefreshLayout refreshLayout;

    /**
     * Bound from R.id.fast_scroll_recycler.
     */
    @NonNull
    public final FastScrollRecyclerView recyclerView;

    /**
     * Bound from R.id.tv_message.
     */
    @NonNull
    public final TextView emptyText;

    private SwipeRecyclerBinding(
            @NonNull FrameLayout frameLayout,
            @NonNull SwipeRefreshLayout swipeRefreshLayout,
            @NonNull FastScrollRecyclerView fastScrollRecyclerView,
            @NonNull TextView textView) {
        this.rootView = frameLayout;
        this.refreshLayout = swipeRefreshLayout;
        this.recyclerView = fastScrollRecyclerView;
        this.emptyText = textView;
    }

    @NonNull
    public static SwipeRecyclerBinding bind(@NonNull View view) {
        // Lookup order decides which id the error reports. If refresh_layout is found but
        // fast_scroll_recycler is not, id is R.id.fast_scroll_recycler at the throw.
        int id = R.id.refresh_layout;
        SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(view, id);
        if (swipeRefreshLayout != null) {
            id = R.id.fast_scroll_recycler;
            FastScrollRecyclerView fastScrollRecyclerView = ViewBindings.findChildViewById(view, id);
            if (fastScrollRecyclerView != null) {
                id = R.id.tv_message;
                TextView textView = ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    // Construction happens only with all three children present. A root that is
                    // not a FrameLayout raises ClassCastException here.
                    return new SwipeRecyclerBinding((FrameLayout) view,
                            swipeRefreshLayout,
                            fastScrollRecyclerView,
                            textView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
}
