/*
 * Wraps the content_list layout, rooted at a ConstraintLayout, in an object with typed references
 * to its floating action button, back and forward images, content layout, fast-scrolling list,
 * refresh progress bar, title bar and empty-state text. The inflate overloads inflate the layout,
 * optionally add it to a parent and pass the root to bind. bind resolves all eight children by id
 * and throws on the first absent one before it builds the holder.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RefreshProgressBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;

public final class ContentListBinding implements ViewBinding {
    /**
     * Returned by getRoot as a ConstraintLayout; it is the inflated root itself and is never found
     * through an id lookup.
     */
    private final ConstraintLayout rootView;
    public final FloatingActionButton fab;
    public final AppCompatImageView backImage;
    public final AppCompatImageView forwardImage;
    public final LinearLayout contentLayout;
    public final FastScrollRecyclerView recyclerView;
    public final RefreshProgressBar progressBar;
    public final TitleBar titleBar;
    public final TextView emptyText;

    private ContentListBinding(ConstraintLayout rootView, FloatingActionButton fab,
            AppCompatImageView backImage,
            AppCompatImageView forwardImage,
            LinearLayout contentLayout, FastScrollRecyclerView recyclerView,
            RefreshProgressBar progressBar, TitleBar titleBar, TextView emptyText) {
        this.rootView = rootView;
        this.fab = fab;
        this.backImage = backImage;
        this.forwardImage = forwardImage;
        this.contentLayout = contentLayout;
        this.recyclerView = recyclerView;
        this.progressBar = progressBar;
        this.titleBar = titleBar;
        this.emptyText = emptyText;
    }

    /**
     * Checks the children in field order, from fab to emptyText, and stops at the first missing
     * id, so later absences go unreported until that one is fixed.
     */
    public static ContentListBinding bind(View rootView) {
        int fabId = io.legado.app.R.id.fab;
        // findChildViewById looks only at the descendants of rootView, so the root cannot stand in
        // for any of these views.
        FloatingActionButton fab = ViewBindings.findChildViewById(rootView, fabId);
        if (fab == null) {
            // The message carries the id's full resource name from getResourceName; a null
            // rootView throws here instead, because the lookup returns null for it.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(fabId));
        }

        int backId = io.legado.app.R.id.backImage;
        AppCompatImageView back = ViewBindings.findChildViewById(rootView, backId);
        if (back == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(backId));
        }

        int forwardId = io.legado.app.R.id.forwardImage;
        AppCompatImageView forward = ViewBindings.findChildViewById(rootView, forwardId);
        if (forward == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(forwardId));
        }

        int contentId = io.legado.app.R.id.contentLayout;
        LinearLayout content = ViewBindings.findChildViewById(rootView, contentId);
        if (content == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(contentId));
        }

        int recyclerId = io.legado.app.R.id.recyclerView;
        FastScrollRecyclerView recycler = ViewBindings.findChildViewById(rootView, recyclerId);
        if (recycler == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(recyclerId));
        }

        int progressId = io.legado.app.R.id.progressBar;
        RefreshProgressBar progressBar = ViewBindings.findChildViewById(rootView, progressId);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(progressId));
        }

        int titleId = io.legado.app.R.id.titleBar;
        TitleBar title = ViewBindings.findChildViewById(rootView, titleId);
        if (title == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(titleId));
        }

        int emptyId = io.legado.app.R.id.emptyText;
        TextView empty = ViewBindings.findChildViewById(rootView, emptyId);
        if (empty == null) {
            throw new NullPointerException("Missing required view with ID: " +
                    rootView.getResources().getResourceName(emptyId));
        }

        // The ConstraintLayout cast runs last, so a missing child is reported before a root of the
        // wrong type, which throws ClassCastException.
        return new ContentListBinding((ConstraintLayout) rootView, fab, back, forward, content, recycler,
                progressBar, title, empty);
    }

    public static ContentListBinding inflate(LayoutInflater inflater) {
        // A null parent with false means nothing is attached, and LayoutInflater does not apply
        // the layout root's layout_ attributes.
        return inflate(inflater, null, false);
    }

    public static ContentListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false so the returned view is the layout root; attaching
        // happens next and needs a non-null parent when attachToParent is true.
        View rootView = inflater.inflate(io.legado.app.R.layout.content_list, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
