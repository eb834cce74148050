/*
 * Binds the edit_pair layout: two EditText fields, found by the pairNameEdit and pairValueEdit
 * ids, and the LinearLayout root, which is exposed both as container and through getRoot. inflate
 * hands the inflated root to bind, which throws on a missing field before it builds the holder.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class EditPairBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final EditText nameEdit;
    public final EditText valueEdit;
    /**
     * Refers to the same object as rootView; findChildViewById searches only below the root, so
     * the root is taken directly instead of being looked up.
     */
    public final LinearLayout container;

    private EditPairBinding(LinearLayout rootView, EditText nameEdit, EditText valueEdit,
            LinearLayout container) {
        this.rootView = rootView;
        this.nameEdit = nameEdit;
        this.valueEdit = valueEdit;
        this.container = container;
    }

    public static EditPairBinding bind(View rootView) {
        int nameId = io.legado.app.R.id.pairNameEdit;
        EditText name = ViewBindings.findChildViewById(rootView, nameId);
        if (name == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(nameId));
        }

        int valueId = io.legado.app.R.id.pairValueEdit;
        EditText value = ViewBindings.findChildViewById(rootView, valueId);
        if (value == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(valueId));
        }

        // the root layout doubles as the container
        return new EditPairBinding((LinearLayout) rootView, name, value, (LinearLayout) rootView);
    }

    public static EditPairBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static EditPairBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout root; a true attachToParent
        // with a null parent fails at addView.
        View rootView = inflater.inflate(io.legado.app.R.layout.edit_pair, parent, false);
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
