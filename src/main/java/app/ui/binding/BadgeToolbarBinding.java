/*
 * Holds typed references to a badge view, a scrolling text view and a toolbar found under a
 * ConstraintLayout root. bind is the only way to build it: it looks the three views up by id in a
 * fixed order, passes them to the private constructor when all are present, and otherwise throws
 * naming the missing id. getRoot then returns the same root view bind was given.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.BadgeView;
import io.legado.app.ui.widget.text.ScrollTextView;

public final class BadgeToolbarBinding implements ViewBinding {
    @NonNull
    public final BadgeView badgeView;

    @NonNull
    public final ScrollTextView scrollText;

    @NonNull
    public final Toolbar toolbar;

    private BadgeToolbarBinding(@NonNull ConstraintLayout rootView,
                                @NonNull BadgeView badgeView,
                                @NonNull ScrollTextView scrollText,
                                @NonNull Toolbar toolbar) {
        this.root = rootView;
        this.badgeView = badgeView;
        this.scrollText = scrollText;
        this.toolbar = toolbar;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static BadgeToolbarBinding bind(@NonNull View rootView) {
        // id always holds the id of the lookup in progress, so a null result falls through to the
        // throw with the right id; for example, a missing scroll_title leaves id at
        // R.id.scroll_title, and the toolbar is never searched.
        int id = R.id.badge_view;
        BadgeView badgeView = ViewBindings.findChildViewById(rootView, id);
        if (badgeView != null) {
            id = R.id.scroll_title;
            ScrollTextView scrollText = ViewBindings.findChildViewById(rootView, id);
            if (scrollText != null) {
                id = R.id.toolbar;
                Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                if (toolbar != null) {
                    // rootView must itself be a ConstraintLayout, or this cast throws
                    // ClassCastException even though every child was found.
                    return new BadgeToolbarBinding((ConstraintLayout) rootView, badgeView, scrollText, toolbar);
                }
            }
        }

        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private final ConstraintLayout root;
}
