/*
 * Binds a layout made of a FrameLayout root holding an ImageView and a TextView. inflate creates
 * the view and passes it to bind. bind finds item_icon and then item_text, and throws naming the
 * first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ImageTextItemBinding3 implements ViewBinding {
    private final FrameLayout rootLayout;
    public final ImageView icon;
    public final TextView text;

    private ImageTextItemBinding3(FrameLayout rootLayout, ImageView icon, TextView text) {
        this.rootLayout = rootLayout;
        this.icon = icon;
        this.text = text;
    }

    public static ImageTextItemBinding3 bind(View rootView) {
        // id always holds the last looked-up view, so on failure it names the missing one
        int id = io.legado.app.R.id.item_icon;
        ImageView icon = ViewBindings.findChildViewById(rootView, id);
        if (icon != null) {
            id = io.legado.app.R.id.item_text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text != null) {
                // The FrameLayout cast happens only after both children are found, so a wrong root
                // type surfaces as ClassCastException, not as the missing-view message.
                return new ImageTextItemBinding3((FrameLayout) rootView, icon, text);
            }
        }
        // If item_icon is missing, item_text is never looked up and id still names item_icon here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ImageTextItemBinding3 inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // A false attach flag at inflation keeps the returned view the item root rather than
        // parent; a true flag adds it afterwards and then needs a non-null parent.
        View view = inflater.inflate(io.legado.app.R.layout.image_text_item3, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    @Override
    public FrameLayout getRoot() {
        return rootLayout;
    }
}
