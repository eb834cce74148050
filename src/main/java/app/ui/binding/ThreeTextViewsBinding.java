/*
 * Binds the three_text_views layout. inflate builds the tree and passes the root to bind, which
 * finds three TextViews by ID and stores them with the root LinearLayout. A binding exists only
 * when all three are found.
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

public final class ThreeTextViewsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * label1, label2 and label3 hold the views with IDs first_line, second_line and third_line.
     */
    @NonNull
    public final TextView label1;

    @NonNull
    public final TextView label2;

    @NonNull
    public final TextView label3;

    private ThreeTextViewsBinding(
            @NonNull final LinearLayout root,
            @NonNull final TextView label1,
            @NonNull final TextView label2,
            @NonNull final TextView label3) {
        this.root = root;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ThreeTextViewsBinding inflate(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot is false, so parent only supplies layout params.
        View view = layoutInflater.inflate(R.layout.three_text_views, parent, false);
        // When attachToParent is true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static ThreeTextViewsBinding bind(@NonNull final View rootView) {
        int id;
        // The first missing line breaks out with id set to its ID, which the exception then
        // names.
        missingId: {
            id = R.id.first_line;
            // The search covers rootView's descendants, not rootView itself.
            TextView label1 = ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                break missingId;
            }

            id = R.id.second_line;
            TextView label2 = ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }

            id = R.id.third_line;
            TextView label3 = ViewBindings.findChildViewById(rootView, id);
            if (label3 == null) {
                break missingId;
            }

            // The cast runs after all three lookups pass. A root other than a LinearLayout throws
            // ClassCastException.
            return new ThreeTextViewsBinding((LinearLayout) rootView, label1, label2, label3);
        }
        // For example, if only third_line is absent, the message names third_line.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
