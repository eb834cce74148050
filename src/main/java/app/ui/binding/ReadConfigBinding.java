/*
 * Binds a panel whose root is a LinearLayout holding a check box, two converter views, four
 * DetailSeekBars, five ThemeRadioNoButtons, a RadioGroup, a RecyclerView, plain and stroke text
 * labels, and two divider views. bind runs twenty-three id lookups in a fixed order, each nested
 * so it runs only if every earlier one succeeded. It throws a NullPointerException naming the
 * first id that returns null. The root is cast twice along the way, once as innerLayout and once
 * as the binding root, so both fields hold the same object. The private constructor only stores
 * what bind hands it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeRadioNoButton;
import io.legado.app.ui.book.read.config.ChineseConverter;
import io.legado.app.ui.book.read.config.TextFontWeightConverter;
import io.legado.app.ui.widget.DetailSeekBar;
import io.legado.app.ui.widget.checkbox.SmoothCheckBox;
import io.legado.app.ui.widget.text.StrokeTextView;

public final class ReadConfigBinding implements ViewBinding {
    /**
     * The view given to bind, cast to LinearLayout; innerLayout refers to the same object.
     */
    private final LinearLayout rootLayout;
    /**
     * Found under read_check_box, the first id bind checks, so it gates every other lookup.
     */
    public final SmoothCheckBox checkBox;
    /**
     * Found under chinese_converter, the second lookup, reached only when the check box exists.
     */
    public final ChineseConverter chineseConverter;
    /**
     * The four seek bars come from read_first_seek_bar through read_fourth_seek_bar and are
     * checked in that order.
     */
    public final DetailSeekBar firstSeekBar;
    public final DetailSeekBar secondSeekBar;
    public final DetailSeekBar thirdSeekBar;
    public final DetailSeekBar fourthSeekBar;
    /**
     * Each radio button has its own id, read_first_radio to read_fifth_radio, and is looked up
     * directly from the root before radioGroup, not through the group.
     */
    public final ThemeRadioNoButton firstRadio;
    public final ThemeRadioNoButton secondRadio;
    public final ThemeRadioNoButton thirdRadio;
    public final ThemeRadioNoButton fourthRadio;
    public final ThemeRadioNoButton fifthRadio;
    /**
     * Found under read_radio_group, checked only after all five buttons were found.
     */
    public final RadioGroup radioGroup;
    /**
     * Not looked up by id: bind casts the root itself, so this field and getRoot return one
     * LinearLayout.
     */
    public final LinearLayout innerLayout;
    /**
     * Found under read_recycler.
     */
    public final RecyclerView list;
    /**
     * Found under font_weight_converter, checked right after the list.
     */
    public final TextFontWeightConverter fontWeightConverter;
    /**
     * Plain and stroke labels are checked in this order: first label, first stroke label, second
     * and third labels, then the second to fourth stroke labels.
     */
    public final TextView firstLabel;
    public final StrokeTextView firstStrokeLabel;
    public final TextView secondLabel;
    public final TextView thirdLabel;
    public final StrokeTextView secondStrokeLabel;
    public final StrokeTextView thirdStrokeLabel;
    public final StrokeTextView fourthStrokeLabel;
    /**
     * Typed as plain View, so any view class placed under read_first_divider or
     * read_second_divider binds without a cast.
     */
    public final View firstDivider;
    public final View secondDivider;

    /**
     * Stores each argument in order. Because bind calls this only after all twenty-three lookups
     * succeed, every looked-up field of a built binding is non-null.
     */
    private ReadConfigBinding(
        LinearLayout rootLayout,
        SmoothCheckBox checkBox,
        ChineseConverter chineseConverter,
        DetailSeekBar firstSeekBar,
        DetailSeekBar secondSeekBar,
        DetailSeekBar thirdSeekBar,
        DetailSeekBar fourthSeekBar,
        ThemeRadioNoButton firstRadio,
        ThemeRadioNoButton secondRadio,
        ThemeRadioNoButton thirdRadio,
        ThemeRadioNoButton fourthRadio,
        ThemeRadioNoButton fifthRadio,
        RadioGroup radioGroup,
        LinearLayout innerLayout,
        RecyclerView list,
        TextFontWeightConverter fontWeightConverter,
        TextView firstLabel,
        StrokeTextView firstStrokeLabel,
        TextView secondLabel,
        TextView thirdLabel,
        StrokeTextView secondStrokeLabel,
        StrokeTextView thirdStrokeLabel,
        StrokeTextView fourthStrokeLabel,
        View firstDivider,
        View secondDivider
    ) {
        this.rootLayout = rootLayout;
        this.checkBox = checkBox;
        this.chineseConverter = chineseConverter;
        this.firstSeekBar = firstSeekBar;
        this.secondSeekBar = secondSeekBar;
        this.thirdSeekBar = thirdSeekBar;
        this.fourthSeekBar = fourthSeekBar;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.thirdRadio = thirdRadio;
        this.fourthRadio = fourthRadio;
        this.fifthRadio = fifthRadio;
        this.radioGroup = radioGroup;
        this.innerLayout = innerLayout;
        this.list = list;
        this.fontWeightConverter = fontWeightConverter;
        this.firstLabel = firstLabel;
        this.firstStrokeLabel = firstStrokeLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.secondStrokeLabel = secondStrokeLabel;
        this.thirdStrokeLabel = thirdStrokeLabel;
        this.fourthStrokeLabel = fourthStrokeLabel;
        this.firstDivider = firstDivider;
        this.secondDivider = secondDivider;
    }

    /**
     * The nested checks mean both the work and the error stop at the first absent id. Example:
     * with the check box, converter and first two seek bars present but read_third_seek_bar
     * absent, the fifth lookup returns null and id stays at read_third_seek_bar. Control then
     * drops past every closing brace to the throw, and the remaining eighteen ids are never tried.
     */
    public static ReadConfigBinding bind(View rootView) {
        // id always holds the last looked-up view, so on failure it names the missing one
        int id = io.legado.app.R.id.read_check_box;
        SmoothCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
        // If read_check_box is absent, none of the other twenty-two ids is tried and the message
        // names the check box.
        if (checkBox != null) {
            id = io.legado.app.R.id.chinese_converter;
            ChineseConverter chineseConverter = ViewBindings.findChildViewById(rootView, id);
            if (chineseConverter != null) {
                id = io.legado.app.R.id.read_first_seek_bar;
                DetailSeekBar firstSeekBar = ViewBindings.findChildViewById(rootView, id);
                if (firstSeekBar != null) {
                    id = io.legado.app.R.id.read_second_seek_bar;
                    DetailSeekBar secondSeekBar = ViewBindings.findChildViewById(rootView, id);
                    if (secondSeekBar != null) {
                        id = io.legado.app.R.id.read_third_seek_bar;
                        DetailSeekBar thirdSeekBar = ViewBindings.findChildViewById(rootView, id);
                        if (thirdSeekBar != null) {
                            id = io.legado.app.R.id.read_fourth_seek_bar;
                            DetailSeekBar fourthSeekBar = ViewBindings.findChildViewById(rootView, id);
                            // All four seek bars must be found before any radio button is looked
                            // up.
                            if (fourthSeekBar != null) {
                                id = io.legado.app.R.id.read_first_radio;
                                ThemeRadioNoButton firstRadio = ViewBindings.findChildViewById(rootView, id);
                                if (firstRadio != null) {
                                    id = io.legado.app.R.id.read_second_radio;
                                    ThemeRadioNoButton secondRadio = ViewBindings.findChildViewById(rootView, id);
                                    if (secondRadio != null) {
                                        id = io.legado.app.R.id.read_third_radio;
                                        ThemeRadioNoButton thirdRadio = ViewBindings.findChildViewById(rootView, id);
                                        if (thirdRadio != null) {
                                            id = io.legado.app.R.id.read_fourth_radio;
                                            ThemeRadioNoButton fourthRadio = ViewBindings.findChildViewById(rootView, id);
                                            if (fourthRadio != null) {
                                                id = io.legado.app.R.id.read_fifth_radio;
                                                ThemeRadioNoButton fifthRadio = ViewBindings.findChildViewById(rootView, id);
                                                if (fifthRadio != null) {
                                                    id = io.legado.app.R.id.read_radio_group;
                                                    RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
                                                    // Reaching inside this block means the group and all
                                                    // five buttons exist.
                                                    if (radioGroup != null) {
                                                        id = io.legado.app.R.id.read_recycler;
                                                        // The root is cast here, between setting id and
                                                        // using it. A root that is not a LinearLayout throws
                                                        // ClassCastException at this point, after twelve
                                                        // lookups have already succeeded.
                                                        LinearLayout innerLayout = (LinearLayout) rootView;
                                                        // A null here reports read_recycler, because id was
                                                        // advanced before the cast.
                                                        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
                                                        if (list != null) {
                                                            id = io.legado.app.R.id.font_weight_converter;
                                                            TextFontWeightConverter fontWeightConverter = ViewBindings.findChildViewById(rootView, id);
                                                            // From here on, the plain and stroke labels are
                                                            // checked alternately by id, each in its own nested
                                                            // block.
                                                            if (fontWeightConverter != null) {
                                                                id = io.legado.app.R.id.read_first_label;
                                                                TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
                                                                if (firstLabel != null) {
                                                                    id = io.legado.app.R.id.read_first_stroke_label;
                                                                    StrokeTextView firstStrokeLabel = ViewBindings.findChildViewById(rootView, id);
                                                                    if (firstStrokeLabel != null) {
                                                                        id = io.legado.app.R.id.read_second_label;
                                                                        TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
                                                                        if (secondLabel != null) {
                                                                            id = io.legado.app.R.id.read_third_label;
                                                                            TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
                                                                            // Three plain labels have now been found; the
                                                                            // remaining checks are the second to fourth stroke
                                                                            // labels and the two dividers.
                                                                            if (thirdLabel != null) {
                                                                                id = io.legado.app.R.id.read_second_stroke_label;
                                                                                StrokeTextView secondStrokeLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                if (secondStrokeLabel != null) {
                                                                                    id = io.legado.app.R.id.read_third_stroke_label;
                                                                                    StrokeTextView thirdStrokeLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (thirdStrokeLabel != null) {
                                                                                        id = io.legado.app.R.id.read_fourth_stroke_label;
                                                                                        StrokeTextView fourthStrokeLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (fourthStrokeLabel != null) {
                                                                                            id = io.legado.app.R.id.read_first_divider;
                                                                                            View firstDivider = ViewBindings.findChildViewById(rootView, id);
                                                                                            // read_first_divider must be present for the final
                                                                                            // divider lookup to run.
                                                                                            if (firstDivider != null) {
                                                                                                id = io.legado.app.R.id.read_second_divider;
                                                                                                View secondDivider = ViewBindings.findChildViewById(rootView, id);
                                                                                                // This is the last required view; only when
                                                                                                // read_second_divider is also present does bind
                                                                                                // return.
                                                                                                if (secondDivider != null) {
                                                                                                    // Argument order must match the constructor's
                                                                                                    // parameter list exactly. Several parameters share a
                                                                                                    // declared type (four DetailSeekBars, five radio
                                                                                                    // buttons, three TextViews, four StrokeTextViews),
                                                                                                    // so swapping two of them would still compile but
                                                                                                    // store views in the wrong fields.
                                                                                                    return new ReadConfigBinding(
                                                                                                        (LinearLayout) rootView,
                                                                                                        checkBox,
                                                                                                        chineseConverter,
                                                                                                        firstSeekBar,
                                                                                                        secondSeekBar,
                                                                                                        thirdSeekBar,
                                                                                                        fourthSeekBar,
                                                                                                        firstRadio,
                                                                                                        secondRadio,
                                                                                                        thirdRadio,
                                                                                                        fourthRadio,
                                                                                                        fifthRadio,
                                                                                                        radioGroup,
                                                                                                        innerLayout,
                                                                                                        list,
                                                                                                        fontWeightConverter,
                                                                                                        firstLabel,
                                                                                                        firstStrokeLabel,
                                                                                                        secondLabel,
                                                                                                        thirdLabel,
                                                                                                        secondStrokeLabel,
                                                                                                        thirdStrokeLabel,
                                                                                                        fourthStrokeLabel,
                                                                                                        firstDivider,
                                                                                                        secondDivider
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
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any of the twenty-three failed checks; the message shows the resource name
        // of the last id assigned.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Returns the same LinearLayout that is stored as innerLayout.
     */
    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
