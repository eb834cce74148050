/*
 * Binds a LinearLayout screen with a toolbar, a RecyclerView and two text views to typed fields.
 * Instances come only from bind on a root the caller has already inflated. bind resolves the four
 * children in a fixed order and either builds the binding or throws, naming the first id it cannot
 * find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;

public final class ListToolbarBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Bound from R.id.label_text.
     */
    @NonNull
    public final TextView secondText;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Bound from R.id.first_text.
     */
    @NonNull
    public final TextView firstText;

    private ListToolbarBinding(
            @NonNull LinearLayout linearLayout,
            @NonNull RecyclerView recyclerView,
            @NonNull Toolbar toolbar,
            @NonNull TextView textView,
            @NonNull TextView textView2) {
        this.rootView = linearLayout;
        this.recyclerView = recyclerView;
        this.toolbar = toolbar;
        this.firstText = textView;
        this.secondText = textView2;
    }

    @NonNull
    public static ListToolbarBinding bind(@NonNull View view) {
        // id always holds the id being looked up. After a failure it names the missing view, for
        // example R.id.toolbar if the recycler is found but the toolbar is not.
        int id = R.id.recycler_view;
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(view, id);
            if (toolbar != null) {
                id = R.id.first_text;
                TextView textView = ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    id = R.id.label_text;
                    TextView textView2 = ViewBindings.findChildViewById(view, id);
                    if (textView2 != null) {
                        // The constructor takes firstText before secondText, matching the order of
                        // the lookups. The root cast happens only after all four children are
                        // found.
                        return new ListToolbarBinding((LinearLayout) view,
                                recyclerView,
                                toolbar,
                                textView,
                                textView2);
                    }
                }
            }
        }
        // Reached only after a null lookup. getResourceName renders the id as its full resource
        // name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
