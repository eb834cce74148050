/*
 * Wraps an already inflated view with a LinearLayout root. bind finds the list and then the
 * toolbar by ID, and returns a binding only when both exist.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class RecyclerToolbarBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final Toolbar toolbar;

    private RecyclerToolbarBinding(
            @NonNull final LinearLayout root,
            @NonNull final RecyclerView list,
            @NonNull final Toolbar toolbar) {
        this.root = root;
        this.list = list;
        this.toolbar = toolbar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static RecyclerToolbarBinding bind(@NonNull final View rootView) {
        int id;
        // A null list breaks out with id set to list, and the toolbar is then not looked up. A
        // null toolbar breaks out with id set to toolbar.
        missingId: {
            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only when both lookups succeed. A root other than a LinearLayout throws
            // ClassCastException.
            return new RecyclerToolbarBinding((LinearLayout) rootView, list, toolbar);
        }
        // The message names whichever of the two IDs was missing first.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
