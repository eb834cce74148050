/*
 * Binds the two_input_switch layout, a LinearLayout root with three text inputs and a switch.
 * inflate optionally attaches the root to a parent and then calls bind. bind looks the inputs and
 * the switch up by ID, while the container field receives the root itself rather than a looked-up
 * child. The first missing view ends binding with a NullPointerException naming its resource.
 */
package app.ui.binding;

public final class TwoInputSwitchBinding implements androidx.viewbinding.ViewBinding {
    @androidx.annotation.NonNull private final android.widget.LinearLayout rootView;
    /**
     * Holds the same object as rootView, since bind casts the root into this slot instead of
     * looking up a child.
     */
    @androidx.annotation.NonNull public final android.widget.LinearLayout container;
    @androidx.annotation.NonNull public final android.widget.EditText textInput1;
    @androidx.annotation.NonNull public final android.widget.EditText textInput2;
    @androidx.annotation.NonNull public final android.widget.EditText textInput3;
    @androidx.annotation.NonNull public final androidx.appcompat.widget.SwitchCompat switchView;
    
    /**
     * Parameter order is root, first two inputs, container, switch, then the third input, matching
     * the order in which bind obtains them.
     */
    private TwoInputSwitchBinding(android.widget.LinearLayout rootView, android.widget.EditText textInput1, android.widget.EditText textInput2, android.widget.LinearLayout container, androidx.appcompat.widget.SwitchCompat switchView, android.widget.EditText textInput3) {this.rootView = rootView;this.textInput1 = textInput1;this.textInput2 = textInput2;this.container = container;this.switchView = switchView;this.textInput3 = textInput3;}
    
    @Override @androidx.annotation.NonNull public android.widget.LinearLayout getRoot() {return rootView;}
    
    /**
     * Null parent and false, so the root is never attached.
     */
    @androidx.annotation.NonNull public static TwoInputSwitchBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater) {return inflate(inflater, null, false);}
    /**
     * Attaches before binding, so a bind failure leaves the root attached; a null parent with
     * addToParent true throws at addView.
     */
    @androidx.annotation.NonNull public static TwoInputSwitchBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean addToParent) {final android.view.View root = inflater.inflate(io.legado.app.R.layout.two_input_switch, parent, false);if (addToParent) {parent.addView(root);}return bind(root);}
    /**
     * Looks up text_input1 and text_input2, then casts the root to LinearLayout for container,
     * then looks up switch_view and text_input3. A root that is not a LinearLayout therefore
     * throws ClassCastException only after the first two inputs are found; a missing text_input1
     * still raises the missing-view exception first.
     */
    @androidx.annotation.NonNull public static TwoInputSwitchBinding bind(@androidx.annotation.NonNull android.view.View view) {android.widget.EditText textInput1 = null, textInput2 = null, textInput3 = null;androidx.appcompat.widget.SwitchCompat switchView = null;int id;missingId: {id = io.legado.app.R.id.text_input1;textInput1 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textInput1 == null) {break missingId;}id = io.legado.app.R.id.text_input2;textInput2 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textInput2 == null) {break missingId;}android.widget.LinearLayout container = (android.widget.LinearLayout) view;id = io.legado.app.R.id.switch_view;switchView = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (switchView == null) {break missingId;}id = io.legado.app.R.id.text_input3;textInput3 = androidx.viewbinding.ViewBindings.findChildViewById(view, id);if (textInput3 == null) {break missingId;}return new TwoInputSwitchBinding((android.widget.LinearLayout) view, textInput1, textInput2, container, switchView, textInput3);}final String resourceName = view.getResources().getResourceName(id);throw new NullPointerException("Missing required view with ID: ".concat(resourceName));}
}
