/*
 * Binds a ConstraintLayout screen that holds a title bar, a RecyclerView and a DynamicFrameLayout
 * to typed fields. Both inflate overloads inflate R.layout.activity_book_list and hand the root to
 * bind. bind resolves the three children in a fixed order and either constructs the binding or
 * throws, naming the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.dynamiclayout.DynamicFrameLayout;

public final class DynamicListBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final DynamicFrameLayout dynamicLayout;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TitleBar titleBar;

    private DynamicListBinding(
            @NonNull ConstraintLayout constraintLayout,
            @NonNull DynamicFrameLayout dynamicFrameLayout,
            @NonNull RecyclerView recyclerView,
            @NonNull TitleBar titleBar) {
        this.rootView = constraintLayout;
        this.dynamicLayout = dynamicFrameLayout;
        this.recyclerView = recyclerView;
        this.titleBar = titleBar;
    }

    @NonNull
    public static DynamicListBinding bind(@NonNull View view) {
        // Order matters only for the error message. If dynamic_layout resolves but recycler_view
        // does not, id is R.id.recycler_view when the throw runs.
        int id = R.id.dynamic_layout;
        DynamicFrameLayout dynamicFrameLayout = ViewBindings.findChildViewById(view, id);
        if (dynamicFrameLayout != null) {
            id = R.id.recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
            if (recyclerView != null) {
                id = R.id.title_bar;
                TitleBar titleBar = ViewBindings.findChildViewById(view, id);
                if (titleBar != null) {
                    // The root cast happens after every lookup has succeeded. If the root is some
                    // other type, ClassCastException is raised instead of the missing-view error.
                    return new DynamicListBinding((ConstraintLayout) view,
                            dynamicFrameLayout,
                            recyclerView,
                            titleBar);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Convenience overload for a root with no parent, such as an activity content view. The root
     * then gets no LayoutParams from a parent at inflate time.
     */
    @NonNull
    public static DynamicListBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static DynamicListBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // attachToParent is false here even when the caller asks to attach, so the returned view
        // is always the layout root and not the parent. Attaching, if requested, happens on the
        // next line.
        View root = layoutInflater.inflate(R.layout.activity_book_list, viewGroup, false);
        if (attachToParent) {
            // Requires a non-null viewGroup when attachToParent is true, because addView is called
            // on it directly.
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
