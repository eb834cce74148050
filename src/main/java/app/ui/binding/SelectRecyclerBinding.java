/*
 * Binds the select_recycler layout: a ConstraintLayout root with a fast-scroll recycler view, a
 * selection action bar and a title bar. inflate optionally attaches the root to a parent and then
 * calls bind. bind resolves the three views in a fixed order and returns one immutable holder. A
 * missing view stops binding with a NullPointerException naming its resource.
 */
package app.ui.binding;

/**
 * Holds the same three child types as LinearSelectRecyclerBinding and uses the same lookups; only
 * the root type differs.
 */
public final class SelectRecyclerBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final androidx.constraintlayout.widget.ConstraintLayout rootView;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.SelectActionBar actionBar;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView recyclerView;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.TitleBar titleBar;
    
    /**
     * Takes the recycler before the action bar, unlike the field order; bind's call matches this
     * order.
     */
    private SelectRecyclerBinding(androidx.constraintlayout.widget.ConstraintLayout rootView, io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView recyclerView, io.legado.app.ui.widget.SelectActionBar actionBar, io.legado.app.ui.widget.TitleBar titleBar) {this.rootView = rootView;this.actionBar = actionBar;this.recyclerView = recyclerView;this.titleBar = titleBar;}
    
    @Override @androidx.annotation.NonNull public androidx.constraintlayout.widget.ConstraintLayout getRoot() {return rootView;}
    
    /**
     * Null parent and false, so the root is returned detached.
     */
    @androidx.annotation.NonNull public static SelectRecyclerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {return inflate(inflater,null,false);}
    /**
     * The root is added to parent before bind, so it stays attached if bind throws; a null parent
     * with addToParent true throws at addView.
     */
    @androidx.annotation.NonNull public static SelectRecyclerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.select_recycler, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * Looks up recycler_view, then select_action_bar into actionBar, then title_bar. Each ID is
     * written to id before its search, so the failing view's ID survives the break.
     */
    @androidx.annotation.NonNull public static SelectRecyclerBinding bind(@androidx.annotation.NonNull android.view.View view) {io.legado.app.ui.widget.recycler.scroller.FastScrollRecyclerView recyclerView = null;io.legado.app.ui.widget.SelectActionBar actionBar = null;io.legado.app.ui.widget.TitleBar titleBar;int id;missingId: {id = io.legado.app.R.id.recycler_view;recyclerView = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (recyclerView == null) {break missingId;}id = io.legado.app.R.id.select_action_bar;actionBar = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (actionBar == null) {break missingId;}id = io.legado.app.R.id.title_bar;titleBar = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (titleBar == null) {break missingId;}return new SelectRecyclerBinding((androidx.constraintlayout.widget.ConstraintLayout) view, recyclerView, actionBar, titleBar);}
        // Example: if all three are absent, the break comes at recycler_view, and only that name
        // appears in the message.
        final String resourceName = view.getResources().getResourceName(id);
        // Reached only through a break, because full success returns inside the block.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
