/*
 * Binds an already-inflated theme_settings layout, a LinearLayout root with four images, five
 * nested linear layouts, a themed seek bar and six text views, into typed public fields. The
 * caller inflates the view and passes its root to bind, the only factory. bind resolves the
 * sixteen children in a fixed order: images, then layouts, the seek bar, and finally texts. If
 * every child is found it returns a binding whose fields are all non-null; otherwise it throws
 * NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeSeekBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ThemeSettingsBinding implements ViewBinding {
    private final LinearLayout root;

    /**
     * The four image fields map to theme_settings_image_one through image_four in lookup order.
     */
    public final AppCompatImageView imageOne;

    public final AppCompatImageView imageTwo;

    public final AppCompatImageView imageThree;

    public final AppCompatImageView imageFour;

    /**
     * These five layouts are children of the root and are distinct from it. Each comes from its
     * own id lookup, unlike the root, which is the view passed to bind.
     */
    public final LinearLayout layoutOne;

    public final LinearLayout layoutTwo;

    public final LinearLayout layoutThree;

    public final LinearLayout layoutFour;

    public final LinearLayout layoutFive;

    /**
     * The seek bar is the themed widget type, so a plain SeekBar carrying this id would fail the
     * assignment cast in bind.
     */
    public final ThemeSeekBar seekBar;

    /**
     * The six text fields map to theme_settings_text_one through text_six and are resolved last.
     */
    public final TextView textOne;

    public final TextView textTwo;

    public final TextView textThree;

    public final TextView textFour;

    public final TextView textFive;

    public final TextView textSix;

    /**
     * Takes the root and sixteen children positionally, in the same order bind resolves them. Runs
     * of same-typed parameters, four images, five layouts and six texts, mean a swapped argument
     * still compiles and would bind the wrong view to that field.
     */
    private ThemeSettingsBinding(
            LinearLayout root,
            AppCompatImageView imageOne, AppCompatImageView imageTwo,
            AppCompatImageView imageThree, AppCompatImageView imageFour,
            LinearLayout layoutOne, LinearLayout layoutTwo,
            LinearLayout layoutThree, LinearLayout layoutFour,
            LinearLayout layoutFive, ThemeSeekBar seekBar,
            TextView textOne, TextView textTwo,
            TextView textThree, TextView textFour,
            TextView textFive, TextView textSix) {
        this.root = root;
        this.imageOne = imageOne;
        this.imageTwo = imageTwo;
        this.imageThree = imageThree;
        this.imageFour = imageFour;
        this.layoutOne = layoutOne;
        this.layoutTwo = layoutTwo;
        this.layoutThree = layoutThree;
        this.layoutFour = layoutFour;
        this.layoutFive = layoutFive;
        this.seekBar = seekBar;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
        this.textFive = textFive;
        this.textSix = textSix;
    }

    /**
     * Overrides the ViewBinding member and returns the same view bind received, typed as LinearLayout.
     */
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Each lookup's result is cast to its field type on assignment. A view with a matching id but
     * a different class throws ClassCastException rather than the missing-id message.
     */
    public static ThemeSettingsBinding bind(View rootView) {
        int id;
        // A null lookup breaks out while id still names it. For example, if all images and layouts
        // are found but the seek bar is null, the message names theme_settings_seek_bar and the
        // six text lookups never run.
        missingId: {
            id = R.id.theme_settings_image_one;
            AppCompatImageView imageOne = ViewBindings.findChildViewById(rootView, id);
            if (imageOne == null) {
                break missingId;
            }
            id = R.id.theme_settings_image_two;
            AppCompatImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
            if (imageTwo == null) {
                break missingId;
            }
            id = R.id.theme_settings_image_three;
            AppCompatImageView imageThree = ViewBindings.findChildViewById(rootView, id);
            if (imageThree == null) {
                break missingId;
            }
            id = R.id.theme_settings_image_four;
            AppCompatImageView imageFour = ViewBindings.findChildViewById(rootView, id);
            if (imageFour == null) {
                break missingId;
            }
            // The layout lookups start only after all four images are found, so a missing image is
            // always reported ahead of a missing layout.
            id = R.id.theme_settings_layout_one;
            LinearLayout layoutOne = ViewBindings.findChildViewById(rootView, id);
            if (layoutOne == null) {
                break missingId;
            }
            id = R.id.theme_settings_layout_two;
            LinearLayout layoutTwo = ViewBindings.findChildViewById(rootView, id);
            if (layoutTwo == null) {
                break missingId;
            }
            id = R.id.theme_settings_layout_three;
            LinearLayout layoutThree = ViewBindings.findChildViewById(rootView, id);
            if (layoutThree == null) {
                break missingId;
            }
            id = R.id.theme_settings_layout_four;
            LinearLayout layoutFour = ViewBindings.findChildViewById(rootView, id);
            if (layoutFour == null) {
                break missingId;
            }
            id = R.id.theme_settings_layout_five;
            LinearLayout layoutFive = ViewBindings.findChildViewById(rootView, id);
            if (layoutFive == null) {
                break missingId;
            }
            id = R.id.theme_settings_seek_bar;
            ThemeSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar == null) {
                break missingId;
            }
            // The text lookups come last, so a missing text view is reported only when every
            // image, layout and the seek bar were found.
            id = R.id.theme_settings_text_one;
            TextView textOne = ViewBindings.findChildViewById(rootView, id);
            if (textOne == null) {
                break missingId;
            }
            id = R.id.theme_settings_text_two;
            TextView textTwo = ViewBindings.findChildViewById(rootView, id);
            if (textTwo == null) {
                break missingId;
            }
            id = R.id.theme_settings_text_three;
            TextView textThree = ViewBindings.findChildViewById(rootView, id);
            if (textThree == null) {
                break missingId;
            }
            id = R.id.theme_settings_text_four;
            TextView textFour = ViewBindings.findChildViewById(rootView, id);
            if (textFour == null) {
                break missingId;
            }
            id = R.id.theme_settings_text_five;
            TextView textFive = ViewBindings.findChildViewById(rootView, id);
            if (textFive == null) {
                break missingId;
            }
            id = R.id.theme_settings_text_six;
            TextView textSix = ViewBindings.findChildViewById(rootView, id);
            if (textSix == null) {
                break missingId;
            }

            // The root must be a LinearLayout for this unchecked cast. The cast runs only after
            // all sixteen lookups succeed.
            return new ThemeSettingsBinding(
                    (LinearLayout) rootView,
                    imageOne,
                    imageTwo,
                    imageThree,
                    imageFour,
                    layoutOne,
                    layoutTwo,
                    layoutThree,
                    layoutFour,
                    layoutFive,
                    seekBar,
                    textOne,
                    textTwo,
                    textThree,
                    textFour,
                    textFive,
                    textSix);
        }
        // Reached solely through a break, so id is the earliest view in lookup order that was not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
