/*
 * Wraps a ConstraintLayout item so code can reach its image and caption fields directly. inflate
 * builds the layout with the given parent for layout params, adds it by hand when asked, and hands
 * the root to bind. bind checks fillet_image and then info_text and throws naming the first absent
 * one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.image.FilletImageView;

/**
 * Typed references for fillet_cover: a FilletImageView and its caption.
 */
public final class ItemCoverBinding implements ViewBinding {

    private final ConstraintLayout rootLayout;

    public final FilletImageView coverImage;

    public final TextView nameText;

    private ItemCoverBinding(ConstraintLayout rootLayout, FilletImageView coverImage, TextView nameText) {
        this.rootLayout = rootLayout;
        this.coverImage = coverImage;
        this.nameText = nameText;
    }

    public static ItemCoverBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.fillet_image;
            FilletImageView coverImage = ViewBindings.findChildViewById(view, id);
            if (coverImage == null) {
                break missingId;
            }

            // The caption is read from info_text, the same ID constant that other bindings here
            // use for different fields.
            id = R.id.info_text;
            TextView nameText = ViewBindings.findChildViewById(view, id);
            if (nameText == null) {
                break missingId;
            }

            return new ItemCoverBinding((ConstraintLayout) view, coverImage, nameText);
        }
        // getResourceName turns the numeric ID into a readable package:id/entry name for the
        // message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ItemCoverBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fillet_cover, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
