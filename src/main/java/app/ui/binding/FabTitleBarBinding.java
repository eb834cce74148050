/*
 * Binds the fab_title_bar layout. inflateAndAttach builds the view tree, and bind then looks up
 * eleven child views by ID in a fixed order and wraps them with the root ConstraintLayout. inflate
 * is the short form, with no parent and no attaching. Every field is final and non-null once bind
 * returns. A missing ID stops bind with a NullPointerException naming that resource, so no partly
 * filled binding is ever returned.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RefreshProgressBar;
import io.legado.app.ui.widget.dynamiclayout.DynamicFrameLayout;

public final class FabTitleBarBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final DynamicFrameLayout dynamicLayout;

    @NonNull
    public final FloatingActionButton fab;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final RecyclerView list;

    /**
     * Holds the view whose ID is refresh_progress_bar.
     */
    @NonNull
    public final RefreshProgressBar progressBar;

    @NonNull
    public final RecyclerView secondaryList;

    @NonNull
    public final RecyclerView tertiaryList;

    @NonNull
    public final TitleBar titleBar;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView footerText;

    /**
     * Private, so instances come only from bind. The arguments are stored unchecked, in the same
     * order as the lookups.
     */
    private FabTitleBarBinding(
            @NonNull final ConstraintLayout root,
            @NonNull final DynamicFrameLayout dynamicLayout,
            @NonNull final FloatingActionButton fab,
            @NonNull final LinearLayout container,
            @NonNull final RecyclerView list,
            @NonNull final RefreshProgressBar progressBar,
            @NonNull final RecyclerView secondaryList,
            @NonNull final RecyclerView tertiaryList,
            @NonNull final TitleBar titleBar,
            @NonNull final TextView titleText,
            @NonNull final TextView subtitleText,
            @NonNull final TextView footerText) {
        this.root = root;
        this.dynamicLayout = dynamicLayout;
        this.fab = fab;
        this.container = container;
        this.list = list;
        this.progressBar = progressBar;
        this.secondaryList = secondaryList;
        this.tertiaryList = tertiaryList;
        this.titleBar = titleBar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.footerText = footerText;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static FabTitleBarBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        // With a null parent the inflater has no parent to create layout params from, so layout
        // attributes set on the root are not applied. The flag must stay false here, because true
        // would reach addView on null.
        return inflateAndAttach(layoutInflater, null, false);
    }

    @NonNull
    public static FabTitleBarBinding inflateAndAttach(
            @NonNull final LayoutInflater layoutInflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot is false, so parent is used only to build layout params. Attaching is left
        // to the next line.
        View view = layoutInflater.inflate(R.layout.fab_title_bar, parent, false);
        // When attachToParent is true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static FabTitleBarBinding bind(@NonNull final View rootView) {
        int id;
        // Each failed lookup breaks out to the throw after the block, and the success path returns
        // from inside it. Control therefore passes the block only on a miss. For example, if
        // title_bar is absent, the first seven lookups pass, id becomes title_bar, and the
        // exception names title_bar.
        missingId: {
            id = R.id.dynamic_layout;
            // findChildViewById searches below rootView's children, never rootView itself, and
            // returns the first match in child order.
            DynamicFrameLayout dynamicLayout = ViewBindings.findChildViewById(rootView, id);
            if (dynamicLayout == null) {
                break missingId;
            }

            id = R.id.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = R.id.container;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.refresh_progress_bar;
            RefreshProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.secondary_list;
            RecyclerView secondaryList = ViewBindings.findChildViewById(rootView, id);
            if (secondaryList == null) {
                break missingId;
            }

            id = R.id.tertiary_list;
            RecyclerView tertiaryList = ViewBindings.findChildViewById(rootView, id);
            if (tertiaryList == null) {
                break missingId;
            }

            id = R.id.title_bar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.subtitle_text;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.footer_text;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }

            // The root cast is reached only after all eleven lookups succeed. A root that is not a
            // ConstraintLayout throws ClassCastException here.
            return new FabTitleBarBinding((ConstraintLayout) rootView, dynamicLayout, fab, container, list, progressBar, secondaryList, tertiaryList, titleBar, titleText, subtitleText, footerText);
        }
        // Reached only through a break. The message uses the resource name of id, which is the
        // first ID that was not found.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
