/*
 * Binds an already inflated LinearLayout holding a check box, three theme edit texts, a toolbar
 * and three accent text views. It has no inflate method, so callers must pass bind a view they
 * obtained elsewhere. bind looks the eight views up by id in a fixed order, builds the instance
 * only when all of them are present, and otherwise throws naming the first missing id. getRoot
 * gives back the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.text.AccentTextView;

public final class EditTextFormBinding2 implements ViewBinding {
    @NonNull
    public final ThemeCheckBox checkBox;

    @NonNull
    public final ThemeEditText firstEditText;

    @NonNull
    public final ThemeEditText secondEditText;

    @NonNull
    public final ThemeEditText thirdEditText;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final AccentTextView firstText;

    @NonNull
    public final AccentTextView secondText;

    @NonNull
    public final AccentTextView thirdText;

    /**
     * Private so that instances come only from bind, where every argument has already been checked
     * non-null.
     */
    private EditTextFormBinding2(@NonNull LinearLayout rootView,
                                 @NonNull ThemeCheckBox checkBox,
                                 @NonNull ThemeEditText firstEditText,
                                 @NonNull ThemeEditText secondEditText,
                                 @NonNull ThemeEditText thirdEditText,
                                 @NonNull Toolbar toolbar,
                                 @NonNull AccentTextView firstText,
                                 @NonNull AccentTextView secondText,
                                 @NonNull AccentTextView thirdText) {
        this.root = rootView;
        this.checkBox = checkBox;
        this.firstEditText = firstEditText;
        this.secondEditText = secondEditText;
        this.thirdEditText = thirdEditText;
        this.toolbar = toolbar;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    /**
     * Returns the view passed to bind, typed through the LinearLayout cast done there.
     */
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static EditTextFormBinding2 bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that, at the fallthrough, it holds the first
        // missing view's id; for example, with check_box and first_form_edit present but
        // second_form_edit absent, the message names second_form_edit.
        int id = R.id.check_box;
        ThemeCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
        if (checkBox != null) {
            id = R.id.first_form_edit;
            ThemeEditText firstEditText = ViewBindings.findChildViewById(rootView, id);
            if (firstEditText != null) {
                id = R.id.second_form_edit;
                ThemeEditText secondEditText = ViewBindings.findChildViewById(rootView, id);
                if (secondEditText != null) {
                    id = R.id.third_form_edit;
                    ThemeEditText thirdEditText = ViewBindings.findChildViewById(rootView, id);
                    if (thirdEditText != null) {
                        // The toolbar is a plain AppCompat Toolbar; if the view under this id is
                        // of another class, the implicit cast on assignment throws
                        // ClassCastException.
                        id = R.id.toolbar;
                        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                        if (toolbar != null) {
                            id = R.id.first_accent_text;
                            AccentTextView firstText = ViewBindings.findChildViewById(rootView, id);
                            if (firstText != null) {
                                id = R.id.second_accent_text;
                                AccentTextView secondText = ViewBindings.findChildViewById(rootView, id);
                                if (secondText != null) {
                                    id = R.id.third_accent_text;
                                    AccentTextView thirdText = ViewBindings.findChildViewById(rootView, id);
                                    if (thirdText != null) {
                                        // rootView must be a LinearLayout; the cast throws
                                        // ClassCastException otherwise, even with all eight
                                        // children found.
                                        return new EditTextFormBinding2((LinearLayout) rootView, checkBox, firstEditText, secondEditText, thirdEditText, toolbar, firstText, secondText, thirdText);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // getResourceName turns the numeric id into its resource name, so the NullPointerException
        // below identifies which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private final LinearLayout root;
}
