/*
 * Binds the checkable_switch_item layout. inflate builds the view tree and hands its root to bind,
 * which looks up nine child views by ID and stores them in final fields next to the root
 * ConstraintLayout. A binding object is created only after every lookup has succeeded, so callers
 * can read any field without a null check. bind also accepts a view inflated elsewhere, provided
 * it has the same IDs and a ConstraintLayout root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeProgressBar;
import io.legado.app.lib.theme.view.ThemeSwitch;
import io.legado.app.ui.widget.image.CircleImageView;
import io.legado.app.ui.widget.text.AccentTextView;

/**
 * Holds fixed references. Every field is set once in the private constructor, and the constructor
 * is reached only from bind.
 */
public final class CheckableSwitchItemBinding implements ViewBinding {
    /**
     * Top view of the layout, returned by getRoot. bind gets it by casting rootView.
     */
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final Barrier barrier;

    @NonNull
    public final ThemeCheckBox checkBox;

    /**
     * Holds the view whose ID is item_text.
     */
    @NonNull
    public final TextView text;

    @NonNull
    public final AppCompatImageView icon;

    @NonNull
    public final CircleImageView avatar;

    @NonNull
    public final AppCompatImageView arrow;

    @NonNull
    public final ThemeProgressBar progress;

    @NonNull
    public final ThemeSwitch toggle;

    /**
     * Holds the view whose ID is summary.
     */
    @NonNull
    public final AccentTextView subtitle;

    /**
     * Private, so an instance can be created only by bind once all lookups have passed. The
     * constructor stores the references without checking them.
     */
    private CheckableSwitchItemBinding(
            @NonNull final ConstraintLayout root,
            @NonNull final Barrier barrier,
            @NonNull final ThemeCheckBox checkBox,
            @NonNull final TextView text,
            @NonNull final AppCompatImageView icon,
            @NonNull final CircleImageView avatar,
            @NonNull final AppCompatImageView arrow,
            @NonNull final ThemeProgressBar progress,
            @NonNull final ThemeSwitch toggle,
            @NonNull final AccentTextView subtitle) {
        this.root = root;
        this.barrier = barrier;
        this.checkBox = checkBox;
        this.text = text;
        this.icon = icon;
        this.avatar = avatar;
        this.arrow = arrow;
        this.progress = progress;
        this.toggle = toggle;
        this.subtitle = subtitle;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static CheckableSwitchItemBinding inflate(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // parent is passed so the inflater can create layout params that match it. attachToRoot is
        // false, so the view is not added yet and inflate returns the layout's own root rather
        // than parent.
        View view = layoutInflater.inflate(R.layout.checkable_switch_item, parent, false);
        // When attachToParent is true, parent must not be null, or addView throws
        // NullPointerException. Adding the view here keeps the returned view the layout root
        // whether or not it is attached.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static CheckableSwitchItemBinding bind(@NonNull final View rootView) {
        int id;
        // Lookups run in declaration order. The first null breaks out, and id still holds that ID
        // for the error message.
        missingId: {
            id = R.id.barrier;
            // findChildViewById searches the subtrees under rootView's children, so rootView
            // itself never matches. When an ID appears more than once, the first match in child
            // order is used.
            Barrier barrier = ViewBindings.findChildViewById(rootView, id);
            if (barrier == null) {
                break missingId;
            }

            id = R.id.check_box;
            ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = R.id.item_text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            id = R.id.icon;
            AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.avatar;
            CircleImageView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.arrow;
            AppCompatImageView arrow = ViewBindings.findChildViewById(rootView, id);
            if (arrow == null) {
                break missingId;
            }

            id = R.id.progress;
            ThemeProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.toggle;
            ThemeSwitch toggle = ViewBindings.findChildViewById(rootView, id);
            if (toggle == null) {
                break missingId;
            }

            id = R.id.summary;
            AccentTextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            // The cast runs only after all nine lookups have succeeded. A root that is not a
            // ConstraintLayout throws ClassCastException here instead of the missing-view error.
            return new CheckableSwitchItemBinding((ConstraintLayout) rootView, barrier, checkBox, text, icon, avatar, arrow, progress, toggle, subtitle);
        }
        // Reached only when a view is missing. The resource name of id goes into the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
