/*
 * Binds the recycler_title_bar layout, a ConstraintLayout root with a RecyclerView and a title
 * bar. inflate optionally attaches the root to a parent and then calls bind. bind looks up the
 * recycler and then the title bar, and returns both with the root. The first missing view ends
 * binding with a NullPointerException naming its resource.
 */
package app.ui.binding;

public final class RecyclerTitleBarBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final androidx.constraintlayout.widget.ConstraintLayout rootView;
    @androidx.annotation.NonNull public final androidx.recyclerview.widget.RecyclerView recyclerView;
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.TitleBar titleBar;
    
    /**
     * Parameter order matches the field order, and bind passes the views in that order.
     */
    private RecyclerTitleBarBinding(androidx.constraintlayout.widget.ConstraintLayout rootView, androidx.recyclerview.widget.RecyclerView recyclerView, io.legado.app.ui.widget.TitleBar titleBar) {this.rootView = rootView;this.recyclerView = recyclerView;this.titleBar = titleBar;}
    
    @Override @androidx.annotation.NonNull public androidx.constraintlayout.widget.ConstraintLayout getRoot() {return rootView;}
    
    /**
     * Delegates with a null parent and false, so nothing is attached.
     */
    @androidx.annotation.NonNull public static RecyclerTitleBarBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {return inflate(inflater, null, false);}
    /**
     * Attaches to parent before binding, so a bind failure leaves the root attached; a null parent
     * with addToParent true throws at addView.
     */
    @androidx.annotation.NonNull public static RecyclerTitleBarBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.recycler_title_bar, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * recycler_view is checked before title_bar. If both are missing, the message names
     * recycler_view, because the block breaks at the first null. The root cast to ConstraintLayout
     * runs only after both lookups succeed.
     */
    @androidx.annotation.NonNull public static RecyclerTitleBarBinding bind(@androidx.annotation.NonNull android.view.View view) {androidx.recyclerview.widget.RecyclerView recyclerView = null;io.legado.app.ui.widget.TitleBar titleBar;int id;missingId: {id = io.legado.app.R.id.recycler_view;recyclerView = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (recyclerView == null) {break missingId;}id = io.legado.app.R.id.title_bar;titleBar = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (titleBar == null) {break missingId;}return new RecyclerTitleBarBinding((androidx.constraintlayout.widget.ConstraintLayout) view, recyclerView, titleBar);}final String resourceName = view.getResources().getResourceName(id);throw new NullPointerException("Missing required view with ID: ".concat(resourceName));}
}
