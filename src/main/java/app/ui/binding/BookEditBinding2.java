/*
 * Holds typed references to the views of one screen layout (a toolbar, a cover image, a spinner, a
 * check box, a text input with its edit field, and four accent text views), found once from a root
 * the caller has already inflated so later code needs no repeated lookups or casts. Instances come
 * only from bind, which resolves ten child views by id in a fixed order, stops at the first one
 * that is absent and throws with that view's resource name, and otherwise hands all of them to the
 * private constructor. The root must be a LinearLayout, because bind casts it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeCheckBox;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.image.CoverImageView;
import io.legado.app.ui.widget.text.AccentTextView;
import io.legado.app.ui.widget.text.TextInputLayout;

public final class BookEditBinding2 implements ViewBinding {

    /**
     * Returned by getRoot; this is the same object that was passed to bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AccentTextView authorText;

    /**
     * Bound from R.id.cb_clear_book_edit.
     */
    @NonNull
    public final ThemeCheckBox checkBox;

    @NonNull
    public final CoverImageView coverImage;

    /**
     * Bound from R.id.et_layout. It is the edit field, not the surrounding input layout.
     */
    @NonNull
    public final ThemeEditText editText;

    /**
     * Bound from R.id.til.
     */
    @NonNull
    public final TextInputLayout inputLayout;

    @NonNull
    public final AccentTextView introText;

    @NonNull
    public final AccentTextView nameText;

    /**
     * Bound from R.id.sp_origin.
     */
    @NonNull
    public final AppCompatSpinner spinner;

    @NonNull
    public final AccentTextView tagText;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Private, so every instance goes through bind, which has already checked each argument
     * against null. The parameters are not in field declaration order, so adding a view means
     * changing this signature and the argument list in bind at matching positions.
     */
    private BookEditBinding2(
            @NonNull LinearLayout linearLayout,
            @NonNull AccentTextView accentTextView,
            @NonNull AccentTextView accentTextView2,
            @NonNull AccentTextView accentTextView3,
            @NonNull ThemeCheckBox themeCheckBox,
            @NonNull CoverImageView coverImageView,
            @NonNull AppCompatSpinner appCompatSpinner,
            @NonNull ThemeEditText themeEditText,
            @NonNull TextInputLayout textInputLayout,
            @NonNull Toolbar toolbar,
            @NonNull AccentTextView accentTextView4) {
        this.rootView = linearLayout;
        this.nameText = accentTextView;
        this.authorText = accentTextView2;
        this.introText = accentTextView3;
        this.checkBox = themeCheckBox;
        this.coverImage = coverImageView;
        this.spinner = appCompatSpinner;
        this.editText = themeEditText;
        this.inputLayout = textInputLayout;
        this.toolbar = toolbar;
        this.tagText = accentTextView4;
    }

    @NonNull
    public static BookEditBinding2 bind(@NonNull View view) {
        // id is reassigned before each lookup, so when a lookup returns null the throw below names
        // exactly that view. For example, if tv_name and tv_author resolve but tv_intro does not,
        // id still holds R.id.tv_intro when control falls through.
        int id = R.id.tv_name;
        AccentTextView accentTextView = ViewBindings.findChildViewById(view, id);
        if (accentTextView != null) {
            id = R.id.tv_author;
            AccentTextView accentTextView2 = ViewBindings.findChildViewById(view, id);
            if (accentTextView2 != null) {
                id = R.id.tv_intro;
                AccentTextView accentTextView3 = ViewBindings.findChildViewById(view, id);
                if (accentTextView3 != null) {
                    id = R.id.cb_clear_book_edit;
                    ThemeCheckBox themeCheckBox = ViewBindings.findChildViewById(view, id);
                    if (themeCheckBox != null) {
                        id = R.id.iv_cover;
                        CoverImageView coverImageView = ViewBindings.findChildViewById(view, id);
                        if (coverImageView != null) {
                            id = R.id.sp_origin;
                            AppCompatSpinner appCompatSpinner = ViewBindings.findChildViewById(view, id);
                            if (appCompatSpinner != null) {
                                id = R.id.et_layout;
                                ThemeEditText themeEditText = ViewBindings.findChildViewById(view, id);
                                if (themeEditText != null) {
                                    id = R.id.til;
                                    TextInputLayout textInputLayout = ViewBindings.findChildViewById(view, id);
                                    if (textInputLayout != null) {
                                        id = R.id.toolbar;
                                        Toolbar toolbar = ViewBindings.findChildViewById(view, id);
                                        if (toolbar != null) {
                                            id = R.id.tv_tag;
                                            AccentTextView accentTextView4 = ViewBindings.findChildViewById(view, id);
                                            if (accentTextView4 != null) {
                                                // The cast runs only after all ten lookups succeed,
                                                // so a root that is not a LinearLayout raises
                                                // ClassCastException rather than the missing-view
                                                // error.
                                                return new BookEditBinding2((LinearLayout) view,
                                                        accentTextView,
                                                        accentTextView2,
                                                        accentTextView3,
                                                        themeCheckBox,
                                                        coverImageView,
                                                        appCompatSpinner,
                                                        themeEditText,
                                                        textInputLayout,
                                                        toolbar,
                                                        accentTextView4);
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
        // Reached only when a lookup returned null. getResourceName turns the int id into its full
        // resource name so the message is readable. It throws Resources.NotFoundException if the
        // id is unknown to the view's resources.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout, so callers get the concrete root
     * without casting.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
