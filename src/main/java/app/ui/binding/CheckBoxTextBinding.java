/*
 * Binds the check_box_text layout. inflate builds the tree without attaching it, adds the root to
 * the given parent when asked, then hands it to bind. bind resolves one check box and five text
 * views by resource ID and keeps them, with the ConstraintLayout root, in final fields. Callers
 * read the views through those public fields and the root through getRoot. A missing view stops
 * construction with a NullPointerException that names its resource.
 */
package app.ui.binding;

/**
 * The constructor is private, so instances only come from bind; each field is set once there and
 * never reassigned.
 */
public final class CheckBoxTextBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Root of the bound tree, typed by the cast at the end of bind; getRoot returns this same
     * object.
     */
    @androidx.annotation.NonNull private final androidx.constraintlayout.widget.ConstraintLayout rootView;
    /**
     * Bound from check_box, the first of the six lookups in bind.
     */
    @androidx.annotation.NonNull public final io.legado.app.lib.theme.view.ThemeCheckBox checkBox;
    /**
     * textView1 through textView5 come from text_view1 through text_view5, looked up in that order
     * after the check box; each is non-null once bind returns.
     */
    @androidx.annotation.NonNull public final android.widget.TextView textView1;
    @androidx.annotation.NonNull public final android.widget.TextView textView2;
    @androidx.annotation.NonNull public final android.widget.TextView textView3;
    @androidx.annotation.NonNull public final android.widget.TextView textView4;
    @androidx.annotation.NonNull public final android.widget.TextView textView5;
    
    /**
     * Stores each argument as given; bind passes the views in field order, so no argument is
     * swapped on the way in.
     */
    private CheckBoxTextBinding(androidx.constraintlayout.widget.ConstraintLayout rootView, io.legado.app.lib.theme.view.ThemeCheckBox checkBox, android.widget.TextView textView1, android.widget.TextView textView2, android.widget.TextView textView3, android.widget.TextView textView4, android.widget.TextView textView5) {this.rootView = rootView;this.checkBox = checkBox;this.textView1 = textView1;this.textView2 = textView2;this.textView3 = textView3;this.textView4 = textView4;this.textView5 = textView5;}
    
    @Override @androidx.annotation.NonNull public androidx.constraintlayout.widget.ConstraintLayout getRoot() {return rootView;}
    
    /**
     * Inflates with attachToRoot false, so parent only supplies layout params, then adds the root
     * itself when addToParent is true. A null parent with addToParent true throws
     * NullPointerException at parent.addView. The root is added before bind runs, so a layout
     * missing a view is already attached when bind throws.
     */
    @androidx.annotation.NonNull public static CheckBoxTextBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.check_box_text, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * Lookups run check_box, then text_view1 through text_view5 in order. The first absent view
     * leaves its ID in id for the exception. A non-ThemeCheckBox under check_box throws
     * ClassCastException.
     */
    @androidx.annotation.NonNull public static CheckBoxTextBinding bind(@androidx.annotation.NonNull android.view.View view) {io.legado.app.lib.theme.view.ThemeCheckBox checkBox = null;android.widget.TextView textView1 = null, textView2 = null, textView3 = null, textView4 = null, textView5;int id;missingId: {id = io.legado.app.R.id.check_box;checkBox = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (checkBox == null) {break missingId;}id = io.legado.app.R.id.text_view1;textView1 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView1 == null) {break missingId;}id = io.legado.app.R.id.text_view2;textView2 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView2 == null) {break missingId;}id = io.legado.app.R.id.text_view3;textView3 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView3 == null) {break missingId;}id = io.legado.app.R.id.text_view4;textView4 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView4 == null) {break missingId;}id = io.legado.app.R.id.text_view5;textView5 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView5 == null) {break missingId;}return new CheckBoxTextBinding((androidx.constraintlayout.widget.ConstraintLayout) view, checkBox, textView1, textView2, textView3, textView4, textView5);}final String resourceName = view.getResources().getResourceName(id);throw new NullPointerException("Missing required view with ID: ".concat(resourceName));}
}
