/*
 * Binds the item_check_switch_with_icons row, a LinearLayout with a check box, two images and a
 * switch, to typed fields. inflate creates the layout, adds it to the parent if asked, and calls
 * bind. bind resolves four children in a fixed order and throws naming the first missing id. The
 * field types match ItemCheckSwitchBinding, but the ids differ, so the two bindings are not
 * interchangeable.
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

public final class ItemCheckSwitchWithIconsBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Bound from R.id.cb_item.
     */
    @NonNull
    public final ThemeCheckBox checkBox;

    /**
     * Bound from R.id.left_image.
     */
    @NonNull
    public final AppCompatImageView leftImage;

    /**
     * Bound from R.id.iv_image, which ItemCheckSwitchBinding maps to its leftImage.
     */
    @NonNull
    public final AppCompatImageView rightImage;

    @NonNull
    public final ThemeSwitch toggle;

    private ItemCheckSwitchWithIconsBinding(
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
    public static ItemCheckSwitchWithIconsBinding bind(@NonNull View view) {
        // id is updated before every lookup, so the message below names the first absent child.
        // For example, if cb_item and left_image exist but iv_image does not, it reports
        // R.id.iv_image.
        int id = R.id.cb_item;
        ThemeCheckBox themeCheckBox = ViewBindings.findChildViewById(view, id);
        if (themeCheckBox != null) {
            id = R.id.left_image;
            AppCompatImageView appCompatImageView = ViewBindings.findChildViewById(view, id);
            if (appCompatImageView != null) {
                id = R.id.iv_image;
                AppCompatImageView appCompatImageView2 = ViewBindings.findChildViewById(view, id);
                if (appCompatImageView2 != null) {
                    id = R.id.toggle;
                    ThemeSwitch themeSwitch = ViewBindings.findChildViewById(view, id);
                    if (themeSwitch != null) {
                        // Arguments follow the constructor order: check box, left image, right
                        // image, switch. The root is cast only after every lookup has succeeded.
                        return new ItemCheckSwitchWithIconsBinding((LinearLayout) view,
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
    public static ItemCheckSwitchWithIconsBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Passing the parent with attach set to false gives the root proper LayoutParams and still
        // returns the root itself. A true attachToParent needs a non-null viewGroup for addView.
        View root = layoutInflater.inflate(R.layout.item_check_switch_with_icons, viewGroup, false);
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
