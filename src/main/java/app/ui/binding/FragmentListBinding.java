/*
 * Binds a list screen whose LinearLayout root holds a fast-scroll recycler view, a select action
 * bar and a title bar. Callers either inflate the layout through inflate or inflateWithParent,
 * both of which end in bind, or pass an already inflated root to bind directly. bind checks the
 * three children in order and throws on the first one absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.R;
import io.legado.app.ui.widget.SelectActionBar;
import io.legado.app.ui.widget.TitleBar;
import io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView;

public final class FragmentListBinding implements ViewBinding {

    private final LinearLayout rootLayout;

    public final FastScrollRecyclerView recyclerView;

    public final SelectActionBar actionBar;

    public final TitleBar titleBar;

    private FragmentListBinding(LinearLayout rootLayout, FastScrollRecyclerView recyclerView, SelectActionBar actionBar, TitleBar titleBar) {
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.actionBar = actionBar;
        this.titleBar = titleBar;
    }

    public static FragmentListBinding bind(View view) {
        int id;
        missingId: {
            id = R.id.recycler_view;
            FastScrollRecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.select_action_bar;
            SelectActionBar actionBar = ViewBindings.findChildViewById(view, id);
            if (actionBar == null) {
                break missingId;
            }

            id = R.id.title_bar;
            TitleBar titleBar = ViewBindings.findChildViewById(view, id);
            if (titleBar == null) {
                break missingId;
            }

            return new FragmentListBinding((LinearLayout) view, recyclerView, actionBar, titleBar);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a container and is not
     * attached.
     */
    public static FragmentListBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    public static FragmentListBinding inflateWithParent(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and adding the view afterwards keeps the parent's layout
        // params while bind still runs on the layout root rather than on the parent. When
        // attachToParent is true, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.fragment_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
