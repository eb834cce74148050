/*
 * Binds the select_list layout: a content layout, a fast-scroll list, a refresh bar, a selection
 * bar, a title bar and three text views, all under a ConstraintLayout root. Both inflate forms
 * funnel into bind. bind looks up each id in a fixed order and passes the results to the private
 * constructor only when none is null. The first absent view ends the lookup with a
 * NullPointerException naming its id, so a binding that exists has all eight views set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.SelectActionBar;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RefreshProgressBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import io.legado.app.ui.widget.text.StrokeTextView;

public final class SelectListBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final FastScrollRecyclerView list;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final RefreshProgressBar refreshProgress;

    @NonNull
    public final SelectActionBar selectBar;

    @NonNull
    public final StrokeTextView strokeText;

    @NonNull
    public final TitleBar titleBar;

    /**
     * The order here matches the lookups in bind. emptyText and hintText are both plain TextView
     * at the seventh and ninth positions, so swapping them at the call site would compile but wire
     * the wrong views.
     */
    private SelectListBinding(@NonNull ConstraintLayout root, @NonNull LinearLayout contentLayout,
                              @NonNull FastScrollRecyclerView list,
                              @NonNull RefreshProgressBar refreshProgress,
                              @NonNull SelectActionBar selectBar, @NonNull TitleBar titleBar,
                              @NonNull TextView emptyText, @NonNull StrokeTextView strokeText,
                              @NonNull TextView hintText) {
        this.root = root;
        this.contentLayout = contentLayout;
        this.list = list;
        this.refreshProgress = refreshProgress;
        this.selectBar = selectBar;
        this.titleBar = titleBar;
        this.emptyText = emptyText;
        this.strokeText = strokeText;
        this.hintText = hintText;
    }

    @Override
    @NonNull 
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull 
    public static SelectListBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, so the returned root is detached and has
        // no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull 
    public static SelectListBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false in this call; attaching is left to the next step, so bind
        // sees the layout's own root and not the parent.
        View root = inflater.inflate(R.layout.select_list, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent fails here, because addView is called on
            // parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull 
    public static SelectListBinding bind(@NonNull View rootView) {
        int id;
        // Each id is assigned just before its search. If, say, selectBar is absent, the break
        // happens with id equal to R.id.selectBar, and titleBar, emptyText, strokeText and
        // hintText are never looked up.
        missingId: {
            id = R.id.contentLayout;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.list;
            FastScrollRecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.refreshProgress;
            RefreshProgressBar refreshProgress = ViewBindings.findChildViewById(rootView, id);
            if (refreshProgress == null) {
                break missingId;
            }

            id = R.id.selectBar;
            SelectActionBar selectBar = ViewBindings.findChildViewById(rootView, id);
            if (selectBar == null) {
                break missingId;
            }

            id = R.id.titleBar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar == null) {
                break missingId;
            }

            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            id = R.id.strokeText;
            StrokeTextView strokeText = ViewBindings.findChildViewById(rootView, id);
            if (strokeText == null) {
                break missingId;
            }

            id = R.id.hintText;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            // The cast throws ClassCastException unless the root is a ConstraintLayout.
            return new SelectListBinding((ConstraintLayout) rootView, contentLayout, list,
                    refreshProgress, selectBar, titleBar, emptyText, strokeText, hintText);
        }
        // Builds the error text from the resource name of the id where the search stopped.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
