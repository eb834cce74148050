/*
 * Binds the rotate_loading_root layout, whose root is a ConstraintLayout holding one
 * RotateLoading. inflate calls inflateAndAttach with no parent. inflateAndAttach inflates the
 * layout and hands the root to bind, which returns a binding only when the loader is found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RotateLoading;

public final class RotateLoadingRootBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final RotateLoading loading;

    private RotateLoadingRootBinding(
            @NonNull final ConstraintLayout root,
            @NonNull final RotateLoading loading) {
        this.root = root;
        this.loading = loading;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static RotateLoadingRootBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        // The flag must stay false because the parent is null, and true would call addView on
        // null.
        return inflateAndAttach(layoutInflater, null, false);
    }

    @NonNull
    public static RotateLoadingRootBinding inflateAndAttach(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot is false, so parent only supplies layout params.
        View view = layoutInflater.inflate(R.layout.rotate_loading_root, parent, false);
        // When attachToParent is true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static RotateLoadingRootBinding bind(@NonNull final View rootView) {
        int id;
        // With a single lookup, a break always leaves id set to rotate_loading.
        missingId: {
            id = R.id.rotate_loading;
            RotateLoading loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            // A root that is not a ConstraintLayout throws ClassCastException here.
            return new RotateLoadingRootBinding((ConstraintLayout) rootView, loading);
        }
        // The message carries the resource name of rotate_loading, the only ID checked.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
