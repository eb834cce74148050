/*
 * Wraps the recycler_list layout, whose root is itself the RecyclerView, so no child lookup takes
 * place and both fields point to the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class RecyclerViewBinding implements ViewBinding {
    private final RecyclerView rootView;
    public final RecyclerView recyclerView;

    private RecyclerViewBinding(RecyclerView rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    public static RecyclerViewBinding bind(View rootView) {
        // The explicit check gives a null root a NullPointerException with the message rootView
        // before the cast; a non-null root of another class throws ClassCastException at the cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // the root view is the list itself
        RecyclerView recyclerView = (RecyclerView) rootView;
        return new RecyclerViewBinding(recyclerView, recyclerView);
    }

    public static RecyclerViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RecyclerViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(io.legado.app.R.layout.recycler_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @Override
    public RecyclerView getRoot() {
        return rootView;
    }
}
