/*
 * Wraps an inflated book-cover layout and keeps typed references to its badge, cover image,
 * loading spinner, title text and divider, so callers reach these views without repeated lookups.
 * inflate builds the book_cover resource and hands the root to bind, which resolves each child by
 * id in a fixed order and stops at the first one that is absent. The root view is stored twice, as
 * the binding root and as contentLayout, so getRoot and contentLayout name the same
 * ConstraintLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.BadgeView;

public final class BookCoverBinding implements ViewBinding {
    private final ConstraintLayout rootLayout;
    public final BadgeView badgeView;
    public final ConstraintLayout contentLayout;
    public final CoverImageView coverImage;
    public final RotateLoading loadingView;
    public final TextView titleText;
    public final View divider;

    private BookCoverBinding(ConstraintLayout rootLayout, BadgeView badgeView, ConstraintLayout contentLayout, CoverImageView coverImage, RotateLoading loadingView, TextView titleText,
            View divider) {
        this.rootLayout = rootLayout;
        this.badgeView = badgeView;
        this.contentLayout = contentLayout;
        this.coverImage = coverImage;
        this.loadingView = loadingView;
        this.titleText = titleText;
        this.divider = divider;
    }

    /**
     * Each lookup first stores its id in id, so when a check fails the throw below reports exactly
     * the missing view. For example, if the cover_image child is absent, the message names
     * cover_image and rotate_loading, text_field and divider_view are never searched. The root
     * must be a ConstraintLayout, or the cast throws ClassCastException.
     */
    public static BookCoverBinding bind(View view) {
        int id = io.legado.app.R.id.badge_view;
        BadgeView badgeView = ViewBindings.findChildViewById(view, id);
        if (badgeView != null) {
            // The root view also serves as the content layout
            ConstraintLayout contentLayout = (ConstraintLayout) view;
            id = io.legado.app.R.id.cover_image;
            CoverImageView coverImage = ViewBindings.findChildViewById(view, id);
            if (coverImage != null) {
                id = io.legado.app.R.id.rotate_loading;
                RotateLoading loadingView = ViewBindings.findChildViewById(view, id);
                if (loadingView != null) {
                    id = io.legado.app.R.id.text_field;
                    TextView titleText = ViewBindings.findChildViewById(view, id);
                    if (titleText != null) {
                        id = io.legado.app.R.id.divider_view;
                        View divider = ViewBindings.findChildViewById(view, id);
                        if (divider != null) {
                            return new BookCoverBinding(contentLayout, badgeView, contentLayout, coverImage, loadingView, titleText, divider);
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static BookCoverBinding inflate(LayoutInflater inflater, ViewGroup group, boolean attachToParent) {
        // Passing group lets the inflater build layout parameters from the parent, while false
        // keeps the view detached; the view is added by hand only on request, so group must be
        // non-null when attachToParent is true.
        View view = inflater.inflate(io.legado.app.R.layout.book_cover, group, false);
        if (attachToParent) {
            group.addView(view);
        }
        return bind(view);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
