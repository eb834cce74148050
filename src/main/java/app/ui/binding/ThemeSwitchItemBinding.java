/*
 * Binds the theme_switch_item layout: a LinearLayout root holding a ThemeSwitch and title and
 * subtitle TextViews, found under the themeSwitch, switchTitle and switchSubtitle ids. inflate
 * inflates the layout, optionally adds it to a parent and passes it to bind. bind resolves the
 * three views in that order, throws on the first missing one, and then builds the holder whose
 * root getRoot returns.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeSwitch;

public final class ThemeSwitchItemBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ThemeSwitch themeSwitch;
    public final TextView titleView;
    public final TextView subtitleView;

    private ThemeSwitchItemBinding(LinearLayout rootView, ThemeSwitch themeSwitch, TextView titleView,
            TextView subtitleView) {
        this.rootView = rootView;
        this.themeSwitch = themeSwitch;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public static ThemeSwitchItemBinding bind(View rootView) {
        int themeSwitchId = io.legado.app.R.id.themeSwitch;
        // The lookup is generic, so a view under this id that is not a ThemeSwitch throws
        // ClassCastException at this assignment rather than reaching the null check.
        ThemeSwitch themeSwitch = ViewBindings.findChildViewById(rootView, themeSwitchId);
        if (themeSwitch == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(themeSwitchId));
        }

        int titleId = io.legado.app.R.id.switchTitle;
        TextView title = ViewBindings.findChildViewById(rootView, titleId);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(titleId));
        }

        int subtitleId = io.legado.app.R.id.switchSubtitle;
        TextView subtitle = ViewBindings.findChildViewById(rootView, subtitleId);
        if (subtitle == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(subtitleId));
        }

        return new ThemeSwitchItemBinding((LinearLayout) rootView, themeSwitch, title, subtitle);
    }

    public static ThemeSwitchItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout root is inflated without attaching and is added below only when
        // attachToParent is true; bind sees the same root either way.
        View rootView = inflater.inflate(io.legado.app.R.layout.theme_switch_item, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
