/*
 * Binds an already inflated LinearLayout holding a fast-scroll RecyclerView, a rotating loading
 * view, a TitleBar, three accent text views and a count text view. bind is the only way to build
 * it: it resolves seven views by id in a fixed order, throws naming the first absent id, and
 * otherwise passes them to the private constructor. getRoot returns the bound root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RotateLoading;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;
import io.legado.app.ui.widget.text.AccentTextView;

public final class ScrollLoadingBinding implements ViewBinding {
    @NonNull
    public final FastScrollRecyclerView recyclerView;

    @NonNull
    public final RotateLoading loadingView;

    /**
     * Resolved from the toolbar id but typed as TitleBar, so the view under that id must be a
     * TitleBar or the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final TitleBar titleBar;

    /**
     * titleText, subtitleText and actionText come from first_accent_text, second_accent_text and
     * third_accent_text respectively.
     */
    @NonNull
    public final AccentTextView titleText;

    @NonNull
    public final AccentTextView subtitleText;

    @NonNull
    public final TextView countText;

    @NonNull
    public final AccentTextView actionText;

    /**
     * Only bind calls this, after all seven lookups have succeeded.
     */
    private ScrollLoadingBinding(@NonNull LinearLayout rootView,
                                 @NonNull FastScrollRecyclerView recyclerView,
                                 @NonNull RotateLoading loadingView,
                                 @NonNull TitleBar titleBar,
                                 @NonNull AccentTextView titleText,
                                 @NonNull AccentTextView subtitleText,
                                 @NonNull TextView countText,
                                 @NonNull AccentTextView actionText) {
        this.root = rootView;
        this.recyclerView = recyclerView;
        this.loadingView = loadingView;
        this.titleBar = titleBar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.countText = countText;
        this.actionText = actionText;
    }

    @NonNull
    public static ScrollLoadingBinding bind(@NonNull View rootView) {
        // id always names the lookup in progress; with recycler_view and rotate_loading present
        // but toolbar absent, id stays R.id.toolbar and the thrown message names it.
        int id = R.id.recycler_view;
        FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView != null) {
            id = R.id.rotate_loading;
            RotateLoading loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView != null) {
                id = R.id.toolbar;
                TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
                if (titleBar != null) {
                    id = R.id.first_accent_text;
                    AccentTextView titleText = ViewBindings.findChildViewById(rootView, id);
                    if (titleText != null) {
                        id = R.id.second_accent_text;
                        AccentTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
                        if (subtitleText != null) {
                            id = R.id.count_text;
                            TextView countText = ViewBindings.findChildViewById(rootView, id);
                            if (countText != null) {
                                id = R.id.third_accent_text;
                                AccentTextView actionText = ViewBindings.findChildViewById(rootView, id);
                                if (actionText != null) {
                                    // rootView must be a LinearLayout for this cast to succeed.
                                    return new ScrollLoadingBinding((LinearLayout) rootView, recyclerView, loadingView, titleBar, titleText, subtitleText, countText, actionText);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only after a null lookup; getResourceName maps the id to its resource name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Root given to bind, final and returned unchanged by getRoot.
     */
    private final LinearLayout root;
}
