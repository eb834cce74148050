/*
 * Binds a theme-setting screen rooted in a ConstraintLayout, exposing a header LinearLayout, a
 * seek bar, a TitleBar, an inner ConstraintLayout, four TextViews, an accent-background text view
 * and a divider. inflate builds the theme_setting resource, optionally adds it to the given parent
 * and hands the root to bind. bind resolves ten children by id in a fixed order and throws a
 * NullPointerException naming the first one absent. The root reaches the binding twice, as
 * rootLayout and as bottomLayout, so getRoot and bottomLayout return the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeSeekBar;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.text.AccentBgTextView;

public final class ThemeSettingBinding implements ViewBinding {
    private final ConstraintLayout rootLayout;
    public final LinearLayout headerLayout;
    public final ThemeSeekBar seekBar;
    public final TitleBar titleBar;
    /**
     * contentLayout is a separate child found by the content_layout id, unlike bottomLayout, which
     * is the root itself.
     */
    public final ConstraintLayout contentLayout;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView valueText;
    public final TextView summaryText;
    public final AccentBgTextView accentText;
    public final View divider;
    /**
     * Set from the root view in bind, so changes made through bottomLayout, such as padding or
     * visibility, apply to the whole layout.
     */
    public final ConstraintLayout bottomLayout;

    private ThemeSettingBinding(ConstraintLayout rootLayout, LinearLayout headerLayout, ThemeSeekBar seekBar, TitleBar titleBar, ConstraintLayout contentLayout, TextView titleText,
            TextView subtitleText, TextView valueText, TextView summaryText, AccentBgTextView accentText, View divider, ConstraintLayout bottomLayout) {
        this.rootLayout = rootLayout;
        this.headerLayout = headerLayout;
        this.seekBar = seekBar;
        this.titleBar = titleBar;
        this.contentLayout = contentLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.valueText = valueText;
        this.summaryText = summaryText;
        this.accentText = accentText;
        this.divider = divider;
        this.bottomLayout = bottomLayout;
    }

    /**
     * Each of the ten lookups runs only when all earlier ones succeeded, and id is reassigned
     * first so the throw can name the failing view. With summary_text absent, for example, seven
     * lookups succeed, the eighth returns null, and accent_text and divider are never searched.
     */
    public static ThemeSettingBinding bind(View view) {
        int id = io.legado.app.R.id.header_layout;
        LinearLayout headerLayout = ViewBindings.findChildViewById(view, id);
        if (headerLayout != null) {
            id = io.legado.app.R.id.seek_bar;
            ThemeSeekBar seekBar = ViewBindings.findChildViewById(view, id);
            if (seekBar != null) {
                id = io.legado.app.R.id.title_bar;
                TitleBar titleBar = ViewBindings.findChildViewById(view, id);
                if (titleBar != null) {
                    id = io.legado.app.R.id.content_layout;
                    ConstraintLayout contentLayout = ViewBindings.findChildViewById(view, id);
                    if (contentLayout != null) {
                        id = io.legado.app.R.id.title_text;
                        TextView titleText = ViewBindings.findChildViewById(view, id);
                        if (titleText != null) {
                            id = io.legado.app.R.id.subtitle_text;
                            TextView subtitleText = ViewBindings.findChildViewById(view, id);
                            if (subtitleText != null) {
                                id = io.legado.app.R.id.value_text;
                                TextView valueText = ViewBindings.findChildViewById(view, id);
                                if (valueText != null) {
                                    id = io.legado.app.R.id.summary_text;
                                    TextView summaryText = ViewBindings.findChildViewById(view, id);
                                    if (summaryText != null) {
                                        id = io.legado.app.R.id.accent_text;
                                        AccentBgTextView accentText = ViewBindings.findChildViewById(view, id);
                                        if (accentText != null) {
                                            id = io.legado.app.R.id.divider;
                                            View divider = ViewBindings.findChildViewById(view, id);
                                            if (divider != null) {
                                                // The root view is bound both as the root and as the last field
                                                ConstraintLayout rootView;
                                                // The chained assignment puts one cast result into
                                                // both locals, so the constructor receives the
                                                // identical object for rootLayout and bottomLayout.
                                                ConstraintLayout root = rootView = (ConstraintLayout) view;
                                                return new ThemeSettingBinding(root, headerLayout, seekBar, titleBar, contentLayout, titleText,
                                                        subtitleText, valueText, summaryText, accentText, divider, rootView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed check, with id still holding the id of that lookup.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ThemeSettingBinding inflate(LayoutInflater inflater, ViewGroup group, boolean attachToParent) {
        // The parent supplies layout parameters only; attaching happens below when requested,
        // which requires group to be non-null in that case.
        View view = inflater.inflate(io.legado.app.R.layout.theme_setting, group, false);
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
