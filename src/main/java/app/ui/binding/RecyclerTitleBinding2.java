/*
 * Inflates or binds a layout and keeps typed references to its views. inflate and inflateAndAttach
 * both end in bind, which looks up three ids in order and constructs the instance only when each
 * is found; otherwise it throws a NullPointerException naming the first missing id. getRoot
 * returns the view that bind was given.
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

/**
 * Binding for the recycler_title2 layout: a list, a title bar and a text view, all required, under
 * a LinearLayout root.
 */
public final class RecyclerTitleBinding2 implements ViewBinding {
    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TitleBar titleBar;

    @NonNull
    public final TextView emptyText;

    private RecyclerTitleBinding2(@NonNull LinearLayout rootView,
                                  @NonNull RecyclerView recyclerView,
                                  @NonNull TitleBar titleBar,
                                  @NonNull TextView emptyText) {
        this.root = rootView;
        this.recyclerView = recyclerView;
        this.titleBar = titleBar;
        this.emptyText = emptyText;
    }

    /**
     * Shortcut with no parent, so the inflated root gets no LayoutParams from a container.
     */
    @NonNull
    public static RecyclerTitleBinding2 inflate(@NonNull LayoutInflater inflater) {
        return inflateAndAttach(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false and attaches by hand; parent must be non-null when
     * attachToParent is true, since addView is called on it.
     */
    @NonNull
    public static RecyclerTitleBinding2 inflateAndAttach(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.recycler_title2, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static RecyclerTitleBinding2 bind(@NonNull View rootView) {
        // id follows each lookup; if title_bar is missing, id stays R.id.title_bar, empty_text is
        // never searched, and the message names title_bar.
        int id = R.id.recycler_view;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView != null) {
            id = R.id.title_bar;
            TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar != null) {
                id = R.id.empty_text;
                TextView emptyText = ViewBindings.findChildViewById(rootView, id);
                if (emptyText != null) {
                    // The root must itself be a LinearLayout for this cast to succeed.
                    return new RecyclerTitleBinding2((LinearLayout) rootView, recyclerView, titleBar, emptyText);
                }
            }
        }

        // Turns the numeric id into its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }

    private final LinearLayout root;
}
