/*
 * Binds the image_text_item layout: a LinearLayout root with an ImageView and title and subtitle
 * TextViews, found under the itemImage, itemTitle and itemSubtitle ids. inflate inflates the
 * layout, optionally adds it to a parent and calls bind. bind resolves the three children in that
 * order and throws on the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ImageTextItemBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView imageView;
    public final TextView titleView;
    public final TextView subtitleView;

    private ImageTextItemBinding(LinearLayout rootView, ImageView imageView, TextView titleView,
            TextView subtitleView) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public static ImageTextItemBinding bind(View rootView) {
        int imageId = io.legado.app.R.id.itemImage;
        // findChildViewById searches only below the root and returns null when the id is absent;
        // the next check turns that null into an exception naming the id.
        ImageView image = ViewBindings.findChildViewById(rootView, imageId);
        if (image == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(imageId));
        }

        int titleId = io.legado.app.R.id.itemTitle;
        TextView title = ViewBindings.findChildViewById(rootView, titleId);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(titleId));
        }

        int subtitleId = io.legado.app.R.id.itemSubtitle;
        TextView subtitle = ViewBindings.findChildViewById(rootView, subtitleId);
        if (subtitle == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(subtitleId));
        }

        // Cast to LinearLayout only after all three lookups succeed, so a missing child is
        // reported before a wrong root type.
        return new ImageTextItemBinding((LinearLayout) rootView, image, title, subtitle);
    }

    public static ImageTextItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the layout root is returned; attaching is done below and needs
        // a non-null parent.
        View rootView = inflater.inflate(io.legado.app.R.layout.image_text_item, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
