/*
 * Binds the six_text_views layout. inflate builds the tree and passes the root to bind, which
 * finds six TextViews by ID and stores them as label1 to label6 with the root ConstraintLayout. A
 * binding is returned only when all six are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class SixTextViewsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    /**
     * label1 to label6 hold the views with IDs first_label to sixth_label, in the same order.
     */
    @NonNull
    public final TextView label1;

    @NonNull
    public final TextView label2;

    @NonNull
    public final TextView label3;

    @NonNull
    public final TextView label4;

    @NonNull
    public final TextView label5;

    @NonNull
    public final TextView label6;

    private SixTextViewsBinding(
            @NonNull final ConstraintLayout root,
            @NonNull final TextView label1,
            @NonNull final TextView label2,
            @NonNull final TextView label3,
            @NonNull final TextView label4,
            @NonNull final TextView label5,
            @NonNull final TextView label6) {
        this.root = root;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static SixTextViewsBinding inflate(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // parent shapes the root's layout params only. Attaching is decided on the next line.
        View view = layoutInflater.inflate(R.layout.six_text_views, parent, false);
        // attachToParent true requires a non-null parent, or addView throws NullPointerException.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static SixTextViewsBinding bind(@NonNull final View rootView) {
        int id;
        // The first missing label breaks out of the block and id names it in the exception. When
        // several are missing, only the earliest in this order is reported.
        missingId: {
            id = R.id.first_label;
            // findChildViewById looks only below rootView's children, so a root carrying
            // first_label does not count.
            TextView label1 = ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                // For example, if fourth_label and sixth_label are both absent, lookups one to
                // three pass, id becomes fourth_label, and sixth_label is never checked.
                break missingId;
            }

            id = R.id.second_label;
            TextView label2 = ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }

            id = R.id.third_label;
            TextView label3 = ViewBindings.findChildViewById(rootView, id);
            if (label3 == null) {
                break missingId;
            }

            id = R.id.fourth_label;
            TextView label4 = ViewBindings.findChildViewById(rootView, id);
            if (label4 == null) {
                break missingId;
            }

            id = R.id.fifth_label;
            TextView label5 = ViewBindings.findChildViewById(rootView, id);
            if (label5 == null) {
                break missingId;
            }

            id = R.id.sixth_label;
            TextView label6 = ViewBindings.findChildViewById(rootView, id);
            if (label6 == null) {
                break missingId;
            }

            // The cast runs only after all six lookups pass. A root other than a ConstraintLayout
            // throws ClassCastException.
            return new SixTextViewsBinding((ConstraintLayout) rootView, label1, label2, label3, label4, label5, label6);
        }
        // getResourceName turns id into a package:type/entry name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
