/*
 * Wraps an already inflated view with a LinearLayout root. There is no inflate method. bind finds
 * the scroll_text view and then the toolbar, and builds the binding only when both are present.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.ScrollTextView;

public final class ScrollTextToolbarBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * Holds the view whose ID is scroll_text.
     */
    @NonNull
    public final ScrollTextView text;

    @NonNull
    public final Toolbar toolbar;

    private ScrollTextToolbarBinding(
            @NonNull final LinearLayout root,
            @NonNull final ScrollTextView text,
            @NonNull final Toolbar toolbar) {
        this.root = root;
        this.text = text;
        this.toolbar = toolbar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ScrollTextToolbarBinding bind(@NonNull final View rootView) {
        int id;
        // If scroll_text is absent, id stays scroll_text and the toolbar is not looked up.
        // Otherwise a missing toolbar leaves id set to toolbar.
        missingId: {
            id = R.id.scroll_text;
            ScrollTextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Runs only after both lookups succeed. A root that is not a LinearLayout throws
            // ClassCastException.
            return new ScrollTextToolbarBinding((LinearLayout) rootView, text, toolbar);
        }
        // Names the first missing of the two IDs.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
