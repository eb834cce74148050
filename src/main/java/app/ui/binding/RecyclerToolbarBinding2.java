/*
 * Binds an already-inflated recycler_toolbar layout: a ConstraintLayout root with two images, a
 * linear layout, a fast-scroll list, a refresh progress bar, a toolbar and a text view. The caller
 * inflates the view and passes its root to bind, the only factory. bind finds the seven children
 * by id in field order. It either returns a binding whose fields are all non-null or throws
 * NullPointerException naming the first id not found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.legado.app.R;
import io.legado.app.ui.widget.anima.RefreshProgressBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecyclerToolbarBinding2 implements ViewBinding {
    private final ConstraintLayout root;

    public final AppCompatImageView imageOne;

    public final AppCompatImageView imageTwo;

    public final LinearLayout layout;

    public final FastScrollRecyclerView recyclerView;

    public final RefreshProgressBar progressBar;

    public final Toolbar toolbar;

    public final TextView textView;

    /**
     * Arguments are positional in the order bind resolves them. The two AppCompatImageView
     * parameters share a type, so swapping them would still compile.
     */
    private RecyclerToolbarBinding2(
            ConstraintLayout root, AppCompatImageView imageOne,
            AppCompatImageView imageTwo, LinearLayout layout,
            FastScrollRecyclerView recyclerView, RefreshProgressBar progressBar,
            Toolbar toolbar, TextView textView) {
        this.root = root;
        this.imageOne = imageOne;
        this.imageTwo = imageTwo;
        this.layout = layout;
        this.recyclerView = recyclerView;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
        this.textView = textView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Each lookup's result is cast to its field type on assignment. A view with the expected id
     * but another class throws ClassCastException instead of the missing-id message.
     */
    public static RecyclerToolbarBinding2 bind(View rootView) {
        int id;
        // A null lookup breaks out with id unchanged, so the error path below reports that view.
        // For example, with both images and the layout present but the list absent, the message
        // names recycler_view.
        missingId: {
            id = R.id.recycler_toolbar_image_one;
            AppCompatImageView imageOne = ViewBindings.findChildViewById(rootView, id);
            if (imageOne == null) {
                break missingId;
            }
            id = R.id.recycler_toolbar_image_two;
            AppCompatImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
            if (imageTwo == null) {
                break missingId;
            }
            id = R.id.recycler_toolbar_layout;
            LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }
            // Unlike the other ids here, this one has no recycler_toolbar prefix. It is the same
            // recycler_view id RecyclerBinding2 resolves.
            id = R.id.recycler_view;
            FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.recycler_toolbar_progress_bar;
            RefreshProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.recycler_toolbar_toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.recycler_toolbar_text_view;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            // The unchecked cast requires a ConstraintLayout root.
            return new RecyclerToolbarBinding2(
                    (ConstraintLayout) rootView,
                    imageOne,
                    imageTwo,
                    layout,
                    recyclerView,
                    progressBar,
                    toolbar,
                    textView);
        }
        // Only a break reaches this line, and id then names the first required view that was not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
