/*
 * Binds the theme_check_item layout, a LinearLayout root holding a check box, an image, an inner
 * container, three text views and an accent-background text view. inflate optionally attaches the
 * root to a parent and then calls bind. bind resolves the seven children by ID in a fixed order
 * and returns them with the root. The first missing view ends binding with a NullPointerException
 * naming its resource.
 */
package app.ui.binding;

public final class ThemeCheckItemBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final android.widget.LinearLayout rootView;
    /**
     * Bound from theme_check_box, not check_box.
     */
    @androidx.annotation.NonNull public final io.legado.app.lib.theme.view.ThemeCheckBox checkBox;
    /**
     * A child LinearLayout found under the container ID, separate from rootView; bind declares it
     * inside the labeled block.
     */
    @androidx.annotation.NonNull public final android.widget.LinearLayout container;
    @androidx.annotation.NonNull public final androidx.appcompat.widget.AppCompatImageView imageView;
    /**
     * Bound from accent_text, the last lookup.
     */
    @androidx.annotation.NonNull public final io.legado.app.ui.widget.text.AccentBgTextView accentText;
    /**
     * textView1, textView2 and textView3 come from text_view6, text_view4 and text_view7, in that
     * lookup order; the field numbers do not follow the ID numbers.
     */
    @androidx.annotation.NonNull public final android.widget.TextView textView1;
    @androidx.annotation.NonNull public final android.widget.TextView textView2;
    @androidx.annotation.NonNull public final android.widget.TextView textView3;
    
    /**
     * Parameter order is check box, image, container, the three text views, then the accent text;
     * it differs from the field order, and bind passes the views in this order.
     */
    private ThemeCheckItemBinding(android.widget.LinearLayout rootView, io.legado.app.lib.theme.view.ThemeCheckBox checkBox, androidx.appcompat.widget.AppCompatImageView imageView, android.widget.LinearLayout container, android.widget.TextView textView1, android.widget.TextView textView2, android.widget.TextView textView3, io.legado.app.ui.widget.text.AccentBgTextView accentText) {this.rootView = rootView;this.checkBox = checkBox;this.imageView = imageView;this.container = container;this.textView1 = textView1;this.textView2 = textView2;this.textView3 = textView3;this.accentText = accentText;}
    
    @Override @androidx.annotation.NonNull public android.widget.LinearLayout getRoot() {return rootView;}
    
    /**
     * Adds the root to parent before bind, so a failed bind leaves it attached; a null parent with
     * addToParent true throws at addView. No overload without a parent exists.
     */
    @androidx.annotation.NonNull public static ThemeCheckItemBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.theme_check_item, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * Order is theme_check_box, image_view, container, text_view6, text_view4, text_view7,
     * accent_text. For example, a layout that lacks text_view4 but has text_view6 fails with a
     * message naming text_view4.
     */
    @androidx.annotation.NonNull public static ThemeCheckItemBinding bind(@androidx.annotation.NonNull android.view.View view) {io.legado.app.lib.theme.view.ThemeCheckBox checkBox = null;androidx.appcompat.widget.AppCompatImageView imageView = null;android.widget.TextView textView1 = null, textView2 = null, textView3 = null;io.legado.app.ui.widget.text.AccentBgTextView accentText = null; int id; missingId: {id = io.legado.app.R.id.theme_check_box;checkBox = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (checkBox == null) {break missingId;}id = io.legado.app.R.id.image_view;imageView = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (imageView == null) {break missingId;}id = io.legado.app.R.id.container;android.widget.LinearLayout container = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (container == null){break missingId;}id = io.legado.app.R.id.text_view6;textView1 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView1 == null) {break missingId;}id = io.legado.app.R.id.text_view4;textView2 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView2 == null) {break missingId;}id = io.legado.app.R.id.text_view7;textView3 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textView3 == null) {break missingId;}id = io.legado.app.R.id.accent_text;accentText = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (accentText == null) {break missingId;}return new ThemeCheckItemBinding((android.widget.LinearLayout) view, checkBox, imageView, container, textView1, textView2, textView3, accentText);}final String resourceName = view.getResources().getResourceName(id);throw new NullPointerException("Missing required view with ID: ".concat(resourceName));}
}
