/*
 * Holds typed references to the views of the fast_scroll_list2 layout. Both inflate overloads
 * build the layout and pass its root to bind. bind looks up four child views by id and stops at
 * the first one it cannot find, throwing with that view's resource name. Every field is final and
 * set once in the private constructor, so a binding does not change after bind returns.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;

public final class FastScrollListBinding2 implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final FastScrollRecyclerView list;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final TitleBar titleBar;

    /**
     * Private, so an instance is only built by bind after all four views have been found non-null.
     */
    private FastScrollListBinding2(@NonNull ConstraintLayout root,
                                   @NonNull FastScrollRecyclerView list,
                                   @NonNull RecyclerView recyclerView,
                                   @NonNull TitleBar titleBar,
                                   @NonNull TextView emptyText) {
        this.root = root;
        this.list = list;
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
    public static FastScrollListBinding2 inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is neither attached nor given layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull 
    public static FastScrollListBinding2 inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToRoot is false lets the inflater build the root's layout
        // params from parent without adding it; adding is done just below, only when asked.
        View root = inflater.inflate(R.layout.fast_scroll_list2, parent, false);
        if (attachToParent) {
            // attachToParent set to true needs a non-null parent, because addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull 
    public static FastScrollListBinding2 bind(@NonNull View rootView) {
        int id;
        // Each step stores its id before the search, so after a null result the break leaves id
        // naming exactly the view that was absent; lookups run list, recyclerView, titleBar,
        // emptyText.
        missingId: {
            id = R.id.list;
            FastScrollRecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.titleBar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar == null) {
                break missingId;
            }

            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            // The cast needs the root to be a ConstraintLayout; any other root type throws
            // ClassCastException here even when all four children exist.
            return new FastScrollListBinding2((ConstraintLayout) rootView, list, recyclerView, titleBar, emptyText);
        }
        // Reached only through a break; if titleBar is absent, for example, id still holds
        // R.id.titleBar and the message ends with that id's full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
