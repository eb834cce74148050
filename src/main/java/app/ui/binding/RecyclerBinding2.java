/*
 * Binds an already-inflated layout whose ConstraintLayout root contains a fast-scroll recycler
 * view, exposing that list as a typed field. bind is the only factory, and it throws
 * NullPointerException naming the id when the list is absent.
 */
package app.ui.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.legado.app.R;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecyclerBinding2 implements ViewBinding {
    private final ConstraintLayout root;

    public final FastScrollRecyclerView recyclerView;

    private RecyclerBinding2(
            ConstraintLayout root,
            FastScrollRecyclerView recyclerView) {
        this.root = root;
        this.recyclerView = recyclerView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    public static RecyclerBinding2 bind(View rootView) {
        int id;
        missingId: {
            // This id carries no layout prefix, and RecyclerToolbarBinding2 looks up the same
            // recycler_view id.
            id = R.id.recycler_view;
            FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout, or this cast throws ClassCastException.
            return new RecyclerBinding2((ConstraintLayout) rootView, recyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
