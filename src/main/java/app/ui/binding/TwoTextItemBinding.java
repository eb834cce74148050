/*
 * Binds the two_text_item layout, a LinearLayout root holding two text views. inflate creates the
 * view under an optional parent and passes it to bind, which resolves both texts by id. If either
 * is absent, bind throws NullPointerException naming the first one not found, so any instance has
 * both fields non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TwoTextItemBinding implements ViewBinding {
    private final LinearLayout root;

    public final TextView textOne;

    public final TextView textTwo;

    private TwoTextItemBinding(
            LinearLayout root,
            TextView textOne, TextView textTwo) {
        this.root = root;
        this.textOne = textOne;
        this.textTwo = textTwo;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * parent only supplies layout params unless attachToParent is true, in which case it must be
     * non-null for addView to succeed.
     */
    public static TwoTextItemBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false, so inflate returns the item's own root rather than parent, and
        // bind receives the LinearLayout it expects.
        View rootView = inflater.inflate(R.layout.two_text_item, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static TwoTextItemBinding bind(View rootView) {
        int id;
        // A null lookup breaks out with id still set to it. If text_one is present and text_two
        // absent, the message names two_text_item_text_two.
        missingId: {
            id = R.id.two_text_item_text_one;
            TextView textOne = ViewBindings.findChildViewById(rootView, id);
            if (textOne == null) {
                break missingId;
            }
            id = R.id.two_text_item_text_two;
            TextView textTwo = ViewBindings.findChildViewById(rootView, id);
            if (textTwo == null) {
                break missingId;
            }

            // The unchecked cast requires the layout's root element to be a LinearLayout.
            return new TwoTextItemBinding((LinearLayout) rootView, textOne, textTwo);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
