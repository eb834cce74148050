/*
 * Wraps an already inflated view that has a LinearLayout root. There is no inflate method, so
 * callers inflate the view themselves and pass it to bind. bind finds two RecyclerViews, a Toolbar
 * and two text views by ID and builds the binding only when every one is present.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.AccentBgTextView;

public final class RecyclerToolbarAccentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    /**
     * Holds the view whose ID is first_list.
     */
    @NonNull
    public final RecyclerView list;

    /**
     * Holds the view whose ID is second_list.
     */
    @NonNull
    public final RecyclerView secondaryList;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Holds the view whose ID is caption_text.
     */
    @NonNull
    public final TextView titleText;

    @NonNull
    public final AccentBgTextView accentText;

    private RecyclerToolbarAccentBinding(
            @NonNull final LinearLayout root,
            @NonNull final RecyclerView list,
            @NonNull final RecyclerView secondaryList,
            @NonNull final Toolbar toolbar,
            @NonNull final TextView titleText,
            @NonNull final AccentBgTextView accentText) {
        this.root = root;
        this.list = list;
        this.secondaryList = secondaryList;
        this.toolbar = toolbar;
        this.titleText = titleText;
        this.accentText = accentText;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static RecyclerToolbarAccentBinding bind(@NonNull final View rootView) {
        int id;
        // Lookups run in field order and stop at the first missing ID, which id then names in the
        // exception.
        missingId: {
            id = R.id.first_list;
            // findChildViewById searches the subtrees under rootView's children and never matches
            // rootView itself.
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.second_list;
            RecyclerView secondaryList = ViewBindings.findChildViewById(rootView, id);
            if (secondaryList == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.caption_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.accent_text;
            AccentBgTextView accentText = ViewBindings.findChildViewById(rootView, id);
            if (accentText == null) {
                break missingId;
            }

            // The LinearLayout cast happens only after all five lookups pass, so a wrong root type
            // throws ClassCastException rather than the missing-view error.
            return new RecyclerToolbarAccentBinding((LinearLayout) rootView, list, secondaryList, toolbar, titleText, accentText);
        }
        // Reached only by a break. The message gives getResourceName of id in package:type/entry
        // form. For example, a missing toolbar is reported as its id entry.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
