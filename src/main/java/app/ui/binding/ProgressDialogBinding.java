/*
 * Binds an already-inflated progress_dialog layout, a LinearLayout root with two buttons, a
 * progress bar and four text views, into typed public fields. The class offers only bind, so the
 * caller inflates the view and passes its root in. bind resolves the seven children in a fixed
 * order. It either returns a binding whose fields are all non-null or throws NullPointerException
 * naming the first id it did not find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.legado.app.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ProgressDialogBinding implements ViewBinding {
    private final LinearLayout root;

    public final Button buttonOne;

    public final Button buttonTwo;

    public final ProgressBar progressBar;

    public final TextView textOne;

    public final TextView textTwo;

    public final TextView textThree;

    public final TextView textFour;

    private ProgressDialogBinding(
            LinearLayout root, Button buttonOne,
            Button buttonTwo, ProgressBar progressBar,
            TextView textOne, TextView textTwo,
            TextView textThree, TextView textFour) {
        this.root = root;
        this.buttonOne = buttonOne;
        this.buttonTwo = buttonTwo;
        this.progressBar = progressBar;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Lookups match by id. The generic result is cast to the declared type on assignment, so a
     * view with the right id but the wrong class throws ClassCastException rather than the
     * missing-id error.
     */
    public static ProgressDialogBinding bind(View rootView) {
        int id;
        // A null lookup breaks out here while id still holds that lookup's id. For example, if
        // both buttons and the progress bar are found but text_one is null, the message names
        // progress_dialog_text_one.
        missingId: {
            id = R.id.progress_dialog_button_one;
            Button buttonOne = ViewBindings.findChildViewById(rootView, id);
            if (buttonOne == null) {
                break missingId;
            }
            id = R.id.progress_dialog_button_two;
            Button buttonTwo = ViewBindings.findChildViewById(rootView, id);
            if (buttonTwo == null) {
                break missingId;
            }
            id = R.id.progress_dialog_progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.progress_dialog_text_one;
            TextView textOne = ViewBindings.findChildViewById(rootView, id);
            if (textOne == null) {
                break missingId;
            }
            id = R.id.progress_dialog_text_two;
            TextView textTwo = ViewBindings.findChildViewById(rootView, id);
            if (textTwo == null) {
                break missingId;
            }
            id = R.id.progress_dialog_text_three;
            TextView textThree = ViewBindings.findChildViewById(rootView, id);
            if (textThree == null) {
                break missingId;
            }
            id = R.id.progress_dialog_text_four;
            TextView textFour = ViewBindings.findChildViewById(rootView, id);
            if (textFour == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this unchecked cast throws ClassCastException
            // after all seven lookups have already succeeded.
            return new ProgressDialogBinding(
                    (LinearLayout) rootView,
                    buttonOne,
                    buttonTwo,
                    progressBar,
                    textOne,
                    textTwo,
                    textThree,
                    textFour);
        }
        // Reached only by a break, so id is the earliest lookup in the order above that returned
        // null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
