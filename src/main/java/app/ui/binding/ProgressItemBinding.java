/*
 * Binds the progress_item layout to an icon, a progress bar and five text views under a
 * ConstraintLayout root. inflate builds the layout and calls bind. bind resolves each child by id
 * in turn and builds the binding only when all seven are found. The first id with no matching view
 * ends the search and is named in the thrown NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeProgressBar;

public final class ProgressItemBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final ThemeProgressBar progress;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView sizeText;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final TextView timeText;

    /**
     * Five parameters share the TextView type, and their order here (title, subtitle, time, size,
     * status) differs from the field order. bind must pass them in exactly this order, since a
     * swap would compile and bind the wrong views.
     */
    private ProgressItemBinding(@NonNull ConstraintLayout root, @NonNull ImageView icon,
                                @NonNull ThemeProgressBar progress, @NonNull TextView titleText,
                                @NonNull TextView subtitleText, @NonNull TextView timeText,
                                @NonNull TextView sizeText, @NonNull TextView statusText) {
        this.root = root;
        this.icon = icon;
        this.progress = progress;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.timeText = timeText;
        this.sizeText = sizeText;
        this.statusText = statusText;
    }

    @Override
    @NonNull 
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull 
    public static ProgressItemBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given for layout params only; attaching, if requested, happens through
        // addView, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.progress_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull 
    public static ProgressItemBinding bind(@NonNull View rootView) {
        int id;
        // Before each search the id is recorded, so a break always leaves the id of the view that
        // was not found. The seven lookups run icon, progress, title, subtitleText, timeText,
        // sizeText, info.
        missingId: {
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.progress;
            ThemeProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // titleText is found under R.id.title, not a titleText id.
            id = R.id.title;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.subtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.timeText;
            TextView timeText = ViewBindings.findChildViewById(rootView, id);
            if (timeText == null) {
                break missingId;
            }

            id = R.id.sizeText;
            TextView sizeText = ViewBindings.findChildViewById(rootView, id);
            if (sizeText == null) {
                break missingId;
            }

            // statusText is found under R.id.info.
            id = R.id.info;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            // Arguments are in constructor order, with statusText last even though it was looked
            // up as R.id.info. The cast needs a ConstraintLayout root.
            return new ProgressItemBinding((ConstraintLayout) rootView, icon, progress, titleText,
                    subtitleText, timeText, sizeText, statusText);
        }
        // If the subtitle view is absent, for example, id is R.id.subtitleText and the message
        // reports that resource's full name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
