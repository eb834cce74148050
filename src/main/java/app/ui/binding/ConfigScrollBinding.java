/*
 * Collects 28 required child views of a NestedScrollView-rooted layout into public final fields:
 * three DetailSeekBar controls, ten LinearLayout rows, three radio buttons with their RadioGroup,
 * and a set of text labels that includes one AccentTextView. Instances come only from bind, which
 * takes a root the caller has already inflated. bind resolves every child by id in a fixed order,
 * throws on the first one missing, and then casts the root. After labelSix, each field receives
 * the view of the next label id in sequence rather than the id of the same name, as traced below.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.ui.widget.DetailSeekBar;
import io.legado.app.ui.widget.text.AccentTextView;

public final class ConfigScrollBinding implements ViewBinding {
    /**
     * Exposed only through getRoot, typed as NestedScrollView; it is the view passed to bind, not
     * one found by id.
     */
    private final NestedScrollView rootView;

    /**
     * The three seek bars are resolved first in bind, so a missing one aborts before any row or
     * label is looked up.
     */
    public final DetailSeekBar seekBarOne;
    public final DetailSeekBar seekBarTwo;
    public final DetailSeekBar seekBarThree;
    /**
     * Rows one to ten map straight to the ids rowOne to rowTen; bind holds them in the locals row1
     * to row10 before passing them on.
     */
    public final LinearLayout rowOne;
    public final LinearLayout rowTwo;
    public final LinearLayout rowThree;
    public final LinearLayout rowFour;
    public final LinearLayout rowFive;
    public final LinearLayout rowSix;
    public final LinearLayout rowSeven;
    public final LinearLayout rowEight;
    public final LinearLayout rowNine;
    public final LinearLayout rowTen;
    /**
     * The radio buttons and the group are looked up separately by id; bind does not check that the
     * buttons sit inside that group.
     */
    public final RadioButton radioFirst;
    public final RadioButton radioSecond;
    public final RadioButton radioThird;
    public final RadioGroup radioGroup;
    public final TextView labelOne;
    public final TextView labelTwo;
    public final TextView labelThree;
    public final TextView labelFour;
    public final TextView labelFive;
    public final TextView labelSix;
    /**
     * Filled with the view that bind finds under the id labelSeven, which bind types as
     * AccentTextView; this is the constructor's only AccentTextView parameter.
     */
    public final AccentTextView accentText;
    /**
     * Holds the view found under the id labelEight; in the same way labelEight holds labelNine's
     * view, labelNine holds labelTen's and labelTen holds labelEleven's, so any change to these
     * fields must follow the ids, not the names.
     */
    public final TextView labelSeven;
    public final TextView labelEight;
    public final TextView labelNine;
    public final TextView labelTen;

    /**
     * Assigns by position, so the argument order in bind decides which view lands in which field;
     * labelSix is the last label whose field and id share a name.
     */
    private ConfigScrollBinding(NestedScrollView rootView, DetailSeekBar seekBarOne, DetailSeekBar seekBarTwo,
            DetailSeekBar seekBarThree, LinearLayout rowOne, LinearLayout rowTwo, LinearLayout rowThree,
            LinearLayout rowFour, LinearLayout rowFive, LinearLayout rowSix, LinearLayout rowSeven,
            LinearLayout rowEight, LinearLayout rowNine, LinearLayout rowTen,
            RadioButton radioFirst, RadioButton radioSecond, RadioButton radioThird,
            RadioGroup radioGroup, TextView labelOne, TextView labelTwo,
            TextView labelThree, TextView labelFour, TextView labelFive,
            TextView labelSix, AccentTextView accentText, TextView labelSeven,
            TextView labelEight, TextView labelNine, TextView labelTen) {
        this.rootView = rootView;
        this.seekBarOne = seekBarOne;
        this.seekBarTwo = seekBarTwo;
        this.seekBarThree = seekBarThree;
        this.rowOne = rowOne;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.rowFour = rowFour;
        this.rowFive = rowFive;
        this.rowSix = rowSix;
        this.rowSeven = rowSeven;
        this.rowEight = rowEight;
        this.rowNine = rowNine;
        this.rowTen = rowTen;
        this.radioFirst = radioFirst;
        this.radioSecond = radioSecond;
        this.radioThird = radioThird;
        this.radioGroup = radioGroup;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.labelFive = labelFive;
        this.labelSix = labelSix;
        this.accentText = accentText;
        this.labelSeven = labelSeven;
        this.labelEight = labelEight;
        this.labelNine = labelNine;
        this.labelTen = labelTen;
    }

    /**
     * Runs 28 lookups in the order of the field list and stops at the first id that is absent, so
     * a layout missing several views reports only the earliest. rootView gets no null check: a
     * null root makes the lookup return null, and building the message then throws
     * NullPointerException from getResources.
     */
    public static ConfigScrollBinding bind(View rootView) {
        int seekBarOneId = io.legado.app.R.id.seekBarOne;
        // findChildViewById searches only below rootView and is generic, so the cast to
        // DetailSeekBar happens at this assignment: a view of another class under this id throws
        // ClassCastException instead of reaching the null check.
        DetailSeekBar seekBarOne = ViewBindings.findChildViewById(rootView, seekBarOneId);
        if (seekBarOne == null) {
            // getResourceName gives the id's full package:type/entry name, so the message names
            // the missing view; every block below repeats this check.
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(seekBarOneId));
        }

        int seekBarTwoId = io.legado.app.R.id.seekBarTwo;
        DetailSeekBar seekBarTwo = ViewBindings.findChildViewById(rootView, seekBarTwoId);
        if (seekBarTwo == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(seekBarTwoId));
        }

        int seekBarThreeId = io.legado.app.R.id.seekBarThree;
        DetailSeekBar seekBarThree = ViewBindings.findChildViewById(rootView, seekBarThreeId);
        if (seekBarThree == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(seekBarThreeId));
        }

        int rowOneId = io.legado.app.R.id.rowOne;
        LinearLayout row1 = ViewBindings.findChildViewById(rootView, rowOneId);
        if (row1 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowOneId));
        }

        int rowTwoId = io.legado.app.R.id.rowTwo;
        LinearLayout row2 = ViewBindings.findChildViewById(rootView, rowTwoId);
        if (row2 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowTwoId));
        }

        int rowThreeId = io.legado.app.R.id.rowThree;
        LinearLayout row3 = ViewBindings.findChildViewById(rootView, rowThreeId);
        if (row3 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowThreeId));
        }

        int rowFourId = io.legado.app.R.id.rowFour;
        LinearLayout row4 = ViewBindings.findChildViewById(rootView, rowFourId);
        if (row4 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowFourId));
        }

        int rowFiveId = io.legado.app.R.id.rowFive;
        LinearLayout row5 = ViewBindings.findChildViewById(rootView, rowFiveId);
        if (row5 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowFiveId));
        }

        int rowSixId = io.legado.app.R.id.rowSix;
        LinearLayout row6 = ViewBindings.findChildViewById(rootView, rowSixId);
        if (row6 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowSixId));
        }

        int rowSevenId = io.legado.app.R.id.rowSeven;
        LinearLayout row7 = ViewBindings.findChildViewById(rootView, rowSevenId);
        if (row7 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowSevenId));
        }

        int rowEightId = io.legado.app.R.id.rowEight;
        LinearLayout row8 = ViewBindings.findChildViewById(rootView, rowEightId);
        if (row8 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowEightId));
        }

        int rowNineId = io.legado.app.R.id.rowNine;
        LinearLayout row9 = ViewBindings.findChildViewById(rootView, rowNineId);
        if (row9 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowNineId));
        }

        int rowTenId = io.legado.app.R.id.rowTen;
        LinearLayout row10 = ViewBindings.findChildViewById(rootView, rowTenId);
        if (row10 == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(rowTenId));
        }

        int radioFirstId = io.legado.app.R.id.radioFirst;
        RadioButton radioFirst = ViewBindings.findChildViewById(rootView, radioFirstId);
        if (radioFirst == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(radioFirstId));
        }

        int radioSecondId = io.legado.app.R.id.radioSecond;
        RadioButton radioSecond = ViewBindings.findChildViewById(rootView, radioSecondId);
        if (radioSecond == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(radioSecondId));
        }

        int radioThirdId = io.legado.app.R.id.radioThird;
        RadioButton radioThird = ViewBindings.findChildViewById(rootView, radioThirdId);
        if (radioThird == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(radioThirdId));
        }

        int radioGroupId = io.legado.app.R.id.radioGroup;
        RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, radioGroupId);
        if (radioGroup == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(radioGroupId));
        }

        int labelOneId = io.legado.app.R.id.labelOne;
        // labelOne through labelSix are looked up under the ids of the same names and reach the
        // fields of those names.
        TextView labelOne = ViewBindings.findChildViewById(rootView, labelOneId);
        if (labelOne == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelOneId));
        }

        int labelTwoId = io.legado.app.R.id.labelTwo;
        TextView labelTwo = ViewBindings.findChildViewById(rootView, labelTwoId);
        if (labelTwo == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelTwoId));
        }

        int labelThreeId = io.legado.app.R.id.labelThree;
        TextView labelThree = ViewBindings.findChildViewById(rootView, labelThreeId);
        if (labelThree == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelThreeId));
        }

        int labelFourId = io.legado.app.R.id.labelFour;
        TextView labelFour = ViewBindings.findChildViewById(rootView, labelFourId);
        if (labelFour == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelFourId));
        }

        int labelFiveId = io.legado.app.R.id.labelFive;
        TextView labelFive = ViewBindings.findChildViewById(rootView, labelFiveId);
        if (labelFive == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelFiveId));
        }

        int labelSixId = io.legado.app.R.id.labelSix;
        TextView labelSix = ViewBindings.findChildViewById(rootView, labelSixId);
        if (labelSix == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelSixId));
        }

        int labelSevenId = io.legado.app.R.id.labelSeven;
        // The local is named labelSeven and typed AccentTextView, but the constructor receives it
        // in the accentText slot, so this id's view ends up in the accentText field.
        AccentTextView labelSeven = ViewBindings.findChildViewById(rootView, labelSevenId);
        if (labelSeven == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelSevenId));
        }

        int labelEightId = io.legado.app.R.id.labelEight;
        // This view becomes the labelSeven field, because from here on the arguments are shifted
        // by one.
        TextView labelEight = ViewBindings.findChildViewById(rootView, labelEightId);
        if (labelEight == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelEightId));
        }

        int labelNineId = io.legado.app.R.id.labelNine;
        TextView labelNine = ViewBindings.findChildViewById(rootView, labelNineId);
        if (labelNine == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelNineId));
        }

        int labelTenId = io.legado.app.R.id.labelTen;
        TextView labelTen = ViewBindings.findChildViewById(rootView, labelTenId);
        if (labelTen == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelTenId));
        }

        int labelElevenId = io.legado.app.R.id.labelEleven;
        // Looked up under labelEleven, although no field carries that name; it is passed last and
        // is therefore stored in labelTen.
        TextView labelEleven = ViewBindings.findChildViewById(rootView, labelElevenId);
        if (labelEleven == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(labelElevenId));
        }

        // The root is cast only after all 28 lookups succeed; a root that is not a
        // NestedScrollView throws ClassCastException here. Example of the positional mapping: the
        // twenty-fourth argument, the local labelSeven, fills accentText, and the twenty-eighth,
        // labelEleven, fills labelTen.
        return new ConfigScrollBinding((NestedScrollView) rootView, seekBarOne, seekBarTwo, seekBarThree,
                row1, row2, row3, row4, row5, row6, row7, row8, row9, row10,
                radioFirst, radioSecond, radioThird, radioGroup, labelOne, labelTwo,
                labelThree, labelFour, labelFive, labelSix, labelSeven, labelEight,
                labelNine, labelTen, labelEleven);
    }

    @Override
    public NestedScrollView getRoot() {
        // Returns the same NestedScrollView that bind received and cast.
        return rootView;
    }
}
