/*
 * Binds the image_recycler layout: an image view and two RecyclerViews under a LinearLayout root.
 * inflate delegates to inflateAndAttach, which inflates the layout and calls bind. bind resolves
 * the three views in order and throws naming the first absent one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ImageRecyclerBinding implements ViewBinding {
    @NonNull
    public final AppCompatImageView imageView;

    @NonNull
    public final RecyclerView firstRecyclerView;

    @NonNull
    public final RecyclerView secondRecyclerView;

    private ImageRecyclerBinding(@NonNull LinearLayout rootView,
                                 @NonNull AppCompatImageView imageView,
                                 @NonNull RecyclerView firstRecyclerView,
                                 @NonNull RecyclerView secondRecyclerView) {
        this.root = rootView;
        this.imageView = imageView;
        this.firstRecyclerView = firstRecyclerView;
        this.secondRecyclerView = secondRecyclerView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ImageRecyclerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflateAndAttach(inflater, null, false);
    }

    /**
     * attachToRoot is always false here, so the inflater returns the layout root; addView attaches
     * it only when attachToParent is true, which requires a non-null parent.
     */
    @NonNull
    public static ImageRecyclerBinding inflateAndAttach(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.image_recycler, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static ImageRecyclerBinding bind(@NonNull View rootView) {
        // The image view is looked up under image_icon and firstRecyclerView under recycler_view;
        // id keeps the id of the current lookup so the error names whichever view is missing, for
        // example R.id.second_recycler_view if only the last one is absent.
        int id = R.id.image_icon;
        AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
        if (imageView != null) {
            id = R.id.recycler_view;
            RecyclerView firstRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (firstRecyclerView != null) {
                id = R.id.second_recycler_view;
                RecyclerView secondRecyclerView = ViewBindings.findChildViewById(rootView, id);
                if (secondRecyclerView != null) {
                    return new ImageRecyclerBinding((LinearLayout) rootView, imageView, firstRecyclerView, secondRecyclerView);
                }
            }
        }

        // Reached only when a lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Root passed to bind and returned by getRoot.
     */
    private final LinearLayout root;
}
