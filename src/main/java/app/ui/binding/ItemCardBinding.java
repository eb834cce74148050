/*
 * Binds a card item: a LinearLayout root holding a CardView and its title text. inflate and
 * inflateWithParent both create item_card and route it through bind, which fails with the absent
 * view's resource name if either child cannot be found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ItemCardBinding implements ViewBinding {

    private final LinearLayout rootLayout;

    public final CardView card;

    public final TextView titleText;

    private ItemCardBinding(LinearLayout rootLayout, CardView card, TextView titleText) {
        this.rootLayout = rootLayout;
        this.card = card;
        this.titleText = titleText;
    }

    public static ItemCardBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.card;
            CardView card = ViewBindings.findChildViewById(view, id);
            if (card == null) {
                break missingId;
            }

            // The title text comes from card_title; it is looked up after card, so if both are
            // absent only card is reported.
            id = R.id.card_title;
            TextView titleText = ViewBindings.findChildViewById(view, id);
            if (titleText == null) {
                break missingId;
            }

            return new ItemCardBinding((LinearLayout) view, card, titleText);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Passing a null parent and false leaves the root detached and without parent-derived layout
     * params.
     */
    public static ItemCardBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    public static ItemCardBinding inflateWithParent(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attachment is done by addView after inflation so bind always receives the layout's own
        // root.
        View root = inflater.inflate(R.layout.item_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
