/*
 * Binds a view tree with a FrameLayout root to two theme edit fields, a toolbar, a button row,
 * three accent text actions and a subtitle. bind is the only factory here, so the caller supplies
 * an already inflated view. It resolves the eight children by id in a fixed order and passes them
 * to the private constructor. The first id with no view ends the search in a NullPointerException
 * that names it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.text.AccentTextView;

/**
 * Unlike the other bindings in this package, the root here is a FrameLayout, and getRoot returns
 * that type.
 */
public final class ThemeEditBinding implements ViewBinding {
    @NonNull
    private final FrameLayout root;

    @NonNull
    public final ThemeEditText firstInput;

    @NonNull
    public final ThemeEditText secondInput;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final LinearLayout buttonLayout;

    @NonNull
    public final AccentTextView leftAction;

    @NonNull
    public final AccentTextView rightAction;

    @NonNull
    public final AccentTextView confirmAction;

    @NonNull
    public final TextView subtitle;



    /**
     * The parameter order follows the lookups in bind. firstInput and secondInput share one type,
     * and so do leftAction, rightAction and confirmAction, so a swap within either group would
     * compile and wire the wrong views.
     */
    private ThemeEditBinding(@NonNull FrameLayout root,
                             @NonNull ThemeEditText firstInput,
                             @NonNull ThemeEditText secondInput,
                             @NonNull Toolbar toolbar,
                             @NonNull AccentTextView leftAction,
                             @NonNull TextView subtitle,
                             @NonNull AccentTextView rightAction,
                             @NonNull AccentTextView confirmAction,
                             @NonNull LinearLayout buttonLayout) {
        this.root = root;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.toolbar = toolbar;
        this.leftAction = leftAction;
        this.subtitle = subtitle;
        this.rightAction = rightAction;
        this.confirmAction = confirmAction;
        this.buttonLayout = buttonLayout;
    }

    @Override
    @NonNull 
    public FrameLayout getRoot() {
        // Returns the same FrameLayout that bind received, now cast to that type.
        return root;
    }

    @NonNull 
    public static ThemeEditBinding bind(@NonNull View rootView) {
        int id;
        // Each id is set before its search. A null result breaks out with id naming that view, and
        // the remaining ids are not looked up.
        missingId: {
            id = R.id.firstInput;
            ThemeEditText firstInput = ViewBindings.findChildViewById(rootView, id);
            if (firstInput == null) {
                break missingId;
            }

            id = R.id.secondInput;
            ThemeEditText secondInput = ViewBindings.findChildViewById(rootView, id);
            if (secondInput == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.leftAction;
            AccentTextView leftAction = ViewBindings.findChildViewById(rootView, id);
            if (leftAction == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.rightAction;
            AccentTextView rightAction = ViewBindings.findChildViewById(rootView, id);
            if (rightAction == null) {
                break missingId;
            }

            id = R.id.confirmAction;
            AccentTextView confirmAction = ViewBindings.findChildViewById(rootView, id);
            if (confirmAction == null) {
                break missingId;
            }

            id = R.id.buttonLayout;
            LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonLayout == null) {
                break missingId;
            }

            // The cast throws ClassCastException unless the root is a FrameLayout. The arguments
            // match the constructor order, with subtitle between leftAction and rightAction.
            return new ThemeEditBinding((FrameLayout) rootView, firstInput, secondInput, toolbar, leftAction, subtitle, rightAction, confirmAction, buttonLayout);
        }
        // If buttonLayout is absent, the last lookup breaks out, and the message names
        // R.id.buttonLayout after all seven earlier views were found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
