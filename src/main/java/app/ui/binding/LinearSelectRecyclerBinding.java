/*
 * Binds the linear_select_recycler layout: a LinearLayout root with a fast-scroll recycler view, a
 * selection action bar and a title bar. inflate optionally attaches the root to a parent and then
 * passes it to bind. bind resolves the three views in a fixed order and returns them in one
 * holder. The first view it cannot find aborts binding with a NullPointerException that names that
 * view's resource.
 */
package app.ui.binding;

public final class LinearSelectRecyclerBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final android.widget.LinearLayout rootView;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.SelectActionBar actionBar;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView recyclerView;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.TitleBar titleBar;
    
    /**
     * Parameters run root, recycler, action bar, title bar, which is not the field order; bind
     * passes them in this order, and the body assigns by name.
     */
    private LinearSelectRecyclerBinding(android.widget.LinearLayout rootView, io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView recyclerView, io.legado.app.ui.widget.SelectActionBar actionBar, io.legado.app.ui.widget.TitleBar titleBar) {this.rootView = rootView;this.actionBar = actionBar;this.recyclerView = recyclerView;this.titleBar = titleBar;}
    
    @Override @androidx.annotation.NonNull public android.widget.LinearLayout getRoot() {return rootView;}
    
    /**
     * Passes a null parent and false, so the returned root is never attached to any view group.
     */
    @androidx.annotation.NonNull public static LinearSelectRecyclerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {return inflate(inflater,null,false);}
    /**
     * Adds the root to parent before bind, so a bind failure leaves it attached; a null parent
     * with addToParent true throws at addView.
     */
    @androidx.annotation.NonNull public static LinearSelectRecyclerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.linear_select_recycler, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * Lookup order is recycler_view, then select_action_bar into actionBar, then title_bar. Each
     * step writes id before searching, so a break leaves id on the view that was not found.
     */
    @androidx.annotation.NonNull public static LinearSelectRecyclerBinding bind(@androidx.annotation.NonNull android.view.View view) {io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView recyclerView = null;io.legado.app.ui.widget.SelectActionBar actionBar = null;io.legado.app.ui.widget.TitleBar titleBar;int id;missingId: {id = io.legado.app.R.id.recycler_view;recyclerView = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (recyclerView == null) {break missingId;}id = io.legado.app.R.id.select_action_bar;actionBar = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (actionBar == null) {break missingId;}id = io.legado.app.R.id.title_bar;titleBar = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (titleBar == null) {break missingId;}return new LinearSelectRecyclerBinding((android.widget.LinearLayout) view, recyclerView, actionBar, titleBar);}
        // Example: if recycler_view is found but select_action_bar is not, id still holds
        // select_action_bar, and getResourceName gives its full package:type/entry name.
        final String resourceName = view.getResources().getResourceName(id);
        // Reached only by a break out of missingId; the success path returns from inside the
        // block.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
