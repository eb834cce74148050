/*
 * Binds the recycler_lay layout, a LinearLayout with a title bar, a RecyclerView, a RotateLoading
 * indicator and a message text view, to typed fields. Both inflate overloads create the layout and
 * hand the root to bind. bind resolves the four children in a fixed order and throws naming the
 * first absent id, otherwise building the binding around the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.anima.RotateLoading;

public final class RecyclerLoadingBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Bound from R.id.rt_loading.
     */
    @NonNull
    public final RotateLoading loadingView;

    @NonNull
    public final TitleBar titleBar;

    /**
     * Bound from R.id.tv_message.
     */
    @NonNull
    public final TextView messageText;

    private RecyclerLoadingBinding(
            @NonNull LinearLayout linearLayout,
            @NonNull RecyclerView recyclerView,
            @NonNull RotateLoading rotateLoading,
            @NonNull TitleBar titleBar,
            @NonNull TextView textView) {
        this.rootView = linearLayout;
        this.recyclerView = recyclerView;
        this.loadingView = rotateLoading;
        this.titleBar = titleBar;
        this.messageText = textView;
    }

    @NonNull
    public static RecyclerLoadingBinding bind(@NonNull View view) {
        // id is reassigned before each lookup, so the message below identifies the first missing
        // child. For example, a layout with recycler_view but no rt_loading reports
        // R.id.rt_loading.
        int id = R.id.recycler_view;
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = R.id.rt_loading;
            RotateLoading rotateLoading = ViewBindings.findChildViewById(view, id);
            if (rotateLoading != null) {
                id = R.id.title_bar;
                TitleBar titleBar = ViewBindings.findChildViewById(view, id);
                if (titleBar != null) {
                    id = R.id.tv_message;
                    TextView textView = ViewBindings.findChildViewById(view, id);
                    if (textView != null) {
                        return new RecyclerLoadingBinding((LinearLayout) view,
                                recyclerView,
                                rotateLoading,
                                titleBar,
                                textView);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Parentless overload. It inflates without LayoutParams from a container and never attaches.
     */
    @NonNull
    public static RecyclerLoadingBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static RecyclerLoadingBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflated without attaching so the root, not the parent, is returned. If attachToParent
        // is true, viewGroup must be non-null or addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.recycler_lay, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
