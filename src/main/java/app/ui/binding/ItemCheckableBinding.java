/*
 * Binds the item_checkable layout, a RelativeLayout root holding an image and a checked text view.
 * inflate optionally attaches the root to a parent and then passes it to bind. bind looks both
 * views up by ID and throws a NullPointerException naming the first one it cannot find.
 */
package app.ui.binding;

public final class ItemCheckableBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final android.widget.RelativeLayout rootView;
    @androidx.annotation.NonNull public final android.widget.ImageView icon;
    @androidx.annotation.NonNull public final android.widget.CheckedTextView checkedText;
    
    private ItemCheckableBinding(android.widget.RelativeLayout rootView, android.widget.ImageView icon, android.widget.CheckedTextView checkedText) {this.rootView = rootView;this.icon = icon;this.checkedText = checkedText;}
    
    @Override @androidx.annotation.NonNull public android.widget.RelativeLayout getRoot() {return rootView;}
    
    /**
     * The root is added to parent before bind runs, so a failed bind still leaves it attached; a
     * null parent with addToParent true throws at addView.
     */
    @androidx.annotation.NonNull public static ItemCheckableBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.item_checkable, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * icon is looked up before checked_text, so when both are absent the message names icon. The
     * final cast throws ClassCastException when the root is not a RelativeLayout.
     */
    @androidx.annotation.NonNull public static ItemCheckableBinding bind(@androidx.annotation.NonNull android.view.View view) {android.widget.ImageView icon = null;android.widget.CheckedTextView checkedText = null;int id;missingId: {id = io.legado.app.R.id.icon;icon = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (icon == null) {break missingId;}id = io.legado.app.R.id.checked_text;checkedText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (checkedText == null) {break missingId;}return new ItemCheckableBinding((android.widget.RelativeLayout) view, icon, checkedText);}final String resourceName = view.getResources().getResourceName(id);throw new NullPointerException("Missing required view with ID: ".concat(resourceName));}
}
