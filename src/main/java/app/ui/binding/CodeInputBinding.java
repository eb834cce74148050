/*
 * Wraps a layout whose root is a TextInputLayout containing a CodeView. inflate creates the views
 * and hands the root to bind, which requires the code_view child before building the binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.ui.widget.code.CodeView;
import io.legado.app.ui.widget.text.TextInputLayout;

public final class CodeInputBinding implements ViewBinding {
    private final TextInputLayout rootLayout;
    public final CodeView codeView;
    public final TextInputLayout inputLayout;

    private CodeInputBinding(TextInputLayout rootLayout, CodeView codeView, TextInputLayout inputLayout) {
        this.rootLayout = rootLayout;
        this.codeView = codeView;
        this.inputLayout = inputLayout;
    }

    public static CodeInputBinding bind(View rootView) {
        int id = io.legado.app.R.id.code_view;
        CodeView codeView = ViewBindings.findChildViewById(rootView, id);
        // A missing code_view stops binding with a NullPointerException carrying that id's
        // resource name.
        if (codeView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        TextInputLayout rootLayout = (TextInputLayout) rootView;
        // The root is passed twice, so inputLayout and getRoot return the same TextInputLayout.
        return new CodeInputBinding(rootLayout, codeView, rootLayout);
    }

    public static CodeInputBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // Inflating against parent without attaching returns the layout's own root, which bind
        // needs, rather than parent. When attach is true the view is added afterwards, and parent
        // must then be non-null.
        View view = inflater.inflate(io.legado.app.R.layout.code_input, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    @Override
    public TextInputLayout getRoot() {
        return rootLayout;
    }
}
