/*
 * Wraps a root view whose single child, found under R.id.photo, is held as a PhotoView. Only bind
 * is offered here, so the caller must already have the inflated view.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.image.PhotoView;

public final class PhotoBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final PhotoView photo;

    private PhotoBinding(@NonNull ConstraintLayout root, @NonNull PhotoView photo) {
        this.root = root;
        this.photo = photo;
    }

    @Override
    @NonNull 
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull 
    public static PhotoBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.photo;
            PhotoView photo = ViewBindings.findChildViewById(rootView, id);
            if (photo == null) {
                break missingId;
            }
            // The root must be a ConstraintLayout, or this cast throws ClassCastException.
            return new PhotoBinding((ConstraintLayout) rootView, photo);
        }
        // The only way to reach this point is a null lookup for R.id.photo, so the message names
        // that id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
