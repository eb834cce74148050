/*
 * Binds a form row layout, view_edit_form, with two ThemeEditText fields and three text views to
 * typed fields. inflate creates the layout and passes its root to bind. bind casts the root to
 * LinearLayout first, then resolves the five children in a fixed order, and either builds the
 * binding or throws with the resource name of the first child it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;

public final class EditFormBinding2 implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Holds the same LinearLayout as rootView, because bind passes the root for both constructor
     * arguments.
     */
    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final TextView labelText;

    @NonNull
    public final ThemeEditText nameEdit;

    @NonNull
    public final ThemeEditText valueEdit;

    @NonNull
    public final TextView unitText;

    private EditFormBinding2(
            @NonNull LinearLayout linearLayout,
            @NonNull LinearLayout linearLayout2,
            @NonNull ThemeEditText themeEditText,
            @NonNull ThemeEditText themeEditText2,
            @NonNull TextView textView,
            @NonNull TextView textView2,
            @NonNull TextView textView3) {
        this.rootView = linearLayout;
        this.contentLayout = linearLayout2;
        this.nameEdit = themeEditText;
        this.valueEdit = themeEditText2;
        this.labelText = textView;
        this.hintText = textView2;
        this.unitText = textView3;
    }

    @NonNull
    public static EditFormBinding2 bind(@NonNull View view) {
        // The cast comes before any lookup here, unlike most other bindings. A root of the wrong
        // type therefore fails with ClassCastException even if every child is present.
        LinearLayout linearLayout = (LinearLayout) view;
        // Each assignment to id comes just before its lookup. On failure, the message names that
        // view. For example, a layout that has name_edit but lacks value_edit reports
        // R.id.value_edit.
        int id = R.id.name_edit;
        ThemeEditText themeEditText = ViewBindings.findChildViewById(view, id);
        if (themeEditText != null) {
            id = R.id.value_edit;
            ThemeEditText themeEditText2 = ViewBindings.findChildViewById(view, id);
            if (themeEditText2 != null) {
                id = R.id.label_text;
                TextView textView = ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    id = R.id.hint_text;
                    TextView textView2 = ViewBindings.findChildViewById(view, id);
                    if (textView2 != null) {
                        id = R.id.unit_text;
                        TextView textView3 = ViewBindings.findChildViewById(view, id);
                        if (textView3 != null) {
                            // The first two arguments are the same object and fill rootView and
                            // contentLayout. The TextViews follow in label, hint, unit order to
                            // match the constructor parameters.
                            return new EditFormBinding2(linearLayout,
                                    linearLayout,
                                    themeEditText,
                                    themeEditText2,
                                    textView,
                                    textView2,
                                    textView3);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @NonNull
    public static EditFormBinding2 inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static EditFormBinding2 inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Passing the parent with attach set to false yields correct LayoutParams while still
        // returning the form root for bind.
        View root = layoutInflater.inflate(R.layout.view_edit_form, viewGroup, false);
        // viewGroup must be non-null when attachToParent is true, otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
