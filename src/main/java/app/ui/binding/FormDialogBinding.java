/*
 * Holds typed references to a form dialog layout rooted in a FrameLayout: an enable check box,
 * eight AutoCompleteTextView inputs, eight TextInputLayout views, a hint TextView and a
 * LinearLayout for buttons. inflate and inflateWithParent build the form_dialog resource and hand
 * its root to bind, which resolves the nineteen child views by id in a fixed order. A missing
 * child stops binding with a NullPointerException naming that child, so a returned instance never
 * carries a null field. Callers reach the children through the public final fields and the root
 * through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.ui.widget.text.AutoCompleteTextView;
import io.legado.app.ui.widget.text.TextInputLayout;

public final class FormDialogBinding implements ViewBinding {
    private final FrameLayout rootLayout;
    /**
     * enableCheckBox is the first view looked up, so a layout missing it fails before any input is
     * checked.
     */
    public final ThemeCheckBox enableCheckBox;
    /**
     * inputOne to inputEight are bound from ids input_one to input_eight, searched in that numeric
     * order.
     */
    public final AutoCompleteTextView inputOne;
    public final AutoCompleteTextView inputTwo;
    public final AutoCompleteTextView inputThree;
    public final AutoCompleteTextView inputFour;
    public final AutoCompleteTextView inputFive;
    public final AutoCompleteTextView inputSix;
    public final AutoCompleteTextView inputSeven;
    public final AutoCompleteTextView inputEight;
    /**
     * layoutOne to layoutEight come from ids input_layout_one to input_layout_eight and are looked
     * up only after all eight inputs were found.
     */
    public final TextInputLayout layoutOne;
    public final TextInputLayout layoutTwo;
    public final TextInputLayout layoutThree;
    public final TextInputLayout layoutFour;
    public final TextInputLayout layoutFive;
    public final TextInputLayout layoutSix;
    public final TextInputLayout layoutSeven;
    public final TextInputLayout layoutEight;
    public final TextView hintText;
    /**
     * buttonContainer is bound from the container_layout id, not from an id matching its field
     * name, so a change to that id in the layout must be mirrored in bind.
     */
    public final LinearLayout buttonContainer;

    private FormDialogBinding(FrameLayout rootLayout, ThemeCheckBox enableCheckBox, AutoCompleteTextView inputOne, AutoCompleteTextView inputTwo, AutoCompleteTextView inputThree,
            AutoCompleteTextView inputFour, AutoCompleteTextView inputFive, AutoCompleteTextView inputSix, AutoCompleteTextView inputSeven,
            AutoCompleteTextView inputEight, TextInputLayout layoutOne, TextInputLayout layoutTwo, TextInputLayout layoutThree, TextInputLayout layoutFour,
            TextInputLayout layoutFive, TextInputLayout layoutSix, TextInputLayout layoutSeven, TextInputLayout layoutEight, TextView hintText, LinearLayout buttonContainer) {
        this.rootLayout = rootLayout;
        this.enableCheckBox = enableCheckBox;
        this.inputOne = inputOne;
        this.inputTwo = inputTwo;
        this.inputThree = inputThree;
        this.inputFour = inputFour;
        this.inputFive = inputFive;
        this.inputSix = inputSix;
        this.inputSeven = inputSeven;
        this.inputEight = inputEight;
        this.layoutOne = layoutOne;
        this.layoutTwo = layoutTwo;
        this.layoutThree = layoutThree;
        this.layoutFour = layoutFour;
        this.layoutFive = layoutFive;
        this.layoutSix = layoutSix;
        this.layoutSeven = layoutSeven;
        this.layoutEight = layoutEight;
        this.hintText = hintText;
        this.buttonContainer = buttonContainer;
    }

    /**
     * Lookups run in the order check box, eight inputs, eight layouts, hint, container; each step
     * assigns id before searching so the throw below can report it. For example, with
     * input_layout_three absent, the first eleven lookups succeed, the twelfth returns null, and
     * the message cites input_layout_three while hint_text and container_layout are never
     * searched.
     */
    public static FormDialogBinding bind(View view) {
        int id = io.legado.app.R.id.enable_check_box;
        ThemeCheckBox enableCheckBox = ViewBindings.findChildViewById(view, id);
        if (enableCheckBox != null) {
            id = io.legado.app.R.id.input_one;
            AutoCompleteTextView inputOne = ViewBindings.findChildViewById(view, id);
            if (inputOne != null) {
                id = io.legado.app.R.id.input_two;
                AutoCompleteTextView inputTwo = ViewBindings.findChildViewById(view, id);
                if (inputTwo != null) {
                    id = io.legado.app.R.id.input_three;
                    AutoCompleteTextView inputThree = ViewBindings.findChildViewById(view, id);
                    if (inputThree != null) {
                        id = io.legado.app.R.id.input_four;
                        AutoCompleteTextView inputFour = ViewBindings.findChildViewById(view, id);
                        if (inputFour != null) {
                            id = io.legado.app.R.id.input_five;
                            AutoCompleteTextView inputFive = ViewBindings.findChildViewById(view, id);
                            if (inputFive != null) {
                                id = io.legado.app.R.id.input_six;
                                AutoCompleteTextView inputSix = ViewBindings.findChildViewById(view, id);
                                if (inputSix != null) {
                                    id = io.legado.app.R.id.input_seven;
                                    AutoCompleteTextView inputSeven = ViewBindings.findChildViewById(view, id);
                                    if (inputSeven != null) {
                                        id = io.legado.app.R.id.input_eight;
                                        AutoCompleteTextView inputEight = ViewBindings.findChildViewById(view, id);
                                        if (inputEight != null) {
                                            id = io.legado.app.R.id.input_layout_one;
                                            TextInputLayout layoutOne = ViewBindings.findChildViewById(view, id);
                                            if (layoutOne != null) {
                                                id = io.legado.app.R.id.input_layout_two;
                                                TextInputLayout layoutTwo = ViewBindings.findChildViewById(view, id);
                                                if (layoutTwo != null) {
                                                    id = io.legado.app.R.id.input_layout_three;
                                                    TextInputLayout layoutThree = ViewBindings.findChildViewById(view, id);
                                                    if (layoutThree != null) {
                                                        id = io.legado.app.R.id.input_layout_four;
                                                        TextInputLayout layoutFour = ViewBindings.findChildViewById(view, id);
                                                        if (layoutFour != null) {
                                                            id = io.legado.app.R.id.input_layout_five;
                                                            TextInputLayout layoutFive = ViewBindings.findChildViewById(view, id);
                                                            if (layoutFive != null) {
                                                                id = io.legado.app.R.id.input_layout_six;
                                                                TextInputLayout layoutSix = ViewBindings.findChildViewById(view, id);
                                                                if (layoutSix != null) {
                                                                    id = io.legado.app.R.id.input_layout_seven;
                                                                    TextInputLayout layoutSeven = ViewBindings.findChildViewById(view, id);
                                                                    if (layoutSeven != null) {
                                                                        id = io.legado.app.R.id.input_layout_eight;
                                                                        TextInputLayout layoutEight = ViewBindings.findChildViewById(view, id);
                                                                        if (layoutEight != null) {
                                                                            id = io.legado.app.R.id.hint_text;
                                                                            // hint_text is searched only after all sixteen input
                                                                            // and layout views were found.
                                                                            TextView hintText = ViewBindings.findChildViewById(view, id);
                                                                            if (hintText != null) {
                                                                                id = io.legado.app.R.id.container_layout;
                                                                                LinearLayout buttonContainer = ViewBindings.findChildViewById(view, id);
                                                                                if (buttonContainer != null) {
                                                                                    // Reached only with all nineteen children non-null;
                                                                                    // the root is cast to FrameLayout, so a layout whose
                                                                                    // top element is some other type throws
                                                                                    // ClassCastException even though every child was
                                                                                    // found.
                                                                                    return new FormDialogBinding((FrameLayout) view, enableCheckBox, inputOne, inputTwo, inputThree,
                                                                                            inputFour, inputFive, inputSix, inputSeven, inputEight, layoutOne, layoutTwo, layoutThree,
                                                                                            layoutFour, layoutFive, layoutSix, layoutSeven, layoutEight, hintText, buttonContainer);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs only after a failed check; id holds that failed lookup, and getResourceName turns
        // it into the package:type/entry form used in the message.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Inflates without a parent and without attaching, so the returned root belongs to no
     * ViewGroup until the caller adds it.
     */
    public static FormDialogBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    public static FormDialogBinding inflateWithParent(LayoutInflater inflater, ViewGroup group, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout parameters for the root;
        // attaching is left to the check below, which needs group non-null when attachToParent is
        // true, and bind then runs on the detached or newly added root.
        View view = inflater.inflate(io.legado.app.R.layout.form_dialog, group, false);
        if (attachToParent) {
            group.addView(view);
        }
        return bind(view);
    }

    @Override
    public FrameLayout getRoot() {
        // Returns the same FrameLayout object that bind received and cast.
        return rootLayout;
    }
}
