/*
 * Wraps an already inflated view with a FrameLayout root. There is no inflate method. bind finds a
 * toolbar and three ThemeEditText fields by ID, and returns a binding only when all four are
 * present.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;

public final class ThemeEditTextsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout root;

    @NonNull
    public final Toolbar toolbar;

    /**
     * firstEdit, secondEdit and thirdEdit hold the views with IDs first_edit, second_edit and
     * third_edit.
     */
    @NonNull
    public final ThemeEditText firstEdit;

    @NonNull
    public final ThemeEditText secondEdit;

    @NonNull
    public final ThemeEditText thirdEdit;

    private ThemeEditTextsBinding(
            @NonNull final FrameLayout root,
            @NonNull final Toolbar toolbar,
            @NonNull final ThemeEditText firstEdit,
            @NonNull final ThemeEditText secondEdit,
            @NonNull final ThemeEditText thirdEdit) {
        this.root = root;
        this.toolbar = toolbar;
        this.firstEdit = firstEdit;
        this.secondEdit = secondEdit;
        this.thirdEdit = thirdEdit;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static ThemeEditTextsBinding bind(@NonNull final View rootView) {
        int id;
        // Any null lookup breaks out to the throw, leaving id set to the ID that was not found.
        // Checking stops at the first miss.
        missingId: {
            id = R.id.toolbar;
            // findChildViewById searches the subtrees under rootView's children and never matches
            // rootView itself.
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.first_edit;
            ThemeEditText firstEdit = ViewBindings.findChildViewById(rootView, id);
            if (firstEdit == null) {
                break missingId;
            }

            id = R.id.second_edit;
            ThemeEditText secondEdit = ViewBindings.findChildViewById(rootView, id);
            if (secondEdit == null) {
                // For example, a missing second_edit leaves id set to second_edit, and third_edit
                // is never looked up.
                break missingId;
            }

            id = R.id.third_edit;
            ThemeEditText thirdEdit = ViewBindings.findChildViewById(rootView, id);
            if (thirdEdit == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed. A root that is not a FrameLayout throws
            // ClassCastException.
            return new ThemeEditTextsBinding((FrameLayout) rootView, toolbar, firstEdit, secondEdit, thirdEdit);
        }
        // The message gives the resource name of the ID held in id.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
