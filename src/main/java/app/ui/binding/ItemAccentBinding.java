/*
 * Binds the item_accent row layout, a ConstraintLayout with two images, a title, an
 * accent-background badge and a subtitle, to typed fields. inflate creates the layout without
 * attaching it first, optionally adds it to the parent, then calls bind. bind resolves the five
 * children in a fixed order and throws naming the first absent id, so a layout edit that renames
 * or drops one of these ids surfaces at bind time rather than later as a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.text.AccentBgTextView;

public final class ItemAccentBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Bound from R.id.iv_image.
     */
    @NonNull
    public final AppCompatImageView leftImage;

    /**
     * Bound from R.id.right_image.
     */
    @NonNull
    public final AppCompatImageView rightImage;

    /**
     * Bound from R.id.tv_title.
     */
    @NonNull
    public final TextView titleText;

    /**
     * Bound from R.id.tv_type, despite the field name.
     */
    @NonNull
    public final AccentBgTextView badgeText;

    /**
     * Bound from R.id.tv_value.
     */
    @NonNull
    public final TextView subtitleText;

    private ItemAccentBinding(
            @NonNull ConstraintLayout constraintLayout,
            @NonNull AppCompatImageView appCompatImageView,
            @NonNull AppCompatImageView appCompatImageView2,
            @NonNull TextView textView,
            @NonNull AccentBgTextView accentBgTextView,
            @NonNull TextView textView2) {
        this.rootView = constraintLayout;
        this.leftImage = appCompatImageView;
        this.rightImage = appCompatImageView2;
        this.titleText = textView;
        this.badgeText = accentBgTextView;
        this.subtitleText = textView2;
    }

    @NonNull
    public static ItemAccentBinding bind(@NonNull View view) {
        // id tracks the lookup in progress, so the throw below always describes the first lookup
        // that returned null.
        int id = R.id.iv_image;
        AppCompatImageView appCompatImageView = ViewBindings.findChildViewById(view, id);
        if (appCompatImageView != null) {
            id = R.id.right_image;
            AppCompatImageView appCompatImageView2 = ViewBindings.findChildViewById(view, id);
            if (appCompatImageView2 != null) {
                id = R.id.tv_title;
                TextView textView = ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    id = R.id.tv_type;
                    AccentBgTextView accentBgTextView = ViewBindings.findChildViewById(view, id);
                    if (accentBgTextView != null) {
                        id = R.id.tv_value;
                        TextView textView2 = ViewBindings.findChildViewById(view, id);
                        if (textView2 != null) {
                            // The cast to ConstraintLayout is done only once all five children are
                            // found. A root of another type raises ClassCastException.
                            return new ItemAccentBinding((ConstraintLayout) view,
                                    appCompatImageView,
                                    appCompatImageView2,
                                    textView,
                                    accentBgTextView,
                                    textView2);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @NonNull
    public static ItemAccentBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflated with attach set to false so the returned view is the item root, while the
        // parent still supplies LayoutParams.
        View root = layoutInflater.inflate(R.layout.item_accent, viewGroup, false);
        // A true attachToParent with a null viewGroup makes addView throw NullPointerException.
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    /**
     * Narrows the return type to ConstraintLayout for callers.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
