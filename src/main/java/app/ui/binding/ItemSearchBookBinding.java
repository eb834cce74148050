/*
 * Binds a search result row whose ConstraintLayout root contains a badge, a framed cover with
 * icons and a loading spinner, four text views and a divider. inflate creates item_search_book,
 * optionally adds it to a parent and passes the root to bind. bind resolves eleven children by ID
 * in a fixed order and throws a NullPointerException naming the first that is absent. Unlike the
 * other fields, contentLayout is not looked up by ID but is the root view itself, so contentLayout
 * and getRoot() return the same object and changes through either affect both.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.BadgeView;

public final class ItemSearchBookBinding implements ViewBinding {

    private final ConstraintLayout rootLayout;

    public final BadgeView badge;

    /**
     * Holds the same instance as rootLayout, set from the cast root in bind.
     */
    public final ConstraintLayout contentLayout;

    public final FrameLayout frame;

    public final AppCompatImageView icon;

    public final CoverImageView cover;

    public final AppCompatImageView actionIcon;

    public final AppCompatImageView statusIcon;

    public final RotateLoading loading;

    public final TextView titleText;

    public final TextView authorText;

    public final TextView infoText;

    public final TextView statusText;

    public final View divider;

    private ItemSearchBookBinding(ConstraintLayout rootLayout, BadgeView badge, ConstraintLayout contentLayout, FrameLayout frame,
            AppCompatImageView icon, CoverImageView cover, AppCompatImageView actionIcon,
            AppCompatImageView statusIcon, RotateLoading loading, TextView titleText,
            TextView authorText, TextView infoText, TextView statusText, View divider) {
        this.rootLayout = rootLayout;
        this.badge = badge;
        this.contentLayout = contentLayout;
        this.frame = frame;
        this.icon = icon;
        this.cover = cover;
        this.actionIcon = actionIcon;
        this.statusIcon = statusIcon;
        this.loading = loading;
        this.titleText = titleText;
        this.authorText = authorText;
        this.infoText = infoText;
        this.statusText = statusText;
        this.divider = divider;
    }

    public static ItemSearchBookBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.badge;
            BadgeView badge = ViewBindings.findChildViewById(view, id);
            if (badge == null) {
                break missingId;
            }

            // The root is cast here rather than searched for, so no ID check guards it. A root of
            // another type throws ClassCastException at this line, after badge is found but before
            // frame is looked up.
            ConstraintLayout contentLayout = (ConstraintLayout) view;

            id = R.id.frame;
            FrameLayout frame = ViewBindings.findChildViewById(view, id);
            if (frame == null) {
                break missingId;
            }

            id = R.id.icon;
            AppCompatImageView icon = ViewBindings.findChildViewById(view, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.cover;
            CoverImageView cover = ViewBindings.findChildViewById(view, id);
            if (cover == null) {
                break missingId;
            }

            id = R.id.action_icon;
            AppCompatImageView actionIcon = ViewBindings.findChildViewById(view, id);
            if (actionIcon == null) {
                break missingId;
            }

            id = R.id.status_icon;
            AppCompatImageView statusIcon = ViewBindings.findChildViewById(view, id);
            if (statusIcon == null) {
                break missingId;
            }

            id = R.id.rotate_loading;
            RotateLoading loading = ViewBindings.findChildViewById(view, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView titleText = ViewBindings.findChildViewById(view, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.desc_text;
            // authorText is filled from desc_text, and infoText below from info_text.
            TextView authorText = ViewBindings.findChildViewById(view, id);
            if (authorText == null) {
                break missingId;
            }

            id = R.id.info_text;
            TextView infoText = ViewBindings.findChildViewById(view, id);
            if (infoText == null) {
                break missingId;
            }

            id = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(view, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.divider;
            // Typed as plain View, so any view carrying the divider ID satisfies the lookup.
            View divider = ViewBindings.findChildViewById(view, id);
            if (divider == null) {
                break missingId;
            }

            // The root is cast a second time for rootLayout; both casts yield the same object.
            return new ItemSearchBookBinding((ConstraintLayout) view, badge, contentLayout, frame, icon, cover, actionIcon, statusIcon, loading, titleText, authorText, infoText, statusText, divider);
        }
        String missingId = view.getResources().getResourceName(id);
        // Example: with badge present and frame absent, id still holds R.id.frame, so the message
        // names frame rather than badge.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ItemSearchBookBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater build layout params for it. Attaching by hand
        // afterwards keeps bind working on the row root, and a null parent with attachToParent
        // true throws at addView.
        View root = inflater.inflate(R.layout.item_search_book, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
