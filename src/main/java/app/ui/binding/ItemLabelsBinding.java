/*
 * Binds the item_labels layout to eight typed view fields held with its ConstraintLayout root.
 * inflate builds the layout and hands the root to bind. bind finds the children one id at a time,
 * in a fixed order, and passes them to the private constructor in that same order. The first id
 * that is not found stops the search and is reported in a NullPointerException; otherwise the
 * binding is complete and immutable.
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
import io.legado.app.ui.widget.LabelsBar;
import io.legado.app.ui.widget.image.CircleImageView;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.BadgeView;
import io.legado.app.ui.widget.text.MultilineTextView;

public final class ItemLabelsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final TextView author;

    @NonNull
    public final BadgeView badge;

    @NonNull
    public final CircleImageView avatar;

    @NonNull
    public final CoverImageView cover;

    @NonNull
    public final LabelsBar labels;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView date;

    @NonNull
    public final MultilineTextView intro;



    /**
     * Parameters follow the lookup order in bind, not the order of the fields. title, author and
     * date are all TextView, so a swap of two of them in the call below would still compile but
     * would wire the wrong views.
     */
    private ItemLabelsBinding(@NonNull ConstraintLayout root, @NonNull BadgeView badge,
                              @NonNull CoverImageView cover, @NonNull CircleImageView avatar,
                              @NonNull LabelsBar labels, @NonNull TextView title,
                              @NonNull MultilineTextView intro, @NonNull TextView author,
                              @NonNull TextView date) {
        this.root = root;
        this.author = author;
        this.badge = badge;
        this.avatar = avatar;
        this.cover = cover;
        this.labels = labels;
        this.title = title;
        this.date = date;
        this.intro = intro;
    }

    @Override
    @NonNull 
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull 
    public static ItemLabelsBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so that the root gets layout params from it; attachToRoot
        // stays false and any attaching is done by addView below.
        View root = inflater.inflate(R.layout.item_labels, parent, false);
        if (attachToParent) {
            // This needs a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull 
    public static ItemLabelsBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup. A null result breaks out of the block, leaving id naming
        // the first absent view. Later lookups are then skipped, so only one absent view is
        // reported even when several are absent.
        missingId: {
 
            id = R.id.badge;
            BadgeView badge = ViewBindings.findChildViewById(rootView, id);
            if (badge == null) {
                break missingId;
            }

            id = R.id.cover;
            CoverImageView cover = ViewBindings.findChildViewById(rootView, id);
            if (cover == null) {
                break missingId;
            }

            id = R.id.avatar;
            CircleImageView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.labels;
            LabelsBar labels = ViewBindings.findChildViewById(rootView, id);
            if (labels == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.intro;
            MultilineTextView intro = ViewBindings.findChildViewById(rootView, id);
            if (intro == null) {
                break missingId;
            }

            id = R.id.author;
            TextView author = ViewBindings.findChildViewById(rootView, id);
            if (author == null) {
                break missingId;
            }

            id = R.id.info;
            // The date field is looked up under R.id.info.
            TextView date = ViewBindings.findChildViewById(rootView, id);
            if (date == null) {
                break missingId;
            }

            // The argument order must match the constructor: badge, cover, avatar, labels, title,
            // intro, author, date. The cast throws ClassCastException if the root is not a
            // ConstraintLayout.
            return new ItemLabelsBinding((ConstraintLayout) rootView, badge, cover, avatar, labels,
                    title, intro, author, date);
        }
        // If cover is absent, for example, id is R.id.cover here and the message names that
        // resource in full.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
