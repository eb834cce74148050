/*
 * Binds a chapter row whose ConstraintLayout root contains an icon and two text views. inflate
 * builds item_chapter, optionally adds it to the given parent and passes the root to bind. bind
 * resolves item_icon, name_text and detail_text in that order and throws on the first one absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ItemChapterBinding implements ViewBinding {

    private final ConstraintLayout rootLayout;

    public final ImageView icon;

    public final TextView nameText;

    public final TextView detailText;

    private ItemChapterBinding(ConstraintLayout rootLayout, ImageView icon, TextView nameText, TextView detailText) {
        this.rootLayout = rootLayout;
        this.icon = icon;
        this.nameText = nameText;
        this.detailText = detailText;
    }

    public static ItemChapterBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.item_icon;
            ImageView icon = ViewBindings.findChildViewById(view, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.name_text;
            TextView nameText = ViewBindings.findChildViewById(view, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.detail_text;
            TextView detailText = ViewBindings.findChildViewById(view, id);
            if (detailText == null) {
                break missingId;
            }

            // The cast to ConstraintLayout throws ClassCastException if bind receives a root of
            // another type, for example when called on a child view.
            return new ItemChapterBinding((ConstraintLayout) view, icon, nameText, detailText);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ItemChapterBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and calling addView afterwards keeps the returned root as
        // the chapter layout itself; a null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.item_chapter, parent, false);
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
