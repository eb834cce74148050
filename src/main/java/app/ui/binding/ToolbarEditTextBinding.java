/*
 * Binds an already inflated FrameLayout holding a toolbar and three theme edit texts, and bind is
 * its only factory. bind looks up toolbar, first_edit, second_edit and third_edit in that order,
 * builds the instance only when all four exist, and otherwise throws a NullPointerException naming
 * the first missing id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;

public final class ToolbarEditTextBinding implements ViewBinding {
    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final ThemeEditText firstEditText;

    @NonNull
    public final ThemeEditText secondEditText;

    @NonNull
    public final ThemeEditText thirdEditText;

    /**
     * Private; reached only from bind with four views already checked non-null.
     */
    private ToolbarEditTextBinding(@NonNull FrameLayout rootView,
                                   @NonNull Toolbar toolbar,
                                   @NonNull ThemeEditText firstEditText,
                                   @NonNull ThemeEditText secondEditText,
                                   @NonNull ThemeEditText thirdEditText) {
        this.root = rootView;
        this.toolbar = toolbar;
        this.firstEditText = firstEditText;
        this.secondEditText = secondEditText;
        this.thirdEditText = thirdEditText;
    }

    @NonNull
    public static ToolbarEditTextBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so if, for example, second_edit is missing, the
        // message names it and third_edit is never searched.
        int id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar != null) {
            id = R.id.first_edit;
            ThemeEditText firstEditText = ViewBindings.findChildViewById(rootView, id);
            if (firstEditText != null) {
                id = R.id.second_edit;
                ThemeEditText secondEditText = ViewBindings.findChildViewById(rootView, id);
                if (secondEditText != null) {
                    id = R.id.third_edit;
                    ThemeEditText thirdEditText = ViewBindings.findChildViewById(rootView, id);
                    if (thirdEditText != null) {
                        // The cast requires rootView itself to be a FrameLayout; otherwise
                        // ClassCastException is thrown.
                        return new ToolbarEditTextBinding((FrameLayout) rootView, toolbar, firstEditText, secondEditText, thirdEditText);
                    }
                }
            }
        }

        // getResourceName converts the id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Root given to bind and returned by getRoot.
     */
    private final FrameLayout root;
}
