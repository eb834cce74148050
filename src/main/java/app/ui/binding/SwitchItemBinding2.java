/*
 * Binds a switch_item row rooted in a ConstraintLayout that holds a themed check box, two image
 * views and a themed switch. inflate builds the row from the layout resource, optionally adds it
 * to the given parent, and passes the root to bind. bind looks up the four children by id in order
 * and throws a NullPointerException naming the first missing one, so a returned binding has no
 * null fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeSwitch;

public final class SwitchItemBinding2 implements ViewBinding {
    private final ConstraintLayout rootLayout;
    public final ThemeCheckBox checkBox;
    public final AppCompatImageView iconOne;
    public final AppCompatImageView iconTwo;
    public final ThemeSwitch switchView;

    private SwitchItemBinding2(ConstraintLayout rootLayout, ThemeCheckBox checkBox, AppCompatImageView iconOne, AppCompatImageView iconTwo, ThemeSwitch switchView) {
        this.rootLayout = rootLayout;
        this.checkBox = checkBox;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.switchView = switchView;
    }

    /**
     * The check box comes from item_check_box, not from an id matching the field name. id is set
     * before each lookup, so if icon_two were absent the message would cite icon_two after the
     * check box and first icon were found, and switch_view would never be searched.
     */
    public static SwitchItemBinding2 bind(View view) {
        int id = io.legado.app.R.id.item_check_box;
        ThemeCheckBox checkBox = ViewBindings.findChildViewById(view, id);
        if (checkBox != null) {
            id = io.legado.app.R.id.icon_one;
            AppCompatImageView iconOne = ViewBindings.findChildViewById(view, id);
            if (iconOne != null) {
                id = io.legado.app.R.id.icon_two;
                AppCompatImageView iconTwo = ViewBindings.findChildViewById(view, id);
                if (iconTwo != null) {
                    id = io.legado.app.R.id.switch_view;
                    ThemeSwitch switchView = ViewBindings.findChildViewById(view, id);
                    if (switchView != null) {
                        // The root is cast, not searched, so the layout's top element must be a
                        // ConstraintLayout.
                        return new SwitchItemBinding2((ConstraintLayout) view, checkBox, iconOne, iconTwo, switchView);
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static SwitchItemBinding2 inflate(LayoutInflater inflater, ViewGroup group, boolean attachToParent) {
        View view = inflater.inflate(io.legado.app.R.layout.switch_item, group, false);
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
