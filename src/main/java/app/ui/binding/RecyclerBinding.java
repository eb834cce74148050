/*
 * Binds the recycler layout, a LinearLayout root with one RecyclerView. inflate optionally
 * attaches the root to a parent and then calls bind. bind finds the recycler by ID and throws a
 * NullPointerException naming recycler_view when it is absent.
 */
package app.ui.binding;

public final class RecyclerBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final android.widget.LinearLayout rootView;
    @androidx.annotation.NonNull public final androidx.recyclerview.widget.RecyclerView recyclerView;
    
    private RecyclerBinding(android.widget.LinearLayout rootView, androidx.recyclerview.widget.RecyclerView recyclerView) {this.rootView = rootView;this.recyclerView = recyclerView;}
    
    @Override @androidx.annotation.NonNull public android.widget.LinearLayout getRoot() {return rootView;}
    
    /**
     * Null parent and false: the root stays detached.
     */
    @androidx.annotation.NonNull public static RecyclerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {return inflate(inflater, null, false);}
    /**
     * The root is added to parent before bind, so it stays attached if bind throws; a null parent
     * with addToParent true throws at addView.
     */
    @androidx.annotation.NonNull public static RecyclerBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.recycler, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * With one lookup, a failure can only name recycler_view. A root that is not a LinearLayout
     * throws ClassCastException only after that lookup succeeds.
     */
    @androidx.annotation.NonNull public static RecyclerBinding bind(@androidx.annotation.NonNull android.view.View view) {androidx.recyclerview.widget.RecyclerView recyclerView = null;int id;missingId: {id = io.legado.app.R.id.recycler_view;recyclerView = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (recyclerView == null) {break missingId;}return new RecyclerBinding((android.widget.LinearLayout) view, recyclerView);}final String resourceName = view.getResources().getResourceName(id);throw new NullPointerException("Missing required view with ID: ".concat(resourceName));}
}
