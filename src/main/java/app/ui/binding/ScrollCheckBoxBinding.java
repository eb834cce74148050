/*
 * Binds an already-inflated scroll_check_box layout, a NestedScrollView root holding seven themed
 * checkboxes, four themed radio buttons and two radio groups, into typed public fields. The caller
 * inflates the view and hands its root to bind, the only factory. bind resolves all thirteen
 * children by id in a fixed order: checkboxes first, then radio buttons, then groups. If every
 * child is found it returns a binding whose fields are all non-null; otherwise it throws
 * NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RadioGroup;

import androidx.core.widget.NestedScrollView;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScrollCheckBoxBinding implements ViewBinding {
    private final NestedScrollView root;

    /**
     * The seven checkbox fields map one-to-one to scroll_check_box_one through
     * scroll_check_box_seven, in the order bind looks them up.
     */
    public final ThemeCheckBox checkBoxOne;

    public final ThemeCheckBox checkBoxTwo;

    public final ThemeCheckBox checkBoxThree;

    public final ThemeCheckBox checkBoxFour;

    public final ThemeCheckBox checkBoxFive;

    public final ThemeCheckBox checkBoxSix;

    public final ThemeCheckBox checkBoxSeven;

    /**
     * The radio buttons and both radio groups are bound as separate fields. bind records no link
     * between any button and any group.
     */
    public final ThemeRadioButton radioOne;

    public final ThemeRadioButton radioTwo;

    public final ThemeRadioButton radioThree;

    public final ThemeRadioButton radioFour;

    public final RadioGroup radioGroupOne;

    public final RadioGroup radioGroupTwo;

    /**
     * Takes the root plus thirteen children, positionally, in the same order bind resolves them.
     * Many parameters share a type, so swapping two checkboxes or two radio buttons here would
     * still compile and would bind the wrong views to those fields.
     */
    private ScrollCheckBoxBinding(
            NestedScrollView root,
            ThemeCheckBox checkBoxOne, ThemeCheckBox checkBoxTwo,
            ThemeCheckBox checkBoxThree, ThemeCheckBox checkBoxFour,
            ThemeCheckBox checkBoxFive, ThemeCheckBox checkBoxSix,
            ThemeCheckBox checkBoxSeven, ThemeRadioButton radioOne,
            ThemeRadioButton radioTwo, ThemeRadioButton radioThree,
            ThemeRadioButton radioFour, RadioGroup radioGroupOne,
            RadioGroup radioGroupTwo) {
        this.root = root;
        this.checkBoxOne = checkBoxOne;
        this.checkBoxTwo = checkBoxTwo;
        this.checkBoxThree = checkBoxThree;
        this.checkBoxFour = checkBoxFour;
        this.checkBoxFive = checkBoxFive;
        this.checkBoxSix = checkBoxSix;
        this.checkBoxSeven = checkBoxSeven;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.radioThree = radioThree;
        this.radioFour = radioFour;
        this.radioGroupOne = radioGroupOne;
        this.radioGroupTwo = radioGroupTwo;
    }

    @Override
    public NestedScrollView getRoot() {
        return root;
    }

    /**
     * Each result is cast to its field's declared type on assignment. A view with a matching id
     * but another class throws ClassCastException, not the missing-id message.
     */
    public static ScrollCheckBoxBinding bind(View rootView) {
        int id;
        // A null lookup breaks out with id still holding that lookup's id. For example, if all
        // seven checkboxes are found but scroll_radio_one is null, the message names
        // scroll_radio_one and none of the later lookups run.
        missingId: {
            id = R.id.scroll_check_box_one;
            ThemeCheckBox checkBoxOne = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxOne == null) {
                break missingId;
            }
            id = R.id.scroll_check_box_two;
            ThemeCheckBox checkBoxTwo = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxTwo == null) {
                break missingId;
            }
            id = R.id.scroll_check_box_three;
            ThemeCheckBox checkBoxThree = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxThree == null) {
                break missingId;
            }
            id = R.id.scroll_check_box_four;
            ThemeCheckBox checkBoxFour = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxFour == null) {
                break missingId;
            }
            id = R.id.scroll_check_box_five;
            ThemeCheckBox checkBoxFive = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxFive == null) {
                break missingId;
            }
            id = R.id.scroll_check_box_six;
            ThemeCheckBox checkBoxSix = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxSix == null) {
                break missingId;
            }
            id = R.id.scroll_check_box_seven;
            ThemeCheckBox checkBoxSeven = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxSeven == null) {
                break missingId;
            }
            // From here the lookups switch from checkboxes to radio buttons. A missing checkbox is
            // therefore always reported before any missing radio button or group.
            id = R.id.scroll_radio_one;
            ThemeRadioButton radioOne = ViewBindings.findChildViewById(rootView, id);
            if (radioOne == null) {
                break missingId;
            }
            id = R.id.scroll_radio_two;
            ThemeRadioButton radioTwo = ViewBindings.findChildViewById(rootView, id);
            if (radioTwo == null) {
                break missingId;
            }
            id = R.id.scroll_radio_three;
            ThemeRadioButton radioThree = ViewBindings.findChildViewById(rootView, id);
            if (radioThree == null) {
                break missingId;
            }
            id = R.id.scroll_radio_four;
            ThemeRadioButton radioFour = ViewBindings.findChildViewById(rootView, id);
            if (radioFour == null) {
                break missingId;
            }
            // The groups are looked up last, so a missing group is reported only when every
            // checkbox and radio button was found.
            id = R.id.scroll_radio_group_one;
            RadioGroup radioGroupOne = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupOne == null) {
                break missingId;
            }
            id = R.id.scroll_radio_group_two;
            RadioGroup radioGroupTwo = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupTwo == null) {
                break missingId;
            }

            // The unchecked cast requires a NestedScrollView root. It runs only after all thirteen
            // lookups succeed.
            return new ScrollCheckBoxBinding(
                    (NestedScrollView) rootView,
                    checkBoxOne,
                    checkBoxTwo,
                    checkBoxThree,
                    checkBoxFour,
                    checkBoxFive,
                    checkBoxSix,
                    checkBoxSeven,
                    radioOne,
                    radioTwo,
                    radioThree,
                    radioFour,
                    radioGroupOne,
                    radioGroupTwo);
        }
        // id holds the value from the lookup that broke out, so the message names exactly one
        // view, the earliest missing one in lookup order.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
