/*
 * Binds the circle_image layout, whose root is itself the CircleImageView. bind therefore does no
 * child lookups, and root and image refer to the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.legado.app.R;
import io.legado.app.ui.widget.image.CircleImageView;

public final class CircleImageBinding implements ViewBinding {
    @NonNull
    private final CircleImageView root;

    @NonNull
    public final CircleImageView image;

    private CircleImageBinding(@NonNull final CircleImageView root, @NonNull final CircleImageView image) {
        this.root = root;
        this.image = image;
    }

    @NonNull
    @Override
    public CircleImageView getRoot() {
        return root;
    }

    @NonNull
    public static CircleImageBinding inflate(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        View view = layoutInflater.inflate(R.layout.circle_image, parent, false);
        // attachToParent true needs a non-null parent, or addView throws NullPointerException.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static CircleImageBinding bind(@NonNull final View rootView) {
        // Casting null succeeds in Java, so without this check a null root would produce a binding
        // whose fields are null. The check throws first, with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root of any other type throws ClassCastException.
        CircleImageView view = (CircleImageView) rootView;
        return new CircleImageBinding(view, view);
    }
}
