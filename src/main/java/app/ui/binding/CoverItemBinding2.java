/*
 * Binds a list-item layout made of a cover image and a caption text view to typed fields. inflate
 * creates the item_cover layout and passes its root to bind. bind looks up both children by id,
 * throws naming the first one that is missing, and otherwise builds the instance around the root,
 * cast to LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.image.CoverImageView;

public final class CoverItemBinding2 implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CoverImageView coverImage;

    @NonNull
    public final TextView nameText;

    private CoverItemBinding2(
            @NonNull LinearLayout linearLayout,
            @NonNull CoverImageView coverImageView,
            @NonNull TextView textView) {
        this.rootView = linearLayout;
        this.coverImage = coverImageView;
        this.nameText = textView;
    }

    @NonNull
    public static CoverItemBinding2 bind(@NonNull View view) {
        // Lookups run in field order. id always holds the id of the most recent lookup, which lets
        // the throw below report the view that was not found.
        int id = R.id.iv_cover;
        CoverImageView coverImageView = ViewBindings.findChildViewById(view, id);
        if (coverImageView != null) {
            id = R.id.tv_caption;
            // The caption comes from R.id.tv_caption, although the field is called nameText.
            TextView textView = ViewBindings.findChildViewById(view, id);
            if (textView != null) {
                return new CoverItemBinding2((LinearLayout) view, coverImageView, textView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @NonNull
    public static CoverItemBinding2 inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflating with the parent but without attaching lets the parent produce LayoutParams
        // from the layout's attributes while still returning the item root. When attachToParent is
        // true, viewGroup must be non-null or addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.item_cover, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
