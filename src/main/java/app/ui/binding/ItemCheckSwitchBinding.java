/*
 * Binds the item_check_switch row, a LinearLayout with a check box, two images and a switch, to
 * typed fields. inflate builds the layout, optionally adds it to the parent and then calls bind.
 * bind resolves the four children by id in a fixed order, throws naming the first one missing, and
 * otherwise passes them all to the private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeSwitch;

public final class ItemCheckSwitchBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Bound from R.id.check_box.
     */
    @NonNull
    public final ThemeCheckBox checkBox;

    /**
     * Bound from R.id.iv_image. ItemCheckSwitchWithIconsBinding maps iv_image to rightImage
     * instead.
     */
    @NonNull
    public final AppCompatImageView leftImage;

    /**
     * Bound from R.id.right_image.
     */
    @NonNull
    public final AppCompatImageView rightImage;

    @NonNull
    public final ThemeSwitch toggle;

    private ItemCheckSwitchBinding(
            @NonNull LinearLayout linearLayout,
            @NonNull ThemeCheckBox themeCheckBox,
            @NonNull AppCompatImageView appCompatImageView,
            @NonNull AppCompatImageView appCompatImageView2,
            @NonNull ThemeSwitch themeSwitch) {
        this.rootView = linearLayout;
        this.checkBox = themeCheckBox;
        this.leftImage = appCompatImageView;
        this.rightImage = appCompatImageView2;
        this.toggle = themeSwitch;
    }

    @NonNull
    public static ItemCheckSwitchBinding bind(@NonNull View view) {
        // Each lookup first stores its id, so when a child is missing, for example toggle, the
        // error names R.id.toggle.
        int id = R.id.check_box;
        ThemeCheckBox themeCheckBox = ViewBindings.findChildViewById(view, id);
        if (themeCheckBox != null) {
            id = R.id.iv_image;
            AppCompatImageView appCompatImageView = ViewBindings.findChildViewById(view, id);
            if (appCompatImageView != null) {
                id = R.id.right_image;
                AppCompatImageView appCompatImageView2 = ViewBindings.findChildViewById(view, id);
                if (appCompatImageView2 != null) {
                    id = R.id.toggle;
                    ThemeSwitch themeSwitch = ViewBindings.findChildViewById(view, id);
                    if (themeSwitch != null) {
                        // The root is cast to LinearLayout only after all lookups succeed, so a
                        // root of another type raises ClassCastException.
                        return new ItemCheckSwitchBinding((LinearLayout) view,
                                themeCheckBox,
                                appCompatImageView,
                                appCompatImageView2,
                                themeSwitch);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @NonNull
    public static ItemCheckSwitchBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Attaching is deferred to addView so the method always returns the inflated root.
        // viewGroup must be non-null when attachToParent is true.
        View root = layoutInflater.inflate(R.layout.item_check_switch, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
