/*
 * Holds typed references to the views of an edit-tag dialog whose root is a FrameLayout. The
 * static bind method looks up six child views by resource ID in a fixed order. It passes them,
 * together with the root cast to FrameLayout, to the private constructor, so a caller gets either
 * a fully populated instance or an exception. No inflate method is offered, so the caller must
 * inflate the layout and hand its root to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.text.TextInputLayout;

public final class DialogEditTagBinding implements ViewBinding {

    /**
     * Root view returned by getRoot; kept private so callers reach it only through the ViewBinding
     * interface.
     */
    private final FrameLayout rootLayout;

    public final ThemeEditText editText;

    public final FlexboxLayout tagLayout;

    public final AppCompatSpinner spinner;

    public final TextInputLayout inputLayout;

    public final Toolbar toolbar;

    public final LinearLayout container;

    private DialogEditTagBinding(FrameLayout rootLayout, ThemeEditText editText, FlexboxLayout tagLayout, AppCompatSpinner spinner, TextInputLayout inputLayout, Toolbar toolbar, LinearLayout container) {
        this.rootLayout = rootLayout;
        this.editText = editText;
        this.tagLayout = tagLayout;
        this.spinner = spinner;
        this.inputLayout = inputLayout;
        this.toolbar = toolbar;
        this.container = container;
    }

    /**
     * Each lookup first stores its ID in id. When a view is absent and the labeled block is left
     * by break, id still names that view for the error message.
     */
    public static DialogEditTagBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.edit_text;
            ThemeEditText editText = ViewBindings.findChildViewById(view, id);
            if (editText == null) {
                break missingId;
            }

            id = R.id.flexbox;
            FlexboxLayout tagLayout = ViewBindings.findChildViewById(view, id);
            if (tagLayout == null) {
                break missingId;
            }

            id = R.id.spinner;
            AppCompatSpinner spinner = ViewBindings.findChildViewById(view, id);
            if (spinner == null) {
                break missingId;
            }

            id = R.id.input_layout;
            TextInputLayout inputLayout = ViewBindings.findChildViewById(view, id);
            if (inputLayout == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(view, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.container;
            LinearLayout container = ViewBindings.findChildViewById(view, id);
            if (container == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the passed view is not a FrameLayout.
            return new DialogEditTagBinding((FrameLayout) view, editText, tagLayout, spinner, inputLayout, toolbar, container);
        }
        String missingId = view.getResources().getResourceName(id);
        // Example: if edit_text is found but flexbox is not, id holds R.id.flexbox and the message
        // ends with its full resource name in package:id/entry form.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public FrameLayout getRoot() {
        return rootLayout;
    }
}
