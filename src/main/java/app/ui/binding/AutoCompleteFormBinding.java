/*
 * Wraps an inflated auto_complete_form layout in one object with typed references to its two
 * autocomplete text views and two input layouts. Both inflate and inflateAndAttach end in bind,
 * which looks up each required child by id. It then either builds the binding or throws, naming
 * the first id it could not find. The constructor is private, so bind is the only way to get an
 * instance, and every public field is non-null once one exists.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import io.legado.app.R;
import io.legado.app.ui.widget.text.AutoCompleteTextView;
import io.legado.app.ui.widget.text.TextInputLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AutoCompleteFormBinding implements ViewBinding {
    private final NestedScrollView root;

    public final AutoCompleteTextView inputOne;

    public final AutoCompleteTextView inputTwo;

    public final TextInputLayout inputLayoutOne;

    public final TextInputLayout inputLayoutTwo;

    private AutoCompleteFormBinding(
            NestedScrollView root,
            AutoCompleteTextView inputOne, AutoCompleteTextView inputTwo,
            TextInputLayout inputLayoutOne, TextInputLayout inputLayoutTwo) {
        this.root = root;
        this.inputOne = inputOne;
        this.inputTwo = inputTwo;
        this.inputLayoutOne = inputLayoutOne;
        this.inputLayoutTwo = inputLayoutTwo;
    }

    @Override
    public NestedScrollView getRoot() {
        return root;
    }

    /**
     * Passes no parent, so the inflater has no container to build layout params for and nothing is
     * attached. The caller must add getRoot() to a view hierarchy itself.
     */
    public static AutoCompleteFormBinding inflate(LayoutInflater inflater) {
        return inflateAndAttach(inflater, null, false);
    }

    public static AutoCompleteFormBinding inflateAndAttach(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Passing parent while forcing attachToRoot to false lets the inflater build layout params
        // for that parent without adding the view. The addView below does the attaching. If
        // attachToParent is true, parent must be non-null or addView throws.
        View rootView = inflater.inflate(R.layout.auto_complete_form, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static AutoCompleteFormBinding bind(View rootView) {
        // Holds the id of the lookup in progress. After a break it still names the view that was
        // absent, and the message below reports it.
        int id;
        // A null lookup breaks out of this labeled block and skips the constructor call. Lookups
        // run in field order, so when several views are absent only the first is reported. For
        // example, with input_one present and input_two absent, the message names input_two.
        missingId: {
            id = R.id.auto_complete_form_input_one;
            AutoCompleteTextView inputOne = ViewBindings.findChildViewById(rootView, id);
            if (inputOne == null) {
                break missingId;
            }
            id = R.id.auto_complete_form_input_two;
            AutoCompleteTextView inputTwo = ViewBindings.findChildViewById(rootView, id);
            if (inputTwo == null) {
                break missingId;
            }
            id = R.id.auto_complete_form_input_layout_one;
            TextInputLayout inputLayoutOne = ViewBindings.findChildViewById(rootView, id);
            if (inputLayoutOne == null) {
                break missingId;
            }
            id = R.id.auto_complete_form_input_layout_two;
            TextInputLayout inputLayoutTwo = ViewBindings.findChildViewById(rootView, id);
            if (inputLayoutTwo == null) {
                break missingId;
            }

            // The unchecked cast means a layout whose top element is not a NestedScrollView fails
            // here with ClassCastException.
            return new AutoCompleteFormBinding(
                    (NestedScrollView) rootView,
                    inputOne,
                    inputTwo,
                    inputLayoutOne,
                    inputLayoutTwo);
        }
        // getResourceName turns the numeric id into its readable resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
