/*
 * Binds the linear_layout layout, whose root LinearLayout is also the content view. bind therefore
 * does no child lookups, and root and content are the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.legado.app.R;

public final class LinearLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    @NonNull
    public final LinearLayout content;

    private LinearLayoutBinding(@NonNull final LinearLayout root, @NonNull final LinearLayout content) {
        this.root = root;
        this.content = content;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static LinearLayoutBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        // No parent is given, so the flag must be false, since true would call addView on null.
        return inflateAndAttach(layoutInflater, null, false);
    }

    @NonNull
    public static LinearLayoutBinding inflateAndAttach(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        View view = layoutInflater.inflate(R.layout.linear_layout, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static LinearLayoutBinding bind(@NonNull final View rootView) {
        // Casting null would succeed and leave both fields null, so a null root is rejected here
        // first.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root that is not a LinearLayout throws ClassCastException.
        LinearLayout view = (LinearLayout) rootView;
        return new LinearLayoutBinding(view, view);
    }
}
