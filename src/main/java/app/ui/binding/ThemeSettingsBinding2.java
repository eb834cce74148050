/*
 * Binds a panel with a LinearLayout root holding four ImageViews, a RecyclerView, a ThemeSeekBar,
 * two ThemeSwitches and several plain and stroke text labels. bind runs fifteen id lookups in a
 * fixed nested order and throws a NullPointerException naming the first id that returns null. The
 * root is cast once, midway, into contentLayout. That same reference is passed as both the root
 * and the contentLayout argument, so getRoot and contentLayout are one object. Only bind calls the
 * private constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeSeekBar;
import io.legado.app.lib.theme.view.ThemeSwitch;
import io.legado.app.ui.widget.text.StrokeTextView;

public final class ThemeSettingsBinding2 implements ViewBinding {
    /**
     * Set from the cast root in bind; the same reference as contentLayout.
     */
    private final LinearLayout rootLayout;
    /**
     * The four images come from theme_first_image through theme_fourth_image and are the first
     * four lookups, in that order.
     */
    public final ImageView firstImage;
    public final ImageView secondImage;
    public final ImageView thirdImage;
    public final ImageView fourthImage;
    /**
     * Found under the recycler_view id, the fifth lookup.
     */
    public final RecyclerView list;
    /**
     * Not looked up by id: it is the root view cast to LinearLayout, so it equals rootLayout.
     */
    public final LinearLayout contentLayout;
    /**
     * Found under theme_seek_bar, the first lookup after the root cast.
     */
    public final ThemeSeekBar seekBar;
    /**
     * The two switches come from theme_first_switch and theme_second_switch, checked in that order
     * after the seek bar.
     */
    public final ThemeSwitch firstSwitch;
    public final ThemeSwitch secondSwitch;
    /**
     * Labels are checked in this order: first label, first stroke label, then the second to fifth
     * plain labels, and finally the second stroke label.
     */
    public final TextView firstLabel;
    public final StrokeTextView firstStrokeLabel;
    public final TextView secondLabel;
    public final TextView thirdLabel;
    public final TextView fourthLabel;
    public final TextView fifthLabel;
    /**
     * Found under theme_second_stroke_label, the fifteenth and last lookup; only once it is
     * present does bind return.
     */
    public final StrokeTextView secondStrokeLabel;

    /**
     * Only stores its arguments. bind calls it after all fifteen lookups succeed, so every
     * looked-up field is non-null.
     */
    private ThemeSettingsBinding2(
        LinearLayout rootLayout,
        ImageView firstImage,
        ImageView secondImage,
        ImageView thirdImage,
        ImageView fourthImage,
        RecyclerView list,
        LinearLayout contentLayout,
        ThemeSeekBar seekBar,
        ThemeSwitch firstSwitch,
        ThemeSwitch secondSwitch,
        TextView firstLabel,
        StrokeTextView firstStrokeLabel,
        TextView secondLabel,
        TextView thirdLabel,
        TextView fourthLabel,
        TextView fifthLabel,
        StrokeTextView secondStrokeLabel
    ) {
        this.rootLayout = rootLayout;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
        this.thirdImage = thirdImage;
        this.fourthImage = fourthImage;
        this.list = list;
        this.contentLayout = contentLayout;
        this.seekBar = seekBar;
        this.firstSwitch = firstSwitch;
        this.secondSwitch = secondSwitch;
        this.firstLabel = firstLabel;
        this.firstStrokeLabel = firstStrokeLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
        this.secondStrokeLabel = secondStrokeLabel;
    }

    /**
     * Each check guards the next, so at most one missing id is reported. Example: if all four
     * images are present but recycler_view is absent, the fifth lookup returns null, the root cast
     * below is never reached, and the message names recycler_view.
     */
    public static ThemeSettingsBinding2 bind(View rootView) {
        // id always holds the last looked-up view, so on failure it names the missing one
        int id = io.legado.app.R.id.theme_first_image;
        ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
        if (firstImage != null) {
            id = io.legado.app.R.id.theme_second_image;
            ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
            if (secondImage != null) {
                id = io.legado.app.R.id.theme_third_image;
                ImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
                if (thirdImage != null) {
                    id = io.legado.app.R.id.theme_fourth_image;
                    ImageView fourthImage = ViewBindings.findChildViewById(rootView, id);
                    if (fourthImage != null) {
                        id = io.legado.app.R.id.recycler_view;
                        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
                        // Only when the list is found is the root cast and the seek bar looked up.
                        if (list != null) {
                            id = io.legado.app.R.id.theme_seek_bar;
                            // id already points at theme_seek_bar, so a missing seek bar is
                            // reported under its own id. A root that is not a LinearLayout throws
                            // ClassCastException here, after five lookups have succeeded.
                            LinearLayout contentLayout = (LinearLayout) rootView;
                            ThemeSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
                            if (seekBar != null) {
                                id = io.legado.app.R.id.theme_first_switch;
                                ThemeSwitch firstSwitch = ViewBindings.findChildViewById(rootView, id);
                                // The second switch is tried only if the first one exists.
                                if (firstSwitch != null) {
                                    id = io.legado.app.R.id.theme_second_switch;
                                    ThemeSwitch secondSwitch = ViewBindings.findChildViewById(rootView, id);
                                    if (secondSwitch != null) {
                                        id = io.legado.app.R.id.theme_first_label;
                                        TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
                                        // The label lookups start here and alternate between
                                        // TextView and StrokeTextView types as declared.
                                        if (firstLabel != null) {
                                            id = io.legado.app.R.id.theme_first_stroke_label;
                                            StrokeTextView firstStrokeLabel = ViewBindings.findChildViewById(rootView, id);
                                            if (firstStrokeLabel != null) {
                                                id = io.legado.app.R.id.theme_second_label;
                                                TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
                                                if (secondLabel != null) {
                                                    id = io.legado.app.R.id.theme_third_label;
                                                    TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
                                                    if (thirdLabel != null) {
                                                        id = io.legado.app.R.id.theme_fourth_label;
                                                        TextView fourthLabel = ViewBindings.findChildViewById(rootView, id);
                                                        if (fourthLabel != null) {
                                                            id = io.legado.app.R.id.theme_fifth_label;
                                                            TextView fifthLabel = ViewBindings.findChildViewById(rootView, id);
                                                            // Five of the six labels must be present before the
                                                            // final stroke label is checked.
                                                            if (fifthLabel != null) {
                                                                id = io.legado.app.R.id.theme_second_stroke_label;
                                                                StrokeTextView secondStrokeLabel = ViewBindings.findChildViewById(rootView, id);
                                                                if (secondStrokeLabel != null) {
                                                                    // contentLayout appears twice in this argument list,
                                                                    // first for the root parameter and then for the
                                                                    // contentLayout parameter. This is what makes the
                                                                    // two fields identical.
                                                                    return new ThemeSettingsBinding2(
                                                                        contentLayout,
                                                                        firstImage,
                                                                        secondImage,
                                                                        thirdImage,
                                                                        fourthImage,
                                                                        list,
                                                                        contentLayout,
                                                                        seekBar,
                                                                        firstSwitch,
                                                                        secondSwitch,
                                                                        firstLabel,
                                                                        firstStrokeLabel,
                                                                        secondLabel,
                                                                        thirdLabel,
                                                                        fourthLabel,
                                                                        fifthLabel,
                                                                        secondStrokeLabel
                                                                    );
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
                        }
                    }
                }
            }
        }
        // Reached from any of the fifteen failed checks; the message shows the resource name of
        // the last id assigned.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the cast root, which is also exposed as contentLayout.
     */
    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
