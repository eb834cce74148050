/*
 * Binds the rotate_loading layout, which is inflated straight into a given parent. inflateInto
 * adds the layout's views under parent and then binds parent itself, so getRoot returns parent.
 * bind keeps the root as a plain View, so any container type is accepted, and it requires both the
 * loader and the message text view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RotateLoading;

public final class RotateLoadingBinding implements ViewBinding {
    @NonNull
    private final View root;

    @NonNull
    public final RotateLoading loading;

    @NonNull
    public final TextView message;

    private RotateLoadingBinding(
            @NonNull final View root,
            @NonNull final RotateLoading loading,
            @NonNull final TextView message) {
        this.root = root;
        this.loading = loading;
        this.message = message;
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    @NonNull
    public static RotateLoadingBinding inflateInto(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup parent) {
        // The two-argument inflate attaches only to a non-null parent, and bind needs that parent
        // as its root, so a null parent is rejected here.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the new views to parent.
        layoutInflater.inflate(R.layout.rotate_loading, parent);
        // parent is bound rather than the inflated view, so lookups search every child of parent,
        // including any children it had before.
        return bind(parent);
    }

    @NonNull
    public static RotateLoadingBinding bind(@NonNull final View rootView) {
        int id;
        missingId: {
            id = R.id.rotate_loading;
            RotateLoading loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.message_text;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }

            // rootView is stored without a cast, so unlike the other bindings here a wrong root
            // type cannot throw ClassCastException.
            return new RotateLoadingBinding(rootView, loading, message);
        }
        // Names the first missing ID: rotate_loading if absent, otherwise message_text.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
