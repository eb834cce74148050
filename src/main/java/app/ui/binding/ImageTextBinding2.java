/*
 * Binds the image_text layout, an image view and a text view under a LinearLayout root. Its single
 * inflate method takes the parent and attach flag directly and passes the inflated root to bind.
 * bind looks up item_image and then text_view, and throws naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ImageTextBinding2 implements ViewBinding {
    @NonNull
    public final ImageView imageView;

    @NonNull
    public final TextView textView;

    private ImageTextBinding2(@NonNull LinearLayout rootView,
                              @NonNull ImageView imageView,
                              @NonNull TextView textView) {
        this.root = rootView;
        this.imageView = imageView;
        this.textView = textView;
    }

    @NonNull
    public static ImageTextBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the inflated root as the return value; addView attaches it only
        // when requested, and in that case parent must be non-null.
        View view = inflater.inflate(R.layout.image_text, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static ImageTextBinding2 bind(@NonNull View rootView) {
        int id = R.id.item_image;
        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
        if (imageView != null) {
            id = R.id.text_view;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView != null) {
                return new ImageTextBinding2((LinearLayout) rootView, imageView, textView);
            }
        }

        // id still holds the id of the failed lookup, for example R.id.text_view when the image
        // was found but the text was not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    private final LinearLayout root;
}
